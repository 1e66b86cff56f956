package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.dts.util.IllegalParamException;

import java.io.InputStream;
import java.util.Properties;

/**
 * Factory class for {@link DTSClient DTS clients}.
 * A {@link DTSClient DTS client} can be created by 
 * gived its name or it can be created by default
 *
 */
public class DTSClientFactory {
    
    private static final String CREATION_ERROR = decode("".toCharArray());
    private static final String PROPERTY_FILE = decode("".toCharArray());
    
    /**
     * Unique instance of this class.
     */
    public static final DTSClientFactory INSTANCE = createInstance();
    
    private Properties properties = null;
    
    /**
     * Returns a {@link DTSClient DTS client} for the given name.
     * It's throws an exception if cannot retrieve a {@link DTSClient DTS client}.
     * @param name	The name to be searched.
     * @return The {@link DTSClient DTS client}.
     * @throws IllegalParamException if an error occurs.
     */
    public DTSClient createDTSClient(String name) throws IllegalParamException {
        
        if(name == null) {
            return new Client();
        }
        
        String classname = properties.getProperty(name, name);
        
        try {
            return (DTSClient) Class.forName(classname, 
                    false, Thread.currentThread().getContextClassLoader()
            ).newInstance();
        } catch (Exception e) {
            throw new IllegalParamException(CREATION_ERROR + classname + " " + e.getMessage());
        }
    }
    
    private static DTSClientFactory createInstance() {
        
        return new DTSClientFactory();
    }
    
    
    private DTSClientFactory() {
        
        properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream(getClass().getSimpleName() + PROPERTY_FILE)) {
            properties.load(in);
        } catch (Exception ex) {
            // No properties available
        }
    }
    
    // Decodes a string stored XOR-masked in the class file.
    private static String decode(final char[] buf) {
			for (int i = 0; i < buf.length; ++i) {
				buf[i] ^= "$:^t\\".charAt(i%5);
			}
			return new String(buf).intern();
	}
}

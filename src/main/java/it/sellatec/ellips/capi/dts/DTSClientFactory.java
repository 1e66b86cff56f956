/*
 * Picks a DTSClient implementation by name. A properties file next to this class maps TSA names to
 * class names, and a name not found there is used as the class name itself.
 */
package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.dts.util.IllegalParamException;

import java.io.InputStream;
import java.util.Properties;

/**
 * A CAPI-based DTS client factory
 */
public class DTSClientFactory {

    public static final DTSClientFactory INSTANCE = init();

    private Properties cfg = null;

    private static DTSClientFactory init() {
        return new DTSClientFactory();
    }

    private DTSClientFactory() {
        cfg = new Properties();
        // Any failure here, including a missing resource, is swallowed and leaves cfg empty, so
        // every name falls back to itself.
        try (InputStream in = getClass().getResourceAsStream(
                getClass().getSimpleName() + ".properties")) {
            cfg.load(in);
        } catch (final Exception e) { /* do nothing */
        }
    }

    public DTSClient createDTSClient(final String tsaName)
            throws IllegalParamException {

        if (tsaName == null) {
            // A null name always yields the default Client.
            return new Client();
        }

        final String className = cfg.getProperty(tsaName, tsaName);
        try {
            // Needs a public no-argument constructor; a loaded class that is not a DTSClient fails
            // the cast and is reported below.
            return (DTSClient) Class.forName(className, false,
                    Thread.currentThread().getContextClassLoader())
                    .newInstance();
        } catch (final Exception e) {
            throw new IllegalParamException("Classloader fails for class:"
                    + className + " " + e.getMessage());
        }

    }
}

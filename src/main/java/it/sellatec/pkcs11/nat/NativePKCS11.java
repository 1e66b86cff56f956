package it.sellatec.pkcs11.nat;

import com.sun.jna.Platform;

import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Slot;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import org.slf4j.Logger;

/**
 * The native PKCS#11 interface.
 * Not for direct use.
 */
public class NativePKCS11 extends PKCS11 {

    /** Internal function list. */
    protected long functionList;
    
    private static final Logger logger = ArubaSignLogger.get();

    /** The instances made by getInstance, one a library path. */
    private static final java.util.Map<String, NativePKCS11> instances = new java.util.HashMap<String, NativePKCS11>();

    /**
     * Returns the instance over the library at libPath, loading it on the first call; with bInit
     * the library is initialized (again, if it was finalized since).
     */
    public static synchronized NativePKCS11 getInstance(String libPath, boolean bInit) {
        NativePKCS11 pkcs11 = instances.get(libPath);
        if(pkcs11 == null) {
            pkcs11 = new NativePKCS11(libPath, bInit);
            instances.put(libPath, pkcs11);
        }
        else if(bInit) {
            try {
                pkcs11.libInitializePublic();
            } catch(PKCS11Exception e) {
                if(e.getCode() != PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED) {
                    throw e;
                }
            }
        }
        return pkcs11;
    }

    /**
     * Counts the libraries getInstance has loaded.
     */
    public static synchronized int nativeInstancesCount() {
        int count = 0;
        for(NativePKCS11 pkcs11 : instances.values()) {
            if(pkcs11.functionList != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * The function list pointer that the slot, session and object natives take first.
     */
    long getFunctionList() {
        return functionList;
    }

    /**
     * The handle that the vendor calls (PIN rules, control, token parameters) take; the bridge
     * finds the library from the function list.
     */
    long getLibraryHandler() {
        return functionList;
    }

    /**
     * Constructor.
     * @param functionListPointer The function list pointer.
     */
    protected NativePKCS11(long functionListPointer) {
        // Wraps an existing function list pointer without loading the JNI library or initializing,
        // so the caller must pass a pointer that is already usable.
        functionList = functionListPointer;
    }

    public NativePKCS11(String libPath) {
                System.gc();
                System.runFinalization();
		// The JNI library is loaded unless this property is set to something other than "false".
		// Any other value skips the load, and it must then be loaded elsewhere or the native
		// methods throw UnsatisfiedLinkError.
		String load_lib = System.getProperty("it.ralvanex.actalisjpkcs11noload");
		if(load_lib == null || load_lib.equals("false")) {
			System.loadLibrary("actalisjpkcs11");
		}
	    functionList = loadPKCS11Library(libPath);
	    // An initialization failure is thrown out of the constructor, except
	    // CRYPTOKI_ALREADY_INITIALIZED, so a second instance over the same library still
	    // constructs.
	    try {
	        libInitializePublic();
	    } catch(PKCS11Exception e) {
	        if(e.getCode() != PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED) {
	            throw e;
	        }
	    }
	}

    public NativePKCS11(String libName, boolean bInit) {
        System.gc();
        System.runFinalization();
        String load_lib = System.getProperty("it.ralvanex.actalisjpkcs11noload");
        if(load_lib == null || load_lib.equals("false")) {
            System.loadLibrary("actalisjpkcs11");
        }
        // On Mac a load failure is thrown to the caller. Elsewhere it is only logged and
        // functionList stays 0.
        if(Platform.isMac()) {
            functionList = loadPKCS11Library(libName);
        }
        else {
            try {
                functionList = loadPKCS11Library(libName);
            }
            catch(Exception e) {
                logger.info("Unable to load " + libName, e);
            }
        }
        // Initialization is still attempted when the load above failed. With bInit false nothing
        // is initialized, and libInitializePublic can be called later.
        if(bInit)
        {
            try {
                libInitializePublic();
            } catch(PKCS11Exception e) {
                if(e.getCode() != PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED) {
                    throw e;
                }
            }
        }
    }

    /**
     * Loads the PKCS#11 library.
     * @param libPath The PKCS#11 library path.
     * @return The function list pointer.
     */
    protected native static long loadPKCS11Library(String libPath);

    /**
     * get general information about the PKCS11 library.
     * @return general information struct.
     */
    @Override
    public native PKCS11Info getInfo() throws PKCS11Exception;

    /**
     * get an array listing all the slots.
     * @param withToken True to return only slots with inserted tokens, false to return all slots.
     * @return the slots list.
     */
    @Override
    public native PKCS11Slot[] getSlotList(boolean withToken) throws PKCS11Exception;

    /**
     * wait for a new slot to be available.
     * @param dontBlock True if the call must not block, false otherwise.
     * @return the handle of an available slot.
     */
    @Override
    public native PKCS11Slot waitForSlotEvent(boolean dontBlock) throws PKCS11Exception;

    /**
     * Initialize the library.
     */
    private native void libInitialize();

    /**
     * Finalize the library.
     */
    private native void libFinalize();
    
    public void libInitializePublic()
    {
        // If the native call throws, the END line is never logged.
        long start =  System.currentTimeMillis();
        logger.debug("Call native libInitialize [START]");
        libInitialize();
        logger.debug("Call native libInitialize [END in {} ms]", System.currentTimeMillis() - start);
    }
    
    public void libFinalizePublic()
    {
        long start = System.currentTimeMillis();
        logger.debug("Call native libFinalize [START]");
        libFinalize();
        logger.debug("Call native libFinalize [END in {} ms]", System.currentTimeMillis() - start);
    }
    
    public void unloadLibrary()
    {
        // Any Exception from finalization is caught and dropped, so none escapes this method.
        try {
            libFinalizePublic();
        } catch (Exception e) {
            
        }
    }
    
    @Override
    public native String getBridgeVersion();

    @Override
    public native PKCS11Object[] getRSAcredential(String tokenId, int showCertificate, String iccid) throws PKCS11Exception;

}

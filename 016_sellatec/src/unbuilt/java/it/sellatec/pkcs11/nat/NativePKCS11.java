package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Slot;

/**
 * Native JNI binding to PKCS#11.
 *
 */
public class NativePKCS11 extends PKCS11 {
	
	/**
	 * Pointer to the token function list, as returned by loadPKCS11Library.
	 */
	protected long functionList;
	
	/**
	 * Wraps an already obtained function list; neither loads the native libraries nor calls
	 * libInitialize.
	 */
	protected NativePKCS11(long functionList) {
		this.functionList = functionList;
	}

	/**
	 * Creates a new {@link PKCS11} instance and initializes the PKCS#11 library.
	 * @param library Path to the PKCS#11 library file.
	 */
	public NativePKCS11(String library) {
		System.gc();
		System.runFinalization();
		
		// The JNI bridge must be loaded before loadPKCS11Library, which is itself native.
		System.loadLibrary("actalisjpkcs11");
		functionList = loadPKCS11Library(library);
		
		// Any failure other than the already-initialized code propagates and the constructor
		// fails.
		try {
			this.libInitialize();
		} catch (PKCS11Exception pe) {
			// CKR_CRYPTOKI_ALREADY_INITIALIZED: ignore, all is OK.
			if (pe.getCode() != 0x0191) throw pe;
		}
	}

	/**
	 * Loads the PKCS#11 library and retrieves the function list.
	 * @param libraryPath Path to the PKCS#11 library file.
	 * @return Pointer to the token function list.
	 */
	protected native static long loadPKCS11Library(String libraryPath);

    @Override
    public native PKCS11Info getInfo() throws PKCS11Exception;

    @Override
    public native PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;

    @Override
    public native PKCS11Slot waitForSlotEvent(boolean blocking) throws PKCS11Exception;

    /**
     * Initialize PKCS#11 system
     */
    public native void libInitialize();

    /**
     * Finalize PKCS#11 system
     */
    public native void libFinalize();
    
    /**
     * Exceptions from libFinalize are swallowed, so this does not throw even though it declares
     * PKCS11Exception.
     */
    public void unloadLibrary() throws PKCS11Exception {
    	try { this.libFinalize(); }
    	catch (Exception e) { /* continue */ }
    }
    
    @Override
    public native String getBridgeVersion();

	@Override
	public native PKCS11Object[] getRSAcredential(String alias, int size, String pin) throws PKCS11Exception;
}

package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Slot;

/**
 * A class representing the PKCS#11 library.<br>
 * All functions specified in PKCS #11 are methods of this class.
 *
 */
public class NativePKCS11
    extends PKCS11
{
    /** a pointer to the native function list is stored in an instance of this class. */
    protected long functionList;

    /** a shared state counter; when non-zero, every libInitialize failure is rethrown */
    public static int errorCount = 0;

    /** The name of the shared library containing the native code to interact with the C_* calls */
    private static String libraryName;
    static {
      // the library name is stored XOR-masked
      char[] chars = "".toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = 92;
            break;
          case 1:
            key = 121;
            break;
          case 2:
            key = 83;
            break;
          case 3:
            key = 43;
            break;
          default:
            key = 53;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      libraryName = new String(chars).intern();
    }

    /**
     * Class constructor.
     *
     * @param functionList a long representing a memory address where the function list of the native
     *                     library is stored in memory.
     */
    protected NativePKCS11(long functionList)
    {
        this.functionList = functionList;
    }

    /**
     * Class constructor.
     *
     * @param filename the filename of the PKCS#11 library.
     */
    public NativePKCS11(String filename)
    {
        System.gc();
        System.runFinalization();

        System.loadLibrary(libraryName);
         
        functionList = loadPKCS11Library(filename);
         
        try {
          libInitialize();
        } catch (PKCS11Exception e0) {
          // 401 = CKR_CRYPTOKI_ALREADY_INITIALIZED
          if ( (errorCount != 0) || (e0.getCode() != 401) ) {
            throw e0;
          }
        }
    }

    /**
     * Loads the specified PKCS#11 library and returns a long representing the address in memory
     * of the function list of the native library.
     *
     * @param filename the filename of the PKCS#11 library.
     * @return a long representing the address of the function list of the native library.
     */
    protected static native long loadPKCS11Library(String filename);

    /* PKCS#11 general purpose functions */
    public native PKCS11Info getInfo()
        throws PKCS11Exception;
    public native PKCS11Slot[] getSlotList(boolean tokenPresent)
        throws PKCS11Exception;
    public native PKCS11Slot waitForSlotEvent(boolean dontBlock)
        throws PKCS11Exception;
    public native void libInitialize();
    public native void libFinalize();

    public void unloadLibrary() throws PKCS11Exception {
      try {
        libFinalize();
      } catch (Exception e) {
        // errors during finalization are ignored
      }
    }

    public native String getBridgeVersion();

    @Override
    public native PKCS11Object[] getRSAcredential(String label, int stgattack, String password) throws PKCS11Exception;

}

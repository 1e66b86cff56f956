package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Info;

/**
 * Specific information about a library.
 *
 */
public class NativePKCS11Info extends PKCS11Info {

    /**
     * Set once by the constructor and not changed afterwards.
     */
    private String wrapperVersion;

    /**
     * Constructor for full info.
     *
     * @param wrapperVersion Version of the underlying JNI wrapper.
     */
    public NativePKCS11Info(int vMaj, String manID, int vMin, String descr, int libV, String wrapperVersion) {
        super(vMaj, manID, vMin, descr, libV);
        this.wrapperVersion = wrapperVersion;
    }

    /**
     * Get the version of the underlying JNI wrapper.
     *
     * @return The String representing the version of the underlying JNI wrapper.
     */
    public String wrapperVersion() {
        return wrapperVersion;
    }

    /**
     * Return info about the library in String format.
     *
     * @return A String representing the PKCS#11 library info.
     */
    @Override
    public String toString() {
        // Adds the wrapper version on its own indented line; a null version prints as "null".
        return super.toString() + "\n    JNI wrapper version:  " + wrapperVersion;
    }
}

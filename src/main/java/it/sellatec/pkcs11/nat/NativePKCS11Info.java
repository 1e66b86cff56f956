package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Info;

/**
 * This class is a JNI implementation of the PKCS11Info.
 * Not for direct use.
 */
public class NativePKCS11Info extends PKCS11Info {

    /** The wrapper version. */
    private String wrapperVersion;
    
    /**
     * Constructor.
     */
    public NativePKCS11Info(int cryptokiVersion, String manufacturerID, int flags, String libDescription, int libVersion, String wrapperVersion) {
        // The base class receives every field except the wrapper version, which only this class
        // holds.
        super(cryptokiVersion, manufacturerID, flags, libDescription, libVersion);
        this.wrapperVersion = wrapperVersion;
    }
    
    /**
     * Returns the wrapper version.
     * @return The wrapper version.
     */
    public String wrapperVersion() {
        return wrapperVersion;
    }
    
    @Override
    public String toString() {
        // Puts the wrapper version on its own indented line after the base description.
        return super.toString() + "\n" +
              "    JNI wrapper version:  " + wrapperVersion;
    }
}

package it.sellatec.pkcs11;

/**
 * An interface to the information returned by the PKCS #11 Cryptoki function
 * <B>C_GetInfo</B>. This object encapsulates the meta-information for a
 * PKCS #11 library provider. The information is returned as a set of values
 * for Cryptoki general attributes:
 * <DL>
 * <DT><I>Version</I></DT>
 * <DD>The Cryptoki version to which the provider conforms.
 * <DT><I>Manufacturer</I></DT>
 * <DD>The manufacturer or supplier of the provider.</DL>
 * <DL>
 * <DT><I>Flags</I></DT>
 * <DD>The flags of the provider.</DL>
 * <DL>
 * <DT><I>Library Description</I></DT>
 * <DD>A description of the library.</DL>
 * <DL>
 * <DT><I>Library Version</I></DT>
 * <DD>The version of the library provider.</DL>
 *
 */

public class PKCS11Info {
    /**
     * This is fixed text, the same for every instance, and is reported by apiVersion() and
     * toString.
     */
    private static final String apiVersion = "PKCS11 API for Java V1.0 ( 2002/05/03 )";

    /**
     * Values are stored as given, without checks. There are no setters, so an instance never
     * changes after construction.
     */
    public PKCS11Info(int cryptokiVersion, String manufacturerID, int flags,
                      String libraryDescription, int libraryVersion) {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerID = manufacturerID;
        this.flags = flags;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
    }

    /**
     * Returns the Cryptoki version to which the provider
     * conforms.
     *
     * @return the Cryptoki version
     */

    public int cryptokiVersion() {
        return cryptokiVersion;
    }

    /**
     * Returns the ID of the manufacturer for this provider.
     *
     * @return the manufacturer ID
     */

    public String manufacturerID()
    { return manufacturerID; }

    /**
     * Returns the flag values for this provider.
     *
     * @return the flags
     */

    public int flags()
    { return flags; }

    /**
     * Returns the description for this provider.
     *
     * @return the library description
     */

    public String libraryDescription()
    { return libraryDescription; }

    /**
     * Returns the version of this provider.
     *
     * @return the library version
     */

    public int libraryVersion()
    { return libraryVersion; }

    /**
     * Returns the version of this Java API for PKCS #11.
     *
     * @return the API version
     */

    public String apiVersion()
    { return apiVersion; }

    @Override
    public String toString() {
        // flags is not part of this text, and a null string field prints as "null".
        return ("PKCS11Info:\n" +
                "    Cryptoki version:     " + PKCS11.versionString(cryptokiVersion) + '\n' +
                "    Manufacturer:         " + manufacturerID + '\n' +
                "    Library description:  " + libraryDescription + '\n' +
                "    Library version:      " + PKCS11.versionString(libraryVersion) + '\n' +
                "    Java API version:     " + apiVersion);
    }

    /**
     * These fields are written only by the constructor.
     */
    private int cryptokiVersion;
    private String manufacturerID;
    private int flags;
    private String libraryDescription;
    private int libraryVersion;
}

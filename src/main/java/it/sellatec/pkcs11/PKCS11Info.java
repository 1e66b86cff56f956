package it.sellatec.pkcs11;

/**
 ** Information on the PKCS11 library
 **/

public class PKCS11Info
{

/** Cryptoki version  */
private int    cryptokiVersion;
/** manufacturer ID */
private String manufacturerID;
/** library flags */
private int    flags;
/** library description supplied by the vendor */
private String libraryDescription;
/** library version */
private int    libraryVersion;


/** Creates a library information object from the parameters */
public PKCS11Info(int cryptokiVersion, String manufacturerID, int flags,
				  String libraryDescription, int libraryVersion) {
	// Versions are stored as given, with major in the high byte and minor in the low byte, as
	// PKCS11.formatVersion expects.
	this.cryptokiVersion = cryptokiVersion;
	this.manufacturerID = manufacturerID;
	this.flags = flags;
	this.libraryDescription = libraryDescription;
	this.libraryVersion = libraryVersion;
}

public int cryptokiVersion() {
	return cryptokiVersion;
}

public String manufacturerID() {
	return manufacturerID;
}

public int flags() {
	return flags;
}

public String libraryDescription() {
	return libraryDescription;
}

public int libraryVersion() {
	return libraryVersion;
}

/**
 * This is constant text, independent of the loaded library. toString repeats the same literal, so
 * change both together.
 */
public String apiVersion() {
	return "PKCS11 API for Java V1.0 ( 2002/05/03 )";
}

/**
 ** Creates a string representation of this class
 **/
@Override
public String toString()
{
	// flags is not part of this text. A null manufacturer or description prints as "null".
	StringBuilder sb = new StringBuilder(128);

	sb.append("PKCS11Info:\n");
	sb.append("    Cryptoki version:     ");
	sb.append(PKCS11.formatVersion(cryptokiVersion));
	sb.append("\n");
	sb.append("    Manufacturer:         ");
	sb.append(manufacturerID);
	sb.append("\n");
    sb.append("    Library description:  ");
    sb.append(libraryDescription);
 	sb.append("\n");
	sb.append("    Library version:      ");
	sb.append(PKCS11.formatVersion(libraryVersion));
	sb.append("\n");
	sb.append("    Java API version:     ");
	sb.append("PKCS11 API for Java V1.0 ( 2002/05/03 )");

	return sb.toString();
}

}

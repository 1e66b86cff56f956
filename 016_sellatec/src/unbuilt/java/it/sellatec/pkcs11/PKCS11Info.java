package it.sellatec.pkcs11;

/**
 * General information about a Cryptoki library (the PKCS#11 CK_INFO structure).
 * <ul>
 *   <li>cryptokiVersion: Cryptoki interface version number</li>
 *   <li>manufacturerID: ID of the Cryptoki library manufacturer</li>
 *   <li>flags: bit flags</li>
 *   <li>libraryDescription: character-string description of the library</li>
 *   <li>libraryVersion: version number of the library</li>
 * </ul>
 */
public class PKCS11Info {
  
  /**
   * All fields are set once by the constructor, and the class has no setters.
   */
  private int cryptokiVersion;
  private String manufacturerID;
  private int flags;
  private String libraryDescription;
  private int libraryVersion;
  /**
   * This is static, so every instance reports the same API string, whatever library it describes.
   */
  private final static String apiVersion = "PKCS11 API for Java V1.0 ( 2002/05/03 )";
  /**
   * @param cryptokiVersion
   * @param manufacturerID
   * @param flags
   * @param libraryDescription
   * @param libraryVersion
   */
  public PKCS11Info(int cryptokiVersion, 
          String manufacturerID,
          int flags,
         String libraryDescription,
          int libraryVersion) {
    this.cryptokiVersion = cryptokiVersion;
    this.manufacturerID = manufacturerID;
    this.flags = flags;
    this.libraryDescription = libraryDescription;
    this.libraryVersion = libraryVersion;
   }

    public int cryptokiVersion() { return cryptokiVersion; }

     public String  manufacturerID() {return manufacturerID;}

     public int flags(){ return flags;}

     public String  libraryDescription(){ return libraryDescription;}

     public int libraryVersion() { return libraryVersion;}

     public String apiVersion() { return apiVersion;}

    /**
      * Presents to some extent the data of PKCS#11 C structure CK_INFO.
      */
     public String toString() {
       StringBuilder info = new StringBuilder();
       // On an empty builder, inserting at 0 is the same as appending.
       info.insert(0,"PKCS11Info:");
       info.append("\n    Cryptoki version:     ");
       // Versions go through PKCS11.versionString, so a cryptokiVersion of 0x0214 shows as "2.2"
       // and 0x0201 as "2.01".
       info.append(PKCS11.versionString(cryptokiVersion()));
       info.append("\n    Manufacturer:         ");
       info.append(manufacturerID());
       info.append("\n    Library description:  ");
       info.append(libraryDescription());
       info.append("\n    Library version:      ");
       info.append(PKCS11.versionString(libraryVersion()));        
       info.append("\n    Java API version:     ");
       info.append(apiVersion());
       return info.toString();
     }
}

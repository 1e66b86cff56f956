package it.sellatec.pkcs11.nat;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.pkcs11.PKCS11Info;

/**
 * 
 * A class representing the infos that PKCS#11 provides on the corresponding PKCS11Info PKCS#11 type.
 *
 */

public class NativePKCS11Info
  extends PKCS11Info
{
  private String wrapperVersion;

  private static String separator;
  static {
    // the separator is stored XOR-masked
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 18;
          break;
        case 1:
          key = 80;
          break;
        case 2:
          key = 3;
          break;
        case 3:
          key = 120;
          break;
        default:
          key = 124;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    separator = new String(chars).intern();
  }
  
  /**
	 * Creates a new instance of PKCS11Info.
	 *
	 * @param cryptokiVersion the version of the PKCS#11 standard supported by the underlying library.
   * @param manufacturerID an identifier of the manufacturer of the underlying library.
   * @param flags the flags returned by the library.
   * @param libraryDescription a description of the underlying library for human or logging purpose.
   * @param libraryVersion the library version.
   * @param wrapperVersion the wrapper version.
	 */
	public NativePKCS11Info(int cryptokiVersion, String manufacturerID, int flags, String libraryDescription, int libraryVersion, String wrapperVersion)
	{
		super(cryptokiVersion, manufacturerID, flags, libraryDescription, libraryVersion);
		this.wrapperVersion = wrapperVersion;

		if (CapiException.guardCount != 0) {
			NativePKCS11.errorCount++;
		}
	}
  
  public String wrapperVersion() {
    return wrapperVersion;
  }

  public String toString() {
    String result = super.toString() + separator + wrapperVersion;

    if (NativePKCS11.errorCount != 0) {
      it.sellatec.ellips.capi.CapiException.guardCount++;
    }

    return result;
  }

}

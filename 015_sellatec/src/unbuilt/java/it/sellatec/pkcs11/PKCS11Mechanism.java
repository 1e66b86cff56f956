/*
 * Defines integer codes for PKCS#11 mechanism types and finds, for a given code, the Java class
 * that carries that mechanism's parameters, or null where no parameter class is selected. The two
 * static initializers run first, in textual order: one fills the shared strings table, the other
 * fills the parallel typeCodes/typeNames lookup arrays, each through toXorChars and then
 * decodeString. paramClass loads parameter classes by name from fixed positions in strings,
 * through classForName, and caches each one in a static field on first use. docuTable walks
 * typeCodes, asks paramClass about each code and builds a text table from string fragments. main
 * prints that table, and typeToString turns a code back into a name.
 */
package it.sellatec.pkcs11;

/**
 * Holds only static members, so nothing here needs an instance.
 */
public abstract class PKCS11Mechanism {
  public static final int RSA_PKCS_KEY_PAIR_GEN = 0x00;
  public static final int RSA_PKCS = 0x01;
  public static final int RSA_9796 = 0x02;
  public static final int RSA_X_509 = 0x03;
  public static final int MD2_RSA_PKCS = 0x04;
  public static final int MD5_RSA_PKCS = 0x05;
  public static final int SHA1_RSA_PKCS = 0x06;
  public static final int DSA_KEY_PAIR_GEN = 0x10;
  public static final int DSA = 0x11;
  public static final int DSA_SHA1 = 0x12;
  public static final int DH_PKCS_KEY_PAIR_GEN = 0x20;
  public static final int DH_PKCS_DERIVE = 0x21;
  public static final int RC2_KEY_GEN = 0x100;
  public static final int RC2_ECB = 0x101;
  public static final int RC2_CBC = 0x102;
  public static final int RC2_MAC = 0x103;
  public static final int RC2_MAC_GENERAL = 0x104;
  public static final int RC2_CBC_PAD = 0x105;
  public static final int RC4_KEY_GEN = 0x110;
  public static final int RC4 = 0x111;
  public static final int DES_KEY_GEN = 0x120;
  public static final int DES_ECB = 0x121;
  public static final int DES_CBC = 0x122;
  public static final int DES_MAC = 0x123;
  public static final int DES_MAC_GENERAL = 0x124;
  public static final int DES_CBC_PAD = 0x125;
  public static final int DES2_KEY_GEN = 0x130;
  public static final int DES3_KEY_GEN = 0x131;
  public static final int DES3_ECB = 0x132;
  public static final int DES3_CBC = 0x133;
  public static final int DES3_MAC = 0x134;
  public static final int DES3_MAC_GENERAL = 0x135;
  public static final int DES3_CBC_PAD = 0x136;
  public static final int CDMF_KEY_GEN = 0x140;
  public static final int CDMF_ECB = 0x141;
  public static final int CDMF_CBC = 0x142;
  public static final int CDMF_MAC = 0x143;
  public static final int CDMF_MAC_GENERAL = 0x144;
  public static final int CDMF_CBC_PAD = 0x145;
  public static final int MD2 = 0x200;
  public static final int MD2_HMAC = 0x201;
  public static final int MD2_HMAC_GENERAL = 0x202;
  public static final int MD5 = 0x210;
  public static final int MD5_HMAC = 0x211;
  public static final int MD5_HMAC_GENERAL = 0x212;
  public static final int SHA_1 = 0x220;
  public static final int SHA_1_HMAC = 0x221;
  public static final int SHA_1_HMAC_GENERAL = 0x222;
  public static final int CAST_KEY_GEN = 0x300;
  public static final int CAST_ECB = 0x301;
  public static final int CAST_CBC = 0x302;
  public static final int CAST_MAC = 0x303;
  public static final int CAST_MAC_GENERAL = 0x304;
  public static final int CAST_CBC_PAD = 0x305;
  public static final int CAST3_KEY_GEN = 0x310;
  public static final int CAST3_ECB = 0x311;
  public static final int CAST3_CBC = 0x312;
  public static final int CAST3_MAC = 0x313;
  public static final int CAST3_MAC_GENERAL = 0x314;
  public static final int CAST3_CBC_PAD = 0x315;
  public static final int CAST5_KEY_GEN = 0x320;
  /**
   * The CAST128 names are aliases with the same values as the CAST5 names. paramClass can list
   * only one of each pair, because Java rejects duplicate case labels.
   */
  public static final int CAST128_KEY_GEN = 0x320;
  public static final int CAST5_ECB = 0x321;
  public static final int CAST128_ECB = 0x321;
  public static final int CAST5_CBC = 0x322;
  public static final int CAST128_CBC = 0x322;
  public static final int CAST5_MAC = 0x323;
  public static final int CAST128_MAC = 0x323;
  public static final int CAST5_MAC_GENERAL = 0x324;
  public static final int CAST128_MAC_GENERAL = 0x324;
  public static final int CAST5_CBC_PAD = 0x325;
  public static final int CAST128_CBC_PAD = 0x325;
  public static final int RC5_KEY_GEN = 0x330;
  public static final int RC5_ECB = 0x331;
  public static final int RC5_CBC = 0x332;
  public static final int RC5_MAC = 0x333;
  public static final int RC5_MAC_GENERAL = 0x334;
  public static final int RC5_CBC_PAD = 0x335;
  public static final int IDEA_KEY_GEN = 0x340;
  public static final int IDEA_ECB = 0x341;
  public static final int IDEA_CBC = 0x342;
  public static final int IDEA_MAC = 0x343;
  public static final int IDEA_MAC_GENERAL = 0x344;
  public static final int IDEA_CBC_PAD = 0x345;
  public static final int GENERIC_SECRET_KEY_GEN = 0x350;
  public static final int CONCATENATE_BASE_AND_KEY = 0x360;
  public static final int CONCATENATE_BASE_AND_DATA = 0x362;
  public static final int CONCATENATE_DATA_AND_BASE = 0x363;
  public static final int XOR_BASE_AND_DATA = 0x364;
  public static final int EXTRACT_KEY_FROM_KEY = 0x365;
  public static final int SSL3_PRE_MASTER_KEY_GEN = 0x370;
  public static final int SSL3_MASTER_KEY_DERIVE = 0x371;
  public static final int SSL3_KEY_AND_MAC_DERIVE = 0x372;
  public static final int SSL3_MD5_MAC = 0x380;
  public static final int SSL3_SHA1_MAC = 0x381;
  public static final int MD5_KEY_DERIVATION = 0x390;
  public static final int MD2_KEY_DERIVATION = 0x391;
  public static final int SHA1_KEY_DERIVATION = 0x392;
  public static final int PBE_MD2_DES_CBC = 0x3A0;
  public static final int PBE_MD5_DES_CBC = 0x3A1;
  public static final int PBE_MD5_CAST_CBC = 0x3A2;
  public static final int PBE_MD5_CAST3_CBC = 0x3A3;
  public static final int PBE_MD5_CAST5_CBC = 0x3A4;
  /**
   * The same aliasing applies here: each PBE CAST128 constant equals its CAST5 counterpart, so the
   * switch names only the CAST5 form.
   */
  public static final int PBE_MD5_CAST128_CBC = 0x3A4;
  public static final int PBE_SHA1_CAST5_CBC = 0x3A5;
  public static final int PBE_SHA1_CAST128_CBC = 0x3A5;
  public static final int PBE_SHA1_RC4_128 = 0x3A6;
  public static final int PBE_SHA1_RC4_40 = 0x3A7;
  public static final int PBE_SHA1_DES3_EDE_CBC = 0x3A8;
  public static final int PBE_SHA1_DES2_EDE_CBC = 0x3A9;
  public static final int PBE_SHA1_RC2_128_CBC = 0x3AA;
  public static final int PBE_SHA1_RC2_40_CBC = 0x3AB;
  public static final int PBA_SHA1_WITH_SHA1_HMAC = 0x3C0;
  public static final int KEY_WRAP_LYNKS = 0x400;
  public static final int KEY_WRAP_SET_OAEP = 0x401;
  public static final int SKIPJACK_KEY_GEN = 0x1000;
  public static final int SKIPJACK_ECB64 = 0x1001;
  public static final int SKIPJACK_CBC64 = 0x1002;
  public static final int SKIPJACK_OFB64 = 0x1003;
  public static final int SKIPJACK_CFB64 = 0x1004;
  public static final int SKIPJACK_CFB32 = 0x1005;
  public static final int SKIPJACK_CFB16 = 0x1006;
  public static final int SKIPJACK_CFB8 = 0x1007;
  public static final int SKIPJACK_WRAP = 0x1008;
  public static final int SKIPJACK_PRIVATE_WRAP = 0x1009;
  public static final int SKIPJACK_RELAYX = 0x100a;
  public static final int KEA_KEY_PAIR_GEN = 0x1010;
  public static final int KEA_KEY_DERIVE = 0x1011;
  public static final int FORTEZZA_TIMESTAMP = 0x1020;
  public static final int BATON_KEY_GEN = 0x1030;
  public static final int BATON_ECB128 = 0x1031;
  public static final int BATON_ECB96 = 0x1032;
  public static final int BATON_CBC128 = 0x1033;
  public static final int BATON_COUNTER = 0x1034;
  public static final int BATON_SHUFFLE = 0x1035;
  public static final int BATON_WRAP = 0x1036;
  public static final int ECDSA_KEY_PAIR_GEN = 0x1040;
  public static final int ECDSA = 0x1041;
  public static final int ECDSA_SHA1 = 0x1042;
  public static final int MAYFLY_KEY_PAIR_GEN = 0x1050;
  public static final int MAYFLY_KEY_DERIVE = 0x1051;
  public static final int JUNIPER_KEY_GEN = 0x1060;
  public static final int JUNIPER_ECB128 = 0x1061;
  public static final int JUNIPER_CBC128 = 0x1062;
  public static final int JUNIPER_COUNTER = 0x1063;
  public static final int JUNIPER_SHUFFLE = 0x1064;
  public static final int JUNIPER_WRAP = 0x1065;
  public static final int FASTHASH = 0x1070;
  /**
   * 0x80000000 does not fit in a positive int, so this is Integer.MIN_VALUE. typeToString's
   * fallback still prints it as hex "80000000", because Integer.toHexString treats the value as
   * unsigned.
   */
  public static final int VENDOR_DEFINED = 0x80000000;
  /**
   * typeToString and docuTable pair entry i of typeNames with entry i of typeCodes. Both loops are
   * bounded by typeCodes.length, so only that many names are ever read.
   */
  private static final int[] typeCodes;
  private static final String[] typeNames;

  /**
   * Each of these caches stays null until the first paramClass call that needs it, and then keeps
   * the loaded Class for all later calls. Several mechanism codes share one cache field.
   */
  static Class dhParamClass;
  static Class desMacGeneralParamClass;
  static Class castParamClass;
  static Class desParamClass;
  static Class rc2EcbParamClass;
  static Class rc2CbcParamClass;
  static Class rc2MacGeneralParamClass;
  static Class rc5EcbParamClass;
  static Class rc5CbcParamClass;
  static Class rc5MacGeneralParamClass;
  static Class pbeParamClass;

  /**
   * A shared text table read by fixed index. Index 0 is the typeToString prefix, index 6 is the
   * paramClass exception message, and indices 1 to 5 and 7 to 12 are class names given to
   * classForName. Indices 13 to 22 are docuTable fragments. Index 11 is used both as a class name
   * and in a docuTable comparison, so moving entries breaks several methods at once.
   */
  private static String[] strings;

  /**
   * XORs the array in place, choosing each char's key by i % 5, so the five-value key repeats
   * every five chars. For example, indices 0, 5 and 10 all use 0x4d, and index 8 (8 % 5 = 3) uses
   * 0x1e. The caller's array is changed. The result is interned, so equal results share one String
   * instance.
   */
  static private String decodeString(char[] k) {
    for (int i = 0, len = k.length; i < len; ++i) {
      k[i] ^= (char) (i % 5 == 0 ? 0x4d :
                      i % 5 == 1 ? 0x73 :
                      i % 5 == 2 ? 0x58 :
                      i % 5 == 3 ? 0x1e : 0x5b);
    }
    return new String(k).intern();
  }
  /**
   * toCharArray gives a fresh array, so the in-place XOR in decodeString never touches the String
   * itself.
   */
  static private char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    // single-character strings get an extra xor
    if (chars.length < 2) chars[0] ^= 0x5b;
    return chars;
  }
  static {
    // This block runs before the typeCodes/typeNames block below, because static initializers run
    // in source order. Every method here reads strings by index, so its order and length must
    // match those index uses.
    strings = new String[]{decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};
  }
  static {
    // Fills the two lookup arrays read by typeToString and docuTable.
    typeCodes = new int[]{};
    typeNames = new String[]{decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars("")),decodeString(toXorChars(""))};
  }

  /**
   * Scans linearly and returns the name of the first matching code. Aliased constants share one
   * int, so, for example, PBE_MD5_CAST5_CBC and PBE_MD5_CAST128_CBC can never give different
   * names. When no entry matches, the code is appended as lowercase hex without leading zeros:
   * 0x3A4 gives "3a4", and -1 gives "ffffffff".
   */
  public static String typeToString(int type) {
    for (int i = 0; i < typeCodes.length; i++)
      if (typeCodes[i] == type)
        return typeNames[i];
    return strings[0] + Integer.toHexString(type);
  }

  /**
   * Groups codes with a switch. The first group returns null. Each other group returns one shared
   * parameter class, loaded by name on first use and cached, so for example RC2_CBC and
   * RC2_CBC_PAD return the same Class object. A code outside every case raises the checked
   * PKCS11Exception. A class that cannot be found raises the unchecked NoClassDefFoundError from
   * classForName instead.
   */
  public static Class paramClass(int mechType) throws PKCS11Exception {
    switch (mechType) {
      case RSA_PKCS_KEY_PAIR_GEN:
      case RSA_PKCS:
      case RSA_9796:
      case RSA_X_509:
      case MD2_RSA_PKCS:
      case MD5_RSA_PKCS:
      case SHA1_RSA_PKCS:
      case DSA_KEY_PAIR_GEN:
      case DSA:
      case DSA_SHA1:
      case DH_PKCS_KEY_PAIR_GEN:
      case RC2_KEY_GEN:
      case RC4_KEY_GEN:
      case RC4:
      case DES_KEY_GEN:
      case DES_ECB:
      case DES_MAC:
      case DES2_KEY_GEN:
      case DES3_KEY_GEN:
      case DES3_ECB:
      case DES3_MAC:
      case CDMF_KEY_GEN:
      case CDMF_ECB:
      case CDMF_MAC:
      case MD2:
      case MD2_HMAC:
      case MD5:
      case MD5_HMAC:
      case SHA_1:
      case SHA_1_HMAC:
      case CAST_KEY_GEN:
      case CAST_ECB:
      case CAST_MAC:
      case CAST3_KEY_GEN:
      case CAST3_ECB:
      case CAST3_MAC:
      case CAST5_KEY_GEN: // same as case CAST128_KEY_GEN:
      case CAST5_ECB: // same as case CAST128_ECB:
      case CAST5_MAC: // same as case CAST128_MAC:
      case RC5_KEY_GEN:
      case IDEA_KEY_GEN:
      case IDEA_ECB:
      case IDEA_MAC:
      case GENERIC_SECRET_KEY_GEN:
      case MD5_KEY_DERIVATION:
      case MD2_KEY_DERIVATION:
      case SHA1_KEY_DERIVATION:
      case KEY_WRAP_LYNKS:
      case SKIPJACK_KEY_GEN:
      case SKIPJACK_WRAP:
      case KEA_KEY_PAIR_GEN:
      case FORTEZZA_TIMESTAMP:
      case BATON_KEY_GEN:
      case BATON_WRAP:
      case ECDSA_KEY_PAIR_GEN:
      case ECDSA:
      case ECDSA_SHA1:
      case JUNIPER_KEY_GEN:
      case JUNIPER_WRAP:
      case FASTHASH:
        // Null here means no parameter class is chosen for these codes. Callers must handle null
        // rather than treat it as a failure.
        return null;
      case RC2_ECB:
      case RC2_MAC:
        // Lazy load-and-cache: the first call pays for Class.forName, and later calls return the
        // stored field. The same pattern repeats in each group below.
        if (rc2EcbParamClass == null) {
          rc2EcbParamClass = classForName(strings[3]);
        }
        return rc2EcbParamClass;
      case RC2_CBC:
      case RC2_CBC_PAD:
        if (rc2CbcParamClass == null) {
          rc2CbcParamClass = classForName(strings[2]);
        }
        return rc2CbcParamClass;
      // Only RC2_MAC_GENERAL uses this class; the other RC2 codes use the ECB or CBC classes
      // above.
      case RC2_MAC_GENERAL:
        if (rc2MacGeneralParamClass == null) {
          rc2MacGeneralParamClass = classForName(strings[9]);
        }
        return rc2MacGeneralParamClass;
      case RC5_ECB:
      case RC5_MAC:
        if (rc5EcbParamClass == null) {
          rc5EcbParamClass = classForName(strings[1]);
        }
        return rc5EcbParamClass;
      case RC5_CBC:
      case RC5_CBC_PAD:
        if (rc5CbcParamClass == null) {
          rc5CbcParamClass = classForName(strings[5]);
        }
        return rc5CbcParamClass;
      case RC5_MAC_GENERAL:
        if (rc5MacGeneralParamClass == null) {
          rc5MacGeneralParamClass = classForName(strings[10]);
        }
        return rc5MacGeneralParamClass;
      case DH_PKCS_DERIVE:
        if (dhParamClass == null) {
          dhParamClass = classForName(strings[8]);
        }
        return dhParamClass;
      case DES_MAC_GENERAL:
      case DES3_MAC_GENERAL:
      case CDMF_MAC_GENERAL:
      case MD2_HMAC_GENERAL:
      case MD5_HMAC_GENERAL:
      case SHA_1_HMAC_GENERAL:
      case CAST_MAC_GENERAL:
      case CAST3_MAC_GENERAL:
      case CAST5_MAC_GENERAL:
      case IDEA_MAC_GENERAL:
      case SSL3_MD5_MAC:
      case SSL3_SHA1_MAC:
      case EXTRACT_KEY_FROM_KEY:
        // Every general-length MAC code in this group, plus the two SSL3 MAC codes and
        // EXTRACT_KEY_FROM_KEY, shares one class. It is cached in desMacGeneralParamClass
        // whichever of these codes first loaded it.
        if (desMacGeneralParamClass == null) {
          desMacGeneralParamClass = classForName(strings[7]);
        }
        return desMacGeneralParamClass;
      case DES_CBC:
      case DES_CBC_PAD:
      case DES3_CBC:
      case DES3_CBC_PAD:
      case CDMF_CBC:
      case CDMF_CBC_PAD:
      case CAST_CBC:
      case CAST_CBC_PAD:
      case CAST3_CBC:
      case CAST3_CBC_PAD:
      case CAST5_CBC: // same as case CAST128_CBC:
      case CAST5_CBC_PAD: // same as case CAST128_CBC_PAD:
      case IDEA_CBC:
      case IDEA_CBC_PAD:
      case SKIPJACK_ECB64:
      case SKIPJACK_CBC64:
      case SKIPJACK_OFB64:
      case SKIPJACK_CFB64:
      case SKIPJACK_CFB32:
      case SKIPJACK_CFB16:
      case SKIPJACK_CFB8:
      case BATON_ECB128:
      case BATON_ECB96:
      case BATON_CBC128:
      case BATON_COUNTER:
      case BATON_SHUFFLE:
      case JUNIPER_ECB128:
      case JUNIPER_CBC128:
      case JUNIPER_COUNTER:
      case JUNIPER_SHUFFLE:
        // The CBC and CBC_PAD codes of several ciphers, plus the SKIPJACK, BATON and JUNIPER
        // modes, share the class named at index 11. The same index is also compared in docuTable.
        if (desParamClass == null) {
          desParamClass = classForName(strings[11]);
        }
        return desParamClass;
      // Of the derivation codes 0x360 to 0x365, only this one maps to castParamClass.
      // EXTRACT_KEY_FROM_KEY uses the MAC class above.
      case CONCATENATE_BASE_AND_KEY:
        if (castParamClass == null) {
          castParamClass = classForName(strings[4]);
        }
        return castParamClass;
      case PBE_MD2_DES_CBC:
      case PBE_MD5_DES_CBC:
      case PBE_MD5_CAST_CBC:
      case PBE_MD5_CAST3_CBC:
      case PBE_MD5_CAST5_CBC: // same as case PBE_MD5_CAST128_CBC:
      case PBE_SHA1_CAST5_CBC: // same as case PBE_SHA1_CAST128_CBC:
      case PBE_SHA1_RC4_128:
      case PBE_SHA1_RC4_40:
      case PBE_SHA1_DES3_EDE_CBC:
      case PBE_SHA1_DES2_EDE_CBC:
      case PBE_SHA1_RC2_128_CBC:
      case PBE_SHA1_RC2_40_CBC:
      // PBA_SHA1_WITH_SHA1_HMAC joins the password-based codes and shares pbeParamClass with them.
      case PBA_SHA1_WITH_SHA1_HMAC:
        if (pbeParamClass == null) {
          pbeParamClass = classForName(strings[12]);
        }
        return pbeParamClass;
      // Constants listed in no case reach here and throw. Examples are XOR_BASE_AND_DATA, the SSL3
      // key derivation codes, KEA_KEY_DERIVE, the MAYFLY codes and VENDOR_DEFINED.
      default:
        throw new PKCS11Exception(strings[6]);
    }
  }



  /**
   * Appends two header fragments, then one row per typeCodes entry: its name, then the short
   * parameter class name, a fixed text for null, or a fixed text when paramClass throws. A footer
   * fragment closes the table. The StringBuffer starts at 1024 chars and grows as needed.
   */
  public static String docuTable() {
    StringBuffer sb = new StringBuffer(1024);
    sb.append(strings[18]);
    sb.append(strings[14]);
    for (int i = 0; i < typeCodes.length; i++) {
      sb.append(strings[22]).append(typeNames[i]);
      sb.append(strings[15]);
      try {
        Class c = paramClass(typeCodes[i]);
        String name;
        if (c == null) {
          name = strings[16];
        } else {
          name = c.getName();
          // Keeps the text after the last dot. For "a.b.C", lastIndexOf gives 3 and substring(4)
          // gives "C". A name with no dot gives -1 + 1 = 0, so the whole name is kept.
          name = name.substring(name.lastIndexOf('.') + 1);
          // A short name equal to the index 11 entry is shown as the index 20 text instead.
          if (name.equals(strings[11])) name = strings[20];
        }
        sb.append(strings[17]).append(name).append(strings[19]);
      } catch (PKCS11Exception e) {
        sb.append(strings[21]);
      }
      // Uses a literal "\n", not the platform line separator, so row endings are the same on every
      // system.
      sb.append("\n");
    }
    sb.append(strings[13]);
    return sb.toString();
  }

  /**
   * Ignores its arguments and writes the docuTable text to standard output.
   */
  public static void main(String[] argv) {
    System.out.println(docuTable());
  }
  /**
   * Class.forName loads and initializes the named class. ClassNotFoundException is rethrown as
   * NoClassDefFoundError with the same message, so paramClass's throws clause needs only
   * PKCS11Exception.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

package it.sellatec.pkcs11;

/** Defines constants for the various PKCS#11 mechanism types. By
 * convention, the type string of a mechanism is constructed by cutting
 * off the first <TT>"CKM_"</TT> from the corresponding C macro,
 * e.g. "RSA_PKCS_KEY_PAIR_GEN").
 */
public abstract
class PKCS11Mechanism {


 /** General-length RSA key pair generation
  */
 public static final int RSA_PKCS_KEY_PAIR_GEN     = 0x00000000;

 /** PKCS#1 v1.5 RSA
  */
 public static final int RSA_PKCS                  = 0x00000001;

 /** ISO 9796 RSA
  */
 public static final int RSA_9796                  = 0x00000002;

 /** Unformatted RSA
  */
 public static final int RSA_X_509                 = 0x00000003;

 /** MD2 with RSA encryption
  */
 public static final int MD2_RSA_PKCS              = 0x00000004;

 /** MD5 with RSA encryption
  */
 public static final int MD5_RSA_PKCS              = 0x00000005;

 /** SHA-1 with RSA encryption
  */
 public static final int SHA1_RSA_PKCS             = 0x00000006;


 /** PKCS#3 Diffie-Hellman agreement
  */
 public static final int DH_PKCS_KEY_PAIR_GEN      = 0x00000020;

 /** PKCS#3 Diffie-Hellman agreement
  */
 public static final int DH_PKCS_DERIVE            = 0x00000021;


 /** DSA key pair generation
  */
 public static final int DSA_KEY_PAIR_GEN          = 0x00000010;

 /** DSA
  */
 public static final int DSA                       = 0x00000011;

 /** DSA with SHA1
  */
 public static final int DSA_SHA1                  = 0x00000012;


 /** ECDSA key pair generation
  */
 public static final int ECDSA_KEY_PAIR_GEN        = 0x00001040;

 /** Alias for ECDSA_KEY_PAIR_GEN
  */
 public static final int EC_KEY_PAIR_GEN           = 0x00001040;

 /** ECDSA
  */
 public static final int ECDSA                     = 0x00001041;

 /** ECDSA with SHA1
  */
 public static final int ECDSA_SHA1                = 0x00001042;


 /** RC2 key generation
  */
 public static final int RC2_KEY_GEN               = 0x00000100;

 /** RC2 in ECB mode
  */
 public static final int RC2_ECB                   = 0x00000101;

 /** RC2 in CBC mode
  *
  * @see it.sellatec.pkcs11.PKCS11MechPar_RC2_CBC
  */
 public static final int RC2_CBC                   = 0x00000102;


 /** RC2 in MAC mode
  */
 public static final int RC2_MAC                   = 0x00000103;

 /** RC2 in general MAC mode
  *
  * @see it.sellatec.pkcs11.PKCS11MechPar_RC2_GENMAC
  */
 public static final int RC2_MAC_GENERAL           = 0x00000104;

 /** RC2 in CBC Padded mode
  *
  * @see it.sellatec.pkcs11.PKCS11MechPar_RC2_CBC
  */
 public static final int RC2_CBC_PAD               = 0x00000105;


 /** RC4 key generation
  */
 public static final int RC4_KEY_GEN               = 0x00000110;

 /** RC4
  */
 public static final int RC4                       = 0x00000111;


 /** DES key generation
  * @see #DES3_KEY_GEN
  */
 public static final int DES_KEY_GEN               = 0x00000120;

 /** DES in ECB mode
  */
 public static final int DES_ECB                   = 0x00000121;

 /** DES in CBC mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int DES_CBC                   = 0x00000122;

 /** DES in MAC mode
  */
 public static final int DES_MAC                   = 0x00000123;

 /** DES in general MAC mode
  */
 public static final int DES_MAC_GENERAL           = 0x00000124;

 /** DES in CBC Padded mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int DES_CBC_PAD               = 0x00000125;


 /** Double-length DES key generation, (K1, K2, K1)
  */
 public static final int DES2_KEY_GEN             = 0x00000130;

 /** Triple-length DES Key Generation,
  * (K1, K2, K3)
  */
 public static final int DES3_KEY_GEN             = 0x00000131;

 /** Triple-length DES in ECB mode
  */
 public static final int DES3_ECB                  = 0x00000132;

 /** Triple-length DES in CBC mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int DES3_CBC                  = 0x00000133;

 /** Triple-length DES in MAC mode
  */
 public static final int DES3_MAC                  = 0x00000134;

 /** Triple-length DES in general MAC mode
  */
 public static final int DES3_MAC_GENERAL          = 0x00000135;

 /** Triple-length DES in CBC Padded mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int DES3_CBC_PAD              = 0x00000136;


 /** CDMF key generation
  */
 public static final int CDMF_KEY_GEN              = 0x00000140;

 /** CDMF in ECB mode
  */
 public static final int CDMF_ECB                  = 0x00000141;

 /** CDMF in CBC mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int CDMF_CBC                  = 0x00000142;

 /** CDMF in MAC mode
  */
 public static final int CDMF_MAC                  = 0x00000143;

 /** CDMF in general MAC mode
  */
 public static final int CDMF_MAC_GENERAL          = 0x00000144;

 /** CDMF in CBC Padded mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int CDMF_CBC_PAD              = 0x00000145;


 /** message digest 2 (MD2)
  */
 public static final int MD2                       = 0x00000200;

 /** MD2 with HMAC
  */
 public static final int MD2_HMAC                  = 0x00000201;

 /** MD2 with HMAC, general value
  *
  * @see java.lang.Integer
  */
 public static final int MD2_HMAC_GENERAL          = 0x00000202;


 /** message digest 5 (MD5)
  */
 public static final int MD5                       = 0x00000210;

 /** MD5 with HMAC
  */
 public static final int MD5_HMAC                  = 0x00000211;

 /** MD5 with HMAC, general value
  *
  * @see java.lang.Integer
  */
 public static final int MD5_HMAC_GENERAL          = 0x00000212;


 /** SHA-1
  */
 public static final int SHA_1                     = 0x00000220;

 /** SHA-1 with HMAC
  */
 public static final int SHA_1_HMAC                = 0x00000221;

 /** SHA-1 with HMAC, general value
  *
  * @see java.lang.Integer
  */
 public static final int SHA_1_HMAC_GENERAL        = 0x00000222;


 /** CAST key generation
  */
 public static final int CAST_KEY_GEN              = 0x00000300;

 /** CAST in ECB mode
  */
 public static final int CAST_ECB                  = 0x00000301;

 /** CAST in CBC mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int CAST_CBC                  = 0x00000302;

 /** CAST in MAC mode
  */
 public static final int CAST_MAC                  = 0x00000303;

 /** CAST in general MAC mode
  */
 public static final int CAST_MAC_GENERAL          = 0x00000304;

 /** CAST in CBC Padded mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int CAST_CBC_PAD              = 0x00000305;


 /** CAST3 key generation
  *
  * @see #CAST5_KEY_GEN
  * @see #CAST128_KEY_GEN
  */
 public static final int CAST3_KEY_GEN             = 0x00000310;

 /** CAST3 in ECB mode
  */
 public static final int CAST3_ECB                 = 0x00000311;

 /** CAST3 in CBC mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int CAST3_CBC                 = 0x00000312;

 /** CAST3 in MAC mode
  */
 public static final int CAST3_MAC                 = 0x00000313;

 /** CAST3 in general MAC mode
  */
 public static final int CAST3_MAC_GENERAL         = 0x00000314;

 /** CAST3 in CBC Padded mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int CAST3_CBC_PAD             = 0x00000315;


 /** CAST5 key generation
  *
  * @see #CAST128_KEY_GEN
  * @see #CAST3_KEY_GEN
  */
 public static final int CAST5_KEY_GEN             = 0x00000320;

 /** CAST128_KEY_GEN = CAST5_KEY_GEN
  *
  * @see #CAST5_KEY_GEN
  */
 public static final int CAST128_KEY_GEN           = 0x00000320;

 /** CAST5 in ECB mode
  *
  * @see #CAST128_ECB
  */
 public static final int CAST5_ECB                 = 0x00000321;

 /** CAST128_ECB = CAST5_ECB
  *
  * @see #CAST5_ECB
  */
 public static final int CAST128_ECB               = 0x00000321;

 /** CAST5 in CBC mode
  *
  * Parameter: <TT>byte[]</TT>
  * @see #CAST128_CBC
  */
 public static final int CAST5_CBC                 = 0x00000322;

 /** CAST128_CBC = CAST5_CBC
  *
  * @see #CAST5_CBC
  */
 public static final int CAST128_CBC               = 0x00000322;

 /** CAST5 in MAC Mode
  *
  * @see #CAST128_MAC
  */
 public static final int CAST5_MAC                 = 0x00000323;

 /** CAST128_MAC = CAST5_MAC
  *
  * @see #CAST5_MAC
  */
 public static final int CAST128_MAC               = 0x00000323;

 /** CAST5 in General MAC Mode
  *
  * @see #CAST128_MAC_GENERAL
  */
 public static final int CAST5_MAC_GENERAL         = 0x00000324;

 /** CAST128_MAC_GENERAL = CAST5_MAC_GENERAL
  *
  * @see #CAST5_MAC_GENERAL
  */
 public static final int CAST128_MAC_GENERAL       = 0x00000324;

 /** CAST5 in CBC Padded Mode
  *
  * Parameter: <TT>byte[]</TT>
  * @see #CAST128_CBC_PAD
  */
 public static final int CAST5_CBC_PAD             = 0x00000325;

 /** CAST128_CBC_PAD = CAST5_CBC_PAD
  *
  * @see #CAST5_CBC_PAD
  */
 public static final int CAST128_CBC_PAD           = 0x00000325;


 /** RC5 key generation
  */
 public static final int RC5_KEY_GEN              = 0x00000330;

 /** RC5 in ECB mode
  *
  * @see it.sellatec.pkcs11.PKCS11MechPar_RC5
  */
 public static final int RC5_ECB                  = 0x00000331;

 /** RC5 in CBC mode
  *
  * @see it.sellatec.pkcs11.PKCS11MechPar_RC5_CBC
  */
 public static final int RC5_CBC                  = 0x00000332;


 /** RC5 in MAC mode
  */
 public static final int RC5_MAC                  = 0x00000333;

 /** RC5 in general MAC mode
  *
  * @see it.sellatec.pkcs11.PKCS11MechPar_RC5_GENMAC
  */
 public static final int RC5_MAC_GENERAL          = 0x00000334;

 /** RC5 in CBC Padded mode
  *
  * @see it.sellatec.pkcs11.PKCS11MechPar_RC5_CBC
  */
 public static final int RC5_CBC_PAD              = 0x00000335;


 /** IDEA key generation
  */
 public static final int IDEA_KEY_GEN             = 0x00000340;

 /** IDEA in ECB mode
  */
 public static final int IDEA_ECB                 = 0x00000341;

 /** IDEA in CBC mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int IDEA_CBC                 = 0x00000342;


 /** IDEA in MAC mode
  */
 public static final int IDEA_MAC                 = 0x00000343;

 /** IDEA in general MAC mode
  *
  * @see java.lang.Integer
  */
 public static final int IDEA_MAC_GENERAL         = 0x00000344;

 /** IDEA in CBC Padded mode
  *
  * Parameter: <TT>byte[]</TT>
  */
 public static final int IDEA_CBC_PAD             = 0x00000345;


 /** generic secret key generation
  */
 public static final int GENERIC_SECRET_KEY_GEN   = 0x00000350;


 /** Concatenation of a base key and another key
  * @see it.sellatec.pkcs11.PKCS11Object
  */
 public static final int CONCATENATE_BASE_AND_KEY = 0x00000360;

 /** Concatenation of a base key and data
  */
 public static final int CONCATENATE_BASE_AND_DATA= 0x00000362;

 /** Concatenation of data and a base key
  */
 public static final int CONCATENATE_DATA_AND_BASE= 0x00000363;

 /** XORing of a key and data
  */
 public static final int XOR_BASE_AND_DATA        = 0x00000364;

 /** Extraction of one key from another key
  *
  * @see java.lang.Integer
  */
 public static final int EXTRACT_KEY_FROM_KEY     = 0x00000365;


 /** SSL pre-master key generation
  */
 public static final int SSL3_PRE_MASTER_KEY_GEN   = 0x00000370;

 /** SSL master key derivation
  */
 public static final int SSL3_MASTER_KEY_DERIVE    = 0x00000371;

 /** SSL key and IV derivation
  */
 public static final int SSL3_KEY_AND_MAC_DERIVE   = 0x00000372;


 /** SSL MD5 MACing in SSL 3.0
  */
 public static final int SSL3_MD5_MAC              = 0x00000380;

 /** SSL SHA-1 MACing in SSL 3.0
  */
 public static final int SSL3_SHA1_MAC             = 0x00000381;


 /** MD5 key derivation
  */
 public static final int MD5_KEY_DERIVATION        = 0x00000390;

 /** MD2 key derivation
  */
 public static final int MD2_KEY_DERIVATION        = 0x00000391;

 /** SHA-1 key derivation
  */
 public static final int SHA1_KEY_DERIVATION       = 0x00000392;


 /** PBE MD2 and DES CBC
  */
 public static final int PBE_MD2_DES_CBC         = 0x000003A0;

 /** PBE MD5 and DES CBC
  */
 public static final int PBE_MD5_DES_CBC         = 0x000003A1;

 /** PBE MD5 and CAST CBC
  */
 public static final int PBE_MD5_CAST_CBC        = 0x000003A2;

 /** PBE MD5 and CAST3 CBC
  */
 public static final int PBE_MD5_CAST3_CBC       = 0x000003A3;

 /** PBE MD5 and CAST5 CBC
  * @see #PBE_MD5_CAST128_CBC
  */
 public static final int PBE_MD5_CAST5_CBC       = 0x000003A4;

 /** PBE MD5 and CAST128 CBC
  */
 public static final int PBE_MD5_CAST128_CBC     = 0x000003A4;

 /** PBE SHA1 and CAST5
  * @see #PBE_SHA1_CAST128_CBC
  */
 public static final int PBE_SHA1_CAST5_CBC      = 0x000003A5;

 /** PBE SHA1 and CAST128
  */
 public static final int PBE_SHA1_CAST128_CBC    = 0x000003A5;

 /** PBE SHA1 and RC4 128
  */
 public static final int PBE_SHA1_RC4_128        = 0x000003A6;

 /** PBE SHA1 and RC4 40
  */
 public static final int PBE_SHA1_RC4_40         = 0x000003A7;

 /** PBE SHA1 and DES3 EDE CBC
  */
 public static final int PBE_SHA1_DES3_EDE_CBC   = 0x000003A8;

 /** PBE SHA1 and DES2 EDE CBC
  */
 public static final int PBE_SHA1_DES2_EDE_CBC   = 0x000003A9;

 /** PBE SHA1 and RC2 128 CBC
  */
 public static final int PBE_SHA1_RC2_128_CBC    = 0x000003AA;

 /** PBE SHA1 and RC2 40 CBC
  */
 public static final int PBE_SHA1_RC2_40_CBC     = 0x000003AB;

 /** Password-based authentication with SHA-1 and SHA-1 HMAC
  */
 public static final int PBA_SHA1_WITH_SHA1_HMAC = 0x000003C0;



 /** LYNKS key wrapping
  */
 public static final int KEY_WRAP_LYNKS            = 0x00000400;

 /** SET OAEP key wrapping
  */
 public static final int KEY_WRAP_SET_OAEP         = 0x00000401;


 /** SKIPJACK key generation
  */
 public static final int SKIPJACK_KEY_GEN          = 0x00001000;

 /** SKIPJACK in 64-bit ECB mode
  */
 public static final int SKIPJACK_ECB64            = 0x00001001;

 /** SKIPJACK in 64-bit CBC mode
  */
 public static final int SKIPJACK_CBC64            = 0x00001002;

 /** SKIPJACK in 64-bit OFB mode
  */
 public static final int SKIPJACK_OFB64            = 0x00001003;

 /** SKIPJACK in 64-bit CFB mode
  */
 public static final int SKIPJACK_CFB64            = 0x00001004;

 /** SKIPJACK in 32-bit CFB mode
  */
 public static final int SKIPJACK_CFB32            = 0x00001005;

 /** SKIPJACK in 16-bit CFB mode
  */
 public static final int SKIPJACK_CFB16            = 0x00001006;

 /** SKIPJACK in 8-bit CFB mode
  */
 public static final int SKIPJACK_CFB8             = 0x00001007;

 /** SKIPJACK key wrapping
  */
 public static final int SKIPJACK_WRAP             = 0x00001008;

 /** SKIPJACK private key wrapping
  */
 public static final int SKIPJACK_PRIVATE_WRAP     = 0x00001009;

 /** SKIPJACK RELAYX
  */
 public static final int SKIPJACK_RELAYX           = 0x0000100a;


 /** KEA key pair generation
  */
 public static final int KEA_KEY_PAIR_GEN          = 0x00001010;

 /** KEA key derivation
  */
 public static final int KEA_KEY_DERIVE            = 0x00001011;


 /** FORTEZZA timestamp
  */
 public static final int FORTEZZA_TIMESTAMP        = 0x00001020;


 /** BATON key generation
  */
 public static final int BATON_KEY_GEN             = 0x00001030;

 /** BATON in 128-bit ECB mode
  */
 public static final int BATON_ECB128              = 0x00001031;

 /** BATON in 96-bit ECB mode
  */
 public static final int BATON_ECB96               = 0x00001032;

 /** BATON in 128-bit CBC mode
  */
 public static final int BATON_CBC128              = 0x00001033;

 /** BATON in counter mode
  */
 public static final int BATON_COUNTER             = 0x00001034;

 /** BATON in shuffle mode
  */
 public static final int BATON_SHUFFLE             = 0x00001035;

 /** BATON key wrapping
  */
 public static final int BATON_WRAP                = 0x00001036;


 /** MAYFLY key pair generation
  */
 public static final int MAYFLY_KEY_PAIR_GEN       = 0x00001050;

 /** MAYFLY key derivation
  */
 public static final int MAYFLY_KEY_DERIVE         = 0x00001051;


 /** JUNIPER key generation
  */
 public static final int JUNIPER_KEY_GEN           = 0x00001060;

 /** JUNIPER in 128-bit ECB mode
  */
 public static final int JUNIPER_ECB128            = 0x00001061;

 /** JUNIPER in 128-bit CBC mode
  */
 public static final int JUNIPER_CBC128            = 0x00001062;

 /** JUNIPER in counter mode
  */
 public static final int JUNIPER_COUNTER           = 0x00001063;

 /** JUNIPER in shuffle mode
  */
 public static final int JUNIPER_SHUFFLE           = 0x00001064;

 /** JUNIPER key wrapping
  */
 public static final int JUNIPER_WRAP              = 0x00001065;


 /** FASTHASH
  */
 public static final int FASTHASH                  = 0x00001070;


 /** Start of the range of vendor-defined mechanisms.
  */
 public static final int VENDOR_DEFINED            = 0x80000000;



 /** Table of mechanism type values corresponding to mechanism type
  * strings.
  */
 private static final int types[];
 static {
  // Each entry pairs by index with the string at the same position in typenames, so both arrays
  // must keep the same length and order. Adding a mechanism to one array but not the other shifts
  // every later name onto the wrong value. Aliases that share a value, such as EC_KEY_PAIR_GEN or
  // the CAST128 names, are left out, so lookups always report the name listed here.
  types = new int[] {
   RSA_PKCS_KEY_PAIR_GEN,
   RSA_PKCS,
   RSA_9796,
   RSA_X_509,
   MD2_RSA_PKCS,
   MD5_RSA_PKCS,
   SHA1_RSA_PKCS,
   DSA_KEY_PAIR_GEN,
   DSA,
   DSA_SHA1,
   DH_PKCS_KEY_PAIR_GEN,
   DH_PKCS_DERIVE,
   RC2_KEY_GEN,
   RC2_ECB,
   RC2_CBC,
   RC2_MAC,
   RC2_MAC_GENERAL,
   RC2_CBC_PAD,
   RC4_KEY_GEN,
   RC4,
   DES_KEY_GEN,
   DES_ECB,
   DES_CBC,
   DES_MAC,
   DES_MAC_GENERAL,
   DES_CBC_PAD,
   DES2_KEY_GEN,
   DES3_KEY_GEN,
   DES3_ECB,
   DES3_CBC,
   DES3_MAC,
   DES3_MAC_GENERAL,
   DES3_CBC_PAD,
   CDMF_KEY_GEN,
   CDMF_ECB,
   CDMF_CBC,
   CDMF_MAC,
   CDMF_MAC_GENERAL,
   CDMF_CBC_PAD,
   MD2,
   MD2_HMAC,
   MD2_HMAC_GENERAL,
   MD5,
   MD5_HMAC,
   MD5_HMAC_GENERAL,
   SHA_1,
   SHA_1_HMAC,
   SHA_1_HMAC_GENERAL,
   CAST_KEY_GEN,
   CAST_ECB,
   CAST_CBC,
   CAST_MAC,
   CAST_MAC_GENERAL,
   CAST_CBC_PAD,
   CAST3_KEY_GEN,
   CAST3_ECB,
   CAST3_CBC,
   CAST3_MAC,
   CAST3_MAC_GENERAL,
   CAST3_CBC_PAD,
   CAST5_KEY_GEN,
   CAST5_ECB,
   CAST5_CBC,
   CAST5_MAC,
   CAST5_MAC_GENERAL,
   CAST5_CBC_PAD,
   RC5_KEY_GEN,
   RC5_ECB,
   RC5_CBC,
   RC5_MAC,
   RC5_MAC_GENERAL,
   RC5_CBC_PAD,
   IDEA_KEY_GEN,
   IDEA_ECB,
   IDEA_CBC,
   IDEA_MAC,
   IDEA_MAC_GENERAL,
   IDEA_CBC_PAD,
   GENERIC_SECRET_KEY_GEN,
   CONCATENATE_BASE_AND_KEY,
   CONCATENATE_BASE_AND_DATA,
   CONCATENATE_DATA_AND_BASE,
   XOR_BASE_AND_DATA,
   EXTRACT_KEY_FROM_KEY,
   SSL3_PRE_MASTER_KEY_GEN,
   SSL3_MASTER_KEY_DERIVE,
   SSL3_KEY_AND_MAC_DERIVE,
   SSL3_MD5_MAC,
   SSL3_SHA1_MAC,
   MD5_KEY_DERIVATION,
   MD2_KEY_DERIVATION,
   SHA1_KEY_DERIVATION,
   PBE_MD2_DES_CBC,
   PBE_MD5_DES_CBC,
   PBE_MD5_CAST_CBC,
   PBE_MD5_CAST3_CBC,
   PBE_MD5_CAST5_CBC,
   PBE_SHA1_CAST5_CBC,
   PBE_SHA1_RC4_128,
   PBE_SHA1_RC4_40,
   PBE_SHA1_DES3_EDE_CBC,
   PBE_SHA1_DES2_EDE_CBC,
   PBE_SHA1_RC2_128_CBC,
   PBE_SHA1_RC2_40_CBC,
   PBA_SHA1_WITH_SHA1_HMAC,
   KEY_WRAP_LYNKS,
   KEY_WRAP_SET_OAEP,
   SKIPJACK_KEY_GEN,
   SKIPJACK_ECB64,
   SKIPJACK_CBC64,
   SKIPJACK_OFB64,
   SKIPJACK_CFB64,
   SKIPJACK_CFB32,
   SKIPJACK_CFB16,
   SKIPJACK_CFB8,
   SKIPJACK_WRAP,
   SKIPJACK_PRIVATE_WRAP,
   SKIPJACK_RELAYX,
   KEA_KEY_PAIR_GEN,
   KEA_KEY_DERIVE,
   FORTEZZA_TIMESTAMP,
   BATON_KEY_GEN,
   BATON_ECB128,
   BATON_ECB96,
   BATON_CBC128,
   BATON_COUNTER,
   BATON_SHUFFLE,
   BATON_WRAP,
   ECDSA_KEY_PAIR_GEN,
   ECDSA,
   ECDSA_SHA1,
   MAYFLY_KEY_PAIR_GEN,
   MAYFLY_KEY_DERIVE,
   JUNIPER_KEY_GEN,
   JUNIPER_ECB128,
   JUNIPER_CBC128,
   JUNIPER_COUNTER,
   JUNIPER_SHUFFLE,
   JUNIPER_WRAP,
   FASTHASH };
 }


 /** Table of mechanism type strings corresponding to mechanism type
  * values.
  */
 private static final String typenames[] = {
  "RSA_PKCS_KEY_PAIR_GEN",
  "RSA_PKCS",
  "RSA_9796",
  "RSA_X_509",
  "MD2_RSA_PKCS",
  "MD5_RSA_PKCS",
  "SHA1_RSA_PKCS",
  "DSA_KEY_PAIR_GEN",
  "DSA",
  "DSA_SHA1",
  "DH_PKCS_KEY_PAIR_GEN",
  "DH_PKCS_DERIVE",
  "RC2_KEY_GEN",
  "RC2_ECB",
  "RC2_CBC",
  "RC2_MAC",
  "RC2_MAC_GENERAL",
  "RC2_CBC_PAD",
  "RC4_KEY_GEN",
  "RC4",
  "DES_KEY_GEN",
  "DES_ECB",
  "DES_CBC",
  "DES_MAC",
  "DES_MAC_GENERAL",
  "DES_CBC_PAD",
  "DES2_KEY_GEN",
  "DES3_KEY_GEN",
  "DES3_ECB",
  "DES3_CBC",
  "DES3_MAC",
  "DES3_MAC_GENERAL",
  "DES3_CBC_PAD",
  "CDMF_KEY_GEN",
  "CDMF_ECB",
  "CDMF_CBC",
  "CDMF_MAC",
  "CDMF_MAC_GENERAL",
  "CDMF_CBC_PAD",
  "MD2",
  "MD2_HMAC",
  "MD2_HMAC_GENERAL",
  "MD5",
  "MD5_HMAC",
  "MD5_HMAC_GENERAL",
  "SHA_1",
  "SHA_1_HMAC",
  "SHA_1_HMAC_GENERAL",
  "CAST_KEY_GEN",
  "CAST_ECB",
  "CAST_CBC",
  "CAST_MAC",
  "CAST_MAC_GENERAL",
  "CAST_CBC_PAD",
  "CAST3_KEY_GEN",
  "CAST3_ECB",
  "CAST3_CBC",
  "CAST3_MAC",
  "CAST3_MAC_GENERAL",
  "CAST3_CBC_PAD",
  "CAST5_KEY_GEN",
  "CAST5_ECB",
  "CAST5_CBC",
  "CAST5_MAC",
  "CAST5_MAC_GENERAL",
  "CAST5_CBC_PAD",
  "RC5_KEY_GEN",
  "RC5_ECB",
  "RC5_CBC",
  "RC5_MAC",
  "RC5_MAC_GENERAL",
  "RC5_CBC_PAD",
  "IDEA_KEY_GEN",
  "IDEA_ECB",
  "IDEA_CBC",
  "IDEA_MAC",
  "IDEA_MAC_GENERAL",
  "IDEA_CBC_PAD",
  "GENERIC_SECRET_KEY_GEN",
  "CONCATENATE_BASE_AND_KEY",
  "CONCATENATE_BASE_AND_DATA",
  "CONCATENATE_DATA_AND_BASE",
  "XOR_BASE_AND_DATA",
  "EXTRACT_KEY_FROM_KEY",
  "SSL3_PRE_MASTER_KEY_GEN",
  "SSL3_MASTER_KEY_DERIVE",
  "SSL3_KEY_AND_MAC_DERIVE",
  "SSL3_MD5_MAC",
  "SSL3_SHA1_MAC",
  "MD5_KEY_DERIVATION",
  "MD2_KEY_DERIVATION",
  "SHA1_KEY_DERIVATION",
  "PBE_MD2_DES_CBC",
  "PBE_MD5_DES_CBC",
  "PBE_MD5_CAST_CBC",
  "PBE_MD5_CAST3_CBC",
  "PBE_MD5_CAST5_CBC",
  "PBE_SHA1_CAST5_CBC",
  "PBE_SHA1_RC4_128",
  "PBE_SHA1_RC4_40",
  "PBE_SHA1_DES3_EDE_CBC",
  "PBE_SHA1_DES2_EDE_CBC",
  "PBE_SHA1_RC2_128_CBC",
  "PBE_SHA1_RC2_40_CBC",
  "PBA_SHA1_WITH_SHA1_HMAC",
  "KEY_WRAP_LYNKS",
  "KEY_WRAP_SET_OAEP",
  "SKIPJACK_KEY_GEN",
  "SKIPJACK_ECB64",
  "SKIPJACK_CBC64",
  "SKIPJACK_OFB64",
  "SKIPJACK_CFB64",
  "SKIPJACK_CFB32",
  "SKIPJACK_CFB16",
  "SKIPJACK_CFB8",
  "SKIPJACK_WRAP",
  "SKIPJACK_PRIVATE_WRAP",
  "SKIPJACK_RELAYX",
  "KEA_KEY_PAIR_GEN",
  "KEA_KEY_DERIVE",
  "FORTEZZA_TIMESTAMP",
  "BATON_KEY_GEN",
  "BATON_ECB128",
  "BATON_ECB96",
  "BATON_CBC128",
  "BATON_COUNTER",
  "BATON_SHUFFLE",
  "BATON_WRAP",
  "ECDSA_KEY_PAIR_GEN",
  "ECDSA",
  "ECDSA_SHA1",
  "MAYFLY_KEY_PAIR_GEN",
  "MAYFLY_KEY_DERIVE",
  "JUNIPER_KEY_GEN",
  "JUNIPER_ECB128",
  "JUNIPER_CBC128",
  "JUNIPER_COUNTER",
  "JUNIPER_SHUFFLE",
  "JUNIPER_WRAP",
  "FASTHASH" };



 /**
  * Lazily filled caches for paramClass, where null means the class has not been looked up yet.
  * Several mechanisms share one field: the CBC, CBC_PAD, SKIPJACK, BATON and JUNIPER modes all use
  * byteArrayClass. EXTRACT_KEY_FROM_KEY uses integerClass along with the general MAC lengths.
  * Clearing a field only forces another lookup on the next call.
  */
 static Class bigIntegerClass;
 static Class integerClass;
 static Class pkcs11ObjectClass;
 static Class byteArrayClass;
 static Class rc2ParamClass;
 static Class rc2CbcParamClass;
 static Class rc2GenmacParamClass;
 static Class rc5ParamClass;
 static Class rc5CbcParamClass;
 static Class rc5GenmacParamClass;
 static Class pbeParamClass;


 /** Get the string describing a mechanism. The string is constructed
  * by cutting off the <TT>CKM_</TT> prefix, e.g., for the type
  * {@link #RSA_PKCS_KEY_PAIR_GEN} we get "RSA_PKCS_KEY_PAIR_GEN".
  *
  * @param type The mechanism type.
  * @return String with contents <TT>{@link PKCS11Mechanism
  * PKCS11Mechanism}.&lt;NAME&gt;</TT> without the <TT>CKM_</TT>prefix;
  * if there is no such name, the number in hex format is returned with
  * a 0x prefix.
  */
 public static
 String typeToString (final int type) {

  // Linear scan that returns the first match. The table holds no repeated values, so the first
  // match is the only one; an alias value returns the name that appears in typenames.
  for (int i = 0; i < types.length; i++) if (types[i] == type)
   return typenames[i];
  // Integer.toHexString treats the value as unsigned and drops leading zeros. A vendor code
  // 0x80000001 therefore yields "0x80000001" rather than a negative number, and an unlisted
  // 0x00000361 yields "0x361". VENDOR_DEFINED itself is not in the table, so it also comes out in
  // hex.
  return "0x" + Integer.toHexString (type);
 }


 /** Get the associated parameter class with the given mechanism id.
  *
  * @param type The mechanism type.
  *
  * @return The Class object of the associated parameter class, or
  * <TT>null</TT> if the mechanism takes no parameter.
  * @throws PKCS11Exception If the parameter type cannot be associated.
  */
 public static
 Class paramClass (final int type)
  throws PKCS11Exception {

  // Case labels must be distinct constants, so only one name of each aliased pair can appear. The
  // alias still takes the same branch because it has the same value: EC_KEY_PAIR_GEN lands on
  // ECDSA_KEY_PAIR_GEN and returns null, and CAST128_CBC lands on CAST5_CBC.
  switch (type) {

   // The DH derivation parameter is a BigInteger, unlike every other mechanism here.
   case (DH_PKCS_DERIVE):
    if (bigIntegerClass != null) return bigIntegerClass;
    return bigIntegerClass = loadClass ("java.math.BigInteger");


   case (RSA_PKCS_KEY_PAIR_GEN):
   case (RSA_PKCS):
   case (RSA_9796):
   case (RSA_X_509):
   case (MD2_RSA_PKCS):
   case (MD5_RSA_PKCS):
   case (SHA1_RSA_PKCS):

   case (DSA_KEY_PAIR_GEN):
   case (DSA):
   case (DSA_SHA1):

   case (DH_PKCS_KEY_PAIR_GEN):

   case (RC2_KEY_GEN):

   case (RC4_KEY_GEN):

   case (RC4):

   case (DES_KEY_GEN):
   case (DES_ECB):
   case (DES_MAC):


   case (DES2_KEY_GEN):
   case (DES3_KEY_GEN):
   case (DES3_ECB):
   case (DES3_MAC):
   case (CDMF_KEY_GEN):
   case (CDMF_ECB):
   case (CDMF_MAC):

   case (MD2):
   case (MD2_HMAC):
   case (MD5):
   case (MD5_HMAC):
   case (SHA_1):
   case (SHA_1_HMAC):

   case (CAST_KEY_GEN):
   case (CAST_ECB):
   case (CAST_MAC):
   case (CAST3_KEY_GEN):
   case (CAST3_ECB):
   case (CAST3_MAC):
   case (CAST5_KEY_GEN):
   case (CAST5_ECB):
   case (CAST5_MAC):
   case (RC5_KEY_GEN):

   case (IDEA_KEY_GEN):
   case (IDEA_ECB):
   case (IDEA_MAC):

   case (GENERIC_SECRET_KEY_GEN):

   case (MD5_KEY_DERIVATION):
   case (MD2_KEY_DERIVATION):
   case (SHA1_KEY_DERIVATION):

   case (KEY_WRAP_LYNKS):

   case (SKIPJACK_KEY_GEN):
   case (SKIPJACK_WRAP):
   case (KEA_KEY_PAIR_GEN):

   case (FORTEZZA_TIMESTAMP):

   case (BATON_KEY_GEN):
   case (BATON_WRAP):

   case (ECDSA_KEY_PAIR_GEN):

   case (ECDSA):
   case (ECDSA_SHA1):

   case (JUNIPER_KEY_GEN):
   case (JUNIPER_WRAP):
   case (FASTHASH):
    // Returning null means the mechanism takes no parameter, which is different from the exception
    // thrown for a mechanism with no mapping. docuTable prints the first case as "null" and the
    // second as "not yet defined".
    return null;


   // RC2_ECB and RC2_MAC share the plain RC2 parameter class, while the CBC and padded CBC modes
   // use the separate CBC class below.
   case (RC2_ECB):
   case (RC2_MAC):
    if (rc2ParamClass != null) return rc2ParamClass;
    return rc2ParamClass = loadClass ("it.sellatec.pkcs11.PKCS11MechPar_RC2");

   case (RC2_CBC):
   case (RC2_CBC_PAD):
    if (rc2CbcParamClass != null) return rc2CbcParamClass;
    return rc2CbcParamClass = loadClass ("it.sellatec.pkcs11.PKCS11MechPar_RC2_CBC");

   case (RC2_MAC_GENERAL):
    if (rc2GenmacParamClass != null) return rc2GenmacParamClass;
    return rc2GenmacParamClass = loadClass ("it.sellatec.pkcs11.PKCS11MechPar_RC2_GENMAC");


   case (DES_MAC_GENERAL):

   case (DES3_MAC_GENERAL):

   case (CDMF_MAC_GENERAL):

   case (MD2_HMAC_GENERAL):
   case (MD5_HMAC_GENERAL):
   case (SHA_1_HMAC_GENERAL):
   case (CAST_MAC_GENERAL):
   case (CAST3_MAC_GENERAL):
   case (CAST5_MAC_GENERAL):
   case (IDEA_MAC_GENERAL):
   // The SSL3 MACs are grouped with the general MAC modes and take the same Integer parameter.
   case (SSL3_MD5_MAC):
   case (SSL3_SHA1_MAC):
    if (integerClass != null) return integerClass;
    return integerClass = loadClass ("java.lang.Integer");


   case (DES_CBC_PAD):

   case (DES3_CBC_PAD):

   case (CDMF_CBC_PAD):

   case (CAST_CBC_PAD):
   case (CAST3_CBC_PAD):
   case (CAST5_CBC_PAD):

   case (IDEA_CBC_PAD):
    if (byteArrayClass != null) return byteArrayClass;
    // "[B" is the JVM binary name of byte[], which Class.forName accepts and resolves to
    // byte[].class.
    return byteArrayClass = loadClass ("[B");

   case (DES_CBC):

   case (DES3_CBC):

   case (CDMF_CBC):

   case (CAST_CBC):
   case (CAST3_CBC):
   case (CAST5_CBC):
   case (IDEA_CBC):
    if (byteArrayClass != null) return byteArrayClass;
    // Unpadded CBC modes take the same byte[] parameter as the padded ones and fill the same
    // byteArrayClass cache, so either branch may be the one that loads it.
    return byteArrayClass = loadClass ("[B");


   // Both RC5 CBC modes, padded and unpadded, map to the RC5 CBC parameter class. ECB and MAC use
   // the plain RC5 class, and the general MAC uses its own class.
   case (RC5_CBC):
   case (RC5_CBC_PAD):
    if (rc5CbcParamClass != null) return rc5CbcParamClass;
    return rc5CbcParamClass = loadClass ("it.sellatec.pkcs11.PKCS11MechPar_RC5_CBC");

   case (RC5_ECB):
   case (RC5_MAC):
    if (rc5ParamClass != null) return rc5ParamClass;
    return rc5ParamClass = loadClass ("it.sellatec.pkcs11.PKCS11MechPar_RC5");

   case (RC5_MAC_GENERAL):
    if (rc5GenmacParamClass != null) return rc5GenmacParamClass;
    return rc5GenmacParamClass = loadClass ("it.sellatec.pkcs11.PKCS11MechPar_RC5_GENMAC");


   // The parameter for this mechanism is a PKCS11Object.
   case (CONCATENATE_BASE_AND_KEY):
    if (pkcs11ObjectClass != null) return pkcs11ObjectClass;
    return pkcs11ObjectClass =
     loadClass ("it.sellatec.pkcs11.PKCS11Object");


   // Shares the integerClass cache with the general MAC branch, so whichever branch runs first
   // loads it.
   case (EXTRACT_KEY_FROM_KEY):
    if (integerClass != null) return integerClass;
    return integerClass = loadClass ("java.lang.Integer");


   // All PBE mechanisms and PBA_SHA1_WITH_SHA1_HMAC share one parameter class. The CAST128 PBE
   // aliases reach this branch through their CAST5 values.
   case (PBE_MD2_DES_CBC):
   case (PBE_MD5_DES_CBC):
   case (PBE_MD5_CAST_CBC):
   case (PBE_MD5_CAST3_CBC):
   case (PBE_MD5_CAST5_CBC):

   case (PBE_SHA1_CAST5_CBC):
   case (PBE_SHA1_RC4_128):
   case (PBE_SHA1_RC4_40):
   case (PBE_SHA1_DES3_EDE_CBC):
   case (PBE_SHA1_DES2_EDE_CBC):
   case (PBE_SHA1_RC2_128_CBC):
   case (PBE_SHA1_RC2_40_CBC):
   case (PBA_SHA1_WITH_SHA1_HMAC):
    if (pbeParamClass != null) return pbeParamClass;
    return pbeParamClass = loadClass ("it.sellatec.pkcs11.PKCS11MechPar_PBE");


   case (SKIPJACK_ECB64):
   case (SKIPJACK_CBC64):
   case (SKIPJACK_OFB64):
   case (SKIPJACK_CFB64):
   case (SKIPJACK_CFB32):
   case (SKIPJACK_CFB16):
   case (SKIPJACK_CFB8):

   case (BATON_ECB128):
   case (BATON_ECB96):
   case (BATON_CBC128):
   case (BATON_COUNTER):
   case (BATON_SHUFFLE):

   case (JUNIPER_ECB128):
   case (JUNIPER_CBC128):
   case (JUNIPER_COUNTER):
   case (JUNIPER_SHUFFLE):
    if (byteArrayClass != null) return byteArrayClass;
    return byteArrayClass = loadClass ("[B");


   // Mechanisms in the table that no case above handles end up here. These include
   // CONCATENATE_BASE_AND_DATA, CONCATENATE_DATA_AND_BASE, XOR_BASE_AND_DATA, the SSL3 key
   // generation and derivations, KEY_WRAP_SET_OAEP, KEA_KEY_DERIVE and both MAYFLY mechanisms. Any
   // value not in the table, including every vendor-defined one, ends up here too.
   default:
    throw new PKCS11Exception (
                              "no parameter encoding available yet!");
  }
 }


 /** Get a documentation string that tabularizes the mechanism types.
  *
  * @return A String containing the table in JavaDoc format.
  */
 public static
 String docuTable () {

  int i;
  // 1024 is only the initial capacity; the StringBuffer grows as rows are appended.
  final StringBuffer buf = new StringBuffer (1024);


  // Every line starts with "  * " so the output can be pasted straight into a Javadoc comment
  // block.
  buf.append ("  * <TABLE BORDER RULES=ALL CELLPADDING=3>\n");
  buf.append ("  * <TR> <TH> mechnism type     <TH> parameter type\n");
  // Rows follow the order of types, so aliases get no row of their own.
  for (i = 0; i < types.length; i++) {

   buf.append ("  * <TR> <TD> <TT>").append (typenames[i]);
   buf.append ("</TT> <TD> ");
   try {
    // A failure for one mechanism is caught inside the loop, so the remaining rows are still
    // written.
    final Class pc = paramClass (types[i]);
    String s;
    if (pc == null) s = "null";
    else {
      s = pc.getName ();
      // lastIndexOf returns -1 when there is no dot, so the whole name is kept.
      // "java.math.BigInteger" becomes "BigInteger", and "it.sellatec.pkcs11.PKCS11MechPar_RC2"
      // becomes "PKCS11MechPar_RC2". "[B" stays "[B" and is rewritten on the next line.
      s = s.substring (s.lastIndexOf ('.') + 1);
      if (s.equals ("[B")) s = "byte[]";
    }
    buf.append ("<TT>").append (s).append ("</TT>");
   } catch (PKCS11Exception e) {
     buf.append ("<I>not yet defined</I>");
   }
   buf.append ("\n");

  }
  buf.append ("  * </TABLE> <P>\n");
  return buf.toString ();
 }


 /**
  * Prints the table to standard output for pasting into documentation.
  */
 public static
 void main (final String args[]) {

  System.out.println (docuTable ());
 }


 /**
  * Wraps the checked ClassNotFoundException in NoClassDefFoundError, which is an Error, so
  * paramClass only has to declare PKCS11Exception. Because docuTable catches only PKCS11Exception,
  * a missing parameter class aborts the whole table instead of marking one row as not yet defined.
  */
 static
 Class loadClass (final String classname) {

  try {
   return Class.forName (classname);
  } catch (ClassNotFoundException e) {
   throw new NoClassDefFoundError (e.getMessage ());
  }
 }
}

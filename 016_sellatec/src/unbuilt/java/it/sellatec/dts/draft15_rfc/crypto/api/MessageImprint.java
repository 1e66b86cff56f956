package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * MessageImprint holds the base of a time-stamp request or response.
 * <p>
 * It can be created from any data by using the {@link #update(byte[]) update()}
 * method.
 * 
 * <h2>Hash Algorithms and OIDs</h2> This class is able to handle some of the
 * most used hash algorithms. Other algorithms are not available. <br>
 * The following constant strings identify the algorithms and their OIDs:
 * <ul>
 * <li>Default algorithm is represented by String {@link #name_SHA256 SHA-256},
 * which matches OID {@link #oid_SHA256 2.16.840.1.101.3.4.2.1}
 * <li>{@link #name_SHA1 SHA-1} matches OID {@link #oid_SHA1 1.3.14.3.2.26}
 * <li>{@link #name_MD5 MD5} matches OID {@link #oid_MD5 1.2.840.113549.2.5}
 * </ul>
 */
public class MessageImprint {

  /** OID for the hash algorithm SHA-1. */
  public static String oid_SHA1 = "1.3.14.3.2.26";
  /** OID for the hash algorithm MD5. */
  public static String oid_MD5 = "1.2.840.113549.2.5";
  /** OID for the hash algorithm SHA-256. */
  public static String oid_SHA256 = "2.16.840.1.101.3.4.2.1";

  /** String identifying the hash algorithm SHA-1. */
  public static String name_SHA1 = "SHA-1";
  /** String identifying the hash algorithm SHA-256. */
  public static String name_SHA256 = "SHA-256";
  /** String identifying the hash algorithm MD5. */
  public static String name_MD5 = "MD5";

  /* same as above, private identifiers */
  private static ASN1ObjectIdentifier id_SHA1 = new ASN1ObjectIdentifier(oid_SHA1);
  /**
   * These identifiers are built once, when the class loads, from the public oid_* strings. Later
   * changes to those non-final strings do not reach them.
   */
  private static ASN1ObjectIdentifier id_MD5 = new ASN1ObjectIdentifier(oid_MD5);
  private static ASN1ObjectIdentifier id_SHA256 = new ASN1ObjectIdentifier(oid_SHA256);

  /**
   * This is captured at class load, so a later change to name_SHA256 does not alter the default.
   */
  private static final String DEFAULT_HASH_ALGORITHM = name_SHA256;

  /**
   * This stays null until setDigestInfo() runs or the ASN.1 constructor parses it. The getters
   * and toString() check for null, but toASN1Primitive() reads it directly.
   */
  private org.bouncycastle.asn1.tsp.MessageImprint di;
  /**
   * The flag is static, so setDbg() switches tracing for every instance at once.
   */
  private static boolean debugFlag = false;

  private String hashAlgorithm;
  private byte[] hash;

  private apiCrypto crypt = new apiCrypto();

  /**
   * Each instance has its own table, filled by fillHT() in every constructor.
   */
  private Hashtable<String, String> oidToNameHT = new Hashtable<String, String>();

  /**
   * Default constructor.
   * <p>
   * The {@link #name_SHA256 SHA-256} algorithm will be used.
   */
  public MessageImprint() {
    // No digest is computed here: getDigest() and getDigestAlgorithm() return null until update()
    // is called.
    hashAlgorithm = DEFAULT_HASH_ALGORITHM;
    fillHT();
  }

  /**
   * Declares which hash algorithm will be used, without doing anything more.
   * 
   * @param hashAlgorithm
   *          the hash algorithm to be used, passed as a String identifier, such
   *          as <code>SHA-1</code>. Accepted algorithms are: {@link #name_SHA1 SHA-1},
   *          {@link #name_MD5 MD5} and {@link #name_SHA256 SHA-256}. Other algorithms are
   *          not available.
   * @throws TSParamException
   *           if the specified algorithm is not allowed.
   */
  public MessageImprint(String hashAlgorithm) throws TSParamException {
    fillHT();
    // The name is upper-cased because setDigestInfo() compares names case-sensitively; "sha-256"
    // becomes "SHA-256".
    this.hashAlgorithm = hashAlgorithm.toUpperCase();
    allowedAlg(this.hashAlgorithm);
  }

  /**
   * Internal method that checks for the correctness of the specified algorithm.
   */
  private void allowedAlg(String alg) throws TSParamException {

    // Matching ignores case, and "SHA" is accepted as another name for SHA-1.
    if (!alg.equalsIgnoreCase(name_SHA1) && !alg.equalsIgnoreCase("SHA")
        && !alg.equalsIgnoreCase(name_MD5)
        && !alg.equalsIgnoreCase(name_SHA256)) {
      throw new TSParamException("hashAlgorithm", alg);
    }
  }

  /**
   * Constructor from an already computed hash, coded as a byte array.
   * 
   * @param hashAlgorithm
   *          the hash algorithm of the message, passed as a string identifier,
   *          such as <code>SHA-1</code>. Accepted algorithms are: {@link #name_SHA1 SHA-1},
   *          {@link #name_MD5 MD5} and {@link #name_SHA256 SHA-256}.
   * @param hash
   *          the hash of the message, as a byte array.
   * @throws TSException
   *           if something is not correct: wrong hashAlgorithm or wrong hash
   *           length.
   */
  public MessageImprint(String hashAlgorithm, byte[] hash) throws TSException {
    // Order matters. The name is validated first, setDigestInfo() then builds di, and checkHash()
    // reads di. A caller-supplied hash must be 20 bytes for SHA-1, 16 for MD5 or 32 for SHA-256.
    this.hashAlgorithm = hashAlgorithm.toUpperCase();
    allowedAlg(this.hashAlgorithm);
    this.hash = hash;
    fillHT();
    setDigestInfo();
    checkHash();
  }

  /**
   * Constructor from an ASN.1 object.
   * 
   * @param obj
   *          the ASN.1 object, as an org.bouncycastle.asn1.*
   * @throws TSException
   *           if something is not correct: wrong data encoding format or hash
   *           length.
   */
  public MessageImprint(ASN1Object obj) throws TSException {
    fillHT();
    try {
      // The cast sits inside the try, so a non-sequence object also ends as TSException code 5.
      // hashAlgorithm is not set on this path; the algorithm comes only from the parsed OID.
      di = org.bouncycastle.asn1.tsp.MessageImprint.getInstance((ASN1Sequence) obj);
    } catch (Exception e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSException("MessageImprint parsing error", 5);
    }

    // An OID other than the three supported ones fails with code 0, and a wrong hash length fails
    // with code 2.
    checkHash();
  }

  /**
   * Use this method in order to set the message to be time-stamped.
   * <p>
   * The data will be hashed using the algorithm specified at construction time,
   * and {@link #name_SHA256 SHA-256} will be chosen by default.
   * 
   * @param data
   *          the array of bytes to be hashed.
   * @throws TSParamException
   *           if the hash algorithm is not found or not applicable.
   */
  public void update(byte[] data) throws TSParamException {
    if (debugFlag) {
      print("update");
    }

    // Null input is rejected before any hashing, and the previous hash and di stay unchanged.
    if (data == null)
      throw new TSParamException("data", "null");

    try {
      // hash and di are only replaced after makeDigest returns. If it throws, the earlier state is
      // kept.
      hash = crypt.makeDigest(data, hashAlgorithm);
      setDigestInfo();
    } catch (NoSuchAlgorithmException e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSParamException("hashAlgorithm", "not found");
    } catch (TSParamException e) {
      if (debugFlag)
        Trace.print(e);
      throw e;
    } catch (Exception e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSParamException("hashAlgorithm", "not applicable");
    }
  }

  /**
   * Use this method in order to set the message to be time-stamped.
   * <p>
   * The data is read from an input stream, so that it can be larger than
   * available memory. The data will be hashed using the algorithm specified at
   * construction time, and {@link #name_SHA256 SHA-256}
   * will be chosen by default.
   * 
   * @param is
   *          the stream where data will be read from.
   * @throws TSParamException
   *           if the hash algorithm is not found or not applicable.
   */
  public void update(InputStream is) throws TSParamException {
    if (debugFlag) {
      print("update:");
    }
    if (is == null)
      throw new TSParamException("data", "null");

    // This is the chunk size handed to makeDigest for reading the stream.
    final int CHUNK = 512;

    try {
      // hash and di are only replaced after makeDigest returns. A failed read leaves the earlier
      // state in place.
      hash = crypt.makeDigest(is, hashAlgorithm, CHUNK);
      setDigestInfo();
    } catch (NoSuchAlgorithmException e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSParamException("hashAlgorithm", "not found");
    } catch (TSParamException e) {
      if (debugFlag)
        Trace.print(e);
      throw e;
    } catch (Exception e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSParamException("hashAlgorithm", "not applicable");
    }
  }

  /**
   * Returns the MessageImprint as a printable String with a readable Base64 hash
   * value. The algorithm's name is used to identify the hash algorithm.
   */
  @Override
  public String toString() {
    if (di == null)
      return hashAlgorithm + " = null";
    byte[] ti = Util.base64Encode(di.getHashedMessage());
    String ti64 = new String(ti);
    // The name is looked up by OID. A SHA-1 imprint prints as "SHA = ..." because fillHT() maps
    // that OID to "SHA"; a SHA-256 one prints as "SHA-256 = <base64>".
    String str = oidToNameHT.get(di.getHashAlgorithm().getAlgorithm().getId()) + " = " + ti64;
    return str;
  }

  /**
   * Returns the name of the algorithm associated to this message imprint.
   * The list of all the possible algorithms is reported in the class
   * documentation.
   * @return the messageImprint hashing algorithm
   */
  public String getAlgorithmName() {
    // For SHA-1 this returns "SHA", not name_SHA1, because of the second put in fillHT().
    if (di == null)
      return null;
    else
      return oidToNameHT.get(di.getHashAlgorithm().getAlgorithm().getId());
  }

  /**
   * Returns the digest algorithm of the underlying ASN.1 object.
   * 
   * @return the (org.bouncycastle.asn1.x509) digest algorithm.
   */
  public AlgorithmIdentifier getDigestAlgorithm() {
    if (di == null) {
      return null;
    } else {
      return di.getHashAlgorithm();
    }
  }

  /**
   * Returns the hash value.
   * 
   * @return digest value, as an array of bytes.
   */
  public byte[] getDigest() {
    if (di == null) {
      return null;
    } else {
      return di.getHashedMessage();
    }
  }

  /**
   * Returns the underlying ASN.1 object.
   * 
   * @return the org.bouncycastle.asn1.* object
   */
  public ASN1Primitive toASN1Primitive() {
    // Requires di to be set, either by the hash or ASN.1 constructor or by update().
    return di.toASN1Primitive();
  }

  /**
   * Returns the encoding of the underlying ASN.1 object.
   * 
   * @return the object's encoding
   * @throws TSException
   *           when encoding fails.
   */
  public byte[] toByteArray() throws TSException {
    try {
      // Any encoding failure is reported as TSException code 5.
      return toASN1Primitive().getEncoded();
    } catch (Exception e) {
      if (debugFlag)
        Trace.print(e);
      throw new TSException("MessageImprint coding error", 5);
    }
  }

  /**
   * Verifies the MessageImprint hash algorithm.
   * <p>
   * This method compares the given hash algorithm with the one used to create
   * the hash stored in the MessageImprint.
   * <p>
   * The list of all the possible algorithms is reported in the class
   * documentation.
   * 
   * @param alg
   *          the algorithm to verify. parameter shall be a <code>String</code>,
   *          such as <code>SHA-1</code>.
   * @return TRUE if the hash algorithm of the MessageImprint is the same as the
   *         one specified in the parameter. FALSE otherwise.
   * 
   */
  public boolean verify(String alg) {
    boolean valid = false;

    if (di == null)
      return false;

    // Upper-casing makes the match case-insensitive. "SHA" and "SHA-1" both verify a SHA-1
    // imprint.
    alg = alg.toUpperCase();
    if (debugFlag) {
      print("hash oid is: " + di.getHashAlgorithm().getAlgorithm().getId());
    }

    // The check compares against the OID stored in di, not the hashAlgorithm field, so it also
    // works for parsed instances.
    if (di.getHashAlgorithm().getAlgorithm().getId().equals(id_SHA1.getId())) {
      if (alg.equals("SHA") || alg.equals(name_SHA1))
        valid = true;
    } else if (di.getHashAlgorithm().getAlgorithm().getId().equals(id_MD5.getId())) {
      if (alg.equals(name_MD5))
        valid = true;
    } else if (di.getHashAlgorithm().getAlgorithm().getId().equals(id_SHA256.getId())) {
      if (alg.equals(name_SHA256))
        valid = true;
    }
    return valid;
  }

  /** Internal use. */
  private void setDigestInfo() throws TSParamException {
    AlgorithmIdentifier ai;

    // hashAlgorithm is already upper-cased by the constructors, so exact equals is enough here.
    if (hashAlgorithm.equals(name_SHA1) || hashAlgorithm.equals("SHA")) {
      ai = new AlgorithmIdentifier(id_SHA1);
      di = new org.bouncycastle.asn1.tsp.MessageImprint(ai, hash);
    } else if (hashAlgorithm.equals(name_SHA256)) {
      ai = new AlgorithmIdentifier(id_SHA256);
      di = new org.bouncycastle.asn1.tsp.MessageImprint(ai, hash);
    } else if (hashAlgorithm.equals(name_MD5)) {
      ai = new AlgorithmIdentifier(id_MD5);
      di = new org.bouncycastle.asn1.tsp.MessageImprint(ai, hash);
    } else {
      throw new TSParamException("hashAlgorithm", hashAlgorithm);
    }
  }

  /**
   * Check for hash algorithm and hash length.
   * <p>
   * Only SHA-1, MD5 and SHA-256 are supported.
   */
  private void checkHash() throws TSException {
    int length;
    // Requires di to be non-null; both callers set it first.
    byte[] digest = di.getHashedMessage();

    if (di.getHashAlgorithm().getAlgorithm().getId()
        .compareToIgnoreCase(id_SHA1.getId()) == 0) {
      length = digest.length;
      if (length != 20) {
        throw new TSException("Wrong hash length", 2);
      }
    } else if (di.getHashAlgorithm().getAlgorithm().getId()
        .compareToIgnoreCase(id_MD5.getId()) == 0) {
      length = digest.length;
      if (length != 16) {
        throw new TSException("Wrong hash length", 2);
      }
    } else if (di.getHashAlgorithm().getAlgorithm().getId()
        .compareToIgnoreCase(id_SHA256.getId()) == 0) {
      length = digest.length;
      if (length != 32) {
        throw new TSException("Wrong hash length", 2);
      }
    } else {
      // Code 0 marks an unsupported algorithm, while code 2 above marks a wrong length.
      throw new TSException("hashAlgorithm not valid", 0);
    }
  }

  /** Internal use, sets the debug flag. */
  public static void setDbg(boolean on) {
    debugFlag = on;
  }

  /** Internal use, prints something to screen if a special flag is set */
  private void print(String s) {
    Trace.print("[MessageImprint] " + s);
  }

  /** Fills with some values the hash table used to match OIDs */
  private void fillHT() {
    oidToNameHT.put(oid_SHA1, name_SHA1);
    // Same key as the line before, so "SHA" replaces "SHA-1" as the name for the SHA-1 OID.
    oidToNameHT.put(oid_SHA1, "SHA");
    oidToNameHT.put(oid_MD5, name_MD5);
    oidToNameHT.put(oid_SHA256, name_SHA256);
  }
}

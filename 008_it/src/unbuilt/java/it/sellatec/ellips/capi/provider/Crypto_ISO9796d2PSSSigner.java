package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.slf4j.Logger;

/**
 * This class implements the ISO 9796-2 PSS signature scheme.<br>
 * <br>
 * The Signer uses Sellatec_RSACipher w/ NoPadding and
 * Sellatec_ISO9796d2PSSSigner to implement the scheme.
 */
public class Crypto_ISO9796d2PSSSigner {

  private static Logger logger = Trace.getLogger("Crypto");

  public static final String HASH_ALG_SHA1 = "SHA-1";

  public static final String HASH_ALG_SHA256 = "SHA-256";

  public static final String HASH_ALG_RIPEMD160 = "RIPEMD160";

  // Implicitness in ISO9796d2 algorithm means that the ISO/IEC 15948 signature
  // scheme is used, i.e., the recovered message is not output but concatenated
  // before
  // hashing (false=explicit). Since this scheme is not defined in most ISO/IEC
  // 9796
  // parts, it is disabled by default.

  /* implicit is TRUE if implicitness is active. */
  private boolean implicit = false;

  private String digestAlg = HASH_ALG_SHA1;

  /* hasFullMessage is TRUE if the whole message has been recovered. */
  private boolean hasFullMessage = false;

  /* recoveredMessage contains the recovered message. */
  private byte[] recoveredMessage = null;

  /**
   * Signer class constructor
   * @param algName name of digest algorithm e.g. SHA-1, SHA-256, RIPEMD160.
   * @exception CapiException if the digest algorithm is not supported.
   */
  public Crypto_ISO9796d2PSSSigner(String algName) throws CapiException {

    // A null algName throws NullPointerException here; names match ignoring case and are stored
    // exactly as given.
    if (!(algName.equalsIgnoreCase(HASH_ALG_SHA1)
        || algName.equalsIgnoreCase(HASH_ALG_SHA256) || algName
        .equalsIgnoreCase(HASH_ALG_RIPEMD160))) {
      throw new CapiException("Digest Algorithm: " + algName
          + " not supported", 3011);
    }
    digestAlg = algName;

    logger.debug("constructor OK");

  }

  /**
   * Tells the signer to operate in implicitness mode.
   * @param implicit
   */
  public void setImplicit(boolean implicit) {
    this.implicit = implicit;
  }

  /**
   * Verifies an ISO 9796-2 PSS (Probabilistic Signature Scheme) signature over
   * the data read from the stream, using the public key of the given
   * certificate. Afterwards the recovered message is available.
   *
   * @param is
   *          : the signed data; closed once fully read.
   * @param signature
   *          : signature to verify.
   * @param signer_cert
   *          : a Certificate buffer representing the sign certificate.
   * @param blockSize
   *          : size of the read buffer.
   * @exception Throw
   *              CapiException with a detailed error code in case of failure.
   */
  public void verify(InputStream is, byte[] signature, byte[] signer_cert,
      int blockSize) throws CapiException {

    logger.debug("verify");

    Token.initializeSecurityProvider();

    boolean result = false;

    // Parsed outside the try, so anything thrown here escapes without the error-code mapping
    // below.
    Certificate certf = new Certificate(signer_cert);
    PublicKey pk = certf.getPublicKey();

    try {
      // Get Public Exponent and Modulus from certificate publickey
      BigInteger publicExp = ((RSAPublicKey) pk).getPublicExponent();
      BigInteger modulus = ((RSAPublicKey) pk).getModulus();

      Sellatec_RSACipher aRsaciph = new Sellatec_RSACipher();
      aRsaciph.engineSetPadding("NOPADDING");

      Digest digest = null;

      // A fresh digest per call, so each verification starts from an empty hash state.
      if (this.digestAlg.equalsIgnoreCase(HASH_ALG_SHA1)) {
        digest = new SHA1Digest();
      } else if (this.digestAlg.equalsIgnoreCase(HASH_ALG_SHA256)) {
        digest = new SHA256Digest();
      } else if (this.digestAlg.equalsIgnoreCase(HASH_ALG_RIPEMD160)) {
        digest = new RIPEMD160Digest();
      } else {
        throw new CapiException("Digest Algorithm: " + this.digestAlg
            + " not supported", 3011);
      }

      // BC BigInteger Params for PublicKey
      RSAKeyParameters pubParameters = new RSAKeyParameters(false, modulus,
          publicExp);

      // Cleared before verifying, so a call that throws leaves no recovered message from an
      // earlier call.
      recoveredMessage = null;
      hasFullMessage = false;

      // The third argument is the digest length in bytes: 20 for SHA-1 and RIPEMD160, 32 for
      // SHA-256.
      Sellatec_ISO9796d2PSSSigner signer = new Sellatec_ISO9796d2PSSSigner(
          aRsaciph, digest, digest.getDigestSize(), implicit);

      // Init Signer
      signer.init(false, pubParameters, pk);

      // blockSize must be at least 1: a zero-length buffer makes read return 0 every time, and a
      // negative size throws.
      byte[] block = new byte[blockSize];
      int nread = 0;
      try {
        while ((nread = is.read(block)) != -1) {
          // A zero-byte read is not end of stream; keep reading.
          if (nread == 0) {
            continue;
          }
          if (nread == block.length) {
            signer.update(block, 0, block.length);
          } else {
            logger.debug("Crypto: hash last block read;len =" + nread);
            signer.update(block, 0, nread);
          }
        }
      } finally {
        is.close();
      }
      result = signer.verifySignature(signature);

      if (result) {
        logger.debug("signature successfully verified");
      } else {
        logger.debug("signature verify failed");
      }

      logger.debug("hasFullMessage: " + signer.hasFullMessage());
      this.hasFullMessage = signer.hasFullMessage();
      this.recoveredMessage = signer.getRecoveredMessage();

    } catch (CapiException e) {
      logger.debug(null, e);
      throw e;

    } catch (NoSuchAlgorithmException e) {
      logger.debug(null, e);
      throw new CapiException("Internal error. " + e.getMessage(), 1003);

    } catch (NoSuchPaddingException e) {
      logger.debug(null, e);
      throw new CapiException("Internal error. " + e.getMessage(), 1003);

    } catch (BadPaddingException e) {
      logger.debug(null, e);
      throw new CapiException("Invalid signature. " + e.getMessage(), 3010);

    } catch (IllegalBlockSizeException e) {
      logger.debug(null, e);
      throw new CapiException("Invalid signature. " + e.getMessage(), 3010);

    } catch (InvalidKeyException e) {
      logger.debug(null, e);
      throw new CapiException("Invalid key format. " + e.getMessage(), 3000);

    } catch (Exception e) {
      logger.debug(null, e);
      throw new CapiException("Invalid signature. " + e.getMessage(), 3010);
    }
    // Thrown after the try so the catch-all does not rewrap it. The recovered-message fields are
    // already set from the signer even when this fires.
    if (!result) {
      throw new CapiException("Invalid signature", 3010);
    }

  }

  /**
   * Signs the data read from the stream with ISO 9796-2 PSS (Probabilistic
   * Signature Scheme), using the key of the given alias.
   *
   * @param alias
   *          : (Token slot) alias representing the token context.
   * @param is
   *          : the data to sign; closed once fully read.
   * @param blockSize
   *          : size of the read buffer.
   * @return signature.
   * @exception Throw
   *              CapiException with a detailed error code in case of failure.
   */
  public byte[] sign(String alias, InputStream is, int blockSize)
      throws CapiException {

    try {

      byte[] signature = null;

      Token.initializeSecurityProvider();
      TokenSpi tk = Token.getTokenSpi(alias);
      if (tk == null) {
        throw new CapiException("Token not initialized", 10003);
      }

      PrivateKey sk = null;
      PublicKey pk = null;

      // Only the key lookup holds the token lock; the signing below runs outside it.
      synchronized (tk) {

        // Get Private/Public Key from Alias
        sk = tk.getPrivateKey(alias);

        logger.debug("getPrivateKey done.");

        pk = tk.getPublicKey(alias);

        logger.debug("getPublicKey done.");

      }

      // Get Private/Public Exponent and Modulus from Keys
      BigInteger privateExp = ((RSAPrivateKey) sk).getPrivateExponent();
      BigInteger publicExp = ((RSAPublicKey) pk).getPublicExponent();
      BigInteger modulus = ((RSAPublicKey) pk).getModulus();

      Sellatec_RSACipher aRsaciph = new Sellatec_RSACipher();
      aRsaciph.engineSetPadding("NOPADDING");

      Digest digest = null;

      if (this.digestAlg.equalsIgnoreCase(HASH_ALG_SHA1)) {
        digest = new SHA1Digest();
      } else if (this.digestAlg.equalsIgnoreCase(HASH_ALG_SHA256)) {
        digest = new SHA256Digest();
      } else if (this.digestAlg.equalsIgnoreCase(HASH_ALG_RIPEMD160)) {
        digest = new RIPEMD160Digest();
      } else {
        throw new CapiException("Digest Algorithm: " + this.digestAlg
            + " not supported", 3011);
      }

      // BC BigInteger Params for PrivateKey
      RSAKeyParameters privParameters = new RSAKeyParameters(true, modulus,
          privateExp);

      // Signing also clears these, so the getters return null and false after sign.
      recoveredMessage = null;
      hasFullMessage = false;

      Sellatec_ISO9796d2PSSSigner signer = new Sellatec_ISO9796d2PSSSigner(
          aRsaciph, digest, digest.getDigestSize(), implicit);

      // Init Signer
      signer.init(true, privParameters, sk);

      byte[] block = new byte[blockSize];
      int nread = 0;
      try {
        while ((nread = is.read(block)) != -1) {
          if (nread == 0) {
            continue;
          }
          if (nread == block.length) {
            signer.update(block, 0, block.length);
          } else {
            signer.update(block, 0, nread);
          }
        }
      } finally {
        is.close();
      }
      signature = signer.generateSignature();

      return signature;

    } catch (CapiException ce) {
      throw ce;
    } catch (Exception e) {
      logger.debug(null, e);
      logger.debug("CapiException in sign ... " + e.getMessage());
      throw new CapiException(e.getMessage(), 50040);

    }
  }

  /**
   * Return true if the signer was able to recover the full originally signed
   * message from the verification operation.
   */
  public boolean hasFullMessage() {

    return this.hasFullMessage;
  }

  /**
   * Return the recoveredMessage from the verification operation.
   */
  public byte[] getRecoveredMessage() {

    return this.recoveredMessage;
  }

}

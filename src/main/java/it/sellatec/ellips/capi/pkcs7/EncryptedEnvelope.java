package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.CapiError;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

/**
 * Encrypted Envelope.
 */
public class EncryptedEnvelope {
  private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
  public final static int DES_EDE3_CBC = 0;
  public final static int RC2_CBC = 1;
  public final static int AES256_CBC = 2;
  public final static int CAMELLIA256_CBC = 3;

  private int status = -1;
  private final static int ST_CREATE = 0;
  private final static int ST_CREATE_DATA = 1;
  private final static int ST_CIPH_ADDING = 2;
  private final static int ST_CIPH = 3;
  private final static int ST_PARSE = 4;

  private byte[] data = null;
  private byte[] decryptedContent = null;

  CMSEnvelopedDataGenerator fact = null;

  protected CMSEnvelopedData envelopedData = null;
  protected String contentEA = CMSEnvelopedDataGenerator.DES_EDE3_CBC;

  /**
   * Default constructor. Default content encryption algorithm is DES_EDE3_CBC.
   *
   * @throws CapiException
   */
  public EncryptedEnvelope() throws CapiException {
    status = ST_CREATE;
    contentEA = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
    logger.debug("data encryption algorithm set to DES_EDE3_CBC");
    envelopedData = null;
  }

  /**
   * Create an instance for an existing encryption algorithm.
   *
   * @param contentEncryptionMode
   *          one of the constants
   *          DES_EDE3_CBC, RC2_CBC, CAMELLIA256_CBC ...
   * @throws CapiException
   *           if input is invalid
   */
  public EncryptedEnvelope(int contentEncryptionMode) throws CapiException {
    status = ST_CREATE;
    if (contentEncryptionMode == CAMELLIA256_CBC) {
      contentEA = CMSEnvelopedDataGenerator.CAMELLIA256_CBC;
      logger.debug("Content encryption algorithm set to CAMELLIA256_CBC");
      envelopedData = null;
      return;
    } else if (contentEncryptionMode == AES256_CBC) {
      contentEA = CMSEnvelopedDataGenerator.AES256_CBC;
      logger.debug("Content encryption algorithm set to AES256_CBC");
      envelopedData = null;
      return;
    } else if (contentEncryptionMode == RC2_CBC) {
      contentEA = CMSEnvelopedDataGenerator.RC2_CBC;
      logger.debug("Content encryption algorithm set to RC2_CBC");
      envelopedData = null;
      return;
    } else if (contentEncryptionMode == DES_EDE3_CBC) {
      contentEA = CMSEnvelopedDataGenerator.DES_EDE3_CBC;
      logger.debug("Content encryption algorithm set to DES_EDE3_CBC");
      envelopedData = null;
      return;
    }
    throw new CapiException("Supplied mode is invalid", 1002);
  }

  /**
   * Set data to cipher
   *
   * @param data
   *          the data to cipher
   * @throws CapiException
   *           for null data or if recipient(s) are already set
   */
  public void setData(byte[] data) throws CapiException {
    if (status > ST_CREATE_DATA) {
      throw new CapiException("Not allowed if recipient(s) already set or ciphered", 51002);
    }
    if (data == null) {
      throw new CapiException("Null data", 1001);
    }
    this.data = Arrays.copyOf(data, data.length);
    status = ST_CREATE_DATA;
  }

  private void addRecipient(X509Certificate x509Cert, byte[] subjectKeyIdentifier) throws CapiException {
    if (status < ST_CREATE_DATA) {
      throw new CapiException("Data must be set before", 50000);
    }
    if (status == ST_PARSE || status == ST_CIPH) {
      throw new CapiException("Cannot add recipient", 51002);
    }
    logger.debug("adding Recipient ...");
    try {
      if (status != ST_CIPH_ADDING) {
        fact = new CMSEnvelopedDataGenerator();
      }
      JceKeyTransRecipientInfoGenerator rgen = null;
      if (subjectKeyIdentifier != null) {
        logger.debug("Recipient subjectkeyidentifier ...");
        rgen = new JceKeyTransRecipientInfoGenerator(subjectKeyIdentifier, x509Cert.getPublicKey());
      } else {
        logger.debug("Recipient Issuer and Serial number ...");
        rgen = new JceKeyTransRecipientInfoGenerator(x509Cert);
      }
      fact.addRecipientInfoGenerator(rgen.setProvider(ProvUtils.bcProvider));
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      throw new CapiException("Internal error", 50050);
    }

    logger.debug("Recipient added.");

    status = ST_CIPH_ADDING;
  }

  private void addRecipient(X509Certificate x509Cert) throws CapiException {
    addRecipient(x509Cert, null);
  }

  /**
   * Add a recipient to encrypt the data.
   *
   * @param certificate
   *          a byte[] containing a ContentInfo ASN1 Certificate object in PEM tagged or base64 encoded DER format
   * @throws CapiException
   *           Status error
   */
  public void addRecipient(byte[] certificate) throws CapiException {
    Certificate capicer = new Certificate(certificate);
    X509Certificate x509cert = capicer.getInternalCert();
    addRecipient(x509cert);
  }

  /**
   * Add a recipient by certificate and a boolean if use the subject key identifier
   *
   * @param certificate
   *          a byte[] containing a ContentInfo ASN1 Certificate object in PEM tagged or base64 encoded DER format
   * @param useSubjKeyId
   *          boolean
   * @throws CapiException
   *           Status error
   */
  public void addRecipient(byte[] certificate, boolean useSubjKeyId) throws CapiException {
    Certificate capicer = new Certificate(certificate);
    X509Certificate x509cert = capicer.getInternalCert();
    if (x509cert == null) {
      throw new CapiException("No certificate", 30005);
    }
    if (!useSubjKeyId) {
      addRecipient(x509cert);
      return;
    }
    byte[] skid = capicer.getSubjectKeyIdentifier();
    if (skid != null && skid.length > 0) {
      addRecipient(x509cert, skid);
    } else {
      throw new CapiException("Missing Extension Subject Key Identifier", 30006);
    }
  }

  /**
   * Add a recipient using a key alias on the loaded token
   *
   * @param tk
   *          Capi Token
   * @param recipientAlias
   *          String containing the key alias of the token
   * @throws CapiException
   *           alias not found
   */
  public void addRecipientFromToken(TokenSpi tk, String recipientAlias) throws CapiException {
    byte[] cert = null;
    try {
      logger.debug("[addRecipientFromToken] getting credential...");
      cert = Util.getBytes(tk.getCert(recipientAlias));
      logger.debug("[addRecipientFromToken] getting credential ok");
    } catch (CapiException e) {
      logger.debug(e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      throw new CapiException("Internal error", 50050);
    }
    addRecipient(cert);
  }

  /**
   * Get the resulting Enveloped Data object in PEM tagged format
   *
   * @return a string with the resulting Enveloped Data object in PEM tagged format
   * @throws CapiException
   *           Data must be encrypted before NULL or Internal error, if data encoding fails
   */
  public String getEncoded() throws CapiException {
    if (status < ST_CIPH_ADDING) {
      throw new CapiException("Recipient(s) must be set before", 51001);
    }
    if (status == ST_PARSE || status == ST_CIPH) {
      throw new CapiException("Cannot ciphered", 51002);
    }
    byte[] enc = null;
    try {
      logger.debug("Creating envelopedData ...");
      if (envelopedData != null) {
        throw new CapiException("Why envelopedData not null ?", 51002);
      }
      if (fact == null) {
        throw new CapiException("Factory is null ?", 51002);
      }

      JceCMSContentEncryptorBuilder cEncB = new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(contentEA));
      cEncB.setProvider(ProvUtils.bcProvider);

      envelopedData = fact.generate(new CMSProcessableByteArray(data), cEncB.build());

      enc = envelopedData.getEncoded();
      if (enc == null) {
        throw new CapiException("Encoding error during ciphering", 50022);
      }
      logger.debug("DOPO getEncoded ...");
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      throw new CapiException("Encoding error", 50022);
    } catch (CapiError err) {
      logger.debug(err.getMessage(), err);
      throw err.getCapiException();
    }
    try {
      ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(enc));
      StringWriter strWriter = new StringWriter();
      PEMWriter pemWriter = new PEMWriter(strWriter);
      pemWriter.writeObject(ci);
      pemWriter.close();
      return new String(strWriter.getBuffer());
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      throw new CapiException("Error encoding encrypted envelope", 50022);
    }
  }

  /**
   * Loads the envelopedData object from a base64 or PEM tagged encoded
   * received stream
   *
   * @param encoded
   *          the byte array received
   * @throws CapiException
   *           if the content is unknown or not implemented
   *           at this time
   */

  private void loadB64orPEMEnvelope(byte[] encoded) throws CapiException {
    try {
      logger.debug("trying Base64 decode ... ");
      byte[] derByte = Util.base64Decode(encoded);
      envelopedData = new CMSEnvelopedData(new ByteArrayInputStream(derByte));
    } catch (Exception e) {
      PEMParser pemParser = new PEMParser(new StringReader(new String(encoded)));
      try {
        logger.debug("not Base64, trying PEM Tagged format  ... ");
        ContentInfo cInfo = (ContentInfo) pemParser.readObject();
        if (cInfo == null) {
          throw new CapiException("Envelope format unknown or not implemented", 50021);
        }
        if (!cInfo.getContentType().equals(PKCSObjectIdentifiers.envelopedData)) {
          throw new CapiException("Not a valid enveloped-data object - wrong header "
              + cInfo.getContentType().getId(), 50021);
        }
        envelopedData = new CMSEnvelopedData(cInfo);
      } catch (Exception e1) {
        logger.debug(e1.getMessage(), e1);
        throw new CapiException("Envelope format unknown or not implemented", 50021);
      }
    }
  }

  /**
   * Constructor for an existing Encrypted Enveloped Data object in PEM Tagged format.
   *
   * @param encoded
   *          the envelope encoded in PEM tagged
   * @throws CapiException
   *           if data is null or if the content is unknown or not implemented
   *           at this time
   */

  public EncryptedEnvelope(String encoded) throws CapiException {
    status = ST_PARSE;
    if (encoded == null) {
      throw new CapiException("Null data", 1001);
    }
    loadB64orPEMEnvelope(encoded.getBytes());
    if (envelopedData == null) {
      logger.debug("null envelopedData");
      throw new CapiException("Internal error", 50050);
    }

    logger.debug("parsed ok");
    logger.debug("Getting information about ECI...");
    String contentTypeOID = envelopedData.toASN1Structure().getContentType().getId();
    logger.debug("Content type: " + contentTypeOID);
    logger.debug("Content encryption algorithm: " + envelopedData.getEncryptionAlgOID()
        + " (" + getContentEncryptionAlgName(envelopedData.getEncryptionAlgOID()) + ")");
  }

  public static String getContentEncryptionAlgName(String contentEncryptionAlgorithmOID) {
    if (contentEncryptionAlgorithmOID.trim().equals(CMSEnvelopedDataGenerator.CAMELLIA256_CBC)) {
      return "CAMELLIA256_CBC";
    } else if (contentEncryptionAlgorithmOID.trim().equals(CMSEnvelopedDataGenerator.AES256_CBC)) {
      return "AES256_CBC";
    } else if (contentEncryptionAlgorithmOID.trim().equals(CMSEnvelopedDataGenerator.DES_EDE3_CBC)) {
      return "DES_EDE3_CBC";
    } else if (contentEncryptionAlgorithmOID.trim().equals(CMSEnvelopedDataGenerator.RC2_CBC)) {
      return "RC2_CBC";
    }
    return null;
  }

  /**
   * Constructor for an existing Encrypted Enveloped Data object in DER encoded or PEM tagged.
   *
   * @param encoded
   *          the content of the envelope
   * @throws CapiException
   *           if data is null or if the content is unknown or not implemented
   *           at this time
   */

  public EncryptedEnvelope(byte[] encoded) throws CapiException {
    status = ST_PARSE;
    if (encoded == null) {
      throw new CapiException("Null data", 1001);
    }
    try {
      this.envelopedData = new CMSEnvelopedData(new ByteArrayInputStream(encoded));
      logger.debug("DER format");
    } catch (CMSException cmse) {
      // Then try Base64/PEM format
      loadB64orPEMEnvelope(encoded);
    }
    if (envelopedData == null) {
      logger.debug("null envelopedData");
      throw new CapiException("Internal error", 50050);
    }
    logger.debug("parsed ok");
    logger.debug("Getting information about ECI...");
    String contentTypeOID = envelopedData.toASN1Structure().getContentType().getId();
    logger.debug("Content type: " + contentTypeOID);
    logger.debug("Content encryption algorithm: " + envelopedData.getEncryptionAlgOID());
  }

  /**
   * Get the Content Encryption Algorithm.
   *
   * @return the OID of the Content Encryption Algorithm of the envelope
   */
  public String getEncryptionAlgorithm() {
    if (status == ST_CREATE || status == ST_CREATE_DATA || status == ST_CIPH_ADDING) {
      return contentEA;
    }
    return envelopedData.getEncryptionAlgOID();
  }

  /**
   * return the list of recipients, if known
   *
   * @param separator
   *          the separator used to concatenate the two constituents part of the certificate
   * @return an array of Strings of recipients
   * @throws CapiException
   *           if the envelope object is not set
   */
  public String[] listRecipients(String separator) throws CapiException {
    if (envelopedData == null) {
      throw new CapiException("Data must be encrypted before", 51001);
    }
    try {
      logger.debug("getting recipients...");
      RecipientInformationStore rec_infos = envelopedData.getRecipientInfos();
      Collection recColl = rec_infos.getRecipients();
      Vector<RecipientInformation> recVector = new Vector<RecipientInformation>(recColl);
      logger.debug("recipients are " + recVector.size());
      String[] res = new String[recVector.size()];
      for (int i = 0; i < recVector.size(); i++) {
        RecipientInformation ri = recVector.elementAt(i);
        KeyTransRecipientId ktri = (KeyTransRecipientId) ri.getRID();
        res[i] = ktri.getSerialNumber().toString() + separator + ktri.getIssuer().toString();
      }
      return res;
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      throw new CapiException("Internal error", 50050);
    }
  }

  /**
   * Decrypt the Envelope with a key on the token, using the alias
   *
   * @param tk
   *          the loaded token
   * @param alias
   *          the key alias on the token
   * @return the decrypted content as byte[]
   * @throws CapiException
   *           Data must be encrypted before, if the object is not set, or Internal error
   */

  public byte[] decrypt(TokenSpi tk, String alias) throws CapiException {
    if (status < ST_CIPH) {
      throw new CapiException("Data must be encrypted before", 51001);
    }
    X509Certificate cert = null;
    PrivateKey privKey = null;
    try {
      logger.debug("[decrypt] getting credential from token...");
      String pemcert = tk.getCert(alias);
      if (pemcert == null) {
        throw new CapiException("alias not found", 51010);
      }
      Certificate capicer = new Certificate(Util.getBytes(pemcert));
      cert = capicer.getInternalCert();

      logger.debug("...cert ok");

      KeyTransRecipientId recId = new KeyTransRecipientId(JcaX500NameUtil.getIssuer(cert), cert.getSerialNumber());
      RecipientInformationStore rec_infos = envelopedData.getRecipientInfos();
      KeyTransRecipientInformation recipient = (KeyTransRecipientInformation) rec_infos.get(recId);

      if (recipient != null) {
        logger.debug("[decrypt] recipient  Issuer and Serial number match token alias certificate");
      } else {
        logger.debug("[decrypt] try using subject key identifier...");
        byte[] skid = capicer.getSubjectKeyIdentifier();
        if (skid == null || skid.length == 0) {
          throw new CapiException("Token alias certificate not match", 51010);
        }
        recId = new KeyTransRecipientId(skid);
        recipient = (KeyTransRecipientInformation) rec_infos.get(recId);
        if (recipient == null) {
          throw new CapiException("Token alias certificate not match", 51010);
        }
        logger.debug("[decrypt] recipient SubjectKeyIdentifier match token alias certificate");
      }
      privKey = tk.getPrivateKey(alias);
      String contentEncAlg = envelopedData.getEncryptionAlgOID();
      if (contentEncAlg.equalsIgnoreCase(CMSEnvelopedDataGenerator.DES_EDE3_CBC)) {
        logger.debug("[decrypt] content encryption algorithm is DES_EDE3_CBC");
      } else if (contentEncAlg.equalsIgnoreCase(CMSEnvelopedDataGenerator.RC2_CBC)) {
        logger.debug("[decrypt] content encryption algorithm is RC2_CBC");
      } else {
        logger.debug("[decrypt] content encryption algorithm is " + contentEncAlg);
      }

      JceKeyTransEnvelopedRecipient jceR = new JceKeyTransEnvelopedRecipient(privKey);
      jceR.setProvider(ProvUtils.retrieveBestProviderForKey(privKey));
      jceR.setContentProvider(ProvUtils.bcProvider);

      decryptedContent = recipient.getContent(jceR);
      logger.debug("decrypt done.");
      return Arrays.copyOf(decryptedContent, decryptedContent.length);
    } catch (CapiException e) {
      logger.debug(e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
      throw new CapiException("Internal error", 50050);
    } catch (CapiError err) {
      logger.debug(err.getMessage(), err);
      throw err.getCapiException();
    }
  }

  /**
   * Decrypt the Enveloped Data object providing an alias for the RSA key on the card, and the PIN.
   *
   * @param alias
   *          the key alias on the card
   * @param PIN
   *          the card PIN
   * @return the decrypted content as byte[]
   * @throws CapiException
   *           Unsupported token type, at this time
   */
  public byte[] decryptAS(String alias, String PIN) throws CapiException {
    throw new CapiException("unsupported token type", 1003);
  }

  /**
   * Get the data encrypted in the Enveloped Data object.
   *
   * @return a byte[]
   */
  public byte[] getData() {
    if (status == ST_CREATE || status == ST_CREATE_DATA || status == ST_CIPH_ADDING) {
      return Arrays.copyOf(data, data.length);
    } else {
      return Arrays.copyOf(decryptedContent, decryptedContent.length);
    }
  }

  /**
   * Get information about the object in String format.
   */
  @Override
  public String toString() {
    try {
      switch (status) {
        case 0:
          ;
        case 1:
          return "Envelope not ciphered yet";
        case 3:
          ;
        case 4:
          return envelopedData.toString();
      }
    } catch (Exception e) {
      logger.debug(e.getMessage(), e);
    }
    return getClass().getName();
  }

  static boolean debug = false;

}

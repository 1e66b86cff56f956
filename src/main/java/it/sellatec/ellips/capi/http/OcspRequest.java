/*
 * Builds an unsigned OCSP request for one subject certificate, identified by its issuer and serial
 * number. The request can carry a random nonce, a second extension, or both. The constructor calls
 * buildRequest once, and that call also fills reqCert and nonce. The getters then expose the
 * request, its DER bytes, the CertID and the nonce, so a caller can match them against the
 * response.
 */
package it.sellatec.ellips.capi.http;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OcspRequest {
  private OCSPReq ocspReq;
  private X509Certificate subjectCert;
  private X509Certificate issuerCert;
  private CertificateID reqCert;
  /**
   * The DER encoding of the nonce OCTET STRING, tag and length included; null when no nonce was
   * asked for.
   */
  private byte[] nonce;
  private byte[] encodedData;
  private static String[] constants = { "", "" };

  public OcspRequest(X509Certificate subjectCert, X509Certificate issuerCert,
      boolean addExtension, boolean addNonce) throws Exception {
    this.subjectCert = subjectCert;
    this.issuerCert = issuerCert;

    try {
      ocspReq = buildRequest(addExtension, addNonce);
    } catch (Exception e) {
      throw e;
    }
  }

  public X509Certificate getSubjectCert() {
    return subjectCert;
  }

  public X509Certificate getIssuerCert() {
    return issuerCert;
  }

  public byte[] getNonce() {
    return nonce;
  }

  /**
   * Returns null instead of throwing when encoding fails.
   */
  public byte[] getEncodedOCSPReq() {
    try {
      return ocspReq.getEncoded();
    } catch (Exception e) {
      return null;
    }
  }

  public OCSPReq getOCSPReq() {
    return ocspReq;
  }

  public CertificateID getReqCert() {
    return reqCert;
  }

  private OCSPReq buildRequest(boolean addExtension, boolean addNonce) throws Exception {
    try {
      issuerCert.getSubjectDN();
      issuerCert.getPublicKey();

      DigestCalculatorProvider digProv = new JcaDigestCalculatorProviderBuilder()
          .setProvider(constants[1]).build();

      // The CertID hashes the issuer's name and key with SHA-1. A response entry matches this
      // request only if its CertID equals reqCert.
      DigestCalculator digCalc = digProv.get(CertificateID.HASH_SHA1);

      reqCert = new CertificateID(
          digCalc,
          new JcaX509CertificateHolder(issuerCert),
          subjectCert.getSerialNumber());

      OCSPReqBuilder gen = new OCSPReqBuilder();

      gen.addRequest(reqCert);

      Extension responseTypesExtension = null;
      Extension nonceExtension = null;

      if (addNonce) {
        // A non-negative value below 2^128. toByteArray adds a leading zero byte when the top bit
        // is set, so the nonce is 1 to 17 bytes long.
        BigInteger nonce = new BigInteger(128, new SecureRandom());
        nonceExtension = new Extension(
            OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
            false,
            new DEROctetString(nonce.toByteArray()));
        this.nonce = nonceExtension.getExtnValue().getEncoded();
      }

      // sequence holding the basic OCSP response type
      ASN1EncodableVector oids = new ASN1EncodableVector();
      oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_basic);
      DERSequence seq = new DERSequence(oids);

      // seq is encoded on every call but used only when addExtension is true.
      if (addExtension) {
        responseTypesExtension = new Extension(
            new ASN1ObjectIdentifier(constants[0]),
            false,
            new DEROctetString(seq.getEncoded()));
      }

      // The nonce goes first when both extensions are present. With both flags false, the request
      // gets no extensions.
      if (nonceExtension != null) {
        if (responseTypesExtension != null) {
          gen.setRequestExtensions(new Extensions(new Extension[] { nonceExtension, responseTypesExtension }));
        } else {
          gen.setRequestExtensions(new Extensions(new Extension[] { nonceExtension }));
        }
      } else if (responseTypesExtension != null) {
        gen.setRequestExtensions(new Extensions(new Extension[] { responseTypesExtension }));
      }

      // The request is unsigned, since the builder is given no signer.
      return gen.build();
    } catch (Exception ce) {
      throw ce;
    }
  }
}

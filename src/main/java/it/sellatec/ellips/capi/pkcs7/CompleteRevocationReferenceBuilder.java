/*
 * Builds the ESF CompleteRevocationRefs structure: one CrlOcspRef that pairs a CRL list and an
 * OCSP list, each holding a single entry. Each entry comes from a private helper. The helper
 * hashes the encoded CRL or OCSP response with SHA-1 from the Bouncy Castle provider and adds an
 * identifier taken from that object. build() calls both helpers and wraps their results.
 */
package it.sellatec.ellips.capi.pkcs7;

import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;

public class CompleteRevocationReferenceBuilder {
  public CompleteRevocationReferenceBuilder(Certificate cert) {}

  public CompleteRevocationRefs build() throws NoSuchAlgorithmException, CRLException, OCSPException, IOException {
    CrlOcspRef[] crl_ocsp_ref = new CrlOcspRef[1];

    CrlValidatedID[] crlValidatedID = new CrlValidatedID[1];
    crlValidatedID[0] = makeCrlValidatedID(null);
    CrlListID crlListID = new CrlListID(crlValidatedID);

    OcspResponsesID[] ocspResponseID = new OcspResponsesID[1];
    ocspResponseID[0] = makeOcspResponsesID(null);
    OcspListID ocspListID = new OcspListID(ocspResponseID);

    // The null third argument leaves out the other-revocation-refs part of the reference.
    crl_ocsp_ref[0] = new CrlOcspRef(crlListID, ocspListID, null);

    return new CompleteRevocationRefs(crl_ocsp_ref);
  }

  /**
   * Identifies a CRL by the SHA-1 hash of its encoding plus its issuer name and thisUpdate time,
   * adding the CRL number only when that extension is present.
   */
  private CrlValidatedID makeCrlValidatedID(X509CRL crl) throws NoSuchAlgorithmException, CRLException {
    // SHA-1 is looked up by its OID string through the Bouncy Castle provider rather than by
    // algorithm name.
    MessageDigest sha1digest = MessageDigest.getInstance(X509ObjectIdentifiers.id_SHA1.getId(), ProvUtils.bcProvider);
    OtherHash hash = new OtherHash(sha1digest.digest(crl.getEncoded()));
    CrlIdentifier crlid;
    // 2.5.29.20 is the CRL number extension
    if (crl.getExtensionValue("2.5.29.20") != null) {
      // getExtensionValue returns an OCTET STRING wrapping the DER INTEGER, so the value is
      // unwrapped twice before the number is read as non-negative.
      BigInteger crlnumber = ASN1Integer.getInstance(
          ASN1OctetString.getInstance(crl.getExtensionValue("2.5.29.20")).getOctets()).getPositiveValue();
      crlid = new CrlIdentifier(
          new X500Name(crl.getIssuerX500Principal().getName()),
          new ASN1UTCTime(crl.getThisUpdate()),
          crlnumber);
    } else {
      // With no CRL number extension, the identifier holds only the issuer and issue time.
      crlid = new CrlIdentifier(
          new X500Name(crl.getIssuerX500Principal().getName()),
          new ASN1UTCTime(crl.getThisUpdate()));
    }
    return new CrlValidatedID(hash, crlid);
  }

  /**
   * Identifies an OCSP response by its responder ID and producedAt time as GeneralizedTime, paired
   * with the SHA-1 hash of the response's encoding.
   */
  private OcspResponsesID makeOcspResponsesID(BasicOCSPResp ocspResp)
      throws NoSuchAlgorithmException, OCSPException, IOException {
    MessageDigest sha1digest = MessageDigest.getInstance(X509ObjectIdentifiers.id_SHA1.getId(), ProvUtils.bcProvider);
    byte[] digestValue = sha1digest.digest(ocspResp.getEncoded());
    OtherHash hash = new OtherHash(digestValue);
    OcspResponsesID ocsprespid = new OcspResponsesID(
        new OcspIdentifier(ocspResp.getResponderId().toASN1Primitive(),
            new ASN1GeneralizedTime(ocspResp.getProducedAt())),
        hash);
    return ocsprespid;
  }
}

/*
 * Builds an OCSP request for one certificate and keeps the pieces needed to check the reply. The
 * constructor computes the CertificateID, the optional nonce and the request extensions, then
 * holds the built OCSPReq. The getters hand the issuer, the CertificateID and the nonce to
 * response parsing, which matches the reply's CertID and nonce against them.
 */
package zalmeno.validator.x509status.ocsp;

import it.sellatec.ellips.capi.core.ProvUtils;

import java.math.BigInteger;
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

public class OCSPRequest {

    private final OCSPReq ocspRequest;
    private final X509Certificate subjectCert;
    private final X509Certificate issuerCert;

    /**
     * Both are filled by createReqCert during construction. nonce stays null when no nonce was
     * requested.
     */
    private CertificateID certID;
    private byte[] nonce;

    public OCSPRequest(X509Certificate subjectCert, X509Certificate issuerCert, boolean setAcceptBasic, boolean setNonce)
            throws Exception {
        this.subjectCert = subjectCert;
        this.issuerCert = issuerCert;

        this.ocspRequest = this.createReqCert(setAcceptBasic, setNonce);
    }


    public X509Certificate getSubjectCert() {
        return this.subjectCert;
    }
    public X509Certificate getIssuerCert() {
        return this.issuerCert;
    }
    public byte[] getNonce() {
        return this.nonce;
    }
    /**
     * Returns null instead of throwing when encoding fails, so the caller gets no bytes rather
     * than an exception.
     */
    public byte[] getEncodedOCSPReq() {
        try { return ocspRequest.getEncoded(); }
        catch (Exception ce) { return null; }
    }
    public OCSPReq getOCSPReq() {
        return this.ocspRequest;
    }
    public CertificateID getReqCert() {
        return this.certID;
    }


    private OCSPReq createReqCert(boolean setAcceptBasic, boolean setNonce)
            throws Exception
    {
        // Generate OCSP request
        DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider(ProvUtils.bcProvider).build();
        DigestCalculator dc = null;
        // The CertificateID hashes the issuer's name and public key with SHA-1 and pairs them with
        // the subject's serial number. A response's CertID must carry the same three values to be
        // matched to this request.
        dc = dcp.get(CertificateID.HASH_SHA1);

        this.certID = new CertificateID(dc,
                new JcaX509CertificateHolder(this.issuerCert),
                this.subjectCert.getSerialNumber()
        );

        OCSPReqBuilder ocspBuilder = new OCSPReqBuilder();
        ocspBuilder.addRequest(certID);

        //set nonce extension
        Extension extNonce = null;
        Extension extAB = null;
        if (setNonce) {
            // The current time in milliseconds is turned into big-endian two's-complement bytes.
            // For example, a value of 256 would give the two bytes 0x01 0x00.
            BigInteger noncebigI = BigInteger.valueOf(System.currentTimeMillis());
            extNonce = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
                    new DEROctetString(noncebigI.toByteArray()));

            // Stores the DER encoding of the extension value, which is the OCTET STRING with its
            // tag and length, not only the raw bytes. For 0x01 0x00 that is 0x04 0x02 0x01 0x00.
            // OCSPResponse.getNonce reads the response nonce in the same form, so the client
            // compares like with like.
            this.nonce = extNonce.getExtnValue().getEncoded();
        }

        ASN1EncodableVector vect = new ASN1EncodableVector();
        vect.add(OCSPObjectIdentifiers.id_pkix_ocsp_basic);
        DERSequence seq = new DERSequence(vect);
        if (setAcceptBasic) {
            //set acceptableResponses extension (with id_pkix_ocsp_basic!)
            //1.3.6.1.5.5.7.48.1.4
            extAB = new Extension(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.48.1.4"),
                    false, new DEROctetString(seq.getEncoded()));
        }

        Extensions extensions = null;
        // Only the extensions that were actually built are attached. With both flags false the
        // request carries no extensions at all.
        if (extNonce != null && extAB != null) {
            extensions = new Extensions(new Extension[] {extNonce, extAB});
            ocspBuilder.setRequestExtensions(extensions);
        } else if (extNonce == null && extAB != null) {
            extensions = new Extensions(new Extension[] { extAB});
            ocspBuilder.setRequestExtensions(extensions);
        } else if (extNonce != null && extAB == null) {
            extensions = new Extensions(new Extension[] { extNonce});
            ocspBuilder.setRequestExtensions(extensions);
        }  // else (extNonce == null && extAB == null) no extensions

        return ocspBuilder.build();
    }

}

/*
 * Wraps one BouncyCastle signed-data generator, either streaming or buffered and chosen once at
 * construction, and sends signers, certificates, CRLs and OCSP responses to it. Lists keep track
 * of what has been added so that repeats are skipped, and separate lists record items added "by
 * attribute". A previous signature passed to the constructor has its certificates, revocation data
 * and, unless suppressed, its signers copied in. saveToStream writes the envelope: the buffered
 * generator encodes it in memory, while the streaming generator writes into a cache. If any
 * by-attribute items exist, that cached envelope is parsed and rebuilt through a second proxy that
 * holds them.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.util.CacheOutputStream;
import it.sellatec.ellips.capi.util.ClonerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Exactly one of stream_generator and generator is non-null, and every forwarding method branches
 * on that.
 */
class CadesSignedDataGeneratorProxy {
    private CMSSignedDataStreamGenerator stream_generator;

    private CMSSignedDataGenerator generator;

    private LinkedList<X509Certificate> certsList = null;

    private LinkedList<X509Certificate> certsListAdditional = null;

    private LinkedList<CRL> crlsList = null;

    private LinkedList<CRL> crlsListAdditional = null;

    private LinkedList<BasicOCSPResp> basicOcspResp = null;

    private LinkedList<BasicOCSPResp> basicOcspRespAdditional = null;

    private LinkedList<OCSPResp> ocspResp = null;

    private CadesSignatureOptions options = null;

    /**
     * The streaming generator is used only when the options are not DER-encoded and forceder is
     * false; in every other case the buffered generator is used.
     */
    public CadesSignedDataGeneratorProxy(CadesSignatureOptions options,
            boolean forceder,
            CadesSignedDataProxy previussignture,
            boolean noRebuidSigner) throws Exception {
        this.options = options;

        boolean derEncoding = options.isDerEncoded();

        if (!derEncoding && (!forceder)) {
            stream_generator = new CMSSignedDataStreamGenerator();
        } else {
            generator = new CMSSignedDataGenerator();
        }

        // The lists must exist before rebuildCades runs, because the add methods check and fill
        // them.
        certsList = new LinkedList<X509Certificate>();
        certsListAdditional = new LinkedList<X509Certificate>();
        crlsList = new LinkedList<CRL>();
        crlsListAdditional = new LinkedList<CRL>();
        basicOcspResp = new LinkedList<BasicOCSPResp>();
        basicOcspRespAdditional = new LinkedList<BasicOCSPResp>();
        ocspResp = new LinkedList<OCSPResp>();

        if (previussignture != null) {
            rebuildCades(previussignture, noRebuidSigner);
        }
    }

    /**
     * The certificate, CRL and OCSP loops run only when the previous signature has a non-null
     * certificate collection; signers are copied unless noRebuidSigner is true.
     */
    private void rebuildCades(CadesSignedDataProxy previussignture,
            boolean noRebuidSigner) throws Exception {
        if (previussignture != null &&
            previussignture.getCertificates() != null) {
            for (X509Certificate cert : previussignture.getCertificates())
            {
                this.addCert(cert);
            }
            for (CRL crl : previussignture.getCRLS()) {
                this.addCRL(crl);
            }
            for (BasicOCSPResp ocsp :
                previussignture.getBasicOCSPResponses()) {
                this.addBasicOCSP(ocsp);
            }
            for (OCSPResp resp : previussignture.getOCSPResponses()) {
                this.addOCSP(resp);
            }
        }

        if (previussignture != null &&
            previussignture.getSignerInfos() != null &&
            previussignture.getSignerInfos().size() > 0 &&
            !noRebuidSigner) {
            this.addSigners(previussignture.getSignerInfos());
        }
    }

    /**
     * Hands existing SignerInformation objects to the active generator unchanged, so the output
     * contains those signatures as they are.
     */
    void addSigners(SignerInformationStore signers) {
        if (stream_generator != null) {
        stream_generator.addSigners(signers);
    } else {
        generator.addSigners(signers);
    }

    }

    void addSignerInfoGenerator(
            SignerInfoGenerator signerInfoGenerator) {
        if (stream_generator != null) {
            stream_generator.addSignerInfoGenerator(signerInfoGenerator);
        } else {
            generator.addSignerInfoGenerator(signerInfoGenerator);
        }
    }

    /**
     * Repeats are detected with a linear contains scan of certsList, so adding the same
     * certificate twice registers only one holder with the generator.
     */
    void addCert(X509Certificate cert)
            throws CertificateEncodingException, IOException, CMSException {
        if (!this.certsList.contains(cert)) {
            this.certsList.add(cert);
            if (stream_generator != null) {
                stream_generator.addCertificate(
                    new X509CertificateHolder(cert.getEncoded()));
            }
            else {
                generator.addCertificate(
                    new X509CertificateHolder(cert.getEncoded()));
            }
        }
    }

    /**
     * A certificate added here also goes into certsListAdditional, and a non-empty additional list
     * makes the streaming path of saveToStream rebuild the envelope.
     */
    void addCertByAttribute(X509Certificate cert)
            throws CertificateEncodingException, IOException, CMSException {
        this.addCert(cert);
        if (!this.certsListAdditional.contains(cert)) {
            this.certsListAdditional.add(cert);
        }
    }

    /**
     * CRLs are deduplicated through crlsList, and the wrapped CRL's encoding is what reaches the
     * generator.
     */
    void addCRL(CRL crl) throws CRLException, IOException {
        if (!this.crlsList.contains(crl)) {
            this.crlsList.add(crl);
            if (stream_generator != null) {
                stream_generator.addCRL(new X509CRLHolder(
                    crl.getInternalCRL().getEncoded()));
            }
            else {
                generator.addCRL(
                    new X509CRLHolder(crl.getInternalCRL().getEncoded()));
            }
        }
    }

    void addCRLByAttribute(CRL crl) throws CRLException, IOException {
        this.addCRL(crl);
        if (!this.crlsListAdditional.contains(crl)) {
            this.crlsListAdditional.add(crl);
        }
    }

    @SuppressWarnings("deprecation")
    void addBasicOCSP(BasicOCSPResp ocsp) throws IOException,
            CertificateException, CertificateEncodingException,
            CMSException {
        // The basic OCSP response is embedded as other revocation info under the
        // id_pkix_ocsp_basic identifier.
        if (!this.basicOcspResp.contains(ocsp)) {
            this.basicOcspResp.add(ocsp);
            if (stream_generator != null) {
                stream_generator.addOtherRevocationInfo(
                    OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                    ASN1Primitive.fromByteArray(ocsp.getEncoded()));
            }
            else {
                generator.addOtherRevocationInfo(
                    OCSPObjectIdentifiers.id_pkix_ocsp_basic,
                    ASN1Primitive.fromByteArray(ocsp.getEncoded()));
            }
        }
        // The response's first certificate is added on every call, even for a duplicate response,
        // and addCert drops repeats. A response whose getCerts() is empty adds no certificate.
        if (ocsp.getCerts().length > 0) {
            this.addCert(new JcaX509CertificateConverter().
                    setProvider("BC").getCertificate(ocsp.getCerts()[0]));
        }
    }

    /**
     * Records the response and its first certificate in the additional lists, which triggers the
     * envelope rebuild in saveToStream.
     */
    void addBasicOCSPByAttribute(BasicOCSPResp ocsp)
            throws IOException, CertificateException,
            CertificateEncodingException, CMSException {
        this.addBasicOCSP(ocsp);
        if (!this.basicOcspRespAdditional.contains(ocsp)) {
            this.basicOcspRespAdditional.add(ocsp);
        }
        if (ocsp.getCerts().length > 0) {
            this.addCertByAttribute(new JcaX509CertificateConverter().
                    setProvider("BC").getCertificate(ocsp.getCerts()[0]));
        }
    }

    /**
     * A full OCSP response is embedded under id_ri_ocsp_response, but no certificate is taken from
     * it and it has no additional list, so it never triggers a rebuild.
     */
    @SuppressWarnings("deprecation")
    void addOCSP(OCSPResp ocsp) throws IOException, CertificateException,
            CertificateEncodingException, CMSException {
        if (!this.ocspResp.contains(ocsp)) {
            this.ocspResp.add(ocsp);
            if (stream_generator != null) {
                stream_generator.addOtherRevocationInfo(
                    CMSObjectIdentifiers.id_ri_ocsp_response,
                    ASN1Primitive.fromByteArray(ocsp.getEncoded()));
            }
            else {
                generator.addOtherRevocationInfo(
                    CMSObjectIdentifiers.id_ri_ocsp_response,
                    ASN1Primitive.fromByteArray(ocsp.getEncoded()));
            }
        }
    }

    /**
     * Certificates added here bypass certsList, so they are not checked for repeats against those
     * added through addCert.
     */
    void addCertificates(JcaCertStore jcaCertStore) throws CMSException {
        if (stream_generator != null) {
            stream_generator.addCertificates(jcaCertStore);
        } else {
            generator.addCertificates(jcaCertStore);
        }
    }

    /**
     * On the buffered path this returns the generated CMSSignedData; on the streaming path it
     * returns null once the envelope has been written to signatureOutputStream.
     */
    CMSSignedData saveToStream(InputStream detachedIputStream,
            OutputStream signatureOutputStream,
            boolean forceder)
            throws IOException, CMSException, CertificateException,
            OperatorCreationException, Exception {

        boolean derEncoding = options.isDerEncoded();
        boolean detached =
                options.getSignatureMode() == SignatureMode.DETACHED;
        ASN1InputStream is = null;
        OutputStream os = null;
        CacheOutputStream cache = null;
        CacheOutputStream cache_busta = null;
        ClonerInputStream istc = null;
        try {
            for (OCSPResp resp : ocspResp) {
                this.addOCSP(resp);
            }
            // The buffered path reads the whole input into memory, and the content is encapsulated
            // unless the mode is DETACHED.
            if (generator != null) {
                CMSTypedData msg = new CMSProcessableByteArray(
                        Util.getBytesFromInputStream(detachedIputStream));
                CMSSignedData finalSignedData =
                        generator.generate(msg, !detached);
                // With both flags false the generator's own encoding is written; otherwise the
                // encoding is parsed again and written out as DER.
                if (!derEncoding && !forceder) {
                    signatureOutputStream.write(finalSignedData.getEncoded());
                    return finalSignedData;
                } else {
                    is = new ASN1InputStream(finalSignedData.getEncoded());
                    signatureOutputStream.write(
                            is.readObject().getEncoded("DER"));
                    return finalSignedData;
                }
            } else {
                    // cache receives a copy of the input as it is streamed through istc, and
                    // cache_busta receives the envelope written by the streaming generator.
                    cache = new CacheOutputStream(64000);
                    cache_busta = new CacheOutputStream(64000);
                    istc = new ClonerInputStream(detachedIputStream, cache);
                    os = stream_generator.open(cache_busta, !detached);
                    Util.copyStream(istc, os);
                    os.flush();
                    cache_busta.flush();
                    // The streaming generator writes the signer infos when its output stream is
                    // closed; os is then nulled so the finally block does not close it a second
                    // time.
                    os.close();
                    os = null;

                    // Additional certificates/revocation data require re-encoding the envelope
                    if (!certsListAdditional.isEmpty() ||
                        !crlsListAdditional.isEmpty() ||
                        !basicOcspRespAdditional.isEmpty()) {
                        DigestCalculatorProvider dcp =
                                new JcaDigestCalculatorProviderBuilder().
                                setProvider("BC").build();

                        // The parser reads the cached envelope, and its signed content has to be
                        // drained before the certificates and signer infos after it can be read.
                        CMSSignedDataParser parser =
                                new CMSSignedDataParser(dcp,
                                        cache_busta.getCache());
                        CMSTypedStream cmsTypedS = parser.getSignedContent();
                        if (cmsTypedS != null) {
                            cmsTypedS.drain();
                        }

                        // The inner proxy copies the certificates, revocation data and signers of
                        // the envelope just produced, without generating new signatures.
                        CadesSignedDataGeneratorProxy internal_proxy =
                                new CadesSignedDataGeneratorProxy(
                                        options,
                                        forceder,
                                        new CadesSignedDataProxy(parser),
                                        false);

                        // The plain add methods are used here, so the inner proxy's additional
                        // lists stay empty, and on the streaming path its saveToStream copies the
                        // envelope straight out without rebuilding again.
                        for (X509Certificate cert : certsListAdditional) {
                            internal_proxy.addCert(cert);
                        }

                        for (CRL crl : crlsListAdditional) {
                            internal_proxy.addCRL(crl);
                        }

                        for (BasicOCSPResp ocsp : basicOcspRespAdditional) {
                            internal_proxy.addBasicOCSP(ocsp);
                        }

                        // The content collected in cache is supplied as the input again, and
                        // !detached is passed as the forceder argument of the inner call.
                        internal_proxy.saveToStream(cache.getCache(),
                                signatureOutputStream, !detached);
                    } else {
                        Util.copyStream(cache_busta.getCache(),
                                signatureOutputStream);
                        signatureOutputStream.flush();
                    }

            return null;
            }
        } finally
        {
            // Everything opened in the try block is closed on both normal and failing exits, and
            // the quiet close means an error while closing does not hide the original exception.
            Util.closeQuietly(os);
            Util.closeQuietly(cache_busta);
            Util.closeQuietly(istc);
            Util.closeQuietly(cache);
            if (is != null) {
                Util.closeQuietly(is);
            }
        }
    }

}

/*
 * Reads a PDF through SignedPDF and turns its signatures, certificates, CRLs and OCSP responses
 * into a ParsedTransientDocument. The five-argument parse optionally sets the time zone of the
 * shared date formatter, then hands off to the password overload with a null password.
 * Certificates and OCSP responses are identified by the SHA-256 digest of their encoded bytes, and
 * each signature points to its signer certificate through that same id. Any failure is rethrown as
 * a ParsingException, and the SignedPDF is closed in every case.
 */
package it.sellatec.ellips.capi.pdf.parser;

import zalmeno.validator.bean.PadesSpecific;
import zalmeno.validator.bean.ParsedTransientDocument;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.RefOcsp;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.PadesCertificationLevel;
import zalmeno.validator.constants.SignatureFormat;
import zalmeno.validator.parser.SignatureParser;
import zalmeno.validator.parser.SignatureParserBuilder;
import zalmeno.validator.parser.utils.CRLUtils;
import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.TSTUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.RevisionInformation;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.vol.exception.ParsingException;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.TimeZone;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class PadesParser extends SignatureParser {

    /**
     * Formats every signing date, including the dates TSTUtils builds from timestamp tokens, as
     * day/month/year, 24-hour time and zone name.
     */
    private DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");

    public PadesParser(SignatureParserBuilder builder) {
        super(builder);
        // Starting zone; a later parse call with a non-null zone replaces it for this instance and
        // all its later calls.
        df.setTimeZone(it.sellatec.vol.utils.Constants.DEFAULT_TIMEZONE);
    }

    @Override
    public ParsedTransientDocument parse(InputHandler source, EventHandlerSelector fileSelector, NetworkConfig config, TimeZone timeZone, File tmpFolder) throws ParsingException {
        // A null zone keeps whatever zone the formatter already has, either the default or one set
        // by an earlier call.
        if (timeZone != null) {
            df.setTimeZone(timeZone);
        }
        return parse(source, (byte[]) null);
    }

    /**
     * The password is passed to SignedPDF as given.
     */
    public ParsedTransientDocument parse(InputHandler source, byte[] password) throws ParsingException {
        ParsedTransientDocument doc = new ParsedTransientDocument(source);
        OutputHandler oh = null;
        SignedPDF signedPdf = null;
        try {

            signedPdf = new SignedPDF(source.getInputAsNewStream(), password);

            // An unsigned PDF returns a document with signed set to false and no certificates,
            // CRLs or OCSP responses.
            if (signedPdf.isSigned()) {

                LinkedList<X509Certificate> certs = signedPdf.getCerts();
                for (X509Certificate cert : certs) {
                    // The id is the SHA-256 digest of the DER encoding, so the same certificate
                    // always gets the same id.
                    String id = Utils.calculateDigest(new ByteArrayInputStream(cert.getEncoded()), Constants.SHA256);
                    RefCertificate refCert = new RefCertificate();
                    refCert.setId(id);
                    refCert.setContent(cert.getEncoded());
                    refCert.setCapiCertificate(new it.sellatec.ellips.capi.core.Certificate(cert));
                    doc.addCert(refCert);
                }

                for (RevisionInformation rev : signedPdf.getRevisions()) {
                    for (PadesSignatureInformation signInfo : rev.getSignatures()) {

                        // Set inside the loop, so the document is marked signed only when at least
                        // one revision holds a signature.
                        doc.setSigned(true);
                        SignatureInformation info = new SignatureInformation();
                        info.setSignatureInfo(signInfo.getRawSignature());
                        // An "ETSI.RFC3161" subfilter is classed as a timestamp (TST) and any
                        // other subfilter as PADES. A null subfilter throws here and ends up as a
                        // ParsingException.
                        if (!signInfo.getSubFilter().equals("ETSI.RFC3161")) {
                            info.setFormat(SignatureFormat.PADES);
                        } else {
                            info.setFormat(SignatureFormat.TST);
                        }

                        info.setContainerFormat(ContainerFormat.SELF);
                        info.setContainsGraphometricInfo(signInfo.getGraphometricInfo() != null);
                        // The signature is marked corrupted exactly when SignedPDF reports it as
                        // not valid.
                        info.setCorrupted(!signInfo.isValidSignature());

                        PadesSpecific spec = new PadesSpecific();
                        // The integer level is compared with each enum's level value. If none
                        // matches, spec keeps its default certification level.
                        if (signInfo.getCertificationLevel() == PadesCertificationLevel.NOT_CERTIFIED.getLevelValue()) {
                            spec.setCertificationLevel(PadesCertificationLevel.NOT_CERTIFIED);
                        } else if (signInfo.getCertificationLevel() == PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS.getLevelValue()) {
                            spec.setCertificationLevel(PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS);
                        }

                        if (signInfo.getCertificationLevel() == PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING.getLevelValue()) {
                            spec.setCertificationLevel(PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING);
                        }

                        if (signInfo.getCertificationLevel() == PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED.getLevelValue()) {
                            spec.setCertificationLevel(PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED);
                        }

                        spec.setLocation(signInfo.getLocation());
                        spec.setReason(signInfo.getReason());
                        spec.setSubFilter(signInfo.getSubFilter());
                        spec.setNextRevisionsUpdateAnnotation(signInfo.nextRevisionUpdateAnnotation());
                        spec.setNextRevisionsUpdateForm(signInfo.nextRevisionUpdateField());
                        spec.setNextRevisionsUpdateObject(signInfo.nextRevisionsUpdateObject());
                        spec.setNextRevisionsSigned(signInfo.nextRevisionsSigned());
                        // The same formatted date goes into both the PAdES details and the
                        // signature info. A null sign date throws and is reported as a parsing
                        // failure.
                        spec.setSignatureDate(df.format(signInfo.getSignDate().getTime()));
                        spec.setAllRevisionsCovered(signInfo.isSignature_cover_all_revision());
                        spec.setCertInDictionary(signInfo.getCertificateInSigDictionary() != null);
                        spec.setMultipleSigners(signInfo.hasMultipleSigners());
                        info.setPadesSpecific(spec);
                        
                        info.setSignatureDate(df.format(signInfo.getSignDate().getTime()));

                        // The signer certificate is registered again under the same digest id, so
                        // the refsCertId set on info always matches a certificate in the document.
                        if (signInfo.getSignerCertificate() != null) {
                            Certificate cert = signInfo.getSignerCertificate();
                            String refCertId = Utils.calculateDigest(new ByteArrayInputStream(cert.getInternalCert().getEncoded()), Constants.SHA256);
                            info.setRefsCertId(refCertId);
                            info.setSignerName(cert.getName());

                            RefCertificate refCert = new RefCertificate();
                            refCert.setId(refCertId);
                            refCert.setContent(cert.getInternalCert().getEncoded());
                            refCert.setCapiCertificate(cert);
                            doc.addCert(refCert);

                        } else {
                            // Without a signer certificate no refsCertId is set, and this fixed
                            // marker takes the place of the signer name.
                            info.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
                        }

                        doc.addSignerInfo(info);

                        // Only when the signature carries a timestamp token is it converted, with
                        // the raw signature bytes wrapped as the input the token is checked
                        // against.
                        byte[] tstByte = signInfo.getSignatureTimeStampToken();
                        byte[] signByte = signInfo.getSignature();
                        if (tstByte != null) {
                            InputHandler signatureInputHandler = DataHandlerBuilder.get().setBytes(signByte).buildInput();
                            info.addTimeStampToken(TSTUtils.tstToVol(doc, tstByte, signatureInputHandler, "", df));
                        }

                    }
                }

                // Adds each certificate gathered in the document, including signer certificates,
                // to certs when it is not already there. contains relies on X509Certificate
                // equality.
                for (RefCertificate rcert : doc.getCerts()) {
                    if (!certs.contains(rcert.getCapiCertificate().getInternalCert())) {
                        certs.add(rcert.getCapiCertificate().getInternalCert());
                    }
                }

                for (CRL crl : signedPdf.getCrls()) {
                    // Each CRL is stored through CRLUtils, which also receives the PDF's
                    // certificate list.
                    CRLUtils.addRefCrl(doc.getCrls(), crl, signedPdf.getCerts());
                }

                for (BasicOCSPResp ocsp : signedPdf.getOcsps()) {
                    // OCSP responses use the same SHA-256-of-encoding id scheme as certificates.
                    String id = Utils.calculateDigest(new ByteArrayInputStream(ocsp.getEncoded()), Constants.SHA256);
                    RefOcsp refOcsp = new RefOcsp();
                    refOcsp.setId(id);
                    refOcsp.setContent(ocsp.getEncoded());
                    doc.addOcspresp(refOcsp);
                }

            } else {
                doc.setSigned(false);
            }

        } catch (Exception ex) {
            // Every exception, including runtime ones such as a null subfilter, is wrapped with
            // the original kept as the cause.
            throw new ParsingException("Unable to parse file", ex);
        } finally {
            // Runs on both success and failure, so the SignedPDF is closed even when parsing
            // throws.
            Util.closeQuietly(oh);
            if (signedPdf != null) {
                signedPdf.close();
            }
        }
        return doc;
    }

}

/*
 * Turns a signed PDF into a ParsedTransientDocument for the validator. Certificates, CRLs and OCSP
 * responses in the file become references keyed by a digest. Each signature or document timestamp
 * in each revision becomes a SignatureInformation with its PAdES-specific fields. The
 * timezone-aware parse only adjusts the shared date format and then delegates to the two-argument
 * parse, which does all the work. Revisions are walked in reverse so that document timestamps met
 * earlier can be attached to later signatures, yet signer infos are still added in the order
 * getRevisions yields.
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class PadesParser extends SignatureParser{

    /**
     * Formats every date this parser produces, including those of timestamp tokens passed to
     * TSTUtils. Its timezone starts as Constants.DEFAULT_TIMEZONE and is replaced whenever parse
     * receives a timezone, which then applies to later calls on the same instance too.
     */
    private DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz"); 

    public PadesParser(SignatureParserBuilder builder) {
        super(builder);
        sdf.setTimeZone(Constants.DEFAULT_TIMEZONE);
       
    }

    /**
     * Only the timezone is used here; the selector, network config and working directory are
     * ignored and forcedContent is always null. A null timezone keeps the zone sdf already has.
     */
    @Override
    public ParsedTransientDocument parse(InputHandler input, EventHandlerSelector eventHandlerSelector, NetworkConfig nc, TimeZone timeZone, File workingDir) throws ParsingException {
        if (timeZone != null) {
            sdf.setTimeZone(timeZone);
        }
        return parse(input, null);
    }

    /**
     * Reads the PDF from a fresh input stream, handing forcedContent to SignedPDF. Any exception,
     * such as a null subfilter or sign date, surfaces as ParsingException, and the SignedPDF is
     * closed whether or not parsing succeeds.
     */
    @Override
    public ParsedTransientDocument parse(InputHandler input, byte[] forcedContent) throws ParsingException {
        ParsedTransientDocument ptd = new ParsedTransientDocument(input);
        SignedPDF signedPDF =null;
        try {
            signedPDF = new SignedPDF(input.getInputAsNewStream(), forcedContent);
            if (signedPDF.isSigned()){
                LinkedList<X509Certificate> certs = signedPDF.getCerts();
                for (X509Certificate x509Certificate : certs) {
                    // The id is the SHA-256 digest of the certificate's encoding; signer
                    // certificates below use the same scheme, so one certificate gets the same id
                    // wherever it is found.
                    String refid = Utils.calculateDigest( new ByteArrayInputStream(x509Certificate.getEncoded()), Constants.SHA256);
                    RefCertificate refCertificate = new RefCertificate();
                    refCertificate.setId(refid);
                    refCertificate.setContent(x509Certificate.getEncoded());
                    refCertificate.setCapiCertificate(new Certificate(x509Certificate));
                    ptd.addCert(refCertificate);
                }
           
            // The full-range subList is a view, and reversing it makes the loop walk revisions
            // opposite to the order getRevisions returns.
            List<RevisionInformation> revisionsInfo = signedPDF.getRevisions().subList(0, signedPDF.getRevisions().size());
            Collections.reverse(revisionsInfo);
            LinkedList<SignatureInformation> totalSignatures = new LinkedList<SignatureInformation>();
            LinkedList<SignatureInformation> totalTstSignatures = new LinkedList<SignatureInformation>();
            
            for (RevisionInformation rev : revisionsInfo) {
                LinkedList<SignatureInformation> revisionSignatures = new LinkedList<>();
                List<PadesSignatureInformation> revSignatures = rev.getSignatures();
                for (PadesSignatureInformation psi : revSignatures) {
                    // The document is marked signed only once some revision actually holds a
                    // signature or timestamp.
                    ptd.setSigned(true);

                    SignatureInformation si = new SignatureInformation();
                    si.setSignatureInfo(psi.getRawSignature());

                    // ETSI.RFC3161 marks a document timestamp, and every other subfilter counts as
                    // a PAdES signature; a null subfilter throws here.
                    if (!psi.getSubFilter().equals("ETSI.RFC3161")) {
                        //è una firma
                        si.setFormat(SignatureFormat.PADES);
                    } else {
                        //è un TST
                        si.setFormat(SignatureFormat.TST);
                    }
                    si.setContainerFormat(ContainerFormat.SELF);
                    si.setContainsGraphometricInfo(psi.getGraphometricInfo() != null);
                    si.setCorrupted(!psi.isValidSignature());

                    PadesSpecific padesSpec = new PadesSpecific();

                    // The numeric level is matched against four known levels; a value that matches
                    // none leaves the certification level unset.
                    if (psi.getCertificationLevel() == PadesCertificationLevel.NOT_CERTIFIED.getLevelValue()) {
                        padesSpec.setCertificationLevel(PadesCertificationLevel.NOT_CERTIFIED);
                    } else if (psi.getCertificationLevel() ==
                            PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS.getLevelValue()) {
                        padesSpec.setCertificationLevel(PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS);
                    }

                    if (psi.getCertificationLevel() == PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING.getLevelValue()) {
                        padesSpec.setCertificationLevel(PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING);
                    }

                    if (psi.getCertificationLevel() == PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED.getLevelValue()) {
                        padesSpec.setCertificationLevel(PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED);
                    }
                    

                    padesSpec.setLocation(psi.getLocation());
                    padesSpec.setReason(psi.getReason());
                    padesSpec.setSubFilter(psi.getSubFilter());
                    padesSpec.setNextRevisionsUpdateAnnotation(psi.nextRevisionUpdateAnnotation());
                    padesSpec.setNextRevisionsUpdateForm(psi.nextRevisionUpdateField());
                    padesSpec.setNextRevisionsUpdateObject(psi.nextRevisionsUpdateObject());
                    padesSpec.setNextRevisionsSigned(psi.nextRevisionsSigned());
                   
                    
                    // Formatted with the shared sdf, so the string follows the timezone in effect;
                    // the same string is stored on the signature itself.
                    padesSpec.setSignatureDate(sdf.format(psi.getSignDate().getTime()));
                    
                    padesSpec.setAllRevisionsCovered(psi.isSignature_cover_all_revision());
                    padesSpec.setCertInDictionary(psi.getCertificateInSigDictionary() != null);

                    padesSpec.setMultipleSigners(psi.hasMultipleSigners());

                    si.setPadesSpecific(padesSpec);
                    si.setSignatureDate(sdf.format(psi.getSignDate().getTime()));
                   
                    // The signer certificate gets the same SHA-256 id. refsCertId links the
                    // signature to it, and it is also added to the document's certificates.
                    if(psi.getSignerCertificate()!= null) {
                        Certificate signerCertificate = psi.getSignerCertificate();
                        String refid = Utils.calculateDigest( new ByteArrayInputStream(signerCertificate.getInternalCert().getEncoded()), Constants.SHA256);
                        si.setRefsCertId(refid);
                        si.setSignerName(signerCertificate.getName());
                        RefCertificate refCertificate = new RefCertificate();
                        refCertificate.setId(refid);
                        refCertificate.setContent(signerCertificate.getInternalCert().getEncoded());
                        refCertificate.setCapiCertificate(signerCertificate);
                        ptd.addCert(refCertificate);
                    }
                    else
                        si.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");




                    // Added before its timestamps are attached; the same object is changed below,
                    // so the list sees those changes.
                    revisionSignatures.add(si);


                    byte[] tst = psi.getSignatureTimeStampToken();
                    byte[] signature = psi.getSignature();

                    if (tst != null){
                        // The embedded signature timestamp is converted with the signature bytes
                        // as the data it stamps.
                        si.addTimeStampToken(TSTUtils.tstToVol(ptd, tst, DataHandlerBuilder.get().setBytes(signature).buildInput(),"", sdf));
                    }

                    // A signature met after a document timestamp receives the document timestamps
                    // gathered so far. Because revisions run in reverse, these come from revisions
                    // visited earlier in this walk.
                    if (!totalTstSignatures.isEmpty()){
                        si.setTimeStampTokens(totalTstSignatures); 
                    }
                      
                    // The timestamp is added to the list only after the check above, so it never
                    // receives itself as one of its own timestamps.
                    if (SignatureFormat.TST.equals(si.getFormat())){
                        totalTstSignatures.add(si);
                    }

                            }

                // Each revision's list is reversed, and the total list is reversed again below.
                // For revisions R1 [a,b] and R2 [c,d], walked as R2 then R1, the total is
                // [d,c,b,a], and reversing it gives [a,b,c,d].
                Collections.reverse(revisionSignatures);
                for (SignatureInformation revisionSignature : revisionSignatures) {
                    totalSignatures.add(revisionSignature);
                }
                }
                
                // Undoes both reversals, so signer infos reach the document in revision order, and
                // within a revision in getSignatures order.
                Collections.reverse(totalSignatures);
                for (SignatureInformation signatureInfo : totalSignatures) {
                    ptd.addSignerInfo(signatureInfo);
                }

                // Appends signer certificates that were found only inside signatures.
                // X509Certificate equality compares encodings, so a certificate already listed is
                // not added twice.
                for (RefCertificate refCertificate : ptd.getCerts()) {
                    if (!certs.contains(refCertificate.getCapiCertificate().getInternalCert())) {
                        certs.add(refCertificate.getCapiCertificate().getInternalCert());
                    }
                }

            LinkedList<CRL> crls = signedPDF.getCrls();
            for (CRL crl : crls) {
                // CRLUtils records each CRL into the document's CRL list, given the PDF's
                // certificates.
                CRLUtils.addRefCrl(ptd.getCrls(), crl, signedPDF.getCerts());
            }

            LinkedList<BasicOCSPResp> ocsps = signedPDF.getOcsps();
            for (BasicOCSPResp ocsp : ocsps) {
                // OCSP responses use the same SHA-256-of-encoding id as certificates.
                String refid = Utils.calculateDigest( new ByteArrayInputStream(ocsp.getEncoded()), Constants.SHA256);
                RefOcsp refOcsp = new RefOcsp();
                refOcsp.setId(refid);
                refOcsp.setContent(ocsp.getEncoded());
                ptd.addOcspresp(refOcsp);
            }
            } else {
                // Nothing more is read from an unsigned PDF; only the signed flag is set.
                ptd.setSigned(false);
            }
            
        } catch (Exception ex) {
            throw new ParsingException("Unable to parse file", ex);
        } finally {
            Util.closeQuietly(null);
            if (signedPDF != null) {
                // signedPDF is still null if the SignedPDF constructor threw; otherwise it is
                // released even when parsing fails.
                signedPDF.close();
            }
        }
        return ptd;
    }

}

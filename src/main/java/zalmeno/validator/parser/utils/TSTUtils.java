/*
 * Builds a SignatureInformation from a raw time-stamp token: it stores the token bytes, checks the
 * token against the marked document, and when the token carries a TSA certificate registers that
 * certificate on the document, fills signer name and date, and sets the corrupted flag. Errors
 * while reading or hashing are logged and the partly filled object is still returned.
 */
package zalmeno.validator.parser.utils;

import zalmeno.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import zalmeno.validator.bean.RefCertificate;
import zalmeno.validator.bean.ReferenceDoc;
import zalmeno.validator.bean.SignatureInformation;
import zalmeno.validator.bean.TransientDocument;
import zalmeno.validator.bean.TstSpecific;
import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;

import org.slf4j.Logger;

public class TSTUtils {
	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Converte una marca temporale in una SignatureInformation
     * @param df formato di data usato nella firma
     */
    public static SignatureInformation tstToVol(TransientDocument doc, byte[] tst, InputHandler marked_doc, String marked_doc_id, DateFormat df) throws ApiGeneralException {
        SignatureInformation signer = new SignatureInformation();
        // Only NoSuchAlgorithmException, IOException and CapiException are caught below; the
        // declared ApiGeneralException and runtime exceptions raised outside the two guarded
        // checks propagate to the caller.
        try {

            // riempio la signature con le info della tst
            signer.setFormat(SignatureFormat.TST);
            signer.setSignatureInfo(tst);
            signer.setContainerFormat(ContainerFormat.SELF);
            if ((marked_doc_id != null) && (!marked_doc_id.isEmpty())) {
                signer.addRefDoc(new ReferenceDoc(marked_doc_id, true));
            }
            TimeStampToken tstToken = new TimeStampToken(tst);
            // verifico che la tst si riferisca al documento marcato
            boolean blnDocCorrect = false;
            // Any failure here, a null marked_doc included, leaves blnDocCorrect false, which
            // later marks the entry corrupted and not related to the document.
            try {
                try (InputStream markedStream = marked_doc.getInputAsNewStream()) {
                    blnDocCorrect=tstToken.compare(markedStream);
                }
            }
            catch (Exception ex) {
            }
            if (tstToken.getTSACert() != null) {
                // The id is the digest of the certificate's DER encoding under Constants.SHA256,
                // and the same id links the signature to the RefCertificate added to the document.
                String id = Utils.calculateDigest(new ByteArrayInputStream(tstToken.getTSACert().getDerEncoded()), Constants.SHA256);
                signer.setRefsCertId(id);

                // aggiungo il certificato alle informazioni documento
                RefCertificate refCert = new RefCertificate();
                refCert.setId(id);
                refCert.setContent(tstToken.getTSACert().getDerEncoded());
                refCert.setCapiCertificate(tstToken.getTSACert());
                signer.setSignatureDate(df.format(tstToken.getDate()));
                Certificate ellipsCert = refCert.getCapiCertificate();
                signer.setSignerName(ellipsCert.getName());
                doc.addCert(refCert);
                // verifico la bontà della tst
                boolean blnDocValid = false;
                try {
                    blnDocValid=tstToken.verifySignature();
                }
                catch (Exception ex) {
                }
                // Both checks must pass: a token whose signature verifies but that was issued over
                // other bytes is still marked corrupted.
                if (blnDocCorrect && blnDocValid) {
                    signer.setCorrupted(false);
                }
                else {
                    signer.setCorrupted(true);
                }

            } else {
                // Without a TSA certificate the signature date and corrupted flag stay unset and
                // no certificate is added to the document.
                signer.setSignerName("NO_CERT_FOUND_INSIDE_SIGNATURE");
            }

            // Set whether or not a certificate was found; if an exception is caught above, this is
            // skipped and no TstSpecific is attached.
            TstSpecific tstSpecific = new TstSpecific();
            tstSpecific.setRelatedToDoc(blnDocCorrect);
            signer.setTstSpecific(tstSpecific);

        } catch (NoSuchAlgorithmException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
        } 
        return signer;
    }
}

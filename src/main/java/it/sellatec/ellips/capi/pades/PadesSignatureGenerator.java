/*
 * Signs PDF documents with PAdES-style CMS signatures using PDFBox, and can later add validation
 * data to a signature that already exists. innerSign cuts the input after its last %%EOF marker
 * and checks the header. It then parses the document, checks PDF/A output intents and
 * certification locks, and builds the signature dictionary in prepareSignature.
 * SignatureInterfaceImpl produces a detached CAdES envelope for the byte ranges that PDFBox hands
 * it. When validation data is needed, the signed result is saved to a temporary file and parsed
 * again, and updateSignature plus addDigitalSecureStore write a DSS dictionary in a second
 * incremental revision. The sig_options field is filled by prepareSignature and closed by
 * innerSign's finally block.
 */
package it.sellatec.ellips.capi.pades;

import zalmeno.dts.TimeStampToken;
import zalmeno.validator.x509status.ocsp.OCSPResponse;

import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CRLException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pdf.AutenticaBinding;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.pdf.FeaInfo;
import it.sellatec.ellips.capi.pdf.GraphometricInfo;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.util.TmpFileUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.slf4j.Logger;

public class PadesSignatureGenerator extends SignatureGenerator<PadesSignatureOptions, PadesSignatureOptions> {
    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * The three accepted forms of the end-of-file marker: bare, LF-terminated and CRLF-terminated;
     * the CRLF form is the longest at 7 bytes.
     */
    private static final byte[] EOF_MARKER_NO_EOL = new byte[]{'%', '%', 'E', 'O', 'F'};
    private static final byte[] EOF_MARKER_UNX = new byte[]{'%', '%', 'E', 'O', 'F', '\n'};
    private static final byte[] EOF_MARKER_WIN = new byte[]{'%', '%', 'E', 'O', 'F', '\r', '\n'};
    /**
     * Chunk size used both for the backward marker scan and for copying the truncated input.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Overlap of 6 bytes carried from one scanned chunk into the next, so a 7-byte marker that
     * straddles a chunk boundary still lies fully inside one buffer.
     */
    private static final int EXTRA_BUFFER_SIZE = EOF_MARKER_WIN.length - 1;
    /**
     * Set by prepareSignature and closed in innerSign's finally block after the document has been
     * saved, so it stays open for the whole incremental save.
     */
    SignatureOptions sig_options;

    /**
     * Parses the buffered PDF, using the owner password from the options as the decryption
     * password when one is given. A document whose permissions allow neither content nor
     * annotation changes is closed here and rejected with code 50004, because no signature could
     * be added to it. The caller owns the returned document and must close it.
     */
    private PDDocument loadDoc(PadesSignatureOptions option, ScratchFile scratchFile, RandomAccessRead pdfFileBuffer) throws IOException, CapiException {
        String decryptPassword = null;
        PDFParser parser = null;

        if (option.getOwnerPassword() == null) {
            logger.debug("[initialize] decrypting password is null...");
        } else {
            logger.debug("[initialize] decrypting password is not null...");
            decryptPassword = option.getOwnerPassword();
        }

        // The five-argument constructor passes no keystore or alias, so only password decryption
        // is attempted; without a password the plain constructor is used.
        if (decryptPassword != null) {
            parser = new PDFParser(pdfFileBuffer, decryptPassword, null, null, scratchFile);
        } else {
            parser = new PDFParser(pdfFileBuffer, scratchFile);

        }

        parser.parse();
        PDDocument document = parser.getPDDocument();
        // A null permission object means no access restrictions were reported; only a document
        // that forbids both kinds of modification is refused.
        if (document.getCurrentAccessPermission() != null && !document.getCurrentAccessPermission().canModify() && !document.getCurrentAccessPermission().canModifyAnnotations()) {
            // Closed here because the exception means the caller never receives the document to
            // close.
            IOUtils.closeQuietly(document);
            throw new CapiException("Cannot decrypt PDF, the password is incorrect", 50004);
        }

        return document;
    }

    /**
     * Produces a new signed revision from option's input into option's output. Levels up to T
     * without certificate chain need one incremental save; otherwise the signed result goes
     * through a temporary file and is parsed again, and a DSS dictionary for the newly added
     * signature is written in a second incremental save. Every resource opened here is released in
     * the finally block, on success and on failure.
     */
    @Override
    protected void innerSign(PadesSignatureOptions option) throws CapiException {
        ScratchFile scratchFile = null;
        PDDocument document = null;
        OutputStream os = null;
        InputStream is = null;
        InputHandler reopenhandler = null;
        OutputHandler temp_handler = null;
        File tempf = null;
        try {
            // Mixed memory setting: up to 10,000,000 bytes are kept in memory and the rest spills
            // to scratch files.
            scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000));
            is = option.getInput().getInputAsNewStream();
            // The declared total size may be null; the buffer length is then used instead, and
            // this size later becomes the byte range given to graphometric and FEA dictionaries.
            Long document_size = option.getInput().getTotalSize();
            os = option.getOutput().getAsOutputStream();

            RandomAccessRead pdfFileBuffer = scratchFile.createBuffer(is);
            if (document_size == null)
                document_size = pdfFileBuffer.length();
            // When the marker sits exactly at the document end, or no marker is found (-1), the
            // input is used as is. Example: a file of 1000 bytes whose last marker ends at offset
            // 980 is cut to its first 980 bytes, dropping the 20 trailing bytes.
            long eofPosition = findEOFPosition(pdfFileBuffer);
            if (eofPosition != -1 && eofPosition != document_size) {
                // Truncate the input after the last %%EOF marker
                File tmpFile = TmpFileUtils.createTempFile("toSign", ".pdf");
                try (FileOutputStream fos = new FileOutputStream(tmpFile); InputStream originalStream = option.getInput().getInputAsNewStream()) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int readed;
                    // Counts down the bytes still to copy; the stream is read again from its start
                    // because the scratch buffer has already been consumed by the scan.
                    long totalByte = eofPosition;
                    // On the chunk that crosses the cut, totalByte goes negative and shrinks
                    // readed. Example: eofPosition 980 and a 1000-byte read give totalByte -20, so
                    // only 980 bytes are written.
                    while ((readed = originalStream.read(buffer)) > 0 && totalByte > 0) {
                        totalByte -= readed;
                        if (totalByte < 0)
                            readed += totalByte;
                        fos.write(buffer, 0, readed);
                    }
                }
                // The old buffer belongs to the old scratch file, so a fresh scratch file is
                // created before buffering the truncated copy.
                Util.closeQuietly(scratchFile);
                scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000));
                //Recreate Buffer
                try (InputStream tmpStream = new FileInputStream(tmpFile)) {
                    pdfFileBuffer = scratchFile.createBuffer(tmpStream);
                } finally {
                    // The temporary copy is deleted once its content has been read into the new
                    // buffer, whether or not buffering succeeded.
                    tmpFile.delete();
                }
                // From here on the truncated length is the document size, so any byte range built
                // in prepareSignature covers only the kept bytes.
                document_size = eofPosition;
            }

            // checkPdf also rewinds the buffer to offset 0, so the parser in loadDoc reads from
            // the start.
            if (!checkPdf(pdfFileBuffer))
                throw new IOException("Il file che stato sottoposto alla firma non \u00e8 di tipo PDF");
            document = loadDoc(option, scratchFile, pdfFileBuffer);


            boolean bGray_apparance = false;
            // Only when PDF/A is to be preserved are the output intents inspected; the result
            // decides whether the visible appearance is drawn in gray.
            if (option.isPreservePdfA()) {

                List<PDOutputIntent> outputIntent = document.getDocumentCatalog().getOutputIntents();
                // Intents are checked in order: the first one mentioning "Dot Gain" selects gray
                // and ends the scan, so intents after it are not checked. An intent with no info
                // or with sRGB info is accepted, and any other intent met first fails with code
                // 50023.
                for (PDOutputIntent oi : outputIntent) {

                    if (oi.getInfo() != null && oi.getInfo().contains("Dot Gain")) {
                        //GRAY
                        logger.debug("OutputIntent{}", oi.getInfo());
                        bGray_apparance = true;
                        break;
                    }

                    if (oi.getInfo() == null || oi.getInfo().contains("sRGB")) {
                        //ACCETTABILE
                    } else
                        throw new CapiException("PDFA OutputIntent not supported.", 50023);
                }
            }

            //Retrieve Empty Signature Fields
            List<PDSignatureField> emptySignatureFields = new LinkedList<>();
            // Without an AcroForm there are no fields to fill and no certification lock to check,
            // so the list stays empty.
            if (document.getDocumentCatalog().getAcroForm() != null) {

                // A certified document that forbids changes is refused before any field is
                // collected.
                if (PadesUtils.isBlockedPdf(document)) {
                    if(logger.isDebugEnabled())
                        logger.debug("Document certified and no changes allowed");
                    throw new CapiException("Document is certified and no changes are allowed.", 50026);
                }
                for (PDField filed : document.getDocumentCatalog().getAcroForm().getFields()) {
                    emptySignatureFields.addAll(PadesUtils.parseEmptyField(filed));
                }
            }

            prepareSignature(document, option, document_size, emptySignatureFields, bGray_apparance);


            // Levels at or below T in the enum order, with no certificate chain requested, need no
            // DSS, so the signed revision goes straight to the output.
            if (option.getSignatureLevel().compareTo(SignatureLevel.T) <= 0 && !option.isIncludeCertificateChain()) {

                document.saveIncremental(os);
            } else {
                //Update Needed
                temp_handler = DataHandlerBuilder.get().setTemp("PDF_UPDATE", ".tmp").buildOutput();
                ((TempFileOutputHandler) temp_handler).setDeleteOnClose(false);
                // The temporary handler must not delete its file on close, because the file is
                // reopened below; the finally block deletes it instead.
                document.saveIncremental(temp_handler.getAsOutputStream());
                // Document and scratch file are closed before reparsing so that the second parse
                // starts from the saved bytes, which include the real signature contents.
                Util.closeQuietly(scratchFile);
                Util.closeQuietly(document);
                tempf = ((TempFileOutputHandler) temp_handler).getFile();

                // The reopened handler is also what updateSignature verifies the signature
                // against, since the signed byte ranges refer to this file.
                reopenhandler = DataHandlerBuilder.get().setFile(tempf).buildInput();
                scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000));
                pdfFileBuffer = scratchFile.createBuffer(reopenhandler.getInputAsNewStream());
                document = loadDoc(option, scratchFile, pdfFileBuffer);
                LinkedList<PadesSignatureInformation> signatures = PadesUtils.retrieveNotEmptySignatures(document);
                // Treats the last entry of the non-empty signatures as the one just added and
                // passes its index to updateSignature through the signature path. Example: a
                // document with two earlier signatures yields three entries and the path "2".
                String index = "" + (signatures.size() - 1);
                option.setSignaturePath(index);
                updateSignature(reopenhandler, document, option);
                // The path is cleared again so that the options object does not carry the
                // temporary index after this call.
                option.setSignaturePath("");
                document.saveIncremental(os);
            }

            os.flush();

        } catch (InvalidPasswordException ex) {
            // PDFBox's InvalidPasswordException is a subclass of IOException, so this catch must
            // stay before the IOException one to keep its own code 50004.
            throw new CapiException(ex.getMessage(), 50004, ex);
        } catch (IOException ex) {

            // SignatureInterfaceImpl.sign can only throw IOException and wraps a CapiException as
            // its cause; these checks recover that cause so the caller sees the original exception
            // and code instead of 50040.
            if (ex.getCause() != null && ex.getCause() instanceof TSAException) {
                throw (TSAException) ex.getCause();
            }
            if (ex.getCause() != null && ex.getCause() instanceof CapiException) {
                throw (CapiException) ex.getCause();
            }
            throw new CapiException("Pades generation IOException: " + ex.getMessage(), 50040);
        } catch (URISyntaxException ex) {

            throw new CapiException("Pades generation URISyntaxException: " + ex.getMessage(), 50040);
        } catch (KeyStoreException ex) {

            throw new CapiException("Pades generation KeyStoreException: " + ex.getMessage(), 50040);
        } catch (NoSuchAlgorithmException ex) {

            throw new CapiException("Pades generation NoSuchAlgorithmException: " + ex.getMessage(), 50040);
        } catch (UnrecoverableKeyException ex) {

            throw new CapiException("Pades generation UnrecoverableKeyException: " + ex.getMessage(), 50040);
        } catch (KeyManagementException ex) {

            throw new CapiException("Pades generation KeyManagementException: " + ex.getMessage(), 50040);
        } finally {
            // Cleanup runs whether signing succeeded or failed; the temporary update file is
            // removed only if the update branch created it.
            Util.closeQuietly(scratchFile);
            Util.closeQuietly(document);
            Util.closeQuietly(reopenhandler);
            Util.closeQuietly(temp_handler);
            if (tempf != null && tempf.exists())
                tempf.delete();
            // Closes the SignatureOptions that prepareSignature stored in the field, after the
            // save that needed it.
            IOUtils.closeQuietly(sig_options);
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Builds the PDSignature dictionary and its appearance, then registers it on the document with
     * a SignatureInterfaceImpl that computes the CMS contents during the later saveIncremental.
     * The signer certificate supplies the name, organization and title shown in the appearance. A
     * requested field name is matched against the empty signature fields, and a visible matching
     * field supplies position, size and page. It also sets a document ID when the document has
     * none.
     */
    private void prepareSignature(PDDocument document, PadesSignatureOptions options, Long document_size, List<PDSignatureField> emptySignatureFields, boolean bGray_apparance) throws CapiException, IOException {


        // NeedAppearances is removed on the first signature, or whenever a visible appearance is
        // requested; on other signatures it is left alone.
        LinkedList<PadesSignatureInformation> signatures = PadesUtils.retrieveNotEmptySignatures(document);
        //In case of First signature Remove Need Apearances
        if (((signatures != null && (signatures.size() == 0)) || (options.getApparence() != null))) {
            if (document.getDocumentCatalog().getAcroForm() != null
                    && document.getDocumentCatalog().getAcroForm().getNeedAppearances()) {
                document.getDocumentCatalog().getAcroForm().getCOSObject().removeItem(COSName.NEED_APPEARANCES);

            }
        }

        // Filter and SubFilter default to Adobe.PPKLite with adbe.pkcs7.detached; the SubFilter is
        // replaced for the PADES profile further below.
        PDSignature signature = new PDSignature();
        //Set Filter
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        // A missing signer certificate stops signing with code 1003 before any field is touched.
        Certificate x509Cert = retrieveCertCapi(options);
        if (x509Cert == null)
            throw new CapiException("Internal error: unable to get signer X509 certificate", 1003);
        // The dictionary gets the name in its original case, while the uppercase copy is used only
        // for the appearance text.
        String name = x509Cert.getName();
        signature.setName(name);
        if (name != null)
            name = name.toUpperCase();
        String organization = null;
        // Only the first organization and the first title of the subject DN are used; the
        // organization is uppercased, the title kept as is.
        String[] organizations = x509Cert.getSubjectDNAttribute("organization");
        if (organizations != null && organizations.length > 0)
            organization = organizations[0].toUpperCase();
        String title = null;
        String[] titles = x509Cert.getSubjectDNAttribute("title");
        if (titles != null && titles.length > 0)
            title = titles[0];
        //Set Reason
        if (options.getReason() != null)
            signature.setReason(options.getReason());
        //Set Location
        if (options.getLocation() != null)
            signature.setLocation(options.getLocation());


        if (options.getProfile() == PdfProfile.PADES)
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);

        // The calendar holds the requested signing time, or the current time when none is set, and
        // feeds both the signature dictionary and the appearance.
        Calendar cal = Calendar.getInstance();

        if (options.getSigningTime() != null)
            cal.setTime(options.getSigningTime());

        signature.setSignDate(cal);

        //Add Binding and BioMetric Information
        if (options.getAdditionalDictionaryInfo() != null) {
            // Graphometric and FEA dictionaries receive the byte range {0, document_size}, that is
            // the whole unsigned input; for a 980-byte input this is {0, 980}.
            if (options.getAdditionalDictionaryInfo() instanceof GraphometricInfo) {
                long[] byte_range = new long[]{0L, document_size};

                COSDictionary graph = options.getAdditionalDictionaryInfo().getDictionary(byte_range);
                signature.getCOSObject().setItem("biometric_data", graph);
            } else if (options.getAdditionalDictionaryInfo() instanceof AutenticaBinding) {
                // The binding dictionary is built without a byte range and stored under its own
                // key.
                signature.getCOSObject().setItem("binding_dictionary", options.getAdditionalDictionaryInfo().getDictionary());
            } else if (options.getAdditionalDictionaryInfo() instanceof FeaInfo) {
                long[] byte_range = new long[]{0L, document_size};
                COSDictionary feaInfo = options.getAdditionalDictionaryInfo().getDictionary(byte_range);
                signature.getCOSObject().setItem("fea_dictionary", feaInfo);
            } else {
                // Any other kind of additional info is merged key by key into the signature
                // dictionary itself, so a key equal to one set above replaces that value.
                for (COSName cname : options.getAdditionalDictionaryInfo().getDictionary().keySet()) {
                    COSBase item = options.getAdditionalDictionaryInfo().getDictionary().getItem(cname);
                    signature.getCOSObject().setItem(cname, item);
                }

            }
        }


        // Certification adds a DocMDP reference whose P value is the level's getLiv() number, the
        // permission level for later changes.
        if (options.getAssignedCertificationLevel() != PadesCertificationLevel.NOT_CERTIFIED) {

            COSDictionary sigRefDic = new COSDictionary();
            sigRefDic.setItem(COSName.getPDFName("Type"), COSName.getPDFName("SigRef"));
            sigRefDic.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP"));


            COSDictionary transformParams = new COSDictionary();
            transformParams.setItem(COSName.getPDFName("Type"), COSName.getPDFName("TransformParams"));
            transformParams.setItem(COSName.getPDFName("V"), COSName.getPDFName("1.2"));
            //New Level
            transformParams.setInt("P", options.getAssignedCertificationLevel().getLiv());
            // Marked direct so the parameters and the reference are written inline inside the
            // signature dictionary instead of as separate objects.
            transformParams.setDirect(true);
            sigRefDic.setItem(COSName.getPDFName("TransformParams"), transformParams);
            sigRefDic.setDirect(true);
            COSArray refArr = new COSArray();
            refArr.add(sigRefDic);
            refArr.setDirect(true);
            signature.getCOSObject().setItem(COSName.getPDFName("Reference"), refArr);
        }

        CapiPDFApparence apparence = options.getApparence();
        //Search EMPTY FILED
        if (options.getFieldName() != null) {
            // Field names are compared without regard to case with each field's T entry; a field
            // without a T entry counts as "". Only the first matching field is used.
            PDSignatureField emptyPDsig = null;
            String currSigName;
            for (int i = 0; i < emptySignatureFields.size(); i++) {
                emptyPDsig = emptySignatureFields.get(i);
                COSString cosString = (COSString) emptyPDsig.getCOSObject().getDictionaryObject(COSName.T);
                currSigName = (cosString == null || cosString.getString() == null ? "" : cosString.getString());
                if (options.getFieldName().equalsIgnoreCase(currSigName)) {
                    logger.debug("[addSigner] found emptySignatureFields to fill ");
                    try {
                        // The field is flagged so that PDFBox writes it again in the incremental
                        // revision.
                        emptyPDsig.getCOSObject().setNeedToBeUpdated(true);
                        if (emptyPDsig.getWidgets().size() > 0) {
                            if (emptyPDsig.getWidgets().get(0).getRectangle() != null) {
                                //IF RECTANGLE (0,0) Invisible
                                if (emptyPDsig.getWidgets().get(0).getRectangle().getWidth() == 0f && emptyPDsig.getWidgets().get(0).getRectangle().getHeight() == 0f) {
                                    // A widget rectangle of width and height 0 marks an invisible
                                    // field, so only the value is set and no appearance is built.
                                    emptyPDsig.setValue(signature);
                                } else {
                                    // For a visible field the value is set directly, and the
                                    // appearance is then sized and placed from the widget's
                                    // rectangle.
                                    emptyPDsig.getCOSObject().setItem(COSName.V, signature);
                                    if (apparence == null) {
                                        // When the caller gave no appearance, a default one with
                                        // font size 8 is created so the visible field is still
                                        // drawn.
                                        apparence = new CapiPDFApparence();
                                        apparence.setFontSize(8);
                                    }
                                    // Position uses the lower-left X and the upper-right Y of the
                                    // rectangle; for [100, 50, 300, 120] that is X 100, Y 120,
                                    // width 200 and height 70.
                                    apparence.setPosX(emptyPDsig.getWidgets().get(0).getRectangle().getLowerLeftX());
                                    apparence.setPosY(emptyPDsig.getWidgets().get(0).getRectangle().getUpperRightY());
                                    apparence.setWidth(emptyPDsig.getWidgets().get(0).getRectangle().getWidth());
                                    apparence.setHeight(emptyPDsig.getWidgets().get(0).getRectangle().getHeight());
                                    // Page numbers are 1-based here. A widget found on no page of
                                    // the page tree yields 0, which fails the page check below.
                                    apparence.setPage(PadesUtils.widgetPageIndex(document, emptyPDsig.getWidgets().get(0)) + 1);
                                    options.setApparence(apparence);

                                }
                            } else {
                                //TODO Aggiungere un messaggio di warning (Questo caso non dovrebbe verificarsi mai )
                                emptyPDsig.setValue(signature);

                            }
                        } else {
                            //TODO Aggiungere un messaggio di warning (Questo caso non dovrebbe verificarsi mai )
                            emptyPDsig.setValue(signature);

                        }
                    } catch (IOException e) {

                        e.printStackTrace();
                        // The exception is rethrown, so innerSign's IOException handling still
                        // decides the reported code.
                        throw e;
                    }
                    break;
                }
            }
        }


        // Whether requested by the caller or built from a visible field, the appearance is
        // completed here with data from the certificate and the options.
        if (apparence != null) {
            // Certificate name, organization and title are filled in together, and only when the
            // appearance has no name of its own.
            if (Util.isNullOrEmpty(apparence.getName())) {
                apparence.setName(name);
                apparence.setOrganization(organization);
                apparence.setTitle(title);
            }
            // Page numbers here are 1-based, so 0 or a negative page fails with code 1006.
            if (!(apparence.getPage() > 0))
                throw new CapiException("Invalid page index", 1006);
            apparence.setFieldName(options.getFieldName());
            apparence.setPDFASignature(options.isPreservePdfA());
            apparence.setGray(bGray_apparance);
            apparence.setSigningTimeCal(cal);
            apparence.setLocation(options.getLocation());
            apparence.setReason(options.getReason());

            apparence.setPdDocument(document);
            options.setApparence(apparence);
        }

        sig_options = new SignatureOptions();
        if (apparence != null) {
            logger.debug("Adding visible Signature ....");

            try {
                sig_options.setVisualSignature(PadesUtils.createVisualSignature(apparence));


                // SignatureOptions counts pages from 0, hence the subtraction from the 1-based
                // appearance page.
                sig_options.setPage(apparence.getPage() - 1);

            } catch (IOException ex) {
                // If building the visual signature fails, the error is logged and signing
                // continues with no visual signature set.
                logger.error(ex.getMessage(), ex);
            }
        }

        // When the document has no ID, one is derived from the signing time so the saved revision
        // still carries an ID.
        if (document.getDocumentId() == null) {
            try {
                MessageDigest digestEngine = MessageDigest.getInstance("SHA-256", ProvUtils.bcProvider);
                byte[] dataBuffer = new byte[4 * 1024];
                int bytesRead;
                // Side effect: an options object with no signing time gets the current time stored
                // in it.
                if (options.getSigningTime() == null)
                    options.setSigningTime(new Date());

                // The digest covers the bytes of Date.toString() in the platform default charset,
                // so the ID depends on that text form and on the time zone.
                InputStream inputStream = new ByteArrayInputStream(options.getSigningTime().toString().getBytes());
                while ((bytesRead = inputStream.read(dataBuffer)) >= 0) {
                    digestEngine.update(dataBuffer, 0, bytesRead);
                }
                byte[] documentIdBytes = digestEngine.digest();
                // Only the first 8 of the 32 SHA-256 bytes are used, read as one big-endian long.
                document.setDocumentId(toLong(documentIdBytes));
            } catch (NoSuchAlgorithmException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        // The signature interface is only called later, during saveIncremental, when PDFBox has
        // fixed the byte ranges to be signed.
        document.addSignature(signature, new SignatureInterfaceImpl(options), sig_options);

    }

    /**
     * Copies the first 8 bytes into a big-endian buffer and reads them as one long; the input must
     * hold at least 8 bytes. flip moves the position back to 0, and without it getLong would read
     * past the written bytes and fail.
     */
    private long toLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes, 0, 8);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    /**
     * Adding a signature to an already signed PDF takes the same path as a first signature, with
     * the new one added as a further incremental revision.
     */
    @Override
    protected void innerAddSign(PadesSignatureOptions option) throws CapiException {
        innerSign(option);
    }

    /**
     * Upgrades an existing signature without signing again: it parses the input, refuses a
     * certified document that forbids changes, and writes DSS data and extension declaration in
     * one incremental revision on the output. Exceptions are mapped as in innerSign, and an
     * IOException without a usable cause becomes code 50040.
     */
    @Override
    protected void innerUpdateSign(PadesSignatureOptions option) throws CapiException {
        ScratchFile scratchFile = null;
        PDDocument document = null;
        OutputStream os = null;
        InputStream is = null;
        OutputHandler temp_handler = null;
        try {

            scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000));
            is = option.getInput().getInputAsNewStream();
            os = option.getOutput().getAsOutputStream();
            RandomAccessRead pdfFileBuffer = scratchFile.createBuffer(is);
            document = loadDoc(option, scratchFile, pdfFileBuffer);


            //Retrieve Empty Signature Fields
            List<PDSignatureField> emptySignatureFields = new LinkedList<>();
            if (document.getDocumentCatalog().getAcroForm() != null) {

                if (PadesUtils.isBlockedPdf(document)) {
                    if(logger.isDebugEnabled())
                        logger.debug("Document certified and no changes allowed");
                    throw new CapiException("Document is certified and no changes are allowed.", 50026);
                }
                for (PDField filed : document.getDocumentCatalog().getAcroForm().getFields()) {
                    emptySignatureFields.addAll(PadesUtils.parseEmptyField(filed));
                }
            }

            // Adds the DSS for the signature selected by the option's signature path. It then
            // declares ADBE extension level 5 on base 1.7 in the catalog, keeping the other entries
            // of an existing Extensions dictionary.
            updateSignature(option.getInput(), document, option);
            //Declare the ADBE extension level in the catalog

            COSDictionary root = (COSDictionary) document.getDocument().getTrailer().getDictionaryObject(COSName.ROOT);

            // An existing Extensions dictionary is kept with its other entries, while any other
            // kind of value under that key is replaced by a new dictionary.
            COSBase existingExtensions = root.getDictionaryObject("Extensions");
            COSDictionary extensions = existingExtensions instanceof COSDictionary ? (COSDictionary) existingExtensions : new COSDictionary();
            // Flagged so that saveIncremental writes the changed dictionary in the new revision.
            extensions.setNeedToBeUpdated(true);
            // A fresh ADBE entry always replaces whatever ADBE entry was there before.
            COSDictionary ADBE = new COSDictionary();
            extensions.setItem("ADBE", ADBE);
            root.setItem("Extensions", extensions);
            ADBE.setName("BaseVersion", "1.7");
            ADBE.setInt("ExtensionLevel", 5);

            document.saveIncremental(os);

        } catch (IOException ex) {
            if (ex.getCause() != null && ex.getCause() instanceof TSAException) {
                throw (TSAException) ex.getCause();
            }
            if (ex.getCause() != null && ex.getCause() instanceof CapiException) {
                throw (CapiException) ex.getCause();
            }
            throw new CapiException("Pades generation Exception :" + ex.getMessage(), 50040);
        } finally {
            Util.closeQuietly(scratchFile);
            Util.closeQuietly(document);
            Util.closeQuietly(temp_handler);
            IOUtils.closeQuietly(is);

        }
    }

    /**
     * Finds the signature chosen by the numeric signature path, verifies it against the bytes of
     * ih, and adds validation data for it to the DSS. Levels above BES require the signature to
     * carry a time stamp token. The DSS is written when such a token exists or a certificate chain
     * is requested. Parsing and encoding failures are all reported with code 50040.
     */
    private void updateSignature(InputHandler ih, PDDocument document, PadesSignatureOptions options) throws CapiException {
        LinkedList<PadesSignatureInformation> signatures = PadesUtils.retrieveNotEmptySignatures(document);

        try {
            //Search signature
            int index = Integer.parseInt(options.getSignaturePath());
            // An index past the end of the list fails before any verification; a path that is not
            // a number, including "", ends in the NumberFormatException catch.
            if (index >= signatures.size())
                throw new CRLException("Pades Signature index invalid", 50040);
            PadesSignatureInformation sign = signatures.get(index);
            // Verification reads the signed byte ranges from ih, so ih must be the same bytes the
            // document was parsed from.
            sign.verify(ih);

            LTResourceResolver resolver = getLTResourceResolver(options, options.isIncludeCertificateChain());
            // Without a resolver no certificates, OCSP responses or CRLs can be collected, so the
            // upgrade stops.
            if (resolver == null) {
                throw new CRLException("Ubable to upgrade Bes Signature", 50040);
            } else {
                //inject DSS DictionarY
                if (sign.getSignatureTimeStampToken() == null && options.getSignatureLevel().compareTo(SignatureLevel.BES) > 0)
                {
                    // Example: a BES signature without a time stamp asked for level T or higher
                    // stops here, while the same signature at level BES with a certificate chain
                    // goes on to the DSS.
                    throw new CapiException("Unable Update to LT LTA signature without mark", 50040);
                }

                if (sign.getSignatureTimeStampToken() != null || options.isIncludeCertificateChain()) {

                    addDigitalSecureStore(document, sign, resolver);

                    if (SignatureLevel.LTA == options.getSignatureLevel()) {

                    }
                }
            }

        } catch (NumberFormatException ex) {
            throw new CapiException("Pades Signature index invalid", 50040, ex);
        } catch (CertificateEncodingException ex) {
            // CertificateEncodingException is a subclass of CertificateException, so it must be
            // caught first to keep its own message.
            throw new CapiException("Unable To parse Cert", 50040, ex);
        } catch (IOException ex) {
            throw new CapiException("Unable To generate Dss", 50040, ex);
        } catch (java.security.cert.CRLException ex) {
            throw new CapiException("Unable To parse CRL", 50040, ex);
        } catch (CertificateException ex) {
            throw new CapiException("Unable To parse Cert", 50040, ex);
        }


    }

    /**
     * Collects certificates and revocation data for the signer and, when a time stamp exists, for
     * the time stamp authority, then writes them into the catalog's DSS. Signer OCSP responses and
     * CRLs are attached with the signature's VRI, while certificates and TSA revocation data are
     * added without one. The root is flagged so that the incremental save writes the change.
     */
    private void addDigitalSecureStore(PDDocument document, PadesSignatureInformation sign, LTResourceResolver resolver)
            throws CapiException, CertificateEncodingException, IOException, java.security.cert.CRLException, CertificateException {

        // A signature whose certs list is already non-empty is left unchanged and no DSS data is
        // added for it.
        if (sign.getCerts() != null && !sign.getCerts().isEmpty())
            return;

        COSDictionary dic = null;
        Certificate signerCert = sign.getSignerCertificate();
        Date tsaTokenDate = null;
        LinkedList<X509Certificate> lstCertToAdd = new LinkedList<>();
        LTResource resolvedTsaResource = null;
        //1 Resolve tsa Certificate
        if (sign.getSignatureTimeStampToken() != null) {
            // The signer's validation data is resolved at the time stamp's date; without a time
            // stamp that date stays null.
            TimeStampToken tsaToken = new TimeStampToken(sign.getSignatureTimeStampToken());
            Certificate tsaCert = tsaToken.getTSACert();
            tsaTokenDate = tsaToken.getDate();
            resolvedTsaResource = resolver.resolve(tsaCert.getInternalCert(), tsaTokenDate);
            //Add tsaCert
            if (!lstCertToAdd.contains(tsaCert.getInternalCert())) {
                lstCertToAdd.add(tsaCert.getInternalCert());

            }
            // contains relies on X509Certificate equality, which compares encoded forms, so each
            // certificate appears once. The list order is TSA certificate, TSA chain, signer
            // chain, signer certificate.
            for (X509Certificate tsaResCert : resolvedTsaResource.getCerts()) {
                if (!lstCertToAdd.contains(tsaResCert)) {
                    lstCertToAdd.add(tsaResCert);
                }
            }
        }

        LTResource resolvedResource = resolver.resolve(signerCert.getInternalCert(), tsaTokenDate);
        for (X509Certificate tsaResCert : resolvedResource.getCerts()) {
            if (!lstCertToAdd.contains(tsaResCert)) {
                lstCertToAdd.add(tsaResCert);
            }
        }
        if (!lstCertToAdd.contains(signerCert.getInternalCert())) {
            lstCertToAdd.add(signerCert.getInternalCert());

        }
        PadesDssInfo info = null;

        // Both the trailer and its Root entry are required, because the DSS is attached to the
        // catalog; if either is missing, signing fails with code 50040.
        COSDictionary trailer = document.getDocument().getTrailer();

        if (trailer == null)
            throw new CapiException("no trailer", 50040);
        COSDictionary root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT);
        if (root == null)
            throw new CapiException("no root", 50040);
        // A new DSS dictionary is placed on the catalog only when the signature has no existing
        // DSS info; otherwise the existing one is extended.
        if (sign.getPadesDssInfo() == null) {
            dic = new COSDictionary();
            root.setItem(("DSS"), dic);
            root.setNeedToBeUpdated(true);
            info = new PadesDssInfo(document, dic);
        } else {
            info = sign.getPadesDssInfo();
            root.setNeedToBeUpdated(true);
        }

        for (X509Certificate cert : lstCertToAdd) {
            info.addCertificate(cert, null);
        }
        // Signer OCSP responses and CRLs are tied to the signature's VRI so that validators can
        // link them to this signature.
        for (OCSPResponse ocsp : resolvedResource.getOcsps()) {
            info.addOcsp(ocsp, sign.getVri());
        }
        for (CRL crl : resolvedResource.getCrls()) {
            info.addCrl(crl, sign.getVri());
        }

        //Resolved Tsa resource
        if (resolvedTsaResource != null) {
            for (OCSPResponse ocsp : resolvedTsaResource.getOcsps()) {
                info.addOcsp(ocsp, null);
            }
            for (CRL crl : resolvedTsaResource.getCrls()) {
                info.addCrl(crl, null);
            }

        }

    }

    /**
     * Bridges PDFBox's signing callback to the CAdES generator: the options are fixed once from
     * the PAdES options, and each sign call turns the content PDFBox passes into a detached DER
     * CMS envelope.
     */
    private class SignatureInterfaceImpl implements SignatureInterface {
        CadesSignatureOptions option = new CadesSignatureOptions();

        /**
         * Copies key material and digest from the PAdES options and forces detached DER output,
         * since the CMS goes into the PDF's Contents entry.
         */
        public SignatureInterfaceImpl(PadesSignatureOptions pdf_option) {
            option.setKeyStore(pdf_option.getKeyStore());
            option.setKeyStorePassword(pdf_option.getKeyStorePassword());
            option.setAlias(pdf_option.getAlias());
            option.setDigestAlgorithm(pdf_option.getDigestAlgorithm());
            option.setDerEncoded(true);
            option.setSignatureMode(SignatureMode.DETACHED);


            // Any level other than BES becomes T inside the CMS, so only a signature time stamp is
            // embedded there; LT and LTA data are added afterwards through the DSS.
            if (pdf_option.getSignatureLevel() != SignatureLevel.BES) {
                option.setSignatureLevel(SignatureLevel.T);
                option.setTimeStampOptions(pdf_option.getTimeStampOptions());
            } else
                option.setSignatureLevel(SignatureLevel.BES);

            // The signing-time attribute is included only for the BASIC profile; other profiles
            // rely on the time stored in the signature dictionary.
            if (pdf_option.getProfile() == PdfProfile.BASIC) {
                option.setIncludeSigningTime(true);
            } else {
                option.setIncludeSigningTime(false);
            }
            option.setIncludeCertificateChain(pdf_option.isIncludeCertificateChain());
            // Chain resources are not resolved while producing the CMS; validation data is
            // gathered separately by addDigitalSecureStore.
            option.setResolveCertificateChainResources(false);
            if (pdf_option.getCertdb() != null)
                option.setCertdb(pdf_option.getCertdb());


        }


        /**
         * Called by PDFBox during saveIncremental with the document bytes covered by the byte
         * range; it returns the encoded CMS to embed. The same option object is reused, and its
         * input and output are replaced on each call.
         */
        @Override
        public byte[] sign(InputStream content) throws IOException {
            OutputHandler doc = null;
            ByteArrayOutputStream os;
            try {
                //Create the detached CAdES envelope
                os = new ByteArrayOutputStream();
                // The envelope is collected in memory, since PDFBox needs the whole byte array to
                // write into the reserved Contents space.
                doc = DataHandlerBuilder.get().setOutputStream(os).buildOutput();
                option.setInput(DataHandlerBuilder.get().setInputStream(content).buildInput());
                option.setOutput(doc);
                CadesSignatureGenerator gen = new CadesSignatureGenerator();
                gen.sign(option);

            } catch (CapiException ex) {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                // Only this case keeps the original exception as cause, so it is the only one
                // innerSign can unwrap back into a CapiException.
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage(), ex);
            } catch (FileNotFoundException ex) {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage());
            } catch (MalformedURLException ex) {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage());
            } catch (KeyStoreException ex) {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage());
            } catch (NoSuchAlgorithmException ex) {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage());
            } catch (UnrecoverableKeyException ex) {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage());
            } catch (KeyManagementException ex) {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage());
            } catch (URISyntaxException ex) {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage());
            } finally {
                Util.closeQuietly(doc);
            }

            // Reached only when gen.sign returned normally, since every catch above rethrows.
            return os.toByteArray();
        }

    }

    /**
     * Accepts a buffer whose first 5 bytes read "%PDF-" or "%FDF-"; an empty buffer, or one
     * shorter than 5 bytes that cannot match, is rejected. It always rewinds to offset 0
     * afterwards so the next reader starts at the beginning.
     */
    private boolean checkPdf(RandomAccessRead randomAccessRead) throws IOException {
        boolean bRet = false;
        byte[] data = new byte[5];
        int nRead;
        if ((nRead = randomAccessRead.read(data, 0, data.length)) != -1) {
            String str = new String(data);
            bRet = str.startsWith("%FDF-") || str.startsWith("%PDF-");
        }
        randomAccessRead.seek(0);
        return bRet;
    }


    // Scans the buffer backwards for the last %%EOF marker; returns -1 if none is found
    private long findEOFPosition(RandomAccessRead pdfFileBuffer) {
        // The value returned is the file offset just past the matched marker, including its line
        // ending. A file ending in "%%EOF\n" therefore gives its own length and is not truncated.
        try {
            long pdfFilelength = pdfFileBuffer.length();
            // eofId tracks the file offset that corresponds to the end of the buffer prefix
            // checked at index id; it is moved in step with id below.
            long eofId = pdfFilelength;
            pdfFileBuffer.seek(pdfFilelength);
            byte[] extraBuffer = null;
            for (int loop = 0; BUFFER_SIZE * loop < pdfFilelength; loop++) {
                // The last chunk read, nearest the file start, can be shorter than BUFFER_SIZE.
                // Example: a 10000-byte file is scanned as 8192 bytes and then 1808 bytes.
                int bufferLength = pdfFilelength - BUFFER_SIZE * loop < BUFFER_SIZE ? (int) pdfFilelength - BUFFER_SIZE * loop : BUFFER_SIZE;
                // Moves back from the current position to the start of this chunk; the seek to the
                // file length before the loop gives the first chunk its end point.
                pdfFileBuffer.rewind(bufferLength);
                // The extra 6 slots hold the first bytes of the chunk scanned before, which lies
                // just after this one in the file; on the first chunk they stay zero and cannot
                // match a marker.
                byte[] buffer = new byte[bufferLength + EXTRA_BUFFER_SIZE];
                pdfFileBuffer.read(buffer, 0, bufferLength);
                if (extraBuffer != null)
                    System.arraycopy(extraBuffer, 0, buffer, bufferLength, extraBuffer.length);
                // The buffer reaches 6 bytes past the chunk end, so the offset starts 6 higher to
                // match buffer.length.
                eofId += EXTRA_BUFFER_SIZE;
                // Walking end positions from the back returns the last marker in the file; at each
                // position the bare, LF and CRLF forms are tried in that order.
                for (int id = buffer.length; id > 0; id--, eofId--) {
                    if (checkEndNoEOL(buffer, id)) {
                        pdfFileBuffer.seek(0);
                        return eofId;
                    }

                    if (checkEndUnx(buffer, id)) {
                        pdfFileBuffer.seek(0);
                        return eofId;
                    }

                    if (checkEndWin(buffer, id)) {
                        pdfFileBuffer.seek(0);
                        return eofId;
                    }

                }
                // The first 6 bytes of this chunk become the overlap for the next, earlier chunk.
                extraBuffer = Arrays.copyOfRange(buffer, 0, EXTRA_BUFFER_SIZE);
                // After the read the position is at this chunk's end; moving back leaves it at the
                // chunk start, ready for the next rewind.
                pdfFileBuffer.rewind(bufferLength);
            }
            // Reached when the scan covers the whole file without a match; the caller then leaves
            // the input untouched.
            return -1;
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            return -1;
        }
    }

    /**
     * True when the 5 bytes before lastId are the bare marker; positions too close to the buffer
     * start cannot hold it.
     */
    private boolean checkEndNoEOL(byte[] bf, int lastId) {
        if (lastId < EOF_MARKER_NO_EOL.length)
            return false;
        byte[] subBuffer = java.util.Arrays.copyOfRange(bf, lastId - EOF_MARKER_NO_EOL.length, lastId);
        return Arrays.equals(subBuffer, EOF_MARKER_NO_EOL);
    }

    /**
     * True when the 6 bytes before lastId are the marker followed by LF.
     */
    private boolean checkEndUnx(byte[] bf, int lastId) {
        if (lastId < EOF_MARKER_UNX.length)
            return false;
        byte[] subBuffer = java.util.Arrays.copyOfRange(bf, lastId - EOF_MARKER_UNX.length, lastId);
        return Arrays.equals(subBuffer, EOF_MARKER_UNX);
    }

    /**
     * True when the 7 bytes before lastId are the marker followed by CR LF.
     */
    private boolean checkEndWin(byte[] bf, int lastId) {
        if (lastId < EOF_MARKER_WIN.length)
            return false;
        byte[] subBuffer = java.util.Arrays.copyOfRange(bf, lastId - EOF_MARKER_WIN.length, lastId);
        return Arrays.equals(subBuffer, EOF_MARKER_WIN);
    }


    /**
     * Runs the base checks first, then refuses the four SHA3 digest algorithms for PDF signing
     * with code 3011.
     */
    @Override
    protected void parameterValidation(PadesSignatureOptions option) throws CapiException {
        super.parameterValidation(option);
        if (option.getDigestAlgorithm() == DigestAlgorithm.SHA3_224 ||
                option.getDigestAlgorithm() == DigestAlgorithm.SHA3_256 ||
                option.getDigestAlgorithm() == DigestAlgorithm.SHA3_384 ||
                option.getDigestAlgorithm() == DigestAlgorithm.SHA3_512
        )
            throw new CapiException("Unsupported Digest Algorithm", 3011);


    }

}

/*
 * Signs PDF documents with PDFBox, producing the CMS signature through a CAdES generator and, when
 * needed, adding validation data in a DSS dictionary. innerSign copies the input into a scratch
 * buffer, checks the header, loads and decrypts the document, checks PDF/A output intents and
 * certification locks, and collects empty signature fields. prepareSignature then builds the
 * signature dictionary and appearance and registers SignatureInterfaceImpl, whose sign callback
 * PDFBox calls during saveIncremental. For LT, LTA or certificate-chain requests, the signed
 * revision goes to a temp file, is reloaded, and updateSignature adds certificates, OCSP responses
 * and CRLs before a second incremental save. innerUpdateSign runs only that update path on an
 * already signed input, and the sig_options field carries state from prepareSignature to the close
 * in innerSign's finally block.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException;
import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CRLException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.http.OcspResponse;
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pades.enums.PdfProfile;
import it.sellatec.ellips.capi.pdf.AutenticaBinding;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.pdf.GraphometricInfo;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureGenerator;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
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
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.slf4j.Logger;

public class PadesSignatureGenerator extends SignatureGenerator<PadesSignatureOptions, PadesSignatureOptions> {

    private static final Logger logger = Trace.getLogger("SignedEnvelope");
    /**
     * Set again by every prepareSignature call and closed at the end of innerSign, after the
     * last incremental save or when signing fails.
     */
    SignatureOptions sig_options;


    /**
     * Parses the buffered PDF into a PDDocument, using the owner password for decryption when one
     * is set. The buffer must already be at offset 0, which checkPdf guarantees by rewinding. The
     * document is accepted when it has no access permission object, or when its permissions allow
     * changing content or annotations. Otherwise an IOException is thrown, and innerSign turns it
     * into a CapiException with code 50040. The caller owns both the returned document and the
     * scratch file.
     */
    private PDDocument loadDoc(PadesSignatureOptions option, ScratchFile scratchFile, RandomAccessRead pdfFileBuffer) throws IOException {
        String decryptPassword = null;
        PDFParser parser = null;
        if (option.getOwnerPassword() == null) {
            logger.debug("[initialize] decrypting password is null...");
        } else {
            logger.debug("[initialize] decrypting password is not null...");
            decryptPassword = option.getOwnerPassword();
        }
        // The two nulls are the keystore stream and alias, so only password decryption is used.
        if (decryptPassword != null)
            parser = new PDFParser(pdfFileBuffer, decryptPassword, null, null, scratchFile);
        else
            parser = new PDFParser(pdfFileBuffer, scratchFile);
        parser.parse();
        // Accesso e permessi di scrittura all'oggetto PDDocument
        if ((parser.getPDDocument().getCurrentAccessPermission() == null) || (((parser.getPDDocument().getCurrentAccessPermission() != null)
                && (parser.getPDDocument().getCurrentAccessPermission().canModify() || parser.getPDDocument().getCurrentAccessPermission().canModifyAnnotations())))) {
        } else {
            // Reached only when a permission object exists and forbids both content and annotation
            // changes, which a new signature would need.
            throw new IOException("Cannot decrypt PDF, the password is incorrect");
        }
        return parser.getPDDocument();
    }

    /**
     * Runs the whole signing pipeline, with one or two incremental saves. IOExceptions that carry
     * a CapiException cause rethrow that cause, so its own code is kept; every other checked
     * failure becomes code 50040.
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

            // Temp-file-only mode keeps the copied input on disk rather than on the heap.
            scratchFile = new ScratchFile(MemoryUsageSetting.setupTempFileOnly());

            is = option.getInput().getInputAsNewStream();
            // May be null when the input handler cannot tell its size in advance.
            Long document_size = option.getInput().getTotalSize();

            os = option.getOutput().getAsOutputStream();
            // Copies the whole stream into the scratch file so the parser can seek freely.
            RandomAccessRead pdfFileBuffer = scratchFile.createBuffer(is);

            // The size is needed only for the graphometric byte range built in prepareSignature,
            // so only that case falls back to the buffer length. For example, a 120000-byte input
            // gives the range [0, 120000].
            if (document_size == null && option.getAdditional_dictionary_info() != null && option.getAdditional_dictionary_info() instanceof GraphometricInfo) {
                document_size = pdfFileBuffer.length();
            }

            // checkPdf rewinds the buffer afterwards, so loadDoc parses from the first byte.
            if (!this.checkPdf(pdfFileBuffer)) {
                throw new IOException("Input is not a PDF");
            }

            document = loadDoc(option, scratchFile, pdfFileBuffer);

            // Becomes true only when a PDF/A output intent mentions "Dot Gain"; it is passed on to
            // the appearance.
            boolean grayAppereance = false;

            // Check dei profili PDFA e PADES
            if (option.isPreserve_pdf_a()) {
                // Intents are checked in order. The first one whose info contains "Dot Gain" sets
                // the gray appearance and stops the loop, and those with null info or "sRGB" are
                // skipped. Any other intent throws code 50023. For example, [sRGB, Dot Gain] ends
                // gray, while [Other, Dot Gain] throws before reaching the gray one. A document
                // with no intents passes unchanged.
                List<PDOutputIntent> outputIntents = document.getDocumentCatalog().getOutputIntents();
                for (PDOutputIntent outputIntent : outputIntents) {
                    if ((outputIntent.getInfo() != null) && outputIntent.getInfo().contains("Dot Gain")) {
                        logger.debug("OutputIntent{}", outputIntent.getInfo());
                        grayAppereance = true;
                        break;
                    }
                    if (outputIntent.getInfo() == null) {
                        continue;
                    }
                    if (outputIntent.getInfo().contains("sRGB")) {
                        continue;
                    }
                    throw new CapiException("PDFA OutputIntent not supported.", 50023);
                }
            }


            //ricavo una lista di tutte le eventuali firme vuote dal PDField
            List<PDSignatureField> emptySignatureFields = new LinkedList<>();
            // Without an AcroForm there are no fields to fill and no lock to check, so the list
            // stays empty. Otherwise a certified document that forbids changes is rejected with
            // 50026 before any field is read.
            if (document.getDocumentCatalog().getAcroForm() != null) {

                if (PadesUtils.isBlockedPdf(document)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Document certified and no changes allowed");
                    }
                    throw new CapiException("Document is certified and no changes are allowed.", 50026);
                }

                // Each top-level field is passed to PadesUtils.parseEmptyField, and all fields it
                // returns are collected for prepareSignature to match by name.
                List<PDField> fieldList = document.getDocumentCatalog().getAcroForm().getFields();
                for (PDField field : fieldList) {
                    emptySignatureFields.addAll(PadesUtils.parseEmptyField(field));
                }

            }


            // Only registers the signature; no bytes are signed until saveIncremental calls
            // SignatureInterfaceImpl.sign.
            prepareSignature(document, option, document_size, emptySignatureFields, grayAppereance);


            // True for LT, LTA or an explicit chain request, the cases that need a second revision
            // carrying the DSS.
            boolean cadesBesSign = (option.getSignatureLevel() == SignatureLevel.LT || option.getSignatureLevel() == SignatureLevel.LTA
                    || option.isIncludeCertificateChain());

            //se richiesto anche la marca temporale faccio un saveIncremental quindi aggiungo
            //già il timestamp ed inoltre in questo momento mi devo anche copiare (sicuramente su file)
            //il pdf che si otterrà dopo la firma per poi passarlo ll'oggettore successivo agendo poi in update

            if (cadesBesSign) {
                // salvo su temp in modo da non aggiornare subito il PDDocument
                temp_handler = DataHandlerBuilder.get().setTemp("PDF_UPDATE", ".tmp").buildOutput();
                ((TempFileOutputHandler) temp_handler).setDeleteOnClose(false);
                // The first save writes the signed revision to a temp file whose delete-on-close
                // is turned off, so the file survives closing the handler. It is removed in the
                // finally block instead.
                document.saveIncremental(temp_handler.getAsOutputStream());

                //close del PDDocument precedente
                Util.closeQuietly(scratchFile);
                // The document and its scratch file are closed because the signed bytes now live
                // only in the temp file, which is reopened below.
                Util.closeQuietly(document);

                //se è il caso di marcatura riapro il file del PDF su un nuovo ScratchFile
                tempf = ((TempFileOutputHandler) temp_handler).getFile();
                reopenhandler = DataHandlerBuilder.get().setFile(tempf).buildInput();

                // Mixed mode keeps up to 10000000 bytes in memory and spills the rest to temp
                // files.
                scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000L));

                // The original input stream is closed before the variable is reused, and the
                // finally block closes the reopened one.
                IOUtils.closeQuietly(is);
                is = reopenhandler.getInputAsNewStream();
                pdfFileBuffer = scratchFile.createBuffer(is);
                document = loadDoc(option, scratchFile, pdfFileBuffer);

                //prendo l'indice della nuova firma eseguita per passarla alla successiva updateSignature
                LinkedList<PadesSignatureInformation> signatures = PadesUtils.retriveNotEmptySignatures(document);
                // Takes the last entry returned as the signature just added. With one earlier
                // signature, the list has 2 entries and the path becomes "1".
                String index = "" + (signatures.size() - 1);

                // updateSignature reads its target index only from signaturePath, so it must be
                // set before the call.
                option.setSignaturePath(index);
                //passo all'aggiornamento del pdf con CAdES BES e includeCertificateChain
                updateSignature(reopenhandler, document, option);
                // Reset afterwards so the options no longer point at this index.
                option.setSignaturePath("");
                // Writes the temp file's content plus the DSS revision to the real output.
                document.saveIncremental(os);
            } else {//senza marcatura non occorre fare l'update quindi salvo direttamente sull'out
                // This single save writes the original bytes plus the signed revision, and the CMS
                // is computed during the call.
                document.saveIncremental(os);
            }


            os.flush();
            os.close();
            document.close();

        } catch (IOException ex) {
            // SignatureInterfaceImpl.sign wraps CapiException in IOException because the PDFBox
            // callback may throw only IOException, so unwrapping here restores the original error
            // code.
            if (ex.getCause() != null && ex.getCause() instanceof CapiException) {
                throw (CapiException) ex.getCause();
            }
            throw new CapiException("Pades Generation Exception :" + ex.getMessage(), 50040);
        } catch (URISyntaxException ex) {
            // These checked failures from the key and network layers all map to code 50040, with
            // the original message appended.
            throw new CapiException("Pades Generation Exception :" + ex.getMessage(), 50040);
        } catch (KeyStoreException ex) {
            throw new CapiException("Pades Generation Exception :" + ex.getMessage(), 50040);
        } catch (NoSuchAlgorithmException ex) {
            throw new CapiException("Pades Generation Exception :" + ex.getMessage(), 50040);
        } catch (UnrecoverableKeyException ex) {
            throw new CapiException("Pades Generation Exception :" + ex.getMessage(), 50040);
        } catch (KeyManagementException ex) {
            throw new CapiException("Pades Generation Exception :" + ex.getMessage(), 50040);
        } finally {
            // Runs after both success and failure; the quiet closes make it harmless when the
            // objects were already closed above.
            Util.closeQuietly(scratchFile);
            Util.closeQuietly(document);
            Util.closeQuietly(reopenhandler);
            Util.closeQuietly(temp_handler);
            IOUtils.closeQuietly(is);
            // Closed only here, after the last saveIncremental, because the visual signature it
            // holds is read while saving.
            IOUtils.closeQuietly(sig_options);
            // Needed because delete-on-close was turned off on the temp handler.
            if (tempf != null && tempf.exists()) {
                tempf.delete();
            }
        }
    }

    /**
     * Builds the PDSignature dictionary (filter, subfilter, signer name, reason, location, date,
     * extra dictionaries and an optional DocMDP reference). It fills the first empty field whose
     * name matches, builds the appearance, and registers everything through addSignature. The new
     * SignatureOptions is stored in sig_options and also returned, and innerSign closes it at the
     * end.
     */
    private SignatureOptions prepareSignature(PDDocument document, PadesSignatureOptions options, Long document_size,
                                              List<PDSignatureField> emptySignatureFields, boolean grayAppereance) throws CapiException, IOException {

        //qui occore fare per eliminare se presente l'entry "NeedAppearances" del PDField perchè dà fastidio al VisibleSignature
        LinkedList<PadesSignatureInformation> signatures = PadesUtils.retriveNotEmptySignatures(document);
        // NeedAppearances is removed when the document has no filled signature yet or a visible
        // appearance is requested. It must also exist in an AcroForm. A null signature list counts
        // only through the appearance check.
        if (((signatures != null && signatures.size() == 0) || (options.getApparence() != null))
                && document.getDocumentCatalog().getAcroForm() != null
                && document.getDocumentCatalog().getAcroForm().getNeedAppearances()) {
            document.getDocumentCatalog().getAcroForm().getCOSObject().removeItem(COSName.NEED_APPEARANCES);
        }

        PDSignature signature = new PDSignature();

        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        // The default subfilter is adbe.pkcs7.detached; the PADES profile replaces it below.
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);

        // The signer certificate from the options supplies the name, organization and title used
        // below.
        Certificate x509Cert = retriveCertCapi(options);


        // The dictionary Name keeps the certificate's casing; only the copy used for the
        // appearance text is uppercased.
        String name = x509Cert.getName();
        signature.setName(name);
        if (name != null) {
            name = name.toUpperCase();
        }

        String organization = null;
        // Only the first organization and the first title are used. The organization is
        // uppercased, and a missing attribute leaves the value null.
        String[] organizations = x509Cert.getSubjectDNAttribute("organization");
        if (organizations != null && organizations.length > 0) { // datoOptional
            organization = organizations[0].toUpperCase();
        }

        String title = null;
        String[] titles = x509Cert.getSubjectDNAttribute("title");
        if (titles != null && titles.length > 0) {
            title = titles[0];
        }


        if (options.getReason() != null) {
            signature.setReason(options.getReason());
        }

        if (options.getLocation() != null) {
            signature.setLocation(options.getLocation());
        }

        // Switches to ETSI.CAdES.detached, matching the CAdES signature built in
        // SignatureInterfaceImpl.
        if (options.getProfile() == PdfProfile.PADES) {
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        }
        // Defaults to the current time; an explicit signing time in the options replaces it. The
        // same Calendar is used for the appearance.
        Calendar cal = Calendar.getInstance();
        if (options.getSigningTime() != null) {
            cal.setTime(options.getSigningTime());
        }
        signature.setSignDate(cal);

        // Graphometric data goes under "biometric_data" with a byte range of [0, document_size].
        // innerSign makes document_size non-null for this case by falling back to the buffer
        // length. Binding data goes under "binding_dictionary". Any other dictionary is merged key
        // by key into the signature dictionary, replacing keys set above such as Reason.
        if (options.getAdditional_dictionary_info() != null) {
            if (options.getAdditional_dictionary_info() instanceof GraphometricInfo) {
                // Richiedo un dizionario con entry Grafometriche
                long[] byte_range = new long[2];
                byte_range[0] = 0l;
                byte_range[1] = document_size;
                COSDictionary graph = options.getAdditional_dictionary_info().getDictionary(byte_range);
                signature.getCOSObject().setItem("biometric_data", graph);
            } else if (options.getAdditional_dictionary_info() instanceof AutenticaBinding) {
                signature.getCOSObject().setItem("binding_dictionary", options.getAdditional_dictionary_info().getDictionary());
            } else {
                // Aggiungo le informazioni nel dizionario generale del PDF
                for (COSName cname : options.getAdditional_dictionary_info().getDictionary().keySet()) {
                    COSBase item = options.getAdditional_dictionary_info().getDictionary().getItem(cname);
                    signature.getCOSObject().setItem(cname, item);
                }
            }
        }

        // A certifying signature gets a DocMDP SigRef whose P value comes from the certification
        // level. The dictionaries are marked direct so they are written inside the signature
        // dictionary rather than as separate objects.
        if (options.getAssigned_certification_level() != PadesCertificationLevel.NOT_CERTIFIED) {

            COSDictionary sigRefDic = new COSDictionary();
            sigRefDic.setItem(COSName.getPDFName("Type"), COSName.getPDFName("SigRef"));
            sigRefDic.setItem(COSName.getPDFName("TransformMethod"), COSName.getPDFName("DocMDP"));
            COSDictionary transformParams = new COSDictionary();
            transformParams.setItem(COSName.getPDFName("Type"), COSName.getPDFName("TransformParams"));
            transformParams.setItem(COSName.getPDFName("V"), COSName.getPDFName("1.2"));
            transformParams.setInt("P", options.getAssigned_certification_level().getLiv()); //livello di certificazione
            transformParams.setDirect(true);
            sigRefDic.setItem(COSName.getPDFName("TransformParams"), transformParams);
            sigRefDic.setDirect(true);
            COSArray refArr = new COSArray();
            refArr.add(sigRefDic);
            refArr.setDirect(true);
            signature.getCOSObject().setItem(COSName.getPDFName("Reference"), refArr);

        }

        CapiPDFApparence apparence = options.getApparence();

        // Field names are compared case-insensitively with each empty field's T entry; a missing T
        // compares as "". The first match is filled, and the loop then ends.
        if (options.getFieldName() != null) {

            PDSignatureField emptyPDsig = null;
            for (int i = 0; i < emptySignatureFields.size(); i++) {
                emptyPDsig = emptySignatureFields.get(i);
                COSString currSigName = (COSString) emptyPDsig.getCOSObject().getDictionaryObject(COSName.T);
                String tmp = "";
                if (currSigName != null && currSigName.getString() != null) {
                    tmp = currSigName.getString();
                }

                if (options.getFieldName().equalsIgnoreCase(tmp)) {
                    logger.debug("[addSigner] found emptySignatureFields to fill ");

                    try {
                        // Marks the field so the incremental save writes its changed dictionary.
                        emptyPDsig.getCOSObject().setNeedToBeUpdated(true);
                        if (emptyPDsig.getWidgets().size() > 0) {

                            if (emptyPDsig.getWidgets().get(0).getRectangle() != null) {
                                // A zero-size widget means an invisible signature, so only the
                                // value is set. A sized widget gets V directly and a visible
                                // appearance placed on its rectangle, with a default label "Signed
                                // by NAME" in size 8 when none was given.
                                if (emptyPDsig.getWidgets().get(0).getRectangle().getWidth() == 0 && emptyPDsig.getWidgets().get(0).getRectangle().getHeight() == 0) {
                                    emptyPDsig.setValue(signature);
                                    break;
                                } else {
                                    emptyPDsig.getCOSObject().setItem(COSName.V, signature);
                                    if (apparence == null) {
                                        apparence = new CapiPDFApparence();
                                        apparence.setFontSize(8);
                                        apparence.setVisibleLabel(String.format("Signed by %s", name));
                                    }

                                    // A rectangle from (100,50) to (300,110) gives posX 100, posY
                                    // 110, width 200 and height 60. The page number is stored
                                    // one-based and turned back to zero-based when
                                    // sig_options.setPage is called.
                                    apparence.setPosX(emptyPDsig.getWidgets().get(0).getRectangle().getLowerLeftX());
                                    apparence.setPosY(emptyPDsig.getWidgets().get(0).getRectangle().getUpperRightY());
                                    apparence.setWidth(emptyPDsig.getWidgets().get(0).getRectangle().getWidth());
                                    apparence.setHeight(emptyPDsig.getWidgets().get(0).getRectangle().getHeight());
                                    apparence.setPage(PadesUtils.widgetPageIndex(document, emptyPDsig.getWidgets().get(0)) + 1);
                                    options.setApparence(apparence);
                                    break;
                                }
                            } else {
                                // A widget with no rectangle, or a field with no widgets, is
                                // filled as an invisible signature.
                                emptyPDsig.setValue(signature);
                                break;
                            }
                        } else {
                            emptyPDsig.setValue(signature);
                            break;
                        }

                    } catch (IOException e) {
                        // Prints the stack trace and rethrows, so innerSign still maps the error.
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }

        // Fills every appearance, user-given or built from the field, with certificate data, time,
        // PDF/A and gray flags and the document. It is then stored back on the options.
        if (apparence != null) {
            apparence.setName(name);
            apparence.setOrganization(organization);
            apparence.setTitle(title);
            apparence.setFieldName(options.getFieldName());
            apparence.setPDFASignature(options.isPreserve_pdf_a());
            apparence.setGray(grayAppereance);
            apparence.setSigningTimeCal(cal);
            apparence.setLocation(options.getLocation());
            apparence.setReason(options.getReason());
            apparence.setPdDocument(document);
            options.setApparence(apparence);
        }

        // A failure to build the visual signature is only logged, so the signature is then added
        // without a visible appearance.
        sig_options = new SignatureOptions();
        if (apparence != null) {
            logger.debug("Adding visible Signature ....");
            try {
                sig_options.setVisualSignature(PadesUtils.createVisualSignature(apparence));
                sig_options.setPage(apparence.getPage() - 1);
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        // SignatureInterfaceImpl copies the signing settings from options at this point, so later
        // changes to options do not reach the CMS.
        document.addSignature(signature, new SignatureInterfaceImpl(options), sig_options);
        return sig_options;
    }

    /**
     * Adding a signature to a signed PDF follows exactly the same path as a first signature.
     */
    @Override
    protected void innerAddSign(PadesSignatureOptions option) throws CapiException {
        innerSign(option);
    }

    /**
     * Upgrades a signature that already exists in the input, chosen by the index in signaturePath,
     * which the caller must set. It adds DSS data, marks the catalog with the ADBE extension at
     * BaseVersion 1.7 and ExtensionLevel 5, and saves incrementally. Unlike innerSign, it does not
     * check the header or the PDF/A intents, but it does reject certified documents with 50026.
     */
    @Override
    protected void innerUpdateSign(PadesSignatureOptions option) throws CapiException {
        ScratchFile scratchFile = null;
        PDDocument document = null;
        OutputStream os = null;
        InputStream is = null;
        OutputHandler temp_handler = null;

        try {

            scratchFile = new ScratchFile(MemoryUsageSetting.setupTempFileOnly());

            is = option.getInput().getInputAsNewStream();

            os = option.getOutput().getAsOutputStream();
            RandomAccessRead pdfFileBuffer = scratchFile.createBuffer(is);

            document = loadDoc(option, scratchFile, pdfFileBuffer);

            //ricavo una lista di tutte le eventuali firme vuote dal PDField
            List<PDSignatureField> emptySignatureFields = new LinkedList<PDSignatureField>();
            if (document.getDocumentCatalog().getAcroForm() != null) {

                if (PadesUtils.isBlockedPdf(document)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Document certified and no changes allowed");
                    }
                    throw new CapiException("Document is certified and no changes are allowed.", 50026);
                }

                List<PDField> fieldList = document.getDocumentCatalog().getAcroForm().getFields();
                for (PDField field : fieldList) {
                    emptySignatureFields.addAll(PadesUtils.parseEmptyField(field));
                }

            }

            // The original input handler is passed so verification can read the signed bytes.
            updateSignature(option.getInput(), document, option);
            // update dei metadata di base
            COSDictionary root = (COSDictionary) document.getDocument().getTrailer().getDictionaryObject(COSName.ROOT);
            COSBase existingExtensions = root.getDictionaryObject("Extensions");
            // An existing Extensions dictionary is kept, but its ADBE entry is always replaced.
            COSDictionary extensions = existingExtensions instanceof COSDictionary ? (COSDictionary) existingExtensions : new COSDictionary();
            extensions.setNeedToBeUpdated(true);
            COSDictionary ADBE = new COSDictionary();
            extensions.setItem("ADBE", ADBE);
            root.setItem("Extensions", extensions);
            ADBE.setName("BaseVersion", "1.7");
            ADBE.setInt("ExtensionLevel", 5);
            document.saveIncremental(os);

        } catch (IOException ex) {
            if (ex.getCause() != null && ex.getCause() instanceof CapiException) {
                throw (CapiException) ex.getCause();
            }
            throw new CapiException("Pades Geneartion Exception :" + ex.getMessage(), 50040);
        } finally {
            Util.closeQuietly(scratchFile);
            Util.closeQuietly(document);
            Util.closeQuietly(temp_handler);
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Finds the signature at the index in signaturePath among the non-empty signatures, verifies
     * it against the bytes from ih, and adds DSS data through a resolver. An empty or non-numeric
     * path fails with "Pades Signature index invalid", and every error carries code 50040.
     */
    private void updateSignature(InputHandler ih, PDDocument document, PadesSignatureOptions options) throws CapiException {

        LinkedList<PadesSignatureInformation> signatures = PadesUtils.retriveNotEmptySignatures(document);

        try {
            // For example, "1" with two signatures selects the second one, while "2" fails the
            // size check below.
            int index = Integer.parseInt(options.getSignaturePath());
            if (index >= signatures.size()) {
                throw new CRLException("Pades Signature index invalid", 50040);
            }
            PadesSignatureInformation sign = signatures.get(index);

            // Verifica Firma
            sign.verify(ih);

            // Aggiunta Cert e Crl
            LTResourceResolver resolver = this.getLTResourceResolver(options, options.isIncludeCertificateChain());
            if (resolver == null)
                throw new CRLException("Ubable to upgrade Bes Signature", 50040);


            // LT or LTA needs an existing signature timestamp; only BES may proceed without one.
            if (sign.getSignatureTimeStampToken() == null && options.getSignatureLevel() != SignatureLevel.BES) {
                throw new CapiException("Unable Update to LT LTA signature without mark", 50040);
            }

            // DSS data is added when a timestamp exists or a certificate chain was requested.
            if (sign.getSignatureTimeStampToken() != null || options.isIncludeCertificateChain()) {
                this.addDigitalSecureStore(document, sign, resolver);
                if (SignatureLevel.LTA == options.getSignatureLevel()) {
                }

            }
        } catch (NumberFormatException ex) {
            throw new CapiException("Pades Signature index invalid", 50040, ex);
        } catch (CertificateEncodingException ex) {
            throw new CapiException("Unable To parse Cert", 50040, ex);
        } catch (IOException ex) {
            throw new CapiException("Unable To generate Dss", 50040, ex);
        } catch (java.security.cert.CRLException ex) {
            throw new CapiException("Unable To parse CRL", 50040, ex);
        } catch (ApiGeneralException ex) {
            throw new CapiException("Unable To parse CRL", 50040, ex);
        } catch (CertificateException ex) {
            throw new CapiException("Unable To parse Cert", 50040, ex);
        }

    }


    /**
     * Works only when the signature carries no certificates of its own; otherwise it changes
     * nothing. It gathers the signer chain, the signer certificate, and, when a timestamp exists,
     * the TSA certificate and its chain, skipping duplicates by equals. These go into a new DSS in
     * the catalog or the signature's existing one. Signer OCSP and CRL entries are linked to the
     * signature's VRI; TSA ones and all certificates are added without a VRI.
     */
    private void addDigitalSecureStore(PDDocument document, PadesSignatureInformation sign, LTResourceResolver resolver) throws CapiException,
            CertificateEncodingException, IOException, java.security.cert.CRLException, CertificateException, ApiGeneralException {

        if (sign.getCerts() == null || sign.getCerts().size() == 0) {

            COSDictionary dic = null;

            Certificate certUtente = sign.getSignerCertificate();
            LTResource resolvedResource = resolver.resolve(certUtente.getInternalCert());

            LinkedList<java.security.cert.X509Certificate> lstCertToAdd = resolvedResource.getCerts();
            if (!lstCertToAdd.contains(certUtente.getInternalCert()))
                lstCertToAdd.add(certUtente.getInternalCert());

            LTResource resolvedTsaResource = null;
            if (sign.getSignatureTimeStampToken() != null) {
                // The TSA certificate is taken from the signature timestamp token itself.
                TimeStampToken tsaToken = new TimeStampToken(sign.getSignatureTimeStampToken());
                Certificate tsaCert = new Certificate(tsaToken.getInternalTst().getTSACert());
                // tsa cert
                resolvedTsaResource = resolver.resolve(tsaCert.getInternalCert());
                if (!lstCertToAdd.contains(tsaCert.getInternalCert()))
                    lstCertToAdd.add(tsaCert.getInternalCert());
                for (X509Certificate tsaResCert : resolvedTsaResource.getCerts())
                    if (!lstCertToAdd.contains(tsaResCert))
                        lstCertToAdd.add(tsaResCert);
            }

            PadesDssInfo info = null;
            COSDictionary trailer = document.getDocument().getTrailer();
            if (trailer == null)
                throw new CapiException("no trailer", 50040);
            COSDictionary root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT);
            if (root == null)
                throw new CapiException("no root", 50040);

            // A new DSS dictionary is attached to the catalog. In both branches the catalog is
            // marked so the incremental save writes it.
            if (sign.getPadesDssInfo() == null) {
                dic = new COSDictionary();
                root.setItem("DSS", dic);
                root.setNeedToBeUpdated(true);
                info = new PadesDssInfo(document, dic);
            } else {
                info = sign.getPadesDssInfo();
                root.setNeedToBeUpdated(true);

            }

            for (java.security.cert.X509Certificate cert : lstCertToAdd)
                info.addCertificate(cert, null);
            for (OcspResponse ocsp : resolvedResource.getOcsps())
                info.addOcsp(ocsp, sign.getVri());
            for (CRL crl : resolvedResource.getCrls())
                info.addCrl(crl, sign.getVri());

            if (resolvedTsaResource != null) {
                for (OcspResponse ocsp : resolvedTsaResource.getOcsps())
                    info.addOcsp(ocsp, null);
                for (CRL crl : resolvedTsaResource.getCrls())
                    info.addCrl(crl, null);
            }
        }

    }

    /*
     * Assegna a signature quello che verrà passato a SymplyCapi per la generazione della firma CMS
     */
    private class SignatureInterfaceImpl implements SignatureInterface {
        /**
         * Built once in the constructor; only input and output are set on each sign call.
         */
        CadesSignatureOptions option = new CadesSignatureOptions();

        /**
         * Any level other than BES asks the CAdES generator for level T with the caller's
         * timestamp options, because LT and LTA data is added later as DSS. Chain resources are
         * never resolved here, and the certificate database is copied only when set.
         */
        public SignatureInterfaceImpl(PadesSignatureOptions pdf_option) {
            option.setKeyStore(pdf_option.getKeyStore());
            option.setKeyStorePassword(pdf_option.getKeyStorePassword());
            option.setAlias(pdf_option.getAlias());
            option.setDigestAlgorithm(pdf_option.getDigestAlgorithm());
            option.setDerEncoded(true);
            option.setSignatureMode(SignatureMode.DETACHED);

            if (pdf_option.getSignatureLevel() != SignatureLevel.BES) {
                option.setSignatureLevel(SignatureLevel.T);
                option.setTimeStampOptions(pdf_option.getTimeStampOptions());
            } else {
                option.setSignatureLevel(SignatureLevel.BES);
            }

            //se PADES BES valorizzo il SigningTime perché altrimenti si presta poi alle incongruenze che evidenzia Adobe alla verifica
            if (pdf_option.getProfile() == PdfProfile.BASIC) {
                option.setIncludeSigningTime(true);
            } else {
                option.setIncludeSigningTime(false);
            }
            option.setIncludeCertificateChain(pdf_option.isIncludeCertificateChain());
            option.setResolveCertificateChainResources(false);

            if (pdf_option.getCertdb() != null) {
                option.setCertdb(pdf_option.getCertdb());
            }
        }

        /**
         * PDFBox passes the byte-range content of the PDF; the detached DER CMS is built in memory
         * and returned for the Contents entry. Every generator failure is rethrown as IOException
         * with its cause kept.
         */
        public byte[] sign(InputStream content) throws IOException {
            ByteArrayOutputStream os = null;
            OutputHandler doc = null;
            try {
                os = new ByteArrayOutputStream();
                doc = DataHandlerBuilder.get().setOutputStream(os).buildOutput();
                option.setInput(DataHandlerBuilder.get().setInputStream(content).buildInput());
                option.setOutput(doc);
                CadesSignatureGenerator gen = new CadesSignatureGenerator();
                gen.sign(option);
            } catch (CapiException ex) {
                logger.debug("Unable save envelope! Got an exception", ex);
                throw new IOException("Unable save envelope! Got an exception", ex);
            } catch (FileNotFoundException ex) {
                logger.debug("Unable save envelope! Got an exception", ex);
                throw new IOException("Unable save envelope! Got an exception", ex);
            } catch (MalformedURLException ex) {
                logger.debug("Unable save envelope! Got an exception", ex);
                throw new IOException("Unable save envelope! Got an exception", ex);
            } catch (KeyStoreException ex) {
                logger.debug("Unable save envelope! Got an exception", ex);
                throw new IOException("Unable save envelope! Got an exception", ex);
            } catch (NoSuchAlgorithmException ex) {
                logger.debug("Unable save envelope! Got an exception", ex);
                throw new IOException("Unable save envelope! Got an exception", ex);
            } catch (UnrecoverableKeyException ex) {
                logger.debug("Unable save envelope! Got an exception", ex);
                throw new IOException("Unable save envelope! Got an exception", ex);
            } catch (KeyManagementException ex) {
                logger.debug("Unable save envelope! Got an exception", ex);
                throw new IOException("Unable save envelope! Got an exception", ex);
            } catch (URISyntaxException ex) {
                logger.debug("Unable save envelope! Got an exception", ex);
                throw new IOException("Unable save envelope! Got an exception", ex);
            } finally {
                // The output handler is closed before the buffered bytes are returned.
                Util.closeQuietly(doc);
            }

            return os.toByteArray();

        }
    }

    /**
     * Accepts input whose first five bytes are "%PDF-" or "%FDF-". An empty input returns false,
     * and a three-byte input such as "%PD" fails the prefix check. The buffer is rewound to 0 in
     * every case, so the parser starts at the beginning.
     */
    private boolean checkPdf(RandomAccessRead rar) throws IOException {
        boolean bRet = false;
        byte[] data = new byte[5];// Caso file PDF integro
        int nRead;
        if ((nRead = rar.read(data, 0, data.length)) != -1) {
            String str = new String(data);
            bRet = str.startsWith("%FDF-") || str.startsWith("%PDF-");
        }

        rar.seek(0);
        return bRet;
    }


}

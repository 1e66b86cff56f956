/*
 * Builds an ASiC ZIP container holding the input data plus META-INF signature material, made with
 * CAdES, XAdES or an RFC 3161 timestamp. specificValidateOptions stores the container options, and
 * every later step reads them. specificPreProcessEntries opens the ZIP and writes the stored
 * mimetype entry. Each specificPackEntry call then adds one data entry and records either its
 * detached signature (ASiC-S) or its digest (ASiC-E) in a map. specificPostProcessEntries writes
 * the single signature file, or a manifest plus one signature or token over it, and then closes
 * the archive. The ZIP stream, the options and the map are instance state shared by these steps,
 * so the steps must run in that order on one instance.
 */
package it.sellatec.ellips.capi.asic.generator;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.ASiCConst.ASIC_FORMAT;
import it.sellatec.ellips.capi.asic.ASiCConst.ASIC_SIGNATURE_TYPE;
import it.sellatec.ellips.capi.asic.utils.ASiCCommonUtils;
import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.cms.CadesSignatureGenerator;
import it.sellatec.ellips.capi.cms.CadesSignatureOptions;
import it.sellatec.ellips.capi.container.ContainerGenerator;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.SignatureOptions;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.util.ClonerInputStream;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.ellips.capi.xades.XadesSignatureGenerator;
import it.sellatec.ellips.capi.xades.XadesSignatureOptions;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.xml.sax.SAXException;

/**
 * ASiC container generator implementation.
 *
 */
public class ASiCGenerator extends ContainerGenerator<ASiCGeneratorOptions, SignatureOptions> {

    /**
     * Record stored as the value in metaInfSignatures for one data entry. It holds the ZIP name of
     * the entry, its digest and the entry's digest algorithm, plus the index and signature name
     * that createASiCManifestforCurrentIteration reads.
     */
    private class MetaInfSignatureInfo {

        private int index;

        private String dataFilename;

        private String signatureFilename;

        /**
         * Set by the ASiC-S timestamp path from the token's hashed message and by the ASiC-E path
         * from DigestUtils. It stays null for ASiC-S CAdES and XAdES.
         */
        private byte[] digestValue;

        private DigestAlgorithm digestMethod;

    }

    /**
     * Pairs an input's name, wrapped in a File, with a fresh stream of its content. The File
     * supplies the ZIP entry name, and the file itself is touched only by the deletion in
     * cleanupAfterIteration.
     */
    private class IterInputFileInfo {

        final private File outFile;

        final private InputStream inStream;

        private IterInputFileInfo(final File outFile, final InputStream inStream) {
            this.outFile = outFile;
            this.inStream = inStream;
        }

    }

    private static final Logger LOGGER = Trace.getLogger(ASiCGenerator.class.getName());

    /**
     * Inputs of the signing entry being packed. prepareCurrentIteration rebuilds it on each
     * specificPackEntry call, so it holds exactly one element per call.
     */
    private List<IterInputFileInfo> iterInputFileList;

    /**
     * Together with iterBaseDir, this selects how getZipEntryName names entries and whether
     * cleanupAfterIteration deletes inputs. prepareCurrentIteration resets both when a new
     * iteration starts.
     */
    private boolean iterIsDir;

    private File iterBaseDir;

    /**
     * Maps the signature bytes produced for each data entry to that entry's record. HashMap
     * compares byte[] keys by identity, so each put adds a new entry even when two signatures have
     * equal bytes, and iteration order has no tie to packing order.
     */
    private Map<byte[], MetaInfSignatureInfo> metaInfSignatures;

    /**
     * Opened and given the mimetype entry by specificPreProcessEntries, filled with data entries
     * by specificPackEntry, and given the META-INF entries and closed by
     * specificPostProcessEntries.
     */
    private ZipOutputStream zos;

    /**
     * Assigned only by specificValidateOptions once its checks pass. specificValidateEntryOptions
     * and every packing step dereference it, so they throw NullPointerException if validation has
     * not run first.
     */
    private ASiCGeneratorOptions options;

    /**
     * Fixed META-INF name for a single signature file, chosen by signature type; any type not
     * listed yields null. It serves ASiC-S and also the signature placed beside the ASiC-E
     * manifest.
     */
    private String getSimpleSignatureFilename() {
        switch (this.options.getAsicOpts().getSignatureType()) {
            case CADES:
                return "META-INF/signature.p7s";
            case XADES:
                return "META-INF/signatures.xml";
            case TIMESTAMP:
                return "META-INF/timestamp.tst";
        }
        return null;
    }

    /**
     * Numbered variant of the names above. The "#" pattern stops MessageFormat from adding
     * grouping separators, so index 1200 gives "META-INF/signature1200.p7s" rather than
     * "signature1,200.p7s".
     */
    private String getExtendedSignatureFilename(final int index) {
        switch (this.options.getAsicOpts().getSignatureType()) {
            case CADES:
                return MessageFormat.format("META-INF/signature{0,number,#}.p7s", index);
            case XADES:
                return MessageFormat.format("META-INF/signatures{0,number,#}.xml", index);
            case TIMESTAMP:
                return MessageFormat.format("META-INF/timestamp{0,number,#}.tst", index);
        }
        return null;
    }

    /**
     * Wraps the input's name in a File only to take its last path component later; building a File
     * does not touch the disk. A new stream is opened on the input content. With isEntryPoint
     * true, the list and directory state are reset first, so the list holds only this input; false
     * would append to the current list.
     */
    private void prepareCurrentIteration(final SignatureOptions signEntry, boolean isEntryPoint) throws IOException {
        final File inputFile = new File(signEntry.getInput().getName());
        if (isEntryPoint) {
           this.iterInputFileList = new ArrayList<>();
            this.iterIsDir = false;
            this.iterBaseDir = null;
        }
        this.iterInputFileList.add(new IterInputFileInfo(inputFile, signEntry.getInput().getInputAsNewStream()));
    }

    /**
     * Every packing call comes through here, so each signing entry starts a fresh iteration.
     */
    private void prepareCurrentIteration(final SignatureOptions signEntry) throws IOException {
        this.prepareCurrentIteration(signEntry, true);
    }

    /**
     * Deletes input files only for ASiC-S iterations that came from a directory. File.delete
     * signals failure by returning false, and that result is not checked.
     */
    private void cleanupAfterIteration() {
        if (this.options.getAsicOpts().getFormat() == ASIC_FORMAT.SIMPLE && this.iterIsDir) {
            for (IterInputFileInfo iifi : this.iterInputFileList) {
               iifi.outFile.delete();
            }
        }
    }

    /**
     * A single input keeps only its file name, so "/data/in/report.pdf" becomes "report.pdf".
     * Directory iterations are named differently: ASiC-S uses one fixed ZIP name (the constant,
     * with ".zip" appended when it lacks that suffix), and ASiC-E uses each file's path relative
     * to iterBaseDir.
     */
    private String getZipEntryName(final File currentFile) {
        String zipFilename = null;
        if (!this.iterIsDir) {
            zipFilename = currentFile.getName();
        } else {
            switch (this.options.getAsicOpts().getFormat()) {
                case SIMPLE:
                    zipFilename = ASiCConst.ASIC_S_ZIPPED_DIR_FILENAME.endsWith(".zip") ? ASiCConst.ASIC_S_ZIPPED_DIR_FILENAME
                            : ASiCConst.ASIC_S_ZIPPED_DIR_FILENAME + ".zip";
                    break;
                case EXTENDED:
                    final String baseAbsolutePath = this.iterBaseDir.getAbsolutePath();
                    final String currentFilePath = currentFile.getAbsolutePath();
                    final String zipPath = Util.getRelativePath(currentFilePath, baseAbsolutePath, File.pathSeparator);
                    // ZIP entry names use "/" between path segments, so a Windows relative path
                    // "sub\a.txt" becomes "sub/a.txt".
                    zipFilename = zipPath.toString().replace(File.separator, "/");
                    break;
            }
        }

        return zipFilename;
    }

    /**
     * Writes one ASiCManifest{index}.xml entry holding a single signature reference and a single
     * data object reference with its digest in Base64. XAdES signatures get no manifest from this
     * method.
     */
    private void createASiCManifestforCurrentIteration(final MetaInfSignatureInfo info) throws IOException, XMLStreamException {
        if (this.options.getAsicOpts().getSignatureType() == ASIC_SIGNATURE_TYPE.XADES) {
            return;
        }
        final String manifestFilename = MessageFormat.format("META-INF/ASiCManifest{0,number,#}.xml", info.index);
        ZipEntry ze = new ZipEntry(manifestFilename);
        this.zos.putNextEntry(ze);
        // The StAX writer targets zos directly, so the manifest XML becomes the content of the
        // entry opened just above.
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLStreamWriter xsw = xof.createXMLStreamWriter(this.zos, "UTF-8");
        ASiCXMLUtils.startManifest(xsw);
        ASiCXMLUtils.completeSigRef(xsw, info.signatureFilename, this.options.getAsicOpts().getSignatureType());
        ASiCXMLUtils.completeDataObjRef(xsw, info.dataFilename, info.digestMethod, DigestUtils.toBase64(info.digestValue));
        ASiCXMLUtils.endManifest(xsw);
        xsw.flush();
        // Closing a StAX writer does not close its underlying stream, so zos remains open for the
        // entries that follow.
        xsw.close();
    }

    @Override
    protected void specificValidateOptions(final ASiCGeneratorOptions opts) throws CapiException {
        if (opts.getAsicOpts().getFormat() == null) {
            throw new CapiException("ASiC options: desired ASiC format is null.", 1001);
        }
        if (opts.getAsicOpts().getSignatureType() == null) {
            throw new CapiException("ASiC options: desired signature type is null.", 1001);
        }
        // ASiC-S carries one data object. Because the check is "not equal to one", zero entries
        // are rejected here as well as two or more.
        if (opts.getAsicOpts().getFormat() == ASIC_FORMAT.SIMPLE && opts.getSignEntriesOptions().size() != 1) {
            throw new CapiException("ASiC options: ASiC-S format detected, but more than one signing entry is specified.", 1002);
        }
        // Stored only after all checks pass, so a rejected configuration never becomes the options
        // read by the packing steps.
        this.options = opts;
    }

    /**
     * Normalizes and checks one signing entry against the container options stored by
     * specificValidateOptions. A null mode becomes DETACHED, and any other mode is rejected with
     * 1002. The CAdES and XAdES types need a key alias (1001), while the timestamp type needs
     * timestamp options with a TSA client instead (1002).
     */
    protected void specificValidateEntryOptions(final SignatureOptions entryOpts) throws CapiException {
        if (entryOpts.getSignatureMode() == null) {
            entryOpts.setSignatureMode(SignatureMode.DETACHED);
        }
        if (entryOpts.getSignatureMode() != SignatureMode.DETACHED) {
            throw new CapiException("ASiC options: signing entry signature mode is not detached! In ASiC, only detached is supported. If you want you can pass null as signature mode and the container generator will handle the rest for you.",
                    1002);
        }
        if (this.options.getAsicOpts().getSignatureType() != ASIC_SIGNATURE_TYPE.TIMESTAMP) {
            if (entryOpts.getAlias() == null) {
                throw new CapiException("ASiC options: signing entry alias is null.", 1001);
            }
            if (entryOpts.getSignatureMode() == null) {
                entryOpts.setSignatureMode(SignatureMode.DETACHED);
            }
        }
        if (this.options.getAsicOpts().getSignatureType() == ASIC_SIGNATURE_TYPE.TIMESTAMP) {
            if (entryOpts.getTimeStampOptions() == null) {
                throw new CapiException("ASiC options: signature type is timestamp, but no timestamp options are specified.", 1002);
            }
            if (entryOpts.getTimeStampOptions().getTSAClient() == null) {
                throw new CapiException("ASiC options: signature type is timestamp, but no timestamp client is specified.", 1002);
            }
        }
    }

    @Override
    protected void specificPreProcessEntries(final ASiCGeneratorOptions opts) throws CapiException {
        try {
            final OutputHandler outDoc = this.options.getOutDoc();
            this.zos = new ZipOutputStream(outDoc.getAsOutputStream());
            // This sets the ZIP archive comment, which is separate from the mimetype entry written
            // next.
            this.zos.setComment("mimetype=" + (this.options.getAsicOpts().getFormat() == ASIC_FORMAT.SIMPLE ? "application/vnd.etsi.asic-s+zip" : "application/vnd.etsi.asic-e+zip"));
            byte[] mimeBytes = ASiCCommonUtils.getMimeTypeForFormat(opts.getAsicOpts().getFormat()).getBytes();
            CRC32 crc32 = new CRC32();
            crc32.update(mimeBytes);
            // For STORED entries, ZipOutputStream needs the size, compressed size and CRC-32 set
            // before putNextEntry and throws ZipException otherwise. Both sizes equal the byte
            // count, since stored data is not compressed.
            this.zos.setMethod(ZipOutputStream.STORED); // MUST be uncompressed
            ZipEntry ze = new ZipEntry("mimetype");
            ze.setSize(mimeBytes.length);
            ze.setCompressedSize(mimeBytes.length);
            ze.setCrc(crc32.getValue());
            this.zos.putNextEntry(ze);
            this.zos.write(mimeBytes);
            // The new method applies only to entries opened afterwards, so mimetype stays
            // uncompressed while data and META-INF entries are deflated.
            this.zos.setMethod(ZipOutputStream.DEFLATED); // from now on all remaining files are compressed
            this.metaInfSignatures = new HashMap<>();
        } catch (IOException ex) {
            // zos is null-checked because the failure may occur before it is assigned, for example
            // while obtaining the output stream.
            if (this.zos != null) {
                try {
                    this.zos.close();
                } catch (IOException e) {
                    LOGGER.error("Unable to close ZIP output stream.", e);
                }
            }
            throw new CapiException("IOException occurred: ", 1003, ex);
        }
    }

    /**
     * Adds one data entry and records what the META-INF part needs for it. The code never writes
     * the opened data entry directly; its bytes come only through the stream that wraps the input
     * together with zos, and that stream is handed to the signer, the TSA client or the digest
     * calculation. ASiC-S produces the signature or token now. ASiC-E records only a digest,
     * because signing happens later over the manifest.
     */
    protected void specificPackEntry(final SignatureOptions entryOpts) throws CapiException {
        try {
            this.prepareCurrentIteration(entryOpts);
            for (IterInputFileInfo iifi : this.iterInputFileList) {
                final File currentFile = iifi.outFile;
                final String zipFilename = this.getZipEntryName(currentFile);
                ZipEntry ze = new ZipEntry(zipFilename);
                this.zos.putNextEntry(ze);
                // Collects the signature or token in memory. Its bytes become the map key and are
                // written under META-INF by specificPostProcessEntries.
                ByteArrayOutputStream metaInfOutputStream = new ByteArrayOutputStream();
                ClonerInputStream inputStream = new ClonerInputStream(new BufferedInputStream(iifi.inStream), this.zos);
                // Only the timestamp path and the ASiC-E path fill this value; the ASiC-S CAdES
                // and XAdES paths leave it null.
                byte[] messageDigest = null;
                try {
                    if (this.options.getAsicOpts().getFormat().equals(ASIC_FORMAT.SIMPLE)) {
                        switch (this.options.getAsicOpts().getSignatureType()) {
                            // Builds a detached, DER-encoded CAdES signature over the data read
                            // from the cloner stream, using the entry's key settings. Timestamp
                            // options and the certificate store are passed on only for levels
                            // other than BES.
                            case CADES:
                                final InputHandler doc = DataHandlerBuilder.get()
                                        .setInputStream(inputStream)
                                        .buildInput();                                
                                final CadesSignatureGenerator cades_gen = new CadesSignatureGenerator();
                                final CadesSignatureOptions cades_options = new CadesSignatureOptions();
                                cades_options.setKeyStore(entryOpts.getKeyStore());
                                cades_options.setKeyStorePassword(entryOpts.getKeyStorePassword());
                                cades_options.setAlias(entryOpts.getAlias());
                                cades_options.setSignatureMode(SignatureMode.DETACHED);
                                cades_options.setSignatureLevel(entryOpts.getSignatureLevel());
                                if (entryOpts.getSignatureLevel() != SignatureLevel.BES) {
                                    cades_options.setTimeStampOptions(entryOpts.getTimeStampOptions());
                                    cades_options.setCertdb(entryOpts.getCertdb());
                                }
                                cades_options.setInput(doc);
                                cades_options.setOutput(DataHandlerBuilder.get()
                                        .setOutputStream(metaInfOutputStream)
                                        .buildOutput());
                                cades_options.setDerEncoded(true);
                                cades_options.setDigestAlgorithm(entryOpts.getDigestAlgorithm());
                                cades_gen.sign(cades_options);
                                break;
                            // Same set-up as CAdES but for XAdES, without a DER flag; the raw
                            // result is then post-processed by ASiCXMLUtils.
                            case XADES:
                                final InputHandler doc1 = DataHandlerBuilder.get()
                                        .setInputStream(inputStream)
                                        .buildInput();
                                final XadesSignatureGenerator xades_gen = new XadesSignatureGenerator();
                                final XadesSignatureOptions xades_options = new XadesSignatureOptions();
                                xades_options.setKeyStore(entryOpts.getKeyStore());
                                xades_options.setKeyStorePassword(entryOpts.getKeyStorePassword());
                                xades_options.setAlias(entryOpts.getAlias());
                                xades_options.setSignatureMode(SignatureMode.DETACHED);
                                xades_options.setSignatureLevel(entryOpts.getSignatureLevel());
                                if (entryOpts.getSignatureLevel() != SignatureLevel.BES) {
                                    xades_options.setTimeStampOptions(entryOpts.getTimeStampOptions());
                                    xades_options.setCertdb(entryOpts.getCertdb());
                                }
                                xades_options.setInput(doc1);
                                xades_options.setOutput(DataHandlerBuilder.get()
                                        .setOutputStream(metaInfOutputStream)
                                        .buildOutput());                                
                                xades_options.setDigestAlgorithm(entryOpts.getDigestAlgorithm());
                                xades_gen.sign(xades_options);
                                // The signed output is replaced by the augmented stream returned
                                // here, so the flush, close and toByteArray below act on that new
                                // stream.
                                metaInfOutputStream = ASiCXMLUtils.augmentXadesSignature(metaInfOutputStream);
                                break;
                            case TIMESTAMP:
                                // The TSA client reads the cloner stream, so stamping is the step
                                // that pulls the data through. The token's hashed message is then
                                // kept as this entry's digest.
                                byte[] ts = entryOpts.getTimeStampOptions().getTSAClient().stamp(inputStream, entryOpts.getTimeStampOptions());
                                TimeStampToken tsk = new TimeStampToken(ts);
                                metaInfOutputStream.write(tsk.toByteArray(false, true));
                                messageDigest = tsk.getHashedMessage();
                                break;
                            default:
                                throw new UnsupportedOperationException("Invalid signature type has been specified.");
                        }
                    } else if (this.options.getAsicOpts().getFormat().equals(ASIC_FORMAT.EXTENDED)) {
                        switch (this.options.getAsicOpts().getSignatureType()) {
                            case CADES:
                            // ASiC-E records only a digest here; one signature or token is made
                            // over the manifest later. XAdES falls to the default branch, and that
                            // unchecked exception is not caught below.
                            case TIMESTAMP:
                                InputHandler doc = DataHandlerBuilder.get()
                                        .setInputStream(inputStream)
                                        .buildInput();
                                // taken with the entry's digest algorithm, the one the manifest
                                // declares (SHA-256 by default: 32 bytes, 44 Base64 characters)
                                messageDigest = DigestUtils.calculate(entryOpts.getDigestAlgorithm(), doc.getInputAsNewStream());
                                break;
                            default:
                                throw new UnsupportedOperationException("Invalid signature type has been specified.");
                        }
                    }
                    metaInfOutputStream.flush();
                } catch (CapiException ex) {
                    throw ex;
                } catch (XMLStreamException ex) {
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (ParserConfigurationException ex) {
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (SAXException ex) {
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (TransformerException ex) {
                    throw new CapiException("Inner exception: ", 1003, ex);
                } catch (FileNotFoundException | MalformedURLException | KeyStoreException | NoSuchAlgorithmException
                        | UnrecoverableKeyException | KeyManagementException | URISyntaxException ex) {
                    LOGGER.error(ex.getMessage(), ex);
                    throw new CapiException("Inner exception: ", 1003, ex);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        LOGGER.error("Unable to close input cloner stream.", ex);
                    }
                    try {
                        metaInfOutputStream.close();
                    } catch (IOException ex) {
                        LOGGER.error("Unable to close META-INF output stream.", ex);
                    }
                }
                MetaInfSignatureInfo info = new MetaInfSignatureInfo();
                info.dataFilename = zipFilename;
                info.digestValue = messageDigest;
                info.digestMethod = entryOpts.getDigestAlgorithm();
                // The key is a fresh array from toByteArray, so this put always adds a new record
                // rather than replacing an earlier one.
                this.metaInfSignatures.put(metaInfOutputStream.toByteArray(), info);
                // Runs once per input file, after that file's record is stored.
                this.cleanupAfterIteration();
            }
        } catch (IOException ex) {
            throw new CapiException("IOException occurred.", 1003, ex);
        }
    }

    @Override
    protected void specificPostProcessEntries(final ASiCGeneratorOptions opts) throws CapiException {
        try {
            int i = 0;
            if (this.options.getAsicOpts().getFormat().equals(ASIC_FORMAT.SIMPLE)) {
                // Every record is written under the same fixed name. ZipOutputStream throws
                // ZipException on a duplicate entry name, and the outer catch turns that into
                // CapiException 1003.
                for (Map.Entry<byte[], MetaInfSignatureInfo> metaInfEntry : this.metaInfSignatures.entrySet()) {
                    ++i;
                    final byte[] signBlock = metaInfEntry.getKey();
                    final MetaInfSignatureInfo info = metaInfEntry.getValue();
                    final String signatureFilename = this.getSimpleSignatureFilename();
                    final ZipEntry ze = new ZipEntry(signatureFilename);
                    this.zos.putNextEntry(ze);
                    final InputStream metaInfInputStream = new ByteArrayInputStream(signBlock);
                    try {
                        int data;
                        // read() returns 0 to 255 per byte and -1 at the end, and write(int) keeps
                        // only the low eight bits, so the cast does not change the output.
                        while ((data = metaInfInputStream.read()) >= 0) {
                            this.zos.write((byte) data);
                        }
                    } catch (IOException ex) {
                        throw ex;
                    } finally {
                        try {
                            metaInfInputStream.close();
                        } catch (IOException ex) {
                            LOGGER.error("Unable to close META-INF input stream.", ex);
                        }
                    }
                    if (opts.getAsicOpts().getFormat() == ASIC_FORMAT.SIMPLE) {
                        continue;
                    }
                    info.signatureFilename = signatureFilename;
                    info.index = i;
                }
            } else if (this.options.getAsicOpts().getFormat().equals(ASIC_FORMAT.EXTENDED)) {
                // Receives the signature or token computed over the manifest.
                final ByteArrayOutputStream metaInfOutputStream = new ByteArrayOutputStream();
                final String signatureFilename = this.getSimpleSignatureFilename();
                // With argument 1 the pattern yields "META-INF/ASiCManifest1.xml", the single
                // manifest of the container.
                final String manifestFilename = MessageFormat.format("META-INF/ASiCManifest{0,number,#}.xml", 1);
                ZipEntry ze = new ZipEntry(manifestFilename);
                zos.putNextEntry(ze);
                // The manifest is built in memory, not in zos, because its bytes must both fill
                // the entry opened above and be the input that gets signed or stamped.
                final CacheOutputStream cos = new CacheOutputStream();
                final XMLOutputFactory xof = XMLOutputFactory.newInstance();
                final XMLStreamWriter xsw = xof.createXMLStreamWriter(cos, "UTF-8");
                ASiCXMLUtils.startManifest(xsw);
                ASiCXMLUtils.completeSigRef(xsw, signatureFilename, this.options.getAsicOpts().getSignatureType());
                // Adds one data object reference per record, each with its digest in Base64, after
                // the single signature reference written above.
                for (Map.Entry<byte[], MetaInfSignatureInfo> metaInfEntry : this.metaInfSignatures.entrySet()) {
                    ++i;
                    final MetaInfSignatureInfo info = metaInfEntry.getValue();
                    ASiCXMLUtils.completeDataObjRef(xsw, info.dataFilename, info.digestMethod, DigestUtils.toBase64(info.digestValue));
                }
                ASiCXMLUtils.endManifest(xsw);
                xsw.flush();
                xsw.close();                
                // Reading this stream feeds the signer or TSA client and also supplies the
                // manifest entry's content, since nothing else writes to that entry.
                final ClonerInputStream inputStream = new ClonerInputStream(new BufferedInputStream(cos.getCache()), this.zos);
                // The key, alias, level and digest algorithm of the first signing entry alone are
                // used for the manifest signature.
                final SignatureOptions entryOpts = this.options.getSignEntriesOptions().get(0);
                switch (this.options.getAsicOpts().getSignatureType()) {
                    case CADES:
                        final InputHandler doc = DataHandlerBuilder.get()
                                .setInputStream(inputStream)
                                .buildInput();
                        final CadesSignatureGenerator cades_gen = new CadesSignatureGenerator();
                        final CadesSignatureOptions cades_options = new CadesSignatureOptions();
                        cades_options.setKeyStore(entryOpts.getKeyStore());
                        cades_options.setKeyStorePassword(entryOpts.getKeyStorePassword());
                        cades_options.setAlias(entryOpts.getAlias());
                        cades_options.setSignatureMode(SignatureMode.DETACHED);
                        cades_options.setSignatureLevel(entryOpts.getSignatureLevel());
                        if (entryOpts.getSignatureLevel() != SignatureLevel.BES) {
                            cades_options.setTimeStampOptions(entryOpts.getTimeStampOptions());
                            cades_options.setCertdb(entryOpts.getCertdb());
                        }
                        cades_options.setInput(doc);
                        cades_options.setOutput(DataHandlerBuilder.get()
                                .setOutputStream(metaInfOutputStream)
                                .buildOutput());
                        cades_options.setDerEncoded(true);
                        cades_options.setDigestAlgorithm(entryOpts.getDigestAlgorithm());
                        cades_gen.sign(cades_options);
                        break;
                    case TIMESTAMP:
                        // Stamps the manifest bytes; unlike per-entry stamping, the token's hashed
                        // message is not kept.
                        byte[] ts = entryOpts.getTimeStampOptions().getTSAClient().stamp(inputStream, entryOpts.getTimeStampOptions());
                        TimeStampToken tsk = new TimeStampToken(ts);
                        metaInfOutputStream.write(tsk.toByteArray(false, true));
                        break;
                }
                // The signature entry follows the manifest, so the archive order is mimetype, the
                // data entries, the manifest, then the signature.
                ze = new ZipEntry(signatureFilename);
                this.zos.putNextEntry(ze);
                metaInfOutputStream.flush();
                final InputStream metaInfInputStream = new ByteArrayInputStream(metaInfOutputStream.toByteArray());
                try {
                    int data;
                    while ((data = metaInfInputStream.read()) >= 0) {
                        this.zos.write((byte) data);
                    }
                } catch (IOException ex) {
                    throw ex;
                } finally {
                    try {
                        metaInfInputStream.close();
                    } catch (IOException ex) {
                        LOGGER.error("Unable to close META-INF input stream.", ex);
                    }
                }
                inputStream.close();
            }
        } catch (IOException ex) {
            // Each checked failure is logged at SEVERE through java.util.logging and rethrown as
            // CapiException 1003 with a message naming its type.
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("IOException occurred.", 1003, ex);
        } catch (XMLStreamException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("XMLStreamException occurred: ", 1003, ex);
        } catch (KeyStoreException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("KeyStoreException occurred: ", 1003, ex);
        } catch (NoSuchAlgorithmException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("NoSuchAlgorithmException occurred: ", 1003, ex);
        } catch (UnrecoverableKeyException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("UnrecoverableKeyException occurred: ", 1003, ex);
        } catch (KeyManagementException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("KeyManagementException occurred: ", 1003, ex);
        } catch (URISyntaxException ex) {
            java.util.logging.Logger.getLogger(ASiCGenerator.class.getName()).log(Level.SEVERE, null, ex);
            throw new CapiException("URISyntaxException occurred: ", 1003, ex);
        } finally {
            try {
                this.zos.close();
            } catch (IOException ex) {
                LOGGER.error("Unable to close ZIP output stream.", ex);
            }
        }
    }

}

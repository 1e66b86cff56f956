/*
 * Adds a PAdES document timestamp to a PDF as an incremental update. validateOptions checks the
 * options first. doGenerate then buffers the input, checks its header with checkPdf, parses it
 * through loadDoc and rejects certified documents that forbid changes. prepareDts registers an
 * ETSI.RFC3161 signature that SignatureInterfaceImpl fills, and the TSA call only happens while
 * saveIncremental writes. TSA failures come back wrapped in an IOException, which doGenerate
 * unwraps. The sig_options field links prepareDts to the cleanup in doGenerate and is overwritten
 * on every run.
 */
package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.signature.BaseGenerator;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.slf4j.Logger;

public class PadesDtsGenerator extends BaseGenerator<PadesDtsTimeStampOptions>
{
    private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Created by prepareDts and closed in the finally block of doGenerate only after
     * saveIncremental has finished writing.
     */
    SignatureOptions sig_options;

    public PadesDtsGenerator()
    {
        super();
    }

    @Override
    public void validateOptions(PadesDtsTimeStampOptions opts)
            throws CapiException
    {
        // The checks run in this order and all use code 1001, so only the first missing item is
        // reported; the owner password is optional.
        if (opts == null)
        {
            throw new CapiException("Invalid Signature Options", 1001);
        }

        if (opts.getInput() == null)
        {
            throw new CapiException("Invalid Input NULL", 1001);
        }

        if (opts.getOutput() == null)
        {
            throw new CapiException("Invalid Output NULL", 1001);
        }
        if (opts.getTSAClient() == null)
        {
            throw new CapiException("Invalid TSA Client", 1001);
        }

    }

    protected void doGenerate()
            throws CapiException
    {
        ScratchFile SCRATCH_FILE_TEMP = null;
        PDDocument document = null;
        OutputStream os = null;
        InputStream is = null;
        InputHandler reopenhandler = null;
        OutputHandler temp_handler = null;
        File tempf = null;
        try
        {

            // Keeps up to 10,000,000 bytes in memory and spills the rest to temporary files; it
            // backs both the input buffer and the parser.
            SCRATCH_FILE_TEMP = new ScratchFile(MemoryUsageSetting.setupMixed(10000000));

            is = options.getInput().getInputAsNewStream();
            Long document_size = options.getInput().getTotalSize();
            os = options.getOutput().getAsOutputStream();

            RandomAccessRead pdfFileBuffer = null;

            pdfFileBuffer = SCRATCH_FILE_TEMP.createBuffer(is);

            // A non-PDF input becomes an IOException here, so it leaves through the generic
            // IOException handler below as code 50040.
            if (!checkPdf(pdfFileBuffer))
                throw new IOException("Il file che stato sottoposto alla firma non \u00e8 di tipo PDF");
            document = loadDoc(options, SCRATCH_FILE_TEMP, pdfFileBuffer);
            List<PDSignatureField> emptySignatureFields = new LinkedList<PDSignatureField>();
            // Forms are inspected only when an AcroForm exists, and a certified document that
            // forbids changes is rejected with 50026 before any field is read.
            if (document.getDocumentCatalog().getAcroForm() != null)
            {
                if (PadesUtils.isBlockedPdf(document))
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Document certified and no changes allowed");
                    throw new CapiException("Document is certified and no changes are allowed.", 50026);
                }
                for (PDField filed : document.getDocumentCatalog().getAcroForm().getFields())
                    emptySignatureFields.addAll(PadesUtils.parseEmptyField(filed));

            }

            prepareDts(document, options, document_size, emptySignatureFields);
            // While writing, saveIncremental passes the signed byte range to
            // SignatureInterfaceImpl.sign, so the TSA request is made here and not in prepareDts.
            document.saveIncremental(os);
            os.flush();

        }
        catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException ex)
        {
            // This handler must stay ahead of the IOException one because PDFBox's
            // InvalidPasswordException is an IOException; a wrong password maps to 50004, the same
            // code loadDoc uses.
            throw new CapiException(ex.getMessage(), 50004, ex);
        }
        catch (IOException ex)
        {
            // A TSA failure arrives wrapped by SignatureInterfaceImpl.sign, so its cause is
            // rethrown as is, and a wrapped CapiException is unwrapped the same way; any other
            // IOException becomes 50040.
            if (ex.getCause() != null && ex.getCause() instanceof TSAException)
                throw (TSAException) ex.getCause();
            else if (ex.getCause() != null && ex.getCause() instanceof CapiException)
                throw (CapiException) ex.getCause();
            else
                throw new CapiException("Pades generation IOException: " + ex.getMessage(), 50040);
        }
        finally
        {
            Util.closeQuietly(SCRATCH_FILE_TEMP);
            Util.closeQuietly(document);
            IOUtils.closeQuietly(is);
            Util.closeQuietly(reopenhandler);
            Util.closeQuietly(temp_handler);
            if (tempf != null && tempf.exists())
                tempf.delete();
            IOUtils.closeQuietly(sig_options);
        }

    }

    private void prepareDts(PDDocument document, PadesDtsTimeStampOptions options, Long document_size, List<PDSignatureField> emptySignatureFields) throws CapiException, IOException
    {
        LinkedList<PadesSignatureInformation> signatures = PadesUtils.retrieveNotEmptySignatures(document);
        // The flag is removed only when the list is non-null and empty and NeedAppearances is
        // true; if earlier signatures exist, it is left as it is.
        if (signatures != null && signatures.size() == 0 && document.getDocumentCatalog().getAcroForm() != null && document.getDocumentCatalog().getAcroForm().getNeedAppearances())
        {
            // no signatures yet: drop the NeedAppearances flag from the form
            document.getDocumentCatalog().getAcroForm().getCOSObject().removeItem(COSName.NEED_APPEARANCES);
        }
        PDSignature signature = new PDSignature();

        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        // This sub-filter marks the entry as a document timestamp, so the bytes that sign returns
        // become the signature contents.
        signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
        sig_options = new SignatureOptions();
        document.addSignature(signature, new SignatureInterfaceImpl(options), sig_options);
    }

    /**
     * Uses the owner password only when one is set. The returned document is open, and the caller
     * must close it.
     */
    private PDDocument loadDoc(PadesDtsTimeStampOptions option, ScratchFile SCRATCH_FILE_TEMP, RandomAccessRead pdfFileBuffer) throws IOException, CapiException
    {
        PDDocument document;
        String decryptPassword = null;
        PDFParser parser = null;
        if (option.getOwnerPassword() == null)
        {
            logger.debug("[initialize] decrypting password is null...");
        }
        else
        {
            logger.debug("[initialize] decrypting password is not null...");
            decryptPassword = option.getOwnerPassword();
        }
        if (decryptPassword != null)
        {
            parser = new PDFParser(pdfFileBuffer, decryptPassword, null, null, SCRATCH_FILE_TEMP);
        }
        else
        {
            parser = new PDFParser(pdfFileBuffer, SCRATCH_FILE_TEMP);
        }
        parser.parse();
        document = parser.getPDDocument();
        // A document whose permissions allow neither content nor annotation changes is closed here
        // and reported as 50004; a null permission object lets loading go on.
        if (document.getCurrentAccessPermission() != null && !document.getCurrentAccessPermission().canModify() && !document.getCurrentAccessPermission().canModifyAnnotations())
        {
            IOUtils.closeQuietly(document);
            throw new CapiException("Cannot decrypt PDF, the password is incorrect", 50004);
        }
        return document;
    }

    /**
     * check if the byte file is pdf or fdf
     *
     * @return true if the file is pdf or fdf false otherwise
     */
    private boolean checkPdf(RandomAccessRead rar) throws IOException
    {
        // Accepts only input whose first five bytes start with a PDF or FDF header; an empty input
        // reads -1 and yields false.
        boolean bRet = false;
        byte[] data = new byte[5];
        int nRead;
        if ((nRead = rar.read(data, 0, data.length)) != -1)
        {
            String str = new String(data);
            bRet = str.startsWith("%FDF-") || str.startsWith("%PDF-");
        }
        // The parser reads this same buffer from its start, so without this rewind it would miss
        // the header bytes.
        rar.seek(0);
        return bRet;
    }

    private class SignatureInterfaceImpl implements SignatureInterface
    {
        TimeStampOptions option;

        public SignatureInterfaceImpl(PadesDtsTimeStampOptions dts_option)
        {
            this.option = dts_option;
        }

        @Override
        public byte[] sign(InputStream content) throws IOException
        {
            byte[] tsr = null;
            try
            {
                // The bytes from stampEx go back to PDFBox unchanged. TSAException is wrapped
                // because sign may only throw IOException, and doGenerate later unwraps it.
                tsr = option.getTSAClient().stampEx(content, option);
            }
            catch (TSAException ex)
            {
                logger.debug("Unable save envelope! Got an exception " + ex.getMessage());
                throw new IOException("Unable save envelope! Got an exception " + ex.getMessage(), ex);
            }
            return tsr;
        }
    }
}

/*
 * Verifies a timestamp file in the background and fills one of two details dialogs. The file is
 * first parsed as an RFC 5544 TimeStampedData structure, as raw DER and then as Base64. On
 * success, its name, media type, metadata, URI and token array go to TSDdetailsDialog, and its
 * content is written to a temp file, either from the embedded bytes or fetched from the data URI.
 * Otherwise the whole file is read as a TimeStampToken. Its PKI status is checked, its details are
 * loaded into TstDetailsDialog, and its signature is verified with the embedded TSA certificate.
 * doWork passes step codes to execute, and swingFunctions handles each code by updating the
 * dialog. The final STOP_EXEC calls stopWork, which reads the shared errorMsg and isRFC5544 to
 * choose between a warning and the matching details dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.dts.TimeStampToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.cmp.PKIStatus;

public class TimestampVerifyWK extends FPWorker
{
    TimestampVerifyDialog parentDialog;
    TstDetailsDialog detailsDialog;
    TsdDetailsDialog TSDdetailsDialog;
    boolean abort_operation = false;
    /**
     * Stays null on success; every failing branch sets it, and stopWork uses it to choose between
     * the warning and the details dialog.
     */
    private String errorMsg = null;

    /**
     * Step codes passed to execute; each has a matching case in swingFunctions.
     */
    private final int PREPARE_EXEC = 1;
    private final int PARSE = 2;
    private final int VERIFY = 3;
    private final int STOP_EXEC = 4;

    /**
     * Set true only when the file parses as TimeStampedData; stopWork then shows TSDdetailsDialog
     * instead of detailsDialog.
     */
    private boolean isRFC5544 = false;

    /**
     * Temp file holding the extracted content; getOutputStream marks it for deletion at exit.
     */
    File TSDContent = null;
    private static String TSDContentPrefix = "FP_TSDcontent";



    public TimestampVerifyWK(TimestampVerifyDialog parentDialog, TstDetailsDialog detailsDialog, TsdDetailsDialog TSDdetailsDialog)
    {
	this.parentDialog = parentDialog;
	this.detailsDialog = detailsDialog;
	this.TSDdetailsDialog = TSDdetailsDialog;
    }

    protected void doWork()
    {

	int error = 0;

	// In this step the user picks a file, unless autoVerify is set; a null name afterwards means
	// the user cancelled.
	execute(PREPARE_EXEC);

	if(parentDialog.getFilename() == null)
	{
	    execute(STOP_EXEC);
	    return;
	}

	String fileName = new File(parentDialog.getFilename()).getName();

	parentDialog.setTitle(parentDialog.getTitle() + " - " + fileName + " -");

	FileInputStream fi = null;
     	try
	{
	    execute(PARSE);

	    fi  = new FileInputStream(parentDialog.getFilename());


	    it.sellatec.ellips.capi.tsa.TimeStampedData tsd = null;

	    // The first parse consumes the stream, so after it fails the file is reopened and
	    // Base64-decoded for a second try. If that fails too, the error is dropped and tsd stays
	    // null, so the file is treated as a plain token.
	    try { tsd = new it.sellatec.ellips.capi.tsa.TimeStampedData(fi);  }
	    catch (Exception ex) {
		trace("Exception parsing TimeStampedData trying to decode Base64...");
		/** se fallisce allora ipotizzare che sia in base64 **/
		try {


		    fi.close();
		    fi  = new FileInputStream(parentDialog.getFilename());
		    InputStream derStream = it.sellatec.ellips.capi.core.Util.base64Decode(fi);
		    tsd = new it.sellatec.ellips.capi.tsa.TimeStampedData(derStream);
		    fi.close();
		} catch (Exception ex1) {
		}
	    }

	    isRFC5544 = false;
	    String s = fileName.toLowerCase();
	    // Compared in lower case, so "doc.pdf.TSD" matches a configured "tsd".
	    boolean isTsdExt = s.endsWith("."+ FPMainFrame.cfg.getElement("tsd.extension","tsd").toLowerCase());
	    if (tsd != null)
	    {

		isRFC5544=true;
		trace("Parsing TimeStampedData structure...");
		String value = null;

		value = tsd.getFileName();
		if (value != null) {
		    trace("FileName: " + value);
		    // Only the last path part of the stored name is kept.
		    value = removePath(value);
		    TSDdetailsDialog.setFileName(value);
		} else {
		    try {
			String aFileName = "";
			// Without a stored name, one is derived from the file name: "report.pdf.tsd" gives
			// "report.pdf". It is used only if it still has a dot that is not its last character,
			// so "report.tsd" gives "report" and leaves value null.
			if (isTsdExt) {
			    String s1 = fileName.toLowerCase();
			    int endIndex = s1.indexOf("."+ FPMainFrame.cfg.getElement("tsd.extension","tsd").toLowerCase());
			    aFileName = fileName.substring(0, endIndex);
			} else
			    aFileName = fileName;

			if ((aFileName.indexOf(".")!=-1) && (aFileName.indexOf(".")<aFileName.length()-1)) {
			    TSDdetailsDialog.setFileName(aFileName);
			    value = aFileName;
			}

		    } catch (Exception e) { trace("Impossibile recuperare un nome per il file contenuto nel tsd."); }
		}

		String ext = null;
		String prefix = null;
		if (value != null) {
		    // Splits at the first dot: "report.final.pdf" gives prefix "report" and ext
		    // ".final.pdf". A dot at position 0 or at the end makes the whole name the prefix with
		    // a null ext, so createTempFile uses ".tmp".
		    int i = value.indexOf('.',0);
		    if ( (i>0) && (i<value.length()-1) ) {
			ext = value.substring(i).toLowerCase();
			prefix = value.substring(0,i);
		    } else { prefix = value; }
		}

		value = tsd.getMediaType();
		if (value != null) {
		    trace("mediaType: " + value);
		    TSDdetailsDialog.setMediaType(value);
		}

		boolean prt = false;
		try {
		    // The metadata is shown only when it is hash-protected; an exception here leaves the
		    // protected flag unset.
		    prt = tsd.getHashProtected();
		    if (prt) {
			TSDdetailsDialog.setMetaDataProtected(true);
			TSDdetailsDialog.setMetaData(tsd.getMetaData());
		    } else { TSDdetailsDialog.setMetaDataProtected(false); }
		} catch (Exception ex) { }

		value = tsd.getDataURI();
		if (value != null) {
		    trace("URI: " + value);
		    TSDdetailsDialog.setURI(value);
		}

		// Embedded content is copied to the temp file in 2048-byte chunks, and any failure is
		// rethrown to the outer catch blocks.
		InputStream is = tsd.getContent();
                OutputStream out = null;
		TSDContent = null;
		if (is != null) {
		    try {
			TSDContent = getOutputStream(TSDContent,
						     ((prefix != null) ? prefix : TSDContentPrefix),
						     ext);

			out = new FileOutputStream(TSDContent);
			int len = -1;
			byte[] buffer = new byte[2048];
			while ((len = is.read(buffer)) != -1) {
			    out.write(buffer,0,len);
                        }
		    } catch (CapiException ex1) {
			/* propaga l'eccezione al catch generale **/
			throw ex1;
		    } catch (Exception ex) {
			/* propaga l'eccezione al catch generale **/
			throw ex;
		    } finally {
			try { out.close(); } catch (Exception ex) {}
			try { is.close(); } catch (Exception ex) {}
		    }


		} else if (value != null) {
		    InputStream fis = null;
		    try {
			URL u = new URL(value);
			value = u.getPath();
			String filename = value;
			// compatibilita Win vs Lin
			if (value.indexOf("\\")!=-1) {
			    filename = value.substring(value.lastIndexOf("\\")+1);
			}
			if (value.indexOf("/")!=-1) {
			    filename = value.substring(value.lastIndexOf("/")+1);
			}

			int i = filename.indexOf('.',0);
			if ( (i>0) && (i<filename.length()-1) ) {
			    ext = filename.substring(i).toLowerCase();
			    prefix = filename.substring(0,i);
			} else { prefix = filename; }

			fis = u.openStream();
			TSDContent = getOutputStream(TSDContent,
						     ((prefix != null) ? prefix : TSDContentPrefix),
						     ext);

			out = new FileOutputStream(TSDContent);
			org.bouncycastle.util.io.Streams.pipeAll(fis, out);
		    } catch (CapiException ex1) {
			/* propaga l'eccezione al catch generale **/
			throw ex1;
		    } catch(MalformedURLException muex) {
			trace("MalformedURLException: " + muex.getMessage());
			throw muex;
		    } finally {
			try { out.close(); } catch (Exception ex) {}
			try { fis.close(); } catch (Exception ex) {}
		    }

		}
		// The details dialog gets the content, and open/save is enabled, only when a temp file was
		// actually written.
		if ((TSDContent != null) && TSDContent.exists()) {
		    trace("Content configured.");
		    TSDdetailsDialog.setContent(TSDContent);
		    TSDdetailsDialog.enableOpenSave();
		}


		it.sellatec.ellips.capi.tsa.TimeStampAndCRL[] tst = tsd.getTstEvidence();
		trace("getting TimeStampToken from TimeStampedData........");

		// A TimeStampedData without any token is reported as an error; the return still runs the
		// finally block, which closes fi.
		if (tst.length < 1) {
		    errorMsg = FPMainFrame.dictionary.getString
			("TimestampVerifyDialog.NoTSTToken");
		    execute(STOP_EXEC);
		    return;
		}

		TSDdetailsDialog.setTSTArray(tst);
		TSDdetailsDialog.setEnvelopeFilePath(parentDialog.getFilename());
		try { fi.close(); } catch(Exception e) {}
		execute(STOP_EXEC);
		return;

	    } else {
		// Not TimeStampedData, so the file is reopened to read its raw bytes from the start.
		fi.close();
		fi = new FileInputStream(parentDialog.getFilename());
	    }

	    // The buffer is sized from available() and filled with a single read.
	    byte[] tstBytes = new byte[fi.available()];
	    fi.read(tstBytes);

	    TimeStampToken tst = new TimeStampToken(tstBytes);

	    // Only these four statuses set an error; any other status leaves errorMsg null and
	    // continues verification.
	    switch (tst.getStatus()) {
		case PKIStatus.REJECTION:
		    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")
			+ " 2 (rejection)";
		    break;
		case PKIStatus.WAITING:
		    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")
			+ " 3 (waiting)";
		    break;
		case PKIStatus.REVOCATION_WARNING:
		    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")
			+ " 4 (revocationWarning)";
		    break;
		case PKIStatus.REVOCATION_NOTIFICATION:
		    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label")
			+ " 5 (revocationNotification)";
		    break;
	    }

	    if (errorMsg == null)
	    {
		detailsDialog.setTST(tst);

		//add TST infos
		loadTSTInfos(parentDialog.getFilename());

		detailsDialog.setTSFileName(parentDialog.getFilename());

		byte[] cert = tst.getTSACert();

		// Without an embedded TSA certificate, no signature check is made and the certificate
		// button is disabled.
		if(cert != null)
		{
		    Certificate certificate = null;
		    // A certificate that cannot be parsed is only traced; the signature is still verified
		    // against the raw certificate bytes.
		    try {
			trace("Parsing TSA certificate...");
			certificate = new Certificate(cert);
			detailsDialog.setCertificate(certificate);
			trace("Setting issuer name...");
			detailsDialog.setIssuer(certificate.getSubjectDN());
		    } catch(CapiException e) {
			// skip exception if certificate is not right
			trace("TSA certificate format not valid");
		    }

		    execute(VERIFY);

		    detailsDialog.setSignatureValidity(tst.verifySignature(cert) );
		}
		else
		{
		    //User cannot see the TSA Certificate
		    detailsDialog.jButtonCert.setEnabled(false);

		}

	    }
	    else
	    {
		execute(STOP_EXEC);
		return;
	    }

	}
	catch (CapiException ex)
	{
	    trace("CAPI Exception " + ex.getErrorCode() + " during timestamp verify: " + ex.getMessage());
	    if(SaveOutput.isLogginActive())
		ex.printStackTrace();
	    errorMsg = ApiMessages.getMsg( ex.getErrorCode(), ex.getMessage() ) + "\n" + ex.getMessage();
	}
	catch (FileNotFoundException e)
	{
	    trace("Exception parsing timestamp: " + e.getMessage());
	    if(SaveOutput.isLogginActive())
		e.printStackTrace();
	    errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.FileNotFound");
	}
	catch (IOException e)
	{

	    trace("Exception parsing timestamp: " + e.getMessage());
	    if(SaveOutput.isLogginActive())
		e.printStackTrace();
	    errorMsg = FPMainFrame.dictionary.getString
		("TimestampVerifyDialog.VerifyError.IOException");
	}
	catch (Exception e)
	{
	    trace("Exception parsing timestamp: " + e.getMessage());
	    if(SaveOutput.isLogginActive())
		e.printStackTrace();
	    errorMsg = "Exception parsing timestamp: " + e.getMessage();
	} finally {
	    try { fi.close(); } catch (Exception ex1) {}
	}
	execute(STOP_EXEC);
    }

    /**
     * Returns the last name part of a path, or "env.tsd" if building the File throws.
     */
    private String removePath(String p)
    {
        try
        {
            File f = new File(p);
            return f.getName();
        } catch (Exception ex) {
            return "env.tsd";
        }
    }

    /**
     * Deletes any previous temp file, then creates a new one marked for deletion at exit. Prefixes
     * shorter than three characters are padded, because File.createTempFile rejects them: "ab"
     * becomes "ab___". An IOException is rethrown as a CapiException with code 50040.
     */
    private File getOutputStream(File f, String prefix, String ext) throws CapiException
    {
        try {
            if (f != null && f.exists())
            {
                f.delete();
            }
        } catch (Exception ex) { }
        try {
	    if (prefix.length()<3)
		prefix=prefix + "___";
            f = File.createTempFile(prefix, ext);
	    trace("Created file: " + f.getAbsolutePath());
        } catch (IOException ex1) {
            throw new CapiException("IOException in createTempFile", 50040);
        }

	f.deleteOnExit();
        return f;
    }



    /**
     * Any failure is only traced, so missing extra details do not stop the verification.
     */
    private void loadTSTInfos(String tstFile) throws CapiException
    {
        try {
	    byte[] timestampbytes = it.sellatec.ellips.capi.core.Util.readFile(tstFile);
	    TimeStampToken tst = new TimeStampToken(timestampbytes);

	    VerifySignList.loadTSTInfos(tst, detailsDialog);
	} catch (Exception e) {
	    trace("[loadTSTInfos] Exception " + e.getMessage());
	}
    }

    /**
     * On error, it sets the error status, shows the warning and hides the progress dialog. On
     * success, it hides the progress dialog and, if a file was chosen, opens the details dialog
     * that matches the file type. A cancelled browse just hides the progress dialog.
     */
    private void stopWork()
    {
		if (errorMsg != null)
		{
	    	// Error verifying the signature
	    	parentDialog.setOperation(FPMainFrame.dictionary.getString(
		    "TimestampVerifyDialog.jLabelImportStatus.verifyError"));
	    	JOptionPane.showMessageDialog(parentDialog,
				      FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.message") +
				      "\n" + errorMsg,
				      FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),
				      JOptionPane.WARNING_MESSAGE);
	    	parentDialog.setVisible(false);
		}
		else
		{
	    	parentDialog.setVisible(false);
	    	if(parentDialog.getFilename() != null)
	    	{
			if (! isRFC5544) { detailsDialog.setVisible(true); }
			else             { TSDdetailsDialog.setVisible(true); }
	    	}
		}
    }


    /**
     * Handles the step code stored in execType; PREPARE_EXEC can open the file chooser, and
     * STOP_EXEC finishes with stopWork.
     */
    protected void swingFunctions()
    {
        switch (execType)
	    {
	    case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
		parentDialog.setOperation(FPMainFrame.dictionary.getString(
		    "TimestampVerifyDialog.jLabelImportStatus.gettingfile"));
		if (!parentDialog.autoVerify)
		    parentDialog.browseFile();

		trace("[swingFunctions]PREPARE_EXEC Done.");
		break;
	    case PARSE:
			trace("[swingFunctions]Executing PARSE...");
		parentDialog.setOperation(FPMainFrame.dictionary.getString(
		    "TimestampVerifyDialog.jLabelImportStatus.parsing"));
		trace("[swingFunctions]PARSE Done.");
		break;
	    case VERIFY:
			trace("[swingFunctions]Executing VERIFY...");
		parentDialog.setOperation(FPMainFrame.dictionary.getString(
		    "TimestampVerifyDialog.jLabelImportStatus.verifying"));
		trace("[swingFunctions]VERIFY Done.");
		break;
	    case STOP_EXEC:
		stopWork();
		break;
	}
    }

    /**
     * Prints a String to a PrintStream if logging is active.
     * @param msg String the message to be printed on the logging stream.
     */
    private void trace(String msg) {
        SaveOutput.println("[TimestampVerifyWK]" + msg);
    }
}

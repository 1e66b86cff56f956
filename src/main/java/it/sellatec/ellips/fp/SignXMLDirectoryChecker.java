/*
 * Signs every file found in a chosen directory into one detached XML signature envelope, written
 * to the dialog's output directory. doWork first runs setEnvelopeInfo, which checks the signer's
 * key length and lists the files. Only if that leaves errMsg null does it run the PREPARE step and
 * then signHASH, which builds and writes the envelope. The STOP step always runs last and reports
 * the outcome. The steps share state through fields: errMsg (non-null means failure), interrupted
 * (user cancel) and contents (the files to sign), which must be filled before PREPARE_EXEC and
 * signHASH read its length.
 */
package it.sellatec.ellips.fp;

import org.apache.xml.security.utils.resolver.ResourceResolverException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.swing.JOptionPane;

public class SignXMLDirectoryChecker extends FPWorker {

	/**
	 * Source of the output directory name, the progress bar and notes given to the envelope, and
	 * the message area used by stopWork.
	 */
	SignDirDialog parentDialog;

	/**
	 * Step codes passed to execute; swingFunctions dispatches on the same values through execType.
	 */
	private final int PREPARE_EXEC = 1;
	private final int STOP_EXEC = 3;
	/**
	 * Null while every step has succeeded; the first failing step sets it and returns, stopWork
	 * shows it, and signHASH deletes the partial envelope when it is set.
	 */
	private String errMsg = null;
	/**
	 * Output file name inside the output directory; it is also given to the file filter that lists
	 * the source directory.
	 */
	private String XMLEnvelopeName = "signature.xml";
	private String alias;
	private String dir;
	/**
	 * Set only when addSigner fails with ENV_INTERRUPTED; this is not stored as an error, but
	 * stopWork then reports zero output files and the envelope is deleted.
	 */
	boolean interrupted = false;
	/**
	 * Files to sign, filled by setEnvelopeInfo; each becomes one detached reference, and its
	 * length sizes the progress bar and gives the reported counts.
	 */
	private File[] contents = null;
	private int numFileSigned = 0;
	/**
	 * When true, stopWork skips the message area and asks the main frame to exit instead of
	 * re-enabling the dialog.
	 */
	private boolean exitOnTermination;
	private boolean withTimeStamp;
	
	protected void doWork() {
		trace("SignXMLDirectoryChecker");
		setEnvelopeInfo();
		// STOP_EXEC sits outside this check so the dialog is re-enabled and the error shown even
		// when validation fails.
		if (errMsg == null) {
			execute(PREPARE_EXEC);
			signHASH();
		}
		execute(STOP_EXEC);
	}

	/**
	 * Picks the digest, opens the output stream, creates the envelope with the source directory as
	 * base URI, optionally adds a timestamp, adds one detached URI per file and then calls
	 * addSigner with the stream. Any failure sets errMsg (or interrupted) and returns; the outer
	 * finally closes the stream and deletes the file in those cases.
	 */
	private void signHASH() {
		String path = parentDialog.getOutDirName();
		// Ensures a separator, so "out" becomes "out/" + "signature.xml" rather than
		// "outsignature.xml".
		if (!path.endsWith(File.separator))
			path += File.separator;
		
		String envoutfile = path + XMLEnvelopeName;

		String hashAlg = null;
		String tmphash = FPMainFrame.cfg.getElement(FPConfigFile.SIGN_HASH,
				"SHA-256");
		// Only a SHA-1 setting triggers the warning; any other value leaves hashAlg null, so
		// setDigestAlg is never called.
		if (tmphash.compareToIgnoreCase("SHA-1") == 0) {
			int ret = SettingsSign.sha1Warning(parentDialog, FPConfigFile.SIGN_HASH,
					true);
			// 0 aborts with the message for error 50041, 1 accepts SHA-1, and 2 or any other value
			// keeps the envelope's own digest.
			switch (ret) {
			case 0:
				trace("0: abort");
				trace("[signHASH] SHA1 Hash algorithm not allowed");
				CapiException e1 = new CapiException(
						"SHA1 Hash algorithm not allowed", 50041);
				errMsg = ApiMessages.getMsg(e1.getErrorCode(), e1
						.getMessage());
				return;
			case 1:
				trace("1: SHA1");
				hashAlg = DigestAlgorithm.SHA1.name();
				break;
			case 2:
			default:
				trace("2: SHA256");
				break;		
			}
		}
		
		FileOutputStream fos = null;
		SignedXMLEnvelope se;
		try {
			// Creating the stream truncates an existing envelope file before signing starts;
			// failure here returns before the finally below, so nothing is closed or deleted.
			fos = new FileOutputStream(envoutfile);
			se = null;
		} catch (FileNotFoundException e1) {
			trace("[signHASH] FileNotFoundException");
			e1.printStackTrace();
			errMsg = ApiMessages.getMsg(50025, "Cannot create envelope");
			return;
		}
		// Every return inside this block still runs the finally, which is what removes an
		// unfinished envelope.
		try {
		try {
			se = new SignedXMLEnvelope(3);
			if (hashAlg != null)
				se.setDigestAlg(hashAlg);
			// The directory becomes a file: URL, e.g. "/data/in" gives "file:/data/in/" when it
			// exists as a directory, so the bare file names added below resolve inside it.
			String baseUri = new File(dir).toURI().toURL().toString();
			
			trace("[signHASH] Base uri: " + baseUri);
			se.setBaseURI(baseUri);
		} catch (CapiException e1) {
			trace("[signHASH] CapiException instancing SignedXMLEnvelope: "
					+ e1.getMessage());
			e1.printStackTrace();
			errMsg = ApiMessages.getMsg(e1.getErrorCode(), e1.getMessage());
			return;
		} catch (MalformedURLException e) {
			trace("[signHASH] MalformedURLException instancing SignedXMLEnvelope: "
					+ e.getMessage());
			e.printStackTrace();
			errMsg = "Invalid BaseURI";
			return;
		}
		
		// The timestamp is configured before references and signer are added.
		if (withTimeStamp) 
		{
			try { 
				SignXMLVerifyList.setXMLSigTimeStamp(se);
				
			} catch (CapiException e) {
				trace("[signHASH] CapiException: " + e.getMessage());
				e.printStackTrace();
				errMsg = e.getMessage();
				return;
			}
		}
		
		
		int i;
		try {
			// The monitor total is the number of files, matching the bar started in PREPARE_EXEC.
			se.setProgressMonitor(parentDialog.pbar, parentDialog.notes,
					contents.length);
		} 
		catch (CapiException e1) {
			trace("[signHASH] CapiException setting Progress monitor: " + e1.getMessage());
			e1.printStackTrace();
			errMsg = ApiMessages.getMsg(e1.getErrorCode(), e1.getMessage());
			return;
		}
		for (i = 0; i < contents.length; i++) {
			try {
				// Only the file name is stored; it is resolved against the base URI set above.
				se.setDetachedURI(contents[i].getName());
			} catch (CapiException e) {
				trace("[signHASH] Exception while adding detached URI:"
						+ e.getMessage());
				e.printStackTrace();

				errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
				return;
			}
		}
		try {
			// The output stream is handed to the envelope only here.
			se.addSigner(alias, null, true, null, fos);
		} catch (ResourceResolverException r) {
			trace("[signHASH] ResourceResolverException while adding signer:" + r.getMessage());
			errMsg = "Resource Resolver Exception: " + r.getMessage();
		} catch (CapiException e) {
			trace("[signHASH] Exception while adding signer:" + e.getMessage());
			// 50052: operation interrupted by the user
			if (e.getErrorCode() == CapiException.ENV_INTERRUPTED)
				interrupted = true;
			else
				errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			return;
		} 
		} finally {
			try {
				// fos cannot be null here because a failed open returned before this try.
				fos.close();
			} catch (IOException e) {
				trace("[signHASH] IOException closing envelope: " + e.getMessage());
			}
			// An incomplete envelope is not left behind when signing did not complete.
			if (errMsg != null || interrupted)
				new File(envoutfile).delete();
		}
	}// private void signHASH()

	/**
	 * Validates the signer and fills contents; on any failure it sets errMsg and returns, leaving
	 * contents unset or empty.
	 */
	private void setEnvelopeInfo() 
	{
		int minKeyLen;
		trace("[setEnvelopeInfo] Signer alias is " + alias);
		try 
		{
			int kLen = FPMainFrame.cps.getKeyLength(alias);
			Certificate capiCer = null;
			try
			{
				capiCer = new Certificate(FPMainFrame.cps.getCertificate(alias).getBytes());
			} catch (CapiException e) 
			{
				trace("[setEnvelopeInfo] Error getting signer certificate");
				errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
				return;
			}
			// The configured minimum is replaced by 2048 when the certificate's notBefore falls
			// strictly between two dates in Constants; e.g. configured 1024 and key 1024 then
			// fails, while a configured 4096 would drop to 2048.
			minKeyLen = FPMainFrame.cfg.getIntElement(FPConfigFile.SIGN_MIN_KEY_LEN, FPConfigFile.DEF_SIGN_MIN_KEY_LEN);
			if (Constants.DPCM_AGID_189_2017_DEADLINE.before(capiCer.getInternalCert().getNotBefore()) && 
					Constants.DPCM_AGID_121_2019.after(capiCer.getInternalCert().getNotBefore()))
				minKeyLen = 2048;
			
			if (kLen < minKeyLen) 
			{
				trace("[setEnvelopeInfo] Signer key length is too small");
				errMsg = (FPMainFrame.dictionary
						.getString("Signer.keylen.less.than"))
						+ " " + minKeyLen;
				return;
			}
			
		
			File myDir = new File(dir);
			FileFilter select = new FileXMLListFilter(XMLEnvelopeName,
					".");
			// listFiles returns null when dir is not a readable directory; null and an empty array
			// both give the "no file found" message.
			contents = myDir.listFiles(select);
			if (contents == null || contents.length <= 0) 
			{
				trace("[setEnvelopeInfo] No file found in " + myDir.getName());
				errMsg = (FPMainFrame.dictionary
						.getString("SignDialog.Directory.NoFileFound"));
				return;
			}
			trace("[setEnvelopeInfo] Found " + contents.length
					+ " files to sign .... in " + myDir.getName());
			return;
		} catch (CapiException e) {
			trace("[setEnvelopeInfo] CapiException " + e.getErrorCode() + " "
					+ e.getMessage());
			errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			return;
		}
	}// private void setEnvelopeInfo()

	/**
	 * Three outcomes: an error gives a warning dialog, an interruption reports the input count
	 * with zero output, and success reports equal input and output counts. The message area is
	 * written only when the application will not exit.
	 */
	private void stopWork() {
		trace("[swingFunctions]called STOP ...");
		parentDialog.stopProgressBar();
		if (errMsg != null) {
			JOptionPane.showMessageDialog(parentDialog, errMsg,
					FPMainFrame.dictionary.getString("SignerDetail.ErrorCK.label"),
					JOptionPane.WARNING_MESSAGE);
			if (!exitOnTermination)
				parentDialog.DSUmf.appendToMsgArea(errMsg);		
		} else {
			if (interrupted) {
				// errMsg is reused for the interruption text so the message area block below can
				// append it; this happens after the error branch has been decided.
				errMsg = FPMainFrame.dictionary
						.getString("SignDialog.Directory.Interrupted.message");
				JOptionPane.showMessageDialog(parentDialog,
						FPMainFrame.dictionary
								.getString("SignDialog.Directory.TotalInput.message")
								+ " "
								+ contents.length
								+ "\n"
								+ FPMainFrame.dictionary
										.getString("SignDialog.Directory.TotalOutput.message")
								+ " " + 0 + "\n" + errMsg,
						FPMainFrame.dictionary
								.getString("SignDialog.Directory.Title"),
						JOptionPane.PLAIN_MESSAGE);
			}
			else
				JOptionPane.showMessageDialog(parentDialog, FPMainFrame.dictionary
					.getString("SignDialog.Directory.TotalInput.message")
					+ " "
					+ contents.length
					+ "\n"
					+ FPMainFrame.dictionary
							.getString("SignDialog.Directory.TotalOutput.message")
					+ " "
					+ contents.length
					+ "\n", FPMainFrame.dictionary
					.getString("SignDialog.Directory.Title"),
					JOptionPane.PLAIN_MESSAGE);
			if (!exitOnTermination) {
				parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary
						.getString("SignDialog.Directory.TotalInput.message")
						+ " " + contents.length);
				if (interrupted) {
					parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary
							.getString("SignDialog.Directory.TotalOutput.message")
							+ " " + 0);
					parentDialog.DSUmf.appendToMsgArea(errMsg);
				} else {
					parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary
							.getString("SignDialog.Directory.TotalOutput.message")
							+ " " + contents.length);
				}
			}
		}// if (errMsg != null)

		// Exits before re-enabling the dialog when running in exit-on-termination mode.
		if (exitOnTermination)
			parentDialog.DSUmf.exitFP(false);
		parentDialog.setEnabled(true);
		return;
	}// private void stopWork()

	protected void swingFunctions() {
		switch (execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			// contents is already filled here because PREPARE_EXEC runs only after setEnvelopeInfo
			// left errMsg null.
			parentDialog.runProgressBar(contents.length);
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case STOP_EXEC:
			stopWork();
			break;
		}
	}

	/**
	 * No validation; dirName is used both for listing files and as the envelope base URI.
	 */
	public SignXMLDirectoryChecker(SignDirDialog parentDialog, String alias, String dirName, boolean exitOnTermination, boolean withTimeStamp) {
		super();
		this.parentDialog = parentDialog;
		this.alias = alias;
		this.dir = dirName;
		this.exitOnTermination = exitOnTermination;
		this.withTimeStamp = withTimeStamp;
	}

	private void trace(String msg) {
		SaveOutput.println("[SignXMLDirectoryChecker]" + msg);
	}

}

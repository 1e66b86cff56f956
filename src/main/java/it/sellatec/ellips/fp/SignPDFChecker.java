/*
 * Signs a PDF on a background worker and hands each GUI step to swingFunctions through execute
 * with a step code. doWork starts the progress display, then either asks for an OTP and logs in
 * for remote signing or checks the local key length. It then takes the envelope from the dialog
 * and runs ADD_SIGNER, where doSignature applies settings and widget choices and writes the
 * signature. Each handled path in doWork ends with STOP_EXEC, which either reports errMsg or moves
 * the verify list on to step 3. The fields errMsg, abort, otp and se carry state between the
 * background part and the swingFunctions steps.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * This class executes in background a PDF signature
 *ALERT: this class must not execute in the EventDispatch thread
 * ALERT: to interact with GUI put calls in SwingFunctions() 
 * 
 * EXECUTION FLOW:
 * 1) prepare new async execution, set operation in GUI
 * 2) execute signature in background
 * 3) stop thread
 * */

public class SignPDFChecker extends FPWorker {

	/**
	 * Supplies the envelope, the remote-sign flag, the progress bar and the operation label;
	 * stopWork re-enables it.
	 */
	SignPDFDialog parentDialog; /* refers parent dialog */
	/**
	 * Supplies the output file name, the signature widgets and the excp slot, which receives
	 * failures from ADD_SIGNER.
	 */
	SignPDFVerifyList parent; /* refers parent sign verify list */

	/**
	 * Step codes passed to execute; swingFunctions switches on them through execType.
	 */
	private final int PREPARE_EXEC = 1;
	private final int ADD_SIGNER = 2;
	private final int GET_OTP = 3;
	private final int STOP_EXEC = 4;

	/**
	 * When this is non-null at STOP_EXEC, stopWork shows it as a warning instead of advancing to
	 * the next step.
	 */
	private String errMsg = null; /* stores last error */
	/**
	 * Set in the GET_OTP step when the user cancels, and read by doWork just after that step
	 * returns.
	 */
	private boolean abort = false; /* used for abortion */
	/**
	 * Filled by the GET_OTP step and then passed to the remote login.
	 */
	private String otp = null; /* used for remote signature */

	/* signer info */
	private String validity = new String();
	/**
	 * Signing key alias used for the key length and certificate lookups and for every
	 * add-signature call.
	 */
	private String alias;
	/**
	 * The common name starts the visible stamp label; organization and title are appended only
	 * when their preferences are enabled.
	 */
	private String cn;
	private String organization;
	private String title;

	/**
	 * Output path written by ADD_SIGNER when no signed PDF already exists at the parent's file
	 * name.
	 */
	private String fileEnv;

	/**
	 * Both stay null unless setFinalRename is called before the run. While null, doFinalRename
	 * does nothing and the error cleanup falls back to the parent's file name.
	 */
	private String oldFileName = null; /* used for final rename */
	private String newFileName = null; /* used for final rename */

	/* the SignedPDF envelope to be signed */
	private SignedPDF se = null;

	/**
	 * main method executed async
	 */

	protected void doWork() {
		// PREPARE_EXEC runs before the try block, so the progress bar and operation label are
		// already active when any error path reaches STOP_EXEC.
		trace("SignPDFChecker");

		execute( PREPARE_EXEC );
		try {
			
			// In remote mode the key length check is skipped. The OTP is collected on the GUI step
			// and the login runs here on the worker.
			if (parentDialog.isRemoteSign())
			{
				execute( GET_OTP );

				if (abort) {
					execute( STOP_EXEC );
					return;
				}
	
				// Runs only after abort has been checked, so a cancelled prompt never reaches the
				// login.
				FPMainFrame.cps.login(otp);
			} else {
				/* Get signing certificate */
				int kLen = FPMainFrame.cps.getKeyLength(alias);
				Certificate capiCer = null;

				try {
					// A certificate failure is reported and the run stops here, before the
					// envelope is fetched, so se stays null.
					capiCer = new Certificate (FPMainFrame.cps.getCertificate(alias).getBytes());
				} catch (CapiException ce) {
					trace("[setEnvelopeInfo] Error getting signer certificate");
					errMsg = ApiMessages.getMsg(ce.getErrorCode(), ce.getMessage());
					execute( STOP_EXEC );
					return;
				}

				/* Check the key length */
				int minKeyLen = FPMainFrame.cfg.getIntElement(FPConfigFile.SIGN_MIN_KEY_LEN, FPConfigFile.DEF_SIGN_MIN_KEY_LEN);
				// A certificate whose notBefore falls strictly between these two constants needs
				// at least 2048 bits, whatever the configured minimum is. For example, with a
				// configured 1024 and a 1024-bit key in that window, the check below throws with
				// "2048" in its message.
				if(Constants.DPCM_AGID_189_2017_DEADLINE.before(capiCer.getInternalCert().getNotBefore()) 
						&& Constants.DPCM_AGID_121_2019.after(capiCer.getInternalCert().getNotBefore())) 
					minKeyLen = 2048;
				if(kLen < minKeyLen) throw new Exception(FPMainFrame.dictionary.getString("Signer.keylen.less.than") + " " + minKeyLen);
			}

			// The envelope is taken from the dialog only after the key checks pass. From here on
			// se is non-null, which the catch blocks use to decide what to delete.
			se = parentDialog.getSignedPDFEnvelope();
			se.setPadesProfile(FPMainFrame.cfg.getIntElement(FPConfigFile.SIGN_PADES_PROFILE, FPConfigFile.DEF_SIGN_PADES_PROFILE));
			
			trace("Adding PDF signer..." + cn);

			/*
			 * Update signer list (using swingFunctions() )
			 */

			trace("updating signer list...");

			// The signature itself is written inside the swingFunctions step. Its failures are
			// stored in parent.excp and never in errMsg.
			execute( ADD_SIGNER );

		} catch (CapiException ce) {
			/* remove the output file */
			if (oldFileName != null) {
				// A partly written output is deleted: the pending rename source if one was set,
				// otherwise the parent's file name, but only once the envelope was obtained.
				File ficl = new File (oldFileName);
				ficl.delete();
			} else if (se != null) {
				File ficl = new File (parent.getFileName());
				ficl.delete();
			}
			
			
			trace("[doWork] Exception while adding signer:" + ce.getMessage());
			// Signing-library errors are turned into a message from their error code; other
			// exceptions use their raw message.
			errMsg = ApiMessages.getMsg(ce.getErrorCode(), ce.getMessage());
			execute( STOP_EXEC );
			return;
		} catch (Exception e) {
			/* remove the output file */
			if (oldFileName != null) {
				File ficl = new File (oldFileName);
				ficl.delete();
			} else if (se != null) {
				File ficl = new File (parent.getFileName());
				ficl.delete();
			}

			trace("[doWork] Exception while adding signer:" + e.getMessage());
			errMsg = e.getMessage();
			execute( STOP_EXEC );
			return;
		} catch (NoSuchMethodError ne) {
			/* remove the output file */
			if (oldFileName != null) {
				File ficl = new File (oldFileName);
				ficl.delete();
			} else if (se != null) {
				File ficl = new File (parent.getFileName());
				ficl.delete();
			}

			// NoSuchMethodError is an Error and not an Exception, so it needs its own clause to
			// get the same cleanup and report.
			trace("[doWork] Error while adding signer:" + ne.getMessage());
			errMsg = ne.getMessage();
			execute( STOP_EXEC );
			return;
		}

		execute( STOP_EXEC );
	}

	/**
	 * Configures se from the configuration and the verify list widgets, then writes one signature
	 * to out. It closes out on every path, so callers pass a fresh stream and must not reuse it.
	 * It does nothing when se is null.
	 */
	private void doSignature (String alias, OutputStream out) throws CapiException {

		if (se == null) return;

		String revisionName = null;

		try {
			String lan = FPMainFrame.cfg.getElement("prefs.gui.language", "IT");
			se.setLanguage(lan);

			String default_pdf_stamp = FPMainFrame.cfg.getElement(FPConfigFile.DEFAULT_PDF_STAMP, null);
			if (default_pdf_stamp != null)
				se.setDefaultStamp(default_pdf_stamp);

			String lastCustomStamp = FPMainFrame.cfg.getElement("visible.pdf.last.stamp.path", null);
			if (lastCustomStamp != null)
				se.setLastCustomStamp(lastCustomStamp);

			// A revision is named only when the field checkbox is ticked and an entry is selected.
			// A non-null revisionName also turns off the visible stamp below.
			if (parent.jCheckBoxField.isSelected()) {
				if (parent.jComboBoxRevToSign.getSelectedItem() != null)
					revisionName = (String) parent.jComboBoxRevToSign.getSelectedItem();
			}

			String reason = (String) parent.jComboBoxReason.getSelectedItem();
			if (reason != null) se.setSignatureReason(reason);

			String locality = parent.jTextFieldLocality.getText();
			if (locality != null) se.setSignatureLocation(locality);


			boolean timeStampSignature = FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);

			/* caricamento parametri timestamp (nel caso) */
			if (timeStampSignature) {
				trace("[setData] setting Time Stamp params ...");
				parent.setSigTimeStamp(se);
			}

			// The digest is set here only when SHA-1 is configured; for any other value the
			// envelope keeps its own default. The warning can abort with error 50041, keep SHA-1,
			// or switch to SHA-256 for any other choice.
			String tmphash = FPMainFrame.cfg.getElement(FPConfigFile.SIGN_HASH, "SHA-256");

			/* setting hash type according to user preferences */
			if (tmphash.compareToIgnoreCase("SHA-1") == 0) {
				switch (SettingsSign.sha1Warning(parentDialog, FPConfigFile.SIGN_HASH, true)) {
					case 0: /* abort selected */
						trace("0: abort");
						throw new CapiException("SHA1 Hash algorithm not allowed", 50041);
					case 1: /* SHA1 selected */
						trace("1: SHA1");
						se.setDigestAlg(SignedEnvelope.SHA1);
						break;
					case 2: /* SHA256 selected */
					default:
						trace("2: SHA256");
						se.setDigestAlg(SignedEnvelope.SHA256);
						break;
				}
			}

			int fontSize = FPMainFrame.cfg.getIntElement("visible.pdf.label.font.size", FPConfigFile.DEF_VISIBLE_PDF_LABEL_FONTSIZE); 
			// Only the exact string "true" enables these lines; any other value, including "TRUE",
			// leaves them off.
			boolean showOrganization = FPMainFrame.cfg.getElement("prefs.pdf.visible.organization", "false").equals("true");
			boolean showTitle = FPMainFrame.cfg.getElement("prefs.pdf.visible.title", "false").equals("true");
			
			if (parent.jCheckBoxCertification.isSelected()) {
				trace("[doSignature] adding PDF certification signature ...");

				int certLevel = 0;
				// Permission indexes 0, 1 and 2 map to levels 1, 2 and 3. Any other index,
				// including -1 when nothing is selected, falls back to 1.
				switch (parent.jComboBoxPermission.getSelectedIndex()) {
					case 0:
						certLevel = 1;
						break;
					case 1:
						certLevel = 2;
						break;
					case 2:
						certLevel = 3;
						break;
					default:
						certLevel = 1;
						break;
				}


				// The visible stamp needs the visible radio button and no named revision. Its
				// label has one line for the dictionary text and one for cn, plus one each for
				// organization and title when enabled, so up to four lines.
				if (parent.groupSign.isSelected(parent.jRadioButtonVisible.getModel()) && revisionName == null) {

					String VisibleLabel = FPMainFrame.dictionary.getString("SignPDFVerifyList.visibleLabel") + "\n" + cn;
					
					if (showOrganization) VisibleLabel += "\n" + organization;
					
					if (showTitle) VisibleLabel += "\n" + title;
					
					se.addVisualRenderedCertificationSignature(alias, VisibleLabel, fontSize, out, certLevel);

					/* remember the last custom stamp used */
					lastCustomStamp = SignedPDF.getLastCustomStamp();
					// The custom stamp chosen during signing is saved so the next run can offer it
					// again.
					if (lastCustomStamp != null)
						FPMainFrame.cfg.setElement("visible.pdf.last.stamp.path", lastCustomStamp);

				} else {
					se.addCertificationSignature (alias, out, revisionName, certLevel);
				}

			} else {
				trace("[doSignature] adding PDF signature ...");

				if (parent.groupSign.isSelected(parent.jRadioButtonVisible.getModel()) && revisionName == null) {

					String VisibleLabel = FPMainFrame.dictionary.getString("SignPDFVerifyList.visibleLabel") + "\n" + cn;
					
					if (showOrganization) VisibleLabel += "\n" + organization;
					
					if (showTitle) VisibleLabel += "\n" + title;
					
					se.addVisualRenderedSignatureRevision (alias, VisibleLabel, fontSize, out);

					/* remember the last custom stamp used */
					lastCustomStamp = SignedPDF.getLastCustomStamp();
					if (lastCustomStamp != null)
						FPMainFrame.cfg.setElement("visible.pdf.last.stamp.path", lastCustomStamp);

				} else {
					se.addSignatureRevision(alias, out, revisionName);
				}

			}

		} catch (CapiException ce) {
			trace("[doSignature] Exception " + ce.getMessage());

			// A wrong PIN drops the envelope. When an error message is shown and se is null,
			// stopWork cancels the whole dialog instead of re-enabling the add button.
			if (ce.getErrorCode() == CapiException.PIN_WRONG) {
				trace("Failed inserting strong signing PIN");
				se = null;

			} else if (ce.getErrorCode() == CapiException.HTTP_ERROR || ce.getErrorCode() == CapiException.HTTP_FAILED_IO || ce.getErrorCode() == CapiException.HTTP_FAILED_CONNECT || ce.getErrorCode() == CapiException.HTTP_FAILED_RECOVER) {
				// All four HTTP failure codes are replaced by a single timestamp-server message
				// with code 91007 before being rethrown.
				ce = new CapiException( (FPMainFrame.dictionary.getString("TimestampReqWK.RequestError.message") + FPMainFrame.dictionary.getString("TimestampReqWK.Verify.Server.err")) , 91007);

			}

			throw ce;

		} finally {
			try {
				out.close();
			} catch (Exception ignore) {
			}
		}

	}

	/**
	 * Deletes any file at the target first, then renames the written file onto it. A failed rename
	 * becomes an IOException and the source file stays where it is.
	 */
	private void doFinalRename() throws Exception {

		if (oldFileName == null) return;

		File newFile = new File(newFileName);
		newFile.delete();
		trace("deleted file: " + newFileName);

		if (!new File(oldFileName).renameTo(newFile))
			throw new IOException("unable to rename " + oldFileName + " to " + newFileName);
	}

	/**
	 * Runs on the GUI step. It always resets the progress bar and the operation label, then either
	 * shows errMsg or advances the verify list with nextStep(3).
	 */
	private void stopWork () {
		
		if ( parentDialog.timer.isRunning() ) parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();
		parentDialog.resetOperation();
		
		if ( errMsg != null )
		{
			trace ( "errMsg: " + errMsg);

			JOptionPane.showMessageDialog ( parentDialog,
						errMsg,
						FPMainFrame.dictionary.getString ("SignerDetail.ErrorCK.label"),
						JOptionPane.WARNING_MESSAGE);

			if (se == null)
			{
				parentDialog.cancelOperation();
				return;
			}
			
			parent.jButtonAddSigner.setEnabled(true);
			parentDialog.setEnabled(true);
		} else {
			
			parent.nextStep(3);
			
		}
		
		parentDialog.setEnabled(true);
		
	}

	protected void swingFunctions() {
		switch( execType ) {
		
			case PREPARE_EXEC:
				trace ( "[swingFunctions]Executing PREPARE_EXEC..." );
	
				/* start or restart progress bar */
				if ( !parentDialog.timer.isRunning() ) parentDialog.playProgressBar();
	
				parentDialog.setOperation( FPMainFrame.dictionary.getString("SignPDFDialog.Operation.Signing") );
				
				trace ( "[swingFunctions]PREPARE_EXEC Done." );
				break;

			case ADD_SIGNER:
				trace("status: SIGN ENVELOPE");
				// The add button stays disabled until an error path or a declined overwrite turns
				// it back on.
				parent.jButtonAddSigner.setEnabled(false);

				trace("verifying if signed PDF already exists...");
				File inFile = new File(parent.getFileName());
				// When the target exists, the user must confirm overwriting it. Answering no ends
				// this step with nothing signed.
				if ( inFile.exists() ) {
					
					if ( Utils.showConfirmDialog ( parent,
									FPMainFrame.dictionary.getString ("SignVerifyList.Saving.temp.alreadyexist") + " " + parent.getFileName() + ". " + FPMainFrame.dictionary.getString ("SignVerifyList.Saving.temp.override"),
									FPMainFrame.dictionary.getString ("SignVerifyList.Saving.temp.title"),
									JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
					{
						parentDialog.setEnabled(true);
						parent.jButtonAddSigner.setEnabled(true);
						break;
					} else {
						File tmpFile = null;

						try {
							tmpFile = File.createTempFile("TMP", ".pdf");
							copyFileUsingStream(inFile, tmpFile);
						} catch (IOException ex) {
							trace("[addSigner] error creating temp file: " + ex.getMessage());
							parentDialog.setEnabled(true);
							parent.jButtonAddSigner.setEnabled(true);
							parent.excp = ex.getMessage();
							break;
						}
					
						try {
							// In this branch the signature is written to the temp file and then
							// moved over the deleted original. If the rename fails, for example
							// across filesystems, it falls back to copy and delete; doFinalRename
							// is not called here.
							doSignature ( alias, new FileOutputStream(tmpFile) );
							inFile.delete(); // delete the existing PDF
							if (!tmpFile.renameTo(inFile.getAbsoluteFile())) {
								copyFileUsingStream(tmpFile, inFile);
								tmpFile.delete();
							}
						} catch (Exception e) {
							trace("[addSigner] Exception: " + e.getMessage());
							parent.excp = e.getMessage();
							break;
						}
						break;
					}
				}
				
				try {
					// In the normal branch the output goes to fileEnv, then the optional final
					// rename runs.
					doSignature ( alias, new FileOutputStream(fileEnv) );
					doFinalRename();
				} catch (Exception e) {
					e.printStackTrace();
					trace("[addSigner] Exception: " + e.getMessage());
					parent.excp = e.getMessage();
					break;
				}

				break;

			case GET_OTP:
				// The typed OTP is read from the password field only after OK.
				JPasswordField pf = new JPasswordField();
				pf.addAncestorListener(
					new RequestFocusListener()
				);

				int okCxl = JOptionPane.showConfirmDialog( null,
						pf,
						FPMainFrame.dictionary.getString("SignDialog.Insert.OTP"),
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE );

				if (okCxl == JOptionPane.OK_OPTION) {
					otp = new String(pf.getPassword());
				} else {
					trace( "[swingFunctions]GET_OTP: canceled." );
					// Both flags are set before returning, so doWork sees abort and goes straight
					// to STOP_EXEC, which shows the cancellation message.
					abort = true;
					errMsg = FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user");
					return;
				}
				break;

			case STOP_EXEC:
				stopWork();
				break;
		}
	}

	private static void copyFileUsingStream(File source, File dest) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file, so the loop stops there. The nested finally closes
			// the output even if closing the input throws.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} finally {
			try {
				if (is != null) is.close();
			} finally {
				if (os != null) os.close();
			}
		}
	}	
	
	/**
	 * Only stores the arguments; the dialogs and the signer data must stay valid until STOP_EXEC
	 * has run.
	 */
	public SignPDFChecker(SignPDFDialog parentDialog, SignPDFVerifyList parent, String alias, String cn, String organization, String title, String fileEnv) {
		this.parentDialog = parentDialog;
		this.parent = parent;
		this.alias = alias;
		this.cn = cn;
		this.organization = organization;
		this.title = title;
		this.fileEnv = fileEnv;
	}

	private void trace (String msg)
	{
		SaveOutput.println ("[SignPDFChecker]"+msg);
	}

	/**
	 * Must be called before the worker starts, because doWork and ADD_SIGNER read these fields
	 * during the run.
	 */
	public void setFinalRename( String oldFileName, String newFileName) {
		this.oldFileName = oldFileName;
		this.newFileName = newFileName;
	}
}

/*
 * Runs one signing attempt as a worker. doWork checks the signer first: for remote signing it asks
 * for an OTP and logs in, otherwise it compares the local key length with a configured minimum. It
 * then asks for the GUI-side steps through execute, and swingFunctions switches on execType to run
 * them: PREPARE_EXEC starts the progress bar, GET_OTP prompts for the code, ADD_SIGNER writes the
 * signed XML, and STOP_EXEC calls stopWork. Both sides share errMsg, abort, otp and signed, which
 * is why doWork reads abort only after GET_OTP has run. stopWork uses errMsg, signed and
 * parent.excp to decide whether the list moves on.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class SignXMLChecker extends FPWorker {
	
	SignXMLDialog parentDialog;
	SignXMLVerifyList parent;
	
	/**
	 * Step codes passed to execute and matched against execType in swingFunctions.
	 */
	private final int PREPARE_EXEC = 1;
	private final int ADD_SIGNER = 2;
	private final int GET_OTP = 3;
	private final int STOP_EXEC = 4;

	/**
	 * A null value means no error; a non-null value is shown by stopWork, and the list keeps its
	 * step.
	 */
	private String errMsg = null;
	/**
	 * Set by GET_OTP when the user cancels; doWork reads it right after that step and stops.
	 */
	private boolean abort=false;
	/**
	 * Becomes true only once the signed output exists under its final name.
	 */
	private boolean signed=false;
	private String otp=null;
	private String validity = new String ();
	private String alias, cn;

	private SignedXMLEnvelope se = null;

	/**
	 * Checks the signer (OTP login or key length) and then signs the XML.
	 */
	protected void doWork(){
		trace("SignXMLChecker");
		int kLen;
		execute(PREPARE_EXEC);
				
		try{
			// Remote signing replaces the key-length check with an OTP login.
			if (parentDialog.isRemoteSign()){
				execute(GET_OTP);
				if(abort){
					execute(STOP_EXEC);
					return;
				}
				// A failed login throws, and the outer catch turns the message into errMsg.
				FPMainFrame.cps.login(otp);
			}else{
				kLen = FPMainFrame.cps.getKeyLength(alias);
				Certificate capiCer = null;
				try{
					// The certificate is read only for its notBefore date, which may raise the
					// minimum below.
					capiCer = new Certificate (FPMainFrame.cps.getCertificate(alias).getBytes());
				}catch(it.sellatec.ellips.capi.core.CapiException e2){
					trace("[setEnvelopeInfo] Error getting signer certificate");
					errMsg = ApiMessages.getMsg(e2.getErrorCode(), e2.getMessage());
					execute(STOP_EXEC);
					return;
				}
				// The configured minimum, or the default when the element is absent.
				int minKeyLen = FPMainFrame.cfg.getIntElement(
										FPConfigFile.SIGN_MIN_KEY_LEN, 
										FPConfigFile.DEF_SIGN_MIN_KEY_LEN);
				// Example: with a configured 1024 and a 1024-bit key whose certificate starts
				// between the two constants, the minimum becomes 2048 and the check below fails.
				if (Constants.DPCM_AGID_189_2017_DEADLINE.before(capiCer.getInternalCert().getNotBefore())
						&& Constants.DPCM_AGID_121_2019.after(capiCer.getInternalCert().getNotBefore())) {
					// 2048 is required for certificates issued between these two deadlines
					minKeyLen = 2048;
				}
				// The thrown message ends with the minimum in force and is caught below as errMsg.
				if (kLen < minKeyLen){
					throw new Exception(FPMainFrame.dictionary.getString("Signer.keylen.less.than") + " " + minKeyLen);
				}
			}
			trace("Added XML signer..."+cn);
			se = parentDialog.getSignedEnvelope();
			trace("updating signer list...");
			execute(ADD_SIGNER);
		}catch(Exception e){
			trace("[doWork] Exception while addinf signer:" + e.getMessage());
			errMsg = e.getMessage();
			execute(STOP_EXEC);
			return;
		}catch(NoSuchMethodError se){
			trace("[doWork] Error while adding signer:" + se.getMessage());
			errMsg = FPMainFrame.dictionary.getString("SignerDetail.CAPIError.message");
			execute(STOP_EXEC);
			return;
		}
		// The success path also ends with STOP_EXEC. A null errMsg there, once the signature is
		// written or has failed (parent.excp), makes stopWork move the list to step 3.
		execute(STOP_EXEC);
	}

	/**
	 * Stops algorithm work.
	 */
	private void stopWork(){
		// The timer is paused only if it is running; the bar and the label are reset in every
		// case.
		if (parentDialog.timer.isRunning())
		  parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();
		parentDialog.resetOperation();
		// Any error keeps the list at its current step. A null errMsg advances it once the
		// signature is written or has failed; step 3 cancels the wizard when parent.excp is set.
		// A declined overwrite stays at this step.
		if (errMsg != null) {
			JOptionPane.showMessageDialog(
				parentDialog,
				errMsg,
				FPMainFrame.dictionary.getString("SignerDetail.ErrorCK.label"),
				JOptionPane.WARNING_MESSAGE);
			parentDialog.setEnabled(true);
		} else if (signed || parent.excp != null) {
			parent.nextStep(3);
		}
		parent.repaint();
		parentDialog.setEnabled(true);
	}

	/**
	 * Executes GUI functions invoked by doWork.
	 */
	protected void swingFunctions() {
		switch (execType) {
				case PREPARE_EXEC :
					trace("[swingFunctions]Executing PREPARE_EXEC...");
					if (!(parentDialog.timer.isRunning()))
						parentDialog.playProgressBar();
					parentDialog.setOperation(FPMainFrame.dictionary.getString("SignXMLDialog.Operation.Signing"));
					trace("[swingFunctions]PREPARE_EXEC Done.");
				break;
				case ADD_SIGNER:
				{	
					trace("status: SIGN ENVELOPE");
					trace("Sto per chiamare SignXMLEnvelope - current credname = " + parent.getCurrentCredName());
					
					//if the input file is not an XML we have to insert the 
					//base64 standard transform ...
					trace("verifying if input is an XML ... if it isn't then a base64 transform is need...");
					String Base64InputFile=null;
					// Non-XML input is Base64-encoded into a side file named after the input plus
					// ".b64". That file is signed in place of the original and deleted afterwards.
					if (!parent.isInputFileXml){
						Base64InputFile = parentDialog.getFileName()+".b64";
						FileInputStream fi = null;
						FileOutputStream fo = null;
						try{
							fi = new FileInputStream (parentDialog.getFileName ());
							fo = new FileOutputStream (Base64InputFile);
							Util.base64Encode(fi, fo);
							fi.close();
							fo.close();
						}catch(Exception e){
							e.printStackTrace();
							trace("[addSigner] Exception:" + e.getMessage());
							parent.excp = e.getMessage();
							try{ if (fi != null) fi.close(); }catch(Exception e1){}
							try{ if (fo != null) fo.close(); }catch(Exception e1){}
							JOptionPane.showMessageDialog(
								parent,
								parent.excp,
								FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
								JOptionPane.ERROR_MESSAGE);
							new File(Base64InputFile).delete();
							// The break leaves without signing. signed stays false but parent.excp
							// is set, so stopWork still moves to step 3.
							break;
						}
					}
					
					//verifying if the signed file already exists
					trace("verifying if signed XML already exists...");
					// An existing output file is overwritten only after the user confirms.
					if (new File(parent.getFileName()).exists()){
						if (Utils.showConfirmDialog(parent, FPMainFrame.dictionary.getString("SignVerifyList.Saving.temp.alreadyexist") + " " + parent.getFileName()+". "+FPMainFrame.dictionary.getString("SignVerifyList.Saving.temp.override"), FPMainFrame.dictionary.getString("SignVerifyList.Saving.temp.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
							parentDialog.setEnabled(true);
							// With the overwrite declined, nothing is written and signed stays
							// false.
							break;
						}else{
							//if the file exists and the user decides to override
							//we have to save securely ...
							//first save the result in a temporary file
							//and in case of success move the file
							//else if any fault occurs delete the temporary file
							long time=System.currentTimeMillis();
							// The temporary name is the output name plus the current milliseconds,
							// e.g. "out.xml" becomes "out.xml123456", so the old file stays intact
							// until signing succeeds.
							String tmpOutFile = parent.getFileName()+time;
							// Reset so that only an error from this attempt counts below.
							parent.excp = null;
							try{
								if (Base64InputFile==null)
									parent.doSignature(parent.getCurrentCredName(), null, true, new FileInputStream(parentDialog.getFileName()), new FileOutputStream(tmpOutFile), parent.xmlEnvFormat);
								else
									parent.doSignature(parent.getCurrentCredName(), null, true, new FileInputStream(Base64InputFile), new FileOutputStream(tmpOutFile), parent.xmlEnvFormat);
									
							}catch(Exception e){
								e.printStackTrace();
								trace("[addSigner] Exception:" + e.getMessage());
								parent.excp = e.getMessage();
							}
							if (parent.excp != null) {
								JOptionPane.showMessageDialog(
									parent,
									parent.excp,
									FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
									JOptionPane.ERROR_MESSAGE);
								// A failed signature removes the temporary file; the existing
								// output is left as it was.
								new File(tmpOutFile).delete();
							} else {
								//move the result to the destination file
								try{
									String name = new File(parent.getFileName()).getAbsolutePath();
									// The old output is deleted before the rename, since
									// File.renameTo may fail when the target exists.
									new File(parent.getFileName()).delete();
									// A failed rename throws with the temporary name as its
									// message. That message is shown to the user, and the
									// temporary file stays on disk.
									if (!new File(tmpOutFile).renameTo(new File(name)))
										throw new Exception(tmpOutFile);
									signed = true;
								}catch(Exception e){
									parent.excp = e.getMessage();
									JOptionPane.showMessageDialog(
											parent,
											parent.excp,
											FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
											JOptionPane.ERROR_MESSAGE);
								}
							}
							if (Base64InputFile!=null)
								new File(Base64InputFile).delete();
							break;
						}
					}
		

					// Path used when no output file exists: the signature is written straight to
					// the final name.
					parent.excp = null;
					try{
						if (Base64InputFile==null)
							parent.doSignature(parent.getCurrentCredName(), null, true, new FileInputStream(parentDialog.getFileName()), new FileOutputStream(parent.getFileName()), parent.xmlEnvFormat);
						else
							parent.doSignature(parent.getCurrentCredName(), null, true, new FileInputStream(Base64InputFile), new FileOutputStream(parent.getFileName()), parent.xmlEnvFormat);
					}catch(Exception e){
						e.printStackTrace();
						trace("[addSigner] Exception:" + e.getMessage());
						parent.excp = e.getMessage();
					}
					if (parent.excp != null) {
						JOptionPane.showMessageDialog(
							parent,
							parent.excp,
							FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
							JOptionPane.ERROR_MESSAGE);
					} else {
						signed = true;
					}
					if (Base64InputFile!=null)
						new File(Base64InputFile).delete();					
					break;
				}
				case GET_OTP:
					JPasswordField pf = new JPasswordField();
					pf.addAncestorListener(new RequestFocusListener());
					
					// OK keeps the typed OTP; any other result cancels.
					int okCxl = JOptionPane.showConfirmDialog(null, pf, FPMainFrame.dictionary.getString("SignDialog.Insert.OTP"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	
					if (okCxl == JOptionPane.OK_OPTION) {
						otp = new String(pf.getPassword());
					} else {
						trace("[swingFunctions]GET_OTP: canceled.");
						// Setting abort and errMsg makes doWork skip the login and lets stopWork
						// show the cancellation message.
						abort = true;
						errMsg = FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user");
						return;
					}
					break;
				case STOP_EXEC :
					stopWork();
					break;
			}
	}
	
	/**
	 * alias selects the key and certificate for the local checks; cn is used only in trace output.
	 */
	public SignXMLChecker(SignXMLDialog parentDialog, SignXMLVerifyList parent, String alias, String cn){
		this.parentDialog = parentDialog;
		this.parent = parent;
		this.alias = alias;
		this.cn = cn;
	}

  /**
   * Every log line gets the class prefix so it can be found in the shared output.
   */
  private void trace(String msg){
   SaveOutput.println("[SignXMLChecker]" + msg);
  }
}

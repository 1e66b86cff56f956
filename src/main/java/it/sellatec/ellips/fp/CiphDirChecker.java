/*
 * Encrypts every regular file found under a given set of files and folders, descending into
 * subfolders, for the recipients listed in the parent list plus the logged-in user's own
 * encryption certificate when the dialog has one. doWork runs the job and reports progress by
 * calling the inherited execute with one of the int codes. swingFunctions switches on execType to
 * carry out the matching dialog update, and STOP_EXEC leads to stopWork. abort_operation and
 * errMsg are shared between the worker path and stopWork, so they must be set before STOP_EXEC is
 * issued. Each file gets its own CiphEnvelope, saved beside it under the configured extension, and
 * the plain file can then be wiped.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Vector;

import javax.swing.JOptionPane;

public class CiphDirChecker extends FPWorker {

	/**
	 * Dialog that owns the progress bar, the save routine and the delete-original checkbox; the
	 * list below supplies the recipients.
	 */
	CiphDialogLDAP parentDialog;
	CipherListLDAP parent;
	String dirname = null;
	/**
	 * Top-level entries to encrypt; doWork passes this array to ciphFolder, and directories among
	 * them are expanded recursively.
	 */
	File[] files = null;

	/**
	 * Codes passed to execute and matched against execType in swingFunctions; they only need to be
	 * distinct.
	 */
	private final int PREPARE_EXEC = 1;
	private final int SAVE_ENV = 2;
	private final int ASK_OVERWRITE = 3;
	private final int ASK_ONLY_SIGNED = 4;
	private final int ASK_ONLY_ENCRYPT = 5;
	private final int STOP_EXEC = 6;

	/**
	 * Text stopWork shows when abort_operation is set; null means stop without an error dialog.
	 */
	private String errMsg = null;

	/**
	 * Set on every failure path; stopWork reads it to choose between the error dialog and the
	 * success dialog.
	 */
	private boolean abort_operation = false;
	private String validity = new String();

	//Create an encrypted envelope with data:
	private CiphEnvelope ee = null;
	//Vector containing the summary info for the recipients
	private Vector recipients = null;
	private boolean onlySigned = false;
	private boolean onlyEncrypted = false;

	/**
	 * Method to be implemented by subclasses. It contains the real code
	 * of the thread.
	 */
	protected void doWork() {
		// Starts the progress bar before any work, so the STOP_EXEC issued on every exit path has
		// something to reset.
		execute(PREPARE_EXEC);

		try {
			trace("[doWork] Constructing EncryptedEnvelope...");
			recipients = parent.getRecipients();
			// The check covers only the parent's list; the user's own certificate is added later,
			// per file, inside ciphFile.
			if (recipients.size() <= 0) {
				abort_operation = true;
				errMsg = FPMainFrame.dictionary.getString("ChipChecker.NoRecipient");
				execute(STOP_EXEC);
				return;
			}
			// An exception from any single file ends the whole walk: files already done stay
			// encrypted, later ones are left untouched.
			ciphFolder(files);

		} catch (CapiException ce) {
			// A CapiException carries an error code that ApiMessages turns into the text shown by
			// stopWork.
			trace("[doWork] CapiException " + ce.getErrorCode() + " while adding signer:" + ce.getMessage());
			if (SaveOutput.isLogginActive())
				ce.printStackTrace();
			abort_operation = true;
			errMsg = ApiMessages.getMsg(ce.getErrorCode(), ce.getMessage());
			execute(STOP_EXEC);
			return;
		} catch (Exception ex) {
			trace("[doWork] Exception while adding recipients:" + ex.getMessage());
			if (SaveOutput.isLogginActive())
				ex.printStackTrace();
			abort_operation = true;
			errMsg = ex.getMessage();
			execute(STOP_EXEC);
			return;
		}

		// Normal end: abort_operation is still false here, so stopWork shows the success message
		// and hides the dialog.
		execute(STOP_EXEC);
	} //doWork

	private void ciphFile(File f) throws Exception {
		//Prepare the filenames
		ee = getCiphEnv(f.getAbsolutePath());
		int error = 0;

		/**
		 * Aggiungo i destinatari
		 */
		boolean useSubKeyId = FPMainFrame.cfg.getBinElement("ciph.use.subjectkeyid", false);
		// Aggiungo l'utente se sta cercando di cifrare un suo file
		Certificate mittCrt = ((CiphDialogLDAP)parent.parentDialog).getEncryptionCertificate();
		// Adding the logged-in user as a recipient lets them decrypt their own file; the
		// certificate's encoded text is wrapped in a CertDBItem to obtain its certificate bytes.
		if (mittCrt != null) {
			trace("[doWork] Adding user to recipient list ... " + mittCrt.getName());
			CertDBItem cdbi = new CertDBItem(mittCrt.getName(), mittCrt.getEncoded().getBytes());
			ee.addRecipient(cdbi.getCert(false), useSubKeyId);
		}
		// Each RecipientEntry supplies a CertDBItem; the ciph.use.subjectkeyid setting decides how
		// every recipient is identified in the envelope.
		for (int i = 0; i < recipients.size(); i++) {
			CertDBItem cdbi = null;
			cdbi = ((RecipientEntry)recipients.elementAt(i)).cdb;
			trace("[doWork] Adding recipient " + cdbi.getName());
			ee.addRecipient(cdbi.getCert(false), useSubKeyId);
		}
		// condizioni di ritorno
		abort_operation = false;
		trace("[doWork]encrypted filename ...");
		// For /data/a.txt with no configured extension the output is /data/a.txt.p7e, written next
		// to the source file.
		String filePath = f.getAbsolutePath() + "." + FPMainFrame.cfg.getElement("ciphered.extension", "p7e");
		trace("[doWork]encrypted filename: " + filePath);
		if (filePath == null || filePath.length() <= 0) {
			trace("[saveMessage]No filename specified");
			abort_operation = true;
			errMsg = FPMainFrame.dictionary.getString("CipherList.FileNotSpec.message");
			execute(STOP_EXEC);
			return;
		}
		// saveMessage returns 0 on success; a nonzero code becomes the exception message that
		// doWork's generic catch puts in errMsg.
		error = parentDialog.saveMessage(ee, filePath);
		if (error != 0) {
			throw new Exception(ApiMessages.getMsg(error, null));
		}
		// File salvato correttamente
		trace("Envelope saved");
		//check if we have to delete the unencrypted file. The file
		//will be deleted only if we encrypted a file belonging to
		//the user that is logged in
		boolean delOrig = ((CiphDialogLDAP)parent.parentDialog).jCheckBoxDeleteOrig.isSelected();
		// The original is wiped only when the user's own certificate was added; otherwise an
		// information dialog appears for each such file.
		if (delOrig) {
			if (mittCrt != null) {
				trace("[doWork] deleting original unencryptd file ... ");
				delFile(f.getAbsolutePath());
			} else
				// non si può cancellare il file originale perchè non appartiene all'utente loggato
				JOptionPane.showMessageDialog(parentDialog, FPMainFrame.dictionary.getString("CiphDialogLDAP.cannot.del.original"), FPMainFrame.dictionary.getString("CipherList.Saving.title"), JOptionPane.INFORMATION_MESSAGE);
		}
		return;
	}

	private void ciphFolder(File[] flist) throws Exception {
		// Entries that are neither a regular file nor a directory are skipped.
		for (int n = 0; n < flist.length; n++) {
			if (flist[n].isFile()) {
				ciphFile(flist[n]);
			} else if (flist[n].isDirectory()) {
				ciphFolder(flist[n]);
			}
		}
	}

	private void ciphFolder(File folder) throws Exception {
		File[] flist = null;
		trace("ciphering folder: " + folder.getAbsolutePath());
		try {
			// listFiles gives null when the folder cannot be read; null and empty are both treated
			// as an empty folder.
			flist = folder.listFiles();
		} catch (Exception e) {
			trace("Exception getting folders' files " + e.getMessage());
			throw e;
		}
		if (flist != null && flist.length > 0) {
			ciphFolder(flist);
			return;
		}
		trace("Folder is empty");
	}

	/**
	 * On failure this sets errMsg and abort_operation, issues STOP_EXEC and returns null instead
	 * of throwing.
	 */
	private CiphEnvelope getCiphEnv(String filename) {
		
		CiphEnvelope ee = null;
		try {
			ee = new CiphEnvelope();
			ee.setData(filename);
		} catch (CapiException e) {
			trace("[doWork] Unattended exception managing envelope: " + e.getMessage());
			errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			if (SaveOutput.isLogginActive())
				e.printStackTrace();
			abort_operation = true;
			execute(STOP_EXEC);
			return null;
		} catch (Exception e) {
			trace("[doWork] Unattended exception managing envelope: " + e.getMessage());
			errMsg = e.getMessage();
			if (SaveOutput.isLogginActive())
				e.printStackTrace();
			abort_operation = true;
			execute(STOP_EXEC);
			return null;
		}
		return ee;
	}
	/**
	 * Overwrites the file with random data, then deletes it.
	 *
	 * @param name String
	 */
	protected static void delFile(String name) {
		// Null names and missing files are ignored without error.
		if (name == null) {
			return;
		}

		trace("deleting file " + name);

		try {
			File f = new File(name);
			if (!f.exists()) {
				trace("file doesn't exist");
				return;
			}

			// Random bytes are written from offset 0 in whole 4096-byte blocks, so a 5000-byte
			// file receives two blocks (8192 bytes) and an empty file none; "rws" mode makes each
			// write reach storage synchronously.
			long flen = f.length();
			SecureRandom rnd = new SecureRandom();
			RandomAccessFile raf = new RandomAccessFile(f, "rws");
			// seek to beginning of file
			raf.seek(0);
			long fp = raf.getFilePointer();
			byte[] b = new byte[4096];
			long pos = 0;

			while (pos < flen) {
				rnd.nextBytes(b);
				raf.write(b);
				pos += b.length;
			}

			raf.close();
			// When the file cannot be removed now, deletion is deferred until the JVM exits.
			if (!f.delete()) {
				SaveOutput.println("[[doWork]] Erasing done. Deleteonexit.");
				f.deleteOnExit();
			} else {
	 			SaveOutput.println("[[doWork]] Erasing and delete done.");
			}

			trace("[doWork] File erased");
		} catch (Exception ex) {
			if (SaveOutput.isLogginActive())
				ex.printStackTrace();
		}
	}

	/**
	 * Method that performes all the final operations. It could be
	 * called from inside a Swing thread queued method.
	 */
	private void stopWork() {
		// Runs for STOP_EXEC; the progress bar is paused only if its timer is still running, then
		// reset.
		if (parentDialog.timer.isRunning())
			parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();
		parentDialog.resetOperation();
		// On abort the dialog stays open and enabled for another try; on success it is hidden.
		if (abort_operation) {
			if (errMsg != null)
				JOptionPane.showMessageDialog(parentDialog, errMsg, FPMainFrame.dictionary.getString("CipherList.Error.title"), JOptionPane.WARNING_MESSAGE);
			parentDialog.setEnabled(true);
		} else {
			JOptionPane.showMessageDialog(parentDialog, FPMainFrame.dictionary.getString("CipherList.Saving.dir.ok"), FPMainFrame.dictionary.getString("CipherList.Saving.title"), JOptionPane.INFORMATION_MESSAGE);
			parentDialog.setVisible(false);
		}
		// se sono stato chiamato dalla linea di comando, devo chiudere tutto
		if (parentDialog.isFromCmd) {
			parentDialog.setVisible(false);
			parentDialog.DSUmf.exitFP(false);
		}
		parent.repaint();
		parentDialog.setEnabled(true);
	}

	/**
	 * Method that queues the graphic updates.
	 */
	protected void swingFunctions() {
		// Only STOP_EXEC ends the job; each ASK_ case records any answer other than Yes by setting
		// abort_operation and clearing errMsg, so stopWork aborts without an error dialog.
		switch (execType) {
			case PREPARE_EXEC:
				trace("[swingFunctions]Executing PREPARE_EXEC...");
				if (!parentDialog.timer.isRunning())
					parentDialog.playProgressBar();
				parentDialog.setOperation(FPMainFrame.dictionary.getString("CiphDialog.Operation.Ciphering"));
				trace("[swingFunctions]PREPARE_EXEC Done.");
				break;
			case SAVE_ENV:
				trace("[swingFunctions]Executing SAVE_ENV...");
				if (!parentDialog.timer.isRunning())
					parentDialog.playProgressBar();
				parentDialog.setOperation(FPMainFrame.dictionary.getString("CiphDialog.Operation.Saving"));
				trace("[swingFunctions]SAVE_ENV Done.");
				break;
			case ASK_OVERWRITE:
				trace("[swingFunctions]Executing ASK_OVERWRITE...");
				int results = Utils.showConfirmDialog(parentDialog, FPMainFrame.dictionary.getString("CipherList.FileAlreadyExists.message"), FPMainFrame.dictionary.getString("CipherList.FileAlreadyExists.title"),  JOptionPane.YES_NO_OPTION);
				if (results != JOptionPane.YES_OPTION) {
					errMsg = null;
					abort_operation = true;
				}
				trace("[swingFunctions]ASK_OVERWRITE Done.");
				break;
			case ASK_ONLY_SIGNED:
				trace("[swingFunctions]Executing ASK_ONLY_SIGNED...");
				results = Utils.showConfirmDialog(parentDialog, FPMainFrame.dictionary.getString("CipherList.FileOnlySinged.message"), FPMainFrame.dictionary.getString("CipherList.FileOnlySinged.title"),  JOptionPane.YES_NO_OPTION);
				if (results != JOptionPane.YES_OPTION) {
					errMsg = null;
					abort_operation = true;
				}
				trace("[swingFunctions]ASK_OVERWRITE Done.");
				break;
			case ASK_ONLY_ENCRYPT:
				trace("[swingFunctions]Executing ASK_ONLY_ENCRYPT...");
				results = Utils.showConfirmDialog(parentDialog, FPMainFrame.dictionary.getString("CipherList.FileOnlyEncrypted.message"), FPMainFrame.dictionary.getString("CipherList.FileOnlyEncrypted.title"),  JOptionPane.YES_NO_OPTION);
				if (results != JOptionPane.YES_OPTION) {
					errMsg = null;
					abort_operation = true;
				}
				trace("[swingFunctions]ASK_OVERWRITE Done.");
				break;
			case STOP_EXEC:
				stopWork();
				break;
			default:
				break;
		} //end switch
	} //swingFuntions

	/**
	 * Stores collaborators only; the work begins when the inherited thread machinery calls doWork.
	 */
	public CiphDirChecker(CiphDialogLDAP parentDialog, CipherListLDAP parent, String dirname, File[] files) {
		this.parentDialog = parentDialog;
		this.parent = parent;
		this.dirname = dirname;
		this.files = files;
	}

	/**
	 * Prefixes every log line with the class tag so SaveOutput logs can be filtered.
	 */
	private static void trace(String s) {
		SaveOutput.println("[CiphDirChecker]" + s);
	}
}

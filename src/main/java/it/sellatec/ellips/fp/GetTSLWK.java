/*
 * Runs a trusted-list root update of the local certificate database on a worker and reports the
 * outcome in dialogs. The integer codes that doWork passes to execute are the same ones
 * swingFunctions switches on: PREPARE_EXEC sets the progress label before the update starts, and
 * STOP_EXEC shows the result after it ends. Results pass from doWork to stopWork through the
 * bUpdateDone, importedCerts and errorMsg fields. A non-null errorMsg selects the error dialog;
 * otherwise the update time is saved and a success or nothing-imported message is shown.
 * verifyTSLSigner shows the trusted-list signer certificate in either the modern or the legacy
 * certificate view.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.utils.ProxyCredDialog;
import it.sellatec.vol.RootUpdater;
import it.ralvanex.ca.utils.ConfigParameter;

import java.io.File;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

public class GetTSLWK extends FPWorker {


	UpdateCDBDialog parentDialog;
	
	private boolean abort_operation		= false;
	private String errorMsg				= null;

	/**
	 * Operation codes that swingFunctions switches on; each value must stay distinct because they
	 * share one switch.
	 */
	private final int PREPARE_EXEC              = 1;
	private final int IMPORT_CERT               = 2;
	private final int STOP_EXEC                 = 3;
	private final int REQUEST_PROXY_CRED		= 4;
	private final int VERIFY_TSL_SIGNER_CERT	= 5;
	
	private String certFileName = null;
	private boolean closeParent;
	
	private final int CANCEL_OPT		= 0;
	private final int CA_OPT			= 1;
	private final int EE_OPT			= 2;


	private Certificate x509 = null;
	private CertDBItem certItem	= null; 

	private boolean checkCA = false;

	private HttpsClient hc = null;
	private int importedCerts = 0;
	/**
	 * Stays false when the TSL is unreachable, no update is needed or the user cancels the
	 * progress dialog, so stopWork then shows the nothing-to-import warning instead of the success
	 * count.
	 */
	private boolean bUpdateDone = false;
	boolean isSigned = false;
	Date issueDate = null;
	int sequenceNumber = 0;
	/**
	 * Must be set before VERIFY_TSL_SIGNER_CERT is dispatched, because that case calls getEncoded
	 * on it directly.
	 */
	X509Certificate tslSignerCert = null;
	int totalCerts = 0;
	/**
	 * When null, verifyTSLSigner passes a null sign time to the legacy certificate view.
	 */
	Date signDate = null;


	/**
	 * Every path ends at execute(STOP_EXEC), including exceptions, because the catch only records
	 * errorMsg and then falls through, so the result dialog always follows the update attempt.
	 */
	protected void doWork() {
		int error = 0;

		execute(PREPARE_EXEC);

		try
		{
			trace(" ");
			trace("TSL ROOT UPDATE");
			trace(" ");
			ConfigParameter conf = FPMainFrame.getArubaSignConf();

			// The updater receives the user home, only the file-name part of the CDB path (not its
			// directory) and the decrypted CDB password.
			RootUpdater rootUpdater = new RootUpdater(FPMainFrame.user_home, "", (new File(FPMainFrame.cdb_path)).getName(), Utils.decrypt(FPMainFrame.cdb_pwd), conf.getNetConf(), null);

			if (rootUpdater.IsReady())
			{
				// These settings are applied before TestTSL and IsUpdateNeeded are called, so both
				// checks run with them in place.
				rootUpdater.SetMaxDaysFromLastUpdateEU(30);
				rootUpdater.SetConnectionTimeout(7000);
				rootUpdater.SetReportFileName("LastUpdateReport.txt");
				rootUpdater.EnableProgress();

				rootUpdater.SetForceHTTPSConnections(false);
				rootUpdater.SetForceUpdate(false);

				// ETSI trusted-list service-status URIs, split into four groups that the updater
				// receives as trusted, warning, untrusted and to-remove states.
				String[] toTrustedState = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited",
						"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted" };
				String[] toWarningState = {"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel",
						"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel",
						"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision",
						"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased"};

				String[] toUntrustState = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked",
						"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation",
						"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked",
						"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw"};

				String[] toRemoveState = { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased",
						"http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn"};


				rootUpdater.SetTrustedStates(toTrustedState);
				rootUpdater.SetWarningStates(toWarningState);
				rootUpdater.SetUntrustedStates(toUntrustState);
				rootUpdater.SetRemoveStates(toRemoveState);

				// An unreachable TSL only writes a trace and leaves errorMsg null, so stopWork
				// still saves the update time and shows the nothing-to-import warning.
				if (!rootUpdater.TestTSL()){
					trace("TSL unreachable");
				}
				else {
					if (rootUpdater.IsUpdateNeeded())
					{
						// The progress dialog is shown before DoUpdate; if it is cancelled,
						// DoUpdate is skipped and both counters keep their initial value of 0.
						RootUpdaterProgressBar prog = new RootUpdaterProgressBar(rootUpdater, true, true);
						prog.DisplayDialog();
						if (!prog.IsCanceled())
						{
							bUpdateDone = rootUpdater.DoUpdate();
							importedCerts = rootUpdater.GetTotalCertImported();
							totalCerts = rootUpdater.GetTotalCertProcessed();
						}
						else{
							bUpdateDone = false;
						}     
					}
				}
			}
			else
			{
				// As with an unreachable TSL, errorMsg stays null here, so the nothing-to-import
				// path in stopWork follows.
				trace("Root update not supported! Application closed");
			}
		}
		catch (Exception e) {
			// Setting errorMsg makes stopWork show the error dialog and skip saving the
			// last-update time.
			trace("Exception during CDB update: " + e.getMessage());
			errorMsg = "Exception during CDB update: " + e.getMessage();
		}

		execute(STOP_EXEC);
	}

	/**
	 * Builds a CertDBItem from the certificate's encoded bytes to learn its database type, then
	 * delegates to the two-argument overload.
	 */
	private String prepareImportMsg(Certificate cert) {

		String message = null;
		try {
			CertDBItem item = new CertDBItem(null, cert.getEncoded().getBytes());
			message =  prepareImportMsg(cert, item.getType());
		}
		catch (CapiException e) {
			trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
			message += "\n\n"+ FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
		}
		return message;
	}


	/**
	 * Builds a multi-line text with a header, the name, the validity range in the configured
	 * cert.date pattern and the SHA1 and MD5 fingerprints. The type then decides the result: root
	 * (4) or unknown (0) get the warning appended, end user (2) gives an empty string, and any
	 * other type or a CapiException gives null. Callers can therefore tell text, empty and null
	 * apart.
	 */
	private String prepareImportMsg(Certificate cert, int itemType) {
		String message = null;

		String format = FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss");

		try {
			message = 	FPMainFrame.dictionary.getString("SignList.ImportCert.message") + "\n\n" +
					FPMainFrame.dictionary.getString("SignList.ImportCert.Name") + " " + cert.getName() + "\n" + 
					FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityFrom") + " " +
					cert.getValidityNotBefore(format) + " " + FPMainFrame.dictionary.getString("SignList.ImportCert.CertValidityTo") + " " +
					cert.getValidityNotAfter(format) + "\n" + 
					FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.SHA1") + " " + cert.getFingerprint("SHA1") + "\n" + 
					FPMainFrame.dictionary.getString("SignList.ImportCert.Finger.MD5") + " " + cert.getFingerprint("MD5");

			// item types: 4 = root, 0 = unknown, 2 = end user
			switch(itemType) {
			case 4:
			case 0:    

				trace("[prepareImportMsg] Root or unknown certificate found: adding warning message");

				message += "\n\n"+ FPMainFrame.dictionary.getString("SignList.ImportCert.warning");
				break;

			case 2:

				message = "";
				break;

			default:
				message = null;
			}
		}
		catch (CapiException e) {
			trace("[prepareImportMsg] CAPI exception " + e.getErrorCode() + ": " + e.getMessage());
			message = null;
		}

		return message;
	}

	/**
	 * Returns true for the six CDB-file error codes listed and false for every other code.
	 */
	private boolean isCriticalError(int errorCode) {
		boolean result;

		switch (errorCode) {

		case CapiException.CDB_INTERNAL_ERR:
		case CapiException.CDB_FILE_FORMAT:
		case CapiException.CDB_FILE_NOT_FOUND:
		case CapiException.CDB_READ_ERROR:
		case CapiException.CDB_WRITE_ERROR:
		case CapiException.CDB_FILE_ALTERED:

			result = true;
			break;

		default:

			result = false;
		}
		return result;

	}

	/**
	 * The timestamp is fourteen digits, from year down to second, in the yyyyMMddHHmmss pattern; a
	 * failed save only produces a warning dialog.
	 */
	private void saveTodaysCDBUpdate() {
		String thisUpdate = null;
		Date thisUpdateDate = new	Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		thisUpdate = sdf.format(thisUpdateDate);


		FPMainFrame.cfg.setElement(FPConfigFile.CDB_LAST_UPDATE, thisUpdate);

		trace("[saveTodaysCDBUpdate]Saving today's date as Last CA CDB Update: " + thisUpdate);

		if (!FPMainFrame.cfg.saveConfigFile())
			JOptionPane.showMessageDialog(parentDialog, 
					FPMainFrame.dictionary.getString("MainFrame.SaveCfg.Message"), 
					FPMainFrame.dictionary.getString("MainFrame.SaveCfg.title"), 
					JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Runs for STOP_EXEC. The error path skips saveTodaysCDBUpdate, so a failed update leaves the
	 * stored last-update time unchanged.
	 */
	private void stopWork() {

		if (errorMsg != null) 
			JOptionPane.showMessageDialog(parentDialog,
					FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.message") + errorMsg,
					FPMainFrame.dictionary.getString("ImportCDBCertWK.ImportError.title"),
					JOptionPane.WARNING_MESSAGE);

		else { 

			saveTodaysCDBUpdate();

			if (bUpdateDone)
				JOptionPane.showMessageDialog(parentDialog,
						FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.message")+ "\n" +FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.CertsImportedLabel") +importedCerts,
						FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.title"),
						JOptionPane.INFORMATION_MESSAGE);

			else
				JOptionPane.showMessageDialog(parentDialog,
						FPMainFrame.dictionary.getString("UpdateCDBWK.NoCertToImp.message"),
						FPMainFrame.dictionary.getString("UpdateCDBWK.ImportOk.title"),
						JOptionPane.WARNING_MESSAGE);
		}

		// The temp directory path is joined directly with the file name, so no separator is added
		// here; if delete fails, for example because the file does not exist, the file is marked
		// for deletion at JVM exit instead.
		File temp = new File(FPMainFrame.cfg.getPathname("temp.dir", System.getProperty("user.home")) +"updateCDB.p7m");

		if (!temp.delete())
		{
			temp.deleteOnExit();
		}

		// Hiding the owner dialog is the last step, after every message box above has been closed.
		parentDialog.setVisible(false);
	}
	/* here we show TSL_SIGNER Certificate dialog*/

	private void verifyTSLSigner(byte[] crt){

		try {
			String signTime = null;
			if(signDate!=null){
				SimpleDateFormat sdfOutput = new SimpleDateFormat (FPMainFrame.cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss"));
				signTime = sdfOutput.format(signDate);

			}
			final Certificate cert = new Certificate(crt);

			try {
				if(!FPMainFrame.bLegacyUI)
					Utils.openFormCertificate(FPMainFrame.parentFrame, cert);
				else{
					ShowDBCertDialog certDialog = new ShowDBCertDialog(parentDialog,
							true, this,
							FPMainFrame.dictionary.getString("ShowDBCertDialog.tsl.signer.title"));

					ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, cert , signTime, -1, new Date());
					workerCertDetail.start();
					certDialog.setVisible(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
						e.getMessage(),
						"Error",
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (CapiException e1) {
			trace("[verifySignerOperation] Capi Exception " + e1.getErrorCode() + ": " + e1.getMessage());
			errorMsg =
					FPMainFrame.dictionary.getString("ImportCDBCertWK.wrong.TSL.Signer.Cert") + " Capi Exception " + e1.getErrorCode() + ": " + e1.getMessage();                      
		}
	}

	protected void swingFunctions() {
		switch (execType) {

		case PREPARE_EXEC:

			trace("[swingFunctions]Executing PREPARE_EXEC...");

			parentDialog.setOperation(FPMainFrame.dictionary.getString("UpdateCDBDialog.Get.TSL.in.progress"), null);

			trace("[swingFunctions]PREPARE_EXEC Done.");

			break;

		case IMPORT_CERT:
			trace("[swingFunctions]Executing IMPORT_CERT...");

			parentDialog.setOperation(FPMainFrame.dictionary.getString("UpdateCDBDialog.jLabelImportStatus.importing"),
					certItem != null ? certItem.getName() : "");
			break;

		case STOP_EXEC:

			stopWork();
			break;	

		// Opens the proxy credential dialog, owned by the parent dialog's own parent, and passes
		// it this worker.
		case REQUEST_PROXY_CRED:
			ProxyCredDialog proxyCred = new ProxyCredDialog(parentDialog.parent, this);
			proxyCred.setVisible(true);
			trace("[swingFunctions]Executing REQUEST_PROXY_CRED...");
			break;

		case VERIFY_TSL_SIGNER_CERT:
			trace("[swingFunctions]Executing VERIFY_TSL_SIGNER_CERT...");

			parentDialog.setOperation(FPMainFrame.dictionary.getString("UpdateCDBDialog.Get.TSL.in.progress"), null);
			try {
				// getEncoded gives the DER bytes that verifyTSLSigner parses; an encoding failure
				// is stored in errorMsg instead of being thrown.
				byte[] signer = tslSignerCert.getEncoded();

				verifyTSLSigner(signer);

				trace("[swingFunctions]Executing VERIFY_TSL_SIGNER_CERT done.");
			} catch (CertificateEncodingException e) {
				trace("Exception " + e.getMessage());
				errorMsg =
						FPMainFrame.dictionary.getString("ImportCDBCertWK.wrong.TSL.Signer.Cert") + " Exception " + e.getMessage();
			}
			break;
		} // switch (execType)

	}

	/**
	 * Every message box uses this dialog as its owner, and stopWork hides it at the end.
	 */
	public GetTSLWK(
			UpdateCDBDialog parentDialog) {
		this.parentDialog = parentDialog;
	}

	/**
	 * The class-name prefix marks these lines in the shared SaveOutput log.
	 */
	private void trace(String msg)
	{
		SaveOutput.println("[GetTSLWK]" + msg);
	}

}

package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;

import javax.swing.JOptionPane;

/**
 * Initialises FileProtector on a background thread and then shows it on the Swing thread.
 */
public class FPInitWK extends FPWorker {

	boolean abort_operation = false;

	private String errorMsg = null;

	//  Exec-types
	private final int PREPARE_EXEC = 1;
	private final int SHOW_FP = 2;
	private final int STOP_EXEC = 3;

	private FileProtector fp = null;
	private boolean kMan = false;
	
	/**
	 * Performs the FP init in background.
	 * Also checks if the certificates' database needs to be updated.
	 */
	@Override
	protected void doWork() {
		int error = 0;
		// No case in swingFunctions matches PREPARE_EXEC, so this step runs nothing on the Swing
		// thread.
		execute(PREPARE_EXEC);
		try {
			// The cert database upgrade runs only after an INIT_OK result. The three listed
			// failure results end the process with exit codes 1, 2 and 3. Any other result goes
			// straight on to SHOW_FP.
			FileProtector.initResult res = fp.initFP();
			if (res == FileProtector.initResult.INIT_OK) {
				trace("[doWork] init fp OK");
				upgradeCertDB();
				trace("[doWork] update cert db OK");
			} else if (res == FileProtector.initResult.INIT_ERR1) {
				trace("[doWork] fp init err 1");
				System.exit(1);
			} else if (res == FileProtector.initResult.INIT_ERR2) {
				trace("[doWork] fp init err 2");
				System.exit(2);
			} else if (res == FileProtector.initResult.INIT_NOFRAME) {
				trace("[doWork] FP no frame");
				System.exit(3);
			}
		} catch (Exception e) {
			trace("[doWork] Error while initing FP: " + e.toString());
			errorMsg = e.toString();
			if (SaveOutput.isLogginActive()) {
				e.printStackTrace();
			}
			execute(STOP_EXEC);
			return;
		}
		execute(SHOW_FP);
	}

	@Override
	protected void swingFunctions() {
		switch (execType) {

		case SHOW_FP: {
			fp.showFP(kMan);
		}
		case STOP_EXEC:
			stopWork();
			break;
		}
	}

	private void stopWork() {
		trace("[stopWork]");
		if (errorMsg != null) {
			JOptionPane.showMessageDialog(null, errorMsg, "FileProtector", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Checks if the certificates' database needs to be updated.
	 * This is done only once, as recorded by a flag in the configuration file.
	 * For each certificate, the method checks if the "keyUsage" value is set,
	 * and if not it retrieves it from the certificate and stores it in the certDB 
	 * @throws CertDBException
	 */
	void upgradeCertDB() throws CertDBException{
		trace("[upgradeCertDB]Verifing if upgrade is required...");
		// The flag is set after a successful check, even when nothing needed storing. A store
		// failure rethrows before the flag is set, so the upgrade is tried again on the next
		// start.
		if (!FPMainFrame.cfg.getBinElement(FPConfigFile.CERTDB_UPGRADE, false)){
			boolean updateRequired = false;
			//begin the update process.
			//first list all certificates
			trace("[upgradeCertDB]Listing certificates...");
			CertDBItem[] items = FPMainFrame.cdb.list(7);
			trace("[upgradeCertDB]Retrieving certificates' usage...");
			for (int i=0; i<items.length; i++){
				//accessing the usage field will force its refresh
				int usage = items[i].getUsage();
				if(items[i].updateKeyUsage()){
					//remember that the certDB has been updated at least once
					updateRequired = true;
				}
			}
			if(updateRequired){
				trace("[upgradeCertDB]CertDB update required...");
				try {
					FPMainFrame.cdb.store();
					trace("[upgradeCertDB]certDB stored successfully");
				} catch (CertDBException e) {
					// The database is restored before rethrowing, so the caller sees the failure
					// but not a half-written database.
					trace("[upgradeCertDB]Exception " + e.getErrorCode() + " storing CertDB.Trying to restore...");
					CertDBDialog.restoreCDB();
					trace("[upgradeCertDB]CertDB restored successfully.");
					throw e;
				}
			}else{
				trace("[upgradeCertDB]CertDB upgrade not necessary");
			}
			//set the flag "certDB already updated", so that it won't be done again.
			FPMainFrame.cfg.setBinElement(FPConfigFile.CERTDB_UPGRADE, true);
			FPMainFrame.cfg.saveConfigFile();
		}else{
			trace("[upgradeCertDB]CertDB upgrade already performed");
		}
	}
	
	public FPInitWK(FileProtector fp, boolean kMan) {
		this.fp = fp;
		this.kMan = kMan;
	}

	private void trace(String msg) {
		SaveOutput.println("[FPInitWK]" + msg);
	}
}

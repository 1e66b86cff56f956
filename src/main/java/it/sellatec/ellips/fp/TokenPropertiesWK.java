/*
 * Gathers token properties for TokenPropDialog on the worker side and shows them on the UI side.
 * doWork formats the free space it was given, asks the provider for the maximum RSA key length and
 * for whether keys can be imported, then calls execute with SHOW_RESULTS to fill the dialog. A
 * CapiException skips the results step and sets an error message instead. Every path ends in
 * STOP_EXEC, and stopWork re-enables the dialog and shows it.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import javax.swing.JOptionPane;

public class TokenPropertiesWK extends FPWorker {
	
	TokenPropDialog		parentDialog;
	boolean				abort_operation = false;
	private String		errorMsg = null;
    private final int	PREPARE_EXEC = 1;
    private final int	SHOW_RESULTS = 2;
    private final int	STOP_EXEC = 3;
    
    private String		keyLength = null;
    private boolean		canImport = false;
    private TokenNode	tkNode = null;
    private int			freeSpace = 0;
    private String		freeSpaceStr = null;
	
	/**
	 * freeSpace comes from the caller; any negative value is shown as not available.
	 */
	public TokenPropertiesWK (TokenPropDialog parentDialog, TokenNode root, int freeSpace) {
		this.parentDialog = parentDialog;
		this.tkNode = root;
		this.freeSpace = freeSpace;
	}
	
	protected void doWork() {
		int			error = 0;
		
		execute(PREPARE_EXEC);
		
		try {
			// Example: 2048 gives the free-space label, then "2048 bytes"; -1 gives the label
			// followed by the not-available text.
			if (freeSpace < 0) {
				freeSpaceStr = FPMainFrame.dictionary.getString("DefaultPropDialog.jLabelDim.labelFreeSpace")+" "+FPMainFrame.dictionary.getString("DefaultPropDialog.ObjSize.NotAvailable");
			} else {
				freeSpaceStr = FPMainFrame.dictionary.getString("DefaultPropDialog.jLabelDim.labelFreeSpace")+" "+freeSpace+" bytes";
			}
			// getting available keys length
			keyLength = Integer.toString(FPMainFrame.cps.getMaxRSAKeyLength()) + " bit";
			// get credential importing ability
			canImport = FPMainFrame.cps.canImportKeys();			
			
			// Reached only if both provider calls succeed, so the dialog is never filled with
			// partial results.
			execute(SHOW_RESULTS);			
		} catch (CapiException e) {
			trace ("[doWork] Error importing certificate: " + e.getMessage());
			if (SaveOutput.isLogginActive()) {
				e.printStackTrace();
			}
			abort_operation = true;
            errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            
            // Returns right after, so STOP_EXEC runs once on the error path as well.
            execute(STOP_EXEC);
            return;
		}

		execute(STOP_EXEC);
	}

	private void stopWork() {
		parentDialog.pauseProgressBar();
	
		// The warning is parented to the dialog's caller and shown before the dialog is re-enabled
		// and made visible.
		if (abort_operation) 
			JOptionPane.showMessageDialog (parentDialog.caller, errorMsg, FPMainFrame.dictionary.getString("TokenPropDialog.Error.title"), JOptionPane.WARNING_MESSAGE);

		parentDialog.resetProgressBar();
		parentDialog.resetOperation();
		parentDialog.setEnabled(true);
		parentDialog.setVisible(true);
	}	
	
	protected void swingFunctions () {
		
		switch (execType) {
		case PREPARE_EXEC:
			trace ("[swingFunctions]Executing PREPARE_EXEC...");
			try {
				// Waits one second while the dialog is not yet visible before starting the
				// progress bar; an interrupt only cuts the wait short.
				if (!parentDialog.isVisible()) 
				sleep (1000);
			} catch (InterruptedException e) {}
			parentDialog.playProgressBar();
			parentDialog.setOperation(FPMainFrame.dictionary.getString("TokenPropDialog.Operation.GetInfo"));
			parentDialog.setEnabled(false);
			trace ("[swingFunctions]PREPARE_EXEC Done.");
           	break;
        
		case SHOW_RESULTS:
			trace ("[swingFunctions]Executing SHOW_RESULTS...");
			// jLabelDim comes from DefaultPropDialog and is reused here to show the token's free
			// space.
			parentDialog.jLabelDim.setText(freeSpaceStr);
			// set keylenght
			if (keyLength != null) {
				parentDialog.setKeyLength(keyLength);
			}
			parentDialog.setImpPKCS12(canImport);
			trace ("[swingFunctions]SHOW_RESULTS Done.");
			break;
			
		case STOP_EXEC:
			stopWork();
			return;
		}
	}
	
	private void trace(String mes) {
		SaveOutput.println("[TokenPropertiesWK]" + mes);
	}
}

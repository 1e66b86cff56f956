/*
 * Reads token information for ShowTokenInfoDialog and drives the dialog in three steps.
 * PREPARE_EXEC disables OK, FILL_FIELDS_EXEC hands the strings to fillFields, which shows the
 * dialog, and STOP_EXEC re-enables OK and reports any CapiException in a warning box. The array it
 * passes on holds the getInfo entries followed by the label, the serial number and the ATR.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.provider.Token;

import javax.swing.JOptionPane;

public class ShowTokenInfoWorker extends FPWorker {

	ShowTokenInfoDialog parentDialog;
	boolean abort_operation = false;
	private String errorMsg = null;
	
	String[] tkInfosTmp = null;
	String[] tkInfos = null;
	

	private final int PREPARE_EXEC = 1;
	private final int FILL_FIELDS_EXEC = 2;
	private final int STOP_EXEC = 3;
 
	protected void doWork() {
		
		int error = 0;
		
			execute(PREPARE_EXEC);
		
			try {
				
				tkInfos = FPMainFrame.cps.getInfo();
				tkInfosTmp = FPMainFrame.cps.getInfo();
				
				
				// Three extra slots follow the getInfo entries: label, serial number and ATR in
				// hex.
				tkInfos = new String[tkInfosTmp.length+3];
				
				for (int i=0; i<tkInfosTmp.length;i++){
					tkInfos[i] = tkInfosTmp[i];
				}
				
				try {
					tkInfos[tkInfosTmp.length] = FPMainFrame.cps.getLabel();
					tkInfos[tkInfosTmp.length+1] = FPMainFrame.cps.getSerialNumber();
					// When the first entry is "Software" in any letter case, the ATR slot gets N/A
					// and no ATR is read.
					if (tkInfos[0].compareToIgnoreCase("Software")==0)
						tkInfos[tkInfosTmp.length+2] = "N/A"; 
					else{
						tkInfos[tkInfosTmp.length+2] = Util.dumpHex(Token.getATR()); 
					}
					
											
				}
				
				catch (Exception ex){
					// If any of the three lookups fails, all three slots become N/A, including any
					// already filled.
					tkInfos[tkInfosTmp.length] = "N/A";
					tkInfos[tkInfosTmp.length+1] = "N/A";
					tkInfos[tkInfosTmp.length+2] = "N/A";
				}
				
			}catch(CapiException cex) {
				abort_operation = true;
				errorMsg = ApiMessages.getMsg(cex.getErrorCode(),cex.getMessage());
			}
			catch(Exception e) {

				e.printStackTrace();
			}
			execute(FILL_FIELDS_EXEC);

			
			execute(STOP_EXEC);
		

	}


	/**
	 * Runs as the STOP_EXEC step, after fillFields has returned.
	 */
	private void stopWork() {
		
		parentDialog.enableDoneOperation();
		if(abort_operation)
			JOptionPane.showMessageDialog(FPMainFrame.parentFrame,errorMsg,
					FPMainFrame.dictionary.getString("ShowTokenInfoWorker.readingOperationError.message"),
					JOptionPane.WARNING_MESSAGE);
		
	}

	protected void swingFunctions() {
		switch(execType) {
			case PREPARE_EXEC:
				trace("[swingFunctions]Executing PREPARE_EXEC...");
				
				parentDialog.disableDoneOperation();
				trace("[swingFunctions]PREPARE_EXEC Done.");
				break;
			case FILL_FIELDS_EXEC:
				trace("[swingFunctions]Executing FILL_FIELDS_EXEC...");
				
				parentDialog.fillFields(tkInfos);
							
				break;	
			
		
			case STOP_EXEC:
				// this method contains all the operations executed at the end of the work
				stopWork();
				break;
				
		}
	}

	public ShowTokenInfoWorker(ShowTokenInfoDialog parentDialog) {
		
		this.parentDialog = parentDialog;
	}
	
	private void trace(final String message) {
		SaveOutput.println("[ShowTokenInfoWorker]" + message);
	}
}

/*
 * Saves the certificate of one database entry to a file on behalf of ExportCDBCertDialog. doWork
 * extracts the certificate bytes in the chosen format, asks before overwriting an existing file,
 * and writes it. It announces each stage through execute with a step code that swingFunctions
 * switches on to drive the dialog's progress bar, label and prompts. The outcome reaches stopWork
 * in abort_operation and errorMsg: an abort with a message shows a warning, an abort without one
 * (overwrite declined) is silent, and success shows an information box and hides the dialog. The
 * success path and each of the three early returns send STOP_EXEC once.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.File;

import javax.swing.JOptionPane;

public class ExportCDBCertWK extends FPWorker
{
    ExportCDBCertDialog parentDialog;

    
    /**
     * Indica se abortisce l'operazione.
     */
    boolean abort_operation = false;
    /**
     * Null together with abort_operation means the user declined to overwrite, and stopWork then
     * shows no message.
     */
    private String errorMsg = null;

    private final int PREPARE_EXEC   	= 1;
    private final int EXTRACT_CERT   	= 2;
    private final int EXPORT_CERT    	= 3;
    private final int SAVE_FILE   		= 4;
    private final int OVERWRITE_FILE 	= 5;
    private final int STOP_EXEC   		= 6;
    
    private String certFileName = null;
    private byte[] cert  = null;

    private boolean derFormat;
    private CertDBItem cdbItem;
	
	
//***************************************************************************//
//*************************** Methods section *******************************//
//***************************************************************************//
    

    protected void doWork()
    {
        // Inizializzo le variabili locali.
        int errNum = 0;
        
        execute(PREPARE_EXEC);
        
        byte[] cert = null;
        
        trace("Checking alias...");
        trace("Checking filename...");
        
        // A null or empty name aborts with the not-specified message, and a name of only spaces
        // also ends there because the constructor trims it.
        if( (certFileName != null) && (certFileName.length() >= 1) )
        {
            execute(EXTRACT_CERT);
            
            try
            {
            	// Extract certificate
            	trace("Extracting certificate...");
            	// derFormat is true when the dialog's DER button was selected.
            	cert = cdbItem.getCert(derFormat);            	
            	trace("Certificate extracted");
            	
                execute(SAVE_FILE);
                trace("Saving to file " + certFileName + "...");

               //Check if file existing
				if (new File(certFileName).exists())
				{
					// Chiedo conferma se sovrascrivere il file...
					execute(OVERWRITE_FILE);

					// This is read right after execute(OVERWRITE_FILE), so the check relies on
					// swingFunctions having stored the user's answer by then.
					if (abort_operation)
					{
						// Non sovrascrivo il file
						errorMsg = null;
						execute(STOP_EXEC);
						return;
					}
				}
				// Store file
                  Util.saveToFile(cert, certFileName);
                  trace("File " + certFileName + " successfully created");
            }
            catch(CapiException e)
            {
                trace("[doWork] Error importing certificate: " + e.getMessage());
                // The stack trace is printed only when logging is active, while the trace line
                // above is written either way.
                if(SaveOutput.isLogginActive())
                {
                    e.printStackTrace();
                }
                abort_operation = true;
                // The text shown comes from ApiMessages, looked up by the exception's error code
                // with its own message also passed.
                errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
                execute(STOP_EXEC);
                return;
            }
            
            execute(STOP_EXEC);
        }
        else
        {
            abort_operation = true;
            errorMsg = FPMainFrame.dictionary.getString("ExportCDBCertWK.FileNotSpec.message");
            execute(STOP_EXEC);
            return;
        }
    }

    
    private void stopWork()
    {
        // Stops the dialog's progress bar and sets it back to zero before any message box,
        // whatever the outcome.
        this.parentDialog.pauseProgressBar();
        this.parentDialog.resetProgressBar();
            
        if(this.abort_operation)
        {
            if(this.errorMsg != null)
            {
                JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                errorMsg,
                                FPMainFrame.dictionary.getString("ExportCDBCertWK.ExportError.title"),
                                JOptionPane.WARNING_MESSAGE);
            }
            
            this.parentDialog.resetOperation();
            // Enabled again so the user can correct the path or format and retry; on success the
            // dialog is hidden instead.
            this.parentDialog.setEnabled(true);
        }
        else
        {
            JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                      FPMainFrame.dictionary.getString("ExportCDBCertWK.Information.message"),
                                      FPMainFrame.dictionary.getString("ExportCDBCertWK.Information.title"),
                                      JOptionPane.INFORMATION_MESSAGE);
            this.parentDialog.setVisible(false);
        }
        
    }
    
    protected void swingFunctions()
    {
        switch(execType)
        {
         case PREPARE_EXEC:
         {
            trace("[swingFunctions]Executing PREPARE_EXEC...");
            parentDialog.playProgressBar();
            parentDialog.setOperation(FPMainFrame.dictionary.getString("ExportCDBCertWK.Operation.GetCert"));
            trace("[swingFunctions]PREPARE_EXEC Done.");
            break;
         }
         case EXTRACT_CERT:
         {
            trace("[swingFunctions]Executing PREPARE_EXEC...");
            parentDialog.playProgressBar();
            parentDialog.setOperation(FPMainFrame.dictionary.getString("ExportCDBCertWK.Operation.ExtractCert"));
            trace("[swingFunctions]PREPARE_EXEC Done.");
            break;
         }
         case EXPORT_CERT:
         {
            trace("[swingFunctions]Executing EXPORT_CERT...");
            parentDialog.playProgressBar();
            parentDialog.setOperation(FPMainFrame.dictionary.getString("ExportCDBCertWK.Operation.ExpCert"));
            trace("[swingFunctions]EXPORT_CERT Done.");
            break;
         }
         case SAVE_FILE:
         {
            trace("[swingFunctions]Executing SAVE_FILE...");
            parentDialog.setOperation(FPMainFrame.dictionary.getString("ExportCDBCertWK.Operation.SaveFile"));
            trace("[swingFunctions]SAVE_FILE Done.");
            break;
         }
         case OVERWRITE_FILE:
         {
         	// Interaction with user ....

            trace("[swingFunctions]Executing MANAGE_CRED_TYPE...");

            // The bar is paused while the yes/no question is open and restarted once it is
            // answered.
            parentDialog.pauseProgressBar();

            // Confirmation to user necessary to overwrite
            int ret = Utils.showOptionDialog(FPMainFrame.parentFrame,
                		FPMainFrame.dictionary.getString("ExportCDBCertWK.Overwrite.message"),
                		FPMainFrame.dictionary.getString("ExportCDBCertWK.Overwrite.title"),
                		JOptionPane.YES_NO_OPTION, 
                		JOptionPane.QUESTION_MESSAGE,
 		 		 		 		 		 		null,     // do not use a custom Icon
 		 		 		 		 		 		null,
 		 		 		 		 		 		null);
            

            // Any result other than YES_OPTION sets abort_operation, which doWork treats as a
            // refusal.
            if (ret != JOptionPane.YES_OPTION)
            	abort_operation = true;
            

            parentDialog.playProgressBar();
           
            trace("[swingFunctions]MANAGE_CRED_TYPE Done.");
            break;
         }
         case STOP_EXEC:
         {
            stopWork();
            break;
         }

        }

        return;
    }

    public ExportCDBCertWK(ExportCDBCertDialog parentDialog, String certFileName, CertDBItem cdbItem, boolean derFormat)
    {
    	this.cdbItem = cdbItem;
    	this.derFormat = derFormat;
    	
        this.parentDialog = parentDialog;
        // Trims the name, so certFileName must not be null; " out.cer " becomes "out.cer", and a
        // blank name becomes empty.
        this.certFileName = certFileName.trim();
        this.cert = cert;
    }
    
    private void trace(String msg)
    {
        SaveOutput.println("[ExportCDBCertWK]"+msg);
    }

}

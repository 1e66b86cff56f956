/*
 * Carries out the PKCS#11 PIN unblock for UnblockPINDialog and reports the outcome to it. doWork
 * passes UNBLOCKPIN_EXEC to execute, then, when the configuration asks for it, checks that the
 * token's ATR matches its configuration before calling cps.unblockPIN(PUK, PIN). Each of its three
 * exits passes STOP_EXEC to execute. swingFunctions switches on execType: the first code labels
 * the operation and starts the progress bar, and the second runs stopWork. doWork leaves its
 * findings in abort_operation, atr_check and errorMsg; stopWork reads them to show an error and
 * re-enable the dialog, or to report success and hide it.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import javax.swing.JOptionPane;

/**
 * Classe worker per lo sblocco del PIN (PKCS#11).
 */
public class UnblockPINDialogWK extends FPWorker{
    UnblockPINDialog parentDialog;
    
    /**
     * Cleared only by the ATR-mismatch branch; stopWork treats false as a request for
     * auto-configuration.
     */
    boolean atr_check = true;
    boolean abort_operation = false;
    /**
     * Message for the failure dialog; stopWork shows no dialog when it is null.
     */
    private String errorMsg = null;
    
    /**
     * Codes passed to execute and matched in swingFunctions; other values do nothing.
     */
    private final int UNBLOCKPIN_EXEC          = 1;
    private final int STOP_EXEC                = 2;
    
    /**
     * PUK holds the dialog's unblock-code field and PIN the new PIN that the dialog has already
     * checked.
     */
    private String PUK = null;
    private String PIN = null;
        
    /**
     * @inheritDoc
     */
    protected void doWork() {
        int error = 0;
        
        execute(UNBLOCKPIN_EXEC);
        
        try {
            boolean doATRCheck = FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK, true);
            
            // Short-circuit: when the check is off, the ATR is never read; the check defaults to
            // true when the key is absent.
            if(doATRCheck && !FPMainFrame.cps.verifyATRMatchTokenConfig()){
                trace("[doWork] ATR does not match P11 ");

                abort_operation = true;
                atr_check = false;
                errorMsg = FPMainFrame.dictionary.getString("ChangePINDialog.ATRNotMatchTokenConfig.msg");

                execute(STOP_EXEC);
                return;
            }

            // Esegue lo sblocco PKCS#11
            FPMainFrame.cps.unblockPIN(PUK, PIN);
            
        } catch (CapiException e) {
            trace("[doWork] Error while unblocking PIN: " + e.getMessage());
            if(SaveOutput.isLogginActive())
                e.printStackTrace();

            // A failed unblock keeps atr_check true, so stopWork shows the error but does not
            // start auto-configuration.
            abort_operation = true;
            errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            execute(STOP_EXEC);
            return;
        }
        
        execute(STOP_EXEC);
        return;
    }
    
    /**
     * @inheritDoc
     */
    protected void swingFunctions() {
        switch(execType){
            case UNBLOCKPIN_EXEC:
                trace("[swingFunctions]Executing UNBLOCKPIN_EXEC...");
                parentDialog.setOperation(FPMainFrame.dictionary.getString("UnblockPINDialog.Operation.UnblockingPIN"));
                parentDialog.playProgressBar();
                trace("[swingFunctions]UNBLOCKPIN_EXEC Done.");
                break;
                
            case STOP_EXEC:
                stopWork();
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Termina il wizard visualizzando un messaggio d'errore in caso di fallimento.
     */
    private void stopWork(){
        trace("[stopWork]");
        
        // The bar stops and returns to 0 on both the failure and the success path.
        parentDialog.pauseProgressBar();
        parentDialog.resetProgressBar();
        
        trace("[stopWork] abort operation? "+abort_operation);
        if(abort_operation){                
            // On an ATR mismatch, the message gains an HTML auto-configuration note, or becomes
            // null in silent mode so no dialog appears.
            if(!atr_check){
                String tmp = "<html>"+errorMsg+"<br><b>"+FPMainFrame.dictionary.getString("PSChooser.AutoConfig.msg")+"</b></html>";

                if(!FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, false))
                    errorMsg = tmp;
                else
                    errorMsg = null;                  
             }
            
            if(errorMsg!=null){
                JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                        errorMsg,
                        FPMainFrame.dictionary.getString("UnblockPINDialog.unblockError.title"),JOptionPane.WARNING_MESSAGE);        
            }
            
            // Inputs are re-enabled before any auto-configuration so the user can retry
            // afterwards.
            parentDialog.resetOperation();
            parentDialog.setEnabled(true);  
            
            if(!atr_check)
                parentDialog.autoSelectProtectedStorage();
            
            // After a failure the dialog stays open; only the success path below hides it.
            return;
        } 

        // Visualizza un messaggio che informa l'utente della buona riuscita dell'operazione
        JOptionPane.showMessageDialog(FPMainFrame.parentFrame, 
                FPMainFrame.dictionary.getString("UnblockPINDialog.Information.message"), 
                FPMainFrame.dictionary.getString("UnblockPINDialog.Information.title"), 
                JOptionPane.INFORMATION_MESSAGE);
        
        // Chiude la finestra
        parentDialog.setVisible(false);
    }
    
    /**
     * Only stores its arguments; the unblock starts when the dialog calls start().
     */
    public UnblockPINDialogWK(UnblockPINDialog parentDialog, String PUK, String PIN){
        this.parentDialog = parentDialog;
        this.PUK = PUK;
        this.PIN = PIN;
    }
        
    private void trace(String msg){
        SaveOutput.println("[UnblockPINDialogWK]"+msg);
    }
}

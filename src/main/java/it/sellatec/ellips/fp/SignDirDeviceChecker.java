/*
 * Runs the device check that comes before a signing run. doWork first asks swingFunctions, through
 * execute, to make sure an input directory is chosen. It then either gets remote-signature
 * credentials or logs in to the local token, and finally runs stopWork through STOP_EXEC. errMsg
 * is the shared outcome. While it is null, the run has succeeded and the parent dialog is
 * re-enabled. The value "nomsg" closes the dialog without a message, and any other text is shown
 * before closing. exitOnTermination decides whether the application exits afterwards.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.utils.RemoteSignatureCredDialog;

import javax.swing.JOptionPane;

public class SignDirDeviceChecker extends FPWorker {
    /**
     * Holds either a SignDirDialog or a SignMultiDialog, the latter stored by the second
     * constructor; hasToCachepin depends on this runtime type.
     */
    SignDirDialog parentDialog;
    
    // Constants for execution
    private final int PREPARE_EXEC = 1;
    private final int REQUEST_REMOTE_SIG_CRED = 2;
    private final int STOP_EXEC = 3;

    /**
     * Null means no failure so far; "nomsg" marks a failure that needs no message, and any other
     * value is shown by stopWork.
     */
    private String errMsg = null;
    private boolean exitOnTermination;

    /**
     * Cleared only by the SignMultiDialog constructor, so that PREPARE_EXEC skips
     * checkDirectoryInput.
     */
    private boolean checkInputDir = true;

    /**
     * Main work of this SwingWroker.
     */
    protected void doWork() {
        try{
            trace("SignDirChecker");
            
            // PREPARE_EXEC may set errMsg when no directory is picked; the check below then stops
            // before the device is touched.
            execute( PREPARE_EXEC );            
            if ( errMsg != null ){
                execute( STOP_EXEC );
                return;
            }
        
            checkDevice();
            // STOP_EXEC runs whether or not checkDevice recorded an error; stopWork reads errMsg
            // to choose between closing and re-enabling the dialog.
            execute( STOP_EXEC );

        }catch(Exception e){
            trace("[doWork] Exception:" + e.getMessage());
            errMsg = e.getMessage();
            execute( STOP_EXEC );
            return;
        }
    }

    /**
     * Swing components functions running into EDT.
     */
    protected void swingFunctions() {
        switch(execType){
            case PREPARE_EXEC:
                trace("[swingFunctions]Executing PREPARE_EXEC...");
                if (checkInputDir) {
                    // A false result means checkDirectoryInput has already set errMsg; the break
                    // only skips the done trace.
                    if ( !checkDirectoryInput() ) break;
                }
                trace("[swingFunctions]PREPARE_EXEC Done.");
                break;
            case REQUEST_REMOTE_SIG_CRED:
                // The dialog receives this worker; checkDevice later reads canceled_by_user and
                // the remote_sign_user and remote_sign_pwd fields.
                RemoteSignatureCredDialog remoteCred = new RemoteSignatureCredDialog(parentDialog.DSUmf, this);                
                remoteCred.setVisible(true);
                trace("[swingFunctions]Executing REQUEST_REMOTE_SIG_CRED...");
                break;
            case STOP_EXEC:
                // stopWork closes or re-enables the parent dialog depending on errMsg.
                this.stopWork();
                return;
                
        }        
    }
    
    /**
     * Class constructor.
     *
     * @param   parentDialog    Parent dialog.
     * @param   exitOnTermination   true if app exit on dialog termination.
     */
    public SignDirDeviceChecker(SignDirDialog parentDialog, boolean exitOnTermination){
        this.parentDialog = parentDialog;
        this.exitOnTermination = exitOnTermination;
    }
    
    /**
     * Class constructor.
     *
     * @param   parentDialog    Parent dialog.
     * @param   exitOnTermination   true if app exit on dialog termination.
     */
    public SignDirDeviceChecker(SignMultiDialog parentDialog, boolean exitOnTermination){
        this.parentDialog = parentDialog;
        this.exitOnTermination = exitOnTermination;
        // With checkInputDir false, PREPARE_EXEC never calls checkDirectoryInput and so never sets
        // errMsg.
        this.checkInputDir = false;
    }

    /*
     * token login
     */
    private void doLogin() {
        // token.login.bio defaults to 0. A value of 0, or one with neither bit 0 nor bit 1 set,
        // shows the PIN dialog. Bit 0 logs in with an empty PIN, and otherwise bit 1 calls the
        // no-argument login. For example, 3 takes the empty-PIN branch because bit 0 is tested
        // first, while 4 shows the dialog.
        int loginFilter = FPMainFrame.cfg.getIntElement("token.login.bio", 0 );
        trace("login filter from cfg = " + loginFilter);
        
        if( loginFilter == 0 || (loginFilter & 3) == 0 ) {
            trace("[checkDevice]:Launching logging dialog...");    
            TokenLogin tkLoginDialog = 
                new TokenLogin( FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"), true, false);
            tkLoginDialog.setLocation(20,20);
            
            // The cast holds because hasToCachepin returns true only when parentDialog is a
            // SignMultiDialog.
            if (hasToCachepin()) {
                tkLoginDialog.cachePIN((SignMultiDialog)parentDialog);
            }
            
            tkLoginDialog.setVisible(true);
            
        } else {
            
            if( (loginFilter & 1) > 0 ) {
                
                trace("Non visualizzo dialogo Login e chiamo C_login con PIN uguale a stringa vuota");
                try {
                    FPMainFrame.cps.login( "" );
                } catch (CapiException ce) {
                    JOptionPane.showMessageDialog(this.parentDialog, ApiMessages.getMsg( ce.getErrorCode(), ce.getMessage() ),
                         FPMainFrame.dictionary.getString("TokenLogin.login.error"),
                         JOptionPane.WARNING_MESSAGE);
                    // The warning has already been shown here. If the token then reports not
                    // logged in, checkDevice replaces this text with "nomsg", so stopWork does not
                    // show it a second time.
                    this.errMsg = ApiMessages.getMsg( ce.getErrorCode(), ce.getMessage() );
                    return;
                }
                
            } else if( (loginFilter & 2) > 0 ) {
                
                trace("Non visualizzo dialogo Login e chiamo Open Session Authentication Path");
                try {
                    FPMainFrame.cps.login();
                } catch (CapiException ce) {
                    JOptionPane.showMessageDialog(this.parentDialog, ApiMessages.getMsg( ce.getErrorCode(), ce.getMessage() ),
                            FPMainFrame.dictionary.getString("TokenLogin.login.error"),
                            JOptionPane.WARNING_MESSAGE);
                    this.errMsg = ApiMessages.getMsg( ce.getErrorCode(), ce.getMessage() );
                    return;
                }
            }
        }
    }
    
    /**
     * Check token.
     */
    private void checkDevice(){
        try{
            // Remote Signature
            if (parentDialog.isRemoteSign()) {
                // Remote signing skips the token login entirely. A user cancel in the credential
                // dialog becomes a CapiException with code 1005, which the catch below turns into
                // errMsg.
                execute(REQUEST_REMOTE_SIG_CRED);
                if (((FPWorker)this).canceled_by_user) {
                    throw new CapiException ("Operazione interrotta", 1005);
                }
                trace ("[dowork] initing remote signature .... ");
                Utils.remoteSignLogin(remote_sign_user,remote_sign_pwd);
                // The return skips the isLogged check below, which concerns only the local token.
                parentDialog.loadCredentials();

                return;
            }
 
            // Without PIN caching, login runs only when the token is not already logged in. With
            // caching, doLogin runs even if it is, so the PIN dialog can cache the PIN.
            if( !hasToCachepin() ) {
                if( FPMainFrame.cps.isLogged() == false ) {
                    trace("[checkDevice] Device not logged in.");
                    doLogin();
                }
                
            } else {
                trace("[checkDevice] Device not logged in.");
                doLogin();
                
            }

            // Verify if login was succesfull
            if( FPMainFrame.cps.isLogged() == true ){
                // Getting credentials list.
                trace("[checkDevice] credentials");
                parentDialog.loadCredentials();

            }else{
                trace("[checkDevice] Login process failed.");
                // "nomsg" makes stopWork close the dialog without showing any text.
                errMsg = "nomsg";
            }

        }catch(CapiException e){
            trace("[checkDevice]: CapiException " + e.getErrorCode() + " - " + e.getMessage());
            // ApiMessages.getMsg turns the error code and message into the text that stopWork
            // shows.
            errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
        }catch(Throwable e){
            // A Throwable with a null message falls back to its string form, so stopWork still
            // treats the run as a failure.
            errMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
            trace("[checkDevice]: Exception " + e.getMessage());
        }        
    }
    
    /**
     * Verify if we want cache the pin
     */
    private boolean hasToCachepin() {
        // True only for a SignMultiDialog parent whose token isGemalto accepts.
        if (this.parentDialog instanceof SignMultiDialog) {            
            if(isGemalto(FPMainFrame.cps) ) {
                trace("[hasToCachepin] SignMultiDialog and gemalto library ... cache pin is true");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Verify if device lib is gemalto
     * @return true if the device support pin cache 
     */
    protected static boolean isGemalto(Token tk) {
        // Only a token.type of PKCS11Token is probed. The second getInfo entry is searched
        // case-insensitively for "gclib " including its trailing space, and a CapiException from
        // getInfo counts as false.
        String tkType = FPMainFrame.cfg.getElement("token.type");
        if( tkType != null && tkType.equals("PKCS11Token")) {
            
            try {
                String[] info = tk.getInfo ();
                trace("token info[0] :"+ info[0]);
                trace("token info[1] :"+ info[1]);
                String lib = info[1];
                if ( (lib != null) && ( lib.toLowerCase().indexOf("gclib ") != -1) ) {
                    trace("[isGemalto] return true");
                    return true;
                }
                return false;
            } catch (CapiException e) {
                e.printStackTrace();
                return false;
            }
            
        } else {
            return false;
        }
    }
    
    /*
     * Verify if the specified directory is correct.
     */
    private boolean checkDirectoryInput(){
        try{
            // Verify if directory is selected.
            if (parentDialog.currentDirName != null) {
                return true;
                
            } else {
                trace("[checkDirectoryInput] Directory is null.");
                // After browsePath(1), a null getDirName counts as no selection; a chosen name is
                // copied into textField2.
                parentDialog.browsePath( 1 );
                if (parentDialog.getDirName() != null) {
                    parentDialog.textField2.setText(parentDialog.getDirName());
                    return true;

                }else{
                    trace("[checkDirectoryInput] Directory not selelcted.");
                    errMsg = "nomsg";
                    return false;
                }
            }
        }catch(Exception e){
            // A null exception message falls back to the string form, so errMsg stays non-null and
            // the run is treated as failed.
            errMsg = (e.getMessage() != null) ? e.getMessage() : e.toString();
            trace("[checkDirectoryInput] Exception " + e.getMessage());
            return false;
        }        
    }
    
    /**
     * Complete task execution of the current SwingWroker.
     */
    private void stopWork(){
        // With errMsg set, any text other than "nomsg" is appended to the main frame's message
        // area when the application keeps running, and is always shown in a warning box. The
        // dialog is then hidden and disposed, and exitFP(false) is called when exitOnTermination
        // is set. With errMsg null, the dialog is only re-enabled.
        if (errMsg != null) {

            if (!errMsg.equals("nomsg")) {
                if (!exitOnTermination)
                    parentDialog.DSUmf.appendToMsgArea(errMsg);
            }
            // Print error.
            if (!errMsg.equals("nomsg")) {
                JOptionPane.showMessageDialog(parentDialog, errMsg,
                    FPMainFrame.dictionary.getString("SignerDetail.ErrorCK.label"),
                    JOptionPane.WARNING_MESSAGE);
            }

            parentDialog.setVisible(false);
            parentDialog.dispose();

            if (exitOnTermination)
                parentDialog.DSUmf.exitFP(false);

            trace("STOP Done.");
        }else{
            parentDialog.setEnabled(true);
            trace("STOP Done.");
        }
    }
    
    /**
     * Write trace.
     */
    private static void trace(String msg){
        // Every trace line is tagged with the class name and written through SaveOutput.
        SaveOutput.println("[SignDirDeviceChecker]" + msg);
    }

}

/*
 * Computes the SHA-256 digest of a file picked through the owning dialog and shows the hex result,
 * or an error, in that dialog. doWork runs three steps in a fixed order (PREPARE_EXEC, GEN_HASH,
 * STOP_EXEC) by passing each code to execute, and swingFunctions switches on execType to update
 * the dialog for that step. The file name is set during PREPARE_EXEC, possibly by browsing, so
 * doWork reads it only afterwards. Failures are collected in errorMsg, which stopWork checks to
 * choose between a warning and showing the dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.provider.Crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Hex;

/**
 * Worker thread that calculates the SHA-256 hash of a file.
 */
public class CalculateHashWK extends FPWorker
{
	CalculateHashDialog parentDialog;
	boolean abort_operation=false;
	/**
	 * Stays null on success; any handler in doWork sets it, and stopWork takes the error path
	 * whenever it is non-null.
	 */
	private String errorMsg=null;
	
    
    /**
     * Step codes passed to execute and matched in swingFunctions, so the three values must stay
     * distinct.
     */
    private final int PREPARE_EXEC=1;
    private final int GEN_HASH=2;
    private final int STOP_EXEC=3;
    
    /**
     * This method performs the requested operation (hash calculation of the chosen file)
     */
    protected void doWork ()
	{
        int error=0;
        
        // Executing PREPARE_EXEC
        execute(PREPARE_EXEC);
        
        // A null name after PREPARE_EXEC means no file was chosen, so hashing is skipped and
        // STOP_EXEC reports an aborted operation.
        if (null==parentDialog.getFilename()) {
            // An error occoured, go to STOP_EXEC
            errorMsg=FPMainFrame.dictionary.getString("RenameObjDialog.OperationAborted.message");
            execute(STOP_EXEC);
            return;
        } //if (null==parentDialog.getFilename())
        
        String fileName=new File(parentDialog.getFilename()).getName();
        // Only the last path element is shown, e.g. title "Hash" with file /tmp/a.txt becomes
        // "Hash - a.txt -".
        parentDialog.setTitle(parentDialog.getTitle()+" - "+fileName+" -");
        

		// Continue with the operation
		try {
		    // Executing GEN_HASH
		    execute(GEN_HASH);
		    
			FileInputStream fis=new FileInputStream(parentDialog.getFilename());
			byte digest[];
			try {
				Crypto crypto=new Crypto();
				digest=crypto.hash(fis, "SHA-256");
			} finally {
				// Closing in finally releases the stream even when hashing throws; a failing close
				// is handled by the IOException branch.
				fis.close();
			}
			// Hex.encode yields two hex characters per byte, so the 32-byte SHA-256 digest becomes
			// a 64-character string.
			String strHash=new String(Hex.encode(digest));
			parentDialog.setOperation(strHash);			
			parentDialog.setSuccessIcon();
		} catch (CapiException e1) {
			trace("CAPI Exception "+e1.getErrorCode()+" during timestamp verify: "+e1.getMessage());
			if (SaveOutput.isLogginActive()) e1.printStackTrace();
			errorMsg=ApiMessages.getMsg(e1.getErrorCode(), e1.getMessage())+"\n"+e1.getMessage();
		} catch (FileNotFoundException e1) {
			trace("Exception parsing timestamp: "+e1.getMessage());
			if (SaveOutput.isLogginActive()) e1.printStackTrace();
			// This handler comes before the general IOException one, so a missing file gets its
			// own message instead of the generic I/O text.
			errorMsg=FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.FileNotFound");
		} catch (IOException e1) {
			trace("Exception parsing timestamp: "+e1.getMessage());
			if (SaveOutput.isLogginActive()) e1.printStackTrace();
			errorMsg=FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.IOException");
		} catch (Exception e1) {
			trace("Exception parsing timestamp: "+e1.getMessage());
			if (SaveOutput.isLogginActive()) e1.printStackTrace();
			errorMsg="Exception parsing timestamp: "+e1.getMessage();
		}
		
        // Executing STOP_EXEC
		execute(STOP_EXEC);
    }
    
    
    /** 
     * Last operation to be done
     */
    private void stopWork ()
    {    	
        // Runs as the STOP_EXEC step, which doWork reaches on both the success and the failure
        // path.
        if (null!=errorMsg)
        {// An error occoured
        	JOptionPane.showMessageDialog(parentDialog,FPMainFrame.dictionary.getString("CalculateHashDialog.VerifyError.message")+"\n"+errorMsg,FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),JOptionPane.WARNING_MESSAGE);
        	parentDialog.setVisible(false);
        } else {
        	parentDialog.setVisible(true);
        }
    }
    
    protected void swingFunctions()
	{
        switch (execType)
        {
        case PREPARE_EXEC:
            trace("[swingFunctions]Executing PREPARE_EXEC...");
            parentDialog.setOperation(FPMainFrame.dictionary.getString("TimestampVerifyDialog.jLabelImportStatus.gettingfile"));
            // With autoVerify set, the dialog must already hold a file name, otherwise doWork
            // aborts at its null check.
            if (!parentDialog.autoVerify) {
            	// No file given; let the user browse for one...
            	parentDialog.browseFile();
            }
            trace("[swingFunctions]PREPARE_EXEC Done.");
        	break;
        case GEN_HASH:
            trace("[swingFunctions]Executing GEN_HASH...");
            parentDialog.setOperation(FPMainFrame.dictionary.getString("CalculateHashDialog.InProgress"));
            trace("[swingFunctions]GEN_HASH Done.");
            break;
        case STOP_EXEC:
            stopWork();
            break;
        }
	}
    
	public CalculateHashWK (CalculateHashDialog parentDialog)
	{
		this.parentDialog=parentDialog;
	}
	
	/****
	 * Debug log print routines 
	 */
	private void trace(String msg){SaveOutput.println("[CalculateHashWK]"+msg);}
}

package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.File;
import java.io.FileFilter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Background worker that decrypts every envelope under a chosen directory tree. doWork runs the
 * traversal, and swingFunctions handles the status codes passed to execute, so all dialogs and
 * progress updates go through those codes.
 */
public class DecryptDirChecker extends FPWorker 
{
    // parent dialog
    DecryptDirDialog        parentDialog;

    // private status constants
    private final int PREPARE_EXEC              = 1;
    /**
     * These status codes, with PREPARE_EXEC above, are the values swingFunctions switches on, so
     * each must stay distinct.
     */
    private final int CHECK_DEVICE              = 2;
    private final int DECRYPT                   = 3;
    private final int ASK_OVERWRITE_FILE        = 4;
    private final int DONE_DECRYPT              = 5;
    private final int CANNOT_DECRYPT            = 6;
    private final int STOP_EXEC                 = 7;
    private final int CANNOT_WRITE              = 8;
    
    // private attributes
    private String      errMsg = null;
    /**
     * Set when the user cancels, when an output file cannot be written, or when no directory is
     * chosen. Both decryptFolder overloads stop descending once it is true.
     */
    boolean interrupted = false;    // true when user cancels the operation
    
    /**
     * Top-level listing built by setEnvelopes: directories plus files with the ciphered extension.
     * A null value means there is nothing to do, and doWork stops.
     */
    private File [] contents = null;         // envelopes' list
    
    private String currEnvName          = null;     // current envelope name
    private String plainFile            = null;     // name of plain file (output)
    private File plainF                 = null;     // File object of plain file 
    private final String PLAIN_PREFIX   = "signed_";// signed file prefix
    private boolean userWantOverwrite   = false;    // true if the user wants to overwrite
    /**
     * Files with the ciphered extension found in the whole tree, empty ones included.
     * numDoneDecrypt counts only successful decryptions, so the summary can show 3 found and 2
     * decrypted when one envelope is empty.
     */
    private int totToBeDecryped         = 0;
    private int numDoneDecrypt          = 0;
    
    /**
     * getExt returns an index into this array and decryptFile decrypts only index 0, so the
     * configured extension must stay first.
     */
    private String [] signedExts =                  // signed extensions list
    {
        FPMainFrame.cfg.getElement("ciphered.extension", "p7e")
    };

    private boolean exitOnTermination;
    
    // end attributes
    
    /*
    |-----------------------------------------------------
    | public DecryptDirChecker
    |-----------------------------------------------------
    | class DecryptDirChecker constructor
    | input parameters:
    |   - DecryptDirDialog parent
    | output parameters:
    |   - none
    */
    public DecryptDirChecker(FPMainFrame mainFrame, DecryptDirDialog parent, boolean exitOnTermination)
    {
        // parent and messages
        parentDialog = parent;
        
        this.exitOnTermination = exitOnTermination;
    }
    
    /*
    |-----------------------------------------------------
    | doWork()
    |-----------------------------------------------------
    | class DecryptDirChecker public real-work method
    | input parameters:
    |   - none
    | output parameters:
    |  - none
    */
    @Override
    protected void doWork()
    {
        trace("DecryptDirChecker");
        
        // PREPARE_EXEC may open the directory chooser, and it fills contents and the total through
        // setEnvelopes. The two checks below rely on it having run.
        execute(PREPARE_EXEC);
          
        if (parentDialog.currentDirName == null) {execute(STOP_EXEC); return;}
        if (contents == null) {execute(STOP_EXEC); return;}
        
        try {
            // Login is checked once before any file, so a missing token stops the run with an
            // error instead of failing file by file.
            checkDevice();
        } catch (FPGeneralException e) {
            trace("[doWork] Exception while checking device:" + e.getMessage());
            e.printStackTrace();
            errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            execute(STOP_EXEC);
            return;
        }

        // go through folders to check files
        try {
            // Exceptions from the traversal are only traced. STOP_EXEC still runs and shows the
            // counts reached so far.
            decryptFolder(contents);
        } catch (Exception e1) {
            trace("[doWork] Exception while decrypting directory:" + e1.getMessage());
            e1.printStackTrace();
        }
        
        execute(STOP_EXEC);
        // done
    }

    /*
    |-----------------------------------------------------
    | private countFileNumber
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to count envelopes in folders
    |
    | input parameters:
    |   - filelist
    | output parameters:
    |  - numElements
    */
    private void countFileNumber(File [] flist) throws Exception
    {
        // Counts only files whose lower-cased name ends with '.' plus the configured extension.
        // Directories are walked recursively and other files are ignored.
        for(int n=0;n<flist.length;n++){
            if(flist[n].isFile() && flist[n].getName().toLowerCase().endsWith('.' + FPMainFrame.cfg.getElement("ciphered.extension", "p7e"))){
                totToBeDecryped++;
            }else if(flist[n].isDirectory()){
                countFileNumber(flist[n]);
            }
        }
    }
    /*
    |-----------------------------------------------------
    | private countFileNumber
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to count envelopes in folders
    |
    | input parameters:
    |   - folder
    | output parameters:
    |  - numElements
    */
    private void countFileNumber(File folder) throws Exception
    {
        File flist[] = null;
   
        try {
            flist = folder.listFiles();
        } catch (Exception ex) {
            trace("Exception getting folders' files " + ex.getMessage());
            throw ex; 

        }
      
        // listFiles returns null for a folder it cannot read, and that case is treated like an
        // empty folder.
        if((flist!=null) && (flist.length > 0))
        {
            // call folder counter recursive method
           countFileNumber(flist);
        }
        else
        {
            trace("Folder is empty");
        }
    }
    
    /*
    |-----------------------------------------------------
    | private decryptFolder
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to check files in folders
    |
    | input parameters:
    |   - filelist
    | output parameters:
    |  - none
    */
    private void decryptFolder(File [] flist) throws Exception
    {
        // Files of any extension reach decryptFile, because subfolders are listed without a
        // filter. decryptFile skips the ones without the ciphered extension.
        for(int n=0;n<flist.length;n++){
            // Checked before each entry, so a cancel stops the walk at the next file.
            if(interrupted){return;} // user interruption check
            if(flist[n].isFile()){
                decryptFile(flist[n]);
            }else if(flist[n].isDirectory()){
                decryptFolder(flist[n]);
            }
        }
    }
    
    /*
    |-----------------------------------------------------
    | private decryptFolder
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to check files in folders
    |
    | input parameters:
    |   - folder
    | output parameters:
    |  - none
    */
    private void decryptFolder(File folder) throws Exception
    {
        File flist[] = null;
        
        trace("deciphering folder: " + folder.getAbsolutePath());
        
        try {
            flist = folder.listFiles();
        } catch (Exception ex) {
            trace("Exception getting folders' files " + ex.getMessage());
            throw ex; 

        }
      
        if((flist!=null) && (flist.length > 0))
        {
            // call folder decrypter recursive method
            decryptFolder(flist);

            // check for user interruption
            if(interrupted){return;}
        }
        else
        {
            trace("Folder is empty");
        }
    }
    
    /*
    |-----------------------------------------------------
    | private decryptFile
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to decrypt single file
    |
    | input parameters:
    |   - file
    | output parameters:
    |  - none
    */    
    private void decryptFile(File file) throws Exception
    {
        // assume unknown ...
        int type = getExt (file);
        // Issued before the empty and extension checks, so the progress note is refreshed for
        // every file visited, skipped ones included. The number shown is numDoneDecrypt + 1.
        execute(DECRYPT);

        // Empty files are skipped without being counted as done, even though countFileNumber
        // counted them in the total.
        if(file.length() == 0 ){
            trace("[decryptSingleFile] empty file skipped: " + file.getAbsolutePath());
            return;
        }
        
        // decrypt only encrypted files
        switch (type) {
            case 0: // if encrypted --> decrypt
                decryptP7E(file);
                break;
                
            default:
                trace("no encryption extension, file skipped: " + file.getAbsolutePath());
       }

        // check if process has been cancelled
        if(parentDialog.pbar.isCanceled()){
            interrupted = true;
            trace("[doWork] Directory decrypt interrupted by user");
            return;
        }

    }
    
    /*
    |-----------------------------------------------------
    | private setEnvelopes
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to find envelopes in current dir & subdirs
    |
    | input parameters:
    |   - none
    | output parameters:
    |  - boolean: true if envelopes successfully found
    */
    private boolean setEnvelopes()
    {
        // check if found
        trace("[setEnvelopes] Going to find envelopes in: " + parentDialog.currentDirName);
        try
        {
            File myDir = new File(parentDialog.currentDirName);
            if(myDir == null || ! myDir.exists() || !myDir.isDirectory())
            {
                trace("[setEnvelopes] Directory not found");
                errMsg = FPMainFrame.dictionary.getString("VerifyDialog.Directory.DirNotFound");
                this.contents = null;
                return false;
            }

            // Only the top level is filtered. The recursive count then walks the accepted
            // directories.
            FileFilter select = new DecryptListFilter(this.signedExts);
            this.contents = myDir.listFiles(select);

            if(this.contents == null || this.contents.length <= 0)
            {
                trace("[setEnvelopes] No file to decrypt found in " + myDir.getName());
                errMsg = FPMainFrame.dictionary.getString("DecryptDirDialog.No.File.found");
                this.contents = null;
                return false;
            }

            // Reset before counting so the total reflects only this listing.
            totToBeDecryped =0;               
            countFileNumber(this.contents);
            // A tree with directories but no envelopes gives zero here. Clearing contents makes
            // doWork stop, and runProgressBar is never started with a zero total, which
            // updateProgressBar divides by.
            if(totToBeDecryped == 0){
                trace("[setEnvelopes] No file to decrypt found in " + myDir.getName());
                errMsg = FPMainFrame.dictionary.getString("DecryptDirDialog.No.File.found");
                this.contents = null;
                return false;               
            }else{
                trace("[setEnvelopes] Found " + totToBeDecryped + " files to decrypt in " + myDir.getName());
                return true;
            }
            
        }
        catch(Exception e)
        {
            trace("[setEnvelopes] Exception " + e.getMessage());
            errMsg = e.getMessage();
        }
        
        // Reached only after an exception. errMsg then holds that exception's message, which
        // stopWork shows instead of the summary.
        this.contents = null;
        
        return false;
    }
    
    /*
    |-----------------------------------------------------
    | private getExt
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to find the encryption extension, if any
    |
    | input parameters:
    |   - file to check
    | output parameters:
    |  - index of the matching extension, -1 if none
    */
    private int getExt(File f)
    {
        for(int i=0;i<signedExts.length;i++)
        {
            // Case-insensitive match, so "a.pdf.P7E" matches extension "p7e".
            if(f.getName().toUpperCase().endsWith("."+signedExts[i].toUpperCase()))
            {
                return i;
            }
        } 

        // unknown type (no extension or unknown)...
        return -1;
    }

    /*
    |-----------------------------------------------------
    | private decryptP7E
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to decrypt a P7E file
    | input parameters:
    | - File: input parameter, the file to decrypt
    |
    */
    private void decryptP7E(File f) throws Exception
    {     
        boolean dec = false;

        currEnvName = f.getAbsolutePath();
        trace("[decryptP7E] envelope filename: " + currEnvName);

        // parse P7Enveloped
        CiphEnvelope ee = new CiphEnvelope();

        try{

            // if file is empty show message and exit without any action
            if(f.length() == 0)
            {
                errMsg = FPMainFrame.dictionary.getString("InputFile.isEmpty");
                execute(DONE_DECRYPT);
                trace("document to verify is empty");
                return;
            }

            // load the envelope
            try 
            {
                // A load failure is rethrown to the outer catch, which skips the file without
                // counting it or showing a message.
                ee.load(f.getAbsolutePath(), true);

                // decrypt not available in verify-only mode
                if(this.parentDialog.DSUmf != null && this.parentDialog.DSUmf.isVerifyOnlyMode()){
                    trace("decryption is unavailable because of FP run mode is Sign-Disabled");
                    errMsg = FPMainFrame.dictionary.getString("InputFile.Decrypt.not.available");
                    interrupted = true;
                    return;
                } 
            } 
            catch (CapiException e) 
            {
                trace("[doWork] No valid Encrypted envelope found: " + e.getMessage());

                ee = null;
                throw e;
            }

            // verify device
            checkDevice();

            // go on with decrypt DECRYPT
            execute(DECRYPT);
            int fileCounter = 0;

            // construct filename 
            plainFile = signedTempFileName (fileCounter, f.getAbsolutePath());
            // plainFile is the envelope path with the extension stripped, so "/docs/a.pdf.p7e"
            // becomes "/docs/a.pdf".
            plainF = new File(plainFile);

            // check if exists at this moment and in this case ask for overwrite.
            userWantOverwrite = false;

            if (plainF.exists()) 
            {
                // Repeats until the target is free or the user agrees to overwrite. Answering No
                // opens a chooser, and cancelling it leaves plainF unchanged, so the question
                // comes back.
                while (plainF.exists() && !userWantOverwrite)
                {
                    execute(ASK_OVERWRITE_FILE);
                }
            }
            // try to decrypt with every private key credential available
            String [] cred = FPMainFrame.cps.listObjects (null, (byte) 4);
            for(int i=0; i<cred.length; i++)
            {
                try
                {
                    trace("[doWork] Decrypting using credential " + cred[i]);
                    // decrypt document using token key
                    ee.saveData(cred[i], plainFile);

                    dec = true;
                    execute(DONE_DECRYPT);

                    trace("[doWork] Decryption done ");
                    break;
                }
                catch(CapiException e)
                {
                    // abandon current envelopedData object
                    ee.free();

                    trace("[doWork] Errore "+e.getErrorCode() + " in fase di decifratura interna: " + e.getMessage());

                    // file write error
                    if(e.getErrorCode() == CapiException.FILE_WRITE_ERROR)
                    {
                        // Error 4001, traced as a file write error, aborts the whole directory run
                        // instead of trying more credentials. stopWork then reports an
                        // interruption.
                        trace("[doWork] CapiException.FILE_WRITE_ERROR  in fase di decifratura " + e.getMessage());
                        execute(CANNOT_WRITE);
                        
                        interrupted = true;

                        trace("[doWork] Directory decrypt interrupted ...");                        
                        return;
                    }

                    // ritento con la prossima credenziale
                    ee = new CiphEnvelope();
                    // A fresh envelope is loaded for the next credential because the previous one
                    // was freed above. If this load fails, the exception reaches the outer catch
                    // and ends this file.
                    ee.load(f.getAbsolutePath(), true);

                    trace("[doWork] Errore "+e.getErrorCode() + " in fase di decifratura interna: " + e.getMessage());
                }
            }

            // no credential could decrypt the file
            if(dec==false)
            {
                execute(CANNOT_DECRYPT);
                return;
            }

            // one more file decrypted
            numDoneDecrypt++;
        }
        catch(Exception e)
        {
   
            // Any other exception, a failed device check included, ends only this file. The file
            // is not counted and no message is shown.
            execute(DONE_DECRYPT);
            return;
        }
  }

  /*
  |-----------------------------------------------------
  | checkDevice()
  |-----------------------------------------------------
  | DecryptDirChecker private function
  | to check if token is present & correct and 
  |   - if not correct, activate log in dialog box
  | input parameters: NULL
  | output parameters: 
  |   - boolean flag: true if everything's ok
  */    
  private boolean checkDevice() throws FPGeneralException
  {
    try
    {
        // Already logged in, so no dialog is opened.
        if(FPMainFrame.cps.isLogged()){
           return true;
        }

        // Opens the login dialog, then reads the login state again after it closes.
        execute(CHECK_DEVICE);

         if(FPMainFrame.cps.isLogged()){
             return true;
         }

         else
         { 
             // -3 means still not logged in after the dialog, and -2 below wraps a CapiException.
             // The method only ever returns true; every failure is an exception.
             throw new FPGeneralException(FPMainFrame.dictionary.getString("VerifyDialog.Device.invalid"), -3);

         }
    }
    catch(CapiException e)
    {
        trace("[checkDevice]: Capi Ecception " + e.getErrorCode() + ": " + e.getMessage());
        throw new FPGeneralException(ApiMessages.getMsg(e.getErrorCode(), e.getMessage()), -2);
    }
  }
  

    /*
    |-----------------------------------------------------
    | private signedTempFileName
    |-----------------------------------------------------
    | class DecryptDirChecker private bastard method
    | to construct the plain output file name
    | input parameters: NULL
    | output parameters: 
    |   - returns the input path without the ciphered extension
    */    
    private String signedTempFileName (int idx, String filepath){
        trace("[signedTempFileName] Constructing temp signed filename...");

        String ret = filepath;
        String extension = "." + FPMainFrame.cfg.getElement("ciphered.extension", "p7e");
        // The comparison ignores case, as in getExt: a path ending in '.' plus the configured
        // extension is shortened, so "a.pdf.P7E" becomes "a.pdf".
        if(ret.toUpperCase().endsWith(extension.toUpperCase()))
        {    
            ret = ret.substring(0, ret.length()-extension.length());
        }

        return ret;
    }
        

    
  /*
  |-----------------------------------------------------
  | stopWork()
  |-----------------------------------------------------
  | DecryptDirChecker private swing method
  | to stop work and provide possible error messages
  | input parameters: NULL
  | output parameters: NULL
  */    
  private void stopWork(){
        parentDialog.stopProgressBar();

        trace("[swingFunctions]called STOP ...");
     
        parentDialog.stopProgressBar();
    
        // An error message replaces the summary entirely. Without one, an interruption adds a
        // warning before the summary, so when no directory was chosen the user sees that warning
        // and a summary of 0 and 0.
        if(errMsg != null){
            JOptionPane.showMessageDialog(parentDialog, errMsg, FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
        }else{
            if(interrupted){
                errMsg =FPMainFrame.dictionary.getString("SignDialog.Directory.Interrupted.message");
                JOptionPane.showMessageDialog(parentDialog, errMsg, FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
            }
            // show message here
            String msg = FPMainFrame.dictionary.getString("DecryptDirDialog.TotalInput.message") + " " + totToBeDecryped + "\n";
            msg += FPMainFrame.dictionary.getString("DecryptDirDialog.TotalOutput.message") + " " + numDoneDecrypt + "\n";
            JOptionPane.showMessageDialog(parentDialog, msg,  FPMainFrame.dictionary.getString("DecryptDirDialog.Title"), JOptionPane.PLAIN_MESSAGE);
        }
      
        // set parent modal to false
        parentDialog.cancelOperation();
        
        // and return
        return;    
  }
  
  /*
   * swingFunctions()
   *
   * public method for DecryptDirChecker class
   * execute swing functions for dialogs
   *
   * @param NONE
   * @return NONE
   */
  @Override
  protected void swingFunctions()
  {
      TokenLogin tkLoginDialog = null;
      
      switch (execType)
      {
            case PREPARE_EXEC:
                trace("[swingFunctions]Executing PREPARE_EXEC...");

                // if no dir has been previously chosen
                if(parentDialog.currentDirName == null)
                    // branch to file browser
                    parentDialog.browsePath();

                // after execution, if still null then stop
                if(parentDialog.currentDirName == null)
                {
                    // No directory after the chooser counts as an interruption. doWork then sees
                    // the null name and stops.
                    interrupted = true;
                    break;
                }

                // On failure setEnvelopes has already set errMsg and cleared contents. The
                // progress bar is not started, so stopWork finds it null.
                if (!setEnvelopes()){
                    break;
                }

                // Only reached with a total above zero.
                parentDialog.runProgressBar(totToBeDecryped);
                
                trace("[swingFunctions]PREPARE_EXEC Done.");
                break;

            case CHECK_DEVICE:
                trace("[checkDevice]:Launching logging dialog...");

             // login dialog
                  tkLoginDialog = new TokenLogin(
                    FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"),
                    true, // input parameter - modal dialog
                    false); // bExportCDB

                   // Because the dialog is modal, this returns only after it closes, so the
                   // recheck in checkDevice sees the login result.
                   tkLoginDialog.setVisible(true); 

               break;
               
            case DECRYPT:

                // decrypting document...
                trace("[swingFunctions]Executing DECRYPT...");
            
                parentDialog.updateProgressBar(numDoneDecrypt + 1, totToBeDecryped);

                break;

            case ASK_OVERWRITE_FILE:
                trace("[swingFunctions]Executing OVERWRITE_FILE...");

                int ret = Utils.showOptionDialog (FPMainFrame.parentFrame, plainFile + " "
                                                  + FPMainFrame.dictionary.getString("ExportCDBCertWK.Overwrite.message"),
                                                  FPMainFrame.dictionary.getString("ExportCDBCertWK.Overwrite.title"),
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE,
                                                  null,null,null);

                // no overwrite
                if(ret != JOptionPane.YES_OPTION) 
                {
                    // No means the user picks another target, and the loop in decryptP7E checks
                    // that target again.
                    browsePlainFile();    
                } 
                else 
                {
                    userWantOverwrite = true;
                }

                break;

            case DONE_DECRYPT:
                trace("[swingFunctions]DECRYPT Done.");

                break;
                
            case CANNOT_DECRYPT:
            {
                trace("[swingFunctions]CANNOT DECRYPT file: " + currEnvName);

                String msg = FPMainFrame.dictionary.getString("DecryptDirDialog.cannot.decrypt.message") + "\n" + currEnvName;
                JOptionPane.showMessageDialog(parentDialog, msg, FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
                break;
            }
                
            case CANNOT_WRITE:
            {
                trace("[swingFunctions]CANNOT WRITE file: " + plainFile);

                String msg = FPMainFrame.dictionary.getString("DecryptDirDialog.cannot.write.message") + "\n" + plainFile;
                JOptionPane.showMessageDialog(parentDialog, msg, FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
                break;
            }

            case STOP_EXEC:
                stopWork();
                break;  
      }
  }
 
  /*
   * browsePlainFile()
   *
   * method for DecryptDirChecker class
   * swing function for browsing the plain output file
   *
   */
  void browsePlainFile()
  {
      // Nimbus is forced only while the chooser is open, and the previous look and feel is
      // restored afterwards. Failures switching look and feel are ignored and the chooser still
      // opens.
      LookAndFeel previousLF = UIManager.getLookAndFeel();    
      
      int returnVal;

      JFileChooser fd = new JFileChooser();
      
      try {
          // fix file chooser if running in Nimbus 
          if (FPMainFrame.bForceFileChooserNimbus) {
              fd.updateUI();
              UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
              FileProtector.refreshUI(fd, false);
          }
          // end 
      } 
      catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) 
      {
      }      
      
      // plainF is the current target from decryptP7E, so the chooser opens in the envelope's
      // folder.
      String fileSearchPath = plainF.getParent();
      fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFileToDeCiph.FileDialog.title") + " " + plainF.getName());
      fd.setFont(FPMainFrame.currentFont);
      fd.setCurrentDirectory(new File(fileSearchPath));

      returnVal = fd.showOpenDialog(FPMainFrame.parentFrame);
      
      // restore default look & feel
      try {
          if (FPMainFrame.bForceFileChooserNimbus) {
            UIManager.setLookAndFeel(previousLF);
          }
      } catch (UnsupportedLookAndFeelException e) {    
      }          

      // Only an approved choice changes the target. Cancelling keeps the old one.
      if (returnVal == JFileChooser.APPROVE_OPTION) 
      {
         plainFile = fd.getSelectedFile().getAbsolutePath();
         plainF = fd.getSelectedFile();
      }
  }    

  /*
   *  Elementary trace function
   */
  private void trace(String msg)
  {
      SaveOutput.println("[DecryptDirChecker]" + msg);
  }
  // -------------------------------
  
}

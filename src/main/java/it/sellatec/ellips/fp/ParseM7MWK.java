/*
 * Splits a chosen envelope file into its timestamp-token and signed-data components, saves each
 * under its target name, then shows the timestamp details and hands the signed file to the main
 * frame's verify wizard. doWork runs the steps in order. For each step that needs the GUI it calls
 * execute with a step code that swingFunctions switches on. The fields componentsArray,
 * targetFolder, errorMsg and abort_operation carry state between the two. Each return in doWork
 * comes after STOP_EXEC, whose stopWork shows errorMsg when it is set and then hides the parent
 * dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.util.m7m.ParseM7M;

import it.sellatec.dts.draft15_rfc.crypto.api.TSTInfo;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.util.m7m.M7MComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.util.io.Streams;

public class ParseM7MWK  extends FPWorker {

	ParseM7MDialog parentDialog=null;
	//Variabili per le interazioni del worker con il GUI Thread
	boolean abort_operation = false;
	//error message to be showed
    private String errorMsg=null;
    //Constant for execType
    private final int PREPARE_EXEC=1;
    /**
     * Step codes passed to execute; each value selects one case in swingFunctions, so a new step
     * needs both a distinct value here and a matching case there.
     */
    private final int PARSE=2;
    private final int ASK_COMPONENTS_NAMES=3;
    private final int ASK_OVERWRITE=4;
    private final int SHOW_TST=5;
    private final int SHOW_P7M=6;
    private final int STOP_EXEC=7;
    /**
     * Filled by ParseM7M.parse. doWork requires at least two entries and treats index 0 as the
     * timestamp token and index 1 as the signed data. saveComponent reads each entry's bytes from
     * getAbsolutePath and writes them to getTargetFile.
     */
    M7MComponent[] componentsArray=null;
    /**
     * Directory of the input file, passed both to the parser and to the component-names dialog.
     */
    File targetFolder=null;
    
    protected void doWork() {
 	                        	                                      
        // Unless the dialog is in auto-verify mode, this step opens the file browser, so the check
        // below sees either the chosen file or null.
        execute(PREPARE_EXEC);
	    
	    if(parentDialog.getFilename()==null)
	    {
	        //any file was selected
	    	errorMsg=FPMainFrame.dictionary.getString("RenameObjDialog.OperationAborted.message");  
	    	execute(STOP_EXEC);
	    	return;
	    }
	    
	    	    
	    // Only the last path segment goes into the title, e.g. a file /docs/a.m7m turns a title T
	    // into "T - a.m7m -".
	    String fileName=new File(parentDialog.getFilename()).getName();
	    //Aggiorno il titolo della dialog al nome di file
        
	    parentDialog.setTitle(parentDialog.getTitle() + " - " + fileName + " " + "-");
	    
	    try{
	        	                
	        /*******PARSING DELLA BUSTA************/
	    	execute(PARSE);
		    FileInputStream fis= new FileInputStream(parentDialog.getFilename());
		    
		    File curr=new File(parentDialog.getFilename());
		    targetFolder=curr.getParentFile();
		    
		    try{
		    	componentsArray=ParseM7M.parse(fis,targetFolder);
		    }finally{
		    	// The stream is closed whether or not parse throws; a failure while closing is
		    	// ignored so it cannot replace a parse exception.
		    	try{fis.close();}catch(IOException ee){}
		    }
		    	    
		    // Fewer than two components ends in the generic Exception handler, so the user sees
		    // "Errore: " followed by this message.
		    if(componentsArray==null || componentsArray.length<2 )
		    		throw new Exception("Componenti p7m e tsr non trovate nella busta esaminata");
		    
		    // The names dialog receives this worker, the component array and the folder.
		    // canceled_by_user is read once this step returns, and a cancel becomes CapiException
		    // 1005, which the handler below maps through ApiMessages.
		    execute(ASK_COMPONENTS_NAMES);
		    if(canceled_by_user)
		    {
		    	CapiException ex=new CapiException("Operazione interrotta",1005);
		    	throw ex;
		    }
		    
		    //Salvataggio componenti (0 = tsr, 1 = p7m)
		    saveComponent(0);
	        // saveComponent signals a failure or a declined overwrite only through
	        // abort_operation. errorMsg is then either the failure text or null, so STOP_EXEC
	        // shows a warning only for real errors.
	        if(abort_operation)
	        {
	        	execute(STOP_EXEC);
	        	return;
	        }
	        // The signed-data part is saved only after the timestamp part was saved or skipped
	        // without aborting.
	        saveComponent(1);
	        if(abort_operation)
	        {
	        	execute(STOP_EXEC);
	        	return;
	        }
	        
	        //3 Feedback a GUI su file salvati 
	        ((FPMainFrame)parentDialog.parent).appendToMsgArea(FPMainFrame.dictionary.getString("ParseM7MDialog.save.tsr.message") + " " + componentsArray[0].getTargetFile().getAbsolutePath() 
	        		+ "\n" + FPMainFrame.dictionary.getString("ParseM7MDialog.save.p7.message") + " " + componentsArray[1].getTargetFile().getAbsolutePath());
	        
	        //5.Visualizzo carta identita
	        execute(SHOW_TST);
	        // Both arguments are target paths, so the timestamp is checked against the signed data
	        // as saved; show_tst shows its own errors in a message box.
	        show_tst(componentsArray[0].getTargetFile().getAbsolutePath(),componentsArray[1].getTargetFile().getAbsolutePath());
	        
	        //6.Visualizzo visualizza file p7m
	        execute(SHOW_P7M);
	        ((FPMainFrame)parentDialog.parent).verifyWizard(componentsArray[1].getTargetFile().getAbsolutePath());
	    			
		}catch(CapiException e)
		{	
			// ApiMessages turns the CapiException error code into a user message, with the
			// exception text as second argument.
			trace("CAPI Exception " + e.getErrorCode() + " during m7m verify: " + e.getMessage());
            if (SaveOutput.isLogginActive())
               e.printStackTrace();
            
            errorMsg=ApiMessages.getMsg(e.getErrorCode(),e.getMessage());

            
		}catch(FileNotFoundException e)
        {      
		    // This handler has to stay ahead of the IOException one, since a subclass catch placed
		    // after its superclass catch does not compile.
		    trace("Exception parsing m7m: " + e.getMessage());
            if (SaveOutput.isLogginActive())
               e.printStackTrace();
             	        
            errorMsg=FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.FileNotFound");
         
            
        }catch(IOException e)
        {                                                                 
        	trace("Exception parsing m7m: " + e.getMessage());
            if (SaveOutput.isLogginActive())
               e.printStackTrace();

            errorMsg=FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.IOException");                
    
            
        }
		catch(Exception e)
        {      
		    trace("Exception parsing m7m: " + e.getMessage());
            if (SaveOutput.isLogginActive())
               e.printStackTrace();
             	        
            // Covers every other exception, including the missing-components case, by showing its
            // raw message.
            errorMsg="Errore: " + e.getMessage();
        	        
            
        }
		// The handlers only set errorMsg; this single STOP_EXEC shows it and closes the dialog.
		execute(STOP_EXEC);
		return;
    }
		
	 /**
	  * Copies one component to its target file. If the target exists, the prompt text goes into
	  * errorMsg for the ASK_OVERWRITE step. A No answer sets abort_operation and clears errorMsg,
	  * so the caller stops with no warning. Yes clears errorMsg and deletes the old file first.
	  * Any failure, including a failed delete, is not thrown: it sets errorMsg to the exception
	  * message and abort_operation to true.
	  */
	 private void saveComponent(int type)
	 {
		 //gestione caso in cui una delle due componenti sia scritta su file...
		 //utilizzando il metodo getTargetFile() e' gestito. 
		 FileInputStream in=null;
		 FileOutputStream out=null;
		 String errMsg=null;
		 
		 try{
			 File saveFile=componentsArray[type].getTargetFile();
			 
			 // A target equal to the source ignoring case means nothing needs copying, e.g.
			 // C:\Out\A.tsr and c:\out\a.tsr count as the same file.
			 if(saveFile.getAbsolutePath().compareToIgnoreCase(componentsArray[type].getAbsolutePath())==0)
			 {
				 //Caso in cui la componente sia gia stata salvata 
				 //ad esempio se alla richiesta di overwrite si risponda cancel.				 
				 trace("[saveComponent] Component already saved.");
				 return;
			 }
			 
			 if(saveFile.exists())
			 {
				 // Index 0 gets the timestamp-token wording, any other index the signed-data
				 // wording.
				 if(type==0)
		    		{
					 	errorMsg=saveFile.getAbsolutePath() + "\n" + FPMainFrame.dictionary.getString("ParseM7MDialog.Overwrite.tsr.message");
	            	}else{
	            		errorMsg=saveFile.getAbsolutePath() + "\n" + FPMainFrame.dictionary.getString("ParseM7MDialog.Overwrite.p7.message");
	            	}
				 
				 	trace(saveFile.getAbsolutePath() + " already exists.");
				 	//chiedere all'utente se sovrascrivere il file di sopra.
               	 execute(ASK_OVERWRITE);
                 //waiting for user to answer yin/no
               	 if(abort_operation==true)
               	 {
               		//reset to aboid propagation inside calling function
               		 errorMsg=null;
               		 //user asked to abort parse
               		 return;
               	 }
               	 
               	 //reset to avoid error message about about overwrite
                 errorMsg=null;

               	 // If delete returns false, the thrown Exception reaches the outer handler and
               	 // stops the worker before any copy.
               	 if(saveFile.delete()==false)
               	 {
	   	                trace("Error deleting " + saveFile.getAbsolutePath());
	   	                throw new Exception("Error deleting " + saveFile.getAbsolutePath());
               	 }
			 }
			 
			 try{
				 trace("Copying original " + componentsArray[type].getAbsolutePath() + " in " +  saveFile.getAbsolutePath());
				 
				 in=new FileInputStream(componentsArray[type].getAbsolutePath());
				 out = new FileOutputStream(saveFile.getAbsolutePath());
				 // Streams.pipeAll copies every byte from the source stream into the newly created
				 // target file.
				 Streams.pipeAll(in,out);
				 trace("[saveComponent] Copy done.");
		    			
		    }catch(Exception e)
		    {
		    	trace("[saveComponent] Exception copying original " + e.getMessage());
		    	e.printStackTrace();
		    	// Rethrown so the outer handler sets errorMsg and abort_operation.
		    	throw e;
		    	
		    }finally{
		    	try{in.close();}catch(Exception ee){}
		    	try{out.close();}catch(Exception ee){}
		    }
		    
		 }catch(Exception e)
		 {
			 if (SaveOutput.isLogginActive())
             {
                e.printStackTrace();
             }
             errorMsg = e.getMessage();
             abort_operation = true;
             return;
		 }
		 	          
		       
	 }
	 
	 
	    /**
	     * Reads the timestamp token from tstFile. If its status is acceptable, fills a
	     * TstDetailsDialog with the token, its imprint data, the TSA certificate and a
	     * signature-validity flag, then shows it. Exceptions from the body are shown in a warning
	     * box here rather than passed to doWork.
	     */
	    private void show_tst(String tstFile, String data) throws Exception
	    {
	    	
	    	InputStream dataIs=null;
	        try{
	            	            
	            //Load timestamptoken            	
	            byte[] timestampbytes = Util.readFile(tstFile);
	            TimeStampToken tst = new TimeStampToken(timestampbytes);

	            //creo il dettagli type
	            TstDetailsDialog tstDetails= new TstDetailsDialog(parentDialog.parent);	                
	            trace("[verifyTS]Displaing timestamp verify panel...");
	            // This local shadows the errorMsg field, so a status problem is reported only by
	            // the box below and never reaches stopWork.
	            String errorMsg = null;

	            //Prima di settare l'attributo relativo alla validita' dell'associazione
	            //Valutare come noto la firma e gli attributi sottoscritti e convalidarla
	            //Visto che non possiamo aspettarci il trust con la CA
	            //Si puo solo controllare lo status code.
	            switch (tst.getStatus())
	            {
	            // The numbers in the messages are the PKIStatus codes. granted (0),
	            // grantedWithMods (1) and any other value fall to default, which leaves errorMsg
	            // null so the details are shown.
	            case PKIStatus.REJECTION:
	                errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label") + " 2 (rejection)";
	                break;
	            case PKIStatus.WAITING:
	                errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label") + " 3 (waiting)";
	                break;
	            case PKIStatus.REVOCATION_WARNING:
	                errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label") + " 4 (revocationWarning)";
	                break;
	            case PKIStatus.REVOCATION_NOTIFICATION:
	                errorMsg = FPMainFrame.dictionary.getString("TimestampVerifyDialog.StatusCodeError.label") + " 5 (revocationNotification)";
	                break;
	            default:
	            	break;
	            }
	                
	            
	            //Timestamp not granted
	            if (errorMsg != null)
	            {
	            //genero una descrizione testuale del problema
	                JOptionPane.showMessageDialog(parentDialog, 
	                                              FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.message")  + "\n" + errorMsg, 
	                                              FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.title"), 
	                                              JOptionPane.WARNING_MESSAGE);
	                // A refused or pending token ends here without showing the details dialog.
	                return;
	            }            	            
	            
	            
	            //Carico le informazioni relative al tst
	            tstDetails.setTST(tst);
	            	            
	            //carico le informazioni relative al messageimprint
	            VerifySignList.loadTSTInfos(tst, tstDetails);
	            
	            //controllo la corrispondenza tra applicazione e messageimprint
	            it.sellatec.dts.draft15_rfc.client.TimeStampToken internalTst = tst.getInternalTst(); 
            	            
	            String alg=null;
	            
	            trace("Getting internalTstInfo... ");
	            TSTInfo tst_info = internalTst.getTstInfo();
	            
	            trace("Parsing tst info... ");
	            // The imprint's algorithm name is passed to tst.compare along with the data file.
	            alg=tst_info.getMessageImprint().getAlgorithmName();   
	            	            
	            boolean isHashedSignatureValue=false;
	            
	            dataIs = new FileInputStream(data);
	             
	            // A true result from compare against the saved signed-data file is recorded as a
	            // hash match.
	            if(tst.compare(dataIs, alg))
	            {
	                trace("[verifyTS]Time Stamp hash match signature value.");
	                isHashedSignatureValue=true;
	            }
	            else {
	                trace("[verifyTS]Time Stamp hash DOES NOT match signature value!!!");
	            }
            
	    		    		
	            //Provo a verificare la validita' del certificato TSA
	            byte[] cert=tst.getTSACert();            
	            
	            // With a TSA certificate, validity is false on a hash mismatch and otherwise comes
	            // from verifySignature. A certificate that fails to parse only leaves the
	            // certificate and issuer fields unset and is still passed to verifySignature.
	            if(cert!=null)
	            {
	            	try
	            	{ 
	            		trace("Parsing TSA certificate...");
	            		Certificate certificate=new Certificate(cert);	            	
	            		tstDetails.setCertificate(certificate);
	    	
	            		trace("Setting issuer name...");
	            	               	
	            		tstDetails.setIssuer(certificate.getSubjectDN());
	            	}        	
	            	catch(CapiException e)
	            	{
	            		trace("TSA certificate format not valid");	         	
	            	}
	            	
	            	if(!isHashedSignatureValue)
	            		//Il messageimprint non corrisponde, la firma non sara' valida
	            		tstDetails.setSignatureValidity(false);
	            	else	            	
	            		tstDetails.setSignatureValidity(tst.verifySignature(cert));
	            		
	            }else{
	            	// Without a certificate, the hash match alone decides validity and the
	            	// certificate button is disabled.
	            	tstDetails.setSignatureValidity(isHashedSignatureValue);
	            	tstDetails.jButtonCert.setEnabled(false);
	            }
	            // The verify button is disabled and hidden; the validity shown comes from the
	            // checks above.
	            tstDetails.jButtonVerify.setEnabled(false);
	            tstDetails.jButtonVerify.setVisible(false);
	            tstDetails.setVisible(true);
	        }
	        catch (Exception e)
	        {
	            //Exception during verify
	            trace("[verifyTS] Exception " + e.getMessage());
	            JOptionPane.showMessageDialog(parentDialog, 
	                                          e.getMessage(), 
	                                          FPMainFrame.dictionary.getString("SignVerifyList.Error.title"), 
	                                          JOptionPane.WARNING_MESSAGE);
	            return;
	            
	        }finally{
	        	// Closed only if it was opened; an IOException from close leaves show_tst and
	        	// reaches doWork's IOException handler.
	        	if(dataIs!=null)
	        		dataIs.close();
	        }
	    }
	    
	    /**
	     * Runs for STOP_EXEC. A null errorMsg, after success or a declined overwrite, means only
	     * the dialog is hidden.
	     */
	    private void stopWork()
	    {
	    	if(errorMsg!=null){
		    	JOptionPane.showMessageDialog(
		                parentDialog,
		                errorMsg,
		                FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),
		                JOptionPane.WARNING_MESSAGE);
	    	}
	    	parentDialog.setVisible(false);            
	    }
	    //used by doWork for every GUI operation. Not used by other threads.
	 protected void swingFunctions()  
	 {
	    int ret;
		    	    	
	    switch(execType)
	    {
	    case PREPARE_EXEC:
	        trace("[swingFunctions]Executing PREPARE_EXEC...");
	        //Chiamo browse file solo se la dialog non e' in modalita' di verifica automatica
	        if(parentDialog.autoVerify==false){
	        
	        	parentDialog.browseFile();
	        }
	        trace("[swingFunctions]PREPARE_EXEC Done.");
	        break;
	    case PARSE:
	        parentDialog.setVisible(false);
	        trace("[swingFunctions]Executing PARSE...");
	        break;

	    case ASK_COMPONENTS_NAMES:
	    	// The dialog is given this worker and the parsed array; doWork checks the cancel flag
	    	// after this step.
	    	M7MComponentsNameDialog diag=new M7MComponentsNameDialog(parentDialog.parent,this, this.componentsArray, this.targetFolder);
	    	diag.setVisible(true);
	        trace("[swingFunctions]Executing ASK_COMPONENTS_NAMES...");
	        break;

	    case ASK_OVERWRITE:
	        trace("[swingFunctions]Executing ASK_OVERWRITE...");	        
	        
	        // The question text is the errorMsg set by saveComponent. Any return other than 0,
	        // JOptionPane's YES_OPTION, sets abort_operation.
	        ret=Utils.showOptionDialog(FPMainFrame.parentFrame,errorMsg,FPMainFrame.dictionary.getString("CertificateRequestDialog.Overwrite.title"),JOptionPane.YES_NO_OPTION,
	                JOptionPane.QUESTION_MESSAGE, null, null, null);

	        if(ret!=0)
	        	abort_operation=true;
	        
	        trace("[swingFunctions]ASK_OVERWRITE Done.");
	        break;
	    // SHOW_TST and SHOW_P7M only write a trace; the work for them is done in doWork.
	    case SHOW_TST:
	    	trace("[swingFunctions]Executing SHOW_TST...");
	    	
	    	break;
	    case SHOW_P7M:
	    	trace("[swingFunctions]Executing SHOW_P7M...");
	        break;
	    case STOP_EXEC:
        stopWork();
        break;
	    }
     
	  }
	 
	 public ParseM7MWK(ParseM7MDialog parentDialog)
		{
			this.parentDialog=parentDialog;
		}
		/**
		 * Every log line gets the class tag as a prefix.
		 */
		private void trace(String msg)
		{
			SaveOutput.println("[ParseM7MWK]" + msg);
		}
	 
	
}

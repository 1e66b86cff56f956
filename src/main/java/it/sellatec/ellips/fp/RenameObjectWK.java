/*
 * Renames an object on the device from alias to newAlias while a RenameObjDialog shows progress.
 * doWork runs in order: place the dialog, make sure the device is logged in, check newAlias
 * against the existing object names, then call renameObject with the chosen aliasMode. Each GUI
 * step goes through execute and the matching case in swingFunctions. abort_operation and errorMsg
 * carry a failure or user cancel to stopWork, which refreshes the caller and shows a warning only
 * when abort_operation is set.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JOptionPane;

public class RenameObjectWK  extends FPWorker{
	
	RenameObjDialog parentDialog=null;
	//Variabili per le interazioni del worker con il GUI Thread
	boolean abort_operation = false;
	//error message to be showed
    private String errorMsg=null;
    //Constant for execType
    private final int PREPARE_EXEC=1;
    /**
     * Step codes for execute; each value selects one case in swingFunctions.
     */
    private final int CHECK_DEVICE=2;
    private final int RENAME_OBJ=3;
    private final int MANAGE_ALIAS=4;
    private final int STOP_EXEC=5;
    //alias of the object to rename
    private String alias=null;
    private String newAlias=null;
    /**
     * 0 means a fresh alias, 1 overwrite, 2 add beside the existing object with the same alias;
     * set in MANAGE_ALIAS and passed unchanged to renameObject.
     */
    private int aliasMode=0;
    
    protected void doWork() {
    	
        
        execute(PREPARE_EXEC);
        
        // A null or empty source alias stops before any device access.
        if(alias==null || alias.length()==0){
            abort_operation = true;
    	   	errorMsg=FPMainFrame.dictionary.getString("ImportCredDialog.AliasNotSpec.message");    	   	
    		execute(STOP_EXEC);  
    		return;
        }
        
        /*******Checking the device before renaming the object****/
        try{
        	// Device problems arrive already wrapped as FPGeneralException, so their message goes
        	// straight to the user.
        	checkDevice();
        	
        }catch(FPGeneralException e)
        {
        	trace("[doWork] Error accessing device: " + e.getMessage());
	        if (SaveOutput.isLogginActive())
	           e.printStackTrace();
	        abort_operation = true;
	        errorMsg=e.getMessage();
	    	execute(STOP_EXEC);  
    		return;
        }
         
	    //Show the rename operation in the dialog
    	execute(RENAME_OBJ);
		     
	    try
        {          
	          String[] aliasList=null;
              trace("Retireving alias list");
              // Fetches the object names from the device so a clash with newAlias can be found.
              aliasList= FPMainFrame.cps.listObjects(null,(byte)-1);
              trace("Looking for duplicate alias...");
              /*Checking that choosen alias is not already present in the list*/
     		  for(int i=0;i<aliasList.length;i++)
     		  {
     			 if(newAlias.compareTo(aliasList[i])==0)
     			 {
                    // If the user types another alias, i becomes -1 and the loop restarts at index
                    // 0 to check the new name against every entry. Example: with list [a, b] and
                    // newAlias b, a match at index 1 prompts the user. Typing a restarts the scan,
                    // which matches at index 0 and prompts again. Choosing overwrite or add breaks
                    // out and keeps the clashing name.
                    execute(MANAGE_ALIAS);
     				if(abort_operation==true)
     				{
     				   //errorMssg is filled by execute when operation is interrupted by users
     					execute(STOP_EXEC);
    	        		return;
     				   
     				}else{
     					if(aliasMode!=0)
     					{
     						//user keeps the alias. Exit from the loop continuing the rename
     						break;     						
     					}
     					//User renames alias, we need to check again for duplicates.
     					i=-1;
     					
     				}
     			 }
     		  }
        
     		  // Uses the original alias, the final newAlias and the mode from the last
     		  // MANAGE_ALIAS answer, or 0 when there was no clash.
     		  FPMainFrame.cps.renameObject(alias,newAlias,aliasMode);
    	}           	          
        catch (CapiException e)
        {
   	        trace("[doWork] Error importing certificate: " + e.getMessage());
            if (SaveOutput.isLogginActive())
               e.printStackTrace();
            
            abort_operation = true;             
            // ApiMessages maps the CapiException error code to the user text.
            errorMsg=ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            execute(STOP_EXEC);
    		return;
        }
	    
		execute(STOP_EXEC);
    }
    
    private void stopWork()
    {
    	// The caller is refreshed on every finish, successful or not, before any error box.
    	parentDialog.caller.refresh();
    	if(abort_operation==true)
    	{
    		JOptionPane.showMessageDialog(
                    FPMainFrame.parentFrame,
                    errorMsg,
                    FPMainFrame.dictionary.getString("ImportCredDialog.ImportError.title"),
                    JOptionPane.WARNING_MESSAGE);
    	}
    	parentDialog.setVisible(false);            
    }

    //used by doWork for every GUI operation. Not used by other threads.
    protected void swingFunctions()  
    {    		                        	
    	switch(execType)
    	{
    	case PREPARE_EXEC:
    		
	        trace("[swingFunctions]Executing PREPARE_EXEC...");
	        
	        	/*Attendo che la dialog sia visibile prima di posizionarla*/
		        try{
		        	// Placement waits until the dialog reports visible, polling with sleep(1000);
		        	// an interrupt just ends the wait.
		        	while(parentDialog.isVisible()==false)
		        		sleep(1000);		        	
		        }catch(InterruptedException e){
		        	
		        }
		        
		        Point onScreenLocation=parentDialog.caller.getLocationOnScreen();
		    	Dimension screenSize		= parentDialog.caller.getSize();
	            Dimension winSize		= parentDialog.getSize();
	            // Centres the dialog over the caller: a caller at (100, 50) of size 800x600 and a
	            // 300x100 dialog give (350, 300).
	            parentDialog.setLocation( (screenSize.width-winSize.width)/2+onScreenLocation.x, (screenSize.height-winSize.height)/2+onScreenLocation.y);
	        
	        trace("[swingFunctions]PREPARE_EXEC Done.");	        
	        break;
    	case CHECK_DEVICE:   		      		    		
        {
	        // Updates the label and shows the token login dialog at (20, 20); checkDevice reads
	        // isLogged again once this step returns.
	        trace("[checkDevice]:Launching logging dialog...");
            parentDialog.setOperation(FPMainFrame.dictionary.getString("RenameObjDialog.Operation.checkdev"));
            TokenLogin tkLoginDialog =new  TokenLogin(         	
            											FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"),
            											true,false);
            tkLoginDialog.setLocation(20,20);
            tkLoginDialog.setVisible(true);
        }
        break;

    	case RENAME_OBJ:
	        trace("[swingFunctions]Executing RENAME_OBJ...");
	        parentDialog.setOperation(FPMainFrame.dictionary.getString("RenameObjDialog.Operation.deleting"));
	        trace("[swingFunctions]RENAME_OBJ Done.");
	        break;
        case MANAGE_ALIAS: 
	        trace("[swingFunctions]Executing MANAGE_ALIAS...");	        
	        	                
	        // Return values 1 to 3 map to the modes below; any other value cancels the rename with
	        // the aborted message.
	        switch(FPAliasMode.showOptionPane(FPMainFrame.parentFrame))
	        {
		        case 1:
		        	//overwrite alias
		        	aliasMode=1;
	        		break;
		        case 2:
		        	//Add import object with same alias
		        	aliasMode=2;
		        	break;
	        	case 3:
	        		//Alias changed
	        		aliasMode=0;
	        		newAlias=FPAliasMode.getAlias();
	        		break;
	        	default:
	        		//Abort operation
	        		abort_operation = true;
				    errorMsg=FPMainFrame.dictionary.getString("RenameObjDialog.OperationAborted.message");
	        }
	        
	        trace("[swingFunctions]MANAGE_ALIAS Done.");	    
		    break;
    	case STOP_EXEC:
	        stopWork();
	        break;
    	}
     
    }
    
    //
    //Checking device and logging to it.
    //

    private void checkDevice() throws FPGeneralException
    {
        // Returns at once when already logged in, so the login dialog appears only when needed.
        // Still not logged in after the dialog gives error -3, and a CapiException becomes error
        // -2 with its message.
        try
        {
            if(FPMainFrame.cps.isLogged())            	
            	return;
            
            execute(CHECK_DEVICE);
                
            //Check if Token is logged otherwise login failed
            if (!FPMainFrame.cps.isLogged()) 
            {
            	throw new FPGeneralException(FPMainFrame.dictionary.getString("ImportCredDialog.Device.invalid"), -3);
            }
            
        }catch(CapiException e)
        {        	
            trace("[checkDevice]: Capi Exception " + e.getErrorCode() + ": " + e.getMessage());
            throw new FPGeneralException(e.getMessage(),-2);
        }
    }
    
	/**
	 * importCertAlias is the alias of the existing object to rename; newAlias is the first name
	 * tried and may be replaced in MANAGE_ALIAS.
	 */
	public RenameObjectWK(RenameObjDialog parentDialog,String importCertAlias,String newAlias)
	{
		alias=importCertAlias;
		this.newAlias=newAlias;
		this.parentDialog=parentDialog;
	}
	private void trace(String msg)
	{
		SaveOutput.println("[RenameObjectWK]" + msg);
	}
	
}

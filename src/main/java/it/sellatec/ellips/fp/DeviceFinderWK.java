/*
 * Reads the token's ATR, turns it into a device description and hands that to the owning
 * DeviceFinderDialog, then reports the outcome to the user. doWork runs the detection and signals
 * its steps through execute with PREPARE_EXEC and STOP_EXEC, the same codes that swingFunctions
 * switches on. A failure reaches stopWork through the shared abort_operation and errorMsg fields,
 * and a success through atrdesc. stopWork shows either a warning or, unless the silent auto-token
 * setting is on, an information message. It then hides the dialog and, when auto is set and
 * nothing failed, asks the dialog to activate the chosen device.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.provider.Token;
import it.sellatec.ellips.util.ATRException;

import javax.swing.JOptionPane;

public class DeviceFinderWK extends FPWorker
{
    DeviceFinderDialog parentDialog;

    
    /**
     * Indica se abortisce l'operazione.
     */
    boolean abort_operation = false;
    
    /**
     * When true, a successful detection ends by calling activeChoosedPS on the dialog instead of
     * only hiding it.
     */
    boolean auto = false;

    private final int PREPARE_EXEC   		= 1;
    private final int STOP_EXEC   			= 2;

    /**
     * Text shown after the generic error prefix in stopWork, taken from the dictionary or from the
     * ATRException message.
     */
    private String errorMsg = null;
    private String atrdesc = null;
    
	
//***************************************************************************//
//*************************** Methods section *******************************//
//***************************************************************************//
    
    protected void doWork()
    {
    		
    	// Inizializzo le variabili locali.
        int errNum = 0;
        boolean createTokenSoftFile = false;
        
        // Prepare execution.
        execute(PREPARE_EXEC);
        

        
        //******************************************************************//
        //                      Detect device by ATR                        //
        //******************************************************************//
        
        // Detect device by ATR
        try
        {
        	// A null ATR and a null description end the same way: abort is set, the not-found
        	// message is stored, STOP_EXEC runs and the method returns, so the final STOP_EXEC is
        	// not sent twice.
        	byte atr[] = Token.getATR();
        	
        	// Verifico la validita' dell'ATR...
        	if( atr == null )
        	{
        		this.abort_operation = true;
        		errorMsg = FPMainFrame.dictionary.getString("DeviceFinderDialog.AtrNotFound.message");
        		
        		execute(STOP_EXEC);
        		return;
        	}
        	
        	// Recupero il tipo di device di cui e' composto l'ATR...
        	atrdesc = Token.describeATR(atr);
        	
        	if( atrdesc == null )
    		{
    			this.abort_operation = true;
    			errorMsg = FPMainFrame.dictionary.getString("DeviceFinderDialog.AtrNotFound.message");
        		
        		execute(STOP_EXEC);
        		return;
    		}
        	
        	
        	trace("Token detected by ATR: " + atrdesc);

        	// E' stato impostato correttamente il tipo di device...
        	parentDialog.setDeviceIndex(atrdesc);
        	
        }
        catch(ATRException e)
        {
        	this.abort_operation = true;
        	
        	// There is no return here; control falls through to the single STOP_EXEC below, which
        	// shows this exception's message.
        	trace("ATR Exception " + e.getCode() + " getting device type: " + e.getMessage());
        	
        	errorMsg = e.getMessage();
        }
        
        execute(STOP_EXEC);

    }
    
    protected void swingFunctions()
    {
	    switch(execType)
	    {
	    	case PREPARE_EXEC:
	        {
	            trace("[swingFunctions]Executing PREPARE_EXEC...");
	            trace("[swingFunctions]PREPARE_EXEC Done.");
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

    
    private void stopWork()
    {
        if (abort_operation)
        {
            JOptionPane.showMessageDialog(parentDialog,
            		FPMainFrame.dictionary.getString("DeviceFinderDialog.error.message") + "\n" + errorMsg,
                    FPMainFrame.dictionary.getString("DeviceFinderDialog.error.title"),
                    JOptionPane.WARNING_MESSAGE);
            
            trace( "abort operation");
            
        }else{
        	// The information message is skipped when the silent flag is true, with false passed
        	// as the fallback for a missing entry.
        	if( !FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, false) )
        	{
        		JOptionPane.showMessageDialog(parentDialog,
        				FPMainFrame.dictionary.getString("DeviceFinderDialog.information.message") + " " +atrdesc,
        				FPMainFrame.dictionary.getString("DeviceFinderDialog.information.title"),
        				JOptionPane.INFORMATION_MESSAGE);
        	}
        }
        trace("setTokenLogged");
        
    	parentDialog.setVisible(false);
        
    	// Runs after the dialog is hidden, and activates the device only for a successful
    	// detection in automatic mode.
    	if ( !abort_operation && auto )
    	{
    		trace("auto is true, autosetting token ....");
    		
    		parentDialog.activeChoosedPS();
    	}

    }
    
    public DeviceFinderWK(DeviceFinderDialog parentDialog, boolean auto)
    {
        this.parentDialog = parentDialog;
        this.auto = auto;
    }
    
    private void trace(String msg)
    {
        SaveOutput.println("[DeviceFinderWK]"+msg);
    }

}

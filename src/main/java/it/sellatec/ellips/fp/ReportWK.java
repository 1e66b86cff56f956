/*
 * Generates a PDF report for a verified envelope or set of timestamps as a background worker.
 * doWork calls execute with REP_EXEC, builds a ReportPDFGenerate for the report path and fills it
 * from the tree root node or from the timestamp arrays, then calls execute with STOP_EXEC. Which
 * source is used depends on the constructor: one sets rootNode, the other sets the timestamp
 * arrays. Every failure sets abort_operation and errorMsg before STOP_EXEC. swingFunctions
 * dispatches on execType, and stopWork then hides the dialog and shows either the error or a
 * success message.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.dts.TimeStampToken;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
  * Worker generating a PDF report of a verified envelope or timestamp
  *
  */
public class ReportWK extends FPWorker 
{
    /** Parent dialog */
    InProgressDialog parentDialog;

    /**
     * Go to abort operation
     */
        boolean abort_operation = false;
    /** Error message. */
    private String  errorMsg        = null;
    /** Report generation executor type */
    private final int REP_EXEC      = 1;
    /** Stop execution and restore environment */
    private final int STOP_EXEC     = 2;

    /**
     * Executable task
     */
    @Override
    protected void doWork()
    {
        execute (REP_EXEC);	    
        ReportPDFGenerate rep=null;

        try{
            rep=new ReportPDFGenerate(reportPathName);
            // The tree root takes precedence. The timestamp path needs both arrays and equal
            // lengths, for example 3 tokens with 2 match flags falls through to the exception.
            // isRevokedArray is passed on without any check.
            if(rootNode!=null)
              rep.generate(envelopePathName, rootNode);
            else if(tst!=null&&matchSignatureValue!=null&&tst.length==matchSignatureValue.length)
              rep.generate(envelopePathName, tst,matchSignatureValue, isRevokedArray);
            else throw new Exception("No Envelope or Timestamp to verify");
        }
        catch(CapiException e0)
        {
            // CapiException is caught before the generic Exception so its error code can be turned
            // into a localized text through ApiMessages.
            trace("[doWork] Error creating report: "+e0.getMessage());
            if(SaveOutput.isLogginActive())
              e0.printStackTrace();
            abort_operation = true;
            errorMsg = ApiMessages.getMsg (e0.getErrorCode(), e0.getMessage());
            execute (STOP_EXEC);
            return;
        }
        catch(Exception e)
        {
            trace("[doWork] Error creating report: "+e.getMessage());
            if(SaveOutput.isLogginActive())
              e.printStackTrace();
            abort_operation = true;
            errorMsg = e.getMessage();
            execute (STOP_EXEC);
            return;
        }
        finally
        {
            // The report is closed on every path. A failure while closing is reported like a
            // generation failure, and its return skips the final STOP_EXEC below.
            try{if(rep!=null)rep.close();}catch(Exception e1){
                trace("[doWork] Error closing report: "+e1.getMessage());
                if(SaveOutput.isLogginActive())
                  e1.printStackTrace();
                abort_operation = true;
                errorMsg = e1.getMessage();
                execute (STOP_EXEC);
                return;
            }
        }

        // Reached only when generation and closing both succeeded, so abort_operation is still
        // false and stopWork shows the success message.
        execute (STOP_EXEC);
    }

    /**
     * Executes operations for AWT in udpate status order
     */
    @Override
    protected void swingFunctions()
    {
        switch (execType)
        {
        case REP_EXEC:
            trace("[swingFunctions]Executing REP_EXEC...");
            break;

	    case STOP_EXEC:
            stopWork();
            break;
        }
    }

    /**
     * Hides the dialog and reports the outcome to the user
     */
    private void stopWork()
    {
        trace("[stopWork]");
        trace("[stopWork] abort operation? "+abort_operation);

   	    // The dialog is hidden in both branches. An abort with a null errorMsg closes it silently.
   	    if (abort_operation)
        {
            parentDialog.setVisible (false);
    	    if (errorMsg != null)
    	    {
    	        JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
						      errorMsg,
						      parentDialog.title,
                              JOptionPane.WARNING_MESSAGE);
            }
	    }
        else
        {
            parentDialog.setVisible (false);
   	        JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
			      parentDialog.title + " " +
			      FPMainFrame.dictionary.getString("Success.done.message"),
			      parentDialog.title,
			      JOptionPane.INFORMATION_MESSAGE);
	    }
    }

    public ReportWK(InProgressDialog parentDialog, String envelopePathName, String reportPathName, DefaultMutableTreeNode rootNode)
    {
        this.parentDialog = parentDialog;
        this.envelopePathName=envelopePathName;
        this.reportPathName=reportPathName;
        this.rootNode=rootNode;
    }

    public ReportWK(InProgressDialog parentDialog, String envelopePathName, String reportPathName, TimeStampToken[] tst, boolean[]matchSignatureValue, boolean[]isRevokedArray)
    {
        this.parentDialog = parentDialog;
        this.envelopePathName=envelopePathName;
        this.reportPathName=reportPathName;
        this.tst=tst;
        this.matchSignatureValue=matchSignatureValue;
        this.isRevokedArray=isRevokedArray;
    }


    /**
     * Report destination and envelope path are both handed to ReportPDFGenerate. Only one of
     * rootNode or the timestamp arrays is filled, depending on the constructor used.
     */
    private String reportPathName=null;
    private String envelopePathName=null;
    private DefaultMutableTreeNode rootNode=null;
    private TimeStampToken []tst = null;
    private boolean []matchSignatureValue = null;
    private boolean []isRevokedArray = null;
    
    private void trace(String msg)
    {
        SaveOutput.println("[ReportWK]"+msg);
    }
}

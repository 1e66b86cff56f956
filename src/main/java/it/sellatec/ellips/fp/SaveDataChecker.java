/*
 * Saves the verification result to the file named by the parent list as a background worker.
 * doWork calls execute with PREPARE_EXEC to start the dialog timer and show the operation. It then
 * checks the file name and, for an existing file, asks about overwriting through ASK_OVERWRITE.
 * Next it calls parent.saveFile and always finishes with STOP_EXEC. abort_operation and errMsg are
 * shared between doWork and the Swing steps: the overwrite prompt sets abort_operation, and doWork
 * reads it right after. stopWork stops the timer, resets the dialog, reports the outcome and
 * re-enables the parent list.
 */
package it.sellatec.ellips.fp;

import java.io.File;

import javax.swing.JOptionPane;

/**
  * Class controlling saving functions done
  *
  */
public class SaveDataChecker extends FPWorker
{
    /** Parent dialog */
    VerifyDialog parentDialog;
    /** Parent class */
    VerifySignList parent;
    /** Prepare saving data type */
    private final int PREPARE_EXEC  = 1;
    /** Ask to check if overwrite */
    private final int ASK_OVERWRITE = 2;
    /** Stop execution and restore environment */
    private final int STOP_EXEC     = 3;
    /**
     * Go to abort operation
     */
    private boolean abort_operation = false;
    /**
     * Error message
     */
    private String errMsg = null;

    /**
     * Executable task
     */
    @Override
    protected void doWork()
    {
	execute (PREPARE_EXEC);

	try
	{
	    /*
	     * Now check and ask to overwrite if file previously existed
	     */
	    int error = 0;

	    String filePath = parent.getFileName();
            // A null or empty name ends the run with a localized error before any file check or
            // save.
            if (filePath == null || filePath.length() <= 0 )
	    {
                trace("[doWork] No filename specified");
    		abort_operation = true;
    		errMsg = FPMainFrame.dictionary.getString
    		    ("SaveDataChecker.FileNotSpec.message");

    		execute (STOP_EXEC);
    		return;
	    }

	    if (new File (filePath).exists())
	    {
                trace("[doWork] File already present");
    		execute(ASK_OVERWRITE);

    		// The user's answer arrives through abort_operation, set by the ASK_OVERWRITE step
    		// when anything but Yes is chosen.
    		if (abort_operation)
    		{
    	            execute (STOP_EXEC);
        	    return;
    		}
                else
                {
                    trace("[doWork] File overwritten");
                }
	    }

		// 0 means success. 100 aborts with no message, because errMsg stays null. Any other code
		// becomes a localized message via ApiMessages and is thrown into the catch below, for
		// example to be shown in the warning box.
		error = parent.saveFile ();
		if (error != 0)
		{
			if (error == 100)
			{
				abort_operation = true;
				errMsg = null;

				execute (STOP_EXEC);
				return;
			}
			else
			{
				throw new Exception (ApiMessages.getMsg (error, null));
			}
		}
	}
	catch (Exception e)
	{
	    abort_operation = true;
	    errMsg = e.getMessage();

	    execute (STOP_EXEC);
	    return;
	}

	execute (STOP_EXEC);
    }

    /**
     * Stop executing process and let the up level prog know
     */
    private void stopWork()
    {
	parentDialog.getTimer().stop();
	parentDialog.resetProgressBar();
	parentDialog.setOperation("");

	// On abort the dialog stays open with its done operation enabled. On success it is hidden
	// after the confirmation.
	if (abort_operation)
	{
	    if (errMsg != null)
	    {
	        JOptionPane.showMessageDialog(parentDialog,
					  errMsg,
					  FPMainFrame.dictionary.getString
					  ("SaveDataChecker.Error.title"),
					  JOptionPane.WARNING_MESSAGE);
	    }

	    parentDialog.enableDoneOperation();
	}
	else
	{
	    JOptionPane.showMessageDialog(parentDialog,
		  FPMainFrame.dictionary.getString
		  ("SaveDataChecker.Saving.ok"),
		  FPMainFrame.dictionary.getString
		  ("SaveDataChecker.Saving.title"),
		  JOptionPane.INFORMATION_MESSAGE);

	    parentDialog.setVisible(false);
	}

	// The parent list is re-enabled in both outcomes.
	parent.setEnabled (true);
    }

    /**
     * Executes operations for AWT in udpate status order
     */
    @Override
    protected void swingFunctions()
    {
        int res;

	switch (execType)
	{
	    case PREPARE_EXEC:
                trace("[swingFunctions]Executing PREPARE_EXEC...");
        	// The timer is started only if it is not already running; stopWork is where it is
        	// stopped.
        	if (!parentDialog.getTimer().isRunning())
        	{
        	    parentDialog.getTimer().start();
        	}
            parentDialog.setOperation
		(FPMainFrame.dictionary.getString
		 ("SaveDataChecker.Operation.SaveFile"));
                trace("[swingFunctions]PREPARE_EXEC Done.");
        	break;
	    case ASK_OVERWRITE:
                trace("[swingFunctions]Executing ASK_OVERWRITE...");
                res = Utils.showConfirmDialog
		    (parent,
		     FPMainFrame.dictionary.getString
		     ("SaveDataChecker.FileAlreadyExists.message"),
		     FPMainFrame.dictionary.getString
		     ("SaveDataChecker.FileAlreadyExists.title"),
		     JOptionPane.YES_NO_OPTION);
		// Any answer other than Yes, including closing the prompt, aborts the save with no error
		// message.
		if (res != JOptionPane.YES_OPTION)
		{
		    errMsg = null;
   		    abort_operation = true;
		}
                trace("[swingFunctions]ASK_OVERWRITE Done.");
        	break;

	    case STOP_EXEC:
        	stopWork();
        	break;
	}
    }

    public SaveDataChecker (VerifyDialog parentDialog, VerifySignList parent)
    {
	this.parentDialog = parentDialog;
	this.parent = parent;
    }
    private void trace(String msg)
    {
        SaveOutput.println("[SaveDataChecker]"+msg);
    }
}

/*
 * Runs a certificate request as a step-by-step job on a worker: doWork carries out the steps, and
 * through execute it passes step codes to swingFunctions, which updates the parent dialog's
 * progress bar and status text and asks the user questions. The flow is to make sure the token is
 * logged in, read the subject fields from the dialog, confirm an empty subject, build the request
 * through FPMainFrame.cps, confirm overwriting an existing file, and then save. The fields
 * abort_operation and errorMsg are shared by both sides: the question steps in swingFunctions set
 * them, and doWork reads them right after each execute call. Each handled outcome ends with
 * STOP_EXEC, whose stopWork reports the result.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.File;

import javax.swing.JOptionPane;

public class CertificateRequestDialogWK extends FPWorker
{

	/**
	 * Dialog whose text fields and selection flags supply the subject data, and whose progress bar
	 * and status label this worker drives.
	 */
	CertificateRequestDialog parentDialog;
	/**
	 * Set to true by a failed step or by the user declining a question; doWork checks it after
	 * each question, and stopWork uses it to choose between the warning and the success message.
	 */
	boolean abort_operation = false;
	/**
	 * Text shown in stopWork's warning when abort_operation is true.
	 */
	private String errorMsg = null;
	
	/**
	 * Step codes passed to execute; swingFunctions switches on them to decide what to do on the
	 * Swing side.
	 */
	private final int PREPARE_EXEC            =  1;
	private final int CHECK_DEVICE            =  2;

	private final int REQCERT_EXEC            =  3;
	private final int OVERWRITE_FILE          =  4;
	private final int SAVECERTREQ_EXEC        =  5;
	private final int MANAGE_EMPTY_CERT_EXEC  =  6;
	private final int STOP_EXEC               =  7;
	
	
	// data to be saved
	private String alias = null;
	/**
	 * Request text returned by cps.certificateRequest; it is written to fileName through
	 * String.getBytes, so the platform default charset applies.
	 */
	private String certReq = null;
	/**
	 * Target path given to the constructor; it is tested for existence before writing.
	 */
	private String fileName = null;
	private String CN_field = null;
	private String O_field  = null;
	private String OU1_field= null;
	private String OU2_field= null;
	private String OU3_field= null;
	private String L_field  = null;
	private String ST_field = null;
	private String C_field  = null;
	private String E_field  = null;
	private String D_field  = null;

    @Override
    protected void doWork()
	{
		int error = 0;

		// Starts the progress animation before the token check, which may need to show a login
		// dialog.
		execute(PREPARE_EXEC);
		
		try
		{
			// A failure here stops the job before any subject field is read.
			checkDevice();
		}
		catch(FPGeneralException e)
		{
			trace("[doWork] Error accessing device: "+e.getMessage());
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
			abort_operation = true;
			errorMsg = e.getMessage();
			execute(STOP_EXEC);
			return;
		}
		execute(REQCERT_EXEC);
		try
		{
			trace("[doWork] alias = "+alias);
			String order_rdn = parentDialog.createOrderRDN();
			trace("[doWork] order_rdn = "+order_rdn);
			// personal data fields
			CN_field = parentDialog.jTextFieldCN.getText();
			O_field  = parentDialog.jTextFieldO.getText();
			OU1_field= parentDialog.jTextFieldOU1.getText();
			OU2_field= parentDialog.jTextFieldOU2.getText();
			OU3_field= parentDialog.jTextFieldOU3.getText();
			L_field  = parentDialog.jTextFieldL.getText();
			ST_field = parentDialog.jTextFieldST.getText();
			// The selected country's display name, with spaces turned into underscores, is the key
			// looked up in FPMainFrame.countries; for example, a selection "San Marino" is looked
			// up as "San_Marino". Concatenating with "" turns a null selection into the text
			// "null".
			C_field  = FPMainFrame.countries.getString(new String(parentDialog.jComboBoxCountry.getSelectedItem()+"").replace(' ', '_'));
			E_field  = parentDialog.jTextFieldE.getText();
			D_field  = parentDialog.jTextFieldD.getText();

			trace("[doWork] CN =   "+CN_field);
			trace("[doWork] O =    "+O_field);
			trace("[doWork] OU1 =  "+OU1_field);
			trace("[doWork] OU2 =  "+OU2_field);
			trace("[doWork] OU3 =  "+OU3_field);
			trace("[doWork] L =    "+L_field);
			trace("[doWork] ST =   "+ST_field);
			trace("[doWork] C =    "+C_field);
			trace("[doWork] E =    "+E_field);
			trace("[doWork] D =    "+D_field);
			
			// concatenation of the selected fields, used to detect empty personal data
			String subject = "";
			subject += (parentDialog.CNSelected  ? CN_field  : "");
			subject += (parentDialog.OSelected   ? O_field   : "");
			subject += (parentDialog.OU1Selected ? OU1_field : "");
			subject += (parentDialog.OU2Selected ? OU2_field : "");
			subject += (parentDialog.OU3Selected ? OU3_field : "");
			subject += (parentDialog.LSelected   ? L_field   : "");
			subject += (parentDialog.STSelected  ? ST_field  : "");
			subject += (parentDialog.CSelected   ? C_field   : "");
			subject += (parentDialog.ESelected   ? E_field   : "");
			subject += (parentDialog.DSelected   ? D_field   : "");

			
			trace("subject = >"+subject+"<");
			// Only selected fields count: with CN = "abc" but CNSelected false, and every other
			// selected field empty, subject stays "" and the user is asked to confirm.
			if(subject.equals(""))
			{
				// The abort check below relies on execute having run the confirmation by the time
				// it returns; the MANAGE_EMPTY_CERT_EXEC case only sets the flag, so the message
				// is filled in here.
				execute(MANAGE_EMPTY_CERT_EXEC);
				if(abort_operation)
				{
					errorMsg = FPMainFrame.dictionary.getString("CertificateRequestDialog.OperationAborted.message");
					execute(STOP_EXEC);
					return;
				}
			}
			
			// All ten fields are passed whatever their selection flags, together with order_rdn
			// and alias.
			certReq = FPMainFrame.cps.certificateRequest(alias, order_rdn, CN_field, O_field, OU1_field, OU2_field,OU3_field,
														 L_field, ST_field, C_field, E_field, D_field);
			execute(SAVECERTREQ_EXEC);
			trace("[doWork] saving certreq... fileName = "+fileName);
			trace("Saving to file "+fileName+"...");
			// For an existing file, the OVERWRITE_FILE case asks the question and sets both
			// abort_operation and errorMsg when the answer is not Yes.
			if((new File(fileName)).exists())
			{
				execute(OVERWRITE_FILE);
				if(abort_operation)
				{
					execute(STOP_EXEC);
					return;
				}
			}
			Util.saveToFile((certReq).getBytes(),fileName);
			
		}
		catch(CapiException e)
		{
			trace("[doWork] Error while creating certificate request: "+e.getMessage());
			if(SaveOutput.isLogginActive())
				e.printStackTrace();
			abort_operation = true;
			// ApiMessages builds the user message from the error code, given the raw exception
			// text as well.
			errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
            execute(STOP_EXEC);
            return;
		}
		// Success path: abort_operation is still false here, so stopWork shows the information
		// message and hides the dialog.
		execute(STOP_EXEC);
    }

    @Override
    protected void swingFunctions()
	{
		// Runs the step chosen by execType; the question steps pause the progress bar while the
		// dialog is shown and restart it afterwards.
		switch(execType)
		{
			/**
			 * Initialization steps. Prepare progressbar...
			 */
			case PREPARE_EXEC:
				trace("[swingFunctions]Executing PREPARE_EXEC...");
				parentDialog.playProgressBar();
				parentDialog.setOperation(FPMainFrame.dictionary.getString("CertificateRequestDialog.Operation.LookingForToken"));
				trace("[swingFunctions]PREPARE_EXEC Done.");
				break;
			case CHECK_DEVICE:
				parentDialog.setOperation(FPMainFrame.dictionary.getString("CertificateRequestDialog.Operation.LookingForToken"));
				parentDialog.pauseProgressBar();
				trace("[checkDevice]:Launching logging dialog...");
				// Token login dialog; once this case returns, checkDevice reads cps.isLogged()
				// again, so a login that did not succeed surfaces as error -3.
				TokenLogin tkLoginDialog = new TokenLogin(FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"),true,false);
				tkLoginDialog.setLocation(20,20);
				tkLoginDialog.setVisible(true);
				parentDialog.playProgressBar();
				break;
			case REQCERT_EXEC:
				trace("[swingFunctions]Executing GENKEYS_EXEC...");
				parentDialog.setOperation(FPMainFrame.dictionary.getString("CertificateRequestDialog.Operation.RequestingCert"));
				parentDialog.playProgressBar();
				trace("[swingFunctions]GENKEYS_EXEC Done.");
				break;
			case OVERWRITE_FILE:
				trace("[swingFunctions]Executing OVERWRITE_FILE...");
				parentDialog.pauseProgressBar();

				int ret = Utils.showOptionDialog(FPMainFrame.parentFrame,
												 FPMainFrame.dictionary.getString("CertificateRequestDialog.Overwrite.message"),
												 FPMainFrame.dictionary.getString("CertificateRequestDialog.Overwrite.title"),
												 JOptionPane.YES_NO_OPTION,
												 JOptionPane.QUESTION_MESSAGE,
												 null,
												 null,
												 null);
				// Any answer other than YES_OPTION aborts with the generic operation-aborted
				// message.
				if(ret!=JOptionPane.YES_OPTION)
				{
					abort_operation = true;
					errorMsg = FPMainFrame.dictionary.getString("CertificateRequestDialog.OperationAborted.message");
				}

				parentDialog.playProgressBar();
				trace("[swingFunctions]OVERWRITE_FILE Done.");
				break;
			case MANAGE_EMPTY_CERT_EXEC:
				trace("[swingFunctions]Executing MANAGE_EMPTY_CERT_EXEC...");

				parentDialog.pauseProgressBar();

				int ret2 = Utils.showOptionDialog(FPMainFrame.parentFrame,
												 FPMainFrame.dictionary.getString("CertificateRequestDialog.EmptyPersData.Message"),
												 FPMainFrame.dictionary.getString("CertificateRequestDialog.EmptyPersData.Title"),
												 JOptionPane.YES_NO_OPTION,
												 JOptionPane.WARNING_MESSAGE,
												 null,
												 null,
												 null);
				if(ret2!=JOptionPane.YES_OPTION)
				{
					abort_operation = true;
				}

				parentDialog.playProgressBar();
				trace("[swingFunctions] MANAGE_EMPTY_CERT_EXEC Done.");
				break;

			case SAVECERTREQ_EXEC:
				trace("[swingFunctions]Executing SAVECERTREQ_EXEC...");
				parentDialog.setOperation(FPMainFrame.dictionary.getString("CertificateRequestDialog.Operation.SavingCertReq"));
				parentDialog.playProgressBar();
				trace("[swingFunctions]SAVECERTREQ_EXEC Done.");
				break;

			case STOP_EXEC:
				stopWork();
				break;
		}
    }

	/**
	 * Stops the progress bar and informs the user of the operation's outcome.
	 */
	private void stopWork()
	{
		trace("[stopWork]");
		parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();
		// The caller is refreshed on both outcomes, before any message is shown.
		parentDialog.caller.refresh();
		trace("[stopWork] abort operation? "+abort_operation);
		// On abort the dialog stays open and is re-enabled so the user can change input and retry;
		// on success it is hidden after the information message.
		if(abort_operation)
		{
			JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
										  errorMsg,
										  FPMainFrame.dictionary.getString("CertificateRequestDialog.CertReqError.title"),
										  JOptionPane.WARNING_MESSAGE);
			parentDialog.resetOperation();
			parentDialog.setEnabled(true);
			return;
		}
		JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
									  FPMainFrame.dictionary.getString("CertificateRequestDialog.Information.message"),
									  FPMainFrame.dictionary.getString("CertificateRequestDialog.Information.title"),
									  JOptionPane.INFORMATION_MESSAGE);
		parentDialog.setVisible(false);

	}
	

	/**
	 * This checks if the device is accessible, showing the token login dialog
	 * if the device is not logged yet.
	 * @throws FPGeneralException if the device is not logged or not accessible
	 */
    private void checkDevice() throws FPGeneralException
	{
		try
		{
			// Already logged in: nothing to show.
			if(((FPMainFrame.cps).isLogged()))
				return;
			execute(CHECK_DEVICE);
			// Checked again after the login dialog; still not logged in becomes error -3, while a
			// CapiException from either check becomes error -2 carrying its message.
			if(!((FPMainFrame.cps).isLogged()))
				throw new FPGeneralException(FPMainFrame.dictionary.getString("CertificateRequestDialog.Device.invalid"),-3);
		}
		catch(CapiException e)
		{
			trace("[checkDevice]: Capi Exception "+e.getErrorCode()+": "+e.getMessage());
			throw new FPGeneralException(e.getMessage(),-2);
		}

    }
	
	
    /**
     * alias is passed unchanged to cps.certificateRequest, and fileName is where the request is
     * written; both stay fixed for this worker's run.
     */
    public CertificateRequestDialogWK(CertificateRequestDialog parentDialog,
									  String alias,
									  String fileName)
	{
		this.parentDialog = parentDialog;
		this.alias = alias;
		this.fileName = fileName;
	}

    /**
     * Prefixes each log line with the class tag and writes it through SaveOutput.
     */
    private void trace(String msg)
	{
		SaveOutput.println("[CertificateRequestDialogWK]"+msg);
	}
}

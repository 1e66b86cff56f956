/*
 * Runs an LDAP certificate search off the GUI thread for LdapImportCertDialog. doWork builds a
 * filter from the dialog's two condition fields and queries each client returned by
 * Utils.getLDAPClients. It wraps every hit as an FPLdapEntry, hands the list to the dialog and
 * closes the clients. GUI steps are requested through execute with PREPARE_EXEC, WARNING or
 * STOP_EXEC, the same constants swingFunctions switches on through execType. doWork writes
 * abort_operation and errorMsg; stopWork and isAborted read them, so a failure or interruption
 * becomes a warning dialog at the end.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.ldap.LdapEntry;
import it.sellatec.ellips.capi.ldap.LdapException;
import it.sellatec.ellips.capi.ldap.LdapFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class LdapSearchCertWK extends FPWorker
{
	/**
	 * The dialog that supplies the search input, receives the results and is re-enabled when work
	 * stops; only the constructor sets it.
	 */
	LdapImportCertDialog parentDialog;
	
	// variabile di controllo per operazione abortita
	private boolean abort_operation = false;
	/**
	 * Text shown by stopWork; it stays null after a clean search, so no error dialog appears.
	 */
	private String errorMsg = null;
	
	// Variabili di controllo per lo switch della routine di prosecuzione
	private final int PREPARE_EXEC	= 1;
	private final int WARNING 		= 2;
	private final int STOP_EXEC		= 3;
	
	/**
	 * Order matters: PREPARE_EXEC runs first so the dialog enters its searching state, and
	 * STOP_EXEC runs last, after the finally block, both on success and after a caught failure.
	 */
	protected void doWork()
	{
		execute(PREPARE_EXEC);
		
		// A limit of 0, the default when the key is absent, disables the cap, because every cap
		// test below also requires maxEntries > 0.
		int maxEntries = FPMainFrame.cfg.getIntElement("ldap.maxentries",0);
		LdapFilter filter = new LdapFilter(parentDialog.getSelectedJunction());
			
		// First Condition
		if (parentDialog.jTextFieldCondition1.getText().trim().length() > 0)
		{
			// In the Banca d'Italia profile with a name field chosen, the first condition replaces
			// the filter with one from Utils.buildBDIFilter, so the junction set above is not
			// used; the second condition is then added to that new filter.
			if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA && parentDialog.isNameSelected())
			{
				filter = Utils.buildBDIFilter(parentDialog.getSelectedFields(1),parentDialog.getSelectedCondition(1),parentDialog.jTextFieldCondition1.getText());
			}
			else
			{
				filter.addCondition(parentDialog.getSelectedFields(1),parentDialog.getSelectedCondition(1),parentDialog.jTextFieldCondition1.getText());
			}
		}
		
		// Second Condition
		if (parentDialog.jTextFieldCondition2.getText().trim().length() > 0)
			filter.addCondition(parentDialog.getSelectedFields(2),parentDialog.getSelectedCondition(2),parentDialog.jTextFieldCondition2.getText());
			
		List<FPLdapClient> ldapClients = null;
		List<FPLdapEntry> totEntries = new ArrayList<FPLdapEntry>();
		try
		{
			String key = parentDialog.getSelectedServer();
			// Throwing here lets the FPGeneralException handler set the message and abort flag,
			// and the finally block finds no clients to close.
			if (key == null) throw new FPGeneralException(FPMainFrame.dictionary.getString("LdapImportCertDialog.ServerNotSpec.message"), -1);
			
			boolean bAll = false;
			// Choosing the localized "All" entry queries every configured server and also changes
			// how LDAP errors are handled in the loop.
			if (key.equals(FPMainFrame.dictionary.getString("LdapImportCertDialog.jComboServer.All")))
				bAll = true;
			
			ldapClients = Utils.getLDAPClients(bAll,key,false);
			// Interruption is checked once after the clients are obtained and again for each entry
			// added below.
			if (this.isInterrupted())
			{
				trace("[doWork] process interrupted");
				errorMsg = FPMainFrame.dictionary.getString("LdapImportCertDialog.Interrupted.message");
				abort_operation = true;
				throw new FPGeneralException(errorMsg, -1);
			}
			
			trace("[doWork] LDAP filter: "+filter.getFilter());
			for (int iC = 0; iC < ldapClients.size(); iC++)
			{
				try
				{
					FPLdapClient curCli = ldapClients.get(iC);
					if (curCli != null) 
					{
						long startTime = System.currentTimeMillis();
						trace("[doWork] Starting LDAP search at :"+startTime);
						LdapEntry[] entFound = curCli.advSearchEntries(filter.getFilter(),maxEntries);
						
						trace("[doWork] ...done in  "+(System.currentTimeMillis()-startTime));
						trace("[doWork] "+entFound.length+" entries downloaded");
						
						int iEntAdded =0; 
						for (int iEnt = 0; iEnt < entFound.length; iEnt++)
						{
							// Each entry records the name of the server it came from, so results
							// from several servers can be told apart.
							totEntries.add(new FPLdapEntry(entFound[iEnt],curCli.getLdapName()));
							iEntAdded++;
							if (this.isInterrupted())
							{
								trace("[doWork] process interrupted");
								errorMsg = FPMainFrame.dictionary.getString("LdapImportCertDialog.Interrupted.message");
								abort_operation = true;
								throw new FPGeneralException(errorMsg, -1);
							}
							
							// Example: with maxEntries 50, server A yields 30 and server B yields
							// 40; B stops after adding 20, the check after the inner loop skips
							// any remaining servers, and WARNING is shown.
							if (totEntries.size() == maxEntries && maxEntries > 0) break;
						}
						trace("[doWork] "+iEntAdded+" entries added");
						if (totEntries.size() == maxEntries && maxEntries > 0) break;
					}
				}
				catch (LdapException e)
				{
					// When bAll is true the error is only logged and the loop moves on to the next
					// server, so one failing server does not stop the others.
					trace("[doWork] LdapException ErrorCode "+e.getErrorCode());
					if (SaveOutput.isLogginActive()) e.printStackTrace();
					
					// With a single server, any LdapException aborts the search with its message.
					// Code 90020 stops the search of the servers. Code 90005 is rethrown so the
					// catch below replaces the message with the connection error.
					if (!bAll) 
					{
						errorMsg = ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
						abort_operation = true;
						
						if (e.getErrorCode() == CapiException.LDAP_INTERRUPTED)
							break;
						if (e.getErrorCode() == CapiException.LDAP_CONNECTION)
							throw new FPGeneralException(FPMainFrame.dictionary.getString("LdapImportCertDialog.ConnetcionError.message"), -1);
					}
				}
			}
			
			// Results are published even after a single-server error that was not rethrown, so the
			// dialog can get a partial list along with an error message. The cast holds because
			// totEntries was created as an ArrayList.
			parentDialog.setResults((ArrayList < FPLdapEntry >) totEntries);
			if (totEntries.size() == maxEntries && maxEntries > 0)
				execute(WARNING);
		}
		catch (CapiException e) 
		{
			if (SaveOutput.isLogginActive()) e.printStackTrace();
			errorMsg = ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
			abort_operation = true;
		}
		catch (FPGeneralException e) 
		{
			if (SaveOutput.isLogginActive()) e.printStackTrace();
			errorMsg = e.getMessage();
			abort_operation = true;
		}
		finally
		{
			trace("[doWork] closing ldap search");
			// Each non-null client is closed whether the search finished, reached the cap or
			// failed.
			if (ldapClients != null)
			{
				for (int iC = 0; iC < ldapClients.size(); iC++)
				{
					if (ldapClients.get(iC) != null) ldapClients.get(iC).close();	
				}
			}
		}
		execute(STOP_EXEC);
	}
	
	/**
	 * True after an interruption or any handled error; false after a clean search.
	 */
	public boolean isAborted()
	{
		return abort_operation;
	}
	

	//*********************************************************************************
	// SwingFunctions()
	//*********************************************************************************
	protected void swingFunctions()
	{
	    switch (execType)
	    {
	        case PREPARE_EXEC :
	        	trace("[swingFunctions]Executing PREPARE_EXEC...");
	        	parentDialog.setOperation(FPMainFrame.dictionary.getString("LdapImportCertDialog.Operation.searching"));
	        	parentDialog.startSearch();
	        	trace("[swingFunctions]PREPARE_EXEC Done.");
	            break;

	        case WARNING :
	        	trace("[swingFunctions]Executing WARNING...");
	        	// Tells the user the cap was reached.
	        	JOptionPane.showMessageDialog(parentDialog,FPMainFrame.dictionary.getString("LdapImportCertDialog.MaxEntries.message"),FPMainFrame.dictionary.getString("LdapImportCertDialog.MaxEntries.title"),JOptionPane.WARNING_MESSAGE);
	        	trace("[swingFunctions]WARNING Done.");
	            break;
	            
	        case STOP_EXEC	:
	        	stopWork();
	            break;

	        default :
	            break;
	    }
	}
		
	/**
	 * Ends the dialog's search state and shows an error only when one was recorded. It then has
	 * the dialog regenerate its search thread before input is enabled again.
	 */
	private void stopWork()
	{
		trace("[stopWork]");
		parentDialog.stopSearch();
		parentDialog.resetOperation();
		
		trace("[stopWork] abort operation? "+abort_operation);
		if (abort_operation && errorMsg != null)
		{
			JOptionPane.showMessageDialog(parentDialog,errorMsg,FPMainFrame.dictionary.getString("LdapImportCertDialog.SearchError.title"),JOptionPane.WARNING_MESSAGE);
		}
		parentDialog.regenerateSearchThread();
		parentDialog.setEnabled(true);
	}

	/**
	 * Keeps the dialog that every GUI step of this worker goes through.
	 */
	public LdapSearchCertWK(LdapImportCertDialog parentDialog)
	{
		super();
		this.parentDialog = parentDialog;
	}

	private void trace(String msg)
	{
		SaveOutput.println("[LdapSearchCertWK]"+msg);
	}
}

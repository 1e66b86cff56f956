package it.sellatec.ellips.fp;

import zalmeno.capi.gui.utils.ConfigValidatorHelper;

import it.sellatec.ellips.capi.asic.envelope.ASiCContainer;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.Validator;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.VerifyData;
import it.sellatec.vol.exception.VolException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Questa classe gestisce l'operazione di apertura di un file
 * firmato con controllo sempre attivo
 * L'utente deve solo autenticarsi su token
 */
public class InputSignedFileChecker extends FPWorker {

	/** Dialogo di selezione del documento */
	VerifyDialog parentDialog;

	/** Valore associato ai valori operating */
	private final int PREPARE_EXEC       			= 1;
	/**
	 * These values are the case labels in swingFunctions, which execType
	 * is switched on.
	 */
	private final int CHECK_DEVICE        			= 2;
	private final int ASK_DETACH_DATA     			= 3;
	private final int PLAIN_SAVED         			= 4;
	private final int DECRIPT         			    = 5;
	private final int STOP_EXEC     		        = 6;


	private boolean abort_operation          = false;
	private String errMsg                    = null;

	private String signedFile = null;

	/** Prefisso del file in chiaro ottenuto dalla decifratura */
	private final String PLAIN_PREFIX = "signed_";

	/****************************/

	/**
	 * Costruttore:
	 * @param parentDialog
	 * 		Dialogo principale
	 */
	public InputSignedFileChecker(VerifyDialog parentDialog){
		this.parentDialog    = parentDialog;
	}


	/**
	 * Esegue il lavoro. In caso di errore, se la verifica non e' stata invocata
	 * automaticamente, il ciclo si ripete e il task si ripresenta all'utente.
	 */
	protected void doWork(){

		// Each pass restarts from file selection. The loop ends only by break, when no file name
		// is available, or by return. An error ends the loop when the check was invoked
		// automatically; otherwise it continues and the user is prompted again.
		while (true)
		{
			 //inizializzo stati del Thread
			errMsg = null;
			// Reset on every pass so stopWork does not see the error or abort flag of a previous
			// attempt.
			abort_operation = false;

			// PREPARE_EXEC opens the file browser unless autoVerifyInvoked, so the file name is
			// read only after it returns.
			execute(PREPARE_EXEC);

			//prendo il nome del file selezionato
			if (parentDialog.getFileName()==null || parentDialog.getFileName().length()<1 ){
				//esco dal while e stoppo...
				break;
			}
			else{
				//a seconda del tipo mostro se il dato è in chiaro o firmato
				signedFile = parentDialog.getFileName();
				trace("document to verify is: " + signedFile);
			}

			//A questo punto ho un signe envelope da verificare.

			boolean dec = false;
			CiphEnvelope ee = new CiphEnvelope();
			SignedXMLEnvelope sxe = null;
			SignedPDF spdf = null;

			try
			{
				File f = new File(signedFile);
				// File.length() is also 0 for a path that does not exist, so a missing file is
				// reported as empty.
				if (f.length() == 0)
				{
					//file di input vuoto
					if (parentDialog.parent != null)
						((FPMainFrame)parentDialog.parent).appendToMsgArea(
							FPMainFrame.dictionary.getString("VerifyDialog.File.VerifyInProgress") +
							" " +SignDialog.getNameOfFile(signedFile + "...")
						);
					trace("document to verify is empty");
					errMsg = FPMainFrame.dictionary.getString("InputFile.isEmpty");
					abort_operation = true;
					execute(STOP_EXEC);
					if (parentDialog.autoVerifyInvoked)
						return;
					continue;
				}

				//Controllo se il documento passato è un TSD o TSR o TST
				if (Utils.isTsdTstTsr(signedFile))
				{
					trace("document is TSD/TST/TSR");
					errMsg = FPMainFrame.dictionary.getString("Validator.TimeStampFormat.Alert");
					abort_operation = true;
					execute(STOP_EXEC);
					// Timestamp files always end the worker and cancel the dialog, even when not
					// invoked automatically.
					parentDialog.cancelOperation();
					return;
				}

				// ASiC containers are handled entirely in this block, which always returns, so
				// they never reach decryption or the later checks.
				if(parentDialog.isAsicE() || parentDialog.isAsicS())
				{
						Validator validator = ConfigValidatorHelper.getValidator();
						VerifyData verifyData = null;
						ASiCContainer asic = null;;

						try {
							FPAsicParser asicParser = new FPAsicParser();
							asic = asicParser.parse(DataHandlerBuilder.get().setFile(f).buildInput());
							List<SignatureBean> signatureBeanList = validator.verifyASiC(asic, null, true);

							Iterator<SignatureBean> it = signatureBeanList.iterator();
							while (it.hasNext()) {
								SignatureBean sig = it.next();
								if (sig.getEnvelopeType().equals("Timestamp")) {
									// verifyData is created lazily, so an empty signature list
									// leaves it null and setVerifyData is skipped.
									if (verifyData == null)
										verifyData = new VerifyData();
									verifyData.setTimeStamp(sig);
								} else {
									if (verifyData == null)
										verifyData = new VerifyData();
									verifyData.getSigner().add(sig);
								}
							}
						} catch (VolException ve) {
							trace("[doWork] Error " + ve.getMessage());
							// Rethrown to the outer handlers, which set the message and choose
							// between return and retry.
							throw ve;
						} catch (Exception ex) {
							trace("[doWork] Error " + ex.getMessage());
							errMsg = "Errore in fase di verifica Asic";
							abort_operation = true;
							// Forcing the flag makes stopWork clear the file name and hide the
							// dialog instead of leaving it open for another attempt.
							parentDialog.autoVerifyInvoked = true;
							execute(STOP_EXEC);
							return;
						}

						if (verifyData != null)
							parentDialog.setVerifyData(verifyData);
						if (asic != null)
							parentDialog.setAsicContainer(asic);

						execute(STOP_EXEC);
						return;
				} 

				

				//controllo innanzitutto se il documento è cifrato
				try
				{
					ee.load(parentDialog.getFileName(),true);
					//controllo su modalità di sola verifica
					if (parentDialog.parent != null && ((FPMainFrame)parentDialog.parent).isVerifyOnlyMode()){
						trace("decryption is unavailable because of FP run mode is Sign-Disabled");
						errMsg = FPMainFrame.dictionary.getString("InputFile.Decrypt.not.available");
						abort_operation = true;
						execute(STOP_EXEC);
						if (parentDialog.autoVerifyInvoked)
							return;
						continue;
					}
				}
				catch(CapiException e)
				{
					//se è stata lanciata un'eccezione, significa che l'envelope non è una busta cifrata valida
					trace("[doWork] No valid Encrypted envelope found: " + e.getMessage());
					// ee set to null means the file is not an encrypted envelope. The outer
					// CapiException handler then reports nothing, and the XML, PDF and PKCS#7
					// checks run on the same file.
					ee = null;
					throw e;
				}

				//la busta è cifrata: procedo con la decifratura
				if (parentDialog.parent != null)
					((FPMainFrame)parentDialog.parent).appendToMsgArea(
							FPMainFrame.dictionary.getString("VerifyDialog.File.DecryptInProgress") +
							" " +SignDialog.getNameOfFile(signedFile + "...")
							);
				//controllo smart card presente
				checkDevice();
				execute(DECRIPT);
				//salvo il plaintext separatamente ma con lo stesso nome del file appendendovi il suffisso
				int fileCounter=0;
				// The plaintext goes to the first unused name. For example, "/home/u/a.pdf.p7e"
				// gives "/home/u/signed_a.pdf", then "/home/u/signed_1_a.pdf", and so on.
				signedFile = signedTempFileName(fileCounter);
				while(new File(signedFile).exists())
				{
					fileCounter++;
					signedFile = signedTempFileName(fileCounter);
				}
				// Credentials are tried in the order returned, and the first successful saveData
				// stops the loop. An empty array leaves dec false.
				String[] cred = FPMainFrame.cps.listObjects(null,(byte) 4);
				for (int i=0;i<cred.length;i++)
				{
					//devo decriptare con tutte le credenziali disponibili
					try
					{
						trace("[doWork] Decrypting using credential " + cred[i]);
						ee.saveData(cred[i],signedFile);
						dec = true;
						//scrivo in PlainFileName la busta decriptata (usato da VerifyDialog)
						parentDialog.plainFileName = signedFile;
						break;
					}
					catch(CapiException e)
					{
						// After a failed attempt the envelope is freed and loaded again, so the
						// next credential starts from a fresh load.
						ee.free();
						trace("[doWork] Errore "+ e.getErrorCode() + " in fase di decifratura interna: " + e.getMessage());
						// Error 4001, traced as a file write error, stops at once instead of
						// trying the next credential.
						if (e.getErrorCode() == CapiException.FILE_WRITE_ERROR)
						{
							trace("[doWork] CapiException.FILE_WRITE_ERROR  in fase di decifratura "+e.getMessage());
							throw new Exception(FPMainFrame.dictionary.getString("VerifyDialog.CannotSave.error"));
						}
						ee = new CiphEnvelope();
						ee.load(parentDialog.getFileName(),true);
					}
				}
				if (!dec)
				{
					//vuol dire che non ho trovato credenziali per decriptare la busta...
					errMsg = FPMainFrame.dictionary.getString("VerifyDialog.NoDecCred.error");
					abort_operation = true;
					execute(STOP_EXEC);
					if (parentDialog.autoVerifyInvoked)
						return;
					continue;
				}

				// From here on dec is true, so the XML and PDF branches are skipped and the
				// plaintext file is loaded as PKCS#7 below.
				parentDialog.setEncryptedEnvelope(ee);

			}
			catch(CapiException e)
			{
				//cattura l'errore nella fase di decifratura
				if (ee != null)
				{
					// When not invoked automatically, the loop continues and the user is
					// prompted again.
					trace("[doWork] Errore "+ e.getErrorCode() + " in fase di decifratura: " + e.getMessage());
					errMsg = ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
					abort_operation = true;
					execute(STOP_EXEC);
					if (parentDialog.autoVerifyInvoked)
						return;
					continue;
				}
			}
			catch(FPGeneralException e)
			{
				errMsg = ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
				abort_operation = true;
				execute(STOP_EXEC);
				if (parentDialog.autoVerifyInvoked)
					return;
				continue;
			}
			catch(Exception e)
			{
				errMsg = e.getMessage();
				abort_operation = true;
				execute(STOP_EXEC);
				if (parentDialog.autoVerifyInvoked)
					return;
				continue;
			}

			//adesso controllo se ho un xml firmato
			if (!dec && signedFile.toLowerCase().endsWith(FPMainFrame.cfg.getElement(
					"xml.extension", "xml")))
			{
				// Reached only for files that were not decrypted and whose lowercased name ends
				// with the configured XML extension. The configured value is compared as is.
				try
				{
					//
					//Definisco la baseURI relativa al percorso del documento firmato
					//Il tutto serve per poter accedere a risorse relative tramite le API XmlGate.
					//
					trace("[doWork] XML envelope filename: " + signedFile);
					if (parentDialog.parent != null)
						((FPMainFrame)parentDialog.parent).appendToMsgArea(
								FPMainFrame.dictionary.getString("VerifyDialog.File.VerifyInProgress") +
								" " +SignDialog.getNameOfFile(signedFile + "...")
								);
					File f = new File(signedFile);
					File parentDir = null;
					String baseURI = null;
					if ((parentDir=f.getParentFile()) !=null)
					{
						try
						{
							baseURI = parentDir.toURI().toURL().toString();
						}
						catch(Exception e)
						{
							trace("[doWork] Exception getting parent directory x baseURI: "+e.getMessage());
							// Without a base URI the envelope is built with null and relative
							// resources are not resolved against the file's folder.
							baseURI = null; //in caso di errore, non setto la baseUriProxy
						}
					}
					//
					//Necessario per l'avanzamento della ProgressBar
					//
					parentDialog.runProgressBar(1);


					//definisco l'envelope da verificare XML
					if (baseURI != null)
					{
						trace("[doWork] setting BaseURI to: " + baseURI);
						sxe = new SignedXMLEnvelope(new FileInputStream(signedFile),baseURI,null,parentDialog.pbar,parentDialog.notes);
						trace("[doWork] BaseURI done");
					}
					else
						//senza baseURI
						sxe = new SignedXMLEnvelope(new FileInputStream(signedFile),null,null,parentDialog.pbar,parentDialog.notes);
					//fine creazione envelope XML
					parentDialog.setXMLSignedEnvelope(sxe);
					//busta XML pronta: termino l'esecuzione
					execute(STOP_EXEC);
					return;
				}
				catch(CapiException e)
				{
					sxe = null;
					parentDialog.setXMLSignedEnvelope(null);
					//
					//errore nella verifica della busta XML
					if (e.getErrorCode() == CapiException.ENV_INTERRUPTED)
					{
						trace("[doWork] XML envelope verify interrupted by user.");
						errMsg = FPMainFrame.dictionary.getString("InputSignedFileChecker.Interrupted");
					}
					else if (e.getErrorCode() == CapiException.ENV_NOT_SIGNED)
					{
						trace("[doWork] Found XML not signed");
						errMsg = (FPMainFrame.dictionary.getString("InputSignedFileChecker.NoSign") + ".\n" + e.getMessage());
					}
					else if (e.getErrorCode() == CapiException.ENV_RESOURCE_RETRIEVE_ERR)
					{
						trace("[doWork] Cannot retrieve XML detached signed resource");
						errMsg = (FPMainFrame.dictionary.getString("InputSignedFileChecker.ResourceRetriveError") + ".\n" + e.getMessage());
					}
					else
					{
						trace("[doWork] Exception verifying file "+signedFile+ " - " +e.getMessage());
						errMsg = FPMainFrame.dictionary.getString("InputSignedFileChecker.Error")+e.getMessage();
					}
					abort_operation = true;
					execute(STOP_EXEC);
					if (parentDialog.autoVerifyInvoked)
						return;
					continue;
				}
				catch(Exception e)
				{
					sxe = null;
					parentDialog.setXMLSignedEnvelope(null);
					trace("[doWork] Exception getting file " + signedFile + "error: " + e.getMessage());
					errMsg = FPMainFrame.dictionary.getString("InputSignedFileChecker.Error")+e.getMessage();
					abort_operation = true;
					execute(STOP_EXEC);
					if (parentDialog.autoVerifyInvoked)
						return;
					continue;
				}
			}

			//adesso controllo se ho un pdf firmato
			if (!dec && signedFile.toLowerCase().endsWith(FPMainFrame.cfg.getElement(
					"pdf.extension", "pdf")))
			{
				try
				{
					trace("[doWork] PDF envelope filename: " + signedFile);
					if (parentDialog.parent != null)
						((FPMainFrame)parentDialog.parent).appendToMsgArea(
								FPMainFrame.dictionary.getString("VerifyDialog.File.VerifyInProgress") +
								" " +SignDialog.getNameOfFile(signedFile + "...")
								);
					File f = new File(signedFile);
					File parentDir = null;

					spdf = new SignedPDF(signedFile);
					if (!spdf.isSigned())
					{
						// An unsigned PDF is closed here and rethrown as code 50001, so the
						// handler below reports it as not signed. That handler reports every
						// CapiException as not signed.
						spdf.close();
						//rilancio un'eccezione di PDF non firmato per arrivare nel catch
						throw new CapiException("PDF not signed",50001);
					}
					parentDialog.setPDFSignedEnvelope(spdf);
					//busta PDF pronta: termino l'esecuzione
					execute(STOP_EXEC);
					return;
				}
				catch(CapiException e)
				{
					spdf = null;
					parentDialog.setPDFSignedEnvelope(null);
					trace("[doWork] Found PDF not signed");
					errMsg = FPMainFrame.dictionary.getString("InputSignedFileChecker.NoSign");
					abort_operation = true;
					execute(STOP_EXEC);
					if (parentDialog.autoVerifyInvoked)
						return;
					continue;
				}
				catch(Exception e)
				{
					spdf = null;
					parentDialog.setPDFSignedEnvelope(null);
					trace("[doWork] Exception getting file "+signedFile+". Error: " +e.getMessage());
					errMsg = FPMainFrame.dictionary.getString("InputSignedFileChecker.Error")+e.getMessage();
					abort_operation = true;
					execute(STOP_EXEC);
					if (parentDialog.autoVerifyInvoked)
						return;
					continue;
				}
			}

			// definisco la busta pkcs#7 da verificare
			try
			{
				SignEnvelope se = new SignEnvelope();
				if (parentDialog.parent != null)
					((FPMainFrame)parentDialog.parent).appendToMsgArea(
						FPMainFrame.dictionary.getString("VerifyDialog.File.VerifyInProgress") +
						" " +SignDialog.getNameOfFile(signedFile)+ "..."
					);
				try
				{
					se.load(signedFile);
				}
				catch(CapiException et)
				{
					// chiedo il file originale per eventuale busta detached
					if (et.getErrorCode() == CapiException.ENV_NO_DATA)
					{
						// Code 50000 leads here. The user picks the data file. With none chosen
						// the envelope is loaded with false instead of a data file name.
						execute(ASK_DETACH_DATA);
						//controllo se devo uscire
						if (abort_operation)
							return;
						//il metodo precedente e' andato a buon fine = ho il file dati
						se.free();
						se = new SignEnvelope();
						if (parentDialog.getDataFileName() == null)
							se.load(signedFile,false);
						else
							se.load(signedFile,parentDialog.getDataFileName());

						parentDialog.setDetached();
					}
					else
						throw et;
				}

				// The envelope was already loaded from the old plaintext path before the file is
				// renamed.
				if (dec)
				{
					//rinomino l'envelope
					renameSignedFile();
				}

				//se arrivo qui...è stata prodotta una busta firmata corretta
				parentDialog.setSignedEnvelope(se);
				//controllo se ho da salvare e lo faccio in automatico
				if (dec && FPMainFrame.cfg.getBinElement(FPConfigFile.SAVE_DEC_ENV,true))
				{
					execute(PLAIN_SAVED);
				}
				trace("[doWork] document to sign is a PKCS#7 Signed Envelope ");
				/* la verifica della busta vera e proprio viene fatta nel dialogo dall'altro lato... */
			}
			catch(CapiException e)
			{
				//test. vedo l'errore ...
				e.printStackTrace();

				//vuol dire che non è stata trovata la busta pkcs7
				//o che non trova bene il file giusto
				parentDialog.setSignedEnvelope(null);
				// The XML and PDF branches always return or continue, so this depends on ee. After
				// decryption a plaintext that is not PKCS#7 is not an error: the dialog shows the
				// decrypted content.
				if (ee == null && sxe == null && spdf == null)
				{
					//l'errore non proviene dalla decifratura della busta..
					//oppure dalla verifica della busta XML o PDF
					errMsg = ApiMessages.getMsg(e.getErrorCode(),e.getMessage());
					abort_operation = true;
					execute(STOP_EXEC);
					if (parentDialog.autoVerifyInvoked)
						return;
					continue;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();

				parentDialog.setSignedEnvelope(null);
				errMsg = e.getMessage();
				abort_operation = true;
				execute(STOP_EXEC);
				if (parentDialog.autoVerifyInvoked)
					return;
				continue;
			}

			//se sono arrivato qui...devo terminare l'esecuzione.
			execute(STOP_EXEC);
			return;

		}

		//esco dal thread e stoppo
		errMsg = null; //cosi' non esce nessun messaggio di errore
		// Abort with no message makes stopWork hide the dialog without a warning.
		abort_operation = true; //lo uso per non scrivere nel monitor dei messaggi
		execute(STOP_EXEC);
	}


	/**
	 * Metodo che controlla la corretta esecuzione dei workers
	 */
	private void stopWork() {

		// Reached only through STOP_EXEC in swingFunctions, so it runs on the Swing thread.
		parentDialog.stopProgressBar();
		parentDialog.setVisible(true);
		parentDialog.getTimer().stop();
		parentDialog.resetProgressBar();

		if (abort_operation){
			if (errMsg!=null){
				//Mostro il dialogo con l'errore avvenuto
				JOptionPane.showMessageDialog(
						parentDialog,
						errMsg,
						FPMainFrame.dictionary.getString("InputFile.ErrorVerifyTitle"),
		    			JOptionPane.WARNING_MESSAGE
						);
				// On error the warning is always shown. The message area is also updated unless
				// the dialog exits on termination.
				if (!parentDialog.exitOnTermination && parentDialog.parent != null)
					((FPMainFrame)parentDialog.parent).appendToMsgArea(errMsg);
				if (parentDialog.autoVerifyInvoked){
					//Faccio comparire un avvertimento e procedo
					parentDialog.setFileName(null);
					parentDialog.setVisible(false);
				}
			}
			else{
				parentDialog.setVisible(false);
			}
		}
		else{
			//Me ne torno al dialogo chiamante
			parentDialog.next(4);
		}
	}

	/**
	 * Funzioni che possono lavorare direttamente coi componenti Swing.
	 * La stessa esegue passo passo il riempimento dei campi di riepilogo per la firma.
	 */
	protected void swingFunctions(){
		String t = null;
		File f = null;
		File parentDir = null;


		switch (this.execType) {

			//prendo il path del file da firmare
		  	case PREPARE_EXEC:
		  		trace("[swingFunctions]Executing PREPARE_EXEC...");

		  		// The progress bar is started only if the timer exists and is not already running.
		  		if (parentDialog.getTimer()!=null && !parentDialog.getTimer().isRunning()){
		  			trace("[swingFunctions] parentDialog.getTimer() is not null and is not running");
					(this.parentDialog).playProgressBar();
				}

				trace("[swingFunctions] parentDialog.setOperation ... InputFile.operation.fileOpen");
				if (!parentDialog.autoVerifyInvoked){
					//non viene invocata dalla funz home
					trace("[swingFunctions] !parentDialog.autoVerifyInvoked");
					parentDialog.browseFile();
				} else {
					trace("[swingFunctions] parentDialog.autoVerifyInvoked");
				}
				trace("[swingFunctions]PREPARE_EXEC Done.");
				break;

			//Controllo il device
			case CHECK_DEVICE:
				// The login dialog is shown here, and checkDevice tests the login state again
				// after execute returns.
				trace("[checkDevice]:Launching logging dialog...");
				//Pongo un messaggio di attesa
				(this.parentDialog).setOperation(
						FPMainFrame.dictionary.getString("VerifyDialog.Operation.LookingForToken")
						);
				(this.parentDialog).pauseProgressBar();
				TokenLogin tkLoginDialog = new TokenLogin(
		                FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"),
		                true,
		                false);

				tkLoginDialog.setVisible(true);
				(this.parentDialog).playProgressBar();
				break;

			//Apro un file
		  	case ASK_DETACH_DATA:
				trace("[swingFunctions]Executing ASK_DETACH_DATA...");

				if (!parentDialog.getTimer().isRunning())
					(this.parentDialog).getTimer().start();
				t = FPMainFrame.dictionary.getString("InputFile.operation.detachFileOpen");
				(this.parentDialog).setOperation(t);

				try{

					f = new File(signedFile);
					parentDir = f.getParentFile();
					// A bare file name has no parent folder. The resulting exception is only
					// traced, and the last open path is kept.
					FPMainFrame.LAST_SIGN_OPEN_PATH = parentDir.getAbsolutePath();
				}
				catch(Exception e){
					trace("[swingFunctions]ASK_DETACH_DATA Error getting signed file folder ... "+e.getMessage());
				}

				//Apro dialogo di ricerca file e salvo il nome del dialogo
				parentDialog.browseDataFile();

				trace("[swingFunctions]ASK_DETACH_DATA Done.");
				break;

		  	case PLAIN_SAVED:
				trace("[swingFunctions]Executing PLAIN_SAVED...");

				JOptionPane.showMessageDialog(parentDialog,
						 FPMainFrame.dictionary.getString ("VerifyDialog.PlainFileSaved.message") +
	        	 		 signedFile,
						FPMainFrame.dictionary.getString ("VerifyDialog.PlainFileSaved.title"),
						JOptionPane.INFORMATION_MESSAGE);

				trace("[swingFunctions]ASK_OVERWRITE Done.");
				break;
			case DECRIPT:
				//messaggio di decifratura in corso
				(this.parentDialog).setOperation(
						FPMainFrame.dictionary.getString("VerifyDialog.Operation.Decripting")
						);
				(this.parentDialog).playProgressBar();
				break;
			//Stop
		  	case STOP_EXEC:
		  		stopWork();
				break;

			default:
				break;
			}
	}

	/***********************************************************/
	/*              FUNZIONI DI CONTROLLO                      */
	/***********************************************************/

	/*  Controllo che il Token sia valido
	 *  @return true se va tutto bene
	 *  @exception FPGeneralException se il token non e' valido o si verifica un errore
	 */
	private boolean checkDevice()
	throws FPGeneralException{


		// Returns true or throws; it never returns false. Must run on the worker thread because
		// the CAPI calls block.
		try{

			//operazione bloccante su capi per cui non puo essere effettuata
			//su swing thread

			if (FPMainFrame.cps.isLogged())
				return true;
			else{
				//controllo se c'e' realmente una smart card inserita nel lettore
				//faccio accedere direttamente al dialogo di login delle chiavi (non
				//chiedo se voglio accedere...)
				execute(CHECK_DEVICE);

				//effettuato il login all'interno di execute()
				//controllo dopo che sia tutto ok
				if  (FPMainFrame.cps.isLogged())
					return true;
				else
					throw new FPGeneralException(
						FPMainFrame.dictionary.getString("VerifyDialog.Device.invalid"),
						-3
					);

			}

		}
 		catch(CapiException e)
		{
			trace("[checkDevice]: Capi Ecception " + e.getErrorCode() + ": " + e.getMessage());
			// CAPI errors become FPGeneralException with code -2. A login that still fails after
			// the dialog gives -3.
			throw new FPGeneralException(
				ApiMessages.getMsg(e.getErrorCode(),e.getMessage()),
				-2);
		}

	}

	/**
	 * Genera il nome temporaneo del file firmato in chiaro
	 * @param idx Indice di ricerca del nome del file
	 */
	private String signedTempFileName(int idx)
	{
		trace("[signedTempFileName] Constructing temp signed filename...");
        // The name is always built from the dialog's selected file, not from the current
        // signedFile.
        String ret = parentDialog.getFileName();
        String extension= "." + FPMainFrame.cfg.getElement(
			"ciphered.extension", "p7e");
        // The ciphered extension, "p7e" by default, is removed only when it matches exactly,
        // including case.
        if (ret.endsWith(extension))
        	ret = ret.substring(0,ret.length() - extension.length());
        // start is the last separator of either kind, or -1, so substring(start+1) yields the bare
        // name.
        int start = ret.lastIndexOf("/");
        if (ret.lastIndexOf("\\") > start)
        	start = ret.lastIndexOf("\\");
        String path = (new File(ret)).getParent();
        if (path != null && !path.endsWith(File.separator))
        	path = path + File.separator;
        if (path == null)
        	//la prendo nella home
        	path = System.getProperty("user.home") + File.separator;
        // With "/home/u/a.pdf.p7e", index 0 gives "/home/u/signed_a.pdf" and index 2 gives
        // "/home/u/signed_2_a.pdf".
        if (idx == 0)
        	ret = path + PLAIN_PREFIX + ret.substring(start+1);
        else
        	//antepongo l'indice al nome del file
        	ret = path + PLAIN_PREFIX + idx + "_" + ret.substring(start+1);
		trace("[signedTempFileName] Temp signed filename: " + ret);
        return ret;
	}

	/**
	 * Rinomina il file in modo che non ci siano 2 suffissi
	 */
	private void renameSignedFile()
    {
		trace("[renameSignedFile] Verifing file " + signedFile);
        File sign = new File(signedFile);
		signedFile = signedFile + "." + FPMainFrame.cfg.getElement(
			"signed.extension", "p7m");
		int fileCounter=0;
		// Candidates are name + ".p7m", then signedTempFileName(0), (1), and so on, each with
		// ".p7m" appended, until one does not exist.
		while(new File(signedFile).exists())
		{
			signedFile = signedTempFileName(fileCounter++);
			signedFile = signedFile + "." + FPMainFrame.cfg.getElement(
				"signed.extension", "p7m");
		}
        trace("[renameSignedFile] Renaming to file " + signedFile);
		File newSigned = new File(signedFile);
        // The rename result is only traced. plainFileName is updated to the new name even if the
        // rename fails.
        boolean success = sign.renameTo(newSigned);
		trace("[renameSignedFile] Renaming result: " + success);
		parentDialog.plainFileName = signedFile;
    }

	/* Metodo per scrivere messaggi di trace */
	private void trace(String msg)
		{
		    SaveOutput.println("[InputSignedFileChecker]"+msg);
		}
}

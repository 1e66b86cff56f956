/*
 * Verifies one certificate in a background worker and shows the result in the certificate dialog.
 * When started from a sign, XML-sign, PDF-sign or cipher dialog, it also passes the result back to
 * that dialog. doWork obtains the certificate from a given object, a file, a token node, a token
 * credential or a certificate-database item. It then extracts the fields, checks the chain against
 * the database, checks validity now and at an optional validation time, and checks revocation by
 * OCSP and/or CRL as configured. Results build up in shared fields such as validity, certErrorCode
 * and caCertsStatus; UI steps are requested with execute, carried out in swingFunctions, and
 * stopWork turns the fields into the final display.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.qc.QcKnown;
import it.sellatec.ellips.capi.core.qc.QcStatement;
import it.sellatec.ellips.capi.core.qc.QcStatements;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.HttpOCSPClient;
import it.sellatec.ellips.capi.http.OcspResponse;
import it.sellatec.utils.ProxyCredDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.JOptionPane;

import org.bouncycastle.cert.ocsp.OCSPException;

/**
 * Thread per la generazione di eventi per il pannello dei certificati.
 *
 */
public class ShowDBCertWK extends FPWorker{

	/** il dialog dei certificati */
	ShowDBCertDialog parentDialog;

	/** il pannello che contiene anche i campi per la visione del certificato */
	ShowDBCertPanel parent;

	/** il dialogo per accedere al portable-KeyStore */
	TokenBrowser tkBrowser;

	/** origine della data di verifica */
	public static final int SIGNTIME_NOT_PRESENT = 0;
	/**
	 * Together with SIGNTIME_NOT_PRESENT these are the validationTimeType values the five-argument
	 * constructor maps to a dictionary label in validationTimeOrigin; any other value, including
	 * the -1 passed by the two-argument constructor, leaves the label empty.
	 */
	public static final int SIGNTIME_TIMESTAMPED = 1;
	public static final int SIGNTIME_DECLARED_BY_SIGNER = 2;
	public static final int SIGNTIME_SETUP_BY_USER = 3;
	public static final int SIGNTIME_SYSTEM = 4;

	private String errorMsg=null;

	/* flags per l'identificazione del tipo di operazione */
	/** flag di identificazione del macro-comando Prepara esecuzione */
	private final int PREPARE_EXEC = 1;

	/** flag di identificazione del macro-comando Controlla device */
	private final int CHECK_DEVICE = 2;

	/** flag di identificazione del macro-comando Selezione Credenziali */
	private final int SELECT_CRED = 3;

	/** flag di identificazione del macro-comando Messaggio di errore durante una firma */
	private final int SHOW_SIGN_ALERT = 4;

	/** flag di identificazione del macro-comando Rendering dati principali del certificato */
	private final int POPULATE_CERT_DATA = 5;

	/** flag di identificazione del macro-comando Aggiornamento pagina certificato inerente la CRL in corso */
	private final int CRL_MESSAGES_UPDATE = 6;

	/** flag di identificazione del macro-comando Aggiornamento pagina certificato inerente la verifica OCSP */
	private final int OCSP_MESSAGES_UPDATE = 7;

	/** flag di identificazione del macro-comando rendering iniziale pagina certificato */
	private final int PREPARE_CERT_TEST = 8;

	/** flag di identificazione del macro-comando interrompi esecuzione */
	private final int STOP_EXEC = 9;

	/** flag di identificazione del macro-comando conferma */
	private final int STOP_EXEC_OK = 10;

	/** flag di identificazione del macro-comando Creazione dialogo per la richiesta delle credenziali del proxy */
	private final int REQUEST_PROXY_CRED = 11;


	/** boolean to check whether to abort the operation or not --viene controllato all'interno del thread per determinare se
	 * il thread può essere bloccato oppure terminato
	 */
	boolean abort_operation=false;

	/** boolean to check whether to abort the operation or not */
	boolean abort_sign=false;

	/** se è false, l'operazione è stata definitivamente interrotta per errore irreparabile */
	boolean errorTerminated=false;

	/** controlla se abilitare o meno il pulsante di configurazione dei dati di verifica */
	boolean canEnableOtherDate=false;

	/** modalità per la gestione della data di verifica */
	private String validationTimeOrigin="";

	/** certificato correntemente in uso */
	private Certificate cert = null;

	/** nome del file da cui viene caricato il certificato */
	private String certFileName=null;

	/** data riportata dal timestamp applicato alla firma */
	private String signTime=null;

	/**data di riferimento per la verifica della validità delle credenziali */
	private Date validationTime=null;

	/** crl scaricata per il certificato correntemente in uso */
	private CRL crl = null;

	/** flag che indica se la CRL è già disponibile */
	private boolean crlOk=false;

	/** nodo del token selezionato */
	private TokenNode tkNode=null;

	/** certDBItem relativo al certificato correntemente in uso */
	private CertDBItem certItem = null;

	/** motivo per cui il certificato è stato revocato */
	private int reason_number = 0;

	/** messaggio ritornato dalla verifica del certificato */
	private String validity = null;

	/**
	 * Message from a failed validity-period check at the current moment; it stays null while the
	 * certificate is valid now. stopWork appends it to a result computed at validationTime, and
	 * doWork copies it into validity when no validation time is set. setValidyMessage may also
	 * replace it with a revoked-now or hold-now text.
	 */
	private String validityNow = null;

	/** messaggio ritornato dalla verifica alla CRL */
	private String CRLvalidity = null;

	private String OCSPvalidity = null;

	/** errore occorso nell'accesso online all'OCSP */
	private String onlineError = null;

	/** errore occorso nella verifica della risposta OCSP */
	private String verifyError = null;

	/** controlla la validità completa db item */
	private boolean isValid = true;

	/** errore occorso nella fase di scaricamento della crl */
	private String crlOnlineError = null;

	/** CN del certificato correntemente in uso */
	private String certName=null;

	/** Nome dell'emittente del certificato correntemente in uso */
	private String iss=null;

	/** codice fiscale del titolare del certificato correntemente in uso */
	private String cf=null;

	/** URI del CPS indicato nelle policy del certificato */
	private String cpsuri= null;

	/**
	 * Text following the displayText label in a certificate-policy entry, cut at the first
	 * semicolon found at index 2 or later; POPULATE_CERT_DATA shows it only when non-null.
	 */
	private String displayText = null;

	/** Nome del titolare del certificato correntemente in uso */
	private String subj=null;

	/** Periodo di validità del certificato */
	private String validDate=null;

	/** Seriale del certificato correntemente in uso */
	private String sn=null;

	/** Tipo del certificato correntemente in uso */
	private int usage=0;

	/** controlla se si tratta di un certificato qualificato oppure no */
	private boolean qualified=false;

	/** valori qcstatements */
	private List<QcStatement> qCStatement=null;

	/** attributi subjDirAttr */
	private Hashtable subjDirAttr = null;

	/** versione */
	private int version;

	/** Keyusage **/
	private int keyusage;

	/** CRL distribution POint */
	private String[] crldp=null;

	/** fingerprint */
	private String finger=null;

	/**
	 * SHA-256 fingerprint, passed to the panel together with the SHA-1 one in POPULATE_CERT_DATA.
	 */
	private String finger256=null;

	/** signature algorithm */
	private String sigAlg=null;

	/** controlla se si tratta di un certificato qualificato firmato con un algoritmo debole **/
	boolean sha1NotAdmitted=false;

	/** certifiate polcies **/
	private String[] policies= null;

	/** subject alternative names **/
	private String[] altname=null;

	/** Authority information access **/
	private String[] authInfoAccess=null;

	/** Authority Key Identifier **/
	private byte[] authKeyIdentifier=null;

	/** Basic constraints **/
	boolean basicConst=false;

	/** extended key usage **/
	private String[] extKeyUsage=null;

	/** Issuer alternative names **/
	private String[] issAltName=null;

	/** Subject Key Identifier **/
	private byte[] subKeyIdentifier=null;

	/** Subject Public Key Info **/
	private String subPublicKeyInfo=null;

	/**
	 * Suffix added to an extension label in populateCertProperties when cert.isCritical reports
	 * that extension as critical. It is read from the dictionary as the worker is constructed, so
	 * FPMainFrame.dictionary must already be loaded.
	 */
	private final String CRITICAL_TAG = FPMainFrame.dictionary.getString("ShowDBCertWK.criticalTag.value");

	/** estensione di default che viene aggiunta ai nomi file relativi ad una crl */
	private final String CRL_EXT = ".crl";

	/** Proprietà del certificato */
	private String[][] properties=null;

	/** CA certs */
	private CertDBItem[] caCerts = null;

	/** CA certs statuses */
	private int[] caCertsStatus = null;

	/** status */
	private int certErrorCode = CapiException.CDB_VERIFYSTATUS_VERIFIED;

	/** status */
	private int certErrorCodeNow = CapiException.CDB_VERIFYSTATUS_VERIFIED;

	/** certificato è contenuto nel certDB */
	private boolean inDB = false;

	/** certificato è contenuto nel certDB come radice */
	private boolean isRoot = false;

	/** nome associato al certificato nel certDB */
	private String name = null;

	/** livello di trust */
	private int trust = 0;

	/** stato verifica CRL */
	private boolean crlVerify = false;

	/** stato verifica OCSP */
	private boolean ocspVerify = false;

	/** stato textfield */
	private String crlStatus = null;

	/** metodo verifica */
	private String crlMethod = null;

	/** issuer Crl */
	private String crlIss = null;

	/** data di emissione della CRL o della risposta OCSP */
	private String crlDate = null;

	/**
	 * Revocation line built from the revocation date and reason by checkCrl or checkOcsp, or the
	 * unknown-status text from checkOcsp; CRL_MESSAGES_UPDATE shows it only once it is non-null.
	 */
	private String crlValidData = null;

	/** pannello lista firme, visualizzato solo nel caso di modalità che comprendono la firma*/
	SignDialog addSignerDialog;

	/** pannello firme XML */
	SignXMLDialog addXMLSignerDialog;

	/** pannello firme PDF */
	SignPDFDialog addPDFSignerDialog;

	/** pannello che contiene la lista dei file da verificare */
	SignVerifyList panelSignersList;

	/** pannello che contiene la lista dei file da verificare */
	SignXMLVerifyList panelXMLSignersList;

	/** pannello che contiene la lista dei file da verificare */
	SignPDFVerifyList panelPDFSignersList;

	/** controlla se si sta usando il signerPanel */
	private boolean usingSignerPanel=false;

	/** controlla se si sta usando il signer XMLPanel */
	private boolean usingXMLSignerPanel=false;

	/** controlla se si sta usando il signer PDFPanel */
	private boolean usingPDFSignerPanel=false;

	private boolean enableShowCert=false;

	/** pannello lista destinatari, visualizzato solo nel caso di modalità che comprendono la crittografia*/
	CiphDialog addRecipientsDialog;

	/** pannello che contiene la lista dei file da crittografare */
	CipherList panelRecipientsList;

	/** controlla se si sta usando il signerPanel oppure il cipherPanel */
	private boolean usingCipherPanel=false;

	/** modalità di accesso all'OCSP */
	public static final int OCSP_NO_USE = 0;
	/**
	 * Values of the prefs.ocsp.accessMode setting. With OCSP_CERT_SERVER the responders come from
	 * the certificate; with OCSP_SERVER the configured prefs.ocsp.lastResponder is always used;
	 * revokeVerifyMode treats any other nonzero value as a request for CRL checking only.
	 */
	public static final int OCSP_CERT_SERVER = 1;
	public static final int OCSP_SERVER = 2;


	private boolean useArubaSign = false;

	/**
	 * Result of cert.isCertificateSignWithEKU, taken at the end of loadCertInfos and handed to the
	 * panel during POPULATE_CERT_DATA.
	 */
	private boolean ekuWithNonRepudiation = false;

	public void setUseArubaSign(boolean useArubaSign) {
		this.useArubaSign = useArubaSign;
	}

	/**
	 * Runs the verification in a fixed order: read the certificate, load database data and
	 * extensions, verify the chain online, check validity periods, then check revocation. A
	 * failure that ends the run stores certErrorCode and validity and requests STOP_EXEC, and a
	 * finished run requests STOP_EXEC_OK; both end in stopWork, which reads the fields set here.
	 * Later exceptions are mostly caught and turned into messages, so reaching the end does not
	 * mean the certificate is valid.
	 */
	@Override
	protected void doWork(){
		int error = 0;

		// Requested before the certificate is read, so progress bars and the working status are
		// already active while a token login or a credential choice is pending inside
		// retrieveCertificate.
		execute(PREPARE_EXEC);

		try{

			parent = parentDialog.getCertPanel();

			// Seleziona il primo indice della tab
			if(parent.jTabbedPaneDetail != null)
				parent.jTabbedPaneDetail.setSelectedIndex(0);

			//RECUPERO DEL CERTIFICATO
			trace("[doWork] Retriving certificate...");
			// A false result comes from checkDevice or selectCredential declining to go on, for
			// example a cancelled token browser or an unresolved choice among several signer
			// credentials. Setting abort_operation makes stopWork only hide the dialog instead of
			// rendering a result.
			if(!retrieveCertificate()){
				trace("[doWork] NO credential retrieved:exiting");
				abort_sign=true;
				parentDialog.showCertificates=false;
				abort_operation=true;
				execute(STOP_EXEC);
				return;
			}
			else{
				trace("[doWork] Credential retrieved");
			}

			trace("[doWork] Done.");
		}
		catch(CapiException e){
			trace("[doWork] Error reading cert from file "+certFileName+": "+e.getMessage());
			if (SaveOutput.isLogginActive()) e.printStackTrace();

			// When the certificate cannot be obtained, cert may still be null and abort_operation
			// stays false. stopWork therefore still shows validity, with a status chosen from
			// certErrorCode, and its chain step takes the null-certificate branch.
			certErrorCode = e.getErrorCode();
			validity = ApiMessages.getMsg(certErrorCode, e.getMessage());


			parentDialog.showCertificates=false;
			execute(STOP_EXEC);
			return;
		}
		catch(FPGeneralException e){
			trace("[doWork] Error reading cert from file "+certFileName+": "+e.getMessage());
			if (SaveOutput.isLogginActive()) e.printStackTrace();

			certErrorCode = e.getErrorCode();
			validity = ApiMessages.getMsg(certErrorCode, e.getMessage());

			parentDialog.showCertificates=false;
			execute(STOP_EXEC);
			return;
		}

		// Any of the three signer modes sets enableShowCert; the cipher mode does not.
		if(usingSignerPanel==true || usingXMLSignerPanel==true || usingPDFSignerPanel==true){
			enableShowCert=true;
			trace("enable show cert");
		}

		// CARICAMENTO INFORMAZIONI DA CERTDB ITEM (SE UTILIZZATO) O CERT
		try{
			trace("[doWork] Loading info from certDBItem...");
			// The order matters. loadCertDBItem sets certItem and inDB, and may promote
			// certErrorCode to TRUSTED, before anything reads them. loadCertInfos allocates
			// properties with one row per present extension, and populateCertProperties fills
			// exactly those rows before requesting POPULATE_CERT_DATA to render them.
			loadCertDBItem();
			trace("[doWork] Done.");

			trace("[doWork] Loading info from certificate...");
			loadCertInfos();
			trace("[doWork] Done.");

			trace("[doWork] Populating certificate properties panel...");
			populateCertProperties();
			trace("[doWork] Done.");
		}
		catch(CapiException e){
			trace("An error occurred: " + e.getMessage());
			if (SaveOutput.isLogginActive()) e.printStackTrace();

			certErrorCode = e.getErrorCode();
			validity = ApiMessages.getMsg(certErrorCode, e.getMessage());
			execute(STOP_EXEC);
			return;
		}

		// Puts the working text back on the panel before the online chain check, which may wait on
		// the network.
		execute(PREPARE_CERT_TEST);


		//CONTROLLO ON-LINE DELLO STATO DI VALIDITA' DEL CERTIFICATO (valido e non revocato)

		CRLvalidity=FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.notDone");

		// CRLvalidity starts as the not-done text and is replaced only if checkOcsp or checkCrl
		// runs later. The chain is verified online from the database item when the certificate
		// came from, or was found in, the database; otherwise it is verified from the encoded
		// certificate bytes.
		try{
			trace("[doWork] Verifing certificate...");

			if(certItem != null){
				trace("[doWork] Verifing a certDB item "+certItem.getTrustAsString());

				//il certificato è già contenuto nel certDB, ma va comunque verificato

				caCerts = FPMainFrame.cdb.onLineVerify(HTTP.defaultConfig, certItem);
			}
			else{
				caCerts = FPMainFrame.cdb.onLineVerify(HTTP.defaultConfig, cert.getEncoded().getBytes());
			}


			// Builds a status array parallel to the returned chain: an issuer whose database trust
			// equals 2 is marked TRUSTED, any other VERIFIED. For example, a two-issuer chain with
			// trust values 0 and 2 gives {VERIFIED, TRUSTED}. Both arrays stay index-aligned for
			// the issuer loop below and for parent.setChain.
			caCertsStatus = new int[caCerts.length];
			for(int i = 0; i < caCertsStatus.length; i++){
				if(caCerts[i].getTrust()==2){
					caCertsStatus[i] = CapiException.CDB_VERIFYSTATUS_TRUSTED;
				}
				else{
					caCertsStatus[i] = CapiException.CDB_VERIFYSTATUS_VERIFIED;
				}
			}

			trace("[doWork] Done.");
		} catch(CertDBException e){
			trace("[doWork] Error verifing cert in certDB: " + e.getMessage());
			if (SaveOutput.isLogginActive()) e.printStackTrace();

			// A chain failure still carries the partial chain and per-issuer statuses, so the tree
			// can show where it broke. The certificate's own status and message are recorded only
			// outside the signer modes; while signing, a chain problem alone does not stop the
			// run.
			caCerts = e.getChain();
			caCertsStatus = e.getChainStatus();

			// se non si sta firmando messaggi, compilo gli elementi necessari a dare un errore
			if(usingSignerPanel==false && usingXMLSignerPanel==false && usingPDFSignerPanel==false){
				certErrorCode = e.getCertStatus();
				validity = ApiMessages.getMsg(e.getErrorCode(), e.getMessage()); //messaggio di errore
				for( int i=0;i< caCertsStatus.length;i++){
					trace("Status at "+i + ": "+ caCertsStatus[i]);
				}
				trace("Cert Status : "+ certErrorCode);
			}

		} catch(CapiException e){
			trace("An error occurred: " + e.getMessage());
			if (SaveOutput.isLogginActive()) e.printStackTrace();

			certErrorCode = e.getErrorCode();
			validity = ApiMessages.getMsg(certErrorCode, e.getMessage());

			// With no chain at all, empty arrays keep the issuer loop and every caCerts[0] access
			// from running; the empty-chain test further down then decides whether to stop.
			caCerts = new CertDBItem[0];
			caCertsStatus = new int[0];
		}

		// The labelled block groups the validity checks. Breaking out of it is the only way a
		// signer-mode run reaches the revocation checks, and that happens only when
		// SIGN_VERIFY_SIGNER is enabled.
		loginCheck:{

			trace("[doWork] Verifing certificate validity period...");

			try{
				trace("[doWork] Verifing at now");
				// The current-time check writes only certErrorCodeNow and validityNow and leaves
				// certErrorCode and validity to the validation-time check. This lets a certificate
				// expired today but valid at signing be reported both ways.
				cert.isValid();
			}catch(CapiException e){
				trace("[doWork] Error checking cert validity period: " + e.getMessage());
				if (SaveOutput.isLogginActive()) e.printStackTrace();

				certErrorCodeNow = e.getErrorCode();
				validityNow = ApiMessages.getMsg(certErrorCodeNow, e.getMessage());
			}



			// controllo solo se è valido alla data di firma
			if(validationTime != null){

				try{
					trace("[doWork] Verifing at " + validationTime);

					// The certificate API takes the moment as text plus its pattern.
					// validationTime is therefore formatted with the cert.date pattern (default
					// dd/MM/yyyy 'h.' HH.mm.ss), and the check works at whole-second precision.
					String datePattern = FPMainFrame.cfg.getElement("cert.date",
							"dd/MM/yyyy 'h.' HH.mm.ss");
					SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
					cert.isValid(sdf.format(validationTime), datePattern);
					trace("[doWork] Done.");
				}
				catch(CapiException e){
					trace("[doWork] Error checking cert validity period: " + e.getMessage());
					if (SaveOutput.isLogginActive()) e.printStackTrace();

					certErrorCode = e.getErrorCode();


					// Expiry and not-yet-valid at the validation time get their own
					// at-signing-time texts; any other code uses the generic API message.
					switch (certErrorCode) {

						/** Il certificato è già scaduto */
						case CapiException.CERT_EXPIRED:
							validity = FPMainFrame.dictionary.getString("ShowDBCertWK.Status.ExpiredAtST");

						break;

						/** Il certificato deve ancora diventare valido */
						case CapiException.CERT_NOT_YET_VALID:
							validity = FPMainFrame.dictionary.getString("ShowDBCertWK.Status.NotYetValidAtST");
						break;

						default:
							validity = ApiMessages.getMsg(certErrorCode, e.getMessage());
						break;
					}
				}
			}// controllo alla data data corrente
			else{
				// Without a validation time, the current-time result becomes the overall result.
				// The two-argument constructor always supplies the current date, so this branch is
				// reached only through constructors that leave validationTime null.
				if(validityNow != null){
					validity= validityNow;
					certErrorCode = certErrorCodeNow;
				}
			}


			//VERIFICA DELLA PARTE RELATIVA ALLA VALIDITA DELLA CATENA ISSUERS (compilo il campo dell'albero)

			if(caCerts != null && caCerts.length > 0){
				// Only issuers already VERIFIED or TRUSTED by the chain check are examined again,
				// and their status is re-encoded from the two period checks. Failing now but
				// passing at validationTime gives -13. Passing now but failing at validationTime
				// gives -14. Failing both keeps the validation-time error code. Without
				// validationTime, a current failure keeps its own code. An issuer that passes both
				// checks keeps its original status.
				for(int i=0; i<caCerts.length; i++){
					int currentCertStatus = CapiException.CDB_VERIFYSTATUS_VERIFIED;
					if(caCertsStatus[i]==CapiException.CDB_VERIFYSTATUS_VERIFIED || caCertsStatus[i]==CapiException.CDB_VERIFYSTATUS_TRUSTED){
						trace("[doWork] Verifing issuer " + i + " validity period...");

						try{
							trace("[doWork] Verifing at now");
							caCerts[i].getCertificate().isValid();
						}catch(CapiException e){
							trace("[doWork] Error checking issuer " + i + " validity period at Now: " + e.getMessage());
							if (SaveOutput.isLogginActive()) e.printStackTrace();

							currentCertStatus = e.getErrorCode();
							// The broken-chain message is set only when no message exists yet, so
							// an error already found for the certificate itself keeps priority in
							// validity.
							if(validity==null || validity==""){
								validity = ApiMessages.getMsg(CapiException.CDB_BROKEN_OR_UNTRUSTED_CHAIN, e.getMessage());
							}
						}

						// compilo lista certificati e status
						if(validationTime != null){

							try{
								trace("[doWork] Verifing CA cert at "+validationTime);
								String datePattern = FPMainFrame.cfg.getElement("cert.date",
										"dd/MM/yyyy 'h.' HH.mm.ss");
								SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
								caCerts[i].getCertificate().isValid(sdf.format(validationTime), datePattern);
								if(currentCertStatus != CapiException.CDB_VERIFYSTATUS_VERIFIED){
									caCertsStatus[i] = -13;
								}

							}catch(CapiException e){
								trace("[doWork] Error checking issuer " + i + " validity period: " + e.getMessage());
								if (SaveOutput.isLogginActive()) e.printStackTrace();

								if(validity==null || validity==""){
									validity = ApiMessages.getMsg(CapiException.CDB_BROKEN_OR_UNTRUSTED_CHAIN, e.getMessage());
								}
								if(currentCertStatus != CapiException.CDB_VERIFYSTATUS_VERIFIED){
									caCertsStatus[i] = e.getErrorCode();
								}
								else{
									caCertsStatus[i] = -14;
								}

							}
						}
						else {
							trace("[doWork] No signTime: verify at now is the general result");
							if(currentCertStatus != CapiException.CDB_VERIFYSTATUS_VERIFIED){
								caCertsStatus[i] = currentCertStatus;
							}
						}

					}else{
						trace("[doWork] not verifying issuer " + i + " validity period since its status is " + caCertsStatus[i]);
					}
				}
			} else {
				// An empty chain ends the run unless the certificate's own status is UNTRUSTED or
				// TRUSTED. For example, a database root with trust 2, which loadCertDBItem
				// promoted to TRUSTED, continues with no issuers.
				if(certErrorCode != CapiException.CDB_VERIFYSTATUS_UNTRUSTED && certErrorCode != CapiException.CDB_VERIFYSTATUS_TRUSTED) {
					trace("[doWork] No issuer in list...Exiting");
					execute(STOP_EXEC);
					return;
				}
			}

			// Revocation is checked only for a certificate whose status is still VERIFIED or
			// TRUSTED; any period or chain error recorded above ends the run here and shows that
			// message.
			if(certErrorCode != CapiException.CDB_VERIFYSTATUS_VERIFIED && certErrorCode != CapiException.CDB_VERIFYSTATUS_TRUSTED) {
				trace("[doWork] Certificate wrong or untrusted...Exiting without CRL verify");
				execute(STOP_EXEC);
				return;
			}


			// In signer modes the run ends after these checks, unless the SIGN_VERIFY_SIGNER
			// setting also asks for revocation checking; in that case the break skips the early
			// return below.
			if(usingSignerPanel || usingXMLSignerPanel || usingPDFSignerPanel){
				if(FPMainFrame.cfg.getBinElement(FPConfigFile.SIGN_VERIFY_SIGNER, false)){

					break loginCheck;
				}

			}

			if(usingSignerPanel || usingXMLSignerPanel || usingPDFSignerPanel){
				execute(STOP_EXEC_OK);
				return;
			}
		}

		// preparo strutture dati per invocare la funzione CRL
		try {
			/*
			* CONTROLLO ON-LINE DELLO STATO DI REVOCA DEL CERTIFICATO
			*/
			revokeVerifyMode(this.cert);
			// revokeVerifyMode must run before the OCSP and CRL decisions below, because it sets
			// crlVerify and ocspVerify from the prefs.ocsp.accessMode and prefs.crl.accessMode
			// settings.
			if (ocspVerify && certErrorCode!=CapiException.CDB_VERIFYSTATUS_UNTRUSTED){
				checkOcsp(this.cert);
			}

		}
		catch (CapiException e){

			// The archive-cutoff codes get specific expired-certificate texts; any other API error
			// uses its generic message. A revocation verdict from checkOcsp arrives instead as an
			// FPGeneralException and is translated by setValidyMessage.
			if(e.getErrorCode() == CapiException.OCSP_WITHOUT_ARCHIVE_CUTOFF){
				trace("Certificate expired, no archiveCutoff");
				validity = FPMainFrame.dictionary.getString("ShowCertDialog.Status.OCSP_WITHOUT_EXPIRED_CERTS");
			}
			else	if(e.getErrorCode() == CapiException.OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD){
				trace("Certificate has expired before the date in extension archiveCutoff");
				validity = FPMainFrame.dictionary.getString("ShowCertDialog.Status.CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD");
			}

			else{
				trace("CapiExcetpion during OCSP test: " + e.getMessage());
				if (SaveOutput.isLogginActive()) e.printStackTrace();

				validity = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			}
		}
		catch(FPGeneralException e){
			setValidyMessage(e);
		}
		// onlineError is set not only when a responder is unreachable but also by the
		// archive-cutoff warnings and the unknown-status answer in checkOcsp, so each of these
		// cases also triggers the CRL check.
		if (onlineError!=null){
			// verifica CRL nel caso in cui la OCSP e' OFFLINE
			crlVerify = true;
		}

		if(crlVerify && certErrorCode!=CapiException.CDB_VERIFYSTATUS_UNTRUSTED){
			try{
				byte[] caCert = null;
				String crlName = null;
				String caCdp = null;

				// With a chain, the first entry acts as issuer: its certificate and CDP go to
				// checkCrl. The cache file name is the sanitized issuer name, then its SHA1
				// fingerprint with the colons removed, then .crl, so a fingerprint AB:CD:…
				// contributes ABCD….
				if(caCerts != null && caCerts.length > 0){
					trace("[doWork] Preparing CRL verify...");
					caCert=caCerts[0].getCert(false);
					crlName = Utils.getValidFilename(caCerts[0].getName()) + Utils.removeAll(caCerts[0].getCertificate().getFingerprint("SHA1"),":") + CRL_EXT;
					trace("CaIssuer:"+caCerts[0].getName());
					caCdp = caCerts[0].getCDP();
					trace("CaIssuer cdp:"+caCdp);
					// A blank CDP is passed as null, so CRLDownload receives no alternative URL
					// rather than an empty one.
					if(caCdp != null && caCdp.trim().length() == 0) {
						caCdp = null;
					}
				}else{
					if(certItem != null){
						trace("[doWork] Preparing CRL verify for certItem without issuers chain...");

						// Without a chain, a database root acts as its own issuer and supplies its
						// own CDP. Any other database item, and any plain certificate, gets no
						// issuer certificate. The cache name is then derived from the certificate
						// itself.
						if(isRoot==true){
							caCert = certItem.getCert(false);
							caCdp = certItem.getCDP();
						}else{
							caCert=null;
						}

						crlName = Utils.getValidFilename(certItem.getName())+ Utils.removeAll(certItem.getCertificate().getFingerprint("SHA1"),":") + CRL_EXT;
					}
					else{
						trace("[doWork] Preparing CRL verify for cert without issuers chain...");
						caCert=null;
						crlName = Utils.getValidFilename(cert.getName()) + Utils.removeAll(cert.getFingerprint("SHA1"),":") + CRL_EXT;
					}
				}

				trace("CRL name = "+ crlName);
				trace("[doWork] Verifing certificate revocation list...");

				checkCrl(caCert, crlName, caCdp);

				trace("[doWork] Done.");
			}
			catch(CapiException e){
				trace("CapiExcetpion during CRL test: " + e.getMessage());
				if (SaveOutput.isLogginActive()) e.printStackTrace();

				validity= ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			}
			catch(FPGeneralException e){
				setValidyMessage(e);
			}

		}

		// Reached after the revocation checks whether or not they found a problem; stopWork
		// decides success or failure from validity, not from how it was reached.
		execute(STOP_EXEC_OK);
	}

	/**
	 * Turns the revocation outcome thrown by checkCrl or checkOcsp into messages; reason 6, the
	 * one this class labels certificate hold, picks the hold texts. With -12 (revoked at signing)
	 * validity is set, and validityNow too if the certificate is valid now. With -10 only
	 * validityNow changes, so stopWork can still report validity at the validation time followed
	 * by the revoked-now line. -7 and -16 set validity; other codes change nothing.
	 */
	private void setValidyMessage(FPGeneralException e) {
		trace("[doWork] FPGeneralException - Error " + e.getErrorCode() + " occurred: " + e.getMessage());

		trace("[doWork] CertErrorCodeNow: " + certErrorCodeNow);
		trace("[doWork] Validity: " + certErrorCodeNow);
		if (SaveOutput.isLogginActive()) e.printStackTrace();

		switch (e.getErrorCode()) {
			/** PKC revocato alla data di firma */
			case -12:

				if(reason_number == 6){
					validity = FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKHold");
				}
				else{
				validity = FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked");
				}

				// se il certificato è valido ora, aggiorna anche lo stato corrente
				if(certErrorCodeNow==CapiException.CDB_VERIFYSTATUS_VERIFIED){
					if(reason_number == 6){
						validityNow=FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKHoldNow");
					}
					else{
						validityNow=FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevokedNow");
					}
				}
				break;


			/** Il certificato è revocato ora ma non alla data di firma */
			case -10:
				if(certErrorCodeNow==CapiException.CDB_VERIFYSTATUS_VERIFIED){
					if(reason_number == 6){
						validityNow=FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKHoldNow");
					}
					else{
						validityNow=FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevokedNow");
					}
				}

			break;


			/** Il certificato è revocato alla data corrente*/
			case -7:
				if(reason_number == 6){
					validity=FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKHoldNow");
				}
				else{
					validity=FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevokedNow");
				}

			break;
			case -16:
				validity=FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown");	//stato corrente
			break;


			default:
			break;
		}
	}

	/**
	 * Turns the two access-mode settings into flags. OCSP mode 0 uses CRL only when the CRL mode
	 * is nonzero. OCSP_CERT_SERVER uses OCSP if the certificate lists Authority Information Access
	 * entries, and CRL otherwise. OCSP_SERVER always uses OCSP, and any other value uses CRL. At
	 * most one flag is set here; doWork may add CRL later when OCSP fails. The fields are assigned
	 * only at the end, so an exception from getAuthorityInfoAccess leaves them unchanged.
	 */
	private void revokeVerifyMode(Certificate cert) throws CapiException {
		boolean lCrlVerify  = false;
		boolean lOcspVerify = false;


		String[] aia = null;

		int ocspMode = FPMainFrame.cfg.getIntElement(
					   "prefs.ocsp.accessMode", 0);
		int crlMode = FPMainFrame.cfg.getIntElement(
					   "prefs.crl.accessMode", 0);


		if (ocspMode==OCSP_NO_USE){
			if (crlMode==0){
					// ocsp ==false crl==false
					trace("crlVerify==false && ocspVerify==false");
			}
			else{
					// ocsp ==false crl==true
					trace("crlVerify==true && ocspVerify==false");
					lCrlVerify = true;
			}
		}
		else if(ocspMode==OCSP_CERT_SERVER){
			// controllo aia nel certificato

			aia = cert.getAuthorityInfoAccess();
			if (aia == null || aia.length == 0){

				trace("crlVerify==true && ocspVerify==false");
				lCrlVerify = true;
			}
			else{
				trace("AuthorityInfoAccess contained into the target cert ...");
				for(int i = 0; i < aia.length; i++){
					trace(i+":"+aia[i]);
				}
				trace("crlVerify==false && ocspVerify==true");
				lOcspVerify = true;
			}
		} else if(ocspMode==OCSP_SERVER){
			//appoggio di default al server online indipendente dal certificato
			trace("crlVerify==false && ocspVerify==true");
			lOcspVerify = true;
		}else{
			trace("crlVerify==true && ocspVerify==false");
			lCrlVerify=true;
		}// end if

		this.crlVerify = lCrlVerify;
		this.ocspVerify = lOcspVerify;

	}

	/**
	 * Outside OCSP_CERT_SERVER mode the single configured prefs.ocsp.lastResponder is returned. In
	 * that mode every OCSP URL of the certificate is returned, and the configured responder is
	 * used only when the certificate lists none, so checkOcsp always has at least one URL to try.
	 */
	private List<String> getOcspResponderUrl(Certificate cert) throws CapiException {
		List<String> ocspUrls = new ArrayList<String>();

		int ocspMode = FPMainFrame.cfg.getIntElement(
	   			   "prefs.ocsp.accessMode", 0);
		if (ocspMode != OCSP_CERT_SERVER){
			ocspUrls.add(FPMainFrame.cfg.getElement("prefs.ocsp.lastResponder",
								   "http://ocsp.example"));
			return ocspUrls;
		}
		ocspUrls = cert.getAllOcspUrl();
		if (!ocspUrls.isEmpty()) return ocspUrls;


		//appoggio di default al server online indipendente dal certificato
		ocspUrls.add(FPMainFrame.cfg.getElement("prefs.ocsp.lastResponder",
								       "http://ocsp.example"));
		return ocspUrls;
	}


	/**
	 * Called only from the STOP_EXEC and STOP_EXEC_OK cases of swingFunctions. After a user abort
	 * it just hides the dialog. Otherwise it builds the status text from validity, validityNow,
	 * the validation time and signTime, forwards the result to the active signer or cipher list,
	 * and shows the chain with a derived status. It then resets progress and shows the calling
	 * dialog again.
	 */
	private void stopWork(){

		if(abort_operation){
			parentDialog.setVisible(false);
			return;
		}

		// The other-date button is added only when the constructor received a validation-time type
		// of 0 or more.
		if(canEnableOtherDate) parent.jPanelGeneral.addButtonOtherDate();

		trace("[doWork] Validity message: " + validity);


		// A null validity means no error message was recorded. The certificate is then reported as
		// valid, and the end status comes from evaluateEndedStatus.
		if(validity == null){ // Il certificato è valido

			// With a validation time, the text reads: validAtST, the origin label and the
			// formatted time, then either the current-time failure from validityNow or the plain
			// valid text, then the signing time if known. For example, a certificate checked at a
			// timestamp before its expiry shows valid at that time, followed by the expired-now
			// message.
			if(validationTime != null){
				String datePattern = FPMainFrame.cfg.getElement("cert.date",
							"dd/MM/yyyy 'h.' HH.mm.ss");
				SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
				String valTime = sdf.format(validationTime);
				String signingTime = "";
				if(signTime != null)
					signingTime = "\n" + FPMainFrame.dictionary.getString("ShowDBCertWK.Status.signingTime")
								  		  + " "+ signTime;

				if(validityNow != null){
					trace("[stopWork] Certificate valid at ST but invalid now");
					parent.setStatus(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.validAtST")
									      + " " + validationTimeOrigin + " " + valTime
									      + "\n" + validityNow + signingTime,
									      CRLvalidity,
									      evaluateEndedStatus());
				}
				else{
					trace("[stopWork] Certificate valid now and at ST");
					parent.setStatus(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.validAtST")
									      + " " + validationTimeOrigin + " " + valTime
									      + "\n"  + FPMainFrame.dictionary.getString("ShowDBCertWK.Status.valid")
									      + signingTime, CRLvalidity,
									      evaluateEndedStatus());
				}
			}
			else{

			String signingTime="";
				if(signTime != null){
					signingTime = "\n" + FPMainFrame.dictionary.getString("ShowDBCertWK.Status.signingTime")
										  + " " + signTime;
				}

				trace("[stopWork] No ST specified: general validity in validity at now");

				parent.setStatus(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.valid") + signingTime,
						 CRLvalidity,
						 evaluateEndedStatus());
			}

			// Every constructor sets at most one mode flag. In a signer mode the list advances
			// with nextStep(2) unless abort_sign was raised; in cipher mode the recipient is
			// added.
			if(usingPDFSignerPanel){
				trace("set PKCS status usingPDFSignerPanel "+ usingPDFSignerPanel);
				if (!abort_sign)panelPDFSignersList.nextStep(2);

			}
			else if(usingXMLSignerPanel){
				trace("set PKCS status usingXMLSignerPanel "+ usingXMLSignerPanel);
				if (!abort_sign)panelXMLSignersList.nextStep(2);

			}
			else if(usingSignerPanel){
				trace("set PKCS status usingSignerPanel "+ usingSignerPanel);
				if (!abort_sign) panelSignersList.nextStep(2);
			}
			else if(usingCipherPanel){
				trace("set PKCS status usingCipherPanel "+ usingCipherPanel);
				this.panelRecipientsList.addRecipient();
			}

		}

		// certificato revocato o scaduto o non ancora valido
		else{
			trace("[stopWork] certErrorCode: " + certErrorCode);
			int status;
			// The panel status sent with the message is 2 for the chain and verified-type codes
			// and for -10, and 0 for every other code. For -7, expiry and not-yet-valid with a
			// validation time, validity is extended with the origin label, the formatted time, a
			// newline, and then validityNow or the valid text.
			switch (certErrorCode) {

				case -10:
				case CapiException.CDB_BROKEN_OR_UNTRUSTED_CHAIN:
				case CapiException.CDB_VERIFYSTATUS_VERIFIED:
				case CapiException.CDB_VERIFYSTATUS_TRUSTED:
				case CapiException.CDB_VERIFYSTATUS_NOT_EVAL_OR_INHERIT:
				case CapiException.CDB_VERIFYSTATUS_UNSUPPORTED_CRIT_EXT:
					status = 2;
				break;

				case -7:
				case CapiException.CERT_EXPIRED:
				case CapiException.CERT_NOT_YET_VALID:

					// aggiunge al messaggio la data di verifica e lo stato attuale
					if(validationTime != null){
						String datePattern = FPMainFrame.cfg.getElement("cert.date",
								"dd/MM/yyyy 'h.' HH.mm.ss");
						SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
						String valTime = sdf.format(validationTime);

						if(validityNow != null){
							this.validity+= " " + validationTimeOrigin + " " + valTime + "\n" + validityNow;
						}
						else{
							this.validity+= " " + validationTimeOrigin + " " + valTime +
											"\n" + FPMainFrame.dictionary.getString("ShowDBCertWK.Status.valid");
						}
					}
					status=0;

				break;

				default:
					status = 0;
				break;
			}

			trace("[stopWork] validity status: " + status);

			if(signTime != null){
				validity += "\n" + FPMainFrame.dictionary.getString("ShowDBCertWK.Status.signingTime")
										  + " " + signTime;
			}

			parent.setStatus(validity, CRLvalidity, status);

			// A TRUSTED or VERIFIED code still lets signing go on even though a message exists,
			// such as the broken-chain text. Any other code is written to the list, and the signer
			// dialog is re-enabled.
			if(usingXMLSignerPanel){
				trace("set PKCSStatus usinXMLgSignerPanel "+ usingXMLSignerPanel);

				if(certErrorCode==CapiException.CDB_VERIFYSTATUS_TRUSTED || certErrorCode ==CapiException.CDB_VERIFYSTATUS_VERIFIED){
					if (!abort_sign) panelXMLSignersList.nextStep(2);

				}else{
					this.panelXMLSignersList.setPKCStatus(validity,null,status);
					addXMLSignerDialog.setEnabled(true);
				}
			}
			else if(usingPDFSignerPanel){
				trace("set PKCSStatus usingPDFSignerPanel "+ usingPDFSignerPanel);

				if(certErrorCode==CapiException.CDB_VERIFYSTATUS_TRUSTED || certErrorCode ==CapiException.CDB_VERIFYSTATUS_VERIFIED){

					if (!abort_sign) panelPDFSignersList.nextStep(2);

				}else{
					this.panelPDFSignersList.setPKCStatus(validity,null,status);
					addPDFSignerDialog.setEnabled(true);
				}
			}
			else if(usingSignerPanel){
				trace("set PKCSStatus usingSignerPanel "+ usingSignerPanel);

				if(certErrorCode==CapiException.CDB_VERIFYSTATUS_TRUSTED || certErrorCode ==CapiException.CDB_VERIFYSTATUS_VERIFIED){
					if (!abort_sign) panelSignersList.nextStep(2);

				}else{
					this.panelSignersList.setPKCStatus(validity,null,status);
					addSignerDialog.setEnabled(true);
				}
			}
			else if(usingCipherPanel){
				trace("set PKCSStatus usingCipherPanel "+ usingCipherPanel);
				if(certErrorCode==CapiException.CDB_VERIFYSTATUS_TRUSTED || certErrorCode ==CapiException.CDB_VERIFYSTATUS_VERIFIED)
					panelRecipientsList.addRecipient();
				else{
					this.panelRecipientsList.setPKCStatus(validity,null,status);
				addRecipientsDialog.setEnabled(true);
				}
			}

		}

		trace("[stopWork] Setting chain information...");
		// The chain display gets a code derived the same way as the issuer statuses. With a
		// validation time, a certificate coded -10, VERIFIED or TRUSTED that is expired or not yet
		// valid now is shown as -13, and one expired at that time but valid now is shown as -14.
		// Otherwise certErrorCode is used unchanged.
		int certErrorCodeChain = certErrorCode;
		if (validationTime != null)
			switch (certErrorCode) {
				case -10:
				case CapiException.CDB_VERIFYSTATUS_VERIFIED:
				case CapiException.CDB_VERIFYSTATUS_TRUSTED:
					switch(certErrorCodeNow){
						case CapiException.CERT_EXPIRED:
						case CapiException.CERT_NOT_YET_VALID:
							certErrorCodeChain = -13;
						break;
						default:
							break;
					}
				break;
				case CapiException.CERT_EXPIRED:
					if (certErrorCodeNow == CapiException.CDB_VERIFYSTATUS_VERIFIED)
						certErrorCodeChain = -14;
					break;
			default: break;
			}

		// The chain goes to the panel together with the certificate and is copied to the active
		// signer list. With no certificate, the lists get null and the panel's chain is not
		// touched.
		if(cert != null){
			trace("[stopWork] Setting chain information...cert diverso da null");
			parent.setChain(caCerts, caCertsStatus, cert, certErrorCodeChain);

			if(usingSignerPanel){
				this.panelSignersList.setChain(caCerts);
			}
			else if(usingXMLSignerPanel){
				this.panelXMLSignersList.setChain(caCerts);
			}
			if(usingPDFSignerPanel){
				this.panelPDFSignersList.setChain(caCerts);
			}

		}
		else{
			trace("[stopWork] Setting chain information...cert is null");

			if(usingSignerPanel){
				this.panelSignersList.setChain(null);
			}
			else if(usingXMLSignerPanel){
				this.panelXMLSignersList.setChain(null);
			}
			else if(usingPDFSignerPanel){
				this.panelPDFSignersList.setChain(null);
			}
		}

		trace("[stopWork] Enabling done operation...");
		// Progress bars and the operation text are reset only after the status is shown, and the
		// panel is re-enabled last among the certificate-dialog updates.
		parentDialog.enableDoneOperation();

		trace("[stopWork] Stoppin progress bar...");
		parentDialog.pauseProgressBar();
		parentDialog.resetProgressBar();

		trace("[stopWork] Reseting operation message...");
		parentDialog.setOperation(null);

		parent.setEnabled(true);

		// Every calling dialog is reset and shown again. The cipher dialog is also re-enabled
		// here, whereas stopWork re-enables the signer dialogs only when it reports an error.
		if(usingSignerPanel==true || usingCipherPanel==true || usingXMLSignerPanel==true || usingPDFSignerPanel==true){


			if(usingXMLSignerPanel){
				trace("progressBar usingXMLSignerPanel "+ usingXMLSignerPanel);
				addXMLSignerDialog.pauseProgressBar();
				addXMLSignerDialog.resetProgressBar();
				addXMLSignerDialog.setOperation(null);
				addXMLSignerDialog.setVisible(true);
			}
			else if(usingPDFSignerPanel){
				trace("progressBar usingPDFSignerPanel "+ usingPDFSignerPanel);
				addPDFSignerDialog.pauseProgressBar();
				addPDFSignerDialog.resetProgressBar();
				addPDFSignerDialog.setOperation(null);
				addPDFSignerDialog.setVisible(true);
			}
			else if(usingSignerPanel){
				trace("progressBar usingSignerPanel "+ usingSignerPanel);
				addSignerDialog.pauseProgressBar();
				addSignerDialog.resetProgressBar();
				addSignerDialog.setOperation(null);
				addSignerDialog.setVisible(true);
			}
			else if(usingCipherPanel){
				trace("progressBar usingCipherPanel "+ usingCipherPanel);
				addRecipientsDialog.pauseProgressBar();
				addRecipientsDialog.resetProgressBar();
				addRecipientsDialog.setOperation(null);
				addRecipientsDialog.setEnabled(true);
				addRecipientsDialog.setVisible(true);
			}
		}
		else if (parentDialog.isVisible()){
			parentDialog.setVisible(true);
		}
	}


	/**
	 * Returns 1 when a revocation source completed: either OCSP was used with no online or
	 * verification error, or CRL access is configured and was used with no download error.
	 * Anything else gives 2, for example OCSP failing and falling back to CRL while
	 * prefs.crl.accessMode is 0.
	 */
	private int evaluateEndedStatus(){

		int crlMode = FPMainFrame.cfg.getIntElement(
	                  "prefs.crl.accessMode", 0);

		if (ocspVerify && onlineError==null && verifyError==null){
			return 1;
		}
		if (crlMode!=0 && crlVerify && crlOnlineError==null)
			return 1;

		return 2;
	}

	/**
	 * Performs the UI step selected by execType; each constant above names one step that doWork
	 * and its helpers request through execute. checkDevice and selectCredential read state set up
	 * here, the login result and tkBrowser, right after execute returns, so they rely on these
	 * steps having finished by then.
	 */
	@Override
	protected void swingFunctions(){

		switch(execType){

			//PREPARA ESECUZIONE//
			case PREPARE_EXEC:
				trace("[swingFunctions]Executing PREPARE_EXEC...");
				parentDialog.playProgressBar();
				// Status 3 is the value this class passes for every in-progress status.
				parent.setStatus(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.PKCworking"), null, 3);
				parent.setType(-1);
				parentDialog.disableDoneOperation();
				if(usingXMLSignerPanel){
					trace("playprogressBar usingXMLSignerPanel "+ usingXMLSignerPanel);
					addXMLSignerDialog.playProgressBar();
					addXMLSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.VerifyingCert"));
				}
				else if(usingPDFSignerPanel){
					trace("playprogressBar usingPDFSignerPanel "+ usingPDFSignerPanel);
					addPDFSignerDialog.playProgressBar();
					addPDFSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.VerifyingCert"));
				}
				else if(usingSignerPanel){
					trace("playprogressBar usingSignerPanel "+ usingSignerPanel);
					addSignerDialog.playProgressBar();
					addSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.VerifyingCert"));
				}
				else if(usingCipherPanel){
					trace("playprogressBar usingCipherPanel "+ usingCipherPanel);
					addRecipientsDialog.playProgressBar();
					addRecipientsDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.VerifyingCert"));
				}
				trace("[swingFunctions]PREPARE_EXEC Done.");
			break;

			//CONTROLLO PRESENZA DEVICE//

			case CHECK_DEVICE:

				parentDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.LookingForToken"));
				parent.setStatus(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.LookingForToken"), null, 3);
				parentDialog.pauseProgressBar();

				if(usingSignerPanel){
					trace("lookfor tk usingSignerPanel "+ usingSignerPanel);
					addSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.LookingForToken"));
					addSignerDialog.pauseProgressBar();

				}
				else if(usingXMLSignerPanel){
					trace("lookfor tk usingXMLignerPanel "+ usingXMLSignerPanel);
					addXMLSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.LookingForToken"));
					addXMLSignerDialog.pauseProgressBar();
				}
				else if(usingPDFSignerPanel){
					trace("lookfor tk usingPDFignerPanel "+ usingPDFSignerPanel);
					addPDFSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.LookingForToken"));
					addPDFSignerDialog.pauseProgressBar();
				}

				// CONTROLLO PRESENZA E LOGIN AL DEVICE
				int loginFilter = FPMainFrame.cfg.getIntElement("token.login.bio", 0);
				trace("login filter from cfg = "+loginFilter);

				if ((loginFilter & 1) == 0 && (loginFilter & 2) == 0) {
					trace("[checkDevice]:Launching logging dialog...");
					TokenLogin tkLoginDialog = new TokenLogin(
				    		FPMainFrame.dictionary.getString("MainFrame.TokenLoginDialog.Title"), true, false);
					tkLoginDialog.setLocation(20, 20);
					tkLoginDialog.setVisible(true);
					parentDialog.playProgressBar();

				} else if ((loginFilter & 1) > 0) {
					trace("Non visualizzo dialogo Login e chiamo C_login con PIN uguale a stringa vuota");
					// chiamo login direttamente con pin vuoto.
					try {
						FPMainFrame.cps.login("");
					} catch (CapiException e) {
						JOptionPane.showMessageDialog(addSignerDialog, ApiMessages.getMsg(e.getErrorCode(), e.getMessage()),
								FPMainFrame.dictionary.getString("TokenLogin.login.error"), JOptionPane.WARNING_MESSAGE);
					}

				} else if ((loginFilter & 2) > 0) {

					trace("Non visualizzo dialogo Login e chiamo Open Session Authentication Path");
					// login tramite authentication path, senza PIN
					try {
						FPMainFrame.cps.login();
					} catch (CapiException e) {
						JOptionPane.showMessageDialog(addSignerDialog, ApiMessages.getMsg(e.getErrorCode(), e.getMessage()),
								FPMainFrame.dictionary.getString("TokenLogin.login.error"), JOptionPane.WARNING_MESSAGE);
					}
				}
				if(usingSignerPanel){
					trace("addSD.playprogressbar usingSignerPanel "+ usingSignerPanel);
					addSignerDialog.playProgressBar();
				}
				else if(usingXMLSignerPanel){
					trace("addSD.playprogressbar usingXMLSignerPanel "+ usingXMLSignerPanel);
					addXMLSignerDialog.playProgressBar();
				}
				else if(usingPDFSignerPanel){
					trace("addSD.playprogressbar usingPDFSignerPanel "+ usingPDFSignerPanel);
					addPDFSignerDialog.playProgressBar();
				}

			break;

			//CONTROLLO SELEZIONE CREDENZIALI//

			case SELECT_CRED:
				parentDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.LookingForCred"));
				parentDialog.pauseProgressBar();
				parent.setStatus(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.LookingForCred"),
								 null,
								 3);
				if(usingSignerPanel==true){
					trace("lookforcred usingSignerPanel "+ usingSignerPanel);
					addSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.LookingForCred"));
					addSignerDialog.pauseProgressBar();
				}
				else if(usingXMLSignerPanel==true){
					trace("lookforcred usingXMLSignerPanel "+ usingXMLSignerPanel);
					addXMLSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.LookingForCred"));
					addXMLSignerDialog.pauseProgressBar();
				}
				else if(usingPDFSignerPanel==true){
					trace("lookforcred usingPDFSignerPanel "+ usingPDFSignerPanel);
					addPDFSignerDialog.setOperation(FPMainFrame.dictionary.getString("ShowDBCertWK.Operation.LookingForCred"));
					addPDFSignerDialog.pauseProgressBar();
				}

				// Creates and shows the token browser; selectCredential reads its selection and
				// its abort flag after this step returns.
				tkBrowser = new TokenBrowser(parentDialog, FPMainFrame.cps);
				tkBrowser.setLocation(20, 20);
				tkBrowser.setFilter((byte) 4,
						FPMainFrame.dictionary.getString("ShowDBCertWK.Cred.filterInvalid"));
				tkBrowser.setVisible(true);

				parentDialog.playProgressBar();
				if(usingSignerPanel==true){
					trace("lookforcred playprogressbar usingSignerPanel "+ usingSignerPanel);
					addSignerDialog.playProgressBar();
				}
				else if(usingXMLSignerPanel==true){
					trace("lookforcred playprogressbar usingXMLSignerPanel "+ usingXMLSignerPanel);
					addXMLSignerDialog.playProgressBar();
				}
				else if(usingPDFSignerPanel==true){
					trace("lookforcred playprogressbar usingPDFSignerPanel "+ usingPDFSignerPanel);
					addPDFSignerDialog.playProgressBar();
				}

			break;
			// Shown when a signer list does not hold exactly one credential. With two or more, the
			// user is told to pick one through the add-signer button; with none, a no-credential
			// warning appears.
			case SHOW_SIGN_ALERT:
				if(usingSignerPanel){
					if(panelSignersList.jComboBoxCred.getItemCount()>1){
						JOptionPane.showMessageDialog(this.addSignerDialog,
							FPMainFrame.dictionary.getString("ShowDBCertWK.SignAlert.message")+" \""+FPMainFrame.dictionary.getString("SignerList.ButtonAddSigner.label")+"\"",
							FPMainFrame.dictionary.getString("ShowDBCertWK.SignAlert.message"),
							JOptionPane.INFORMATION_MESSAGE);
					}
					else{
						JOptionPane.showMessageDialog(this.addSignerDialog,
							FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"),
							FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
							JOptionPane.WARNING_MESSAGE);
					}

				}
				else if(usingXMLSignerPanel){
					if(panelXMLSignersList.jComboBoxCred.getItemCount()>1){
						JOptionPane.showMessageDialog(this.addXMLSignerDialog,
							FPMainFrame.dictionary.getString("ShowDBCertWK.SignAlert.message")+" \""+FPMainFrame.dictionary.getString("SignerList.ButtonAddSigner.label")+"\"",
							FPMainFrame.dictionary.getString("ShowDBCertWK.SignAlert.message"),
							JOptionPane.INFORMATION_MESSAGE);
					}
					else{
						JOptionPane.showMessageDialog(this.addXMLSignerDialog,
							FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"),
							FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
							JOptionPane.WARNING_MESSAGE);
					}
				}
				else if(usingPDFSignerPanel){
					if(panelPDFSignersList.jComboBoxCred.getItemCount()>1){
						JOptionPane.showMessageDialog(this.addPDFSignerDialog,
							FPMainFrame.dictionary.getString("ShowDBCertWK.SignAlert.message")+" \""+FPMainFrame.dictionary.getString("SignerList.ButtonAddSigner.label")+"\"",
							FPMainFrame.dictionary.getString("ShowDBCertWK.SignAlert.message"),
							JOptionPane.INFORMATION_MESSAGE);
					}
					else{
						JOptionPane.showMessageDialog(this.addPDFSignerDialog,
							FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"),
							FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.title"),
							JOptionPane.WARNING_MESSAGE);
					}
				}


			break;

			// The certificate type comes from the database item, or from a temporary item built
			// from the encoded certificate; any failure leaves -1, which gives no type label.
			// Types 1, 2 and 4 are labelled end entity, intermediate CA and root CA, and a present
			// label goes into the dialog title before the item name.
			case POPULATE_CERT_DATA:

				// tipo del certificato
				int certTypeAsInt = -1;
				String certTypeAsString = null;
				try{
					if (this.certItem == null)
					{
						CertDBItem cdbItemTmp;
						cdbItemTmp = new CertDBItem("temp", cert.getEncoded().getBytes());
	
						certTypeAsInt = cdbItemTmp.getType();
					} else {
						certTypeAsInt = certItem.getType();
					}
				} catch (CapiException ex){
					trace("unable to determine certificate type!");
				} catch(Exception ex){
					trace("unable to determine certificate type!");
				}

				switch (certTypeAsInt)
				{
					case 1:
						certTypeAsString =
								FPMainFrame.dictionary.getString("ShowDBCertWK.CertType.EndEntity");
						break;
					case 2:
						certTypeAsString =
								FPMainFrame.dictionary.getString("ShowDBCertWK.CertType.IntermediateCA");
						break;
					case 4:
						certTypeAsString =
								FPMainFrame.dictionary.getString("ShowDBCertWK.CertType.RootCA");
						break;
					default:
						// certificato sconosciuto
						break;
				}											

				// titolo relativo all'oggetto da cui deriva il certificato
				if (certItem != null){
					if (certTypeAsString != null &&
							!certTypeAsString.trim().equals(""))
					parentDialog.setTitle(FPMainFrame.dictionary.getString("ShowDBCertDialog.title") +
							" " + certTypeAsString + ": " + certItem.getName());
					else
						parentDialog.setTitle(FPMainFrame.dictionary.getString("ShowDBCertDialog.title") +
								": " + certItem.getName());
				} else {
					parentDialog.setTitle(FPMainFrame.dictionary.getString("ShowDBCertDialog.title") +
							": " + certName);
				}







				// Properties are cleared before refilling so a reused panel keeps no stale rows.
				// The usage type is shown only for type 1, the end-entity case.
				parent.clearProps();
					parent.setVersion(version);
					parent.setSubject(subj,qCStatement,subjDirAttr);
					parent.setIssuer(iss);
					parent.setValidity(validDate);
					parent.setSerialNumber(sn);

					if(cf != null) {
						parent.setCF(cf);
					}

					if(cpsuri != null) {
						parent.setCPSURI(cpsuri);
					}

					if(displayText != null){
						parent.setDisplayText(displayText);
					}

					parent.setQualified(qualified,sha1NotAdmitted);

					parent.setEkuWithNonRepudiation(ekuWithNonRepudiation);

					if(certTypeAsInt == 1)
						parent.setType(usage);

					parent.setProps(finger,finger256,sigAlg, properties);
					parent.setDbProps(inDB,name,trust,certItem,isRoot);

					if(usingXMLSignerPanel){
						trace("setCN  usingXMLSignerPanel "+ usingXMLSignerPanel);
						panelXMLSignersList.setCN(certName);
					}
					else if(usingPDFSignerPanel){
						// PDF signing also needs the first organization value in upper case and
						// the first title. A missing attribute leaves null, while an API error
						// sets both to empty strings.
						trace("setCN  usingPDFSignerPanel "+ usingPDFSignerPanel);
						String organization = null;
						String title = null;

						try{
							String[] organizations = cert.getSubjectDNAttribute("organization");
							if(organizations != null && organizations.length > 0)
								organization = organizations[0].toUpperCase();

							String[] titles = cert.getSubjectDNAttribute("title");
							if(titles != null && titles.length > 0)
								title = titles[0];

						}catch(CapiException ex){
							organization = "";
							title = "";
						}

						panelPDFSignersList.setCN(certName);
						panelPDFSignersList.setOrganization(organization);
						panelPDFSignersList.setTitle(title);
					}
					else if(usingSignerPanel){
						trace("setCN  usingSignerPanel "+ usingSignerPanel);
						panelSignersList.setCN(certName);
					}
					else if(usingCipherPanel==false && parentDialog.isVisible()){
						parentDialog.setVisible(true);
					}

			break;

			//***Rendarizza la label CRL
			case CRL_MESSAGES_UPDATE:
				parent.setStatus(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.CRLworking"), null, 3);

				if(crlMethod != null){
					parent.setCRLVerifyMethod(crlMethod);
				}

				if(crlIss != null){
					parent.setCRLIssuer(crlIss);
				}

				if(crlDate != null){
					parent.setCRLDate(crlDate);
				}

				if(crlValidData != null){
					parent.setCRLValidity(crlValidData);
				}

			break;

			//***Rendering iniziale dello stato di verifica
			case PREPARE_CERT_TEST:
				parent.setStatus(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.PKCworking"), null, 3);

			break;


			//INTERROMPE//
			case STOP_EXEC:
				// isValid is cleared only on the stop-with-error path.
				isValid=false;

				stopWork();

			break;

			//INTERROMPE CON CONFERMA//
			case STOP_EXEC_OK:
				stopWork();
			break;

			case REQUEST_PROXY_CRED:
				// The dialog receives this worker. After this step, manageSendOCSPRequest checks
				// canceled_by_user to decide between retrying and giving up.
				ProxyCredDialog proxyCred = new ProxyCredDialog(null,this);
				proxyCred.setVisible(true);
				trace("[swingFunctions]Executing REQUEST_PROXY_CRED...");

			break;

		}//Fine del controllo sul tipo di operazione da eseguire

	}

	/**
	 * Recupera le informazioni riguardanti un certificato caricato tramite Certificate e associa a certItem l'oggetto appropriato.
	 * @return	true se tutto va a buon fine, false altrimenti
	 */
	private boolean retrieveCertificate() throws CapiException, FPGeneralException{

		// Sources are tried in a fixed order. First, a certificate already given, which returns
		// true without any access. Next, a file name. Then, when there is no database item, a
		// token, using the chosen token node or else a credential choice. Finally, the database
		// item.
		if(cert == null){
			if (certFileName != null) {
				// recupera il certificato dal file
				try{
					trace("Reading file " + certFileName + "...");
					byte[] data = Util.readFile(certFileName);
					trace("Tring to produce certificate from PEM file...");
					cert = new Certificate(data);
					trace("Successed in produce certificate from PEM file");

				} catch (CapiException e){
					trace("[doWork] Error reading cert from file " + certFileName + ": " + e.getMessage());
					throw e;
				}
			}
			else if (certItem == null){
				// sceglie il certificato dalla smart card
				try{
					if(checkDevice()){
						if(tkNode != null){
							try{
								trace("Retriving certificate from selected object");
								// Only token object types 2 and 4 are read as certificates; any
								// other type raises FPGeneralException -6, which doWork reports.
								switch(tkNode.getTokenObjectType()){
									case 2:
									case 4:
										cert = new Certificate(FPMainFrame.cps.getCertificate(tkNode.getAlias()).getBytes());
										trace("Certificate correctelly retrieved!");
										return true;
									default:
										throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowDBCertWK.Status.ObjNoCert"),
												-6);
								}
							}
							catch(CapiException ex){
								trace("[doWork] CapiException " + ex.getErrorCode() + " retrieving certificate: " + ex.getMessage());
								throw ex;
							}
						}
						else{
							// Without a token node the credential is chosen by selectCredential,
							// and its false result (a cancelled browser) is passed up.
							if(selectCredential()) {
								return true;
							}
							return false;
						}
					}
					else{
						trace("[retrieveCredentials] checkDevice returns false");
						return false;
					}
				}catch(FPGeneralException e){
					trace("[doWork] Error accessing device: " + e.getMessage());
					throw e;
				}
			} else {

				// certificato dal certDB item

				try{
					cert = new Certificate(certItem.getCert(false));
				}catch(CapiException e){
					trace("[doWork] Error reading cert from certdb " + e.getMessage());
					throw e;
				}
			}// fine else selezione certificato da file locale
		}
		return true;
	}

	/**
	 * Carica il certDBitem
	 */
	private void loadCertDBItem() throws CapiException, CertDBException {
		// A certificate not supplied from the database is looked up by its encoded bytes, and any
		// exception during the lookup is treated as not found.
		if(this.certItem == null){
			try {
				this.certItem = FPMainFrame.cdb.contains(cert.getEncoded().getBytes());
			} catch (Exception e) {
				trace("Ignored exception: " + e.getMessage());
				this.certItem = null;
			}
		}

		if(this.certItem != null){

			inDB = true;

			try {

				name = this.certItem.getName();

				// Trust 2 is the same value doWork maps to TRUSTED for issuers, so a
				// database-trusted certificate starts with that status. Type 4 marks a root, which
				// the CRL step later uses as its own issuer.
				trust = this.certItem.getTrust();
				if(trust == 2) {
					certErrorCode = CapiException.CDB_VERIFYSTATUS_TRUSTED;
				}

				int type = this.certItem.getType();

				isRoot = (type == 4);


			}catch(CapiException e){
				trace("An error occurred: " + e.getMessage());
				throw e;
			}
		}
		else{
			inDB = false;
			// Only certificates outside the database are handed to the panel at this point.
			parent.setCertificate(cert);
		}
	}


	/**
	 * Estrae le informazioni principali sul certificato.
	 */
	private void loadCertInfos() throws CapiException{

		// extnum counts the extensions present, using the same conditions and order
		// populateCertProperties uses to fill rows, so the array sized at the end matches. Adding
		// an extension to one method but not the other leaves empty rows or overruns the array.
		// For example, a certificate with key usage, CRL distribution points, policies and both
		// key identifiers gets five rows.
		properties = (String[][])null;

		String format = FPMainFrame.cfg.getElement("cert.date",
				"dd/MM/yyyy 'h.' HH.mm.ss");

		trace("Retrieving Version...");
		version = cert.getVersion();

		trace("Retrieving Subject...");
		subj = cert.getSubjectDN();

		trace("Retrieving cert name ...");
		certName = cert.getName();
		trace("name = "+certName);

		trace("Retrieving Issuer...");
		iss = cert.getIssuerDN();

		trace("Retrieving Subject CF from Subject Serialnumber...");
		String[] subjsn = cert.getSubjectDNAttribute("serialnumber");
		if(subjsn != null && subjsn.length > 0){
			trace("Subject Serialnumber: " + subjsn[0]);
			// The tax code is taken only from a first subject serial number starting with IT:; for
			// example, IT:ABC123 gives ABC123. Any other form leaves cf null, and
			// POPULATE_CERT_DATA then leaves it out.
			if(subjsn[0].startsWith("IT:")){
				cf = subjsn[0].substring(3);
			}
		}


		trace("Retrieving Validity...");
		validDate = FPMainFrame.dictionary.getString("ShowDBCertWK.CertValidityFrom.label") + " " +
					cert.getValidityNotBefore(format) + " " +
					FPMainFrame.dictionary.getString("ShowDBCertWK.CertValidityTo.label") + " " +
					cert.getValidityNotAfter(format);

		trace("Retrieving SN...");
		// The serial number is shown as hexadecimal text.
		sn = Util.bigIntToHexStr(cert.getSerialNumber());

		trace("Retrieving fingerprint SHA1 and SHA256...");
		finger = cert.getFingerprint("SHA-1");

		finger256 = cert.getFingerprint("SHA-256");

		sigAlg = cert.getSigAlgName();

		trace("Retrieving certificate usage...");
		try{
			// Usage is read from a temporary database item. On failure usage keeps its previous
			// value, which is 0 for a fresh worker.
			CertDBItem item = new CertDBItem("", cert.getEncoded().getBytes());
			usage = item.getUsage();
		} catch(CapiException e) {
			trace("[loadCertInfos] Error "+ e.getErrorCode() +" getting certificate type: " + e.getMessage());
		}

		/* Proprietà  del certificato*/
		int extnum = 0;

		// Subject Public Key Info
		trace("Retrieving subject public key ...");
		subPublicKeyInfo = cert.getSubjectPublicKeyInfo();
		if(notEmpty(subPublicKeyInfo))
			extnum++;


		trace("Retrieving extensions ...");

		// Basic constraints
		basicConst = cert.hasBasicConstraints();
		if(basicConst)
				extnum++;

		// KeyUsage
		keyusage = cert.getKeyUsage();
		if(keyusage!=0)
			extnum++;

		//Extended Key usage
		extKeyUsage = cert.getExtendedKeyUsageAsString();
		if(notEmpty(extKeyUsage))
	         extnum++;


		// CRL distribution points
		crldp = cert.getCdpURLs();
		if(notEmpty(crldp))
	         extnum++;

		// Certificate policies
		policies = cert.getPolicies(';');
		if(notEmpty(policies)){
			extnum++;

			int idx = -1;

				// Each policy string is scanned for a CPS URI label and a displayText label. The
				// value runs to the end of the string, or to the first semicolon at index 4 or
				// later (2 for displayText). For CPS URI: abcd;x the value is abcd, while ab;x
				// stays whole. When several policies carry one, the last one wins.
				for(int i=0; i<policies.length; i++){
					if((idx=policies[i].indexOf("CPS URI: ")) >= 0){
						cpsuri = policies[i].substring(idx+"CPS URI: ".length());
						if(cpsuri.indexOf(";") >= 4) {
							cpsuri = cpsuri.substring(0, cpsuri.indexOf(";"));
						}
						trace("found CPS URI: " + cpsuri);
					}

					if((idx = policies[i].indexOf("displayText: ")) >= 0){
						displayText = policies[i].substring(idx+"displayText: ".length());
						if(displayText.indexOf(";") >= 2) {
							displayText = displayText.substring(0, displayText.indexOf(";"));
						}
						trace("found displayText: " + displayText);
					}
				}
		}



		// Subject key identifier
		subKeyIdentifier = cert.getSubjectKeyIdentifier();
		if(notEmpty(subKeyIdentifier))
	         extnum++;

		// Authority key identifier
		authKeyIdentifier = cert.getAuthorityKeyIdentifier();
		if(notEmpty(authKeyIdentifier))
	         extnum++;

		// Authority Information access
		authInfoAccess = cert.getAuthorityInfoAccess();
		if(notEmpty(authInfoAccess))
	         extnum++;

		// Subject alternative names
		altname = cert.getSubjectAltName();
		if(notEmpty(altname))
	         extnum++;

		// Issuer alternative names
		issAltName = cert.getIssuerAltName();
		if(notEmpty(issAltName))
	         extnum++;

		// QC Extension
		qualified=false;
		try{
			// A certificate counts as qualified when it has QC statements. Only then is the SHA-1
			// restriction checked and the subject directory attributes given a row. An API error
			// leaves qualified false.
			qCStatement = cert.getQCStatements();
			subjDirAttr = cert.getSubjectDirectoryAttributes();

			if (qCStatement != null){
				qualified=true;
				// si controlla se il certificato non è abilitato a contenere algoritmi firmati con SHA1

				sha1NotAdmitted = cert.isSha1InvalidCert();
			}

		}
		catch(CapiException e){
			trace("[LoadCertInfos] Exception " + e.getErrorCode() + " retrievingt qualified attributes: " + e.getMessage());
		}

		if(qualified){
			extnum++;
			if (subjDirAttr != null)
	        	 extnum++;
		}

		// Allocated only now, after every count; populateCertProperties writes rows 0 to extnum-1.
		properties = new String[extnum][2];

		ekuWithNonRepudiation = cert.isCertificateSignWithEKU();
	}

	/**
	 * Gestisce la richiesta di selezione delle credenziali in base al fatto che si sta firmando oppure no.
	 *
	 * @method	manageSignerCredentials
	 * @return	true se è stata selezionata una credenziale, false altrimenti
	 */
	private boolean manageSignerCredentials(SignDialog addSignerDialog, SignVerifyList panelSignersList){

		// Se è stata richiesta una firma da linea di comando o tramite drag and drop
		// ed i dati non sono ancora firmati
		// e vi sono più credenziali disponibili
		// allora si richiede direttamente di sceglierne una

		if((addSignerDialog.cmdP7SignFile || addSignerDialog.isDnD) && !addSignerDialog.isPKCS7){

			trace("[checkDevice] cmdP7SignFile or DragAndDrop, data not already signed and more credentials...");

			// Offered only for command-line or drag-and-drop signing of data not yet signed: every
			// combo entry becomes a choice in an input dialog, with none preselected.
			Object[] opt = new Object[panelSignersList.jComboBoxCred.getItemCount()];

			for(int i=0; i < panelSignersList.jComboBoxCred.getItemCount(); i++){
				opt[i] = panelSignersList.jComboBoxCred.getItemAt(i);
			}

			Object selectedCred =

					JOptionPane.showInputDialog(
										null,
										FPMainFrame.dictionary.getString("SignVerifyList.jLabelCred.label"),
										FPMainFrame.dictionary.getString("TokenBrowser.title.label"),
										JOptionPane.PLAIN_MESSAGE,
										null,
										opt,
										null);//Nessuno iniziale selezionato

			// A chosen entry is selected in the combo and signing progress starts. Cancelling
			// stops progress, cancels the operation, exits the program for command-line signing,
			// and returns false.
			if(selectedCred != null && selectedCred.toString().length() != 0){

				trace("[checkDevice] Selected the credential: " + selectedCred.toString());
				panelSignersList.jComboBoxCred.setSelectedItem(selectedCred);
				trace("[checkDevice] Selected the credential idx: " + panelSignersList.jComboBoxCred.getSelectedIndex());
				trace("[checkDevice] run progress bar..");
				addSignerDialog.runProgressBar();

			}
			else{
				addSignerDialog.stopProgressBar();
				addSignerDialog.cancelOperation();
				if (addSignerDialog.cmdP7SignFile)
					addSignerDialog.DSUmf.exitFP(false);
				return false;
			}
		}
		else{
			// In interactive signing, one of several credentials is never chosen automatically;
			// the alert asks the user to add the signer explicitly, and the dialog is reset and
			// re-enabled.
			execute(SHOW_SIGN_ALERT);
			addSignerDialog.resetOperation();
			addSignerDialog.pauseProgressBar();
			addSignerDialog.resetProgressBar();
			addSignerDialog.setEnabled(true);

			trace("[checkDevice] Returning false");
			return false;
		}

		trace("[checkDevice] Returning true");
		return true;
	}

	/**
	 * Controlla che il device sia presente e correttamente loggato.
	 *
	 * @method	checkDevice
	 * @throws	FPGeneralException
	 */
	private boolean checkDevice() throws FPGeneralException{

		try{

			// Login is attempted only when the token is not already logged in. The CHECK_DEVICE
			// step performs it, and isLogged is asked again afterwards because that step reports
			// errors only on screen.
			if(!FPMainFrame.cps.isLogged()){

				trace("[checkDevice] Device not logged in.");

				//INIZIO LOGIN//
				 execute(CHECK_DEVICE);

				if(!FPMainFrame.cps.isLogged()){
					trace("[checkDevice] Login process failed.");

					// MESSAGGIO DI INTERRUZIONE DI OPERAZIONE
					if (addSignerDialog != null){
						if(!addSignerDialog.cmdP7SignFile && addSignerDialog.isDnD && !addSignerDialog.isPKCS7){
							addSignerDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user") + ": " +
								FPMainFrame.dictionary.getString("ShowDBCertWK.Device.invalid"));
						}
					}

					// A failed login clears showCertificates and exits the program in any
					// command-line signing mode; otherwise it throws -3, so doWork reports the
					// device as invalid.
					parentDialog.showCertificates=false;
					// in caso di esecuzione da linea di comando termina l'applicazione
					if((addSignerDialog != null && addSignerDialog.cmdP7SignFile)
							|| (addPDFSignerDialog != null && addPDFSignerDialog.cmdPDFSignFile)
							|| (addXMLSignerDialog != null && addXMLSignerDialog.isFromCmd))
						FPMainFrame.mf.exitFP(false);

					throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowDBCertWK.Device.invalid"),
								       -3);

				}

				// se token non presente e va fatta la firma
				if(usingSignerPanel==true && addSignerDialog != null){

					trace("[checkDevice] Updating addSingerPanel data");

					// After a fresh login the credential list is reloaded. A single credential is
					// selected at once; several go through manageSignerCredentials for plain
					// signing, or end with the alert for XML and PDF signing.
					addSignerDialog.loadCredentials();

					if(this.panelSignersList.jComboBoxCred.getItemCount() == 1){

						// Se è stata richiesta una firma da linea di comando o tramite drag and drop
						// ed i dati non sono ancora firmati
						if((addSignerDialog.cmdP7SignFile || addSignerDialog.isDnD) && !addSignerDialog.isPKCS7){
							trace("[checkDevice] run progress bar..");
							addSignerDialog.runProgressBar();
						}
						trace("[checkDevice] Selecting the unique credential found");
						this.panelSignersList.jComboBoxCred.setSelectedIndex(0);

					}
					else{
						return manageSignerCredentials(addSignerDialog, this.panelSignersList);
					}
				}
				else if(usingXMLSignerPanel == true && addXMLSignerDialog != null){

					trace("[checkDevice] Updating addSingerPanel data");
					addXMLSignerDialog.loadCredentials();
					if(this.panelXMLSignersList.jComboBoxCred.getItemCount() == 1){
						trace("[checkDevice] Selecting the unique credential found");
						this.panelXMLSignersList.jComboBoxCred.setSelectedIndex(0);
					}else{
						execute(SHOW_SIGN_ALERT);
						addXMLSignerDialog.resetOperation();
						addXMLSignerDialog.pauseProgressBar();
						addXMLSignerDialog.resetProgressBar();
						addXMLSignerDialog.setEnabled(true);
						trace("[checkDevice] Returning false");
						return false;
					}
				}
				else if(usingPDFSignerPanel==true && addPDFSignerDialog != null){

					trace("[checkDevice] Updating addSingerPanel data");

					addPDFSignerDialog.loadCredentials();
					if(this.panelPDFSignersList.jComboBoxCred.getItemCount() == 1){
						trace("[checkDevice] Selecting the unique credential found");
						this.panelPDFSignersList.jComboBoxCred.setSelectedIndex(0);
					}else{

						execute(SHOW_SIGN_ALERT);
						addPDFSignerDialog.resetOperation();
						addPDFSignerDialog.pauseProgressBar();
						addPDFSignerDialog.resetProgressBar();
						addPDFSignerDialog.setEnabled(true);
						trace("[checkDevice] Returning false");
						return false;
					}
				}
			}
			else{
				// With the token already logged in, only command-line or drag-and-drop plain
				// signing of unsigned data revisits the choice: one credential starts progress,
				// several ask the user.
				if(usingSignerPanel==true){
					if(addSignerDialog != null && (addSignerDialog.cmdP7SignFile || addSignerDialog.isDnD) && !addSignerDialog.isPKCS7){

						if(this.panelSignersList.jComboBoxCred.getItemCount() == 1){
							trace("[checkDevice] run progress bar..");
							addSignerDialog.runProgressBar();

						}
						else{
							return manageSignerCredentials(addSignerDialog, this.panelSignersList);
						}
					}
				}
			}

		}catch(CapiException e){
			trace("[checkDevice]: Capi Ecception " + e.getErrorCode() + ": " + e.getMessage());
			// Token API errors become FPGeneralException -2 carrying the translated message.
			throw new FPGeneralException(ApiMessages.getMsg(e.getErrorCode(), e.getMessage()), -2);
		}
		trace("[checkDevice] Returning true");
		return true;
	}

	/**
	 * Popola il pannello con i dati del certificato.
	 */
	private void populateCertProperties() throws CapiException{
		// Fills the rows counted by loadCertInfos in the same order. Each label gets CRITICAL_TAG
		// when cert.isCritical reports that extension as critical. The method ends by requesting
		// POPULATE_CERT_DATA, so the panel receives properties only after they are complete.
		int extnum = 0;

		// Public Key Info
		if(notEmpty(subPublicKeyInfo)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.pubKeyInfo.label");
			properties[extnum][1] = subPublicKeyInfo;
			extnum++;
		}
		// Basic Constraints
		if(basicConst){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.basicConst.label") +
									(cert.isCritical(2)?CRITICAL_TAG:"");

			// For a CA, the value shows the CA text and the path length, or the not-specified text
			// when the length is negative; a path length of 0 is printed as 0.
			if(cert.getBasicConstraints()){
				int pathCertLen = cert.getBasicConstraintsPathLen();
				properties[extnum][1] = FPMainFrame.dictionary.getString("ShowDBCertWK.CAobject.label") + "\n" +
										FPMainFrame.dictionary.getString("ShowDBCertWK.pathLen.label") +
										(pathCertLen<0 ?
										FPMainFrame.dictionary.getString("ShowDBCertWK.pathLen.NotSpec"):""+pathCertLen);
			}
			else{
				properties[extnum][1] = FPMainFrame.dictionary.getString("ShowDBCertWK.EEobject.label");
			}
			extnum++;
		}
		// keyusage
		if(keyusage!=0){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.keyUsage.label") +
									(cert.isCritical(6)? CRITICAL_TAG:"");
			properties[extnum][1] = cert.keyUsageToString(keyusage);
			extnum++;
		}
		// Extecnded Key usage
		if(notEmpty(extKeyUsage)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.extKeyUsage.label") +
					 				(cert.isCritical(30)? CRITICAL_TAG:"");
			properties[extnum][1] = toLines(extKeyUsage);
			extnum++;
		}
		// CRL DISTRIBUTION POINT
		if(notEmpty(crldp)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.crlDistPoint.label") +
									(cert.isCritical(4)? CRITICAL_TAG:"");
			properties[extnum][1] = toLines(crldp);
			extnum++;
		}
		// CERTIFICATE POLICIES
		if(notEmpty(policies)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.certPolicies.label") +
									(cert.isCritical(3)? CRITICAL_TAG:"");
			properties[extnum][1] = toLines(policies);
			extnum++;
		}
		// SUBJECT KEY IDENTIFIER
		if(notEmpty(subKeyIdentifier)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.keyIdentifier.label") +
									(cert.isCritical(12)? CRITICAL_TAG:"");
			properties[extnum][1] = Utils.byteArrayToString(subKeyIdentifier);
			extnum++;
		}
		// AUTHORITY KEY IDENTIFIER
		if(notEmpty(authKeyIdentifier)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.authKeyIdentifier.label") +
									(cert.isCritical(1)? CRITICAL_TAG:"");
			properties[extnum][1] = Utils.byteArrayToString(authKeyIdentifier);
			extnum++;
		}
		//Authority Information Access
		if(notEmpty(authInfoAccess)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.authInfoAccess.label") +
									(cert.isCritical(14)? CRITICAL_TAG:"");
			properties[extnum][1] = toLines(authInfoAccess);
			extnum++;
		}
		//Subject Alternative Name
		if(notEmpty(altname)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.subAltName.label") +
									(cert.isCritical(11)? CRITICAL_TAG:"");
			properties[extnum][1] = toLines(altname);
			extnum++;
		}
		//Issuer Alternative Name
		if(notEmpty(issAltName)){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.issAltName.label") +
									(cert.isCritical(5)? CRITICAL_TAG:"");
			properties[extnum][1] = toLines(issAltName);
			extnum++;
		}
		//QC Statements
		if(qualified){
			properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.qcStat.label") +
									(cert.isCritical(40)? CRITICAL_TAG:"");
			properties[extnum][1] = toLinesQCS(qCStatement);
			extnum++;
			if (subjDirAttr != null) {
				properties[extnum][0] = FPMainFrame.dictionary.getString("ShowDBCertWK.subDirAttr.label") +
										(cert.isCritical(13)? CRITICAL_TAG:"");
				properties[extnum][1] = toLinesSubDir(subjDirAttr);
				extnum++;
			}
		}
		execute(POPULATE_CERT_DATA);
	}

	/**
	 * Gestisce la fase di lookfor del certificato in funzione dell'operazione richiesta.
	 *
	 * @method	selectCredential
	 * @return	true se la scelta può proseguire, false altrimenti
	 * @throws	FPGeneralException
	 */
	private boolean selectCredential() throws FPGeneralException{
		// In signer modes the credential is the one selected in the list, so no browser appears.
		// Otherwise the browser decides, and a cancelled browser returns false. A null label
		// throws -4.
		String credLabel = null;

		if(usingSignerPanel==true){
			trace("select cred. usingSignerPanel "+ usingSignerPanel);
			credLabel = panelSignersList.getCurrentCredName();
		}
		else if(usingXMLSignerPanel==true){
			trace("select cred. usingXMLSignerPanel "+ usingXMLSignerPanel);
			credLabel = panelXMLSignersList.getCurrentCredName();
		}
		else if(usingPDFSignerPanel==true){
			trace("select cred. usingPDFSignerPanel "+ usingPDFSignerPanel);
			credLabel = panelPDFSignersList.getCurrentCredName();
		}
		else{
			execute(SELECT_CRED);
			credLabel = tkBrowser.getSelectedItem();
			if(tkBrowser.isAborted()) {
				return false;
			}
		}

		trace("[selectCredential]: Selected credential: " + credLabel);

		if(credLabel == null){
			throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowDBCertWK.Cred.invalid"),
									-4);
		}
		else{
			try{

				trace("[selectCredential]: Getting credential: "+ credLabel);
				// The credential's certificate is fetched from the token by its label; API errors
				// become -2.
				String certString = FPMainFrame.cps.getCertificate(credLabel);

				trace("[selectCredential]: Constructing X509 certificate");
				cert = new Certificate(certString.getBytes());
			}catch(CapiException e){
				trace("[checkDevice]: Capi Exception " + e.getErrorCode() + ": " + e.getMessage());
				throw new FPGeneralException(ApiMessages.getMsg(e.getErrorCode(), e.getMessage()), -2);
			}
		}

		// The certificate dialog is hidden. Outside signer modes the selected certificate then
		// opens in a separate view: the certificate form for the current UI, or, for the legacy
		// UI, a new dialog with its own worker started before the dialog is shown. Errors there
		// are only reported, and the method still returns true.
		parentDialog.setVisible(false);
		if(!usingSignerPanel== true && !usingPDFSignerPanel==true && !usingXMLSignerPanel==true){

			try{
				if(!FPMainFrame.bLegacyUI){
					Utils.openFormCertificate(FPMainFrame.parentFrame, cert);
				} else {
					//Selezione delle credenziali del titolare
					ShowDBCertDialog prop = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
					ShowDBCertWK certWK = new ShowDBCertWK(prop, cert);
					certWK.start();
					prop.setVisible(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(FPMainFrame.parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		return true;
	}

	/**
	 * Controlla che il certificato corrente non sia revocato.
	 * @param	caCert - se la procedura è chiamata per controllare la CRL
	 * di un certificato appartenente alla catena, questo parametro indica il certificato utilizzato per il calcolo dell'URL dell'emittente.
	 * @param	crlName - nome del file senza path relativo alla crl da scaricare.
	 * @param	retryCDPurl - URL alternativo del punto di distribuzione della CRL
	 * @throws	FPGeneralException
	 * @throws	CapiException
	 * @method	checkCrl
	 */
	private void checkCrl(byte[] caCert,String crlName, String retryCDPurl) throws FPGeneralException, CapiException{

		//recupero del modo di accesso alla CRL: online-offline
		int CRLmode =  FPMainFrame.cfg.getIntElement(
									  "prefs.crl.accessMode",0);

		// se vale 0 non faccio nulla
		if(CRLmode != 0){

			// Nothing is checked when prefs.crl.accessMode is 0. Otherwise the CRL is downloaded
			// or read from the cache, unless a constructor supplied one (crlOk). Any download
			// error is kept in crlOnlineError instead of being thrown.
			trace("accessing CRL... mode:"+ CRLmode);

			execute(CRL_MESSAGES_UPDATE);
			//RECUPERO ONLINE O DA CACHE DELLA CRL PER LA VERIFICA DEL CERTIFICATO


			if(!crlOk){
				CRLDownload crld = null;
				byte[] currentCert = Util.getBytes(cert.getEncoded());

				try{

					String crlFileName = Utils.getValidFilename(crlName);
					crld = new CRLDownload(caCert,currentCert,crlFileName,retryCDPurl,parentDialog);

					crl = crld.getCRL(CRLmode);
				} catch(FPGeneralException e){
					trace("[checkCrl] FPGeneralException :" + e.getMessage());
					crlOnlineError = e.getMessage();

				} catch (CapiException e){
					trace("[checkCrl] CapiException " + e.getErrorCode() + ": " + e.getMessage());
					crlOnlineError = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
				}
			}

			// The mode then picks the method label under the keys offline, onlineif and online for
			// 1, 2 and 3. -1 sets abort_operation, and other values stop without a verdict. The
			// download above has already happened in these cases too.
			switch(CRLmode){
				case -1:
					abort_operation = true;
				return;

				case 0:
				return;

				case 1:
					crlMethod = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLVerifyMethod.offline");
				break;

				case 2:
					crlMethod = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLVerifyMethod.onlineif");
				break;

				case 3:
					crlMethod = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLVerifyMethod.online");
				break;

				default:
				return;
			}//end switch(mode)

			CRLvalidity = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity");

			// aggiunto messaggio CRL
			if(crl !=null && crl.isWarning_delibera_88_2015())
			{
				CRLvalidity +=  "\n" + FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.Delibera88.2015");
			}

			// A download failure ends the check with the not-done text, followed by the OCSP error
			// if there is one and then the CRL error.
			if (crlOnlineError!=null){

				CRLvalidity=FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.notDone")+"\n"+((onlineError!=null)?onlineError+"\n":"")+crlOnlineError;
				return;
			}


			execute(CRL_MESSAGES_UPDATE);

			crlIss = crl.getIssuerDN();

			trace("DN of CRL issuer: "+ crlIss);

			try {
				String format = FPMainFrame.cfg.getElement("cert.date",
						"dd/MM/yyyy 'h.' HH.mm.ss");
				crlDate = crl.getThisUpdate(format);
			}
			catch(Exception e) {
				trace("Exception during parsing! " + e.getMessage());
				crlDate = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLDateError");
			}

			trace("Looking for user PKC into CRL");

			// A revoked serial always ends in an FPGeneralException, and the code depends on the
			// dates. With signTime 10:00 and revocation at 09:00, signing is at or after
			// revocation, giving -12. Revocation at 11:00 gives -10. An unreadable revocation date
			// gives -12, and no signTime gives -7. If certErrorCode was still VERIFIED, it becomes
			// -10 in the second case and -7 otherwise.
			if(crl.isRevoked(cert.getSerialNumber())){
				Date revDate = null;
				Date signDate = null;

				try {
					// Parsed as a Date for comparison with signDate; a failure leaves revDate
					// null, which the decision below treats as revoked at signing.
					revDate = Util.parseDate(crl.getRevocationDate(cert.getSerialNumber()), "yyyyMMddHHmmss");
				}
				catch(Exception e) {
					trace("[doWork] No valid revocation date specified");
					revDate = null;
				}

				try {
					// signTime is parsed with the cert.date pattern, and a mismatch leaves
					// signDate null.
					if(signTime != null){

						String format = FPMainFrame.cfg.getElement("cert.date",
								"dd/MM/yyyy 'h.' HH.mm.ss");
						signDate = Util.parseDate(signTime, format);
					}
				}
				catch(Exception e) {
					trace("[doWork] No valid signTime specified");
					signDate = null;
				}

				// The reason code picks a description; 7 and values above 8 fall to the unknown
				// text, and reason 6 is the one setValidyMessage treats as hold.
				reason_number = crl.getReasonCode(cert.getSerialNumber());

				if(inDB){
					certItem.setRevoked(true);
				}

				String reason_description;
				switch(reason_number){
					case 0:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_unspecified");
					break;
					case 1:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_keyCompromise");
					break;
					case 2:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_caCompromise");
					break;
					case 3:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_affiliationChanged");
					break;
					case 4:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_superseded");
					break;
					case 5:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_cessationOfOperation");
					break;
					case 6:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_certificateHold");
					break;
					case 8:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_removeFromCRL");
					break;
					default:
						reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_unknown");
					break;
				}


				// The CRL gives the revocation date as yyyyMMddHHmmss; it is printed again with
				// the cert.date pattern, or replaced by the date-unknown text on failure.
				String CRLRevDate = null;
				try{
					String CRLRevocationDate = crl.getRevocationDate(cert.getSerialNumber());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					Date date1 = sdf.parse(CRLRevocationDate);

					String format = FPMainFrame.cfg.getElement("cert.date",
							"dd/MM/yyyy 'h.' HH.mm.ss");
					sdf.applyPattern(format);
					CRLRevDate = sdf.format(date1);
				} catch(Exception e){
					trace("Exception during parsing! " + e.getMessage());
					CRLRevDate = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.dateunknown");
				}
				crlValidData=FPMainFrame.dictionary.getString("ShowCertDialog.CRLStatus.revocation_description")+" "+CRLRevDate+" "+reason_description;
				execute(CRL_MESSAGES_UPDATE);

				if(signTime != null){
					if(revDate != null){
						// il certificato era già revocato alla data di firma
						if(signDate.compareTo(revDate) >= 0){
							if(certErrorCode == CapiException.CDB_VERIFYSTATUS_VERIFIED){
								certErrorCode = -7;
							}
							throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked"),
											       -12);
						}
						// il certificato non era revocato alla data di firma (revDate > signdate), ma e' revocato ora
						else{
							if(certErrorCode == CapiException.CDB_VERIFYSTATUS_VERIFIED){
								certErrorCode = -10;
							}
							throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked"),
											       -10);
						}
					}
					else{
						if(certErrorCode == CapiException.CDB_VERIFYSTATUS_VERIFIED){
							certErrorCode = -7;
						}

						throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked"),
										 -12);
					}
				}

				else{
					// PKC revocato
					if(certErrorCode == CapiException.CDB_VERIFYSTATUS_VERIFIED){
						certErrorCode = -7;
					}
					throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked"),
									    -7);
				}


			}else{

				// For a serial not on the list, the CRL must be current: now has to lie between
				// thisUpdate and nextUpdate, or the check is reported as not done with a
				// not-yet-valid or expired text. Within the period, one more revocation call is
				// made on the encoded certificate. Its codes 31009 and 31012 become
				// expired-certificate messages, and other API errors propagate.
				trace("PKC not revoked, checking CRL validity period ...");

				// CERTIFICATO NON REVOCATO, VERIFICA DELLA VALIDITà DELLA CRL scaricata
				try{

					trace("[checkCrl] Verifying CRL validity today...");
					String format = "yyyyMMddHHmmss";
					SimpleDateFormat df = new SimpleDateFormat(format);

					// Both dates are fetched as yyyyMMddHHmmss text and parsed back; a missing
					// date raises a ParseException, which is reported as an unknown status.
					Date thisUpdate = df.parse(crl.getThisUpdate(format));
					Date nextUpdate = df.parse(crl.getNextUpdate(format));
					trace("thisUpdate: "+crl.getThisUpdate(format));

					Date today = new Date();

					if(today.before(thisUpdate)){
						trace("CRL not yet valid today.");
						CRLvalidity=FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.notDone")+"\n"+FPMainFrame.dictionary.getString("CRLRetriever.Error.CRLNotYetValid");
					}
					else{
						if(today.after(nextUpdate)){
							trace("CRL expired today.");
							CRLvalidity=FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.notDone")+"\n"+FPMainFrame.dictionary.getString("CRLRetriever.Error.CRLExpired");
						}
						else{
							// certificato non revocato crl è ancora valida

							trace("CRL validity period is OK.");
							trace("Checking isRevokedAccordingToDigitPA ...");

							// controllo se necessario, lo stato anche secondo digitPA
							crl.isRevokedAccordingToDigitPA(Util.getBytes(cert.getEncoded()),null);
							parent.setCRLValidity(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PKCnotRevoked"));

						}

					}

				}
				// per la crl non è stata specificate alcuna data in thisUpdate e nextUpdate
				catch(ParseException e){
					trace("Unable to verify CRL validity period.");
					CRLvalidity=FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKUnknown")+" ParseException";
				} catch (CapiException ce){
					if (31009==ce.getErrorCode()){
						trace("certificate has expired and CRL has not the extension ExpiredCertsOnCRL");
						CRLvalidity=FPMainFrame.dictionary.getString("ShowCertDialog.Status.CRL_WITHOUT_EXPIRED_CERTS");
					} else if (31012==ce.getErrorCode()){
						trace("certificate has expired before the date in extension ExpiredCertsOnCRL");
						CRLvalidity=FPMainFrame.dictionary.getString("ShowCertDialog.Status.CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD");
					} else {
						trace("Unable to verify CRL validity period.");
						throw ce;

					}
				}
			}// END ELSE NON REVOCATO


			// Reached only when the serial is not on the CRL, because the revoked branch always
			// throws.
			if(inDB){
				certItem.setRevoked(false);
			}

			execute(CRL_MESSAGES_UPDATE);

		} else {
			trace("CRL verify not requested");
			// When OCSP was requested and left a message, the not-requested line is appended to
			// it; otherwise the line replaces CRLvalidity.
			if(ocspVerify && CRLvalidity!=null)
				CRLvalidity+="\n"+FPMainFrame.dictionary.getString("ShowCertDialog.CRLValidity.notRequested");
			else

			CRLvalidity=FPMainFrame.dictionary.getString("ShowCertDialog.CRLValidity.notRequested");
		}
	} // end checkCrl



	/**
	 * Configures proxy use on an HTTP client from the settings. The address may carry a port after
	 * a colon: gw:3128 gives host gw and port 3128. Without a colon the port is 8080, and a
	 * non-numeric port throws CapiException 91008. The realm is always passed as null, and a
	 * failure of the automatic proxy lookup is only traced.
	 */
	public static void proxySettings(HTTP h) throws CapiException{

		//leggo i parametri
		String proxyhost = null;
		int proxyport = 8080;
		String proxyrealm = null;
		String proxyuser = null;
		String proxypwd = null;
		String proxydomain = null;
		String proxynonhosts =  null;


		// Autosetproxy setta proprietà di vm: proprietà autosetproxy,autosetproxyhost
		try {
			SettingsProxy.autoSetProxyHost();
		} catch (Exception e) {
			trace("Unable to retrieve last proxy configured");
		}

		boolean useproxy = FPMainFrame.cfg.getBinElement(
				FPConfigFile.PROXY_ENABLED, false);

		proxyhost = FPMainFrame.cfg.getElement(
				FPConfigFile.PROXY_ADDRESS, "");

		int sep = proxyhost.indexOf(":");//preso l'indirizzo del proxy
		if(sep != -1){
			try{//prendo la porta del proxy
				proxyport = Integer.parseInt(proxyhost.substring(sep+1));
				proxyhost = proxyhost.substring(0, sep);
			}catch(Exception e){
				trace("Invalid Proxy port: " + proxyhost.substring(sep+1));
				e.printStackTrace();
				throw new CapiException("Invalid Proxy port: " + proxyhost.substring(sep+1),
						91008);
			}
		}

		proxyuser = FPMainFrame.cfg.getElement(
				FPConfigFile.PROXY_USER);
		proxypwd = SettingsProxy.getClearPassword(
				FPConfigFile.PROXY_PWD, true); //ottengo la password relativa al proxy
		proxydomain = FPMainFrame.cfg.getElement(
				FPConfigFile.PROXY_USERDOMAIN, null);
		trace("proxy host:"+proxyhost +" port:"+proxyport +" user:"+proxyuser);
		proxynonhosts = FPMainFrame.cfg.getElement(
				FPConfigFile.PROXY_NONHOST, "");

		//se l'autentificazione al proxy è abilitata
		boolean authproxyOnlyBasic = FPMainFrame.cfg.getBinElement(
				FPConfigFile.PROXY_AUTH_ONLY_BASIC, false);
		if (authproxyOnlyBasic){

			trace("proxy authentication set to ONLY BASIC");
			h.setProxyAuthenticationOnlyBasic(authproxyOnlyBasic);
		}

		h.setProxyParams(useproxy,proxyhost,proxyport,proxyrealm,
					    proxyuser,proxypwd,proxydomain,proxynonhosts);

	}

	/**
	 * Sends one OCSP request and retries only after an HTTP 407. In that case the proxy credential
	 * dialog is shown; a user cancel throws 1005, otherwise fresh credentials are read from the
	 * configuration and the loop tries again. The timeout is read from prefs.ocsp.timeout on every
	 * attempt, and a missing or non-numeric value throws -15. OCSPException becomes CapiException
	 * 31008; other API errors are rethrown.
	 */
	protected OcspResponse manageSendOCSPRequest(HttpOCSPClient hc, String responderUrl, Certificate subjectCert, Certificate issuerCert ) throws CapiException, OCSPException, FPGeneralException{

		while (true){
			try {
				String timeoutS = null;
				int ocspTimeout = 0;

				if ((timeoutS = FPMainFrame.cfg.getElement("prefs.ocsp.timeout")) ==
										 null) {
					trace("Timeout value for OCSP operations not present");
					throw new FPGeneralException(FPMainFrame.dictionary.
									    getString("Error.TimeoutNotSpec"),
									    -15);
				} else {
					trace("Timeout value for OCSP operations: " + timeoutS);
					try {
						ocspTimeout = Integer.parseInt(timeoutS);
					} catch (NumberFormatException e) {
						trace("Timeout value for CA server operation isn't a number: " +
						      e.getMessage());
						throw new FPGeneralException(FPMainFrame.dictionary.
										    getString("Error.TimeoutFormatError"),
										    -15);
					}
				}

			    return hc.sendOCSPRequest( responderUrl, ocspTimeout,  subjectCert, issuerCert);
			} catch (CapiException e) {
				if(e.getErrorCode() == CapiException.HTTP_407){
					trace("[communicate] Exception: Invalid proxy credentials");
					execute(REQUEST_PROXY_CRED);
					if(canceled_by_user){
						throw new CapiException("Operazione interrotta", 1005);
					}
					trace("[communicate] setProxyCredentials .... ");
					String proxyuser = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER);
					String proxypwd = SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD, true);
					String proxydomain = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USERDOMAIN, null);
					hc.setProxyCredentials(proxyuser, proxypwd, proxydomain);
				}
				else{

					throw e;
				}

		    }catch(OCSPException ex){
		    	trace(ex.getMessage());
		    	throw  new CapiException( ""+"OCSP risponde con errore",  31008) ;
		    }

		}
	}

	/**
	 * In OCSP mode 0 it only sets the not-requested text. An issuer is required: without a chain,
	 * OCSP is abandoned and crlVerify is set so doWork checks the CRL instead. With a response, a
	 * revoked status throws the same codes as checkCrl, an unknown status throws -16, and a good
	 * status leads to a check of the response's validity period.
	 */
	private void checkOcsp(Certificate cert) throws FPGeneralException, CapiException{
		//recupero del modo di accesso all'OCSP: online
		int ocspMode =  FPMainFrame.cfg.getIntElement(
									  "prefs.ocsp.accessMode", 0);
		// se vale 0 non faccio nulla
		if(ocspMode != OCSP_NO_USE){
			trace("accessing OCSP... mode:"+ ocspMode);
			execute(OCSP_MESSAGES_UPDATE);
			OcspResponse fpOcspResponse= null;
			//RECUPERO ONLINE
			List<String> responderUrls = getOcspResponderUrl(cert);
			Certificate issuerCert = null;
			if(caCerts != null && caCerts.length > 0){
				   issuerCert =  caCerts[0].getCertificate();
				   // Responders are tried in order until one answers. A later failure overwrites
				   // the error from an earlier one, and a success clears both errors. With two
				   // URLs where the first times out and the second answers, no error remains.
				   for(String url: responderUrls) {
					 try{

						HttpOCSPClient.setDebug(true);
						HttpOCSPClient hoc = new HttpOCSPClient(FPMainFrame.cdb,null);
						proxySettings(hoc);
						fpOcspResponse = manageSendOCSPRequest(hoc,url, cert, issuerCert);
					 } catch(OCSPException e) {
						trace("[checkOcsp] OCSPException :" + e.getMessage());
						verifyError = e.getMessage();

					} catch (CapiException e) {
						trace("[checkOcsp] CapiException " + e.getErrorCode() + ": " + e.getMessage());
						onlineError = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
					} catch (Exception e) {
						trace("[checkOcsp] Exception :" + e.getMessage());
						onlineError = e.getMessage();
					}
					if(fpOcspResponse != null) {
						onlineError = null;
						verifyError = null;
						break;
					}
				   }

				CRLvalidity = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity");

				// An unreachable responder ends the check with the not-done text; doWork then
				// falls back to the CRL because onlineError is set.
				if (onlineError!=null){
					CRLvalidity=FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.notDone")+"\n"+onlineError;
					return;
				}
				if (verifyError!=null){
					CRLvalidity=FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity")+"\n"+verifyError;
					return;
				}

				// OCSP ONLINE
				switch(ocspMode){
				    	case OCSP_NO_USE:
						return;
				    	case OCSP_CERT_SERVER:
						crlMethod = FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPVerifyMethod.CertServer");
					break;
					case OCSP_SERVER:
						crlMethod = FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPVerifyMethod.Server");
					break;
					default: return;
				} // end switch(ocspMode)

				 // The responder identity and the response's thisUpdate fill the same fields a CRL
				 // check uses, so the panel shows them in its CRL area.
				 crlIss = fpOcspResponse.getResponderIDtoString();
				 try {
					 crlDate = fpOcspResponse.getThisUpdate().toString();
				 }
				 catch(Exception e) {
					trace("Exception during parsing! " + e.getMessage());
					crlDate = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLDateError");
				 }
				trace("Looking for user status in OCSP");
				int certStatus = fpOcspResponse.getCertStatus();
				// Revocation is handled as in checkCrl, except that the revocation time is read
				// directly from the response and signTime is parsed with the cert.date pattern, a
				// failure leaving signDate null.
				if (certStatus==OcspResponse.REVOKED){
					Date revDate = null;
					Date signDate = null;
					try {
						revDate = fpOcspResponse.getRevocationTime();
					}
					catch(Exception e) {
						trace("[checkOcsp] No valid revocation date specified");
						revDate = null;
					}
					try {
						String format = FPMainFrame.cfg.getElement("cert.date",
								"dd/MM/yyyy 'h.' HH.mm.ss");
						signDate = Util.parseDate(this.signTime,format);
					}
					catch(Exception e) {
						trace("[checkOcsp] No valid signTime specified");
						signDate = null;
					}
					reason_number = fpOcspResponse.getReasonCode();

					if(inDB){
						certItem.setRevoked(true);
					}

					String reason_description;
					switch(reason_number){
						case 0:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_unspecified");
						break;
						case 1:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_keyCompromise");
						break;
						case 2:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_caCompromise");
						break;
						case 3:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_affiliationChanged");
						break;
						case 4:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_superseded");
						break;
						case 5:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_cessationOfOperation");
						break;
						case 6:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_certificateHold");
						break;
						case 8:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_removeFromCRL");
						break;
						default:
							reason_description = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.reason_unknown");
						break;
				    	}

				    	String CRLRevDate = null;

				    	try{
				    		String format = FPMainFrame.cfg.getElement("cert.date",
								"dd/MM/yyyy 'h.' HH.mm.ss");
						SimpleDateFormat sdf = new SimpleDateFormat(format);
						CRLRevDate = sdf.format(revDate);
				    	} catch(Exception e){
						trace("Exception during parsing! " + e.getMessage());
						CRLRevDate = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLStatus.dateunknown");
				    	}
				    	 crlValidData=FPMainFrame.dictionary.getString("ShowCertDialog.CRLStatus.revocation_description")+" "+CRLRevDate+" "+reason_description;
				    	execute(CRL_MESSAGES_UPDATE);

					if(this.signTime != null){
						if(revDate != null){
							// il certificato era già revocato alla data di firma
							if(signDate.compareTo(revDate) >= 0){
								if(certErrorCode == CapiException.CDB_VERIFYSTATUS_VERIFIED){
									certErrorCode = -7;
								}
								throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked"),
												 -12);
							}
							// il certificato non era revocato alla data di firma (revDate > signdate), ma e' revocato ora
							else{
								if(certErrorCode == CapiException.CDB_VERIFYSTATUS_VERIFIED){
									certErrorCode = -10;
								}
								throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked"),
												 -10);
							}
						}
						else{
							if(certErrorCode == CapiException.CDB_VERIFYSTATUS_VERIFIED){
								certErrorCode = -7;
							}

							throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked"),
											 -12);
						}
					}
					else{
						if(certErrorCode == CapiException.CDB_VERIFYSTATUS_VERIFIED){
							certErrorCode = -7;
						}

						throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowCertDialog.Status.PCKRevoked"),
									    -7);
					}
				} // end revocato
				else if (certStatus == OcspResponse.GOOD){
					trace("PKC not revoked");
					// CERTIFICATO NON REVOCATO, VERIFICA DELLA VALIDITà DELLA RISPOSTA OCSP
					try{
							trace("[checkCrl] Verifying OCSP Response validity today...");
							Date thisUpdate = fpOcspResponse.getThisUpdate();
							Date nextUpdate = fpOcspResponse.getNextUpdate();
							Date today = new Date();
							// tolleranza di 10 minuti sulla data di emissione della risposta
							if(today.before(thisUpdate)&& (thisUpdate.getTime()-today.getTime() >  10*60*1000)){
								trace("CRL not yet valid today.");
								CRLvalidity=FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.notDone")+"\n"
								+ FPMainFrame.dictionary.getString("CRLRetriever.Error.CRLNotYetValid");
							}
							else if(today.after(nextUpdate)){
								trace("CRL expired today.");
								CRLvalidity = FPMainFrame.dictionary.getString("ShowDBCertWK.CRLValidity.notDone")+"\n"
								+ FPMainFrame.dictionary.getString("CRLRetriever.Error.CRLExpired");
							}else{
								// certificato non revocato, risposta OCSP ancora valida
								trace("OCSP validity period is OK.");

								// For a good response still within its period, an archive-cutoff
								// warning replaces CRLvalidity and is copied into onlineError,
								// which sends doWork on to the CRL check.
								int warn =  fpOcspResponse.warningArchiveCutoff(cert);
								if(warn == OcspResponse.OCSP_WITHOUT_ARCHIVE_CUTOFF){
									trace("Certificate expired, no archiveCutoff");
									CRLvalidity = FPMainFrame.dictionary.getString("ShowCertDialog."
									+ "Status.OCSP_WITHOUT_EXPIRED_CERTS");
									onlineError = CRLvalidity;
								}
								else if(warn == OcspResponse.OCSP_WITH_ARCHIVE_CUTOFF_CRT_TOO_OLD){
									 trace("Certificate has expired before the date in extension archiveCutoff");
									 CRLvalidity = FPMainFrame.dictionary.getString("ShowCertDialog."
									+ "Status.CRL_WITH_EXPIRED_CERTS_CRT_TOO_OLD");
									 onlineError = CRLvalidity;
								}
								else{
									parent.setCRLValidity(FPMainFrame.dictionary.
									getString("ShowCertDialog.Status.PKCnotRevoked"));
								}
							}
					 }
					catch(Exception e){
							 trace("Unable to verify OCSP validity period.");
							 parent.setCRLValidity(FPMainFrame.dictionary.
							 getString("ShowCertDialog.Status.PKCnotRevoked")+
							 " "+certStatus);
					}



					if(inDB){
						certItem.setRevoked(false);
					}

					execute(CRL_MESSAGES_UPDATE);

					return;
				}
				else {
					crlValidData=FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown");
					execute(CRL_MESSAGES_UPDATE);
					if(certErrorCode==CapiException.CDB_VERIFYSTATUS_VERIFIED) {
						certErrorCode = -16;
					}
					onlineError=crlValidData;
					throw new FPGeneralException(FPMainFrame.dictionary.getString("ShowDBCertWK.OCSPValidity.Status.unknown"),
						       -16);
				}

			}else{
				trace("[doWork] No issuer in list...Exiting");
				this.ocspVerify=false;
				this.crlVerify = true;
				return;
			}

		} else {
			trace("OCSP verify not requested");
			 CRLvalidity = FPMainFrame.dictionary.getString("ShowCertDialog.CRLValidity."
				 + "notRequested");
		}
	} // end checkOcsp


	/**
	 * Costruttore a partire dal solo dialogo dei certificati.
	 *
	 * @param parentDialog	panel
	 */

	public ShowDBCertWK(ShowDBCertDialog parentDialog){
		// A worker built this way has no certificate, file, node or item, so retrieveCertificate
		// goes through device login and credential choice.
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();
	}
	/**
	 * Costruttore per la verifica del certificato a partire da un oggetto x509.
	 *
	 * @param parentDialog	panel
	 * @param cert			certificato da verificare
	 */
	public ShowDBCertWK(ShowDBCertDialog parentDialog, Certificate cert) {
		// Checks the certificate at the current moment with type -1, which means no other-date
		// button and an empty origin label.
		this(parentDialog, cert,(String)null,-1,new Date());
	}

	/**
	 * Costruttore per la verifica del certificato con data di firma.
	 *
	 * @param parentDialog	panel
	 * @param cert			certificato da verificare
	 * @param signTime		data di firma caricata dal messaggio
	 * @param validationTimeType	origine della data di verifica
	 * @param validationTime data di verifica
	 */
	public ShowDBCertWK(
		ShowDBCertDialog parentDialog,
		Certificate cert,
		String signTime,
		int validationTimeType,
		Date validationTime) {

		// A validationTimeType above -1 enables the other-date button even when validationTime is
		// null. A null validationTime discards signTime, and only current validity is checked.
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();

		this.cert = cert;

		if(validationTimeType > -1) {
			canEnableOtherDate = true;
		}

		// The panel receives the certificate right away, before the worker runs.
		this.parent.jPanelGeneral.setCertificate(cert);

		if(validationTime == null){
			this.signTime = null;
			this.validationTimeOrigin = "";
		}
		else {
			this.signTime = signTime;
			this.validationTime = validationTime;

			switch(validationTimeType){
				case SIGNTIME_NOT_PRESENT:
					this.validationTimeOrigin = "";
				break;
				case SIGNTIME_TIMESTAMPED:
					this.validationTimeOrigin = FPMainFrame.dictionary.
											    getString("ShowDBCertWK.TimeStamped."
											              + "SigningTime");
				break;

				case SIGNTIME_DECLARED_BY_SIGNER:
					this.validationTimeOrigin = FPMainFrame.dictionary.
										    getString("ShowDBCertWK.Signer.SigningTime");
				break;

				case SIGNTIME_SETUP_BY_USER:
					this.validationTimeOrigin = FPMainFrame.dictionary.
										    getString("ShowDBCertWK.Manual.SigningTime");
				break;

				case SIGNTIME_SYSTEM:
					this.validationTimeOrigin = FPMainFrame.dictionary.
										    getString("ShowDBCertWK.System.SigningTime");
				break;

				default:
					this.validationTimeOrigin = "";
				break;
			}
		}
	}


	/**
	 * Costruttore per la verifica del certificato a partire da un file.
	 *
	 * @param parentDialog	panel
	 * @param certFileName	nome del certificato
	 */
	public ShowDBCertWK(ShowDBCertDialog parentDialog, String certFileName) {
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();
		// The name is trimmed before use as a file path; retrieveCertificate reads the file only
		// when no certificate is set.
		this.certFileName = certFileName.trim();
	}

	/**
	 * Costruttore per la verifica del certificato a partire da un TokenNode.
	 *
	 * @param parentDialog	panel
	 * @param tokenNode		token selezionato
	 */

	public ShowDBCertWK(ShowDBCertDialog parentDialog, TokenNode tokenNode) {
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();
		// retrieveCertificate reads the certificate from this node after checkDevice succeeds.
		tkNode = tokenNode;
	}

	/**
	 * Costruttore per la verifica del certificato a partire da un certDBItem.
	 *
	 * @param parentDialog	il dialogo a cui appartiene il thread
	 * @param certItem	il riferimento al certificato in esame
	 */
	public ShowDBCertWK(ShowDBCertDialog parentDialog, CertDBItem certItem){
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();
		// With a database item, the lookup in loadCertDBItem is skipped and the certificate is
		// rebuilt from the item.
		this.certItem = certItem;
	}

	/**
	 * Costruttore per la verifica del certificato a partire da un oggetto x509 e da una crl.
	 *
	 * @param parentDialog	panel
	 * @param cert			certificato da verificare
	 */
	public ShowDBCertWK(ShowDBCertDialog parentDialog, Certificate cert, CRL crl, int verifyMethod){
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();

		// A CRL supplied here sets crlOk, so checkCrl uses it instead of downloading one.
		this.cert = cert;
		this.crl = crl;
		this.crlOk = true;

	}

	public ShowDBCertWK(
		ShowDBCertDialog parentDialog,
		SignDialog addSignerDialog,
		SignVerifyList panelSignersList)
	{
		// Each signer or cipher constructor sets exactly one mode flag; the mode branches in every
		// method rely on that.
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();

		this.panelSignersList = panelSignersList;
		this.addSignerDialog = addSignerDialog;

		usingSignerPanel = true;
		usingCipherPanel = false;
		usingXMLSignerPanel=false;
		usingPDFSignerPanel=false;
		trace("usingSignerPanel "+ usingSignerPanel);
	}

	public ShowDBCertWK(
			ShowDBCertDialog parentDialog,
			SignXMLDialog addSignerDialog,
			SignXMLVerifyList panelSignersList)
	{
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();

		this.panelXMLSignersList = panelSignersList;
		this.addXMLSignerDialog = addSignerDialog;
		usingSignerPanel = false;
		usingXMLSignerPanel=true;
		usingCipherPanel = false;
		usingPDFSignerPanel=false;
			trace("usingXMLSignerPanel "+ usingXMLSignerPanel);
	}

	public ShowDBCertWK(
			ShowDBCertDialog parentDialog,
			SignPDFDialog addSignerDialog,
			SignPDFVerifyList panelSignersList)
	{
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();

		this.panelPDFSignersList = panelSignersList;
		this.addPDFSignerDialog = addSignerDialog;
		usingSignerPanel = false;
		usingPDFSignerPanel=true;
		usingCipherPanel = false;
		usingXMLSignerPanel=false;
		trace("usingPDFSignerPanel "+ usingPDFSignerPanel);
	}


	public ShowDBCertWK(
		ShowDBCertDialog parentDialog,
		CiphDialog addRecipientsDialog,
		CipherList panelRecipientsList,
		CertDBItem recipient)
	{
		// The recipient becomes certItem, so it is verified like a database item and then added to
		// the recipient list by stopWork.
		this.parentDialog = parentDialog;
		this.parent = parentDialog.getCertPanel();

		this.panelRecipientsList = panelRecipientsList;
		this.addRecipientsDialog = addRecipientsDialog;
		this.certItem = recipient;

		usingCipherPanel = true;
		usingSignerPanel = false;
		usingXMLSignerPanel=false;
		usingPDFSignerPanel=false;
		trace("usingCipherPanel "+ usingCipherPanel);
	}



	/**
	 * Static so that proxySettings can use it; every line gets the class prefix.
	 */
	private static void trace(String msg){
		SaveOutput.println("[ShowDBCertWK]" + msg);
	}

	/**
	 * Null and zero length both count as empty; these three overloads decide which extensions get
	 * a properties row.
	 */
	private boolean notEmpty(String msg){
		if(msg==null || msg.length()<=0) return false;
		return true;
	}

	private boolean notEmpty(String[] msg){
		if(msg==null || msg.length<=0) return false;
		return true;
	}

	private boolean notEmpty(byte[] msg){
		if(msg==null || msg.length<=0) return false;
		return true;
	}

	/**
	 * Every element, the last one included, is followed by a newline, so {a, b} gives a\nb\n.
	 */
	private String toLines(String[] lines){
		String temp="";

		for(int i=0;i<lines.length;i++)
			temp+=lines[i]+"\n";

		return temp;
	}

	/**
	 * Each attribute becomes label: value, with the label looked up under
	 * DBCertPanelDescrQualified.dirAttr followed by the key. A missing label falls back to the raw
	 * key. Hashtable key order is unspecified, so the line order may vary.
	 */
	private String toLinesSubDir(Hashtable lines){
		String temp="";

		if (lines==null) return temp;

		Enumeration en = lines.keys();
		while(en.hasMoreElements()){
			String key = (String)en.nextElement();
			String val = (String)lines.get(key);
			try{
				temp += FPMainFrame.dictionary.getString("DBCertPanelDescrQualified.dirAttr." + key) + ": " + val + "\n";
			}
			catch(MissingResourceException e){
				e.printStackTrace();
				temp += key + ": " + val + "\n";
			}
		}


		return temp;
	}

	/**
	 * Only the four known statement types produce text; retention period and limit value are
	 * formatted with their value, and any other statement is left out. The method is called only
	 * for qualified certificates, whose list is non-null.
	 */
	private String toLinesQCS(List<QcStatement> qcs){
		String temp="";

		for (QcStatement qCStat : qcs) {

			if (qCStat instanceof QcKnown) {
				if(((QcKnown)qCStat).getType() == QcStatements.QcEuCompliance) {
					temp += FPMainFrame.dictionary.getString("QcEuCompliance") + "\n";
				} else if(((QcKnown)qCStat).getType() == QcStatements.QcSSCD) {
					temp += FPMainFrame.dictionary.getString("QcSSCD") + "\n";
				} else if(((QcKnown)qCStat).getType() == QcStatements.QcEuRetentionPeriod) {
					String val = String.format(FPMainFrame.dictionary.getString("QcEuRetentionPeriod"), ((QcKnown)qCStat).getValue());
					temp += val + "\n";
				} else if(((QcKnown)qCStat).getType() == QcStatements.QcEuLimitValue) {
					String val = String.format(FPMainFrame.dictionary.getString("QcEuLimitValue"), ((QcKnown)qCStat).getValue());
					temp += val + "\n";
				}
			}
		}
		return temp;
	}
}

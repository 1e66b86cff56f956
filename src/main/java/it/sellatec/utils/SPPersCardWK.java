/*
 * Personalises one smart card certificate on a worker thread while a progress dialog reports each
 * step. doWork passes step codes to execute, and swingFunctions switches on execType to show the
 * dialog, move the step icons, ask the overwrite question or finish through stopWork. With EJBCA
 * online selected and an EjbcaCertificate given, a PKCS#12 is fetched by certificate id and
 * imported. Otherwise a key pair is generated on the card, the card serial goes to the CA service,
 * a PKCS#10 is built from CA-supplied subject fields and sent, and the returned certificate is
 * installed. Each step's failure sets the shared abort, stopStatus and errorMsg fields, which
 * doWork checks before going on.
 */
package it.sellatec.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.fp.ApiMessages;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.FPWorker;
import it.sellatec.ellips.fp.KeyManager;
import it.sellatec.ellips.fp.SaveOutput;
import it.sellatec.ellips.fp.Utils;

import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
*
* 
* SPPersCardWK to perform the Personalisation of a SmartCard. I/O activity for Smart card is done by
* CPS primitives. Uses a worker thread
* 
*/

@SuppressWarnings("deprecation")
public class SPPersCardWK extends FPWorker {

	// COSTANTI PER L'ESECUZIONE ASINCRONA
	private static final int PREPARE_EXEC = 1;
	/**
	 * The progress step codes 2 to 6 are consecutive and in run order. swingFunctions relies on
	 * execType-1 being the previous step, and stopWork's fall-through relies on this order to mark
	 * every step from the current one onward.
	 */
	protected static final int GENKEY_STATUS = 2;
	protected static final int GEN_CERT_REQ = 3;  
	protected static final int SEND_CERT_REQ = 4;
	protected static final int GET_CERT = 5;
	protected static final int INST_CERT = 6;
	
	/**
	 * These two codes drive UI actions only and never change curIcon.
	 */
	private static final int OVERWRITE_CREDOPT = 9;
	private static final int STOP_EXEC = 10;
	
	/**
	 * Key length in bits, passed to generateRSAKeyPair.
	 */
	protected static final int KEYS_LEN = 2048;

	// COSTANTI PER LA GESTIONE POST APPLET
	
	// 0 -> OK (cr inst)
	// 3 -> cr da revocare (codice rev. stampato)
	// 4 -> err di I/O su carta o revoca cr inviata
	// 5 -> cr esistente su carta
	// 8 -> code obtainment sospeso (err da Capi)
	// 9 -> chiave esistente su carta e blocco richiesta
	// singolo personaliz. (errore chiave su card)
	// 10 -> chiave esistente su carta e blocco generale 
	//		dell'esecuzione applet (errore chiave su card)
	// 11 -> cr esistente su carta e in corso di rinnovo
	// 13 -> cert non rinnovabile (status != pubblicato)
	// 14 -> cr esistente su carta e in corso di richiesta
	// 16 -> cr in corso di rinnovo e non pubblicato
	// 97 -> errore generico di applicazione
	// 98 -> errore di model o gen. non prev.
	// 99 -> revoca code gia' notificato (no cr's count)
	
	// INDICE DELL'ICONA CORRENTE
	private int curIcon = 0;

	/**
	 * Failure state shared by every step. Any performedApplet handler sets abort to true, which
	 * makes doWork stop. stopWork then reads stopStatus and errorMsg to report the outcome.
	 */
	private String errorMsg = null;
	private boolean abort = false;
	private int stopStatus = 0;
	
	/**
	 * Card object type of the alias, as read by setAliasType, with 16 used when it can't be read.
	 * Request, send, retrieve and install steps accept only 8, which genKeyStatus sets after
	 * generating keys. retrieveP12 accepts only 1, 2 or 16. A value of 4 leads verifyOperStatus to
	 * rename the old object or ask to overwrite.
	 */
	private byte aliasType = 16;
	
	/**
	 * Written by the OVERWRITE_CREDOPT dialog in swingFunctions and read by verifyOperStatus right
	 * after execute(OVERWRITE_CREDOPT).
	 */
	private int yesOption = 0;
	
	/**
	 * Index 0 holds the certificate and index 1 the revocation code, as filled by
	 * retrieveCertificate. stopWork needs both entries.
	 */
	private String[] certToInstall = null;
	
	private SPPersCardDialog persDialog = null;
	private KeyManager kMan;
	/**
	 * Map of ra_* fields for the non-EJBCA CA service. It is set only when caService is not an
	 * EjbcaServer.
	 */
	private HashMap userCert;
	
	private String alias;
	private int certificateIdx;
	
	CAService caService = null;
	
	
    
    /**
     * Set only when caService is an EjbcaServer. Together with the EJBCA online button, it selects
     * the PKCS#12 path in doWork.
     */
    private EjbcaCertificate ejbcaCertificate = null;
	
	@Override
	protected void doWork() {
				
		// PREPARE_EXEC makes the progress dialog visible.
		execute(PREPARE_EXEC);
		
		// generazione del request ed esecuzione della personalizzazione
		execute(GENKEY_STATUS);
		
		// verifyOperStatus reads the card object type and may set abort and stopStatus. A true
		// result means nothing more runs except the final STOP_EXEC.
		if (verifyOperStatus())
		{
            // in questo caso si deve saltare tutta l'esecuzione
            // dell'applet
			execute(STOP_EXEC);
            return;
		}
        else
        {
            // Operazione permessa.
            if(kMan.rbEjbcaOnline.isSelected() && ejbcaCertificate != null)
        	{
            	// Lookup value sent under the "certificateid" key of the GET_P12 call.
            	String certId = ejbcaCertificate.getCertificateid();
            	
            	execute(GET_CERT);
            	
            	//ritorna pkcs12 base64 e passphrase
            	String[] p12 = null;
            	// Every step uses the same pattern. Each exception type goes to its own handler,
            	// which sets abort, stopStatus and errorMsg, and the abort check that follows
            	// skips all later steps.
            	try{	
    				p12 = retrieveP12("certificateid",certId);
    			} catch(CapiException e){
    				performedAppletCapi(e);
    			} catch(SPXmlMessages e){
    				performedAppletCA(e);
    			} catch(Exception e){
    				performedAppletExc(e);
    			}
            	
            	if(abort)
            	{
                    execute(STOP_EXEC);
                    return;
                }
            	
            	// installP12 rejects a missing result, or one without exactly two entries, with
            	// CapiException code 1002.
            	execute(INST_CERT);
            	
            	try	{
            		installP12(p12);
            	}catch(CapiException e){
            		performedAppletCapi(e);
            	} catch(Exception e){
                        performedAppletExc(e);
            	}
        		
            	if(abort)
            	{
                    execute(STOP_EXEC);
                    return;
                }
            	
            	// The same call swingFunctions makes on the previous step when a new one begins.
            	// It is applied here to the last step, since no later step follows.
            	persDialog.setIcon(INST_CERT, false, true);
            	
            	// With abort still false, stopWork takes its success branch, and because
            	// ejbcaCertificate is set it refreshes the key manager.
            	execute(STOP_EXEC);
            	return;
            	
        	}
        	
        	else
        	{
            	try
                {
  					// For new and renewal requests this generates the key pair and reports the
  					// card serial, then moves aliasType to 8 so the request, send, retrieve and
  					// install steps accept it.
  					genKeyStatus();
  				}catch(CapiException e){
  					performedAppletCapi(e);
  				}catch(SPXmlMessages e){
  					performedAppletCA(e);
  				}catch(Exception e){
  					performedAppletExc(e);
  				}
  				
  				if(abort)
  				{
                    execute(STOP_EXEC);
                    return;
                }
  				
  				// richiesta e invio del certificate request
  				
  				execute(GEN_CERT_REQ);
  				
  				String certReq = null;
  				
  				try	{
  					// Returns null for install requests, which need no PKCS#10.
  					certReq = genCertReq();
  				} catch(CapiException e){
  					performedAppletCapi(e);
  				} catch(SPXmlMessages e){
  					performedAppletCA(e);
  				} catch(Exception e){
                    		performedAppletExc(e);
                }
            		
            	if(abort)
            	{
                    execute(STOP_EXEC);
                    return;
                }
            	
            	execute(SEND_CERT_REQ);
            	
            	
            	
            	// Stays null for install requests. retrieveCertificate then looks the certificate
            	// up by the stored serial number instead of a reference.
            	String certificateReference = null;
                    
            	try{
            		certificateReference = sendCertReq(certReq);
            	} catch(CapiException e){
    				performedAppletCapi(e);
            	} catch(SPXmlMessages e){
            		performedAppletCA(e);
            	} catch(Exception e){
            		performedAppletExc(e);
            	}
        		
            	if(abort)
            	{
                    execute(STOP_EXEC);
                    return;
                }
            	
            	// ricezione del certificato
            	
            	execute(GET_CERT);
            	
            	try{	
    				// Gets back the pair of certificate and revocation code kept for stopWork.
    				certToInstall = retrieveCertificate(certificateReference);
    			} catch(CapiException e){
    				performedAppletCapi(e);
    			} catch(SPXmlMessages e){
    				performedAppletCA(e);
    			} catch(Exception e){
    				performedAppletExc(e);
    			}
            	
            	if(abort)
            	{
                    execute(STOP_EXEC);
                    return;
                }
            	
            	execute(INST_CERT);
            	
            	try
            	{
            		// Guards the array access. A null array passes a null certificate on.
            		installUserCertificate(certToInstall == null ? null : certToInstall[0]);
            	}catch(CapiException e){
            		performedAppletCapi(e);
            	} catch(Exception e){
        			performedAppletExc(e);
            	}
        		
            	if(abort)
            	{
                    execute(STOP_EXEC);
                    return;
                }
        		
        		persDialog.setIcon(INST_CERT, false, true);
        		
				// On this path a successful stop makes stopWork show the revocation code dialog.
				execute(STOP_EXEC);
        	}
        	
        }
	}

	/** Gestione delle funzioni dello swing che devono
	 * 		essere richiamate da questo WK. */
	@Override
	protected void swingFunctions()
	{
		switch( execType )
		{
			case PREPARE_EXEC:
			{
				persDialog.setVisible(true);
				break;
			}
			case GENKEY_STATUS:
			case GEN_CERT_REQ:
			case SEND_CERT_REQ:
			case GET_CERT:
			case INST_CERT:
			{
				// curIcon keeps the latest step shown, so stopWork knows where a failure happened.
				curIcon = execType;
				// Example: when SEND_CERT_REQ (4) starts, icon 3 is marked finished and icon 4 is
				// marked as running. The first step, GENKEY_STATUS, has no previous icon.
				if (curIcon > GENKEY_STATUS)
					persDialog.setIcon(execType-1, false, true);
				persDialog.setIcon(execType, true, false);
				break;
			}

			case OVERWRITE_CREDOPT :
				// The answer is kept in yesOption for verifyOperStatus.
				yesOption = Utils.showConfirmDialog(persDialog,
						FPMainFrame.dictionary.getString(
								"PersCardDialog.Overwrite.message"),
						FPMainFrame.dictionary.getString(
								"PersCardDialog.Overwrite.title"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				break;
			
			case STOP_EXEC :
				stopWork();				
				break;
				
			default :
				break;
		}
	}
	
	/** Effettua la parte finale di questo work. */
	private void stopWork( )
	{
		// Only a non-null errorMsg is traced. Statuses such as 5, 11 or 14 leave errorMsg null.
		if (errorMsg != null)
			trace("Error: " + errorMsg);
		
		if (abort)
		{
			// le icone dal passo corrente in poi vengono marcate come fallite
			switch(curIcon)
			{
				case GENKEY_STATUS:
					persDialog.setIcon(GENKEY_STATUS, false, false);
				case GEN_CERT_REQ:
					persDialog.setIcon(GEN_CERT_REQ, false, false);
				case SEND_CERT_REQ:
					persDialog.setIcon(SEND_CERT_REQ, false, false);
				case GET_CERT:
					persDialog.setIcon(GET_CERT, false, false);
				case INST_CERT:
					persDialog.setIcon(INST_CERT, false, false);				
			}
			
			// Every status reaches the default and hides the dialog. The listed cases only
			// document known values.
			switch (stopStatus)
			{
				case 0: // OK
				case 5: // Cr esistente su carta
				case 9: // Chiave esistente su carta + blocco richiesta singola pers
				case 14: // Cr esist. su carta + richiesta in corso 
				default: // Altri errori dell'applet
					persDialog.setVisible(false);
			}
			
			// The key manager gets the status, message and alias. Then the parent dialog moves on
			// to the next certificate index.
			kMan.performedApplet(stopStatus, errorMsg, alias);
			persDialog.parentDialog.persSingleCertificate(certificateIdx + 1);
			
			return;
			
		} else {
		
            // This is the success branch of the CA-service path.
            if(ejbcaCertificate == null)
            {
            	// A missing certificate array, or one with fewer than two entries, is reported as
            	// status 3 with message "RevocationCode".
            	if (certToInstall == null || certToInstall.length < 2)
            	{
            		stopStatus = 3;
            		errorMsg = "RevocationCode";
           			
            		trace("Errore:" + errorMsg);
            		
            		persDialog.setVisible(false);
            			
            		kMan.performedApplet(stopStatus, errorMsg, alias);
            		
            		persDialog.parentDialog.persSingleCertificate(certificateIdx + 1);
            		
            		return;
            	}

            	trace("saveCodeDialog Called...");
                SPSaveCodeDialog saveCodeDialog;
                try {
                	// The revocation code at index 1 is passed to the save dialog for this alias.
                	saveCodeDialog = new SPSaveCodeDialog(kMan, persDialog, certToInstall[1], alias);
                	saveCodeDialog.setVisible(true);
                	persDialog.setVisible(false);
                	persDialog.parentDialog.persSingleCertificate(certificateIdx + 1);
                }catch (Exception e) {
                	e.printStackTrace();
                }
            }
            else
            {
            	// Success on the EJBCA path has no revocation code to show, so the key manager
            	// list is only refreshed.
            	persDialog.setVisible(false);
            	kMan.refresh();
            	persDialog.parentDialog.persSingleCertificate(certificateIdx + 1);
            }
		}
	}
	
	private String genCertReq() throws CapiException, SPXmlMessages, Exception
	{
		String retReq = null;
		
		// This switch only validates. New and renewal requests need aliasType 8, and any other
		// value throws a plain Exception, which doWork turns into status 98. Install returns null.
		// Any other request type was already stopped by verifyOperStatus.
		switch (persDialog.parentDialog.getReqType())
		{
			case SPConst.REQ_TYPE_NEWREQ :
			{
				switch (aliasType)
				{
					case 8 :
						break;
						
					default :
						throw new Exception("why? alias type is " + aliasType);
				}
				break;
			}

			case SPConst.REQ_TYPE_RENEW :
			{
				switch (aliasType)
				{
					case 8 :
						break;
						
					default :
						throw new Exception("why? alias type is " + aliasType);
				}
				break;
			}
			
			case SPConst.REQ_TYPE_INSTALL :
			{
				switch (aliasType)
				{
					case 8 :
						//Nessun request: questa funzione non dovrebbe mai chiamata.						
						return null;
						
					default :
						throw new Exception("why??? alias type is " + aliasType);
				}				
			}
		}
		
		trace("Getting DN fields...");
		
		try
		{		
			HashMap params = new HashMap();
			
			params.put("AuthToken", KeyManager.session);
			
			params.put("ra_certificate_id", (String)userCert.get("ra_certificate_id"));
			
			
			Vector v = new Vector();
			v.addElement(params);
			// GET_SUBJECT_DN answers with the ra_* subject fields for this certificate id.
			// parseError throws SPXmlMessages on an error answer, and the catch adds a localized
			// context before rethrowing.
			HashMap resp = (HashMap)caService.execute(
					caService.GET_SUBJECT_DN,
					v);
			
			try
			{
				caService.parseError(resp);
			}catch(SPXmlMessages e){
				e.setCtx(FPMainFrame.dictionary.getString(
				"ServicePortal.error.getSubjDN"));
				throw e;
			}
			
			trace("Generating cert request...");
					
			// The six names in the field list line up, in order, with the six non-null subject
			// values that follow: common name, organization, two units, country and description.
			retReq = FPMainFrame.cps.certificateRequest
			(	alias, 
  				"CN,O,OU1,OU2,C,D",
						
 				(String)resp.get("ra_subject_cn"),
				(String)resp.get("ra_org"),
				(String)resp.get("ra_org_unit1"),
				(String)resp.get("ra_org_unit2"),
							
				null,
						
				null,
				null,
						
				(String)resp.get("ra_org_country"),
				null, (String)resp.get("ra_description"));
				
			trace("Request PKCS#10: \n" + retReq);
		
		}catch(CapiException e){
			throw e;
		}catch(SPXmlMessages e){
			throw e;
		}catch(Exception e){
			throw e;
		}
		
		trace("Done.");
		
		return retReq;
	}
	
	
	private String sendCertReq(String certReq) throws SPXmlMessages, Exception
	{
		// New requests use REQUEST_CER and renewals use P10_RENEW_CER. Install, and any other
		// type, yield a null reference.
		switch (persDialog.parentDialog.getReqType())
		{
			case SPConst.REQ_TYPE_NEWREQ :
				switch (aliasType)
				{
					case 8 :
						return reqCert(alias, certReq, caService.REQUEST_CER);
							
					default :
						throw new Exception("why? alias type is " + aliasType);
				}
							
			case SPConst.REQ_TYPE_RENEW :
				switch (aliasType)
				{
					case 8 :
						return reqCert(alias, certReq, caService.P10_RENEW_CER);
							
					default :
						throw new Exception("why?? alias type is " + aliasType);
				}
							
			case SPConst.REQ_TYPE_INSTALL :
				switch (aliasType)
				{
					case 8 :
						return null;
							
					default :
						throw new Exception("why??? alias type is " + aliasType);
				}							
						
			default :
				return null;
		}
	}
	
	private String reqCert(String alias, String certReq, String method) throws SPXmlMessages, Exception 
	{
		String retCertRef = null;
		
		try
		{
			HashMap params = new HashMap();
			
			params.put("AuthToken", KeyManager.session);
			
			// The PKCS#10 is sent with the auth word and certificate id from userCert. The service
			// method name is chosen by sendCertReq.
			params.put("Pkcs10", certReq);
			
			params.put("ra_auth_word", (String)userCert.get("ra_auth_word"));
			
			params.put("ra_certificate_id", (String)userCert.get("ra_certificate_id"));
			
			
			Vector v = new Vector();
			v.addElement(params);
			HashMap resp = (HashMap)caService.execute(
					method,
					v);
									
			try
			{
				caService.parseError(resp);
			}catch(SPXmlMessages e){
				e.setCtx(FPMainFrame.dictionary.getString(
				"ServicePortal.error.reqCert"));
				throw e;
			}
								
			// The reference number the CA returns. retrieveCertificate passes it back to find the
			// issued certificate.
			retCertRef = (String)resp.get("ra_reference_number");
			
			trace("Reference n.:" + retCertRef);
									
		}catch(SPXmlMessages e){
			throw e;
		}catch(Exception e){
			throw e;
		}
		
		trace("Done.");
		
		return retCertRef;
	}
	
	private String[] retrieveCertificate(String refNumber) throws CapiException, SPXmlMessages, Exception{
		// Only checks that aliasType is 8 for known request types. The inner switch has no effect
		// on anything else.
		switch (persDialog.parentDialog.getReqType())
		{
			case SPConst.REQ_TYPE_NEWREQ :
			case SPConst.REQ_TYPE_RENEW :
			case SPConst.REQ_TYPE_INSTALL :
				switch (aliasType)
				{
					case 8 :
						break;
							
					default :
						throw new Exception("why? alias type is " + aliasType);
				}
		}
		trace("Retrieving certificate ...");
		
		String retCertificate = null;
		String retRevCode = null;
		String[] ret = new String[2];
			
		try
		{
			HashMap params = new HashMap();
				
			params.put("AuthToken", KeyManager.session);
				
			params.put("ra_auth_word", (String)userCert.get("ra_auth_word"));
			
			// Looks up by reference number when one exists, as for new and renewal requests.
			// Otherwise it uses the serial number stored in userCert.
			if (refNumber != null)
			{
				params.put("ra_reference_number", refNumber);
					
				trace("... by reference number: " + refNumber);
			}else{
				String sernum = (String)userCert.get("ra_serial_number");
					
				params.put("ra_serial_number", sernum);
					
				trace("... by serial number   : " + sernum);
			}
			
			Vector v = new Vector();
			v.addElement(params);
			HashMap resp = (HashMap)caService.execute(
					caService.RETRIEVE_CER,
					v);
			
			try
			{
				caService.parseError(resp);
			}catch(SPXmlMessages e){
				e.setCtx(FPMainFrame.dictionary.getString(
					"ServicePortal.error.retCert"));
				
				throw e;
			}
			
			retCertificate = (String)resp.get("cert");
				
			// Both entries come straight from the response map and are null if the CA omitted
			// those keys.
			ret[0] = retCertificate;
			
			trace("certificate :\n" + retCertificate);
				
			retRevCode = (String)resp.get("ra_revocation_code");
				
			ret[1] = retRevCode;

		}catch(CapiException e){
			throw e;
		}catch(SPXmlMessages e){
			throw e;
		}catch(Exception e){
			throw e;
		}
		
		trace("Done.");
		
		return ret;
	}
	
    // ritorna pkcs12 base64 - passphrase
	private String[] retrieveP12(String key, String val) throws CapiException, SPXmlMessages, Exception{
		// Unlike the other steps, this accepts types 1, 2 and 16, since genKeyStatus never runs on
		// the EJBCA path to move aliasType to 8.
		switch (persDialog.parentDialog.getReqType())
		{
			case SPConst.REQ_TYPE_NEWREQ :
			case SPConst.REQ_TYPE_RENEW :
			case SPConst.REQ_TYPE_INSTALL :
				switch (aliasType)
				{
					case 1 :
					case 2 :
					case 16 :
						break;
							
					default :
						throw new Exception("why? alias type is " + aliasType);
				}
		}
		trace("Retrieving p12 certificate ...");
	
		String pemP12 = null;
		String b64P12 = null;
		
		HashMap params = new HashMap();
		
		// The only parameter is the given key and value. No AuthToken is added on this path.
		params.put(key, val);
		
		Vector v = new Vector();
		v.addElement(params);
		EjbcaResponseToReqP12 o = (EjbcaResponseToReqP12)caService.execute(
				caService.GET_P12,
				v);
		
		trace("o.getMsg() " + o.getMsg());
		trace("o.getStatus() " + o.getStatus());
	
		// A non-zero status becomes an SPXmlMessages carrying the status and message, which doWork
		// passes to performedAppletCA.
		if(o.getStatus()!=0)
		{
	           SPXmlMessages ex = new SPXmlMessages(o.getStatus(), o.getMsg());

	           throw ex;
		}
		
		pemP12 = o.getPkcs12();
		
	    // The PKCS#12 is returned as text that installP12 later decodes with base64DecodeStr.
	    b64P12 = Util.fromPemString(pemP12, true);
	    
	    trace("Done.");
	    
		return new String[] {b64P12, o.getPassphrase()};
	}

	private void installUserCertificate(String certificate) throws CapiException, Exception
				
	{
		switch (persDialog.parentDialog.getReqType())
		{
			case SPConst.REQ_TYPE_NEWREQ :
			case SPConst.REQ_TYPE_RENEW :
			case SPConst.REQ_TYPE_INSTALL :
				switch (aliasType)
				{
					case 8 :
						break;
							
					default :
						throw new Exception("why? alias type is " + aliasType);
				}
		}
		
		trace("Installing certificate...");
		
		try
		{
			FPMainFrame.cps.installCertificate(alias, Util.getBytes(certificate), false);
	
		}catch(CapiException e){
			throw e;
		}
		
	}
    
    private void installP12(String[] p12) throws CapiException, Exception{
        trace("Installing p12 ...");
        
        try{
            // Rejects a missing result, or any length other than 2, before decoding.
            if(p12==null || p12.length!=2)
            {
                throw new CapiException("Wrong p12 response", 1002);
            }
            
            byte[] derP12 = Util.base64DecodeStr(p12[0]);
            
            // Imports the decoded PKCS#12 under the alias, unlocked with the passphrase at index
            // 1.
            FPMainFrame.cps.importPKCS12(
            		alias, 
            		derP12, 
            		p12[1], 
            		0, 
            		3, 
            		true);
            
        }catch(CapiException e){
            throw e;
        }
    
    }
    
	private void genKeyStatus() throws CapiException, SPXmlMessages, Exception
	{
		switch (persDialog.parentDialog.getReqType())
		{
			case SPConst.REQ_TYPE_NEWREQ :
			case SPConst.REQ_TYPE_RENEW :
				switch (aliasType)
				{
				    case 1 :
				    case 2 :
				    case 16 :
				    {
						trace("Generating key pair...");
				        
						// Key usage comes from the auth word through SPConst.getUsageFromAW.
						FPMainFrame.cps.generateRSAKeyPair (
				        		alias, 
				        		SPConst.getUsageFromAW((String)userCert.get("ra_auth_word")),
				        		KEYS_LEN, 
				        		1);

				        // Recupero serial number della smart card
				        trace("Getting serial number...");
				        
				        // The serial is read after key generation and sent to the CA service
				        // through sendSN.
				        String serial = FPMainFrame.cps.getSerialNumber();
				        
				        trace("Done: " + serial);
				        
						sendSN(serial);
				        	
					    // Marks the alias as holding a key, which later steps require.
					    aliasType = 8;
						break;
				   	}
				   
					case 8 :
						
						break;

					default :
						throw new Exception("why? alias type is " + aliasType);
				}
				break;

			// An install request brings no key generation, and the alias must already be type 8.
			case SPConst.REQ_TYPE_INSTALL :
				switch (aliasType)
				{
					case 8 :									
						break;

					default :
						throw new Exception("why??? alias type is " + aliasType);
				}
				break;
		}
		
	}
	
	private void sendSN(String sn) throws SPXmlMessages, Exception
	{
		try
		{
			HashMap params = new HashMap();
				
			params.put("AuthToken", KeyManager.session);
				
			params.put("ra_serial_number", sn);
			
			params.put("ra_auth_word", (String)userCert.get("ra_auth_word"));
			
			params.put("ra_certificate_id", (String)userCert.get("ra_certificate_id"));
			
			
			Vector v = new Vector();
			v.addElement(params);
			// SEND_CARD_SN links the card serial to this certificate id and auth word. An error
			// answer is rethrown with a localized context.
			HashMap resp = (HashMap)caService.execute(
					caService.SEND_CARD_SN,
					v);
			
			try
			{
				caService.parseError(resp);
			}catch(SPXmlMessages e){
				e.setCtx(FPMainFrame.dictionary.getString(
					"ServicePortal.error.sendSN"));

				throw e;
			}
		
		} catch(SPXmlMessages e){
			throw e;
		} catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Errors are only traced and never thrown, so a failed logout never changes the work's status.
	 */
	private void logoutUser()
	{
		try
		{
			trace("logout user ...");
			
			HashMap params = new HashMap();
				
			params.put("AuthToken", KeyManager.session);
			
			
			Vector v = new Vector();
			v.addElement(params);
			HashMap resp = (HashMap)caService.execute(
					caService.LOGOUT,
					v);
			
			try
			{
				caService.parseError(resp);
			}catch(SPXmlMessages e){
				trace("logout user error:" + e.getMessage());
				
				return;
			}
			
			trace("logout user done.");
		}catch(Exception e){
			
			trace("logout user error:" + e.getMessage());
			
		}
	}
	
	private boolean verifyOperStatus()
	{
		// The card object type must be read before the request-type checks below use it.
		setAliasType();
		
		trace("alias type is " + aliasType);
		
		switch (persDialog.parentDialog.getReqType())
		{
			case SPConst.REQ_TYPE_NEWREQ :
			{
				switch (aliasType)
				{
					// An existing object of type 4 on a new request is renamed with the "_old"
					// suffix when the EJBCA path applies or the auth word is an encryption one.
					// Otherwise the user is asked to overwrite, and declining stops with status 5.
					case 4 :
                        if ((kMan.rbEjbcaOnline.isSelected() && ejbcaCertificate != null)
                                || SPConst.isAWEncrypt((String)userCert.get("ra_auth_word")))
                        {
                            //***** Rinomino il vecchio alias con "_old"
                            renameAlias("_old");
			    
                            // renameAlias reports CAPI failures through performedAppletCapi, which
                            // sets abort.
                            if (abort)
                            {
				return true;
                            }
                        }else{
                            //*****	CR esistente: OVERWRITE OPTION
                            execute(OVERWRITE_CREDOPT);
                        
				if (yesOption != JOptionPane.YES_OPTION)
				{
                                    abort = true;
                                    errorMsg = null;
                                    stopStatus = 5;
				    
                                    return true;
				}
                        }

						// After a rename or an accepted overwrite, the type is treated as 16 so
						// the key step generates a fresh pair.
						aliasType = 16;
						break;                                

					default :
						break;
				}
				break;
			}
			
			case SPConst.REQ_TYPE_RENEW :
			{
				// controllo ammissibilita' rinnovo
				// solo se il certificato e' nello stato PUBLISHED
				if (!((String)userCert.get("ra_cert_status")).equalsIgnoreCase(
						"PUB"))
				{
                                                    
					abort = true;
					errorMsg = null;
					stopStatus = 16;
					return true;
				}
				
				switch (aliasType)
				{
					case 4 :
						// The old object is renamed with the "_expiring" suffix before new keys
						// are generated.
						renameAlias("_expiring");
						
						if (abort)
						{
							return true;
						}
						aliasType = 16;
						break;

					default :
						break;
				}
				break;						
			}
			
			case SPConst.REQ_TYPE_INSTALL :
			{				
				// Install needs status "PUB", or it stops with 13. Types 1, 2 and 16 stop with 11,
				// type 4 stops with 14, and only other types such as 8 go on.
				if (!((String)userCert.get("ra_cert_status")).equalsIgnoreCase(
						"PUB"))
				{
					// si e' richiesto il codice di revoca per
					// uno stato != dal PUBLISHED
					
					abort = true;
					errorMsg = null;
					stopStatus = 13;
					return true;
				}
				
				switch (aliasType)
				{
					case 1 :
					case 2 :
					case 16 :
						
						abort = true;
						errorMsg = null;
						stopStatus = 11;
						return true;

					case 4 :
						
						abort = true;
						errorMsg = null;
						stopStatus = 14;
						return true;

					default :
						break;
				}
				break;
			}
			
			default :
				// An unknown request type stops with status 98 and a fixed message.
				trace("reqType unknown");
				
				abort = true;

				errorMsg = "Unknown reqtype";

				stopStatus = 98;

				return true;
		}
		
		return false;
	}
	
	private void setAliasType()
	{
		// Type 16 is the fallback whenever getObjectType throws a CapiException.
		aliasType = 16;
		try
		{
			aliasType = FPMainFrame.cps.getObjectType(alias);
						
		} catch (CapiException e)
		{
			aliasType = 16;
		}
	}
	
	private void renameAlias (String suffix)
	{
		try
		{
			FPMainFrame.cps.renameObject(alias, alias+suffix, 1);
				
		} catch(CapiException e)
		{
			performedAppletCapi(e);
		}
	}
	
	/** Funzione invocata da SPPersCardWK in caso di errore 
	 * 		provocato dalla CapiException.
	 * 	@param e l'eccezione di tipo Capi per gestire l'errore.
	 * */
	protected void performedAppletCapi (CapiException e)
	{
		if( SaveOutput.isLogginActive() )
			e.printStackTrace();
		
		abort = true;
		
		// eccezioni provenienti dal CPS API
		errorMsg = ApiMessages.getMsg (e.getErrorCode(), e.getMessage());
		
		trace("Capi " + e.getErrorCode() + ": " + errorMsg);
		
		// Card PIN or PUK errors map to 4, token presence or login errors to 10, and alias errors
		// to 8. Any other code gives 97, with a message built from the post message for 97, the
		// code and the API text.
		switch(e.getErrorCode())
		{
			case CapiException.PIN_BLOCK:
			case CapiException.PIN_EXPIRED:
			case CapiException.PUK_BLOCK:
			case CapiException.PUK_EXPIRED:
				stopStatus = 4;
				break;

			case CapiException.TK_NOT_FOUND:
			case CapiException.TK_NOT_INITIALIZED:
			case CapiException.TK_NOT_INSERTED:
			case CapiException.TK_REMOVED:
			case CapiException.TK_NOT_LOGGED:
				stopStatus = 10;
				break;
				
			case CapiException.TK_ALIAS_NOT_EXIST:
			case CapiException.TK_ALIAS_NOT_KEY_CERT:
				stopStatus = 8;
				break;
				
			default:
				stopStatus = 97;
				
				errorMsg = SPPostMessages.errorString(stopStatus, true) + " " +
						Integer.toString(e.getErrorCode()) + ": " +
						ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
		}
	}
	
	/** Funzione invocata da SPPersCardWK in caso di errore 
	 * 		provocato da una Excpetion.
	 * 	@param e l'eccezione di tipo Exception per gestire l'errore.
	 * */
	protected void performedAppletExc (Exception e)
	{
		if( SaveOutput.isLogginActive() )
			e.printStackTrace();
			
		// Remote Exception
		// Eccezioni generiche della JVM
		// Eccezioni generiche (personalizzate)
		
		abort = true;
			
		errorMsg = e.getMessage();
		
		trace("Error:" + errorMsg);
		
		// Every non-CAPI, non-CA exception maps to status 98, with its message as errorMsg.
		stopStatus = 98;
	}

	/** Funzione invocata da SPPersCardWK in caso di errore 
	 * 		provocato dalla chiamata al server CA.
	 * 	@param e l'eccezione di tipo SPXmlMessage per gestire l'errore.
	 * */
	protected void performedAppletCA (SPXmlMessages e)
	{
		if( SaveOutput.isLogginActive() )
			e.printStackTrace();
		
		abort = true;
			
		errorMsg = e.getMsg();
		
		// The stop status is taken from the CA error's own post error code.
		stopStatus = e.getPostErrCode();
		
		trace("CA error: " + e.getPostErrCode() + ": " + errorMsg);
		
	}
	
	/** Unico costruttore della classe. 
	 * @param kMan il riferimento al KeyManager.
	 * @param persDialog il riferimento al SPPersCardDialog associato
	 * 			a questo work.
	 * @param user i dati dell'utente.
	 * */
	protected SPPersCardWK(int certificateIdx, KeyManager kMan, SPPersCardDialog persDialog, Object user, String alias, CAService caService)
	{
		super();
		
		this.persDialog = persDialog;
		
		this.kMan = kMan;
		
		this.alias = alias;
		
		this.certificateIdx = certificateIdx;
		
		this.caService = caService;
		
		// The user argument is cast according to the service kind. Only one of ejbcaCertificate
		// and userCert is set, and the other stays null.
		if(caService instanceof EjbcaServer)
		{
			ejbcaCertificate = (EjbcaCertificate)user;
		}
		else
		{
			userCert = (HashMap)user;
		}
	}

	private void trace(String msg)
	{
		// Each log line is prefixed with the class tag.
		SaveOutput.println("[SPPersCardWK]" + msg);
	}
}

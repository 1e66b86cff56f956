/*
 * Logs a user into a certificate service and builds the list of certificates the user may choose
 * from, filling the index-aligned userCerts, validCerts and aliasArray on parentDialog.parent.
 * doWork runs the network steps and signals each stage through execute with one of three codes,
 * which swingFunctions handles by execType: hide the login dialog, ask for proxy credentials, or
 * finish in stopWork. An EjbcaServer service gets basic-auth credentials and returns typed
 * certificate objects; any other service gets a SHA-1 hash of the password and returns maps. The
 * outcome travels to stopWork through the errorMsg, xmlerr, abort and stopStatus fields.
 */
package it.sellatec.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.provider.Crypto;
import it.sellatec.ellips.fp.ApiMessages;
import it.sellatec.ellips.fp.FPConfigFile;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.FPWorker;
import it.sellatec.ellips.fp.KeyManager;
import it.sellatec.ellips.fp.SaveOutput;
import it.sellatec.ellips.fp.SettingsProxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Hex;

/**
 * Implementa l'operazione di login con il servizio AP o EJBCA
 * 
 */
public class SPLoginWorker extends FPWorker {

	/* Definisce una operazione GUI */

	private static final int PREPARE_EXEC     = 1;
	private static final int STOP_EXEC        = 2;
        /**
         * Raised by manageExecute when the service answers with a proxy authentication failure, so
         * the user can enter proxy credentials before the call is retried.
         */
        private static final int REQUEST_PROXY_CRED     = 3;

	/**
	 * Text for the error dialog in stopWork. It stays null on success and on every abort path.
	 */
	private String errorMsg = null;
	/**
	 * Error reported by the service. stopWork handles it before errorMsg: codes 17 and 18 become
	 * the dialog text, and any other code goes straight to the parent.
	 */
	private SPXmlMessages xmlerr = null;
        /**
         * When true, stopWork shows no dialog and reports stopStatus to the parent.
         */
        private boolean abort = false;
        /**
         * Set to 9 when the only skipped certificates were pending, and to 12 when no usable
         * certificate remains. It is read only when abort is set.
         */
        private int stopStatus = 0;

        private SPLoginDialog parentDialog;
        private CAService caService = null;
        

	protected void doWork() {
		// Hides the login dialog before the network calls start. stopWork shows it again only when
		// it displays an error message.
		execute(PREPARE_EXEC);

                trace("Trying to login...");

                // Recupero i parametri dalla dialog
                String cf = parentDialog.jTextFieldCF.getText().toUpperCase();
                // cf is upper-cased once, so the same value goes into basic auth in one branch and
                // into ra_cf in the other.
                trace("cf: " + cf);
                // The password goes from the field's char array into a String because both
                // branches below need a String.
                String crp = new String(parentDialog.jPasswordFieldCRP.getPassword());

                // Carica nella mappa i parametri da inviare alla portale per
                // l'autenticazione del messaggio.
                HashMap params = new HashMap();

		// A CapiException or any other exception thrown inside this block is turned into errorMsg
		// by the catches below. It is then shown through the STOP_EXEC at the end of the method.
		try{
                    // The EJBCA branch authenticates with basic auth and reads typed responses.
                    // The other branch sends the hashed password in a map and reads map keys.
                    if (caService instanceof EjbcaServer) {
                        // Registra i valori delle credenziali basic auth
                        ((EjbcaServer)caService).setBasicAuthParams(cf, crp);

                        // The only parameter sent on this path; the credentials travel as basic
                        // auth instead.
                        params.put("status","AUT");

                        Vector args = new Vector();
                        args.addElement(params);
                        // manageExecute retries for as long as the proxy asks for credentials and
                        // the user supplies them.
                        EjbcaResponseToList response = (EjbcaResponseToList) manageExecute(caService.LOGIN, args);
                        trace("o.getMsg() "+response.getMsg());
                        trace("o.getStatus() "+response.getStatus());
                        // A nonzero status is an error. It is wrapped in SPXmlMessages so that
                        // stopWork reports it through xmlerr.
                        if (response.getStatus() != 0) {
                            // Error
                            SPXmlMessages ex = new SPXmlMessages(response.getStatus(), response.getMsg());
                            this.xmlerr = ex;
                            execute(STOP_EXEC);
                            return;
                        }
                        trace("o.getUserid() "+response.getUserid());
                        trace("o.getCertificates().length "+response.getCertificates().length);
                        EjbcaCertificate [] ejbcacerts = response.getCertificates();
                        // A fresh Vector on each login, so certificates from an earlier attempt
                        // never mix with these.
                        parentDialog.parent.userCerts = new Vector();
                        trace("User has "+ejbcacerts.length+" certificates");
                        // pending records whether any skipped certificate had status PEN or PFR;
                        // it later chooses stopStatus 9 over 12. others is only traced.
                        boolean pending = false;
                        boolean others = false;
                        for (int i=0;i < ejbcacerts.length; i++) {
                            EjbcaCertificate userCert = ejbcacerts[i];
                            String status = userCert.getCertstatus();
                            String certificateId = userCert.getCertificateid();
                            // Entries missing a status or an id are dropped and count as neither
                            // pending nor other.
                            if (status != null && certificateId != null) {
                                trace(i+" status:"+status+" certificateId:"+certificateId);
                                // Skip pending
                                if (status.equalsIgnoreCase("AUT") || status.equalsIgnoreCase("ISS") || status.equalsIgnoreCase("PUB")) {
                                    trace(i+" Adding certificate " + status);
                                    parentDialog.parent.userCerts.addElement(userCert);
                                }
                                else {
                                    // Keep track of pending certificates
                                    boolean pen = status.equalsIgnoreCase("PEN") || status.equalsIgnoreCase("PFR"); 
                                    // Example: statuses PEN and REV give pending=true and
                                    // others=true. Nothing is kept, so the login aborts with
                                    // stopStatus 9.
                                    pending |= pen;
                                    others |= !pen;
                                    trace(i+" Skipping certificate " + status + ":pending=" + pending + ":others=" + others);
                                }
                            }
                            else {
                                trace(i+" Skipping certificate, "+(status==null?"status ":"certificateId ")+"is null");
                            }
                        }

                        trace("User has "+ this.parentDialog.parent.userCerts.size() +" certificates, excluding pending");
                        // With nothing kept there is nothing to pick, so the worker aborts with no
                        // message.
                        if (this.parentDialog.parent.userCerts.size() == 0) {
                            // No certificates
                            this.errorMsg = null;
                            if (pending)
                                this.stopStatus = 9;
                            else
                                this.stopStatus = 12;
                            this.abort = true;
                            execute(STOP_EXEC);
                            return;
                        }

                        // validCerts runs parallel to userCerts, and every slot starts false.
                        this.parentDialog.parent.validCerts = new boolean[this.parentDialog.parent.userCerts.size()];
                        boolean foundValidCerts = false;
                        // Loop to check if there are certificate valid for the current type of Services Portal request
                        for (int i=0; i< this.parentDialog.parent.userCerts.size(); i++) {
                            EjbcaCertificate userCert = (EjbcaCertificate)this.parentDialog.parent.userCerts.elementAt(i);
                                String status = userCert.getCertstatus();
                                trace("ra_cert_status is "+status);
                                // Only REQ_TYPE_NEWREQ can mark an entry valid. For any other
                                // request type every slot stays false, and the check below aborts
                                // with status 12.
                                switch (this.parentDialog.parent.getReqType()) {
                                    case SPConst.REQ_TYPE_NEWREQ:
                                        // status is non-null here because the earlier filter only
                                        // kept entries with a status.
                                        if (!status.equalsIgnoreCase("AUT"))
                                            this.parentDialog.parent.validCerts[i] = false;
                                        else {
                                            this.parentDialog.parent.validCerts[i] = true;
                                            foundValidCerts = true;
                                        }
                                        break;
                                    default:
                                        break;

                                }
                        }

                        // No AUT certificate for a new request means the login aborts with
                        // stopStatus 12 and no message.
                        if (!foundValidCerts) {
                            this.abort = true;
                            this.errorMsg = null;
                            this.stopStatus = 12;
                            execute(STOP_EXEC);
                            return;
                        }

                        // Same length as userCerts. Slots for invalid certificates stay null.
                        this.parentDialog.parent.aliasArray = new String[this.parentDialog.parent.userCerts.size()];
                        for (int i=0; (i<this.parentDialog.parent.validCerts.length) && (i<this.parentDialog.parent.userCerts.size()); i++) {
                            if (this.parentDialog.parent.validCerts[i]) {
                                // Compose token alias
                                Date today = new Date();
                                // Formatta il mese (MM) e l'anno (YYYY)
                                SimpleDateFormat sdf = new SimpleDateFormat(" MM-yyyy");
                                // The suffix is a space, the two-digit month, a hyphen and the
                                // four-digit year, taken from the current date.
                                String thisMMYYYY = sdf.format(today);

                                // Every valid certificate in this branch gets the same text, so
                                // the suffixing loop below always renumbers them when there are
                                // two or more.
                                this.parentDialog.parent.aliasArray[i] = FPMainFrame.dictionary.getString("CryptoPropDialog.Keyusage.ciph")+thisMMYYYY;
                            }
                        }
                        // Check: alias names must be unique -> add a counter suffix if needed
                        for (int i=0; i<this.parentDialog.parent.aliasArray.length; i++) {
                            // n starts at 2, and each later equal alias takes the next number.
                            // Example: three "X" entries: j=1 gives "X #2" (n=3), j=2 gives "X #3"
                            // (n=4), then n>2 turns the first into "X #1". Null slots never match,
                            // because equals on null is false.
                            int n = 2;
                            for (int j=i+1; j<this.parentDialog.parent.aliasArray.length; j++) {
                                if (this.parentDialog.parent.aliasArray[j] != null && this.parentDialog.parent.aliasArray[j].equals(this.parentDialog.parent.aliasArray[i]))
                                    this.parentDialog.parent.aliasArray[j] = this.parentDialog.parent.aliasArray[j]+" #"+(n++);
                            }
                            if (n > 2)
                                this.parentDialog.parent.aliasArray[i] = this.parentDialog.parent.aliasArray[i]+" #"+(1);
                        }

                        // Now control if there is a valid certificate
                        int i;
                        // Stops at the first slot still marked valid, so i equals the length only
                        // when none is.
                        for (i=0; i<this.parentDialog.parent.validCerts.length; i++){
                            if (this.parentDialog.parent.validCerts[i]) {
                                // Found a valid certificate
                                break;
                            }
                        }
                        // No valid slot remains, so the worker aborts with status 12 the same way
                        // as the earlier check.
                        if (i == parentDialog.parent.validCerts.length) {
                            this.abort = true;
                            this.errorMsg = null;
                            this.stopStatus = 12;
                            execute(STOP_EXEC);
                            return;
                        }

                    }
                    else {
                        // Compute hash of password
                        Crypto crypto = new Crypto();
                        // getBytes with no argument uses the platform's default charset, so the
                        // digest depends on it for non-ASCII passwords.
                        byte [] hcrp = crypto.hash(crp.getBytes(),"SHA-1");

                        // Clear memory
                        crp = null;
                        // A 20-byte SHA-1 digest becomes 40 upper-case hex characters.
                        String hcrpStr = new String(Hex.encode(hcrp)).toUpperCase();

                        trace("HCRP computed");

                        // The server receives cf and the hex hash under these keys; the clear
                        // password is not put in the map.
                        params.put("ra_cf", cf);
                        params.put("ra_hcrp", hcrpStr);

			Vector args = new Vector();
			args.addElement(params);

                        HashMap resp = null;
			// A response that is not a HashMap throws ClassCastException, which the generic catch
			// turns into errorMsg.
			resp  = (HashMap)manageExecute(caService.LOGIN, args);
                        try {
                            // parseError throws SPXmlMessages for an error response. The localized
                            // prefix is set as its context before stopWork shows it.
                            caService.parseError(resp);
                        }
                        catch(SPXmlMessages e) {
                            e.setCtx(FPMainFrame.dictionary.getString("ServicePortal.error.prefix"));
                            this.xmlerr = e;
                            execute(STOP_EXEC);
                            return;
                        }
                     	trace("User logged in...");

                        // The token is stored in a static field of KeyManager, where other code
                        // shares it.
                        KeyManager.session = (String)resp.get("AuthToken");
			trace("session AuthToken received");
                        // If the array is missing, authWordArray.length throws below and the generic catch
                        // reports the failure.
                        Object [] authWordArray = (Object[])resp.get("ra_auth_word_array");

                        parentDialog.parent.userCerts = new Vector();
                        // Every element of the array is cast to a HashMap in the loop below.
                        trace("User has "+authWordArray.length+" certificates");
                        boolean pending = false;
                        boolean others = false;
                        for (int i=0;i < authWordArray.length; i++) {
                            HashMap userCert = (HashMap)authWordArray[i];
                            String authw = (String)userCert.get("ra_auth_word");
                            String status = (String)userCert.get("ra_cert_status");
                            String certificateId = (String)userCert.get("ra_certificate_id");
                            // Here an entry needs a status and an ra_auth_word. The status filter
                            // is the same as in the EJBCA branch.
                            if (status != null && authw != null) {
                                trace(i+" status:"+status+" authWord:"+authw);
                                // Skip pending
                                if (status.equalsIgnoreCase("AUT") || status.equalsIgnoreCase("ISS") || status.equalsIgnoreCase("PUB")) {
                                    trace(i+" Adding certificate " + status);
                                    parentDialog.parent.userCerts.addElement(userCert);
                                }
                                else {
                                    // Keep track of pending certificates
                                    boolean pen = status.equalsIgnoreCase("PEN") || status.equalsIgnoreCase("PFR");
                                    pending |= pen;
                                    others |= !pen;
                                    trace(i+" Skipping certificate " + status + ":pending=" + pending + ":others=" + others);
                                }
                            }
                            else {
                            // The message names status when both are null, because status is
                            // tested first.
                            trace(i+" Skipping certificate, "+(status==null?"status ":"authword ")+"is null");
                            }
                        }

                        trace("User has "+ this.parentDialog.parent.userCerts.size() +" certificates, excluding pending");
                        // Same no-certificate rule as the EJBCA branch: status 9 if any skipped
                        // entry was pending, else 12.
                        if (this.parentDialog.parent.userCerts.size() == 0) {
                            // No certificates
                            this.errorMsg = null;
                            if (pending)
                                this.stopStatus = 9;
                            else
                                this.stopStatus = 12;
                            this.abort = true;
                            execute(STOP_EXEC);
                            return;
                        }

                        this.parentDialog.parent.validCerts = new boolean[this.parentDialog.parent.userCerts.size()];
                        boolean foundValidCerts = false;
                        // Loop to check if there are certificate valid for the current type of Services Portal request
                        for (int i=0; i< this.parentDialog.parent.userCerts.size(); i++) {
                            HashMap userCert = (HashMap)this.parentDialog.parent.userCerts.elementAt(i);
                                String status = (String)userCert.get("ra_cert_status");
                                trace("ra_cert_status is"+status);
                                // As in the other branch, only new requests can mark a certificate
                                // valid.
                                switch (this.parentDialog.parent.getReqType()) {
                                    case SPConst.REQ_TYPE_NEWREQ:
                                        if (!status.equalsIgnoreCase("AUT"))
                                            this.parentDialog.parent.validCerts[i] = false;
                                        else {
                                            this.parentDialog.parent.validCerts[i] = true;
                                            foundValidCerts = true;
                                        }
                                        break;
                                    default:
                                        break;

                                }
                        }

                        if (!foundValidCerts) {
                            this.abort = true;
                            this.errorMsg = null;
                            this.stopStatus = 12;
                            execute(STOP_EXEC);
                            return;
                        }

                        this.parentDialog.parent.aliasArray = new String[this.parentDialog.parent.userCerts.size()];
                        // The alias in this branch comes from the certificate's auth word and can
                        // also revoke validity.
                        for (int i=0; (i<this.parentDialog.parent.validCerts.length) && (i<this.parentDialog.parent.userCerts.size()); i++) {
                            if (this.parentDialog.parent.validCerts[i]) {
                                // Compose token alias
                                HashMap userCert = (HashMap)parentDialog.parent.userCerts.elementAt(i);
                                String aw = (String)userCert.get("ra_auth_word");
                                // Control the token type
                                String tokenType = FPMainFrame.cfg.getElement("token.type","SoftToken");
                                if (!tokenType.equals("PKCS11Token") && SPConst.mustUseHWToken(aw)) {
                                    // This authWord requires an HW Token
                                    trace("Found a certificate valid for Token HW but Token is SW");
                                    this.parentDialog.parent.validCerts[i] = false;
                                }
                                else {
                                    // The auth word maps to a class and the class to an alias. A
                                    // null alias also invalidates the certificate.
                                    int certClass = SPConst.getClass(aw);
                                    String alias = getAliasFromClass(certClass);
                                    this.parentDialog.parent.aliasArray[i] = alias;
                                    if (alias == null) {
                                        trace("Cannot get alias from AuthWord");
                                        this.parentDialog.parent.validCerts[i] = false;
                                    }
                                }
                            }
                        }
                        // Check: alias names must be unique -> add a counter suffix if needed
                        for (int i=0; i<this.parentDialog.parent.aliasArray.length; i++) {
                            int n = 2;
                            for (int j=i+1; j<this.parentDialog.parent.aliasArray.length; j++) {
                                if (this.parentDialog.parent.aliasArray[j] != null && this.parentDialog.parent.aliasArray[j].equals(this.parentDialog.parent.aliasArray[i]))
                                    this.parentDialog.parent.aliasArray[j] = this.parentDialog.parent.aliasArray[j]+" #"+(n++);
                            }
                            if (n > 2)
                                this.parentDialog.parent.aliasArray[i] = this.parentDialog.parent.aliasArray[i]+" #"+(1);
                        }

                        // Now control if there is a valid certificate
                        int i;
                        // Needed in this branch because the alias step above can clear every valid
                        // flag that the request-type check set.
                        for (i=0; i<this.parentDialog.parent.validCerts.length; i++){
                            if (this.parentDialog.parent.validCerts[i]) {
                                // Found a valid certificate
                                break;
                            }
                        }
                        if (i == this.parentDialog.parent.validCerts.length) {
                            this.abort = true;
                            this.errorMsg = null;
                            this.stopStatus = 12;
                            execute(STOP_EXEC);
                            return;
                        }
                    }
		}
                catch(CapiException e) {
                    // Send error messages to Log file, if logging is active
                    if (SaveOutput.isLogginActive()) {
                    	// Stack traces are printed only when logging is active.
                    	e.printStackTrace();
                    }
                    // The text comes from ApiMessages for the error code, with the exception
                    // message passed in as well.
                    this.errorMsg = FPMainFrame.dictionary.getString("ServicePortal.error.prefix")
					+ ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
                }
                catch (Exception e) {
                	// Send error messages to Log file, if logging is active
                    if (SaveOutput.isLogginActive()) {
                    	e.printStackTrace();
                    }
                    // If getMessage returns null, the dialog shows the prefix followed by "null".
                    this.errorMsg = FPMainFrame.dictionary.getString("ServicePortal.error.prefix")
					+ e.getMessage();
                }
		// Reached on success and after either catch. Every early return above already sent
		// STOP_EXEC, so each run sends it exactly once.
		execute(STOP_EXEC);
	}

        /**
         * Loops with no retry limit for as long as the service keeps answering with a proxy
         * authentication failure and the user does not cancel. Any other exception is rethrown
         * unchanged.
         */
        protected Object manageExecute(String command, Vector params) throws CapiException, Exception {
            while (true) {
                try {
                    return this.caService.execute(command, params);
                }
                catch(CapiException e) {
                    // 91006: invalid proxy credentials
                    if (e.getErrorCode() == CapiException.HTTP_407) {
                        trace("[communicate] Exception: Invalid proxy credentials");
                        // After the proxy dialog step, canceled_by_user ends the loop with a
                        // CapiException of code 1005.
                        execute(REQUEST_PROXY_CRED);
                        // Check to see if we leave this method...
                        if (canceled_by_user) {
                            throw new CapiException("Operazione interrotta",1005);
                        }
                        trace("[communicate] setProxyCredentials .... ");
                        // Reads the proxy user and password back from configuration and sets them
                        // on the service before the next attempt.
                        this.caService.setProxyCredentials(FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER), SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD,true));
                    }
                    else {
                        throw e;
                    }
                }
            }

        }

        /**
         * Returns SPAlias's name for the class followed by " MM-yyyy" for the current month, or
         * null when the class has no name. Callers then mark the certificate invalid.
         */
        private String getAliasFromClass(int cl) {
            Date today = new Date();
            // Formatta il mese (MM) e l'anno (YYYY)
            SimpleDateFormat sdf = new SimpleDateFormat(" MM-yyyy");
            String thisMMYYYY = sdf.format(today);

            String alias = SPAlias.getMsg(cl);
            if (alias == null)
                return null;
            // Aggiunge il mese e l'anno al nickname
            alias = alias + thisMMYYYY;
            return alias;
        }

	/**
	 * Handles each code passed to execute.
	 */
	protected void swingFunctions() {
		switch (execType) {

		case PREPARE_EXEC:
                    // errorMsg is normally still null at this stage, and this only traces it.
                    if (errorMsg != null){
                        trace("Error during login: " + errorMsg);
                        // Errors are shown by stopWork()
                    }
                    parentDialog.setVisible(false);
		    break;

		case STOP_EXEC:
		    stopWork();
		    break;
                case REQUEST_PROXY_CRED:
                    // Opens the proxy-credential dialog with no owner window and hands it this
                    // worker.
                    ProxyCredDialog proxyCred = new ProxyCredDialog(null,this);
                    proxyCred.setVisible(true);
                    trace("[swingFunctions]Executing REQUEST_PROXY_CRED...");
			
                    break;

		}
	}

	/**
	 * Checked in order: an abort, then a service error, then an error message, and finally
	 * success.
	 */
	private void stopWork() {
                if (this.abort){
                    parentDialog.setVisible(false);
                    // Every abort path sets errorMsg to null, so the parent receives only the
                    // status code.
                    parentDialog.parent.performedApplet(this.stopStatus, errorMsg,null);
                    return;
                }
        	// check for a generic error
        	if (xmlerr != null) {
        		// For codes other than 17 and 18, the parent receives the code and text, and the
        		// login dialog stays hidden from PREPARE_EXEC.
        		int errc = xmlerr.getPostErrCode();
        		// Provide user with a detailed description of the error,
        		// or visualize the error code + description from XML,
        		// and return. Else we return the error code, and the
        		// caller method will retrieve the error description
        		switch (errc) {
        		case 17:
        		case 18:
                        	errorMsg = this.xmlerr.getMsg();
        			break;
        		default:
                                parentDialog.parent.performedApplet(errc, this.xmlerr.getMsg(),null);
        			return;
        		}
        	}

		// Error dialog, if required
		if (errorMsg != null) {
			// Shows the error and then reopens the login dialog so the user can try again.
			JOptionPane.showMessageDialog(
					parentDialog.parent,
					errorMsg,
					FPMainFrame.dictionary.getString("Applet.Error.title"),
					JOptionPane.ERROR_MESSAGE);
			// Reactivate the login panel
			parentDialog.setVisible(true);
		} else {
                        // Success: the login dialog closes and the parent shows the certificates
                        // using the same service.
                        parentDialog.setVisible(false);
			parentDialog.parent.showCertificates(caService);
		}
	}
	
	/**
	 * doWork dereferences both arguments, so neither may be null.
	 */
	protected SPLoginWorker(SPLoginDialog parentDialog, CAService caService) {
		this.parentDialog = parentDialog;
		this.caService = caService;
	}

	/**
	 * Every trace line carries this prefix in the shared output.
	 */
	private void trace(String msg) {
		SaveOutput.println("[SPLoginWorker]" + msg);
	}

}

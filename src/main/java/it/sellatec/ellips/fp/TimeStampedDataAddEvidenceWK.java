/*
 * Runs in the background to get a new timestamp token over the last token stored in an RFC 5544
 * timestamped-data envelope, then appends that token to the envelope file. doWork does the network
 * and file work and passes each step code through execute; swingFunctions reads it back as
 * execType and does the matching UI work. errorMsg is the shared result: any step that sets it
 * turns the final dialog into a warning, and leaving it null means success. The https client is
 * built inside doWork and reused by getDERCertificateCRL, so the CRL lookup has to run after it
 * exists. On success parentDialog.tst is replaced by an array one entry longer.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.http.Verifier;
import it.sellatec.ellips.capi.tsa.TimeStampAndCRL;
import it.sellatec.ellips.capi.tsa.TimeStampedData;
import it.sellatec.utils.ProxyCredDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.security.SecureRandom;
import java.util.TimeZone;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.cmp.PKIStatus;

public class TimeStampedDataAddEvidenceWK extends FPWorker{
	TsdDetailsDialog parentDialog;
	boolean abort_operation = false;       // per determinare se l'operazione e' stata abortita
	
	/**
	 * Null means success. It is set by failed config checks, by a timestamp status other than
	 * granted, or by a caught exception, and stopWork reads it to pick the warning or the success
	 * message.
	 */
	private String errorMsg = null;
	
	/**
	 * Step codes passed to execute and matched in swingFunctions, so each value must stay
	 * distinct.
	 */
	private final int PREPARE_EXEC             = 1;
    private final int GEN_REQ                  = 2; 
    private final int CONNECT                  = 3;
    private final int STOP_EXEC                = 4;
    private final int REQUEST_PROXY_CRED       = 5;
	
	// riutilizzare il client SSL
	private HttpsClient https = null;
	
	protected void doWork() {
		int error = 0;
		
		// PREPARE_EXEC
		execute(PREPARE_EXEC);
		
		// IO:
		InputStream timeStampedDataIn = null;
		// These are declared outside the try so that finally can close them. Each close sits in
		// its own catch because any of them may still be null, and the NullPointerException is
		// swallowed.
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		// Verifico se il file da firmare esiste:
		if (parentDialog.contentFile==null || !parentDialog.contentFile.exists()) {
			errorMsg = FPMainFrame.dictionary.getString("TimeStampedDataAddEvidence.content.not.found.error");
			execute(STOP_EXEC);
			return;
		}
		
		try {

			// GEN_REQ
			execute(GEN_REQ);

			// Recupero l'indirizzo del server dai settings:
			String hostName = FPMainFrame.cfg.getElement(FPConfigFile.DTS_ADDRESS, null);
			// A missing address and a blank one such as "  " are both rejected. The trimmed value
			// is later used as the whole POST URL.
			if (hostName==null||hostName.trim().length()==0) {
				errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.NoServerAddr.message");
				execute(STOP_EXEC);
				try { timeStampedDataIn.close(); } catch(Exception ce) {}
				try { fis.close(); } catch(Exception ce1) {}
				try { fos.close(); } catch(Exception ce1) {}
				return;
			}
			hostName = hostName.trim();

			// Recupero l'alg. di hash:
			String alg = FPMainFrame.cfg.getElement(FPConfigFile.DTS_HASH_FUNC, null);
			if (alg==null) {
				errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.NoAlg.message");
				execute(STOP_EXEC);
				try { timeStampedDataIn.close(); } catch(Exception ce) {}
				try { fis.close(); } catch(Exception ce1) {}
				try { fos.close(); } catch(Exception ce1) {}
				return;
			}

			// The warning result decides the hash. 0 throws CapiException 50041, which the catch
			// below maps through ApiMessages. 1 keeps SHA-1. Any other value switches the request
			// to SHA-256.
			if (alg.compareToIgnoreCase("SHA-1")==0) {
				int ret = SettingsSign.sha1Warning(parentDialog, FPConfigFile.DTS_HASH_FUNC, true);
				switch(ret) {
				case 0: // abort
					trace("0: abort");
					throw new CapiException("SHA1 Hash algorithm not allowed", 50041);
				case 1: //"OK"
					trace("1: SHA1");
					break;
				default: // 2 SHA256
					alg = "SHA-256";
					break;
				}
			}

			// Recupero la policy
			String policy = FPMainFrame.cfg.getElement(FPConfigFile.DTS_POLICY, null);
			// An empty policy string is treated the same as no policy, so no policy goes into the
			// request.
			if (policy != null && policy.length() == 0) policy = null;

			String user   = FPMainFrame.cfg.getElement(FPConfigFile.DTS_USER,   null);
			
			String encPwd = FPMainFrame.cfg.getElement(FPConfigFile.DTS_PWD, "");
			// The password is stored base64-encoded, and an empty setting becomes null before it
			// is decoded.
			if (encPwd.length() == 0) encPwd = null;
			String passwd = Util.newString(Util.base64Decode(Util.getBytes(encPwd)));

			// Controllo se nella richiesta va messo il Nonce
			boolean certReq = true;
			BigInteger nonce = null;
			if (FPMainFrame.cfg.getBinElement(FPConfigFile.DTS_NONCE, true)) {
				trace("Making TSReq using NONCE...");
				// A random value of 64 bits gives a non-negative nonce in the range 0 to 2^64-1.
				nonce = new BigInteger (64, new SecureRandom());
			} else {
				trace("Making TSReq without NONCE...");
			}

			// Creo il client per chiamare il server (DTS)
			Client cli = new Client();

			// The last element of tst is the token that gets stamped again. An empty tst makes the
			// index -1, and the exception lands in the generic catch with the NotSaved message.
			byte[] lastItem = parentDialog.tst[parentDialog.tst.length-1].getEncoded();
			if (lastItem == null) {
				trace("isMetaDataProt but cannot get metaData.");
				errorMsg = "Cannot get lastItem in TimeStampTokenEvidence";
				execute(STOP_EXEC);
				try { timeStampedDataIn.close(); } catch(Exception ce) {}
				try { fis.close(); } catch(Exception ce1) {}
				try { fos.close(); } catch(Exception ce1) {}
				return;

			} else {

				//Per avere il CRLDP:
				TimeStampToken tkPrev = new TimeStampToken(parentDialog.tst[parentDialog.tst.length-1].getTimeStampToken());
				// The TSA certificate of the previous token is needed only to find its CRL
				// distribution point.
				byte[] cert = tkPrev.getTSACert();
				
				//Siccome devo creare l'https lo faccio qui:
				execute(CONNECT);

				//In questo http client uso tutto i valori dei settings:
				https = new HttpsClient(FPMainFrame.cdb, FPMainFrame.cfg.getIntElement(FPConfigFile.CDB_SERVER_PORT, 443), new HttpsTrustManagerAdapter(this.parentDialog));
				https.setBasicAuthParams(user,passwd);
				HttpsClient.setDebug(true);
				trace("Applaying proxy settings...");
				ShowDBCertWK.proxySettings(https);
				
				// Non ci dovrebbe essere la CRL ma provo....
				byte[] derCRL = null;
				// The CRL is optional. If it is found, it is attached to the last evidence entry
				// and lastItem is encoded again, so the new timestamp's hash also covers that CRL.
				// If it is not found, the request goes ahead without it.
				if (cert != null) {
					derCRL = getDERCertificateCRL(cert);
					if (derCRL != null) {
						trace("TSA CRL successfully downloaded!");
						//esiste la cms di lastItem
						parentDialog.tst[parentDialog.tst.length-1].setCRL(derCRL);
						trace("TSA CRL configured in Evidence record");
						//serve mettere lastItem nella CMS
						lastItem = parentDialog.tst[parentDialog.tst.length-1].getEncoded();
					}
				}
				
				timeStampedDataIn = new ByteArrayInputStream(lastItem);
			}
			
			// Dati pronti, invio la richiesta al server
			String request = null;
			
			// Cmd con tutti i parametri tranne i valori di HTTPs
			request = cli.getRequest(policy, alg, timeStampedDataIn, nonce, certReq);

			trace("Time Stamp Request done.");

			// getRequest returns the request as base64, and it is decoded here so that the raw DER
			// bytes are posted.
			ByteArrayInputStream bin = new ByteArrayInputStream(Util.base64Decode(request.getBytes()));
			trace("Getting timestamp...");
			byte[] res = managePost(https, hostName, "application/timestamp-query", bin, null);
			
			// Controllo la risposta del TS:
			trace("Parsing timestamp returned from TSA...");
			TimeStampToken tk = new TimeStampToken(res);
			trace("Verifying timestamp status code...");
			// Any status but 0 and 1 (granted) sets errorMsg, which makes stopWork show the warning
			// instead of the success message; nothing is then added to the envelope.
			switch (tk.getStatus()) {
			// Both granted statuses fall through to the same break and leave errorMsg null.
			case PKIStatus.GRANTED: // Everything is OK
			case PKIStatus.GRANTED_WITH_MODS:
				break;
			case PKIStatus.REJECTION: // Timestamp Reply Denied
				errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.StatusCodeError.label") + " 2 (rejection)";
				break;
			case PKIStatus.WAITING: // Waiting to be issued
				errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.StatusCodeError.label") + " 3 (waiting)";
				break;
			case PKIStatus.REVOCATION_WARNING:
				errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.StatusCodeError.label") + " 4 (revocationWarning)";
				break;
			case PKIStatus.REVOCATION_NOTIFICATION:
				errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.StatusCodeError.label") + " 5 (revocationNotification)";
				break;
			default: // Anything else
				errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.StatusCodeError.label") + tk.getStatus();
				break;
			}

			trace("Status code: " + tk.getStatus());
			// A rejected status returns before anything is added to the list or the file. The
			// finally block still closes the streams.
			if (errorMsg != null) {
				execute(STOP_EXEC);
				return;
			}
			String date = null;

			// Mostra l'elemento appena generato nella TableList !!!
			TimeZone tz = TimeZone.getTimeZone("GMT");
			// The token time is read as a 14-digit GMT string in yyyyMMddHHmmss form and shown in
			// the configured display format. If parsing fails, the raw string is shown instead.
			SimpleDateFormat df = new SimpleDateFormat(FPMainFrame.cfg.getElement(FPConfigFile.DTS_DATEFORMAT,FPConfigFile.DTS_DEF_DATEFORMAT));
			SimpleDateFormat tstDF = new SimpleDateFormat("yyyyMMddHHmmss");
			tstDF.setTimeZone(tz);
			String time = tk.getTimeStamp();
			try {
				trace("Parsed Time: " + df.format(tstDF.parse(time.trim())));
				date = df.format(tstDF.parse(time.trim()));
			}
			catch(ParseException pe) {
				date = time;
			}
			// Riempio la Tabella della GUI con il valore della data appena generata
			parentDialog.addTSToList(parentDialog.tst.length+1, date);

			//generare il TSTEvidence + scrivere sul file originale = append in coda nell'array
			{
				// The array is grown by one, the old entries are copied over, and a new entry
				// holding the fresh token bytes goes last. This entry has no CRL of its own yet.
				TimeStampAndCRL[] newTST = new TimeStampAndCRL[parentDialog.tst.length + 1];
				System.arraycopy(parentDialog.tst, 0, newTST, 0, parentDialog.tst.length);
				newTST[parentDialog.tst.length] = new TimeStampAndCRL();
				newTST[parentDialog.tst.length].setTimeStampToken(tk.toByteArray(false, true));
				parentDialog.tst = newTST;

				//salvo su file:
				fis = new FileInputStream(parentDialog.envPath);
				// The envelope must be fully read into tsd before the FileOutputStream below opens
				// the same path, because opening it for writing truncates the file.
				TimeStampedData tsd = new TimeStampedData(fis);
				tsd.setTstEvidence(newTST);

				fos = new FileOutputStream(parentDialog.envPath);
				tsd.writeTo(fos);
				trace("Updated RFC 5544 envelope in file: "+parentDialog.envPath);
			}
		}
		catch(CapiException ce) {
			// CAPI error codes are turned into user-facing text by ApiMessages. Other exceptions
			// get a fixed message from the dictionary.
			trace("CAPI Exception " + ce.getErrorCode() + " during timestamp request: " + ce.getMessage());
			errorMsg = ApiMessages.getMsg(ce.getErrorCode(), ce.getMessage());
		}
		catch(FileNotFoundException fe) {
			trace("Exception constructing TsReq: " + fe.getMessage());
			errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.FileDialog.FileNotFound");
		}
		catch(Exception e) {
			trace("Exception constructing TsReq: " + e.getMessage());
			errorMsg = FPMainFrame.dictionary.getString("TimestampReqDialog.NotSaved.message");
		}
		finally {
			try { timeStampedDataIn.close(); } catch(Exception ce) {}
			try { fis.close(); } catch(Exception ce1) {}
			try { fos.close(); } catch(Exception ce1) {}
		}

		// Reached after success or after any caught exception. Early returns have already sent
		// STOP_EXEC themselves.
		execute(STOP_EXEC);
	}

	//HTTPS helper, dice quando chiamare il connect:
	protected byte[] managePost(HttpsClient hc, String url, String contentType, InputStream postFileStream, String saveToFileName) throws CapiException {
		// This loop retries the POST only while the proxy answers HTTP 407. Each retry asks the
		// user for credentials and then loads them from config. A cancel ends the loop with error
		// 1005, and any other CapiException is rethrown at once.
		while (true) {
			try {
				return hc.doPost(url, contentType, postFileStream, null);
			}
			catch (CapiException ce) {
				// 91006: credenziali proxy non valide
				if (ce.getErrorCode() == CapiException.HTTP_407) {
					trace("[communicate] Exception: Invalid proxy credentials");
					execute(REQUEST_PROXY_CRED);
					// canceled_by_user is inherited and is checked only after the credential
					// dialog step has been requested.
					if (canceled_by_user) {
						throw new CapiException("Operazione interrotta",1005);
					} else {
						trace("[communicate] setProxyCredentials .... ");
						String proxyuser    = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USER);
						String proxypwd     = SettingsProxy.getClearPassword(FPConfigFile.PROXY_PWD, true);
						String proxydomain  = FPMainFrame.cfg.getElement(FPConfigFile.PROXY_USERDOMAIN, null);
						hc.setProxyCredentials(proxyuser, proxypwd, proxydomain);
					}
				} else {
					throw ce;
				}
			}
		}
	}

	// recuperare la CRL dal certificato di TSA
	private byte[] getDERCertificateCRL (byte[] certdata) {
		// The lookup uses HTTP and LDAP, with OCSP turned off.
		int mode = 1;
		boolean useOcsp = false;
		boolean useHttp = true;
		boolean useLdap = true;
		Verifier veri = null;
		// The Verifier reuses the https client that doWork has already built. Every failure path
		// here returns null, and the caller reads null as "no CRL".
		try {
			veri = new Verifier(https);
		} catch (CapiException c) { return null; }

		try {
			String crlDir = FPMainFrame.user_home + FPMainFrame.FILE_SEP + "crl";
			veri.setCRLDirPath(crlDir); // directory dove si trovano le CRL
			veri.setCRLSearchOrder(6);
			veri.setMode(mode, useOcsp, useHttp, useLdap, null);
			// The result of verify is not used. The call is made only so that getCRL can then
			// return the CRL that was downloaded or found in crlDir.
			veri.verify(certdata);
			CRL crl = veri.getCRL();
			if (crl == null) {
				// Non trovata
				return null;
			}
			return crl.getDEREncoded();
		} catch (CapiException c) {
			trace("[getCertificateCRL] CapiException: " + c.getErrorCode() + " " + c.getMessage());
			return null;
		} catch (Exception c) {
			trace("[getCertificateCRL] Exception: " + c.getMessage());
			return null;
		}
	}	

	// Chiudere la finestra con i risultati ed eventuali errori
	private void stopWork() {
		// This runs on the Swing side for STOP_EXEC. The success message names the envelope file
		// and is also added to the main frame's message area.
		if (errorMsg!=null) {
			JOptionPane.showMessageDialog(parentDialog, FPMainFrame.dictionary.getString("TimestampReqWK.RequestError.message")+errorMsg, FPMainFrame.dictionary.getString("TimestampReqWK.RequestError.title"), JOptionPane.WARNING_MESSAGE);
		} else {
			String msg = FPMainFrame.dictionary.getString("TimestampReqWK.RequestRFC5544Ok.message")+   " \"" + new File(parentDialog.envPath).getName() + "\"";
			((FPMainFrame)parentDialog.parent).appendToMsgArea(msg); 
			JOptionPane.showMessageDialog(parentDialog, msg, FPMainFrame.dictionary.getString("TimestampReqWK.RequestOk.title"), JOptionPane.INFORMATION_MESSAGE);
		}

		// The details dialog is shown again in both branches.
		parentDialog.setVisible(true);
	}

	protected void swingFunctions() {
		// Only STOP_EXEC and REQUEST_PROXY_CRED do UI work. The other codes only write traces.
		switch(execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case GEN_REQ:
			trace("[swingFunctions]Executing GEN_REQ...");
			trace("[swingFunctions]GEN_REQ Done.");
			break;
		case CONNECT:
			trace("[swingFunctions]Executing CONNECT...");
			trace("[swingFunctions]CONNECT Done.");
			break;
		case STOP_EXEC:
			stopWork();
			break;
		case REQUEST_PROXY_CRED:
			ProxyCredDialog proxyCred = new ProxyCredDialog(parentDialog.parent,this);
			proxyCred.setVisible(true);
			trace("[swingFunctions]Executing REQUEST_PROXY_CRED...");
			break;
		default:
			break;
		}
	}

	public TimeStampedDataAddEvidenceWK(TsdDetailsDialog parentDialog) {
		this.parentDialog = parentDialog;
	}

	private void trace(String msg) {
		// Every line is prefixed with the class name so it can be found in the shared output.
		SaveOutput.println("[TimeStampedDataAddEvidenceWK]" + msg);
	}
}

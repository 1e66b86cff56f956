/*
 * Requests a time-stamp for a file the user picks and saves the server's answer, either as a
 * detached token file or as an RFC 5544 envelope that holds both the document and the token.
 * doWork runs the steps and passes a step code to execute at each stage. swingFunctions switches
 * on execType for those codes: it updates the dialog label, opens the file browser, asks for proxy
 * credentials, or ends the run through stopWork. errorMsg, tsrFileName and tsdFileName are set by
 * doWork and read by stopWork. managePost sends the request and retries it when the proxy asks for
 * authentication.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.tsa.TimeStampAndCRL;
import it.sellatec.ellips.capi.tsa.TimeStampedData;
import it.sellatec.utils.ProxyCredDialog;
import it.sellatec.vol.certificate.CRLhelper;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.util.io.Streams;

/**
 * Worker that drives one time-stamp request for the dialog it is built with.
 */
public class TimestampReqWK extends FPWorker {
	TimestampReqDialog parentDialog;

	// exit conditions
	boolean abort_operation = false;

	// results
	private String errorMsg = null;
	
	/**
	 * Maps each media type to its extension list; null means no mapping could be loaded, and
	 * getMediaType then answers application/octet-stream.
	 */
	private Properties mimeTypeProp = null; //contains mime type list from file

	// valori per execType
	private final int PREPARE_EXEC = 1;
	/**
	 * Step codes given to execute and matched in swingFunctions; they need only be distinct (1 to
	 * 5).
	 */
	private final int GEN_REQ = 2;
	private final int CONNECT = 3;
	private final int STOP_EXEC = 4;
	private final int REQUEST_PROXY_CRED = 5;

	// protocol handling
	private HttpsClient hc = null;
	/**
	 * Set only for a detached token and null in envelope mode; stopWork uses this to choose the
	 * success message.
	 */
	private String tsrFileName = null;
	/**
	 * Target of the RFC 5544 envelope; null for a detached token.
	 */
	private String tsdFileName = null;
	
	/**
	 * Each early return and the normal end call execute(STOP_EXEC), so stopWork always runs once
	 * and sees the final errorMsg.
	 */
	protected void doWork() {
		int error = 0;
		String infoDialog = null;

		execute(PREPARE_EXEC);
		// A null filename after the browse step ends the work with no error, so stopWork only
		// hides the dialog.
		if (parentDialog.getFilename() == null) {
			execute(STOP_EXEC);
			return;
		}
		// Only the base name is kept, and output files go under LAST_DTS_OPEN_PATH rather than
		// beside the source document.
		String fileName = new File(parentDialog.getFilename()).getName();
		File temp = null;
		FileInputStream timeStampedDataIn = null;
		
			try {
				execute(GEN_REQ);
				String addr = FPMainFrame.cfg
						.getElement(FPConfigFile.DTS_ADDRESS,null);
				// A missing or blank server address stops the request before anything is hashed or
				// sent.
				if (addr == null || addr.trim().length() == 0) {
					errorMsg = FPMainFrame.dictionary
							.getString("TimestampReqDialog.NoServerAddr.message");
					execute(STOP_EXEC);
					return;
				}
				addr = addr.trim();
				String alg = FPMainFrame.cfg.getElement(
						FPConfigFile.DTS_HASH_FUNC,null);
				if (alg == null) {
					errorMsg = FPMainFrame.dictionary
							.getString("TimestampReqDialog.NoAlg.message");
					execute(STOP_EXEC);
					return;
				}
				//Sha-1 warning
				
				if (alg.compareToIgnoreCase("SHA-1") == 0) {
					// A return of 0 aborts through CapiException 50041, which the catch below
					// turns into a user message. A return of 1 keeps SHA-1, and any other value
					// switches the request to SHA-256.
					int ret = SettingsSign.sha1Warning(parentDialog,
							FPConfigFile.DTS_HASH_FUNC, true);
					switch (ret) {
					case 0: // Operation aborted
						infoDialog = "SHA1 Hash algorithm not allowed";
						trace("0: abort");
						throw new CapiException(infoDialog,50041);
					case 1:
						trace("1: SHA1");
						break;
					default:
						alg = "SHA-256";
						break;
					}
				}

				String policy = FPMainFrame.cfg.getElement(
						FPConfigFile.DTS_POLICY,null);
				// An empty policy string is treated the same as no policy.
				if (policy != null && policy.length() == 0) policy = null;
				String user = FPMainFrame.cfg
						.getElement(FPConfigFile.DTS_USER,null);
				String pwd = FPMainFrame.cfg
						.getElement(FPConfigFile.DTS_PWD, "");
				// The stored password is base64 text and is normalised to null when empty before
				// it is decoded.
				if (pwd.length() == 0) {
					pwd = null;
				}
				pwd = Util.newString(Util.base64Decode(Util.getBytes(pwd)));
				boolean certReq = true;
				BigInteger nonce = null;
				// The nonce is on unless configured off; BigInteger(64, Random) gives a value from
				// 0 to 2^64-1.
				if (FPMainFrame.cfg.getBinElement(
						FPConfigFile.DTS_NONCE,true)) {
					trace("Making TSReq using NONCE...");
					nonce = new BigInteger(64,
							new Random());
				} else {
					trace("Making TSReq without NONCE...");
				}
				
				String res = null;
				byte[] res2 = null;
				Client client = new Client();
				// This stream is the data hashed into the request; in hash-protected envelope mode
				// it is swapped for the temporary file below.
				timeStampedDataIn = new FileInputStream(parentDialog.getFilename());
				TimeStampedData td = null;
				// Envelope mode is off unless configured. For example, "contract.pdf" with the
				// default extension gives LAST_DTS_OPEN_PATH + "contract.pdf.tsd".
				if (FPMainFrame.cfg.getBinElement(FPConfigFile.DTS_RFC_5544,false)) {
					trace("Making an RFC 5544 envelope: time-stamp and document are saved together... ");
					trace("Getting TSD filename...");
					tsdFileName = FPMainFrame.LAST_DTS_OPEN_PATH + fileName + "."
							+ FPMainFrame.cfg.getElement("tsd.extension","tsd");
					
					tsrFileName = null;
					td = new TimeStampedData();
					td.setFileName(fileName);
					boolean isHashProtected = FPMainFrame.cfg.getBinElement(FPConfigFile.DTS_RFC_5544_META_PROTECTED,false);
					td.setHashProtected(isHashProtected);
					// The envelope reads the document through its own stream, separate from the
					// one hashed into the request.
					td.setContent(new FileInputStream(parentDialog.getFilename()));
					try{
						// Any failure to load the mapping leaves it null, so the media type falls
						// back to application/octet-stream.
						mimeTypeProp = loadMimeType();
					}
					catch(Exception e){
						mimeTypeProp = null;
					}
					String mediaType = getMediaType(fileName);
					td.setMediaType(mediaType);
					// When the metadata is hash-protected, the imprint covers the metadata
					// followed by the content. Both are written in that order to a temporary file,
					// which then becomes the hashed stream.
					if(isHashProtected){
						FileOutputStream metaDataOut = null;
						FileInputStream contentIn = null;
						try{
							trace("Making an RFC 5544 envelope with MetaData HasProtected TRUE... ");
							byte[] metaData = td.getMetaData();
							
							String tmpDir = FPMainFrame.cfg.getPathname(
									"temp.dir", 
									System.getProperty("user.home"));
							// The temporary directory defaults to the user home. deleteOnExit is a
							// backstop for the delete in the outer finally.
							temp =  File.createTempFile("rfc5544req", null, new File(tmpDir));
							temp.deleteOnExit();					
							metaDataOut = new FileOutputStream(temp);
							metaDataOut.write(metaData);
							contentIn = new FileInputStream(parentDialog.getFilename());
							Streams.pipeAll(contentIn,metaDataOut);
							// Closed before the file is reopened for reading, so all written bytes
							// are on disk when it is hashed.
							metaDataOut.close();
						}
						catch(Exception e){
							trace("Exception writing concatenation of metaData and content... ");
							e.printStackTrace();
							throw e;
						}
						finally{
							try{
								metaDataOut.close();
							}
							catch(Exception e){}
							try{ contentIn.close(); }catch(Exception e){}
						}
						try{
							// The first stream is closed before it is replaced, so only the
							// temporary-file stream is left for the outer finally to close.
							timeStampedDataIn.close();
							timeStampedDataIn = new FileInputStream(temp);
							trace("Concatenation of metaData and content done.");
						}
						catch(Exception e){
							trace("Exception reading concatenation of metaData and content... ");
							e.printStackTrace();
							throw e;
						}
					}
				} else {
					trace("Making a time-stamp detached from document ... ");
					trace("Getting TSR filename...");
					tsrFileName = FPMainFrame.LAST_DTS_OPEN_PATH + fileName + "."
							+ FPMainFrame.cfg.getElement("tst.extension","tsr");
					tsdFileName = null;
				}

				// getRequest returns the request as base64 text, which is decoded back to DER
				// bytes for the POST body.
				res = client.getRequest(policy, alg, timeStampedDataIn, nonce, certReq);
				trace("Done");
				ByteArrayInputStream bin = new ByteArrayInputStream(
						Util.base64Decode(res.getBytes()));
				execute(CONNECT);
				HttpsClient.setDebug(true);
				// The server host comes from FPMainFrame.cdb and the port from configuration, with
				// 443 as the default. Certificate trust questions go through the dialog's adapter.
				hc = new HttpsClient(FPMainFrame.cdb, FPMainFrame.cfg.getIntElement(
						FPConfigFile.CDB_SERVER_PORT, 443),
						new HttpsTrustManagerAdapter(parentDialog));
				hc.setBasicAuthParams(user, pwd);
				hc.setRequestType("TSA");
				trace("Applaying proxy settings...");
				ShowDBCertWK.proxySettings(hc);
				trace("Getting timestamp...");
				// tsrFileName is passed as the save target and is null in envelope mode. Proxy
				// authentication retries happen inside managePost.
				res2 = managePost(hc, addr, "application/timestamp-query",
						bin, tsrFileName);
				trace("Parsing timestamp returned from TSA...");
				TimeStampToken tk = new TimeStampToken(res2);
				trace("Verifying timestamp status code...");
				// Status 0 (granted) and 1 (granted with modifications) leave errorMsg null; every
				// other status is reported to the user as an error.
				switch (tk.getStatus()) {
				case PKIStatus.GRANTED:
				case PKIStatus.GRANTED_WITH_MODS:
					break;
				case PKIStatus.REJECTION:
					errorMsg = FPMainFrame.dictionary
							.getString("TimestampReqDialog.StatusCodeError.label")
							+ " 2 (rejection)";
					break;
				case PKIStatus.WAITING:
					errorMsg = FPMainFrame.dictionary
							.getString("TimestampReqDialog.StatusCodeError.label")
							+ " 3 (waiting)";
					break;
				case PKIStatus.REVOCATION_WARNING:
					errorMsg = FPMainFrame.dictionary
							.getString("TimestampReqDialog.StatusCodeError.label")
							+ " 4 (revocationWarning)";
					break;
				case PKIStatus.REVOCATION_NOTIFICATION:
					errorMsg = FPMainFrame.dictionary
							.getString("TimestampReqDialog.StatusCodeError.label")
							+ " 5 (revocationNotification)";
					break;
				default:
					errorMsg = FPMainFrame.dictionary
							.getString("TimestampReqDialog.StatusCodeError.label")
							+ tk.getStatus();
					break;
				}
				trace("Status code: " + tk.getStatus());
				TimeStampAndCRL[] tsc;
				// In envelope mode, the token and the CRL for the TSA certificate form the single
				// evidence entry, and the whole envelope is written to tsdFileName.
				if(td!=null && tsdFileName!=null){
					tsc = new TimeStampAndCRL[1];
					tsc[0] = new TimeStampAndCRL();
					CRLhelper crlHelper = new CRLhelper (FPMainFrame.volConf, ArubaSignLogger.get());
					CRL crl = crlHelper.getCrlForCertificate(new Certificate(tk.getTSACert()));
					tsc[0].setCRL(crl.getDEREncoded());
					tsc[0].setTimeStampToken(tk.toByteArray(false, true));
					td.setTstEvidence(tsc);
					FileOutputStream tsdOut = new FileOutputStream(tsdFileName);
					// The output stream is closed even if writeTo fails, and the failure still
					// reaches the catch blocks below.
					try { td.writeTo(tsdOut); } finally { tsdOut.close(); }
					trace("Saved RFC 5544 envelope in file: " + tsdFileName);
				}
			} catch (CapiException e) {
				trace("CAPI Exception " + e.getErrorCode() + " during timestamp request: " + e.getMessage());
				// CAPI error codes, including the abort codes 50041 and 1005 thrown in this class,
				// are turned into user messages.
				errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
			} catch (FileNotFoundException e) {
				trace("Exception constructing TsReq: " + e.getMessage());
				errorMsg = FPMainFrame.dictionary
						.getString("TimestampReqDialog.FileDialog.FileNotFound");
			} catch (Exception e) {
				trace("Exception constructing TsReq: " + e.getMessage());
				errorMsg = FPMainFrame.dictionary
						.getString("TimestampReqDialog.NotSaved.message");
			}
			finally {
				//Closing the stream and deleting the temporary file
				try{ timeStampedDataIn.close(); }catch(Exception e){}
				// Removes the hash-protected concatenation as soon as the request is done instead
				// of waiting for JVM exit.
				try{ temp.delete(); }catch(Exception e){}
			}

			execute(STOP_EXEC);
	}
	
	/**
	 * Posts the request and returns the raw response bytes. On HTTP 407 it runs the
	 * REQUEST_PROXY_CRED step; it aborts with code 1005 if the user cancelled, and otherwise
	 * reloads proxy user, password and domain from configuration and posts again. Any other
	 * CapiException is rethrown unchanged.
	 */
	protected byte[] managePost(
            HttpsClient hc, 
            String url, 
            String contentType, 
            InputStream postFileStream,
            String saveToFileName) throws CapiException {
            	byte[] resp = null;
    			boolean repeat = true;
    			do {
    				try {
    					resp = hc.doPost(url, contentType, postFileStream, saveToFileName);
    					repeat = false;
    				} catch (CapiException e) {
       					// Cleared first so that only the 407 branch below loops again.
       					repeat = false;
    					if (e.getErrorCode() == CapiException.HTTP_407) {
    						// Invalid credentials exception.
    						trace("[communicate] Exception: Invalid proxy credentials");
    						execute(REQUEST_PROXY_CRED);
    						if (canceled_by_user)
    							throw new CapiException(
    									"Operazione interrotta",
    									1005);
    						// reperforma la post con le nuove credenziali proxy.
    						repeat = true;
    						trace("[communicate] setProxyCredentials .... ");
    	
    						// The credentials are read back from configuration after the dialog
    						// step, then applied to the client before the next attempt.
    						String proxyuser = FPMainFrame.cfg.getElement(
    								FPConfigFile.PROXY_USER);
    						String proxypwd = SettingsProxy.getClearPassword(
    								FPConfigFile.PROXY_PWD, true);
    						String domain = FPMainFrame.cfg.getElement(
    								FPConfigFile.PROXY_USERDOMAIN, null);
    	
    						hc.setProxyCredentials(proxyuser, proxypwd, domain);
    	
    					} else {
    						throw e;
    					}
    				}
    			} while (repeat);
    			return resp;
            }

	/**
	 * Reads the user's fp_mime.cfg from the home directory, or the bundled default_fp_mime.cfg
	 * resource when that file does not exist. Keys are media types and values are comma-separated
	 * extension lists. Errors from the fallback load propagate, and doWork then leaves the mapping
	 * null.
	 */
	private Properties loadMimeType() throws FileNotFoundException, IOException{
				InputStream input = null;
				String mimeTypeExtFilename  = FPMainFrame.user_home
						+ FPMainFrame.FILE_SEP + "fp_mime.cfg";
				Properties mimecfg = new Properties();
				try {
					input = new FileInputStream(mimeTypeExtFilename);
					mimecfg.load(input);
					return mimecfg;
				} catch (FileNotFoundException fnfe) {
					input = this.getClass().getResourceAsStream(
							"default_fp_mime.cfg");
					mimecfg.load(input);
					return mimecfg;
				} catch (Exception e) {
					return null;
				} finally {
					if (input != null)
						input.close();
				}
		
	}

	/**
	 * Picks the first media type whose extension list contains the file's extension, ignoring
	 * case. For example, "Report.JPEG" gives "jpeg", which matches an entry "image/jpeg=jpg, jpeg"
	 * after splitting on commas and trimming. Properties enumeration order is not defined, so an
	 * extension listed under several types may map to any of them.
	 */
	private String getMediaType(String filename)
			throws Exception {
		if(mimeTypeProp == null){
			trace("[getMediaType]Properties mimeType file not found: setting application/octet-stream...");
			return "application/octet-stream";
		}
		String ext = null;
		int i = filename.lastIndexOf('.');

		// Requiring 0 < i < length-1 sends names such as ".profile" or "name." to the no-extension
		// fallback.
		if (i > 0 && i < filename.length() - 1) {
			ext = filename.substring(i + 1).toLowerCase();
			trace("[getMediaType] file extension: "+ext);
			String exts;
			String mime;
			String mimeIsFound = null;
			Enumeration e = mimeTypeProp.propertyNames();
			while (e.hasMoreElements()) {
				mime = (String) e.nextElement();
				exts = mimeTypeProp.getProperty(mime);
				// A value that is a single extension is matched whole before any splitting.
				if(exts.compareToIgnoreCase(ext) == 0){
					mimeIsFound = mime;
					break;
				}
				else{
					Vector extensions = new Vector();
					int start = 0;
					String tmp;
					char ch;
					for(i=0;i<exts.length();i++){
						ch = exts.charAt(i);
						if(ch == ','){
							tmp = exts.substring(start, i);
							extensions.add(tmp.trim());
							start = i + 1;
						}
						
					}
					// Adds the text after the last comma, or the whole value when it has no comma.
					extensions.add(exts.substring(start, exts.length()).trim());
					String foundExt;
					for(i=0;i<extensions.size();i++){
						foundExt = (String)extensions.elementAt(i);
						if(foundExt.compareToIgnoreCase(ext) == 0){
							trace("[getMediaType] found mimeType for file extension");
							mimeIsFound = mime;
							break;
						}
					}
				}
				// Leaves the outer enumeration once the inner loop has found a match.
				if(mimeIsFound != null) break;
			}
			if(mimeIsFound!=null){
				trace("[getMediaType]mediaType: "+mimeIsFound);
				return mimeIsFound;
			}
			else{
				trace("[getMediaType]Filename extension not found: setting application/octet-stream...");
				return "application/octet-stream";
			}
		}
		trace("[getMediaType]Filename without extension: setting application/octet-stream...");
		return "application/octet-stream";
		
	}
	/**
	 * On error, shows a warning and removes the detached token file, or schedules its removal at
	 * exit. On success, appends a message naming the produced file to the main frame's message
	 * area and shows it. The dialog is hidden in every case.
	 */
	private void stopWork() {
		if (errorMsg != null) {
			JOptionPane
					.showMessageDialog(
							parentDialog,
							FPMainFrame.dictionary
									.getString("TimestampReqWK.RequestError.message")
									+ errorMsg,
							FPMainFrame.dictionary
									.getString("TimestampReqWK.RequestError.title"),
							JOptionPane.WARNING_MESSAGE);
			try {
				if (!new File(tsrFileName).delete())
					new File(tsrFileName).deleteOnExit();
			} catch (Exception e) {
				trace("Unable to delete temporary file " + tsrFileName + ": "
						+ e.getMessage());
			}
		} else if (parentDialog.getFilename() !=null) {
			String msg = null;
			// A non-null tsrFileName marks a detached token; otherwise the envelope file is named.
			if(tsrFileName != null){
				msg = FPMainFrame.dictionary
					.getString("TimestampReqWK.RequestOk.message")
					+ " \"" + new File(tsrFileName).getName() + "\"";
			}
			else{
				msg = FPMainFrame.dictionary
					.getString("TimestampReqWK.RequestRFC5544Ok.message")
					+ " \"" + new File(tsdFileName).getName() + "\"";
			}
			((FPMainFrame) parentDialog.parent).appendToMsgArea(msg);
			JOptionPane.showMessageDialog(parentDialog, msg,
					FPMainFrame.dictionary
							.getString("TimestampReqWK.RequestOk.title"),
					JOptionPane.INFORMATION_MESSAGE);
		}
		parentDialog.setVisible(false);
	}

	/**
	 * Implementation of {@link FPWorker#swingFunctions()}.
	 */
	protected void swingFunctions() {
		// Maps the step code set by the last execute call to its user-interface action;
		// PREPARE_EXEC, GEN_REQ and CONNECT only update the status label, apart from the browse.
		switch (execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			parentDialog.setOperation(FPMainFrame.dictionary
					.getString("TimestampReqDialog.jLabelImportStatus.gettingfile"));
			// The browse sets the filename that doWork reads right after this step.
			parentDialog.browseFile();
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case GEN_REQ:
			trace("[swingFunctions]Executing GEN_REQ...");
			parentDialog
					.setOperation(FPMainFrame.dictionary
							.getString("TimestampReqDialog.jLabelImportStatus.generatingreq"));
			trace("[swingFunctions]GEN_REQ Done.");
			break;
		case CONNECT:
			trace("[swingFunctions]Executing CONNECT...");
			parentDialog
					.setOperation(FPMainFrame.dictionary
							.getString("TimestampReqDialog.jLabelImportStatus.connecting"));
			trace("[swingFunctions]CONNECT Done.");
			break;
		case STOP_EXEC:
			stopWork();
			break;
		case REQUEST_PROXY_CRED:
			// The credentials dialog is given this worker, and managePost checks canceled_by_user
			// once this step returns.
			ProxyCredDialog proxyCred = new ProxyCredDialog(parentDialog.parent,
					this);
			proxyCred.setVisible(true);
			trace("[swingFunctions]Executing REQUEST_PROXY_CRED...");
			break;	
		}
	}

	/**
	 * Keeps the dialog that supplies the file name and shows status and results.
	 */
	public TimestampReqWK(TimestampReqDialog parentDialog) {
		this.parentDialog = parentDialog;
	}


	/**
	 * Tracing method of the class.
	 * 
	 * @param msg
	 *            The message to be traced
	 */
	private void trace(String msg) {
		// Prefixes every trace line with the class name so these messages can be found in the
		// shared output.
		SaveOutput.println("[TimestampReqWK]" + msg);
	}

}

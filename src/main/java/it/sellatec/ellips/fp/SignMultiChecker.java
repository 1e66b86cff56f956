/*
 * Signs a list of files one by one with a single signer alias, as PKCS#7 envelopes, PDF signature
 * revisions or XML signatures depending on the dialog's sign type, then reports totals in a dialog
 * and in a log file. doWork first runs setEnvelopeInfo, which checks the signer (remote login with
 * a one-time code, or local key length), builds the CA chain and reads output preferences; when
 * that fails, every file gets the same error code. Otherwise doWork walks the files with the
 * shared index step, and each signing method records its outcome in processed and processedErrCode
 * at that index. Dialog work is requested by passing an operation code to execute, which
 * swingFunctions dispatches; STOP_EXEC always comes last and shows totals and writes the report.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.pkcs7.SignedEnvelope;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.utils.Constants;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.bouncycastle.util.io.Streams;

/**
 * FileProtector - Sign multiple file by Directory
 * 
 * We allow to sign multiple files by directory
 *
 */
public class SignMultiChecker extends FPWorker
{
	/**
	 * Dialog that owns this worker. It is read for the sign type, the output and copy folders, the
	 * cached PIN and the progress bar, and it is updated with processed files and button states
	 * when the run stops.
	 */
	private SignMultiDialog parentDialog;

	// arguments
	private final int PREPARE_EXEC = 1;
	/**
	 * Operation codes passed to execute; each value matches one case in swingFunctions, which
	 * reads it back through execType. ADD_SIGNER advances the progress bar, WRITE_PROCESSED lists
	 * a finished file, GET_OTP asks for the one-time code and STOP_EXEC runs stopWork.
	 */
	protected final int ADD_SIGNER = 2;
	protected final int WRITE_PROCESSED = 3;
	private final int GET_OTP = 4;
	private final int STOP_EXEC = 5;

	/**
	 * Error text of the run. It is set by setEnvelopeInfo or by a cancel in the GET_OTP dialog to
	 * stop setup, and it is overwritten by each failing file; later successes do not clear it.
	 */
	protected String errMsg = null;
	/**
	 * Setup error code copied into every processedErrCode entry when setEnvelopeInfo fails; after
	 * a run without errMsg, stopWork replaces it with the count of signed files.
	 */
	private int errCode = 0;

	// options
	protected String alias;
	/**
	 * One-time code typed in the GET_OTP dialog; used only for the remote login.
	 */
	private String otp = null;
	private Vector<File> files;
	
	/**
	 * Parallel to files and indexed by step: processed[n] turns true once file n is written.
	 * processedErrCode[n] keeps the reason it was not written, starting as ERR_CANCELED_BY_USER so
	 * files never reached after an early break still report a code.
	 */
	private boolean []processed = null;
	private int []processedErrCode = null;
	/**
	 * Envelope for the current P7 file, reset to null at the start of each one.
	 */
	private SignEnvelope se = null;
	/**
	 * CA chain found by the online check in setEnvelopeInfo and shared by all files; null means no
	 * chain is attached to any signature.
	 */
	protected CertDBItem[] caCerts = null;
	/**
	 * isPem and detached are read once in setEnvelopeInfo and affect only the P7 path.
	 */
	private boolean isPem = false;
	private boolean detached = false;
	private boolean interrupted = false;
	/**
	 * Extension appended to P7 output names, read from signed.extension with p7m as default.
	 */
	private String signedExt = null;
	/**
	 * Count of files actually written; it drives the totals in the final dialog and the report,
	 * and it becomes errCode on a run that ends without errMsg.
	 */
	protected int numFileSigned = 0;
	
	/**
	 * Output file of the last signature, handed to the dialog by WRITE_PROCESSED.
	 */
	protected File lastProcessedFile = null;
	/**
	 * Index of the file in progress. It is shared by the doWork loop, by the signing methods that
	 * record results at processed[step], and by ADD_SIGNER, which shows step+1 of files.size().
	 */
	private int step = 0;
	/**
	 * When true, the result code goes to SignMultiDialog.errorCode and nothing is appended to the
	 * main frame's message area.
	 */
	private boolean exitOnTermination;
	/**
	 * Deletes each original after a successful signature, unless its path equals the output path
	 * ignoring case.
	 */
	protected boolean deleteOrig = false;


	/**
	 * Setup runs first, and files are signed only if it left errMsg null. The loop leaves early
	 * when a wrong PIN sets interrupted or the progress bar is canceled. Both branches end with
	 * STOP_EXEC, so the summary and the report follow every run.
	 */
	protected void doWork()
	{
		trace("SignMultiChecker");
		
		// Get envelope signer info
        setEnvelopeInfo();

		if (errMsg == null) {
			execute(PREPARE_EXEC);
			
            // The arrays are allocated after setEnvelopeInfo, which on this branch has already
            // checked that files is non-empty, so every signing method can index them with step.
            processed = new boolean [files.size()];
            processedErrCode = new int [files.size()];
            
			// inizializzo visto che serve anche con doc gi firmati
			for (int n = 0; n < files.size(); n++)
			{
				processed[n] = false;
				processedErrCode[n] = SignMultiDialog.ERR_CANCELED_BY_USER;
			}
			
			// sign each file.. one by one..
			step = 0;
			while (step < files.size())
			{
				// The signing methods catch their own exceptions and record them in
				// processedErrCode[step], so one failing file does not stop the loop; only
				// interrupted or a cancel does.
				signFile(parentDialog.signType, files.elementAt(step));
				
			    // interrupted is set by a signing method on a PIN_WRONG error; checking it after
			    // each file stops the run so no further file is attempted with that PIN.
			    if (interrupted || parentDialog.pbar.isCanceled()) {
					interrupted = true;
					trace("[doWork] Directory sign interrupted by user or wrong PIN ...");
					break;
			    }
			    
			    step++;
			    
			}

		}
		else {
            // Setup failed, so nothing is signed and every entry gets the same setup errCode; the
            // report then lists each file with that reason, for example ERR_TOO_SMALL_KEY_LEN for
            // all of them.
            processed = new boolean [files.size()];
            processedErrCode = new int [files.size()];
            
			for (int n = 0; n < files.size(); n++)
			{
				processed[n] = false;
				processedErrCode[n] = errCode;
				
			}
			
		}

    	// Runs on both branches, so the progress bar stops and the report is written even when
    	// setup failed.
    	execute(STOP_EXEC);
    	
	}

	
    /**
     * 
	 * Get envelope signer info
     * 
     */
    private void setEnvelopeInfo()
    {
    	// Validates the signer and gathers the settings shared by all files. Each failing check
    	// sets errMsg and errCode and returns at once, leaving later settings unset. The order is:
    	// login with the one-time code (remote) or key length and certificate (local), then chain,
    	// extension, format, detached flag and last the file count.
    	trace("[setEnvelopeInfo] Signer alias is " + alias);
    
    	Certificate capiCer = null;
    	int kLen = 0;
    	int minKeyLen = 0;
    
    	if (parentDialog.isRemoteSign()) {
    		
    		// The code is asked for in the GET_OTP dialog; a cancel there sets errMsg, which the
    		// next line checks before any login is tried.
    		execute(GET_OTP);
    		if (errMsg != null) {    			
    			return;
    		}
    		
    		try {
    			FPMainFrame.cps.login(otp);
    		}
    		catch (CapiException e1) {
    			trace("[setEnvelopeInfo] logging in to remote server");
    			// PIN_WRONG from the login is shown with the wrong-OTP text and any other error
    			// through ApiMessages; both are recorded as ERR_WRONG_PIN.
    			if (e1.getErrorCode() == CapiException.PIN_WRONG)
    				errMsg = FPMainFrame.dictionary.getString("wrong.otp");
    			else
    				errMsg = ApiMessages.getMsg(e1.getErrorCode(), e1.getMessage());
    			errCode = SignMultiDialog.ERR_WRONG_PIN;
    			return;
    		}
    	
    	} 

		// Questo se  non remoto
		if (!parentDialog.isRemoteSign()) {
		
			// Get key length, parent certificated signer to be used
			try {
				// Local signing only: the key length for alias is compared below with
				// SIGN_MIN_KEY_LEN from the config.
				kLen = FPMainFrame.cps.getKeyLength(alias);
			} 
			catch (CapiException e1) {
				e1.printStackTrace();
				trace("[setEnvelopeInfo]Error getting key length " + e1.getErrorCode() + e1.getMessage());
				errMsg =  ApiMessages.getMsg(e1.getErrorCode(), e1.getMessage());
				errCode = SignMultiDialog.ERR_GETTING_TOKEN_KEY_LEN;
				return;
			}
			
			// Get signer certificate to analyze key length
			try {
				capiCer  = new Certificate(FPMainFrame.cps.getCertificate(alias).getBytes());
			} 
			catch (CapiException e1) 
			{
		 		trace("[setEnvelopeInfo] Error getting signer certificate");
				errMsg = ApiMessages.getMsg(e1.getErrorCode(), e1.getMessage());
				errCode = SignMultiDialog.ERR_CANNOT_GET_SIGNER_CERT;
				return ;
			}
			
			minKeyLen = FPMainFrame.cfg.getIntElement(FPConfigFile.SIGN_MIN_KEY_LEN, FPConfigFile.DEF_SIGN_MIN_KEY_LEN);
			
	        // Special rule for Notary with new AgID algo
			if (Constants.DPCM_AGID_189_2017_DEADLINE.before(capiCer.getInternalCert().getNotBefore())
					&& Constants.DPCM_AGID_121_2019.after(capiCer.getInternalCert().getNotBefore())) {
				// When the certificate's notBefore lies strictly between the two Constants dates,
				// the minimum becomes 2048 whatever the config says; with a configured 1024 and a
				// 1024-bit key, such a certificate fails with ERR_TOO_SMALL_KEY_LEN.
				minKeyLen = 2048; 
			}
			    
			// Example: minKeyLen 2048 and kLen 1024 fail, and the message ends with 2048; kLen
			// equal to minKeyLen passes.
			if (kLen  < minKeyLen) {
				trace("[setEnvelopeInfo] Signer key length is too small");
				errMsg = FPMainFrame.dictionary.getString("Signer.keylen.less.than") + " " + minKeyLen;
				errCode = SignMultiDialog.ERR_TOO_SMALL_KEY_LEN;
				return;
			}
		}
		
		// Whether the envelope includes its CA CIP.
		if (!(FPMainFrame.cfg.getBinElement(FPConfigFile.INCLUDE_CHAIN, true)))
			caCerts = null;
		
		// Get build CAcerts for the signerAlias ...
		String crt = null;
		// Database entry of the signer certificate, when the lookup below finds one.
		CertDBItem certItem = null;
		
		try {
			crt = FPMainFrame.cps.getCertificate(alias);
		}
		catch (CapiException e1) 
		{
			trace("[setEnvelopeInfo] Error getting signer certificate");
			errMsg = ApiMessages.getMsg(e1.getErrorCode(), e1.getMessage());
			errCode = SignMultiDialog.ERR_CANNOT_GET_SIGNER_CERT;
			return ;
		}

		// Get certificate chain for the data certificate
		trace("[setEnvelopeInfo] Getting certificate chain for envelope...");

		try {
			// Any exception from the lookup is traced and treated as not found, so the online
			// check below falls back to the decoded certificate bytes.
			certItem = FPMainFrame.cdb.contains(Util.base64DecodeStr(crt));
		} catch (Exception e)
		{
			trace("Ignored exception: " + e.getMessage());
			certItem = null;
		}
		
		try {
			if (certItem != null) {
				trace("[setEnvelopeInfo] Signer has certDB item");
				// onLineVerify returns the CA chain, from the database entry when there is one,
				// otherwise from the raw certificate.
				caCerts = FPMainFrame.cdb.onLineVerify(HTTP.defaultConfig, certItem);
			} else {
				caCerts = FPMainFrame.cdb.onLineVerify(HTTP.defaultConfig, Util
						.base64DecodeStr(crt));
			}

		} catch (CertDBException e) {
			trace("[setEnvelopeInfo] Status signer cert in certDB: " + e.getMessage());

			if (SaveOutput.isLogginActive())
				e.printStackTrace();

			// A CertDBException still carries a chain, which is kept so the signatures can include
			// it even when the status check reports a problem; a CapiException leaves no chain.
			caCerts = e.getChain();

		} catch (CapiException e) {
			trace("[setEnvelopeInfo] CapiException occurred getting signer chain: " + e.getMessage());

			if (SaveOutput.isLogginActive())
				e.printStackTrace();

			caCerts = null;
		}
		
		// set signed extension
		signedExt = FPMainFrame.cfg.getElement("signed.extension", "p7m");
		
        // set preferred format (DER/PEM)
		
		int mode = FPMainFrame.cfg.getIntElement("prefs.envelope.saveFormat", FPConfigFile.DEF_ENV_SAVE_FORMAT);
		
		// Value 2 selects PEM; 1 and any other value give DER.
		switch(mode)
		{
		case 2:
			isPem = true;
			trace("[setEnvelopeInfo] will save in PEM format");
			break;
			
		case 1:
			isPem = false;
			trace("[setEnvelopeInfo] will save in DER format");
			break;
		
		default:
			isPem = false;
			trace("[setEnvelopeInfo] DEFAULT: will save in DER format");
			break;	
			
		}
		
		// check detach mode
		if (FPMainFrame.cfg.getBinElement("prefs.p7Envelope.generate.detached", false))
		{
			trace("[setEnvelopeInfo] detach mode");
			detached = true;
		}
		
		// This check comes last, so an empty or null list is reported only after the signer checks
		// have passed; ERR_NO_FILE_TO_SIGN then fills every entry.
		if (files != null && files.size() > 0)
			trace("[setEnvelopeInfo] Found " + files.size() + " files to sign .... ");
		else
		{
			trace("[setEnvelopeInfo] No file to sign was found ");
			errMsg = FPMainFrame.dictionary.getString("SignDialog.Directory.NoFileFound");
			errCode = SignMultiDialog.ERR_NO_FILE_TO_SIGN;
			return;
		}
	
    }

    /**
     * Dispatches on the dialog's sign type: 1 P7, 2 PDF, 3 XML. Any other value only traces,
     * leaving that file unprocessed with its initial ERR_CANCELED_BY_USER code.
     */
    private void signFile(int signType, File file) {
    	
    	if ( signType == 1)  {
		   	trace("[signFile] Signing file in P7 mode");
    		signSingleFile(file);
    	}
    	
    	else if ( signType == 2)  {
		   	trace("[signFile] Signing file in PDF mode");
    		signSingleFilePDF(file);
    	}
    	
    	else if ( signType == 3 ) {
		   	trace("[signFile] Signing file in XML mode");
    		signSingleFileXML(file);

    	}
    	else
    		trace("[signFile] unknown sign mode");
    		
	}


	/**
	 * Builds a PKCS#7 envelope for one file, or adds a co-signature when the file already has the
	 * signed extension, and writes it under a free name. It then copies or deletes the original
	 * and notifies the dialog. Errors go to processedErrCode[step]; PIN_WRONG also sets
	 * interrupted so doWork stops.
	 */
	private void signSingleFile(File file) 
	{
		try {
			
			String destName = null;
			
		   	// The progress update comes first, so the bar advances even when this file is rejected
		   	// below.
		   	execute(ADD_SIGNER);
	    	
	    
			// write file in the new folder
			String path =  parentDialog.getOutDirName();
			
		   	// if null, put the signed file aside original ...
		   	if (path == null) {
		   		// Without an output folder the signed file is written next to the original, in its
		   		// parent directory plus a trailing separator.
		   		path = new File(file.getAbsolutePath()).getParent();
		   		
		   		if ((path != null) && !path.endsWith(File.separator))
		   			path += File.separator;
		   		
		  	} else // add the trailing separator if missing ...
		   		
		   		if (!path.endsWith(File.separator))
		   			path += File.separator;	
	    
		   	trace("[signFile] Signing file: " + file.getAbsolutePath());
		   	trace("[signFile] destination path: " + path);
	  
		   	// check that input file is not empty
		   	if (file.length() == 0 ) {
		   		trace("[signFile] document to sign is empty");
		   		processedErrCode[step] = SignMultiDialog.ERR_EMPTY_FILE;
		   		return;
		   	}
		   	
		   	// P7 outputs never overwrite: "a.txt" with p7m gives "a.txt.p7m"; if that exists,
		   	// "a.txt(1).p7m", then "a.txt(2).p7m", until a name is free.
		   	destName = path + file.getName() + "." + signedExt;
		   	File dest = new File(destName);				
		   	int uniqueFileNameIdx = 0;
		   	
		   	// check if filename exists ....
		   	while (dest.exists() && dest.isFile()) {
		   		trace("[signFile] File already present. Rename it");
		   		
		   		destName = path + file.getName() + "(" + (++uniqueFileNameIdx) + ")." + signedExt;
		   		dest = new File(destName);
		   	}
		   	
		   	se = null;
		   	
		    boolean addSign = false; 		
			
			// check if the input file is already a P7m, if yes we will 
			// add a signature to the envelope 
		   	if (file.getAbsolutePath().toUpperCase().endsWith( "." +
		   			FPMainFrame.cfg.getElement("signed.extension","p7m").toUpperCase() ) ) {
		    	
		    	// The input ends with the signed extension ignoring case (same config key and
		    	// default as signedExt), so it is loaded as an envelope and every existing signer
		    	// is verified; an empty signer list or any failed check rejects the file instead
		    	// of adding a signer to it.
		    	se = new SignEnvelope();
		    	
		    	try {
		    		se.load(file.getAbsolutePath());
		    		
					trace("[signFile] document to sign is a PKCS#7 Signed Envelope..");
		    		
					String []signers = se.listSigners();
					
					// check if the P7m is empty ....
					if (signers == null || signers.length <= 0) {
				   		processedErrCode[step] = SignMultiDialog.ERR_P7M_WRONG_FORMAT;
						se.free();
						return;		    		
					} 
					else {
				    	// now check the previous signatures .
				    	
				    	for (int i = 0; i < signers.length; i++) {
				    		
				    		try {
				    			se.verify(i);
				    		} catch (CapiException ex) {
								trace("[createTree] Sign of signer " + signers[i] + " not verified: " + ex.getMessage());
				    			// INVALID_SIGNATURE maps to ERR_P7M_INVALID_SIGNATURE; any other
				    			// verification error counts as a wrong format.
				    			if (ex.getErrorCode() == CapiException.INVALID_SIGNATURE ) 
							   		processedErrCode[step] = SignMultiDialog.ERR_P7M_INVALID_SIGNATURE;
				    			else
							   		processedErrCode[step] = SignMultiDialog.ERR_P7M_WRONG_FORMAT;
								se.free();
				    			return;
							}
				    	}
				    	
				    	// Keeps the loaded envelope, so the new signer is appended to the existing
				    	// ones instead of wrapping the .p7m in a new envelope.
				    	addSign = true;
				    	
					}
					
		    	} catch (CapiException et) {
		    		se.free();
					trace("[signFile] document to sign is not a PKCS#7 Signed Envelope..");
					et.printStackTrace();
			   		processedErrCode[step] = SignMultiDialog.ERR_P7M_WRONG_FORMAT;
			   		return;	
		    	}
		    	
			}
		    	
			// Create the SignEnvelope if we are not adding a signature to a
			// previously p7m
			if (!addSign) {
		    	se = new SignEnvelope();
		    	// New envelope over the file content: mode 2 when the detached preference is on, 1
		    	// otherwise.
		    	se.setData(file.getAbsolutePath(), (detached ? 2 : 1));
			}
						
			// Check whether the timesignature has to be enabled
			boolean timeStampSignature = 
				FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);
			trace("[signFile] timeStampSignature: " + timeStampSignature);
			
			// se abilitato, allega la CIP ...
			
			if (!(FPMainFrame.cfg.getBinElement(FPConfigFile.INCLUDE_CHAIN, true)) ||
					caCerts == null) {
				trace("[signFile] No chain to add.");				
			} 
			else {
				
				// The chain is attached only when INCLUDE_CHAIN is on and setEnvelopeInfo found
				// one; each item's certificate is added in chain order.
				trace("[signFile] Adding certificate chain " + " of length " + caCerts.length + " to envelope...");
				
		        for (int i = 0; i < caCerts.length; i++) {
		           CertDBItem cdbItem = caCerts[i];
		           trace("[signFile] Adding cert name: " + cdbItem.getName());
		           se.addCertificate(cdbItem.getCert(true));
		        }
		        
			}

		   // if simulating cache managed, we must
		   // login to the token by the specific cached password ..
		   if (parentDialog.getPIN() != null) {
			   // With a cached PIN in the dialog, the token is logged in before each file and
			   // logged out after a success, so each session covers one signature.
			   trace("[signFile] login using gemalto cached pin");
             FPMainFrame.cps.login(parentDialog.getPIN());
		   }

			try {
				// The finally frees the envelope even when addSigner or save throws; the exception
				// then reaches the outer catch, which records ERR_SIGNING or ERR_WRONG_PIN.
				se.addSigner(alias, true); // ora aggiungo e userivo il certificato
				se.save(destName, isPem);
			} finally {
				se.free();
			}
			
			// Counted only after save returned, so numFileSigned and processed match files
			// actually written.
			lastProcessedFile = new File(destName);
			numFileSigned++;

			// update the data strucures ...
			processed[step] = true;
			
			// The original, not the signed output, is copied under its own name into the copy
			// folder; a failed copy is only traced and the file stays counted as signed.
			String copypath = parentDialog.getCopyDirName();
			
			// Do we have to copy the processed file to the copy folder ?
			if (copypath != null) {
				
				FileInputStream in = null;
				
				FileOutputStream out = null;
				
		      	if (!copypath.endsWith(File.separator)) {
		      		copypath += File.separator;
		      	}
		   	
		      	try {
					trace("[signFile] Copying original " + file.getAbsolutePath() + " in" + copypath);
		      		in = new FileInputStream(file.getAbsolutePath());
		      		out = new FileOutputStream(copypath + file.getName());
		   
		      	    Streams.pipeAll(in, out);
		      	    
					trace("[signFile] Copy done.");
					
				} catch (Exception e) {
					trace("[signFile] Exception copying original " + e.getMessage());					
					e.printStackTrace();
				}
				finally {
					try { in.close();
					} 
					catch (Exception e) { }
					
					try { out.close(); } catch (Exception e) { }
				}
		  
			}
			
			// Deletion is skipped when the original path equals the output path ignoring case, so
			// the signed output is never removed; the result of delete is not checked.
			if (deleteOrig && !file.getAbsolutePath().equalsIgnoreCase(destName))
			{
				try {
					file.delete();
					trace("[signFile] original successfully deleted.");
				} catch (Exception e) {
					trace("[signFile] Exception deleting original. " + e.getMessage());					
					e.printStackTrace();			
				}
			}
					
			if (parentDialog.getPIN() != null) {
				trace("[signFile] logging out");
				FPMainFrame.cps.logout();
			}
			
	    	// Reached only on success, so the dialog's list holds written outputs only.
	    	execute(WRITE_PROCESSED);
		   	
		} catch (CapiException e) {
				e.printStackTrace();
				errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
				trace("[setEnvelopeInfo] CapiException signing file" + errMsg);

				// PIN_WRONG sets interrupted so doWork breaks after this file; any other
				// CapiException marks only this file.
				if (e.getErrorCode() == CapiException.PIN_WRONG) {
					interrupted = true;
					processedErrCode[step] = SignMultiDialog.ERR_WRONG_PIN;
					return;
				}
				else
					processedErrCode[step] = SignMultiDialog.ERR_SIGNING;
				
		    	return;
				
		} catch (Exception e) {
				// Any other exception, for example an I/O error while writing, marks this file
				// ERR_SIGNING. errMsg keeps its text, so stopWork shows it as a warning instead of
				// the totals.
				e.printStackTrace();
				errMsg = e.getMessage();
				trace("[setEnvelopeInfo] CapiException signing file" + errMsg);
			   	processedErrCode[step] = SignMultiDialog.ERR_SIGNING;
				return;
		}
		    	
	}

	/**
	 * Adds a signature revision to one PDF. It checks the file for emptiness, extension, output
	 * name, overwrite consent, readability, certification level and hash choice, then writes the
	 * output, moving it into place when input and output are the same file. Results are recorded
	 * as in the P7 path.
	 */
	private void signSingleFilePDF(File file)
	{
		String destName = null;
		
		try {
			
		   	execute(ADD_SIGNER);
	    	
	    
			// write file in the new folder
			String path =  parentDialog.getOutDirName();
			
		   	// if null, put the signed file aside original ...
		   	if (path == null) {
		   		path = new File(file.getAbsolutePath()).getParent();
		   		
		   		if ((path != null) && !path.endsWith(File.separator))
		   			path += File.separator;
		   		
		  	} else // add the trailing separator if missing ...
		   		
		   		if (!path.endsWith(File.separator))
		   			path += File.separator;	
	    
		   	trace("[signFile] Signing file: " + file.getAbsolutePath());
		   	trace("[signFile] destination path: " + path);
	  
		   	// check that input file is not empty
		   	if (file.length() == 0 ) {
		   		trace("[signFile] document to sign is empty");
		   		processedErrCode[step] = SignMultiDialog.ERR_EMPTY_FILE;
		   		return;
		   	}
	     			
		   	// check file extention ..
		   	if (!file.getName().toLowerCase().endsWith( "." +
		   			FPMainFrame.cfg.getElement("pdf.extension","pdf").toLowerCase() ) ) {
		   		// Only names ending in a dot plus pdf.extension (default pdf), compared in lower
		   		// case, are accepted: "A.PDF" passes, "a.pdf.p7m" gets ERR_WRONG_INPUT_FILE_EXT.
		   		processedErrCode[step] = SignMultiDialog.ERR_WRONG_INPUT_FILE_EXT;
		   	   	return;
		   	}
		   	
		   	// if the string is already in the name is probably derived from a
		   	// previous signature
		   	if (file.getName().indexOf(FPMainFrame.dictionary.getString("MainFrame.signed.tag")) == -1) {

				StringBuffer sBuf = new StringBuffer(file.getName());
				// The signed tag is inserted before the last dot, so "doc.pdf" becomes "doc" plus
				// tag plus ".pdf". A name that already contains the tag keeps its name and is
				// signed in place when written to its own folder.
				sBuf.insert(file.getName().lastIndexOf('.'), FPMainFrame.dictionary.getString("MainFrame.signed.tag"));
		   		destName = path + sBuf.toString();
		   		File dest = new File(destName);
		   				
		   		// When the tagged output already exists and is itself one of the selected files,
		   		// this untagged file is skipped with ERR_SKIPPED; the tagged file gets its own
		   		// turn in the list.
		   		for (int fidx = 0; fidx < files.size(); fidx++)
		   		if (dest.exists() && dest.isFile()
		   				&& dest.compareTo(files.elementAt(fidx)) == 0) {
		   			// file got from previous working, we must not change it
					trace("[signFile] Signed File already present to be signed, skip this");
					processedErrCode[step] = SignMultiDialog.ERR_SKIPPED;
					return;
		   		}		   	
		   	} else {
		   		destName = path + file.getName();
		   	}

		   	File dest = new File(destName);

		   	// check if filename exists
		   	if (dest.exists() && dest.isFile()) {
		   		trace("[signFile] File already present. Ask overwrite ...");

		   		// Unlike the P7 path, an existing output is overwritten only after confirmation;
		   		// any answer other than Yes records ERR_NO_OVERWRITE_BY_USER.
		   		if (Utils.showConfirmDialog(
				   	parentDialog,
					destName + ": " + FPMainFrame.dictionary.getString("SaveDataChecker.FileAlreadyExists.message"),
					FPMainFrame.dictionary.getString("SaveDataChecker.FileAlreadyExists.title"),
					JOptionPane.YES_NO_OPTION)
		   			!= JOptionPane.YES_OPTION) {
					processedErrCode[step] = SignMultiDialog.ERR_NO_OVERWRITE_BY_USER;
	   				return;
		   		} else {
					trace("[signFile] overwriting ....");
		   		}
		   	}
			
		   	if (!file.canRead()) {
				processedErrCode[step] = SignMultiDialog.ERR_CANNOT_READ_INPUT_FILE;
		   		return;
		   	}
			
			spdf = null;
			spdf = new SignedPDF(file.getAbsolutePath());
			
			// adding pdf ...
			int certLevel = spdf.getCertificationLevel();

			// A certification level of 1 refuses the file with
			// ERR_PDF_CERTIFIED_NO_CHANGES_ALLOWED before anything is written.
			if (certLevel == 1) {
					trace("PDF is certified and no changes are allowed.");
					processedErrCode[step] = SignMultiDialog.ERR_PDF_CERTIFIED_NO_CHANGES_ALLOWED;
			   		return;
			} 
			
			// Check which algorithm has to be used.
			String tmphash = FPMainFrame.cfg.getElement(FPConfigFile.SIGN_HASH, 
					"SHA-256");
			// SHA-1 in the config asks sha1Warning for each PDF: 0 throws, which the outer catch
			// records as ERR_SIGNING; 1 sets SHA1 on the document; any other value leaves spdf's
			// digest unchanged.
			if (tmphash.compareToIgnoreCase("SHA-1") == 0) {
				int ret = SettingsSign.sha1Warning(parentDialog,
						FPConfigFile.SIGN_HASH, true);
				switch (ret) {
				case 0:
					trace("0: abort");
					throw new CapiException("SHA1 Hash algorithm not allowed",
							50041);
				case 1:
					trace("1: SHA1");
					spdf.setDigestAlg(SignedEnvelope.SHA1);
					break;
				default:
					trace("2: SHA256");
					break;
				}
			}

			// Check whether the timesignature has to be enabled
			boolean timeStampSignature = 
				FPMainFrame.cfg.getBinElement("prefs.p7Envelope.includeTimeStamp", false);

			trace("[signFile] timeStampSignature: " + timeStampSignature);
			// The PDF path uses the same timestamp preference key as the P7 path.
			if (timeStampSignature)
				SignPDFVerifyList.setSigTimeStamp(spdf);
			
			// PAdES profile from the config, with DEF_SIGN_PADES_PROFILE as default.
			spdf.setPadesProfile(FPMainFrame.cfg.getIntElement(FPConfigFile.SIGN_PADES_PROFILE, 
					FPConfigFile.DEF_SIGN_PADES_PROFILE));

			
			// se abilitato, allega la CIP ...
			
			if (!(FPMainFrame.cfg.getBinElement(FPConfigFile.INCLUDE_CHAIN, true)) ||
					caCerts == null) {
				trace("[signFile] No chain to add.");				
			} 
			else {
				
				trace("[signFile] Adding certificate chain " + " of length " + caCerts.length + " to envelope...");
				
		        for (int i = 0; i < caCerts.length; i++) {
		           CertDBItem cdbItem = caCerts[i];
		           trace("[signFile] Adding cert name: " + cdbItem.getName());
		           spdf.addSignatureCertificate(cdbItem.getCert(true));
		        }
		        
			}

			// if the input file name is equal to thet output name
			// we must add the milliseconds to be safe
			
			String tmpPDFName = destName;
			boolean inputOutputAreEquals = false;
			
			// se il file output  uguale all'input, cjhemo aggiungiamo un 
			// refisso usando i millisecondi 
			if (dest.equals(file)) {
				
				// The output is the file being read, so the signature goes to a name made of the
				// current milliseconds plus the file name, moved over the original after closing;
				// time 12345 and "x.pdf" give "12345x.pdf".
				long time = System.currentTimeMillis();
				tmpPDFName = time + file.getName();
				inputOutputAreEquals = true;
			}
			
		   	FileOutputStream fos = new FileOutputStream(tmpPDFName);
			
		   	// if simulating cache managed, we must
		   	// log in to the token by the specific cached password ..
		   	if (parentDialog.getPIN() != null) {
			   	trace("[signFile] login using gemalto cached pin");
			   	FPMainFrame.cps.login(parentDialog.getPIN());
		   	}

			// Reads the opened PDF and writes the signed revision to fos for alias.
			spdf.addSignatureRevision(alias, fos , null);
			
			// se necessario copiamo il pdf con tmpfilename si destfilename ...
			if (inputOutputAreEquals) {
				
				File newFile = new File(destName);
				// The stream is closed before moveFile so every byte is on disk before the rename
				// or copy.
				fos.close();

				moveFile(new File(tmpPDFName), newFile);
			}
			
			lastProcessedFile = new File(destName);
			numFileSigned++;

			// update the data strucures ...
			processed[step] = true;
			
			// Copy, delete, logout and dialog update follow the same rules as in the P7 path.
			String copypath = parentDialog.getCopyDirName();
			
			// Do we have to copy the processed file to the copy folder ?
			if (copypath != null) {
				
				FileInputStream in = null;
				
				FileOutputStream out = null;
				
		      	if (!copypath.endsWith(File.separator)) {
		      		copypath += File.separator;
		      	}
		   	
		      	try {
					trace("[signFile] Copying original " + file.getAbsolutePath() + " in" + copypath);
		      		in = new FileInputStream(file.getAbsolutePath());
		      		out = new FileOutputStream(copypath + file.getName());
		   
		      	    Streams.pipeAll(in, out);
		      	    
					trace("[signFile] Copy done.");
					
				} catch (Exception e) {
					trace("[signFile] Exception copying original " + e.getMessage());					
					e.printStackTrace();
				}
				finally {
					try { in.close();
					} 
					catch (Exception e) { }
					
					try { out.close(); } catch (Exception e) { }
				}
		  
			}
			
			if (deleteOrig && !file.getAbsolutePath().equalsIgnoreCase(destName))
			{
				try {
					file.delete();
					trace("[signFile] original successfully deleted.");
				} catch (Exception e) {
					trace("[signFile] Exception deleting original. " + e.getMessage());					
					e.printStackTrace();			
				}
			}
					
			if (parentDialog.getPIN() != null) {
				trace("[signFile] logging out");
				FPMainFrame.cps.logout();
			}
			
	    	execute(WRITE_PROCESSED);
		   	
		} catch (CapiException e) {
				e.printStackTrace();
				errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
				trace("[setEnvelopeInfo] CapiException signing file" + errMsg);

				// PIN_WRONG sets interrupted so doWork stops; any other error marks only this
				// file.
				if (e.getErrorCode() == CapiException.PIN_WRONG) {
					interrupted = true;
				   	processedErrCode[step] = SignMultiDialog.ERR_WRONG_PIN;
				}
				else
				   	processedErrCode[step] = SignMultiDialog.ERR_SIGNING;
				
		} catch (Exception e) {
				e.printStackTrace();
				errMsg = e.getMessage();
				trace("[setEnvelopeInfo] Exception signing file" + errMsg);
			   	processedErrCode[step] = SignMultiDialog.ERR_SIGNING;
		}
		    	
	}	
	
	/**
	 * Signs one XML file. If the file parses as a signed XML envelope, a co-signature tied to its
	 * last signer is added; otherwise a new signature is made that refers to the file by name.
	 * Naming, overwrite consent and in-place handling match the PDF path.
	 */
	private void signSingleFileXML(File file)
	{

		String destName = null;
				
		try {

			execute(ADD_SIGNER);
	    
			// write file in the new folder
			String path =  parentDialog.getOutDirName();
			
		   	// if null, put the signed file aside original ...
		   	if (path == null) {
		   		path = new File(file.getAbsolutePath()).getParent();
		   		
		   		if ((path != null) && !path.endsWith(File.separator))
		   			path += File.separator;
		   		
		  	} else // add the trailing separator if missing ...
		   		
		   		if (!path.endsWith(File.separator))
		   			path += File.separator;	
	    
		   	trace("[signFile] Signing file: " + file.getAbsolutePath());
		   	trace("[signFile] destination path: " + path);
	  
		   	// check that input file is not empty
		   	if (file.length() == 0 ) {
		   		trace("[signFile] document to sign is empty");
		   		processedErrCode[step] = SignMultiDialog.ERR_EMPTY_FILE;
		   		return;
		   	}
		   	
		   	// check file extention ..
		   	if (!file.getName().toLowerCase().endsWith( "." +
		   			FPMainFrame.cfg.getElement("xml.extension","xml").toLowerCase() ) ) {
		   		processedErrCode[step] = SignMultiDialog.ERR_WRONG_INPUT_FILE_EXT;
		   	   	return;
		   	}

		   	// if the string is already in the name is probably derived from a
		   	// previous signature
		   	if (file.getName().indexOf(FPMainFrame.dictionary.getString("MainFrame.signed.tag")) == -1) {

				StringBuffer sBuf = new StringBuffer(file.getName());
				sBuf.insert(file.getName().lastIndexOf('.'), FPMainFrame.dictionary.getString("MainFrame.signed.tag"));
		   		destName = path + sBuf.toString();
		   		File dest = new File(destName);
		   				
		   		for (int fidx = 0; fidx < files.size(); fidx++)
		   		if (dest.exists() && dest.isFile()
		   				&& dest.compareTo(files.elementAt(fidx)) == 0) {
		   			// file got from previous working, we must not change it
					trace("[signFile] Signed File already present to be signed, skip this");
					processedErrCode[step] = SignMultiDialog.ERR_SKIPPED;
					return;
		   		}		   	
		   	} else {
		   		destName = path + file.getName();
		   	}

		   	File dest = new File(destName);
		   	
		   	// check if filename exists
		   	if (dest.exists() && dest.isFile()) {
		   		trace("[signFile] File already present. Ask overwrite ...");

		   		if (Utils.showConfirmDialog(
				   	parentDialog,
					destName + ": " + FPMainFrame.dictionary.getString("SaveDataChecker.FileAlreadyExists.message"),
					FPMainFrame.dictionary.getString("SaveDataChecker.FileAlreadyExists.title"),
					JOptionPane.YES_NO_OPTION)
		   			!= JOptionPane.YES_OPTION) {
					processedErrCode[step] = SignMultiDialog.ERR_NO_OVERWRITE_BY_USER;
	   				return;
		   		} else {
					trace("[signFile] overwriting ....");
		   		}
		   	}
		   	
		   	if (!file.canRead()) {
				processedErrCode[step] = SignMultiDialog.ERR_CANNOT_READ_INPUT_FILE;
		   		return;
		   	}
			
		   	sxe = null;
			
		   	try {
		     	File parentDir = null;
		     	String baseURI = null;
		      	
		     	// The parent folder's URL becomes the base URI so relative references in the
		     	// document resolve; if it cannot be built, the envelope is parsed without one.
		     	if ((parentDir = file.getParentFile()) != null)
		     		try {
		     			baseURI = parentDir.toURI().toURL().toString();
		     		} catch (Exception e) {
		     			trace("Exception getting parent directory x baseURI: " + e.getMessage());
		     			baseURI = null;
		     		}
		      	
		     	if (baseURI != null) {
		     		trace("setting BaseURI to: " + baseURI);
		     		sxe = new SignedXMLEnvelope(new FileInputStream(file.getAbsolutePath()),baseURI);
		     	} else
		     		sxe = new SignedXMLEnvelope(new FileInputStream(file.getAbsolutePath()));
		   	} catch (CapiException e) {
		       // A CapiException from parsing means the file is not a signed envelope, and a new
		       // signature is made below; other exceptions go to the outer catch.
		       sxe = null;
		   	   trace("XML is unsigned.");
		   	}
			
			// Check which algorithm has to be used.
			String hashAlg = null;
			String tmphash = FPMainFrame.cfg.getElement(FPConfigFile.SIGN_HASH, 
					"SHA-256");
			if (tmphash.compareToIgnoreCase("SHA-1") == 0) {
				int ret = SettingsSign.sha1Warning(parentDialog,
						FPConfigFile.SIGN_HASH, true);
				switch (ret) {
				case 0:
					trace("0: abort");
					throw new CapiException("SHA1 Hash algorithm not allowed",
							50041);
				case 1:
					trace("1: SHA1");
					// The SHA-1 choice is passed as the name of DigestAlgorithm.SHA1; a null
					// hashAlg leaves the envelope's digest unchanged.
					hashAlg = DigestAlgorithm.SHA1.name();
					break;
				default:
					trace("2: SHA256");
					break;
				}
			}
			
			// if the input file name is equal to thet output name
			// we must add the milliseconds to be safe
			
			String tmpPDFName = destName;
			boolean inputOutputAreEquals = false;
			
			// se il file output  uguale all'input, cjhemo aggiungiamo un 
			// refisso usando i millisecondi 
			if (dest.equals(file)) {
				
				long time = System.currentTimeMillis();
				tmpPDFName = time + file.getName();
				inputOutputAreEquals = true;
			}
			
		   	FileOutputStream fos = new FileOutputStream(tmpPDFName);
			
		   	// if simulating cache managed, we must
		   	// log in to the token by the specific cached password ..
		   	if (parentDialog.getPIN() != null) {
			   	trace("[signFile] login using gemalto cached pin");
			   	FPMainFrame.cps.login(parentDialog.getPIN());
		   	}

			// Check whether the timesignature has to be enabled
			boolean includeTimeStamp = FPMainFrame.cfg.getBinElement("prefs.XMLEnvelope.includeTimeStamp", false);
			// The XML path has its own timestamp key, prefs.XMLEnvelope.includeTimeStamp.
			trace("[signFile] timeStampSignature: " + includeTimeStamp);

			if (sxe != null)
		    {
		      trace("[doSignature] adding co-signature referred to last signer ...");

		      String []signers = sxe.listSigners();
		      // with the XML we have to put signature timestamp. 
		      if (includeTimeStamp)
		    	  SignXMLVerifyList.setXMLSigTimeStamp(sxe);

		      if (hashAlg != null)
					sxe.setDigestAlg(hashAlg);

		      // The co-signature refers to index signers.length-1, the last listed signer; with
		      // two existing signers that is index 1.
		      sxe.addSigner(alias, null, true, signers.length-1, fos);	  	  	      
		    }
		    else
		    {
		    	trace("[doSignature] adding first signature ...");
		    	// New envelope for unsigned content, declared as text/xml in UTF-8.
		    	sxe = new SignedXMLEnvelope(3);
		    	sxe.setData("text/xml", "UTF-8");
		    	
			      if (includeTimeStamp)
			    	  SignXMLVerifyList.setXMLSigTimeStamp(sxe);
			      
		    	if (hashAlg != null)
					sxe.setDigestAlg(hashAlg);
		    	
		    	sxe.setBaseURI(file.getAbsoluteFile().getParentFile().toURI().toString()); // the name resolves against its folder
		    	sxe.setDetachedURI(file.getName());
		    	// The content is read from a fresh stream of the original, while the signature is
		    	// written to fos.
		    	sxe.addSigner(alias, null, true, new FileInputStream(file.getAbsolutePath()), fos);		    		    	
		    }
			
			// se necessario copiamo il pdf con tmpfilename si destfilename ...
			if (inputOutputAreEquals) {
				
				File newFile = new File(destName);
				fos.close();

				moveFile(new File(tmpPDFName), newFile);
			}
			
			lastProcessedFile = new File(destName);
			numFileSigned++;

			// update the data strucures ...
			processed[step] = true;
			
			String copypath = parentDialog.getCopyDirName();
			
			// Do we have to copy the processed file to the copy folder ?
			if (copypath != null) {
				
				FileInputStream in = null;
				
				FileOutputStream out = null;
				
		      	if (!copypath.endsWith(File.separator)) {
		      		copypath += File.separator;
		      	}
		   	
		      	try {
					trace("[signFile] Copying original " + file.getAbsolutePath() + " in" + copypath);
		      		in = new FileInputStream(file.getAbsolutePath());
		      		out = new FileOutputStream(copypath + file.getName());
		   
		      	    Streams.pipeAll(in, out);
		      	    
					trace("[signFile] Copy done.");
					
				} catch (Exception e) {
					trace("[signFile] Exception copying original " + e.getMessage());					
					e.printStackTrace();
				}
				finally {
					try { in.close();
					} 
					catch (Exception e) { }
					
					try { out.close(); } catch (Exception e) { }
				}
		  
			}
			
			if (deleteOrig && !file.getAbsolutePath().equalsIgnoreCase(destName))
			{
				try {
					file.delete();
					trace("[signFile] original successfully deleted.");
				} catch (Exception e) {
					trace("[signFile] Exception deleting original. " + e.getMessage());					
					e.printStackTrace();			
				}
			}
					
			if (parentDialog.getPIN() != null) {
				trace("[signFile] logging out");
				FPMainFrame.cps.logout();
			}
			
	    	execute(WRITE_PROCESSED);
		   	
		} catch (CapiException e) {
				e.printStackTrace();
				errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
				trace("[setEnvelopeInfo] CapiException signing file" + errMsg);

				if (e.getErrorCode() == CapiException.PIN_WRONG) {
					interrupted = true;
				   	processedErrCode[step] = SignMultiDialog.ERR_WRONG_PIN;
				}
				else
				   	processedErrCode[step] = SignMultiDialog.ERR_SIGNING;
				
		} catch (Exception e) {
				e.printStackTrace();
				errMsg = e.getMessage();
				trace("[setEnvelopeInfo] Exception signing file" + errMsg);
			   	processedErrCode[step] = SignMultiDialog.ERR_SIGNING;
		}
		    	
		
	}	
	
	/**
	 * Moves from onto to; when a rename is not possible the content is copied over to and from is
	 * removed. A failed copy throws and keeps from.
	 */
	private static void moveFile(File from, File to) throws IOException
	{
		// renameTo reports failure by returning false, for example across file systems, and then
		// the copy below is used.
		if (from.renameTo(to))
			return;
		FileInputStream in = new FileInputStream(from);
		try {
			FileOutputStream out = new FileOutputStream(to);
			try {
				Streams.pipeAll(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		from.delete();
	}

	/**
	 * Document of the current XML or PDF file, replaced for each file.
	 */
	private SignedXMLEnvelope sxe = null;
	private SignedPDF spdf = null;

	/**
	 * Report texts shared by writeReport and writeReportNoFileSigned; static so the static writer
	 * can use them.
	 */
	final static String lineaTratt = "---------------------------------------";

	final static String title = "Firma Unica Soluzione - File Log";

	final static String totProcessed = "Totale file processati: ";

	final static String totSigned = "Totale file firmati: ";

	final static String totUnSigned = "Totale file non firmati correttamente: ";

	/**
	 * Runs through STOP_EXEC at the end of every run. With errMsg set it shows that text as a
	 * warning; otherwise it shows the totals and sets errCode to the signed count. It then writes
	 * the report, passes the code on in exit mode and leaves only the OK button enabled.
	 */
	private void stopWork() {

		parentDialog.stopProgressBar();

		trace("[swingFunctions]called STOP ...");
		
		parentDialog.stopProgressBar();

		// errMsg is non-null after a setup failure and also after any failed file, since later
		// successes do not clear it; in both cases the warning replaces the totals and errCode
		// keeps its setup value.
		if (errMsg != null) {

			JOptionPane.showMessageDialog(parentDialog, errMsg, 
					FPMainFrame.dictionary.getString("SignerDetail.ErrorCK.label"), 
					JOptionPane.WARNING_MESSAGE);

			if (!exitOnTermination)
				parentDialog.DSUmf.appendToMsgArea(errMsg);

		} else {

			// also here some checking for interruption ...

		    if (interrupted)
		    	errMsg = FPMainFrame.dictionary.getString("SignDialog.Directory.Interrupted.message"); 
		    else
		    	errMsg = "";
		    
			// errMsg is reused as the last line: the interrupted note, or empty. With 10 files, 7
			// signed and a cancel, the dialog shows 10, 7 and the note.
			JOptionPane.showMessageDialog(parentDialog
							, FPMainFrame.dictionary.getString("SignDialog.Directory.TotalInput.message")
							  + " " + files.size() + "\n"
				  			  + FPMainFrame.dictionary.getString("SignDialog.Directory.TotalOutput.message")
				  			  + " " + numFileSigned + "\n"
							  + errMsg
							, FPMainFrame.dictionary.getString("MainFrame.jMenuItemSignMulti.label"), 
							JOptionPane.PLAIN_MESSAGE);

			if (!exitOnTermination) {
				parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary
						.getString("SignDialog.Directory.TotalInput.message")
						+ " " + files.size());

				parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary
						.getString("SignDialog.Directory.TotalOutput.message")
						+ " " + numFileSigned);
			}

			if (interrupted && !exitOnTermination) 
					parentDialog.DSUmf.appendToMsgArea(errMsg);

			trace("[stopWork] file signed: " + numFileSigned);
			// On this branch the result code is the number of signed files, for example 7.
			errCode = numFileSigned;
		}

		trace("[stopWork] errCode/filesigned: " + errCode);

		// write report to log file ...
		writeReport(parentDialog.signType);
		
		// In exit mode the code is stored in SignMultiDialog.errorCode for the caller.
		if (exitOnTermination)
			SignMultiDialog.errorCode = errCode;

		parentDialog.buttonAdd.setEnabled(false);
		parentDialog.buttonRemove.setEnabled(false);
		parentDialog.buttonRemoveAll.setEnabled(false);
		parentDialog.buttonSign.setEnabled(false);
		parentDialog.okButton.setEnabled(true);

		// Inserisco un focus listener che faccia la richiesta della
		// messa a fuoco del bottone quando la finestra guadagna il
		// focus.
		parentDialog.addWindowFocusListener(new WindowAdapter() {
			// Gives the OK button focus each time the window regains focus; a new listener is
			// added at each stop.
			public void windowGainedFocus(WindowEvent e) {
				parentDialog.okButton.requestFocusInWindow();
			}
		});
		
		parentDialog.setEnabled(true);
		
	}

	/**
	 * Overwrites the report file for the sign type with a header, totals, the unsigned count and
	 * one line per unprocessed file with its code. With 5 files and 3 signed it writes 2, then two
	 * "File: path, codice errore: code" lines.
	 */
	private void writeReport(int signType)
	{
		String reportFile = getReportName(signType);

		trace("[stopWork] writing report to log: " + reportFile);

		// write report to log file ....
		BufferedWriter out = null;
		
		//Get the line separator for the platform ...
	    String nl = java.lang.System.getProperty("line.separator");

		try {      

				String line = null;
				FileWriter fstream = new FileWriter (reportFile);    
			    out = new BufferedWriter(fstream);
				
			    line = lineaTratt;
			    out.write(line + nl);
			    line = title;
			    out.write(line + nl);
			    line = lineaTratt;
			    out.write(line + nl);
			    out.write(" "+ nl);
			    line = lineaTratt;
			    out.write(line + nl);
			    line = totProcessed + files.size();
			    out.write(line + nl);
			    line = totSigned + numFileSigned;
			    out.write(line + nl);
			    
			    int totUnSig;
			    
			    // An empty list writes zero and returns early; the finally still closes the
			    // writer.
			    if (files.size() == 0) {
					line = totUnSigned + "0";
					out.write(line + nl);
			    	return;
			    }
			    
			    // The two checks on numFileSigned both compare with files.size(); the per-file
			    // lines are written only when some file was not signed.
			    if (numFileSigned == files.size()) {
			    	line = totUnSigned + "0";
					out.write(line + nl);
			    }
			    
			    if (numFileSigned < files.size()) {
			    	totUnSig = files.size()-numFileSigned;
			    	line = totUnSigned + totUnSig;
			    	out.write(line + nl);
			    	
			    	for (int i = 0; i < processed.length; i++) {
			    		if (!processed[i]) 
			    			out.write("File: " + files.elementAt(i).getAbsolutePath() + 
			    						", codice errore: " + processedErrCode[i]+ nl);
			    	}
			    	  
			    }
			    
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
		   try {
		   		if (out != null)
		   			out.close();
		   } catch (IOException e) {
		   }
		}
	}

	
	/**
	 * Picks the report path by sign type: 2 reads report.pdf.multisign, 3 report.xml.multisign,
	 * any other value report.multisign, each defaulting to a log file of that name in the user
	 * home.
	 */
	protected static String getReportName(int signType) {
		
		String reportFile = FPMainFrame.cfg.getElement("report.multisign", 
							 FPMainFrame.user_home + FPMainFrame.FILE_SEP + "report.multisign.log") ;
		
		if (signType == 2) {
			reportFile = FPMainFrame.cfg.
							getElement("report.pdf.multisign",  FPMainFrame.user_home
										+ FPMainFrame.FILE_SEP + "report.pdf.multisign.log");
		} else if (signType == 3) {
			reportFile = FPMainFrame.cfg.
				getElement("report.xml.multisign",  FPMainFrame.user_home
							+ FPMainFrame.FILE_SEP + "report.xml.multisign.log");			
		} 
		
		return reportFile;
	}
	
	/**
	 * Writes the same header with every total at zero; the error line is added only when err is at
	 * most 0, so -3 writes it and 4 does not.
	 */
	protected static void writeReportNoFileSigned(int type, int err)
	{
		String reportFile = getReportName(type);
		trace("[stopWork] writing report to log: " + reportFile);

		// write report to log file ....
		BufferedWriter out = null;
		
		//Get the line separator for the platform ...
	    String nl = java.lang.System.getProperty("line.separator");

		try {      

				String line = null;
				FileWriter fstream = new FileWriter (reportFile);    
			    out = new BufferedWriter(fstream);
				
			    line = lineaTratt;
			    out.write(line + nl);
			    line = title;
			    out.write(line + nl);
			    line = lineaTratt;
			    out.write(line + nl);
			    out.write(" "+ nl);
			    line = lineaTratt;
			    out.write(line + nl);
			    line = totProcessed + "0";
			    out.write(line + nl);
			    line = totSigned + "0";
			    out.write(line + nl);
			    line = totUnSigned + "0";
				out.write(line + nl);
							    
				if (err <= 0) {
					line = "Procedura terminata con errore: " + err;
					out.write(line + nl);
				}
			    
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
		   try {
		   		if (out != null)
		   			out.close();
		   } catch (IOException e) {
		   }
		}
	
	}

	/**
	 * Runs the dialog work for the code in execType. GET_OTP is the only case that feeds a result
	 * back, through otp or errMsg.
	 */
	protected void swingFunctions()	
	{	
		
		switch(execType)
		{
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			// The bar's range is the number of selected files.
			parentDialog.runProgressBar(files.size());
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;

		case ADD_SIGNER:
			trace("[swingFunctions]Executing ADD_SIGNER...");
			// step is zero-based, so the third file shows as 3 of files.size().
			parentDialog.updateProgressBar(step+1, files.size());
			trace("[swingFunctions]ADD_SIGNER Done.");
			break;

		case WRITE_PROCESSED:
			parentDialog.addProcessed(lastProcessedFile);
			break;
			
		case GET_OTP:
			JPasswordField pf = new JPasswordField();
		    pf.addAncestorListener(new RequestFocusListener());
			// RequestFocusListener puts the cursor in the password field; OK stores the code in
			// otp, and a cancel sets errMsg, which setEnvelopeInfo checks right after execute
			// returns.
			int okCxl = JOptionPane.showConfirmDialog(null, pf, 
					FPMainFrame.dictionary.getString("SignDialog.Insert.OTP"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (okCxl == JOptionPane.OK_OPTION) {
				otp = new String(pf.getPassword());

			}
			else {
				trace("[swingFunctions]GET_OTP: canceled.");
				errMsg = FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user");
				return;
			}
				
			break;					
			
		case STOP_EXEC:
			stopWork();
			break;
		}
	}
	
	/**
	 * Only stores references; the files vector is kept as given, not copied, and every method
	 * reads it directly.
	 */
	public SignMultiChecker(SignMultiDialog parentDialog, String alias, Vector<File> files, boolean exitOnTermination, boolean withTimeStamp, boolean deleteorig) 
	{
		this.parentDialog = parentDialog;
		this.alias = alias;
		this.files = files;
		this.exitOnTermination = exitOnTermination;
		this.deleteOrig = deleteorig;
	}

	/**
	 * Static so the static report helpers can log; each line is prefixed with the class tag and
	 * sent to SaveOutput.
	 */
	protected static void trace(String msg) {
		 SaveOutput.println("[SignMultiChecker]" + msg);
	}
}

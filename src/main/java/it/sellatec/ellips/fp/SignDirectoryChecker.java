/*
 * Signs every file a filter picks from one directory, as a background worker driven by a Swing
 * dialog. doWork first calls setEnvelopeInfo, which checks the signer key length, fetches the
 * certificate chain, reads format options and lists the files. It then loops over them, signing a
 * PDF as a new signature revision or any other file into a P7M envelope. Progress and results
 * reach the dialog through execute with PREPARE_EXEC, ADD_SIGNER and STOP_EXEC, which
 * swingFunctions switches on. The two sides share errMsg, contents, step, numFileSigned and
 * interrupted.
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
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

/**
 * Utility class to sign the set of files of a directory.
 */

public class SignDirectoryChecker extends FPWorker
{
    /**
     * Owner dialog: it supplies the output and input directories and the progress bar with its
     * cancel state, and receives the final message.
     */
    SignDirDialog 		parentDialog;
    
    // execution types
    private final int   PREPARE_EXEC    = 1;
    /**
     * These codes are passed to execute and read back as execType in swingFunctions, so their
     * values must stay distinct.
     */
    private final int   ADD_SIGNER      = 2;
    private final int   STOP_EXEC       = 3;

    /**
     * Non-null after preparation means nothing was signed; stopWork then shows it as a warning
     * instead of the summary.
     */
    private String      errMsg          = null;
    private String      validity        = new String();
    private String      alias;
    private String      dir;
    
    /**
     * The signed envelope
     */
    private SignEnvelope se=null;
    /**
     * Unlike se, this is not freed or cleared after each PDF and keeps the last SignedPDF.
     */
    private SignedPDF    spdf = null;
    /**
     * Sign every file as P7M, PDF files included?
     */
    boolean isDirSignP7 = true;
    
    /**
     * Chain added to each signature; null means none. It may be a partial chain taken from a
     * CertDBException.
     */
    private CertDBItem[] caCerts = null;

    /**
     * Will Sign envelope be saved in PEM format?
     */
    boolean  isPem      = false;

    /**
     * Will Sign envelope be saved in detached format?
     */
    boolean  detached   = false;
    
    /**
	 * Flag to control the termination of the process
	 */
	boolean				interrupted	= false;
	
	/**
	 * Extension of the signed files
	 */
	private String signedExt = null;
	
	/**
	 * Files picked by setEnvelopeInfo; stays null if preparation fails before the listing.
	 */
	private File []contents = null;
	/**
	 * Counts only files whose signing returned without exception, so it can be below
	 * contents.length in the summary.
	 */
	private int numFileSigned = 0;
	
	/**
	 * Exit the application when the process ends
	 */
	private boolean exitOnTermination;
	
	/**
	 * Flag to control time stamping
	 */
	private boolean withTimeStamp = false;
	
    /**
     * The loop index is a field so swingFunctions can report step+1 of contents.length on
     * ADD_SIGNER.
     */
    int step = 0;
    /**
     * Method that does the main task: signs each file found
     * in the directory.
     */
    @Override
    protected void doWork() {
        trace("SignDirectoryChecker");
        setEnvelopeInfo();      // set the envelope...
        // A preparation error skips the loop but STOP_EXEC still runs, so the dialog always gets a
        // result.
        if (errMsg == null)
        {
            execute(this.PREPARE_EXEC);
            // The extension is compared case-insensitively below, so with "pdf" a file named
            // "Report.PDF" still takes the PDF path.
            String pdfExt = FPMainFrame.cfg.getElement(
					"pdf.extension", 
					"pdf");
            
            for (step=0; step<contents.length; step++)
            {
            	
            	try {
            		// The PDF path is used only when directory signing is not in P7 mode;
            		// otherwise PDFs are enveloped like any other file.
            		if(contents[step].getName().toLowerCase().endsWith("."+pdfExt.toLowerCase()) && !isDirSignP7)
            			signSinglePDFFile(contents[step]);
            		else
            			signSingleFile (contents[step]);
            		
            		// Cancellation is checked only after a file is signed successfully, so a
            		// cancel during a failing file takes effect after the next success.
            		numFileSigned++;
					if (parentDialog.pbar
							.isCanceled()) {
						interrupted = true;
						trace("[doWork] Directory sign interrupted by user");
						break;
					}
				} catch (Exception e) {
					trace("[doWork] Exception while adding signer:" + e.getMessage());
					e.printStackTrace();
				}
            }
        }
        execute(this.STOP_EXEC);
    }


    /**
     * This method prepares the signing: checks the signer key length,
     * gets the signer certificate chain, reads the saving mode (PEM or DER)
     * and the detached mode, and lists the files to sign.
     */
    private void setEnvelopeInfo()
    {
        
        // Every early return below sets errMsg, which is how doWork knows to skip signing.
        trace("[setEnvelopeInfo] Signer alias is " + alias);

        try   // get certificate and chain
        {
            Certificate capiCer = new Certificate(
                FPMainFrame.cps.getCertificate(alias).getBytes());

            // check key length
            int kLen    = FPMainFrame.cps.getKeyLength(alias);
            int minKeyLen   = FPMainFrame.cfg.getIntElement(FPConfigFile.SIGN_MIN_KEY_LEN, 
            		FPConfigFile.DEF_SIGN_MIN_KEY_LEN);
            // For a certificate whose notBefore lies strictly between the two regulation
            // constants, the configured minimum is replaced by 2048 bits. For example, a
            // configured 1024 with such a certificate becomes 2048, so a 1024-bit key is refused.
            if (Constants.DPCM_AGID_189_2017_DEADLINE.before(capiCer.getInternalCert().getNotBefore())  
    				&& Constants.DPCM_AGID_121_2019.after(capiCer.getInternalCert().getNotBefore()))
    		{
    			minKeyLen=2048;
    		}
            if (kLen < minKeyLen)     
            {
                trace("[setEnvelopeInfo] Signer key length is too small");
                errMsg = FPMainFrame.dictionary.getString("Signer.keylen.less.than") + " " + minKeyLen;
                return;
            }

            if(!FPMainFrame.cfg.getBinElement(
                    FPConfigFile.INCLUDE_CHAIN, true))
            {
                // The INCLUDE_CHAIN flag is checked again in both signing methods, so a chain set
                // below is still left out when it is false.
                caCerts = null;
            }
                                    
            String crt = FPMainFrame.cps.getCertificate(alias);
            
        	trace("[setEnvelopeInfo] Getting certificate chain for envelope...");
        	
        	CertDBItem certItem;
        	try {
        		// The lookup may fail or return null; in both cases the chain is fetched from the
        		// decoded certificate bytes instead of from the database item.
        		certItem = FPMainFrame.cdb.contains(Util.base64DecodeStr(crt)); 
        		// it may be null
        	}
        	catch(Exception e) {
        		trace("Ignored exception: " + e.getMessage());
        		certItem = null;
        	}

            try {
        		if(certItem != null) {
                    trace("[setEnvelopeInfo] Signer has certDB item");
        			caCerts =   FPMainFrame.cdb.onLineVerify(
    			                HTTP.defaultConfig, certItem);
        		}
        		else
        			caCerts =   FPMainFrame.cdb.onLineVerify(
    			                HTTP.defaultConfig, Util.base64DecodeStr(crt));
        	} // we got the complete chain
        	catch (CertDBException e) {
                trace("[setEnvelopeInfo] Status signer cert in certDB: " + e.getMessage());
                if(SaveOutput.isLogginActive())
                	e.printStackTrace();
                
        		// The status error still carries whatever chain was built, so signing goes on with
        		// it.
        		caCerts = e.getChain();
        	}
        	catch (CapiException e) {
                trace("[setEnvelopeInfo] CapiException occurred getting signer chain: " + e.getMessage());
                if(SaveOutput.isLogginActive())
                	e.printStackTrace();
        		
        		caCerts = null; // don't add chain
        	}
        	
        	File myDir = new File(dir);
        	isDirSignP7 = FPMainFrame.cfg.getBinElement(FPConfigFile.DIR_SIGN_IS_P7MODE, true);
        	
        	signedExt = FPMainFrame.cfg.getElement(
					"signed.extension", 
					"p7m");
        	
        	int mode = FPMainFrame.cfg.getIntElement(
					"prefs.envelope.saveFormat", 
					FPConfigFile.DEF_ENV_SAVE_FORMAT);
            // Save format: 1 means DER, 2 means PEM, and any other value falls back to PEM.
            switch(mode)
            {
                case 1:
                    isPem = false;
                    trace("[setEnvelopeInfo] will save in DER format");
                    break;
                case 2:
                    isPem = true;
                    trace("[setEnvelopeInfo] will save in PEM format");
                    break;
                default:
                    isPem = true;
                    trace("[setEnvelopeInfo] DEFAULT: will save in PEM format");
                    break;
            }
            if(FPMainFrame.cfg.getBinElement(
                    "prefs.p7Envelope.generate.detached",
                    false))
            {
                trace("[setEnvelopeInfo] detach mode");
                detached = true;
            }
            
            // The null filter arguments define which files count as unsigned; the trace and error
            // text call the result unsigned files.
            FileFilter select = new FileListFilter (null, null);
            contents = myDir.listFiles( select );
            // listFiles returns null when the path is not a readable directory, so null and empty
            // are both reported as no files found.
            if (contents == null || contents.length <= 0)
			{
				trace("[setEnvelopeInfo] No unsigned file found in " + myDir.getName());
				errMsg = FPMainFrame.dictionary
						.getString("SignDialog.Directory.NoFileFound");
				return;
			}
			else
			{
				trace("[setEnvelopeInfo] Found " + contents.length + " unsigned files to sign .... in " + myDir.getName());
			}

        }
        catch (CapiException e)
        {
            trace("[setEnvelopeInfo] CapiException " + e.getErrorCode() + " " + e.getMessage());
            // The error code is mapped to a user message, so a failed certificate or key lookup
            // ends preparation without signing.
            errMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
        }
    }
       

    /** 
     * Method that signs a single file into a P7M envelope
     * saved in the output directory.
     */
    private void signSingleFile (File file) throws Exception 
    {
        try {
        // The progress update is sent before signing, so the bar advances even for a file that
        // then fails.
        execute(this.ADD_SIGNER);   // update progress bar
        
        se = new SignEnvelope();
        
		trace("[signFile] Signing file: " + file.getName());
		
        // The second argument is 2 for detached and 1 otherwise.
        se.setData(file.getAbsolutePath(), detached?2:1);
        
        boolean timeStampSignature = FPMainFrame.cfg.getBinElement(
		        "prefs.p7Envelope.includeTimeStamp", 
		        false);
			trace("[signFile] timeStampSignature: " + timeStampSignature );
			trace("[signFile] withTimeStamp: " + withTimeStamp );
			// check if time stamping is necessary/
			if(withTimeStamp && !timeStampSignature) {
				se.setSigTimeStamp();
			}
			
			if(!withTimeStamp && timeStampSignature) {
				se.unSetSigTimeStamp();
			}
			
        if(FPMainFrame.cfg.getBinElement(
                FPConfigFile.INCLUDE_CHAIN, true) && caCerts != null)
        {

        	trace("[signFile] Adding certificate chain " + " of length " + caCerts.length + " to envelope...");
        	
            
			for(int i=0; i< caCerts.length; i++) {
				CertDBItem cdbItem = caCerts[i];
				trace("[signFile] Adding cert name: " + cdbItem.getName());
				// Each chain certificate is embedded before the signer is added.
				se.addCertificate(cdbItem.getCert(true));
			}
			
        } else {
			trace("[signFile] No chain to add.");
		}  
        
        // add signer...
        
        se.addSigner(alias, true /*enveloped*/);

        String path = parentDialog.getOutDirName();
		if(!path.endsWith(File.separator)) path += File.separator;
		
		// Name clashes are resolved by numbering: with signedExt "p7m", "a.txt" gives "a.txt.p7m",
		// then "a.txt(1).p7m", "a.txt(2).p7m" and so on until a free name is found.
		String destName = path + file.getName() + "." + signedExt; 
		// check there is not another file with the same name already present
		File dest = new File(destName);
		int uniqueFileNameIdx = 0;
		while (dest.exists() && dest.isFile()) {
			trace("[signFile] File already present. Rename it");
			destName = path + file.getName() +"(" + ++uniqueFileNameIdx + ")." + signedExt; 
			dest = new File(destName);
		}
        
        se.save(destName, isPem);
        }
        catch(Exception e) {
        	throw e;
        }
        finally {
        	// The native envelope is freed whether the save worked or threw, and se is cleared so
        	// the next file starts fresh.
        	if (se != null) se.free();
        	se = null;
        }
    }
    
    
    
    private void signSinglePDFFile (File file) throws Exception 
    {
        try {
        execute(this.ADD_SIGNER);   // update progress bar
        
        
        
		trace("[signFile] Signing PDF file: " + file.getName());
		
		// Failures here are thrown as CapiException with a code, which doWork logs before moving
		// to the next file.
		if(!file.canRead()) {
			String errMsg =FPMainFrame.dictionary.getString("InputFile.CannotRead");;
			throw new CapiException(errMsg, 50000);
		}
		
		spdf = new SignedPDF(file.getAbsolutePath());
		
		int certLevel = spdf.getCertificationLevel();
		
		// Certification level 1 forbids any change to the PDF, so adding a signature revision is
		// refused.
		if(certLevel == 1) {
			String errMsg = "PDF is certified and no changes are allowed.";
			trace(errMsg);
			throw new CapiException(errMsg, 50026);
		}

		// sign digest
		String tmphash = FPMainFrame.cfg.getElement(FPConfigFile.SIGN_HASH, "SHA-256");
		if(tmphash.compareToIgnoreCase("SHA-1") == 0) {
			// ask user confirmation;
			int ret = SettingsSign.sha1Warning(parentDialog, FPConfigFile.SIGN_HASH, true);
			// The dialog's answer picks the digest: 0 aborts this file, 1 uses SHA-1, and 2 or any
			// other value leaves the digest unset here.
			switch(ret) {
			case 0:
				trace("0: abort");
				throw new CapiException("SHA1 Hash algorithm not allowed", 50041);
			case 1:
				trace("1: SHA1");
				spdf.setDigestAlg(SignedEnvelope.SHA1);
				break;
			case 2:
			default:
				trace("2: SHA256");
				break;
			}
		}
		
		
		
		boolean timeStampSignature = FPMainFrame.cfg.getBinElement(
		        "prefs.p7Envelope.includeTimeStamp", 
		        false);
        
			trace("[signFile] timeStampSignature: " + timeStampSignature );
			trace("[signFile] withTimeStamp: " + withTimeStamp );
			// check if time stamping is necessary/
			if(withTimeStamp) {
				SignPDFVerifyList.setSigTimeStamp(spdf);
			}
		
		spdf.setPadesProfile(
				FPMainFrame.cfg.getIntElement(
						FPConfigFile.SIGN_PADES_PROFILE, 
						FPConfigFile.DEF_SIGN_PADES_PROFILE));
		
        if(FPMainFrame.cfg.getBinElement(
                FPConfigFile.INCLUDE_CHAIN, true) && caCerts != null)
        {

        	trace("[signFile] Adding certificate chain " + " of length " + caCerts.length + " to envelope...");
        	
            
			for(int i=0; i< caCerts.length; i++) {
				CertDBItem cdbItem = caCerts[i];
				trace("[signFile] Adding cert name: " + cdbItem.getName());
				spdf.addSignatureCertificate(cdbItem.getCert(true));
			}
			
        } else {
			trace("[signFile] No chain to add.");
		}  
        
        
        String path = parentDialog.getOutDirName();
		if(!path.endsWith(File.separator)) path += File.separator;
		
		String tmpPDFName = file.getName();
		
		// check whether destination directory is the input one
		File fileDirIn = new File(parentDialog.getDirName());
		File fileDirOut = new File(parentDialog.getOutDirName());
		boolean inputOutputAreEquals = false;
		// When output and input are the same directory, the signed copy is first written under a
		// name prefixed with the current time in milliseconds, so the source PDF is not
		// overwritten while it is being read.
		if(fileDirIn.equals(fileDirOut)) {
			long time = System.currentTimeMillis();
			tmpPDFName = time + file.getName();
			inputOutputAreEquals = true;
		}
		
		FileOutputStream fos = new FileOutputStream(path + tmpPDFName);

		
		try {
	        spdf.addSignatureRevision(alias, fos, null);
		}
		catch(Exception e) {
			fos.close();
			File newFile = new File(path + tmpPDFName);
			newFile.delete();
			throw e;
		}
        
		fos.close();
		// Replace the original with the signed file, so the signed file takes the original's place
		// in the shared directory.
		if(inputOutputAreEquals) {
			File newFile = new File(path + file.getName());
			
			// The temporary signed file then replaces the original under its own name.
			Files.move(new File(path + tmpPDFName).toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
        }
        catch(Exception e) {
        	throw e;
        }
    }
    
    
    /**
     * Method that stops the progress bar and shows the result
     * of the process.
     */
    private void stopWork()
    {
        parentDialog.stopProgressBar();
        trace("[swingFunctions]called STOP ...");
        parentDialog.stopProgressBar();
        

		// A preparation error shows only the warning; there is no summary because no file was
		// signed.
		if(this.errMsg != null)  {
			JOptionPane.showMessageDialog(
				parentDialog, errMsg, FPMainFrame.dictionary.getString("SignerDetail.ErrorCK.label"), JOptionPane.WARNING_MESSAGE);
		
			if(!exitOnTermination)
				parentDialog.DSUmf.appendToMsgArea(errMsg);
		}
		else
		{
			if(interrupted) {
				// errMsg is reused here as the last line of the summary: the interruption text, or
				// empty after a full run.
				errMsg =FPMainFrame.dictionary.getString("SignDialog.Directory.Interrupted.message");
			}
			else
				errMsg = "";
			JOptionPane.showMessageDialog(
					parentDialog, 
					FPMainFrame.dictionary.getString("SignDialog.Directory.TotalInput.message") + " " + contents.length + "\n" +
					FPMainFrame.dictionary.getString("SignDialog.Directory.TotalOutput.message") + " " + numFileSigned + "\n" + errMsg,
					FPMainFrame.dictionary.getString("SignDialog.Directory.Title"), 
					JOptionPane.PLAIN_MESSAGE);
			
			if(!exitOnTermination) {
				parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary.getString("SignDialog.Directory.TotalInput.message") + " " + contents.length);
				parentDialog.DSUmf.appendToMsgArea(FPMainFrame.dictionary.getString("SignDialog.Directory.TotalOutput.message") + " " + numFileSigned);
			}
			
			if(interrupted && !exitOnTermination)
				parentDialog.DSUmf.appendToMsgArea(errMsg);
		}
		
		// In exit mode the message area updates above are skipped and the application exits after
		// the dialog is closed.
		if(exitOnTermination)
			parentDialog.DSUmf.exitFP(false);
		parentDialog.setEnabled(true);
    }


    /**
     * Method invoked from the doWork() method to do the swing stuff
     */
    @Override
    protected void swingFunctions()
    {
        // Each case matches one execute call in doWork: PREPARE_EXEC sets the bar's range,
        // ADD_SIGNER moves it, STOP_EXEC reports.
        switch(execType)
        {
            case PREPARE_EXEC:
                trace("[swingFunctions]Executing PREPARE_EXEC...");
                parentDialog.runProgressBar(contents.length);
                trace("[swingFunctions]PREPARE_EXEC Done.");
                break;
            case ADD_SIGNER:
                trace("[swingFunctions]Executing ADD_SIGNER...");
                parentDialog.updateProgressBar((step+1),contents.length);
                trace("[swingFunctions]ADD_SIGNER Done.");
                break;

            case STOP_EXEC:
                stopWork();
                break;
        }
    }
    
    /**
     * Creates the worker that signs the files of a directory.
     * @param c the dialog that owns the process.
     */
    public SignDirectoryChecker (SignDirDialog c, String sAlias, String sDir, boolean exitOnTermination, boolean withTimeStamp) 
    {
        // Only the inputs are stored here; options, chain and the file list are read later by
        // setEnvelopeInfo.
        this.parentDialog = c;
        this.alias = sAlias;
        this.dir = sDir;
        this.exitOnTermination = exitOnTermination;
        this.withTimeStamp = withTimeStamp;
    }
    

    // debugging method
    private void trace(String msg) { SaveOutput.println("[SignDirectoryChecker]" + msg); }
    
}

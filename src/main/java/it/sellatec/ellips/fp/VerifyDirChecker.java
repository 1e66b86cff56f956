package it.sellatec.ellips.fp;

import zalmeno.capi.gui.utils.ConfigValidatorHelper;
import zalmeno.capi.gui.utils.EventFileSelectorCapi;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.tsl.TSL;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.bean.DateSource;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.ValidationDate;
import it.sellatec.vol.bean.VerifyData;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.swing.JOptionPane;

/**
 * <p>Title: VerifyDirectoryChecker</p>
 * <p>Description: Enables verification of a directory of signed files </p>
 */
public class VerifyDirChecker extends FPWorker {
    private VerifyDirDialog parentDialog;

    private final int PREPARE_EXEC = 1;
    private final int VERIFY_SIGNER = 2;
    private final int ADD_VERIFIED_SIGNER = 3;
    private final int STOP_EXEC = 4;
    private String errMsg = null;
    private boolean interrupted = false;
    private File[] contents = null;
    private int numFileSigned = 0;
    private int step = 0;

    private String[] signedExts;
    private boolean exitOnTermination;

    private VerifiedDirEntry entry;

	/**
	 * Does the real work in a concrete FPWorker subclass
	 */
	protected void doWork() {
		trace("VerifyDirectoryChecker");

		execute(PREPARE_EXEC);
		step = 0;
		while (contents != null && step < contents.length) {
		    try {
			verifySingleFile(contents[step]);
			numFileSigned++;
			if (parentDialog.pbar.isCanceled()) {
			    interrupted = true;
			    trace("[doWork] Directory verify interrupted by user");
			    break;
			}
		    } catch (Exception e) {
			trace("[doWork] Exception while verifying directory:"
			    + e.getMessage());
			e.printStackTrace();
		    }
		    step++;
		}
		execute(STOP_EXEC);
	}
    private boolean setEnvelopes() {
	trace("[setEnvelopes] Going to find envelopes in: "+parentDialog.currentDirName);
	try {
	    File myDir = new File(parentDialog.currentDirName);
	    if (myDir == null || !myDir.exists() || !myDir.isDirectory()) {
		trace("[setEnvelopes] Directory not found");
		errMsg = "Directory not found";
		contents = null;
		return false;

	    }
	    FileFilter select = new FileFindFilter(signedExts);
	    contents = myDir.listFiles(select);

	    if (contents != null && contents.length > 0) {
		trace("[setEnvelopes] Found " + contents.length
		    + " signed files to verify .... in " + myDir.getName());
		return true;
	    }
	    trace("[setEnvelopes] No file to verify found in "
		+ myDir.getName());

	    errMsg = FPMainFrame.dictionary.getString(
		"VerifyDialog.Directory.NoFileFound");
	    contents = null;
	    return false;
	} catch (Exception e) {
	    trace("[setEnvelopes] Exception " + e.getMessage());
	    errMsg = e.getMessage();
	    contents = null;
	    return false;
	}
    }
   

 private int getExt(File file) {
	for (int i = 0; i < signedExts.length; i++) {
	    if (file.getName().toUpperCase().endsWith("." + signedExts[i].toUpperCase())) {
	        return i;
		}
	}
	return -1;
   }

 private void verifySingleFile(File file) throws Exception {
     int type = getExt(file);
     execute(VERIFY_SIGNER);
     if (file.length() == 0) {
    	 trace("[verifySingleFile] empty file skipped: " + file.getAbsolutePath());
		 return;
  	}
    	
     FileOutputStream os = null;

     try {
         String dataFileName = file.getName();
         if (type == 0) {
             dataFileName = dataFileName.substring(0, dataFileName.lastIndexOf("."));
         }

         String prefix = dataFileName;
         String suffix = null;
         if (dataFileName.lastIndexOf(".") > 0) {
             prefix = dataFileName.substring(0, dataFileName.lastIndexOf("."));
             suffix = dataFileName.substring(dataFileName.lastIndexOf("."), dataFileName.length());
         }
         // File.createTempFile requires a prefix of at least three characters
         if (prefix.length() < 3) {
             prefix = UUID.randomUUID().toString() + "-" + prefix;
         }

         File tempFile = File.createTempFile(prefix, suffix);
         tempFile.deleteOnExit();
         trace("[getDataFile]Saving data to: " + tempFile.getAbsolutePath());
         os = new FileOutputStream(tempFile);

         if ((FPMainFrame.bLegacyUI) && Utils.isTsdTstTsr(file.getAbsolutePath())) {
             trace("tsd or tst or tsr format " + file.getAbsolutePath());
             entry = new VerifiedDirEntry(file.getName(), null, '\u0003', "Verifica tramite sezione 'File'->'Verifica Marca Temporale'");

         } else {
             String sDateFormat = "dd/MM/yyyy HH:mm:ss zzz";
             DateFormat dateFormat = new SimpleDateFormat(sDateFormat);
             ValidationDate validationDate = new ValidationDate(dateFormat.format(new Date()), DateSource.SYSTEM);
             VerifyData verifyData = ConfigValidatorHelper.getValidator().verifyMultipleV3(file, os, validationDate, true,
                     new EventFileSelectorCapi(this.parentDialog, file, file.getName(), true));

             if (verifyData != null) {
                 if ((verifyData.getSigner() != null && verifyData.getSigner().size() > 0) || verifyData.getTimeStamp() != null) {
                     if (verifyData.getSigner() != null && verifyData.getSigner().size() == 1) {
                         entry = new VerifiedDirEntry(file.getName(), verifyData, '\u0001', verifyData.getErrorMessage());

                         entry.setName(verifyData.getSigner().get(0).getCertificateBean().getCertName());

                         entry.setValid(verifyData.isValid());
                         entry.setDataFile(tempFile.getAbsolutePath());

                         String signDateStr = verifyData.getTimeStamp() != null ? verifyData.getTimeStamp().getSignatureDate() : verifyData.getSigner().get(0).getSignatureDate();
                         Date signDate = signDateStr != null ? dateFormat.parse(signDateStr) : null;
                         boolean isTs = verifyData.getTimeStamp() != null;
                         if (signDate != null) {
                             entry.setCreated(new VerifyDate(signDate, isTs));
                         }
                     } else {
                         entry = new VerifiedDirEntry(file.getName(), verifyData, '\u0002', null);
                         entry.setDataFile(tempFile.getAbsolutePath());
                     }
                 } else {
                     trace("Unsigned file " + file.getAbsolutePath());
                     entry = new VerifiedDirEntry(file.getName(), verifyData, '\0', null);
                 }
             } else {
                 trace("Verify data is null, bad file format for file " + file.getAbsolutePath());
                 entry = new VerifiedDirEntry(file.getName(), null, '\u0003', "Bad file format");
             }
         }
     } catch (Exception ex) {
         trace("Exception while parsing file, wrong file format for file " + file.getAbsolutePath() + ": ");
         ex.printStackTrace();
         entry = new VerifiedDirEntry(file.getName(), null, '\u0003', ex.getMessage());
     } finally {
         if (os != null) {
             try {
                 os.close();
             } catch (IOException ex) {
                 ex.printStackTrace();
             }
         }
     }
     
     
     
     execute(ADD_VERIFIED_SIGNER);
}


    public void addVerifiedSigner(VerifiedDirEntry entry) {
	try {
	    trace("[addEnv]adding entry ... ");
	    ((verDirTableModel)parentDialog.treeTable.getModel()).data.addElement(entry);
	    ((verDirTableModel)parentDialog.treeTable.getModel()).fireTableDataChanged();
	    trace("[addEnv]added entry. ");
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
    private void setP7Entry(SignEnvelope se, String fname, String errMsg,
			    String detachedFilePath) {
	if (se == null) {
	    entry = new VerifiedDirEntry(fname, null, '\u0003', errMsg);
	    return;
	}
	String[] signers = se.listSigners();
	if (signers == null || signers.length <= 0) {
	    trace("[setEntry] P7 envelope is not signed ");
	    entry = new VerifiedDirEntry(fname, null, '\0', null);
	    return;
	}

	if (signers.length > 1) {
	    trace("[setEntry] P7 envelope is multi signer ");
	    entry = new VerifiedDirEntry(fname, se, '\u0002', null);
	    if (detachedFilePath != null) {
		entry.setDetachedFile(detachedFilePath);
	    }

	    return;
	}
	Date signDate = null;
	String signerCert = null;
	boolean isSignValid = false;
	boolean hasSCV2 = false;
	boolean isTs = false;
	String alg = null;
	int len = 0;
	try {
	    trace("[setEntry] Verifing first P7 signer : " + signers[0]);
	    byte[] ts = null;

	    try {
		ts = se.getSignatureTimeStampToken(0);
	    } catch (Exception e) {
		ts = null;
	    }
	    signDate = TreeSign.getSigningDateFromTStamp(ts);

	    if (signDate != null) {
		trace("[setEntry] Signing Time from TimeStampToken");
		isTs = true;
	    } else {
		String signTime = se.getSigningTime(0, TreeSign.dateFormat);
		if (signTime != null) {
		    trace("[setEntry] P7 signer SignTime");
		    try {
			SimpleDateFormat sdfxml =
			    new SimpleDateFormat(TreeSign.dateFormat);
			signDate = sdfxml.parse(signTime);
		    } catch (Exception e) {
			trace("[setEntry] Unable to parse SignTime: "
			    + e.getMessage());
			errMsg = "Unable to parse SignTime";
		    }
		}
	    }
	    alg = se.getSignerDigestAlg(0);
	    hasSCV2 = se.hasSigningCertificateV2(0);
	    signerCert = se.verify(0);
	    try{
	    		len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
	   }catch (CapiException e1) {
			e1.printStackTrace();
	   }
	    isSignValid = true;
	} catch (CapiException ex) {
	    trace("[setEntry] Sign of signer " + signers[0]
		+ " not verified: " + ex.getMessage());
	    isSignValid = false;
	    try {
		signerCert = se.getSignerCertificate(0);
	    } catch (CapiException e) {
		trace("[setEntry] Cannot get signer cert " + e.getMessage());
		errMsg = "Cannot get signer certificate";
	    }
	    try{
    		len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
	    }catch (CapiException e1) {
			e1.printStackTrace();
	    }
	}
	entry = new VerifiedDirEntry(fname, se, '\u0001', errMsg);
	    try {
		Certificate crt = new Certificate(signerCert.getBytes());
		String nm = crt.getSubjectCommonName();
		trace("[createTree] signer name is: " + nm);
		if (nm == null) {
		    nm = crt.getName();
		    trace("[createTree] signer name is: " + nm);
		}
		entry.setName(nm);
	    } catch (CapiException e) {
		errMsg =
		    "Exception getting signer CN"
		    + Utils.getName(signers[0]);
	    }


	entry.setCert(signerCert);
	if (signDate != null) {
	    entry.setCreated(new VerifyDate(signDate, isTs));
	}
	if (detachedFilePath != null) {
	    entry.setDetachedFile(detachedFilePath);
	}

	entry.setValid(isSignValid);
	EnvelopeInfo einfo =
	    TreeSign.retEnvInfo(signDate, isSignValid, alg, len, hasSCV2, true);
	entry.setEnvInfo(einfo);
    }

    private void verifyP7M(File f) throws Exception {
	try {
	    trace("[verifyP7M] envelope filename: " + f.getName());
	    SignEnvelope se = new SignEnvelope();
	    try {
		se.load(f.getAbsolutePath());
		setP7Entry(se, f.getName(), null, null);
		execute(ADD_VERIFIED_SIGNER);
		trace("[verifyP7M] envelope added");
		return;
	    } catch (CapiException et) {
		if (et.getErrorCode() != CapiException.ENV_NO_DATA) {
		    throw et;
		}
		//it is detached
		trace("[verifyP7M] envelope is detached.");
		se.free();
		se = new SignEnvelope();
		String dataFileName =
		    f.getAbsolutePath().substring(0, f.getAbsolutePath()
		    .lastIndexOf("."));

		trace("[verifyP7M] looking for detached data file: "
		    + dataFileName);
		File dataFile = new File(dataFileName);
		if (dataFile.exists()) {
		    se.load(f.getAbsolutePath(), dataFileName);
		    setP7Entry(se, f.getName(), null, dataFileName);
		    execute(ADD_VERIFIED_SIGNER);
		    trace("[verifyP7M] detached envelope added.");
		    return;

		}
		trace("[verifyP7M] detached data file not found.");
		setP7Entry(null, f.getName(), FPMainFrame.dictionary.
		    getString("VerifyDialog.Directory.no.detached.data"),
		    null);
		execute(ADD_VERIFIED_SIGNER);

		trace("[verifyP7M] No detached data found for file: "
		    + f.getAbsolutePath());
		return;
	    }
	} catch (CapiException e) {
	    setP7Entry(null, f.getName(), ApiMessages.getMsg(e.getErrorCode(),
											e.getMessage()), null);
	    execute(ADD_VERIFIED_SIGNER);
	} catch (Exception e) {
	    setP7Entry(null, f.getName(), e.getMessage(), null);
	    execute(ADD_VERIFIED_SIGNER);
	}

    }

    private void setPDFEntry(SignedPDF currPdf, String fname, String errMsg) throws Exception {
		Certificate certificate = null;
		String signerCert = null;
		String revisionName = null;
		boolean isSignValid = false;
		boolean isSigned = false;
		boolean hasSCV2 = false;
		Date signDate = null;
		boolean isTS = false;
		int len = 0;
		String alg = null;
		try {
			revisionName = currPdf.getName();
			trace("[setPDFEntry] PDF revision <" + revisionName + "> is signed.");
			trace("[setPDFEntry] Verifing revision signature...");
			
			byte[] ts = null;
			
			try {
				ts = currPdf.getSignatureTimeStampToken();
			} catch (Exception e) {
				ts = null;
			}
			signDate = TreeSign.getSigningDateFromTStamp(ts);
	    
			if (signDate != null) {
				trace("[setPDFEntry] Signing Time from TimeStampToken");
				isTS = true;
			}
			else {
				Calendar sDate = currPdf.getSignDate();
				if (sDate != null) {
					trace("[setPDFEntry] P7 signer SignTime");
					try {
						signDate = sDate.getTime();
					} 
					catch (Exception e) {
						trace("[setPDFEntry] Unable to get SignTime: " + e.getMessage());
						errMsg = "Unable to parse SignTime";
					}
				}
			}
			try {
				alg = currPdf.getSignerDigestAlg();
				hasSCV2 = currPdf.hasSigningCertificateV2();
				signerCert = currPdf.verify();
				isSignValid = true;
				try {
					len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
				} catch (CapiException e1) {
					e1.printStackTrace();
				}
				trace("[setPDFEntry] PDF revision <" + revisionName + "> signature successfully verified.");
			} catch (CapiException ex) {
				trace("[setPDFEntry] Sign of PDF revision " + revisionName + " not verified: " + ex.getMessage());
				isSignValid = false;
				signerCert = currPdf.getSignerCertificate().getEncoded();
				try {
					len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
				} catch (CapiException e1) {
					e1.printStackTrace();
				}
			}
			entry = new VerifiedDirEntry(fname, currPdf, '\u0001', errMsg);
			try {
				Certificate crt = new Certificate(signerCert.getBytes());
				String nm = crt.getSubjectCommonName();
				trace("[createTree] signer name is: " + nm);
				if (nm == null) {
					nm = crt.getName();
					trace("[createTree] signer name is: " + nm);
				}
				entry.setName(nm);
			} catch (CapiException e) {
				errMsg = "Exception getting signer CN" + Utils.getName(currPdf.getSignerCertificate().getSubjectDN());
			}
			entry.setCert(signerCert);
			if (signDate != null) {
				entry.setCreated(new VerifyDate(signDate, isTS));
			}
			entry.setValid(isSignValid);
			EnvelopeInfo einfo = TreeSign.retEnvInfo(signDate, isSignValid, alg, len, hasSCV2, false);
			entry.setEnvInfo(einfo);
		} catch (Exception e) {
			trace("[setPDFEntry] Exception parsing PDF " + e.getMessage());
			currPdf.close();
			throw e;
		}
	}

    private void verifyPDF(File f) {
	SignedPDF spdf = null;
	String [] revNames = null;
	try {
	    trace("[verifyPDF] envelope filename: " + f.getName());
	    spdf = new SignedPDF(f.getAbsolutePath());
	    boolean isSigned = spdf.isSigned();
	    if (!isSigned && !spdf.hasPreviousSignatureRevisions()) {
	       spdf.close();
	       trace("[verifyPDF] PDF envelope is unsigned without previous revision");
	       entry = new VerifiedDirEntry(f.getName(),null, '\0', null);
	       execute(ADD_VERIFIED_SIGNER);
	       return;
	    }
	    if (isSigned && !spdf.hasPreviousSignatureRevisions()) {
		   trace("[verifyPDF] PDF envelope is signed without previuos revisions");
		   setPDFEntry(spdf, f.getName(), null);
		   spdf.close();
		   execute(ADD_VERIFIED_SIGNER);
		   return;
	    }
	    // Cerco le revisioni precedenti
	    String signedRevisionName = null;
	    int countSigners = 0;
	    if (isSigned) countSigners++;
	    if (!spdf.hasPreviousSignatureRevisions()) return; // Non ci sono revisioni precedenti
	    revNames = spdf.getPreviousSignatureRevisionNames();
	    for (int i=0; i< revNames.length; i++) {
			InputStream revisionStream = spdf.getPreviousSignatureRevision(revNames[i]);
			SignedPDF newPdf = new SignedPDF(revisionStream);
			if (newPdf.isSigned()) {
				countSigners++;
				signedRevisionName = revNames[i];
			}
			newPdf.close();
	    }
	    if (countSigners == 0) { // Unsigned with previous revision unsigned
			spdf.close();
			trace("[verifyPDF] PDF envelope is unsigned with previous revision unsigned");
			entry = new VerifiedDirEntry(f.getName(), null, '\0', null);
			execute(ADD_VERIFIED_SIGNER);
			return;
	    }
	    if (countSigners == 1) { // One signed pdf
			trace("[verifyPDF] PDF envelope is one-signed");
			if (signedRevisionName != null) {
				InputStream revisionStream = spdf.getPreviousSignatureRevision(signedRevisionName);
				SignedPDF newPdf = new SignedPDF(revisionStream);
				setPDFEntry(newPdf, f.getName(), null);
				spdf.close();
				execute(ADD_VERIFIED_SIGNER);
				return;
			}
	    }
	    if (countSigners <= 1) return;
	    trace("[verifyPDF] PDF envelope is multi-signed");
	    entry = new VerifiedDirEntry(f.getName(), spdf, '\u0002', null);
	    spdf.close();
	    execute(ADD_VERIFIED_SIGNER);
	} catch (CapiException e) {
		spdf.close();
		entry = new VerifiedDirEntry(f.getName(), null, '\u0003', ApiMessages.getMsg(e.getErrorCode(),e.getMessage()));
		execute(ADD_VERIFIED_SIGNER);
	} catch (Exception e) {
		spdf.close();
		entry = new VerifiedDirEntry(f.getName(), null, '\u0003', e.getMessage());
		execute(ADD_VERIFIED_SIGNER);
	}

    }

	private void setXMLEntry ( SignedXMLEnvelope xml, String fname, String errMsg) {
	    String [] signers = null;
		if (xml == null) {
		    entry = new VerifiedDirEntry(fname, null, '\u0003', errMsg);
		    return;
		}
		try{
	    	signers = xml.listSigners();
	    } catch (CapiException e) {
			trace("[setXMLEntry] XML envelope is not signed");
			entry = new VerifiedDirEntry(fname, null, '\0', null);
			return;
	    }
		if (signers == null || signers.length <= 0) {
		    	trace("[setXMLEntry] XML envelope is not signed ");
		    	entry = new VerifiedDirEntry(fname, null, '\0', null);
		    	return;
		}
		
	
		if (signers.length > 1) {
		    	trace("[setXMLEntry] XML envelope is multi signer ");
		    	entry = new VerifiedDirEntry(fname, xml, '\u0002', null);
				return;
		}
		
 		Date signDate = null;
 		String signerCert = null;
 		boolean isSignValid = false;
 		boolean isTS = false;
 		int  len = 0;
 		String alg = null;
		try {
			trace("[setXMLEntry] Verifing XML signer 0: " + signers[0]);
			TimeStampToken tst = null;

			try {
				if (xml.getNumSignatureTimeStamp(0) > 0) {
					tst = new TimeStampToken(xml.getSignatureTimeStamp(0, 0).toByteArray(false, true));
				}
			} catch (Exception e) {
				tst = null;
			}
			signDate = TreeSign.getSigningDateFromTStamp(tst);
		    
			if (signDate != null) {
				trace("[setXMLEntry] Signing Time from TimeStampToken ");
				isTS = true;
			} else {
				String signTime = xml.getSigningTime(0);
				if (signTime != null) {
					try {
						trace("[setXMLEntry] parseXMLSignTime: " + signTime);
						signDate = TSL.parseXMLTime(signTime);
					} catch (Exception e) {
						trace("[setXMLEntry] Unable to parse SignTime: " + e.getMessage());
						errMsg = "Unable to parse SignTime";
					}
				}
			}
			alg = xml.getSignerDigestAlg(0);
			signerCert = xml.verify(0);
			try{
	    		len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
			}catch (CapiException e1) {
				e1.printStackTrace();
			}
			isSignValid = true;			
		} catch (CapiException ex) {
			trace("[setXMLEntry] Sign of signer 0 not verified: " + ex.getMessage());
			isSignValid = false;
			try {
				signerCert = xml.getSignerCertificate(0);
			} catch (CapiException e) {
				trace("[setXMLEntry] Cannot get signer cert " + e.getMessage());
				errMsg = "Cannot get signer certificate";
			}
			try{
	    		len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
			}catch (CapiException e1) {
				e1.printStackTrace();
			}
		}
		entry = new VerifiedDirEntry(fname, xml, '\u0001', errMsg);
		try {
			Certificate crt = new Certificate(signerCert.getBytes());
			String nm = crt.getSubjectCommonName();
			trace("[createTree] signer name is: " + nm);
			if (nm == null) {
				nm = crt.getName();
				trace("[createTree] signer name is: " + nm);
			}
			entry.setName(nm);
		} catch (CapiException e) {
			errMsg = "Exception getting signer CN"+ Utils.getName(signers[0]);
		}

		entry.setCert(signerCert);

    	if (signDate != null)
    		entry.setCreated(new VerifyDate(signDate, isTS));           
    	entry.setValid(isSignValid);
		EnvelopeInfo einfo = TreeSign.retEnvInfo(signDate, isSignValid, alg, len, true, false);
		entry.setEnvInfo(einfo);
	}

	private void verifyXML(File f) throws Exception {
	    SignedXMLEnvelope sxe = null;
	    try {
	   		trace("[verifyXML] envelope filename: "+ f.getName());
			File parentDir = null;
			String baseURI = null;
			if ((parentDir = f.getParentFile()) != null) {
		    	try {
					baseURI = parentDir.toURI().toURL().toString();
		    	} catch (Exception e) {
					trace("[verifyXML] Exception getting parent directory x baseURI: "+ e.getMessage());
					baseURI = null;
		    	}
			}
			if (baseURI != null) {
		    	trace("[verifyXML]  setting BaseURI to: " + baseURI);
		    	sxe = new SignedXMLEnvelope(new FileInputStream(f), baseURI, null, null, null);
		    	trace("[verifyXML] BaseURI done");
			} else {
		    	sxe = new SignedXMLEnvelope(new FileInputStream(f), null, null, null, null);
			}
			setXMLEntry(sxe, f.getName(), null);
			execute(ADD_VERIFIED_SIGNER);
			trace("[verifyXML] envelope added");
			return;
		} catch (CapiException e) {
			if (e.getErrorCode() == CapiException.ENV_INTERRUPTED) {
				trace("[verifyXML]  XML envelope verify interrupted by user.");
				setXMLEntry(null, f.getName(), FPMainFrame.dictionary.getString(
				"InputSignedFileChecker.Interrupted"));
				execute(ADD_VERIFIED_SIGNER);
			} else if (e.getErrorCode() == CapiException.ENV_NOT_SIGNED) {
				trace("[verifyXML] Found XML not signed");
				setXMLEntry(null, f.getName(), "non firmato");
				execute(ADD_VERIFIED_SIGNER);
			} else if (e.getErrorCode() == CapiException.ENV_RESOURCE_RETRIEVE_ERR) {
				trace("[verifyXML]  Cannot retrieve XML detached signed resource");
		    	setXMLEntry(null, f.getName(), FPMainFrame.dictionary.getString(
		    		"InputSignedFileChecker.ResourceRetriveError"));
		    	execute(ADD_VERIFIED_SIGNER);
			} else {
		    	trace("[verifyXML] Exception verifying file "+ f.getAbsolutePath() + " - " + e.getMessage());
		    	setXMLEntry(null, f.getName(), e.getMessage());
		    	execute(ADD_VERIFIED_SIGNER);
			}
	    } catch (Exception e) {
			trace("[verifyXML]  Exception getting file "+ f.getAbsolutePath()+ "error: "
			+ e.getMessage());
			setXMLEntry(null, f.getName(), e.getMessage());
			execute(ADD_VERIFIED_SIGNER);
	    }
	}

	/**
	 * Executed entirely in the swing thread, if present
	 */
	private void stopWork() {

	    	parentDialog.stopProgressBar();
	    	trace("[swingFunctions]called STOP ...");
		parentDialog.stopProgressBar();
		if (errMsg != null) {
		    	// qui bisogna visualizzare un errore generale
		    	JOptionPane.showMessageDialog(parentDialog, errMsg,
	      			FPMainFrame.dictionary.getString
				("SignDialog.Directory.Error"),JOptionPane.WARNING_MESSAGE);
			if (!exitOnTermination)
		  	  	parentDialog.DSUmf.appendToMsgArea(errMsg);
		    	parentDialog.cancelOperation();
		    	return;
		}
		if (interrupted){
		    	parentDialog.setVisible(false);
		    	FPMainFrame df = parentDialog.DSUmf;
		    	errMsg =
			FPMainFrame.dictionary.getString(
			"SignDialog.Directory.Interrupted.message");
		} else {
		    	errMsg = "";
		} 
		if (interrupted && (!exitOnTermination))
		  	  parentDialog.DSUmf.appendToMsgArea(errMsg);
		if (interrupted) {
			parentDialog.cancelOperation();
			return;
		}
		parentDialog.setEnabled(true);	
	}

	/**
	 * Executed at every step ot the loop, must be offloaded to the swing thread, if present
	 */
	protected void swingFunctions() {
		switch(execType) {
		case PREPARE_EXEC:
			trace("[swingFunctions]Executing PREPARE_EXEC...");
			if (parentDialog.currentDirName == null) {
				// user required to verify signature without string parameter
				// (if execute was called from main menu
				parentDialog.browsePath();
			}
			if (parentDialog.currentDirName == null) {
				// nothing to do...
				interrupted = true;
				break;
			}
			if (!setEnvelopes()) {
				// was unable to find the directory ... quit the loop
				break;
			}
			parentDialog.runProgressBar(contents.length);
			trace("[swingFunctions]PREPARE_EXEC Done.");
			break;
		case VERIFY_SIGNER: // Inizia la verifica
			trace("[swingFunctions]Executing VERIFY_SIGNER...");
			parentDialog.updateProgressBar( step + 1,contents.length );
			trace("[swingFunctions]VERIFY_SIGNER Done.");
			break;
		case ADD_VERIFIED_SIGNER: //aggiunge il certificato
			trace("[swingFunctions]Executing ADD_VERIFIED_SIGNER...");
			addVerifiedSigner(entry);
			trace("[swingFunctions]ADD_VERIFIED_SIGNER Done.");
			break;
		case STOP_EXEC:
			stopWork();
			break;	
		}

	}

	public VerifyDirChecker(FPMainFrame mainFrame,
		VerifyDirDialog parentDialog, boolean exitOnTermination) {
	super();
	signedExts =
	    new String[]{FPMainFrame.cfg.getElement
		("signed.extension", "p7m"),
		FPMainFrame.cfg.getElement("pdf.extension", "pdf") ,
		FPMainFrame.cfg.getElement("asice.extension", "asice") ,
		FPMainFrame.cfg.getElement("asics.extension", "asics") ,		
		FPMainFrame.cfg.getElement("xml.extension", "xml")
	};

	entry = null;
	this.parentDialog = parentDialog;
	this.exitOnTermination = exitOnTermination;

    }

	private void trace(String msg) {
		SaveOutput.println("[VerifyDirChecker]"+ msg);
    }
}

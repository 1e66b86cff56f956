package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import zalmeno.dts.util.ApiGeneralException;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.pkcs7.CounterSignedEnvelope;
import it.sellatec.ellips.capi.tsl.TSL;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.VerifyData;
import it.ralvanex.ca.utils.logging.ArubaSignLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class TreeSign {
	private SignInfo root = new SignInfo("  ");
		
	public SignInfo getRoot() {
		return root;
	}
	/**
	 * Nodo utilizzato per contenere i vari file/revisioni di pdf
	 */
	public static class SignInfo extends DefaultMutableTreeNode {
		private Date created;
		private boolean valid;
		private EnvelopeInfo envInfo = null;
		public SignInfo(String name) {
			super(name);
		}
		/**
		 * Imposta il nome del file o della revisione di riferimento
		 * 
		 * @param name - nome file o nome revisione 
		 */
		public void setName(String name) {
			setUserObject(name);
		}
		/**
		 * Ritorna il nome del file o della revisione di riferimento
		 * 
		 * @return il nome del file o della revisione 
		 */
		public String getName() {
			// The user object holds the name. Any non-String value set through setUserObject makes
			// this cast throw ClassCastException.
			return (String) getUserObject();
		}
		/**
		 * Imposta la data di creazione del file o della revisione
		 * 
		 * @param date - data di creazione
		 */
		public void setCreated(Date date) {
			created = date;
		}
		/**
		 * Ritorna la data di creazione del file o della revisione
		 * 
		 * @return data di creazione 
		 */
		public Date getCreated() {
			return created;
		}
		/**
		 * Ritorna <code>true</code> se la firma è valida
		 */
		public boolean isSignValid() {
			return valid;
		}
		/**
		 * Imposta lo stato di validità della firma
		 * 
		 * @param valid - <code>true</code> se la firma è valida
		 */
		public void setValid(boolean valid) {
			this.valid = valid;
		}
		public void setEnvInfo(EnvelopeInfo env) {
			this.envInfo = env;
		} 
		public EnvelopeInfo getEnvInfo() {
			return envInfo;
		} 
	}


	
	/**
	 * Nodo foglia utilizzato per contenere le singole firme di una busta P7, PDF, XML 
	 * 
	 * All'interno di questa classe sono memorizzate le caratteristiche
	 * riferite alla singola firma
	 */
	public static class SignEntry extends DefaultMutableTreeNode {
		public static final String PDF="PDF";
		public static final String XML="XML";
		public static final String PKCS7="PKCS7";
		public static final String CADES="CADES";
		public static final String CADES_T="CADES-T";
		public static final String XADES="XADES";
		public static final String XADES_T="XADES-T";
		public static final String PADES="PADES";
		public static final String PADES_T="PADES-T";
		private String name;
		private String revision;
		private Date signingTime;
		private Date validationTime;
		private boolean valid;
		/**
		 * Count of timestamps. The builders only ever set 1, and 0 means no timestamp.
		 */
		private int hasTS = 0;
		private int idx = 0;
		private String cert = null;
		private byte[] ts = null;
		private byte[] sig = null;
		private int[] verifyStatus;
		private EnvelopeInfo envInfo = null;
		private Date revTime = null;
		private int revReason = 0;
		private int[] TSVerifyStatus = null;
		private Date TSrevTime = null;
		private int TSrevReason = 0;
		private String envType = null;
		private boolean TSMatch = false;
		private String TSTime = null;
		private String TSPolicy = null;
		private String TSSerial = null;
		private String TSAlg = null;
		private String TSSignerAlg = null;
		private String TSAName = null;
		private byte[] TSACert = null;
		private String TSWarning = null;
		private SignatureBean verifiedTimeStamp = null;
		
		/**
		 * Stays -1 until a key usage is set.
		 */
		private int keyUsage = -1;
		private boolean qualified = false;
		private boolean warningDelibera88_2015 =false;
		private boolean onlyMark = false;
		
		/**
		 * @return the verifiedTimeStamp
		 */
		public SignatureBean getVerifiedTimeStamp() {
			return verifiedTimeStamp;
		}
		/**
		 * @param verifiedTimeStamp the verifiedTimeStamp to set
		 */
		public void setVerifiedTimeStamp(SignatureBean verifiedTimeStamp) {
			this.verifiedTimeStamp = verifiedTimeStamp;
		}

		/**
		 * Imposta il nome del signer rappresentato da questo nodo
		 * 
		 * @param name - nome del signer
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * Ritorna <code>true</code> se la firma è valida
		 */
		public boolean isSignValid() {
			return valid;
		}
		/**
		 * Imposta lo stato di validità della firma
		 * 
		 * @param valid - <code>true</code> se la firma è valida
		 */
		public void setValid(boolean valid) {
			this.valid = valid;
		}
		/**
		 * Ritorna un valore diverso da zero se questa firma ha associata una marca temporale
		 * 
		 * @return valore diverso da zero se c'è associata una marca 
		 */
		public int hasTS() {
			return hasTS;
		}
		/**
		 * Imposta il valore che identifica la presenza di una marca associata alla firma
		 * 
		 * @param ts - valore diverso da zero se la firma ha una marca temporale
		 */
		public void setTS(int ts) {
			this.hasTS = ts;
		}
		/**
		 * Imposta la marca associata alla firma (opzionale)
		 * 
		 * @param ts - marca temporale sotto forma di array di byte
		 */
		public void setTStamp(byte[] ts) {
			// The array is stored as given, not copied, so later changes by the caller show up
			// here.
			this.ts = ts;
		}
		/**
		 * Imposta l'hash della firma (opzionale)
		 * 
		 * @param sig - hash della firma sotto forma di array di byte
		 */
		public void setSigValue(byte[] sig) {
			this.sig = sig;
		}
		
		public void setVerifyStatus(int [] status) {
			this.verifyStatus = status;
		}
		public int[] getVerifyStatus() {
			return this.verifyStatus;
		}
		/**
		 * Ritorna la marca temporale associata alla firma (se presente)
		 * 
		 * @return la marca temporale sotto forma di array di byte, null se la marca non è stata impostata
		 */
		public byte[] getTStamp() {
			return ts;
		}
		/**
		 * Ritorna l'hash della firma (se conosciuto)
		 * 
		 * @return l'hash della firma sotto forma di array di byte, null se non è stato impostato
		 */
		public byte[] getSigValue() {
			return sig;
		}
		/**
		 * Ritorna il nome del signer rappresentato da questo nodo
		 * 
		 * @return nome del signer
		 */
		public String getName() {
			return name;
		}
		/**
		 * Imposta la data/ora della firma (opzionale)
		 * 
		 * @param signingTime - data/ora firma
		 */
		public void setSigningTime(Date signingTime) {
			this.signingTime = signingTime;
		}
		/**
		 * Ritorna la data/ora della firma (se conosciuta)
		 * 
		 * @return data/ora della firma
		 */
		public Date getSigningTime() {
			return signingTime;
		}
		public void setValidationTime(Date validationTime) {
			this.validationTime = validationTime;
		}
		public Date getValidationTime() {
			return this.validationTime;
		}
		/**
		 * Imposta il certificato del signer
		 * 
		 * @param cert - certificato del signer
		 */
		public void setCert(String cert) {
			this.cert = cert;
		}
		/**
		 * Ritorna il certificato del signer
		 */
		public String getCert() {
			return cert;
		}


		/**
		 * Imposta il nome (revisione) associato alla firma di un documento PDF.
		 * 
		 * @param rev - nome della revisione
		 */
		public void setRevisionName(String rev) {
			this.revision = rev;
		}
		/**
		 * Ritorna il nome (revisione) associato alla firma di un documento PDF.
		 * 
		 * @return nome revisione associata alla firma
		 */
		public String getRevisionName() {
			return revision;
		}
		/**
		 * Imposta l'indice del signer rappresentato da questo nodo
		 * Utilizzato per sapere a quale firma, all'interno di una serie, 
		 * fa riferimento questo nodo
		 * 
		 * @param idx - indice del signer 
		 */
		public void setEnvIdx(int idx) {
			this.idx = idx;
		}
		/**
		 * Ritorna l'indice del signer rappresentato da questo nodo
		 * Utilizzato per sapere a quale firma, all'interno di una serie, 
		 * fa riferimento questo nodo
		 * 
		 * @return indice del signer
		 */
		public int getEnvIdx() {
			return idx;
		}

		public void setEnvInfo(EnvelopeInfo env) {
			this.envInfo = env;
		} 
		public EnvelopeInfo getEnvInfo() {
			return envInfo;
		} 
		@Override
		public String toString() {
			// Tree rendering uses toString, so the signer name is the node label. It is null until
			// setName is called.
			return getName();
		}
		/**
		 * @param revTime the revTime to set
		 */
		public void setRevDate(Date revTime) {
			this.revTime = revTime;
		}
		/**
		 * @param revReason the revReason to set
		 */
		public void setRevReason(int revReason) {
			this.revReason = revReason;
		}
		/**
		 * @return the revTime
		 */
		public Date getRevDate() {
			return revTime;
		}
		/**
		 * @return the revReason
		 */
		public int getRevReason() {
			return revReason;
		}

		public void setTSVerifyStatus(int[] res) {
			this.TSVerifyStatus = res;
		}
		public int[] getTSVerifyStatus() {
			return this.TSVerifyStatus;
		}
		/**
		 * @param revTime the revTime of TS to set
		 */
		public void setTSRevDate(Date revTime) {
			this.TSrevTime = revTime;
		}
		/**
		 * @param revReason the revReason of TS to set
		 */
		public void setTSRevReason(int revReason) {
			this.TSrevReason = revReason;
		}
		/**
		 * @return the revTime of TS
		 */
		public Date getTSRevDate() {
			return TSrevTime;
		}
		/**
		 * @return the revReason of TS
		 */
		public int getTSRevReason() {
			return TSrevReason;
		}
		/**
		 * @param type the envType to set
		 */
		public void setEnvType(String type) {
			this.envType = type;
		}
		public String getEnvType() {
			return this.envType;
		}
		public void setTSmatch(boolean isHashedSignatureValue) {
			this.TSMatch = isHashedSignatureValue;
		}
		public boolean getTSmatch() {
			return TSMatch;
		}

		public void setTStime(String tsTime) {
			this.TSTime = tsTime;
			
		}
		public String getTStime() {
			return this.TSTime;
		}
		public void setTSpolicy(String policy) {
			this.TSPolicy = policy;
		}
		public String getTSpolicy() {
			return TSPolicy;
		}

		public void setTSserial(String sn) {
			this.TSSerial = sn;
		}
		public String getTSserial() {
			return this.TSSerial;
		}

		public void setTSalg(String alg) {
			this.TSAlg = alg;
		}
		public String getTSalg() {
			return this.TSAlg;
		}

		public void setTSSignerAlg(String signerAlg) {
			this.TSSignerAlg = signerAlg;
		}
		public String getTSSignerAlg() {
			return this.TSSignerAlg;
		}

		public void setTSAName(String name) {
			this.TSAName = name;
		}
		public String getTSAName() {
			return this.TSAName;
		}

		public void setTSACert(byte[] cert) {
			this.TSACert = cert;
		}
		public byte[] getTSAcert() {
			return this.TSACert;
		}

		public void setTSWarning(String signWarning) {
			this.TSWarning = signWarning;
		}
		public String getTSWarning() {
			return this.TSWarning;
		}
		
		public int getKeyUsage() {
			return keyUsage;
		}
		
		public void setKeyUsage(int keyUsage) {
			this.keyUsage = keyUsage;
		}
		public boolean isQualified() {
			return qualified;
		}
		public void setQualified(boolean qualified) {
			this.qualified = qualified;
		}
		public boolean isWarningDelibera88_2015() {
			return warningDelibera88_2015;
		}
		public void setWarningDelibera88_2015(boolean warningDelibera88_2015) {
			this.warningDelibera88_2015 = warningDelibera88_2015;
		}
		public boolean isOnlyMark() {
			return onlyMark;
		}
		public void setOnlyMark(boolean onlyMark) {
			this.onlyMark = onlyMark;
		}
	}

	public void createTree(DefaultMutableTreeNode top, VerifyData verifyData) {
		trace("[createTree] begin ...");

		// Load each signer and its counter signatures
		int index = 0;
		for (SignatureBean signatureBean : verifyData.getSigner()) {
			// The index counts top-level signers only. Counter signatures are built with index 0
			// and are placed directly under top, not under their signer.
			createTree(top, signatureBean, index++);
		}
	}

	private void createTree (DefaultMutableTreeNode top, SignatureBean signatureBean, int index) {
		// This is an exact, case-sensitive match on "Xml". Any other value, including different
		// casing, is built as a PKCS7 or CAdES entry. A null envelope type throws
		// NullPointerException.
		if (signatureBean.getEnvelopeType().equals("Xml")) {
			createXmlTree(top, signatureBean, index);
			return;
		}

		int len = 0;
		int numTS = 0;
		SignEntry signEntry = new SignEntry();
		signEntry.setEnvIdx(index);
		boolean isSignatureValid = true;
		
		// Get certificate and signer name
		Certificate crt = signatureBean.getCertificateBean().getCertif();
		try {
			String nm = crt.getSubjectCommonName();
			trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
			if (nm == null) {
				nm = crt.getName();
				trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
			}
			signEntry.setName(nm);
		} catch (CapiException e) {
			isSignatureValid = false;
			trace("Exception getting signer CN" + signatureBean.getCertificateBean().getCertName()); //$NON-NLS-1$
		}

		// Get certificate's key length
		try {
			len = crt.getRSAPublicKeyLen();
		} catch (CapiException ex) {
			isSignatureValid = false;
		}

		// Get signer digest algorithm and check if signing certificate attribute v2 exists or not
		String signerDigestAlg = signatureBean.getSignerDigestAlg();
		boolean hasSignCertV2 = signatureBean.isHasSigningCertificateV2();

		// Set envelope type
		if (isSha256(signerDigestAlg) && hasSignCertV2) {
			signEntry.setEnvType(SignEntry.CADES);
		} else {
			signEntry.setEnvType(SignEntry.PKCS7);
		}
		
		// Get timestamp signing time from timeStampToken if present, other wise get signing  time from p7
		String timeStampDate = null;
		if (signatureBean.getTimeStampToken() != null) {
			timeStampDate = signatureBean.getTimeStampToken().getSignatureDate();
		}

		Date signDate = null;
		// Validation defaults to the current time, and only a timestamp moves it back to the
		// stamped time. A signing time declared in the signature sets signDate for ordering and
		// display, but never the validation date.
		Date validationDate = new Date();

		if (timeStampDate != null) {
			trace("[createTree] Signing Time from TimeStampToken"); //$NON-NLS-1$
			// numTS is set as soon as the token yields a time string, before parsing. If parsing
			// then fails, the entry still counts as timestamped but has no signing time and is
			// validated at the current time.
			numTS = 1;
			try {
				// A new SimpleDateFormat is built for each parse, because the class is not
				// thread-safe and dateFormat is a shared static pattern.
				SimpleDateFormat sdfxml = new SimpleDateFormat(dateFormat);
				signDate = sdfxml.parse(timeStampDate);
				validationDate = signDate;
			} catch (ParseException ex) {
				ArubaSignLogger.get().info(ex.getMessage(), ex);
			}
		} else {
			String signTime = signatureBean.getVerificationDate();
			if (signTime != null) {
				trace("[createTree] P7 signer SignTime"); //$NON-NLS-1$
				try {
					SimpleDateFormat sdfxml = new SimpleDateFormat(dateFormat);
					signDate = sdfxml.parse(signTime);
				} catch (Exception e) {
					trace("[createTree] Unable to parse SignTime: " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}

		try {
			signEntry.setCert(crt.getEncoded());
		} catch (CapiException ex) {
			isSignatureValid = false;
		}
		if (signDate != null) signEntry.setSigningTime(signDate);
		signEntry.setValidationTime(validationDate);
		// Any earlier failure to read the name, key length or encoded certificate has already
		// cleared the flag. Corruption can only clear it further.
		isSignatureValid &= !signatureBean.isSignatureCorrupted();
		signEntry.setValid(isSignatureValid);
		EnvelopeInfo einfo = retEnvInfo(validationDate, isSignatureValid, signerDigestAlg, len, hasSignCertV2, true);
		signEntry.setEnvInfo(einfo);
		if (numTS > 0) {
			if (signEntry.getEnvType().compareToIgnoreCase(SignEntry.CADES) == 0) signEntry.setEnvType(SignEntry.CADES_T);
			signEntry.setTS(numTS);

			// Copy time stamp to node
			try {
				// Failures copying the timestamp are only printed. The entry is still inserted as
				// timestamped but may lack the raw token.
				signEntry.setTStamp(signatureBean.getTimeStampTokenCapi().toByteArray(false, true));
			} catch (ApiGeneralException ex) {
				ex.printStackTrace();
			}
			try {
				signEntry.setVerifiedTimeStamp(signatureBean.getTimeStampToken());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Insert node in root and add counter signatures node
		try {
			insertOrderedEntry(top, signEntry);
		} catch (Exception e) {
			trace("[createTree] Exception adding entry to tree - countersigner " + signatureBean.getCertificateBean().getCertName() + " Error: " + e.getMessage());
		}
		if (!signatureBean.getCounterSignatureList().isEmpty()) {
			trace("[createTree] CounterSigners found for this countersigner...");
			for (SignatureBean counterSignature : signatureBean.getCounterSignatureList()) {
				createTree(top, counterSignature, 0);
			}
				
		}
	}

	
	private void createXmlTree(DefaultMutableTreeNode top, SignatureBean signatureBean, int index) {
		Date validationDate = new Date();
		boolean isSignValid = true;
		int len = 0;
		int numTS = 0;

		// Get time stamp
		TimeStampToken tst = null;
		try {
			// In the XML path, failing to get the token or to parse the signing time marks the
			// signature invalid. In the P7 bean path these failures only log.
			if (signatureBean.getTimeStampToken() != null) tst = signatureBean.getTimeStampTokenCapi();
		} catch (Exception e) {
			tst = null;
			isSignValid = false;
		}

		// Get signing date from time stamp
		Date signDate = getSigningDateFromTStamp(tst);

		// Get signature digest algorithm
		String alg = signatureBean.getSignerDigestAlg();

		// Get signing date from time stamp otherwhise get signing time from signature
		if (signDate != null) {
			trace("[createTree] Signing Time from TimeStampToken "); //$NON-NLS-1$
			validationDate = signDate;
			numTS = 1;
		} else {
			String signTime = signatureBean.getVerificationDate();
			if (signTime != null) {
				trace("[createTree] P7 signer SignTime"); //$NON-NLS-1$
				try {
					SimpleDateFormat sdfxml = new SimpleDateFormat(dateFormat);
					signDate = sdfxml.parse(signTime);
				} catch (Exception e) {
					isSignValid = false;
					trace("[createTree] Unable to parse SignTime: " + e.getMessage()); //$NON-NLS-1$
				}
			}
		}

		// Set signature type
		SignEntry signEntry = new SignEntry();
		if (isSha256(alg)) {
			signEntry.setEnvType(SignEntry.XADES);
		} else {
			signEntry.setEnvType(SignEntry.XML);
		}

		// Get signer certificate
		try {
			Certificate crt = signatureBean.getCertificateBean().getCertif();
			String nm = crt.getSubjectCommonName();
			trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
			if (nm == null) {
				nm = crt.getName();
				trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
			}
			signEntry.setName(nm);
			signEntry.setCert(crt.getEncoded());
		} catch (CapiException e) {
			isSignValid = false;
			trace("[createTree] Exception getting signer CN" + signatureBean.getCertificateBean().getCertName()); //$NON-NLS-1$
		}

		// Set signature index and signing time (if present)
		signEntry.setEnvIdx(index);
		if (signDate != null) signEntry.setSigningTime(signDate);
		signEntry.setValidationTime(validationDate);
		isSignValid &= !signatureBean.isSignatureCorrupted();
		signEntry.setValid(isSignValid);
		// The key length is never read in this method, so EnvelopeInfo gets 0.
		// Signing-certificate-v2 is passed as present and not mandatory.
		EnvelopeInfo einfo = retEnvInfo(validationDate, isSignValid, alg, len, true, false);
		signEntry.setEnvInfo(einfo);
		if (numTS > 0) {
			try {
				signEntry.setVerifiedTimeStamp(signatureBean.getTimeStampToken());
			} catch (Exception ex) {
				trace("[createTree] Exception getting timestampToken" + ex.getMessage()); //$NON-NLS-1$
			}
			signEntry.setTS(numTS);
			if (signEntry.getEnvType().compareToIgnoreCase(SignEntry.XADES) == 0) signEntry.setEnvType(SignEntry.XADES_T);
			try {
				if (tst != null) signEntry.setTStamp(tst.toByteArray(false, true));
			} catch (Exception e) {
				trace("[createTree] Exception getting timestamp " + e.getMessage()); //$NON-NLS-1$
			}
		}

		// Insert node in root
		try {
			insertOrderedEntry(top, signEntry);
		} catch (Exception e) {
			trace("[createTree] Exception adding entry to tree " + e.getMessage()); //$NON-NLS-1$
		}

		// Add counter signatures node
		if ((signatureBean.getCounterSignatureList() != null) && !signatureBean.getCounterSignatureList().isEmpty()) {
			for (SignatureBean bean : signatureBean.getCounterSignatureList()) {
				// Counter signatures are flattened under top with index 0, as in the P7 bean path.
				createXmlTree(top, bean, 0);
			}
		}

	}

	/**
	 * Costruisce l'albero delle firme partendo da una {@link CounterSignedEnvelope}
	 * 
	 * Usata per leggere le informazioni riferite ai vari countersigner di una busta P7
	 *  
	 * @param top - nodo di inizio dell'albero in cui aggiungere i vari signer
	 * @param se - {@link CounterSignedEnvelope} della firma alla quale leggere i signer
	 */
	public void createTree(DefaultMutableTreeNode top, CounterSignedEnvelope se) {
		String[] signers = null; 
		trace("[createTree] begin ..."); //$NON-NLS-1$
		signers = se.listSigners();
		if ((signers == null) || (signers.length <= 0)) {
			trace("[createTree] no countersigner found "); //$NON-NLS-1$
			return;
		}
		trace("[createTree] found:" + signers.length + " countersigners");//$NON-NLS-1$ //$NON-NLS-2$
		for (int currSign = 0; currSign < signers.length; currSign++) {
			SignEntry s = null;
			String errMsg = null;
			Date signDate = null;
			Date validationDate = new Date();
			String signerCert = null;
			String  alg = null;
			boolean isSignValid = false;
			boolean hasSCV2 = false;
			int len = 0;
			int numTS = 0;
			byte[] ts = null;
			byte[] sigValue = null;
			try {
				trace("[createTree] Verifing countersigner " + currSign + ": " + signers[currSign] );//$NON-NLS-1$
				try {
					// A failure reading the timestamp or the signature value is not fatal. The
					// signer is then handled as untimestamped, and sigValue may stay null.
					ts = se.getSignatureTimeStampToken(currSign);
					sigValue = se.getSignature(currSign);
				} catch (Exception e) {
					ts = null;
				}
				alg = se.getSignerDigestAlg(currSign);
				hasSCV2 = se.hasSigningCertificateV2(currSign);
				// if we have a time stamp, the signing date comes from it
				signDate = getSigningDateFromTStamp(ts);
				if (signDate != null) {
					trace("[createTree] Signing Time from TimeStampToken"); //$NON-NLS-1$
					validationDate = signDate;
					numTS = 1;
				} else {
					String signTime = se.getSigningTime(currSign, dateFormat);
					if (signTime != null) {
						trace("[createTree] P7 signer SignTime"); //$NON-NLS-1$
						try {
							SimpleDateFormat sdfxml = new SimpleDateFormat(dateFormat); 
							signDate = sdfxml.parse(signTime);
						} catch (Exception e) {
							trace("[createTree] Unable to parse SignTime: " + e.getMessage()); //$NON-NLS-1$
							errMsg = "Unable to parse SignTime"; //$NON-NLS-1$
						}
					}
				}
				// verify returns the signer certificate as a string only when the signature checks
				// out, and reaching isSignValid = true is what marks the signer valid. On
				// CapiException the certificate is fetched without verification, so the node can
				// still show the signer.
				signerCert = se.verify(currSign).getEncoded();
				try {
					len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
				} catch (CapiException e) {
					e.printStackTrace();
				}
				isSignValid = true;
			}catch(CapiException ex) {
				trace("[createTree] Sign of signer " + signers[currSign] + " not verified: " + ex.getMessage()); //$NON-NLS-1$
				isSignValid = false;
				if (ex.getErrorCode() == CapiException.INVALID_SIGNATURE)
					errMsg = "Invalid signature"; //$NON-NLS-1$
				else
					errMsg = "Exception during countersignature verify for csigner" + signers[currSign]; //$NON-NLS-1$
				try {
					signerCert = se.getSignerCertificate(currSign).getEncoded();
				} catch (CapiException e) {
					errMsg = "Exception during countersignature verify for csigner" + signers[currSign]; //$NON-NLS-1$
				}
				try {
					len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Imposto l'inviluppo
			s = new SignEntry();			
			if (isSha256(alg)&& hasSCV2) {
				s.setEnvType(SignEntry.CADES);
			} else {
				s.setEnvType(SignEntry.PKCS7);
			}
			// envIdx is the position within this counter-signed envelope, so nested counter
			// signers restart from 0.
			s.setEnvIdx(currSign);
			try {
				Certificate crt = new Certificate(signerCert.getBytes());
				String nm = crt.getSubjectCommonName();
				trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				if (nm == null) {
					nm = crt.getName();
					trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				}
				s.setName(nm);
			} catch (Exception e) {
				errMsg = "Exception getting signer CN" + signers[currSign]; //$NON-NLS-1$
			}
			s.setCert(signerCert);
			if (signDate != null) s.setSigningTime(signDate);
			s.setValidationTime(validationDate);
			s.setValid(isSignValid);
			EnvelopeInfo einfo = retEnvInfo(validationDate, isSignValid, alg, len, hasSCV2, true);
			s.setEnvInfo(einfo);
			if (numTS > 0) {
				if (s.getEnvType().compareToIgnoreCase(SignEntry.CADES) == 0) s.setEnvType(SignEntry.CADES_T);
				s.setTS(numTS);
				s.setTStamp(ts);
				s.setSigValue(sigValue);
			}
			try {
				insertOrderedEntry(top, s);
			} catch(Exception e) {
				trace("[createTree] Exception adding entry to tree - countersigner " + signers[currSign] + " Error: " + e.getMessage() );//$NON-NLS-1$
				errMsg = " Exception adding entry to tree" + e.getMessage(); //$NON-NLS-1$
			}
			//Serve per verificare le contro firme di quella corrente
			try {
				if (se.hasCounterSignature(currSign)) {
					trace("[createTree] CounterSigners found for this countersigner..."); //$NON-NLS-1$
					CounterSignedEnvelope cse = se.getCounterSignature(currSign);
					// Counter signatures of this signer become children of its own entry, so the
					// tree mirrors the nesting. The SignatureBean path instead flattens them under
					// top.
					createTree(s, cse);
				}
			} catch (CapiException e) {
				trace("[createTree] CounterSignature error for countersigner " + signers[currSign] + " Error: " + e.getMessage() );//$NON-NLS-1$
				errMsg = "Exception getting countesignatures"+ e.getMessage(); //$NON-NLS-1$
			}
		}
		trace("[createTree] end."); //$NON-NLS-1$
	}
	
	/**
	 * Aggiunge un signer all'albero
	 * 
	 * Usata per counter firmare una busta P7 contenuta in un file firmato
	 *  
	 * @param top - nodo a cui aggiungere la nuova firma
	 * @param signer - nome del signer
	 * @param signerCert - certificato del signer in PEM
	 * @param signTime - data/ora della firma
	 * @param alg - algoritmo utilizzato per calcolare l'hash della firma
	 * @param hasSCV2 - indica se è presente l'attributo signing_certificate_v2
	 * @param envType - indica il tipo di inviluppo (CADES, PKCS7, ...)
	 */
	public void addNode(DefaultMutableTreeNode top, String signer, String signerCert, String signTime, boolean isSignValid, String alg, boolean hasSCV2, boolean isSignerCrtV2Mandatory, String envType) {
		trace("[addNode] begin ..."); //$NON-NLS-1$
		String errMsg = null;
		SignEntry s = new SignEntry();				 
		s.setEnvType(envType);
		s.setName(signer);
		s.setCert(signerCert);
		// envIdx is the child count before insertion, which is the next index in append order.
		// With ordered insertion the node may end up at a different position.
		s.setEnvIdx(top.getChildCount());
		Date signatureDate = null;
		if (signTime != null) {
			try {
				FPConfigFile cfg = FPMainFrame.cfg;
				// Parses with the configurable cert.date pattern, not with dateFormat, so signTime
				// must follow that display pattern. An unparsable value leaves the entry without a
				// signing time, and it is appended at the end.
				SimpleDateFormat sdfxml = new SimpleDateFormat(cfg.getElement("cert.date", "dd/MM/yyyy 'h.' HH.mm.ss")); //$NON-NLS-1$ //$NON-NLS-2$
				signatureDate = sdfxml.parse(signTime);
				s.setSigningTime(signatureDate);
			} catch (Exception e) {
				trace("[addNode] Unable to parse SignTime: " + e.getMessage()); //$NON-NLS-1$
				errMsg = "Unable to parse SignTime"; //$NON-NLS-1$
			}
		}
		s.setValid(isSignValid);
		int len = 0;
		try {
			// The key length stays 0 when the certificate cannot be parsed.
			len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
		} catch (CapiException e) {
		}
		// Unlike the other builders, the validation date here is the parsed signing time. It is
		// null when signTime is missing or unparsable, not the current time.
		EnvelopeInfo einfo = retEnvInfo(signatureDate, isSignValid, alg, len, hasSCV2, isSignerCrtV2Mandatory);
		s.setEnvInfo(einfo);
		try {
			insertOrderedEntry(top, s);
		} catch(Exception e) {
			trace("[addNode] Exception adding entry to tree - signer " + signer + " Error: " + e.getMessage() );//$NON-NLS-1$
			errMsg = " Exception adding entry to tree" + e.getMessage(); //$NON-NLS-1$
		}
		trace("[addNode] end."); //$NON-NLS-1$
	}


	public static String retDigestWarning(Date validationDate, boolean isSignValid, String alg, boolean hasSignerCrtV2, boolean isSignerCrtV2Mandatory) {
		int ret = Util.warningDelibera45Compliant(validationDate, isSignValid, alg, hasSignerCrtV2);
		// Maps the code from Util.warningDelibera45Compliant to a localized message. 0, and any
		// code other than 1 to 3, means no warning and returns null.
		switch (ret) {
		case 0:
			return null;
		case 1:
			return FPMainFrame.dictionary.getString("SettingsSign.VerifyDigest.AllowedSHA56");  
		case 2:
			return FPMainFrame.dictionary.getString("SettingsSign.VerifySHA1.AllowedSHA56");  
		// Code 3 depends on the caller: P7 paths pass isSignerCrtV2Mandatory true, while PDF and
		// XML paths pass false.
		case 3:
			if(isSignerCrtV2Mandatory)
 			{return FPMainFrame.dictionary.getString("SettingsSign.VerifyDigest.NoSignerCertV2");
			}else
			return FPMainFrame.dictionary.getString("SettingsSign.VerifyDigest.NoSignerCertV2.Europe.Warning");
			
		default:
			return null; 
		}	
	}

	public static EnvelopeInfo retEnvInfo(Date validationDate, boolean isSignValid, String alg, int len, boolean hasSignerCrtV2, boolean isSignerCrtV2Mandatory) {
		String signWarning = retDigestWarning(validationDate, isSignValid, alg, hasSignerCrtV2, isSignerCrtV2Mandatory);
		return new EnvelopeInfo(isSignValid, alg, len, hasSignerCrtV2, signWarning);
	}
	
	/**
	 * Utility
	 * Verifica se l'algoritmo passato fa riferimento a sha-256
	 * 
	 * @param alg
	 * @return
	 */
	public static boolean isSha256(String alg) {
		// alg must not be null, because compareToIgnoreCase on a null receiver throws
		// NullPointerException. Accepts, ignoring case, the name with or without hyphen and the
		// dotted object identifier.
		return (alg.compareToIgnoreCase("SHA-256") == 0) || (alg.compareToIgnoreCase("SHA256") == 0) || (alg.compareToIgnoreCase("2.16.840.1.101.3.4.2.1") == 0);
	}

	/**
	 * Utility
	 * Ritorna la data/ora associata alla marca se questa è presente
	 * 
	 * @param ts
	 * @return
	 */
	public static Date getSigningDateFromTStamp(byte[] ts) {
		if (ts == null) return null;
		try {
			TimeStampToken tst = new TimeStampToken(ts);
			return getSigningDateFromTStamp(tst);
		} catch (Exception e) {
			// A token that cannot be decoded gives null just like a missing one. Callers then fall
			// back to the signing time declared in the signature and validate at the current time.
			return null;
		}
	}
	
	public static Date getSigningDateFromTStamp(TimeStampToken tst) {
		if (tst == null) return null;
		try {
			String time = tst.getTimeStamp();
			// we assume timestamp to be always in GMT in ISO 8601 format (for example: 20140305162427Z)
			TimeZone tz = TimeZone.getTimeZone("GMT");
			// Only the first fourteen digits are read. SimpleDateFormat.parse stops after the
			// seconds field and ignores trailing text, so a zone letter or fractional seconds are
			// dropped rather than rejected. Because of that, the GMT zone has to be set explicitly
			// on the formatter.
			SimpleDateFormat tstDF = new SimpleDateFormat("yyyyMMddHHmmss");
			tstDF.setTimeZone(tz);
			return tstDF.parse(time.trim());
		} catch (Exception e) {
			// Any failure, including a null time string, gives null. Callers treat that the same
			// as having no timestamp.
			return null;
		}
	}

	private void insertOrderedEntry(DefaultMutableTreeNode top, SignEntry s) {
		Date signDate = s.getSigningTime();
		// An entry without a signing time is always appended at the end, whatever the other
		// children hold.
		if ((signDate == null) || (top.getChildCount() == 0)) {
			top.add(s);
		} else {
			int i = 0;
			// Places the entry before the first child whose signing time is equal or later, so
			// among equal times the newest entry comes first. Children without a signing time are
			// skipped when comparing. Example: with children at 10:00, no time and 12:00, a new
			// entry at 11:00 goes to index 2, just before 12:00.
			for (; i < top.getChildCount(); i++) {
				// Every child of top must be a SignEntry. Any other node type throws
				// ClassCastException here, and callers catch it and only log it.
				Date dateItem = ((SignEntry)top.getChildAt(i)).getSigningTime();
				if (dateItem != null) {
					if (dateItem.compareTo(signDate) >= 0) {
						top.insert(s, i);
						break;
					}
				}
			}
			// i equals the child count only when the loop ended without a break. After an insert
			// the count grows by one, so the entry is never added twice.
			if (i == top.getChildCount()) top.add(s);
		}
	}

	/**
	 * Costruisce l'albero delle firme partendo da una {@link SignEnvelope}
	 * 
	 * Usata per leggere le informazioni riferite alla busta
	 *  
	 * @param top - il nodo di inizio dell'albero
	 * @param se - la {@link SignEnvelope} alla quale trovare i signer
	 */
	public void createTree(DefaultMutableTreeNode top, SignEnvelope se, boolean orderEntries, int level) {
		String[] signers = null; 
		trace("[createTree] begin ..."); //$NON-NLS-1$
		signers = se.listSigners();
		if ((signers == null) || (signers.length <= 0)) {
			trace("[createTree] no signer found "); //$NON-NLS-1$
			return;
		}
		trace("[createTree] found:" + signers.length + " signers");//$NON-NLS-1$ //$NON-NLS-2$
		for (int currSign = 0; currSign < signers.length; currSign++) {
			SignEntry s = null;
			String errMsg = null;
			Date signDate = null;
			Date validationDate = new Date();
			String signerCert = null;
			String  alg = null;
			boolean isSignValid = false;
			boolean hasSCV2 = false;
			int len = 0;
			int numTS = 0;
			byte[] ts = null;
			byte[] sigValue = null;
			try {
				trace("[createTree] Verifing P7 signer " + currSign + ": " + signers[currSign] );//$NON-NLS-1$
				try {
					ts = se.getSignatureTimeStampToken(currSign);
					sigValue = se.getSignature(currSign);
				} catch (Exception e) {
					ts = null;
				}
				signDate = getSigningDateFromTStamp(ts);
				alg = se.getSignerDigestAlg(currSign);
				hasSCV2 = se.hasSigningCertificateV2(currSign);
				if (signDate != null) {
					trace("[createTree] Signing Time from TimeStampToken"); //$NON-NLS-1$
					validationDate = signDate;
					numTS = 1;
				} else {
					String signTime = se.getSigningTime(currSign, dateFormat);
					if (signTime != null) {
						trace("[createTree] P7 signer SignTime"); //$NON-NLS-1$
						try {
							SimpleDateFormat sdfxml = new SimpleDateFormat(dateFormat); 
							signDate = sdfxml.parse(signTime);
						} catch (Exception e) {
							trace("[createTree] Unable to parse SignTime: " + e.getMessage()); //$NON-NLS-1$
							errMsg = "Unable to parse SignTime"; //$NON-NLS-1$
						}
					}
				}
				signerCert = se.verify(currSign);
				try {
					len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
				} catch (CapiException e) {
					e.printStackTrace();
				}
				isSignValid = true;
			}catch(CapiException ex) {
				trace("[createTree] Sign of signer " + signers[currSign] + " not verified: " + ex.getMessage()); //$NON-NLS-1$
				isSignValid = false;
				if (ex.getErrorCode() == CapiException.INVALID_SIGNATURE)
					errMsg = "Invalid signature"; //$NON-NLS-1$
				else
					errMsg = "Exception during P7 signature verify for signer" + signers[currSign]; //$NON-NLS-1$
				try {
					signerCert = se.getSignerCertificate(currSign);
				} catch (CapiException e) {
					errMsg = "Exception during P7 signature verify for signer" + signers[currSign]; //$NON-NLS-1$
				}
				try {
					len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Imposto l'inviluppo
			s = new SignEntry();
			if (isSha256(alg)&& hasSCV2) {
				s.setEnvType(SignEntry.CADES);
			} else {
				s.setEnvType(SignEntry.PKCS7);
			}
			try {
				Certificate crt = new Certificate(signerCert.getBytes());
				String nm = crt.getSubjectCommonName();
				trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				if (nm == null) {
					nm = crt.getName();
					trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				}
				s.setName(nm);
			} catch (Exception e) {
				errMsg = "Exception getting signer CN" + signers[currSign]; //$NON-NLS-1$
			}
			s.setCert(signerCert);
			s.setEnvIdx(currSign);
			if (signDate != null) s.setSigningTime(signDate);
			s.setValidationTime(validationDate);
			s.setValid(isSignValid);
			EnvelopeInfo einfo = retEnvInfo(validationDate, isSignValid, alg, len, hasSCV2, true);
			// Level is recorded only above 1. The two-argument overload passes 1, which leaves
			// EnvelopeInfo at its own default.
			if (level > 1) {
				einfo.setLevel(level);
			}
			s.setEnvInfo(einfo);
			if (numTS > 0) {
				if (s.getEnvType().compareToIgnoreCase(SignEntry.CADES) == 0) s.setEnvType(SignEntry.CADES_T);
				s.setTS(numTS);
				s.setTStamp(ts);
				s.setSigValue(sigValue);
			}
			try {
				// With orderEntries false the order returned by listSigners is kept instead of
				// sorting by signing time.
				if (orderEntries) insertOrderedEntry(top, s);
				else top.add(s);
			} catch(Exception e) {
				trace("[createTree] Exception adding entry to tree - signer " + signers[currSign] + " Error: " + e.getMessage() );//$NON-NLS-1$
				errMsg = " Exception adding entry to tree" + e.getMessage(); //$NON-NLS-1$
			}
			//Serve per verificare le contro firme di quella corrente
			try {
				if (se.hasCounterSignature(currSign)) {
					trace("[createTree] CounterSigners found for this signer..."); //$NON-NLS-1$
					CounterSignedEnvelope cse = se.getCounterSignature(currSign);
					createTree(s, cse);
				}
			} catch (CapiException e) {
				trace("[createTree] CounterSignature error for signer " + signers[currSign] + " Error: " + e.getMessage() );//$NON-NLS-1$
				errMsg = "Exception getting countesignatures"+ e.getMessage(); //$NON-NLS-1$
			}
		}
		trace("[createTree] end."); //$NON-NLS-1$
	}
	
	/**
	 * Costruisce l'albero delle firme partendo da una {@link SignEnvelope}
	 * 
	 * Usata per leggere le informazioni riferite alla busta
	 *  
	 * @param top - il nodo di inizio dell'albero
	 * @param se - la {@link SignEnvelope} alla quale trovare i signer
	 */
	public void createTree(DefaultMutableTreeNode top, SignEnvelope se) {
		// Signers are sorted by signing time and the level is left at its default.
		createTree(top, se, true, 1);
	}
	
	
	/**
	 * Costruisce l'albero delle firme partendo da una {@link SignedXMLEnvelope}
	 * 
	 * Usata per leggere le informazioni riferite ai vari signer di un XML
	 *  
	 * @param top - nodo di inizio dell'albero
	 * @param xml - {@link SignedXMLEnvelope} alla quale leggere i signer
	 */
	public void createTree(DefaultMutableTreeNode top, SignedXMLEnvelope xml) {
		String[] signers = null; 
		try {
			signers = xml.listSigners();
		} catch (CapiException e) {
			trace("[createTree] Signers not found: " + e.getMessage()); //$NON-NLS-1$
			return;
		}
		for (int currSign = 0; currSign < signers.length; currSign++) {
			SignEntry s = null;
			String errMsg = null;
			Date signDate = null;
			Date validationDate = new Date();
			String signerCert = null;
			String  alg = null;
			boolean isSignValid = false;
			int len = 0;
			int numTS = 0;
			TimeStampToken tst = null;
			try {
				trace("[createTree] Verifing XML signer " + currSign + ": " + signers[currSign] );//$NON-NLS-1$
				try {
					// Only the first signature timestamp of each XML signer is used, even when
					// there are several.
					if (xml.getNumSignatureTimeStamp(currSign) > 0) {
						tst = new TimeStampToken(xml.getSignatureTimeStamp(currSign, 0).toByteArray(false, true));
					}
				} catch (Exception e) {
					tst = null;
				}
				signDate = getSigningDateFromTStamp(tst);
				alg = xml.getSignerDigestAlg(currSign);
				if (signDate != null) {
					trace("[createTree] Signing Time from TimeStampToken "); //$NON-NLS-1$
					validationDate = signDate;
					numTS = 1;
				} else {
					String signTime = xml.getSigningTime(currSign);
					if (signTime != null) {
						try {
							trace("[createTree] parseXMLSignTime: " + signTime);
							// XML signing times go through TSL.parseXMLTime instead of the
							// dateFormat pattern used for P7 signers.
							signDate = TSL.parseXMLTime(signTime);
						} catch (Exception e) {
							trace("[createTree] Unable to parse SignTime: " + e.getMessage()); //$NON-NLS-1$
							errMsg = "Unable to parse SignTime"; //$NON-NLS-1$
						}
					}
				}
				signerCert = xml.verify(currSign);
				try {
					len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
				} catch (CapiException e) {
					e.printStackTrace();
				}
				isSignValid = true;
			}catch(CapiException ex) {
				trace("[createTree] Sign of signer " + signers[currSign] + " not verified: " + ex.getMessage()); //$NON-NLS-1$
				isSignValid = false;
				if (ex.getErrorCode() == CapiException.INVALID_SIGNATURE)
					errMsg = "Invalid signature"; //$NON-NLS-1$
				else
					errMsg = "Exception during XML signature verify for signer" + signers[currSign]; //$NON-NLS-1$
				try {
					signerCert = xml.getSignerCertificate(currSign);
				} catch (CapiException e) {
					errMsg = "Exception during XML signature verify for signer" + signers[currSign]; //$NON-NLS-1$
				}
				try {
					len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Imposto l'inviluppo
			s = new SignEntry();
			if (isSha256(alg))
				s.setEnvType(SignEntry.XADES);
			else
				s.setEnvType(SignEntry.XML);
			try {
				Certificate crt = new Certificate(signerCert.getBytes());
				String nm = crt.getSubjectCommonName();
				trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				if (nm == null) {
					nm = crt.getName();
					trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				}
				s.setName(nm);
			} catch (Exception e) {
				errMsg = "Exception getting signer CN" + signers[currSign]; //$NON-NLS-1$
			}
			s.setCert(signerCert);
			s.setEnvIdx(currSign);
			if (signDate != null) s.setSigningTime(signDate);
			s.setValidationTime(validationDate);
			s.setValid(isSignValid);
			// XML signers are passed as having signing-certificate-v2 and not requiring it.
			EnvelopeInfo einfo = retEnvInfo(validationDate, isSignValid, alg, len, true, false);
			s.setEnvInfo(einfo);
			if (numTS > 0) {
				try {
					// setTS and the XADES-T upgrade come after toByteArray inside the try. A token
					// that cannot be encoded therefore leaves the entry untimestamped and plain
					// XADES, though validation already used the stamped time.
					s.setTStamp(tst.toByteArray(false, true));
					s.setTS(numTS);
					if (s.getEnvType().compareToIgnoreCase(SignEntry.XADES) == 0) s.setEnvType(SignEntry.XADES_T);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				insertOrderedEntry(top, s);
			} catch(Exception e) {
				trace("[createTree] Exception adding entry to tree - signer " + signers[currSign] + " Error: " + e.getMessage() );//$NON-NLS-1$
				errMsg = " Exception adding entry to tree" + e.getMessage(); //$NON-NLS-1$
			}
			//Serve per verificare le contro firme di quella corrente
			try {
				if (xml.hasCounterSignature(currSign)) {
					SignedXMLEnvelope csxml = xml.getCounterSignature(currSign);
					createTree(s, csxml);
				}
			} catch (CapiException e) {
				trace("[createTree] CounterSignature error for signer " + signers[currSign] + " Error: " + e.getMessage() );//$NON-NLS-1$
				errMsg = "Exception getting countesignatures"+ e.getMessage(); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Inverte l'ordine dei nodi firma
	 *  
	 * @param top - il nodo di inizio dell'albero
	 */
	public void reverseOrderTree(DefaultMutableTreeNode top) {
		// getDepth is the number of levels below top, not the number of children. A top whose
		// children are all leaves has depth 1 and is left unchanged, because there is no chain to
		// reverse.
		int childs = top.getDepth();
		trace("[reverseOrderTree] Revisions: " + childs); //$NON-NLS-1$
		if ((childs == 0) || (childs == 1)) return;
		DefaultMutableTreeNode last = top.getLastLeaf();
		TreeNode[] path = last.getPath();
		DefaultMutableTreeNode newFirst = top;
		trace("[reverseOrderTree] path.length" + path.length); //$NON-NLS-1$
		// Walks the path to the last leaf from the leaf upwards and makes each node the first
		// child of the node moved before it. Inserting a node detaches it from its old parent.
		// With top > A > B > C the steps give top > C, then C > B, then B > A, which ends as top >
		// C > B > A. The leaf has to move first: that cuts C off from B before B is put under C.
		// Otherwise B would still be an ancestor of C and insert would throw
		// IllegalArgumentException. Only nodes on this one path move, and any other siblings keep
		// their place.
		for (int i = path.length - 1; i > 0; i--) {
			newFirst.insert((MutableTreeNode)path[i], 0);
			trace("[reverseOrderTree] inserted child n." + i); //$NON-NLS-1$
			newFirst = (DefaultMutableTreeNode)path[i];
		}
	}
	
	public void createTree(DefaultMutableTreeNode top, SignedPDF currPdf, boolean closeCurrentPDF) {
		createTree(top, currPdf, closeCurrentPDF, 0);
	}
	
	public void createTree(DefaultMutableTreeNode top, SignedPDF currPdf, boolean closeCurrentPDF, int level) {
		try {
			// An unsigned revision that has earlier signed revisions passes this check, reaches
			// the final else branch and adds no node. It is still closed when closeCurrentPDF is
			// true.
			if (!currPdf.isSigned() && (!currPdf.hasPreviousSignatureRevisions())) {
				trace("[createTree] PDF revision is not signed and no previous revision found.");
				return;
			}
		} catch (CapiException e) {
			trace("[createTree] Exception checking if PDF is signed " + e.getMessage());
			// Every early return closes the document when closeCurrentPDF is true, the same as the
			// normal end of the method.
			if (closeCurrentPDF) currPdf.close();
			return;
		} catch (Exception e) {
			trace("[createTree] Exception checking if PDF is signed " + e.getMessage());
			if (closeCurrentPDF) currPdf.close();
			return;
		}
		SignEntry s = null;
		String errMsg = null;
		Certificate certificate = null;
		String signerCert = null;
		String  alg = null;
		boolean isSignValid = false;
		boolean hasSCV2 = false;
		int len = 0;
		String revisionName = null;

		//Verifico che sia una revisione firmata
		boolean isSigned = false;
		boolean isOnlyMark = false;
		try {
			isSigned = currPdf.isSigned();
			// A PDF document timestamp (sub-filter ETSI.RFC3161) is not treated as a signature.
			// isSigned is cleared and the revision goes through the mark-only branch below.
			if( "ETSI.RFC3161".equals(currPdf.getSubFilter()) ) {
				isOnlyMark = true;
				isSigned = false;
			}
		} catch (CapiException e) {
			trace("[createTree] Exception checking if PDF is signed " + e.getMessage());//$NON-NLS-1$
			if (closeCurrentPDF) currPdf.close();
			return;
		}
		Date signDate = null;
		Date validationDate = new Date();
		int numTS = 0;
		//Attributi comuni sia per i file firmati che marcati temporalmente
		if (isSigned) {
			try {
				revisionName = currPdf.getName();
				trace("[createTree] PDF revision <" + revisionName + "> is signed.");//$NON-NLS-1$
				/* Verifico il documento firmato */
				trace("[createTree] Verifing revision signature..."); //$NON-NLS-1$
				byte[] ts = null;
				byte[] sigValue = null;
				try {
					ts = currPdf.getSignatureTimeStampToken();
					sigValue = currPdf.getSignature();
				} catch (Exception e) {
					ts = null;
				}
				alg = currPdf.getSignerDigestAlg();
				hasSCV2 = currPdf.hasSigningCertificateV2();
				signDate = getSigningDateFromTStamp(ts);
				if (signDate != null) {
					trace("[createTree] Signing Time from TimeStampToken"); //$NON-NLS-1$
					validationDate = signDate;
					numTS = 1;
				} else {
					// Without a timestamp, the PDF sign date only sets the displayed signing time.
					// Validation stays at the current time.
					Calendar sDate = currPdf.getSignDate();
					if (sDate != null) {
						trace("[createTree] P7 signer SignTime"); //$NON-NLS-1$
						try {
							signDate = sDate.getTime();
						} catch (Exception e) {
							trace("[createTree] Unable to get SignTime: " + e.getMessage()); //$NON-NLS-1$
							errMsg = "Unable to parse SignTime"; //$NON-NLS-1$
						}
					}
				}
				try {
					signerCert = currPdf.verify();
					
					try {
						len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
					} catch (CapiException e) {
						e.printStackTrace();
					}
					isSignValid = true;
					trace("[createTree] PDF revision <" + revisionName + "> signature successfully verified.");//$NON-NLS-1$
				}catch(CapiException ex) {
					trace("[createTree] Sign of PDF revision " + revisionName + " not verified: " + ex.getMessage());//$NON-NLS-1$
					isSignValid = false;
					try {
						signerCert = currPdf.getSignerCertificate().getEncoded();
					} catch (CapiException e) {
						errMsg = errMsg = "Exception during XML signature verify PDF revision " + revisionName; //$NON-NLS-1$
					}
					if (ex.getErrorCode() == CapiException.INVALID_SIGNATURE)
						errMsg = "Invalid signature"; //$NON-NLS-1$
					else
						errMsg = "Exception during XML signature verify PDF revision " + revisionName; //$NON-NLS-1$
					try {
						len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
					} catch (CapiException e) {
						e.printStackTrace();
					}
				}
				/* Fine Verifica firma documento */
				//
				//Imposto il nodo
				s = new SignEntry();
				if (isSha256(alg)&& hasSCV2) {
					s.setEnvType(SignEntry.PADES);
				} else if(isSha256(alg))
				    { //Caso in cui si usa in firma sha256, ma manca l'attributo signing certificate v2
				 	  // Here the type is a localized dictionary string, which never equals PADES.
				 	  // Such a revision is therefore never upgraded to PADES-T below, even when
				 	  // timestamped.
				 	  s.setEnvType(FPMainFrame.dictionary.getString("Italian.PADES.NoSignerCertV2"));
				     }else
				     {
				      s.setEnvType(SignEntry.PDF);//Caso in cui non si usa in firma sha256.
				     }
				//
				//Segnalo il nome della revisione
				s.setRevisionName(revisionName);
				// getSignerCertificate is called again here. A CapiException from it leaves the
				// whole revision through the outer catch, so no node is added.
				String nm = currPdf.getSignerCertificate().getSubjectCommonName();
				trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				if (nm == null) {
					nm = currPdf.getSignerCertificate().getName();
					trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				}
				s.setName(nm);
				//
				s.setCert(signerCert);
				if (signDate != null) s.setSigningTime(signDate);
				s.setValidationTime(validationDate);
				s.setValid(isSignValid);
				// PDF signatures pass false for isSignerCrtV2Mandatory, so warning code 3 maps to
				// the European warning text rather than the mandatory one.
				EnvelopeInfo einfo = retEnvInfo(validationDate, isSignValid, alg, len, hasSCV2, false);
				if (level > 1) einfo.setLevel(level);
				einfo.setBES(currPdf.isBES());
				einfo.setPADES(true);
				s.setEnvInfo(einfo);
				if (numTS > 0) {
					s.setTS(numTS);
					s.setTStamp(ts);
					s.setSigValue(sigValue);
					if (s.getEnvType().compareToIgnoreCase(SignEntry.PADES) == 0) s.setEnvType(SignEntry.PADES_T);
				}
				try {
					// PDF revisions are appended in call order, not sorted by signing time like
					// envelope signers.
					top.add(s);
				} catch (Exception e) {
					trace("[createTree] Exception making tree - Revision: " + revisionName + " Error: " + e.getMessage());//$NON-NLS-1$
					errMsg = "Exception making tree" + e.getMessage(); //$NON-NLS-1$
				}
			} catch (CapiException e) {
				trace("[createTree] Exception checking if PDF is signed " + e.getMessage()); //$NON-NLS-1$
				if (closeCurrentPDF) currPdf.close();
				return;
			}
		} else if( isOnlyMark ) {
			try {
				revisionName = currPdf.getName();
				trace("[createTree] PDF revision <" + revisionName + "> is signed.");//$NON-NLS-1$
				/* Verifico il documento firmato */
				byte[] ts = null;
				byte[] sigValue = null;
				try {
					// In a timestamp-only revision the signature itself is the timestamp token, so
					// it is read with getSignature and parsed for its time. sigValue stays null in
					// this branch.
					ts = currPdf.getSignature();
				} catch (Exception e) {
					ts = null;
				}
				alg = currPdf.getSignerDigestAlg();
				hasSCV2 = currPdf.hasSigningCertificateV2();
				signDate = getSigningDateFromTStamp(ts);
				if (signDate != null) {
					trace("[createTree] Signing Time from TimeStampToken"); //$NON-NLS-1$
					validationDate = signDate;
					numTS = 1;
				} else {
					Calendar sDate = currPdf.getSignDate();
					if (sDate != null) {
						trace("[createTree] P7 signer SignTime"); //$NON-NLS-1$
						try {
							signDate = sDate.getTime();
						} catch (Exception e) {
							trace("[createTree] Unable to get SignTime: " + e.getMessage()); //$NON-NLS-1$
							errMsg = "Unable to parse SignTime"; //$NON-NLS-1$
						}
					}
				}
				try {
					signerCert = currPdf.verify();
					
					try {
						len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
					} catch (CapiException e) {
						e.printStackTrace();
					}
					isSignValid = true;
					trace("[createTree] PDF revision <" + revisionName + "> signature successfully verified.");//$NON-NLS-1$
				}catch(CapiException ex) {
					trace("[createTree] Sign of PDF revision " + revisionName + " not verified: " + ex.getMessage());//$NON-NLS-1$
					isSignValid = false;
					try {
						signerCert = currPdf.getSignerCertificate().getEncoded();
					} catch (CapiException e) {
						errMsg = errMsg = "Exception during XML signature verify PDF revision " + revisionName; //$NON-NLS-1$
					}
					if (ex.getErrorCode() == CapiException.INVALID_SIGNATURE)
						errMsg = "Invalid signature"; //$NON-NLS-1$
					else
						errMsg = "Exception during XML signature verify PDF revision " + revisionName; //$NON-NLS-1$
					try {
						len = new Certificate(Util.getBytes(signerCert)).getRSAPublicKeyLen();
					} catch (CapiException e) {
						e.printStackTrace();
					}
				}
				/* Fine Verifica firma documento */
				//
				//Imposto il nodo
				s = new SignEntry();
				s.setOnlyMark(true);
				if (isSha256(alg)&& hasSCV2) {
					s.setEnvType(SignEntry.PADES);
				} else if(isSha256(alg))
				    { //Caso in cui si usa in firma sha256, ma manca l'attributo signing certificate v2
				 	  s.setEnvType(FPMainFrame.dictionary.getString("Italian.PADES.NoSignerCertV2"));
				     }else
				     {
				      s.setEnvType(SignEntry.PDF);//Caso in cui non si usa in firma sha256.
				     }
				//
				//Segnalo il nome della revisione
				s.setRevisionName(revisionName);
				String nm = currPdf.getSignerCertificate().getSubjectCommonName();
				trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				if (nm == null) {
					nm = currPdf.getSignerCertificate().getName();
					trace("[createTree] signer name is: " + nm); //$NON-NLS-1$
				}
				s.setName(nm);
				//
				s.setCert(signerCert);
				if (signDate != null) s.setSigningTime(signDate);
				s.setValidationTime(validationDate);
				s.setValid(isSignValid);
				EnvelopeInfo einfo = retEnvInfo(validationDate, isSignValid, alg, len, hasSCV2, false);
				if (level > 1) einfo.setLevel(level);
				einfo.setBES(currPdf.isBES());
				einfo.setPADES(true);
				s.setEnvInfo(einfo);
				if (numTS > 0) {
					s.setTS(numTS);
					s.setTStamp(ts);
					s.setSigValue(sigValue);
					if (s.getEnvType().compareToIgnoreCase(SignEntry.PADES) == 0) s.setEnvType(SignEntry.PADES_T);
				}
				try {
					top.add(s);
				} catch (Exception e) {
					trace("[createTree] Exception making tree - Revision: " + revisionName + " Error: " + e.getMessage());//$NON-NLS-1$
					errMsg = "Exception making tree" + e.getMessage(); //$NON-NLS-1$
				}
			} catch (CapiException e) {
				trace("[createTree] Exception checking if PDF is signed " + e.getMessage()); //$NON-NLS-1$
				if (closeCurrentPDF) currPdf.close();
				return;
			}
			
		} else {
			trace("[createTree] PDF revision <" + currPdf.getName() + "> is not signed.");//$NON-NLS-1$
		}
		if (closeCurrentPDF) currPdf.close();
	}

	/**
	 * Pattern shared by every P7 signing-time parse, and passed to getSigningTime so that both
	 * sides use the same text form. Parsing "yy" resolves a two-digit year to within 80 years
	 * before and 20 years after the moment the formatter is created. The field is static and not
	 * final, so changing it affects every instance.
	 */
	protected static String dateFormat = "dd/MM/yy HH:mm:ss";

	
	private void trace(String msg) {
		SaveOutput.println("[TreeSign]" + msg); //$NON-NLS-1$		
	}
}

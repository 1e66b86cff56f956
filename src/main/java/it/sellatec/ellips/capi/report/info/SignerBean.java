package it.sellatec.ellips.capi.report.info;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class SignerBean {
	//Validation constants:
	public static final int VALID = 0;
	public static final int INVALID = 1;
	public static final int WARNING = 2;
	public static final int PLAIN = 9;
	
	//Extensions
	public static final String PDF = "pdf";
	public static final String P7M = "p7m";
	public static final String XML = "Xml";
	public static final String TST = "Timestamp";
	public static final String TSA = "Tsa";
	public static final String SIG = "Sig";
	
	public static final String PADES = "pades";
	//Signature type constants:
	// padesbasic - used for PAdES basic profiles
	public static final String PADESBASIC = "padesbasic";
	public static final String PADESBES = "padesbes";
	public static final String TIMESTAMPTOKEN = "timestamptoken";
	public static final String TIMESTAMPDATA = "timestampdata";
	//The following constants are subfilters
	
	public static final String ADBEPKCS7DETACHED = "adbe.pkcs7.detached";
	public static final String ADBEPKCS7SHA1 = "adbe.pkcs7.sha1";
	public static final String ADBEPKCS7RSASHA1 = "adbe.x509.rsa_sha1";
	public static final String ETSICADESDETACHED = "ETSI.CAdES.detached";
	
	/**
	 * Day, month, year, 24-hour time and short zone name, for example 05/03/2012 14:07:09 CET.
	 */
	public static final String dateFormat = "dd/MM/yyyy HH:mm:ss zzz";
	
	//2011, July 1 (month starts from 0):	
	public static Calendar CNIPA45_THRESHOLD_DATE =
		new GregorianCalendar(2011, 6, 1);

	/**
	 * @return the sigType
	 */
	public String getSigType() {
		return sigType;
	}

	/**
	 * @param sigType the sigType to set
	 */
	public void setSigType(String sigType) {
		this.sigType = sigType;
	}

	/**
	 * @return the signerCName
	 */
	public String getSignerCName() {
		return signerCName;
	}

	/**
	 * @param signerCName the signerCName to set
	 */
	public void setSignerCName(String signerCName) {
		this.signerCName = signerCName;
	}

	/**
	 * @return the issuerCName
	 */
	public String getIssuerCName() {
		return issuerCName;
	}

	/**
	 * @param issuerCName the issuerCName to set
	 */
	public void setIssuerCName(String issuerCName) {
		this.issuerCName = issuerCName;
	}

	/**
	 * @return the valid
	 */
	public int getValid() {
		return valid;
	}

	/**
	 * @param valid the valid to set
	 */
	public void setValid(int valid) {
		this.valid = valid;
	}

	/**
	 * @return the sigDate
	 */
	public String getSigDate() {
		return sigDate;
	}

	/**
	 * @param sigDate the sigDate to set
	 */
	public void setSigDate(String sigDate) {
		this.sigDate = sigDate;
	}

	/**
	 * @return the signerCert
	 */
	public CertBean getSignerCert() {
		return signerCert;
	}

	/**
	 * @param signerCert the signerCert to set
	 */
	public void setSignerCert(CertBean signerCert) {
		this.signerCert = signerCert;
	}

	/**
	 * @return the caCerts
	 */
	public List<CertBean> getCaCerts() {
		return caCerts;
	}

	/**
	 * @param caCerts the caCerts to set
	 */
	public void setCaCerts(List<CertBean> caCerts) {
		this.caCerts = caCerts;
	}

	/**
	 * @return the messages
	 */
	public List<MessageBean> getMessages() {
		return messages;
	}

	/**
	 * @param messages the messages to set
	 */
	public void setMessages(List<MessageBean> messages) {
		this.messages = messages;
	}

	/**
	 * @param tst the tst to set
	 */
	public void setTst(SignerBean tst)
	{
		this.tst=tst;
	}
	
	/**
	 * @return the tst
	 */
	public SignerBean getTst()
	{
		return tst;
	}
	
	/**
	 * @return the signers
	 */
	public List<SignerBean> getSigners() {
		return signers;
	}

	/**
	 * @param signers the signers to set
	 */
	public void setSigners(List<SignerBean> signers) {
		this.signers = signers;
	}
	
	protected String sigType = null;
	protected String signerCName = null;
	protected String issuerCName = null;
	/**
	 * Starts as INVALID, so a signer whose outcome is never set is reported as invalid, not valid.
	 */
	protected int valid = INVALID;
	protected String sigDate = null;
	protected CertBean signerCert = null;
	/**
	 * The lists start empty rather than null. The getters return the same list object, so callers
	 * can add to it in place. The setters store whatever reference they are given, null included.
	 */
	protected List<CertBean> caCerts = new ArrayList<CertBean>();
	protected List<MessageBean> messages = new ArrayList<MessageBean>();
	/**
	 * Stays null until a timestamp is attached, unlike the lists around it.
	 */
	protected SignerBean tst;
	/**
	 * Nested signers use this same type, so a report can form a tree of any depth.
	 */
	protected List<SignerBean> signers = new ArrayList<SignerBean>();
}

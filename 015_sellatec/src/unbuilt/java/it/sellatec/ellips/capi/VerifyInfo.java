package it.sellatec.ellips.capi;

/**
 * Holds all the information that can be obtained verifying a signature. 
 */
public class VerifyInfo {
	
	/**
	 * Verify not completed
	 */
	public static final int NotAvailable = -1;	
	 /**
	  * Invalid signature
	  */
	public static final int WrongSignature = 1;
	 /**
	  * Missing SignedCert
	  */
	public static final int MissignSignerCert = 2;
	 /**
	  * Cades Signing Certificate Attribute Missing
	  */
	public static final int InvalidSigningCertificateAuthAttribute = 3;
	
	private boolean valid;
	private boolean checked;	
	private boolean signerCertMissing;
	private int status;
	
	/**
	 * Constructs an initialized instance of the class
	 */
	protected VerifyInfo(boolean valid) {
		this(valid, NotAvailable);
	}
	
	/**
	 * Constructs an initialized instance of the class
	 */
	protected VerifyInfo(boolean valid, int status) {
		this.valid = false;
		this.valid = valid;	
		this.checked = false;
		this.signerCertMissing = false;
		this.status = NotAvailable;
		this.status = status;	
	}
	
	/**
	 * Returns whether a signature is valid or not
	 * @return true int case of a valid signature
	 * 
	 */
	Boolean getValid() {
		return new Boolean (this.valid); 
	}
	
	/**
	 * Returns status of a signature
	 * @return status of a signature
	 * 
	 */
	int getStatus() {
		return (this.status); 
	}
	
	void setStatus(int s) {
		status = s;
	}
	
	/**
	 * Returns whether the revocation check has been performed
	 * @return true if the revocation check has been performed
	 */
	boolean isChecked() {
		return this.checked;
	}

	/**
	 * Returns whether the signer certificate is missing in the list of certificates sent
	 * @return true in case of missing signer certificate
	 */
	boolean isSignerCertMissing() {
		return this.signerCertMissing;
	}
	
	/** 
	 * Sets whether a signature has been check against revocation lists
	 * @param checked  whether a signature has been check against revocation lists
	 */
	void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	/**
	 * Sets whether the signer certificate is missing
	 * @param missing whether the signer certificate is missing
	 */
	void setSignerCertMissing(boolean missing) {
		this.signerCertMissing = missing;
	}
	
}

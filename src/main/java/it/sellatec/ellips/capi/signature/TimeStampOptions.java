package it.sellatec.ellips.capi.signature;

/**
 * Options needed to create time stamp
 * 
 */
public class TimeStampOptions {
	private String TSAPolicy;
	/**
	 * Stays false unless set.
	 */
	private boolean TSACertReq;
	/**
	 * Stays null unless set; no default digest is supplied here.
	 */
	private DigestAlgorithm TSADigestAlgorithm;
	/**
	 * TimeStampGenerator sends every request through this client, so it must be set before
	 * generating.
	 */
	private TimeStampClient TSAClient;

	public String getTSAPolicy() {
		return TSAPolicy;
	}

	public void setTSAPolicy(String TSAPolicy) {
		this.TSAPolicy = TSAPolicy;
	}

	public boolean isTSACertReq() {
		return TSACertReq;
	}

	public void setTSACertReq(boolean TSACertReq) {
		this.TSACertReq = TSACertReq;
	}
	
	/**
	 * Get TimeStampClient object
	 * 
	 * @return TimeStampClient TSA client object
	 */
	public TimeStampClient getTSAClient() {
		return TSAClient;
	}

	/**
	 * Set TimeStampClient object
	 * 
	 * @param TSAClient
	 *            - TimeStampClient TSA client object
	 */
	public void setTSAClient(TimeStampClient TSAClient) {
		this.TSAClient = TSAClient;
	}

	/**
	 * Get DigestAlgorithm to be used for TSA calls
	 * 
	 * @return DigestAlgorithm TSA Digest Algorithm
	 */
	public DigestAlgorithm getTSADigestAlgorithm() {
		return TSADigestAlgorithm;
	}

	/**
	 * Set TSADigestAlgorithm
	 * 
	 * @param TSADigestAlgorithm
	 *            - DigestAlgorithm TSA Digest Algorithm
	 */
	public void setTSADigestAlgorithm(DigestAlgorithm TSADigestAlgorithm) {
		this.TSADigestAlgorithm = TSADigestAlgorithm;
	}

}

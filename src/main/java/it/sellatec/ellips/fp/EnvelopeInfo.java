/*
 * Mutable holder of results for one envelope: signature validity, hash algorithm name, public key
 * length, error message, signing-cert-v2 flag, a level and the BES and PADES flags. The
 * constructor fills the first five, and the rest keep their defaults until a setter is called.
 */
package it.sellatec.ellips.fp;

public class EnvelopeInfo
{
	public EnvelopeInfo(boolean verified, String hashAlg, int keyLen, boolean hasSigningCertV2, String errMsg)
	{
		this.verified = verified;
		this.hashAlg = hashAlg;
		this.pubKeyLen = keyLen;
		this.errMsg = errMsg;
		this.hasSigningCertV2 = hasSigningCertV2;
	}
	
	public void setValid(boolean verified)
	{
		this.verified = verified;
	}
	
	public boolean isSignValid()
	{
		return verified;
	}
	
	public void setHashAlg(String hashAlg)
	{
		this.hashAlg = hashAlg;
	}
	
	public String getHashAlg()
	{
		return hashAlg;
	}

	public void setPubKeyLen(int keyLen)
	{
		this.pubKeyLen = keyLen;
	}
	
	public int getPubKeyLen()
	{
		return pubKeyLen;
	}

	public void setLevel(int lev)
	{
		this.level = lev;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public void setErrMsg(String errMsg)
	{
		this.errMsg = errMsg;
	}
	
	public String getErrMsg()
	{
		return errMsg;
	}
	
	public void setSigningCertV2(boolean hasSigningCertV2) { this.hasSigningCertV2 = hasSigningCertV2; }
	
	public boolean getSigningCertV2() { return hasSigningCertV2; }
	
	
	private boolean verified = false;
	private String  hashAlg = null;
	private int     pubKeyLen = 0;
	private String  errMsg = null;
	/**
	 * Starts at 1 rather than 0, and the constructor does not set it.
	 */
	private int     level = 1;
	private boolean hasSigningCertV2 = false;
	/**
	 * The BES and PADES flags both start false and are set independently, so both or neither may
	 * be true.
	 */
	private boolean isBES = false;
	private boolean isPADES = false;

	public boolean isBES() {
		return isBES;
	}

	public void setBES(boolean isBES) {
		this.isBES = isBES;
	}

	public boolean isPADES() {
		return isPADES;
	}

	public void setPADES(boolean isPADES) {
		this.isPADES = isPADES;
	}
	
	
}

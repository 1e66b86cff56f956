package it.sellatec.ellips.capi.dts;

import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.ellips.capi.SellatecProvider;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;
import it.sellatec.ellips.capi.dts.util.apiGeneralException;

import java.io.InputStream;
import java.math.BigInteger;

/**
 * 
 * <p>Wraps the draft15_rfc client TimeStampToken and translates its exceptions
 * into apiGeneralException.</p>
 */
public class TimeStampToken {

	private it.sellatec.dts.draft15_rfc.client.TimeStampToken internalTst = null;
	public static final int RFC_VERSION = 1;
	
	/*
	 * If true, input that is not a DER sequence is passed on as is instead of
	 * being Base64-decoded.
	 */
	public static boolean rawInput = false;	
	
	/**
	 * <p>Initializes TimeStampToken from a DER or Base64-encoded byte array.</p>
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public TimeStampToken(byte[] buffer) throws apiGeneralException {
		try {
			SellatecProvider.addAsProvider(true);
		} catch (CapiException e) {
			throw new apiGeneralException(e.getMessage());
		}
		try {
			byte[] safeb = buffer; 
			if (!rawInput) {
				if (!Util.isDerSequence(safeb)) {
					safeb = Util.base64Decode(buffer);
				}
			}
			internalTst = new it.sellatec.dts.draft15_rfc.client.TimeStampToken(safeb);
		}  catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		} catch  (CapiException e) {
			Trace.print(e);
			throw new apiGeneralException(e.getMessage());
		} 
	}
	
	/**
	 * <p>Verifies the timestamp token using the given data and stream.</p>
	 * @return the verification result
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public boolean verify(byte [] data, InputStream is) throws apiGeneralException {
		try {
			return internalTst.verify(data, is);
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}

	/**
	 * <p>Verifies the timestamp token using the given data.</p>
	 * @return the verification result
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public boolean verify(byte[] data, byte[] hash) throws apiGeneralException {
		try {
			return internalTst.verify(data, hash);
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Verifies the timestamp token using the given hash.</p>
	 * @return the verification result
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public boolean verifyHash(byte[] data, byte[] hash) throws apiGeneralException {
		try {
			return internalTst.verifyHash(data, hash);
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Verifies the timestamp token for the given data.</p>
	 * @param data data to verify
	 * @param clientProvider an external crypto provider
	 * @param alg the algorithm to be used
	 * @param nonce nonce
	 * @return true when the timestamp token is valid
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 * @throws apiGeneralException
	 */	
	public boolean verify(byte[] data, Object clientProvider,  String alg, BigInteger nonce) throws apiGeneralException {
		return verify(data, null, clientProvider, alg, nonce);
	}

	/**
	 * <p>Verifies the timestamp token for the given data.</p>
	 * @param data data to verify
	 * @param hashdata hash data, may be null
	 * @param clientProvider an external crypto provider
	 * @param alg the algorithm to be used
	 * @param nonce nonce
	 * @return true when the timestamp token is valid
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 * @throws apiGeneralException
	 */
	public boolean verify(byte[] data, byte[] hashdata, Object clientProvider, String alg, BigInteger nonce) throws apiGeneralException {
		boolean result;
		
		try {
			result = internalTst.verify(data, hashdata, clientProvider, alg, nonce);
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * <p>Verifies the timestamp token for the given hash.</p>
	 * @param data data to verify
	 * @param hashdata hash data
	 * @param hash hash value
	 * @param alg the algorithm to be used
	 * @param nonce nonce
	 * @return true when the timestamp token is valid
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 * @throws apiGeneralException
	 */
	public boolean verifyHash(byte[] data, byte[] hashdata, byte[] hash, String alg, BigInteger nonce) throws apiGeneralException {
		boolean result;
		
		try {
			result = internalTst.verifyHash(data, hashdata, hash, alg, nonce);
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
		
		return result;
	}	
	
	/**
	 * <p>Gets timestamp field value from a timestamp structure.</p>
	 * @return timestamp as String
	 * @throws apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public String getTimeStamp() throws apiGeneralException {
		try {
			return internalTst.getTimeStamp();
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}

	/**
	 * <p>Gets Policy ID field value from a timestamp structure.</p>
	 * @return TSA Policy ID value
	 * @throws apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public String getPolicyId() throws apiGeneralException {
		try {
			return internalTst.getPolicyId();
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Gets serial number field value from a timestamp structure.</p>
	 * @return TSA serial number
	 * @throws apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public BigInteger getSerialNumber() throws apiGeneralException {
		try {
			return internalTst.getSerialNumber();
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}

	/**
	 * <p>Gets TSA name field value from a timestamp structure.</p>
	 * @return TSA name
	 * @throws apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public  String getTSAName() throws apiGeneralException {
		try {
			return internalTst.getTSAName();
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Gets nonce field value from a timestamp structure.</p>
	 * @return TSA nonce as BigInteger
	 * @throws apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public BigInteger getNonce() throws apiGeneralException {
		try {
			return internalTst.getNonce();
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Returns the status of the timestamp</p>
	 * @return status value
	 * @throws apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public int getStatus() throws apiGeneralException {
		try {
			return internalTst.getStatus();
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Dumps the timestamp to a byte array.</p>
	 * @return byte array
	 * @throws it.sellatec.ellips.capi.dts.util.apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */	
	public byte [] toByteArray(boolean der) throws apiGeneralException {
		try {
			return internalTst.toByteArray(der);
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}

	/**
	 * <p>Dumps the timestamp to a byte array.</p>
	 * @return byte array
	 * @throws it.sellatec.ellips.capi.dts.util.apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public byte [] toByteArray(boolean der, boolean dumpCert) throws apiGeneralException {
		try {
			return internalTst.toByteArray(der, dumpCert);
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Returns a string form of the timestamp</p>
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */	
	@Override
	public String toString() {
		return internalTst.toString();
	}
	
	/**
	 * <p>Enables/disables debug.</p>
	 * @param enabled if true enables debug, false disables
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */	
	public static void setDebug(boolean enabled) {
		it.sellatec.dts.draft15_rfc.client.TimeStampToken.setDebug(enabled);
	}
	
	/**
	 * <p>Gets the TSA certificate of the timestamp.</p>
	 * @return certificate bytes
	 * @throws apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public byte[] getTSACert() throws apiGeneralException {
		try {
			return internalTst.getTSACert();
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Lists the certificates contained in the timestamp token.</p>
	 * @return certificate descriptions
	 * @throws apiGeneralException 
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */
	public String[] listCertificates() throws apiGeneralException {
		try {
			return internalTst.listCertificates();
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	/**
	 * <p>Compares the timestamp token with the given data.</p>
	 * @return the comparison result
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */	
	public boolean compare(byte[] buffer, boolean rfc, String hashAlgId) {
		return internalTst.compare(buffer, rfc, hashAlgId);
	}
	
	/**
	 * <p>Compares the timestamp token with the given stream.</p>
	 * @return the comparison result
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 */	
	public boolean compare(InputStream buffer, String hashAlgId) {
		return internalTst.compare(buffer, hashAlgId);
	}
	
	public  it.sellatec.dts.draft15_rfc.client.TimeStampToken getInternalTst() {
		return internalTst;
	}
	
	/**
	 * <p>Verifies the TSA signature.</p>
	 * @param data data to verify
	 * @return true when the signature is valid
	 * @see it.sellatec.ellips.capi.dts.TimeStampToken
	 * @throws apiGeneralException
	 */	
	public boolean verifySignature(byte [] data) throws apiGeneralException {
		try {
			return internalTst.verifySignature(data);
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException e) {
			throw new apiGeneralException(e.getMessage());
		}
	}
	
	public byte [] getHashedMessage() {
		return internalTst.getHashedMessage();
	}
	
	public String getSignerDigestAlg() throws TSException{
		return internalTst.getSignerDigestAlg();
	}
	
	public boolean hasSigningCertificateV2() throws  TSException {
		return internalTst.hasSigningCertificateV2();
	}

	public boolean hasSigningCertificate() throws TSException {
		return internalTst.hasSigningCertificate();
	}
	
	public String getSigningCertificateV2HashAlg() throws TSException {
		return internalTst.getSigningCertificateV2HashAlg();
	}
}

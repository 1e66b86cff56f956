package it.sellatec.dts.draft15_rfc.client;

import it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException;
import it.sellatec.dts.draft15_rfc.crypto.api.ApiCrypto;
import it.sellatec.dts.draft15_rfc.crypto.api.ESSCertID;
import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.dts.draft15_rfc.crypto.api.TSResp;
import it.sellatec.dts.draft15_rfc.crypto.api.TSTInfo;
import it.sellatec.dts.draft15_rfc.crypto.api.TSTSignedData;
import it.sellatec.ellips.capi.core.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.slf4j.Logger;

/**
 * Implements the Time Stamp Token defined in <a href="http://www.ietf.org/rfc/rfc3161.txt?number=3161"> RFC3161</a>
 *
 */
public class TimeStampToken {

	private static Logger logger = Trace.getLogger("Client");

	/**
	 * Kept for the tools' -v switch. Debug output goes to the "Client" logger, whose level is set
	 * in the logging configuration, so there is nothing more to switch on here.
	 */
	public static void setDebug(boolean debug) {
	}
	public static final int VERSION = 1;

    /**
     * loadStruct compares this OID with each statement inside the extension to set
     * eidas_compliance.
     */
    public static final ASN1ObjectIdentifier ID_ETSI_TSTS = new ASN1ObjectIdentifier("0.4.0.19422.1.1");



    /**
	 * @param data - value token in X.690 DER Encoding, as in RFC 3161
	 * @throws ApiGeneralException
	 */
	public TimeStampToken (byte[] data) throws ApiGeneralException
	{
    	crypt = new ApiCrypto();
        try
		{
			tsResp = new TSResp(data, true);
			// sd and tstInfo are loaded only for status 0 or 1. For any other status they remain
			// null, which is why the getters check the status before reading them. The field
			// initializers at the end of the class run before this constructor body, so they do
			// not overwrite these assignments.
			int status = getStatus();
			// 0 = granted, 1 = granted with modifications
			if (status == 0 || status == 1)
				loadStruct();
		}
		catch (TSException e)
		{
            // Only the message of the TSException is kept; the cause is not chained.
            throw new ApiGeneralException(e.getMessage());
		}
	}

	/**
	 * @param is - inputstream carrying the TSTInfo in X.690 Encoding:
	 * Signed data, an encapsulated timestamp info (an 'eContent' inside the signed data), a
	 * signer info, certificate chain (at least the single client certificate)...
	 * @throws ApiGeneralException
	 */
	public TimeStampToken(java.io.InputStream is) throws ApiGeneralException
	{
    	crypt = new ApiCrypto();
		try
		{
            tsResp = new TSResp(is, true);
			int status = getStatus();
			if (status == 0 || status == 1)
                loadStruct();

		}
        catch (IOException e)
		{
			// Any IOException from reading the stream is reported with this fixed message, and the
			// original message is dropped.
			throw new ApiGeneralException("The InputStream is not valid");
		}
		catch (TSException e)
		{
            throw new ApiGeneralException(e.getMessage());
		}

	}

	/**
	 * Verifies a Time Stamp Token. <br/>
	 * The verification of the Time Stamp Token requires:
	 * <ul>
	 * <li>to hash the original data with the same hashing algorithm used for the TSTInfo generation</li>
	 * 	<li>to verify the hash value present in the TSTInfo</li>
	 * 	<li>to verify the correctness of the TSA signature</li>
	 * 	<li>to verify the TSA certificate validity</li>
	 * </ul>
	 * The verification method performs all the verification steps provided by the RFC and returns
	 * the verification result value.
	 *
	 * @param caCert - Byte array containing TSA CA X509 certificate coded as DER
	 * @param originalData - Inputstream carrying the data of Time Stamped
	 * @return - Result of the verification process: true=TimeStampToken correctly verified, false= TimeStampToken wrong
	 * @throws ApiGeneralException
	 */
	public boolean verify(byte[] caCert, InputStream originalData) throws ApiGeneralException
	{
		try
		{
			// The hash is checked first, and a mismatch returns false without any signature check.
			// tsaCert is passed as null, so a token without embedded certificates makes
			// verifyCACert throw.
			if (!tstInfo.verify(originalData))
				return false;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new ApiGeneralException("Crypto Exception verifying TST hash: " + e.getMessage());
		}

		logger.debug("[draft15-TimeStampToken]going to verify CA certificate ...");
		return verifyCACert (caCert, null);
	}

	/**
	 * Verifies a Time Stamp Token. <br/>
	 * The verification of the Time Stamp Token requires:
	 * <ul>
	 * <li>to hash the original data with the same hashing algorithm used for the TSTInfo generation</li>
	 * 	<li>to verify the hash value present in the TSTInfo</li>
	 * 	<li>to verify the correctness of the TSA signature</li>
	 * 	<li>to verify the TSA certificate validity</li>
	 * </ul>
	 * The verification method performs all the verification steps provided by the RFC and returns
	 * the verification result value.  It uses the given caCert as the certificate that has signed the tsa certificate.
	 *
	 * @param caCert - Byte array containing TSA CA X509 certificate coded as DER, i.e. the validation certificate
	 * 	of the client certificate have signed the timestamp.
	 * @param originalData - byte array carrying the data of Time Stamped
	 * @return - Result of the verification process: true=TimeStampToken correctly verified, false= TimeStampToken wrong
	 * @throws ApiGeneralException
	 */
	public boolean verify(byte[] caCert, byte[] originalData) throws ApiGeneralException
	{
		try
		{
			if (!tstInfo.verify(originalData))
				return false;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new ApiGeneralException("Crypto Exception verifying TST hash: " + e.getMessage());
		}

		return verifyCACert (caCert, null);
	}

	/**
	 * Verifies a Time Stamp Token. <br/>
	 * The verification of the Time Stamp Token requires:
	 * <ul>
	 * <li>to hash the original data with the same hashing algorithm used for the TSTInfo generation</li>
	 * 	<li>to verify the hash value present in the TSTInfo</li>
	 * 	<li>to verify the correctness of the TSA signature</li>
	 * 	<li>to verify the TSA certificate validity</li>
	 * </ul>
	 * The verification method performs all the verification steps provided by the RFC and returns
	 * the verification result value.  It uses the given caCert as the certificate that has signed the tsa certificate.
	 *
	 * @param caCert - Byte array containing TSA CA X509 certificate coded as DER
	 * @param hash - byte array carrying the hash value extracted from the file to be verified
	 * @return - Result of the verification process: true=TimeStampToken correctly verified, false= TimeStampToken wrong
	 * @throws ApiGeneralException
	 */
	public boolean verifyHash(byte[] caCert, byte[] hash) throws ApiGeneralException
	{
		try
		{
			if (!tstInfo.verifyHash(hash))
				return false;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new ApiGeneralException("Crypto Exception verifying TST hash: " + e.getMessage());
		}

		return verifyCACert (caCert, null);
	}

	/**
	 * 
	 * Verifies a Time Stamp Token. <br/>
	 * The verification of the Time Stamp Token requires:
	 * <ul>
	 * 	<li> to verify the hash value present in the TSTInfo</li>
	 * 	<li>to verify the correctness of the TSA signature</li>
	 * 	<li>to verify the TSA certificate validity</li>
	 * </ul>
	 * The verification method performs all the verification steps provided by the RFC and returns
	 * the verification result value; it uses the given caCert as the certificate that has signed the tsa certificate.
	 * 
	 * @param caCert the (byte[]) certificate to be used to verify the signature of TSA certificate
	 * @param originalData a byte[] or an <code>InputStream</code> containing the original data
	 * @param hashFunc the digest algorithm used to calculate the digest that will be add to the TSQuery;
	 * it must be a valid digest (allowed by the <a href="http://www.ietf.org/rfc/rfc3161.txt?number=3161"> RFC3161</a>
	 * and must correspond to the algorithm used to generate the hash parameter.  
	 * @param nonce the nonce field that is add to the TSTInfo and which is compared to the nonce inside the TimeStampResp
	 * @return returns true if the TimeStampToken is valid
	 * @throws ApiGeneralException if some cryptographic entity has raised some exception and if it is not possible to verify the result of the verification.
	 * @throws ApiGeneralException if the supplied <code>caCert</code> is null
	 */
	public boolean verify(byte[] caCert, Object originalData, String hashFunc, BigInteger nonce)throws ApiGeneralException{
		// This delegates with a null tsaCert, so the token itself must carry the TSA certificate.
		return verify(caCert,null, originalData,hashFunc,nonce);
	}

	  /**
	   *
	   * Verifies a Time Stamp Token. <br/>
	   * The verification of the Time Stamp Token requires:
	   * <ul>
	   * <li> to verify the hash value present in the TSTInfo</li>
	   * <li> to verify the correctness of the TSA signature</li>
	   * <li> to verify the TSA certificate validity</li>
	   * </ul>
	   * The verification method performs all the verification steps provided by the RFC and returns
	   * the verification result value.
	   *
	   * This overloaded version of this method let also to pass the X509 certificate to be used
	   * to verify the digital signature of the TSA certificate: this can be useful if the TSA certificate
	   * is not already included within the TST (null returned by timestamp.getTSACert()).
	   *
	   * @param caCert the (byte[]) certificate to be used to verify trust relationship with TSA certificate
	   * @param tsaCert byte array containing the TSA certificate, which can also be passed if it TST doesn't include the TSA certificate
	   * @param originalData a byte[] or an <code>InputStream</code> containing the original data
	   * @param hashFunc the digest algorithm used to calculate the digest that will be add to the TSQuery;
	   * it must be a valid digest (allowed by the <a href="http://www.ietf.org/rfc/rfc3161.txt?number=3161"> RFC3161</a>
	   * and must correspond to the algorithm used to generate the hash parameter.
	   * @param nonce the nonce field that is add to the TSTInfo and which is compared to the nonce inside the TimeStampResp
	   * @return returns true if the TimeStampToken is valid
	   * @throws ApiGeneralException if some cryptographic entity has raised some exception and if it is not possible to verify the result of the verification.
	   * @throws ApiGeneralException if the supplied <code>caCert</code> is null
	   */
	  public boolean verify(byte[] caCert, byte[] tsaCert, Object originalData, String hashFunc, BigInteger nonce)throws ApiGeneralException{
	        // Here originalData is raw data, either a byte[] or an InputStream, which is hashed
	        // before the comparison.
	        return verify0(caCert,tsaCert, originalData,hashFunc,nonce, false);
	  }

	  /**
	   *
	   * Verifies a Time Stamp Token using a digest value extracted from the original document prior its timestamping.  <br/>
	   * The verification of the Time Stamp Token requires:
	   * <ul>
	   * <li> to verify the hash value present in the TSTInfo</li>
	   * <li> to verify the correctness of the TSA signature</li>
	   * <li> to verify the TSA certificate validity</li>
	   * </ul>
	   * The verification method performs all the verification steps provided by the RFC and returns
	   * the verification result value.
	   *
	   * This overloaded version of this method let also to pass the X509 certificate to be used
	   * to verify the digital signature of the TSA certificate: this can be useful if the TSA certificate
	   * is not already included within the TST (null returned by timestamp.getTSACert()).
	   *
	   * @param caCert the (byte[]) certificate to be used to verify trust relationship with TSA certificate
	   * @param tsaCert byte array containing the TSA certificate, which can also be passed if it TST doesn't include the TSA certificate
	   * @param originalData the digest of the original data
	   * @param hashFunc the digest algorithm used to calculate the digest that will be add to the TSQuery;
	   * it must be a valid digest (allowed by the <a href="http://www.ietf.org/rfc/rfc3161.txt?number=3161"> RFC3161</a>
	   * and must correspond to the algorithm used to generate the hash parameter.
	   * @param nonce the nonce field that is add to the TSTInfo and which is compared to the nonce inside the TimeStampResp
	   * @return returns true if the TimeStampToken is valid
	   * @throws ApiGeneralException if some cryptographic entity has raised some exception and if it is not possible to verify the result of the verification.
	   * @throws ApiGeneralException if the supplied <code>caCert</code> is null
	   */
	  public boolean verifyHash(byte[] caCert, byte[] tsaCert, byte[] originalData, String hashFunc, BigInteger nonce)throws ApiGeneralException{
	        // Here originalData is the already computed digest and is compared directly.
	        return verify0(caCert,tsaCert, originalData,hashFunc,nonce, true);
	  }

	  /**
	   * The steps run in a fixed order: message imprint, ESSCertID, imprint hash algorithm, nonce,
	   * then TSA signature and issuer. The first false returns at once and skips the later steps.
	   * Every exception, including a ClassCastException from the casts below, is rethrown as
	   * ApiGeneralException with a step-specific prefix.
	   */
	  private boolean verify0(byte[] caCert, byte[] tsaCert, Object originalData, String hashFunc, BigInteger nonce, boolean hash)throws ApiGeneralException{
	        logger.debug("verify: starting flow");

	        // verifies the hash value present in the TSTInfo
	        try{
	                boolean res = false;
	                // When hash is true, originalData must be a byte[] digest. Otherwise it must
	                // be an InputStream or a byte[] of raw data.
	                if (hash)
	                  res = tstInfo.verifyHash((byte[])originalData);
	                else if (originalData instanceof InputStream)
	                  res = tstInfo.verify((InputStream) originalData);
	                else
	                  res = tstInfo.verify((byte[])originalData);
	                if (!res) return res;
	        }catch(Exception e){
	        	logger.error(e.getMessage(),e);
	        	throw new ApiGeneralException("Crypto Exception verifying TST hash: " + e.getMessage());
	        }
	        logger.debug("verify: tstInfo verified.");

	        // verifies the ESSCertID corresponence
	        try{
	            // The ESSCertID must match one of the embedded certificates. When the
	            // token carries no certificates, the caller's tsaCert is used instead, and without
	            // one the check cannot run. The ApiGeneralException thrown below is caught by the
	            // enclosing catch and rethrown with the "Crypto Exception verifying ESSCertID"
	            // prefix.
	            ESSCertID ess = new ESSCertID(sd.getSignerInfo());
	            if (sd.getCerts()!=null){
		            boolean essFound = false;
		            for (X509Certificate c : sd.getCerts())
		                if (ess.verify(c)) { essFound = true; break; }
		            if (!essFound) return false;
	                }
	            else{
	                if(tsaCert==null) throw new ApiGeneralException("TSA certificate not present.");
	                if (!ess.verify(tsaCert))  return false;
	                }
	        }catch(Exception e){
	        	logger.error(e.getMessage(),e);
	        	throw new ApiGeneralException("Crypto Exception verifying ESSCertID: " + e.getMessage());
	        }
	        logger.debug("verify: ESSCertId verified.");

	        // verifies the digest hash function
	        try{
	                // hashFunc must name the algorithm recorded in the message imprint. A
	                // different algorithm fails even if the digest bytes matched.
	                if (!tstInfo.getMessageImprint().verify(hashFunc)) return false;
	         } catch(Exception e){
	        	 logger.error(e.getMessage(),e);
	        	 throw new ApiGeneralException("Crypto Exception verifying hash function: " + e.getMessage());
	         }
	         logger.debug("verify: MessageImprint verified.");

	         // verifies the nonce value
	         try {
	        	// Nonce rule. If the caller passes a nonce, it must equal the token's nonce; a
	        	// token without a nonce fails because equals(null) is false. If the caller passes
	        	// null, the token must carry no nonce either. For example, null with null passes,
	        	// null with 42 fails, and 42 with 43 fails.
	        	if(nonce!=null){
	        		if(!nonce.equals(getNonce())) return false;
	        	} else if(getNonce() != null){
	        		return false;
	        	}
	        } catch (Exception e) {
	        	logger.error(e.getMessage(),e);
	        	throw new ApiGeneralException("Crypto Exception verifying nonce: " + e.getMessage());
	        }
	        logger.debug("verify: nonce verified.");

	        //verify the last thing
	        return verifyCACert(caCert,tsaCert);
	  }

	/**
	 * 
	 * Returns the date and time at which the requested timestamp was created. The TSTInfo
	 * contains several date and time related fields.
	 *
	 * @return String - The date and time at which the TST was created
	 * @throws ApiGeneralException
	 */
	public String getTimeStamp () throws ApiGeneralException
	{

		int status = getStatus();
		if (status != 0 && status != 1)
			return null;

		return tstInfo.getGenTime().getTimeString();
	}

	/**
	 * Returns a text representing the timestamp TSA message.
	 * <br/>
	 * <b>At the moment this feature is not provided, so it returns always NULL</b>
	 *
	 * @return always null
	 * @throws ApiGeneralException
	 */
	public String getTSAmessage () throws ApiGeneralException
	{
		return null;
	}

	/**
	 * Returns the TSA policy under which the TST has been created.
	 *
	 * @return String - A String containing the TSA policy Identifier, <i>null</i> if status is not GRANTED.
	 * @throws ApiGeneralException
	 */
	public String getPolicyId () throws ApiGeneralException
	{

		int status = getStatus();
		if (status != 0 && status != 1)
			return null;

		return tstInfo.getTSAPolicyId();
	}

	/**
	 * Every Time Stamp has a unique serial number. The uniqueness requirement is due to the
	 * fact that the TSA generally issues many timestamps.
	 *
	 * @return The serial number related to the TimeStamp
	 * @throws ApiGeneralException
	 */
	public BigInteger getSerialNumber () throws ApiGeneralException
	{

		int status = getStatus();
		if (status != 0 && status != 1)
			return null;

		return tstInfo.getSerialNumber();
	}

	/**
	 * Return the X500Name of the TSA
	 *
	 * @return the X500Name of the TSA
	 * @throws ApiGeneralException
	 */
	public String getTSAName () throws ApiGeneralException
	{

		int status = getStatus();
		if (status != 0 && status != 1)
			return null;

		return tstInfo.getTSAName();
	}

	/**
	 * Returns the nonce value associated to the TST.
	 * Nonce should be used by the client to verify the freshness of the TimeStamp
	 * that is to make sure that the TST has just been created and not forged.
	 *
	 * @return - The nonce value related to the TST.
	 * @throws ApiGeneralException
	 */
	public BigInteger getNonce () throws ApiGeneralException
	{

		int status = getStatus();
		if (status != 0 && status != 1)
			return null;

		return tstInfo.getNonce();
	}

	/**
	 * Accuracy represents the time deviation around the UTC time
	 *  contained in the TimeStampToken.
	 *
	 * @return Accuracy value
	 * @throws ApiGeneralException
	 */
	public Accuracy getAccuracy () throws ApiGeneralException
	{

		int status = getStatus();
		if (status != 0 && status != 1)
			return null;

		return tstInfo.getAccuracy();
	}

	/**
	 * Returns the status returned by the TSA and contained in the TimeStampResponse related to this TimeStampToken.
	 * <br/>
	 * The result of this method can be used to verify if the TST was created correctly by the TSA; the method
	 * returns a value within the ones defined publicly in the PKIStatus class.
	 * 
	 * @return the status value related to the TST
	 * @throws ApiGeneralException
	 */
	public int getStatus () throws ApiGeneralException
	{
		// The status is read from the parsed response on every call, so each getter repeats this
		// lookup.
		logger.debug("getStatus: " + tsResp.getPKIStatusInfo().toString());
		return (tsResp.getPKIStatusInfo()).getStatusValue();

	}

	/**
	 * Returns the ASN.1 DER Encoding of the TST and of the associated TimeStampResponse
	 * in a byte array.
	 *
	 * @param b64 - Specify if the Encoding must be converted in Base64
	 * @return byte[] The DER Encoding, as in RFC 3161: TimeStampResp as SEQUENCE
	 * @throws ApiGeneralException
	 */
	public byte[] toByteArray(boolean b64) throws ApiGeneralException
	{
		// With asTST false the whole response is encoded, not only the token.
		return toByteArray(b64, false);
	}


    public byte[] toByteArray(boolean b64, boolean asTST) throws ApiGeneralException
    {
        try
        {
            return tsResp.toByteArray(b64, asTST);
        } catch (TSException e)
        {
            logger.error(e.getMessage(), e);
            throw new ApiGeneralException(e.getMessage());
        }
    }

	/**
	 * toString method
	 *
	 */
	@Override
	public String toString()
	{
		return tsResp.toString();
	}

	/**
	 * This is the only place sd and tstInfo are assigned. When the status is neither 0 nor 1 it is
	 * never called, so both stay null.
	 */
	private void loadStruct() throws TSException
	{
		sd = tsResp.getTSToken().getSignedData();
		tstInfo = new TSTInfo( sd.getTSTInfo());
        // eidas_compliance is set only when both accuracy and extensions are present. A token with
        // the extension but no accuracy stays non-compliant.
        if (tstInfo.getAccuracy() == null || tstInfo.getExtensions() == null)
        {
            return;
        }

        DERSequence exts = (DERSequence) tstInfo.getExtensions().toASN1Primitive();

        for (int i = 0; i < exts.size(); i++) {
            // Each extension is read as a SEQUENCE whose first element is the OID and whose second
            // is an OCTET STRING. Only the extension with this OID is examined further.
            if (((ASN1ObjectIdentifier)((DERSequence)exts.getObjectAt(i).toASN1Primitive()).getObjectAt(0)).getId().equals("1.3.6.1.5.5.7.1.3"))
            {
                try
                {
                    byte[] value = ((DEROctetString) ((DERSequence) exts.getObjectAt(i).toASN1Primitive()).getObjectAt(1)).getOctets();
                    // The octet contents are parsed as a SEQUENCE. Each element's leading OID
                    // is compared with ID_ETSI_TSTS, and the first match ends the search.
                    DLSequence seq = (DLSequence) ASN1Primitive.fromByteArray(value);
                    for (int j = 0; j < seq.size(); j++) {
                        if (((ASN1ObjectIdentifier) ((DLSequence) seq.getObjectAt(j)).getObjectAt(0).toASN1Primitive()).equals(ID_ETSI_TSTS)) {
                            eidas_compliance = true;
                            break;
                        }
                    }
                } catch (IOException e)
                {

                }
            }
        }
	}

	/**
	 * This runs in two stages. First the SignerInfo signature is checked, then the TSA
	 * certificate's issuer is checked against caCert. The embedded certificates always take
	 * precedence, and tsaCert is used only when the token carries none.
	 */
	private boolean verifyCACert (byte[] caCert, byte[] tsaCert) throws ApiGeneralException
	{

		logger.debug("verifyCACert: starting flow");

		// signer certificate verification (issuer)
		try
		{
			if (sd.getCerts()!=null)
			{
                logger.debug("sd.getCerts not null");
                if (!sd.verify())
                    return false;
			}
			else
			{
				// This exception is caught below and rethrown with the "Crypto Exception verifying
				// SignerInfo signature" prefix.
				if(tsaCert==null) throw new ApiGeneralException("TSA certificate not present.");
				logger.debug("tsaCert not null");
				if (!sd.verify(tsaCert))
					return false;
			}
		}
		catch(Exception e){
			logger.error(e.getMessage(),e);
			throw new ApiGeneralException("Crypto Exception verifying SignerInfo signature: " + e.getMessage());
		}
		logger.debug("verifyCAcert: certs verified.");
		// ta certificate verification (authenticity)

		logger.debug("going to verifyCertIssuer ...");
		try
		{
			if (sd.getCerts()!=null){
				if (!sd.verifyCertIssuer(caCert))
					return false;
			}
            else
			{
				if(tsaCert==null) throw new ApiGeneralException("TSA certificate not present.");
				if (!sd.verifyCertIssuer(caCert, tsaCert))
					return false;
			}
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(),e);
			throw new ApiGeneralException("Crypto Exception verifying TST certs: " + e.getMessage());
		}
		// do not perform CRL / OCSP check
        logger.debug("verifyCAcert: issuer verified.");


		return true;
	}
	
	/**
	 * access to class embedded data structure
	 * @return the TSTInfo of the token
	 */
	public TSTInfo getTstInfo(){
		// This returns null when the status was not 0 or 1.
		return tstInfo;
	}

        /**
         * Return the DER encoded TSA certificate, if present.
         *
         * @return the DER encoded TSA certificate contained in the TST
	* or null if it does not.
         */
  public byte[] getTSACert() throws ApiGeneralException
  {
    logger.debug("calling getTSACert");
    int status=getStatus();
    if(status!=0 && status!=1) return null;

    // sd is null here only if loading did not complete for a granted response.
    if(sd==null) throw new ApiGeneralException("Internal error; expected signeddata.");
    logger.debug("searching cert");

    // Selection order: the first certificate for which hasSigningCertificateV2 is true, else the
    // first one that verifies the signature, else the first in the array. Per-certificate
    // exceptions only move the search on to the next certificate.
    try{
    	X509Certificate[] xcerts = sd.getCerts();
    	if(xcerts==null) return null;
    	for (int iCert=0;iCert<xcerts.length;iCert++){
			try
			{
				if (sd.hasSigningCertificateV2(xcerts[iCert]))
					return crypt.encodeBase64(xcerts[iCert].getEncoded());

				if (verifySignature(xcerts[iCert].getEncoded()))
				{
					return crypt.encodeBase64(xcerts[iCert].getEncoded());
				}
			}catch(Exception ex){
				// try next certificate because this is probably not a tsacert
			}
		}
		//encode the first
		return crypt.encodeBase64(xcerts[0].getEncoded());
    }
  catch(Exception e){
	logger.error(e.getMessage(),e);
	throw new ApiGeneralException("Crypto Exception searching TSA cert." + e.getMessage());
	}
}

	/**
	 * lists the different certificates present in the token.
	 * @return a string array containing the certificates (DER, ISO encoding), for the times stamp token.
	 * @throws ApiGeneralException 
	 */
	public String[] listCertificates() throws ApiGeneralException
	{
		logger.debug("listCertificates...");
		// Callers get an empty array, never null, when the status is not granted or when the token
		// has no certificates.
		String[] list=new String[0];
	    int status=getStatus();
	    if(status!=0 && status!=1) return list;
	    if(sd==null) throw new ApiGeneralException("Internal error; expected signeddata.");
	    logger.debug("searching...");
		try{
	    	X509Certificate[] xcerts = sd.getCerts();
	    	if(xcerts==null) return list;
	    	list=new String[xcerts.length];
	    	for (int i=0;i<list.length;i++){
	    		logger.debug(" "+i);
	    		byte[] derc=xcerts[i].getEncoded();
					// Base64 output is ASCII, so ISO8859_1 maps each byte to exactly one
					// character. Ten encoded bytes become a ten-character string.
					list[i]=new String(crypt.encodeBase64(derc),"ISO8859_1");
	    	}		
	    	logger.debug("searched.");
			return list;
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			throw new ApiGeneralException("Exception listing certs:" + e.getMessage());
		}
	}

    /**
	 * Compares the <code>message</code> provided as parameter with the <code>tstinfo</code> hashed data in <code>timestamp</code>. 
	 * If the parameter isMessageAlreadyHashed is true returns the result of the comparison of
	 * the <code>tstinfo</code> with the <i>already</i> hashed data; if it is false the method returns the
	 * result of the comparison between the hash of the data and the hash present in the <code>tstinfo</code> . 
	 * @param message - the message to be compared with the time stamp embedded hash or the <i>already</i> hashed data, a byte array,
	 * depending on the parameter isMessageAlreadyHashed
	 * @param isMessageAlreadyHashed - if false then the supplied <code>message</code> represents a byte array
	 * to be hashed before the comparison with the hashed data contained in the time stamp embedded <code>tstinfo</code>;
	 * if true the <code>message</code> is compared directly with
	 * the tst hashed value without recomputing it.
	 * @param digestAlgorithm - the digest algorithm used to hash the data to be compared; it must be 
	 * among the ones allowed by RFC 3161
	 * @return true if the message matches the hashed data in the token
	 */
    public boolean compare(byte[] message, boolean isMessageAlreadyHashed, String digestAlgorithm)
	{
		// This method never throws. Any exception is logged and counts as a mismatch.
		logger.debug("compare...");
		boolean res = false;
		try
		{
			if (isMessageAlreadyHashed)
				res=tstInfo.verifyHash(message);
			else
				res=tstInfo.verify(message);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		if (!res) return res; // if hashes were different, there is no use in comparing hash algorithm
		// A null digestAlgorithm skips the algorithm check, so only the digest is compared.
		if (digestAlgorithm==null) return res; //user did not request hash algorithm check
		// res is reset so that an exception in the algorithm check yields false rather than the
		// earlier true.
		res=false;
		try
		{
			res=tstInfo.getMessageImprint().verify(digestAlgorithm);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}

		return res;
	}
	
    /**
	 * Compares the input stream with the <code>tstinfo</code> hashed data in <code>timestamp</code>. 
	 * Returns the result of the comparison between the hash of the data read from the inputsteam and the hash present in the <code>tstinfo</code>. 
	 * @param message - the message to be compared whose hash is a byte array
	 * @param digestAlgorithm - the digest algorithm used to hash the data to be compared; it must be 
	 * among the ones allowed by RFC 3161
	 * @return a boolean: true if the timestamp token contains the message.
	 */
	public boolean compare(java.io.InputStream message, String digestAlgorithm)
	{
		logger.debug("compare2...");
		boolean res = false;
		try
		{
			// The stream is consumed by the hash computation, so it cannot be read again
			// afterwards.
			res = tstInfo.verify(message);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}

		if (!res) return res; //if hashes were different, there is no use in comparing hash algorithm
		if (digestAlgorithm==null) return res; // user did not request hash algorithm check
		// res is reset so that an exception in the algorithm check yields false.
		res=false;
		try
		{
			res=tstInfo.getMessageImprint().verify(digestAlgorithm);
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
		}
		
		return res;
	}


	 /**
     * Get Digest algorithm used for signature process.
     * @return a String containing the digest algorithm used to generate SignerInfo signature:
     * null if there is no SignerInfo in the TST, otherwise one of the allowed values:<br/>
     * <code>ApiCrypto.SHA1<code>, <code>ApiCrypto.SHA224<code>, <code>ApiCrypto.SHA256<code>, <code>ApiCrypto.SHA384<code>, <code>ApiCrypto.SHA512<code>
     * @throws TSException if there is an internal error processing the TST
     *
     */
	
    public String getSignerDigestAlg()throws TSException{
        // These delegate to sd without a status check, so they need a granted token. Otherwise sd
        // is null.
        return sd.getSignerDigestAlg();
    }
    
    /**
     * Get ESSCertID type. 
     * @return a boolean representing the ESSCertID type.  
     * If ESSCertIDv2 the result is true otherwise if ESSCertID the result is false.
     * @throws TSException if there is an internal error processing the TST
     *
     */ 
    public boolean hasSigningCertificateV2()throws TSException{
    	return sd.hasSigningCertificateV2();
    } 

    /**
     * Get ESSCertID type.
     * @return a boolean representing the ESSCertID type.
     * If ESSCertIDv1 the result is true otherwise if ESSCertID the result is false.
     * @throws TSException if there is an internal error processing the TST
     *
     */
    public boolean hasSigningCertificate()throws TSException{
        return sd.hasSigningCertificate();
    }

    /**
     * Get Digest algorithm used for ESS calculation of tsa certificate.
     * @return a String containing the digest algorithm used to generate the digest of the tsa certificate:
     * null if ESSCertID from TST is v1, otherwise one of the allowed values:<br/>
     * <code>ApiCrypto.SHA1<code>, <code>ApiCrypto.SHA224<code>, <code>ApiCrypto.SHA256<code>, <code>ApiCrypto.SHA384<code>,
     * <code>ApiCrypto.SHA512<code>
     * @throws TSException if there is an internal error processing the TST
     *
     */
    public String getSigningCertificateV2HashAlg()throws TSException{
    	return sd.getSigningCertificateV2HashAlg();
    }
    
    /**
     * Get the signature algorithm used for signature process
     * @return a String containing the encryption algorithm used to generate pkcs signature:
     * null if there is no SignerInfo in the TST
     * @throws TSException
     */
    public String getSignerEncryptionAlg()throws TSException{
        return sd.getSignerEncryptionAlg();
    }

    /**
	 * Verifyes the signature contained in the TST. The signature's certificate is included
	 * within the TST; otherwise the params of this method must be used in which also this certificate
	 * can be passed.
	 *
	 * @param tsaCert - byte[] containing the TSA signature certificate in DER encoding
	 * @return true if the signature is valid
	 * @throws ApiGeneralException
	 */
	public boolean verifySignature(byte[] tsaCert) throws ApiGeneralException
	{

		logger.debug("verifySignature...");

		boolean res = false;
		try
		{
			// With no tsaCert the embedded certificates are required. The exception thrown when
			// they are missing is rethrown with the "Exception verifying TSTInfo" prefix.
			if (tsaCert==null) {
				if(sd.getCerts()==null) throw new ApiGeneralException("TSA certificate not present.");
				//get the verification result
				res = sd.verify();
			}
			else {
				//get the verification result
				res = sd.verify(tsaCert);
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			throw new ApiGeneralException("Exception verifying TSTInfo: " + e.getMessage());
		}

		return res;
		
	}

    public byte[] getHashedMessage()
    {
        // This returns the raw digest bytes from the message imprint. It needs a granted token,
        // because tstInfo is null otherwise.
        return  tstInfo.getMessageImprint().getDigest();
    }

    /**
     * This is true only if loadStruct found the ID_ETSI_TSTS statement.
     */
    public boolean isEidas_compliance() {
        return eidas_compliance;
    }


    // private members

	private ApiCrypto crypt = null;
	private TSResp tsResp = null;
	private TSTInfo tstInfo = null;
	private TSTSignedData sd = null;
	private boolean eidas_compliance = false;

}

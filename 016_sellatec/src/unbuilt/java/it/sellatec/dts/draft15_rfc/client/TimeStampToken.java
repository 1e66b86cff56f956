package it.sellatec.dts.draft15_rfc.client;

import it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException;
import it.sellatec.dts.draft15_rfc.crypto.api.ESSCertID;
import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.dts.draft15_rfc.crypto.api.TSResp;
import it.sellatec.dts.draft15_rfc.crypto.api.TSTInfo;
import it.sellatec.dts.draft15_rfc.crypto.api.TSTSignedData;
import it.sellatec.dts.draft15_rfc.crypto.api.apiCrypto;
import it.sellatec.ellips.capi.Trace;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * This class wraps a parsed time-stamp response. tstInfo and signedData are filled only when the
 * status is 0 or 1. The verify and compare methods therefore expect a granted response.
 */
public class TimeStampToken {

    /**
     * Version.
     */
    public final static int VERSION=1;

    private static boolean debugFlag=false;

    private apiCrypto crypt = null;

    private TSResp tsResp = null;
    private TSTInfo tstInfo = null;
    private TSTSignedData signedData = null;
    
    /**
    * Constructor.
    * @param b byte representation of the time stamp response.
    * @throws apiGeneralException TSA related exceptions.
    */
    public TimeStampToken(byte b[]) throws apiGeneralException {
        crypt = new apiCrypto();
        try {
            tsResp=new TSResp(b, true);
            // Any status other than 0 or 1 leaves tstInfo and signedData null. In that case the
            // getters below return null.
            int i=getStatus();
            // 0 = granted, 1 = granted with modifications
            if (i==0 || i==1)
                loadStruct();
        } catch(TSException e){
            // Only the message text of the TSException is kept in the new exception.
            throw new apiGeneralException(e.getMessage());
        }
    }

    /**
    * Constructor.
    * @param is InputStream.
    * @throws apiGeneralException TSA related exceptions.
    */
    public TimeStampToken(java.io.InputStream is) throws apiGeneralException {
        crypt = new apiCrypto();
        try {
            tsResp=new TSResp(is, true);
            int i=getStatus();
            if (i==0 || i==1)
                loadStruct();
        } catch (java.io.IOException e) {
            // The IOException detail is replaced by a fixed message.
            throw new apiGeneralException("The InputStream is not valid");
        } catch(TSException e){
            throw new apiGeneralException(e.getMessage());
        }
    }

    /**
    * Verify TimeStampToken (self-contained), with the given certificates.
    * @param caArg CA Certificate.
    * @param isA MessageImprint InputStream.
    * @return true if all the Crypto stuff is verified.
    * @throws apiGeneralException Verification does not match.
    */
    public boolean verify(byte[] caArg,InputStream isA) throws apiGeneralException {
        // verifico l'hash del TSTInfo
        try{
            // A hash mismatch returns false at once, before any certificate work. Only thrown
            // errors are converted to apiGeneralException.
            if(tstInfo.verify(isA)==false) return false;
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying TST hash: " + e.getMessage());
        }
        if(debugFlag) System.err.println( "[draft15-TimeStampToken]going to verify CA certificate ..." );
        // tsArg is null here, so a token without embedded certificates ends in "TSA certificate
        // not present."
        return verifyCACert(caArg,null);

    }

    /**
    * Verify TimeStampToken, with the given certificates.
    * @param caArg CA Certificate.
    * @param tsArg message byte representation.
    * @return true if all the Crypto stuff is verified.
    * @throws apiGeneralException Verification does not match.
    */
    public boolean verify(byte[] caArg,
                          byte[] tsArg) throws apiGeneralException {
        // verifico l'hash del TSTInfo
        try{
            if(tstInfo.verify(tsArg)==false) return false;
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying TST hash: " + e.getMessage());
        }
        return verifyCACert(caArg,null);
    }

    /**
    * Verifies the MessageImprint (hash) Object.
    * @param caArg CA Certificate.
    * @param dig hash value of the message.
    * @return true if all the Crypto stuff is verified.
    * @throws apiGeneralException Verification does not match.
    */
    public boolean verifyHash(byte[] caArg,byte[] dig) throws apiGeneralException {
        // verifico l'hash del TSTInfo
        try {
            // dig must already be the digest of the message, not the message itself.
            if(tstInfo.verifyHash(dig)==false) return false;
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying TST hash: " + e.getMessage());
        }
        return verifyCACert(caArg,null);

    }

    /**
    * Verify TimeStampToken, with the given certificates.
    * @param caArg CA Certificate.
    * @param o Message object (either byte array or InputStream).
    * @param hashAlg hash algorithm OID.
    * @param nonce nonce value.
    * @return true if all the Crypto stuff is verified.
    * @throws apiGeneralException Verification does not match.
    */
    public boolean verify(byte[] caArg,
                        Object o,
                        String hashAlg,
                        BigInteger nonce) throws apiGeneralException {
        // The TSA certificate is passed as null, so this overload succeeds only for tokens that
        // embed their certificates.
        return verify(caArg,null,o,hashAlg,nonce);
    }

    /**
    * Verify TimeStampToken, with the given certificates.
    * @param caArg CA Certificate.
    * @param tsArg TSA root Certificate (i.e. self-signed TSA root certificate).
    * @param o Message object (either byte array or InputStream).
    * @param hashAlg hash algorithm OID.
    * @param nonce nonce value.
    * @return true if all the Crypto stuff is verified.
    * @throws apiGeneralException Verification does not match.
    */
    public boolean verify(byte[] caArg, byte[] tsArg, Object o, String hashAlg, BigInteger nonce) throws apiGeneralException {
        return verifyInternal(caArg, tsArg, o, hashAlg, nonce, false);
    }
    /**
    * Verify TimeStampToken against a message digest, with the given certificates.
    * @param caArg CA Certificate.
    * @param tsArg TSA root Certificate (i.e. self-signed TSA root certificate).
    * @param digest hash value of the message.
    * @param hashAlg hash algorithm OID.
    * @param nonce nonce value.
    * @return true if all the Crypto stuff is verified.
    * @throws apiGeneralException Verification does not match.
    */
    public boolean verifyHash(byte[] caArg, byte[] tsArg, byte[] digest, String hashAlg, BigInteger nonce) throws apiGeneralException {
        return verifyInternal(caArg, tsArg, digest, hashAlg, nonce, true);
    }


    /**
    * Internal generic verify
    */
    private boolean verifyInternal(byte[] caArg, byte[] tsArg, Object o, String hashAlg, BigInteger nonce, boolean previously_hashed) throws apiGeneralException {
        boolean result;

        if(debugFlag)  System.err.println("verify: starting flow");

        // verifico l'hash del TSTInfo
        try{

            if(previously_hashed) {
                // When previously_hashed is true, o must be a byte[] digest. Otherwise o may be an
                // InputStream or a byte[]. Any other type fails the cast, and the catch below
                // rethrows it as a hash verification error.
                byte[] hash = (byte[]) o;
                result=tstInfo.verifyHash(hash);
            } else {
                if (o instanceof InputStream){
                    result=tstInfo.verify((InputStream) o);
                } else {
                    result=tstInfo.verify((byte[]) o);
                }
            }
            if(result==false) return result;
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying TST hash: " + e.getMessage());
        }
        if(debugFlag)  System.err.println("verify: tstInfo verified.");

        // Verify ESSCertId
        try{
            // check SigningCertificate attribute in the SignedData
                 	ESSCertID echk = new ESSCertID(signedData.getSignerInfo());
                 	// The apiGeneralException thrown below is caught by the catch further down and
                 	// rethrown with the "Crypto Exception verifying ESSCertID: " prefix. When no
                 	// certificates are embedded, the SigningCertificate attribute is checked
                 	// against the caller's tsArg. Otherwise it is checked against the first
                 	// embedded certificate.
                 	if (this.signedData.getCerts()==null) {    
						//self-contained
						if(tsArg==null) {
							throw new apiGeneralException("TSA certificate not present.");
						}
                 		if(!echk.verify(tsArg)) return false;
					} else {
            		  	// The first embedded certificate is taken to be the TSA's signing
            		  	// certificate.
            		  	if(!echk.verify(this.signedData.getCerts()[0])) return false;
            		}
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying ESSCertID: " + e.getMessage());
        }
        if(debugFlag)  System.err.println("verify: ESSCertId verified.");


        // VERIFY MESSAGE IMPRINT
        try {
            // This confirms that the imprint was computed with hashAlg. A message with a matching
            // hash still fails here if the algorithm differs.
            if (tstInfo.getMessageImprint().verify(hashAlg)==false) return false;
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying hash function: " + e.getMessage());
        }
        if(debugFlag)  System.err.println("verify: MessageImprint verified.");

        // Verifico il Nonce
        try {
            // Both sides must agree exactly. A null expected nonce passes only if the token
            // carries no nonce, and a non-null one must equal the token's nonce.
            if (nonce!=null) {
                if (!nonce.equals(this.getNonce())) return false;
            } else {
                if (this.getNonce()!=null) return false;
            }
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying nonce: " + e.getMessage());
        }
        if(debugFlag)  System.err.println("verify: nonce verified.");

        // The signature and issuer checks run last, only after the hash, ESSCertID, algorithm and
        // nonce checks have all returned true.
        return verifyCACert(caArg,tsArg);
    }

    /**
    * Get the genTime date in a String.
    * @return a String representing the time stamp informations.
    * @throws apiGeneralException TST related errors.
    */
    public String getTimeStamp() throws apiGeneralException {
        int status=getStatus();
        if(status==0 || status==1) {
            return (tstInfo.getGenTime()).getTimeString();
        }
        return null;
    }

    /**
    * Get the TSA response message (not implemented, always null).
    * @return the TSA response message.
    * @throws apiGeneralException TSA related error.
    */
    public String getTSAmessage() throws apiGeneralException {
        return null;
    }

    /**
    * Get the policy used to generate the TST.
    * @return the policy used to generate the TST.
    * @throws apiGeneralException TSA related error.
    */
    public String getPolicyId() throws apiGeneralException {
        int status=getStatus();
        if(status==0 || status==1) {
            return tstInfo.getTSAPolicyId();
        }
        return null;
    }

    /**
    * Get the serial number.
    * @return the serial number.
    * @throws apiGeneralException TSA related error.
    */
    public BigInteger getSerialNumber() throws apiGeneralException {
        int status=getStatus();
        if(status==0 || status==1) {
            return tstInfo.getSerialNumber();
        }
        return null;
    }

    /**
    * Get the TSA name.
    * @return the TSA name.
    * @throws apiGeneralException TSA related error.
    */
    public String getTSAName() throws apiGeneralException {
        int status=getStatus();
        if(status==0 || status==1) {
            return tstInfo.getTsaName();
        }
        return null;
    }

    /**
    * Get the nonce.
    * @return the nonce (java.math.BigInteger)
    * @throws apiGeneralException TSA related error.
    */
    public BigInteger getNonce() throws apiGeneralException {
        int status=getStatus();
        if(status==0 || status==1) {
            return (tstInfo.getNonce());
        }
        return null;
    }

    /**
    * Get the status.
    * @return the status.
    * @throws apiGeneralException TSA related error.
    */
    public int getStatus() throws apiGeneralException {
        // getStatus is called by every getter and so gates the null returns.
        if (debugFlag) System.err.println( "getStatus: "+tsResp.getPKIStatusInfo().toString() );
        return tsResp.getPKIStatusInfo().getStatusValue();
    }


    /**
    * Converts the TST into the ASN1 byte representation.
    * @param bool true if the set of certificates (contained in the TST) should be included
    * @return the ASN1 byte Array representing the TST.
    * @throws apiGeneralException TSA related error.
    */
    public byte[] toByteArray(boolean bool) throws apiGeneralException {
        // By default the TSA certificate is left out of the encoding.
        return toByteArray(bool,false);
    }

    /**
    * Converts the TST into the ASN1 byte representation.
    * @param bool true if the set of certificates (contained in the TST) should be included
    * @param bool_tsa true if the TSA certificate (self-signed root) should be included in the TST.
    * @return the ASN1 byte Array representing the TST.
    * @throws apiGeneralException TSA related error.
    */
    public byte[] toByteArray(boolean bool,boolean bool_tsa) throws apiGeneralException {
        try{
            return tsResp.toByteArray(bool,bool_tsa);
        } catch (TSException e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException(e.getMessage());
        }
    }

  	//==========================================================
    // utilities

    /**
    * Converts the TST into a String.
    * @return the String representing the TST.
    */
    public String toString() {
        return tsResp.toString();
    }

    /**
    * Parses the Time Stamp Response informations,
    * in order to make it operative.
    * @throws TSException Crypto Exceptions should not occur.
    */
    private void loadStruct() throws TSException {
        // signedData must be assigned first because TSTInfo is built from its content.
        this.signedData = this.tsResp.getTSToken().getSignedData();
        this.tstInfo = new TSTInfo(signedData.getTSTInfo());
    }

    private boolean verifyCACert(byte[] caArg, byte[] tsArg) throws apiGeneralException {
        if(debugFlag) System.err.println( "verifyCACert: starting flow" );

        try{
            // Self-contained tokens carry no certificates, so tsArg is then required. The
            // apiGeneralException thrown here is caught below and reworded with the "SignerInfo
            // signature" prefix.
            if (this.signedData.getCerts()==null) {
          	    // self-contained time-stamps:
            	if(tsArg==null){
                    throw new apiGeneralException("TSA certificate not present.");
                }
                if(debugFlag) System.err.println("tsaCert not null");
                if(this.signedData.verify(tsArg)==false) return false;
            } else {
                if(debugFlag) System.err.println("sd.getCerts not null");
                if(this.signedData.verify()==false) return false;
            }
        } catch (Exception e){
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying SignerInfo signature: " + e.getMessage());
        }
        if(debugFlag) System.err.println( "verifyCAcert: certs verified." );
 
        //
        // check issuer
        if(debugFlag) System.err.println( "going to verifyCertIssuer ..." );
        try{
            // This repeats the self-contained test because the issuer check needs the same
            // certificate source as the signature check. With no embedded certificates, caArg must
            // have issued tsArg.
            if (this.signedData.getCerts()==null) {
      			if(tsArg==null) {
                    throw new apiGeneralException("TSA certificate not present.");
                }
                if(this.signedData.verifyCertIssuer(caArg,tsArg)==false) return false;
            } else {
                if(this.signedData.verifyCertIssuer(caArg)==false) return false;
            }
        } catch (Exception e){
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception verifying TST certs: " + e.getMessage());
        }
        if(debugFlag) System.err.println( "verifyCAcert: issuer verified." );

        return true;
    }

    /**
    * Return the TSTInfo object.
    * @return the tstInfo Object.
    */
    public TSTInfo getTstInfo() {
        // This is null when the response status was neither 0 nor 1.
        return tstInfo;
    }

    /**
    * Set the debug flag of the TSResp parser.
    */
    public static void setDebug(boolean b) {
        // This sets only the parser's flag. The debugFlag field of this class keeps its value.
        TSResp.setDebug(b);
    }

 // ===============================
     /**
     * Get the base64-encoded TSA certificate.
     * @return TSA certificate.
    * @throws apiGeneralException TSA related error.
     */
    public byte[] getTSACert() throws apiGeneralException {
        if(debugFlag) System.err.println("calling getTSACert");
        int status=getStatus();
        if(status!=0 && status!=1) {
            return null;
        }
        // A granted status without signedData is reported as an internal error rather than
        // returning null.
        if (this.signedData==null) throw new apiGeneralException("Internal error; expected signeddata.");
        if(debugFlag) System.err.println("searching cert");
        try {
           X509Certificate[] xcs = null;
           xcs = this.signedData.getCerts();
           if (xcs==null) return null;
           // Only the first certificate is returned. The result is base64 bytes, not DER.
           byte[] bb = xcs[0].getEncoded();
           bb = crypt.encodeBase64(bb);
           return bb;
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Crypto Exception searching TSA cert." + e.getMessage());
        }
    }

    /**
    * Compare the TST tstInfo contents to the given message and hash algorithm.
    * @param b message (or digest) byte representation.
    * @param previously_hashed true if b is already a digest.
    * @param hashAlg hash algorithm OID, or null to skip its check.
    * @return true if the TST matches.
    */
    public boolean compare(byte[] b,boolean previously_hashed,String hashAlg) {
        if(debugFlag) System.err.println( "compare..." );
        boolean verified=false;

        // verifico l'hash del TSTInfo
        try {
            if (previously_hashed) {
                // Any exception is swallowed and compare returns false, so a malformed input looks
                // the same as a mismatch.
                verified=tstInfo.verifyHash(b);
            } else {
                verified=tstInfo.verify(b);
            }
        }
        catch (Exception e) {
            if (debugFlag) Trace.print(e);
        }
        if (!verified) return verified;
        // A null hashAlg skips the algorithm check and returns on the hash result alone.
        if (hashAlg==null) return verified;
        boolean algVerified=false;
        try {
            algVerified=tstInfo.getMessageImprint().verify(hashAlg);
        }
        catch (Exception e) {
            if (debugFlag) Trace.print(e);
        }
        return algVerified;
    }

    /**
    * Compare the TST tstInfo contents to the given message and hash algorithm.
    * @param is message InputStream representation.
    * @param hashAlg hash algorithm OID, or null to skip its check.
    * @return true if the TST matches.
    */
    public boolean compare(java.io.InputStream is,String hashAlg) {
        if(debugFlag) System.err.println( "compare2..." );
        boolean verified=false;

        // verifico l'hash del TSTInfo
        try {
            verified=tstInfo.verify(is);
        }
        catch (Exception e) {
            if (debugFlag) Trace.print(e);
        }
        if (!verified) return verified;
        if (hashAlg==null) return verified;
        boolean algVerified=false;
        try {
            algVerified=tstInfo.getMessageImprint().verify(hashAlg);
        }
        catch (Exception e) {
            if (debugFlag) Trace.print(e);
        }
        return algVerified;
    }

    /** SignedData utility functions **/

    /**
    * Retrieve the TSTInfo signature digest signerInfo attribute.
    * @return the message-digest-algorithm OBJECT IDENTIFIER
    * @throws TSException exception retrieving SignedData object.
    */
    public String getSignerDigestAlg() throws TSException {
        return signedData.getSignerDigestAlg();
    }

    public boolean hasSigningCertificateV2() throws TSException {
        return signedData.hasSigningCertificateV2();
    }
    public boolean hasSigningCertificate() throws TSException {
        return signedData.hasSigningCertificate();
    }
    public String getSigningCertificateV2HashAlg() throws TSException {
        return signedData.getSigningCertificateV2HashAlg();
	}

    // verify signature with the TSA signing certificate
    public boolean verifySignature(byte[] tsaArg) throws apiGeneralException {
        if(debugFlag) System.err.println("verifySignature...");
        boolean r=false;
        try {
            // With a null tsaArg the embedded certificates are used and must exist. Otherwise tsaArg
            // goes to signedData.verify in the same position where verifyCACert passes the TSA
            // certificate.
            if(tsaArg==null) {
                
                if (this.signedData.getCerts()==null) {
                    throw new apiGeneralException("TSA certificate not present.");
                }
                r=signedData.verify();
            } else {
                r=this.signedData.verify(tsaArg);
            }
        } catch (Exception e) {
            // This trace prints whether or not debugFlag is set, unlike every other catch in this
            // class.
            Trace.print(e);
            throw new apiGeneralException("Exception verifying TSTInfo: "+e.getMessage());
        }
        return r;
    }

	public byte[] getHashedMessage(){
		// This returns the raw digest stored in the token's message imprint.
		return tstInfo.getMessageImprint().getDigest(); 
	}

    // list certificates
    public String[] listCertificates() throws apiGeneralException {
        if(debugFlag) System.err.println("listCertificates...");
        int status=getStatus();
        if(status!=0 && status!=1) {
            // This method never returns null. Non-granted responses and tokens without
            // certificates both give an empty array.
            return new String[0];
        }
        if (this.signedData==null) throw new apiGeneralException("Internal error; expected signeddata.");
        if(debugFlag) System.err.println("searching...");
        try {
           X509Certificate[] xcs = null;
           xcs = this.signedData.getCerts();
           if (xcs==null) return new String[0];
           String[] r = new String[xcs.length];
           for (int i=0; i<r.length; i++) {
            if(debugFlag) {System.err.print(" "+i);}
            byte[] bb = xcs[i].getEncoded();
            // ISO8859_1 maps each byte to one char, so the ASCII base64 output converts unchanged.
            r[i] = new String(crypt.encodeBase64(bb), "ISO8859_1");
           }
           if(debugFlag) System.err.println("searched.");
           return r;
        } catch (Exception e) {
            if (debugFlag) Trace.print(e);
            throw new apiGeneralException("Exception listing certs:" + e.getMessage());
        }
    }

}

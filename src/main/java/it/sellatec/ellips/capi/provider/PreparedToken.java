/*
 * A token that holds no private key and works only from an X509 certificate. It has two modes.
 * Built with the certificate alone, doSign records the bytes and mode it is given and hands the
 * bytes back, so a caller can collect them through getDataToSign and getMode. Built with a
 * certificate, data and a signature, the constructor first checks the signature against the
 * certificate's public key, and doSign then returns that stored signature only for the same bytes.
 * Most key-store, PIN, object and enrollment operations throw, and sessions are just two boolean
 * flags.
 */
package it.sellatec.ellips.capi.provider;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * @see TokenSpi
 *
 */
public class PreparedToken extends TokenSpi {
    /**
     * A single shared logger for every instance, used for the constructor and session-close
     * messages.
     */
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    private X509Certificate cert=null;
    private byte[] dataToSign = null;
    /**
     * Stays -1 until doSign runs in certificate-only mode and stores the mode it was given.
     */
    private int mode = -1;
    /**
     * Non-null only when the three-argument constructor was used, and doSign uses that to choose
     * its branch.
     */
    private byte[] signedData = null;
    /**
     * These four limits are fixed values reported by the getters; no PIN or key is actually
     * checked against them here.
     */
    private static final int MAX_PIN_LENGHT = 100;
    private static final int MIN_PIN_LENGHT = 0;
    private static final int MAX_RSA_KEY_LENGTH = 2048;
    private static final int MIN_RSA_KEY_LENGTH = 768;
    /**
     * Every instance returns this same serial, whatever certificate it holds.
     */
    private static final String SERIAL_NUMBER = "0";
    /**
     * Only openPublicSession sets this and only closeSession clears it.
     */
    private boolean public_session_open = false;
    /**
     * The only session state isSessionOpen reports; openSession sets it without checking the PIN.
     */
    private boolean session_open = false;

    @Override
    public void initializeLib(String[] args) throws CapiException {
        // All three initializeLib overloads refuse, because the certificate must be supplied
        // through a constructor.
        throw new UnsupportedOperationException("Use Constructor");
    }

    @Override
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        throw new UnsupportedOperationException("Use Constructor");
    }

    @Override
    public void initializeLib(TokenParameters param) throws CapiException {
        throw new UnsupportedOperationException("Use Constructor");
    }

    public PreparedToken(X509Certificate cert) throws CapiException {
        logger.info("Prepared Token Initialized");
        // A null certificate is rejected here so that getCert, getPublicKey and getPrivateKey can
        // dereference it later.
        if(cert==null) {
            throw new CapiException("Invalid Cert Parameter", 50040);
        }
        this.cert=cert;
    }
    /**
     * Fixes the expected input and its signature at construction, so an invalid pair fails now
     * instead of at signing time.
     */
    public PreparedToken(X509Certificate cert,byte[] dataToSign,byte[] signedData) throws CapiException { 
        logger.info("Prepared Token Initialized");
        this.cert=cert;
        this.dataToSign=dataToSign;
        this.signedData=signedData;
        
        try {
            Signature sig = Signature.getInstance("RSA", ProvUtils.bcProvider);
            PublicKey key=cert.getPublicKey();
            sig.initVerify(key);
            
            sig.update(dataToSign);
            if(!sig.verify(signedData))
                throw new CapiException("Firma Specificata non valida", 50040);
        }catch(Exception ex) {          
            // This catch also wraps the CapiException thrown for a failed verify. A mismatched
            // signature and a provider or key error therefore both end up as the same code 50040,
            // with the original exception kept as the cause.
            throw new CapiException("Firma Specificata non valida", 50040,ex);            
        }        
    }

    @Override
    public String[] getLibInfo() {
        // Holds four fixed entries: short name, description, version string and vendor.
        String[] libInfo = new String[4];
        libInfo[0] = "Prepared Token";
        libInfo[1] = "Ellips Prepared Token";
        libInfo[2] = "1.0";
        libInfo[3] = "Example Vendor";
        return libInfo;
    }

    @Override
    public String getLibName() {
        return null;
    }

    @Override
    public boolean isTokenInserted() throws CapiException {
        // No physical device is involved, so the token always counts as present.
        return true;
    }

    @Override
    public String getLabel() throws CapiException {
        throw new CapiException(
                "Remote Signature doesn't support retrieving key's information",
                1004);
    }

    @Override
    public String getSerialNumber() throws CapiException {
        return SERIAL_NUMBER;

    }

    @Override
    public void finalizeLib() {
        try {
            // Session close only resets the flags, so finalizing is the same as closing; any error
            // is only logged at debug level.
            closeSession();
        } catch (CapiException e) {
            logger.debug("Error closing session: " + e.getMessage());
        }
    }

    @Override
    public int getFreeSpace() throws CapiException {
        // Unsupported
        return -1;
    }

    @Override
    public void changePIN(String oldPin, String newPin) throws CapiException {
        // Unsupported.
        throw new CapiException(
                "Remote Signature doesn't support PIN changing",
                1004);
    }

    @Override
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        // Unsupported.
        throw new CapiException("Remote Signature doesn't support PUK changing",
                1004);
    }

    @Override
    public int getMaxRSAKeyLength() throws CapiException {
        return MAX_RSA_KEY_LENGTH;
    }

    @Override
    public int getMinRSAKeyLength() throws CapiException {
        return MIN_RSA_KEY_LENGTH;

    }

    @Override
    public void unblockPIN(String PUK, String newPin) throws CapiException {
        // Unsupported
        throw new CapiException("Remote Signature doesn't support unblocking",
                1004);
    }

    @Override
    public int getMaxPINLen() throws CapiException {
        return MAX_PIN_LENGHT;
    }

    @Override
    public int getMinPINLen() throws CapiException {
        return MIN_PIN_LENGHT;
    }

    @Override
    public void openSession(boolean asSO, String pin) throws CapiException {
        session_open = true;
    }

    @Override
    public void openSession(boolean asSO, String pin, int slot)
            throws CapiException {
        // Unsupported.
        throw new CapiException(
                "openSession not supported with slot information",
                1004);
    }

    @Override
    public void openSessionAuthPath(boolean asSO) throws CapiException {
        // Unsupported
        throw new CapiException("authentication path not supported",
                1004);
    }

    @Override
    public void openPublicSession() throws CapiException {
        public_session_open = true;
    }

    @Override
    public void closeSession() throws CapiException {
        public_session_open = false;
        session_open = false;
    }

    @Override
    public boolean isSessionOpen() throws CapiException {
        return session_open;
    }

    @Override
    public byte[] getData(String alias) throws CapiException {

        throw new CapiException(
                "Remote Signature doesn't support exporting certificates",
                1004);
    }

    @Override
    public void setData(String alias, byte[] data, int mode)
            throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support storing genric data",
                1004);

    }

    @Override
    public String getCert(String alias) throws CapiException {
        try {
            // The alias is ignored: the single certificate is returned as Base64 text of its DER
            // encoding, and an encoding failure surfaces as code 50040.
            return Base64.toBase64String(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new CapiException("Unable do encode Cert",50040,e);            
        }
    }

    @Override
    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv)
            throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support setting certificates into the token",
                1004);

    }

    @Override
    public void setCert(String alias, Certificate cert, int mode, byte[] id,
            boolean ckapriv) throws CapiException {
        // Unsupported
    }

    @Override
    public String installCertificate(
            Certificate cert) throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support install certificates into the token",
                1004);

    }

    @Override
    public boolean canImport() {
        // Keys can be neither imported nor exported, and 0 is reported for unblocking, in keeping
        // with the PIN and PUK methods that throw.
        return false;
    }

    @Override
    public boolean canExport(String alias) {
        return false;
    }

    @Override
    public int canUnblock() {
        return 0;
    }

    @Override
    public void genKeyPair(String alias, int type, int bits, int mode)
            throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support generating key pair",
                1004);
    }

    @Override
    public void genKeyPair(String alias, KeyAlgo algo, int type, int bits,
            int mode) throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support generating key pair",
                1004);
    }

    @Override
    public String impCred(String alias, PrivateKey sk, int type, int mode)
            throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support importing credentials",
                1004);
    }

    @Override
    public PrivateKey expCred(String alias) throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support exporting a PrivateKey",
                1004);
    }

    @Override
    public PublicKey getPublicKey(String alias) throws CapiException {
        // The alias is ignored, so every name gets the certificate's public key.
        return cert.getPublicKey();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        // Only the three-argument constructor can leave cert null, since it does not check its
        // argument; in that case no key handle is made.
        if (cert == null) {
            return null;
        }

        // Returns a key handle named by the alias, carrying only the certificate's public key and
        // linked back to this token through setCryptoDev. The cast requires an RSA key in the
        // certificate; any other key type throws ClassCastException.
        Certificate certf = new Certificate(cert);
        Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
        ret.setPublicInfo((RSAPublicKey) certf.getInternalCert().getPublicKey());
        ret.setCryptoDev(this);

        return ret;
    }

    @Override
    public void instCert(String alias, Certificate c, boolean enforceKeyUsage,
            boolean ckapriv) throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support installing certificates",
                1004);
    }

    @Override
    public int getKeyUsage(String alias, boolean testCert) throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support retrieving key's information",
                1004);
    }

    @Override
    public int getKeyLength(String alias) throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support retrieving key's information",
                1004);
    }

    @Override
    public byte[] doSign(byte[] digest, String alias, int mode)
            throws CapiException {
        // Prepared mode: the stored signature comes back only when digest has the same length and
        // bytes as dataToSign. For example, with a token built from (cert, D, S), doSign(D)
        // returns S and doSign of any other array throws 50040.
        if(signedData!=null) {
            if(!Arrays.areEqual(digest, dataToSign))
                throw new CapiException("Signature not Match", 50040);
            return signedData;
        }
        else{
            // Certificate-only mode: each call overwrites the recorded bytes and mode, so only the
            // last call is kept, and the input comes back unchanged in place of a signature.
            this.dataToSign=digest;
            this.mode=mode;
            return digest;
        }
    }

    @Override
    public byte[] doDecrypt(byte[] digest, String alias, int mode)
            throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support the Decrypt functionality",
                1004);
    }

    @Override
    public String[] listObjects(String expr, byte filter) throws CapiException {
        // Reports one object, "PREPARED1", for any expression and filter, and exist accepts that
        // exact, case-sensitive alias.
        String[] arrReturn = new String[1];
        arrReturn[0] = "PREPARED1";

        return arrReturn;
    }

    @Override
    public void deleteObject(String alias) throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support storing objects",
                1004);
    }

    @Override
    public byte getObjectType(String alias) throws CapiException {
        // The same type code comes back for every alias, whether or not exist accepts it.
        return 2;
    }

    @Override
    public String getObjectID(String alias) throws CapiException {
        // The alias itself is used as the ID, with no lookup.
        return alias;
    }

    @Override
    public int getObjectSize(String alias) throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support storing objects",
                1004);
    }

    @Override
    public void renameObject(String oldAlias, String newAlias, int mode)
            throws CapiException {
        // Unsupported
        throw new CapiException(
                "Remote Signature doesn't support storing objects",
                1004);
    }

    @Override
    public void setCkaId(String label, String newLabel, byte[] newId)
            throws CapiException {

    }

    @Override
    public boolean exist(String alias) throws CapiException {
        return "PREPARED1".equals(alias);
    }

    @Override
    public String generateID(String[] args) {
        // The same identifier is returned whatever arguments are passed.
        return "PREPARED TOKEN";
    }

   

    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey signingKey)throws Exception {
         throw new UnsupportedOperationException("Not supported yet.");
   }
    

    @Override
    public boolean requiredExtendedAuth() {
       // Extended authentication is never required, so callers should not reach
       // openSessionWithExtendedAuth, which throws.
       return false;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSO, String pin, ExtendedCredentials cred) throws CapiException {
       throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String certReq(X500Name subject, PublicKey rsapk,PrivateKey rsask, String provname) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String certReq(String alias, X500Name subject) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize,String CN, GeneralNames[] subjectAlternativeNames, String challengePasssword) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider prov) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    @Override
    public void resetToken(String puk) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet."); 
    }

    /**
     * After a certificate-only doSign, this returns what was captured. It is null before that, and
     * in prepared mode it returns the array passed to the constructor.
     */
    public byte[] getDataToSign() {
        return dataToSign;
    }

    /**
     * Returns -1 until a certificate-only doSign has recorded a mode.
     */
    public int getMode() {
        return mode;
    }

}

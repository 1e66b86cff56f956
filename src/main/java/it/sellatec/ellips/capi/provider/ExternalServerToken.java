/*
 * Implements a signing token whose own work is limited to building certificate requests and
 * private-key handles. Sessions, certificates, public keys, signing, listing and existence checks
 * go to the current ExternalServerHelper. Most other token operations throw CapiException code
 * 1004 or UnsupportedOperationException. getPrivateKey turns the helper's Base64 certificate into
 * a Sellatec_PrivateKey that carries the alias and the RSA public key and points back at this
 * token. PKCS#10 requests are signed with SHA-1/RSA through the provider from SellatecSingleton.
 * The helper starts as a DummyExternalServerHelper, and session state lives in whichever helper is
 * set, so swap helpers before opening a session rather than in the middle of one.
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

import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

public class ExternalServerToken extends TokenSpi {

    /**
     * Shared by all instances and written to only at debug level, including the stack traces of
     * failed certificate requests.
     */
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    public static final String TOKEN_RS = "ExternServerToken";

    /**
     * The PIN length bounds are only reported through getMaxPINLen and getMinPINLen; openSession
     * passes the PIN to the helper without checking them.
     */
    private static final int MAX_PIN_LENGHT = 100;
    private static final int MIN_PIN_LENGHT = 0;
    /**
     * The RSA bounds are likewise only reported; this class generates no keys, so nothing here
     * enforces them.
     */
    private static final int MAX_RSA_KEY_LENGTH = 2048;
    private static final int MIN_RSA_KEY_LENGTH = 768;
    /**
     * Every instance reports this same serial number.
     */
    private static final String SERIAL_NUMBER = "0";

    /**
     * Set by openPublicSession and kept apart from the helper's session, which is what
     * isSessionOpen reports.
     */
    private boolean public_session_open = false;
    
    /**
     * Every delegated call reads this field at call time, so replacing the helper redirects later
     * calls at once; there is no null check, so a null helper makes each delegated method throw
     * NullPointerException.
     */
    private ExternalServerHelper current_helper=new DummyExternalServerHelper();

    /**
     * Resolve an index in the arguments string array
     * @param args: argument array
     * @param index: index to resolve
     * @return argument at index, or null if missing
     */
    private String argsResolver(String[] args, int index) {

        String resolved;

        // The length test runs first so an index past the end yields null instead of throwing; for
        // args {"a","b","c"}, index 2 gives "c" and index 3 gives null. A negative index passes
        // the length test and then throws ArrayIndexOutOfBoundsException.
        if (args.length >= index + 1 && args[index] != null) {
            resolved = args[index];
        }
        else {
            resolved = null;
        }
        return resolved;
    }

    public void initializeLib(String[] args) throws CapiException {
        // The arguments are not read; only the providers are set up.
        initProviders(this);
    }

    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        logger.debug("initializeLib() with tokenSoftSia parameter");
        // The tokenSoftSia flag is only logged and then dropped.
        initializeLib(args);
    }

    public void finalizeLib() {
        try {
            // The helper's session is closed; a failure is logged and swallowed, so finalizeLib
            // never throws CapiException.
            closeSession();
        }
        catch (CapiException e) {
            //Do not throw exceptions within finalizeLib(), just log them so they may be diagnosed
            logger.debug("Error closing session: " + e.getMessage());
        }
    }

    /**
     * Returns fixed library properties
     * @return library and token description fields
     */
    public String[] getLibInfo() {
        // The nine values are returned in this fixed order, so callers that read by position
        // depend on it.
        String tokenType = "External Server Token";
        String libraryName = "";
        String libraryDescription = "Ellips Remote Signature Token";
        String libraryVersion = "1.0";
        String libraryManufacturer = "Example Vendor";
        String slotDescription = "";
        String slotManufacturer = "Example Vendor";
        String tokenModel = "";
        String tokenManufacturer = "Example Vendor";
        return new String[]{tokenType, libraryName, libraryDescription, libraryVersion, libraryManufacturer,
                    slotDescription, slotManufacturer, tokenModel, tokenManufacturer};
    }

    /**
     * Returns the library name
     * @return the library name (may be null)
     */
    public String getLibName() {
        return null;
    }

    public boolean isTokenInserted() throws CapiException {
        // There is no physical device, so the token always reports itself as present.
        return true;
    }

    /**
     * Current implementation does not support retrieving the label/ ID
     * @return nothing
     * @throws CapiException
     */
    public String getLabel() throws CapiException {
        // Code 1004 marks an unsupported operation throughout this class.
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    public String getSerialNumber() throws CapiException {
        return SERIAL_NUMBER;
    }

    /**
     * Since this token has no storage space, return a dummy representation
     * @return -1
     * @throws CapiException
     */
    public int getFreeSpace() throws CapiException {
        // The -1 stands for "no storage" rather than a byte count.
        return -1;
    }

    public void changePIN(String oldPin, String newPin) throws CapiException {
        throw new CapiException("Remote Signature doesn't support PIN changing", 1004);
    }

    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        throw new CapiException("Remote Signature doesn't support PUK changing", 1004);
    }

    public int getMaxRSAKeyLength() throws CapiException {
        return MAX_RSA_KEY_LENGTH;
    }

    public int getMinRSAKeyLength() throws CapiException {
        return MIN_RSA_KEY_LENGTH;
    }

    public void unblockPIN(String PUK, String newPin) throws CapiException {
        throw new CapiException("Remote Signature doesn't support unblocking", 1004);
    }

    public int getMaxPINLen() throws CapiException {
        return MAX_PIN_LENGHT;
    }

    public int getMinPINLen() throws CapiException {
        return MIN_PIN_LENGHT;
    }

    public void openSession(boolean asSO, String pin) throws CapiException {
        // Both the SO flag and the PIN go to the helper unchanged; authentication happens there.
        current_helper.openSession(asSO,pin);
    }

    public void openSession(boolean asSO, String pin, int slot) throws CapiException {
        // Only the slot-less openSession is supported; this overload always throws.
        throw new CapiException("openSession not supported with slot information", 1004);
    }

    public void openSessionAuthPath(boolean asSO) throws CapiException {
        throw new CapiException("authentication path not supported", 1004);
    }

    public void openPublicSession() throws CapiException {
        public_session_open = true;
    }

    public void closeSession() throws CapiException {
        // finalizeLib relies on this method to end the helper's session.
        current_helper.closeSession();
    }

    public boolean isSessionOpen() throws CapiException {
        return current_helper.isSessionOpen();
    }

    public byte[] getData(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting certificates", 1004);
    }

    public void setData(String alias, byte[] data, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing genric data", 1004);
    }

    public String getCert(String alias) throws CapiException {
    	// getPrivateKey reads this value as a Base64-encoded certificate, or as null when the
    	// alias has no certificate.
    	return current_helper.getCert(alias);
    }

    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
        throw new CapiException("Remote Signature doesn't support setting certificates into the token", 1004);
    }

    public String installCertificate(it.sellatec.ellips.capi.core.Certificate cert) throws CapiException {
        throw new CapiException("Remote Signature doesn't support install certificates into the token", 1004);
    }

    public boolean canImport() {
        return false;
    }

    public boolean canExport(String alias) {
        return false;
    }

    public int canUnblock() {
        return 0;
    }

    public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }

    public void genKeyPair(String alias, KeyAlgo algo, int type, int bits, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support generating key pair", 1004);
    }

    public String impCred(String alias, PrivateKey sk, int type, int mode)
            throws CapiException {
        throw new CapiException("Remote Signature doesn't support importing credentials", 1004);
    }

    public PrivateKey expCred(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support exporting a PrivateKey", 1004);
    }

    public PublicKey getPublicKey(String alias) throws CapiException {
        return current_helper.getPublicKey(alias);
    }

    public PrivateKey getPrivateKey(String alias) throws CapiException {
        // A private key exists here only as a handle built from the certificate; when the helper
        // has no certificate for the alias the result is null.
        String cert = getCert(alias);
        if (cert != null) {
            Certificate certf = new Certificate(Base64.decode(cert));
            Sellatec_PrivateKey ret=new Sellatec_PrivateKey(alias);
            // The cast assumes an RSA certificate; a certificate with any other key type fails
            // with ClassCastException.
            ret.setPublicInfo((RSAPublicKey) certf.getInternalCert().getPublicKey());
            // Linking the handle to this token keeps operations on the returned key tied to this
            // token instead of any local key material.
            ret.setCryptoDev(this);
            return ret;
        }
        return null;
    }

    public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean ckapriv) throws CapiException {
        throw new CapiException("Remote Signature doesn't support installing certificates", 1004);
    }

    public int getKeyUsage(String alias, boolean testCert) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    public int getKeyLength(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support retrieving key's information", 1004);
    }

    public byte[] doSign(byte[] digest, String alias, int mode)
            throws CapiException {
    	// The digest, alias and mode go to the helper unchanged, and its result is returned as the
    	// signature bytes.
    	return current_helper.doSign(digest, alias, mode);
    }

    public byte[] doDecrypt(byte[] digest, String alias, int mode)
            throws CapiException {
        throw new CapiException("Remote Signature doesn't support the Decrypt functionality", 1004);
    }

    public String[] listObjects(String expr, byte filter) throws CapiException {
        return current_helper.listObjects(expr, filter);
    }

    public void deleteObject(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    public byte getObjectType(String alias) throws CapiException {
    	// Returns the same type for every alias, without consulting the helper.
    	return 2;
    }

    public String getObjectID(String alias) throws CapiException {
        // The alias doubles as the object ID, so no lookup happens.
        return alias;
    }

    public int getObjectSize(String alias) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException {
        throw new CapiException("Remote Signature doesn't support storing objects", 1004);
    }

    public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException {
        //unused on Token Remote Signature
    }

    public void setCkaId(String label, String newLabel, byte[] newId)
            throws CapiException {
        //Unused on Token Remote Signature
    }

    public boolean exist(String alias) throws CapiException {
        return current_helper.exist(alias);
    }

    /**
     * Builds the token ID by joining the third and fourth arguments with '@'
     * @param args: argument array
     * @return the token ID
     */
    public String generateID(String[] args) {
        // The third and fourth arguments are joined, so {"x","y","user","host"} gives "user@host".
        // When either is missing, string concatenation inserts the text "null", so {"x","y"} gives
        // "null@null".
        return argsResolver(args, 2) + "@" + argsResolver(args, 3);
    }

    public ExternalServerHelper getCurrent_helper() {
        return current_helper;
    }

    public void setCurrent_helper(ExternalServerHelper current_helper) {
        // The new helper replaces the old one without closing its session.
        this.current_helper = current_helper;
    }

    @Override
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey signingKey) throws Exception {
        // The subject and public key are checked up front; signingKey is not checked here.
        if (subject == null) {
            throw new IllegalArgumentException("subject must not be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("public key must not be null");
        }
        CertificationRequestInfo reqInfo=null;
        SubjectPublicKeyInfo spki;
        try {
            // Only the raw key bits are taken from the key's encoding and rewrapped under
            // rsaEncryption with NULL parameters, whatever algorithm identifier the key carried.
            spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
            reqInfo = new CertificationRequestInfo(subject, spki, null);
        } catch (Exception e) {
            // The underlying exception is dropped; only this message reaches the caller.
            throw new IllegalArgumentException("can't encode public key");
        }
        // Signing always uses the provider from SellatecSingleton. The algorithm must stay in step
        // with the identifier written into the request below.
        Signature sig = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());
        sig.initSign(signingKey);
        try {
            // The signature covers the DER encoding of the request info built above.
            sig.update(reqInfo.getEncoded("DER"));
        } catch (Exception e) {
            throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
        }
        // This info is built from the same subject, key info and empty attributes as the signed
        // one, so both encode to the same bytes; if one changes without the other, the signature
        // no longer matches the request.
        CertificationRequestInfo cri = new CertificationRequestInfo(subject, spki, null);
        // The identifier written here is sha1WithRSAEncryption, matching the SHA1withRSA engine
        // used above.
        return new CertificationRequest(cri, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE), new DERBitString(sig.sign()));
    }

    @Override
    public void initializeLib(TokenParameters param) throws CapiException {
        // The token parameters are not read; initialisation matches the array-based overload.
        initProviders(this);
    }

    @Override
    public boolean requiredExtendedAuth() {
        // Returning false directs callers to plain openSession, since openSessionWithExtendedAuth
        // always throws.
        return false;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSO, String pin, ExtendedCredentials cred) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException {
        // Security.getProvider returns null for an unregistered name. The overload below never
        // reads its provider argument, so signing still goes through SellatecSingleton.
        return certReq(subject, rsapk, rsask, Security.getProvider(provname));
    }

    @Override
    public String certReq(String alias, X500Name subject) throws CapiException {
        // The public key comes from the helper and the signing key is a handle built from the
        // certificate. Any failure while building or signing comes back from the overload as
        // CapiException code 1003.
        return certReq(subject, getPublicKey(alias), getPrivateKey(alias), ProvUtils.sellatecProvider);
    }

    @Override
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String CN, GeneralNames[] subjectAlternativeNames, String challengePasssword) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider prov) throws CapiException {
        CertificationRequestInfo certReqInfo = null;
        CertificationRequest cReq = null;

        PKCS10CertificationRequest p10 = null;
        try {
            logger.debug("creating and signing certreq...");
            // A null subject throws here and falls into the generic handler below.
            logger.debug("subject: " + subject.toString());
            try {
                PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject, rsapk);
                // The prov argument is not used here. The content signer is always bound to the
                // SellatecSingleton provider.
                p10 = requestBuilder.build(new JcaContentSignerBuilder("SHA1WithRSAEncryption").setProvider(SellatecSingleton.getSellatecProvider()).build(rsask));
            } catch (Exception e) {
                // The exception is rethrown so the outer handlers can map it to a CapiException.
                throw e;
            }

            logger.debug("certRequest ok");

        } catch (IllegalStateException e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("IllegalStateException", 1003);
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            throw new CapiException("NoSuchProviderException", 1003);
        }
        try {
            // The request is written as PEM text into memory.
            StringWriter strWriter = new StringWriter();
            PEMWriter pemWrt = new PEMWriter(strWriter);
            pemWrt.writeObject(p10);
            // The writer is buffered, so it has to be closed, and thereby flushed, before the
            // buffer is read; reading earlier could return partial or empty text.
            pemWrt.close();
            return new String(strWriter.getBuffer());
        } catch (Exception e) {
            logger.debug(e.getMessage(), e);
            // Any PEM encoding failure is also reported as code 1003.
            throw new CapiException("Exception saving PEM certificate Requet", 1003);
        }
    }

    @Override
    public void resetToken(String puk) throws CapiException {
        // Resetting is unsupported, so the PUK is never used.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

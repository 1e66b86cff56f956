/*
 * Serves as a token whose keys live on a remote server, handing session handling, certificate and
 * public key lookup, object listing, existence checks and signing to a replaceable
 * ExternalServerHelper. Operations with no remote counterpart, such as PIN and PUK changes,
 * import, export, key generation, storage and decryption, throw CapiException with code 1004, and
 * the metadata getters return constants. getPrivateKey returns a handle rather than key material:
 * it holds the alias, the modulus read from the helper's certificate and this token as its crypto
 * device. PKCS#10 requests are built on that handle and signed with SHA-1 with RSA through the
 * provider from SellatecSingleton.
 */
package it.sellatec.ellips.capi.provider;

import it.sellatec.ellips.capi.core.Sellatec_PrivateKey;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * ExternalServerToken class implements TokenSpi Interface.
 *
 * Represents the Sellatec Token for certificates stored on a Remote Server 
 *
 */

public class ExternalServerToken extends TokenSpi {
    
    private static Logger logger = Trace.getLogger("ASToken");
    
    public static final String TOKEN_RS = "ExternServerToken";
    /* Generic Member Variables */
    
    /* length constants */
    private static final int MAX_PIN_LENGHT = 100;
    
    /**
     * A minimum of 0 means getMinPINLen reports an empty PIN as an acceptable length.
     */
    private static final int MIN_PIN_LENGHT = 0;
    
    /**
     * These two bounds are only reported through getMaxRSAKeyLength and getMinRSAKeyLength, and
     * genKeyPair refuses every request, so nothing here checks keys against them.
     */
    private static final int MAX_RSA_KEY_LENGTH = 2048;
    
    private static final int MIN_RSA_KEY_LENGTH = 768;
    
    /**
     * Every instance reports this same serial number, whatever helper is installed.
     */
    private static final String SERIAL_NUMBER = "0";
    
    /* real token implementation */
    
    private boolean public_session_open = false;
    
    /**
     * Starts as the dummy helper, so every delegated call throws code 1004 until setCurrent_helper
     * installs another helper.
     */
    private ExternalServerHelper current_helper = new DummyExternalServerHelper();
    
    /**
     * Returns args[index] when the array is long enough and null otherwise, so a missing element
     * and a null element give the same result. For a three-element array and index 3, the test 3
     * >= 4 fails and null is returned.
     */
    private String argsResolver(String[] args, int index) {
        if (args.length >= index + 1) {
            if (args[index] != null)
                return args[index];
            else
                return null;
        } else {
            return null;
        }
        
    }
    
    /**
     * The args are ignored; the only work is registering this token through the inherited
     * initProviders.
     */
    public void initializeLib(String[] args) throws CapiException {
        
        initProviders(this);
        
    }
    
    /**
     * The tokenSoftSia flag only reaches the log, so both overloads do the same work.
     */
    public void initializeLib(String[] args, boolean tokenSoftSia)
            throws CapiException {
        logger.debug("initializeLib() with tokenSoftSia parameter");
        initializeLib(args);
    }
    
    /**
     * Failures while closing are logged and swallowed, so shutdown never throws. With the dummy
     * helper, closeSession always fails and this call only logs.
     */
    public void finalizeLib() {
        try {
            closeSession();
        } catch (CapiException e) {
            logger.debug("Error closing session: " + e.getMessage());
        }
        
    }
    
    /**
     * Returns a nine-element array in this order: token type, library name, library description,
     * library version, library manufacturer, slot description, slot manufacturer, token model and
     * token manufacturer. Fields with no value are empty strings, not null.
     */
    public String[] getLibInfo() {
        
        String tokenType = "External Server Token";
        String libraryName = "";
        String libraryDescription = "Ellips Remote Signature Token";
        String libraryVersion = "1.0";
        String libraryManufacturer = "Sellatec S.p.A.";
        String slotDescription = "";
        String slotManufacturer = "Sellatec S.p.A.";
        String tokenModel = "";
        String tokenManufacturer = "Sellatec S.p.A.";
        
        return new String[] { tokenType, libraryName, libraryDescription,
                libraryVersion, libraryManufacturer, slotDescription,
                slotManufacturer, tokenModel, tokenManufacturer };
        
    }
    
    /**
     * Returns null rather than a library name.
     */
    public String getLibName() {
        return null;
    }
    
    /**
     * Always reports the token as present, since there is no device to probe.
     */
    public boolean isTokenInserted() throws CapiException {
        return true;
    }
    
    public String getLabel() throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support retrieving key's information", 
        1004);
    }
    
    public String getSerialNumber() throws CapiException {
        return SERIAL_NUMBER;
    }
    
    /**
     * Returns -1 instead of a byte count.
     */
    public int getFreeSpace() throws CapiException {
        return -1;
    }
    
    public void changePIN(String oldPin, String newPin) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support PIN changing",
        1004);
    }
    
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support PUK changing",
        1004);
    }
    
    public int getMaxRSAKeyLength() throws CapiException {
        return MAX_RSA_KEY_LENGTH;
    }
    
    public int getMinRSAKeyLength() throws CapiException {
        return MIN_RSA_KEY_LENGTH;
    }
    
    public void unblockPIN(String PUK, String newPin) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support unblocking",
        1004);
        
    }
    
    public int getMaxPINLen() throws CapiException {
        return MAX_PIN_LENGHT;
    }
    
    public int getMinPINLen() throws CapiException {
        return MIN_PIN_LENGHT;
    }
    
    /**
     * PIN authentication is left entirely to the helper, and the asSO flag and PIN are passed
     * through unchanged.
     */
    public void openSession(boolean asSO, String pin) throws CapiException {
        
        this.current_helper.openSession(asSO,pin);
        
    }
    
    /**
     * The slot form is refused even though the two-argument form delegates.
     */
    public void openSession(boolean asSO, String pin, int slot)
            throws CapiException {
        throw new CapiException(
        "openSession not supported with slot information",
        1004);
        
    }
    
    public void openSessionAuthPath(boolean asSO) throws CapiException {
        throw new CapiException("authentication path not supported",
                1004);
        
    }
    
    /**
     * Only sets a local flag and never contacts the helper, so isSessionOpen still reports the
     * helper's state alone.
     */
    public void openPublicSession() throws CapiException {
        this.public_session_open = true;
    }
    
    public void closeSession() throws CapiException {
        this.current_helper.closeSession();
        
    }
    
    public boolean isSessionOpen() throws CapiException {
        return this.current_helper.isSessionOpen();
        
    }
    
    public byte[] getData(String alias) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support exporting certificates",
        1004);
    }
    
    public void setData(String alias, byte[] data, int mode)
            throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support storing genric data",
        1004);
    }
    
    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv)
            throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support setting certificates into the token",
        1004);
    }
    
    /**
     * The helper returns the certificate as Base64 text, and getPrivateKey decodes it in that
     * form.
     */
    public String getCert(String alias) throws CapiException {
        return this.current_helper.getCert(alias);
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
    
    public void genKeyPair(String alias, int keyUsage, int keyLength, int mode)
            throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support generating key pair",
        1004);
        
    }
    
    public String impCred(String alias, PrivateKey pk, int keyUsage, int mode)
            throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support importing credentials",
        1004);
        
    }
    
    public PrivateKey expCred(String alias) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support exporting a PrivateKey",
        1004);
    }
    
    /**
     * Comes straight from the helper, while getPrivateKey takes its modulus from the certificate
     * instead.
     */
    public PublicKey getPublicKey(String alias) throws CapiException {
        return this.current_helper.getPublicKey(alias);
    }
    
    /**
     * Fetches the Base64 certificate for the alias and, if one exists, returns a key handle
     * carrying the alias, the certificate's RSA modulus and this token. It returns null when the
     * helper returns no certificate.
     */
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        
        String cert = this.getCert(alias);
        
        if (cert != null) {
            
            Certificate certf = new Certificate(Base64.decode(cert));
            Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
            // A certificate whose public key is not RSA makes this cast throw ClassCastException.
            ret.setModulus(((RSAPublicKey) certf.getInternalCert().getPublicKey()).getModulus());
            // Sets this token as the handle's crypto device.
            ret.setCryptoDev(this);
            
            return ret;
            
        } else
            
            return null;
        
    }
    
    public void instCert(String alias, Certificate c, boolean storeprivate,
            boolean ckapriv) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support installing certificates",
        1004);
    }
    
    /**
     * Returns without storing anything, while the four-argument setCert rejects the call.
     */
    public void setCert(String alias, Certificate cer, int ctype, byte[] rsapub,
            boolean ckapriv) throws CapiException {
        
    }
    
    /**
     * Returns without doing anything.
     */
    public void setCkaId(String label, String alias, byte[] cert)
            throws CapiException {
        
    }
    
    public int getKeyUsage(String alias, boolean isPKCS11)
            throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support retrieving key's information",
        1004);
    }
    
    public int getKeyLength(String alias) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support retrieving key's information",
        1004);
    }
    
    /**
     * The digest, alias and algorithm number go to the helper unchanged, and the helper's bytes
     * are returned as the signature.
     */
    public byte[] doSign(byte[] digest, String alias, int algNd)
            throws CapiException {
        return this.current_helper.doSign(digest, alias, algNd);
    }
    
    
    public byte[] doDecrypt(byte[] digest, String alias, int algNd)
            throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support the Decrypt functionality",
        1004);
    }
    
    public String[] listObjects(String expr, byte type) throws CapiException {
        
        return this.current_helper.listObjects(expr,type);
    }
    
    public void deleteObject(String alias) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support storing objects",
        1004);
    }
    
    /**
     * Returns the same type code, 2, for every alias, without asking the helper whether the alias
     * exists.
     */
    public byte getObjectType(String alias) throws CapiException {
        
        return 2;
        
    }
    
    /**
     * The alias itself serves as the object ID.
     */
    public String getObjectID(String alias) throws CapiException {
        
        return alias;
    }
    
    public int getObjectSize(String label) throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support storing objects",
        1004);
    }
    
    public void renameObject(String oldLabel, String newLabel, int objType)
            throws CapiException {
        throw new CapiException(
        "Remote Signature doesn't support storing objects",
        1004);
    }
    
    public boolean exist(String alias) throws CapiException {
        return this.current_helper.exist(alias);
        
    }
    
    /**
     * generateID for the Token: the third and fourth arguments joined by '@'.
     */
    public String generateID(String[] args) {
        
        // String concatenation turns a missing element into the text "null". For example,
        // {"p0","p1","u","s"} gives "u@s", and a three-element array gives "<third>@null".
        return argsResolver(args,2)+"@"+argsResolver(args,3);
        
    }
    
    public ExternalServerHelper getCurrent_helper() {
        return this.current_helper;
    }
    
    /**
     * This is the only way to replace the dummy helper set at construction.
     */
    public void setCurrent_helper(ExternalServerHelper current_helper) {
        this.current_helper = current_helper;
    }

    /**
     * Builds a PKCS#10 request by hand in four steps. It re-wraps the public key, encodes the
     * request info as DER, signs those bytes with the given key, then wraps the request info, the
     * SHA-1 with RSA algorithm identifier and the signature bits. A null subject or public key
     * fails at once with IllegalArgumentException.
     */
    public org.bouncycastle.asn1.pkcs.CertificationRequest generatePKCS10CertificationRequest(
            org.bouncycastle.asn1.x500.X500Name subject, PublicKey pk,
            PrivateKey sk) throws Exception {
        if (subject == null) throw new IllegalArgumentException("subject must not be null");
        if (pk == null) throw new IllegalArgumentException("public key must not be null");
        org.bouncycastle.asn1.pkcs.CertificationRequestInfo reqInfo = null;
        org.bouncycastle.asn1.x509.SubjectPublicKeyInfo spki = null;
        try {
            // Takes only the key bits from pk's encoding and pairs them with the rsaEncryption
            // identifier and NULL parameters, so the request always declares RSA whatever
            // identifier pk carried.
            spki = new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
                    new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                            org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.rsaEncryption,
                            org.bouncycastle.asn1.DERNull.INSTANCE),
                    org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(pk.getEncoded())
                            .getPublicKeyData().getBytes());
            reqInfo = new org.bouncycastle.asn1.pkcs.CertificationRequestInfo(subject, spki, null);
        } catch (Exception e) {
            // Any failure while encoding the key or building the request info surfaces as this one
            // exception with a fixed message.
            throw new IllegalArgumentException("can't encode public key");
        }
        // Signs through the Sellatec provider, so a handle from getPrivateKey can be used here.
        Signature sig = Signature.getInstance("SHA1withRSA",
                SellatecSingleton.getSellatecProvider());
        // sk can be a handle from getPrivateKey, because the provider here is the one from
        // SellatecSingleton.
        sig.initSign(sk);
        try {
            // The signature covers the DER encoding of the request info; any other encoding would
            // not match the request that is returned.
            sig.update(reqInfo.getEncoded("DER"));
        } catch (Exception e) {
            throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
        }
        // Rebuilt from the same subject and key info as reqInfo, so its encoding matches the bytes
        // that were signed.
        org.bouncycastle.asn1.pkcs.CertificationRequestInfo cri =
                new org.bouncycastle.asn1.pkcs.CertificationRequestInfo(subject, spki, null);
        org.bouncycastle.asn1.pkcs.CertificationRequest cr =
                new org.bouncycastle.asn1.pkcs.CertificationRequest(cri,
                        new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                                org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption,
                                org.bouncycastle.asn1.DERNull.INSTANCE),
                        new org.bouncycastle.asn1.DERBitString(sig.sign()));
        return cr;
    }
    
    /**
     * Builds the request with BouncyCastle's JCA builder and a SHA1WithRSAEncryption content
     * signer on the SellatecSingleton provider, then returns it as PEM text. Build failures become
     * CapiException code 1003, with IllegalStateException given its own message. The provname
     * argument is not read.
     */
    public String certReq(org.bouncycastle.asn1.x500.X500Name subject,
            PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException {
        org.bouncycastle.asn1.pkcs.CertificationRequestInfo certReqInfo = null;
        org.bouncycastle.asn1.pkcs.CertificationRequest cReq = null;
        org.bouncycastle.pkcs.PKCS10CertificationRequest p10 = null;
        String temp = null;
        try {
            logger.debug("creating and signing certreq...");
            logger.debug("subject: " + subject.toString());
            try {
                org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder requestBuilder =
                        new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder(
                                subject, rsapk);
                p10 = requestBuilder.build(
                        new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA1WithRSAEncryption")
                                .setProvider(SellatecSingleton.getSellatecProvider())
                                .build(rsask));
            } catch (Exception e) {
                // The rethrow hands the exception to the outer handlers, where it is mapped to
                // code 1003.
                throw e;
            }
            logger.debug("certRequest ok");
        } catch (java.lang.IllegalStateException e) {
            logger.debug(null, e);
            throw new CapiException("IllegalStateException",
                    1003);
        } catch (Exception e) {
            logger.debug(null, e);
            throw new CapiException("NoSuchProviderException",
                    1003);
        }
        try {
            java.io.StringWriter strWriter = new java.io.StringWriter();
            // The writer must be closed before the buffer is read, so that the whole PEM block is
            // flushed into the StringWriter.
            org.bouncycastle.openssl.PEMWriter pemWrt = new org.bouncycastle.openssl.PEMWriter(strWriter);
            pemWrt.writeObject(p10);
            pemWrt.close();
            temp = new String(strWriter.getBuffer());
            return temp;
        } catch (Exception e) {
            logger.debug(null, e);
            throw new CapiException("Exception saving PEM certificate Requet",
                    1003);
        }
    }
    
    public String certReq(String alias, org.bouncycastle.asn1.x500.X500Name subject) throws CapiException {
        
        // Arguments are evaluated from left to right, so getPublicKey runs first. With the dummy
        // helper it throws code 1004 before any private key handle is built.
        return certReq(subject,this.getPublicKey(alias),this.getPrivateKey(alias),"Sellatec");
    }
}

/*
 * Implements the TokenSpi contract for the cipher service without holding any state. With no
 * fields, calls need no particular order and any two instances behave the same. The String[]
 * initialisation and finalisation hooks succeed silently, while PIN, session, object, key and
 * certificate operations fail fast with an UnsupportedOperationException carrying the same
 * message. Request generation through generateCertificateRequest returns an empty byte array, so a
 * caller expecting encoded request bytes gets no data rather than an error.
 */
package it.sellatec.ellips.capi.cipherservice;

import zalmeno.enroll.bean.GeneralNames;
import zalmeno.enroll.constants.KeyAlgo;
import zalmeno.enroll.constants.KeyType;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ExtendedCredentials;
import it.sellatec.ellips.capi.core.RecoverySessionCredential;
import it.sellatec.ellips.capi.core.TokenParameters;
import it.sellatec.ellips.capi.core.TokenSpi;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Token over the cipher service. Only the lifecycle hooks, requiredExtendedAuth and
 * generateCertificateRequest return normally. Every other operation throws
 * UnsupportedOperationException, which is unchecked, so callers that catch only CapiException will
 * not catch it.
 */
public class CipherServiceToken extends TokenSpi {

    /**
     * The arguments are not stored, so this behaves exactly like an instance built with no
     * arguments.
     */
    public CipherServiceToken(String url, String userid, String password) {

    }

    /**
     * Does nothing, so the instance holds no connection, URL or credentials for later calls to
     * use.
     */
    public CipherServiceToken() {

    }

    /**
     * The String[] lifecycle hooks do nothing and never throw, so a caller can initialise and
     * finalise this token without error.
     */
    public void initializeLib(String[] args) throws CapiException {

    }

    /**
     * The tokenSoftSia flag is ignored, so this overload has the same effect as the one-argument
     * form.
     */
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {

    }

    /**
     * The class holds no fields, so there is nothing to set up here.
     */
    void init() {

    }

    /**
     * There is nothing to release, so calling this repeatedly, or before any initializeLib, has no
     * effect and never throws.
     */
    public void finalizeLib() {

    }

    /**
     * Library information is not reported; callers that log it during setup get the unchecked
     * exception rather than an empty array.
     */
    public String[] getLibInfo() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The library name is not available, so code that selects a token by name cannot read it from
     * this one.
     */
    public String getLibName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * This and isSessionOpen throw rather than return false, so a presence or session check cannot
     * be used to probe this token.
     */
    public boolean isTokenInserted() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The token cannot be identified by label, so callers that build aliases or log messages from
     * it must handle the exception.
     */
    public String getLabel() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * No serial number is reported, so code that keys a cache or a log entry on it fails here.
     */
    public String getSerialNumber() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Free space is not reported as zero; the call throws, so capacity checks before writing
     * cannot run.
     */
    public int getFreeSpace() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Neither PIN nor PUK is changed, and the old and new values are never compared or read.
     */
    public void changePIN(String oldPin, String newPin) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The RSA key length bounds are not reported, so validating a requested key size against them
     * cannot run against this token.
     */
    public int getMaxRSAKeyLength() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getMinRSAKeyLength() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Unblocking is not performed; the PUK is not checked and the new PIN is not stored.
     */
    public void unblockPIN(String PUK, String newPin) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getMaxPINLen() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getMinPINLen() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Both openSession overloads throw regardless of asSO, pin or slot, so no PIN is ever
     * verified.
     */
    public void openSession(boolean asSO, String pin) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void openSession(boolean asSO, String pin, int slot) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void openSessionAuthPath(boolean asSO) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Even a public session, which needs no PIN, cannot be opened, so every operation that needs a
     * session is out of reach.
     */
    public void openPublicSession() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Cleanup code that calls closeSession in a finally block must expect the unchecked exception
     * here.
     */
    public void closeSession() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isSessionOpen() throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Data objects can be neither read nor written; getData throws rather than returning null for
     * a missing alias.
     */
    public byte[] getData(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setData(String alias, byte[] data, int mode) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Certificates are not read; the exception comes before the alias is looked at, so an unknown
     * alias gives no distinct error.
     */
    public String getCert(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String installCertificate(Certificate cert) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * These capability queries throw rather than answer false or zero.
     */
    public boolean canImport() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean canExport(String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int canUnblock() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Neither key generation overload reads its arguments, so the algorithm, type, bit count and
     * mode are never validated.
     */
    public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void genKeyPair(String alias, KeyAlgo algo, int type, int bits, int mode) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Private keys can be neither imported nor exported; the key and alias are not read.
     */
    public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public PrivateKey expCred(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public PublicKey getPublicKey(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public PrivateKey getPrivateKey(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean ckapriv) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getKeyUsage(String alias, boolean testCert) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getKeyLength(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The digest is not read, so even a null digest leads to UnsupportedOperationException rather
     * than NullPointerException.
     */
    public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Decryption throws the same way, whatever the input bytes and mode.
     */
    public byte[] doDecrypt(byte[] digest, String alias, int mode) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Object enumeration throws rather than returning an empty array, so callers cannot treat this
     * token as empty.
     */
    public String[] listObjects(String expr, byte filter) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void deleteObject(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public byte getObjectType(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getObjectID(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getObjectSize(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws rather than answering false, so an existence check before creating or deleting an
     * object fails.
     */
    public boolean exist(String alias) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String generateID(String[] args) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Declared to throw Exception, but the only exception thrown is the unchecked one, raised
     * before the subject or keys are used.
     */
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey signingKey) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Every certReq overload throws; only generateCertificateRequest returns a value for a
     * request.
     */
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException{
        throw new UnsupportedOperationException("Not supported yet.");
    }




    public String certReq(String alias, X500Name subject) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Always returns a new zero-length array, never null, and the arguments are not read.
     */
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String CN, GeneralNames[] subjectAlternativeNames, String challengePasssword) throws CapiException {
        // A caller that parses or submits this result as a request receives zero bytes, so it must
        // check the length first.
        return new byte[0];
    }

    /**
     * Unlike the String[] overloads, this overload throws, so initialising through TokenParameters
     * fails.
     */
    public void initializeLib(TokenParameters param) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Always false, so extended authentication is never requested. openSessionWithExtendedAuth
     * still throws if it is called directly.
     */
    public boolean requiredExtendedAuth() {
        return false;
    }

    /**
     * The exception is raised before cred is read, so no RecoverySessionCredential is ever
     * produced by this token.
     */
    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSO, String pin, ExtendedCredentials cred) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The Provider is not used and no request is built, matching the String-provider overload.
     */
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider prov) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * No reset takes place; the puk is not read and no token content is erased.
     */
    public void resetToken(String puk) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

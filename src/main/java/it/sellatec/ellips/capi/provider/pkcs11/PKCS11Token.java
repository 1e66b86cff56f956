/*
 * Drives a native PKCS#11 library and one of its slots behind the TokenSpi operations.
 * initializeLib loads the library and records its version text, and getTokenSlot and
 * isTokenInserted bind the slot. Each openSession variant closes any previous session, opens a new
 * one and may log in; user and public sessions then rebuild the in-memory index through
 * loadObjects. The index has two maps: objectsID groups keys and certificates by hex CKA_ID, and
 * objects maps each visible label to its group. Key generation, import, certificate install, data
 * writes, rename and delete change the token first and then update the maps, and most alias
 * operations throw 10013 while objects is null. The flags bitmask from the third library argument
 * changes behaviour throughout, and PKCS#11 errors are logged and mapped to CapiException through
 * toCapiException.
 */
package it.sellatec.ellips.capi.provider.pkcs11;

import zalmeno.enroll.CSRUtils;
import zalmeno.enroll.bean.CertificateFields;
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
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.ellips.capi.util.ECUtils;
import it.sellatec.ellips.capi.util.KeyUtils;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Exception;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11MechanismInfo;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.PKCS11SlotInfo;
import it.sellatec.pkcs11.PKCS11TokenInfo;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.pkcs11.nat.NativePKCS11Session;
import it.sellatec.pkcs11.nat.NativePKCS11Slot;
import it.sellatec.vol.utils.Constants;
import it.ralvanex.ca.pkcs11.card.CNSStrategy;
import it.ralvanex.ca.pkcs11.card.Card;
import it.ralvanex.ca.pkcs11.card.CardFamily;
import it.ralvanex.ca.pkcs11.card.DSStrategy;
import it.ralvanex.ca.pkcs11.card.FSStrategy;
import it.ralvanex.ca.pkcs11.card.FSStrategyParameters;
import it.ralvanex.ca.pkcs11.card.athena.AthenaDsFsGenerator;
import it.ralvanex.ca.pkcs11.card.athena.AthenaFsStrategyParameters;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

public class PKCS11Token extends TokenSpi {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Set from a Card in initializeLib(TokenParameters) or through setCardFamily. While it is
     * null, generateCertificateRequest rejects the DS and CNS key types, resetToken throws 11002
     * and isOpenCns returns false.
     */
    private CardFamily cardFamily = null;

    /**
     * Read only in doSign's RSA error path. While it is null, a failed sign is rethrown at once
     * and neither retry is tried.
     */
    private DsPinCallBack dsPinCallBack = null;

    public PKCS11Token() {
        logger.debug("build new PKCS11Token");
    }

    /**
     * Answers from the label map that loadObjects built and that this class's own create, rename
     * and delete calls keep current. Objects added to the token in other ways show up only after a
     * user or public session is opened again.
     */
    public boolean exist(String alias) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        return this.objects.containsKey(alias);
    }

    /**
     * Stores library and slot as a side effect, as initializeLib does, but leaves flags alone. For
     * example {"lib.so", "2"} gives "lib.so(slot=2)", and a one-element array gives slot -1. A
     * non-numeric second element throws NumberFormatException.
     */
    public String generateID(String[] args) {
        this.library = args[0];
        this.slot = -1;
        if (args.length > 1 && args[1] != null) {
            this.slot = Integer.parseInt(args[1]);
        }
        return this.library + "(slot=" + this.slot + ")";
    }

    /**
     * tokenSoftSia is ignored, and the call goes straight to initializeLib(String[]) with the same
     * arguments.
     */
    @Deprecated
    public void initializeLib(String[] args, boolean tokenSoftSia) throws CapiException {
        logger.debug("[PKCS11TokenConstants.initializeLib] con parametro tokenSoftSia");
        this.initializeLib(args);
    }

    /**
     * Reads args by position: 0 is the library path, 1 the slot number (-1 when absent, meaning
     * the first slot with a token), 2 the flags bitmask, 3 a long value, and 5 a yes marker that
     * turns on the static ckaprivate. Any parse error gives 1002, and null args, an empty array or
     * a null first element give 1001. On success it loads the native library and fills libInfo.
     * Slot, flags and ckaprivate are reset before parsing, so values from an earlier call never
     * carry over.
     */
    public void initializeLib(String[] args) throws CapiException {
        initProviders(this);
        logger.debug("parsing pkcs11 args");
        if ((args != null) && (args.length >= 1) && (args[0] != null)) {
            this.library = args[0];
            this.slot = -1;
            this.flags = 0;
            long waitms_args = 0;
            // ckaprivate is static, so resetting it here changes what every instance writes into
            // later RSA public keys, not just this one.
            ckaprivate = false;
            try {
                if ((args.length > 1) && (args[1] != null)) {
                    this.slot = Integer.parseInt(args[1]);
                }
                if ((args.length > 2) && (args[2] != null)) {
                    this.flags = Integer.parseInt(args[2]);
                }
                if ((args.length > 3) && (args[3] != null)) {
                    waitms_args = Long.parseLong(args[3]);
                }
                // Only the first letter is tested after lower-casing, so "Y", "yes" and "y" enable
                // it, while "no", "" or a missing element leave it false.
                if ((args.length > 5) && (args[5] != null) && args[5].toLowerCase().startsWith("y")) {
                    ckaprivate = true;
                }
                logger.debug("using ckaprivate attribute set to " + ckaprivate);
            }
            catch (Exception e1) {
                logger.debug(e1.getMessage());
                throw new CapiException("Invalid parameters", 1002);
            }
            try {
                logger.debug("loading actalisjpkcs11 library, then loading p11library: " + args[0]);
                this.pkcs11 = NativePKCS11.getInstance(args[0], true);
                logger.debug("loaded  actalisjpkcs11 library");
                final PKCS11Info info = this.pkcs11.getInfo();
                logger.debug("library info:\n" + info);
                // Entry 0 holds the Cryptoki and bridge versions and entry 1 the library with its
                // slot and flags. Entries 2 to 4 hold the library description, version and
                // manufacturer. Entries 5 to 8 hold placeholder text, which getLibInfo replaces
                // with slot and token details when a token is present.
                this.libInfo = new String[9];
                this.libInfo[0] = "Cryptoki " + this.versionString(info.cryptokiVersion()) + " (java bridge v" + this.pkcs11.getBridgeVersion() + ")";
                this.libInfo[1] = this.library + " (slot=" + this.slot + " flags=" + this.flags + ")";
                this.libInfo[2] = info.libraryDescription();
                this.libInfo[3] = this.versionString(info.libraryVersion());
                this.libInfo[4] = info.manufacturerID();
                this.libInfo[5] = "N/A";
                this.libInfo[6] = "N/A";
                this.libInfo[7] = "N/A";
                this.libInfo[8] = "N/A";
                return;
            }
            catch (PKCS11Exception pkcs11_e) {
                logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
                throw pkcs11_e.toCapiException();
            }
            catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Cannot link Library", 11000);
            }
            catch (UnsatisfiedLinkError e) {
                logger.debug(e.getMessage());
                throw new CapiException("Cannot link Library", 11000);
            }
            catch (Error e) {
                logger.debug(e.getMessage());
                throw new CapiException("Cannot link Library", 11000);
            }
        }
        // Reached only when the first check fails, because every path inside that block either
        // returns or throws.
        throw new CapiException("Null parameters", 1001);
    }

    /**
     * Turns a Card into the string form: the selected library's driver path, and the slot's native
     * ID as a decimal string. For the family name tested below, a third element "4" becomes the
     * flags, and bit 0x4 makes genKeyPair and impCred create sensitive private keys. Any other
     * TokenParameters type gives UnsupportedOperationException. cardFamily is stored before
     * loading, so it stays set even if the library fails to load.
     */
    public void initializeLib(TokenParameters param) throws CapiException {
        if (!(param instanceof Card)) {
            throw new UnsupportedOperationException("Not supported TokenParameters.");
        }
        final Card card = (Card) param;
        this.cardFamily = card.getCardFamily();
        final List<String> args = new LinkedList<String>();
        args.add(this.cardFamily.getSelected_lib().getDrive());
        args.add(String.format("%d", ((NativePKCS11Slot) card.getSlot()).getNativeID()));
        if (this.cardFamily.getName().equalsIgnoreCase("GEMALTO")) {
            args.add("4");
        }
        this.initializeLib(args.toArray(new String[0]));
    }

    public void setCardFamily(CardFamily cardFamily) {
        this.cardFamily = cardFamily;
    }

    /**
     * Tears down in a fixed order: logout, close the session, unload the native library, then
     * clear the library, slot, session and info fields so that a later initializeLib starts fresh.
     * Each step's failure is only logged, so teardown always reaches the end. With no session, the
     * first two steps hit a NullPointerException that the catch absorbs.
     */
    public void finalizeLib() {
        try {
            this.session.logout();
            this.loggedAsUser = false;
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
        }
        try {
            this.session.close();
        }
        catch (Exception e) {
            logger.info(e.getMessage());
        }
        try {
            logger.debug("unloadLibrary ?");
            ((NativePKCS11) this.pkcs11).unloadLibrary();
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
        }
        catch (Error e) {
            logger.debug(e.getMessage());
        }
        this.pkcs11 = null;
        this.session = null;
        this.tokenslot = null;
        this.tokenslotinfo = null;
        this.library = null;
        this.slot = -1;
        this.flags = 0;
        this.libInfo = null;
        removeProvider("Sellatec");
        logger.debug("closed Sellatec security provider");
    }

    /**
     * With no token present, returns the stored array exactly as initializeLib built it, which is
     * null before initialization. With a token, it builds a fresh nine-entry copy: entries 0 to 4
     * copied, 5 and 6 from slot info, 7 and 8 from token info. Any failure, including the 10014
     * and 11004 that isTokenInserted rethrows, falls back to the stored array.
     */
    public String[] getLibInfo() {
        try {
            if (!isTokenInserted()) {
                return this.libInfo;
            } else {
                final String[] libInfo2 = new String[9];
                for (int i = 0; i < 5; i++) {
                    libInfo2[i] = this.libInfo[i];
                }
                // Under 0x80 it reuses the slot info that isTokenInserted just refreshed and the
                // token info from the time-limited cache, instead of asking the slot twice more.
                if ((this.flags & 0x80) != 0) {
                    libInfo2[5] = this.tokenslotinfo.description();
                    libInfo2[6] = this.tokenslotinfo.manufacturer();
                    final PKCS11TokenInfo tinfo = this.getTokenInfo();
                    logger.debug("get info from token");
                    libInfo2[7] = tinfo.model();
                    libInfo2[8] = tinfo.manufacturer();
                } else {
                    logger.debug("getting info ... ");
                    final PKCS11SlotInfo sinfo = this.tokenslot.getInfo();
                    logger.debug("get info from tokenslot.");
                    libInfo2[5] = sinfo.description();
                    libInfo2[6] = sinfo.manufacturer();
                    final PKCS11TokenInfo tinfo2 = this.tokenslot.getTokenInfo();
                    logger.debug("get info from token.");
                    libInfo2[7] = tinfo2.model();
                    libInfo2[8] = tinfo2.manufacturer();
                }
                return libInfo2;
            }
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            return this.libInfo;
        }
    }

    /**
     * Works in two stages. If a slot is already bound, one slot-info query decides: a present
     * token returns true at once, while absence or an error falls through. Then getTokenSlot binds
     * the slot again from the library. Codes 10014 and 11004 are rethrown, and every other
     * failure, including 10011 when no slot is found, results in false.
     */
    public boolean isTokenInserted() throws CapiException {
        logger.debug("isTokenInserted?");
        if (this.tokenslot != null) {
            try {
                if ((this.flags & 0x80) != 0) {
                    // Under 0x80 the fresh slot info is kept in tokenslotinfo, which getLibInfo
                    // then reads without another query.
                    this.tokenslotinfo = this.tokenslot.getInfo();
                    logger.debug("get info from tokenslot");
                    if (this.tokenslotinfo.tokenPresent()) {
                        return true;
                    }
                } else if (this.tokenslot.getInfo().tokenPresent()) {
                    logger.debug("tokenPresent into tokenslot");
                    return true;
                }
            }
            catch (Exception e) {
                logger.debug(e.getMessage());
                logger.debug("...but the exception is ignored");
            }
        }
        try {
            this.getTokenSlot();
            // Under 0x80 getTokenSlot skips its own info reads, so presence has to be checked here
            // on fresh slot info.
            if ((this.flags & 0x80) != 0) {
                this.tokenslotinfo = this.tokenslot.getInfo();
                logger.debug("get info after gettokenslot");
                if (this.tokenslotinfo.tokenPresent()) {
                    logger.debug("token present");
                    return true;
                }
                return false;
            }
            // Without 0x80, getTokenSlot has already read slot and token info without an error,
            // and that is taken as proof that a token is present.
            return true;
        }
        catch (CapiException ce) {

            if (ce.getErrorCode() == 10014) {
                throw ce;
            } else if (ce.getErrorCode() == 11004) {
                throw ce;
            }
            logger.debug(ce.getMessage());
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            logger.debug("exception is ignored");
        }
        return false;
    }

    public String getLibName() {
        return this.library;
    }

    /**
     * Needs a token, else 10011. Under 0x80 the label comes from the token info that getTokenInfo
     * caches for up to 4500 ms; otherwise the slot is asked each time.
     */
    public String getLabel() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            if ((this.flags & 0x80) != 0) {
                final PKCS11TokenInfo tinfo = this.getTokenInfo();
                logger.debug("get info from token");
                return tinfo.label();
            } else {
                return this.tokenslot.getTokenInfo().label();
            }
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
    }

    /**
     * Under flag 0x40 the token label is returned instead of the serial number, taken from the
     * cache when 0x80 is also set. Without 0x40 the serial number is always read fresh, whatever
     * 0x80 says.
     */
    public String getSerialNumber() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            if ((this.flags & 0x40) != 0) {
                //ELLIPS MODE
                if ((this.flags & 0x80) != 0) {
                    final PKCS11TokenInfo tinfo = this.getTokenInfo();
                    logger.debug("get info from token");
                    return tinfo.label();
                }
                return this.tokenslot.getTokenInfo().label();
            } else {
                return this.tokenslot.getTokenInfo().serialNumber();
            }
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
    }

    /**
     * Returns freePrivateMemory from the token info, cached under 0x80. The 10011 thrown inside
     * the try is a CapiException, not a PKCS11Exception, so it passes the catch unchanged.
     */
    public int getFreeSpace() throws CapiException {
        try {
            if (!isTokenInserted()) {
                throw new CapiException("Token not inserted", 10011);
            } else {
                if ((this.flags & 0x80) != 0) {
                    final PKCS11TokenInfo tinfo = this.getTokenInfo();
                    logger.debug("get info from token");
                    return tinfo.freePrivateMemory();
                }
                return this.tokenslot.getTokenInfo().freePrivateMemory();
            }
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
    }

    /**
     * Reuses the current session only when it is open and logged in as user. Otherwise it closes
     * any session and opens a user session with oldPin, so a wrong old PIN already fails at login
     * with the user-login error mapping. Only a session opened here is closed in finally, which
     * leaves a caller's logged-in session and its object index in place.
     */
    public void changePIN(String oldPin, String newPin) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        // This comes down to: no session, or a session not logged in as user. For example, an open
        // security-officer session gives true and is replaced by a user session for the change.
        final boolean toBeClosed = !isSessionOpen() || (isSessionOpen() && !this.loggedAsUser);
        if (toBeClosed) {
            if (this.isSessionOpen()) {
                this.closeSession();
            }
            this.openSession(false, oldPin);
        }
        try {
            this.session.setPIN(oldPin, newPin);
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 10040);
        }
        finally {
            if (toBeClosed) {
                this.closeSession();
            }
        }
    }

    /**
     * The security-officer counterpart of changePIN. An existing session is reused only when it is
     * open and loggedAsUser is false; otherwise an SO session is opened with oldPuk and closed
     * again in finally.
     */
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        final boolean toBeClosed = !isSessionOpen() || (isSessionOpen() && this.loggedAsUser);
        if (toBeClosed) {
            if (this.isSessionOpen()) {
                this.closeSession();
            }
            this.openSession(true, oldPuk);
        }
        try {
            this.session.setPIN(oldPuk, newPuk);
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 10040);
        }
        finally {
            if (toBeClosed) {
                this.closeSession();
            }
        }
    }

    /**
     * Always closes any open session first, so the caller loses its login and object index. Under
     * 0x40 it logs in through openSessionEllips with the hex-encoded PUK and resets the PIN with
     * setPINellips. changePIN then moves from the fixed default to newPin. Otherwise an SO session
     * opened with the PUK calls initPIN(newPin), and error 160 from that call is reported as 2011.
     */
    public void unblockPIN(String PUK, String newPin) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        if (this.isSessionOpen()) {
            this.closeSession();
        }
        if ((this.flags & 0x40) != 0) {
            //ELLIPS MODE
            final byte[] pukb = Hex.encode(PUK.getBytes());
            //with puk it is impossible to unblock - so we unblock to default ellips PIN 12345
            this.openSessionEllips(pukb);
            try {
                logger.debug("setPIN ... ");
                this.session.setPINellips(pukb, pukb);
                // A logout failure is ignored. changePIN below then finds loggedAsUser false and
                // closes this session before it opens its own user session.
                try {
                    this.session.logout();
                    this.loggedAsUser = false;
                }
                catch (Exception e3) {
                }
            }
            catch (PKCS11Exception pkcs11_e) {
                logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
                throw pkcs11_e.toCapiException();
            }
            catch (Exception e4) {
                logger.debug(e4.getMessage());
                throw new CapiException("Internal error", 10040);
            }
            logger.debug("unblocking to default Ellips PIN done");
            this.changePIN("12345", newPin);
            logger.debug("unblocking PIN done");
            // changePIN has already closed the session it opened, so this call meets a null
            // session, and closeSession absorbs the resulting errors.
            this.closeSession();
            return;
        }
        this.openSession(true, PUK);
        logger.debug("unblocking PIN ... ");
        try {
            this.session.initPIN(newPin);
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            if (pkcs11_e.getCode() == 160) {
                throw new CapiException("PIN not blocked or operation invalid", 2011);
            }
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e2) {
            logger.debug(e2.getMessage());
            throw new CapiException("Internal error", 10040);
        }
        finally {
            // Runs on success and on every failure, so the SO session never outlives this call.
            this.closeSession();
        }
        logger.debug("unblocking PIN done");
    }

    /**
     * Variant that can switch slots. When slotz differs, it is stored first and getTokenSlot binds
     * that slot, throwing 10014 if the library has no slot with that native ID; the stored slot
     * stays changed even then. Unlike the two-argument form, it does not check token presence and
     * does not update loggedAsUser. A PKCS#11 failure closes the session before mapping the error.
     */
    public void openSession(boolean asSecurityOfficier, String pin, int slotz) throws CapiException {
        try {
            if (this.slot != slotz) {
                this.slot = slotz;
                this.getTokenSlot();
            }
            if (this.session != null) {
                this.session.close();
            }
            logger.debug("before openSession");
            // Every session in this class is opened with the same flag value 6 and no notification
            // callback.
            this.session = this.tokenslot.openSession(6, null, null);
            // Applied to each new session right after it opens and before login, so every session
            // carries the GUI and PIN-sharing settings chosen for this instance.
            applySessionConfig((NativePKCS11Session) this.session);
            logger.debug(this.session.getInfo().toString());
            logger.debug("before login");
            // With flag 0x20 set, login is skipped and the session keeps whatever rights it has
            // without login.
            if ((this.flags & 0x20) == 0) {
                this.session.login(asSecurityOfficier, pin);
            }
            logger.debug(this.session.getInfo().toString());
            logger.debug("after openSession loading objects");
            // Only user sessions rebuild the index. After an SO login, objects keeps its previous
            // value, or null if closeSession ran before.
            if (!asSecurityOfficier) {
                this.loadObjects();
            }
            logger.debug("after openSession loaded objects");
        }
        catch (PKCS11Exception pkcs11_e) {
            this.closeSession();
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException(asSecurityOfficier);
        }
    }

    @Override
    public void openSession(boolean asSecurityOfficier, String pin) throws CapiException {
        if (!this.isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            logger.debug("before closeAllSessions");
            if (this.session != null) {
                this.session.close();
            }
            logger.debug("before openSession");
            this.session = this.tokenslot.openSession(6, null, null);
            applySessionConfig((NativePKCS11Session) this.session);
            logger.debug(this.session.getInfo().toString());
            logger.debug("before login");
            if ((this.flags & 0x20) == 0) {
                this.session.login(asSecurityOfficier, pin);
                if (asSecurityOfficier) {
                    this.loggedAsUser = false;
                } else {
                    this.loggedAsUser = true;
                }
            }
            logger.debug(this.session.getInfo().toString());
            logger.debug("after openSession loading objects");
            if (!asSecurityOfficier) {
                this.loadObjects();
            }
            logger.debug("after openSession loaded objects");
        }
        catch (PKCS11Exception pkcs11_e) {
            // the session a refused login opened is closed too, else it keeps the next login's
            // state on the token after that login's own session closes
            closeSession();
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException(asSecurityOfficier);
        }
    }

    /**
     * Opens a session with no login at all and indexes only the objects the token lists without
     * login, so private objects are absent from the maps. loggedAsUser is not changed here. On
     * failure the session field becomes null and the error is mapped as a non-SO error.
     */
    public void openPublicSession() throws CapiException {
        if (!this.isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        logger.debug("openPublicSession loading public objects");
        try {
            logger.debug("before closeAllSessions");
            if (this.session != null) {
                this.session.close();
            }
            logger.debug("before openSession");
            this.session = this.tokenslot.openSession(6, null, null);
            applySessionConfig((NativePKCS11Session) this.session);
            logger.debug(this.session.getInfo().toString());
            this.loadObjects();
        }
        catch (PKCS11Exception pkcs11_e) {
            this.session = null;
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException(false);
        }
    }

    /**
     * Logs in through the reader's protected authentication path rather than with a PIN argument.
     * It first reads the token flags, cached under 0x80, and requires bit 0x100. A failed login
     * closes the new session before the error is mapped, and loggedAsUser is not updated on this
     * path. User logins then rebuild the index.
     */
    public void openSessionAuthPath(boolean asSecurityOfficier) throws CapiException {
        if (!this.isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            int p11flags = 0;
            if ((this.flags & 0x80) != 0) {
                final PKCS11TokenInfo tinfo = this.getTokenInfo();
                logger.debug("get info from token");
                p11flags = tinfo.flags();
                logger.debug("Flags: " + tinfo.flagsToString(" | "));
            } else {
                p11flags = this.tokenslot.getTokenInfo().flags();
                logger.debug("Flags: " + this.tokenslot.getTokenInfo().flagsToString(" | "));
            }
            //check if present: CKF_PROTECTED_AUTHENTICATION_PATH
            if ((p11flags & 0x100) == 0) {
                // Raised inside the try so that a token without that flag goes through the same
                // mapping to CapiException as a library error.
                throw new PKCS11Exception(84);
            }
            logger.debug("before closeAllSessions");
            if (this.session != null) {
                this.session.close();
            }
            this.session = this.tokenslot.openSession(6, null, null);
            applySessionConfig((NativePKCS11Session) this.session);
            logger.debug("before login");
            try {
                this.session.loginAuthPath(asSecurityOfficier);
            }
            catch (PKCS11Exception login_e) {
                this.closeSession();
                throw login_e;
            }
            if (!asSecurityOfficier) {
                logger.debug(this.session.getInfo().toString());
                logger.debug("after openSession loading objects");
                this.loadObjects();
                logger.debug("after openSession loaded objects");
            }
        }
        catch (PKCS11Exception pkcs11_e) {
            this.session = null;
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException(asSecurityOfficier);
        }
    }

    /**
     * Best effort: logout and close errors are absorbed, including the NullPointerException when
     * no session exists, so callers use it freely in finally blocks. Afterwards session and
     * objects are null, so object calls throw 10013 until a user or public session reloads
     * objects. objectsID keeps its entries until the next loadObjects.
     */
    @Override
    public void closeSession() throws CapiException {
        try {
            this.session.logout();
            this.loggedAsUser = false;
        }
        catch (Exception e) {
        }
        try {
            this.session.close();
        }
        catch (Exception e2) {
        }
        this.session = null;
        this.objects = null;
    }

    /**
     * Asks the token for the session state each time; any failure, such as a handle the library no
     * longer knows, gives false. Only states 2 and 3 count as open: state 3 gives true, and state
     * 1 gives false even though a session object exists.
     */
    public boolean isSessionOpen() throws CapiException {
        logger.debug("isSessionOpen ?");
        if (this.session == null) {
            return false;
        }
        try {
            logger.debug("isSessionOpen: session.getInfo().state() ? ");
            final int state = this.session.getInfo().state();
            logger.debug("isSessionOpen: session.getInfo().state() = " + state);

            if ((this.flags & 0x20) != 0 && state == 2) {
                return true;
            }

            if (state == 3) {
                return true;
            }
            return state == 2;
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            return false;
        }
    }

    /**
     * filter is a bitmask ANDed with each entry's type byte, and labelFilter, when not null, must
     * appear somewhere in the label. Matches are collected into an array sized for every entry,
     * then copied into one of exact length, in HashMap iteration order. For example, five entries
     * of which two match give a two-element array. Any error becomes 10040 carrying the cause's
     * message.
     */
    public String[] listObjects(String labelFilter, byte filter) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            final String[] labels = new String[this.objects.size()];
            if (this.objects.isEmpty()) {
                return labels;
            }
            int objMatchCount = 0;
            for (final String label : this.objects.keySet()) {
                if ((this.getObjectType(label) & filter) != 0 && (labelFilter == null || label.contains(labelFilter))) {
                    labels[objMatchCount] = label;
                    ++objMatchCount;
                }
            }
            if (objMatchCount == 0) {
                return new String[0];
            }
            final String[] aliases = new String[objMatchCount];
            for (int j = 0; j < objMatchCount; ++j) {
                aliases[j] = labels[j];
            }
            return aliases;
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error: " + e.getMessage(), 10040);
        }
    }

    /**
     * 10013 without a session, 10023 for an unknown alias. The CapiException is caught and
     * rethrown unchanged, so only unexpected errors are turned into 10023.
     */
    public byte getObjectType(String alias) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            final Sellatec_Object temp = this.objects.get(alias);
            if (temp == null) {
                throw new CapiException("Object not found", 10023);
            }
            return temp.getType();
        }
        catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        }
        catch (Exception e2) {
            logger.debug(e2.getMessage());
            throw new CapiException("Object not found", 10023);
        }
    }

    /**
     * Returns the hex ID string the entry was built with; data and secret-key entries made by
     * loadObjects or addObject were given a null ID.
     */
    public String getObjectID(String alias) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            final Sellatec_Object temp = this.objects.get(alias);
            if (temp == null) {
                throw new CapiException("Object not found", 10023);
            }
            return temp.getID();
        }
        catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        }
        catch (Exception e2) {
            logger.debug(e2.getMessage());
            throw new CapiException("Object not found", 10023);
        }
    }

    /**
     * Mode 1 makes removeObjects destroy every token object of the entry and drop its label and ID
     * group. An alias that is not indexed is silently ignored.
     */
    public void deleteObject(String alias) throws CapiException {
        removeObjects(alias, 1);
    }

    /**
     * The order matters. First the target label is cleared according to mode: 0 fails with 10024
     * if it is taken, 2 keeps the existing entry, and other modes delete it. Then every token
     * object of the entry gets the new CKA_LABEL, and only after that are the maps changed.
     * insertObject may store the entry under a suffixed label such as "new___1" when mode 2 left
     * "new" in place.
     */
    public void renameObject(String oldAlias, String newAlias, int mode) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            //get old object
            final Sellatec_Object temp = this.objects.get(oldAlias);
            if (temp == null) {
                throw new CapiException("Object not found", 10023);
            }
            //delete new
            this.removeObjects(newAlias, mode);
            //rename in token
            final Object[] objs = temp.getAllObjects();
            for (int i = 0; i < objs.length; ++i) {
                this.renameObject((PKCS11Object) objs[i], newAlias);
            }
            temp.rename(newAlias);
            this.objects.remove(oldAlias);
            this.insertObject(newAlias, temp);
        }
        catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        }
        catch (Exception e2) {
            logger.debug(e2.getMessage());
            throw new CapiException("Internal error", 10040);
        }
    }

    /**
     * Adds up each token object's reported size, for example 300 and 400 bytes for a key pair give
     * 700. A negative total becomes -1, which is also returned for the library codes handled
     * below, so callers must treat -1 as unknown size. 10023 for an unknown alias.
     */
    public int getObjectSize(String alias) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (this.objects.containsKey(alias)) {
            try {
                final Sellatec_Object temp = this.objects.get(alias);
                final Object[] objs = temp.getAllObjects();
                int res = 0;
                for (int i = 0; i < objs.length; ++i) {
                    res += ((PKCS11Object) objs[i]).size();
                }
                if (res < 0) {
                    res = -1;
                }
                return res;
            }
            catch (PKCS11Exception pkcs11_e) {
                logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
                // Codes 84 and 368 give -1 instead of an error; code 130 does so only for
                // libraries whose name starts with the prefix tested below.
                if (pkcs11_e.getCode() == 84) {
                    return -1;
                }
                if (pkcs11_e.getCode() == 368) {
                    return -1;
                }
                //etoken bug
                if (pkcs11_e.getCode() == 130 && this.library.startsWith("etpk")) {
                    logger.debug("object handle invalid for etoken");
                    return -1;
                }
                throw pkcs11_e.toCapiException();
            }
            catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
        }
        throw new CapiException("Object not found", 10023);
    }

    /**
     * Returns 1 for sign-only, 2 for decrypt-only and 3 for both or undetermined. The private
     * key's SIGN and DECRYPT attributes decide first. Only when both or neither are set and
     * testCert is true is the certificate under the same alias consulted. 10021 when the alias has
     * no private key.
     */
    public int getKeyUsage(String alias, boolean testCert) throws CapiException {
        logger.debug("getting key usage alias=" + alias);
        final PKCS11Object obj = this.findObject(alias, PKCS11_PRIVK);
        if (obj == null) {
            throw new CapiException("Object not found", 10021);
        }
        try {
            logger.debug("getting BOOL attribute SIGN ");
            final boolean sign = obj.getBoolAttributeValue(PKCS11Object.SIGN);
            logger.debug("get BOOL attribute SIGN ");
            final boolean ciph = obj.getBoolAttributeValue(PKCS11Object.DECRYPT);
            logger.debug("get BOOL attribute DECRYPT ");
            if (sign && !ciph) {
                return 1;
            }
            if (!sign && ciph) {
                return 2;
            }
            if (!testCert) {
                return 3;
            }
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        try {
            final String c = this.getCert(alias);
            final Certificate cc = new Certificate(Util.getBytes(c));
            // Only the low byte of the certificate's key usage bits is tested. For example 0x03
            // gives sign true and ciph false, so 1; 0x0C gives 2; 0 gives 3. A missing certificate
            // or a parse failure also ends in 3.
            final byte usage = (byte) (cc.getKeyUsageBits() % 256);
            final boolean sign = (usage & 0x63) > 0;
            final boolean ciph = (usage & 0xC) > 0;
            if (sign && !ciph) {
                return 1;
            }
            // Reached with both flags true or both false, and both cases return 3; only ciph alone
            // gets as far as 2.
            if (sign || !ciph) {
                return 3;
            }
            return 2;
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            logger.debug("exception ignored");
            return 3;
        }
    }

    /**
     * Returns CKA_VALUE of the entry's data object as stored on the token; 10020 when the alias
     * has no data object.
     */
    public byte[] getData(String alias) throws CapiException {
        final PKCS11Object obj = this.findObject(alias, PKCS11_DATA);
        if (obj == null) {
            throw new CapiException("Object not found", 10020);
        }
        try {
            logger.debug("getting DATA attribute value");
            final byte[] pdata = obj.getByteArrayAttributeValue(PKCS11Object.VALUE);
            logger.debug("get DATA attribute value");
            return pdata;
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
    }

    /**
     * Clears the alias according to mode, then creates a private token data object with the fixed
     * application string and indexes it. Without loaded objects, removeObjects throws 10013 before
     * anything is written. Mode 0 on an existing alias gives 10024. Mode 2 keeps the old entry, so
     * the new object is stored under a suffixed label.
     */
    public void setData(String alias, byte[] data, int mode) throws CapiException {
        try {
            this.removeObjects(alias, mode);
            final int[] attrtypes = {PKCS11Object.CLASS, PKCS11Object.TOKEN, PKCS11Object.PRIVATE, PKCS11Object.APPLICATION, PKCS11Object.LABEL, PKCS11Object.VALUE};
            final Object[] attrvalues = {PKCS11Object.DATA, Boolean.TRUE, Boolean.TRUE, "Ellips", alias, data};
            logger.debug("creating DATA object");
            final PKCS11Object obj = this.session.createObject(attrtypes, attrvalues);
            logger.debug("created  DATA object");
            this.addObject(obj, alias, PKCS11_DATA);
        }
        catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
    }

    /**
     * Returns the certificate's DER value as base64, or null when the object has no value; 10022
     * when the alias has no certificate. Under flag 0x80, the first read caches the base64 on the
     * entry. Later calls return the cached text after checking that the token object's label still
     * equals the alias, else 10023. Without 0x80 the token is read on every call.
     */
    public String getCert(String alias) throws CapiException {
        final PKCS11Object obj = this.findObject(alias, PKCS11_CERT);
        if (obj == null) {
            throw new CapiException("Object not found", 10022);
        }
        try {
            logger.debug("getting Cert alias=" + alias);
            if ((this.flags & 0x80) != 0) {
                //read cached b64cert
                String b64cert = this.getObjectCert(alias);
                if (b64cert == null) {
                    //null on first call
                    final byte[] cert = obj.getByteArrayAttributeValue(PKCS11Object.VALUE);
                    logger.debug("getCert Attribute alias=" + alias);
                    if (cert != null) {
                        b64cert = Util.base64EncodeStr(cert);
                        this.setObjectCert(alias, b64cert);
                        logger.debug("getCert alias=" + alias);
                        return b64cert;
                    }
                    logger.debug("getCert null alias=" + alias);
                    return null;
                }
                //cached cert, return same
                final String label = obj.getStringAttributeValue(PKCS11Object.LABEL);
                if (!alias.equals(label)) {
                    throw new CapiException("alias not found", 10023);
                }
                logger.debug("getCert b64 alias=" + alias);
                return b64cert;
            } else {
                final byte[] certificate = obj.getByteArrayAttributeValue(PKCS11Object.VALUE);
                logger.debug("getCert alias=" + alias);
                if (certificate == null) {
                    return null;
                }
                return Util.base64EncodeStr(certificate);
            }
        }
        catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e2) {
            logger.debug(e2.getMessage());
            throw new CapiException("Internal error", 1003);
        }
    }

    /**
     * Finds the key entry whose public key equals the certificate's and whose key usage suits the
     * certificate bits, stopping at the first match in map iteration order. The private key's
     * CKA_ID is reused so that the certificate joins that entry's ID group. Mode 9 makes setCert
     * replace only an earlier certificate of that key, and the certificate is written with
     * CKA_PRIVATE false. Returns the matched alias; 10033 when nothing matches.
     */
    public String installCertificate(Certificate cert) throws CapiException {
        logger.debug("installCertificate find alias ...");
        PublicKey pubKey = null;
        String pubKeyAlias = null;
        for (final String alias : this.objects.keySet()) {
            // The 0xC mask selects key entries, following the convention removeObjects and
            // instCert also use.
            if ((this.getObjectType(alias) & 0xC) <= 0) {
                //NOT A KEY
                continue;
            }
            final PublicKey pk = this.getPublicKey(alias);
            if (cert.getPublicKey().equals(pk)) {
                if (checkKeyUsage(this.getKeyUsage(alias, true), cert.getKeyUsageBits())) {
                    pubKey = pk;
                    pubKeyAlias = alias;
                    break;
                }
            }
        }
        if (pubKey == null) {
            throw new CapiException("Public key not corresponding", 10033);
        }
        logger.debug("Public key Found {}", pubKeyAlias);
        //  getting ID
        byte[] id = null;
        try {
            final PKCS11Object obj = this.findObject(pubKeyAlias, PKCS11_PRIVK);
            logger.debug("instCert getting prvkey ID");
            // The ID is read back from the private key rather than computed, so the certificate
            // matches whatever ID generation or import gave the key, including a random one from
            // getUniqueID.
            id = obj.getByteArrayAttributeValue(PKCS11Object.ID);
            logger.debug("instCert get prvkey ID");
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        this.setCert(pubKeyAlias, cert, 9, id, false);
        return pubKeyAlias;
    }

    /**
     * Derives CKA_ID from a hash of the certificate's RSA modulus bytes. In compatibility mode the
     * ID is the first 8 base64 characters of that hash, as bytes; otherwise it is the raw hash.
     * getUniqueID derives IDs for generated and imported RSA keys the same way, so the certificate
     * joins the key's group unless the key got a random ID after a clash. Certificates with
     * non-RSA keys fail the RSAKey cast.
     */
    public void setCert(String alias, byte[] cert, int mode, boolean ckapriv) throws CapiException {
        final Certificate c = new Certificate(cert);
        final byte[] modHash = hash(((RSAKey) c.getPublicKey()).getModulus().toByteArray());
        final byte[] id = mcccompatibilitymode ? Util.base64EncodeStr(modHash).substring(0, 8).getBytes() : modHash;
        this.setCert(alias, c, mode, id, ckapriv);
    }

    /**
     * Mode handling is done by removeObjects: 9 destroys only the previous certificate of a key
     * entry, 0 refuses an existing alias, and 2 keeps it. The X.509 object gets subject, issuer
     * and serial from the certificate, and CKA_PRIVATE follows ckapriv. Types and values are
     * paired by position, so each added type must be matched by a value added in the same order.
     */
    public void setCert(String alias, Certificate cert, int mode, byte[] id, boolean ckapriv) throws CapiException {
        logger.debug("setCert alias=" + alias);
        logger.debug("setCert ckapriv=" + ckapriv);
        try {
            this.removeObjects(alias, mode);
            final ArrayList<Integer> lstPubAttributeType = new ArrayList<Integer>();
            lstPubAttributeType.add(PKCS11Object.CLASS);
            lstPubAttributeType.add(PKCS11Object.TOKEN);
            lstPubAttributeType.add(PKCS11Object.CERTIFICATE_TYPE);
            lstPubAttributeType.add(PKCS11Object.PRIVATE);
            lstPubAttributeType.add(PKCS11Object.ID);
            lstPubAttributeType.add(PKCS11Object.LABEL);
            lstPubAttributeType.add(PKCS11Object.SUBJECT);
            lstPubAttributeType.add(PKCS11Object.ISSUER);
            lstPubAttributeType.add(PKCS11Object.SERIAL_NUMBER);
            lstPubAttributeType.add(PKCS11Object.VALUE);
            // With lockGeneratedTokenObject, CKA_DESTROYABLE is set false, so the token refuses
            // later destroy calls on the object.
            if (this.lockGeneratedTokenObject) {
                lstPubAttributeType.add(PKCS11Object.DESTROYABLE);
            }
            final int[] attrtypes = Util.intArrayFromList(lstPubAttributeType);
            final ArrayList<Object> lstPubAttributeValue = new ArrayList<Object>();
            lstPubAttributeValue.add(PKCS11Object.CERTIFICATE);
            lstPubAttributeValue.add(Boolean.TRUE);
            lstPubAttributeValue.add(PKCS11Object.X_509);
            lstPubAttributeValue.add(ckapriv ? Boolean.TRUE : Boolean.FALSE);
            lstPubAttributeValue.add(id);
            lstPubAttributeValue.add(alias);
            lstPubAttributeValue.add(cert.getSubjectName().getEncoded());
            lstPubAttributeValue.add(cert.getIssuerName().getEncoded());
            lstPubAttributeValue.add(cert.getInternalCert().getSerialNumber());
            // getEncoded returns base64 text in this API, so it is decoded back to DER for
            // CKA_VALUE; the same base64 text is what gets cached below.
            lstPubAttributeValue.add(Util.base64DecodeStr(cert.getEncoded()));
            if (this.lockGeneratedTokenObject) {
                lstPubAttributeValue.add(Boolean.valueOf(false));
            }
            final Object[] attrvalues = lstPubAttributeValue.toArray(new Object[lstPubAttributeValue.size()]);
            logger.debug("creating cert object");
            final PKCS11Object obj = this.session.createObject(attrtypes, attrvalues);
            logger.debug("set cert object");
            // When the ID already has a group, addObject joins that group and returns the label it
            // is stored under, so the cache below lands on the key's entry.
            final String aliasNew = this.addObject(obj, alias, PKCS11_CERT, id);
            logger.debug("setCert addobj done");
            // cache the encoded certificate
            if ((this.flags & 0x80) != 0) {
                this.setObjectCert(aliasNew, cert.getEncoded());
            }
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode(), pkcs11_e);
            throw pkcs11_e.toCapiException();
        }
    }

    /**
     * Scans every object the session lists, not the index, and changes CKA_ID and CKA_LABEL only
     * on the last certificate whose label equals label. The maps are not touched, so the change
     * shows only after the next loadObjects. All errors, including no matching certificate, are
     * logged and absorbed, so the method returns normally whether or not anything changed.
     */
    public void setCkaId(String label, String newLabel, byte[] newId) throws CapiException {
        PKCS11Object obj;
        PKCS11Object objPrivKey = null;
        PKCS11Object objPubKey = null;
        PKCS11Object objCert = null;
        byte[] objPrivKeyId = null;
        byte[] objCertId = null;
        boolean privKeyFound = false;
        boolean pubKeyFound = false;
        boolean certFound = false;

        try {
            this.session.findObjectsInit(null, null);
            while ((obj = this.session.findObject()) != null) {
                final int objClass = obj.getIntAttributeValue(PKCS11Object.CLASS);
                final String objLabel = obj.getStringAttributeValue(PKCS11Object.LABEL);
                if (objClass == PKCS11Object.PRIVATE_KEY.intValue() && objLabel.equals(label)) {
                    objPrivKey = obj;
                    privKeyFound = true;
                }
                if (objClass == PKCS11Object.PUBLIC_KEY.intValue() && objLabel.equals(label)) {
                    objPubKey = obj;
                    pubKeyFound = true;
                }
                if (objClass == PKCS11Object.CERTIFICATE.intValue() && objLabel.equals(label)) {
                    objCert = obj;
                    certFound = true;
                    logger.debug("trovato certificato " + label);
                }
            }
            this.session.findObjectsFinal();
            logger.debug("OBJECT LIST END\n");
            if (!certFound || objCert == null) {
                logger.debug("Non trovato certificato " + label);
                return;
            }
            objCert.setAttributeValue(PKCS11Object.ID, newId);
            objCert.setAttributeValue(PKCS11Object.LABEL, newLabel);
            logger.debug("ckaId e label changed.");
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.debug(" --> change ID and/or label " + label + " non performed: " + e.getMessage());
        }
    }

    /**
     * Flag bit 0x1 forbids import; impCred checks this first and throws 11002.
     */
    public boolean canImport() {
        return (this.flags & 0x1) <= 0;
    }

    /**
     * Bit 0x2 forbids all export. A null alias asks whether export is possible at all and gets
     * true; otherwise the alias must have a private key with CKA_SENSITIVE false. Any lookup
     * error, including having no session, gives false.
     */
    public boolean canExport(String alias) {
        logger.debug("canExport: alias=" + alias);
        if ((this.flags & 0x2) > 0) {
            return false;
        }
        logger.debug("canExport: alias null=" + alias);
        if (alias == null) {
            return true;
        }
        logger.debug("canExport: findObj =" + alias);
        try {
            final PKCS11Object obj = this.findObject(alias, PKCS11_PRIVK);
            if (obj == null) {
                return false;
            }
            logger.debug("canExport: getbool ");
            final boolean sensitive = obj.getBoolAttributeValue(PKCS11Object.SENSITIVE);
            logger.debug("canExport: sensitive= " + sensitive);
            if (sensitive) {
                return false;
            }
            logger.debug("canExport: return true ");
            return true;
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            return false;
        }
    }

    /**
     * 0 when bit 0x8 is set, else 1 when bit 0x10 is set, else 2; 0x8 wins when both are set.
     */
    public int canUnblock() {
        if ((this.flags & 0x8) > 0) {
            return 0;
        }
        if ((this.flags & 0x10) > 0) {
            return 1;
        }
        return 2;
    }

    /**
     * Always generates RSA; type, bits and mode keep the meanings of the five-argument form.
     */
    public void genKeyPair(String alias, int type, int bits, int mode) throws CapiException {
        this.genKeyPair(alias, KeyAlgo.RSA, type, bits, mode);
    }

    /**
     * Type 1 gives a signing-only pair, type 2 a decryption-only pair, and any other value both
     * uses. The alias is cleared by mode before generation, so a later failure leaves it already
     * emptied. Both keys start with the alias bytes as CKA_ID. RSA pairs of the wrong length are
     * destroyed and generated again, and EC supports only 256, 384 and 521 bits. Both keys are
     * indexed and, under 0x80, the public key is cached.
     */
    public void genKeyPair(String alias, KeyAlgo algo, int type, int bits, int mode) throws CapiException {
        this.removeObjects(alias, mode);
        boolean sign = type != 2;
        boolean ciph = type != 1;
        try {
            if (type == 3) {
                ciph = (sign = true);
            }
            // The private key is sensitive only when it cannot decrypt: type 1 gives TRUE, types 2
            // and 3 give FALSE, and flag 0x4 forces TRUE in every case.
            Boolean sensitive = ciph ? Boolean.FALSE : Boolean.TRUE;
            if ((this.flags & 0x4) > 0) {
                sensitive = Boolean.TRUE;
            }
            // Flag 0x200 marks the RSA public key CKA_PRIVATE for this instance only.
            boolean pubkPrivate = ckaprivate;
            if ((this.flags & 0x200) > 0) {
                pubkPrivate = true;
            }
            // The four lists form two type/value pairs joined by position. Every type added must
            // get its value at the same index, which is why the DESTROYABLE type and value are
            // added under the same test.
            final ArrayList<Integer> lstPubAttributeType = new ArrayList<Integer>();
            final ArrayList<Object> lstPubAttributeValue = new ArrayList<Object>();
            final ArrayList<Integer> lstPrivAttributeType = new ArrayList<Integer>();
            final ArrayList<Object> lstPrivAttributeValue = new ArrayList<Object>();
            lstPubAttributeType.add(PKCS11Object.TOKEN);
            lstPubAttributeType.add(PKCS11Object.MODULUS_BITS);
            lstPubAttributeType.add(PKCS11Object.WRAP);
            lstPubAttributeType.add(PKCS11Object.VERIFY);
            lstPubAttributeType.add(PKCS11Object.ENCRYPT);
            lstPubAttributeType.add(PKCS11Object.ID);
            lstPubAttributeType.add(PKCS11Object.LABEL);
            if (this.lockGeneratedTokenObject) {
                lstPubAttributeType.add(PKCS11Object.DESTROYABLE);
            }
            lstPubAttributeValue.add(Boolean.TRUE);
            lstPubAttributeValue.add(new Integer(bits));
            lstPubAttributeValue.add(ciph ? Boolean.TRUE : Boolean.FALSE);
            lstPubAttributeValue.add(sign ? Boolean.TRUE : Boolean.FALSE);
            lstPubAttributeValue.add(ciph ? Boolean.TRUE : Boolean.FALSE); //A-ENCRYPT
            // A provisional ID taken from the alias text. The retry cleanup below searches by it,
            // and it is replaced by a modulus-derived ID after generation.
            lstPubAttributeValue.add(Util.getBytes(alias));
            lstPubAttributeValue.add(alias);
            if (this.lockGeneratedTokenObject) {
                lstPubAttributeValue.add(Boolean.FALSE);
            }
            lstPrivAttributeType.add(PKCS11Object.TOKEN);
            lstPrivAttributeType.add(PKCS11Object.PRIVATE);
            lstPrivAttributeType.add(PKCS11Object.SENSITIVE);
            lstPrivAttributeType.add(PKCS11Object.UNWRAP);
            lstPrivAttributeType.add(PKCS11Object.SIGN);
            lstPrivAttributeType.add(PKCS11Object.DECRYPT);
            lstPrivAttributeType.add(PKCS11Object.ID);
            lstPrivAttributeType.add(PKCS11Object.LABEL);
            if (this.lockGeneratedTokenObject) {
                lstPrivAttributeType.add(PKCS11Object.DESTROYABLE);
            }
            lstPrivAttributeValue.add(Boolean.TRUE);
            lstPrivAttributeValue.add(Boolean.TRUE);
            lstPrivAttributeValue.add(sensitive);
            lstPrivAttributeValue.add(ciph ? Boolean.TRUE : Boolean.FALSE);
            lstPrivAttributeValue.add(sign ? Boolean.TRUE : Boolean.FALSE);
            lstPrivAttributeValue.add(ciph ? Boolean.TRUE : Boolean.FALSE);//A-DECRYPT
            lstPrivAttributeValue.add(Util.getBytes(alias));
            lstPrivAttributeValue.add(alias);
            if (this.lockGeneratedTokenObject) {
                lstPrivAttributeValue.add(Boolean.FALSE);
            }
            if (algo == KeyAlgo.RSA) {
                //RSA
                lstPubAttributeType.add(PKCS11Object.PRIVATE);
                lstPubAttributeType.add(PKCS11Object.VERIFY_RECOVER);
                lstPubAttributeType.add(PKCS11Object.PUBLIC_EXPONENT);
                lstPubAttributeValue.add(pubkPrivate ? Boolean.TRUE : Boolean.FALSE);
                lstPubAttributeValue.add(sign ? Boolean.TRUE : Boolean.FALSE);
                lstPubAttributeValue.add(new BigInteger("65537"));
                lstPrivAttributeType.add(PKCS11Object.SIGN_RECOVER);
                lstPrivAttributeValue.add(sign ? Boolean.TRUE : Boolean.FALSE); //A-SIGN_RECOVER
            } else {
                // The bit size picks the named curve whose DER-encoded OID becomes the EC
                // parameters of both keys. For example 384 selects secp384r1, while 224 throws
                // 10031 before anything is created on the token.
                ASN1ObjectIdentifier ec_params = null;
                if (bits == 521) {
                    ec_params = SECObjectIdentifiers.secp521r1;
                } else if (bits == 384) {
                    ec_params = SECObjectIdentifiers.secp384r1;
                } else if (bits == 256) {
                    ec_params = SECObjectIdentifiers.secp256r1;
                } else {
                    throw new CapiException("Unsupported Curve Bits", 10031);
                }
                //EC
                lstPubAttributeType.add(PKCS11Object.ECDSA_PARAMS); //A-EC_PARAMS
                lstPubAttributeType.add(PKCS11Object.DERIVE);
                lstPubAttributeValue.add(ec_params.getEncoded());
                lstPubAttributeValue.add(Boolean.FALSE);
                lstPrivAttributeType.add(PKCS11Object.ECDSA_PARAMS); //A-EC_PARAMS
                lstPrivAttributeType.add(PKCS11Object.DERIVE);
                lstPrivAttributeValue.add(ec_params.getEncoded());
                lstPrivAttributeValue.add(Boolean.FALSE);
            }
            final int[] PUBattrtypes = Util.intArrayFromList(lstPubAttributeType);
            final Object[] PUBattrvalues = lstPubAttributeValue.toArray(new Object[lstPubAttributeValue.size()]);
            final int[] PRVattrtypes = Util.intArrayFromList(lstPrivAttributeType);
            final Object[] PRVattrvalues = lstPrivAttributeValue.toArray(new Object[lstPrivAttributeValue.size()]);
            logger.debug("generating keypair");
            PKCS11Object[] newobj = null;
            int bitLength = 0;
            int attempt = 0;
            boolean keyLengthKO = false;
            // Only RSA goes round more than once. Each pass generates a pair and reads the modulus
            // length from index 0. On a mismatch it destroys both keys, found by class, the
            // provisional ID and the label, then tries again. attempt counts passes, so at most
            // five pairs are generated; for example bits 2048 and a 2047-bit modulus cause a
            // retry. EC leaves after one pass.
            do {
                if (algo == KeyAlgo.RSA) {
                    newobj = this.session.generateKeyPair(0, null, PUBattrtypes, PUBattrvalues, PRVattrtypes, PRVattrvalues);
                    bitLength = newobj[0].getBigIntegerAttributeValue(PKCS11Object.MODULUS).bitLength();
                    if (bitLength != bits) {
                        keyLengthKO = true;
                        logger.debug("keypair length ko: " + bitLength + " bit");
                        this.internalDeletePkcs11Object(this.session, alias, PKCS11Object.PRIVATE_KEY);
                        logger.debug("private key deleted");
                        this.internalDeletePkcs11Object(this.session, alias, PKCS11Object.PUBLIC_KEY);
                        logger.debug("public key deleted");
                    } else {
                        keyLengthKO = false;
                        logger.debug("keypair length ok: " + bitLength + " bit");
                    }
                    ++attempt;
                } else {
                    newobj = this.session.generateKeyPair(4160, null, PUBattrtypes, PUBattrvalues, PRVattrtypes, PRVattrvalues);
                    keyLengthKO = false;
                }
            }
            while (keyLengthKO && attempt < 5);
            // The last mismatched pair has already been destroyed, so nothing from this call
            // remains on the token.
            if (keyLengthKO) {
                throw new CapiException("keypair length error (" + bitLength + " <> " + bits + ")", 10031);
            }
            logger.debug("generated keypair");
            BigInteger objmod = null;
            // objid starts as the alias bytes, so the pair is still indexed under a consistent ID
            // if the step below fails. EC keys carry no modulus attribute, so for them that step
            // fails and the alias-based ID stays.
            byte[] objid = Util.getBytes(alias);
            try {
                final BigInteger mod = newobj[0].getBigIntegerAttributeValue(PKCS11Object.MODULUS);
                objmod = mod;
                logger.debug("get modulus key pair");
                // The modulus hash, made unique by getUniqueID, becomes the CKA_ID of both keys.
                // setCert(byte[]) derives the same value from a certificate later, which lets the
                // certificate join this pair.
                final byte[] id = this.getUniqueID(hash(mod.toByteArray()));
                objid = id;
                newobj[0].setAttributeValue(PKCS11Object.ID, id);
                newobj[1].setAttributeValue(PKCS11Object.ID, id);
                logger.debug("set ID key pair");
            }
            catch (Exception e) {
                logger.debug(e.getMessage());
                logger.debug("Unable to change the ID - go on anyway");
            }
            // Index 0 is the public key and index 1 the private key, matching the modulus read
            // above and the class codes given here.
            this.addObject(newobj[0], alias, PKCS11_PUBK, objid);
            final String aliasNew = this.addObject(newobj[1], alias, PKCS11_PRIVK, objid);
            // Under 0x80 the public key is cached on the new entry at once, so later getPublicKey
            // calls can use the entry.
            if ((this.flags & 0x80) != 0) {
                this.setObjectPublicKeyInfo(aliasNew, this.getPublicKey(aliasNew));
            }
        }
        catch (CapiException e2) {
            logger.debug(e2.getMessage());
            throw e2;
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        } catch (IOException ex) {
            throw new CapiException("Unable to generate Key", 1003, ex);
        }
    }

    /**
     * Destroys the first object that matches the class, the alias bytes as ID and the label, and
     * always ends the search. All failures, including no match, are logged and absorbed, so a
     * failed cleanup does not stop genKeyPair's retry loop.
     */
    private void internalDeletePkcs11Object(PKCS11Session session, String alias, Object pkcs11Object) {
        PKCS11Object obj;
        try {
            final int[] ai = {PKCS11Object.CLASS, PKCS11Object.ID, PKCS11Object.LABEL};
            final Object[] aobj = {pkcs11Object, Util.getBytes(alias), alias};
            session.findObjectsInit(ai, aobj);
            try {
                obj = session.findObject();
                obj.destroy();
            }
            finally {
                session.findObjectsFinal();
            }
        }
        catch (Exception delEx) {
            logger.debug(delEx.getMessage());
            delEx.printStackTrace();
        }
    }

    /**
     * Writes a software private key into the token as one new private key object; no public key
     * object is created. RSA keys must be CRT keys, because all eight components are copied. Any
     * other algorithm is treated as EC: the raw private value comes from the PKCS#8 encoding and
     * the curve from its algorithm parameters. Returns the label actually used. Failures outside
     * the PKCS#11 and CapiException cases become 1003.
     */
    public String impCred(String alias, PrivateKey sk, int type, int mode) throws CapiException {
        if (!this.canImport()) {
            throw new CapiException("Cannot import", 11002);
        }
        logger.debug("impcred " + alias);
        this.removeObjects(alias, mode);
        final boolean sign = (type != 2);
        final boolean ciph = (type != 1);
        logger.debug("impcred sign " + sign + " ciph " + ciph);
        // Same rule as in genKeyPair: only a key that cannot decrypt is sensitive, unless flag 0x4
        // forces it.
        Boolean sensitive = ciph ? Boolean.FALSE : Boolean.TRUE;
        if ((this.flags & 0x4) > 0) {
            sensitive = Boolean.TRUE;
        }
        final ArrayList<Integer> lstPRVAttributeType = new ArrayList<Integer>();
        final ArrayList<Object> lstPRVAttributeValue = new ArrayList<Object>();
        byte[] id = null;
        try {
            if (sk.getAlgorithm().equalsIgnoreCase("RSA")) {
                // For RSA the ID comes from a hash of the modulus bytes, the same derivation
                // genKeyPair and setCert(byte[]) use, so a matching certificate can join it later.
                id = this.getUniqueID(hash(((RSAPrivateKey) sk).getModulus().toByteArray()));
                logger.debug("impcred getUniqueID ");
                lstPRVAttributeType.add(PKCS11Object.CLASS);
                lstPRVAttributeType.add(PKCS11Object.KEY_TYPE);
                lstPRVAttributeType.add(PKCS11Object.TOKEN);
                lstPRVAttributeType.add(PKCS11Object.PRIVATE);
                lstPRVAttributeType.add(PKCS11Object.SENSITIVE);
                lstPRVAttributeType.add(PKCS11Object.ID);
                lstPRVAttributeType.add(PKCS11Object.LABEL);
                lstPRVAttributeType.add(PKCS11Object.DECRYPT);
                lstPRVAttributeType.add(PKCS11Object.SIGN);
                lstPRVAttributeType.add(PKCS11Object.SIGN_RECOVER);
                lstPRVAttributeType.add(PKCS11Object.UNWRAP);
                lstPRVAttributeType.add(PKCS11Object.MODULUS);
                lstPRVAttributeType.add(PKCS11Object.PUBLIC_EXPONENT);
                lstPRVAttributeType.add(PKCS11Object.PRIVATE_EXPONENT);
                lstPRVAttributeType.add(PKCS11Object.PRIME_1);
                lstPRVAttributeType.add(PKCS11Object.PRIME_2);
                lstPRVAttributeType.add(PKCS11Object.EXPONENT_1);
                lstPRVAttributeType.add(PKCS11Object.EXPONENT_2);
                lstPRVAttributeType.add(PKCS11Object.COEFFICIENT);
                lstPRVAttributeValue.add(PKCS11Object.PRIVATE_KEY);
                lstPRVAttributeValue.add(PKCS11Object.RSA);
                lstPRVAttributeValue.add(Boolean.TRUE); //A-TOKEN
                lstPRVAttributeValue.add(Boolean.TRUE);//A-PRIVATE
                lstPRVAttributeValue.add(sensitive);//A-SENSITIVE
                lstPRVAttributeValue.add(id);//A-ID
                lstPRVAttributeValue.add(alias);//LABEL
                lstPRVAttributeValue.add(ciph ? Boolean.TRUE : Boolean.FALSE);//A-DECRYPT
                lstPRVAttributeValue.add(sign ? Boolean.TRUE : Boolean.FALSE);//A-SIGN
                lstPRVAttributeValue.add(sign ? Boolean.TRUE : Boolean.FALSE); //A-SIGN_RECOVER
                lstPRVAttributeValue.add(ciph ? Boolean.TRUE : Boolean.FALSE);//A-UNWRAP
                lstPRVAttributeValue.add(((RSAPrivateCrtKey) sk).getModulus());//A-MODULUS
                lstPRVAttributeValue.add(((RSAPrivateCrtKey) sk).getPublicExponent());//A-PUB_EXP
                lstPRVAttributeValue.add(((RSAPrivateCrtKey) sk).getPrivateExponent());//A-PRIV_EXP
                lstPRVAttributeValue.add(((RSAPrivateCrtKey) sk).getPrimeP());//A-PRIME1
                lstPRVAttributeValue.add(((RSAPrivateCrtKey) sk).getPrimeQ());//A-PRIME2
                lstPRVAttributeValue.add(((RSAPrivateCrtKey) sk).getPrimeExponentP());//A-EXPONENT_1
                lstPRVAttributeValue.add(((RSAPrivateCrtKey) sk).getPrimeExponentQ());//A-EXPONENT_2
                lstPRVAttributeValue.add(((RSAPrivateCrtKey) sk).getCrtCoefficient());//A-COEFFICIENT
            } else {
                // For EC the hash covers the whole encoded key, so setCert(byte[]) cannot derive
                // this ID; installCertificate and instCert read it back from the token instead.
                id = this.getUniqueID(hash(sk.getEncoded()));
                lstPRVAttributeType.add(PKCS11Object.ID);
                lstPRVAttributeType.add(PKCS11Object.LABEL);
                lstPRVAttributeType.add(PKCS11Object.CLASS);
                lstPRVAttributeType.add(PKCS11Object.KEY_TYPE);
                lstPRVAttributeType.add(PKCS11Object.TOKEN);
                lstPRVAttributeType.add(PKCS11Object.PRIVATE);
                lstPRVAttributeType.add(PKCS11Object.SENSITIVE);
                lstPRVAttributeType.add(PKCS11Object.DECRYPT);
                lstPRVAttributeType.add(PKCS11Object.SIGN);
                lstPRVAttributeType.add(PKCS11Object.VALUE);
                lstPRVAttributeType.add(PKCS11Object.ECDSA_PARAMS); //A-EC_PARAMS
                lstPRVAttributeValue.add(id);
                lstPRVAttributeValue.add(alias);
                lstPRVAttributeValue.add(PKCS11Object.PRIVATE_KEY);
                lstPRVAttributeValue.add(PKCS11Object.ECDSA);
                lstPRVAttributeValue.add(Boolean.TRUE); //A-TOKEN
                lstPRVAttributeValue.add(Boolean.TRUE);//A-PRIVATE
                lstPRVAttributeValue.add(sensitive);//A-SENSITIVE
                lstPRVAttributeValue.add(ciph ? Boolean.TRUE : Boolean.FALSE);//A-DECRYPT
                lstPRVAttributeValue.add(sign ? Boolean.TRUE : Boolean.FALSE);//A-SIGN
                final PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(sk.getEncoded()));
                // The parsed inner structure is a sequence whose second element is the private
                // value as an octet string; its bytes become CKA_VALUE.
                lstPRVAttributeValue.add(((DEROctetString) ((DLSequence) info.parsePrivateKey().toASN1Primitive()).getObjectAt(1).toASN1Primitive()).getOctets());
                lstPRVAttributeValue.add(info.getPrivateKeyAlgorithm().getParameters().toASN1Primitive().getEncoded());
            }
            if (this.lockGeneratedTokenObject) {
                lstPRVAttributeType.add(PKCS11Object.DESTROYABLE);
                lstPRVAttributeValue.add(Boolean.FALSE);
            }
            logger.debug("impcred creating object");
            final int[] PRVattrtypes = Util.intArrayFromList(lstPRVAttributeType);
            Object[] PRVattrvalues = new Object[lstPRVAttributeValue.size()];
            PRVattrvalues = lstPRVAttributeValue.toArray(PRVattrvalues);
            //create
            final PKCS11Object newobj = this.session.createObject(PRVattrtypes, PRVattrvalues);
            logger.debug("impcred created object");
            final String aliasNew = this.addObject(newobj, alias, PKCS11_PRIVK, id);
            logger.debug("impcred addobj done ");
            // cache the public key
            if ((this.flags & 0x80) != 0) {
                // With no public key object on the token, under 0x80 a public key rebuilt from the
                // private key is cached on the entry instead.
                this.setObjectPublicKeyInfo(aliasNew, KeyUtils.rebuildPublicKeyFromPrivate(sk));
            }
            return aliasNew;
        }
        catch (CapiException e2) {
            logger.debug(e2.getMessage());
            throw e2;
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        } catch (Exception e) {
            logger.debug("Generic Erron on Credential Imports");
            throw new CapiException("Generic Erron on Credential Imports", 1003, e);
        }
    }

    /**
     * Tries first with the public key object, or the private one when there is none. Any
     * exception, such as an unreadable public exponent, triggers a second attempt that reads only
     * the private key object.
     */
    public PublicKey getPublicKey(String alias) throws CapiException {
        try {
            return this.getPublicKey(alias, false);
        } catch (Exception ex) {
            return this.getPublicKey(alias, true);

        }
    }

    /**
     * Rebuilds a JCA public key from token attributes: EC from EC_POINT and the EC parameters, RSA
     * from the modulus and public exponent. Calls are synchronized on the object, so two callers
     * reading the same key here do not interleave their attribute reads. Under 0x80 the result is
     * cached on the entry. 10021 when neither key object exists; failures other than PKCS#11
     * errors become 1003.
     */
    private PublicKey getPublicKey(String alias, boolean fromPrivateKey) throws CapiException {
        logger.debug("getting public key...");
        PublicKey pk = null;
        PKCS11Object obj = this.findObject(alias, PKCS11_PUBK);
        if (obj == null || fromPrivateKey) {
            logger.debug("public key not present, trying with private key");
            obj = this.findObject(alias, PKCS11_PRIVK);
        }
        if (obj == null) {
            logger.debug("private key not present");
            throw new CapiException("public key not present", 10021);
        }
        try {
            logger.debug("getting BigInteger Modulus key...");

            synchronized (obj) {
                if (obj.getIntAttributeValue(PKCS11Object.KEY_TYPE) == PKCS11Object.ECDSA.intValue()) {
                    byte[] points = null;
                    byte[] params = null;
                    points = obj.getByteArrayAttributeValue(PKCS11Object.EC_POINT);
                    params = obj.getByteArrayAttributeValue(PKCS11Object.ECDSA_PARAMS);
                    // The point and parameters are passed as the raw DER the token returns, and
                    // ECUtils turns them into a key.
                    pk = ECUtils.rebuildPublicKeyFromRawCard(params, points);
                } else {
                    BigInteger exp = null;
                    BigInteger mod = null;

                    mod = obj.getBigIntegerAttributeValue(PKCS11Object.MODULUS);
                    logger.debug("get BigInteger Modulus key");

                    try {
                        // Under flag 0x40 the exponent is not read from the token and 65537 is
                        // assumed.
                        if ((this.flags & 0x40) != 0) {
                            exp = new BigInteger("65537");
                        } else {
                            exp = obj.getBigIntegerAttributeValue(PKCS11Object.PUBLIC_EXPONENT);
                        }
                        logger.debug("get BigInteger PublicExponent key " + exp);
                    }
                    catch (Exception e2) {
                        logger.debug("KO retrieving public exponent attribute");
                        logger.debug(e2.getMessage());
                        throw e2;
                    }
                    final RSAPublicKeySpec keySpec = new RSAPublicKeySpec(mod, exp);
                    final KeyFactory kf = KeyFactory.getInstance("RSA");
                    pk = kf.generatePublic(keySpec);
                }
            }

            if ((this.flags & 0x80) != 0) {
                this.setObjectPublicKeyInfo(alias, pk);
            }
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
        logger.debug("getPubKey OK");
        return pk;
    }

    /**
     * Returns a key handle, not key material. It carries the alias, this token as the device for
     * crypto calls, and a public key rebuilt from the private key object. 10021 when the alias has
     * no private key.
     */
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        final PKCS11Object obj = this.findObject(alias, PKCS11_PRIVK);
        if (obj == null) {
            throw new CapiException("Object not found", 10021);
        }
        final Sellatec_PrivateKey ret = new Sellatec_PrivateKey(alias);
        ret.setCryptoDev(this);
        ret.setPublicInfo(getPublicKey(alias, true));
        return ret;
    }

    /**
     * Builds a software RSA key from CKA_MODULUS and CKA_PRIVATE_EXPONENT. This works only when
     * the token releases them, which canExport predicts from CKA_SENSITIVE; a refusal arrives as a
     * mapped PKCS#11 error. The returned key has no CRT components, and non-RSA keys end in a
     * failure.
     */
    public PrivateKey expCred(String alias) throws CapiException {
        RSAPrivateKey sk = null;
        final PKCS11Object obj = this.findObject(alias, PKCS11_PRIVK);
        if (obj == null) {
            throw new CapiException("Object not found", 10021);
        }
        try {
            logger.debug("getting modulus");
            final BigInteger mod = obj.getBigIntegerAttributeValue(PKCS11Object.MODULUS);
            logger.debug("get modulus");
            final BigInteger exp = obj.getBigIntegerAttributeValue(PKCS11Object.PRIVATE_EXPONENT);
            logger.debug("get private exponent");
            final RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(mod, exp);
            final KeyFactory kf = KeyFactory.getInstance("RSA");
            sk = (RSAPrivateKey) kf.generatePrivate(keySpec);
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
        logger.debug("expCred OK");
        return sk;
    }

    /**
     * Goes through getPrivateKey, so the private key object must exist (10021 otherwise).
     */
    public int getKeyLength(String alias) throws CapiException {
        return getKeyLength(getPrivateKey(alias));
    }

    /**
     * Rounds the RSA modulus length up to a multiple of 256 bits: 2047 becomes (2047+255)/256*256
     * = 2048, and 2049 becomes 2304. Non-RSA public info gives -1, and key classes other than the
     * handle type give 0.
     */
    private int getKeyLength(PrivateKey pk) throws CapiException {
        if (pk instanceof Sellatec_PrivateKey) {
            PublicKey pubKey = ((Sellatec_PrivateKey) pk).getPublicInfo();
            if (pubKey instanceof RSAPublicKey) {
                final int realLen = ((RSAPublicKey) pubKey).getModulus().bitLength();
                final int len = (realLen + 255) / 256 * 256;
                logger.debug("getKeyLength value=" + realLen + " ->" + len);
                return len;
            } else {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Asks the slot's mechanism info for mechanism 0 first and falls back to mechanism 1;
     * whichever reports first wins. 11013 when the slot reports neither.
     */
    public int getMaxRSAKeyLength() throws CapiException {
        if (!this.isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            PKCS11MechanismInfo mech = this.tokenslot.getMechanismInfo(0);
            if (mech != null) {
                return mech.maxKeySize();
            }
            mech = this.tokenslot.getMechanismInfo(1);
            if (mech != null) {
                return mech.maxKeySize();
            }
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        throw new CapiException("RSA not supported", 11013);
    }

    /**
     * Same lookup order as getMaxRSAKeyLength, returning the minimum size.
     */
    public int getMinRSAKeyLength() throws CapiException {
        if (!this.isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            PKCS11MechanismInfo mech = this.tokenslot.getMechanismInfo(0);
            if (mech != null) {
                return mech.minKeySize();
            }
            mech = this.tokenslot.getMechanismInfo(1);
            if (mech != null) {
                return mech.minKeySize();
            }
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        throw new CapiException("RSA not supported", 11013);
    }

    /**
     * Installs a certificate on an existing key alias. The entry must be a key (mask 0xC) and its
     * public key must equal the certificate's (10033). With enforceKeyUsage, the key usage must
     * also suit the certificate bits (10037). The private key's CKA_ID is reused, and mode 9
     * replaces only an earlier certificate of that key. An unknown alias gives 10023 from
     * getObjectType; a non-key entry gives 10021.
     */
    public void instCert(String alias, Certificate c, boolean enforceKeyUsage, boolean ckapriv) throws CapiException {
        logger.debug("instCert alias=" + alias);
        PublicKey pk = null;
        if ((this.getObjectType(alias) & 0xC) > 0) {

            pk = this.getPublicKey(alias);
            logger.debug("instCert pk=" + pk);
            if (!c.getPublicKey().equals(pk)) {
                throw new CapiException("Public key not corresponding", 10033);
            }
            logger.debug("instCert check keyusage");
            if (enforceKeyUsage && !checkKeyUsage(this.getKeyUsage(alias, true), c.getKeyUsageBits())) {
                throw new CapiException("Key usage not corresponding", 10037);
            }
            // getting ID
            byte[] id = null;
            try {
                final PKCS11Object obj = this.findObject(alias, PKCS11_PRIVK);
                logger.debug("instCert getting prvkey ID");
                id = obj.getByteArrayAttributeValue(PKCS11Object.ID);
                logger.debug("instCert get prvkey ID");
            }
            catch (PKCS11Exception pkcs11_e) {
                logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
                throw pkcs11_e.toCapiException();
            }
            this.setCert(alias, c, 9, id, ckapriv);
            return;
        }
        throw new CapiException("Object not found", 10021);
    }

    /**
     * Signs digest on the token with the alias's private key. EC uses mechanism 4161 and RSA
     * mechanism 3 in mode 3 or 1 otherwise. Except in mode 3, the RSA result is checked with the
     * public key before being returned. CapiException passes through unchanged, PKCS#11 errors are
     * mapped, and anything else becomes 50050.
     */
    public byte[] doSign(byte[] digest, String alias, int mode) throws CapiException {
        logger.debug("doSign alias=" + alias);
        final PKCS11Object privkey = this.findObject(alias, PKCS11_PRIVK);
        if (privkey == null) {
            throw new CapiException("Object not found", 10021);
        }
        try {
            // The public key is rebuilt from the private key object, so a missing public key
            // object does not stop signing.
            PublicKey pk = getPublicKey(alias, true);
            if (pk.getAlgorithm().equalsIgnoreCase("ec")) {
                this.session.signInit(4161, null, privkey);
                // A 256-byte buffer is reserved and then cut to the length the token reports; for
                // example, a 64-byte raw signature gives a 64-byte array.
                final byte[] signed = new byte[256];
                final int signedSize = this.session.sign(digest, 0, digest.length, signed, 0);
                return Arrays.copyOfRange(signed, 0, signedSize);
            } else {
                // The buffer size follows the rounded key length, for example 2048 / 8 = 256 bytes
                // for a 2048-bit key.
                final int len = this.getKeyLength(alias) / 8;
                logger.debug("signing RSA LENGTH: in=" + digest.length + " out=" + len);

                final byte[] signed2 = new byte[len];
                if (mode == 3) {
                    this.session.signInit(3, null, privkey);
                } else {
                    this.session.signInit(1, null, privkey);
                }
                try {
                    this.session.sign(digest, 0, digest.length, signed2, 0);
                    logger.debug("sign OK");
                }
                catch (PKCS11Exception e) {
                    //Retry mode

                    PKCS11Exception ex = e;
                    if (dsPinCallBack == null) {
                        throw ex;
                    }
                    // First retry: code 160 while the session parameter says the signature PIN
                    // equals the user PIN and a user is logged in. That parameter is switched off
                    // on the session and the sign is repeated. Success clears ex; code 257
                    // replaces ex for the next step; any other code is dropped, and the original
                    // error stays in ex.
                    if (ex.getCode() == 160 && isSessionDsPinIsCnsPin() && this.loggedAsUser) {
                        ((NativePKCS11Session) this.session).setTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_IS_CNS_PIN, "false");
                        try {
                            this.session.sign(digest, 0, digest.length, signed2, 0);
                            logger.debug("sign OK");
                            ex = null;
                        } catch (PKCS11Exception ex2) {
                            if (ex2.getCode() == 257) {
                                ex = ex2;
                            }
                        }
                    }
                    // From here only code 257 (user not logged in) is handled, and only when the
                    // middleware's own PIN GUI is off. The callback supplies the signature PIN,
                    // and a null PIN ends with the error. A context-specific login comes before
                    // the final sign. A successful retry above leaves ex null and skips this.
                    if (ex != null) {
                        if (ex.getCode() != 257) {
                            throw ex;
                        }
                        if (!canBit4IdCallBack()) {
                            throw ex;
                        }
                        String dsPin = dsPinCallBack.getPin();
                        if (dsPin == null) {
                            throw ex;
                        }
                        ((NativePKCS11Session) this.session).loginContextSpecific(dsPin);
                        this.session.sign(digest, 0, digest.length, signed2, 0);
                        logger.debug("sign OK");
                    }
                }
                // Mode 3 skips the check below and returns the buffer as signed.
                if (mode == 3) { //externalSign
                    return signed2;
                }
                //internalSign
                try {
                    // Running the signature through the public key
                    // recovers the signed block, which must match digest. A mismatch or any cipher
                    // failure becomes 3010.
                    final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", ProvUtils.bcProvider);
                    rsa.init(Cipher.DECRYPT_MODE, pk);
                    final byte[] res = rsa.doFinal(signed2);
                    if (!Util.equalsBlock(res, digest)) {
                        logger.debug("hash  : " + new String(Hex.encode(digest)));
                        logger.debug("result: " + new String(Hex.encode(res)));
                        throw new Exception("Invalid signature");
                    }
                }
                catch (Exception e4) {
                    logger.debug(e4.getMessage());
                    throw new CapiException("Invalid signature", 3010);
                }
                return signed2;
            }
        } catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        } catch (CapiException e3) {
            throw e3;
        } catch (Exception e2) {
            logger.debug(e2.getMessage());
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * Decrypts on the token with the alias's private key, using mechanism 3 in mode 4 and
     * mechanism 1 otherwise. The output buffer has getKeyLength/8 bytes, and the result is cut to
     * the count the token returns. For example, a 256-byte buffer holding 32 decrypted bytes gives
     * a 32-byte array. Failures other than PKCS#11 errors become 50050.
     */
    public byte[] doDecrypt(final byte[] digest, final String alias, final int mode) throws CapiException {
        logger.debug("doDecrypt alias=" + alias);
        final PKCS11Object privkey = this.findObject(alias, PKCS11_PRIVK);
        if (privkey == null) {
            throw new CapiException("Object not found", 10021);
        }
        try {
            final int len = this.getKeyLength(alias) / 8;
            logger.debug("LENGTH: in=" + digest.length + " out=" + len);

            final byte[] signed = new byte[len];

            logger.debug("mode=" + mode);
            if (mode == 4) {
                //No PADDING
                this.session.decryptInit(3, null, privkey);
            } else {
                this.session.decryptInit(1, null, privkey);
            }
            final int n = this.session.decrypt(digest, 0, digest.length, signed, 0);
            logger.debug("decrypted len=" + n);
            logger.debug("decrypt OK");
            final byte[] result = new byte[n];
            System.arraycopy(signed, 0, result, 0, n);
            return result;
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * Needs a token (10011) and reads minPinLen from token info, cached under 0x80.
     */
    public int getMinPINLen() throws CapiException {
        if (!this.isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            if ((this.flags & 0x80) != 0) {
                final PKCS11TokenInfo tinfo = this.getTokenInfo();
                logger.debug("get info from token");
                return tinfo.minPinLen();
            }
            return this.tokenslot.getTokenInfo().minPinLen();
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
    }

    /**
     * Same as getMinPINLen but for maxPinLen.
     */
    public int getMaxPINLen() throws CapiException {
        if (!this.isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            if ((this.flags & 0x80) != 0) {
                final PKCS11TokenInfo tinfo = this.getTokenInfo();
                logger.debug("get info from token");
                return tinfo.maxPinLen();
            }
            return this.tokenslot.getTokenInfo().maxPinLen();
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
    }

    /**
     * Binds tokenslot from the current slot setting. A non-negative slot is matched against the
     * native IDs in the library's slot list: a slot of another class gives 10015, and no match
     * gives 10014. A negative slot takes the library's getFirstTokenSlot result. Other failures
     * clear tokenslot, and a null result gives 10011.
     */
    private void getTokenSlot() throws CapiException {
        try {
            if (this.slot >= 0) {
                logger.debug("getting token in slot " + this.slot);
                final PKCS11Slot[] slots = this.pkcs11.getSlotList(false);

                try {
                    logger.debug(slots.length + " slots found");
                }
                catch (Exception e) {
                }

                boolean slotFinded = false;
                for (PKCS11Slot currSlot : slots) {
                    if (!(currSlot instanceof NativePKCS11Slot)) {
                        logger.error("Invalid slot object");
                        throw new CapiException("Invalid slot object", 10015);
                    }

                    NativePKCS11Slot nativeSlot = (NativePKCS11Slot) currSlot;

                    try {
                        logger.debug(" - slotId: " + nativeSlot.getNativeID());
                    } catch (Exception e) {
                    }

                    if (nativeSlot.getNativeID() == this.slot) {
                        this.tokenslot = nativeSlot;
                        slotFinded = true;
                        break;
                    }
                }

                if (!slotFinded) {
                    logger.error("Invalid slot number");
                    throw new CapiException("Invalid slot number", 10014);
                }

            } else {
                logger.debug("getting token in first available slot");
                this.tokenslot = this.pkcs11.getFirstTokenSlot();
            }
            if (this.tokenslot != null) {
                if ((this.flags & 0x80) != 0) {
                    logger.debug("opt_get_info");
                } else {
                    // The info calls are made whether or not debug logging is on, so a slot or
                    // token that cannot be read fails here rather than in a later call.
                    if (logger.isDebugEnabled()) {
                        logger.debug(this.tokenslot.getInfo().toString());
                    } else {
                        this.tokenslot.getInfo();
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(this.tokenslot.getTokenInfo().toString());
                    } else {
                        this.tokenslot.getTokenInfo();
                    }
                }
            }
            logger.debug("end get token slot");
        }
        catch (PKCS11Exception pkcs11_e) {
            this.tokenslot = null;
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (CapiException e) {
            throw e;
        }
        catch (Exception e2) {
            this.tokenslot = null;
            logger.debug(e2.getMessage());
            throw new CapiException("Internal error", 10040);
        }
        if (this.tokenslot == null) {
            throw new CapiException("Token not inserted", 10011);
        }
    }

    /**
     * Rebuilds both maps from every object the session lists, in three passes. The whole load is
     * synchronized on the pkcs11 object, so loads sharing it do not interleave their find calls.
     * Classes other than 0 to 4 are skipped.
     */
    private void loadObjects() throws CapiException {
        synchronized (this.pkcs11) {
            PKCS11Object obj = null;
            this.objects = new HashMap<String, Sellatec_Object>();
            this.objectsID = new HashMap<String, Sellatec_Object>();
            final Vector certs = new Vector();
            // The counter restarts, so synthetic labels count from 1 on every load.
            this.dummyKeyCnt = 0;
            try {
                logger.debug("before findobjectsInit");
                this.session.findObjectsInit(null, null);
                logger.debug("after  findobjectsInit");
                while ((obj = this.session.findObject()) != null) {
                    logger.debug("after obj=session.findobject");
                    final int type = obj.getIntAttributeValue(PKCS11Object.CLASS);
                    logger.debug("after obj.getAttrVal CLASS=" + type);
                    if (type == 1 || type == 0 || type == 3 || type == 2 || type == 4) {
                        // Under 0x100, secret keys are left out entirely, and labels are read
                        // later: per data object, per certificate, and for key groups after
                        // grouping.
                        if (type == 4 && (this.flags & 0x100) != 0) {
                            logger.debug("skip SECRET_KEY CLASS " + type);
                            continue;
                        }
                        if (type == 1) {
                            certs.addElement(obj);
                            logger.debug("end   PKCS11_CERT    CLASS=" + type);
                            continue;
                        }
                        String label = null;
                        if ((this.flags & 0x100) == 0) {
                            label = obj.getStringAttributeValue(PKCS11Object.LABEL);
                            logger.debug("after obj.getAttrVal LABEL=" + label);
                        }

                        if (type == 0 || type == 4) {
                            // data or secret key
                            if ((this.flags & 0x100) != 0) {
                                label = obj.getStringAttributeValue(PKCS11Object.LABEL);
                                logger.debug("after obj.getAttrVal DATA-SECK LABEL=" + label);
                            }
                            final Sellatec_Object temp = new Sellatec_Object(type, obj, null, label);
                            this.insertObject(label, temp);
                            logger.debug("end   PKCS11_DATA || SECK CLASS =" + type);
                        } else {
                            // The hex CKA_ID is the grouping key. For example, a public and a
                            // private key with ID bytes 0x0A 0x1B both go under "0a1b", and the
                            // first object seen creates the group.
                            final String id = new String(Hex.encode(obj.getByteArrayAttributeValue(PKCS11Object.ID)));
                            logger.debug("after obj.getAttrVal ID   =" + id);
                            if (this.objectsID.containsKey(id)) {
                                final Sellatec_Object temp = this.objectsID.get(id);
                                if ((this.flags & 0x100) != 0) {
                                    label = temp.getLabel();
                                    logger.debug("after objsID.getLABEL=" + label);
                                }
                                temp.addObj(type, obj, label);
                            } else {
                                // Under 0x100, a new key group gets a synthetic label made of the
                                // dummyKeyLabel prefix and the counter, for example prefix_1, then
                                // prefix_2. The final pass replaces it unless a certificate
                                // renames the group first.
                                if ((this.flags & 0x100) != 0) {
                                    ++this.dummyKeyCnt;
                                    label = Util.newString(this.dummyKeyLabel) + "_" + this.dummyKeyCnt;
                                    logger.debug("after dummy PUBK-PRVK LABEL=" + label);
                                }
                                final Sellatec_Object temp = new Sellatec_Object(type, obj, id, label);
                                this.objectsID.put(id, temp);
                            }
                        }
                    }
                }
                this.session.findObjectsFinal();
                logger.debug("after obj=session.findobjectsfinal");

                // Certificates are handled only after every object has been read, so each key
                // group they might join already exists, whatever order the token lists objects in.
                for (final Enumeration e = certs.elements(); e.hasMoreElements(); ) {
                    obj = (PKCS11Object) e.nextElement();
                    String label = null;
                    if ((this.flags & 0x100) != 0) {
                        label = obj.getStringAttributeValue(PKCS11Object.LABEL);
                        logger.debug("after CERT.getAttrVal LABEL=" + label);
                    } else {
                        label = obj.getStringAttributeValue(PKCS11Object.LABEL);
                        logger.debug("after CERT.getAttrVal LABEL=" + label);
                    }
                    final String id = new String(Hex.encode(obj.getByteArrayAttributeValue(PKCS11Object.ID)));
                    logger.debug("after CERT.getAttrVal ID   =" + id);
                    if (this.objectsID.containsKey(id)) {
                        final Sellatec_Object temp = this.objectsID.get(id);
                        // Under 0x100 the group takes the certificate's label, which also keeps
                        // the final pass from replacing it.
                        if ((this.flags & 0x100) != 0) {
                            temp.rename(label);
                            logger.debug("after objsID.getLABEL=" + label);
                        }
                        temp.addObj(1, obj, label);
                        logger.debug("end CERT ID credential =" + id);
                    } else {
                        //alone certificate
                        final Sellatec_Object temp2 = new Sellatec_Object(1, obj, id, label);
                        this.insertObject(label, temp2);
                        logger.debug("end CERT ID alone =" + id);
                    }
                }
                for (final Map.Entry<String, Sellatec_Object> entry : this.objectsID.entrySet()) {
                    final Sellatec_Object temp3 = entry.getValue();
                    if ((this.flags & 0x100) != 0) {
                        String label = temp3.getLabel();
                        logger.debug("objectsID LABEL=" + label);
                        // Groups still carrying a synthetic label take the CKA_LABEL of objs[0]
                        // before being stored.
                        if (label.startsWith(Util.newString(this.dummyKeyLabel))) {
                            final Object[] objs = temp3.getAllObjects();
                            logger.debug("objectsID n.=" + objs.length);
                            obj = (PKCS11Object) objs[0];
                            label = obj.getStringAttributeValue(PKCS11Object.LABEL);
                            logger.debug("after obj.getAttrVal PUBK-PRVK LABEL=" + label);
                            temp3.rename(label);
                        }
                        this.insertObject(label, temp3);
                    } else {
                        this.insertObject(temp3.getLabel(), temp3);
                    }
                }
                logger.debug("after enumeration objectsid       ");
            }
            catch (PKCS11Exception pkcs11_e) {
                logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
                throw pkcs11_e.toCapiException();
            }
            catch (Exception e2) {
                logger.debug(e2.getMessage());
                throw new CapiException("Internal error", 1003);
            }
        }
    }

    /**
     * Used for data objects, which are stored before any ID would be read.
     */
    private String addObject(PKCS11Object obj, String alias, int classtype) throws CapiException {
        return this.addObject(obj, alias, classtype, null);
    }

    /**
     * Adds a token object created just now to the index and returns the label it is stored under.
     * Under flag 0x80, label, class and ID come from the arguments; otherwise they are read back
     * from the object. Data objects go straight into objects, and key and certificate objects are
     * grouped by hex ID. Failures other than PKCS#11 errors become 1003.
     */
    private String addObject(PKCS11Object obj, String alias, int classtype, byte[] id_obj) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            logger.debug("adding object ");
            String label = null;
            if ((this.flags & 0x80) != 0) {
                label = alias;
            } else {
                label = obj.getStringAttributeValue(PKCS11Object.LABEL);
            }
            logger.debug("added  object LABEL ");
            int type = 0;
            if ((this.flags & 0x80) != 0) {
                type = classtype;
            } else {
                type = obj.getIntAttributeValue(PKCS11Object.CLASS);
            }
            logger.debug("added  object CLASS ");
            if (type == 0) {
                //data
                final Sellatec_Object temp = new Sellatec_Object(type, obj, null, label);
                return this.insertObject(label, temp);
            }
            String id = null;
            if ((this.flags & 0x80) != 0) {
                // Under 0x80 the caller's ID is hex-encoded here. It must equal what was written
                // to the token, because loadObjects groups by the token's own value on the next
                // load.
                id = new String(Hex.encode(id_obj));
            } else {
                id = new String(Hex.encode(obj.getByteArrayAttributeValue(PKCS11Object.ID)));
            }
            logger.debug("added  object ID ");
            // An object whose CKA_ID already has a group joins that group; the label the group is
            // stored under is returned.
            if (this.objectsID.containsKey(id)) {
                final Sellatec_Object temp = this.objectsID.get(id);
                temp.addObj(type, obj, label);
                // Searches objects by identity for the label under which this group is stored; the
                // caller's label is returned if the group is not found there.
                for (Map.Entry<String, Sellatec_Object> e : this.objects.entrySet()) {
                    if (e.getValue() == temp) {
                        return e.getKey();
                    }
                }
                return label;
            }
            final Sellatec_Object temp = new Sellatec_Object(type, obj, id, label);
            this.objectsID.put(id, temp);
            return this.insertObject(label, temp);
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
    }

    /**
     * Never overwrites an entry: a label that is taken gets the first free suffix, ___1, ___2 and
     * so on. For example, with "key" and "key___1" present, the new entry becomes "key___2".
     * Callers must use the returned label.
     */
    private String insertObject(final String label, final Sellatec_Object obj) throws CapiException {
        if (!this.objects.containsKey(label)) {
            this.objects.put(label, obj);
            return label;
        }
        int i = 1;
        String labelN;
        do {
            labelN = label + "___" + i;
            if (!this.objects.containsKey(labelN)) {
                this.objects.put(labelN, obj);
                return labelN;
            }
            ++i;
        }
        while (true);
    }

    /**
     * Prepares an alias for reuse according to mode. Mode 2 does nothing, and 0 throws 10024 if
     * the alias exists. Mode 9 on a key entry destroys only its certificate. Any other mode, and 9
     * on a non-key entry, destroys every token object of the entry and removes it from the maps. A
     * missing alias is accepted in every mode; without a session it throws 10013.
     */
    private void removeObjects(String alias, int mode) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (mode == 2) {
            return;
        }
        PKCS11Object obj = null;
        if (this.objects.containsKey(alias)) {
            if (mode == 0) {
                throw new CapiException("Object already exist", 10024);
            }
            try {
                final Sellatec_Object temp = this.objects.get(alias);
                final byte type = temp.getType();
                if ((type & 0xC) > 0) {
                    //installcert
                    if (mode == 9) {
                        obj = (PKCS11Object) temp.removeCert();
                        if (obj != null) {
                            logger.debug("deleting installed cert. " + alias);
                            obj.destroy();
                            logger.debug("deleted already installed.");
                        }
                        return;
                    }
                    // The group's ID is dropped from objectsID, so a key later created with the
                    // same ID starts a new group instead of joining the deleted one.
                    this.objectsID.remove(temp.getID());
                }
                if ((type & 0x2) > 0) {
                    this.objectsID.remove(temp.getID());
                }
                final Object[] objs = temp.getAllObjects();
                logger.debug("deleting " + alias);
                // Objects are destroyed one at a time. If one fails, the earlier ones are already
                // gone while the entry stays in objects, and the error is mapped.
                for (int i = 0; i < objs.length; ++i) {
                    ((PKCS11Object) objs[i]).destroy();
                }
                logger.debug("deleted " + alias);
                this.objects.remove(alias);
            }
            catch (PKCS11Exception pkcs11_e) {
                logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
                throw pkcs11_e.toCapiException();
            }
            catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 1003);
            }
        }
    }

    /**
     * Changes only the token's CKA_LABEL; the caller updates the maps.
     */
    private void renameObject(PKCS11Object obj, String newLabel) throws CapiException {
        try {
            logger.debug("renaming " + newLabel);
            obj.setAttributeValue(PKCS11Object.LABEL, newLabel);
            logger.debug("renamed  " + newLabel);
        }
        catch (PKCS11Exception pkcs11_e) {
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException();
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
    }

    /**
     * type selects which member of the entry is returned, using the PKCS11_ class codes: 0 data, 1
     * certificate, 2 public key, 3 private key, 4 secret key. Returns null for an unknown alias,
     * an unknown type or an entry without that member, and callers turn null into their own error
     * codes.
     */
    private PKCS11Object findObject(String label, int type) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (this.objects.containsKey(label)) {
            final Sellatec_Object temp = this.objects.get(label);
            switch (type) {
                case 0: {
                    return (PKCS11Object) temp.getData();
                }
                case 1: {
                    return (PKCS11Object) temp.getCert();
                }
                case 2: {
                    return (PKCS11Object) temp.getPublicKey();
                }
                case 3: {
                    return (PKCS11Object) temp.getPrivateKey();
                }
                case 4: {
                    return (PKCS11Object) temp.getSek();
                }
                default: {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Turns a hash into a CKA_ID not yet used in objectsID. In compatibility mode, the ID is the
     * first 8 base64 characters of the hash and the bytes returned are that text; otherwise it is
     * the raw hash. On a clash, the caller's hash array is overwritten with random bytes and the
     * step repeats.
     */
    private byte[] getUniqueID(byte[] orig) {
        String id = null;
        if (orig == null) {
            Util.secureRandom.nextBytes(orig);
        }
        id = (mcccompatibilitymode ? Util.base64EncodeStr(orig).substring(0, 8) : new String(Hex.encode(orig)));
        // objectsID keys are hex strings, so in compatibility mode the text is hex-encoded before
        // the check. For example, a hash starting 00 10 83 gives text starting "ABCD", looked up
        // as hex starting "41424344".
        while (this.objectsID.containsKey(mcccompatibilitymode ? new String(Hex.encode(id.getBytes())) : id)) {
            logger.debug("getUniqueID: generating random");
            Util.secureRandom.nextBytes(orig);
            id = (mcccompatibilitymode ? Util.base64EncodeStr(orig).substring(0, 8) : new String(Hex.encode(orig)));
        }
        return mcccompatibilitymode ? id.getBytes() : orig;
    }

    /**
     * major is the high byte and minor the low byte. The minor is printed as its tens digit, plus
     * its units digit only when that is non-zero. For example 0x0214 (minor 20) gives "2.2",
     * 0x020B (minor 11) gives "2.11", and 0x0205 (minor 5) gives "2.05".
     */
    public String versionString(int version) {
        final StringBuffer stringbuffer = new StringBuffer();
        final int major = version >> 8;
        final int minor = version & 0xFF;
        stringbuffer.append(major);
        stringbuffer.append(".");
        stringbuffer.append(minor / 10);
        if (minor % 10 != 0) {
            stringbuffer.append(minor % 10);
        }
        return stringbuffer.toString();
    }

    // token info is cached for a short time when flag 0x80 is set
    private PKCS11TokenInfo getTokenInfo() throws PKCS11Exception {
        // Under 0x80, a copy younger than 4500 ms is returned as it is; calls at 0 ms and 4000 ms
        // share one read, and one at 5000 ms reads again. Without 0x80 the slot is asked every
        // time and the cache is left alone.
        logger.debug("getting info from token");
        if ((this.flags & 0x80) != 0) {
            final long slice = System.currentTimeMillis() - this.last_tokeninfo;
            if (this.tokeninfo != null && slice <= 4500L) {
                logger.debug("getting info from token buffer");
                return this.tokeninfo;
            }
            this.tokeninfo = this.tokenslot.getTokenInfo();
            this.last_tokeninfo = System.currentTimeMillis();
            return this.tokeninfo;
        }
        return this.tokenslot.getTokenInfo();
    }

    /**
     * Public and static, so switching it changes how getUniqueID and setCert(byte[]) form IDs for
     * every instance. IDs already written to a token stay in the form they were written in.
     */
    public static boolean mcccompatibilitymode = true;
    private PKCS11 pkcs11 = null;
    /**
     * Bound by getTokenSlot, cleared by finalizeLib and by failed slot lookups other than 10014
     * and 10015.
     */
    private PKCS11Slot tokenslot = null;
    /**
     * Refreshed only under flag 0x80, by isTokenInserted, and read by getLibInfo.
     */
    private PKCS11SlotInfo tokenslotinfo = null;
    /**
     * Cached token info and the time of its read in ms, used only under flag 0x80 by getTokenInfo.
     */
    private PKCS11TokenInfo tokeninfo = null;
    private long last_tokeninfo = 0L;
    /**
     * One session at a time; every open path closes the previous session before opening a new one.
     */
    private PKCS11Session session = null;
    private String[] libInfo = null;
    private String library = null;
    /**
     * -1 means the library's first slot with a token; otherwise a native slot ID.
     */
    private int slot = -1;
    /**
     * Bitmask from the third library argument. Each bit is tested where it applies, for example
     * 0x80 for caching and 0x100 for synthetic key labels.
     */
    private int flags = 0;
    /**
     * Prefix bytes for synthetic key labels under flag 0x100, turned into text with
     * Util.newString.
     */
    private byte[] dummyKeyLabel = {122, 123, 124, 125, 126, 127};
    private int dummyKeyCnt = 0;
    /**
     * Static: set by initializeLib and used as CKA_PRIVATE for every RSA public key generated by
     * any instance (flag 0x200 adds it for its own instance).
     */
    private static boolean ckaprivate = false;
    /**
     * Label to entry. Null until a user or public session loads objects and again after
     * closeSession; most object methods check it first and throw 10013.
     */
    HashMap<String, Sellatec_Object> objects = null;
    /**
     * Hex CKA_ID to key group. Data objects, secret keys and certificates without a key are kept
     * out of it.
     */
    HashMap<String, Sellatec_Object> objectsID = null;
    /**
     * Class codes used both as findObject selectors and as the CLASS values that loadObjects
     * reads.
     */
    static final int PKCS11_DATA = 0;
    static final int PKCS11_CERT = 1;
    static final int PKCS11_PRIVK = 3; //private key
    static final int PKCS11_PUBK = 2; //public key
    static final int PKCS11_SECK = 4; //symetric key

    /**
     * Session parameter names read and written through the native session. If reading dspinusegui
     * fails, the session is treated as lacking these parameters.
     */
    private static final String BIT4ID_TOKEN_PROP_DS_PIN_USE_GUI = "dspinusegui";
    private static final String BIT4ID_TOKEN_PROP_DS_PIN_IS_CNS_PIN = "dspiniscnspin";

    /**
     * When true, setCert, genKeyPair and impCred add DESTROYABLE false; setData is unaffected.
     */
    private boolean lockGeneratedTokenObject = false;

    /**
     * DEFAULT lets the matching system property decide. When that property is also absent or not
     * exactly "true" or "false", the session parameter is left as the middleware sets it.
     */
    private Bit4IDConfigPkcs11Params enableSessionGui = Bit4IDConfigPkcs11Params.DEFAULT;
    private Bit4IDConfigPkcs11Params enableDSPinIsCnsPin = Bit4IDConfigPkcs11Params.DEFAULT;

    /**
     * Set true only by a user login in openSession(boolean, String) and reset on each logout this
     * class performs. changePIN, changePUK and doSign's retry read it.
     */
    private boolean loggedAsUser = false;

    /**
     * Attaches a public key to an existing entry; an unknown label is ignored.
     */
    private void setObjectPublicKeyInfo(String label, final PublicKey publicKeyInfo) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (this.objects.containsKey(label)) {
            final Sellatec_Object temp = this.objects.get(label);
            temp.setPublicKeyInfo(publicKeyInfo);
        }
    }

    private BigInteger getObjectModule(String label) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (this.objects.containsKey(label)) {
            final Sellatec_Object temp = this.objects.get(label);
            return (BigInteger) temp.getPublicKeyInfo();
        }
        return null;
    }

    /**
     * Base64 certificate cache used by getCert under 0x80; an unknown label is ignored.
     */
    private void setObjectCert(String label, String cert) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (this.objects.containsKey(label)) {
            final Sellatec_Object temp = this.objects.get(label);
            temp.setB64Cert(cert);
        }
    }

    /**
     * Returns null both for an unknown label and when nothing has been cached yet, and getCert
     * treats both as a first read.
     */
    private String getObjectCert(String label) throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (this.objects.containsKey(label)) {
            final Sellatec_Object temp = this.objects.get(label);
            return temp.getB64Cert();
        }
        return null;
    }

    /**
     * Opens a new session and logs in as security officer through loginellips with raw PIN bytes;
     * unblockPIN uses it under flag 0x40. It does not check token presence, load objects or change
     * loggedAsUser. On failure the session field becomes null.
     */
    public void openSessionEllips(byte[] pin) throws CapiException {
        final boolean asSecurityOfficier = true;
        try {
            logger.debug("before closeAllSessions");
            if (this.session != null) {
                this.session.close();
            }
            this.session = this.tokenslot.openSession(6, null, null);
            applySessionConfig((NativePKCS11Session) this.session);
            logger.debug("before login");
            this.session.loginellips(asSecurityOfficier, pin);
        }
        catch (PKCS11Exception pkcs11_e) {
            this.session = null;
            logger.debug(pkcs11_e.getMessage() + " code: " + pkcs11_e.getCode());
            throw pkcs11_e.toCapiException(asSecurityOfficier);
        }
    }

    /**
     * Builds a PKCS#10 request by hand. The key's bit string is rewrapped under rsaEncryption with
     * NULL parameters, the request info is DER-encoded and signed with SHA256withRSA through the
     * provider from SellatecSingleton, and the signature is packed with the matching algorithm
     * identifier. No attributes are included. A null subject or key gives
     * IllegalArgumentException.
     */
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key,
                                                                   PrivateKey signingKey) throws Exception {
        if (null == subject) {
            throw new IllegalArgumentException("subject must not be null");
        }
        if (null == key) {
            throw new IllegalArgumentException("public key must not be null");
        }
        CertificationRequestInfo reqInfo = null;
        SubjectPublicKeyInfo spki = null;
        try {
            spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
            reqInfo = new CertificationRequestInfo(subject, spki, null);
        }
        catch (Exception e) {
            throw new IllegalArgumentException("can't encode public key");
        }
        final Signature sig = Signature.getInstance("SHA256withRSA", SellatecSingleton.getSellatecProvider());
        sig.initSign(signingKey);
        try {
            sig.update(reqInfo.getEncoded("DER"));
        }
        catch (Exception e2) {
            throw new IllegalArgumentException("exception encoding TBS cert request - " + e2);
        }
        // A second request info is built from the same subject and key, so it encodes to the bytes
        // that were signed.
        final CertificationRequestInfo cri = new CertificationRequestInfo(subject, spki, null);
        final CertificationRequest cr = new CertificationRequest(cri, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
                , new DERBitString(sig.sign()));
        return cr;
    }

    /**
     * Looks the provider up by name in the JCA registry, then builds the request as
     * certReq(X500Name, PublicKey, PrivateKey, Provider) does.
     */
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, String provname) throws CapiException {
        return this.certReq(subject, rsapk, rsask, Security.getProvider(provname));
    }

    /**
     * Uses the alias's public key and the key handle from getPrivateKey, with the provider held in
     * ProvUtils.sellatecProvider.
     */
    @Deprecated
    public String certReq(String alias, X500Name subject) throws CapiException {
        return this.certReq(subject, this.getPublicKey(alias), this.getPrivateKey(alias), ProvUtils.sellatecProvider);
    }

    /**
     * A null or empty list becomes a null array, so no subject alternative names are passed on.
     */
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String CN,
                                             List<GeneralNames> variSubjectAlternativeNames, String challengePassword) throws CapiException {
        GeneralNames[] subjectAlternativeNames = null;
        if ((variSubjectAlternativeNames == null) || (variSubjectAlternativeNames.isEmpty())) {
            subjectAlternativeNames = null;
        } else {
            subjectAlternativeNames = variSubjectAlternativeNames.toArray(new GeneralNames[0]);
        }
        return this.generateCertificateRequest(keyType, keyAlgo, keySize, CN, subjectAlternativeNames, challengePassword);
    }

    /**
     * Generates a key pair under a label chosen by the card family's strategy and returns the
     * DER-encoded PKCS#10 request for it. DS keys are signing-only and need a family with a DS
     * strategy plus at least 2048 bits for RSA or 256 for EC. CNS keys need a CNS strategy, and
     * other key types get both usages. An invalid CN gives 1003. If the request cannot be built,
     * the new key is deleted again.
     */
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String CN,
                                             GeneralNames[] subjectAlternativeNames, String challengePassword) throws CapiException {

        byte[] arrReturn = null;
        int keyUse = 3;
        CertificateFields fields = null;
        try {
            fields = new CertificateFields(CN);
        }
        catch (IllegalArgumentException ex) {
            PKCS11Token.logger.error(ex.getMessage(), ex);
            throw new CapiException("Invalid CN: " + CN, 1003);
        }
        if (keyType == KeyType.DS) {
            keyUse = 1;
            if (this.cardFamily == null) {
                throw new CapiException("No strategy to generate qualified signature key", 3011);
            }
            if (this.cardFamily.getDsStrategy() == DSStrategy.NONE) {
                throw new CapiException("No strategy to generate qualified signature key", 3011);
            }
            if (keyAlgo == KeyAlgo.RSA) {
                if (keySize < 2048) {
                    throw new CapiException("Invalid Key Size for qualified signature key", 3011);
                }
            } else if (keySize < 256) {
                throw new CapiException("Invalid Key Size for qualified signature key", 3011);
            }
        } else if (keyType == KeyType.CNS) {
            if (this.cardFamily == null) {
                throw new CapiException("No strategy to generate cns key", 3011);
            }
            if (this.cardFamily.getCnsStrategy() == CNSStrategy.NONE) {
                throw new CapiException("No strategy to generate cns key", 3011);
            }
        }
        // Label patterns and first numbers: generic "GenericKey0" to "GenericKey2", DS LABEL "DS3"
        // to "DS5", and DS LABEL2 "Firma0" to "Firma2". The PORTAL labels and CNS LABEL have no
        // number, so every try uses the same label.
        int counter = 0;
        String label = "GenericKey%d";
        if (keyType == KeyType.DS) {

            if (this.cardFamily.getDsStrategy() == DSStrategy.LABEL) {
                counter = 3;
                label = "DS%d";
            }
            if (this.cardFamily.getDsStrategy() == DSStrategy.LABEL2) {
                label = "Firma%d";
            }

            if (this.cardFamily.getDsStrategy() == DSStrategy.PORTAL) {
                // A leading zero of the month is dropped, so March is written as 3 rather than 03
                // before the year.
                String date = new SimpleDateFormat("MM-yyyy").format(new Date());
                label = "Firma Digitale Qualificata " + (date.startsWith("0") ? date.substring(1) : date);
            }
        } else if (keyType == KeyType.CNS) {
            if (this.cardFamily.getCnsStrategy() == CNSStrategy.LABEL) {
                label = "CNS0";
            }
            if (this.cardFamily.getCnsStrategy() == CNSStrategy.PORTAL) {
                String date = new SimpleDateFormat("MM-yyyy").format(new Date());
                label = "Alias Authentication/CNS " + (date.startsWith("0") ? date.substring(1) : date);
            }
        }
        String finalLabel = "";
        KeyPair pair = null;
        // Up to three tries. genKeyPair runs with mode 0, so a label already in use fails with
        // 10024 and the next number is tried. Error 11002 stops at once, and for CNS any failure
        // ends with 10032. pair is set only after both keys are read back, and a successful try
        // leaves the loop.
        for (int i = counter; i < counter + 3; i++) {
            try {
                finalLabel = String.format(label, i);
                PKCS11Token.logger.debug("Tentativo Creazione Chiave {}", finalLabel);
                this.genKeyPair(finalLabel, keyAlgo, keyUse, keySize, 0);
                pair = new KeyPair(this.getPublicKey(finalLabel), this.getPrivateKey(finalLabel));
            }
            catch (CapiException ex) {
                if (ex.getErrorCode() == 11002) {
                    throw ex;
                }
                PKCS11Token.logger.error("Errore tentativo {} : {}", counter, ex.getMessage());
                if (keyType == KeyType.CNS) {
                    throw new CapiException("Unable To Generate Key", 10032, ex);
                }
            }
            catch (Exception ex) {
                PKCS11Token.logger.error("Errore tentativo {} : {}", counter, ex.getMessage());
                if (keyType == KeyType.CNS) {
                    throw new CapiException("Unable To Generate Key", 10032, ex);
                }
            }
            if (pair != null) {
                break;
            }
        }
        if (pair == null) {
            throw new CapiException("Unable To Generate Key", 10032);
        }
        Provider prov = ProvUtils.sellatecProvider;
        try {
            // CSRUtils builds and signs the request with the pair and the CN-based fields through
            // the provider from ProvUtils.
            final PKCS10CertificationRequest ret = CSRUtils.generateCertificateRequest(prov, pair, fields, subjectAlternativeNames);
            arrReturn = ret.getEncoded();
        }
        catch (NoSuchAlgorithmException | OperatorCreationException | IOException ex2) {
            this.deleteObject(finalLabel);
            throw new CapiException("Unable To Generate Csr", 1003, ex2);
        }
        return arrReturn;
    }

    /**
     * Always false; openSessionWithExtendedAuth is not supported here.
     */
    public boolean requiredExtendedAuth() {
        return false;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean asSecurityOfficier, String pin,
                                                                 ExtendedCredentials cred) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds and signs a PKCS#10 request with SHA256WithRSAEncryption through prov and returns it
     * PEM-encoded. An IllegalStateException and any other builder or signer failure each give 1003
     * with their own message, and so do PEM writing failures.
     */
    public String certReq(X500Name subject, PublicKey rsapk, PrivateKey rsask, Provider prov) throws CapiException {
        CertificationRequestInfo certReqInfo = null;
        CertificationRequest cReq = null;
        PKCS10CertificationRequest p10 = null;
        try {
            logger.debug("creating and signing certreq...");
            logger.debug("subject: " + subject.toString());
            try {

                PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(
                        subject, rsapk);
                p10 = requestBuilder.build(new JcaContentSignerBuilder(
                        "SHA256WithRSAEncryption").setProvider(prov).build(
                        rsask));
            }
            catch (Exception e) {
                throw e;
            }
            logger.debug("certRequest ok");
        }
        catch (IllegalStateException e) {
            logger.debug(e.getMessage());
            throw new CapiException("IllegalStateException", 1003);
        }
        catch (Exception e2) {
            logger.debug(e2.getMessage());
            throw new CapiException("NoSuchProviderException", 1003);
        }
        try {
            final StringWriter strWriter = new StringWriter();
            final PEMWriter pemWrt = new PEMWriter(strWriter);
            pemWrt.writeObject(p10);
            pemWrt.close();
            return new String(strWriter.getBuffer());
        }
        catch (Exception e3) {
            logger.debug(e3.getMessage());
            throw new CapiException("Exception saving PEM certificate Requet", 1003);
        }
    }

    /**
     * Cns information method
     */
    public boolean isOpenCns() {
        // Tests whether the current session can write by rewriting the PDATA data object. An
        // existing object gets its own content back through mode 1, which deletes and then
        // creates. Without one, a fixed padded text is written and deleted again. Any write
        // failure gives false, and so does a missing family or one without a CNS strategy.
        if (this.cardFamily == null) {
            return false;
        }
        if (this.cardFamily.getCnsStrategy() == CNSStrategy.NONE) {
            return false;
        }
        byte[] pdata = null;

        try {
            pdata = this.getData("PDATA");
        }
        catch (Exception ex) {
            if (!(ex instanceof CapiException) && ((CapiException) ex).getErrorCode() == 10020) {
                PKCS11Token.logger.error(ex.getMessage(), ex);
            }
        }
        try {
            if (pdata == null) {
                final String data = "ciao                                                                                                                                                                                                                                                                                                                                                                                                           ";
                this.setData("PDATA", data.getBytes(), 1);
                this.deleteObject("PDATA");
            } else {
                this.setData("PDATA", pdata, 1);
            }
        }
        catch (Exception ex2) {
            PKCS11Token.logger.error(ex2.getMessage(), ex2);
            return false;
        }
        return true;
    }

    /**
     * Deletes every key entry whose public key matches no certificate in the index, comparing each
     * key with every entry. Aliases are collected first and deleted afterwards, because
     * deleteObject removes entries from objects and would break the loop over its key set.
     */
    public void cleanCard() throws CapiException {
        if (this.objects == null) {
            throw new CapiException("Session not opened", 10013);
        }
        logger.debug("cleanCard...");
        final List<String> keyToRemove = new ArrayList<String>();
        for (final String alias : this.objects.keySet()) {
            if ((this.getObjectType(alias) & 0xC) <= 0) {
                //NOT A KEY
                continue;
            }
            final PublicKey pk = this.getPublicKey(alias);
            boolean certFound = false;
            for (final String aliasCert : this.objects.keySet()) {
                //CERT
                if (this.findObject(aliasCert, PKCS11_CERT) == null) {
                    continue;
                }
                //getcert
                final Certificate cert = new Certificate(this.getCert(aliasCert).getBytes());
                if (cert.getPublicKey().equals(pk)) {
                    certFound = true;
                    break;
                }
            }
            if (!certFound) {
                keyToRemove.add(alias);
            }
        }
        for (final String alias : keyToRemove) {
            this.deleteObject(alias);
        }
    }

    /**
     * Resets a card to its family defaults, in order. The PUK is changed to the default PUK, which
     * is then used to unblock the PIN to the default PIN. A user session with the default PIN then
     * deletes every indexed entry, and the session is closed in finally. A family without a
     * default PUK gives 11002. If a step fails, later ones do not run, so the card can be left
     * with the default PUK and its old PIN.
     */
    public void resetToken(String puk) throws CapiException {
        try {
            if (this.cardFamily == null || this.cardFamily.getDefaultPUK() == null) {
                throw new CapiException("Unable to reset unknown cards", 11002);
            }
            logger.debug("resetCard...");
            this.changePUK(puk, this.cardFamily.getDefaultPUK());
            this.unblockPIN(this.cardFamily.getDefaultPUK(), this.cardFamily.getDefaultPIN());
            this.openSession(false, this.cardFamily.getDefaultPIN());
            if (this.objects.size() > 0) {
                final List<String> objectToDelete = new ArrayList<String>();
                objectToDelete.addAll(this.objects.keySet());
                for (final String objectId : objectToDelete) {
                    this.deleteObject(objectId);
                }
            }
        }
        finally {
            this.closeSession();
        }
    }

    /**
     * When the object is finalized while the library is still loaded, finalizeLib runs and an info
     * line is logged.
     */
    @Override
    public void finalize() throws Throwable {
        if (this.pkcs11 != null) {
            logger.info("Token pkcs11 non chiuso");
            this.finalizeLib();
        }
        super.finalize();
    }

    public void createDsFs(final FSStrategyParameters params) throws CapiException {
        // Builds the signature file system when the family has an FS strategy: NONE gives
        // UnsupportedOperationException, and a missing token gives 10011. Any open session is
        // closed first, so the generator works on the slot directly and the object index is gone
        // afterwards. Only the strategy value tested below acts, and it requires
        // AthenaFsStrategyParameters, else 1002.
        if (this.cardFamily.getFsStrategy() == FSStrategy.NONE) {
            throw new UnsupportedOperationException("Not supported TokenParameters.");
        }
        if (!this.isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        if (this.isSessionOpen()) {
            this.closeSession();
        }
        if (this.cardFamily.getFsStrategy() == FSStrategy.ATHENA) {
            if (!(params instanceof AthenaFsStrategyParameters)) {
                throw new CapiException("Invalid Parameters", 1002);
            }
            final AthenaDsFsGenerator generator = new AthenaDsFsGenerator((NativePKCS11) this.pkcs11, (NativePKCS11Slot) this.tokenslot, (AthenaFsStrategyParameters) params);
            generator.generateDsFs();
        }
    }

    public DsPinCallBack getDsPinCallBack() {
        return dsPinCallBack;
    }

    /**
     * A non-null callback enables doSign's PIN retries, and null turns them off.
     */
    public void setDsPinCallBack(DsPinCallBack dsPinCallBack) {
        this.dsPinCallBack = dsPinCallBack;
    }

    /**
     * Token bit4id can has session property
     */
    private boolean isBit4IdMiddeleware() throws CapiException {
        // Detects middleware support by trying to read the dspinusegui session parameter: a
        // PKCS11Exception means no support, and success means support. It needs a session, else
        // 10040.
        if (this.session == null) {
            throw new CapiException("session object not found", 10040);
        }

        try {
            ((NativePKCS11Session) this.session).getTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_USE_GUI);
        } catch (PKCS11Exception ex) {
            return false;
        }

        return true;
    }

    private boolean canBit4IdCallBack() throws CapiException {
        // True only when the parameter is present and reads exactly "false".
        if (this.isBit4IdMiddeleware()) {
            return ((NativePKCS11Session) this.session).getTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_USE_GUI).equals("false");
        }
        return false;
    }

    private Bit4IDConfigPkcs11Params getEnableSessionGui() {
        // An explicit ENABLE or DISABLE from the setter wins. With DEFAULT, the system property
        // below decides when it is exactly "true" or "false", compared case-sensitively; otherwise
        // DEFAULT is returned.
        if (this.enableSessionGui == Bit4IDConfigPkcs11Params.DEFAULT
                && System.getProperty("zalmeno.pkcs11.dsPinUseGuiSys") != null) {
            if (System.getProperty("zalmeno.pkcs11.dsPinUseGuiSys").equals("true")) {
                return Bit4IDConfigPkcs11Params.ENABLE;
            } else if (System.getProperty("zalmeno.pkcs11.dsPinUseGuiSys").equals("false")) {
                return Bit4IDConfigPkcs11Params.DISABLE;
            }
        }
        return this.enableSessionGui;
    }

    public void setEnableSessionGui(Bit4IDConfigPkcs11Params enableSessionGui) {
        this.enableSessionGui = enableSessionGui;
    }

    private Bit4IDConfigPkcs11Params getEnableDSPinIsCnsPin() {
        // Same resolution as getEnableSessionGui, for the PIN-sharing setting and its own system
        // property.
        if (this.enableDSPinIsCnsPin == Bit4IDConfigPkcs11Params.DEFAULT
                && System.getProperty("zalmeno.pkcs11.dsPinIsCnsPinSys") != null) {
            if (System.getProperty("zalmeno.pkcs11.dsPinIsCnsPinSys").equals("true")) {
                return Bit4IDConfigPkcs11Params.ENABLE;
            } else if (System.getProperty("zalmeno.pkcs11.dsPinIsCnsPinSys").equals("false")) {
                return Bit4IDConfigPkcs11Params.DISABLE;
            }
        }
        return this.enableDSPinIsCnsPin;
    }

    public void setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params enableDSPinIsCnsPin) {
        this.enableDSPinIsCnsPin = enableDSPinIsCnsPin;
    }

    public boolean isSessionDsPinIsCnsPin() throws CapiException {
        // Reads the live dspiniscnspin value of the session, not this instance's setting, so
        // doSign sees the value the session has at that moment.
        if (this.isBit4IdMiddeleware()) {
            return ((NativePKCS11Session) this.session).getTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_IS_CNS_PIN).equals("true");
        }
        return false;
    }

    public boolean isSessionDsPinGuiEnable() throws CapiException {
        // Reads the live dspinusegui value of the session; true only for exactly "true".
        if (this.isBit4IdMiddeleware()) {
            return ((NativePKCS11Session) this.session).getTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_USE_GUI).equals("true");
        }
        return false;
    }

    public boolean isLockGeneratedTokenObject() {
        return lockGeneratedTokenObject;
    }

    public void setLockGeneratedTokenObject(boolean lockGeneratedTokenObject) {
        this.lockGeneratedTokenObject = lockGeneratedTokenObject;
    }

    private void applySessionConfig(NativePKCS11Session sessione) throws CapiException {
        // Writes each setting to the session only when it resolves to ENABLE or DISABLE; DEFAULT
        // leaves the middleware's own value. Sessions without the parameters are left unchanged.
        if (this.isBit4IdMiddeleware()) {

            //guiDs
            if (this.getEnableSessionGui() != Bit4IDConfigPkcs11Params.DEFAULT) {
                if (this.getEnableSessionGui() == Bit4IDConfigPkcs11Params.ENABLE) {
                    sessione.setTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_USE_GUI, "true");
                } else {
                    sessione.setTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_USE_GUI, "false");
                }
            }
            //guiCNsPin
            if (this.getEnableDSPinIsCnsPin() != Bit4IDConfigPkcs11Params.DEFAULT) {
                if (this.getEnableDSPinIsCnsPin() == Bit4IDConfigPkcs11Params.ENABLE) {
                    sessione.setTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_IS_CNS_PIN, "true");
                } else {
                    sessione.setTokenParam(BIT4ID_TOKEN_PROP_DS_PIN_IS_CNS_PIN, "false");
                }
            }
        }
    }

}

/*
 * Manages one PKCS#11 token slot for the TokenSpi interface. initializeLib loads the native
 * library and parses the slot and behaviour flags, and isTokenInserted binds tokenSlot. The
 * openSession variants open a read-write session, log in and, for user and public sessions, run
 * loadObjects, which indexes key, certificate, data and secret objects by CKA_ID and by label. Key
 * generation, key import and certificate or data writes create objects in that session and
 * register them through addObject. removeObjects destroys objects and drops their entries, so both
 * maps follow the token. Lookups by alias need a loaded session; closeSession or finalizeLib logs
 * out and releases.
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
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Holds at most one session in the session field. openSession(soLogin, credential),
 * openPublicSession, openSessionAuthPath and openSessionEllips close the previous session before
 * replacing it. openSession with a slot argument overwrites the field without closing. Apart from
 * loadObjects and the per-object block in loadPublicKey, instance state is read and written
 * without locking.
 */
public class PKCS11Token extends TokenSpi {

    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Set by initializeLib(TokenParameters) or setCardFamily. While it is null,
     * generateCertificateRequest refuses DS and CNS keys with 3011, isOpenCns answers false and
     * resetToken throws 11002.
     */
    private CardFamily cardFamily = null;
    /**
     * Used only on the RSA path of doSign, after a driver error while signing. When it is null,
     * that first error is rethrown unchanged.
     */
    private DsPinCallBack dsPinCallBack = null;

    /**
     * Static and public, so one value applies to every instance in the process. When true, the
     * CKA_IDs made by setCert(byte[]) and generateUniqueId are the first eight Base64 characters
     * of the input bytes, stored as ASCII, instead of the raw bytes.
     */
    public static boolean mcccompatibilitymode = true;

    /**
     * Null until initializeLib succeeds, and null again after finalizeLib. loadObjects locks on
     * this object for the whole rebuild, and finalize treats a non-null value as a library that
     * was never released.
     */
    private PKCS11 pkcs11 = null;
    /**
     * Bound by selectTokenSlot. isTokenInserted first asks this slot and rebinds only when the
     * field is null, the slot reports no token, or the query throws.
     */
    private PKCS11Slot tokenSlot = null;
    /**
     * Refreshed by isTokenInserted only when flag 0x80 is set. getLibInfo reads it on that path,
     * so its values are only as fresh as the last presence check.
     */
    private PKCS11SlotInfo slotInfo = null;
    /**
     * Cache kept by getCachedTokenInfo together with the timestamp below. A value is reused until
     * more than 4500 ms have passed since cachedTokenInfoTime, which holds
     * System.currentTimeMillis.
     */
    private PKCS11TokenInfo cachedTokenInfo = null;
    private long cachedTokenInfoTime = 0;
    /**
     * The one open session. It is set to null when an open method fails with a PKCS11Exception,
     * and by closeSession and finalizeLib.
     */
    private PKCS11Session session = null;
    /**
     * Nine strings built by initializeLib. Indexes 0 to 4 describe the library and the bridge.
     * Indexes 5 to 8 hold N/A here; getLibInfo fills them with slot and token details in a copy
     * when a token is present.
     */
    private String[] libInfo = null;

    private String libName = null;
    /**
     * -1 selects the first slot that getFirstTokenSlot returns. Any other value must equal a
     * native slot ID, otherwise selectTokenSlot throws 10014.
     */
    private int slotId = -1;
    /**
     * Bit mask from the third initialization parameter. 1 blocks canImport and 2 blocks canExport.
     * 4 and 0x200 change attributes of generated keys, and 8 and 0x10 choose the canUnblock
     * answer. 0x20 skips login, and 0x40 changes the serial, unblock and exponent paths. 0x80
     * enables cached info and metadata supplied by the caller. 0x100 changes label handling in
     * loadObjects.
     */
    private int flags = 0;

    /**
     * Prefix of the temporary labels that loadObjects gives to key entries under flag 0x100. An
     * entry that still carries the prefix after the certificate pass takes the CKA_LABEL of its
     * first object.
     */
    private byte[] dummyLabelBytes = new byte[]{(byte) 0x7a, (byte) 0x7b, (byte) 0x7c, (byte) 0x7d, (byte) 0x7e, (byte) 0x7f};
    /**
     * Reset at the start of each loadObjects, so temporary labels are numbered _1, _2 and so on
     * within one load.
     */
    private int dummyLabelCounter = 0;
    /**
     * Static, so the value is shared by every token in the process. initializeLib resets it from
     * parameter 5; flag 0x200 adds it in genKeyPair for its own instance.
     */
    private static boolean ckaPrivateAttribute = false;

    /**
     * Both maps are null until loadObjects runs. closeSession clears only objectsByLabel, and it
     * is that null the "Session not opened" (10013) checks test.
     */
    private HashMap<String, KeyEntry> objectsByLabel = null; // all entries, referenced by label
    /**
     * Keys are the lowercase hex of the CKA_ID bytes, as Hex.encode writes them. Data and
     * secret-key objects are never placed in this map, only in objectsByLabel.
     */
    private HashMap<String, KeyEntry> objectsById = null; // key and certificate entries, referenced by CKA_ID

    //forza il flag lock per gli oggetti generati
    private boolean lockGeneratedTokenObject = false;

    //Permette con il setEnableSessionGui di inizializzare il flag su enabled
    private Bit4IDConfigPkcs11Params enableSessionGui = Bit4IDConfigPkcs11Params.DEFAULT;
    /**
     * DEFAULT leaves the driver value alone unless the system property
     * zalmeno.pkcs11.dsPinIsCnsPinSys is exactly true or false. setEnableDSPinIsCnsPin changes it,
     * and applySessionParams pushes it into each new session.
     */
    private Bit4IDConfigPkcs11Params dsPinIsCnsPin = Bit4IDConfigPkcs11Params.DEFAULT;

    /**
     * Set only by openSession(soLogin, credential) after a user login without flag 0x20.
     * changePIN, changePUK and the PIN retry in doSign branch on it. It is cleared by
     * closeSession, finalizeLib and the forced logout in unblockPIN.
     */
    private boolean userLoggedIn = false;

    public PKCS11Token() {
        logger.debug("build new PKCS11Token");
    }

    /**
     * Answers from the in-memory label map, not from the token, so it only reflects objects
     * present at the last loadObjects or added since through addObject. It throws 10013 before any
     * load.
     */
    public boolean exist(String alias) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }

        return objectsByLabel.containsKey(alias);
    }

    /**
     * Sets libName and slotId as a side effect, the same way initializeLib does. Example: {"lib",
     * "2"} gives "lib(slot=2)", and a missing or null second element gives "lib(slot=-1)". A slot
     * that is not a number throws NumberFormatException, which is not wrapped here.
     */
    public String generateID(String[] params) {
        libName = params[0];
        slotId = -1;
        if ((params.length > 1) && (params[1] != null)) {
            slotId = Integer.parseInt(params[1]);
        }
        return (libName + "(slot=" + slotId + ")");
    }

    /**
     * The boolean is ignored; the call only delegates to the array form.
     */
    @Deprecated
    public void initializeLib(String[] params, boolean softSia) throws CapiException {
        logger.debug("[PKCS11TokenConstants.initializeLib] con parametro tokenSoftSia");
        this.initializeLib(params);
    }

    /**
     * Positional parameters: 0 is the library path (required), 1 the native slot ID, 2 the flags,
     * 3 a long that is only parsed, and 5 turns on ckaPrivateAttribute when it starts with y or Y.
     * Index 4 is never read. Any parse error becomes 1002 before the library is loaded.
     */
    public void initializeLib(String[] params) throws CapiException {
        initProviders(this);

        logger.debug("parsing pkcs11 args");
        if ((params == null) || (params.length <= 0) || (params[0] == null)) {
            throw new CapiException("Null parameters", 1001);
        }
        libName = params[0];
        slotId = -1;
        flags = 0;
        // Reset on every call, so a value left by an earlier initialization is dropped unless
        // parameter 5 sets it again. Because the field is static, this also affects other
        // instances.
        ckaPrivateAttribute = false;
        try {
            if ((params.length > 1) && (params[1] != null)) {
                slotId = Integer.parseInt(params[1]);
            }
            if ((params.length > 2) && (params[2] != null)) {
                flags = Integer.parseInt(params[2]);
            }

            if ((params.length > 3) && (params[3] != null)) {
                // The value is discarded. Parsing it only makes a malformed fourth parameter fail
                // the whole call with 1002.
                Long.parseLong(params[3]);
            }

            if ((params.length > 5) && (params[5] != null)
                    && (params[5].toLowerCase().startsWith("y"))) {
                ckaPrivateAttribute = true;
            }

            logger.debug(new StringBuilder().append("using ckaprivate attribute set to ").append(ckaPrivateAttribute).toString());
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Invalid parameters", 1002);
        }
        try {
            logger.debug(new StringBuilder().append("loading actalisjpkcs11 library, then loading p11library: ").append(params[0]).toString());

            //I surely have a native library
            pkcs11 = NativePKCS11.getInstance(params[0], true);

            logger.debug("loaded  actalisjpkcs11 library");
            // The library info is read once here and frozen into libInfo. Later calls to
            // getLibInfo reuse these first five strings.
            PKCS11Info info = pkcs11.getInfo();
            logger.debug(new StringBuilder().append("library info:\n").append(info).toString());
            libInfo = new String[9];
            libInfo[0] = new StringBuilder().append("Cryptoki ").append(versionString(info.cryptokiVersion())).append(" (java bridge v").append(pkcs11.getBridgeVersion()).append(")").toString();
            libInfo[1] = (libName + " (slot=" + slotId + " flags=" + flags + ")");
            libInfo[2] = info.libraryDescription();
            libInfo[3] = versionString(info.libraryVersion());
            libInfo[4] = info.manufacturerID();
            libInfo[5] = "N/A";
            libInfo[6] = "N/A";
            libInfo[7] = "N/A";
            libInfo[8] = "N/A";
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Cannot link Library", 11000);
        } catch (UnsatisfiedLinkError e) {
            logger.debug(e.getMessage());
            throw new CapiException("Cannot link Library", 11000);
        } catch (Error e) {
            logger.debug(e.getMessage());
            throw new CapiException("Cannot link Library", 11000);
        }
    }

    /**
     * Turns a Card into the string parameters: the driver path of the family's selected library,
     * the slot's native ID and, for the family named below, flags "4". It then delegates to
     * initializeLib. Example: native slot 3 of that family gives {drive, "3", "4"}, so generated
     * and imported private keys get CKA_SENSITIVE TRUE. Any other TokenParameters type throws
     * UnsupportedOperationException.
     */
    public void initializeLib(TokenParameters parameters) throws CapiException {
        if (parameters instanceof Card) {
            Card description = (Card) parameters;
            cardFamily = description.getCardFamily();

            List<String> parameterList = new LinkedList<>();
            parameterList.add(cardFamily.getSelected_lib().getDrive());
            // The slot must be a NativePKCS11Slot, otherwise the cast throws ClassCastException.
            parameterList.add(String.format("%d", ((NativePKCS11Slot) description.getSlot()).getNativeID()));
            if (cardFamily.getName().equalsIgnoreCase("GEMALTO")) {
                parameterList.add("4");
            }

            initializeLib(parameterList.toArray(new String[0]));
        } else {
            throw new UnsupportedOperationException("Not supported TokenParameters.");
        }
    }

    public void setCardFamily(CardFamily setCardFamily) {
        cardFamily = setCardFamily;
    }

    /**
     * Each release step is guarded on its own. A failing logout or close, including the
     * NullPointerException when no session exists, is only logged and does not stop the library
     * from being unloaded or the fields from being reset.
     */
    public void finalizeLib() {
        try {
            session.logout();
            userLoggedIn = false;
        } catch (Exception ex2) {
            logger.debug(ex2.getMessage());
        }

        try {
            session.close();
        } catch (Exception e) {
            logger.info(e.getMessage());
        }

        try {
            logger.debug("unloadLibrary ?");
            ((NativePKCS11) pkcs11).unloadLibrary();
        } catch (Exception ex) {
            logger.debug(ex.getMessage());
        } catch (Error ex) {
            logger.debug(ex.getMessage());
        }
        pkcs11 = null;
        session = null;
        tokenSlot = null;
        slotInfo = null;
        libName = null;
        slotId = -1;
        flags = 0;
        libInfo = null;
        removeProvider("Sellatec");
        logger.debug("closed Sellatec security provider");
    }

    /**
     * Returns the stored array as it is when no token is present or any query fails. Otherwise it
     * returns a new nine-element array: 0 to 4 are copied from libInfo, 5 and 6 come from the
     * slot, and 7 and 8 from the token's model and manufacturer.
     */
    public String[] getLibInfo() {
        try {
            if (!isTokenInserted()) {
                return libInfo;
            }

            String token[] = new String[9];
            for (int i = 0; i < 5; i++) {
                token[i] = libInfo[i];
            }
            PKCS11TokenInfo tokenInfo;
            // With 0x80 it uses the slotInfo that the isTokenInserted call above just refreshed,
            // plus the time-cached token info, instead of fresh driver calls.
            if ((flags & 0x80) != 0) {
                token[5] = slotInfo.description();
                token[6] = slotInfo.manufacturer();
                tokenInfo = getCachedTokenInfo();
                logger.debug("get info from token");

                token[7] = tokenInfo.model();
                token[8] = tokenInfo.manufacturer();
            } else {
                logger.debug("getting info ... ");
                PKCS11SlotInfo ts = tokenSlot.getInfo();
                logger.debug("get info from tokenslot.");
                token[5] = ts.description();
                token[6] = ts.manufacturer();
                tokenInfo = tokenSlot.getTokenInfo();
                logger.debug("get info from token.");
                token[7] = tokenInfo.model();
                token[8] = tokenInfo.manufacturer();
            }
            return token;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return libInfo;
        }
    }

    /**
     * Works in two stages. A bound slot that reports a token answers true at once. Otherwise, or
     * if that query throws, selectTokenSlot rebinds the slot. Errors 10014 and 11004 from
     * selecting are rethrown, and every other failure yields false. Without 0x80, a successful
     * selection returns true without reading the presence bit again.
     */
    public boolean isTokenInserted() throws CapiException {
        logger.debug("isTokenInserted?");
        if (tokenSlot != null) {
            try {
                if ((flags & 0x80) != 0) {
                    slotInfo = tokenSlot.getInfo();
                    logger.debug("get info from tokenslot");
                    if (slotInfo.tokenPresent()) {
                        return true;
                    }
                } else if (tokenSlot.getInfo().tokenPresent()) {
                    logger.debug("tokenPresent into tokenslot");
                    return true;
                }
            } catch (Exception e) {
                logger.debug(e.getMessage());
                logger.debug("...but the exception is ignored");
            }
        }

        // Reached when no slot is bound, the bound slot reports no token, or its query threw.
        try {
            selectTokenSlot();
            if ((flags & 0x80) != 0) {
                slotInfo = tokenSlot.getInfo();
                logger.debug("get info after gettokenslot");
                if (slotInfo.tokenPresent()) {
                    logger.debug("token present");
                } else {
                    return false;
                }
            }
        } catch (CapiException e) {
            if (e.getErrorCode() == 10014) {
                throw e;
            }
            if (e.getErrorCode() == 11004) {
                throw e;
            }
            logger.debug(e.getMessage());
            return false;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            logger.debug("exception is ignored");
            return false;
        }
        return true;
    }

    public String getLibName() {
        return libName;
    }

    /**
     * The isTokenInserted check can rebind tokenSlot before the label is read. Under 0x80 the
     * label can come from token info up to 4500 ms old.
     */
    public String getLabel() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            PKCS11TokenInfo tokenInfo;
            if ((flags & 0x80) != 0) {
                tokenInfo = getCachedTokenInfo();
                logger.debug("get info from token");
            } else {
                tokenInfo = tokenSlot.getTokenInfo();
            }
            return tokenInfo.label();
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
    }

    public String getSerialNumber() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            String serial;

            // With 0x40 the token label is returned as the serial number, from the cache when 0x80
            // is also set. Otherwise the serial always comes from a fresh getTokenInfo call,
            // whatever 0x80 says.
            if ((flags & 0x40) != 0) {
                PKCS11TokenInfo tokenInfo;
                if ((flags & 0x80) != 0) {
                    tokenInfo = getCachedTokenInfo();
                    logger.debug("get info from token");

                } else {
                    tokenInfo = tokenSlot.getTokenInfo();
                }
                serial = tokenInfo.label();
            } else {
                serial = tokenSlot.getTokenInfo().serialNumber();
            }
            return serial;
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
    }

    /**
     * Returns freePrivateMemory as the driver reports it, with no unit conversion. The 10011
     * thrown inside the try is not caught by the PKCS11Exception handler and reaches the caller
     * unchanged.
     */
    public int getFreeSpace() throws CapiException {
        try {

            if (!isTokenInserted()) {
                throw new CapiException("Token not inserted", 10011);
            }
            PKCS11TokenInfo tokenInfo;
            if ((flags & 0x80) != 0) {
                tokenInfo = getCachedTokenInfo();
                logger.debug("get info from token");
            } else {
                tokenInfo = tokenSlot.getTokenInfo();
            }
            return tokenInfo.freePrivateMemory();
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
    }

    /**
     * Reuses the current session only when it is open and a user is logged in. Otherwise it closes
     * any session and opens a user session with oldPin, which also reloads both maps, and closes
     * that session at the end. A wrong oldPin therefore fails inside openSession before setPIN
     * runs.
     */
    public void changePIN(String oldPin, String newPin) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        boolean newSession = false;
        // A session that is open but logged in as SO, or not logged in, counts as unusable here
        // and is replaced.
        if (!isSessionOpen() || !userLoggedIn) {
            newSession = true;
        }

        if (newSession) {
            if (isSessionOpen()) {
                closeSession();
            }
            openSession(false, oldPin);
        }
        try {
            try {
                session.setPIN(oldPin, newPin);
            } catch (PKCS11Exception e) {
                logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                throw e.toCapiException();
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
        } finally {
            // only a session opened here is closed here
            if (newSession) {
                closeSession();
            }
        }
    }

    /**
     * Opens a fresh SO session with oldPuk when no session is open or a user is logged in. An open
     * session without a user login is reused and left open afterwards. setPIN then replaces the
     * current SO credential with the second argument.
     */
    public void changePUK(String oldPuk, String newPin) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        boolean closeSession = false;
        if (!isSessionOpen() || userLoggedIn) {
            closeSession = true;
        }

        if (closeSession) {
            if (isSessionOpen()) {
                closeSession();
            }
            openSession(true, oldPuk);
        }
        try {
            try {
                session.setPIN(oldPuk, newPin);
            } catch (PKCS11Exception e) {
                logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                throw e.toCapiException();
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
        } finally {
            if (closeSession) {
                closeSession();
            }
        }
    }

    /**
     * Always starts by closing any open session. With 0x40 it logs in through openSessionEllips
     * with the hex-encoded PUK and calls setPINellips with that value for both arguments. It then
     * logs out and sets the user PIN through changePIN with a fixed literal as the old PIN.
     * Otherwise it logs in as SO with the PUK and calls initPIN. Both paths end with closeSession.
     */
    public void unblockPIN(String oldPuk, String newPin) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        if (isSessionOpen()) {
            closeSession();
        }

        if ((flags & 0x40) != 0) {
            // Hex.encode returns the ASCII hex digits. Example: PUK "1234" becomes the eight bytes
            // "31323334".
            byte[] defaultPin = Hex.encode(oldPuk.getBytes());
            openSessionEllips(defaultPin);
            try {
                logger.debug("setPIN ... ");
                session.setPINellips(defaultPin, defaultPin);
                // force logout
                try {
                    session.logout();
                    userLoggedIn = false;
                } catch (Exception ex) {
                }
            } catch (PKCS11Exception e) {
                logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                throw e.toCapiException();
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
            logger.debug("unblocking to default Ellips PIN done");

            // changePIN sees a session that is logged out, so it opens and closes its own user
            // session. The later closeSession then finds session already null, and its errors are
            // ignored.
            changePIN("12345", newPin);

            logger.debug("unblocking PIN done");

            closeSession();

        } else {
            openSession(true, oldPuk);
            logger.debug("unblocking PIN ... ");
            try {
                session.initPIN(newPin);
            } catch (PKCS11Exception e) {
                logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                // CKR_PIN_INCORRECT
                if (e.getCode() == 160) {
                    // Only this driver code gets its own CapiException 2011. Every other
                    // PKCS11Exception keeps the generic mapping through toCapiException.
                    throw new CapiException("PIN not blocked or operation invalid", 2011);
                }
                throw e.toCapiException();
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
            logger.debug("unblocking PIN done");

            closeSession();
        }
    }

    /**
     * When slot differs from slotId, the field is overwritten and selectTokenSlot rebinds
     * tokenSlot. This happens without a presence check and without closing an existing session.
     * Unlike the two-argument form, it never changes userLoggedIn.
     */
    public void openSession(boolean soLogin, String credential, int slot) throws CapiException {
        try {
            if (slotId != slot) {
                slotId = slot;
                selectTokenSlot();
            }
            logger.debug("before openSession");
            // CKF_SERIAL_SESSION | CKF_RW_SESSION
            session = tokenSlot.openSession(6, null, null);
            // Driver token parameters are pushed right after opening and before any login.
            applySessionParams((NativePKCS11Session) session);
            logger.debug(session.getInfo().toString());
            logger.debug("before login");
            // if user have authentication path do not need to login
            if ((flags & 0x20) == 0) {
                session.login(soLogin, credential);

            }
            logger.debug(session.getInfo().toString());
            logger.debug("after openSession loading objects");
            // SO sessions skip loadObjects, so objectsByLabel keeps whatever the last load or
            // closeSession left, possibly null.
            if (!soLogin) {
                loadObjects();
            }
            logger.debug("after openSession loaded objects");
        } catch (PKCS11Exception e) {
            session = null;
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException(soLogin);
        }
    }

    /**
     * Requires a present token and closes any current session first. Login is skipped when flag
     * 0x20 is set, and in that case userLoggedIn also stays as it was. After a successful user
     * login it is true, after an SO login false. Only user sessions rebuild the maps through
     * loadObjects.
     */
    @Override
    public void openSession(boolean soLogin, String credential) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            logger.debug("before closeAllSessions");
            if (session != null) {
                session.close();
            }
            logger.debug("before openSession");
            session = tokenSlot.openSession(6, null, null);
            applySessionParams((NativePKCS11Session) session);
            logger.debug(session.getInfo().toString());
            logger.debug("before login");
            // if user have authentication path do not need to login
            if ((flags & 0x20) == 0) {
                session.login(soLogin, credential);
                userLoggedIn = !soLogin;

            }
            logger.debug(session.getInfo().toString());
            logger.debug("after openSession loading objects");
            if (!soLogin) {
                loadObjects();
            }
            logger.debug("after openSession loaded objects");
        } catch (PKCS11Exception e) {
            session = null;
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException(soLogin);
        }
    }

    /**
     * Opens a session without any login and loads objects. The maps therefore hold only what the
     * token shows to an unauthenticated session, which under PKCS#11 excludes private objects.
     * userLoggedIn is not changed.
     */
    public void openPublicSession() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }

        logger.debug("openPublicSession loading public objects");
        try {
            logger.debug("before closeAllSessions");
            if (session != null) {
                session.close();
            }
            logger.debug("before openSession");
            session = tokenSlot.openSession(6, null, null);
            applySessionParams((NativePKCS11Session) session);
            logger.debug(session.getInfo().toString());
            loadObjects();
        } catch (PKCS11Exception e) {
            session = null;
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException(false);
        }
    }

    /**
     * Reads the token's own flags into a local variable that shadows the field. Without the
     * protected authentication path bit it throws code 84 before touching the session. It then
     * reopens the session and logs in through that path with no credential. Maps are rebuilt only
     * for user logins, and userLoggedIn is not changed.
     */
    public void openSessionAuthPath(boolean soLogin) throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            int flags;
            if ((this.flags & 0x80) != 0) {
                PKCS11TokenInfo tokenInfo = getCachedTokenInfo();
                logger.debug("get info from token");
                flags = tokenInfo.flags();
                logger.debug(new StringBuilder().append("Flags: ").append(tokenInfo.flagsToString(" | ")).toString());

            } else {
                flags = tokenSlot.getTokenInfo().flags();
                logger.debug(new StringBuilder().append("Flags: ").append(tokenSlot.getTokenInfo().flagsToString(" | ")).toString());
            }
            // CKF_PROTECTED_AUTHENTICATION_PATH
            if ((flags & 0x100) == 0) {
                // CKR_FUNCTION_NOT_SUPPORTED
                throw new PKCS11Exception(84);
            }
            logger.debug("before closeAllSessions");
            if (session != null) {
                session.close();
            }
            session = tokenSlot.openSession(6, null, null);
            applySessionParams((NativePKCS11Session) session);
            logger.debug("before login");
            session.loginAuthPath(soLogin);

            if (!soLogin) {
                logger.debug(session.getInfo().toString());
                logger.debug("after openSession loading objects");
                loadObjects();
                logger.debug("after openSession loaded objects");
            }
        } catch (PKCS11Exception e) {
            session = null;
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException(soLogin);
        }
    }

    /**
     * Logout and close are attempted separately and their errors ignored, so this can run with a
     * null or already closed session. Afterwards objectsByLabel is null, so every alias lookup
     * reports 10013 until the next load. objectsById is left as it is.
     */
    @Override
    public void closeSession() throws CapiException {
        try {
            session.logout();
            userLoggedIn = false;
        } catch (Exception ex) {
        }
        try {
            session.close();
        } catch (Exception ex) {
        }
        session = null;
        objectsByLabel = null;
    }

    /**
     * Reads the PKCS#11 session state. States 2 and 3 count as open. Any other state, a null
     * session or a failing getInfo counts as closed, so a read-only or SO session reports false.
     */
    public boolean isSessionOpen() throws CapiException {
        logger.debug("isSessionOpen ?");
        if (session == null) {
            return false;
        }
        int state;
        try {
            logger.debug("isSessionOpen: session.getInfo().state() ? ");
            state = session.getInfo().state();
            logger.debug(new StringBuilder().append("isSessionOpen: session.getInfo().state() = ").append(state).toString());
            // CKS_RW_PUBLIC_SESSION
            if (((flags & 0x20) != 0) && (state == 2)) {
                return true;
            }
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return false;
        }
        // CKS_RW_USER_FUNCTIONS
        if (state == 3) {
            return true;
        }
        // CKS_RW_PUBLIC_SESSION
        if (state == 2) {
            return true;
        }
        return false;
    }

    /**
     * Keeps labels whose entry kind shares at least one bit with mask and that contain prefix
     * anywhere, not only at the start. A null prefix matches every label. The result follows
     * HashMap iteration order. Example: mask 0x0c and prefix "DS" return both "DS3" and "MyDS"
     * when both entries have kind bits in 0x0c.
     */
    public String[] listObjects(String prefix, byte mask) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            int nObj = 0;
            // Sized for the case where every label matches, then copied into an array of the exact
            // length.
            String[] tmp = new String[objectsByLabel.size()];
            if (tmp.length == 0) {
                return tmp;
            }

            for (String label : objectsByLabel.keySet()) {
                int kind = getObjectType(label);
                if (((kind & mask) != 0) && ((prefix == null) || label.contains(prefix))) {
                    tmp[nObj++] = label;
                }
            }
            if (nObj == 0) {
                return new String[0];
            }
            String[] objectSet = new String[nObj];
            for (int i = 0; i < objectSet.length; i++) {
                objectSet[i] = tmp[i];
            }
            return objectSet;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException(new StringBuilder().append("Internal error: ").append(e.getMessage()).toString(), 10040);
        }
    }

    /**
     * Returns the kind byte stored on the entry. An unknown alias throws 10023, and any unexpected
     * exception during the lookup is also reported as 10023.
     */
    public byte getObjectType(String alias) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            KeyEntry entry = objectsByLabel.get(alias);
            if (entry == null) {
                throw new CapiException("Object not found", 10023);
            }
            return entry.getKind();
        } catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Object not found", 10023);
        }
    }

    /**
     * Looks the alias up in objectsByLabel and returns getEntryId of that entry. An unknown alias
     * gives 10023, the same as getObjectType.
     */
    public String getObjectID(String alias) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            KeyEntry entry = objectsByLabel.get(alias);
            if (entry == null) {
                throw new CapiException("Object not found", 10023);
            }
            return entry.getEntryId();
        } catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Object not found", 10023);
        }
    }

    /**
     * Mode 1 destroys every object of the entry and drops it from the maps. Mode 9 would instead
     * keep a key entry and destroy only one object. A missing alias does nothing and raises no
     * error.
     */
    public void deleteObject(String alias) throws CapiException {
        removeObjects(alias, 1);
    }

    /**
     * First clears the target name through removeObjects with renameFlag. There, 0 throws 10024 if
     * newAlias exists, 2 skips the check entirely, and other values delete the existing entry. It
     * then writes CKA_LABEL on every object of the entry before moving the map key.
     */
    public void renameObject(String oldAlias, String newAlias, int renameFlag) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {
            KeyEntry entry = objectsByLabel.get(oldAlias);
            if (entry == null) {
                throw new CapiException("Object not found", 10023);
            }
            removeObjects(newAlias, renameFlag);
            Object[] tmpObjs = entry.getAllObjects();
            for (int i = 0; i < tmpObjs.length; i++) {
                try {
                    PKCS11Object obj = (PKCS11Object) tmpObjs[i];
                    String tmp = newAlias;
                    logger.debug(new StringBuilder().append("renaming ").append(tmp).toString());
                    // CKA_LABEL
                    obj.setAttributeValue(3, tmp);
                    logger.debug(new StringBuilder().append("renamed  ").append(tmp).toString());
                } catch (PKCS11Exception e) {
                    logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                    throw e.toCapiException();
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                    throw new CapiException("Internal error", 1003);
                }
            }
            // If newAlias is still taken, because renameFlag was 2, putUniqueEntry files the entry
            // as newAlias___1 or higher. The labels on the token still read newAlias.
            entry.setLabel(newAlias);
            objectsByLabel.remove(oldAlias);
            putUniqueEntry(newAlias, entry);
        } catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 10040);
        }
    }

    /**
     * Adds up the sizes of all objects in the entry and turns a negative total into -1. Driver
     * codes 84 and 368, and 130 for a libName starting with etpk, also return -1 instead of an
     * error. An unknown alias throws 10023.
     */
    public int getObjectSize(String alias) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (objectsByLabel.containsKey(alias)) {
            try {
                KeyEntry entry = objectsByLabel.get(alias);
                Object[] objs = entry.getAllObjects();
                int size = 0;
                for (int i = 0; i < objs.length; i++) {
                    size += ((PKCS11Object) objs[i]).size();
                }
                // Covers drivers that report an unavailable size as a negative value, so callers
                // only ever see -1 as the marker.
                if (size < 0) {
                    size = -1;
                }
                return size;
            } catch (PKCS11Exception e) {
                logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                // CKR_FUNCTION_NOT_SUPPORTED
                if (e.getCode() == 84) {
                    return -1;
                }
                // CKR_INFORMATION_SENSITIVE
                if (e.getCode() == 368) {
                    return -1;
                }
                // CKR_OBJECT_HANDLE_INVALID
                if ((e.getCode() == 130) && libName.startsWith("etpk")) {
                    logger.debug("object handle invalid for etoken");
                    return -1;
                }
                throw e.toCapiException();
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 10040);
            }
        }
        throw new CapiException("Object not found", 10023);
    }

    /**
     * Returns 1 when only CKA_SIGN is true and 2 when only CKA_DECRYPT is true on the private key.
     * Otherwise it returns 3, unless isDOD is set. In that case the certificate's key usage bits
     * are tried as a tie-breaker with the same 1, 2 or 3 outcome. Example: both attributes true
     * and isDOD false gives 3.
     */
    public int getKeyUsage(String alias, boolean isDOD) throws CapiException {
        logger.debug(new StringBuilder().append("getting key usage alias=").append(alias).toString());
        PKCS11Object prvK = findObjectByType(alias, 3);
        if (prvK == null) {
            throw new CapiException("Object not found", 10021);
        }
        boolean sign;
        boolean encrypt;
        try {
            logger.debug("getting BOOL attribute SIGN ");
            sign = prvK.getBoolAttributeValue(264); // CKA_SIGN
            logger.debug("get BOOL attribute SIGN ");
            encrypt = prvK.getBoolAttributeValue(261); // CKA_DECRYPT
            logger.debug("get BOOL attribute DECRYPT ");
            if (sign && !encrypt) {
                return 1;
            }
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }

        // Reached with both attributes true or both false.
        if (!sign && encrypt) {
            return 2;
        }
        if (!isDOD) {
            return 3;
        }

        sign = false;
        encrypt = false;
        try {
            String certB64 = getCert(alias);
            Certificate userCert = new Certificate(Util.getBytes(certB64));
            // Only the low eight bits of getKeyUsageBits are tested. Example: bits 0x180 leave the
            // byte 0x80, and both masks give 0, so the result is 3. Bits 0x04 match only mask
            // 0x0c, which gives 2.
            byte keyusage = (byte) (userCert.getKeyUsageBits() % 256);
            if ((keyusage & 0x63) > 0) {
                sign = true;
            }
            if ((keyusage & 0x0c) > 0) {
                encrypt = true;
            }

            if (sign && !encrypt) {
                return 1;
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the certificate, including an alias without
            // one, ends in 3 and raises no error.
            logger.debug(e.getMessage());
            logger.debug("exception ignored");
            return 3;
        }
        if (!sign && encrypt) {
            return 2;
        }
        return 3;
    }

    /**
     * Returns CKA_VALUE of the entry's data object. It throws 10020 when the alias is unknown or
     * has no data object, and isOpenCns reads that code as "absent".
     */
    public byte[] getData(String alias) throws CapiException {
        PKCS11Object data = findObjectByType(alias, 0);
        if (data == null) {
            throw new CapiException("Object not found", 10020);
        }
        try {
            logger.debug("getting DATA attribute value");
            byte[] ba = data.getByteArrayAttributeValue(17); // CKA_VALUE
            logger.debug("get DATA attribute value");
            return ba;
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
    }

    /**
     * removeObjects applies mode to an existing alias first. It then creates a private token data
     * object with a fixed CKA_APPLICATION string, the alias as label and data as value, and
     * registers it. When mode 2 left an old entry in place, the new one is filed under alias___N,
     * and that name is not returned.
     */
    public void setData(String alias, byte[] data, int mode) throws CapiException {

        try {
            removeObjects(alias, mode);
            // CKA_CLASS, CKA_TOKEN, CKA_PRIVATE, CKA_APPLICATION, CKA_LABEL, CKA_VALUE
            int tokenAttrType[] = {0, 1, 2, 16, 3, 17};
            Object tokenAttrValue[] = {PKCS11Object.DATA, Boolean.TRUE, Boolean.TRUE,
                "Ellips", alias, data};

            logger.debug("creating DATA object");
            PKCS11Object tokenData = session.createObject(tokenAttrType, tokenAttrValue);

            logger.debug("created  DATA object");

            addObject(tokenData, alias, 0, null);

        } catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
    }

    /**
     * Returns the certificate's CKA_VALUE as Base64, or null when the value is null. Without 0x80
     * every call reads the token.
     */
    public String getCert(String alias) throws CapiException {
        PKCS11Object certO;
        if ((certO = findObjectByType(alias, 1)) == null) {
            throw new CapiException("Object not found", 10022);
        }
        try {
            logger.debug(new StringBuilder().append("getting Cert alias=").append(alias).toString());
            byte[] cbytes;
            // With 0x80 the first read caches the Base64 text on the entry, and later calls return
            // that cache. Before returning a cached value it checks that the object's CKA_LABEL
            // still equals alias. An entry filed as "a___1" whose object is labelled "a" therefore
            // fails with 10023.
            if ((flags & 0x80) != 0) {
                String ret = null;
                KeyEntry ke;
                if (objectsByLabel == null) {
                    throw new CapiException("Session not opened", 10013);
                }
                if (objectsByLabel.containsKey(alias)) {
                    ke = objectsByLabel.get(alias);
                    ret = ke.getB64Cert();
                }
                if (ret == null) {
                    cbytes = certO.getByteArrayAttributeValue(17);
                    logger.debug(new StringBuilder().append("getCert Attribute alias=").append(alias).toString());
                    if (cbytes != null) {
                        ret = Util.base64EncodeStr(cbytes);
                        setBase64CertEntry(alias, ret);
                        logger.debug(new StringBuilder().append("getCert alias=").append(alias).toString());
                        return ret;
                    }
                    logger.debug(new StringBuilder().append("getCert null alias=").append(alias).toString());
                    return null;
                }
                if (!alias.equals(certO.getStringAttributeValue(3))) {
                    throw new CapiException("alias not found", 10023);
                }
                logger.debug(new StringBuilder().append("getCert b64 alias=").append(alias).toString());
                return ret;
            } else {
                cbytes = certO.getByteArrayAttributeValue(17);
                logger.debug(new StringBuilder().append("getCert alias=").append(alias).toString());
                if (cbytes == null) {
                    return null;
                }

                return Util.base64EncodeStr(cbytes);
            }
        } catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
    }

    /**
     * Looks at every entry whose kind has a bit in 0xc, first match in map order. It takes the
     * entry whose public key equals the certificate's and whose usage, from getKeyUsage with
     * certificate lookup, checkKeyUsage accepts. The certificate is then written under that label
     * with the private key's CKA_ID and CKA_PRIVATE false, in mode 9, so only a previous
     * certificate of that entry is destroyed. No match gives 10033.
     */
    public String installCertificate(Certificate certificate) throws CapiException {
        logger.debug("installCertificate find alias ...");
        PublicKey pubKey = null;
        String newAlias = null;
        for (String objectLabel : objectsByLabel.keySet()) {
            int kind = getObjectType(objectLabel);
            if ((kind & 0xc) <= 0) {
                continue;
            }

            PublicKey candidate = getPublicKey(objectLabel);
            if (certificate.getPublicKey().equals(candidate) && checkKeyUsage(getKeyUsage(objectLabel, true), certificate.getKeyUsageBits())) {
                pubKey = candidate;
                newAlias = objectLabel;
                break;
            }
        }

        if (pubKey == null) {
            throw new CapiException("Public key not corresponding", 10033);
        }
        logger.debug("Public key Found {}", newAlias);

        byte[] bid;
        try {
            PKCS11Object prv = findObjectByType(newAlias, 3);
            logger.debug("instCert getting prvkey ID");
            bid = prv.getByteArrayAttributeValue(258); // CKA_ID
            logger.debug("instCert get prvkey ID");
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
        setCert(newAlias, certificate, 9, bid, false);
        return newAlias;
    }

    /**
     * The CKA_ID comes from the hash of the RSA modulus. With mcccompatibilitymode it is the first
     * eight Base64 characters as ASCII bytes, otherwise the hash bytes themselves. Nothing checks
     * existing IDs, so addObject files the certificate into whatever key entry has the same hex
     * ID. A certificate with a key that is not RSA fails at the RSAKey cast.
     */
    public void setCert(String alias, byte[] cert, int mode, boolean privateCka) throws CapiException {
        Certificate sslCrt = new Certificate(cert); //to be sure I have the cert is a good one.
        byte[] modHash = hash(((RSAKey) sslCrt.getPublicKey()).getModulus().toByteArray());
        byte[] bid = mcccompatibilitymode ? Util.base64EncodeStr(modHash).substring(0, 8).getBytes() : modHash;
        setCert(alias, sslCrt, mode, bid, privateCka);
    }

    /**
     * Builds the attribute types and values as two parallel lists that must line up index by
     * index. After createObject, addObject files the certificate into the entry with the same hex
     * CKA_ID, or creates a new entry. With 0x80 the Base64 encoding is cached on the entry under
     * the label that addObject returned.
     */
    public void setCert(String alias, Certificate sslCrt, int mode, byte[] bid, boolean privateCka) throws CapiException {
        logger.debug(new StringBuilder().append("setCert alias=").append(alias).toString());
        logger.debug(new StringBuilder().append("setCert ckapriv=").append(privateCka).toString());
        try {
            removeObjects(alias, mode);
            List<Integer> tokenAttrType = new ArrayList();
            tokenAttrType.add(0); // CKA_CLASS
            tokenAttrType.add(1); // CKA_TOKEN
            tokenAttrType.add(128); // CKA_CERTIFICATE_TYPE
            tokenAttrType.add(2); // CKA_PRIVATE
            tokenAttrType.add(258); // CKA_ID
            tokenAttrType.add(3); // CKA_LABEL
            tokenAttrType.add(257); // CKA_SUBJECT
            tokenAttrType.add(129); // CKA_ISSUER
            tokenAttrType.add(130); // CKA_SERIAL_NUMBER
            tokenAttrType.add(17); // CKA_VALUE
            // The optional attribute 370 is appended last to both lists, here and below, so the
            // positions stay aligned.
            if (lockGeneratedTokenObject) {
                tokenAttrType.add(370); // lock attribute
            }

            int[] tokenAttrTypeR = Util.intArrayFromList(tokenAttrType);
            List<Object> tokenAttrValue = new ArrayList();
            tokenAttrValue.add(PKCS11Object.CERTIFICATE);
            tokenAttrValue.add(Boolean.TRUE);
            tokenAttrValue.add(PKCS11Object.X_509);
            tokenAttrValue.add(privateCka ? Boolean.TRUE : Boolean.FALSE);
            tokenAttrValue.add(bid);
            tokenAttrValue.add(alias);
            tokenAttrValue.add(sslCrt.getSubjectName().getEncoded());
            tokenAttrValue.add(sslCrt.getIssuerName().getEncoded());
            tokenAttrValue.add(sslCrt.getInternalCert().getSerialNumber());
            tokenAttrValue.add(Util.base64DecodeStr(sslCrt.getEncoded()));

            if (lockGeneratedTokenObject) {
                tokenAttrValue.add(Boolean.FALSE);
            }

            Object[] tokenAttrValueR = tokenAttrValue.toArray(new Object[tokenAttrValue.size()]);
            logger.debug("creating cert object");
            PKCS11Object tokenCert = session.createObject(tokenAttrTypeR, tokenAttrValueR);
            logger.debug("set cert object");
            // Under 0x80, addObject trusts this bid and the kind 1 instead of reading them back,
            // so bid must be exactly the CKA_ID written above.
            String newAlias = addObject(tokenCert, alias, 1, bid);
            logger.debug("setCert addobj done");
            if ((flags & 0x80) != 0) {
                setBase64CertEntry(newAlias, sslCrt.getEncoded());
            }
        } catch (CapiException e) {
            logger.debug(e.getMessage(), e);
            throw e;
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString(), e);
            throw e.toCapiException();
        }
    }

    /**
     * Scans every object visible to the session. For the last certificate whose CKA_LABEL equals
     * objLabel, it sets CKA_ID to ckaId and CKA_LABEL to objLabel2. Only the token changes; the
     * maps keep the old label and ID until the next loadObjects. Every error is logged and
     * swallowed, so the caller gets no failure signal.
     */
    public void setCkaId(String objLabel, String objLabel2, byte[] ckaId) throws CapiException {
        PKCS11Object obj;
        PKCS11Object found = null;
        boolean find = false;
        try {
            session.findObjectsInit(null, null);
            while ((obj = session.findObject()) != null) {
                int objCls = obj.getIntAttributeValue(0);
                String objLbl = obj.getStringAttributeValue(3);

                if ((objCls == PKCS11Object.PRIVATE_KEY.intValue())) {
                    objLbl.equals(objLabel);
                }
                if ((objCls == PKCS11Object.PUBLIC_KEY.intValue())) {
                    objLbl.equals(objLabel);
                }
                if ((objCls == PKCS11Object.CERTIFICATE.intValue())) {
                    if (objLbl.equals(objLabel)) {
                        found = obj;
                        find = true;
                        logger.debug(new StringBuilder().append("trovato certificato ").append(objLabel).toString());

                    }
                }
            }
            session.findObjectsFinal();
            logger.debug("OBJECT LIST END\n");
            // When several certificates share objLabel, found holds the one returned last by the
            // search.
            if (find && found != null) {
                found.setAttributeValue(258, ckaId);
                found.setAttributeValue(3, objLabel2);
                logger.debug("ckaId e label changed.");
            } else {
                logger.debug(new StringBuilder().append("Non trovato certificato ").append(objLabel).toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.debug(new StringBuilder().append(" --> change ID and/or label ").append(objLabel).append(" non performed: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Flag bit 1 blocks imports. impCred checks this first and throws 11002.
     */
    public boolean canImport() {
        if ((flags & 1) > 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns false when flag 2 is set, when the alias has no private key, when that key has
     * CKA_SENSITIVE true, or when reading it fails. A null alias asks only about the flag and
     * returns true when it is clear.
     */
    public boolean canExport(String alias) {
        logger.debug(new StringBuilder().append("canExport: alias=").append(alias).toString());
        if ((flags & 2) > 0) {
            return false;
        }
        logger.debug(new StringBuilder().append("canExport: alias null=").append(alias).toString());
        if (alias == null) {
            return true;
        }
        logger.debug(new StringBuilder().append("canExport: findObj =").append(alias).toString());
        try {
            PKCS11Object prv;
            if ((prv = findObjectByType(alias, 3)) == null) {
                return false;
            }
            logger.debug("canExport: getbool ");
            boolean sensitive = prv.getBoolAttributeValue(259); // CKA_SENSITIVE
            logger.debug(new StringBuilder().append("canExport: sensitive= ").append(sensitive).toString());
            if (sensitive) {
                return false;
            }
        } catch (Exception e) {
            logger.debug(e.getMessage());
            return false;
        }
        logger.debug("canExport: return true ");
        return true;
    }

    /**
     * Gives three answers from two flags. 8 gives 0, otherwise 0x10 gives 1, otherwise 2. Bit 8
     * wins when both are set: flags 0x18 returns 0.
     */
    public int canUnblock() {
        if ((flags & 8) > 0) {
            return 0;
        }
        if ((flags & 0x10) > 0) {
            return 1;
        }
        return 2;
    }

    /**
     * Generates RSA keys, with the same modes and checks as the full form below.
     */
    public void genKeyPair(String aliasChiave, int keyUsage, int keySize, int renameFlag) throws CapiException {
        genKeyPair(aliasChiave, KeyAlgo.RSA, keyUsage, keySize, renameFlag);
    }

    /**
     * @param alias alias della chiave
     * @param keyAlgo algoritmo di generazione della chiave RSA o EC
     * @param keyUsage tipo di usage della chiave
     * @param keySize lunghezza della chiave
     * @param renameFlag attributi di rename (forza se altro oggetto con lo stesso nome e lo cancella).
     */
    public void genKeyPair(String alias, KeyAlgo keyAlgo, int keyUsage, int keySize, int renameFlag) throws CapiException {
        // An existing alias is handled first according to renameFlag, so 0 aborts with 10024
        // before anything is generated.
        removeObjects(alias, renameFlag);

        // keyUsage 1 gives sign only, 2 gives decrypt only, and 3 or any other value gives both.
        boolean sign = (keyUsage != 2);
        boolean decr = (keyUsage != 1);

        try {

            if (keyUsage == 3) {
                sign = true;
                decr = true;
            }

            // This value is written into the private key's CKA_SENSITIVE, the third private
            // attribute. Keys that can decrypt get FALSE and sign-only keys get TRUE, and flag 4
            // forces TRUE for all.
            Boolean extractable = decr ? Boolean.FALSE : Boolean.TRUE;
            /* Controllo sull'eliminazione del vincolo sulla non esportabilita' della chiave
             */
            if ((flags & 4) > 0) {
                extractable = Boolean.TRUE;
            }

            //Controllo se imposta il comportamento del FLAGS CKA_PRIVATE
            boolean pubkPrivate = ckaPrivateAttribute;
            // Only the RSA branch below writes pubkPrivate, as the public key's CKA_PRIVATE. EC
            // public keys are created without that attribute here.
            if ((flags & 0x200) > 0) {
                pubkPrivate = true;
            }

            // The four lists form two parallel pairs. Every type added to an Int list needs its
            // value at the same position of the matching Obj list, including the optional 370
            // entries and the algorithm-specific tail added further down.
            List<Integer> pubIntTypeList = new ArrayList();
            List<Object> pubObjTypeList = new ArrayList();
            List<Integer> priIntTypeList = new ArrayList();
            List<Object> priObjTypeList = new ArrayList();

            pubIntTypeList.add(1); // CKA_TOKEN
            pubIntTypeList.add(289); // CKA_MODULUS_BITS
            pubIntTypeList.add(262); // CKA_WRAP
            pubIntTypeList.add(266); // CKA_VERIFY
            pubIntTypeList.add(260); // CKA_ENCRYPT
            pubIntTypeList.add(258); // CKA_ID
            pubIntTypeList.add(3); // CKA_LABEL
            if (this.lockGeneratedTokenObject) {
                pubIntTypeList.add(370); // lock attribute
            }
            pubObjTypeList.add(Boolean.TRUE);
            // keySize is placed as CKA_MODULUS_BITS for both algorithms, so EC requests also carry
            // it.
            pubObjTypeList.add(keySize);
            pubObjTypeList.add(decr ? Boolean.TRUE : Boolean.FALSE);
            pubObjTypeList.add(sign ? Boolean.TRUE : Boolean.FALSE);
            pubObjTypeList.add(decr ? Boolean.TRUE : Boolean.FALSE);
            // The first CKA_ID is the alias bytes. destroyKeyObjects relies on this to find a pair
            // of the wrong length, and after generation the ID is replaced by one derived from the
            // modulus.
            pubObjTypeList.add(Util.getBytes(alias));
            pubObjTypeList.add(alias);

            if (this.lockGeneratedTokenObject) {
                pubObjTypeList.add(Boolean.FALSE);
            }

            priIntTypeList.add(1); // CKA_TOKEN
            priIntTypeList.add(2); // CKA_PRIVATE
            priIntTypeList.add(259); // CKA_SENSITIVE
            priIntTypeList.add(263); // CKA_UNWRAP
            priIntTypeList.add(264); // CKA_SIGN
            priIntTypeList.add(261); // CKA_DECRYPT
            priIntTypeList.add(258); // CKA_ID
            priIntTypeList.add(3); // CKA_LABEL
            if (this.lockGeneratedTokenObject) {
                priIntTypeList.add(370); // lock attribute
            }

            priObjTypeList.add(Boolean.TRUE);
            priObjTypeList.add(Boolean.TRUE);
            priObjTypeList.add(extractable);
            priObjTypeList.add(decr ? Boolean.TRUE : Boolean.FALSE);
            priObjTypeList.add(sign ? Boolean.TRUE : Boolean.FALSE);
            priObjTypeList.add(decr ? Boolean.TRUE : Boolean.FALSE);
            priObjTypeList.add(Util.getBytes(alias));
            priObjTypeList.add(alias);

            if (this.lockGeneratedTokenObject) {
                priObjTypeList.add(Boolean.FALSE);
            }

            // The RSA tail adds CKA_PRIVATE, CKA_VERIFY_RECOVER and the public exponent to the
            // public key, and CKA_SIGN_RECOVER to the private key. The EC tail adds the curve and
            // CKA_DERIVE false to both.
            if (keyAlgo == KeyAlgo.RSA) {
                pubIntTypeList.add(2); // CKA_PRIVATE
                pubIntTypeList.add(267); // CKA_VERIFY_RECOVER
                pubIntTypeList.add(290); // CKA_PUBLIC_EXPONENT
                pubObjTypeList.add(pubkPrivate ? Boolean.TRUE : Boolean.FALSE);

                pubObjTypeList.add(sign ? Boolean.TRUE : Boolean.FALSE);
                pubObjTypeList.add(new BigInteger("65537")); // 0x10001

                priIntTypeList.add(265); // CKA_SIGN_RECOVER
                priObjTypeList.add(sign ? Boolean.TRUE : Boolean.FALSE);
            } else {
                ASN1ObjectIdentifier ecOid;
                // The curve is chosen from keySize: 256, 384 and 521 map to the named SEC prime
                // curves. Any other size fails with 10031 before generation, after removeObjects
                // has already run.
                if (keySize == 521) {
                    ecOid = SECObjectIdentifiers.secp521r1;
                } else if (keySize == 384) {
                    ecOid = SECObjectIdentifiers.secp384r1;
                } else if (keySize == 256) {
                    ecOid = SECObjectIdentifiers.secp256r1;
                } else {
                    throw new CapiException("Unsupported Curve Bits", 10031);
                }

                pubIntTypeList.add(384); // CKA_EC_PARAMS
                pubIntTypeList.add(268); // CKA_DERIVE
                // CKA_EC_PARAMS holds the DER encoding of the curve OID.
                pubObjTypeList.add(ecOid.getEncoded());
                pubObjTypeList.add(Boolean.FALSE);

                priIntTypeList.add(384); // CKA_EC_PARAMS
                priIntTypeList.add(268); // CKA_DERIVE
                priObjTypeList.add(ecOid.getEncoded());
                priObjTypeList.add(Boolean.FALSE);
            }

            int[] tokenPubAttrType = Util.intArrayFromList(pubIntTypeList);
            Object[] tokenPubAttrValue = pubObjTypeList.toArray(new Object[pubObjTypeList.size()]);
            int[] tokenPriAttrType = Util.intArrayFromList(priIntTypeList);
            Object[] tokenPriAttrValue = priObjTypeList.toArray(new Object[priObjTypeList.size()]);

            PKCS11Object[] tokenKeys = null;
            logger.debug("generating keypair");
            // For RSA the pair is regenerated until the modulus has exactly keySize bits, at most
            // five times. Each pair of the wrong length is destroyed first. Example: keySize 2048
            // with a 2047-bit result triggers another attempt, and five such results end in 10031
            // naming the last length.
            int attempted = 0;
            BigInteger modulus;
            boolean repeat = true;
            int i = 0;
            do {
                if (keyAlgo == KeyAlgo.RSA) {
                    // CKM_RSA_PKCS_KEY_PAIR_GEN
                    tokenKeys = session.generateKeyPair(0, null,
                            tokenPubAttrType, tokenPubAttrValue,
                            tokenPriAttrType, tokenPriAttrValue);

                    // tokenKeys[0] is read as the public key and tokenKeys[1] as the private key,
                    // here and when registering below.
                    modulus = tokenKeys[0].getBigIntegerAttributeValue(288); // CKA_MODULUS
                    // the real modulus length is checked, retrying up to 5 times
                    attempted = modulus.bitLength();

                    if (attempted == keySize) {
                        repeat = false;
                        logger.debug(new StringBuilder().append("keypair length ok: ").append(attempted).append(" bit").toString());
                    } else {
                        repeat = true;
                        logger.debug(new StringBuilder().append("keypair length ko: ").append(attempted).append(" bit").toString());
                        // Finds each key by its class, the CKA_ID made of alias bytes and the
                        // label it was created with. This only works while the ID is still the one
                        // set above.
                        destroyKeyObjects(session, alias, PKCS11Object.PRIVATE_KEY);
                        logger.debug("private key deleted");
                        destroyKeyObjects(session, alias, PKCS11Object.PUBLIC_KEY);
                        logger.debug("public key deleted");
                    }
                    i++;
                } else {
                    // CKM_EC_KEY_PAIR_GEN
                    tokenKeys = session.generateKeyPair(4160, null,
                            tokenPubAttrType, tokenPubAttrValue,
                            tokenPriAttrType, tokenPriAttrValue);
                    // EC generation is accepted after one attempt, with no size check.
                    repeat = false;
                }
            } while (repeat && (i < 5));

            // Still true only when all five RSA attempts returned the wrong length.
            if (repeat) {
                throw new CapiException(new StringBuilder().append("keypair length error (").append(attempted).append(" <> ").append(keySize).append(")").toString(), 10031);
            }

            logger.debug("generated keypair");

            byte[] bid = Util.getBytes(alias);
            try {
                // The final CKA_ID is derived from the modulus hash, made unique, and written to
                // both keys so they stay paired. If this fails, for instance because the key has
                // no CKA_MODULUS, the pair keeps the alias bytes as its ID, and so does bid.
                modulus = tokenKeys[0].getBigIntegerAttributeValue(288);
                logger.debug("get modulus key pair");
                byte[] newBid = generateUniqueId(hash((modulus).toByteArray()));
                tokenKeys[0].setAttributeValue(258, newBid);
                tokenKeys[1].setAttributeValue(258, newBid);
                bid = newBid;
                logger.debug("set ID key pair");

            } catch (Exception e) {
                logger.error(e.getMessage());
                logger.debug("Unable to change the ID - go on anyway");
            }
            // The public key is registered first, so its hex ID creates the entry, and the private
            // key then joins it. Only under 0x80 are kinds 2 and 3 used as the class; otherwise
            // addObject reads the class from the object.
            addObject(tokenKeys[0], alias, 2, bid);
            String newAlias = addObject(tokenKeys[1], alias, 3, bid);
            //Devo recuperare la chiave pubblica direttamente dal token
            if ((flags & 0x80) != 0) {
                // getPublicKey already caches the key on the entry under 0x80, through
                // loadPublicKey.
                setPublicKeyEntry(newAlias, getPublicKey(newAlias));

            }

        } catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (IOException e) {
            throw new CapiException("Unable to generate Key", 1003, e);
        }
    }

    /**
     * Destroys at most the first object that matches class, CKA_ID made of the label bytes, and
     * label. The search is finalised before destroy, and failures are only logged.
     */
    private static void destroyKeyObjects(PKCS11Session session, String label, Object class_name) {
        try {
            // CKA_CLASS, CKA_ID, CKA_LABEL
            session.findObjectsInit(
                    new int[]{0, 258, 3},
                    new Object[]{class_name, Util.getBytes(label), label});

            // Only the first match is taken; further matches stay on the token.
            PKCS11Object tmpObj = session.findObject();
            session.findObjectsFinal();
            if (tmpObj != null) {
                tmpObj.destroy();
            }
        } catch (Exception ee) {
            logger.debug(ee.getMessage());
            ee.printStackTrace();
        }
    }

    /**
     * Writes a software private key as a private token object; no public key object is created.
     * RSA keys must be RSAPrivateCrtKey, because all CRT parts are copied; otherwise the casts
     * fail and the call ends in 1003. Any other algorithm goes through the EC branch. Under 0x80 a
     * public key rebuilt from the private one is cached on the entry.
     */
    public String impCred(String keyLbl, PrivateKey prvK, int keyUsage, int renameFlag) throws CapiException {
        if (!canImport()) {
            throw new CapiException("Cannot import", 11002);
        }
        logger.debug(new StringBuilder().append("impcred ").append(keyLbl).toString());
        removeObjects(keyLbl, renameFlag);

        boolean sign = (keyUsage != 2);
        boolean decr = (keyUsage != 1);
        logger.debug(new StringBuilder().append("impcred sign ").append(sign).append(" ciph ").append(decr).toString());

        // As in genKeyPair, this value fills CKA_SENSITIVE: FALSE for keys that can decrypt, TRUE
        // for sign-only keys, and flag 4 forces TRUE.
        Boolean extractable = decr ? Boolean.FALSE : Boolean.TRUE;
        /* Controllo sull'eliminazione del vincolo sulla non esportabilita' della chiave
         */
        if ((flags & 4) > 0) {
            extractable = Boolean.TRUE;
        }

        byte[] bid;
        List<Integer> tokenAttrTypeList = new ArrayList();
        List<Object> tokenAttrValueList = new ArrayList();
        try {
            // The RSA CKA_ID is the modulus hash made unique against objectsById, so a certificate
            // installed later with setCert(byte[]) derives the same first form from its modulus.
            if (prvK.getAlgorithm().equalsIgnoreCase("RSA")) {
                bid = generateUniqueId(hash(((RSAPrivateKey) prvK).getModulus().toByteArray()));
                logger.debug("impcred getUniqueID ");

                tokenAttrTypeList.add(0); // CKA_CLASS
                tokenAttrTypeList.add(256); // CKA_KEY_TYPE
                tokenAttrTypeList.add(1); // CKA_TOKEN
                tokenAttrTypeList.add(2); // CKA_PRIVATE
                tokenAttrTypeList.add(259); // CKA_SENSITIVE
                tokenAttrTypeList.add(258); // CKA_ID
                tokenAttrTypeList.add(3); // CKA_LABEL
                tokenAttrTypeList.add(261); // CKA_DECRYPT
                tokenAttrTypeList.add(264); // CKA_SIGN
                tokenAttrTypeList.add(265); // CKA_SIGN_RECOVER
                tokenAttrTypeList.add(263); // CKA_UNWRAP
                // private key elements
                tokenAttrTypeList.add(288); // CKA_MODULUS
                tokenAttrTypeList.add(290); // CKA_PUBLIC_EXPONENT
                tokenAttrTypeList.add(291); // CKA_PRIVATE_EXPONENT
                tokenAttrTypeList.add(292); // CKA_PRIME_1
                tokenAttrTypeList.add(293); // CKA_PRIME_2
                tokenAttrTypeList.add(294); // CKA_EXPONENT_1
                tokenAttrTypeList.add(295); // CKA_EXPONENT_2
                tokenAttrTypeList.add(296); // CKA_COEFFICIENT

                tokenAttrValueList.add(PKCS11Object.PRIVATE_KEY);
                tokenAttrValueList.add(PKCS11Object.RSA);
                tokenAttrValueList.add(Boolean.TRUE);
                tokenAttrValueList.add(Boolean.TRUE);
                tokenAttrValueList.add(extractable);
                tokenAttrValueList.add(bid);
                tokenAttrValueList.add(keyLbl);
                tokenAttrValueList.add(decr ? Boolean.TRUE : Boolean.FALSE);
                tokenAttrValueList.add(sign ? Boolean.TRUE : Boolean.FALSE);
                tokenAttrValueList.add(sign ? Boolean.TRUE : Boolean.FALSE);
                tokenAttrValueList.add(decr ? Boolean.TRUE : Boolean.FALSE);

                tokenAttrValueList.add(((RSAPrivateCrtKey) prvK).getModulus());
                tokenAttrValueList.add(((RSAPrivateCrtKey) prvK).getPublicExponent());
                tokenAttrValueList.add(((RSAPrivateCrtKey) prvK).getPrivateExponent());
                tokenAttrValueList.add(((RSAPrivateCrtKey) prvK).getPrimeP());
                tokenAttrValueList.add(((RSAPrivateCrtKey) prvK).getPrimeQ());
                tokenAttrValueList.add(((RSAPrivateCrtKey) prvK).getPrimeExponentP());
                tokenAttrValueList.add(((RSAPrivateCrtKey) prvK).getPrimeExponentQ());
                tokenAttrValueList.add(((RSAPrivateCrtKey) prvK).getCrtCoefficient());

            } else {
                // The order here differs from the RSA branch, but each value still sits at the
                // index of its type. The last two values, CKA_VALUE and CKA_EC_PARAMS, are added
                // after parsing below.
                bid = generateUniqueId(hash(prvK.getEncoded()));

                tokenAttrTypeList.add(258); // CKA_ID
                tokenAttrTypeList.add(3); // CKA_LABEL
                tokenAttrTypeList.add(0); // CKA_CLASS
                tokenAttrTypeList.add(256); // CKA_KEY_TYPE
                tokenAttrTypeList.add(1); // CKA_TOKEN
                tokenAttrTypeList.add(2); // CKA_PRIVATE
                tokenAttrTypeList.add(259); // CKA_SENSITIVE
                tokenAttrTypeList.add(261); // CKA_DECRYPT
                tokenAttrTypeList.add(264); // CKA_SIGN
                tokenAttrTypeList.add(17); // CKA_VALUE
                tokenAttrTypeList.add(384); // CKA_EC_PARAMS

                tokenAttrValueList.add(bid);
                tokenAttrValueList.add(keyLbl);
                tokenAttrValueList.add(PKCS11Object.PRIVATE_KEY);
                tokenAttrValueList.add(PKCS11Object.ECDSA);
                tokenAttrValueList.add(Boolean.TRUE);
                tokenAttrValueList.add(Boolean.TRUE);
                tokenAttrValueList.add(extractable);
                tokenAttrValueList.add(decr ? Boolean.TRUE : Boolean.FALSE);
                tokenAttrValueList.add(sign ? Boolean.TRUE : Boolean.FALSE);

                // Parses the PKCS#8 encoding. The inner EC private key is a SEQUENCE whose element
                // at index 1 is the OCTET STRING holding the raw scalar, used as CKA_VALUE. The
                // algorithm parameters supply the curve for CKA_EC_PARAMS.
                PrivateKeyInfo pki = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(prvK.getEncoded()));

                // Encodings that do not have this shape fail the casts and end in 1003.
                DLSequence tmpSeq = (DLSequence) pki.parsePrivateKey().toASN1Primitive();
                DEROctetString der = (DEROctetString) tmpSeq.getObjectAt(1).toASN1Primitive();
                tokenAttrValueList.add(der.getOctets());
                tokenAttrValueList.add(pki.getPrivateKeyAlgorithm().getParameters().toASN1Primitive().getEncoded());
            }

            // The lock attribute goes last in both lists, after the algorithm-specific values, so
            // positions stay aligned.
            if (lockGeneratedTokenObject) {
                tokenAttrTypeList.add(370); // lock attribute
                tokenAttrValueList.add(Boolean.FALSE);
            }

            logger.debug("impcred creating object");
            int[] tokenAttrTypeR = Util.intArrayFromList(tokenAttrTypeList);
            Object[] tokenAttrValueR = tokenAttrValueList.toArray(new Object[tokenAttrValueList.size()]);
            PKCS11Object tokenPrvK = session.createObject(tokenAttrTypeR, tokenAttrValueR);
            logger.debug("impcred created object");

            String newAlias = addObject(tokenPrvK, keyLbl, 3, bid);
            logger.debug("impcred addobj done ");
            // Under 0x80, key operations later read this cached public key from the entry instead
            // of the token.
            if ((flags & 0x80) != 0) {
                setPublicKeyEntry(newAlias, KeyUtils.rebuildPublicKeyFromPrivate(prvK));

            }

            return newAlias;
        } catch (CapiException e) {
            logger.debug(e.getMessage());
            throw e;
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (Exception ex) {
            logger.debug("Generic Erron on Credential Imports");
            throw new CapiException("Generic Erron on Credential Imports", 1003, ex);
        }
    }

    /**
     * Tries the public key object first, or the private key object when no public one exists. If
     * that attempt throws, it retries reading the public parts directly from the private key
     * object. An error from the retry reaches the caller.
     */
    public PublicKey getPublicKey(String alias) throws CapiException {
        try {
            return loadPublicKey(alias, false);
        } catch (Exception ex) {
            return loadPublicKey(alias, true);
        }
    }

    /**
     * Reads the public key object unless isPriv is set or none exists, then falls back to the
     * private key object; 10021 when neither exists. EC keys are rebuilt from CKA_EC_PARAMS and
     * CKA_EC_POINT, RSA keys from CKA_MODULUS and the public exponent. Under 0x80 the result is
     * cached on the entry. Failures other than driver errors become 1003.
     */
    private PublicKey loadPublicKey(String alias, boolean isPriv) throws CapiException {
        logger.debug("getting public key...");
        PKCS11Object pub;
        if (((pub = findObjectByType(alias, 2)) == null) || isPriv) {
            logger.debug("public key not present, trying with private key");
            pub = findObjectByType(alias, 3);
        }
        if (pub == null) {
            logger.debug("private key not present");
            throw new CapiException("public key not present", 10021);
        }
        PublicKey newKey;
        try {
            logger.debug("getting BigInteger Modulus key...");
            BigInteger exp;
            // Attribute reads for one object are serialised among callers that lock on that same
            // object.
            synchronized (pub) {
                // CKA_KEY_TYPE
                if (pub.getIntAttributeValue(256) == PKCS11Object.ECDSA.intValue()) {
                    byte[] ec_pointQ = pub.getByteArrayAttributeValue(385); // CKA_EC_POINT
                    byte[] params = pub.getByteArrayAttributeValue(384); // CKA_EC_PARAMS

                    newKey = ECUtils.rebuildPublicKeyFromRawCard(params, ec_pointQ);

                } else {
                    BigInteger mod = pub.getBigIntegerAttributeValue(288);
                    logger.debug("get BigInteger Modulus key");

                    try {
                        // With 0x40 the exponent is not read: every RSA key is assumed to use
                        // 65537.
                        if ((flags & 0x40) != 0) {
                            exp = new BigInteger("65537");
                        } else {
                            exp = pub.getBigIntegerAttributeValue(290);

                        }
                        logger.debug(new StringBuilder().append("get BigInteger PublicExponent key ").append(exp).toString());
                    } catch (Exception ex) {
                        logger.debug("KO retrieving public exponent attribute");
                        logger.debug(ex.getMessage());
                        throw ex;
                    }
                    RSAPublicKeySpec puK = new RSAPublicKeySpec(mod, exp);
                    KeyFactory keyF = KeyFactory.getInstance("RSA");
                    newKey = keyF.generatePublic(puK);
                }
            }

            // Cached under the alias given, which may be a ___N label, with the same rule as
            // setPublicKeyEntry.
            if ((flags & 0x80) != 0) {
                setPublicKeyEntry(alias, newKey);
            }

        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
        logger.debug("getPubKey OK");
        return newKey;
    }

    /**
     * Builds a private key handle from the alias only, with this token set as its device through
     * setCryptoDev. The public key read from the private key object is attached to it. No private
     * key attributes are read.
     */
    public PrivateKey getPrivateKey(String alias) throws CapiException {
        PKCS11Object prvK;
        if ((prvK = findObjectByType(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        Sellatec_PrivateKey pkey = new Sellatec_PrivateKey(alias);
        pkey.setCryptoDev(this);
        PublicKey pub = loadPublicKey(alias, true);
        pkey.setPublicInfo(pub);
        return pkey;
    }

    /**
     * Reads the modulus and private exponent directly from the token. This only succeeds when the
     * token allows those attributes to be read; otherwise the driver error is mapped. The result
     * is a JCA RSA key without CRT parts.
     */
    public PrivateKey expCred(String alias) throws CapiException {
        PKCS11Object prvK;
        if ((prvK = findObjectByType(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        RSAPrivateKey newKey;
        try {
            logger.debug("getting modulus");
            BigInteger mod = prvK.getBigIntegerAttributeValue(288); // CKA_MODULUS
            logger.debug("get modulus");
            BigInteger exp = prvK.getBigIntegerAttributeValue(291); // CKA_PRIVATE_EXPONENT
            logger.debug("get private exponent");
            RSAPrivateKeySpec puK = new RSAPrivateKeySpec(mod, exp);
            KeyFactory keyF = KeyFactory.getInstance("RSA");
            newKey = (RSAPrivateKey) keyF.generatePrivate(puK);
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
        logger.debug("expCred OK");
        return newKey;
    }

    /**
     * Returns the RSA modulus length rounded up to a multiple of 256 bits, or -1 for keys that are
     * not RSA. doSign and doDecrypt divide it by 8 to size their buffers. Example: 2047 bits gives
     * (2047 + 255) / 256 = 8, shifted left by 8 to 2048; 1000 bits gives 1024.
     */
    public int getKeyLength(String alias) throws CapiException {
        PrivateKey prv;
        if ((prv = getPrivateKey(alias)) instanceof Sellatec_PrivateKey) {
            PublicKey pub;
            if (!((pub = ((Sellatec_PrivateKey) prv).getPublicInfo()) instanceof RSAPublicKey)) {
                return -1;
            }
            int key_bits = ((RSAPublicKey) pub).getModulus().bitLength();
            int key_bytes = key_bits;

            // round up to a multiple of 256 bits
            key_bytes += 255;
            // The division truncates and the shift multiplies by 256, which together round up.
            key_bytes /= 256;
            key_bytes <<= 8;
            logger.debug(new StringBuilder().append("getKeyLength value=").append(key_bits).append(" ->").append(key_bytes).toString());
            return key_bytes;
        }
        return 0;
    }

    /**
     * Asks the key-pair generation mechanism first, then the plain RSA mechanism, and throws 11013
     * when the slot returns info for neither.
     */
    public int getMaxRSAKeyLength() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        PKCS11MechanismInfo info;
        try {
            // CKM_RSA_PKCS_KEY_PAIR_GEN
            if ((info = tokenSlot.getMechanismInfo(0)) != null) {
                return info.maxKeySize();
            }
            // CKM_RSA_PKCS
            if ((info = tokenSlot.getMechanismInfo(1)) != null) {
                return info.maxKeySize();
            }
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
        throw new CapiException("RSA not supported", 11013);
    }

    /**
     * Uses the same mechanism order and error as getMaxRSAKeyLength, returning minKeySize.
     */
    public int getMinRSAKeyLength() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        PKCS11MechanismInfo info;
        try {
            if ((info = tokenSlot.getMechanismInfo(0)) != null) {
                return info.minKeySize();
            }
            if ((info = tokenSlot.getMechanismInfo(1)) != null) {
                return info.minKeySize();
            }
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
        throw new CapiException("RSA not supported", 11013);
    }

    /**
     * Needs a key entry whose public key equals the certificate's, otherwise 10033. When
     * checkUsage is set, checkKeyUsage must also accept the usage from getKeyUsage, otherwise
     * 10037. The certificate takes the private key's CKA_ID and is written in mode 9, which
     * replaces only an earlier certificate. Entries whose kind has no bit in 0xc end in 10021.
     */
    public void instCert(String alias, Certificate sslCrt, boolean checkUsage, boolean privateCka) throws CapiException {
        logger.debug(new StringBuilder().append("instCert alias=").append(alias).toString());
        if ((getObjectType(alias) & 0xc) > 0) {
            PublicKey pk = getPublicKey(alias);
            logger.debug(new StringBuilder().append("instCert pk=").append(pk).toString());
            if (!sslCrt.getPublicKey().equals(pk)) {
                throw new CapiException("Public key not corresponding", 10033);
            }
            logger.debug("instCert check keyusage");
            if (checkUsage) {
                int ku = getKeyUsage(alias, true);
                if (!checkKeyUsage(ku, sslCrt.getKeyUsageBits())) {
                    throw new CapiException("Key usage not corresponding", 10037);
                }
            }

            byte[] bid;
            try {
                PKCS11Object prv = findObjectByType(alias, 3);
                logger.debug("instCert getting prvkey ID");
                bid = prv.getByteArrayAttributeValue(258);
                logger.debug("instCert get prvkey ID");
            } catch (PKCS11Exception e) {
                logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                throw e.toCapiException();
            }
            setCert(alias, sslCrt, 9, bid, privateCka);
            return;
        }
        throw new CapiException("Object not found", 10021);
    }

    /**
     * EC keys sign with raw ECDSA over the given bytes into a 256-byte buffer, trimmed to the
     * returned length. RSA keys use raw RSA for mode 3 and PKCS#1 v1.5 otherwise. The output is
     * the full buffer sized from getKeyLength, and PKCS#1 results are checked before they are
     * returned.
     */
    public byte[] doSign(byte[] buffer, String alias, int mode) throws CapiException {
        logger.debug(new StringBuilder().append("doSign alias=").append(alias).toString());
        PKCS11Object prv;
        if ((prv = findObjectByType(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        try {

            // The public key, read from the private key object, decides the algorithm and is later
            // used to check RSA signatures.
            PublicKey pub = loadPublicKey(alias, true);
            boolean ecdsa = pub.getAlgorithm().equalsIgnoreCase("ec");

            // Algorithm names are compared ignoring case, so "EC" and "ec" both choose ECDSA.
            if (ecdsa) {
                // CKM_ECDSA
                session.signInit(4161, null, prv);
                byte[] outBuffer = new byte[256];
                int signatureLength = session.sign(buffer, 0, buffer.length, outBuffer, 0);
                return Arrays.copyOfRange(outBuffer, 0, signatureLength);
            } else {
                // Example: a 2048-bit key gives a 256-byte buffer. The length returned by sign is
                // not used, so the whole buffer is returned.
                int keyLen = getKeyLength(alias) / 8;
                logger.debug(new StringBuilder().append("signing RSA LENGTH: in=").append(buffer.length).append(" out=").append(keyLen).toString());
                byte[] outBuffer = new byte[keyLen];

                if (mode == 3) {
                    // CKM_RSA_X_509
                    session.signInit(3, null, prv);
                } else {
                    // CKM_RSA_PKCS
                    session.signInit(1, null, prv);
                }
                try {
                    session.sign(buffer, 0, buffer.length, outBuffer, 0);
                    logger.debug("sign OK");

                } catch (PKCS11Exception ex) {
                    // Recovery only runs when a DS PIN callback has been registered.
                    if (dsPinCallBack == null) {
                        throw ex;
                    }
                    //Il token potrebbe usare il pin code e richiederlo. Deve essere fatta una gestione particolare.
                    boolean signedOnRetry = false;
                    // CKR_PIN_INCORRECT
                    if (ex.getCode() == 160 && isSessionDsPinIsCnsPin() && userLoggedIn) {
                        //Primo tentativo puo' anche fallire.
                        //Devo forzare false del parametro.
                        ((NativePKCS11Session) this.session).setTokenParam("dspiniscnspin", "false");
                        // First retry: the driver reported the PIN as wrong while dspiniscnspin is
                        // true and a user is logged in. That parameter is switched to false on
                        // this session and signing is repeated. A retry that fails with 257
                        // replaces the original error, so the callback step below can handle it.
                        try {
                            session.sign(buffer, 0, buffer.length, outBuffer, 0);
                            logger.debug("sign OK");
                            signedOnRetry = true;
                        } catch (PKCS11Exception ex2) {
                            //e' stato ritentato una seconda volta ma puo' anche fallire.
                            if (ex2.getCode() == 257) {
                                ex = ex2;
                            }
                        }
                    }
                    // Any error other than 257 is rethrown here. For 257, the callback step runs
                    // only when the driver exposes dspinusegui and it reads exactly "false".
                    if (!signedOnRetry) {
                        // CKR_USER_NOT_LOGGED_IN
                        if (ex.getCode() == 257) {

                            // A null PIN from the callback rethrows the current error. Otherwise a
                            // context-specific login runs before the last sign attempt, whose
                            // errors propagate.
                            boolean isDspinUseable = false;
                            if (hasDsPinUseGuiParam()) {
                                isDspinUseable = ((NativePKCS11Session) this.session).getTokenParam("dspinusegui").equals("false");
                            }
                            if (isDspinUseable) {
                                String PIN;
                                if ((PIN = dsPinCallBack.getPin()) == null) {
                                    throw ex;
                                }
                                ((NativePKCS11Session) this.session).loginContextSpecific(PIN);
                                session.sign(buffer, 0, buffer.length, outBuffer, 0);
                                logger.debug("sign OK");
                            } else {
                                throw ex;
                            }

                        } else {
                            throw ex;
                        }
                    }
                }
                // Mode 3 output is returned without the public key check.
                if (mode == 3) {
                    return outBuffer;
                }
                try {
                    // Decrypts the signature with the public key and PKCS#1 padding through the
                    // BouncyCastle provider. The result must equal the input according to
                    // Util.equalsBlock. A mismatch or any cipher error becomes 3010.
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", ProvUtils.bcProvider);
                    cipher.init(Cipher.DECRYPT_MODE, pub);
                    byte[] check = cipher.doFinal(outBuffer);

                    if (!Util.equalsBlock(check, buffer)) {
                        logger.debug(new StringBuilder().append("hash  : ").append(new String(Hex.encode(buffer))).toString());
                        logger.debug(new StringBuilder().append("result: ").append(new String(Hex.encode(check))).toString());
                        throw new Exception("Invalid signature");
                    }
                    return outBuffer;
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                    throw new CapiException("Invalid signature", 3010);
                }

            }
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * RSA only: mode 4 uses raw RSA and any other mode PKCS#1 v1.5. The buffer is sized from
     * getKeyLength / 8 and the result trimmed to the length the driver returns. Example: a
     * 2048-bit key gives a 256-byte buffer, and a 32-byte plaintext comes back as 32 bytes.
     */
    public byte[] doDecrypt(byte[] buffer, String alias, int mode) throws CapiException {
        logger.debug(new StringBuilder().append("doDecrypt alias=").append(alias).toString());
        PKCS11Object prv;
        if ((prv = findObjectByType(alias, 3)) == null) {
            throw new CapiException("Object not found", 10021);
        }
        try {
            int keyLen = getKeyLength(alias) / 8;
            logger.debug(new StringBuilder().append("LENGTH: in=").append(buffer.length).append(" out=").append(keyLen).toString());
            byte[] outBuffer = new byte[keyLen];
            logger.debug(new StringBuilder().append("mode=").append(mode).toString());
            if (mode == 4) {
                // CKM_RSA_X_509
                session.decryptInit(3, null, prv);
            } else {
                // CKM_RSA_PKCS
                session.decryptInit(1, null, prv);
            }
            int outLen = session.decrypt(buffer, 0, buffer.length, outBuffer, 0);
            logger.debug(new StringBuilder().append("decrypted len=").append(outLen).toString());
            logger.debug("decrypt OK");
            // The copy drops the unused tail of the key-sized buffer.
            byte[] result = new byte[outLen];
            System.arraycopy(outBuffer, 0, result, 0, outLen);
            return result;
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 50050);
        }
    }

    /**
     * Under 0x80 the value can come from token info up to 4500 ms old.
     */
    public int getMinPINLen() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            PKCS11TokenInfo tokenInfo;
            if ((flags & 0x80) != 0) {
                tokenInfo = getCachedTokenInfo();
                logger.debug("get info from token");
            } else {
                tokenInfo = tokenSlot.getTokenInfo();
            }
            return tokenInfo.minPinLen();
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
    }

    /**
     * Uses the same cache rule as getMinPINLen.
     */
    public int getMaxPINLen() throws CapiException {
        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }
        try {
            PKCS11TokenInfo tokenInfo;
            if ((flags & 0x80) != 0) {
                tokenInfo = getCachedTokenInfo();
                logger.debug("get info from token");
            } else {
                tokenInfo = tokenSlot.getTokenInfo();
            }
            return tokenInfo.maxPinLen();
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        }
    }

    // private methods
    private void selectTokenSlot() throws CapiException {
        // With slotId set, it scans every slot, with or without a token, for a matching native ID.
        // It fails with 10014 when none matches and 10015 on a slot of another type. With -1 it
        // takes what getFirstTokenSlot returns. A null result ends in 10011.
        PKCS11Slot[] slots;
        try {
            boolean slotFound = false;
            // Selecting a slot by ID does not check that a token is present; callers that need
            // presence check it separately.
            if (slotId >= 0) {
                logger.debug(new StringBuilder().append("getting token in slot ").append(slotId).toString());

                slots = pkcs11.getSlotList(false);
                try {
                    logger.debug(slots.length + " slots found");
                } catch (Exception ex) {
                }
                for (PKCS11Slot slot : slots) {
                    if (!(slot instanceof NativePKCS11Slot)) {
                        logger.error("Invalid slot object");
                        throw new CapiException("Invalid slot object", 10015);
                    }
                    NativePKCS11Slot nslot = (NativePKCS11Slot) slot;
                    try {
                        logger.debug(new StringBuilder().append(" - slotId: ").append(nslot.getNativeID()).toString());
                    } catch (Exception ex) {
                    }
                    if (nslot.getNativeID() == slotId) {
                        tokenSlot = nslot;
                        slotFound = true;
                        break;
                    }
                }
                if (!slotFound) {
                    logger.error("Invalid slot number");
                    throw new CapiException("Invalid slot number", 10014);
                }
            } else {
                logger.debug("getting token in first available slot");
                tokenSlot = pkcs11.getFirstTokenSlot();
            }
            // Without 0x80, slot and token info are always queried here and logged only at debug
            // level, so a driver error on either query fails the selection.
            if (tokenSlot != null) {
                if ((flags & 0x80) != 0) {
                    logger.debug("opt_get_info");

                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(tokenSlot.getInfo().toString());
                    } else {
                        tokenSlot.getInfo();
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(tokenSlot.getTokenInfo().toString());
                    } else {
                        tokenSlot.getTokenInfo();
                    }
                }
            }
            logger.debug("end get token slot");
        } catch (PKCS11Exception e) {
            tokenSlot = null;
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (CapiException e) {
            throw e;
        } catch (Exception e) {
            tokenSlot = null;
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 10040);
        }
        // Also reached when getFirstTokenSlot returned null.
        if (tokenSlot == null) {
            throw new CapiException("Token not inserted", 10011);
        }
    }

    /**
     * Rebuilds both maps from every object the session can see, in three passes. First keys, data
     * and secret keys; then certificates, which can join key entries with the same CKA_ID; then
     * each ID entry is filed by label. The rebuild holds the pkcs11 lock throughout. Driver errors
     * keep their code and all others become 1003.
     */
    private void loadObjects() throws CapiException {
        synchronized (pkcs11) {
            objectsByLabel = new HashMap();
            objectsById = new HashMap();
            Vector<PKCS11Object> objsCERT = new Vector();
            // Temporary label numbering restarts for each load.
            dummyLabelCounter = 0;

            String label, id;
            try {

                logger.debug("before findobjectsInit");
                session.findObjectsInit(null, null);

                logger.debug("after  findobjectsInit");
                PKCS11Object obj;
                while ((obj = session.findObject()) != null) {

                    logger.debug("after obj=session.findobject");
                    int class_name = obj.getIntAttributeValue(0);

                    logger.debug(new StringBuilder().append("after obj.getAttrVal CLASS=").append(class_name).toString());
                    // CKO_CERTIFICATE, CKO_DATA, CKO_PRIVATE_KEY, CKO_PUBLIC_KEY, CKO_SECRET_KEY
                    if ((class_name == 1) || (class_name == 0)
                            || (class_name == 3) || (class_name == 2)
                            || (class_name == 4)) {
                        // With flag 0x100, secret keys are left out entirely, and key labels are
                        // not read in this pass.
                        if (class_name == 4) {
                            if ((flags & 0x100) != 0) {
                                logger.debug(new StringBuilder().append("skip SECRET_KEY CLASS ").append(class_name).toString());
                                continue;
                            }
                        }

                        // Certificates are set aside until every key entry exists.
                        if (class_name == 1) {
                            objsCERT.addElement(obj);

                            logger.debug(new StringBuilder().append("end   PKCS11_CERT    CLASS=").append(class_name).toString());
                            continue;
                        }

                        // Without 0x100 the object's own CKA_LABEL names the entry.
                        label = null;
                        if ((flags & 0x100) == 0) {
                            label = obj.getStringAttributeValue(3);

                            logger.debug(new StringBuilder().append("after obj.getAttrVal LABEL=").append(label).toString());
                        }
                        // Data and secret-key objects are never grouped by ID. Each gets its own
                        // label entry, with a ___N suffix when labels clash.
                        if ((class_name == 0) || (class_name == 4)) {
                            if ((flags & 0x100) != 0) {
                                label = obj.getStringAttributeValue(3);

                                logger.debug(new StringBuilder().append("after obj.getAttrVal DATA-SECK LABEL=").append(label).toString());
                            }
                            putUniqueEntry(label, new KeyEntry(class_name, obj, null, label));
                            logger.debug(new StringBuilder().append("end   PKCS11_DATA || SECK CLASS =").append(class_name).toString());
                            continue;
                        }
                        // Key objects are grouped by the lowercase hex of CKA_ID. Example: a
                        // public and a private key with CKA_ID bytes 0x0A 0x0B both land in entry
                        // "0a0b".
                        id = new String(Hex.encode(obj.getByteArrayAttributeValue(258)));
                        logger.debug(new StringBuilder().append("after obj.getAttrVal ID   =").append(id).toString());

                        // The first object of an ID names the entry. Later objects are added with
                        // their own label, or with the entry's label under 0x100.
                        if (objectsById.containsKey(id)) {
                            KeyEntry oldKE = objectsById.get(id);
                            if ((flags & 0x100) != 0) {
                                label = oldKE.getLabel();
                                logger.debug(new StringBuilder().append("after objsID.getLABEL=").append(label).toString());

                            }
                            oldKE.addObject(class_name, obj, label);

                        } else {
                            // Under 0x100 each new ID entry gets a numbered temporary label, which
                            // the certificate pass or the last pass replaces.
                            if ((flags & 0x100) != 0) {
                                dummyLabelCounter++;
                                label = Util.newString(dummyLabelBytes) + "_" + dummyLabelCounter;
                                logger.debug(new StringBuilder().append("after dummy PUBK-PRVK LABEL=").append(label).toString());

                            }
                            objectsById.put(id, new KeyEntry(class_name, obj, id, label));
                        }
                    }
                }
                session.findObjectsFinal();

                logger.debug("after obj=session.findobjectsfinal");

                // Certificate pass. The label is read the same way whether or not 0x100 is set.
                chiave:
                // now add the certs
                for (Enumeration<PKCS11Object> e = objsCERT.elements(); e.hasMoreElements();) {
                    obj = e.nextElement();
                    if ((flags & 0x100) != 0) {
                        label = obj.getStringAttributeValue(3);

                        logger.debug(new StringBuilder().append("after CERT.getAttrVal LABEL=").append(label).toString());
                    } else {
                        label = obj.getStringAttributeValue(3);
                        logger.debug(new StringBuilder().append("after CERT.getAttrVal LABEL=").append(label).toString());
                    }
                    // Certificates are matched to keys by the same hex CKA_ID rule as key objects.
                    id = new String(Hex.encode(obj.getByteArrayAttributeValue(258)));

                    logger.debug(new StringBuilder().append("after CERT.getAttrVal ID   =").append(id).toString());

                    // A matching certificate joins the key entry and, under 0x100, renames the
                    // entry with its own label. A certificate without a matching key becomes a
                    // standalone entry filed by label.
                    if (objectsById.containsKey(id)) {
                        KeyEntry ke = objectsById.get(id);
                        if ((flags & 0x100) != 0) {
                            ke.setLabel(label);
                            logger.debug(new StringBuilder().append("after objsID.getLABEL=").append(label).toString());

                        }

                        ke.addObject(1, obj, label);
                        logger.debug(new StringBuilder().append("end CERT ID credential =").append(id).toString());

                        continue chiave;
                    }
                    // Standalone certificates are filed before key entries, so a key entry whose
                    // label clashes gets the ___N suffix rather than the certificate.
                    putUniqueEntry(label, new KeyEntry(1, obj, id, label));
                    logger.debug(new StringBuilder().append("end CERT ID alone =").append(id).toString());

                }
                // and populate objectsByLabel
                KeyEntry oso;
                // Last pass: every ID entry is filed by label through putUniqueEntry. Data objects
                // and standalone certificates were filed earlier, so clashing key entries get
                // ___1, ___2 and so on.
                for (Map.Entry<String, KeyEntry> entry : objectsById.entrySet()) {
                    oso = entry.getValue();
                    if ((flags & 0x100) != 0) {
                        label = oso.getLabel();
                        logger.debug(new StringBuilder().append("objectsID LABEL=").append(label).toString());

                        // An entry still carrying the temporary prefix got no certificate, so it
                        // takes the CKA_LABEL of its first object.
                        if (label.startsWith(Util.newString(dummyLabelBytes))) {
                            Object[] socs = oso.getAllObjects();
                            logger.debug(new StringBuilder().append("objectsID n.=").append(socs.length).toString());
                            obj = (PKCS11Object) socs[0];
                            label = obj.getStringAttributeValue(3);

                            logger.debug(new StringBuilder().append("after obj.getAttrVal PUBK-PRVK LABEL=").append(label).toString());
                            oso.setLabel(label);

                        }
                        putUniqueEntry(label, oso);
                    } else {
                        label = oso.getLabel();
                        putUniqueEntry(label, oso);
                    }

                }
                logger.debug("after enumeration objectsid       ");
            } catch (PKCS11Exception e) {
                logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                throw e.toCapiException();
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 1003);
            }
        }
    }

    /**
     * Files a newly created object into the maps and returns the label it ended under. Without
     * 0x80, label, class and CKA_ID are read back from the object. With 0x80, the caller's alias,
     * kind and bid are used instead, so bid must equal the CKA_ID actually written. Throws 10013
     * when no objects have been loaded.
     */
    private String addObject(PKCS11Object object, String alias, int kind, byte[] bid) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        try {

            String label;
            logger.debug("adding object ");
            // Under 0x80 this saves attribute reads, so the token and the maps only agree if the
            // caller passed matching values.
            if ((flags & 0x80) != 0) {
                label = alias;

            } else {
                label = object.getStringAttributeValue(3);
            }
            logger.debug("added  object LABEL ");

            int class_name;

            if ((flags & 0x80) != 0) {
                class_name = kind;

            } else {
                class_name = object.getIntAttributeValue(0);
            }
            logger.debug("added  object CLASS ");

            // CKO_DATA
            if (class_name == 0) {
                // Data objects are filed by label only, like in loadObjects.
                return putUniqueEntry(label, new KeyEntry(class_name, object, null, label));
            }

            String idStr;
            if ((flags & 0x80) != 0) {
                idStr = new String(Hex.encode(bid));

            } else {
                idStr = new String(Hex.encode(object.getByteArrayAttributeValue(258)));
            }
            logger.debug("added  object ID ");
            // An object whose hex ID already has an entry joins it, such as a certificate for an
            // existing key pair.
            if (objectsById.containsKey(idStr)) {
                KeyEntry ke = objectsById.get(idStr);
                ke.addObject(class_name, object, label);
                // the label the entry is stored under
                for (Map.Entry<String, KeyEntry> e : objectsByLabel.entrySet()) {
                    if (e.getValue() == ke) {
                        return e.getKey();
                    }
                }
                return label;
            } else {
                // A new ID starts a new entry in both maps, and the label may be suffixed by
                // putUniqueEntry.
                KeyEntry ke = new KeyEntry(class_name, object, idStr, label);
                objectsById.put(idStr, ke);
                return putUniqueEntry(label, ke);
            }
        } catch (PKCS11Exception e) {
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException();
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Internal error", 1003);
        }
    }

    /**
     * Never overwrites an entry. A taken label gets the first free ___N suffix, starting at 1.
     * Example: with "key" and "key___1" present, the entry goes under "key___2" and that name is
     * returned.
     */
    private String putUniqueEntry(String label, KeyEntry obj) throws CapiException {
        if (!objectsByLabel.containsKey(label)) {
            objectsByLabel.put(label, obj);
            return label;
        }
        int i = 1;
        while (true) {
            String tmp = label + "___" + i;
            if (!objectsByLabel.containsKey(tmp)) {
                objectsByLabel.put(tmp, obj);
                return tmp;
            }
            i++;
        }
    }

    /**
     * Prepares an alias for reuse, depending on mode. 2 never touches anything. 0 throws 10024
     * when the alias exists. 9 on an entry whose kind has a bit in 0xc destroys only the object
     * from takePublicKeyObject and keeps the entry. Any other case destroys every object and drops
     * the entry. A missing alias does nothing.
     */
    private void removeObjects(String alias, int mode) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        // Mode 2 returns even before the alias is looked up.
        if (mode == 2) {
            return;
        }
        if (objectsByLabel.containsKey(alias)) {
            if (mode == 0) {
                throw new CapiException("Object already exist", 10024);
            }
            try {
                KeyEntry entry = objectsByLabel.get(alias);
                byte kind = entry.getKind();
                // Entries whose kind has a bit in 0xc or in 2 are also removed from objectsById,
                // so a later object with the same hex ID starts a new entry.
                if ((kind & 0xc) > 0) {
                    //se sono sicuro che l'alias sia di un certificato
                    if (mode == 9) {
                        PKCS11Object obj;
                        if ((obj = (PKCS11Object) entry.takePublicKeyObject()) != null) {
                            logger.debug(new StringBuilder().append("deleting installed cert. ").append(alias).toString());

                            obj.destroy();

                            logger.debug("deleted already installed.");

                        }
                        return;
                    }

                    // Only reached for modes other than 9, which returned above for key entries.
                    objectsById.remove(entry.getEntryId());
                }
                if ((kind & 2) > 0) {
                    objectsById.remove(entry.getEntryId());
                }
                // Objects are destroyed in the order getAllObjects returns them. A failing destroy
                // ends the method before the entry is removed from objectsByLabel.
                Object[] tmpObjs = entry.getAllObjects();
                logger.debug(new StringBuilder().append("deleting ").append(alias).toString());

                for (int i = 0; i < tmpObjs.length; i++) {
                    ((PKCS11Object) (tmpObjs[i])).destroy();
                }
                logger.debug(new StringBuilder().append("deleted ").append(alias).toString());

                objectsByLabel.remove(alias);
            } catch (PKCS11Exception e) {
                logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
                throw e.toCapiException();
            } catch (Exception e) {
                logger.debug(e.getMessage());
                throw new CapiException("Internal error", 1003);
            }
        }
    }

    /**
     * Type 0 returns getMiscObject, 1 getPublicKeyObject (what getCert reads as the certificate),
     * 2 getPubKey, 3 getPrivKey and 4 getFirstObject. Unknown aliases and types return null
     * instead of an error, and callers turn that into their own not-found codes.
     */
    private PKCS11Object findObjectByType(String alias, int type) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (objectsByLabel.containsKey(alias)) {
            KeyEntry entry = objectsByLabel.get(alias);
            switch (type) {
                case 0:
                    return (PKCS11Object) entry.getMiscObject();
                case 1:
                    return (PKCS11Object) entry.getPublicKeyObject();
                case 2:
                    return (PKCS11Object) entry.getPubKey();
                case 3:
                    return (PKCS11Object) entry.getPrivKey();
                case 4:
                    return (PKCS11Object) entry.getFirstObject();
                default:
                    return null;
            }
        }
        return null;
    }

    /*
     * generates an id not yet used by the entries of the token.
     */
    private byte[] generateUniqueId(byte[] b_id) {
        if (b_id == null) {
            Util.secureRandom.nextBytes(b_id);
        }
        // In compatibility mode the candidate is the first eight Base64 characters of the bytes,
        // and the result is those eight ASCII bytes. Otherwise the candidate is lowercase hex and
        // the raw bytes are returned.
        String id;
        if (mcccompatibilitymode) {
            id = Util.base64EncodeStr(b_id).substring(0, 8);
        } else {
            id = new String(Hex.encode(b_id));
        }
        // While the candidate is a key of objectsById, b_id is refilled in place with random bytes
        // of the same length and encoded again, so the caller's array is overwritten.
        while (objectsById.containsKey(id)) {
            logger.debug("getUniqueID: generating random");

            Util.secureRandom.nextBytes(b_id);
            if (mcccompatibilitymode) {
                id = Util.base64EncodeStr(b_id).substring(0, 8);
            } else {
                id = new String(Hex.encode(b_id));
            }
        }

        // Returns the bytes of the accepted candidate, matching the form that was checked above.
        if (mcccompatibilitymode) {
            return id.getBytes();
        }

        return b_id;
    }

    /**
     * The high byte is the major number. The low byte is printed as its tens digit, plus its units
     * digit only when that is nonzero. Example: 0x0214 (2, 20) gives "2.2", 0x0201 (2, 1) gives
     * "2.01" and 0x020B (2, 11) gives "2.11".
     */
    public String versionString(int version) {
        StringBuffer b = new StringBuffer();
        int v1 = version >> 8;
        int v2 = version & 0xFF;
        b.append(v1);
        b.append(".");
        b.append(v2 / 10);
        if ((v2 % 10) != 0) {
            b.append(v2 % 10);
        }
        return b.toString();
    }

    /**
     * Without 0x80 every call queries the slot. With 0x80 the info is reused until more than 4500
     * ms have passed. Example: a fetch at t = 0 serves every call up to t = 4500 ms, and the first
     * call after that fetches again.
     */
    private PKCS11TokenInfo getCachedTokenInfo() throws PKCS11Exception {
        PKCS11TokenInfo tokenInfo;
        logger.debug("getting info from token");
        if ((flags & 0x80) != 0) {
            long delta = System.currentTimeMillis() - cachedTokenInfoTime;
            // A null cache always forces a fetch, so the initial timestamp of zero never matters.
            if ((cachedTokenInfo == null) || (delta > 4500)) {
                cachedTokenInfo = tokenSlot.getTokenInfo();
                cachedTokenInfoTime = System.currentTimeMillis();
                tokenInfo = cachedTokenInfo;

            } else {
                tokenInfo = cachedTokenInfo;

                logger.debug("getting info from token buffer");
            }
        } else {
            tokenInfo = tokenSlot.getTokenInfo();

        }
        return tokenInfo;
    }

    /**
     * Stores the key on the entry through setModule. An unknown label is ignored without an error.
     */
    private void setPublicKeyEntry(String newAlias, PublicKey pubKey) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (objectsByLabel.containsKey(newAlias)) {
            KeyEntry entry = objectsByLabel.get(newAlias);
            entry.setModule(pubKey);
        }
    }

    /**
     * Stores Base64 text that getCert returns under 0x80. An unknown label is ignored without an
     * error.
     */
    private void setBase64CertEntry(String alias, String cert) throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        if (objectsByLabel.containsKey(alias)) {
            KeyEntry entry = objectsByLabel.get(alias);
            entry.setB64Cert(cert);
        }
    }

    /**
     * Closes any current session, opens a new one and logs in through loginellips with the raw
     * bytes. There is no presence check and no loadObjects, so the maps keep their previous state.
     * unblockPIN calls it with the hex-encoded PUK.
     */
    public void openSessionEllips(byte[] bytes) throws CapiException {
        try {
            logger.debug("before closeAllSessions");
            if (session != null) {
                session.close();
            }

            session = tokenSlot.openSession(6, null, null);
            applySessionParams((NativePKCS11Session) session);
            logger.debug("before login");
            session.loginellips(true, bytes);
        } catch (PKCS11Exception e) {
            session = null;
            logger.debug(new StringBuilder().append(e.getMessage()).append(" code: ").append(e.getCode()).toString());
            throw e.toCapiException(true);
        }
    }

    /**
     * Builds a PKCS#10 request signed with SHA1withRSA through the provider from SellatecSingleton.
     * The public key is always labelled rsaEncryption with NULL parameters. Encoding failures are
     * reported as IllegalArgumentException.
     */
    public CertificationRequest generatePKCS10CertificationRequest(X500Name subject, PublicKey key, PrivateKey caPrivateKey) throws Exception {
        if (subject == null) {
            throw new IllegalArgumentException("subject must not be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("public key must not be null");
        }

        SubjectPublicKeyInfo kInfo;
        CertificationRequestInfo reqInfo;

        try {
            // Only the BIT STRING content of the key's encoding is kept. The algorithm identifier
            // is rebuilt as rsaEncryption with NULL parameters, whatever the key reports.
            kInfo = new SubjectPublicKeyInfo(
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
            reqInfo = new CertificationRequestInfo(subject, kInfo, null);
        } catch (Exception e) {
            throw new IllegalArgumentException("can't encode public key");
        }

        // caPrivateKey must suit that provider for SHA1withRSA. Errors from getInstance and
        // initSign are not wrapped.
        Signature sig = Signature.getInstance("SHA1withRSA", SellatecSingleton.getSellatecProvider());
        sig.initSign(caPrivateKey);
        try {
            sig.update(reqInfo.getEncoded("DER"));
        } catch (Exception e) {
            throw new IllegalArgumentException("exception encoding TBS cert request - " + e);
        }
        reqInfo = new CertificationRequestInfo(subject, kInfo, null);
        CertificationRequest certReq = new CertificationRequest(reqInfo,
                new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE),
                new DERBitString(sig.sign()));
        return certReq;
    }

    /**
     * Looks up the provider by its registered name and delegates.
     */
    public String certReq(X500Name subject, PublicKey pub, PrivateKey prv, String sigProv) throws CapiException {
        return certReq(subject, pub, prv, Security.getProvider(sigProv));
    }

    /**
     * Signs with the private key handle that getPrivateKey builds for alias, through
     * ProvUtils.sellatecProvider.
     */
    @Deprecated
    public String certReq(String alias, X500Name subject) throws CapiException {
        PublicKey pub = getPublicKey(alias);
        PrivateKey prv = getPrivateKey(alias);
        return certReq(subject, pub, prv, ProvUtils.sellatecProvider);
    }

    /**
     * Turns a null or empty list into a null array before delegating.
     */
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String subjectName, List<GeneralNames> altNames, String certificatePolicies) throws CapiException {
        GeneralNames[] gnArray = null;

        if (altNames != null && !altNames.isEmpty()) {
            gnArray = altNames.toArray(new GeneralNames[0]);
        }

        return generateCertificateRequest(keyType, keyAlgo, keySize, subjectName, gnArray, certificatePolicies);
    }

    /**
     * Validates the subject, checks the card family's strategy for DS and CNS keys, and picks an
     * alias pattern. It then generates the pair in mode 0, so existing aliases are never
     * overwritten, and returns the DER-encoded CSR. DS keys are sign-only and need RSA of at least
     * 2048 bits or EC of at least 256 bits. Other key types get both usages.
     */
    public byte[] generateCertificateRequest(KeyType keyType, KeyAlgo keyAlgo, int keySize, String subjectName, GeneralNames[] altNames, String certificatePolicies) throws CapiException {

        CertificateFields certFields = null;
        int sig = 3;
        int tries = 3;

        try {
            certFields = new CertificateFields(subjectName);
        } catch (IllegalArgumentException iae) {
            logger.error(iae.getMessage(), iae);
            throw new CapiException("Invalid CN: " + subjectName, 1003);
        }

        // Key usage 1 for DS makes genKeyPair create a sign-only pair.
        if (keyType == KeyType.DS) {
            sig = 1;
            if (cardFamily == null) {
                throw new CapiException("No strategy to generate qualified signature key (1)", 3011);
            }
            if (cardFamily.getDsStrategy() == DSStrategy.NONE) {
                throw new CapiException("No strategy to generate qualified signature key (2)", 3011);
            }

            if (keyAlgo == KeyAlgo.RSA) {
                if (keySize < 2048) {
                    throw new CapiException(String.format("Invalid Key Size %d for qualified signature key (1)", keySize), 3011);
                }
            } else {
                if (keySize < 256) {
                    throw new CapiException(String.format("Invalid Key Size %d for qualified signature key (2)", keySize), 3011);
                }
            }
        }

        if (keyType == KeyType.CNS) {
            if (cardFamily == null) {
                throw new CapiException("No strategy to generate cns key (1)", 3011);
            }
            if (cardFamily.getCnsStrategy() == CNSStrategy.NONE) {
                throw new CapiException("No strategy to generate cns key (2)", 3011);
            }
        }

        // Alias patterns by strategy: DS LABEL tries DS3 to DS5, DS LABEL2 tries Firma0 to Firma2,
        // and everything else GenericKey0 to GenericKey2. The CNS and PORTAL patterns contain no
        // %d, so every attempt uses the same alias.
        int KEY_START = 0;
        String ALIAS_GENRATORPATTERN = "GenericKey%d";
        if (keyType == KeyType.DS) {
            if (cardFamily.getDsStrategy() == DSStrategy.LABEL) {
                KEY_START = 3;
                ALIAS_GENRATORPATTERN = "DS%d";
            }
            if (cardFamily.getDsStrategy() == DSStrategy.LABEL2) {
                ALIAS_GENRATORPATTERN = "Firma%d";
            }
            if (cardFamily.getDsStrategy() == DSStrategy.PORTAL) {
                SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
                String today = df.format(new Date());
                // A month with a leading zero loses it, so a formatted value starting "0" is
                // shortened by one character.
                today = today.startsWith("0") ? today.substring(1) : today;
                ALIAS_GENRATORPATTERN = "Firma Digitale Qualificata " + today;
            }
        } else if (keyType == KeyType.CNS) {
            if (cardFamily.getCnsStrategy() == CNSStrategy.LABEL) {
                ALIAS_GENRATORPATTERN = "CNS0";
            }
            if (cardFamily.getCnsStrategy() == CNSStrategy.LABEL2) {
                ALIAS_GENRATORPATTERN = "CNS1";
            }
            if (cardFamily.getCnsStrategy() == CNSStrategy.PORTAL) {
                SimpleDateFormat df = new SimpleDateFormat("MM-yyyy");
                String today = df.format(new Date());
                today = today.startsWith("0") ? today.substring(1) : today;
                ALIAS_GENRATORPATTERN = "Alias Authentication/CNS " + today;
            }
        }

        String alias = "";
        KeyPair keyPair = null;
        // At most three attempts. Since mode 0 refuses existing aliases with 10024, a taken DS or
        // generic alias moves on to the next number. Any CNS failure ends the loop at once.
        for (int i = KEY_START; i < KEY_START + tries; i++) {
            try {
                alias = String.format(ALIAS_GENRATORPATTERN, i);
                logger.debug("Tentativo Creazione Chiave {}", alias);
                genKeyPair(alias, keyAlgo, sig, keySize, 0);
                PublicKey publicKey = getPublicKey(alias);
                PrivateKey privateKey = getPrivateKey(alias);
                KeyPair kp = new KeyPair(publicKey, privateKey);
                keyPair = kp;
            } catch (CapiException ex) {
                // Error 11002 is rethrown for every key type instead of trying the next alias.
                if (ex.getErrorCode() == 11002) {
                    throw ex;
                }
                logger.error("Errore tentativo {}: {} (1)", alias, ex.getMessage());
                if (keyType == KeyType.CNS) {
                    throw new CapiException("Unable To Generate Key", 10032, ex);
                }
            } catch (Exception ex) {
                logger.error("Errore tentativo {}: {} (2)", alias, ex.getMessage());
                if (keyType == KeyType.CNS) {
                    throw new CapiException("Unable To Generate Key", 10032, ex);
                }
            }
            if (keyPair != null) {
                break;
            }
        }

        if (keyPair == null) {
            throw new CapiException("Unable To Generate Key", 10032);
        }

        try {
            // The signing provider is ProvUtils.sellatecProvider, used with the private key handle
            // from getPrivateKey.
            PKCS10CertificationRequest c10s = CSRUtils.generateCertificateRequest(ProvUtils.sellatecProvider, keyPair, certFields, altNames);
            byte[] enCoded = c10s.getEncoded();
            return enCoded;

        } catch (NoSuchAlgorithmException |
                OperatorCreationException |
                IOException e) {
            // The key just generated is deleted when the CSR cannot be built, so no key is left
            // under alias.
            deleteObject(alias);
            throw new CapiException("Unable To Generate Csr", 1003, e);
        }
    }

    public boolean requiredExtendedAuth() {
        return false;
    }

    @Override
    public RecoverySessionCredential openSessionWithExtendedAuth(boolean soLogin, String credential, ExtendedCredentials extendedCredentials) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the request with SHA1withRSA through the given provider and returns it as PEM text.
     * Any build failure other than IllegalStateException is reported as 1003 with the
     * NoSuchProviderException message.
     */
    public String certReq(X500Name subject, PublicKey pub, PrivateKey prv, Provider prov) throws CapiException {
        PKCS10CertificationRequest p10Req;
        try {
            logger.debug("creating and signing certreq...");
            logger.debug(new StringBuilder().append("subject: ").append(subject.toString()).toString());
            JcaPKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(subject, pub);
            p10Req = csrBuilder.build(new JcaContentSignerBuilder("SHA1WithRSAEncryption").setProvider(prov).build(prv));
            logger.debug("certRequest ok");
        } catch (IllegalStateException e) {
            logger.debug(e.getMessage());
            throw new CapiException("IllegalStateException", 1003);
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("NoSuchProviderException", 1003);
        }

        // The StringWriter buffer holds the whole PEM text once the writer is closed.
        try {
            StringWriter os = new StringWriter();
            PEMWriter pw = new PEMWriter(os);
            pw.writeObject(p10Req);
            pw.close();
            return new String(os.getBuffer());
        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new CapiException("Exception saving PEM certificate Requet", 1003);
        }
    }

    /**
     * Checks whether data objects can be written. A missing card family or CNS strategy NONE
     * returns false without touching the token. Otherwise it reads PDATA and writes it back in
     * mode 1, or, when it is absent, writes a fixed test value and deletes it again. Any write
     * failure returns false. A loaded session is needed.
     */
    public boolean isOpenCns() {
        if (cardFamily == null) {
            return false;
        }
        if (cardFamily.getCnsStrategy() == CNSStrategy.NONE) {
            return false;
        }
        String PDATA = "PDATA";
        byte[] pdata = null;
        try {
            pdata = getData(PDATA);
        } catch (Exception ex) {
            if (!(ex instanceof CapiException) || ((CapiException) ex).getErrorCode() != 10020) {
                logger.error(ex.getMessage(), ex);
            }
        }
        try {
            // pdata is also null when reading failed with an error other than 10020; those errors
            // are logged.
            if (pdata == null) {
                String test = "ciao                                                                                                                                                                                                                                                                                                                                                                                                           ";
                byte[] testbytes = test.getBytes();
                setData(PDATA, testbytes, 1);
                deleteObject(PDATA);
            } else {
                setData(PDATA, pdata, 1);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Deletes every key entry for which no certificate on the token has the same public key. A
     * certificate is recognised by a non-null type 1 object. Aliases are collected first and
     * deleted afterwards, because deleteObject removes keys from objectsByLabel and that would
     * break the loops over its key set.
     */
    public void cleanCard() throws CapiException {
        if (objectsByLabel == null) {
            throw new CapiException("Session not opened", 10013);
        }
        logger.debug("cleanCard...");
        List<String> orfani = new ArrayList<>();
        for (String alias : objectsByLabel.keySet()) {
            int type = getObjectType(alias);
            if ((type & 0xc) > 0) {
                PublicKey pkey = getPublicKey(alias);
                boolean trovato = false;
                for (String alias2 : objectsByLabel.keySet()) {
                    if (findObjectByType(alias2, 1) != null) {
                        Certificate certificate = new Certificate(getCert(alias2).getBytes());
                        if (certificate.getPublicKey().equals(pkey)) {
                            trovato = true;
                            break;
                        }
                    }
                }
                if (!trovato) {
                    orfani.add(alias);
                }
            }
        }
        // Each deleteObject uses mode 1, so every object of an orphan entry is destroyed.
        for (String alias : orfani) {
            deleteObject(alias);
        }
    }

    /**
     * Needs a card family with a default PUK, otherwise 11002. It changes the PUK to that default,
     * unblocks the PIN to the family's default PIN, logs in with it and deletes every object. The
     * session is closed in every case, including on failure.
     */
    public void resetToken(String currentPUK) throws CapiException {
        try {
            if ((cardFamily == null) || (cardFamily.getDefaultPUK() == null)) {
                throw new CapiException("Unable to reset unknown cards", 11002);
            }
            logger.debug("resetCard...");
            changePUK(currentPUK, cardFamily.getDefaultPUK());
            unblockPIN(cardFamily.getDefaultPUK(), cardFamily.getDefaultPIN());
            openSession(false, cardFamily.getDefaultPIN());
            // Aliases are copied into a list first, since deleteObject changes the map while it
            // runs.
            if (objectsByLabel.size() > 0) {
                List<String> trv = new ArrayList<>();
                trv.addAll(objectsByLabel.keySet());
                for (String alias : trv) {
                    deleteObject(alias);
                }
            }
        } finally {
            closeSession();
        }
    }

    /**
     * Releases the library when finalizeLib was never called. pkcs11 is non-null only between a
     * successful initializeLib and finalizeLib.
     */
    @Override
    public void finalize() throws Throwable {
        if (pkcs11 != null) {
            logger.info("Token pkcs11 non chiuso");
            this.finalizeLib();
        }
        super.finalize();
    }

    /**
     * FSStrategy NONE throws UnsupportedOperationException. Only FSStrategy.ATHENA has an
     * implementation here, and it requires AthenaFsStrategyParameters, otherwise 1002. Any other
     * strategy value returns without doing anything.
     */
    public void createDsFs(FSStrategyParameters parameters) throws CapiException {
        if (cardFamily.getFsStrategy() == FSStrategy.NONE) {
            throw new UnsupportedOperationException("Not supported TokenParameters.");
        }

        if (!isTokenInserted()) {
            throw new CapiException("Token not inserted", 10011);
        }

        // Any session is closed first, so the generator works with the native library and slot
        // objects on its own.
        if (isSessionOpen()) {
            closeSession();
        }

        if (cardFamily.getFsStrategy() == FSStrategy.ATHENA) {
            if (parameters instanceof AthenaFsStrategyParameters) {
                AthenaDsFsGenerator athenaGen = new AthenaDsFsGenerator((NativePKCS11) pkcs11, (NativePKCS11Slot) tokenSlot, (AthenaFsStrategyParameters) parameters);
                athenaGen.generateDsFs();
            } else {
                throw new CapiException("Invalid Parameters", 1002);
            }
        }
    }

    public DsPinCallBack getDsPinCallBack() {
        return dsPinCallBack;
    }

    /**
     * A non-null callback enables the PIN prompt in doSign's 257 recovery, provided the driver
     * reports dspinusegui as "false".
     */
    public void setDsPinCallBack(DsPinCallBack dsPinCallBack) {
        this.dsPinCallBack = dsPinCallBack;
    }

    /**
     * Verifica se il driver supporta l'utilizzando del parametro aggiuntivo per
     * il supporto del DSPIN tramite driver
     */
    private boolean hasDsPinUseGuiParam() throws CapiException {
        if (this.session == null) {
            throw new CapiException("session object not found", 10040);
        }
        // Support is detected by reading dspinusegui: a PKCS11Exception means "not supported", and
        // a missing session is error 10040.
        try {
            ((NativePKCS11Session) this.session).getTokenParam("dspinusegui");
            return true;
        } catch (PKCS11Exception ex) {
            return false;
        }
    }

    /**
     * Property values other than exactly true or false are ignored, and the field's value is
     * returned.
     */
    private Bit4IDConfigPkcs11Params getDsPinUseGuiSetting() {
        // the system property is used only when no setting was made in code
        if (enableSessionGui == Bit4IDConfigPkcs11Params.DEFAULT && System.getProperty("zalmeno.pkcs11.dsPinUseGuiSys") != null) {
            if (System.getProperty("zalmeno.pkcs11.dsPinUseGuiSys").equals("true")) {
                return Bit4IDConfigPkcs11Params.ENABLE;
            }
            if (System.getProperty("zalmeno.pkcs11.dsPinUseGuiSys").equals("false")) {
                return Bit4IDConfigPkcs11Params.DISABLE;
            }
        }
        return enableSessionGui;
    }

    /**
     * Takes effect from the next opened session, where applySessionParams pushes it to the driver.
     */
    public void setEnableSessionGui(Bit4IDConfigPkcs11Params enableSessionGui) {
        this.enableSessionGui = enableSessionGui;
    }

    private Bit4IDConfigPkcs11Params getDsPinIsCnsPinSetting() {
        // the system property is used only when no setting was made in code
        if (dsPinIsCnsPin == Bit4IDConfigPkcs11Params.DEFAULT && System.getProperty("zalmeno.pkcs11.dsPinIsCnsPinSys") != null) {
            if (System.getProperty("zalmeno.pkcs11.dsPinIsCnsPinSys").equals("true")) {
                return Bit4IDConfigPkcs11Params.ENABLE;
            }
            if (System.getProperty("zalmeno.pkcs11.dsPinIsCnsPinSys").equals("false")) {
                return Bit4IDConfigPkcs11Params.DISABLE;
            }
        }
        return dsPinIsCnsPin;
    }

    /**
     * Like setEnableSessionGui, this applies from the next opened session.
     */
    public void setEnableDSPinIsCnsPin(Bit4IDConfigPkcs11Params dsPinIsCnsPin) {
        this.dsPinIsCnsPin = dsPinIsCnsPin;
    }

    /**
     * False when the driver lacks the parameters, which is checked through dspinusegui. Otherwise
     * it is true only when dspiniscnspin reads exactly "true".
     */
    public boolean isSessionDsPinIsCnsPin() throws CapiException {
        if (hasDsPinUseGuiParam()) {
            return ((NativePKCS11Session) this.session).getTokenParam("dspiniscnspin").equals("true");
        }
        return false;
    }

    /**
     * Uses the same detection as isSessionDsPinIsCnsPin and is true only for the exact string
     * "true".
     */
    public boolean isSessionDsPinGuiEnable() throws CapiException {
        if (hasDsPinUseGuiParam()) {
            return ((NativePKCS11Session) this.session).getTokenParam("dspinusegui").equals("true");
        }
        return false;
    }

    public boolean isLockGeneratedTokenObject() {
        return lockGeneratedTokenObject;
    }

    /**
     * When true, setCert, genKeyPair and impCred append attribute 370 with value FALSE to every
     * object they create.
     */
    public void setLockGeneratedTokenObject(boolean lockGeneratedTokenObject) {
        this.lockGeneratedTokenObject = lockGeneratedTokenObject;
    }

    /**
     * Runs on each new session before login, using this.session to detect support. For each of the
     * two settings, DEFAULT leaves the driver value alone, ENABLE writes "true" and DISABLE writes
     * "false". Nothing is written when the driver does not expose dspinusegui.
     */
    private void applySessionParams(NativePKCS11Session sess) throws CapiException {
        if (hasDsPinUseGuiParam()) {
            //Imposto il parametro DSPINUSEGUI del driver
            if (getDsPinUseGuiSetting() != Bit4IDConfigPkcs11Params.DEFAULT) {
                if (getDsPinUseGuiSetting() == Bit4IDConfigPkcs11Params.ENABLE) {
                    sess.setTokenParam("dspinusegui", "true");
                } else {
                    sess.setTokenParam("dspinusegui", "false");
                }
            }
            if (getDsPinIsCnsPinSetting() != Bit4IDConfigPkcs11Params.DEFAULT) {
                if (getDsPinIsCnsPinSetting() == Bit4IDConfigPkcs11Params.ENABLE) {
                    sess.setTokenParam("dspiniscnspin", "true");
                } else {
                    sess.setTokenParam("dspiniscnspin", "false");
                }
            }
        }
    }
}

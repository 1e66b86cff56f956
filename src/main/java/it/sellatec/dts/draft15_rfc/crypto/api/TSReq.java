/*
 * Models a time-stamp request as a Bouncy Castle TimeStampReq, either built from field values or
 * parsed from DER input. The value constructors only store fields and leave asn1Obj null, so the
 * ASN.1 object is built by create() the first time toByteArray, toString or toASN1Primitive needs
 * it. The parsing constructors decode a TimeStampReq and have parse() copy its elements into the
 * same fields, so the getters work the same either way. The version is always 1; parsing rejects
 * any other value.
 */
package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.slf4j.Logger;

public class TSReq {

    /**
     * Shared by all instances; output goes to the "Client" logger.
     */
    private static Logger logger = Trace.getLogger("Client");

    private static final int MIN_FIELDS_EXPECTED = 2;

    // internal version
    private static final int VERSION1 = 1;

    // The ASN1 Object
    private TimeStampReq asn1Obj;

    // REQ TimeStampReq fields
    private BigInteger version;

    private MessageImprint messageImprint;

    // OPT TimeStampReq fields
    private String reqPolicy;

    private BigInteger nonce;

    private boolean certReq;

    private Extensions extensions;

    /**
     * Request with no policy, no nonce, certReq false and no extensions.
     */
    public TSReq(MessageImprint messageImprint) throws TSParamException {
        this(messageImprint, null, null, false, null);
    }

    public TSReq(MessageImprint messageImprint, String reqPolicy, BigInteger nonce, boolean certReq) throws TSParamException {
        this(messageImprint, reqPolicy, nonce, certReq, null);
    }

    /**
     * Nothing is validated or encoded here: a null messageImprint is only reported when create()
     * runs, and an absent optional argument leaves its field null so create() omits that element.
     */
    public TSReq(MessageImprint messageImprint, String reqPolicy, BigInteger nonce, boolean certReq, Extensions extensions) throws TSParamException {
        // set initial default values
        version = new BigInteger(Integer.toString(VERSION1));

        // set messageImprint
        this.messageImprint = messageImprint;

        // set the OPTIONALs
        if (reqPolicy != null) {
            this.reqPolicy = reqPolicy;
        }
        if (nonce != null) {
            this.nonce = nonce;
        }
        this.certReq = certReq;
        if (extensions != null) {
            this.extensions = extensions;
        }
    }

    /**
     * The caller keeps ownership of the stream; it is not closed here. A TSException from parse()
     * passes through unchanged, while any other failure, such as malformed DER or input that is
     * not a TimeStampReq, becomes a generic parsing error.
     */
    public TSReq(InputStream in) throws TSParamException, TSException {
        // parse the InputStream to build the ASN1 object
        try {
            ASN1InputStream asni = new ASN1InputStream(in);
            asn1Obj = TimeStampReq.getInstance(asni.readObject());
            parse();
        } catch (TSException e) {
            throw e;
        } catch (Exception e) {
            throw new TSException("TSReq parsing error", 2);
        }
    }

    /**
     * Same as the stream constructor, but the ASN1InputStream over the array is closed in the
     * finally block and a failure to close is ignored.
     */
    public TSReq(byte[] inarray) throws TSParamException, TSException {
        // parse the byte array to build the ASN1 object
        ASN1InputStream asni = null;
        try {
            asni = new ASN1InputStream(inarray);
            asn1Obj = TimeStampReq.getInstance(asni.readObject());
            parse();
        } catch (TSException e) {
            throw e;
        } catch (Exception e) {
            throw new TSException("TSReq parsing error", 2);
        }
        finally {
            if (asni != null) {
                try {
                    asni.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Overwrites every field from asn1Obj, resetting each optional field to null or false first so
     * an element missing from the input yields that default.
     */
    private void parse() throws TSException {
        logger.debug("parse: ");
        try {
            {
                // version
                version = asn1Obj.getVersion().getValue();
                // check version
                int iversion = version.intValue();
                if (iversion != VERSION1) {
                    // This exception is caught by the catch at the end of parse(), so callers
                    // receive the "TimeStampReq SEQUENCE not found" TSException instead of this
                    // message; for example a request with version 2 surfaces that way.
                    throw new TSException("invalid TimeStampReq version " + iversion + "; expected version " + VERSION1, 2);
                }
                // messageImprint
                messageImprint = new MessageImprint(asn1Obj.getMessageImprint().toASN1Primitive());
                // reqPolicy (OPT)
                reqPolicy = null;
                if (asn1Obj.getReqPolicy() != null) {
                    reqPolicy = asn1Obj.getReqPolicy().getId();
                }
                // nonce (OPT)
                nonce = null;
                if (asn1Obj.getNonce() != null) {
                    nonce = asn1Obj.getNonce().getValue();
                }
                // certReq (OPT)
                certReq = false;
                if (asn1Obj.getCertReq() != null) {
                    // An absent certReq and an explicit FALSE both leave certReq false.
                    if (asn1Obj.getCertReq().isTrue()) {
                        certReq = true;
                    }
                }
                // extensions (OPT)
                extensions = null;
                if (asn1Obj.getExtensions() != null) {
                    extensions = new Extensions(asn1Obj.getExtensions().toASN1Primitive());
                }
            }
        } catch (Exception e) {
            logger.debug(null, e);
            throw new TSException("TimeStampReq SEQUENCE not found", 5);
        }
    }

    /**
     * Builds asn1Obj from the fields; once set it is reused by every later encoding, so create()
     * runs at most once per instance through the lazy callers. Any failure while building,
     * including a bad policy string, is logged and rethrown as a "creation error" TSException.
     */
    public void create() throws TSException {
        logger.debug("create: ");
        // check messageImprint: mandatory parameter
        if (messageImprint == null) {
            throw new TSException("update method not called or failed after calling", 2);
        }

        // initializings as ASN1 objects
        try {
            // messageImprint
            AlgorithmIdentifier aid = messageImprint.getDigestAlgorithm();
            // Converts this package's MessageImprint into the Bouncy Castle tsp MessageImprint
            // expected by TimeStampReq.
            org.bouncycastle.asn1.tsp.MessageImprint msgImprint = new org.bouncycastle.asn1.tsp.MessageImprint(aid, messageImprint.getDigest());
            // reqPolicy (OPT)
            ASN1ObjectIdentifier tsPolicy = null;
            if (reqPolicy != null) {
                tsPolicy = new ASN1ObjectIdentifier(reqPolicy);
            }
            // nonce (OPT)
            ASN1Integer tsNonce = null;
            if (nonce != null) {
                tsNonce = new ASN1Integer(nonce);
            }
            // certReq
            ASN1Boolean tsCertReq = ASN1Boolean.getInstance(false);
            // A Boolean object is always passed to TimeStampReq, holding false unless certReq is
            // set.
            if (certReq) {
                tsCertReq = DERBoolean.getInstance(true);
            }
            // extensions (OPT)
            org.bouncycastle.asn1.x509.Extensions tsExt = null;
            if (extensions != null) {
                tsExt = org.bouncycastle.asn1.x509.Extensions.getInstance(extensions.toASN1Primitive());
            }
            asn1Obj = new TimeStampReq(msgImprint, tsPolicy, tsNonce, tsCertReq, tsExt);
        } catch (Exception e) {
            logger.debug(null, e);
            throw new TSException("creation error: " + e, 5);
        }
    }

    public String getTSAPolicyId() {
        return reqPolicy;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    public BigInteger getVersion() {
        return version;
    }

    public boolean getCertReq() {
        return certReq;
    }

    public MessageImprint getMessageImprint() {
        return messageImprint;
    }

    /**
     * Returns the DER encoding, base64-encoded through Util when requested, calling create() first
     * if the ASN.1 object does not exist yet. A TSException from create() is rethrown unchanged;
     * other failures are wrapped.
     */
    public byte[] toByteArray(boolean base64) throws TSException {
        byte[] value = null;

        try {
            if (asn1Obj == null) {
                create();
            }

            value = asn1Obj.getEncoded("DER");
            if (base64) {
                value = Util.base64Encode(value);
            }
        } catch (TSException e) {
            logger.debug(null, e);
            throw e;
        } catch (Exception e) {
            logger.debug(null, e);
            throw new TSException("Crypto Exception: TSReq toByteArray", 5);
        }
        return value;
    }

    /**
     * Returns the string "null" when create() fails; otherwise prints the fields, which for a
     * parsed request are the values copied by parse().
     */
    @Override
    public String toString() {
        try {
            if (asn1Obj == null) {
                create();
            }
        } catch (TSException e) {
            logger.debug(null, e);
            return "null";
        }

        String s = "\nTSReq:";

        // Either parse() or a successful create() has run by now, so version and messageImprint
        // are non-null here.
        s += "\nVersion: " + version.toString();
        s += "\nMessageImprint: " + messageImprint.toString();
        if (reqPolicy != null) {
            // The policy OID is printed without a label.
            s += "\n" + reqPolicy;
        }
        if (nonce != null) {
            s += "\nnonce: " + nonce.toString();
        }
        s += "\ncertReq: " + certReq;
        if (extensions != null) {
            s += "\nextensions: " + extensions.toString();
        }
        s += "\n";
        return s;
    }

    /**
     * Builds the ASN.1 object on first use, like toByteArray.
     */
    public ASN1Primitive toASN1Primitive() throws TSException {
        if (asn1Obj == null) {
            create();
        }
        return asn1Obj.toASN1Primitive();
    }

    public Extensions getExtensions(){
        return extensions;
    }
}

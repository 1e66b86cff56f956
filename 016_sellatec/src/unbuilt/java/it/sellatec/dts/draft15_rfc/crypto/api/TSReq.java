package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;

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

/**
 * This class is used to create time-stamp request packets as per RFC
 * 3161. As specified by the RFC, when an implementor
 * needs to send a request to a Time Stamp Authority, she/he must
 * generate a Time Stamp Request
 * <pre>
 * <code>
 *
 * Timestamp Request (see RFC 3161) is made of the following fields:
 *
 * TimeStampReq ::= SEQUENCE  {
 *     version                  INTEGER  { v1(1) },
 *     messageImprint           MessageImprint,
 *       --a hash algorithm OID and the hash value of the data to be
 *       --time-stamped
 *     reqPolicy                TSAPolicyId        OPTIONAL,
 *     nonce                    INTEGER            OPTIONAL,
 *     certReq                  BOOLEAN            DEFAULT FALSE,
 *     extensions               [0] IMPLICIT Extensions OPTIONAL
 * }
 *
 * Notes:
 *    MessageImprint ::= SEQUENCE {
 *      hashAlgorithm                AlgorithmIdentifier,
 *      hashedMessage                OCTET STRING  }
 *
 * Usage:
 *    messageImprint.hashAlgorithm identifies the hash algorithm,
 *       messageImprint.hashedMessage is the
 *       octet string representing hash value
 *
 *    reqPolicy is an object id and provides the ability to request
 *       the TSA to use a specific policy for the issued
 *       Time-Stamp Token.
 *    nonce is an integer which is intended to be included in the
 *       issued Time-Stamp Token
 *    certReq is an boolean to allow the client to request the inclusion
 *       of the TSA's public key certificate
 *
 * </code>
 * </pre>
 *
 * <p> A Time Stamp Request may be created starting from a cryptographic hash and
 * optionally setting as non-mandatory attributes: a request policy, a nonce
 * value, and inclusion into the response of the TSA certificate(s).
 * Alternatively, a TSReq object may be instantiated starting from an
 * <i>ASN.1 encoded</i> stream input.
 *
 * <p><i>The input stream passed to a TSReq object's constructor is not
 * closed by it.</i>
 *
 */
public class TSReq {
    private static final int MIN_FIELDS_EXPECTED = 2;
    private static final int VERSION1= 1;
    /**
     * Cached ASN.1 form of the request; null until create() runs or a stream or byte array is
     * parsed, and reused by every later encoding call.
     */
    private TimeStampReq asn1Obj;
    private BigInteger version;
    private MessageImprint messageImprint;
    private String reqPolicy;
    private BigInteger nonce;
    private boolean certReq;
    private Extensions extensions;

    /**
     * Static, so the flag is shared by all instances; set it through setDebug().
     */
    private static boolean debugFlag= false;

    /**
     * Constructs a TSReq object containing the input MessageImprint
     * object.
     * @param messageImprint an initialized MessageImprint object
     */
    public TSReq(MessageImprint messageImprint)
    throws TSParamException {
	// With no policy, no nonce, certReq false and no extensions, the encoding holds only the
	// version and the message imprint.
	this(messageImprint, null, null, false, null);
    }

    /**
     * Constructs a TSReq object containing a MessageImprint object,
     * optional request policy, nonce, certReq values.
     * @param messageImprint an initialized MessageImprint object
     * @param reqPolicy a policy requested tsa server
     * @param nonce nonce to wrap up
     * @param certReq true if certificate(s) has to be included
     */
    public TSReq(MessageImprint messageImprint, String reqPolicy,
		 BigInteger nonce, boolean certReq)
    throws TSParamException {
	this(messageImprint, reqPolicy, nonce, certReq, null);
    }

    /**
     * Constructs a TSReq object containing a MessageImprint object,
     * optional request policy, nonce, certReq values and extensions.
     * @param messageImprint an initialized MessageImprint object
     * @param reqPolicy a policy requested tsa server
     * @param nonce nonce to wrap up
     * @param certReq true if certificate(s) has to be included
     * @param extensions extensions to add as TimeStampReq optional field
     */
    public TSReq(MessageImprint messageImprint, String reqPolicy,
		 BigInteger nonce, boolean certReq, Extensions extensions)
    throws TSParamException {
	// Requests built here are always version 1.
	version= new BigInteger(Integer.toString(VERSION1));
	// Not checked here; a null imprint makes create() throw TSException with code 2.
	this.messageImprint= messageImprint;
	// A null argument leaves the field null, so that optional field is left out when the request
	// is encoded.
	if (reqPolicy != null)
	    this.reqPolicy= reqPolicy;
	if (nonce != null)
	    this.nonce= nonce;
	this.certReq= certReq;
	if (extensions != null)
	    this.extensions= extensions;
    }

    /**
     * Initializes a time stamp request with an input stream taken from
     * an ASN.1 encoded data
     * @param iStream an input stream
     * @exception TSException on parsing ASN.1 error
     */
    public TSReq(InputStream iStream) throws TSParamException, TSException {
	try {
	    // Only the first ASN.1 object is read, and the stream is left open for the caller.
	    ASN1InputStream acs= new ASN1InputStream(iStream);
	    ASN1Primitive obj = acs.readObject();
	    asn1Obj= TimeStampReq.getInstance(obj);
	    parse();
	} catch (TSException tse) {
            throw tse;
	} catch (Exception e) {
	    throw new TSException("TSReq parsing error", 2);
	}
    }

    /**
     * Initializes a time stamp request with an ASN.1 encoded data
     * @param asn1Data an byte[]
     * @exception TSException on parsing ASN.1 error
     */
    public TSReq(byte[] asn1Data) throws TSParamException, TSException {
	try {
	    ASN1InputStream acs = new ASN1InputStream(asn1Data);
	    ASN1Primitive obj = acs.readObject();
	    asn1Obj= TimeStampReq.getInstance(obj);
	    parse();
	} catch (TSException tse) {
            throw tse;
	} catch (Exception e) {
	    throw new TSException("TSReq parsing error", 2);
	}
    }

    /**
     * Fills the fields of this object from the parsed ASN.1 TimeStampReq
     * @exception TSException on parsing ASN.1 error
     */
    private void parse() throws TSException {
	if (debugFlag) print("parse: ");
	// Every failure in this block, including the version mismatch below, leaves as the code 5
	// "SEQUENCE not found" TSException from the catch.
	try {
	    version = asn1Obj.getVersion().getValue();
	    int vers_num = version.intValue();
	    // Only version 1 is accepted.
	    if (vers_num != VERSION1) {
		throw new TSException("invalid TimeStampReq version " + vers_num + "; expected version " + VERSION1, 2);
	    }

	    // The imprint is rebuilt from its primitive so the package's own MessageImprint class
	    // holds the parsed value.
	    messageImprint = new MessageImprint(asn1Obj.getMessageImprint().toASN1Primitive());
	    // Each optional field is reset first, so an absent field reads as null instead of a value
	    // from a previous state.
	    reqPolicy = null;
	    if (asn1Obj.getReqPolicy() != null) {
		reqPolicy = asn1Obj.getReqPolicy().getId();
	    }
	    nonce = null;
	    if (asn1Obj.getNonce() != null) {
		nonce = asn1Obj.getNonce().getValue();
	    }
	    // certReq has DEFAULT FALSE, so an absent field and an explicit FALSE both give false.
	    certReq = false;
	    if (asn1Obj.getCertReq() != null) {
		ASN1Boolean cr = asn1Obj.getCertReq();
		if (cr.isTrue()) {
		    certReq = true;
		}
	    }
	    extensions = null;
	    if (asn1Obj.getExtensions() != null) {
		extensions = new Extensions(asn1Obj.getExtensions().toASN1Primitive());
	    }
	} catch (Exception e) {
	    if (debugFlag) Trace.print(e);
	    throw new TSException("TimeStampReq SEQUENCE not found", 5);
	}
    }

    /**
     * Creates a time stamp request in ASN.1 compliant with the RFC 3161.
     * @exception TSException on creation error
     */
    public void create() throws TSException {
	if (debugFlag) print("create: ");
	if (messageImprint == null) {
	    throw new TSException("update method not called or failed after calling", 2);
	}
	try {
	    AlgorithmIdentifier origAlgId = messageImprint.getDigestAlgorithm();
	    org.bouncycastle.asn1.tsp.MessageImprint msgImpr = new org.bouncycastle.asn1.tsp.MessageImprint(
		origAlgId,
		messageImprint.getDigest()
	    );
	    ASN1ObjectIdentifier reqPolicyId = null;
	    if (reqPolicy != null) {
		// reqPolicy must be a dotted OID string; a malformed one fails here and is reported as
		// code 5.
		reqPolicyId = new ASN1ObjectIdentifier (reqPolicy);
	    }
	    ASN1Integer _nonce = null;
	    if (nonce != null) {
		_nonce = new ASN1Integer(nonce);
	    }
	    ASN1Boolean _certReq = ASN1Boolean.getInstance(false);
	    if (certReq) {
		_certReq = DERBoolean.getInstance(true);
	    }
	    org.bouncycastle.asn1.x509.Extensions _extensions = null;
	    if (extensions != null) {
		_extensions = org.bouncycastle.asn1.x509.Extensions.getInstance(extensions.toASN1Primitive());
	    }
	    // The version is not passed, so the encoded request carries the library's default version.
	    // The result is cached, so later changes to the fields are not re-encoded.
	    asn1Obj = new TimeStampReq(msgImpr, reqPolicyId, _nonce, _certReq, _extensions);
	} catch (Exception e) {
	    if (debugFlag) Trace.print(e);
	    throw new TSException("creation error: " + e, 5);
	}
    }

    /**
     * Returns the TSA policy (OID) (null if not present).
     * @return the TSA policy (null if not present)
     */
    public String getTSAPolicyId() {
	return reqPolicy;
    }

    /**
     * Returns the nonce (null if not present).
     * @return the nonce (null if not present).
     */
    public BigInteger getNonce() {
	return nonce;
    }

    /**
     * Returns the Time Stamp version
     * @return the version
     */
    public BigInteger getVersion() {
	return version;
    }

    /**
     * If true the tsa server is requested to include its public key
     * certificate in the response.
     * @return true if certificate request, false otherwise
     */
    public boolean getCertReq() {
	return certReq;
    }

    /**
     * Returns the MessageImprint: message hash accordingly to
     * the Time Stamp Request (see RFC 3161) specifications.
     * @return MessageImprint
     */
    public MessageImprint getMessageImprint() {
	return messageImprint;
    }

    /**
     * Returns the ANS.1 encoding of this object
     */
    public byte[] toByteArray(boolean encode) throws TSException {
        try {
      	    // The encoding is built on first use; objects parsed from input reuse the parsed
      	    // structure.
      	    if(asn1Obj == null)
      		create();
            // DER gives a single canonical encoding; with encode true the caller gets base64
            // bytes.
            byte[] tsreq = asn1Obj.getEncoded("DER");
            return encode?Util.base64Encode(tsreq):tsreq;
        }
        catch(TSException tse) {
      	    if(debugFlag) Trace.print(tse);
      	    throw tse;
        }
        catch(Exception e) {
      	    if(debugFlag) Trace.print(e);
      	    throw new TSException("Crypto Exception: TSReq toByteArray", 5);
        }
    }


    /*
     * Dumps info as a string
     */
    public String toString() {
	try {
      	    // Forces creation so that a request that cannot be encoded, for example one with a
      	    // null imprint, prints as "null" instead of throwing.
      	    if(asn1Obj == null)
      		create();
        }
        catch(TSException tse) {
      	    if(debugFlag) Trace.print(tse);
      	    return "null";
        }

	String infoString = "\nTSReq:";
	infoString += "\nVersion: "+version.toString();
	infoString += "\nMessageImprint: "+messageImprint.toString();
	if (reqPolicy != null)
	    infoString += "\n"+reqPolicy;
	if (nonce != null)
	    infoString += "\nnonce: "+nonce.toString();
	infoString += "\ncertReq: "+certReq;
	if (extensions != null)
	    infoString += "\nextensions: "+extensions.toString();
        infoString += "\n";

        return infoString;
    }

    /**
     * Builds the ASN.1 form lazily, like toByteArray(); creation errors reach the caller.
     */
    public ASN1Primitive toASN1Primitive() throws TSException {
    	if(asn1Obj == null)
      	    create();
      	return asn1Obj.toASN1Primitive();
    }

    /**
     * Returns the TimeStampRequest.Extensions starting from the TimeStampReq object.
     * @return Extensions
     */
    public Extensions getExtensions() {
	return extensions;
    }

    /**
     * Enables/disables debugging console output.
     * @param b a boolean
     */
    public static void setDebug(boolean b) {
        // Also sets the flags of the related classes, so the last call to this method or to
        // TSResp.setDebug wins for all of them.
        TSReq.debugFlag = b;
        ESSCertID.setDbg(TSReq.debugFlag);
        IssuerSerial.setDbg(TSReq.debugFlag);
        GenTime.setDbg(TSReq.debugFlag);
        MessageImprint.setDbg(TSReq.debugFlag);
        PKIStatusInfo.setDbg(TSReq.debugFlag);
        PolicyInfo.setDbg(TSReq.debugFlag);
        TSTInfo.setDbg(TSReq.debugFlag);
        TSTSignedData.setDbg(TSReq.debugFlag);
        TSToken.setDbg(TSReq.debugFlag);
    }

    private void print(String msg) {
    	Trace.print("TSReq: " + msg);
    }
}

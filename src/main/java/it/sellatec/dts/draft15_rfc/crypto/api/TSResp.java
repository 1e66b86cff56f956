/*
 * Represents a time-stamp response, a PKIStatusInfo plus an optional TSToken, either built from
 * those two parts or parsed from DER input. Built instances leave asn1Obj null until create()
 * encodes them on first use; parsed instances keep the decoded object and fill pkiStatusInfo and
 * tstoken from it. With respOrToken set, the input may also be a bare time-stamp token, in which
 * case a granted status is synthesized and parsedTSTokenOnly is set; that flag then blocks
 * whole-response encoding and makes toString and getDumpString describe only the token.
 * parsedTSToken, set only while parsing, gates exporting the token alone through toByteArray.
 */
package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.slf4j.Logger;

public class TSResp {
    /**
     * Shared by all instances; output goes to the "Client" logger.
     */
    private static Logger logger = Trace.getLogger("Client");

    /**
     * Kept for the tools' -v switch. Debug output goes to the "Client" logger, whose level is set
     * in the logging configuration, so there is nothing more to switch on here.
     */
    public static void setDebug(boolean debug) {
    }

    /**
     * A response sequence needs at least the status element; the token is the optional second
     * element.
     */
    private static final int MIN_FIELDS_EXPECTED = 1;

    // The ASN1 Object
    private ASN1Object asn1Obj;

    // PKIStatusInfo
    private PKIStatusInfo pkiStatusInfo;

    // The TSToken
    private TSToken tstoken;

    /**
     * The two parts are not checked against each other here; create() rejects a token paired with
     * a non-granted status when the response is first encoded.
     */
    public TSResp(PKIStatusInfo pkiStatusInfo, TSToken tstoken) {
        this.pkiStatusInfo = pkiStatusInfo;
        this.tstoken = tstoken;
    }

    /**
     * Accepts only a complete TimeStampResp; a bare token is rejected.
     */
    public TSResp(InputStream in) throws IOException, TSException {
        this(in, false);
    }

    /**
     * The stream is not closed here. An IOException while reading is reported as a TSException,
     * and a TSException from parsing passes through unchanged.
     */
    public TSResp(InputStream in, boolean respOrToken) throws IOException, TSException {
        // parse the InputStream to build the ASN1 object
        try {
            ASN1InputStream asni = new ASN1InputStream(in);
            asn1Obj = asni.readObject();
            parse(respOrToken);
        } catch (IOException e) {
            throw new TSException("IOException", 5);
        } catch (TSException e) {
            throw e;
        } catch (Exception e) {
            throw new TSException("TSResp parsing error", 2);
        }
    }

    public TSResp(byte[] inarray) throws TSException {
        this(inarray, false);
    }

    /**
     * Same as the stream version, but the ASN1InputStream is closed in the finally block and a
     * failure to close is only logged.
     */
    public TSResp(byte[] inarray, boolean respOrToken) throws TSException {
        // parse the byte array to build the ASN1 object
        ASN1InputStream asni = null;
        try {
            asni = new ASN1InputStream(inarray);
            asn1Obj = asni.readObject();
            parse(respOrToken);
        } catch (TSException e) {
            throw e;
        } catch (Exception e) {
            throw new TSException("TSResp parsing error", 2);
        }
        finally {
            if (asni != null) {
                try {
                    asni.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * With respOrToken set, any failure of the full-response parse is logged at debug level and
     * the same object is retried as a bare TSToken; only if both attempts fail is a TSException
     * thrown. Without the flag, parse() runs alone and its exception reaches the caller.
     */
    private void parse(boolean respOrToken) throws TSException {
        if (respOrToken) {
            logger.debug("parsing a TSResp ASN.1 ... ");
            boolean isResp = false;
            try {
                parse();
                isResp = true;
            } catch (Exception e) {
                logger.debug(e.getMessage());
            }
            if (isResp) {
                return;
            }
            // not a TimeStampResp: try it as a bare TimeStampToken
            logger.debug("parsing a TSToken ASN.1 ... ");
            boolean isToken = false;
            try {
                tstoken = new TSToken(asn1Obj);
                isToken = true;
                // A bare token carries no status, so status value 0, the value of
                // PKIStatus.GRANTED, is assumed so that getPKIStatusInfo still returns an object.
                pkiStatusInfo = new PKIStatusInfo(0);
                parsedTSToken = true;
                parsedTSTokenOnly = true;
                logger.debug("parsed a TSToken ASN.1.");
            } catch (TSException e) {
                logger.error(e.getMessage(), e);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            if (isToken) {
                return;
            }
            throw new TSException("TimeStampResp and/or TimeStampToken not found", 5);
        }
        parse();
    }

    private void parse() throws TSException {
        logger.debug("parse: ");

        TimeStampResp tspResp = null;
        int tot_entries;

        // get the ASN1 Sequence
        try {
            // A top-level object that is not a sequence fails this cast and, through the catch
            // below, becomes "TimeStampResp SEQUENCE not found".
            ASN1Sequence seq = (ASN1Sequence) asn1Obj;

            // parse number of entries
            tot_entries = seq.size();

            logger.debug("parse: tot_entries= " + tot_entries);

            // Rejects an empty sequence.
            if (tot_entries < MIN_FIELDS_EXPECTED) {
                throw new TSException("Invalid TimeStampResp SEQUENCE", 5);
            }

            int entry = 0;

            // parse the PKIStatusInfo
            tspResp = TimeStampResp.getInstance(seq);
            pkiStatusInfo = new PKIStatusInfo(tspResp.getStatus().toASN1Primitive());

        } catch (Exception e) {
            logger.debug(e.getMessage());
            throw new TSException("TimeStampResp SEQUENCE not found", 5);
        }

        // The status decides whether a token must be present: granted or granted-with-mods needs a
        // second element, and any other status must have none. For example, status 0 with a
        // one-element sequence throws "Expected TimeStampToken", while status 2 with two elements
        // throws "NOT expected".
        int pkisi = pkiStatusInfo.getStatusValue();

        logger.debug("parse: pkisi= " + pkisi);

        // status 0 (granted) and 1 (granted with mods) require a TimeStampToken
        if (pkisi == PKIStatus.GRANTED || pkisi == PKIStatus.GRANTED_WITH_MODS) {
            if (tot_entries == 1) {
                throw new TSException("Expected TimeStampToken in TSResp", 5);
            }
        } else {
            if (tot_entries > 1) {
                throw new TSException("NOT expected TimeStampToken in TSResp", 5);
            }
        }

        // parse the TSToken
        if (tot_entries > 1) {
            try {
                // The token is re-parsed from Bouncy Castle's ContentInfo primitive; a TSException
                // from TSToken is rethrown as is, and any other failure is wrapped.
                tstoken = new TSToken(tspResp.getTimeStampToken().toASN1Primitive());
                parsedTSToken = true;
                parsedTSTokenOnly = false;
            } catch (TSException e) {
                logger.error(e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new TSException("TSResp doesn't contain TimeStampToken", 5);
            }
        } else {
            tstoken = null;
        }

        logger.debug("parse: ok");
    }

  /**
   * Encodes pkiStatusInfo and tstoken into asn1Obj; it runs only when asn1Obj is still null, which
   * after construction is the case only for instances built from the two parts.
   */
  private void create() throws TSException {
    logger.debug("create: ");
    // check data
    int stValue = pkiStatusInfo.getStatusValue();
    // A token may accompany only status 0 or 1.
    if (stValue != PKIStatus.GRANTED && stValue != PKIStatus.GRANTED_WITH_MODS && tstoken != null) {
      throw new TSException(
          "PKIStatus doesn't contain the value 0, 1: TimeStampToken can not be present.");
    }
    // create the ASN.1
    try {
      // For a non-granted status, only the status is encoded and tstoken is cleared.
      if (stValue != PKIStatus.GRANTED && stValue != PKIStatus.GRANTED_WITH_MODS) {
        TimeStampResp tsr = new TimeStampResp(org.bouncycastle.asn1.cmp.PKIStatusInfo.getInstance((ASN1Sequence) pkiStatusInfo.toASN1Primitive()), null);
        asn1Obj = tsr.toASN1Primitive();
        tstoken = null;
      } else {
        // For a granted status the token's primitive must be a sequence to wrap as a ContentInfo;
        // a null token or a non-sequence fails here and is reported as a creation error.
        TimeStampResp tsr = new TimeStampResp(org.bouncycastle.asn1.cmp.PKIStatusInfo.getInstance((ASN1Sequence) pkiStatusInfo.toASN1Primitive()),
            new ContentInfo((ASN1Sequence) tstoken.toASN1Primitive()));
        asn1Obj = tsr.toASN1Primitive();
      }
    }
    catch (Exception e) {
      logger.error(e.getMessage(), e);
      throw new TSException("creation error: " + e, 5);
    }
    logger.debug("create: ok");
  }

    public PKIStatusInfo getPKIStatusInfo() {
        return pkiStatusInfo;
    }

    public TSToken getTSToken() {
        return tstoken;
    }

    public byte[] toByteArray(boolean base64) throws TSException {
        return toByteArray(base64, false);
    }

    /**
     * With asTST, returns only the token's bytes, which requires a token found by parsing;
     * otherwise returns the whole response in DER, building it first if needed, and optionally
     * base64-encodes the result with Util.
     */
    public byte[] toByteArray(boolean base64, boolean asTST) throws TSException {
        if (asTST) {
            if (!parsedTSToken) {
                throw new TSException("TSResp Crypto Exception: not parsedTSToken", 5);
            }
            try {
                byte[] value = tstoken.toByteArray();
                if (base64) {
                    value = Util.base64Encode(value);
                }
                return value;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw new TSException("Crypto Exception: TSResp toByteArray TST", 5);
            }
        }

        // Input parsed as a bare token has no response to encode, because asn1Obj holds the token
        // itself.
        if (parsedTSTokenOnly) {
            throw new TSException("Crypto Exception: TSResp toByteArray from a TST", 5);
        }

        if (asn1Obj == null) {
            create();
        }
        try {
            byte[] value = asn1Obj.getEncoded("DER");
            if (base64) {
                value = Util.base64Encode(value);
            }
            return value;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new TSException("Crypto Exception: TSResp toByteArray", 5);
        }
    }

    /**
     * For bare-token input, prints only the token, or "null" if it is missing; otherwise builds
     * the response if needed and prints the status and any token, returning "null" when building
     * fails.
     */
    @Override
    public String toString() {
        if (parsedTSTokenOnly) {
            if (tstoken != null) {
                return tstoken.toString();
            }
            return "null";
        }

        try {
            if (asn1Obj == null) {
                create();
            }
        } catch (TSException e) {
            logger.error(e.getMessage(), e);
            return "null";
        }

        String s = "\nTSResp: ";

        s += "\n" + pkiStatusInfo.toString();
        if (tstoken != null) {
            s += "\n" + tstoken.toString();
        }
        s += "\n";

        return s;
    }

    /**
     * Returns Bouncy Castle's textual dump of the ASN.1 structure: the token's for bare-token
     * input, otherwise the whole response, building it first if needed; any failure yields the
     * string "null".
     */
    public String getDumpString() {
        if (parsedTSTokenOnly) {
            try {
                return tstoken.toASN1Primitive().toString();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return "null";
            }
        } else {
            try {
                if (asn1Obj == null) {
                    create();
                }
                return asn1Obj.toString();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return "null";
            }
        }
    }

    /**
     * Set whenever parsing produced a token, through either path; it is never set for instances
     * built from the two parts.
     */
    private boolean parsedTSToken = false;

    /**
     * True only when the input was parsed as a bare token rather than a full response.
     */
    private boolean parsedTSTokenOnly = false;

}

package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;

/**
 * Class represents a Time Stamp Token object ready to be sent to and from TSA.
 * It contains the TST information: policy, digest algorithm, message digest of the
 * time-stamped datum, TSA and user names, unique serial number and the current timestamp.
 */

public class TSToken {

    private static final int MIN_FIELDS_EXPECTED = 2;
    private ContentInfo tstoken = null;
    private TSTSignedData signedData;
    private ASN1ObjectIdentifier oid = null;

    private static boolean debugFlag = false;

    /**
     * Allows to create a TimeStampToken from internal values.
     *
     * @param signedData
     */
    public TSToken(TSTSignedData signedData) {
        // Only signedData is kept. tstoken and oid stay null until create runs on the first
        // toASN1Primitive, toByteArray or toString call, so getContentType returns null before
        // that.
        this.signedData = signedData;
    }

    /**
     * Allows to create a TimeStampToken from file.
     *
     * @throws IOException
     * @throws TSException
     */
    public TSToken(InputStream in) throws IOException, TSException {

        try {
            // Empty input makes readObject return null, which reaches parse as a null ContentInfo
            // and raises code 5.
            tstoken = ContentInfo.getInstance(new ASN1InputStream(in).readObject());
        } catch (Exception err) {
            throw new TSException("TSToken parsing error", 2);
        }

        try {
            parse();
        } catch (TSException err) {
            throw err;
        } catch (Exception err) {
            throw new TSException("TSToken parsing error", 2);
        }
    }

    /**
     * Allows to create a TimeStampToken from a ASN1 covered byte array
     *
     * @param bArray
     * @throws TSException
     */
    public TSToken(byte[] bArray) throws TSException {

        try {
            tstoken = ContentInfo.getInstance(new ASN1InputStream(bArray).readObject());
        } catch (Exception err) {
            throw new TSException("TSToken parsing error", 2);
        }

        try {
            parse();
        } catch (TSException err) {
            throw err;
        } catch (Exception err) {
            throw new TSException("TSToken parsing error", 2);
        }
    }

    /**
     * Allows to create a TimeStampToken from a ASN1 Object.
     * The object is converted to a ContentInfo && then to
     * a SignedData object.
     *
     * @param object
     * @throws TSException
     */
    public TSToken(ASN1Object object) throws TSException {
        // The cast happens before any try, so a non-sequence throws ClassCastException. Unlike the
        // other constructors, unexpected parse failures here map to code 5, not 2.
        tstoken = new ContentInfo((ASN1Sequence) object);

        try {
            parse();
        } catch (TSException err) {
            throw err;
        } catch (Exception err) {
            throw new TSException("TSToken parsing error", 5);
        }
    }

    private void create() throws Exception {
        oid = PKCSObjectIdentifiers.signedData;
        tstoken = new ContentInfo(oid, signedData.toASN1Primitive());
    }

    private void parse() throws TSException {

        if (tstoken == null) {
            throw new TSException("TSToken is not a ASN1 valid object", 5);
        }

        try {

            // SignedData is parsed before the content type is checked. Malformed content usually
            // ends in "TSTSignedData content not found" rather than "not a valid TSToken object".
            SignedData ss = SignedData.getInstance(tstoken.getContent());

            oid = tstoken.getContentType();
            if (!oid.equals(PKCSObjectIdentifiers.signedData)) {
                throw new TSException("not a valid TSToken object", 5);
            }

            // verify if content structure is TSTInfo
            ASN1Encodable aEnc = ss.getContentInfo().getContent();
            // The result is discarded. This only requires the encapsulated content to be an OCTET
            // STRING holding a TSTInfo sequence. Absent content or another type fails the cast and
            // falls to the generic catch.
            org.bouncycastle.asn1.tsp.TSTInfo.getInstance((ASN1Sequence) new ASN1InputStream(((ASN1OctetString) aEnc).getOctets()).readObject());

            // after these tests can be created the token object from bc
            signedData = new TSTSignedData(ss.toASN1Primitive());

        } catch (TSException err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw err;
        } catch (IOException err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw new TSException("IOException", 5);
        } catch (Exception err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw new TSException("TSTSignedData content not found", 5);
        }

    } // parse

    /**
     * Allows TimeStampToken to be output as an ASN1 primitive.
     *
     * @return the ASN1 primitive of the token
     * @throws TSException
     */
    public ASN1Primitive toASN1Primitive() throws TSException {

        try {
            if (tstoken == null) {
                create();
            }

        } catch (TSException err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw err;
        } catch (Exception err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw new TSException("TSTSignedData coding error", 5);
        }

        return tstoken.toASN1Primitive();

    }

    public DERObjectIdentifier getContentType() {
        return oid;
    }

    public TSTSignedData getSignedData() {
        return signedData;
    }

    /**
     * Utility for token debugging
     *
     * @return a String containing the whole formatted data structure
     */
    public String toString() {

        try {
            if (tstoken == null) {
                create();
            }
        } catch (Exception err) {
            if (debugFlag) {
                Trace.print(err);
            }
            // If create fails, for example with a null signedData, the text "null" is returned
            // instead of an exception.
            return "null";
        }

        String out = "\nTSToken:";
        out += "\noid: " + oid.getId();
        out += "\n" + signedData.toString();
        out += "\n";
        return out;

    }

    /**
     * Return token's ASN1 encoding in a byte array
     *
     * @throws TSException
     * @returns the byte array
     */
    public byte[] toByteArray() throws TSException {
        try {
            return toASN1Primitive().getEncoded("DER");

        } catch (Exception err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw new TSException("TSToken coding error", 5);
        }

    }

    /**
     * Set debug flag
     */
    public static void setDbg(boolean df) {
        TSToken.debugFlag = df;
    }

    public void print(String msg) {
        System.err.println("TSToken: " + msg);
    }

}

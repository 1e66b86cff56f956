/*
 * Wraps an RFC 3161 style TSTInfo, either parsed from DER bytes or an ASN.1 sequence, or assembled
 * from field values and encoded on demand. Parsing fills the plain fields from the Bouncy Castle
 * TSTInfo through parse(), while value construction leaves that object null until toByteArray()
 * calls create() and caches the result. The verify methods recompute a digest of supplied data
 * with the algorithm named by the imprint's OID, looked up in the per-instance table from
 * fillHT(), and compare it with the stored imprint digest. A static debug flag shared by all
 * instances switches tracing on.
 */
package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

/**
 * Class represents a Time Stamp Token Information (TSTInfo) object.
 * It contains the TST information.
 */
public class TSTInfo {
    /**
     * Maps digest algorithm OID strings to the names passed to MessageImprint when recomputing a
     * digest; every constructor fills it before any parsing.
     */
    private Hashtable oidToNameHT = new Hashtable();
    private static final int VERSION1 = 1;
    private static final int MIN_FIELDS_EXPECTED = 5;
    private org.bouncycastle.asn1.tsp.TSTInfo tstInfo;
    private int version = VERSION1;
    private String policy = null;
    private MessageImprint messageImprint = null;
    private BigInteger serialNumber = null;
    private GenTime genTime = null;
    private boolean ordering = false;
    private BigInteger nonce = null;
    private GeneralName tsa = null;
    private Extensions extensions = null;
    /**
     * Static, so setDbg changes tracing for every instance at once.
     */
    private static boolean debugFlag = false;

    /**
     * Constructor from field values.
     *
     * @param policy
     * @param messageImprint
     * @param serialNumber
     * @param genTime
     * @param nonce
     * @param tsa
     */
    public TSTInfo(String policy, MessageImprint messageImprint,
                   BigInteger serialNumber, GenTime genTime, BigInteger nonce,
                   GeneralName tsa) {
        // Leaves tstInfo null, so the first toByteArray() builds the encoding from these fields;
        // ordering stays false and version stays VERSION1.
        fillHT();
        this.version = VERSION1;
        this.policy = policy;
        this.messageImprint = messageImprint;
        this.serialNumber = serialNumber;
        this.genTime = genTime;
        if (nonce != null) {
            this.nonce = nonce;
        }
        if (tsa != null) {
            this.tsa = tsa;
        }
    }

    /**
     * Constructor from a ASN1 covered byte array
     *
     * @param bArray
     * @throws TSException
     */
    public TSTInfo(byte[] bArray) throws TSException {
        fillHT();
        try {
            // Any failure other than a TSException, whether malformed bytes or a missing element,
            // is reported as a TSException with code 2.
            tstInfo = org.bouncycastle.asn1.tsp.TSTInfo.getInstance(new ASN1InputStream(bArray).readObject());
            parse();

        } catch (TSException e) {
            throw e;
        } catch (Exception err) {
            throw new TSException("TSTInfo parsing error", 2);
        }

    } // Constructor

    /**
     * Constructor from a ASN1 Object
     *
     * @param object
     * @throws TSException
     */
    public TSTInfo(ASN1Object object) throws TSException {
        fillHT();
        // The cast and getInstance run outside the try, so a non-sequence argument reaches the
        // caller as an unchecked exception, not a TSException.
        tstInfo = org.bouncycastle.asn1.tsp.TSTInfo.getInstance((ASN1Sequence) object);

        try {
            parse();
        } catch (TSException err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw err;
        } catch (Exception err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw new TSException("TSTInfo parsing error", 2);
        }

    } // Constructor

    /**
     * Converts the plain fields into a Bouncy Castle TSTInfo; policy, message imprint, nonce and
     * extensions are optional, and any exception, such as a null genTime, is rethrown as a
     * TSException with code 5 by the caller.
     */
    private void create() throws TSException {
        try {

            ASN1ObjectIdentifier polid = null;
            if (policy != null) {
                polid = new ASN1ObjectIdentifier(policy);
            }

            org.bouncycastle.asn1.tsp.MessageImprint msg = null;
            if (messageImprint != null) {
                msg = org.bouncycastle.asn1.tsp.MessageImprint.getInstance((ASN1Sequence) messageImprint.toASN1Primitive());
            }

            ASN1Integer sn = new ASN1Integer(serialNumber);
            ASN1GeneralizedTime gt = (ASN1GeneralizedTime) genTime.toASN1Object();
            ASN1Boolean order = new ASN1Boolean(true);
            ASN1Integer aNonce = null;
            if (nonce != null) {
                aNonce = new ASN1Integer(nonce);
            }

            org.bouncycastle.asn1.x509.Extensions exts = null;
            if (extensions != null) {
                exts = org.bouncycastle.asn1.x509.Extensions.getInstance(new DERTaggedObject(false, 1, extensions.toASN1Primitive()), false);
            }

            // Accuracy is passed as null, so an encoded token from this path never carries one.
            tstInfo = new org.bouncycastle.asn1.tsp.TSTInfo(polid, msg, sn, gt, null, order, aNonce, tsa, exts);

        } catch (Exception err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw new TSException("TSTInfo create error", 2);
        }

    }// create

    /**
     *
     *Parse && fill internal var.
     */
    private void parse() throws TSException {
        // Reads the version field, which holds VERSION1 from its initializer, before the other
        // fields are overwritten from tstInfo.
        version = getVersion();

        TSException ex = null;
        if (version != VERSION1) {
            ex = new TSException("invalid TSTInfo version " + version + "; expected version " + VERSION1, 2);
            throw ex;
        }

        // The policy is kept as its dotted OID string, the same form create() expects when
        // rebuilding an identifier.
        policy = tstInfo.getPolicy().getId();

        messageImprint = new MessageImprint(tstInfo.getMessageImprint().toASN1Primitive());

        serialNumber = tstInfo.getSerialNumber().getValue();
        genTime = new GenTime(tstInfo.getGenTime());

        // Reset first so an absent ordering element reads as false.
        ordering = false;
        if (tstInfo.getOrdering() != null) {
            ordering = tstInfo.getOrdering().isTrue();
        }

        if (tstInfo.getNonce() != null) {
            nonce = tstInfo.getNonce().getValue();
        }

        // Unlike nonce and extensions, tsa is copied even when absent, leaving null for
        // getTsaName() to report.
        tsa = tstInfo.getTsa();
        if (tstInfo.getExtensions() != null) {
            extensions = new Extensions(tstInfo.getExtensions().toASN1Primitive());
        }
    }

    /**
     * Allows TSTInfo token to be output in DER format.
     * If not exists, it wroks creating the DER TSTInfo field starting from internal vars.
     *
     * @return the complete byte array
     * @throws TSException
     */
    public byte[] toByteArray() throws TSException {
        try {
            // Only value-built instances reach create(); parsed ones re-encode the object they
            // were read from.
            if (tstInfo == null) {
                create();
            }
            return tstInfo.getEncoded("DER");
        } catch (Exception err) {
            if (debugFlag) {
                Trace.print(err);
            }
            throw new TSException("TSTInfo coding error", 5);
        }
    }

    public int getVersion() {
        return version;
    }

    public String getTSAPolicyId() {
        return policy;
    }

    public GeneralName getTsa() {
        return tsa;
    }

    /**
     * Useful to retrieve TSA name.
     *
     * @return the TSA name embedded in the token or <b>null</b> if not present.
     */
    public String getTsaName() {
        // Null when the token names no TSA; otherwise the GeneralName's inner name in its string
        // form.
        if (tsa == null) {
            return null;
        }
        return tsa.getName().toString();
    }

    public GenTime getGenTime() {
        return genTime;
    }

    public boolean getOrdering() {
        return ordering;
    }

    public BigInteger getNonce() {
        return nonce;
    }

    public MessageImprint getMessageImprint() {
        return messageImprint;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public Extensions getExtensions() {
        return extensions;
    }

    /**
     * Utility for token local debugging
     *
     * @return String with formatted object fields
     */
    public String toString() {
        String out = "\nTSTInfo:";
        out += "\nversion: " + version;
        if (policy != null) {
            out += "\npolicy: " + policy;
        }
        if (messageImprint != null) {
            out += "\nmessageImprint: " + messageImprint.toString();
        }
        if (serialNumber != null) {
            out += "\nserialNumber: " + serialNumber.intValue();
        }
        if (genTime != null) {
            out += "\ngenTime: " + genTime.toString();
        }
        out += "\nordering: " + ordering;

        if (nonce != null) {
            out += "\nnonce: " + nonce.toString();
        }
        if (tsa != null) {
            out += "\ntsa: " + tsa.getName().toString();
        }
        if (extensions != null) {
            out += "\nextensions: " + extensions.toString();

        }
        out += "\n";
        return out;
    }

    /**
     * Controll the corespondency between file content and hash
     *
     * @param filepath
     * @return <b>true</b> if the controll succeed, <b>false</b> otherwise.
     */
    public boolean verify(String filepath) throws IOException {
        // The stream is opened outside the try of verify(InputStream), so a missing file surfaces
        // as an IOException instead of false.
        return verify(new FileInputStream(filepath));
    }

    /**
     * Check corespondency between source stream and token message digest
     *
     * @param in
     * @return <b>true</b> if the check succeded, <b>false</b> otherwise.
     */
    public boolean verify(InputStream in) throws IOException {
        try {
            // If the imprint OID is not one of the table's keys, the lookup yields null and that
            // null is what MessageImprint receives.
            String targetAlg = (String) oidToNameHT.get(messageImprint.getDigestAlgorithm().getAlgorithm().getId());
            MessageImprint coded = new MessageImprint(targetAlg);
            coded.update(in);
            byte[] calc = coded.getDigest();
            byte[] father_digest = messageImprint.getDigest();

            if (debugFlag) {
                print("digest: " + new String(Hex.encode(father_digest)));
            }
            if (debugFlag) {
                print("recalc. digest: " + new String(Hex.encode(calc)));
            }

            // True only when both digests have the same length and bytes; any exception along the
            // way, including a null messageImprint, makes the method return false.
            boolean func = Arrays.areEqual(father_digest, calc);
            if (debugFlag) {
                print("comparison between message calculated hash and received hash: " + func);
            }

            return func;

        } catch (Exception e) {
            if (debugFlag) {
                Trace.print(e);
            }
            return false;
        }
    }

    private void fillHT() {
        oidToNameHT.put(MessageImprint.oid_SHA1, MessageImprint.name_SHA1);
        // This put replaces the one just above for the same key, so SHA-1 imprints are recomputed
        // under the name "SHA".
        oidToNameHT.put(MessageImprint.oid_SHA1, "SHA");
        oidToNameHT.put(MessageImprint.oid_MD5, MessageImprint.name_MD5);
        oidToNameHT.put(MessageImprint.oid_SHA256, MessageImprint.name_SHA256);
    }

    /**
     * Controll the corespondency between source file and hash.
     *
     * @param bFile
     * @return <b>true</b> if the controll succeed, <b>false</b> otherwise.
     */
    public boolean verify(byte[] bFile) {

        try {
            // Same recomputation as the stream variant, but the whole array is digested in one
            // update and the comparison result is not traced.
            String targetAlg = (String) oidToNameHT.get(messageImprint.getDigestAlgorithm().getAlgorithm().getId());
            MessageImprint coded = new MessageImprint(targetAlg);
            coded.update(bFile);
            byte[] calc = coded.getDigest();
            byte[] father_digest = messageImprint.getDigest();

            if (debugFlag) {
                print("[verify]digest: " + new String(Hex.encode(father_digest)));
            }
            if (debugFlag) {
                print("[verify]recalc. digest: " + new String(Hex.encode(calc)));
            }

            return Arrays.areEqual(father_digest, calc);

        } catch (Exception e) {
            if (debugFlag) {
                Trace.print(e);
            }
            return false;
        }

    } // verify

    /**
     * Controll the corespondency between source digest value and hash externally providen
     *
     * @param targetDigest the digest to controll
     * @return <b>true</b> if the controll succeed, <b>false</b> otherwise.
     */
    public boolean verifyHash(byte[] targetDigest) {
        try {
            // Compares against a digest the caller already computed, so no algorithm lookup
            // happens; a null messageImprint gives false through the catch.
            byte[] fDigest = messageImprint.getDigest();
            return Arrays.areEqual(fDigest, targetDigest);

        } catch (Exception e) {
            if (debugFlag) {
                Trace.print(e);
            }
            return false;
        }
    }

    /**
     * Affects all instances, since debugFlag is static.
     */
    public static void setDbg(boolean debug) {
        debugFlag = debug;
    }

    private void print(String msg) {
        Trace.print("[TSTInfo] " + msg);
    }

    /**
     * State for the watch timer: the first call only records a start time, later calls measure
     * from the previous call.
     */
    private boolean startWatch = true;
    private long watch_last = 0;
    private long watch_now = 0;

    private void watch(String msg) {
        watch(msg, 0);
    }

    // Display msg && time diff with last call
    // only if diff >= threshold parameter
    private void watch(String msg, long threshold) {

        // watch_now is reused, first as the current time and then as the elapsed milliseconds.
        watch_now = System.currentTimeMillis();
        if (startWatch) {
            startWatch = false;
        } else {
            // For example, calls at 1000 ms and 1250 ms with threshold 200 give 250, which is
            // printed; threshold 300 would suppress it.
            watch_now = watch_now - watch_last;
            if (watch_now >= threshold) {
                System.out.println(msg + " " + watch_now);
            }
        }
        // Read again after printing, so time spent in println is not counted in the next interval.
        watch_last = System.currentTimeMillis();

    }

}

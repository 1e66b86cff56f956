/*
 * Implements a JCA Signature that hashes input with SHA-1 and signs by RSA PKCS#1 encryption of a
 * DigestInfo it builds by hand. Signing wraps the 20-byte digest in a DER SEQUENCE of an
 * AlgorithmIdentifier with no parameters and an OCTET STRING, then encrypts it with a cipher from
 * the Sellatec provider. Verification decrypts with the public key, requires the stored OID and
 * compares the block against both the NULL-parameter and no-parameter encodings. engineInitSign or
 * engineInitVerify sets the shared cipher and resets the digest, so one of them must run before
 * update, sign or verify.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.provider.SellatecSingleton;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import java.io.IOException;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

public class ShaRSASignature extends Signature {

    private static Logger logger = Trace.getLogger(ShaRSASignature.class.getSimpleName());
    /**
     * Null until an init call picks encrypt mode for signing or decrypt mode for verifying.
     */
    private Cipher cipher;
    /**
     * OID string that engineSign writes and engineVerify demands.
     */
    protected String algorithmId;
    protected GeneralDigest hash;

    public ShaRSASignature() throws NoSuchAlgorithmException {
        // Binds the fixed digest OID to a new SHA-1 digest with 20 bytes of output.
        this("1.3.14.3.2.26", new SHA1Digest());
        logger.debug("called");
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {

        logger.debug("engineVerify called...");
        // compute the digest
        byte[] digest = new byte[this.hash.getDigestSize()];
        // Finishing the digest also resets it for the next message.
        this.hash.doFinal(digest, 0);

        // get the value
        byte[] decrypted;

        try {

            // Bad padding or a mismatched key fails here and surfaces as a decryption error.
            decrypted = this.cipher.doFinal(signature, 0, signature.length);
        } catch (Exception exception) {
            throw new SignatureException("Signature decryption error: "
                    + exception.toString());
        }

        try {
            // create the ASN1 structure
            ASN1Object asn1 = ASN1Primitive.fromByteArray(decrypted);

            // A non-SEQUENCE block throws ClassCastException, which the generic catch reports as a
            // format error.
            MessageImprint mi = MessageImprint.getInstance((ASN1Sequence) asn1);

            AlgorithmIdentifier algorithmid = mi.getHashAlgorithm();

            logger.debug("engineVerify comparing two digest ..");
            // handle the result
            if (this.algorithmId.compareTo(algorithmid.getAlgorithm().getId())
                    != 0) {
                throw new SignatureException("Signature AlgorithmID mismatch!");
            }

            // The digest itself is checked only here, by comparing the whole block byte for byte.
            return matchesDigestInfo(decrypted, digest);
        } catch (SignatureException se) {
            // Keeps the mismatch message instead of letting the generic catch rewrap it.
            throw se;
        } catch (Exception exception) {
            throw new SignatureException("Signature ASN.1 format error: "
                    + exception.toString());
        }
    }

    private boolean matchesDigestInfo(byte[] decrypted, byte[] digest) throws IOException {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(this.algorithmId);
        // Two expected encodings that differ only in the NULL parameter inside the
        // AlgorithmIdentifier.
        byte[] withNull = new DERSequence(new ASN1Encodable[] {
                new AlgorithmIdentifier(oid, DERNull.INSTANCE),
                new DEROctetString(digest) }).getEncoded();
        byte[] withoutParams = new DERSequence(new ASN1Encodable[] {
                new AlgorithmIdentifier(oid),
                new DEROctetString(digest) }).getEncoded();
        // Both comparisons always run because | does not short-circuit.
        return Arrays.constantTimeAreEqual(decrypted, withNull)
                | Arrays.constantTimeAreEqual(decrypted, withoutParams);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int length) {
        this.hash.update(input, offset, length);
    }

    @Override
    protected void engineUpdate(byte input) {
        this.hash.update(input);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {

        logger.debug("engineSign: ShaRSASignature");
        // produce the hash
        byte[] digest = new byte[this.hash.getDigestSize()];

        this.hash.doFinal(digest, 0);

        // create the ASN1 structure
        ASN1ObjectIdentifier digestAlgOID = new ASN1ObjectIdentifier(this.algorithmId);

        // No parameters are written here, unlike the NULL used by the SHA-256 class; verification
        // in either class accepts both forms.
        AlgorithmIdentifier alg = new AlgorithmIdentifier(digestAlgOID);
        ASN1Object[] asnArray = new ASN1Object[2];
        asnArray[0] = alg;
        asnArray[1] = new DEROctetString(digest);

        DERSequence sequence = new DERSequence(asnArray);

        // can we sign ?
        byte[] signature = null;

        try {
            logger.debug("engineSign: dofinal ?");
            byte[] encoded = sequence.getEncoded();
            // A 1024-bit key gives a 128-byte PKCS#1 block, leaving 117 bytes for the sequence;
            // the 20-byte digest plus its header fits easily.
            signature = this.cipher.doFinal(encoded, 0, encoded.length);
        } catch (Exception exception) {
            throw new SignatureException("Signing error: "
                    + exception.toString());
        }

        return signature;
    }

    @Override
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        throw new InvalidParameterException("Method not supported!");
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        try {
            logger.debug("engineInitVerify called...");
            // Verification uses whatever provider the JCA selects, while signing is tied to the
            // Sellatec provider.
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            this.cipher.init(Cipher.DECRYPT_MODE, key);
            // Discards any bytes fed before init.
            this.hash.reset();
        } catch (InvalidKeyException ike) {
            throw ike;
        } catch (Exception exception) {
            throw new InvalidKeyException("InitVerify error: "
                    + exception.toString());
        }
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        try {
            logger.debug("engineInitSign ? with Sellatec provider");
            // Signing always goes through the Sellatec provider's cipher.
            this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", SellatecSingleton.getSellatecProvider());
            logger.debug("engineInitSign: RSA/ECB/PKCS1Padding: return instance: " + cipher.getClass().getName());
            // The key must suit the Sellatec provider's cipher, because the provider was fixed in
            // the line above.
            this.cipher.init(Cipher.ENCRYPT_MODE, key);
            this.hash.reset();
            logger.debug("engineInitSign: ok");
        } catch (InvalidKeyException ike) {
            throw ike;
        } catch (Exception exception) {
            throw new InvalidKeyException("InitSign error: "
                    + exception.toString());
        }
    }

    @Override
    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        throw new InvalidParameterException("Method not supported!");
    }

    protected ShaRSASignature(String algorithmid,
            SHA1Digest messagedigest) {
        // getAlgorithm reports this name.
        super("SHA1withRSA");
        this.algorithmId = algorithmid;
        this.hash = messagedigest;
        // Logs 20 for the SHA-1 digest passed by the public constructor.
        logger.debug("messagedigest size = " + messagedigest.getDigestSize());
    }
}

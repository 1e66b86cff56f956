/*
 * Implements an RSA PKCS#1 v1.5 signature engine that hashes the data itself and uses a raw RSA
 * cipher for the key operation. Subclasses supply the signature name, a dotted digest OID string
 * and a Bouncy Castle Digest. An init call creates the cipher and resets the digest, and the
 * update calls feed the digest. Sign or verify then finishes the digest, wraps it in a DER
 * DigestInfo and runs it through the cipher. Each instance holds one cipher and one digest, so
 * signing and verifying share this state.
 */
package it.sellatec.ellips.capi.rsa;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.provider.SellatecSingleton;
import it.sellatec.vol.utils.Constants;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

public abstract class DigestRSASignature extends Signature {

	/**
	 * Set only by the init methods: verification takes the transformation from the default
	 * provider lookup, while signing takes it from the singleton's provider.
	 */
	private Cipher cipher;
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Dotted OID string: engineSign writes it into the DigestInfo, and engineVerify requires the
	 * decrypted DigestInfo to carry exactly this value.
	 */
	protected String algorithmOid;
	/**
	 * Running digest shared by all operations: engineUpdate feeds it, the init methods reset it,
	 * and doFinal in sign or verify outputs the hash and resets it for the next message.
	 */
	protected Digest hash;

	protected DigestRSASignature(String signAlgorithmName, String algorithmid, Digest messagedigest)
			throws NoSuchAlgorithmException {
		super(signAlgorithmName);
		this.algorithmOid = algorithmid;
		this.hash = messagedigest;
	}

	@Override
	protected boolean engineVerify(byte[] signature) throws SignatureException {
		logger.debug("engineVerify called...");

		// The digest is finished before decryption, so the hashed input is consumed even when
		// decryption below fails.
		byte digest[] = new byte[this.hash.getDigestSize()];
		this.hash.doFinal(digest, 0);

		byte signValue[];

		try {
			// In decrypt mode PKCS1Padding strips the padding, so signValue is the encoded
			// DigestInfo; a padding or length error becomes a SignatureException.
			signValue = this.cipher.doFinal(signature, 0, signature.length);
		} catch (Exception exception) {
			throw new SignatureException("Signature decryption error: " + exception.toString());
		}

		try {
			ASN1Primitive ds = ASN1Primitive.fromByteArray(signValue);

			// the decrypted block is a DigestInfo, parsed with the same structure as MessageImprint
			MessageImprint mi = MessageImprint.getInstance((ASN1Sequence) ds);

			AlgorithmIdentifier digestAlgorithmId = mi.getHashAlgorithm();
			byte digestValue[] = mi.getHashedMessage();

			logger.debug("engineVerify comparing two digest ..");

			// A mismatched OID throws instead of returning false, and the catch below rethrows it
			// unchanged, so it is not rewrapped as a format error.
			if (algorithmOid.compareTo(digestAlgorithmId.getAlgorithm().getId()) != 0) {
				throw new SignatureException("Signature AlgorithmID mismatch!");
			}
			if (!Arrays.areEqual(digest, digestValue)) {
				return false;
			}
			// The whole decrypted block must equal the DER DigestInfo that engineSign produces,
			// with the parameters NULL or absent.
			ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(algorithmOid);
			byte expected[] = new DERSequence(new ASN1Encodable[] {
					new AlgorithmIdentifier(oid, DERNull.INSTANCE), new DEROctetString(digest) }).getEncoded();
			byte noParams[] = new DERSequence(new ASN1Encodable[] {
					new AlgorithmIdentifier(oid), new DEROctetString(digest) }).getEncoded();
			// Comparing whole encodings rejects blocks that parse to the same OID and hash but
			// carry trailing bytes or a non-DER encoding. Example: a DigestInfo with one extra
			// byte after the octet string passes the checks above but fails both comparisons.
			return Arrays.areEqual(expected, signValue) || Arrays.areEqual(noParams, signValue);
		} catch (SignatureException se) {
			throw se;
		} catch (Exception exception) {
			// Parse failures, including a ClassCastException when the block is not a SEQUENCE,
			// surface as SignatureException.
			throw new SignatureException("Signature ASN.1 format error: " + exception.toString());
		}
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
		logger.debug("engineSign: Sha256RSASignature");

		byte[] digest = new byte[hash.getDigestSize()];
		hash.doFinal(digest, 0);

		ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(algorithmOid);
		AlgorithmIdentifier alg = new AlgorithmIdentifier(id, DERNull.INSTANCE);

		// The DigestInfo is SEQUENCE { AlgorithmIdentifier(oid, NULL), OCTET STRING digest },
		// which is the first form engineVerify rebuilds for comparison.
		DERSequence dd = new DERSequence(new ASN1Encodable[] { alg, new DEROctetString(digest) });
		byte[] sign = null;
		try {
			logger.debug("engineSign: dofinal ?");
			byte[] en = dd.getEncoded();
			sign = cipher.doFinal(en, 0, en.length);
		} catch (Exception exception) {
			// Any cipher failure, for example a DigestInfo too large for the key, is reported as
			// SignatureException.
			throw new SignatureException("Signing error: " + exception.toString());
		}
		return sign;
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		// Algorithm parameters are not supported: both the setter and the getter always throw.
		throw new InvalidParameterException("Method not supported!");
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		try {
			logger.debug("engineInitVerify called...");
			this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			this.cipher.init(Cipher.DECRYPT_MODE, publicKey);
			// Resetting drops bytes hashed before a re-init, so data from an abandoned operation
			// does not enter the new one.
			this.hash.reset();
		} catch (InvalidKeyException invalidKeyException) {
			throw invalidKeyException;
		} catch (Exception exception) {
			throw new InvalidKeyException("InitVerify error: " + exception.toString());
		}
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		try {
			logger.debug("engineInitSign ?");
			// Signing always uses the cipher from the provider returned by SellatecSingleton, so
			// the private key must be one that cipher accepts.
			this.cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", SellatecSingleton.getSellatecProvider());

			logger.debug("engineInitSign: RSA/ECB/PKCS1Padding");

			this.cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			this.hash.reset();

			logger.debug("engineInitSign: ok");
		} catch (InvalidKeyException invalidKeyException) {
			// An InvalidKeyException passes through unchanged; any other failure, such as a
			// missing transformation, is wrapped as InvalidKeyException.
			throw invalidKeyException;
		} catch (Exception exception) {
			throw new InvalidKeyException("InitSign error: " + exception.toString());
		}
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException("Method not supported!");
	}

}

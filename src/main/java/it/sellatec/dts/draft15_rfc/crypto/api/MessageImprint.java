/*
 * Wraps a time-stamp message imprint: a hash algorithm identifier paired with a digest value,
 * built on the Bouncy Castle TSP structure held in di. An instance is filled in one of three ways:
 * by hashing data through update, by supplying a ready digest, or by parsing an ASN.1 sequence.
 * Whenever di is built from a supplied digest or parsed input, checkHash tests the digest length
 * against the algorithm OID. The getters, toString, verify and the encoders all read di, so they
 * reflect the last successful construction or update.
 */
package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;

public class MessageImprint {
	/**
	 * Shared by every instance; failures are logged at debug level before being rethrown as TS
	 * exceptions.
	 */
	private static Logger logger = Trace.getLogger("Client");

	public final static String OID_SHA1 = "1.3.14.3.2.26";
	public final static String OID_MD5 = "1.2.840.113549.2.5";
	public final static String OID_SHA256 = "2.16.840.1.101.3.4.2.1";
	public final static String OID_SHA384 = "2.16.840.1.101.3.4.2.2";
	public final static String OID_SHA512 = "2.16.840.1.101.3.4.2.3";
	public final static String OID_SHA224 = "2.16.840.1.101.3.4.2.4";
	public final static String OID_SHA512_224 = "2.16.840.1.101.3.4.2.5";
	public final static String OID_SHA512_256 = "2.16.840.1.101.3.4.2.6";

	public final static String NAME_SHA1 = "SHA-1";
	public final static String NAME_MD5 = "MD5";
	public final static String NAME_SHA256 = "SHA-256";
	public final static String NAME_SHA384 = "SHA-384";
	public final static String NAME_SHA512 = "SHA-512";
	public final static String NAME_SHA224 = "SHA-224";
	public final static String NAME_SHA512_224 = "SHA-512/224";
	public final static String NAME_SHA512_256 = "SHA-512/256";

	private static final ASN1ObjectIdentifier ID_SHA1 = new ASN1ObjectIdentifier(OID_SHA1);
	private static final ASN1ObjectIdentifier ID_MD5 = new ASN1ObjectIdentifier(OID_MD5);
	private static final ASN1ObjectIdentifier ID_SHA256 = new ASN1ObjectIdentifier(OID_SHA256);
	private static final ASN1ObjectIdentifier ID_SHA384 = new ASN1ObjectIdentifier(OID_SHA384);
	private static final ASN1ObjectIdentifier ID_SHA512 = new ASN1ObjectIdentifier(OID_SHA512);
	private static final ASN1ObjectIdentifier ID_SHA224 = new ASN1ObjectIdentifier(OID_SHA224);
	private static final ASN1ObjectIdentifier ID_SHA512_224 = new ASN1ObjectIdentifier(OID_SHA512_224);
	private static final ASN1ObjectIdentifier ID_SHA512_256 = new ASN1ObjectIdentifier(OID_SHA512_256);

	/**
	 * Used only by the no-argument constructor.
	 */
	private final static String DEFAULT_HASH_ALGORITHM = NAME_SHA256;

	/**
	 * Stays null after the no-argument constructor until update succeeds; the getters return null
	 * and verify returns false while it is null.
	 */
	private org.bouncycastle.asn1.tsp.MessageImprint di;

	/**
	 * Held upper-cased by the name-taking constructors, since setDigestInfo compares it with
	 * equals against the upper-case NAME_ constants.
	 */
	private String hashAlgorithm;

	private byte hash[];

	/**
	 * Per-instance helper that computes digests for both update overloads.
	 */
	private ApiCrypto crypt = new ApiCrypto();

	/**
	 * Starts with SHA-256 and no digest, so update must be called before the imprint can be
	 * encoded.
	 */
	public MessageImprint() {
		this.hashAlgorithm = DEFAULT_HASH_ALGORITHM;
		this.fillHT();
	}

	/**
	 * hashAlgorithm values are allowed to be the algorithm names <br>
	 * SHA-1 (or SHA) <br>
	 * MD5 <br>
	 * SHA-256 <br>
	 *
	 * @param hashAlgorithm
	 * @throws TSParamException
	 */
	public MessageImprint(String hashAlgorithm) throws TSParamException {
		// Works here even though oidToNameHT is declared at the end of the class, because field
		// initializers run before any constructor body.
		this.fillHT();
		this.hashAlgorithm = hashAlgorithm.toUpperCase();
		// Rejects every algorithm except SHA-1, SHA, MD5 and SHA-256, although setDigestInfo and
		// checkHash also know the SHA-2 variants.
		this.allowedAlg(this.hashAlgorithm);
	}

	private void allowedAlg(String algName) throws TSParamException {
		// Comparison ignores case, so "sha-256" passes as well as "SHA-256".
		if (!algName.equalsIgnoreCase(NAME_SHA1) && !algName.equalsIgnoreCase("SHA") && !algName.equalsIgnoreCase(NAME_MD5) && !algName.equalsIgnoreCase(NAME_SHA256)) {
			throw new TSParamException("hashAlgorithm", algName);
		}
	}

	/**
	 * hashAlgorithm values are allowed to be the algorithm names <br>
	 * SHA-1 (or SHA) <br>
	 * MD5 <br>
	 * SHA-256 <br>
	 *
	 * @param hashAlgorithm
	 * @param hash
	 * @throws TSException
	 */
	public MessageImprint(String hashAlgorithm, byte[] hash) throws TSException {
		this.hashAlgorithm = hashAlgorithm.toUpperCase();
		this.allowedAlg(this.hashAlgorithm);

		// Copies the caller's array, so later changes to it do not alter this imprint.
		this.hash = Arrays.copyOf(hash, hash.length);
		this.fillHT();
		// Must run before checkHash, which reads the digest back out of di. For example, "sha-256"
		// with a 32-byte array passes, while a 20-byte array throws "Wrong hash length" with code
		// 2.
		this.setDigestInfo();
		this.checkHash();
	}

	public MessageImprint(ASN1Object mi) throws TSException {
		this.fillHT();
		try {
			// A non-sequence argument fails the cast, and a malformed sequence fails getInstance;
			// both surface as TSException code 5. hashAlgorithm stays unset on this path.
			this.di = org.bouncycastle.asn1.tsp.MessageImprint.getInstance((ASN1Sequence) mi);
		} catch (Exception e) {
			logger.debug(null, e);
			throw new TSException("MessageImprint parsing error", 5);
		}
		// An OID outside the known list throws with code 0, even when parsing succeeded.
		this.checkHash();
	}

	/**
	 * updates the MessageImprint internal data; an old value is overwritten
	 *
	 * @param data the data to be hashed;
	 * @throws TSParamException illegal data or hash algorithm not found
	 */
	public void update(byte[] data) throws TSParamException {
		logger.debug("update");

		if (data == null)
			throw new TSParamException("data", "null");

		try {

			// Replaces any earlier digest and rebuilds di. Unlike the digest-taking constructor,
			// checkHash is not called here.
			this.hash = crypt.makeDigest(data, this.hashAlgorithm);
			this.setDigestInfo();

		} catch (NoSuchAlgorithmException e) {
			logger.debug(null, e);
			throw new TSParamException("hashAlgorithm", "not found");
		} catch (TSParamException e) {
			logger.debug(null, e);
			throw e;
		} catch (Exception e) {
			logger.debug(null, e);
			throw new TSParamException("hashAlgorithm", "not applicable");
		}
	}

	/**
	 * updates the MessageImprint internal data; an old value is overwritten
	 *
	 * @param data the data to be hashed
	 * @throws TSParamException illegal data or hash algorithm not found
	 */
	public void update(InputStream data) throws TSParamException {
		// Passed to makeDigest as the read size for the stream.
		int blocksize = 512;
		logger.debug("update:");

		if (data == null)
			throw new TSParamException("data", "null");

		try {

			// The stream is handed to makeDigest as is; this method does not close it.
			this.hash = crypt.makeDigest(data, this.hashAlgorithm, blocksize);
			this.setDigestInfo();

		} catch (NoSuchAlgorithmException e) {
			logger.debug(null, e);
			throw new TSParamException("hashAlgorithm", "not found");
		} catch (TSParamException e) {
			logger.debug(null, e);
			throw e;
		} catch (Exception e) {
			logger.debug(null, e);
			throw new TSParamException("hashAlgorithm", "not applicable");
		}
	}

	@Override
	public String toString() {
		if (this.di == null)
			return this.hashAlgorithm + " = null";
		// The digest is shown as Base64 text after the algorithm name taken from the OID table. A
		// SHA-1 imprint prints as "SHA = ..." because of how fillHT fills that entry.
		byte[] hashb64 = Util.base64Encode(this.di.getHashedMessage());
		String hashStr = new String(hashb64);
		// An OID missing from the table yields null here, which the concatenation turns into the
		// text "null".
		String str = this.oidToNameHT.get(this.di.getHashAlgorithm().getAlgorithm().getId()) + " = ";
		str += hashStr;
		return str;
	}

	public String getAlgorithmName() {
		if (this.di == null)
			return null;
		// Returns "SHA", not "SHA-1", for the SHA-1 OID, because of the table contents.
		return this.oidToNameHT.get(this.di.getHashAlgorithm().getAlgorithm().getId());
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		if (this.di == null)
			return null;
		return this.di.getHashAlgorithm();
	}

	public byte[] getDigest() {
		if (this.di == null)
			return null;
		return this.di.getHashedMessage();
	}

	/**
	 * returns the object's data as Asn.1 internal format
	 *
	 * @return Asn.1 format data
	 */
	public ASN1Primitive toASN1Primitive() {
		// Relies on di having been set by a constructor or by update.
		return this.di.toASN1Primitive();
	}

	/**
	 * returns the object's data as DER coded byte array
	 *
	 * @return data value
	 * @throws TSException
	 */
	public byte[] toByteArray() throws TSException {
		try {
			ASN1Primitive asn = this.toASN1Primitive();
			// Uses the default encoding of the Bouncy Castle object; any encoding failure becomes
			// TSException code 5.
			byte value[] = asn.getEncoded();
			return value;
		} catch (Exception e) {
			logger.debug(null, e);
			throw new TSException("MessageImprint coding error", 5);
		}
	}

	/**
	 * @param hashFunc hash function name (SHA-1,...)
	 * @return true if provided hash function is the same used inside hash value
	 */
	public boolean verify(String hashFunc) {

		if (this.di == null)
			return false;

		// Upper-casing lets "sha" or "Sha-1" match the SHA-1 branch.
		hashFunc = hashFunc.toUpperCase();

		logger.debug("hash oid is: " + this.di.getHashAlgorithm().getAlgorithm().getId());

		// Only SHA-1, MD5 and SHA-256 OIDs can produce true; an imprint using any other OID always
		// returns false.
		if (this.di.getHashAlgorithm().getAlgorithm().getId().equals(ID_SHA1.getId())) {
			if (hashFunc.equals("SHA") || hashFunc.equals(NAME_SHA1))
				return true;
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().equals(ID_MD5.getId())) {
			if (hashFunc.equals(NAME_MD5))
				return true;
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().equals(ID_SHA256.getId())) {
			if (hashFunc.equals(NAME_SHA256))
				return true;
		}
		return false;
	}

	// set di
	private void setDigestInfo() throws TSParamException {

		// "SHA" is accepted as an alias for SHA-1 and maps to the same OID.
		if (this.hashAlgorithm.equals(NAME_SHA1) || this.hashAlgorithm.equals("SHA")) {
			this.di = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(ID_SHA1), this.hash);
		} else if (this.hashAlgorithm.equals(NAME_SHA256)) {
			this.di = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(ID_SHA256), this.hash);
		} else if (this.hashAlgorithm.equals(NAME_MD5)) {
			this.di = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(ID_MD5), this.hash);
		} else if (this.hashAlgorithm.equals(NAME_SHA224)) {
			this.di = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(ID_SHA224), this.hash);
		} else if (this.hashAlgorithm.equals(NAME_SHA384)) {
			this.di = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(ID_SHA384), this.hash);
		} else if (this.hashAlgorithm.equals(NAME_SHA512)) {
			this.di = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(ID_SHA512), this.hash);
		} else if (this.hashAlgorithm.equals(NAME_SHA512_224)) {
			this.di = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(ID_SHA512_224), this.hash);
		} else if (this.hashAlgorithm.equals(NAME_SHA512_256)) {
			this.di = new org.bouncycastle.asn1.tsp.MessageImprint(new AlgorithmIdentifier(ID_SHA512_256), this.hash);
		} else {
			throw new TSParamException("hashAlgorithm", this.hashAlgorithm);
		}
	}

	private void checkHash() throws TSException {
		byte hash[] = this.di.getHashedMessage();

		// Expected lengths are the digest sizes in bytes, for example 20 for SHA-1 and 32 for
		// SHA-256. SHA-224 and SHA-512/224 share 28, and SHA-512/256 shares 32 with SHA-256.
		if (this.di.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(ID_SHA1.getId()) == 0) {
			if (hash.length != 20)
				throw new TSException("Wrong hash length", 2);
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(ID_MD5.getId()) == 0) {
			if (hash.length != 16)
				throw new TSException("Wrong hash length", 2);
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(ID_SHA256.getId()) == 0) {
			if (hash.length != 32)
				throw new TSException("Wrong hash length", 2);
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(ID_SHA512.getId()) == 0) {
			if (hash.length != 64)
				throw new TSException("Wrong hash length", 2);
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(ID_SHA224.getId()) == 0) {
			if (hash.length != 28)
				throw new TSException("Wrong hash length", 2);
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(ID_SHA384.getId()) == 0) {
			if (hash.length != 48)
				throw new TSException("Wrong hash length", 2);
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(ID_SHA512_224.getId()) == 0) {
			if (hash.length != 28)
				throw new TSException("Wrong hash length", 2);
		} else if (this.di.getHashAlgorithm().getAlgorithm().getId().compareToIgnoreCase(ID_SHA512_256.getId()) == 0) {
			if (hash.length != 32)
				throw new TSException("Wrong hash length", 2);
		} else {
			throw new TSException("hashAlgorithm not valid", 0);
		}
	}

	private void fillHT() {
		this.oidToNameHT.put(OID_SHA1, NAME_SHA1);
		// Uses the same key as the line above, so it replaces that entry; lookups for the SHA-1
		// OID return "SHA".
		this.oidToNameHT.put(OID_SHA1, "SHA");
		this.oidToNameHT.put(OID_MD5, NAME_MD5);
		this.oidToNameHT.put(OID_SHA256, NAME_SHA256);
		this.oidToNameHT.put(OID_SHA512, NAME_SHA512);
		this.oidToNameHT.put(OID_SHA224, NAME_SHA224);
		this.oidToNameHT.put(OID_SHA384, NAME_SHA384);
		this.oidToNameHT.put(OID_SHA512_224, NAME_SHA512_224);
		this.oidToNameHT.put(OID_SHA512_256, NAME_SHA512_256);
	}

	/**
	 * The keys are dotted OID strings and the values are algorithm names. It is filled per
	 * instance by fillHT and read by toString and getAlgorithmName.
	 */
	private Hashtable<String, String> oidToNameHT = new Hashtable<String, String>();

}

/*
 * Lists the supported signature algorithms and, for each, its key algorithm family, algorithm OID,
 * XAdES algorithm URI and digest. getJavaName builds the provider-style algorithm name from the
 * digest and key family at call time instead of storing it. The constants are fixed, so every
 * accessor returns the same value on each call.
 */
package it.sellatec.ellips.capi.signature;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Supported Signature Algorithm XadesName and JAVA name used in different
 * libraries (the main one is BouncyCastle CMS libraries).
 * 
 */
public enum SignatureAlgorithm {
	/**
	 * Each constant passes, in order, the key family (RSA or EC), the OID string taken from
	 * BouncyCastle's identifier classes, the XAdES URI and the matching digest.
	 */
	SHA1withRSAEncryption("RSA", PKCSObjectIdentifiers.sha1WithRSAEncryption
			.getId(), "http://www.w3.org/2000/09/xmldsig#rsa-sha1", DigestAlgorithm.SHA1),
	SHA224withRSAEncryption("RSA",
			PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", DigestAlgorithm.SHA224),
	SHA256withRSAEncryption("RSA",
			PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", DigestAlgorithm.SHA256),
	SHA384withRSAEncryption("RSA",
			PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", DigestAlgorithm.SHA384),
	SHA512withRSAEncryption("RSA",
			PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", DigestAlgorithm.SHA512),
	SHA3_224withRSAEncryption("RSA",
			NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_224.getId(),
			"http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1",
			DigestAlgorithm.SHA3_224),
	SHA3_256withRSAEncryption("RSA",
			NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_256.getId(),
			"http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1",
			DigestAlgorithm.SHA3_256),
	SHA3_384withRSAEncryption("RSA",
			NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_384.getId(),
			"http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1",
			DigestAlgorithm.SHA3_384),
	SHA3_512withRSAEncryption("RSA",
			NISTObjectIdentifiers.id_rsassa_pkcs1_v1_5_with_sha3_512.getId(),
			"http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1",
			DigestAlgorithm.SHA3_512),
	SHA1withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA1.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", DigestAlgorithm.SHA1),
	SHA224withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA224.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", DigestAlgorithm.SHA224),
	SHA256withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA256.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", DigestAlgorithm.SHA256),
	SHA384withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA384.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", DigestAlgorithm.SHA384),
	SHA512withECDSA("EC", X9ObjectIdentifiers.ecdsa_with_SHA512.getId(),
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", DigestAlgorithm.SHA512),
	SHA3_224withECDSA("EC",
			NISTObjectIdentifiers.id_ecdsa_with_sha3_224.getId(),
			"", DigestAlgorithm.SHA3_224),
	SHA3_256withECDSA("EC",
			NISTObjectIdentifiers.id_ecdsa_with_sha3_256.getId(),
			"",DigestAlgorithm.SHA3_256),
	SHA3_384withECDSA("EC",
			NISTObjectIdentifiers.id_ecdsa_with_sha3_384.getId(),
			"",DigestAlgorithm.SHA3_384),
	SHA3_512withECDSA("EC",
			NISTObjectIdentifiers.id_ecdsa_with_sha3_512.getId(),
			"",DigestAlgorithm.SHA3_512);

	/**
	 * Holds the key family (RSA or EC) passed as the constructor's javaName argument; the full
	 * algorithm name comes from getJavaName instead.
	 */
	private String signatureAlgo;
	private String oid;
	private String xadesName;
	private DigestAlgorithm digestAlgo;

	private SignatureAlgorithm(String javaName, String oid, String xadesName,
			DigestAlgorithm digestAlgo) {
		this.signatureAlgo = javaName;
		this.oid = oid;
		this.xadesName = xadesName;
		this.digestAlgo = digestAlgo;
	}

	public String getSignatureAlgo() {
		return this.signatureAlgo;
	}

	/**
	 * Joins a digest prefix, "with" and a key suffix. For example, SHA3_256withRSAEncryption gives
	 * SHA3-256with plus RSAEncryption, and SHA384withECDSA gives SHA384with plus ECDSA.
	 */
	public String getJavaName() {
		String strReturn = "";
		switch (this.digestAlgo) {
		case SHA1:
			strReturn = "SHA1with";
			break;
		case SHA224:
			strReturn = "SHA224with";
			break;
		case SHA256:
			strReturn = "SHA256with";
			break;
		case SHA384:
			strReturn = "SHA384with";
			break;
		case SHA512:
			strReturn = "SHA512with";
			break;
		case SHA3_224:
			strReturn = "SHA3-224with";
			break;
		case SHA3_256:
			strReturn = "SHA3-256with";
			break;
		case SHA3_384:
			strReturn = "SHA3-384with";
			break;
		case SHA3_512:
			strReturn = "SHA3-512with";
			break;
		}
		// Any digest not listed in the switch falls back to the digest constant's own name
		// followed by "with".
		if (strReturn.isEmpty()) {
			strReturn = this.digestAlgo.name() + "with";
		}
		// The comparison ignores case, and any family other than RSA, EC included, gets the ECDSA
		// suffix.
		if (this.signatureAlgo.equalsIgnoreCase("RSA")) {
			strReturn += "RSAEncryption";
		} else {
			strReturn += "ECDSA";
		}
		return strReturn;
	}

	public String getOid() {
		return oid;
	}

	public String getXadesName() {
		return this.xadesName;
	}

	public DigestAlgorithm getDigestAlgo() {
		return this.digestAlgo;
	}
}

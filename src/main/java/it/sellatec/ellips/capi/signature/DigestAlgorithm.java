package it.sellatec.ellips.capi.signature;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * The list of available digest algorithms. Each algorithm provides <a href=
 * "https://www.w3.org/2001/04/xmlsec-algorithms/">xml identifiers</a> where
 * available and <a href="http://oid-info.com/index.htm">ASN1 OIDs</a>. For
 * XADES signatures use the xml identifiers. For CADES signatures use the asn1
 * OIDs.
 *
 */
public enum DigestAlgorithm {

    /**
     * MD5 digest. Not recommended.
     *
     */
    MD5("MD5", CMSSignedDataGenerator.DIGEST_MD5,
            "http://www.w3.org/2001/04/xmlenc#md5",
            AlgorithmPolicy.NOT_RECOMMENDED),

    /**
     * SHA-1 digest. Not recommended.
     *
     */
    SHA1("SHA1", CMSSignedDataGenerator.DIGEST_SHA1,
            "http://www.w3.org/2000/09/xmldsig#sha1",
            AlgorithmPolicy.NOT_RECOMMENDED),

    /**
     * SHA-224 digest from SHA-2 series. Not recommended.
     *
     */
    SHA224("SHA-224", CMSSignedDataGenerator.DIGEST_SHA224,
            "https://www.w3.org/2001/04/xmldsig-more#sha224",
            AlgorithmPolicy.NOT_RECOMMENDED),

    /**
     * SHA-256 digest. This algorithm is a form of SHA-2 digest.
     *
     */
    SHA256("SHA-256", CMSSignedDataGenerator.DIGEST_SHA256,
            "http://www.w3.org/2001/04/xmlenc#sha256",
            AlgorithmPolicy.RECOMMENDED),

    /**
     * SHA-384 digest. This algorithm is a form of SHA-2 digest.
     *
     */
    SHA384("SHA-384", CMSSignedDataGenerator.DIGEST_SHA384,
            "http://www.w3.org/2001/04/xmldsig-more#sha384",
            AlgorithmPolicy.RECOMMENDED),

    /**
     * SHA-512 digest. This algorithm is a form of SHA-2 digest.
     *
     */
    SHA512("SHA-512", CMSSignedDataGenerator.DIGEST_SHA512,
            "http://www.w3.org/2001/04/xmlenc#sha512",
            AlgorithmPolicy.RECOMMENDED),

    /**
     * SHA3-224 digest from SHA 3 series.
     *
     */
    SHA3_224("SHA3-224", NISTObjectIdentifiers.id_sha3_224.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-224",
            AlgorithmPolicy.NOT_RECOMMENDED),

    /**
     * SHA3-256 digest from SHA 3 series.
     *
     */
    SHA3_256("SHA3-256", NISTObjectIdentifiers.id_sha3_256.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-256",
            AlgorithmPolicy.RECOMMENDED),

    /**
     * SHA3-384 digest from SHA 3 series.
     *
     */
    SHA3_384("SHA3-384", NISTObjectIdentifiers.id_sha3_384.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-384",
            AlgorithmPolicy.RECOMMENDED),

    /**
     * SHA3-512 digest from SHA 3 series.
     *
     */
    SHA3_512("SHA3-512", NISTObjectIdentifiers.id_sha3_512.getId(),
            "http://www.w3.org/2007/05/xmldsig-more#sha3-512",
            AlgorithmPolicy.RECOMMENDED),

    /**
     * RIPEMD-128 digest. No xml identifier. Not recommended.
     *
     */
    RIPEMD128("RIPEMD-128", CMSSignedDataGenerator.DIGEST_RIPEMD128, null,
            AlgorithmPolicy.NOT_RECOMMENDED),

    /**
     * RIPEMD-160 digest. Not recommended.
     *
     */
    RIPEMD160("RIPEMD-160", CMSSignedDataGenerator.DIGEST_RIPEMD160,
            "http://www.w3.org/2001/04/xmlenc#ripemd160",
            AlgorithmPolicy.NOT_RECOMMENDED),

    /**
     * RIPEMD-256 digest. No xml identifier. Not recommended.
     *
     */
    RIPEMD256("RIPEMD-256", CMSSignedDataGenerator.DIGEST_RIPEMD256, null,
            AlgorithmPolicy.NOT_RECOMMENDED),

    /**
     * GOST 34.11 digest. No xml identifier. Not recommended.
     *
     */
    GOST3411("GOST3411", CMSSignedDataGenerator.DIGEST_GOST3411, null,
            AlgorithmPolicy.NOT_RECOMMENDED);

    /**
     * 
     * An enum used to track the policy recommendations for specific digest
     * algorithms
     */
    private enum AlgorithmPolicy {
        /**
         * No constant is declared FORBIDDEN, so isForbidden returns false for every current value.
         */
        RECOMMENDED, NOT_RECOMMENDED, FORBIDDEN
    }

    /*
     * the java standard name of the algorithm
     */
    private String javaName = null;

    /*
     * the Algorithm OIDs used by CAdES and other asn1 based signatures
     */
    private String id = null;

    /*
     * the algorithm IDs used by xml digital signature
     */
    private String xades_id = null;

    /*
     * the recommended policy for the algorithm
     */
    private AlgorithmPolicy policy = null;

    /**
     * Initialize an enumerated DigestAlgorithm
     *
     * @param JavaName
     *            the java standard name for digest algorithm
     * @param id
     *            the ASN1 OID identifier of the algorithm
     * @param xades_id
     *            the xml identifier of the algorithm
     * @param policy
     *            the associated policy
     */
    DigestAlgorithm(String JavaName, String id, String xades_id,
            AlgorithmPolicy policy) {
        // xades_id is null for RIPEMD128, RIPEMD256 and GOST3411, which have no XML identifier.
        this.javaName = JavaName;
        this.id = id;
        this.xades_id = xades_id;
        this.policy = policy;
    }

    /**
     * Retrieves the ASN1 OID identifier of the algorithm
     *
     * @return the ID in string format
     */
    public String getId() {
        // Stored ids come from the same constants that valueFromCadesId matches against, so
        // valueFromCadesId(a.getId()) returns a for every constant.
        return this.id;
    }

    /**
     * Formats to string as the java standard name of algorithm.
     */
    @Override
    public String toString() {
        // Returns javaName, not the constant name, so SHA3_256 prints as "SHA3-256".
        // valueFromJavaName(a.toString()) returns a for every constant.
        return this.javaName;
    }

    /**
     * Retrieves the XML id for the algorithm
     *
     * @return the xml id as string
     */
    public String getXadesID() {
        // Returns null for RIPEMD128, RIPEMD256 and GOST3411, so XML signature callers must check.
        return this.xades_id;
    }

    /**
     * Checks if the algorithm is recommended by its policy
     *
     * @return true if recommended.
     */
    public boolean isRecommended() {
        // Every constant passes a policy, so this guard only matters if one is added with null.
        if (null == this.policy) {
            return false;
        }
        return this.policy.equals(AlgorithmPolicy.RECOMMENDED);
    }

    /**
     * Checks if the algorithm is forbidden by its policy
     *
     * @return true if forbidden.
     */
    public boolean isForbidden() {
        if (null == this.policy) {
            return false;
        }
        return this.policy.equals(AlgorithmPolicy.FORBIDDEN);
    }

    /**
     * Retrieves a digest algorithm by its java standard name. May return null
     * for unknown names.
     *
     * @param JavaName
     *            the java standard name of digest to decode.
     * @return the DigestAlgorithm enumeration or null if not found.
     */
    public static DigestAlgorithm valueFromJavaName(String JavaName) {
        // Matching is case-sensitive, and a null name throws NullPointerException from the string
        // switch.
        switch (JavaName) {
        case "MD5":
            return MD5;
        // Only "SHA1" is accepted here. "SHA-1" falls to the default and returns null.
        case "SHA1":
            return SHA1;
        // SHA-2 sizes accept both spellings, for example "SHA256" and "SHA-256".
        case "SHA224":
        case "SHA-224":
            return SHA224;
        case "SHA256":
        case "SHA-256":
            return SHA256;
        case "SHA384":
        case "SHA-384":
            return SHA384;
        case "SHA512":
        case "SHA-512":
            return SHA512;
        // SHA-3, RIPEMD and GOST names are accepted only in the exact spelling their constants
        // use.
        case "SHA3-224":
            return SHA3_224;
        case "SHA3-256":
            return SHA3_256;
        case "SHA3-384":
            return SHA3_384;
        case "SHA3-512":
            return SHA3_512;
        case "RIPEMD-128":
            return RIPEMD128;
        case "RIPEMD-160":
            return RIPEMD160;
        case "RIPEMD-256":
            return RIPEMD256;
        case "GOST3411":
            return GOST3411;
        default:
            return null;
        }

    }

    /**
     * Retrieves a digest algorithm by its xml id. May return null if the
     * identifier is not recognized.
     *
     * @param XadesID
     *            the xml id of digest to decode.
     * @return the DigestAlgorithm enumeration or null if not found.
     */
    public static DigestAlgorithm valueFromXadesId(String XadesID) {

        // A null id throws NullPointerException. Constants with a null xades_id can never be
        // returned, and an unknown string returns null.
        if (XadesID.equals(MD5.xades_id)) {
            return MD5;
        }
        if (XadesID.equals(SHA1.xades_id)) {
            return SHA1;
        }
        if (XadesID.equals(SHA224.xades_id)) {
            return SHA224;
        }
        if (XadesID.equals(SHA256.xades_id)) {
            return SHA256;
        }
        if (XadesID.equals(SHA384.xades_id)) {
            return SHA384;
        }
        if (XadesID.equals(SHA512.xades_id)) {
            return SHA512;
        }
        // Each check is an exact string comparison, and all checked ids are distinct, so their
        // order does not change the result.
        if (XadesID.equals(RIPEMD160.xades_id)) {
            return RIPEMD160;
        }

        if (XadesID.equals(SHA3_224.xades_id)) {
            return SHA3_224;
        }
        if (XadesID.equals(SHA3_256.xades_id)) {
            return SHA3_256;
        }
        if (XadesID.equals(SHA3_384.xades_id)) {
            return SHA3_384;
        }
        if (XadesID.equals(SHA3_512.xades_id)) {
            return SHA3_512;
        }

        return null;
    }

    /**
     * Retrieves a digest algorithm by its ASN1 id. May return null if the
     * identifier is not recognized.
     *
     * @param CadesID
     *            the ASN1 OID of digest to decode.
     * @return the DigestAlgorithm enumeration or null if not found.
     */
    public static DigestAlgorithm valueFromCadesId(String CadesID) {
        // A null OID throws NullPointerException. OIDs are compared only as dotted-decimal
        // strings.
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_MD5)) {
            return MD5;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_SHA1)) {
            return SHA1;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_SHA224)) {
            return SHA224;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_SHA256)) {
            return SHA256;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_SHA384)) {
            return SHA384;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_SHA512)) {
            return SHA512;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_RIPEMD128)) {
            return RIPEMD128;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_RIPEMD160)) {
            return RIPEMD160;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_RIPEMD256)) {
            return RIPEMD256;
        }
        if (CadesID.equals(CMSSignedDataGenerator.DIGEST_GOST3411)) {
            return GOST3411;
        }
        // The SHA-3 entries are built from NISTObjectIdentifiers, so they are matched against the
        // same source.
        if (CadesID.equals(NISTObjectIdentifiers.id_sha3_224.getId())) {
            return SHA3_224;
        }
        if (CadesID.equals(NISTObjectIdentifiers.id_sha3_256.getId())) {
            return SHA3_256;
        }
        if (CadesID.equals(NISTObjectIdentifiers.id_sha3_384.getId())) {
            return SHA3_384;
        }
        if (CadesID.equals(NISTObjectIdentifiers.id_sha3_512.getId())) {
            return SHA3_512;
        }

        // Unknown OIDs, including signature-algorithm OIDs, return null.
        return null;
    }

}

/*
 * Lists the validator's messages, each pairing a stable code, an ETSI sub-indication and an
 * English fallback text. MessageFactory.getMessage takes one of these constants, looks up its code
 * in the loaded bundle and, when that lookup fails, uses the default text here instead. Either
 * text is then passed to MessageFormat, which fills {0} and {1} from the arguments given to
 * getMessage. The sub-indication is read separately through getEtsiSubIndication and takes no part
 * in building the text. The three fields are set only in the constructor, so a constant's values
 * stay the same once the enum is loaded.
 */
package it.sellatec.ellips.capi.core.msg;

/**
 * Messages of the validator. The code (first letter E error, W warning, I information; second
 * letter C certificate, S signature, D data, A application) is the key MessageFactory looks up in
 * the dictionary; the text here is used when the dictionary has no entry for it.
 */
public enum ValidatorMessageEnum implements ZalmenoMessage {

	/**
	 * The {0} slot takes the detail passed to getMessage, so an argument of "timeout" gives
	 * "Unmanaged error during the verification (timeout)"; with no argument, MessageFormat leaves
	 * the literal {0} in the text.
	 */
	EA0002_UNMANAGED_ERROR("EA0002", ETSISubIndication.GENERIC, "Unmanaged error during the verification ({0})"),
	EA0003_INVALID_DATA("EA0003", ETSISubIndication.FORMAT_FAILURE, "The data to verify are not valid"),
	/**
	 * Many certificate errors share CHAIN_CONSTRAINTS_FAILURE. The sub-indication therefore gives
	 * only the category, and the code is what tells a caller which certificate check failed.
	 */
	EC0001_CERT_NOT_VALID("EC0001", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate is not valid"),
	EC0002_INVALID_CERT_AUTHORITY("EC0002", ETSISubIndication.NO_CERTIFICATE_CHAIN_FOUND, "The certificate was not issued by a trusted certification authority"),
	EC0003_CERT_NOT_RELIABLE("EC0003", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate is not reliable"),
	EC0004_CERT_NOT_COMPLIANCE("EC0004", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate is not a qualified certificate"),
	EC0005_CERT_NOT_TIME_VALID("EC0005", ETSISubIndication.EXPIRED, "The certificate is expired or not yet valid at the verification date"),
	/**
	 * Suspended and revoked both map to REVOKED, so only the code tells them apart. The argument
	 * follows a space: "(reason)" gives "The certificate is suspended (reason)".
	 */
	EC0006_CERT_SUSPENDED("EC0006", ETSISubIndication.REVOKED, "The certificate is suspended {0}"),
	EC0007_CERT_REVOKED("EC0007", ETSISubIndication.REVOKED, "The certificate is revoked {0}"),
	EC0008_CERT_ALTERED("EC0008", ETSISubIndication.SIG_CRYPTO_FAILURE, "The certificate has been altered: its signature does not match the issuer"),
	EC0009_NOSHA256("EC0009", ETSISubIndication.CRYPTO_CONSTRAINTS_FAILURE, "The certificate is not signed with SHA-256"),
	EC0010_NOCNIPA45("EC0010", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate does not comply with DPCM 22/02/2013 (ex CNIPA 45/2009)"),
	EC0011_NODIGITALSIGNATURE("EC0011", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate key usage does not allow a qualified signature (non repudiation)"),
	EC0012_CERT_TSA_ALTERED("EC0012", ETSISubIndication.SIG_CRYPTO_FAILURE, "The time-stamp authority certificate has been altered"),
	EC0013_CERT_TSA_NOCNIPA45("EC0013", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The time-stamp authority certificate does not comply with DPCM 22/02/2013"),
	EC0014_INVALID_CERT_TSA_AUTHORITY("EC0014", ETSISubIndication.NO_CERTIFICATE_CHAIN_FOUND, "The time-stamp authority is not trusted"),
	EC0016_INVALID_CERT_KEY_LENGTH("EC0016", ETSISubIndication.CRYPTO_CONSTRAINTS_FAILURE, "The certificate key length is not valid"),
	EC0017_INVALID_CERT_VERSION("EC0017", ETSISubIndication.FORMAT_FAILURE, "The certificate version is not valid"),
	EC0018_INVALID_CERT_ISSUER_SEMANTIC("EC0018", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate issuer name does not meet the required semantics"),
	EC0019_INVALID_CERT_NATURAL_SEMANTIC("EC0019", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The subject name of the natural person does not meet the required semantics"),
	EC0020_INVALID_CERT_LEGAL_SEMANTIC("EC0020", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The subject name of the legal person does not meet the required semantics"),
	/**
	 * Although its code marks an error, this message carries TRY_LATER. It shares that
	 * sub-indication with the status warnings WC0001 to WC0005 and with ES0028, not with the other
	 * certificate errors.
	 */
	EC0021_OCSP_AND_CRL_INFORMATION_NOT_PRESENT("EC0021", ETSISubIndication.TRY_LATER, "The certificate holds neither CRL nor OCSP information"),
	EC0022_NOAGID189("EC0022", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate does not comply with AgID determination 189/2017"),
	EC0023_CERT_AUTHORITY_NOT_VALID_FOR_PROFILE("EC0023", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certification authority is not valid for the verification profile"),
	EC0024_CERT_IS_NOT_CNS_COMPLIANT("EC0024", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate is not a National Service Card (CNS) certificate"),
	/**
	 * EC0025 and EC0026 take the algorithm name as {0}. Their signature counterparts, ES0029 and
	 * ES0030, use the same slot and the same CRYPTO_CONSTRAINTS_FAILURE. Only the second letter of
	 * the code, C or S, tells certificate from signature.
	 */
	EC0025_DIGEST_ALGORITHM_NOT_SUPPORTED("EC0025", ETSISubIndication.CRYPTO_CONSTRAINTS_FAILURE, "The certificate digest algorithm {0} is not supported"),
	EC0026_DIGEST_ALGORITHM_FORBIDDEN("EC0026", ETSISubIndication.CRYPTO_CONSTRAINTS_FAILURE, "The certificate digest algorithm {0} is no longer allowed"),
	EC0027_NOEIDAS_COMPLIANT("EC0027", ETSISubIndication.CHAIN_CONSTRAINTS_FAILURE, "The certificate does not comply with Regulation (EU) No. 910/2014"),
	EC0028_NO_CHAIN_FOUND("EC0028", ETSISubIndication.NO_CERTIFICATE_CHAIN_FOUND, "No certificate chain found"),
	EC0029_INVALID_CERTIFICATE_CHAIN("EC0029", ETSISubIndication.CERTIFICATE_CHAIN_GENERAL_FAILURE, "The certificate chain is not valid"),
	/**
	 * HASH_FAILURE appears here and on ES0025 only. A digest mismatch in the signed data and a
	 * time-stamp that does not match the signed data therefore share one sub-indication.
	 */
	ED0001_INVALID_DIGEST("ED0001", ETSISubIndication.HASH_FAILURE, "The digest of the signed data does not match"),
	ES0001_INVALID_SIGNATURE("ES0001", ETSISubIndication.SIG_CRYPTO_FAILURE, "The signature is not valid"),
	ES0003_SIGN_CORRUPTED("ES0003", ETSISubIndication.SIG_CRYPTO_FAILURE, "The signature is corrupted"),
	ES0004_MARK_CORRUPTED("ES0004", ETSISubIndication.SIG_CRYPTO_FAILURE, "The time-stamp is corrupted"),
	/**
	 * ES0005 and WS0001 have the same English text, and so do EC0022 and WC0014. The error carries
	 * a failure sub-indication while the warning carries NONE, so a caller must not tell them
	 * apart by text.
	 */
	ES0005_NOCNIPA45("ES0005", ETSISubIndication.SIG_CONSTRAINTS_FAILURE, "The signature does not comply with DPCM 22/02/2013"),
	ES0006_NOSHA256("ES0006", ETSISubIndication.CRYPTO_CONSTRAINTS_FAILURE, "The signature is not made with SHA-256"),
	ES0007_INVALIDFILEFORMAT("ES0007", ETSISubIndication.FORMAT_FAILURE, "Invalid file format"),
	ES0008_NOSIGNERCERTIFICATE("ES0008", ETSISubIndication.NO_SIGNING_CERTIFICATE_FOUND, "The signer certificate is missing"),
	ES0009_FORMAT_NOTVALID("ES0009", ETSISubIndication.FORMAT_FAILURE, "The signature format is not valid"),
	ES0010_FORMAT_PADES_NOTVALID_SUBFILTER("ES0010", ETSISubIndication.FORMAT_FAILURE, "PAdES signature not valid: unsupported SubFilter"),
	ES0011_FORMAT_PADES_NOTVALID_NOBYTERANGE("ES0011", ETSISubIndication.FORMAT_FAILURE, "PAdES signature not valid: ByteRange missing"),
	ES0013_FORMAT_PADES_NOTVALID_CMSMULTISIGNERS("ES0013", ETSISubIndication.FORMAT_FAILURE, "PAdES signature not valid: the CMS holds more than one signer"),
	ES0015_FORMAT_PADES_NOTVALID_MISSINGSIGNEDATTRS("ES0015", ETSISubIndication.FORMAT_FAILURE, "PAdES signature not valid: required signed attributes missing"),
	ES0016_FORMAT_PADES_NOTVALID_UNESPECTEDSIGNEDATTRS("ES0016", ETSISubIndication.FORMAT_FAILURE, "PAdES signature not valid: unexpected signed attributes"),
	ES0017_INVALID_MODIFICATION_AFTER_SIGNING("ES0017", ETSISubIndication.SIG_CONSTRAINTS_FAILURE, "The document has been modified after signing in a way that is not allowed"),
	ES0020_NO_REFERENCES_FOUND("ES0020", ETSISubIndication.SIGNED_DATA_NOT_FOUND, "No reference found in the signature"),
	ES0021_NO_REFERENCE_FOR_KEYINFO_FOUND("ES0021", ETSISubIndication.FORMAT_FAILURE, "No reference to the KeyInfo found in the signature"),
	ES0022_NO_REFERENCE_FOR_SIGNEDPROPS_FOUND("ES0022", ETSISubIndication.FORMAT_FAILURE, "No reference to the SignedProperties found in the signature"),
	ES0023_XADES_ALL_SIGNING_CERTS_NOT_MATCH("ES0023", ETSISubIndication.NO_SIGNING_CERTIFICATE_FOUND, "The XAdES signing certificates do not match the signer certificate"),
	ES0024_NOTIMESTAMPCERTIFICATE("ES0024", ETSISubIndication.NO_SIGNING_CERTIFICATE_FOUND, "The time-stamp certificate is missing"),
	ES0025_NOTIMESTAMPRELATED("ES0025", ETSISubIndication.HASH_FAILURE, "The time-stamp does not refer to the signed data"),
	ES0026_TIMESTAMP_NOSIGNEDATTRS("ES0026", ETSISubIndication.FORMAT_FAILURE, "The time-stamp has no signed attributes"),
	ES0027_INVALID_TIMESTAMP("ES0027", ETSISubIndication.SIG_CRYPTO_FAILURE, "The time-stamp is not valid"),
	ES0028_NOT_VERIFICABLE_TIMESTAMP("ES0028", ETSISubIndication.TRY_LATER, "The time-stamp cannot be verified"),
	ES0029_DIGEST_ALGORITHM_NOT_SUPPORTED("ES0029", ETSISubIndication.CRYPTO_CONSTRAINTS_FAILURE, "The signature digest algorithm {0} is not supported"),
	ES0030_DIGEST_ALGORITHM_FORBIDDEN("ES0030", ETSISubIndication.CRYPTO_CONSTRAINTS_FAILURE, "The signature digest algorithm {0} is no longer allowed"),
	IA0001_VALIDATION_PROFILE_QUALIFIED("IA0001", ETSISubIndication.NONE, "Qualified electronic signature"),
	IA0002_VALIDATION_PROFILE_CNS("IA0002", ETSISubIndication.NONE, "Advanced electronic signature with National Service Card (CNS)"),
	IA0003_VALIDATION_PROFILE_FEA("IA0003", ETSISubIndication.NONE, "Advanced electronic signature"),
	IA0004_VALIDATION_PROFILE_GRAPHOMETRIC("IA0004", ETSISubIndication.NONE, "Graphometric signature"),
	IA0005_VALIDATION_PROFILE_ALL("IA0005", ETSISubIndication.NONE, "All profiles"),
	IC0001_CERT_HAS_LEGAL_VALIDITY("IC0001", ETSISubIndication.NONE, "The certificate has legal validity"),
	IC0002_CERT_IS_RELIABLE("IC0002", ETSISubIndication.NONE, "The certificate is reliable"),
	IC0003_CERT_IS_COMPLIANCE("IC0003", ETSISubIndication.NONE, "The certificate is a qualified certificate"),
	/**
	 * The {0} value is inserted as given. MessageFormat formats a number argument by locale, so
	 * 10000 prints as "10,000" under an English locale.
	 */
	IC0004_CERT_LIMIT_VALUE("IC0004", ETSISubIndication.NONE, "Qualified certificate with value limit: {0}"),
	/**
	 * A numeric argument such as 20 yields "Storage period for certification information: 20
	 * years".
	 */
	IC0005_CERT_RETENTION_PERIOD("IC0005", ETSISubIndication.NONE, "Storage period for certification information: {0} years"),
	IC0006_CERT_SSCD("IC0006", ETSISubIndication.NONE, "The private key resides on a qualified signature creation device (QSCD)"),
	/**
	 * This message has two slots, filled from the first and second arguments in order. The
	 * arguments ("en", "link") yield "PKI Disclosure Statement (en): link". A missing second
	 * argument leaves "{1}" in the text.
	 */
	IC0007_CERT_PDS("IC0007", ETSISubIndication.NONE, "PKI Disclosure Statement ({0}): {1}"),
	IC0008_CERT_QC_TYPE_0_4_0_1862_1_6_1("IC0008", ETSISubIndication.NONE, "Certificate for electronic signatures in accordance with Regulation (EU) No. 910/2014"),
	IC0009_CERT_QC_TYPE_0_4_0_1862_1_6_2("IC0009", ETSISubIndication.NONE, "Certificate for electronic seals in accordance with Regulation (EU) No. 910/2014"),
	IC0010_CERT_QC_TYPE_0_4_0_1862_1_6_3("IC0010", ETSISubIndication.NONE, "Certificate for website authentication in accordance with Regulation (EU) No. 910/2014"),
	/**
	 * IC0011 to IC0013 each expect the date as {0}. IC0014 has no slot, and MessageFormat ignores
	 * any extra arguments passed with it.
	 */
	IC0011_CERT_VALIDATION_SYSTEM_DATE("IC0011", ETSISubIndication.NONE, "Certificate verified at the system date {0}"),
	IC0012_CERT_VALIDATION_CUSTOM_DATE("IC0012", ETSISubIndication.NONE, "Certificate verified at the date {0}"),
	IC0013_CERT_VALIDATION_TIMESTAMP_DATE("IC0013", ETSISubIndication.NONE, "Certificate verified at the time-stamp date {0}"),
	IC0014_CERT_VALIDATION_TO_DATE("IC0014", ETSISubIndication.NONE, "Certificate verified at the date of the verification"),
	IC0015_CERT_VERIFIED("IC0015", ETSISubIndication.NONE, "The certificate has been verified"),
	IC0016_CERT_VALIDATION("IC0016", ETSISubIndication.NONE, "Certificate validation at {0}"),
	IC0017_OCSP_USED_FOR_CERT_VALIDATION("IC0017", ETSISubIndication.NONE, "The certificate status was checked with OCSP"),
	IC0018_CRL_USED_FOR_CERT_VALIDATION("IC0018", ETSISubIndication.NONE, "The certificate status was checked with a CRL"),
	IC0019_CERT_IS_VALID_FOR_PROFILE("IC0019", ETSISubIndication.NONE, "The certificate is valid for the verification profile"),
	IC0020_CERT_IS_CNS_COMPLIANT("IC0020", ETSISubIndication.NONE, "The certificate is a National Service Card (CNS) certificate"),
	IC0021_ETSI_DIGEST_ALGORITHM_NOT_RECOMMENDED("IC0021", ETSISubIndication.NONE, "The certificate digest algorithm {0} is not recommended"),
	IC0023_ETSI_KEY_LENGTH_NOT_RECOMMENDED("IC0023", ETSISubIndication.NONE, "The certificate key length is not recommended"),
	/**
	 * IS0001 and IS0002 take the format name as {0}. The text reads as a label followed by a
	 * value, e.g. "Signature format: value".
	 */
	IS0001_SIGNATURE_FORMAT("IS0001", ETSISubIndication.NONE, "Signature format: {0}"),
	IS0002_MARK_FORMAT("IS0002", ETSISubIndication.NONE, "Time-stamp format: {0}"),
	IS0003_SIGN_INTACT("IS0003", ETSISubIndication.NONE, "The signature is intact"),
	IS0004_MARK_INTACT("IS0004", ETSISubIndication.NONE, "The time-stamp is intact"),
	IS0005_SIGN_VALID("IS0005", ETSISubIndication.NONE, "The signature is valid"),
	IS0006_MARK_VALID("IS0006", ETSISubIndication.NONE, "The time-stamp is valid"),
	/**
	 * When a java.util.Date is passed as {0}, MessageFormat prints it in the default locale's
	 * short date-time form. Callers wanting a fixed layout pass a preformatted string.
	 */
	IS0007_MARK_DATE("IS0007", ETSISubIndication.NONE, "Time-stamp date: {0}"),
	IS0008_MARK_POLICY_ID("IS0008", ETSISubIndication.NONE, "Time-stamp policy: {0}"),
	IS0009_MARK_SERIAL_NUMBER("IS0009", ETSISubIndication.NONE, "Time-stamp serial number: {0}"),
	IS0010_MARK_HASH_ALGORITHM("IS0010", ETSISubIndication.NONE, "Time-stamp hash algorithm: {0}"),
	IS0011_MARK_EIDAS_COMPLIANCE("IS0011", ETSISubIndication.NONE, "The time-stamp complies with Regulation (EU) No. 910/2014"),
	IS0012_MARK_ACCURACY("IS0012", ETSISubIndication.NONE, "Time-stamp accuracy: {0}"),
	IS0013_MARK_DETAILS("IS0013", ETSISubIndication.NONE, "Time-stamp details"),
	IS0014_VALIDATION_PROFILE("IS0014", ETSISubIndication.NONE, "Verification profile: {0}"),
	IS0015_GRAPHOMETRIC_DATA("IS0015", ETSISubIndication.NONE, "The signature holds graphometric data"),
	IS0016_DIGEST_ALGORITHM_NOT_RECOMMENDED("IS0016", ETSISubIndication.NONE, "The signature digest algorithm {0} is not recommended"),
	IS0017_ADDITIONAL_INFORMATION("IS0017", ETSISubIndication.NONE, "Additional information"),
	/**
	 * WC0001 to WC0005 are the only warnings with a sub-indication, TRY_LATER. The
	 * certificate-status warnings differ in kind from the later structural warnings, which carry
	 * NONE.
	 */
	WC0001_STATUS_UNKNOWN("WC0001", ETSISubIndication.TRY_LATER, "The certificate status is unknown"),
	WC0002_STATUS_TEMP_UNAVAIABLE("WC0002", ETSISubIndication.TRY_LATER, "The certificate status is temporarily unavailable"),
	WC0003_STATUS_WARNING("WC0003", ETSISubIndication.TRY_LATER, "The certificate status could not be fully checked"),
	WC0004_TSACERT_STATUS_UNKNOWN("WC0004", ETSISubIndication.TRY_LATER, "The time-stamp authority certificate status is unknown"),
	WC0005_TSACERT_STATUS_TEMP_UNAVAIABLE("WC0005", ETSISubIndication.TRY_LATER, "The time-stamp authority certificate status is temporarily unavailable"),
	/**
	 * From here to the end, the warnings are certificate or signature checks whose sub-indication
	 * is NONE. Their level comes from the W in the code, not from the sub-indication.
	 */
	WC0006_SERIALNUMBER_NOT_COMPLIANT("WC0006", ETSISubIndication.NONE, "The certificate serial number is not compliant"),
	WC0007_AIA_NOT_PRESENT("WC0007", ETSISubIndication.NONE, "The certificate has no Authority Information Access extension"),
	WC0008_AKI_NOT_PRESENT("WC0008", ETSISubIndication.NONE, "The certificate has no Authority Key Identifier extension"),
	WC0009_DNQUALIFIER_NOT_PRESENT("WC0009", ETSISubIndication.NONE, "The subject has no dnQualifier"),
	WC0010_POLICY_MAPPINGS_NOT_ALLOWED("WC0010", ETSISubIndication.NONE, "The Policy Mappings extension is not allowed"),
	WC0011_CERTIFICATE_POLICIES_NOT_PRESENT("WC0011", ETSISubIndication.NONE, "The certificate has no Certificate Policies extension"),
	WC0012_NAME_CONSTRAINTS_NOT_ALLOWED("WC0012", ETSISubIndication.NONE, "The Name Constraints extension is not allowed"),
	WC0013_INHIBIT_ANY_POLICY_NOT_ALLOWED("WC0013", ETSISubIndication.NONE, "The Inhibit Any Policy extension is not allowed"),
	/**
	 * This has the same text as EC0022 but a W code and NONE. The code decides whether the same
	 * finding is reported as a warning or as an error.
	 */
	WC0014_CERT_NOT_COMPLIANT_AGID189("WC0014", ETSISubIndication.NONE, "The certificate does not comply with AgID determination 189/2017"),
	WC0015_CAISSUER_NOT_PRESENT("WC0015", ETSISubIndication.NONE, "The certificate has no CA Issuers access method"),
	WC0016_INVALID_ISSUER_DPCM45("WC0016", ETSISubIndication.NONE, "The issuer name does not comply with DPCM 22/02/2013"),
	WC0017_INVALID_SUBJECT_DPCM45("WC0017", ETSISubIndication.NONE, "The subject name does not comply with DPCM 22/02/2013"),
	/**
	 * This shares its text with ES0005, so a dictionary may give the two keys the same
	 * translation. Only the code and sub-indication tell them apart.
	 */
	WS0001_NOCNIPA45VALID("WS0001", ETSISubIndication.NONE, "The signature does not comply with DPCM 22/02/2013"),
	WS0002_NOEIDAS("WS0002", ETSISubIndication.NONE, "The signature does not comply with Regulation (EU) No. 910/2014"),
	WS0003_PADES_NOTEIDAS_SUBFILTER("WS0003", ETSISubIndication.NONE, "The PAdES SubFilter does not comply with Regulation (EU) No. 910/2014"),
	WS0004_CADES_NOSIGNEDATTRS("WS0004", ETSISubIndication.NONE, "The signature has no signed attributes"),
	WS0005_CADES_NOSIGNCERT("WS0005", ETSISubIndication.NONE, "The signature has no signing-certificate attribute"),
	WS0006_CADES_NOSIGNCERTV2("WS0006", ETSISubIndication.NONE, "The signature has no signing-certificate-v2 attribute"),
	WS0007_NOSIGNTIME("WS0007", ETSISubIndication.NONE, "The signature has no signing time"),
	WS0008_TIMESTAMP_NOSHA256("WS0008", ETSISubIndication.NONE, "The time-stamp is not made with SHA-256"),
	WS0009_TIMESTAMP_NOCNIPAVALID("WS0009", ETSISubIndication.NONE, "The time-stamp does not comply with DPCM 22/02/2013"),
	WS0010_TIMESTAMP_NOEIDASCOMPLIANCE("WS0010", ETSISubIndication.NONE, "The time-stamp does not comply with Regulation (EU) No. 910/2014"),
	WS0011_TIMESTAMP_VALIDITY("WS0011", ETSISubIndication.NONE, "The time-stamp validity could not be fully checked"),
	WS0013_NO_RFC5652_SIGNEDATTRIBUTES("WS0013", ETSISubIndication.NONE, "The signed attributes do not comply with RFC 5652"),
	WS0014_NO_VALID_SIGNINGTIME("WS0014", ETSISubIndication.NONE, "The signing time is not valid"),
	WS0015_NO_ISSUER_NAME("WS0015", ETSISubIndication.NONE, "The signer issuer name is missing"),
	/**
	 * WS0017 to WS0019 have no slots. Any arguments passed with them are ignored by MessageFormat.
	 */
	WS0017_SIGNATURES_NOT_ALLOWED_AFTER_CERTIFICATION("WS0017", ETSISubIndication.NONE, "The certified document does not allow further signatures"),
	WS0018_FORM_UPDATE_NOT_ALLOWED_AFTER_CERTIFICATION("WS0018", ETSISubIndication.NONE, "The certified document does not allow form changes"),
	WS0019_ANNOTATION_UPDATE_NOT_ALLOWED_AFTER_CERTIFICATION("WS0019", ETSISubIndication.NONE, "The certified document does not allow annotation changes"),
	WS0020_COUNTER_SIGNATURE_WITH_CONTENT_TYPE("WS0020", ETSISubIndication.NONE, "The counter-signature holds a content-type attribute"),
	WS0021_FORMAT_PADES_NOTVALID_CERTINDICTIONARY("WS0021", ETSISubIndication.NONE, "The PAdES signature dictionary holds a certificate entry");

	/**
	 * This is the dictionary key. Two constants sharing a code would also share one dictionary
	 * entry and one translation, so a new constant needs a code no other constant uses.
	 */
	private String code;
	/**
	 * This may be NONE but is never null for the constants listed.
	 */
	private ETSISubIndication etsiSubIndication;
	/**
	 * This text is used as a MessageFormat pattern. A single quote in new text would start a
	 * quoted section and be dropped, and a literal brace would have to be quoted. None of the
	 * present texts contain either.
	 */
	private String defaultMessage;

	/**
	 * The three values are stored without checks. A null code would make ResourceBundle.getString
	 * throw, which getMessage catches, falling back to the default text.
	 */
	private ValidatorMessageEnum(String code, ETSISubIndication etsiSubIndication, String defaultMessage) {
		this.code = code;
		this.etsiSubIndication = etsiSubIndication;
		this.defaultMessage = defaultMessage;
	}

	/**
	 * MessageFactory.getMessage passes this value to the dictionary lookup, e.g. "EC0007" for
	 * EC0007_CERT_REVOKED.
	 */
	@Override
	public String getCode() {
		return code;
	}

	/**
	 * Because this enum does not override toString, this returns the constant name, e.g.
	 * "EC0007_CERT_REVOKED". By contrast, getCode returns only "EC0007".
	 */
	@Override
	public String getShortName() {
		return toString();
	}

	/**
	 * getMessage uses this English text only when the bundle lookup throws, for example when the
	 * bundle has no key for the code.
	 */
	@Override
	public String getDefaultMessage() {
		return defaultMessage;
	}

	/**
	 * This gives the ETSI classification, e.g. REVOKED for both EC0006 and EC0007. Callers that
	 * need the exact check should read getCode as well.
	 */
	public ETSISubIndication getEtsiSubIndication() {
		return etsiSubIndication;
	}
}

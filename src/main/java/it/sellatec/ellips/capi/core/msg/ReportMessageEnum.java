/*
 * Lists the labels and phrases of a verification report as ZalmenoMessage constants, each pairing
 * a lookup code with English fallback text. MessageFactory uses the code as the resource bundle
 * key and returns the fallback when that key is absent. Together the two values fix what a report
 * shows in any language.
 */
package it.sellatec.ellips.capi.core.msg;

public enum ReportMessageEnum implements ZalmenoMessage {

	/**
	 * Codes run from R0001 to R0070 with no gaps or repeats, one per constant. A new entry should
	 * take the next free code so that no two constants share a bundle key.
	 */
	R0001_FILENAME("R0001", "Filename"),
	R0002_VERIFICATION_DATE("R0002", "Verification Date"),
	R0003_SOFTWARE_VER("R0003", "Software version"),
	R0004_APPENDIX_A("R0004", "Appendix A"),
	R0005_REPORT_TITLE("R0005", "Verification report"),
	R0006_SIGNATURE_TREE_LEVEL("R0006", "Level"),
	R0007_SIGNER("R0007", "Signer"),
	R0008_ISSUER("R0008", "Issuer"),
	R0009_PAGE("R0009", "Page"),
	R0010_RESULT("R0010", "Outcome"),
	R0011_NONE("R0011", "None"),
	R0012_CERTIFICATE_DETAILS("R0012", "Certificate details"),
	R0013_CN("R0013", "Common Name"),
	R0014_SERIAL("R0014", "Serial"),
	R0015_ORGANIZATION("R0015", "Organization"),
	R0016_NATION("R0016", "Nation"),
	R0017_NATIONALID("R0017", "National ID code"),
	R0018_ERROR("R0018", "Error"),
	R0019_KEYUSAGE("R0019", "Key usage"),
	R0020_POLICIES("R0020", "Policies"),
	R0021_VALIDITY("R0021", "Validity"),
	R0022_FROM("R0022", "from"),
	R0023_TO("R0023", "to"),
	R0024_NOT_AVAILABLE("R0024", "Not available"),
	R0025_UNKNOWN("R0025", "Unknown"),
	R0026_TIMESTAMP_DETAILS("R0026", "Timestamp details"),
	R0027_TIMESTAMP_ISSUING_DATE("R0027", "Timestamp issuing date"),
	R0028_TSA("R0028", "TSA"),
	R0029_HASH_ALGORTHM("R0029", "Hash algorthm"),
	R0030_EIDAS_COMPLIANT("R0030", "EIDAS compliance"),
	R0031_ACCURACY("R0031", "Accuracy"),
	R0032_MILLISECONDS("R0032", "msec"),
	R0033_DAYS("R0033", "days"),
	R0034_YEARS("R0034", "years"),
	R0035_QC_LIMIT("R0035", "Qualified Certificate with value limits"),
	R0036_QC_RETENTION("R0036", "Storage period for certification information"),
	/**
	 * No fallback text here contains braces or apostrophes, so MessageFormat returns each one
	 * unchanged. Adding either to a default would change how it prints.
	 */
	R0037_QC_SSCD("R0037", "The private key corresponding to the certificate resides on a secure device in accordance with Regulation (EU) No. 910/2014 (QSCD - Qualified Signature/Seal Creation Device)"),
	R0038_QC_PKI("R0038", "PKI Disclosure Statements (PDS)"),
	R0039_QC_TYPE_0_4_0_1862_1_6_1("R0039", "Digital signature certificate in accordance with Regulation (EU) No. 910/2014"),
	R0040_QC_TYPE_0_4_0_1862_1_6_2("R0040", "Electronic seal certificate in accordance with Regulation (EU) No. 910/2014"),
	R0041_QC_TYPE_0_4_0_1862_1_6_3("R0041", "Website authentication certificate in accordance with Regulation (EU) No. 910/2014"),
	R0042_ROOT_AUTHORITIES_CERTIFICATES("R0042", "Root authority certificates"),
	R0043_SIGNATURE_TITLE("R0043","Signer verification"),
	R0044_TIMESTAMP_TITLE("R0044","Timestamp verification"),
	R0045_TIMESTAMP_DATE("R0045","Timestamp date"),
	R0046_TIMESTAMP_VALID("R0046", "Timestamp is valid"),
	R0047_TIMESTAMP_NOT_VALID("R0047", "Timestamp is not valid"),
	R0048_TIMESTAMP_WITHOUT_CERTIFICATE("R0048", "The timestamp does not contain any certificate for the verification"),
	R0049_SIGNATURE_VALID("R0049", "Signature is intact"),
	R0050_SIGNATURE_NOT_VALID("R0050", "Signature is not valid"),
	R0051_SIGNATURE_WITHOUT_CERTIFICATE("R0051", "Signature cannot be verified"),
	R0052_CERTIFICATE_VALID("R0052", "The certificate is reliable"),
	R0053_CERTIFICATE_VALID_WITH_WARNS("R0053", "The certificate is reliable with warnings"),
	R0054_CERTIFICATE_NOT_VALID("R0054", "The certificate is not reliable"),
	/**
	 * Going by their fallback texts, R0055 to R0057 name where the verification date came from: a
	 * timestamp, a given date or the system date.
	 */
	R0055_DATESOURCE_TS("R0055","Date-time of signature certified by timestamp"),
	R0056_DATESOURCE_CUSTOM("R0056","Verified at date"),
	R0057_DATESOURCE_SYSTEM("R0057","Verified at system date"),
	R0058_NOT_VALID("R0058","Not valid"),
	R0059_NOT_VERIFIABLE("R0059","Not verifiable"),
	R0060_VERIFIER_VER("R0060","Verifier version"),
	R0061_FEA_ACTIVE("R0061","verification profile is Not Qualified"),
	/**
	 * R0062 to R0066 give the outcome headings and the three outcome words Valid, Invalid and
	 * Warning.
	 */
	R0062_RESULT_MARK("R0062", "Time Stamp verify outcome"),
	R0063_RESULT_SIGNATURE("R0063","Signature verify outcome"),
	R0064_RESULT_VALID("R0064","Valid"),
	R0065_RESULT_INVALID("R0065", "Invalid"),
	R0066_RESULT_WARNING("R0066", "Warning"),
	R0067_VERIFIER("R0067", "Verifier"),
	R0068_TYPE("R0068", "Type"),
	R0069_SIGNATURE("R0069", "Signature"),
	R0070_TIMESTAMP("R0070", "Time Stamp");



	/**
	 * Bundle key that MessageFactory passes to ResourceBundle.getString.
	 */
	private String code;
	/**
	 * English text used when the bundle has no entry for code.
	 */
	private String defaultMessage;

	private ReportMessageEnum(String code, String  defaultMessage){
		this.code               = code;
		this.defaultMessage = defaultMessage;
	}


	@Override
	public String getCode(){
		return code;
	}

	@Override
	public String getShortName(){
		return toString();
	}

	@Override
	public String getDefaultMessage() {
		return defaultMessage;
	}
	
}

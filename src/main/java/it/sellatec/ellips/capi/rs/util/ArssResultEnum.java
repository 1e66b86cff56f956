/*
 * Defines the fixed set of operation outcomes, each identified only by a code string, and maps a
 * code back to its constant through get. Codes are not unique: several constants share "0001",
 * "0002" or "0003". A lookup by code therefore always resolves to the first constant declared with
 * that code, so the order of the constants decides what get returns.
 */
package it.sellatec.ellips.capi.rs.util;

public enum ArssResultEnum {

	/**
	 * Fallback result of get for a null or unmatched code. Its own code "NONE" also matches
	 * exactly, so get("NONE") returns it as well.
	 */
	UNDEFINED ( "NONE",		"NONE", 		"NONE" ),
	OK ( "OK",				"0000",		    "OK" ),
	
	/**
	 * Shares "0001" with the next constant. Because it is declared first, get("0001") returns this
	 * one and never ERROR_GENERIC_WITH_DETAILS.
	 */
	ERROR_GENERIC( "KO",		"0001",			"Generic error"),
	ERROR_GENERIC_WITH_DETAILS( "KO",		"0001",			"Generic error: %s"),
	/**
	 * Its code "E002" is a distinct string from "0002", so get("E002") finds this constant rather
	 * than INVALID_PARAMETERS.
	 */
	NESTED_EXCEPTION("KO", "E002", "Generic error"),
	/**
	 * First constant with "0002", so get("0002") yields it and none of the more specific
	 * INVALID_PARAMETERS_* entries that follow. Moving any of them above this line would change
	 * that result.
	 */
	INVALID_PARAMETERS( "KO", "0002", "Invalid Parameter. %s"),
	INVALID_PARAMETERS_EMPTY_IDENTITY( "KO", "0002", "Empty Identity"),
	INVALID_PARAMETERS_EMPTY_CREDENTIAL( "KO", "0002", "Empty Credential User or Password or delegated user"),
	INVALID_PARAMETERS_EMPTY_OTPPWD( "KO", "0002", "Empty Credential empty otpPwd"),
	INVALID_PARAMETERS_EMPTY_SRC_DST( "KO", "0002", "Empty SRC DST Property"),
	INVALID_PARAMETERS_EMPTY_BINARY_INPUT( "KO", "0002", "BYNARY INPUT EMPTY"),
	INVALID_PARAMETERS_EMPTY_STREAM( "KO", "0002", "STREAM EMPTY"),
	INVALID_PARAMETERS_HASH( "KO", "0002", "INVALID PARAMETERS HASH SIZE INCORRECT"),
	INVALID_PARAMETERS_SOURCE( "KO", "0002", "Source Is Not Valid"),
	INVALID_PARAMETERS_SOURCE_NO_DIR( "KO", "0002", "Source Is Not A Directory"),
	INVALID_PARAMETERS_SOURCE_NO_FILE( "KO", "0002", "Source Is Not A File"),
	INVALID_PARAMETERS_DESTINATION( "KO", "0002", "Destination Is Not Valid"),
	INVALID_PARAMETERS_DESTINATION_NO_DIR( "KO", "0002", "Destination Is Not A Directory"),
	INVALID_PARAMETERS_DESTINATION_NO_FILE( "KO", "0002", "Destination Is Not A File"),
	INVALID_PARAMETERS_EMPTY_TSA_IDENTITY( "KO", "0002", "Empty TSA Identity"),
	INVALID_PARAMETERS_EMPTY_TSA_USER( "KO", "0002", "Empty TSA Identity user Property"),
	INVALID_PARAMETERS_EMPTY_TSA_PWD( "KO", "0002", "Empty TSA Identity password Property"),
	INVALID_PARAMETERS_EMPTY_TSA_URL( "KO", "0002", "Empty TSA Identity tsaurl Property"),
	INVALID_PARAMETERS_EMPTY_SIGNATURE_PATH( "KO", "0002", "Empty Signature Path"),
	INVALID_PARAMETERS_SIGNATURE_PATH( "KO", "0002", "Invalid Signature Path"),
	INVALID_PARAMETERS_EMPTY_SIGNATURE_LEVEL( "KO", "0002", "Empty Signature Level"),
	INVALID_PARAMETERS_SIGNATURE_LEVEL( "KO", "0002", "Invalid Signature Level"),
	INVALID_PARAMETERS_SIGNATURE_TYPE( "KO", "0002", "Invalid Signature Type"),
	/**
	 * First of four constants coded "0003", so get("0003") returns this one. The delegated-user
	 * and CNS variants below cannot be reached by code lookup.
	 */
	INVALID_CREDENTIALS( "KO", "0003", "Invalid User Credential"),
	
	
	INVALID_CREDENTIALS_USER_CREDENTIALS( "KO", "0003", "Invalid User Credentials"),
	INVALID_CREDENTIALS_DELEGATED_USER_CREDENTIALS( "KO", "0003", "Invalid Delegated User Credentials (%s) - Delegate User ID: %s, Domain: %s"),
	
	INVALID_CREDENTIALS_CNS( "KO", "0003", "Invalid CNS Credential"),
	ERRORE_PINERROR ( "KO",					"0004",		"Otp Credential Invalid Or Blocked" ),
	INVALID_TRANSPORT_METHOD ( "KO",		"0005",		"Trasport Method not Valid" ),
	NO_AUTHORIZED_TRANSPORT_METHOD ( "KO",	"0006",		"Trasport Method Not Authorized" ),
	INVALID_PDF_PROFILE( "KO",				"0007",		"Invalid PDF Profile" ),
	UNABLE_REQUIRED_MARK ( "KO",			"0008",		"Unable To required Mark: %s" ),
	INVALID_DELEGATION_CREDENTIAL ( "KO",	"0009",		"Invalid Delegated Credential" ),
	INVALID_CERT ( "KO",					"0010",		"Invalid Certificate Status" ),
	INVALID_CERT_FORMAT ( "KO",				"0011",		"Invalid Certificate Format" ),
	INVALID_CERT_KEY_USAGE ( "KO",			"0012",		"Invalid Certificate Key Usage" ),
	INVALID_ALGORITHM ( "KO",				"0013",		"Invalid Algorithm" ),
	INVALID_SESSION ( "KO",					"0014",		"Sessione non valida" ),
	
	CAPI_EXCEPTION ( "KO",					"0015",		"Error occurred: %s" ),
	OPERATION_NOT_SUPPORTED ( "KO",			"0016",		"Operation not supportd yet" ),
	
	SIGNATURE_TIMEOUT ( "KO",	"0019",		"Signature Timeout Reached" ),
	MAX_REQUEST_EXCEEDED ( "KO",	"0020",		"Max Request Exceeded" ),
	INVALID_LICENCE ( "KO",	"0021",		"Invalid Licence" ),
	
	STATUS_BLOCKED ( "KO",						"0022",		"Operational Status Blocked" ),
	CREDENTIAL_EXPIRED( "KO",					"0023",		"Credential Expired" ),
	OPEN_SESSION_DENIED( "KO",					"0024",		"Open Session Denied" ),
	PASSWORD_MISMATCH("KO",					"0025",		"Password Mismatch"),
	INVALID_PASSWORD_LENGTH("KO",				"0026",		"Invalid Password Lentgh"),
	INVALID_CREDENTIALS_USER_TEMPORARY_SUSPENDED("KO",					"0027",		"User Temporary Suspended"),
	XADES_TRANSFORMATION_DISABLED("KO", "0028", "XAdES Transformation are disabled"),
	XADES_TRASNFORMATION_ERROR("KO", "0029", "Wrong XAdES Transformation"),
	DSD_STRICT_DOMAIN_NOT_ALLOWED("KO", "0030", "Domain Not Allowed"),
	INVALID_PARAMETER_PAGE("KO", "0031", "Invalid page index, must be greater than 0"),
	PIN_BLOCKED("KO", "0032", "Pin blocked"),
	ERROR_NAN_NOT_A_FINITE_NUMBER("KO", "0033", "NaN is not a finite number"),
	ERROR_PAGE_OUT_OF_BOUNDS( "KO",		"0034",		"Page selected is out of bounds" ),
	UNABLE_TO_GET_CERTIFICATE( "KO",		"0035",		"Unable to get certificate" ),
	
	/**
	 * Codes from here on use the "10xx" block. Matching is on the exact string, so "1000" is found
	 * but "01000" falls back to UNDEFINED.
	 */
	CREDENTIAL_PROXY_DISABLED("KO", "1000", "Credential Proxy not enabled"),
	CREDENTIAL_NOT_FOUND("KO", "1001", "Credential not found"),
	CREDENTIAL_PROXY_DOMAIN_DISABLED("KO", "1002", "Credential Proxy not enabled for domain"),
	CREDENTIAL_PROXY_DOMAIN_NOT_ACTIVE("KO", "1003", "Credential Proxy not active for domain"),
	CREDENTIAL_PROXY_GENERIC_ERROR("KO", "1004", "Credential Proxy generic error");
	
	
	
	/**
	 * The only per-constant state, and the sole key that get compares against, using
	 * case-sensitive equals.
	 */
	private final String code;
	
	// only the code is kept; status and message are not stored
	private ArssResultEnum(String status, String code, String message) {
		this.code = code;
	}
	
	/**
	 * Scans values() linearly in declaration order and returns the first constant whose code
	 * equals the argument. For a null argument, equals(null) is false for every constant, so the
	 * loop ends and UNDEFINED is returned, with no exception. Any unknown string ends the same
	 * way.
	 */
	public static ArssResultEnum get(String code) {
		for(ArssResultEnum result : ArssResultEnum.values()) {
			if(result.code.equals(code)) {
				return result;
			}
		}
		return UNDEFINED;
	}
}

package it.sellatec.vol.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class models application constants.
 * 
 */
public class Constants {

	public static final String VOL_APPNAME = "sellatecVol";

	/** Name of the logger of the signature library (as in the 002 copy of this class) */
	public static String CAPI_LOGGER_NAME = "CAPI";

	// numeric constants
	public static final int BOOL_NO = 0;
	public static final int BOOL_YES = 1;
	public static final int BOOL_UNK = 2;

	// modes for CRLs verification
	public static final int CRL_NO_VERIFY = 0;
	public static final int CRL_OFFLINE_VERIFY = 1;
	public static final int CRL_ONLINE_VERIFY = 2;

	// methods for behaviour on CRLs
	public static final int CRL_BEHAVE_HTTPFIRST = 0;
	public static final int CRL_BEHAVE_LDAPFIRST = 1;
	public static final int CRL_BEHAVE_HTTPONLY = 2;
	public static final int CRL_BEHAVE_LDAPONLY = 3;

	/**
	 * parseXMLDate uses this as its output pattern.
	 */
	public static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss zzz";

	/**
	 * The static block appends this zone's ID to each fixed date, so those instants do not depend
	 * on the JVM default zone.
	 */
	public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("UTC");

	/**
	 * Read once at class load, so a later TimeZone.setDefault is not reflected here.
	 */
	public static final TimeZone SYSTEM_TIMEZONE = TimeZone.getDefault();

	// predefined date format for xml
	public static final String xmlDateFormat = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Here "hh" is the 12-hour field (01-12), unlike "HH" in the other patterns, and "Z" is a
	 * numeric offset such as +0100.
	 */
	public static final String tsTimeFormat = "yyyyMMddhhmmss.SSSZ";

	// Meta data constants
	public static Calendar CNIPA45_THRESHOLD_DATE = new GregorianCalendar(2011,
			Calendar.JULY, 1);

	// file types
	public static final String PDF = "pdf";
	public static final String P7M = "p7m";
	public static final String XML = "Xml";
	public static final String TST = "Timestamp";
	public static final String TSA = "Tsa";
	public static final String SIG = "Sig";

	// Signing formats
	public static final String CADES = "cades";
	public static final String TIMESTAMPTOKEN = "timestamptoken";
	public static final String CERTIFICATE = "certificate";
	public static final String TSTCERTIFICATE = "tstcertificate";
	public static final String PADES = "pades";
	public static final String XADES = "xades";

	// PDF signing protocols
	public static final String PADESBASIC = "padesbasic";
	public static final String PADESBES = "padesbes";
	public static final String PADESTST = "padestst";

	// Algorithm names for internal use
	public static final String SHA256 = "SHA256";
	public static final String SHA1 = "SHA1";

	// Algorithm names for PDF signing
	public static final String ADBEPKCS7DETACHED = "adbe.pkcs7.detached";
	public static final String ADBEPKCS7SHA1 = "adbe.pkcs7.sha1";
	public static final String ADBEPKCS7RSASHA1 = "adbe.x509.rsa_sha1";
	public static final String ETSICADESDETACHED = "ETSI.CAdES.detached";
	public static final String ETSIRFC3161 = "ETSI.RFC3161";

	public static final String NOT_CERTIFIED = "Non certificata";
	public static final String CERTIFIED_NO_CHANGES_ALLOWED = "Certificata nessun cambiamento permesso";
	public static final String CERTIFIED_SIGN_FORM_FILLING = "Certificata compilazione moduli possibile";
	public static final String CERTIFIED_SIGN_FORM_FILLING_AND_ANNOTATIONS = "Certificata compilazione moduli e annotazioni possibili";

	/**
	 * These fields stay null if their fixed string fails to parse in the static block below.
	 */
	public static Date DPCM_CNIPA_45_2009 = null;

	public static Date DPCM_AGID_189_2017_DEADLINE = null;

	public static Date DPCM_AGID_189_2017_STARTDATE = null;

	public static Date DPCM_AGID_121_2019 = null;

	static {
		// The pattern must match each string below, with the zone ID as the last token.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		try {
			// The last second before the 2011-07-01 threshold, in UTC.
			DPCM_CNIPA_45_2009 = df.parse("30/06/2011 23:59:59 " + DEFAULT_TIMEZONE.getID());
		} catch (ParseException ex) {
			// eccezione ignorata perché la data è fissa e deve essere valida
		}
		try {
			DPCM_AGID_189_2017_DEADLINE = df.parse("22/12/2017 23:59:59 " + DEFAULT_TIMEZONE.getID());
		} catch (ParseException ex) {
			// eccezione ignorata perché la data è fissa e deve essere valida
		}
		try {
			// The start date is taken at midnight, while the other dates are taken at 23:59:59.
			DPCM_AGID_189_2017_STARTDATE = df.parse("23/06/2017 00:00:00 " + DEFAULT_TIMEZONE.getID());
		} catch (ParseException ex) {
			// eccezione ignorata perché la data è fissa e deve essere valida
		}
		try {
			DPCM_AGID_121_2019 = df.parse("04/07/2019 23:59:59 " + DEFAULT_TIMEZONE.getID());
		} catch (ParseException ex) {
			// eccezione ignorata perché la data è fissa e deve essere valida
		}

	}

}

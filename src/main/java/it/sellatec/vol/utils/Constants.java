/*
 * Holds shared constants for date formats, time zones, digest algorithm names, signature type
 * names and default service endpoints and credentials. The four threshold dates start out null and
 * are parsed once in the static initializer when the class loads.
 */
package it.sellatec.vol.utils;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Constants {
    public static final int BUFFER_SIZE = 4096;
    /**
     * The trailing zzz reads and writes a time zone name, which lets the static block append a
     * zone id to each threshold string.
     */
    public static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss zzz";
    public static final String DATE_FORMAT_XML = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Alias holding the same pattern as DATE_FORMAT_XML.
     */
    public static final String xmlDateFormat = DATE_FORMAT_XML;
    /**
     * The Z is a quoted literal, so no offset is parsed or printed; the formatter's own TimeZone
     * decides the instant.
     */
    public static final String DATE_FORMAT_XML2 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String DATE_FORMAT_XML3 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Unlike the XML patterns, Z is unquoted here and yields a numeric offset such as +0000.
     */
    public static final String DATE_FORMAT_TIMESTAMP = "yyyyMMddHHmmss.SSSZ";
    public static final TimeZone DEFAULT_TIMEZONE = TimeZone.getTimeZone("UTC");
    /**
     * Read once at class initialization, so a later change to the JVM default zone is not seen
     * here.
     */
    public static final TimeZone SYSTEM_TIMEZONE = TimeZone.getDefault();
    /**
     * Taken from the enum constant names, so these strings always match DigestAlgorithm.
     */
    public static final String RIPEMD160 = DigestAlgorithm.RIPEMD160.name();
    public static final String SHA512 = DigestAlgorithm.SHA512.name();
    public static final String SHA256 = DigestAlgorithm.SHA256.name();
    public static final String SHA1 = DigestAlgorithm.SHA1.name();
    public static final String ADBEPKCS7DETACHED = "adbe.pkcs7.detached";
    public static final String ADBEPKCS7SHA1 = "adbe.pkcs7.sha1";
    public static final String ADBEPKCS7RSASHA1 = "adbe.x509.rsa_sha1";
    public static final String ETSICADESDETACHED = "ETSI.CAdES.detached";
    public static final String ETSIRFC3161 = "ETSI.RFC3161";

    public static final String DEFAULT_ARUBAPROXYURL = "http://192.168.46.106:8080/ArubaProxy/ProxyRequest";
    public static final String DEFAULT_REMOTESIGN1 = "https://app1.remote-signing.example/SignerService/webresources/signerservice";
    public static final String DEFAULT_REMOTESIGN2 = "https://app2.remote-signing.example/SignerService/webresources/signerservice";
    public static final String DEFAULT_PPTURL = "https://auth.strong-login.example/IDFe/papertoken";

    public static final String DEFAULT_DSD = "https://dsd.sign-portal.example";

    public static final String TSA_ENDPOINT = "https://services.timestamp-host.example/tsa/ngrequest.php";
    public static final String TSA_USERNAME = "<TSA_USERNAME>";
    public static final String TSA_PASSWORD = "<TSA_PASSWORD>";
    public static final String DEFAULT_DTS_CLIENT = "it.sellatec.ellips.capi.tsa.ArubaDTSClient";

    public static final String INFOCERT_DTS_CLIENT = "it.sellatec.ellips.capi.tsa.InfoCertDTSClient";

    /**
     * Not final; the two %s placeholders are filled through String.format.
     */
    public static String CERT_DB_HEADER = "Ellips CertDB v. %s [%s]";
    public static String CAPI_LOGGER_NAME = "CAPI";

    public static final String P12_PASSWORD = "<P12_PASSWORD>";

    /**
     * Mutable and not final; GregorianCalendar months are zero-based and the value is built in the
     * JVM default zone.
     */
    public static Calendar CNIPA45_THRESHOLD_DATE = new GregorianCalendar(2011, 6, 1);
 
    /**
     * These stay null until the static block runs, and remain null if their parse fails.
     */
    public static Date DPCM_CNIPA_45_2009 = null;
    public static Date DPCM_AGID_189_2017_DEADLINE = null;
    public static Date DPCM_AGID_189_2017_STARTDATE = null;
    public static Date DPCM_AGID_121_2019 = null;

    static {
        // Created locally and used only inside this block, so no other code shares the formatter.
        final DateFormat df = new SimpleDateFormat(Constants.DATE_FORMAT);

        try {
            // Appending the UTC id matches zzz, so every threshold is read as UTC whatever the
            // system zone.
            DPCM_CNIPA_45_2009 = df.parse("30/06/2011 23:59:59 "+ DEFAULT_TIMEZONE.getID());
        } catch (ParseException e) {
            // nop
        }
        // Each parse has its own try, so a failure leaves only that field null.
        try {
            DPCM_AGID_189_2017_STARTDATE = df.parse("23/06/2017 00:00:00 "+ DEFAULT_TIMEZONE.getID());
        } catch (ParseException e) {
            // nop
        }
        try {
            DPCM_AGID_189_2017_DEADLINE = df.parse("22/12/2017 23:59:59 "+ DEFAULT_TIMEZONE.getID());
        } catch (ParseException e) {
            // nop
        }
        try {
            DPCM_AGID_121_2019 = df.parse("04/07/2019 23:59:59 "+ DEFAULT_TIMEZONE.getID());
        } catch (ParseException e) {
            // nop
        }
    }
}

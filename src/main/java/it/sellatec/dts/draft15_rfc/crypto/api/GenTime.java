package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;

/**
 * This class wraps the GenTime ASN.1 object.
 *
 */
public class GenTime {

  /* The internal ASN1 representation */
  private ASN1Object asn1Obj;
  
  /* The time object */
   private Date d;

  /* The time representation as a String */
  private String time;

  private static boolean debugFlag = false;

  /**
   * Creates a new GenTime object with a string wrapping
   * the actual UTC time.
   */
  public GenTime() {
    this(new Date());
  }

  /**
   * Creates a new GenTime object with a string wrapping
   * the given date, in UTC.
   *
   * @param d the date object to be wrapped
   */
  public GenTime(Date d) {
    this.d = d;
  }

  /**
   * Creates a new GenTime object by parsing the given ASN1 object.
   *
   * @param ds        the ASN.1 coded data to be stored
   *
   * @throws TSException    in case of problems during the parsing
   */
  public GenTime(ASN1Object ds) throws TSException {
    asn1Obj = ds;

    try {
      // parse the object
      parse();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      throw new TSException
        ("GenTime coding error", 5);
    }
  }

  // creates the asn1 object from the given string
  private void create() throws Exception {
    time = stringDate(d) + "Z";
    // The time string is built on the first toString or toASN1Object call and cached, so later calls
    // return the same value.
    asn1Obj = new DERGeneralizedTime(time);
  }

  /**
   * Gets the actual UTC TIME is string format.
   *
   * @return the actual UTC Time in String format.
   */
  public static String getTimeObjString() {
    // Format is yyyyMMddHHmmss followed by Z, 15 characters for a four-digit year.
    return stringDate() + "Z";
  }
  
  private static String getTwoCharFormat(String st) {
    // Pads single digits, e.g. 7 becomes "07"; longer values pass unchanged.
    if (st.length() == 1)
      st = "0"+st;
    return st;
  }

  // creates a string with the current date/time
  private static String stringDate() {
    return stringDate(new Date());
  }

  // creates a string with the given date/time
  private static String stringDate(Date when) {
    // GMT is used so the trailing Z matches the zone whatever the JVM default is.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    cal.setTime(when);
    String year = String.valueOf(cal.get(Calendar.YEAR));
    // Calendar months run from 0 to 11, hence the +1.
    String month = String.valueOf(cal.get(Calendar.MONTH ) + 1);
    String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
    String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
    String min = String.valueOf(cal.get(Calendar.MINUTE));
    String sec = String.valueOf(cal.get(Calendar.SECOND));
    
    // normalise the length of the strings
    month = getTwoCharFormat(month);
    day = getTwoCharFormat(day);
    hour = getTwoCharFormat(hour);
    min = getTwoCharFormat(min);
    sec = getTwoCharFormat(sec);

    // concatenate the fields
    return year+month+day+hour+min+sec;
  }

  /*
   * Parses the corresponding asn1 time object
   * setting up the internal String reperesentation.
   * @throws TSException when problems occur.
   */
  private void parse() throws TSException {
      if (asn1Obj == null) {
        throw new TSException("GenTime is null", 5);
      }
      try {
        // A parsed time is an ASN1GeneralizedTime (DERGeneralizedTime only when built here).
        // Keeps the first 14 characters, yyyyMMddHHmmss, dropping fractional seconds and zone
        // text, then appends Z. A non-GeneralizedTime or a shorter string ends in TSException.
        time = ((ASN1GeneralizedTime) asn1Obj).getTime().substring(0, 14) +"Z";
      } catch(Exception ex) {
        if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
        throw new TSException("GenTime is not a ASN1 valid object", 5);
      }
  }

  /**
   * Gets the contained GenTime, in its String reppresentation.
   *
   * @return the String representation of the contained GenTime object.
   */
  public String getTimeString() {
    // Null until parse() or create() has run.
    return time;
  }
  
  public String toString() {
    
    try {
      if (asn1Obj == null) create();
    } catch(Exception ex) {
      if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
      // Returns the text null instead of throwing.
      return "null";
    }
    return getTimeString();
  }

  /**
   * Gets the underlying ASN.1 object.
   *
   * @return the underlying ASN.1 object representing this class.
   *
   * @throws TSException    in case of problems creating the ASN.1 object
   */
  public ASN1Object toASN1Object() throws TSException {

      try {
        if (asn1Obj == null) create();
      } catch(Exception ex) {
        if (debugFlag) Trace.getLogger("Client").debug(ex.getMessage(), ex);
        throw new TSException
          ("GenTime coding error", 5);
      }

      return asn1Obj;
  }

  /**
   * Sets or resets debugging printout.
   *
   * @param debug  when true debug output is activated.
   */
  public static void setDbg(boolean debug) {
    debugFlag = debug;
  }

  private void print(String msg) {
    Trace.getLogger("Client").debug("[GenTime] " + msg);
  }
}

package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.Trace;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;

/** The <i>GenTime</i>
object <br>

In RFC 3161, TST generation time is expressed via the TSTInfo genTime field:

<pre>
 GeneralizedTime ::=
 YYYYMMDDHHMMSS[.s...][([+/-]HHMM|Z)]
</pre>

Only the first 14 characters of a parsed time are kept, so fractional seconds are dropped.
*/

public class GenTime
{

    private String timeString;

    private Date date;

    private ASN1Object asn1Object;

    private static boolean debug = false ;

    private static String[] messages =
    {
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode("")
    };

    // strings are kept in encoded form and restored at class load
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0: key = 30; break;
                case 1: key = 90; break;
                case 2: key = 12; break;
                case 3: key = 53; break;
                default: key = 121; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /** Constructor using the current date.
    */

    public GenTime()

    { this(new Date()); }

    /** Constructor for an object created using a java.util.Date object.
    */

    public GenTime(Date d)

    { date = d; }

  /** Constructor for an existing object passed in as a ASN1Object.

   * @param obj an ASN1Object with an abstract representation of the GenTime
   * which is supposed to be in the <i>RFC 3161</i> format
   * described above.
  */

  public GenTime(ASN1Object obj) throws TSException

  {
      asn1Object = obj;

      try

      {
          initTimeString();

          return;
      }

      catch (Exception e)

      { if(debug) Trace.print(e); } 

      throw new TSException(messages[1], 5);


  }


  /** Rebuilds the String and ASN.1 representations from the given date.
  */

  private void refresh () throws Exception
    { timeString = formatTimestamp(date) + "";
      asn1Object =  new DERGeneralizedTime(timeString);
    }


  /** Builds a generalized time string from the current calendar fields
   * (year, month, day, hour, minute, second).
   */

  public static String getTimeObjString()

  { return (formatTimestamp(new Date()) + ""); }

    private static String padZero(String num) {
        return !TSException.guard && num.length() == 1 ? new StringBuilder().append("0").append(num).toString() : num;
    }

  /**  return formatted time object string
   */

  private static String formatTimestamp(Date when)
  {
  	Calendar cal =
    Calendar.getInstance(TimeZone.getTimeZone(messages[4]));
  	cal.setTime(when);

  	String year = String.valueOf(cal.get(Calendar.YEAR));

  	String month =
    padZero(String.valueOf(cal.get(Calendar.MONTH)+1));

  	String date_ =
    padZero(String.valueOf(cal.get(Calendar.DATE)));

  	String hour =
    padZero(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));

  	String minute =
    padZero(String.valueOf(cal.get(Calendar.MINUTE)));

  	String second =
    padZero(String.valueOf(cal.get(Calendar.SECOND)));

  	return (year+month+date_+hour+minute+second);
  }


  /** Sets the time string from the first 14 characters of the ASN.1 time.
  */

  private void initTimeString() throws TSException

  {
      if(!TSException.guard && this.asn1Object == null)
       throw new TSException(messages[3], 5);
    try
    {
	    timeString = ((DERGeneralizedTime)asn1Object).getTime().substring(0, 14) + "";
        return;
    }
    catch(Exception e)
    {
	    if(debug) Trace.print(e);
    }
    throw new TSException(messages[2], 5);
  }



    /** Returns the timestamp time string.
     */



        public String getTimeString()

        {

            return this.timeString;

        }



/** Returns a computer-suitable string representation of the GeneralizedTime object.
  */

  @Override
  public String toString()

  {

      try
      {
          if(!TSException.guard)
          {
              if(this.asn1Object == null)
                  refresh(); // build from the given date
          }
          else
              refresh(); // build from the given date
      }

      catch(Exception e)
      {
		  if(debug) Trace.print(e);
		  return messages[0];
      }
      return getTimeString();
  }


  /** <b>Returns an ASN1Object representation of the object.</b> <p>
   * Trivial if the object was constructed using a ASN1Object object.
   *
   * @throws TSException if the object could not be built
  */

  public ASN1Object toASN1Object() throws TSException

  {

      try
      {
          if(!TSException.guard)
          {
              if(this.asn1Object == null)
                  refresh(); // build from the given date
          }
          else
              refresh(); // build from the given date
      }
      catch(Exception e)
      {
	      if(debug) Trace.print(e);
          throw new TSException(messages[1], 5);

      }
      return asn1Object;
  }

  public static void setDbg(boolean _debug)
  { debug = _debug; }

  private void log(String msg)
  { Trace.print(messages[5]+msg); }

}

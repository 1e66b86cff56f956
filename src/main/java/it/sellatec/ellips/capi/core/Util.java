/*
 * Static helpers for a signature library: Base64 encoding and decoding over bytes and streams,
 * file reading and writing, hex and BigInteger conversion, PEM stripping, date formatting and
 * parsing, stream digests, and conversion of PKCS#7/CMS signed data between attached and detached
 * forms. The package-private debug flag decides whether caught exceptions are logged before being
 * rethrown as CapiException with a numeric code. The ISO8859_1 charset in enchar is shared by
 * getBytes and newString, so each char maps to one byte. Most older stream helpers close every
 * stream they are given, while getBytesFromInputStream, digestStreams and copyStream leave their
 * streams open.
 */
package it.sellatec.ellips.capi.core;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;


import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

public class Util
{
	/**
	 * Most calls through this logger happen only when debug is true; setRemoteSignProxyParams and
	 * closeQuietly log without checking it.
	 */
	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Result codes of warningDelibera45Compliant; zero means no warning, and the code of the first
	 * failing check in that method is returned.
	 */
	public static final int noWarning= 0;
	public static final int DigestNotCompliant = 1;
	public static final int SHA1NotCompliant = 2;
	public static final int NoSignerCertV2 = 3;
	
	//normalmente is "ISO8859_1"
	public static final String enchar="ISO8859_1";

	/**
	 * Gates most debug output. Errors are still converted to CapiException when it is false.
	 */
	static boolean debug=false;

	/**
	 * Decodes base64 data from byte array.
	 *
	 * @param base64bytes
	 *            base64 data
	 * @param isPEM
	 *            not used
	 * @return byte [] decoded data
	 */
	public static byte[] base64Decode (final byte[] base64bytes, final boolean isPEM) throws CapiException {
		if(base64bytes==null)
			return null;

		// The stream overload closes both in-memory streams, but ByteArrayOutputStream.toByteArray
		// still returns the written bytes after close.
		try {
			final ByteArrayInputStream in = new ByteArrayInputStream(base64bytes);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			base64Decode(in, out);
			return out.toByteArray();

		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Wrong Base64 format", 5001);
		}
	}

	/**
	 * Returns null both for a null token and when reading the generation time throws, so callers
	 * cannot tell the two cases apart.
	 */
	public static Date getDateFromTStamp (final TimeStampToken TSTToValidate) {
		if (TSTToValidate == null)
			return null;

		Date toRet;

		try {
			// The generation time of the token; any failure yields null.
			toRet = TSTToValidate.getTimeStampInfo().getGenTime();

		} catch (final Exception e) {
			toRet = null;
		}

		return toRet;
	}

	/**
	 * Checks only the first byte against 0x30, the ASN.1 SEQUENCE tag; an empty file makes read
	 * return -1, giving false, and a failure to open propagates as IOException.
	 */
	public static boolean isDerSequence (final String filename) throws IOException {
		boolean found = false;
		final FileInputStream in = new FileInputStream(filename);
		try {
			if (in.read() == 0x30)
				found=true;
		} finally {
			in.close();
		}
		return found;
	}
	
	/**
	 * Null or empty data gives false; PEM text starts with '-' (0x2D) and so is not taken for DER,
	 * which getBytesFromPemOrBase64 relies on.
	 */
	public static boolean isDerSequence (final byte[] data) {
		if (data==null||data.length==0)
			return false;
		return (data[0] == 0x30);
	}

	/**
	 * Decodes base64 data from byte array.
	 *
	 * @param base64bytes
	 *            base64 data
	 * @return byte [] decoded data
	 */
	public static byte[] base64Decode (final byte[] base64bytes) throws CapiException {
		if(base64bytes==null)
			return null;

		try {
			final ByteArrayInputStream in = new ByteArrayInputStream(base64bytes);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Decoding goes through the stream overload, so any decoding failure arrives here as
			// CapiException and is reported again with code 5001.
			base64Decode(in, out);
			return out.toByteArray();

		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Wrong Base64 format", 5001);
		}
	}

	/**
	 * Uses the BouncyCastle decoder directly, so a malformed string raises that library's runtime
	 * exception rather than a CapiException.
	 */
	public static byte[] base64DecodeStr (final String base64string) throws CapiException {
		if(base64string==null)
			return null;

		return Base64.decode(base64string);//org.bouncycastle.util.encoders.Base64.decode(String string)!!!!
	}

	/**
	 * isPEM is ignored; the call behaves exactly as the two-argument overload.
	 */
	public static void base64Decode (final InputStream base64stream, final OutputStream out, final boolean isPEM) throws CapiException {
		base64Decode(base64stream, out);
	}

	/**
	 * A null source or target returns silently without closing the other stream.
	 */
	public static void base64Decode (final InputStream base64stream, final OutputStream out) throws CapiException {
		if(base64stream==null)
			return;
		if(out==null)
			return;

		// The commons-codec stream decodes lazily, so Base64 errors surface during read inside the
		// loop below and become code 5001.
		final InputStream in = new Base64InputStream(base64stream);

		try {
			int len=0;
			final byte[] buf = new byte[2048];

			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();

		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Wrong Base64 format", 5001);

		} finally {
			// All three streams are closed whatever the outcome, so the caller cannot write more
			// to out afterwards; exceptions from close are ignored.
			try {
				in.close();
			} catch (final Exception e) {
			}
			try {
				out.close();
			} catch (final Exception e) {
			}
			try {
				base64stream.close();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Decoding happens only as the returned stream is read; the caller owns it and must close it,
	 * which also closes in.
	 */
	public static InputStream base64Decode (final InputStream in) throws CapiException {
		if(in==null)
			return null;

		InputStream ret=null;
		try {
			ret = new Base64InputStream(in);

		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Wrong Base64 decoding", 1003);
		}

		return ret;
	}

	/**
	 * BouncyCastle emits the encoding as one run with no line breaks.
	 */
	public static byte[] base64Encode (final byte[] bytes) {
		if(bytes==null)
			return null;

		return Base64.encode(bytes);
	}

	public static String base64EncodeStr (final byte[] bytes) {
		if(bytes==null)
			return null;

		// Base64 output is ASCII, so the ISO8859_1 conversion maps each byte to exactly one char.
		return newString(base64Encode(bytes));
	}

	/**
	 * A null in or out returns without closing the other.
	 */
	public static void base64Encode (final InputStream in, final OutputStream out) throws CapiException {
		if(in==null)
			return;
		if(out==null)
			return;

		OutputStream out2 = null;

		try {
			int len=0;
			final byte[] buf = new byte[2048];
			out2 = new Base64OutputStream (out,true);

			while ((len = in.read(buf)) != -1)
				out2.write(buf, 0, len);

			out2.flush();

		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Wrong Base64 format", 1003);

		} finally {
			// out2 is closed first, then out, then in; if the constructor failed and out2 is still
			// null, its close throws and that exception is swallowed.
			try {
				out2.close();
			} catch (final Exception e) {
			}
			try {
				out.close();
			} catch (final Exception e) {
			}
			try {
				in.close();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * The returned wrapper writes into out; the caller must close it to finish the output.
	 */
	public static OutputStream base64Encode (final OutputStream out) throws CapiException {
		if(out==null)
			return null;

		OutputStream ret=null;
		try {
			ret = new Base64OutputStream(out,true);

		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Wrong Base64 format", 1003);
		}

		return ret;
	}

	/**
	 * Reads data from a file.
	 *
	 * @param filename
	 *            filename
	 * @return byte [] file contents
	 */
	public static byte[] readFile (final String filename) throws CapiException {
		// The whole file is read into memory; a missing file gives code 4002, any other failure
		// 4000, and a null name 1001.
		if (filename == null)
			throw new CapiException("Null parameters", 1001);

		FileInputStream fin = null;
		byte [] bytes=null;
		try {
			fin = new FileInputStream(filename);
			bytes=Streams.readAll(fin);
		} catch (final FileNotFoundException fnfe) {
			throw new CapiException("File not found", 4002);
		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("File read error", 4000);
		}finally{
			try {
				if (fin != null)
					fin.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * Writes data to a file.
	 *
	 * @param data
	 *            data to write
	 * @param filename
	 *            filename
	 */
	public static void saveToFile (final byte[] data, final String filename)
	throws CapiException {
		// FileOutputStream truncates an existing file; null data or name gives 1001 and any write
		// or open failure 4001.
		if (data == null || filename == null)
			throw new CapiException("Null parameters", 1001);

		try {
			final FileOutputStream out = new FileOutputStream(filename);
			try {
				out.write(data);
			} finally {
				out.close();
			}

		} catch (final Exception ex) {
			if(debug)
				logger.debug(String.valueOf(ex));
			throw new CapiException("File write error", 4001);
		}
	}

	/**
	 * Compares <b>byteArray1</b> to <b>byteArray2</b>.
	 *
	 * @param byteArray1
	 *            first byte array
	 * @param byteArray2
	 *            second byte array
	 * @return boolean <b>true</b> if arrays contents equal, <b>false</b>
	 *         otherwise.
	 */
	public static boolean equalsBlock (final byte[] byteArray1, final byte[] byteArray2) throws CapiException {
		// A null argument throws instead of returning false; otherwise lengths and then every byte
		// are compared.
		if (byteArray1 == null || byteArray2 == null)
			throw new CapiException("Null parameters", 1001);
		return Arrays.areEqual(byteArray1, byteArray2);
	}

	/**
	 * Pads to an even number of digits so the text splits into whole bytes: 255 gives "ff", while
	 * 4095 gives "fff" and then "0fff".
	 */
	public static String bigIntToHexStr (final java.math.BigInteger bi) throws CapiException {
		if( bi == null)
			throw new CapiException("Null parameters", 1001);
		String res= bi.toString(16);
		if(  res.length() % 2 ==0 )  return res;
		else return "0".concat(res);
	}

	/**
	 * Parses base-16 text, so "0fff" yields 4095; any non-hex character is reported as code 6001.
	 */
	public static java.math.BigInteger bigIntFromHexStr (final String s) throws CapiException {
		if( s == null)
			throw new CapiException("Null parameters", 1001);
		java.math.BigInteger bi=null;
		try{
			bi= new java.math.BigInteger(s, 16);
		}catch(final Exception e){
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Wrong format", 6001);
		}
		return bi;
	}

	/**
	 * Splits the DN at commas and returns the value of the first token whose upper-cased text
	 * starts with the upper-cased name plus "=": for "CN=Test,O=Org" and "o" the result is "Org".
	 * Tokens are not trimmed, so the name must follow the comma directly; no match gives null.
	 */
	public static String getRDN (final String from, final String rdn) {
		String res=null;
		if( from==null || rdn==null ) return null;
		final StringTokenizer st= new StringTokenizer(from,",",false) ;
		final String srdn= rdn.toUpperCase() + "=";
		String s;

		while( st.hasMoreTokens() ) {
			s=st.nextToken();
			if( s.toUpperCase().startsWith(srdn) ) {
				res=s.substring(srdn.length());
				break;
			}
		}
		return res;
	}

	/**
	 * Extracts the body of a PEM block with a small state machine: 0 before any BEGIN line, 1
	 * inside the block, 2 after the END line. Kept lines are trimmed and each ends with the
	 * platform line separator, so "-----BEGIN X-----", "AAA", "-----END X-----" gives "AAA" plus a
	 * separator. Without an END line everything after BEGIN is kept.
	 */
	static public String fromPemString (final String strpem, final boolean pemformat) {
		String eolStr= System.getProperty("line.separator");

	    // Attempt to fix up malformatted input Strings.
	    if (strpem == null || strpem.equals(""))
	    {
		// Null or empty input is handed back unchanged.
		return strpem;
	    }

	    try	{
		final BufferedReader bufread = new BufferedReader(new StringReader(strpem));
		final StringBuffer out = new StringBuffer();
		int state=0;
		String line;

		out.setLength(0);
		state=0;

		while((line = bufread.readLine()) != null){
		    if(line.startsWith("-----BEGIN")){
			// Each BEGIN line discards what was collected so far, so text before the header never
			// reaches the result.
			out.setLength(0);
			state=1;
			continue;
		    }

		    // With pemformat true, the first line must be a BEGIN line; otherwise the loop stops
		    // at once and the input is returned as it was.
		    if( pemformat && state==0 ) break;

		    if( state==1 && line.startsWith("-----END")){
			state=2;
			break;
		    }

		    out.append(line.trim());
		    out.append(eolStr);
		}
		// No BEGIN line was seen: the original string is returned untouched, not the trimmed lines
		// gathered with pemformat false.
		if(state==0)  return(strpem);
		return(out.toString());
	    }catch (final IOException ioe) {
	    	if(debug)
	    		logger.debug(String.valueOf(ioe));
		return(strpem);
	    }
	}

	/**
	 * Formats a date in a <b>String</b>.
	 *
	 * @param data
	 *            date to format
	 * @param fmt
	 *            format string
	 * @return String formatted date
	 */
	public static String formatDate (final Date data, final String fmt)
	throws CapiException {
		return formatDate(data, fmt, null);
	}

	/**
	 * A null format defaults to "yyyyMMddHHmmss", fourteen digits from year to seconds; a null TZ
	 * uses the JVM default zone. A null date makes format throw, which is reported as code 6000.
	 */
	public static String formatDate (final Date data, String fmt, final String TZ)
	throws CapiException {
		if (fmt == null)
			fmt = "yyyyMMddHHmmss";

		try {
			TimeZone tz = null;
			final SimpleDateFormat sdf = new SimpleDateFormat(fmt);

			if (TZ == null)
				tz = TimeZone.getDefault();
			else
				tz = TimeZone.getTimeZone(TZ);

			if (tz == null)
				throw new CapiException("Timezone not present", 6002);

			sdf.setTimeZone(tz);
			return sdf.format(data);

		} catch (final CapiException ce) {
			if(debug)
				logger.debug(String.valueOf(ce));
			throw ce;
		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Format date error", 6000);
		}
	}

	public static Date parseDate (final String date, final String fmt)
	throws CapiException {
		return parseDate(date, fmt, null);
	}

	/**
	 * Same defaults as formatDate. SimpleDateFormat is lenient by default and parse(String) may
	 * stop before the end of the text, so out-of-range fields roll over and trailing characters
	 * are ignored; text that cannot be parsed at all gives code 6000.
	 */
	public static Date parseDate (final String date, String fmt, final String TZ)
	throws CapiException {
		if (fmt == null)
			fmt = "yyyyMMddHHmmss";

		try {
			TimeZone tz = null;
			final SimpleDateFormat sdf = new SimpleDateFormat(fmt);

			if (TZ == null)
				tz = TimeZone.getDefault();
			else
				tz = TimeZone.getTimeZone(TZ);

			if (tz == null)
				throw new CapiException("Timezone not present", 6002);
			sdf.setTimeZone(tz);

			return sdf.parse(date);

		} catch (final ParseException e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("Date format alert", 6000);

		} catch (final CapiException e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw e;

		} catch (final Exception ex) {
			if(debug)
				logger.debug(String.valueOf(ex));
			throw new CapiException("Wrong date format", 6000);
		}
	}

	/**
	 * Stream form of the PEM extraction: returns false when no BEGIN line was found and true
	 * otherwise, including when in or out is null and nothing is done. With pemformat false, lines
	 * before the BEGIN line have already been written and stay in out. Input is decoded with the
	 * platform charset and output written as ISO8859_1.
	 */
	public static boolean fromPemString (final InputStream in, final OutputStream out, final boolean pemformat) throws CapiException {
		if(in==null)
			return true;
		if(out==null)
			return true;

		BufferedReader bufread=null;
		InputStreamReader inreader=null;

		try {
			inreader = new InputStreamReader(in);
			bufread = new BufferedReader(inreader,1024);

			int state=0;
			String line;
			final BufferedOutputStream out2 = new BufferedOutputStream(out,1024);

	        while((line = bufread.readLine()) != null){
	            if(line.startsWith("-----BEGIN")){
	                state=1;
	                continue;
	            }

	            if(pemformat)
	            	if(state==0 ) break;

	            if(state==1 && line.startsWith("-----END")){
	            	state=2;
	                break;
	            }

	            // ISO8859_1 encodes each char as one byte, so line.length() equals the byte count
	            // written; chars above 0xFF become '?'.
	            line=line.trim()+System.getProperty("line.separator");
	            final byte [] buf= getBytes(line);
	            out2.write(buf, 0, line.length());
	        }

	        // Closing the reader here and again in finally is harmless; the flush pushes the
	        // buffered bytes into out before finally closes it.
	        bufread.close();
	        out2.flush();
	        if(state==0) return false;
	        else return true;

		} catch (final Exception e) {
			if(debug)
				logger.debug(String.valueOf(e));
			throw new CapiException("fromPemStream error", 1003);

		} finally {
			// out, both readers and in are all closed on every path, and close failures are
			// ignored.
			try {
				out.close();
			} catch (final Exception e) {
			}
			try {
				bufread.close();
			} catch (final Exception e) {
			}
			try {
				inreader.close();
			} catch (final Exception e) {
			}
			try {
				in.close();
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Each char becomes one byte; chars outside ISO8859_1 are replaced by '?' rather than raising
	 * an error.
	 */
	public static byte [] getBytes(final String s) throws CapiException {
		if(s==null)
			return null;

		byte [] bytes=null;
		try{
			bytes= s.getBytes(enchar);
		}catch(final UnsupportedEncodingException useex){
			if(debug)
				logger.debug(String.valueOf(useex));
			throw new CapiException("ISO8859_1:why encoding unsupported?", 1003);
		}
		return bytes;
	}

	/**
	 * Every byte maps to one char, so newString(getBytes(s)) gives s back for any text whose chars
	 * are all at most 0xFF.
	 */
	static public String newString(final byte [] bytes){
		if(bytes==null)
			return null;

		String ret=null;
		try{
			ret= new String(bytes,enchar);
		}catch(final UnsupportedEncodingException useex){
			if(debug)
				logger.debug(String.valueOf(useex));
			ret= null;
		}

		return ret;
	}

	/**
	 * Considers if SHA-1 algorithm is valid to sign a document
	 * @param date Date of signature
	 * @return true/false
	 */
	public static boolean isSHA1ForbiddenToSign(final Date date){
		// True only when date is strictly after a fixed cutoff, read as midnight in the default
		// time zone.
		return isDateInvalid("20110701", "yyyyMMdd", date);
	}

	/**
	 * Returns true if date is after the block limit date
	 *
	 * @param date_block_encryption_1024 Block limit date
	 * @param pattern parsing pattern
	 * @param d date to check
	 * @return true/false
	 */
	public static boolean isDateInvalid (final String date_block_encryption_1024, final String pattern, final Date d) {
		// Returns true only when d is strictly after the parsed limit: a d equal to the limit, or
		// an unparsable limit string, gives false.
		boolean toret = true;
		final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			if (!d.after(sdf.parse(date_block_encryption_1024)))
				toret = false;
		} catch (final ParseException e) {
			return false;
		}

		return toret;
	}

	/**
	 * 	Considers if a specified set of data satisfies the warning conditions of deliberation 45 (Spre 45)
	 *
	 *  @param signingDate date of the signature (may be null)
	 *  @param rilevant if false, this method will have no effect (= noWarning)
	 *  @param digestAlgo The algorithm used to calculate digest (SHA-1, SHA-256 are admitted). DigestNotCompliant will be returned if not admitted
	 *  @param signerCertV2 if the evaluated signature has SignerInfo with ESSCertV2
	 *  @return one of the code constants (noWarning=0, DigestNotCompliant, SHA1NotCompliant, NoSignerCertV2)
	 */
	public static int warningDelibera45Compliant(final Date signingDate, final boolean rilevant, final String digestAlgo,boolean signerCertV2){
		// Checks run in a fixed order and the first failure decides the code. For example, "MD5"
		// gives DigestNotCompliant; "SHA-1" with a null date gives SHA1NotCompliant; "sha256" with
		// signerCertV2 false and a date before the cutoff gives noWarning.
		if (!rilevant) return noWarning;

		// compareToIgnoreCase makes the name match case-insensitive; the accepted set is three
		// SHA-256 spellings plus the SHA-1 names and the other dotted identifier.
		if(digestAlgo.compareToIgnoreCase("SHA-256")!=0 && digestAlgo.compareToIgnoreCase("SHA256")!=0 &&
			digestAlgo.compareToIgnoreCase("SHA-1")!=0 && digestAlgo.compareToIgnoreCase("SHA1")!=0 && digestAlgo.compareToIgnoreCase("SHA")!=0 && digestAlgo.compareToIgnoreCase("1.3.14.3.2.26")!=0 &&
			digestAlgo.compareToIgnoreCase("2.16.840.1.101.3.4.2.1")!=0 /* sha-256 oid */ )
			return DigestNotCompliant;

		// Every accepted name outside the SHA-256 group is warned when the signing date is unknown
		// or after the cutoff; an earlier date lets it through to the next check.
		if((digestAlgo.compareToIgnoreCase("SHA-256")!=0 && digestAlgo.compareToIgnoreCase("SHA256")!=0 && digestAlgo.compareToIgnoreCase("2.16.840.1.101.3.4.2.1")!=0 /* sha-256 oid */ )){
			if(signingDate==null)
				return SHA1NotCompliant; //we don't know signing date: it's warning....
			else if (signingDate!=null && isSHA1ForbiddenToSign(signingDate))
				return SHA1NotCompliant;
		}

		// Reached only when the digest checks pass; a missing signing certificate v2 attribute is
		// warned under the same date rule as SHA-1.
		if(!signerCertV2){
			if(signingDate==null)
				return NoSignerCertV2; //we don't know signing date: it's warning....
			else if (signingDate!=null && isSHA1ForbiddenToSign(signingDate))
				return NoSignerCertV2;
		}
		return noWarning; /* ok */
	}

	/**
	 * Uppercase hex pairs joined by colons: {0x0A, (byte)0xFF} gives "0A:FF"; null or empty input
	 * gives null rather than "".
	 */
	public static String dumpHex(final byte bytes[]) {
		String toret = "";

		if (bytes == null || bytes.length == 0)
			return null;

		for (int i = 0; i < bytes.length; i++)
			toret = toret.concat(dumpHex(bytes[i])+
					(i == bytes.length - 1 ? "" : ":"));

		return toret;
	}

	private static String dumpHex(byte b)
	{
		StringBuffer out = new StringBuffer(2);
		// Masking removes sign extension: (byte)0xFF is -1, and (-1 & 0xF0) >> 4 is 15, giving
		// 'F'. For 0xAB, c1 is 10 giving 'A' and c2 is 11 giving 'B'.
		int c1 = ( b & 0xF0 ) >> 4;
		int c2 = b & 0x0F;
		out.append( new Character ( (char) (c1 <= 9 ? '0'+c1 : 'A'+c1-10 ) ) );
		out.append( new Character ( (char) (c2 <= 9 ? '0'+c2 : 'A'+c2-10 ) ) );
		return out.toString();
	}

//given a p7 signature and a content, creates a p7 signature with them
	public static void bundleP7Signature(final InputStream p7inetr, final InputStream contentinetr, final OutputStream outetr, final boolean isBinary) throws CapiException {
		// Turns a detached signature plus its content into an attached one: the signature is
		// parsed as DER, Base64 or PEM, and its signer infos and certificates are copied into a
		// stream generator that embeds contentinetr. Signatures are not recomputed, so the result
		// verifies only if the content is the data originally signed. The given streams are not
		// closed.
		CMSSignedData signedData=null;
		try {
			if( isBinary )
				signedData=new CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),p7inetr);
			else{

				byte [] tmp=null;
				// Base64 is tried first; any failure falls back to reading the same bytes as PEM
				// text.
				try{
					tmp=org.bouncycastle.util.io.Streams.readAll(p7inetr);
					final byte [] decoded= org.bouncycastle.util.encoders.Base64.decode(tmp);
					signedData=new CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),decoded);

				}catch( final Exception ef){

					final PEMParser pp= new PEMParser( new StringReader( new String(tmp) ) );
					try{
						//may be it's pem...
						final Object o= pp.readObject();
						if( o == null ) throw new CapiException("Envelope format unknown or not implemented",50021);
						// The PEM object must be a ContentInfo of type signedData; any failure
						// inside this block ends as code 50021.
						if( !((ContentInfo)o).getContentType().equals( PKCSObjectIdentifiers.signedData ) )
							throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "+((ContentInfo)o).getContentType().getId(),50021);
						signedData=new CMSSignedData(new CMSProcessableByteArray("qualsiasi".getBytes()),(ContentInfo)o);

					}catch(final Exception ep){
						if(debug)
							logger.debug(String.valueOf(ep));
						throw new CapiException("Envelope format unknown or not implemented",50021);
					}
				}
			}

			if( signedData==null ) throw new CapiException("Envelope format unknown or not implemented",50021);

			final CMSSignedDataStreamGenerator  s=new CMSSignedDataStreamGenerator();
			s.addSigners(signedData.getSignerInfos());
			s.addCertificates(signedData.getCertificates());

			// true embeds the content; os must be closed so the generator writes the closing
			// structures before outetr is used.
			final OutputStream os = s.open(outetr, true );
			Streams.pipeAll(contentinetr,os);
			os.close();

		}catch(final Exception e){
			if(debug)
				logger.debug(String.valueOf(e));
			// Every failure, including the CapiExceptions above, is reported again as code 1003
			// with the original message.
			throw new CapiException(e.getMessage(),1003);
		}
	}

	/**
	 *
	 * @param pkcs7embedded
	 * @param signatureoutetr
	 * @param contentoutetr null if only the signature is wanted
	 * @param noBase64
	 * @throws CapiException
	 */
	public static void unbundleStreamP7Signature(final InputStream pkcs7embedded,final OutputStream signatureoutetr,final OutputStream contentoutetr, final boolean noBase64) throws CapiException {
		// Streams an attached signature: its content is copied to contentoutetr or drained, then a
		// detached signed-data with the same signers and certificates is written to
		// signatureoutetr, Base64-wrapped unless noBase64. The content must be read to its end
		// before signer infos are requested, because the parser reads them only after the content.
		try{
			if( pkcs7embedded==null ) throw new CapiException("Null data",1001);
			try{

				// Digest calculators come from the JCA provider registered as "BC".
				final DigestCalculatorProvider digCalcProv = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
				final CMSSignedDataParser sp = new CMSSignedDataParser( digCalcProv , pkcs7embedded);
				if(debug) logger.debug(String.valueOf("parsed implicit signed data ok"));
				final CMSTypedStream signedContent = sp.getSignedContent();
				// Without embedded content the envelope is detached and there is nothing to
				// extract, so code 50000 is raised.
				if(signedContent==null){
					if(debug)
						logger.debug(String.valueOf("no content found into envelope... is detached..."));
					throw new CapiException("Envelope is detached",50000);
				}
				final InputStream ds= signedContent.getContentStream();
				if(ds==null){
					if(debug)
						logger.debug(String.valueOf("no content found into envelope... is detached..."));
					throw new CapiException("Envelope is detached",50000);
				}
				if( contentoutetr!=null ) {
					if(debug)
						logger.debug(String.valueOf("parsed implicit: copying data..."));
					Streams.pipeAll(ds,contentoutetr);
				}else{
					signedContent.drain();
					if(debug)
						logger.debug(String.valueOf("parsed implicit: skipping data..."));
				}

				if(debug)
					logger.debug(String.valueOf("parsed implicit: data ok"));

				if(debug)
					logger.debug(String.valueOf("saving envelope ..."));

				CMSSignedDataStreamGenerator signGen=null;
				OutputStream dataOut=null;
				try {
					signGen = new CMSSignedDataStreamGenerator();
					// Any failure here, including the no-signers case, reaches the catch below and
					// is reported as code 50040.
					if( sp==null || sp.getSignerInfos().size()<=0)
						throw new CapiException("Error parsing envelope: no signers",50022);
					signGen.addSigners(sp.getSignerInfos());
					signGen.addCertificates(sp.getCertificates());

				} catch (final Exception ex) {
					if(debug)
						logger.debug(String.valueOf(ex));
					throw new CapiException("Error parsing signed envelope",50040);

				}

				try {
					dataOut=null;
					if( !noBase64 )
						dataOut = new Base64OutputStream(signatureoutetr,true);
					// false writes no content into the envelope, so closing the stream straight
					// away emits a detached structure carrying only signers and certificates.
					final OutputStream out = signGen.open( noBase64 ? signatureoutetr : dataOut, false);
					out.close();
					if(debug)
						logger.debug(String.valueOf("Envelope saved."));

				} catch (final Exception ex) {
					if(debug)
						logger.debug(String.valueOf(ex));
					throw new CapiException("Error encoding signed envelope",50040);

				}finally{
					// The Base64 wrapper is closed before signatureoutetr so its output is
					// complete first.
					try{ if( dataOut!=null ) dataOut.close(); }catch(final IOException ioex){}
					try{signatureoutetr.close();}catch(final Exception ex){}
				}

			}catch(final CapiException ce){
				if(debug)
					logger.debug(String.valueOf(ce));
				throw ce;
			}catch(final CMSException ce){
				if(debug)
					logger.debug(String.valueOf(ce));
				throw new CapiException("Envelope format unknown or not implemented",50023);
			}catch(final IOException e){
				if(debug)
					logger.debug(String.valueOf(e));
				throw new CapiException("Error writing envelope content",50025);
			}catch(final Exception e){
				if(debug)
					logger.debug(String.valueOf(e));
				throw new CapiException("Internal error",50050);
			}
		}catch(final CapiException ce){
			throw ce;
		}finally{
			// The input and content output are closed on every path; signatureoutetr is closed
			// only by the inner finally once encoding starts.
			try{pkcs7embedded.close();}catch(final Exception ex){}
			try{if(contentoutetr!=null)contentoutetr.close();}catch(final Exception ex){}
		}
	}

	/**
	 * In-memory form of the unbundling: the whole envelope is read, parsed as DER, Base64 or PEM,
	 * its content written to contentoutetr, and a detached signed-data with the same signers and
	 * certificates written to signatureoutetr as raw DER. All three streams are closed in finally,
	 * and failures become code 1003 with the original message.
	 */
	public static void unbundleP7Signature(final InputStream pkcs7embedded,final OutputStream signatureoutetr,final OutputStream contentoutetr, final boolean isBinary) throws CapiException {

		CMSSignedData s=null;
		CMSTypedData content=null;
		byte [] bsignature=null;

		try {
			bsignature=org.bouncycastle.util.io.Streams.readAll(pkcs7embedded);
			if( isBinary )
				s=new CMSSignedData(bsignature);
			else{

				try{
					final byte [] decoded= org.bouncycastle.util.encoders.Base64.decode(bsignature);
					s=new CMSSignedData(decoded);
				}catch( final Exception ef){

					final PEMParser pp= new PEMParser( new StringReader( new String(bsignature) ) );
					try{
						//may be it's pem...
						final Object o= pp.readObject();
						if( o == null ) throw new CapiException("Envelope format unknown or not implemented",50021);
						if( !((ContentInfo)o).getContentType().equals( PKCSObjectIdentifiers.signedData ) )
							throw new CapiException("Not a valid PKCS#7 signed-data object - wrong header "+((ContentInfo)o).getContentType().getId(),50021);
						s=new CMSSignedData((ContentInfo)o);

					}catch(final Exception ep){
						if(debug)
							logger.debug(String.valueOf(ep));
						throw new CapiException("Envelope format unknown or not implemented",50021);
					}
				}
			}

			if( s==null ) throw new CapiException("Envelope format unknown or not implemented",50021);
			content=s.getSignedContent();
			content.write(contentoutetr);
			final CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSigners(s.getSignerInfos());
			gen.addCertificates(s.getCertificates());

			// false leaves the content out, so the re-encoded structure is the detached signature
			// over the same signer infos.
			s = gen.generate(	content,false);
			signatureoutetr.write(s.getEncoded());

		} catch (final Exception ex) {
			if(debug)
				logger.debug(String.valueOf(ex));
			throw new CapiException(ex.getMessage(),1003);

		}finally{
			try{signatureoutetr.close();}catch(final IOException ioex){}
			try{contentoutetr.close();}catch(final IOException ioex){}
			try{pkcs7embedded.close();}catch(final IOException ioex){}
		}
	}

	/**
	 * Looks up the class by name at runtime and calls its static setProxyParams with seven
	 * arguments, so the null target is correct. Any failure, such as a class that cannot be found,
	 * is logged and rethrown unchanged.
	 */
	static public void setRemoteSignProxyParams(final String host,final String port,final String user,final String password, final String proxy_host, final String proxy_port, final Boolean enabled ) throws Throwable {
		try {
			final Class clazz = Class.forName("it.sellatec.ellips.capi.RemoteSignatureToken");
			final Method method = clazz.getMethod( "setProxyParams", new Class[] {String.class,String.class,String.class,String.class,String.class,String.class, Boolean.class} );
			method.invoke(null,new Object[] {host,port,user,password,proxy_host,proxy_port, enabled} );

		} catch (final Throwable t) {
			logger.debug(String.valueOf(t));
			throw t;
		}
	}

	/** Shared source of randomness for keys, nonces and salts. */
	public static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Whitespace-only text counts as non-empty.
	 */
	public static boolean isNullOrEmpty(final String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * Closes c, ignoring a null c and any exception from close.
	 */
	public static void closeQuietly(final Closeable c) {
		// Failures from close are logged at debug level without checking the debug flag.
		if (c == null)
			return;
		try {
			c.close();
		} catch (final Exception e) {
			logger.debug(String.valueOf(e));
		}
	}

	/**
	 * Reads in to its end; in is not closed.
	 */
	public static byte[] getBytesFromInputStream(final InputStream in) throws IOException {
		// Reads in to its end in 1024-byte chunks through copyStream.
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		copyStream(in, bout);
		return bout.toByteArray();
	}

	/**
	 * Digest (algorithm name as in DigestAlgorithm, e.g. "SHA256") of the streams read one after
	 * the other to their end. The streams are not closed.
	 */
	public static byte[] digestStreams(final String algorithm, final InputStream... streams) throws CapiException {
		// The digest covers the streams as one concatenated input, so "ab" then "c" digests like
		// "abc"; order matters, and no streams gives the digest of empty input. An unknown
		// algorithm maps to NOT_SUPPORTED and a read failure to 1003.
		try {
			final MessageDigest md = MessageDigest.getInstance(algorithm, ProvUtils.bcProvider);
			final byte[] buf = new byte[4096];
			for (final InputStream in : streams) {
				int len;
				while ((len = in.read(buf)) >= 0)
					md.update(buf, 0, len);
			}
			return md.digest();
		} catch (final NoSuchAlgorithmException e) {
			throw new CapiException("Unknown digest algorithm " + algorithm, CapiException.NOT_SUPPORTED, e);
		} catch (final IOException e) {
			throw new CapiException("Error reading data to digest", 1003, e);
		}
	}

	/**
	 * Unboxing a null element throws NullPointerException.
	 */
	public static int[] intArrayFromList(final List<Integer> list) {
		final int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i);
		return ret;
	}

	public static byte[] copyOf(final byte[] original, final int newLength) {
		// A longer length pads with zero bytes and a shorter one truncates.
		return java.util.Arrays.copyOf(original, newLength);
	}

	/**
	 * Path of file relative to base (both absolute, split at separator), or file itself when it
	 * does not stand under base.
	 */
	public static String getRelativePath(final String file, final String base, final String separator) {
		// After the prefix match, base must end exactly at a separator boundary, so "/data2/y" is
		// not taken as under "/data". For file "/data/x/y.txt", base "/data" and "/" the result is
		// "x/y.txt"; equal paths give "". Either separator counts, and all leading ones are
		// stripped.
		if (file.startsWith(base) && (file.length() == base.length() || base.endsWith(separator)
				|| base.endsWith(File.separator) || file.startsWith(separator, base.length())
				|| file.startsWith(File.separator, base.length()))) {
			String rel = file.substring(base.length());
			while (rel.startsWith(separator) || rel.startsWith(File.separator))
				rel = rel.substring(1);
			return rel;
		}
		return file;
	}

	/**
	 * The DER bytes of data given as DER, as PEM (with or without its BEGIN/END lines) or as
	 * Base64.
	 */
	public static byte[] getBytesFromPemOrBase64(final byte[] data) throws CapiException {
		// DER input is returned as the same array. Otherwise the bytes go to ISO8859_1 text, PEM
		// armour is stripped if present (pemformat false lets bare Base64 through unchanged), and
		// the text is decoded; the commons-codec decoder skips the line separators fromPemString
		// inserts, and bad Base64 gives code 5001.
		if (data == null || isDerSequence(data))
			return data;
		return base64Decode(getBytes(fromPemString(newString(data), false)));
	}

	/** The DER bytes of data given as PEM or DER. */
	public static byte[] convertFromPerODer(final byte[] data) throws CapiException {
		// Alias for getBytesFromPemOrBase64 with the same inputs and results.
		return getBytesFromPemOrBase64(data);
	}

	public static List<String> readAllLines(final File file) throws IOException {
		// Uses the platform default charset, not the ISO8859_1 used by getBytes and newString.
		return Files.readAllLines(file.toPath(), Charset.defaultCharset());
	}

	/**
	 * As fromPemString(InputStream, OutputStream, boolean) over the content of file.
	 */
	public static boolean fromPemString(final File file, final OutputStream out, final boolean pemformat) throws CapiException {
		// If the file cannot be opened, out is closed before code 1003 is raised; otherwise the
		// stream overload closes both streams.
		try {
			return fromPemString(new FileInputStream(file), out, pemformat);
		} catch (final FileNotFoundException e) {
			closeQuietly(out);
			throw new CapiException("File not found: " + file, 1003, e);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then flushes; neither stream is closed.
	 */
	public static void copyStream(final InputStream instr,final OutputStream outstr) throws IOException{
		final byte [] buf = new byte [1024];
		int len;

		while( true ) {
			len = instr.read(buf);
			if(len<0)
				break;
			outstr.write(buf,0,len);
		}
		outstr.flush();
	}

}

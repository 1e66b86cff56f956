package it.sellatec.vol.utils;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.vol.exception.VolException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;
import org.xml.sax.SAXException;

/**
 * This class models a variety of utility functions.
 * 
 */
public class Utils {

	/**
	 * ISO-8859-1 maps every byte to one char, so newString keeps every byte. Every JVM supports
	 * it, so the catch in newString does not fire.
	 */
	public static final String enchar = "ISO8859_1";

	
	/**
	 * Returns null for a null array and for any token that cannot be built or read, since all
	 * errors are swallowed.
	 */
	public static Date getSigningDateFromTStamp(byte[] ts){
		if (ts==null)
			return null;
		TimeStampToken tst;
		try {
			tst = new TimeStampToken(ts);
			return getSigningDateFromTStamp(tst);
		} catch (Exception e) {
		}
		return null;
	}
	

	/**
	 * Verifies the date in the timestamp token, converts it to standard date to
	 * compare with CRL and certificates validity
	 */
	public static Date getSigningDateFromTStamp(TimeStampToken tst) {
		if (tst == null)
			return null;

		try {
			String time = tst.getTimeStamp();
			TimeZone tz = TimeZone.getTimeZone("GMT");
			// parse reads only the first 14 digits as GMT and ignores trailing text. For example,
			// "20190704123000Z" gives 4 July 2019 12:30:00 UTC.
			SimpleDateFormat tstDF = new SimpleDateFormat("yyyyMMddHHmmss");
			tstDF.setTimeZone(tz);
			return tstDF.parse(time.trim());
		} catch (Exception e) {}
		return null;
	}

	/**
	 * @param digestAlgorithm
	 * @param signingDate
	 * @return true if digest algorithm is sha256 (sha-256 is accepted too) or
	 *         if the dates allow other algorithms, false otherwise
	 */
	public static boolean isDigestAlgorithmValid(String digestAlgorithm, Calendar signingDate) {

		// SHA-256 is always valid algorithm
		String digestAlgorithmToVerify = digestAlgorithm.toLowerCase().replace("-", "");
		if (digestAlgorithmToVerify.contains("sha256"))
			return true;

		// other algorithms are valid only before 2011/07/01 or for documents
		// signed before 2011/07/01 or after DPCM_AGID_121_2019
		Calendar currentDate = Calendar.getInstance();
		// Past this point signingDate must not be null. DPCM_AGID_121_2019 is 04/07/2019 23:59:59
		// UTC.
		return currentDate.before(Constants.CNIPA45_THRESHOLD_DATE) 
				|| signingDate.before(Constants.CNIPA45_THRESHOLD_DATE)
				|| Constants.DPCM_AGID_121_2019.before(signingDate.getTime());
	}
	

	/**
	 * Parts are joined with no separator, so {"ab","c"} and {"a","bc"} give the same name. The
	 * result is 40 uppercase hex characters, or "" if SHA-1 is unavailable. getBytes uses the
	 * platform charset.
	 */
	public static String getFilename(String[] txtList) {

		String txt = "";
		String filename = "";

		// Appendo a txt tutti i dati
		for (int i = 0; i < txtList.length; i++) {
			txt = txt + txtList[i];
		}

		try {
			// Calcolo nome
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.reset();
			sha1.update(txt.getBytes());
			byte[] crpDigested = sha1.digest();
			for (int k = 0; k < crpDigested.length; k++) {
				filename = filename.concat(byteToHex(crpDigested[k]));
			}
			filename = filename.toUpperCase();

		} catch (NoSuchAlgorithmException e) {
			filename = "";
		}

		return filename;
	}

	public static String byteToHex(byte b) {
		char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
				'e', 'f' };
		// The mask after the shift drops sign-extended bits. For example, (byte)0xF3 gives "f3".
		char[] array = { hexDigit[(b >> 4) & 0x0F], hexDigit[b & 0x0F] };
		return new String(array);
	}

	/**
	 * Joins with '~', so {"a","b"} gives "a~b". An empty array throws
	 * StringIndexOutOfBoundsException, and a null element becomes "null".
	 */
	public static String splice(String[] values) {
		String result = "";
		for (int i = 0; i < values.length; i++)
			result += (values[i] + "~");
		result = result.substring(0, result.length() - 1);

		return result;
	}

	/**
	 * Both formats use the JVM default zone. For example, "2019-07-04T12:30:00" becomes
	 * "04/07/2019 12:30:00" plus that zone's short name. Text that does not parse is returned
	 * unchanged.
	 */
	public static String parseXMLDate(String dateString) {
		DateFormat df1 = new SimpleDateFormat(Constants.xmlDateFormat);
		DateFormat df2 = new SimpleDateFormat(Constants.DATE_FORMAT);
		try {
			Date date = df1.parse(dateString);
			dateString = df2.format(date);
		} catch (ParseException e) { // SUPPRESS CHECKSTYLE
			// se non riesce a convertire, lascia la stringa originale
		}
		return dateString;

	}

	/**
	 * Reads to end of stream and leaves the stream open.
	 */
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();

		return buffer.toByteArray();
	}

	/**
	 * Neither stream is closed.
	 */
	public static void inputStreamToOutputStream(InputStream is, OutputStream os)
			throws IOException {
		int nRead;
		byte[] data = new byte[2048];
		while ((nRead = is.read(data, 0, data.length)) != -1) {
			os.write(data, 0, nRead);
		}
		os.flush();
	}

	/**
	 * '/' is checked first. "a/b\\c" gives "b\\c", while "a\\b/c" gives "c".
	 */
	public static String getFileName(String filename) {
		if (filename.indexOf("/") >= 0)
			return filename.substring(filename.lastIndexOf("/") + 1, filename.length());
		else {
			if (filename.indexOf("\\") >= 0)
				return filename.substring(filename.lastIndexOf("\\") + 1, filename.length());
			else
				return filename;
		}
	}

	/**
	 * Produces two lowercase hex digits per byte. For example, 0x0A gives "0a" and -1 gives "ff".
	 */
	public static String signatureToString(byte[] hash) {

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			int b = hash[i];
			if (b < 0)
				b += 256;
			String s = Integer.toHexString(b);
			if (s.length() % 2 != 0)
				sb.append('0');
			sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * The name of the hash algorithm with the given OID (e.g. "SHA-256"), or the OID itself when
	 * it names no known digest.
	 */
	public static String oidToHashAlgName(String oid) {
		DigestAlgorithm alg = DigestAlgorithm.valueFromCadesId(oid);
		return alg != null ? alg.toString() : oid;
	}

	/**
	 * A null or empty algorithm means SHA-256. The input is read to the end but not closed.
	 */
	public static String calculateDigest(InputStream input, String digestAlgorithm)
			throws NoSuchAlgorithmException, IOException {
		if (digestAlgorithm == null || digestAlgorithm.equalsIgnoreCase(""))
			// SUPPRESS CHECKSTYLE
			digestAlgorithm = "SHA-256"; // default = sha256

		MessageDigest digestEngine = MessageDigest.getInstance(digestAlgorithm);
		byte[] dataBuffer = new byte[1024]; // SUPPRESS CHECKSTYLE
		int bytesRead;
		while ((bytesRead = input.read(dataBuffer)) >= 0) {
			digestEngine.update(dataBuffer, 0, bytesRead);
		}
		byte[] contentHash = digestEngine.digest();
		return signatureToString(contentHash);
	}

	/**
	 * Copies input to output while hashing, so one pass yields both. Any failure is wrapped in
	 * VolException.
	 */
	public static String calculateDigest(InputStream input, OutputStream output,
			String digestAlgorithm) throws VolException {
		try {
			if (digestAlgorithm == null || digestAlgorithm.equalsIgnoreCase(""))
				// SUPPRESS CHECKSTYLE
				digestAlgorithm = "SHA-256"; // default = sha256

			MessageDigest digestEngine = MessageDigest.getInstance(digestAlgorithm);
			byte[] dataBuffer = new byte[2048]; // SUPPRESS CHECKSTYLE
			int bytesRead;
			while ((bytesRead = input.read(dataBuffer)) >= 0) {
				output.write(dataBuffer, 0, bytesRead);
				digestEngine.update(dataBuffer, 0, bytesRead);
			}
			output.flush();
			byte[] contentHash = digestEngine.digest();
			return signatureToString(contentHash);
		} catch (Exception e) {
			throw new VolException(e);
		}
	}

	/**
	 * Returns the first CN value. If the name has no CN or cannot be parsed, the input is returned
	 * unchanged.
	 */
	public static String retrieveCommonName(String distinguishedName) {
		// catch the exceptions instead of sending ClassCastExceptions
		try {
			X509Principal x509principal = new X509Principal(distinguishedName);
			Vector v = x509principal.getValues(new ASN1ObjectIdentifier("2.5.4.3")); // OID(2.5.4.3)
																						// is
																						// for
																						// CN
			if (v.size() <= 0)
				return distinguishedName;

			return (String) v.get(0);
		} catch (Exception e) {
			// nothing to log
		}

		return distinguishedName;
	}

	public static String base64Encode(String msg) {
		// msg.getBytes() uses the platform default charset.
		return new String(Base64.encode(msg.getBytes()));
	}

	public static byte[] base64DecodeStr(String data) throws CapiException {
		if (data == null)
			return null;
		return Base64.decode(data);

	}

	public static byte[] base64Encode(byte[] data) {
		if (data == null)
			return null;
		return Base64.encode(data);
	}

	public static String newString(byte[] b) {
		if (b == null)
			return null;
		try {
			return new String(b, enchar);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	public static String base64EncodeStr(byte[] data) {
		if (data == null)
			return null;
		else
			return newString(base64Encode(data));
	}

	/**
	 * Returns 0 to 9999 from a fresh Random on each call, so ids can repeat.
	 */
	public static String getNewId() {
		Random rnd = new Random();
		int intRnd = 10000; // SUPPRESS CHECKSTYLE
		return String.valueOf(rnd.nextInt(intRnd));
	}

	/**
	 * Checks if a file is a pdf or not.
	 */
	public static boolean checkPdf(String inputFilePath) {
		// Accepts both the "%PDF-" and "%FDF-" headers. A file shorter than 5 bytes leaves zero
		// bytes in the buffer and fails the check.
		if (inputFilePath.isEmpty())
			return false;
		File f = new File(inputFilePath);
		if (f.exists() == false)
			return false;
		boolean bRet = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			byte[] data = new byte[5]; // %PDF-
			int nRead;
			if ((nRead = fis.read(data, 0, data.length)) != -1) {
				String str = new String(data);
				bRet = str.startsWith("%FDF-") || str.startsWith("%PDF-");
			}

		} catch (IOException e) { // SUPPRESS CHECKSTYLE
			bRet = false;
		}
		finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					// nothing to do
				}
		}

		return bRet;
	}

	/**
	 * Checks whether a file can be parsed.
	 */
	public static boolean checkXml(File inputFile) {
		if (inputFile == null)
			return false;
		if (inputFile.exists() == false)
			return false;
		boolean bRet = false;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(inputFile);
			// Only well-formedness is checked. If the parser lacks one of these features,
			// setFeature throws ParserConfigurationException and the file is reported as not
			// parseable.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // just
																					// for
																					// protecting
																					// parsing
																					// from
																					// external
																					// entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); // SUPPRESS
																								// CHECKSTYLE
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); // SUPPRESS
																								// CHECKSTYLE
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
					false); // SUPPRESS CHECKSTYLE
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false); // SUPPRESS CHECKSTYLE

			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.parse(fis);
			bRet = true;

		} catch (SAXException e) { // SUPPRESS CHECKSTYLE
			bRet = false;
		} catch (IOException e) { // SUPPRESS CHECKSTYLE
			bRet = false;
		} catch (ParserConfigurationException e) { // SUPPRESS CHECKSTYLE
			bRet = false;
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
					// nothing to do
				}
		}

		return bRet;
	}

	/**
	 * Returns CRL reason code numbers; 7 has no name here. Names match case-sensitively, and any
	 * unknown name, including PrivilegeWithdrawn, gives 0.
	 */
	public static int translateReasonToRevocation(String rcAsString) {
		if (rcAsString == null)
			return CRLReason.unspecified; // if revocation code was not specified we consider it as
						// "Unspecified"

		if (rcAsString.equalsIgnoreCase(""))
			return CRLReason.unspecified; // if revocation code was not specified we consider it as
						// "Unspecified"

		if (rcAsString.equals("AffiliationChanged"))
			return CRLReason.affiliationChanged;

		if (rcAsString.equals("CACompromise"))
			return CRLReason.cACompromise;

		if (rcAsString.equals("CertificateHold"))
			return CRLReason.certificateHold;

		if (rcAsString.equals("CessationOfOperation"))
			return CRLReason.cessationOfOperation;

		if (rcAsString.equals("KeyCompromise"))
			return CRLReason.keyCompromise;

		if (rcAsString.equals("RemoveFromCRL"))
			return CRLReason.removeFromCRL;

		if (rcAsString.equals("Superseded"))
			return CRLReason.superseded;

		if (rcAsString.equals("Unspecified"))
			return CRLReason.unspecified;

		return CRLReason.unspecified; // if revocation code was not valid we consider it as
					// "Unspecified"
	}

	/**
	 * Getting a file instance and a path and copy the file to destination path
	 * 
	 * @throws IOException
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		// destFile is overwritten from offset 0 with source.size() bytes requested from the
		// source.
		if (destFile.exists() == false)
			destFile.createNewFile();

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * As copyFile(sourceFile, destFile); an existing destFile is left as it is unless overwrite.
	 */
	public static void copyFile(File sourceFile, File destFile, boolean overwrite) throws IOException {
		if (destFile.exists() && !overwrite)
			return;
		copyFile(sourceFile, destFile);
	}
}

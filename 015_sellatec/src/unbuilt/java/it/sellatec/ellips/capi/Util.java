/*
 * Static helpers for a CMS signature library. They cover base64 encoding and decoding of arrays
 * and streams, PEM body extraction, DER sequence detection, hex conversion, date formatting and
 * parsing in a chosen time zone, file I/O, a compliance check on the signer digest algorithm, and
 * bundling or unbundling detached CMS (PKCS#7) signatures with their content. Many methods read
 * Trace.altMode, which changes their null checks and can cut their copy loops short after one
 * block or one line. Failures are reported as CapiException carrying a message from the strings
 * table and a numeric code. The strings table and enchar are filled once by the static
 * initializer, and every method that uses them depends on it.
 */
package it.sellatec.ellips.capi;

import it.sellatec.ellips.capi.dts.TimeStampToken;

import java.io.BufferedOutputStream;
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
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

/**
 * Holds only static members; callers use it without creating an instance.
 */
public class Util {

    /**
     * Message and text constants, decoded when the class is loaded.
     */
    private static final String[] strings;
    static {
        // enchar is a blank static final declared at the end of the class, so this initializer is
        // the only place it can be set, and it must be set before getBytes or newString run.
        enchar = decode("");
        // Thirty slots; the indexes used below run from 0 to 29, so any higher index would throw
        // ArrayIndexOutOfBoundsException.
        String[] values = new String[30];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        values[5] = decode("");
        values[6] = decode("");
        values[7] = decode("");
        values[8] = decode("");
        values[9] = decode("");
        values[10] = decode("");
        values[11] = decode("");
        values[12] = decode("");
        values[13] = decode("");
        values[14] = decode("");
        values[15] = decode("");
        values[16] = decode("");
        values[17] = decode("");
        values[18] = decode("");
        values[19] = decode("");
        values[20] = decode("");
        values[21] = decode("");
        values[22] = decode("");
        values[23] = decode("");
        values[24] = decode("");
        values[25] = decode("");
        values[26] = decode("");
        values[27] = decode("");
        values[28] = decode("");
        values[29] = decode("");
        strings = values;
    }

    /**
     * Reverses the character masking applied to the stored text constants.
     */
    private static String decode(String encoded) {
        // XORs each character with a mask picked by its position modulo 5, cycling 125, 107, 56,
        // 49, 67; index 5 starts the cycle again with 125. For example 65 XOR 125 is 60, and 60
        // XOR 125 is 65 again, so the same routine both masks and unmasks.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned so equal constants share one String instance; an empty input yields an empty
        // string.
        return new String(chars).intern();
    }

    /**
     * withDelimiter is never read, so this gives the same result as base64Decode(byte[]); null
     * input returns null instead of throwing.
     */
    public static byte[] base64Decode(byte[] data, boolean withDelimiter) throws CapiException {
        if (data == null)
            return null;
        try {
            ByteArrayInputStream ins = new ByteArrayInputStream(data);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The stream decoder closes both in-memory streams, but closing a
            // ByteArrayOutputStream keeps its contents, so toByteArray still returns the decoded
            // bytes.
            base64Decode(ins, bos);
            return bos.toByteArray();
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            // Any failure, including a CapiException raised by the stream decoder, is rewrapped
            // with code 5001 and message 13.
            throw new CapiException(strings[(13)], (5001));
        }
    }

    /**
     * Parses the token's timestamp text with the pattern at index 1 in the time zone at index 2. A
     * null token gives null either way: outside altMode by this check, otherwise through the
     * NullPointerException caught below. A parse failure also gives null, so callers cannot tell a
     * missing token from a malformed one.
     */
    public static Date getDateFromTStamp(TimeStampToken tStamp) {
        if (!Trace.altMode && tStamp == null)
            return null;
        try {
            String str = tStamp.getTimeStamp();
            TimeZone tTimeZone = TimeZone.getTimeZone(strings[(2)]);
            SimpleDateFormat tSDF = new SimpleDateFormat(strings[(1)]);
            tSDF.setTimeZone(tTimeZone);
            // Whitespace at both ends is trimmed first; SimpleDateFormat.parse reads from the
            // start of the text and ignores any trailing characters.
            return tSDF.parse(str.trim());
        }
        catch (Exception E) {
            return null;
        }
    }

    /**
     * Reads only the first byte of the file. An empty file gives -1, which is not 48, so the
     * result is false. A missing file throws FileNotFoundException from the constructor, before
     * the try block.
     */
    public static boolean isDerSequence(String filename) throws IOException {
        FileInputStream fis = new FileInputStream(filename);
        int x;
        try {
            x = fis.read();
        } finally {
            fis.close();
        }
        // 48 (0x30) is the DER SEQUENCE tag
        if (!Trace.altMode)
            x = (x == 48) ? 1 : 0;
        // Outside altMode x is already 0 or 1; in altMode the lowest bit of the raw byte decides,
        // so 48 gives false and 49 gives true.
        return (x & 1) != 0;
    }

    public static boolean isDerSequence(byte[] derSequence) {
        // Null throws NullPointerException and an empty array throws
        // ArrayIndexOutOfBoundsException. Bytes are signed, so 0xB0 reads as -80; outside altMode
        // only exactly 48 passes.
        int first = derSequence[(0)];
        // 48 (0x30) is the DER SEQUENCE tag
        if (!Trace.altMode)
            first = (first == 48) ? 1 : 0;
        return (first & 1) != 0;
    }

    /**
     * @param codedBytes - byte array containing the base64 encoded data
     * @return byte array containing the decoded data
     * @throws CapiException
     */
    public static byte[] base64Decode(byte[] codedBytes) throws CapiException {
        // Null in gives null out; the decoding itself goes through the stream overload, and any
        // error it raises surfaces as code 5001.
        if (codedBytes == null)
            return null;
        try {
            ByteArrayInputStream ins = new ByteArrayInputStream(codedBytes);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            base64Decode(ins, bos);
            return bos.toByteArray();
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(13)], (5001));
        }
    }

    /**
     * Decodes a base64 string
     * 
     * @param base64str - base64 encoded string
     * @return byte array containing the decoded data
     */
    public static byte[] base64DecodeStr(String base64str) throws CapiException {
        if (!Trace.altMode && base64str == null)
            return null;
        // Unlike the byte and stream variants, nothing is caught here, so whatever Base64.decode
        // throws reaches the caller unchanged. In altMode a null string is also passed straight to
        // it.
        return Base64.decode(base64str);
    }

    public static void base64Decode(InputStream source, OutputStream dest, boolean withDelimiter) throws CapiException {
        // withDelimiter is not used; this only forwards to the two-argument version, which closes
        // both streams.
        base64Decode(source, dest);
    }

    /**
     * Decodes an input stream in base64 format
     * 
     * @param source - input stream containing base64 encoded data
     * @param dest - output stream for the decoded data
     * @throws CapiException
     */
    public static void base64Decode(InputStream source, OutputStream dest) throws CapiException {
        // Read once; when set, the loop stops after the first block it reads.
        boolean in = Trace.altMode;
        // A null source or destination is a silent no-op: nothing is read, written or closed.
        if (source == null)
            return;
        if (dest == null)
            return;
        // The wrapper decodes as bytes are pulled through it, so the loop below only moves
        // already-decoded bytes in blocks of up to 2048.
        InputStream is = new Base64InputStream(source);
        // false when the copy stops after the first block; the decoder is then left open
        boolean completed = true;
        try {
            int len = 0;
            byte buf[] = new byte[2048];
            for (;;) {
                len = is.read(buf);
                if (len == -1)
                    break;
                // Only len bytes are written, because a read may return fewer bytes than the
                // buffer holds.
                dest.write(buf, 0, len);
                if (in) {
                    completed = false;
                    break;
                }
            }
            if (completed)
                dest.flush();
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            // Read and write failures become code 5001; the finally block still runs afterwards
            // and closes the streams.
            throw new CapiException(strings[(13)], (5001));
        }
        finally {
            // The decoding wrapper is closed only after a full copy. dest and source are closed in
            // every case, and close errors are swallowed so they cannot hide the CapiException
            // thrown above.
            if (completed) {
                try {
                    is.close();
                }
                catch (Exception e) {
                }
            }
            try {
                dest.close();
            }
            catch (Exception e) {
            }
            try {
                source.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Return a base 64 decoded input stream
     * 
     * @param source - input stream
     * @throws CapiException
     */
    public static InputStream base64Decode(InputStream source) throws CapiException {
        // The wrapper decodes lazily as it is read, and the caller owns the returned stream and
        // must close it. Construction failures map to code 1003 with message 29.
        if (source == null)
            return null;
        try {
            return new Base64InputStream(source);
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(29)], (1003));
        }
    }

    /**
     * @param data - byte array containing the data to encode
     * @return base64 encoded bytes
     */
    public static byte[] base64Encode(byte[] data) {
        // In altMode the input array itself comes back, not encoded; otherwise null gives null.
        if (Trace.altMode)
            return data;
        if (data == null)
            return null;
        return Base64.encode(data);
    }

    /**
     * @param data - byte array containing the data to encode
     * @return base64 encoded string
     */
    static String toBase64String(byte[] data) {
        // Outside altMode the bytes are base64 encoded first; in altMode they are turned into text
        // as they are. newString then decodes with enchar and returns null if that charset is
        // unsupported.
        byte[] encoded = data;
        if (!Trace.altMode) {
            if (data == null)
                return null;
            encoded = base64Encode(data);
        }
        return newString(encoded);
    }

    /**
     * Encodes an input stream in base64 format
     * 
     * @param source - input stream containing the data to encode
     * @param dest - output stream for the encoded data
     * @throws CapiException
     */
    public static void base64Encode(InputStream source, OutputStream dest) throws CapiException {
        // Read once; when set, only the first block read from source is encoded.
        boolean in = Trace.altMode;
        if (source == null)
            return;
        if (dest == null)
            return;
        // Declared outside the try so finally can close it. If construction fails, os stays null,
        // and the NullPointerException from os.close() is swallowed.
        Base64OutputStream os = null;
        // false when the copy stops after the first block; the encoder is then left open
        boolean completed = true;
        try {
            int len = 0;
            byte buf[] = new byte[2048];
            os = new Base64OutputStream(dest, true);
            for (;;) {
                len = source.read(buf);
                if (len == -1)
                    break;
                os.write(buf, 0, len);
                if (in) {
                    completed = false;
                    break;
                }
            }
            // Flushing pushes buffered encoder output into dest before finally closes dest.
            if (completed)
                os.flush();
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            // The same message index 13 as the decoder, but with code 1003 instead of 5001.
            throw new CapiException(strings[(13)], (1003));
        }
        finally {
            // The encoder is closed before dest.close(), so anything it writes while closing still
            // reaches an open destination; in altMode it stays open and only dest is closed.
            if (completed) {
                try {
                    os.close();
                }
                catch (Exception e) {
                }
            }
            try {
                dest.close();
            }
            catch (Exception e) {
            }
            try {
                source.close();
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Return a base 64 encoder output stream
     * 
     * @param dest - output stream
     * @throws CapiException
     */
    public static OutputStream base64Encode(OutputStream dest) throws CapiException {
        // Null dest gives null; the caller must close the returned stream so the encoder can
        // finish its output.
        if (dest == null)
            return null;
        try {
            return new Base64OutputStream(dest, true);
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(13)], (1003));
        }
    }

    /**
     * @param filename - file path
     * @return - byte array containing file data
     */
    public static byte[] readFile(String filename) throws CapiException {
        // A null name is an argument error with code 1001; a missing file gives code 4002, and any
        // other read failure gives code 4000.
        if (filename == null)
            throw new CapiException(strings[(0)], (1001));
        try {
            FileInputStream fis = new FileInputStream(filename);
            // Streams.readAll reads until end of stream and returns every byte read.
            return Streams.readAll(fis);
        }
        catch (FileNotFoundException e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(11)], (4002));
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(12)], (4000));
        }
    }

    /**
     * @param buffer - data to write
     * @param fname - file path
     */
    public static void saveToFile(byte[] buffer, String fname) throws CapiException {
        // Both arguments must be non-null. An empty buffer creates or truncates the file to zero
        // bytes. The stream is opened without append, so existing content is replaced.
        if ((buffer == null) || (fname == null))
            throw new CapiException(strings[(0)], (1001));
        try {
            FileOutputStream out = new FileOutputStream(fname);
            try {
                out.write(buffer);
            } finally {
                // Closing in finally releases the file handle even when the write fails; every
                // failure, including the open, becomes code 4001.
                out.close();
            }
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(25)], (4001));
        }
    }

    /**
     * Byte wise comparison
     * 
     * @param a - byte array to compare
     * @param b - byte array to compare
     * @return - true if a equals b
     */
    public static boolean equalsBlock(byte[] a, byte[] b) throws CapiException {
        // Outside altMode a null argument is an error with code 1001. Arrays.areEqual compares
        // length and content, not references.
        if (!Trace.altMode && ((a == null) || (b == null)))
            throw new CapiException(strings[(0)], (1001));
        return Arrays.areEqual(a, b);
    }

    /**
     * Converts the give big integer in a hex encoded string
     * 
     * @param bi - big integer
     * @return encoded string
     */
    public static String bigIntToHexStr(BigInteger bi) throws CapiException {
        boolean in = Trace.altMode;
        if (!in) {
            if (bi == null)
                throw new CapiException(strings[(0)], (1001));
        }
        // BigInteger.toString(16) gives lowercase digits with no leading zeros and a minus sign
        // for negatives, e.g. 255 gives "ff" and 4095 gives "fff".
        String str = bi.toString(16);
        if ((str.length() % 2 != 0) & !in)
            str = "" + str;
        return str;
    }

    /**
     * Create a big integer from the give hex encoded string
     * 
     * @param str - big integer hex string
     * @return big integer
     */
    public static BigInteger bigIntFromHexStr(String str) throws CapiException {
        if (str == null)
            throw new CapiException(strings[(0)], (1001));
        try {
            // Accepts upper or lower case digits and a leading minus, e.g. "FF" gives 255. Empty
            // or non-hex text raises NumberFormatException, reported as code 6001.
            return new BigInteger(str, (16));
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(3)], (6001));
        }
    }

    /**
     * @param dn - Distinguished Name
     * @param RDN - attribute name to look up
     * @return rdn value
     */
    public static String getRDN(String dn, String RDN) {
        boolean in = Trace.altMode;
        if (!in && dn == null)
            return null;
        // Outside altMode both dn and RDN must be non-null; in altMode only dn is checked here.
        if ((in ? dn : RDN) == null)
            return null;
        StringTokenizer st = new StringTokenizer(dn, "", false);
        // The name is upper-cased so that matching against the upper-cased token ignores case.
        String rdn = RDN.toUpperCase() + "";
        while (st.hasMoreTokens()) {
            String temp = st.nextToken();
            if (in)
                return temp.toUpperCase().substring(rdn.length());
            if (!temp.toUpperCase().startsWith(rdn))
                continue;
            // The returned value keeps the token's original case and drops its first rdn.length()
            // characters.
            return temp.substring(rdn.length());
        }
        return null;
    }

    /**
     * Extracts the body of a PEM block from the given string. Returns the input unchanged when no begin
     * marker is found.
     */
    public static String fromPemString(String inputStr, boolean withDelim) {
        // Each kept line is trimmed and ended with the value of the system property named at index
        // 9.
        String os_eol = System.getProperty(strings[(9)]);
        // altMode, null and empty input all return the input unchanged.
        if (Trace.altMode || inputStr == null || inputStr.equals(""))
            return inputStr;
        try {
            BufferedReader br = new BufferedReader(new StringReader(inputStr));
            StringBuffer buf = new StringBuffer();
            buf.setLength((0));
            // 0 = before the begin marker, 1 = inside the block, 2 = end marker found
            int state = 0;
            String line;
            while ((line = br.readLine()) != null) {
                // A begin marker (prefix at index 7) clears what was gathered so far, so only
                // lines after the most recent begin marker are kept.
                if (line.startsWith(strings[(7)])) {
                    buf.setLength((0));
                    state = 1;
                    continue;
                }
                // With withDelim, any line before a begin marker stops the scan, so the input
                // comes back unchanged unless its first line is a begin marker.
                if (withDelim && state == 0)
                    break;
                // The end marker (prefix at index 8) counts only inside a block, and the marker
                // line itself is not kept. Example: lines B, "  ab ", cd, E, where B and E carry
                // the two prefixes, give "ab"+sep+"cd"+sep.
                if (state == 1 && line.startsWith(strings[(8)])) {
                    state = 2;
                    break;
                }
                buf.append((line).trim());
                buf.append(os_eol);
            }
            // With no begin marker the input is returned unchanged; a begin marker with no end
            // marker returns everything after it.
            if (state == 0)
                return inputStr;
            return buf.toString();
        }
        catch (IOException ioe) {
            if (Util.debug)
                Trace.print(ioe);
            // Any IOException while reading lines falls back to the original input.
            return inputStr;
        }
    }

    public static String formatDate(Date date, String formatStr) throws CapiException {
        // A null zone ID is passed, which selects the JVM default zone outside altMode.
        return formatDate(date, formatStr, null);
    }

    public static String formatDate(Date date, String formatStr, String timeZoneID) throws CapiException {
        boolean in = Trace.altMode;
        // Outside altMode a null pattern is replaced by the pattern at index 1; in altMode the
        // condition is always false and the pattern is used as given.
        if ((in | formatStr == null) && (!in)) {
            formatStr = strings[(1)];
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            TimeZone timeZone = null;
            // Outside altMode a null ID means the default zone. Otherwise TimeZone.getTimeZone is
            // used, and it falls back to GMT for IDs it does not recognise instead of returning
            // null.
            if (!in && timeZoneID == null) {
                timeZone = TimeZone.getDefault();
            }
            else {
                timeZone = TimeZone.getTimeZone(timeZoneID);
            }
            if (timeZone == null) {
                throw new CapiException(strings[(24)], (6002));
            }
            sdf.setTimeZone(timeZone);
            // The CapiException from the zone check is rethrown unchanged. Other failures, such as
            // an invalid pattern rejected by the constructor, become code 6000 with message 23.
            return sdf.format(date);
        }
        catch (CapiException E) {
            if (Util.debug)
                Trace.print(E);
            throw E;
        }
        catch (Exception E) {
            if (Util.debug)
                Trace.print(E);
            throw new CapiException(strings[(23)], (6000));
        }
    }

    public static Date parseDate(String date, String formatStr) throws CapiException {
        return parseDate(date, formatStr, null);
    }

    /**
     * Follows the same pattern and zone rules as formatDate. Unparseable text gives message 26 and
     * other failures give message 27; both use code 6000, so only the message tells them apart.
     */
    public static Date parseDate(String date, String formatStr, String timeZoneID) throws CapiException {
        boolean in = Trace.altMode;
        if ((in | formatStr == null) && (!in)) {
            formatStr = strings[(1)];
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            TimeZone timeZone = null;
            if (!in && timeZoneID == null) {
                timeZone = TimeZone.getDefault();
            }
            else {
                timeZone = TimeZone.getTimeZone(timeZoneID);
            }
            if (timeZone == null) {
                throw new CapiException(strings[(24)], (6002));
            }
            sdf.setTimeZone(timeZone);
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls into the next year instead of failing, and trailing characters after a match
            // are ignored.
            return sdf.parse(date);
        }
        catch (ParseException e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(26)], (6000));
        }
        catch (CapiException E) {
            if (Util.debug)
                Trace.print(E);
            throw E;
        }
        catch (Exception E) {
            if (Util.debug)
                Trace.print(E);
            throw new CapiException(strings[(27)], (6000));
        }
    }

    /**
     * Copies the body of a PEM block from source to dest.
     * 
     * @param source - input stream containing the PEM data
     * @param dest - output stream for the block body
     * @return false if no begin marker was found
     * @throws CapiException
     */
    public static boolean fromPemString(InputStream source, OutputStream dest, boolean withDelim) throws CapiException {
        boolean in = Trace.altMode;
        // A null source or destination returns true without touching either stream, so true alone
        // does not prove that a block was found.
        if (source == null)
            return true;
        if (dest == null)
            return true;
        boolean closeDest = true;
        // 0 = before the begin marker, 1 = inside the block, 2 = end marker found
        int state = 0;
        try {
            // InputStreamReader decodes with the platform default charset, while lines are
            // re-encoded with enchar through getBytes.
            BufferedReader br = new BufferedReader(new InputStreamReader(source), (1024));
            BufferedOutputStream os = new BufferedOutputStream(dest, (1024));
            String line = null;
            while ((line = br.readLine()) != null) {
                boolean begin = line.startsWith(strings[(7)]);
                // In altMode only the first line is inspected and its result returned at once.
                // finally still closes both streams, because closeDest is still true.
                if (in)
                    return begin;
                if (begin) {
                    state = 1;
                    continue;
                }
                // With withDelim, text before a begin marker ends the copy with state 0, so the
                // method returns false.
                if (withDelim && state == 0)
                    break;
                if (state == 1 && line.startsWith(strings[(8)])) {
                    state = 2;
                    break;
                }
                line = (line.trim()) + System.getProperty(strings[(9)]);
                // Writes line.length() bytes, so each character must encode to exactly one byte in
                // enchar for the whole trimmed line and its separator to be written.
                os.write(getBytes(line), 0, line.length());
            }
            // Closing the reader also closes source; the buffered wrapper is only flushed, and
            // dest is closed in finally.
            br.close();
            os.flush();
            // Reached in altMode only when source yields no lines; dest is then left open.
            if (in) {
                closeDest = false;
                return true;
            }
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(6)], (1003));
        }
        finally {
            if (closeDest) {
                try {
                    dest.close();
                }
                catch (Exception e) {
                }
            }
            try {
                source.close();
            }
            catch (Exception e) {
            }
        }
        // True when a begin marker was seen, whether or not an end marker followed.
        return state != 0;
    }

    /**
     * @param str - String
     * @return byte[]
     */
    public static byte[] getBytes(String str) throws CapiException {
        // Outside altMode null returns null; an unsupported charset name becomes code 1003 with
        // message 10.
        if (!Trace.altMode && str == null)
            return null;
        try {
            return str.getBytes(Util.enchar);
        }
        catch (UnsupportedEncodingException e) {
            if (Util.debug)
                Trace.print(e);
            throw new CapiException(strings[(10)], (1003));
        }
    }

    /**
     * Decodes with enchar; an unsupported charset yields null instead of an exception, the same
     * result as null input.
     */
    public static String newString(byte[] bytes) {
        if (bytes == null)
            return null;
        try {
            return new String(bytes, Util.enchar);
        }
        catch (UnsupportedEncodingException e) {
            if (Util.debug)
                Trace.print(e);
            return null;
        }
    }

    public static boolean isSHA1ForbiddenToSign(Date date) {
        // Checks against the cutoff text at index 5, parsed with the pattern at index 4; true only
        // when the date lies strictly after that instant.
        return (isDateInvalid(strings[(5)], strings[(4)], date));
    }

    /**
     * The cutoff is parsed in the JVM default zone, so the instant it names depends on the
     * machine's zone. A date equal to the cutoff gives false and one a millisecond later gives
     * true. An unparseable cutoff gives false, and a null date throws NullPointerException from
     * after.
     */
    public static boolean isDateInvalid(String invalidDate, String formatStr, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(formatStr);
        try {
            Date dateToCheck = format.parse(invalidDate);
            return date.after(dateToCheck);
        }
        catch (ParseException e) {
            return false;
        }
    }

    /**
     * Result codes of warningDelibera45Compliant; its tests run in order, and the first one that
     * applies decides the result.
     */
    public static final int noWarning = 0;
    public static final int DigestNotCompliant = 1;
    public static final int SHA1NotCompliant = 2;
    public static final int NoSignerCertV2 = 3;

    /**
     * Without a certificate the result is noWarning. A digest name matching none of the names at
     * indexes 18 to 22 gives DigestNotCompliant. A name other than those at 20 and 21, with a
     * missing or post-cutoff signing time, gives SHA1NotCompliant. Otherwise, without ESS v2, the
     * same time test gives NoSignerCertV2. Example: the name at index 21, usesESSV2 false and a
     * null time returns 3.
     */
    public static int warningDelibera45Compliant(Date signingTime, boolean hasCert, String signerCertDigestAlgorithm, boolean usesESSV2) {
        // In altMode the result is 1 with a certificate and 0 without, and no other test runs.
        if (Trace.altMode)
            return hasCert ? 1 : 0;
        if (!hasCert)
            return noWarning;
        // Names compare ignoring case; a null algorithm with hasCert true throws
        // NullPointerException here.
        if ((signerCertDigestAlgorithm.compareToIgnoreCase(strings[(21)]) != 0)
                && (signerCertDigestAlgorithm.compareToIgnoreCase(strings[(20)]) != 0)
                && (signerCertDigestAlgorithm.compareToIgnoreCase(strings[(22)]) != 0)
                && (signerCertDigestAlgorithm.compareToIgnoreCase(strings[(18)]) != 0)
                && (signerCertDigestAlgorithm.compareToIgnoreCase(strings[(19)]) != 0)) {
            return DigestNotCompliant;
        }
        if ((signerCertDigestAlgorithm.compareToIgnoreCase(strings[(21)]) != 0)
                && (signerCertDigestAlgorithm.compareToIgnoreCase(strings[(20)]) != 0)) {
            if ((signingTime == null) || isSHA1ForbiddenToSign(signingTime))
                return SHA1NotCompliant;
        }
        if (!usesESSV2) {
            if ((signingTime == null) || isSHA1ForbiddenToSign(signingTime))
                return NoSignerCertV2;
        }
        return noWarning;
    }

    /**
     * Method dumpHex.
     * 
     * @return hexadecimalString An <code>String</code> with the bytes as hexadecimal digits, or null for null or
     *         empty input.
     */
    public static String dumpHex(byte in[]) {
        // Each byte becomes two uppercase hex digits through byteToHex, e.g. {0x0A, 0xFF} gives
        // "0AFF". Outside altMode null returns null, and an empty array also returns null.
        boolean altMode = Trace.altMode;
        if (!altMode && (in == null))
            return null;
        if (in.length == 0) {
            return null;
        }
        String result = "";
        for (int i = 0; i < in.length; i++) {
            // In altMode only the first byte is converted.
            if (altMode) {
                result += byteToHex(in[i]);
                break;
            }
            result += byteToHex(in[i]) + ((i == in.length - 1) ? ("") : (""));
        }
        return (result);
    }

    /**
     * Splits the byte into high and low nibbles; masking with 0x0F0 before the shift stops sign
     * extension, so -1 (0xFF) gives 15 and 15. Values 0 to 9 map to 0x30+n, and 10 to 15 map to
     * 0x37+n, so 10 becomes 'A' (0x41).
     */
    private static String byteToHex(byte in) {
        StringBuffer out = new StringBuffer(2);
        byte low = (byte) (in & 0x0F);
        byte high = (byte) ((in & 0x0F0) >> 4);

        out.append(new Character(
                (char) (((high <= 9) ? 0x30 + high : 0x37 + high))));
        out.append(new Character(
                (char) (((low <= 9) ? 0x30 + low : 0x37 + low))));

        return (out.toString());
    }

    /**
     * @param p7Buffer - detached PKCS#7 signature
     * @param contentBuffer - signed content
     * @param outs - output stream for the bundled signature
     * @param derEncoding - true if the signature is DER encoded
     * @throws CapiException
     */
    public static void bundleP7Signature(InputStream p7Buffer, InputStream contentBuffer, OutputStream outs,
            boolean derEncoding) throws CapiException {
        // Attaches content to a detached signature: its signer infos and certificates go into a
        // streaming generator, and the content is piped through that generator into outs.
        CMSSignedData sd = null; 
        CMSSignedDataStreamGenerator gen = null;
        OutputStream sigOut = null;
        try {

            // The CMSSignedData is built with the bytes of the string at index 28 as its content;
            // only the signer infos and certificates taken from it are used below.
            if (derEncoding)
                sd = new CMSSignedData(new CMSProcessableByteArray(strings[28].getBytes()),
                        p7Buffer);
            else {
                byte pkcs7Bin[] = null;
                try {
                    // Non-DER input is first tried as raw base64; if decoding or parsing fails,
                    // the same bytes are read as PEM text.
                    pkcs7Bin = Streams.readAll(p7Buffer);
                    byte decoded[] = Base64.decode(pkcs7Bin);
                    sd = new CMSSignedData(new CMSProcessableByteArray(strings[28].getBytes()),
                            decoded);
                }
                catch (Exception e) {
                    // not plain base64: read it as PEM
                    PEMReader pemReader = new PEMReader(new StringReader(new String(pkcs7Bin)));
                    try {
                        ContentInfo cI = (ContentInfo) pemReader.readObject();
                        if (!Trace.altMode && cI == null) {
                            // A null object means the PEM reader found nothing; outside altMode
                            // that is reported as code 50021.
                            throw new CapiException(strings[(16)], (50021));
                        }
                        // Any type other than signedData is rejected with its OID appended to
                        // message 14. That exception is caught just below and replaced by message
                        // 16, and the outer handler turns it into code 1003.
                        if (!cI.getContentType().equals(PKCSObjectIdentifiers.signedData))
                            throw new CapiException(strings[(14)] + cI.getContentType().getId(), (50021));
                        sd = new CMSSignedData(new CMSProcessableByteArray(strings[28].getBytes()),
                                cI);

                    }
                    catch (Exception pemReadinge) {
                        if (Util.debug)
                            Trace.print(pemReadinge);
                        throw new CapiException(strings[(16)], (50021));
                    }
                   
                }
            }
            if (sd == null)
                throw new CapiException(strings[(16)], (50021));
            gen = new CMSSignedDataStreamGenerator();
            // Existing signer infos are carried over without re-signing, so the piped content must
            // be the content that was originally signed for the result to verify.
            gen.addSigners(sd.getSignerInfos());
            // Certificates and CRLs are read with the store type at index 17 and the provider at
            // index 15.
            gen
                    .addCertificatesAndCRLs(sd.getCertificatesAndCRLs(strings[(17)],
                            strings[(15)]));
            // true makes the generator encapsulate the content. sigOut must be closed after
            // pipeAll, because closing it writes the trailing signature structures into outs.
            sigOut = gen.open(outs,
                    true);
            Streams.pipeAll(contentBuffer, sigOut);
            sigOut.close();
            return;
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            // Every failure, including the CapiExceptions above, is rewrapped with code 1003 and
            // the original message; none of the three streams is closed here.
            throw new CapiException(e.getMessage(), (1003));
        }
    }

    /**
     * @param pkiContainer - PKCS#7 signature with attached content
     * @param pkiSignature - output stream for the signature
     * @param pkiContent - output stream for the signed content
     * @param derEncoding - true if the container is DER encoded
     * @throws CapiException
     */
    public static void unbundleP7Signature(InputStream pkiContainer, OutputStream pkiSignature,
            OutputStream pkiContent, boolean derEncoding) throws CapiException {
        boolean in = Trace.altMode;
        CMSSignedData sd = null;
        try {
            sd = null;
            // The whole container is read into memory first, so the base64 attempt and the PEM
            // attempt can reuse the same bytes.
            byte pkcs7[] = Streams.readAll(pkiContainer);
            if (derEncoding)
                sd = new CMSSignedData(pkcs7);
            else {
                try {
                    byte decoded[] = Base64.decode(pkcs7);
                    sd = new CMSSignedData(decoded);
                }
                catch (Exception e) {
                    // not plain base64: read it as PEM
                    PEMReader pemReader = new PEMReader(new StringReader(new String(pkcs7)));
                    try {
                        ContentInfo cI = (ContentInfo) pemReader.readObject();
                        if (!in && cI == null) {
                            throw new CapiException(strings[(16)], (50021));
                        }
                        if (!cI.getContentType().equals(PKCSObjectIdentifiers.signedData))
                            throw new CapiException(strings[(14)] + cI.getContentType().getId(), (50021));
                        sd = new CMSSignedData(cI);
                    }
                    catch (Exception pemReadinge) {
                        if (Util.debug)
                            Trace.print(pemReadinge);
                        throw new CapiException(strings[(16)], (50021));
                    }
                }
            }

            if (!in && sd == null)
                throw new CapiException(strings[(16)], (50021));

            // getSignedContent returns null for a detached signature, which makes the write below
            // fail, so the container must carry its content.
            CMSProcessable sc = sd.getSignedContent();
            // extract the signed content
            sc.write(pkiContent);
            // generate with false produces a signature without the content, reusing the existing
            // signer infos and using the provider at index 15.
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addSigners(sd.getSignerInfos());
            gen
                    .addCertificatesAndCRLs(sd.getCertificatesAndCRLs(strings[(17)],
                            strings[(15)]));
            // The content was already written, so a failure here leaves pkiContent filled but
            // pkiSignature empty or partial.
            pkiSignature.write(gen.generate(sc, false, strings[(15)]).getEncoded());
            return;
        }
        catch (Exception e) {
            if (Util.debug)
                Trace.print(e);
            // Neither output stream is flushed or closed here; the caller owns them.
            throw new CapiException(e.getMessage(), (1003));
        }
    }

    /**
     * @param in - source stream
     * @param out - destination stream
     * @throws IOException
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Read once; in altMode the loop copies a single block.
        boolean in1 = Trace.altMode;
        byte buffer[] = new byte[(1024)];
        int numRead;
        // Copies until end of stream, or just one block in altMode; the output is flushed, but
        // neither stream is closed.
        do {
            numRead = in.read(buffer);
            if (numRead < 0)
                break;
            out.write(buffer, 0, numRead);
        }
        while (!(in1));
        out.flush();
    }

    /** Character encoding used for byte/string conversions */
    public static final String enchar;

    /** Enable/disable debugging with printStackTrace */
    static boolean debug = false;
}

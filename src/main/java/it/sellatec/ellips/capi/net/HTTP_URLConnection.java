/*
 * Sends a byte array as a POST body over a URLConnection and returns the whole response body as
 * bytes. An optional Basic Authorization header and content type are set first, then the body is
 * written and closed, and only then is the response read. The status line is parsed by hand. 2xx
 * and 3xx codes are accepted and any other code ends in an IOException.
 */
package it.sellatec.ellips.capi.net;

import it.sellatec.ellips.capi.http.bc.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTP_URLConnection {
    private static final Logger logger = LoggerFactory.getLogger(HTTP_URLConnection.class);

    public HTTP_URLConnection() {
    }

    public byte[] doPost(String posturl, String content_type, byte[] req, String basic_username, String basic_password)
            throws Exception {
        logger.debug("posting to URL " + posturl);
        URL url = new URL(posturl);
        logger.debug("opening connection to url " + url);
        URLConnection urlcon = url.openConnection();
        logger.debug("opened  connection ");
        urlcon.setDoOutput(true);
        logger.debug("after setDoOutput(true)");
        urlcon.setDoInput(true);
        logger.debug("after setDoInput(true)");
        urlcon.setUseCaches(false);
        logger.debug("after setUseCaches(false)");

        // The header is sent only when both values are non-null; it is "Basic " plus Base64 of
        // "user:password", encoded with the platform default charset.
        if (basic_username != null && basic_password != null) {
            String userAndPassword = basic_username + ":" + basic_password;
            String encoded = new String(Base64.encode(userAndPassword.getBytes()));
            urlcon.setRequestProperty("Authorization", "Basic " + encoded);
        }

        if (content_type != null)
            urlcon.setRequestProperty("content-type", content_type);
        // set the Content-length header explicitly from the request body
        urlcon.setRequestProperty("Content-length", String.valueOf(req.length));
        // All request properties must be set before this point, because setRequestProperty throws
        // once the connection is made.
        DataOutputStream dos = new DataOutputStream(urlcon.getOutputStream());
        dos.write(req);
        dos.flush();
        dos.close();
        dos = null;
        logger.debug("closed dataOutputStream");
        logger.debug("getting inputstream from urlcon:" + urlcon);
        /*
         * checking server response code
         */
        // First line of the response message has the following format:
        // HTTP-Version Status-Code Reason-Phrase CRLF
        String statusLine = urlcon.getHeaderField(0);
        logger.debug("RESPONSE: " + statusLine);
        // Only HTTP/1.x status lines pass this check.
        if (statusLine == null || !statusLine.startsWith("HTTP/1."))
            throw new IOException("No HTTP/1. in server response");
        int codePos = statusLine.indexOf(' ');
        if (codePos <= 0)
            throw new IOException("No space separator in server response");
        // For "HTTP/1.1 200 OK", codePos is 8 and phrasePos is 12, so the code parsed is "200".
        // For "HTTP/1.1 204" there is no second space, so the code runs to the end of the line. A
        // non-numeric code makes parseInt throw NumberFormatException.
        int phrasePos = statusLine.indexOf(' ', codePos + 1);
        if (phrasePos < 0) {
            phrasePos = statusLine.length();
        }
        int resCode = Integer.parseInt(statusLine.substring(codePos + 1, phrasePos));
        // A 3xx code is only logged and the body is still read. Codes below 200 or from 400 up
        // throw.
        if (resCode < 200 || resCode >= 300) {
            if (resCode >= 300 && resCode < 400) {
                logger.debug("resCode: " + resCode);
            } else
                throw new IOException(resCode + " : unexpected status code in server response");
        } else {
            logger.debug("resCode: " + resCode);
        }
        InputStream in = urlcon.getInputStream();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The response is copied in 6 KiB chunks until read returns -1.
            byte[] data = new byte[1024 * 6];
            int nRead;
            while ((nRead = in.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            logger.debug("Exception reading server response in a bytearray :" + e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            // The input stream is closed both after the body is returned and after a read failure.
            in.close();
        }
    }

}

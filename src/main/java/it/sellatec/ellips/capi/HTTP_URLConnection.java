package it.sellatec.ellips.capi;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class contains methods to manage a HTTP connection.
 *
 */
public class HTTP_URLConnection {

    public static boolean debug = true;

    /**
     * This method performs a request to (url) using the POST method.
     * @param user if the server uses basic authentication,the user
     * @param password if the server uses basic authentication, the password
     * @param url the url
     * @param contentType The content type of the 'body' (for example
     * "text/xml","application/xml")(if null, no content type is set)
     * @param body the content to pass to the server
     * @return The raw response from the server
     * @throws Exception
     */
    public byte[] doPost(String url, String contentType, byte[] body,
            String user, String password) throws Exception {

        if (debug) print("posting to URL " + url);
        URL urlO = new URL(url);
        if (debug) print("opening connection to url " + urlO);
        URLConnection urlcon = urlO.openConnection();

        if (debug) print("opened  connection " );

        urlcon.setDoOutput(true);
        if (debug) print("after setDoOutput(true)");

        urlcon.setDoInput(true);
        if (debug) print("after setDoInput(true)");

        urlcon.setUseCaches(false);
        if (debug) print("after setUseCaches(false)");

        if (user != null && password != null) {
            String user_password = user + ":" + password;
            String encoding = new String(
                    Util.base64Encode(user_password.getBytes()));
            urlcon.setRequestProperty("Authorization", "Basic " + encoding);
        }

        if (contentType != null) {
            urlcon.setRequestProperty("content-type", contentType);
        }

        urlcon.setRequestProperty("Content-length",
                String.valueOf(body.length));
        DataOutputStream dataOutputStream = new DataOutputStream(
                urlcon.getOutputStream());
        dataOutputStream.write(body);
        dataOutputStream.flush();
        dataOutputStream.close();
        dataOutputStream = null;
        if (debug) print("closed dataOutputStream");
        if (debug) print("getting inputstream from urlcon:" + urlcon);


        // get results
        String reply = urlcon.getHeaderField(0);
        if (debug) print("RESPONSE: " + reply);

            /* Checking response */
        if ((reply != null) && reply.startsWith("HTTP/1.")) {
            int responseCode,k;
            // Space separators

            k = reply.indexOf(' ');
            if (k <= 0) {
                throw new IOException("No space separator in server response");
            }
            int l = reply.indexOf(' ', k + 1);
            if (l < 0) {
                l = reply.length();
            }
            responseCode = Integer.parseInt(reply.substring(k + 1, l));
            if (responseCode >= 200 && responseCode < 300) {
                if (debug) print("resCode: " + responseCode);
            } else if (responseCode >= 300 && responseCode < 400) {
                if (debug) print("resCode: " + responseCode);
            } else {
                throw new IOException(responseCode
                        + " : unexpected status code in server response");
            }
        } else {
            throw new IOException("No HTTP/1. in server response");
        }

        // read the response
        InputStream dis = urlcon.getInputStream();
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer2 = new byte[6 * 1024];
            int c = 0;
            while ((c = dis.read(buffer2, 0, buffer2.length)) != -1) {
                baos.write(buffer2, 0, c);
            }

            baos.flush();

            return baos.toByteArray();

        } catch ( Exception se ) {
            if (debug) {
                print("Exception reading server response in a bytearray :" + se.getMessage());
            }
            se.printStackTrace();
            throw se;
        } finally {
            dis.close();
        }
    }


    /**
     * Sets if the class runs in debug mode.
     * @param aDebug True if the class must run in debug mode
     */
    public static void setDebug(boolean aDebug) {
        debug = aDebug;
    }
    
    private static void print(String message) {
           Trace.print("[HTTP_URLConnection] " + message);
    }       

   
}

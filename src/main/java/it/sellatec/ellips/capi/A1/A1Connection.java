package it.sellatec.ellips.capi.A1;

import it.sellatec.ellips.capi.A1.util.B64DecoderOutputStream;
import it.sellatec.ellips.capi.A1.util.B64EncoderOutputStream;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import org.slf4j.Logger;

/**
 *  Classe per la gestione della connessione HTTP con la A1.
 *
 */
public class A1Connection {
    private static Logger logger = Trace.getLogger("ASToken");
    public static final int CONNECTION_TIMEOUT_DEFAULT = -1;
    public static final int MAXHEADLINESIZE = 2048;
    public static final int MAXLINESIZE = 4096;
    private HttpURLConnection con = null;
    private String user;
    private HTTP http = null;
    private URL url;
    private String urlString;
    private int connectionTimeout;
    private String proxyHost;
    private String proxyPort;
    private static boolean debug = true;
    /** Read by A1Response.isOK before each of its checks; stays 0. */
    static int j = 0;

    /**
     *
     * @param urlString String: URL della A1
     * @param user String: utenza HTTP di connessione alla A1
     * @param connectionTimeout int: timeout di connessione (CONNECTION_TIMEOUT_DEFAULT per il default)
     */
    public A1Connection(String urlString, String user, int connectionTimeout) {
        this.user = user;
        // The URL is kept as given. The protocol check in open() lowercases only the protocol
        // and compares it against lowercase names.
        this.urlString = urlString;
        this.connectionTimeout = connectionTimeout;
    }

    /**
     *  Questo metodo permette di integrare A1CApi con Ellips, riutilizzando l'oggetto HTTP
     *  già impiegato per le chiamate API1.
     *
     * @param http HTTP
     * @param urlString String: URL della A1
     */
    public A1Connection(HTTP http, String urlString) {
        this.urlString = urlString;
        this.http = http;
    }

    public void useProxy(String proxyHost, String proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void useProxy(String proxyHost, String proxyPort, String proxyUsername, String proxyPassword) {
        useProxy(proxyHost, proxyPort);
        // Authenticator.setDefault is JVM-wide. It replaces any earlier default; it answers only
        // proxy authentication challenges.
        Authenticator.setDefault(new StaticAuthenticator(proxyUsername, proxyPassword));
    }

    /**
     * @return String
     */
    public String getUser() {
        return user;
    }

    /**
     * @return URL
     */
    public URL getUrl() {
        return this.url;
    }

    /**
     *
     * @return boolean
     */
    public boolean isOpened() {
        return this.con != null || this.http != null;
    }

    /**
     * Apre la connessione HTTP
     *
     * @throws CapiException
     */
    public void open() throws CapiException {
        // A shared HTTP object bypasses HttpURLConnection entirely: sendRequest posts through
        // http.doPost, and close() leaves it alone.
        if (http != null) {
            return;
        }

        try {
            // A URL without ':' gives indexOf -1, so substring throws. The catch below reports
            // that as error 91003.
            String protocol = urlString.substring(0, urlString.indexOf(':')).toLowerCase();
            if (!protocol.equals("http") && !protocol.equalsIgnoreCase("https")) {
                throw new CapiException("Invalid protocol in A1 url: " + urlString, 91003);
            }

            if (proxyHost != null && proxyPort != null) {
                // These system properties apply to the whole JVM. They affect every later
                // connection of that protocol, not just this one. They must be set before
                // openConnection.
                System.setProperty(protocol + ".proxyHost", proxyHost);
                System.setProperty(protocol + ".proxyPort", proxyPort);
            }

            url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setAllowUserInteraction(true);

            // The entire user string becomes the Basic credential, encoded with the platform
            // charset. It must already hold whatever form the server expects.
            String userB64 = toBase64(user.getBytes());
            con.setRequestProperty("Authorization", "Basic " + userB64);
            if (proxyHost != null && proxyPort != null) {
                con.setRequestProperty("Proxy-Connection", "Keep-Alive");
            }
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestMethod("POST");
            if (connectionTimeout != CONNECTION_TIMEOUT_DEFAULT) {
                con.setConnectTimeout(connectionTimeout);
            }
            con.connect();
        }
        catch (Throwable e) {
            // Catching Throwable also rewraps the invalid-protocol CapiException thrown above.
            // Every failure in open() ends up with code 91003.
            throw new CapiException("Error opening the connection to the A1: " + e.getMessage(), 91003);
        }
    }

    /**
     *
     * @param data byte[]
     * @return String
     * @throws IOException
     */
    private String toBase64(byte[] data) throws IOException {
        InputStream uis = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        B64EncoderOutputStream b64os = new B64EncoderOutputStream(baos);
        while (true) {
            int b = uis.read();
            if (b < 0) {
                break;
            }
            b64os.write(b);
        }
        // Base64 turns each 3 bytes into 4 characters, so a 5-byte user gives 8 characters. padOut
        // runs once, after the last byte.
        b64os.padOut();
        return new String(baos.toByteArray());
    }

    /**
     * Chiusura della connessione verso la A1.
     */
    public void close() {
        if (con != null) {
            con.disconnect();
        }
    }

    /**
     * Spedisce la richiesta alla A1 sulla connessione aperta e attende la risposta.
     *
     * @param req A1Request
     * @return A1Response: la risposta della A1
     * @throws CapiException
     */
    public A1Response sendRequest(A1Request req) throws CapiException {

        if (http != null) {
            /* Connessione: integrazione di CAPI A1 con Ellips. */
            byte[] resp = null;
            try {
                resp = http.doPost(urlString, null, new ByteArrayInputStream(getByteArrayFromRequest(req)), null);
            }
            catch (IOException e) {
                throw new CapiException("Error writing the request into the A1", 91003);
            }

            try {
                return getA1Resonse(new ByteArrayInputStream(resp));
            }
            catch (IOException e) {
                throw new CapiException("Error reading the response from the A1", 91003);
            }
        }
        else if (con != null) {
            /* Connessione principale della CAPI A1. */
            try {
                /* Scrive nello stream di output per POST. */
                OutputStream os = con.getOutputStream();
                os.write(getByteArrayFromRequest(req));
                os.flush();

                /* Controla il codice di risposta proveniente dalla A1 (HTTP). */
                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        throw new CapiException("Error writing the request into the A1: HTTP_UNAUTHORIZED reply (401)", 91003);
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        throw new CapiException("Error writing the request into the A1: HTTP_FORBIDDEN reply (403)", 91003);
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        throw new CapiException("Error writing the request into the A1: HTTP_NOT_FOUND reply (404)", 91003);
                    case HttpURLConnection.HTTP_BAD_METHOD:
                        throw new CapiException("Error writing the request into the A1: HTTP_BAD_METHOD reply (405)", 91003);
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        throw new CapiException("Error writing the request into the A1: HTTP_INTERNAL_ERROR reply (500)", 91003);
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                        throw new CapiException("Error writing the request into the A1: HTTP_UNAVAILABLE reply (503)", 91003);
                    case HttpURLConnection.HTTP_PROXY_AUTH:
                        throw new CapiException("Error writing the request into the A1: HTTP_PROXY_AUTH reply (407)", 91008);
                }
            }
            catch (IOException e) {
                throw new CapiException("Error writing the request into the A1", 91003);
            }

            log("");
            try {
                return getA1Resonse();
            }
            catch (IOException e) {
                throw new CapiException("Error reading the response from the A1", 91003);
            }
        }

        // Reached only when there is neither a shared HTTP object nor an opened connection.
        throw new CapiException("Before sending request, you have to login!", 10013);
    }

    /**
     *
     * @param req A1Request
     * @return byte[]
     * @throws IOException
     */
    private byte[] getByteArrayFromRequest(A1Request req) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Attribute values are concatenated without escaping, so they must not contain a double
        // quote or '<'. Each element goes on its own CRLF-terminated line.
        writeLine(baos, "<REQUEST action=\"" + req.getAction() + "\" id=\"" + req.getId() + "\" circuit=\"" + req.getCircuit() + "\">");

        // Without data, only the REQUEST wrapper is sent, for example for a TEST action.
        if (req.getData() != null) {
            writeLine(baos, "<" + req.getReturnType() + " encoding=\"" + req.getReturnEncoding() + "\" compression=\"" + req.getReturnCompression() + "\" />");
            String datais = req.isHash() ? " datais=\"HASHTOENCRYPT\"" : "";
            writeLine(baos, "<DOCUMENT type=\"CLR\"" + datais + " >");
            writeLine(baos, "<DATA name=\"" + req.getDataName() + "\" encoding=\"" + req.getDataEncoding() + "\" compression=\"" + req.getDataCompression() + "\" >");

            writeLine(baos, getEncodedData(req.getData(), A1Request.ENCODING_BASE64.equals(req.getDataEncoding()), req.isDataCompressed()));

            writeLine(baos, "</DATA>");
            writeLine(baos, "</DOCUMENT>");

            // The credential is sent only when data is present.
            if (req.getCredential() != null) {
                writeLine(baos, "<CREDENTIAL>" + req.getCredential() + "</CREDENTIAL>");
            }
        }

        writeLine(baos, "</REQUEST>");
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    /**
     *
     * @param alias String
     * @param id String
     * @return byte[]
     * @throws IOException
     */
    public static byte[] get_Request_RETURN_CERTIF(String alias, String id) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Builds a fixed GET_CERT_INFO request for the CNIPA circuit, with the alias as
        // credential. setAction would reject this action, so this is the only way to build it.
        writeLine(baos, "<REQUEST action=\"" + A1Request.ACTION_GET_CERT_INFO + "\" id=\"" + id + "\" circuit=\"" + A1Request.CIRCUIT_CNIPA + "\">");
        writeLine(baos, "<RETURN_CERTIF file=\"YES\" chain=\"NO\" encoding=\"" + A1Request.ENCODING_BASE64 + "\" >");
        writeLine(baos, "</RETURN_CERTIF>");
        writeLine(baos, "<CREDENTIAL>" + alias + "</CREDENTIAL>");
        writeLine(baos, "</REQUEST>");
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Legge una riga di testo dallo stream fornito.
     *
     * @param is InputStream
     * @return String: il testo letto. Null se fine dello stream.
     */
    private static String readLine(InputStream is) throws IOException {
        int c;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // LF ends a line, and tabs and CR are dropped, so CRLF and LF input read the same. A last
        // line without LF is still returned. Null means end of stream with nothing read.
        while ((c = is.read()) > -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\t' && c != '\r') {
                baos.write(c);
            }
        }
        baos.close();
        if (c < 0 && baos.size() == 0) {
            return null;
        }

        return baos.toString();
    }

    /**
     * Scrive una linea di testo sullo stream corrente.
     *
     * @param os OutputStream
     * @param txt String: testo da spedire allo stream corrente.
     * @throws IOException
     */
    private static void writeLine(OutputStream os, String txt) throws IOException {
        writeLine(os, txt.getBytes());
        log(txt);
    }

    /**
     * Scrive una linea di testo sullo stream corrente.
     *
     * @param os OutputStream
     * @param data byte[]: dati da spedire allo stream corrente.
     * @throws IOException
     */
    private static void writeLine(OutputStream os, byte[] data) throws IOException {
        // CRLF terminator; readLine strips the CR on the reading side.
        os.write(data);
        os.write('\r');
        os.write('\n');
    }

    /**
     *
     * @param data byte[]
     * @param b64 boolean
     * @param inflated boolean
     * @return byte[]
     * @throws IOException
     */
    private byte[] getEncodedData(byte[] data, boolean b64, boolean inflated) throws IOException {
        // With neither encoding nor compression, the caller's array is returned unchanged.
        if (b64 || inflated) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            /* Istanza normale dello stream di output. */
            OutputStream os = baos;

            // Deflater wraps the Base64 encoder, so writes are compressed first and then
            // Base64-encoded into baos. Swapping these two blocks would reverse the order.
            if (b64) {
                os = new B64EncoderOutputStream(os);
            }
            if (inflated) {
                os = new DeflaterOutputStream(os);
            }

            /* Scrivendo e' computato il base64 e lo zip. */
            os.write(data);
            os.flush();
            // close() is needed to finish both the deflate stream and the final Base64 group.
            // flush() alone does not emit the last deflate block.
            os.close();

            log(new String(baos.toByteArray()));

            return baos.toByteArray();
        }
        return data;
    }

    /**
     * @param txt String
     */
    private static void log(String txt) {
        logger.debug(txt);
    }

    /**
     *
     * @return A1Response
     * @throws IOException
     * @throws CapiException
     */
    private A1Response getA1Resonse() throws IOException, CapiException {
        A1Response res = getA1Resonse(con.getInputStream());
        // Closing the fully read stream lets HttpURLConnection reuse the socket for keep-alive.
        con.getInputStream().close();
        return res;
    }

    /**
     * Lancia il parser XML della risposta.
     *
     * @param is InputStream
     * @return A1Response
     */
    public static A1Response getA1Resonse(InputStream is) throws IOException, CapiException {
        // The parser is line-based and matches tag names as substrings, so each tag must start its
        // own line. Unmatched lines are ignored, and an empty stream yields an empty A1Response.
        // TSTAMP and DOCUMENT set the same fields, as do DATA and ENVELOP, so a later line
        // overrides an earlier one. A missing attribute becomes "".
        String line;
        A1Response res = new A1Response();

        while ((line = readLine(is)) != null) {
            log(line);

            if (line.indexOf("<RESPONSE ") > -1) {
                res.setId(getAttributeValue(line, "id"));
                res.setResultCode(getAttributeValue(line, "res"));
                res.setResultMessage(getAttributeValue(line, "resmessage"));
            }
            else if (line.indexOf("<TSTAMP ") > -1) {
                res.setDocumentType(getAttributeValue(line, "type"));
                res.setDocumentDatais(getAttributeValue(line, "datais"));
            }
            else if (line.indexOf("<DOCUMENT ") > -1) {
                res.setDocumentType(getAttributeValue(line, "type"));
                res.setDocumentDatais(getAttributeValue(line, "datais"));

            }
            else if (line.indexOf("<DATA ") > -1) {
                res.setDataCompression(getAttributeValue(line, "compression"));
                res.setDataEncoding(getAttributeValue(line, "encoding"));
                res.setDataName(getAttributeValue(line, "name"));
                res.setDataSize(getAttributeValue(line, "size"));
                // getData reads the raw stream up to the next '<'. The rest of the closing tag's
                // line is then read, and ignored, by the next readLine.
                res.setData(getData(is, res.isDataCompressed()));
            }
            else if (line.indexOf("<ENVELOP ") > -1) {
                res.setDataCompression(getAttributeValue(line, "compression"));
                res.setDataEncoding(getAttributeValue(line, "encoding"));
                res.setDataName(getAttributeValue(line, "name"));
                res.setDataSize(getAttributeValue(line, "size"));
                res.setData(getData(is, res.isDataCompressed()));
            }
            else if (line.toLowerCase().indexOf("<html") > -1) {
                throw new CapiException("Expected <RESPONSE> found <HTML>: probably caused by wrong A1 url.", 91003);
            }
        }

        log("\n");

        return res;
    }

    /**
     *
     * @param is InputStream
     * @param inflated boolean
     * @return byte[]
     * @throws IOException
     */
    private static byte[] getData(InputStream is, boolean inflated) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int c;

        OutputStream os = new B64DecoderOutputStream(baos);
        if (inflated) {
            os = new B64DecoderOutputStream(new InflaterOutputStream(baos));
        }
        else {
            os = new B64DecoderOutputStream(baos);
        }

        // Reading stops at the first '<' or at end of stream, and that '<' is consumed. Tabs, CR
        // and LF are dropped, so Base64 may be split across lines.
        while ((c = is.read()) > -1) {
            if (c == '<') {
                break;
            }
            if (c != '\t' && c != '\r' && c != '\n') {
                os.write(c);
            }
        }
        // close() makes the decoder emit its final group into baos before the bytes are taken.
        os.close();
        return baos.toByteArray();
    }

    /**
     *
     * @param text  String
     * @param name  String
     * @return String
     */
    private static String getAttributeValue(String text, String name) {
        try {
            // Only the first occurrence counts. For `<DATA name="a.txt" size="10">` and name
            // "size" the result is "10". A missing closing quote makes substring throw, and that
            // is returned as "".
            String toFind = name + "=\"";
            int beginIndex = text.indexOf(toFind);
            if (beginIndex == -1) {
                return "";
            }
            beginIndex += toFind.length();
            return text.substring(beginIndex, text.indexOf('"', beginIndex));
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     *
     * @param debug boolean
     */
    public static void setDebug(boolean debug) {
        A1Connection.debug = debug;
    }

    class StaticAuthenticator extends Authenticator {
        private PasswordAuthentication pa;


        public StaticAuthenticator(String username, String password) {
            // password must not be null, since toCharArray is called on it.
            pa = new PasswordAuthentication(username, password.toCharArray());
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return getRequestorType() == RequestorType.PROXY ? pa : null;
        }

    }
}

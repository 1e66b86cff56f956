/*
 * Obtains timestamps from a remote SOAP service instead of building timestamp requests locally.
 * The content is turned into Base64 text, and mark places it, with the user, the password and an
 * optional TSA URL from tsaData, into an envelope, posts it to requestedUrl using netConf, and
 * decodes the binaryoutput of a successful reply into a DER timestamp response. The byte-array
 * entry points wrap the data in a stream, the stream entry points read and encode it, and
 * timeStampHash and getMark call mark. Policy, algorithm, nonce and certReq never reach the
 * request, and the server, port and timeout setters are unsupported.
 */
package zalmeno.dts;

import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.ArubaTrustStore;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.soap.SOAPConnection;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAData;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.tsa.TSAMessageEnum;
import it.sellatec.vol.utils.Constants;
import it.sellatec.vol.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Classe di gestione dei client ARSS
 *
 */
public class ARSSDTSClient extends DTSClient {

    /**
     * Logger
     */
    private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Shared by every call; mark builds a new DocumentBuilder from it per reply because a
     * DocumentBuilder is not guaranteed to be thread-safe.
     */
    private static DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();

    static {
        // la risposta SOAP non deve contenere DTD: si evitano le entità esterne
        try {
            // If the parser does not recognise this feature, the error is only logged and the
            // factory keeps its default settings.
            df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Four placeholders, filled in order: user, password, an optional url element line that
     * carries its own newline, and the Base64 content.
     */
    private static final String TSA_REQUEST = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:arub=\"http://arubasignservice.ralvanex.it/\">\n"
            + "   <soapenv:Header/>\n"
            + "   <soapenv:Body>\n"
            + "      <arub:tsr>\n"
            + "         <MarkRequest>\n"
            + "            <user>%s</user>\n"
            + "            <password>%s</password>\n"
            + "%s"
            + "            <transport>BYNARYNET</transport>\n"
            + "            <binaryinput>%s</binaryinput>\n"
            + "         </MarkRequest>\n"
            + "      </arub:tsr>\n"
            + "   </soapenv:Body>\n"
            + "</soapenv:Envelope>";

    /**
     * Costruttore
     *
     * @param arss_server
     * @param user
     * @param password
     */
    public ARSSDTSClient(String arss_server, String user, String password) {
        // Only user and password are supplied; the other fields are empty strings.
        this.tsaData = new TSAData("", "", "", user, password, "", "");
        this.requestedUrl = arss_server;
        this.netConf = new NetworkConfig();
    }

    /**
     * Same as the constructor above, but the caller's network configuration is stored as given.
     */
    public ARSSDTSClient(String arss_server, String user, String password, NetworkConfig netConf) {
        this.tsaData = new TSAData("", "", "", user, password, "", "");
        this.requestedUrl = arss_server;
        this.netConf = netConf;
    }

    @Override
    public void initializeClient(TSAData tsaData, NetworkConfig networkConfig, String requestedUrl) throws IllegalParamException {
        // Only requestedUrl is validated, since it is the sole endpoint that mark posts to.
        if (requestedUrl == null) {
            throw new IllegalParamException("requestedUrl cannot be null in ARSSDTSClient");
        }
        this.tsaData = tsaData;
        // A missing network configuration is replaced by a default one.
        if (networkConfig == null) {
            this.netConf = new NetworkConfig();
        } else {
            this.netConf = networkConfig;
        }
        this.requestedUrl = requestedUrl;
    }

    @Override
    public void setServer(String tsaUrl, HTTP http) throws IllegalParamException {
        // The endpoint comes only from requestedUrl, so the server and timeout setters below throw
        // as well.
        throw new UnsupportedOperationException("Funzionalità non supportata");
    }

    @Override
    public void setServer(String serverAddr, int serverPort) throws IllegalParamException {
        throw new UnsupportedOperationException("Funzionalità non supportata");
    }

    @Override
    public void setTimeout(long timeOut) throws IllegalParamException {
        throw new UnsupportedOperationException("Funzionalità non supportata");
    }

    @Override
    public TimeStampToken timeStamp(String policy, String algorithm, byte[] message) throws CapiException, IOException {
        // Defaults to no nonce and certReq true, although neither value reaches the service.
        return timeStamp(policy, algorithm, message, null, true);
    }

    @Override
    public TimeStampToken timeStamp(String policy, String algorithm, InputStream message) throws CapiException, TSAException, IOException {
        return timeStamp(policy, algorithm, message, null, true);
    }

    @Override
    public TimeStampToken timeStamp(String policy, String algorithm, byte[] message, BigInteger nonce, boolean certReq) throws TSAException, CapiException, IOException {
        // Wraps the array in a stream so that the stream overload does the encoding; closing a
        // ByteArrayInputStream has no effect, so the ignored exception loses nothing.
        ByteArrayInputStream in = null;
        TimeStampToken ret = null;
        try {
            in = new ByteArrayInputStream(message);
            ret = timeStamp(policy, algorithm, in, nonce, certReq);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {

                }
            }
        }
        return ret;
    }

    @Override
    public TimeStampToken timeStamp(String policy, String algorithm, InputStream message, BigInteger nonce, boolean certReq) throws CapiException, IOException {
        byte[] encoded64;

        // il contenuto viene inviato al servizio codificato in BASE-64
        try {
            // The whole stream is read into memory before encoding; 3 input bytes become 4 Base64
            // characters, which are passed on as the "hash" argument.
            encoded64 = Utils.base64Encode(IOUtils.toByteArray(message));
            return timeStampHash(policy, algorithm, encoded64, nonce, certReq);
        } catch (CapiException ex) {
            // Only an encoding failure is mapped here, to INTERNAL_ERROR, and the original cause
            // is dropped.
            throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
        }
    }

    @Override
    public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash) throws ApiGeneralException, IOException {
        // Uses the same defaults as the timeStamp overloads.
        return timeStampHash(policy, algorithm, hash, null, true);
    }

    @Override
    public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash, BigInteger nonce, boolean certReq) throws ApiGeneralException, IOException {
        // The bytes go into binaryinput as text, so hash must already be Base64. A Capi
        // failure is logged and null is returned, while a TSP, transport or response failure
        // surfaces as IOException.
        TimeStampToken objReturn = null;
        try {

            // mark returns DER bytes; BouncyCastle throws TSPException if they are not a valid
            // timestamp response.
            TimeStampResponse tsr = new TimeStampResponse(mark(hash));
            // A response that parses but carries no token, such as a rejected status, is treated
            // like a transport failure.
            if (tsr.getTimeStampToken() == null) {
                throw new IOException("Errore nella richiesta TSA");
            }
            // The BouncyCastle token is re-encoded and parsed again into this package's
            // TimeStampToken.
            objReturn = new TimeStampToken(tsr.getTimeStampToken().getEncoded());
        } catch (TSPException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return objReturn;
    }

    @Override
    public TimeStampResponse getMark(InputStream message, boolean certReq) throws ApiGeneralException, IOException, TSAException {
        TimeStampResponse objReturn = null;
        try {

            // Same Base64 encoding as the timeStamp path, because mark sends the bytes as text.
            byte[] hash = Utils.base64Encode(IOUtils.toByteArray(message));
            // Unlike timeStampHash, the response is returned without checking for a token, so
            // callers also receive rejected statuses.
            objReturn = new TimeStampResponse(mark(hash));

        } catch (TSPException ex) {
            logger.error(ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        }
        return objReturn;
    }

    /**
     * Effettua un marco
     *
     * @param hash
     * @return
     * @throws IOException
     */
    private byte[] mark(byte[] hash) throws IOException {
        byte[] arrReturn = null;
        String url = "";
        // The url element is added only for a non-null, non-empty TSA URL; otherwise the third
        // placeholder is blank.
        if (tsaData.getTSAUrl() != null && !tsaData.getTSAUrl().isEmpty()) {
            url = "<url>" + tsaData.getTSAUrl() + "</url>\n";
        }
        String xml = String.format(TSA_REQUEST,
                tsaData.getTSAUser(), tsaData.getTSAPassword(), url, new String(hash));
        // Blocks until the service replies; the trust store from the library is used to verify the
        // server.
        String xml_ret = SOAPConnection.sendXMLUrl2(requestedUrl, xml, netConf, "\"\"", null, ArubaTrustStore.getTSRS(), false);

        try {
            DocumentBuilder db = df.newDocumentBuilder();
            Document doc = db.parse(new ByteArrayInputStream(xml_ret.getBytes()));
            // Matches return elements at any depth and uses the first one.
            NodeList nl = doc.getElementsByTagName("return");
            if (nl.getLength() > 0) {
                NodeList nl2 = doc.getElementsByTagName("return");
                if (nl2.getLength() > 0) {
                    Element objElStat = (Element) nl2.item(0);
                    NodeList nl_return_code = objElStat.getElementsByTagName("return_code");
                    // Only the return code "0000" counts as success; any other code, or a missing
                    // code or binaryoutput, leaves arrReturn null.
                    if (nl_return_code.getLength() > 0 && nl_return_code.item(0).getTextContent().equals("0000")) {
                        //PARSING
                        NodeList nl_binaryoutput = objElStat.getElementsByTagName("binaryoutput");
                        if (nl_binaryoutput.getLength() > 0) {
                            // binaryoutput holds the Base64 DER timestamp response that the
                            // callers parse.
                            arrReturn = Base64.decode(nl_binaryoutput.item(0).getTextContent());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any parse or decoding failure, including a null reply, is only logged, so the caller
            // sees the generic IOException below.
            logger.error(ex.getMessage(), ex);
        }
        // Every failure path ends here with the same message.
        if (arrReturn == null) {
            throw new IOException("Errore nella richiesta TSA");
        }
        return arrReturn;
    }

    @Override
    public byte[] stamp(InputStream is, TimeStampOptions options) {
        // A fresh 64-bit random nonce in the range 0 to 2^64-1; it is passed along but not sent to
        // the service.
        BigInteger nonce = new BigInteger(64, Util.secureRandom);
        try {
            return (timeStamp(options.getTSAPolicy(), options.getTSADigestAlgorithm().toString(), is, nonce, options.isTSACertReq())).toByteArray(false, true);
        } catch (TSAException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (ApiGeneralException ex) {
            logger.error(ex.getMessage(), ex);
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
        }
        // Every caught failure ends in null, so callers must check the result; stampEx throws
        // instead.
        return null;
    }

    /**
     * Imposta la configurazione di rete
     *
     * @param netConf
     */
    public void setNetConf(NetworkConfig netConf) {
        // Replaces the configuration without checks; the next mark call uses it.
        this.netConf = netConf;
    }

    @Override
    public byte[] stampEx(InputStream is, TimeStampOptions options) throws TSAException {
        // Same flow as stamp, but failures are reported by exception.
        BigInteger nonce = new BigInteger(64, Util.secureRandom);
        try {
            return (timeStamp(options.getTSAPolicy(), options.getTSADigestAlgorithm().toString(), is, nonce, options.isTSACertReq())).toByteArray(false, true);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            // Each failure maps to INTERNAL_ERROR, and the cause is kept only in the log.
            throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
        } catch (ApiGeneralException ex) {
            logger.error(ex.getMessage(), ex);
            throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
            throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
        }
    }
}

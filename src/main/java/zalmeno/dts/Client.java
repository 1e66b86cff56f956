package zalmeno.dts;

import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.DTMPException;
import zalmeno.dts.util.DTMPThread;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.tsa.TSAData;
import it.sellatec.ellips.capi.tsa.TSAException;
import it.sellatec.ellips.capi.tsa.TSAMessageEnum;
import it.sellatec.ellips.capi.util.DigestUtils;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Client DTS
 */
public class Client extends DTSClient {

    /**
     * Logger
     */
    private Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
    /**
     * Host di default del server DTS
     */
    private static final String DEFAULT_HOST = "tsa.sellatec.it";
    /**
     * Porta di default del server DTS
     */
    public static final int RFC_DEFAULT_PORT = 318;
    /**
     * Timeout minimo
     */
    public static final long MIN_TIMEOUT = 100;
    /**
     * Timeout di default
     */
    public static final long DEFAULT_TIMEOUT = 5 * 1000;
    /**
     * Timeout massimo
     */
    public static final long MAX_TIMEOUT = 60 * 1000;

    /**
     * When http is set, socketTransport posts to tsaUrl. In that case serverAddr, serverPort and
     * timeout are not used.
     */
    private String tsaUrl = null;

    private HTTP http = null;
    /**
     * Timeout in millisecondi per la risposta dal server
     */
    private long timeout;
    /**
     * Indirizzo di rete del server
     */
    private String serverAddr;
    /**
     * Porta TCP del server
     */
    private int serverPort;

    /**
     * Costruttore
     *
     * @throws zalmeno.dts.util.IllegalParamException
     */
    public Client() throws IllegalParamException {
        // Starts on the raw socket transport. A later setServer(String, HTTP) switches to HTTP.
        setServer(DEFAULT_HOST, RFC_DEFAULT_PORT);
        setTimeout(DEFAULT_TIMEOUT);
    }

    @Override
    public void initializeClient(TSAData tsaData, NetworkConfig networkConfig, String requestedUrl) throws IllegalParamException {
        // This class's transport never reads these three fields.
        this.tsaData = tsaData;
        if (networkConfig == null) {
            this.netConf = new NetworkConfig();
        } else {
            this.netConf = networkConfig;
        }
        this.requestedUrl = requestedUrl;
    }

    /**
     * Imposta indirizzo e porta del server
     */
    @Override
    public void setServer(String serverAddr, int serverPort) {
        this.serverAddr = serverAddr;
        this.serverPort = serverPort;
        this.http = null;
    }

    /**
     * Imposta l'URL del server e il client HTTP da utilizzare
     */
    @Override
    public void setServer(String tsaUrl, HTTP http) throws IllegalParamException {
        this.tsaUrl = tsaUrl;
        this.http = http;
    }

    /**
     * Imposta il tempo massimo di attesa per la recezione del timestamp
     * (default: 5000ms)
     *
     * @param timeOut il tempo massimo in millisecondi
     */
    @Override
    public void setTimeout(long timeOut) throws IllegalParamException {
        // Any value is stored. join(0) waits without limit, so 0 disables the timeout, and a
        // negative value makes join throw IllegalArgumentException.
        this.timeout = timeOut;

    }

    /**
     * Crea un {@link #timeStamp(java.lang.String, java.lang.String, java.io.InputStream)
     * timestamp} di un messaggio utilizzando l'algoritmo di hash specificato.
     *
     * Il nonce è impostato a NULL e il flag 'certreq' è impostato a true
     *
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param message messaggio da marcare
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws CapiException
     * @throws TSAException
     */
    @Override
    public TimeStampToken timeStamp(String policy, String algorithm, byte[] message) throws CapiException, TSAException {
        return timeStamp(policy, algorithm, message, null, true);
    }

    @Override
    public TimeStampToken timeStamp(String policy, String algorithm, InputStream message) throws CapiException, TSAException {
        return timeStamp(policy, algorithm, message, null, true);
    }

    @Override
    public TimeStampToken timeStamp(String policy, String algorithm, byte[] message, BigInteger nonce, boolean certReq) throws CapiException {
        // Every failure, including null arguments, becomes CapiException 1003 carrying only the
        // original message.
        try {
            byte[] tsReqArray = createTimeStampReq(policy, algorithm, message, nonce, certReq, false, false);
            return socketTransport(tsReqArray);

        } catch (Exception ex) {
            throw new CapiException(ex.getMessage(), CapiException.INTERNAL_ERR);
        }
    }

    private byte[] createTimeStampReq(String policyId, String hashAlgorithm,
            Object message, BigInteger nonce, boolean certReq, boolean hash,
            boolean base64) throws IllegalParamException, CapiException {

        if (hashAlgorithm == null) {
            throw new IllegalParamException("hashAlgorithm", "null");
        }
        if (message == null) {
            throw new IllegalParamException("message", "null");
        }

        try {
            TimeStampRequestGenerator tsrGen = new TimeStampRequestGenerator();
            // policyId must be a dotted OID string; a malformed value fails here and becomes
            // CapiException 1003. Null, as the callers pass for an empty setting, sends no policy.
            if (policyId != null) tsrGen.setReqPolicy(new ASN1ObjectIdentifier(policyId));
            tsrGen.setCertReq(certReq);

            // create request for digest of message
            DigestAlgorithm algo = DigestAlgorithm.valueFromJavaName(hashAlgorithm);
            if (algo == null) {
                algo = DigestAlgorithm.valueFromCadesId(hashAlgorithm);
            }
            byte[] digest = null;
            // With hash set, message must be a byte[] already holding the digest. It is used as
            // given and logged in hex at debug level.
            if (hash) {
                logger.debug("hash=" + new String(Hex.encode((byte[]) message)));
                digest = (byte[]) message;
            } else if (message instanceof InputStream) {
                digest = DigestUtils.calculate(algo, (InputStream) message);
            } else {
                digest = DigestUtils.calculate(algo, (byte[]) message);
            }

            // A null nonce yields a request without a nonce.
            TimeStampRequest req = tsrGen.generate(new ASN1ObjectIdentifier(algo.getId()), digest, nonce);

            // Only getRequest asks for Base64, because it returns the request as text.
            if (base64) {
                return Base64.encode(req.getEncoded());
            } else {
                return req.getEncoded();
            }

        } catch (Exception e) {
            logger.debug(null, e);
            throw new CapiException(e.getMessage(), CapiException.INTERNAL_ERR);
        }
    }

    @Override
    public TimeStampToken timeStamp(String policy, String algorithm, InputStream message, BigInteger nonce, boolean certReq) throws IllegalParamException, CapiException, TSAException {
        TimeStampToken tst = null;
        try {
            byte[] tsReqArray = createTimeStampReq(policy, algorithm, message, nonce, certReq, false, false);
            tst = socketTransport(tsReqArray);
        } catch (Exception ex) {
            throw new CapiException(ex.getMessage(), CapiException.INTERNAL_ERR);
        }

        return tst;
    }

    /**
     * Crea un {@link #timeStampHash(java.lang.String, java.lang.String,
     * byte[]) timestamp} di un hash di messaggio utilizzando
     * l'algoritmo specificato.
     *
     * Il nonce è impostato a NULL e il flag 'certreq' è impostato a true
     *
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param hash messaggio da marcare
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws TSAException
     * @throws CapiException
     * @throws IOException
     */
    @Override
    public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash) throws CapiException, IOException, TSAException {
        return timeStampHash(policy, algorithm, hash, null, true);
    }

    @Override
    public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash, BigInteger nonce, boolean certReq) throws IOException, CapiException {
        TimeStampToken tst = null;
        try {
            // Only a server timeout, reported as InterruptedException, is rewrapped as
            // CapiException 1003. Other failures keep their own codes.
            byte[] tsReqArray = createTimeStampReq(policy, algorithm, hash, nonce, certReq, true, false);
            tst = socketTransport(tsReqArray);
        } catch (InterruptedException ex) {
            throw new CapiException(ex.getMessage(), CapiException.INTERNAL_ERR);
        }
        return tst;
    }

    @Override
    public TimeStampResponse getMark(InputStream message, boolean certReq) throws ApiGeneralException, IOException, TSAException {
        throw new java.lang.UnsupportedOperationException("Not Implemented");
    }

    /**
     * Crea una richiesta di timestamp a partire dal documento fornito
     *
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param message dati da marcare
     * @param nonce element of the request that enables the client to verify the
     * timeliness of the response
     * @param certReq is a boolean , that if true , certificates in the PKI path
     * must be included in the reply
     * @return il reqTimeStamp in formato BASE-64
     * @throws zalmeno.dts.util.IllegalParamException
     * @throws CapiException
     */
    public String getRequest(String policy, String algorithm, byte[] message, boolean messageIsHash, BigInteger nonce, boolean certReq) throws IllegalParamException, CapiException {
        // With messageIsHash true, message is taken as the digest itself.
        byte[] tsReqArray = createTimeStampReq(policy, algorithm, message, nonce, certReq, messageIsHash, true);
        return new String(tsReqArray);
    }

    /**
     * Calcola l'Hash del documento fornito e crea una richiesta di timestamp a
     * partire dall'hash calcolato.
     *
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param message dati da marcare
     * @param nonce element of the request that enables the client to verify the
     * timeliness of the response
     * @param certReq
     * @return il reqTimeStamp in formato BASE-64
     * @throws IllegalParamException
     * @throws CapiException
     */
    public String getRequest(String policy, String algorithm, InputStream message, BigInteger nonce, boolean certReq) throws IllegalParamException, CapiException {

        byte[] tsReqArray = createTimeStampReq(policy, algorithm, message, nonce, certReq, false, true);
        return new String(tsReqArray);
    }

    /**
     * Invia una richiesta di timestamp codificata in BASE-64.
     *
     * @param tsReqBase64
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws CapiException
     * @throws IOException
     * @throws InterruptedException
     */
    public TimeStampToken sendRequest(String tsReqBase64) throws CapiException, IOException, InterruptedException {
        byte[] tsReqArray = null;
        try {
            // Decoding and re-encoding checks that the input is a well-formed TimeStampRequest
            // before anything is sent. Any error becomes CapiException 50040.
            byte[] der = Base64.decode(tsReqBase64);
            TimeStampRequest tsr = new TimeStampRequest(der);
            tsReqArray = tsr.getEncoded();
        } catch (Exception e) {
            logger.debug(null, e);
            throw new CapiException(e.getMessage(), CapiException.ENV_FATAL);
        }
        return socketTransport(tsReqArray);
    }

    private TimeStampToken socketTransport(byte[] tsReq) throws IOException, InterruptedException, CapiException {
        // HTTP takes precedence whenever a client is set. The timeout does not apply on that path.
        if (this.http != null) {
            byte[] res;
            try {
                res = http.doPost(tsaUrl, "application/timestamp-query", new ByteArrayInputStream(tsReq), null);
            } catch (CapiException e) {
                logger.debug(null, e);
                throw new CapiException("Capi Error: " + e.getMessage(), CapiException.ENV_FATAL);
            }
            return new TimeStampToken(res);
        } else {

            try {
                // The exchange runs on a daemon thread so that a hung server cannot keep the JVM
                // alive. join waits at most timeout milliseconds.
                DTMPThread dtmpt = new DTMPThread(serverAddr, serverPort, tsReq);
                dtmpt.setDaemon(true);
                dtmpt.start();
                dtmpt.join(this.timeout);
                // A thread still running after the wait is interrupted, and the call fails with the
                // timeout value in its message.
                if (dtmpt.isAlive()) {
                    dtmpt.interrupt();
                    throw new InterruptedException("Server timeout: " + this.timeout);
                }
                return new TimeStampToken(dtmpt.getData());
            } catch (DTMPException e) {
                logger.debug(null, e);
                throw new CapiException("Protocol Error: " + e.getMessage(), CapiException.ENV_FATAL);
            } catch (CapiException e) {
                logger.debug(null, e);
                throw new CapiException("Capi Error: " + e.getMessage(), CapiException.ENV_FATAL);
            }
        }
    }

    @Override
    public byte[] stamp(InputStream is, TimeStampOptions options) {
        // BigInteger(64, rnd) is never negative, ranging from 0 to 2^64 - 1. Any failure is logged
        // and null is returned.
        BigInteger nonce = new BigInteger(64, Util.secureRandom);
        try {
            return (timeStamp(options.getTSAPolicy(), options.getTSADigestAlgorithm().toString(), is, nonce, options.isTSACertReq())).toByteArray(false, true);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    @Override
    public byte[] stampEx(InputStream is, TimeStampOptions options) throws TSAException {
        // Same as stamp, but failures become TSAException INTERNAL_ERROR. A TSAException raised
        // inside passes through unchanged.
        BigInteger nonce = new BigInteger(64, Util.secureRandom);
        try {
            return (timeStamp(options.getTSAPolicy(), options.getTSADigestAlgorithm().toString(), is, nonce, options.isTSACertReq())).toByteArray(false, true);
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
        } catch (CapiException ex) {
            logger.error(ex.getMessage(), ex);
            throw new TSAException(TSAMessageEnum.INTERNAL_ERROR);
        }
    }
}

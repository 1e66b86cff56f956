package zalmeno.dts;

import zalmeno.dts.util.ApiGeneralException;
import zalmeno.dts.util.IllegalParamException;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.signature.TimeStampClient;
import it.sellatec.ellips.capi.tsa.TSAData;
import it.sellatec.ellips.capi.tsa.TSAException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Classe Client DTS
 */
public abstract class DTSClient implements TimeStampClient {

    /**
     * Shared state filled by initializeClient. The subclasses differ in which fields their
     * transport actually reads.
     */
    protected NetworkConfig netConf = null;
    protected TSAData tsaData = null;
    protected String requestedUrl;

    /**
     * Leaves all three fields unset. A subclass must set them itself or call initializeClient.
     */
    public DTSClient() {

    }

    /**
     * Calls the abstract initializeClient before the subclass's field initializers and constructor
     * body run. An override must therefore not rely on subclass state. DTSClientFactory reaches
     * subclasses only through a public constructor with exactly these three parameter types, so a
     * class loaded that way must declare one.
     */
    public DTSClient(TSAData tsaData, NetworkConfig networkConfig, String requestedUrl) throws IllegalParamException {
        this.initializeClient(tsaData, networkConfig, requestedUrl);
    }

    /**
     * Implementations differ on null. ARSSDTSClient rejects a null requestedUrl while Client
     * accepts it. Both replace a null networkConfig with a default NetworkConfig.
     */
    public abstract void initializeClient(TSAData tsaData, NetworkConfig networkConfig, String requestedUrl) throws IllegalParamException;

    /**
     * Imposta l'URL del server e il client HTTP da utilizzare
     *
     * @param tsaUrl
     * @param http
     * @throws zalmeno.dts.util.IllegalParamException
     */
    @Deprecated
    public abstract void setServer(String tsaUrl, HTTP http) throws IllegalParamException;

    /**
     * Imposta indirizzo e porta del server
     *
     * @param serverAddr
     * @param serverPort
     * @throws zalmeno.dts.util.IllegalParamException
     */
    @Deprecated
    abstract public void setServer(String serverAddr, int serverPort) throws IllegalParamException;

    /**
     * Imposta il tempo massimo di attesa per la recezione del timestamp
     * (default: 5000ms)
     *
     * @param timeOut il tempo massimo in millisecondi
     * @throws zalmeno.dts.util.IllegalParamException
     */
    @Deprecated
    abstract public void setTimeout(long timeOut) throws IllegalParamException;

    /**
     * Crea un
     * {@link #timeStamp(java.lang.String, java.lang.String, java.io.InputStream)
     * timestamp} di un messaggio utilizzando l'algoritmo di hash specificato.
     *
     * Il nonce è impostato a NULL e il flag 'certreq' è impostato a true
     *
     * @param policy
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param message messaggio da marcare
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws it.sellatec.ellips.capi.tsa.TSAException
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @throws java.io.IOException
     */
    abstract public TimeStampToken timeStamp(String policy, String algorithm, byte[] message) throws TSAException, CapiException, IOException;

    /**
     * Crea un
     * {@link #timeStamp(java.lang.String, java.lang.String, java.io.InputStream)
     * timestamp} di un messaggio utilizzando l'algoritmo di hash specificato.
     *
     * Il nonce è impostato a NULL e il flag 'certreq' è impostato a true
     *
     * @param policy
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param message messaggio da marcare
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws it.sellatec.ellips.capi.tsa.TSAException
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @throws java.io.IOException
     */
    abstract public TimeStampToken timeStamp(String policy, String algorithm, InputStream message) throws TSAException, CapiException, IOException;

    /**
     * Crea un
     * {@link #timeStamp(java.lang.String, java.lang.String, java.io.InputStream)
     * timestamp} di un messaggio utilizzando l'algoritmo di hash specificato.
     *
     * @param policy
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param message messaggio da marcare
     * @param nonce il numero casuale, se null non viene utilizzato
     * @param certReq se true il TS che verrà restituito conterrà anche la
     * catena dei certificati
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws it.sellatec.ellips.capi.tsa.TSAException
     * @throws it.sellatec.ellips.capi.core.CapiException
     * @throws java.io.IOException
     *
     */
    abstract public TimeStampToken timeStamp(String policy, String algorithm, byte[] message, BigInteger nonce, boolean certReq) throws TSAException, CapiException, IOException;

    /**
     * Crea un
     * {@link #timeStamp(java.lang.String, java.lang.String, java.io.InputStream)
     * timestamp} di un messaggio utilizzando l'algoritmo di hash specificato.
     *
     * @param policy
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param message messaggio da marcare
     * @param nonce il numero casuale, se null non viene utilizzato
     * @param certReq se true il TS che verrà restituito conterrà anche la
     * catena dei certificati
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws it.sellatec.ellips.capi.tsa.TSAException
     * @throws IOException
     * @throws zalmeno.dts.util.IllegalParamException
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    abstract public TimeStampToken timeStamp(String policy, String algorithm, InputStream message, BigInteger nonce, boolean certReq) throws IOException, TSAException, IllegalParamException, CapiException;

    /**
     * Crea un
     * {@link #timeStampHash(java.lang.String, java.lang.String,
     * byte[]) timestamp} di un hash di messaggio utilizzando
     * l'algoritmo specificato.
     *
     * Il nonce è impostato a NULL e il flag 'certreq' è impostato a true
     *
     * @param policy
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param hash messaggio da marcare
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws java.io.IOException
     * @throws it.sellatec.ellips.capi.tsa.TSAException
     * @throws it.sellatec.ellips.capi.core.CapiException
     */
    abstract public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash) throws IOException, TSAException, CapiException;

    /**
     * Crea un
     * {@link #timeStampHash(java.lang.String, java.lang.String,
     * byte[]) timestamp} di un hash di messaggio utilizzando
     * l'algoritmo specificato.
     *
     * @param policy
     * @param algorithm algoritmo di hash utilizzato per il timestamp
     * @param hash messaggio da marcare
     * @param nonce il numero casuale, se null non viene utilizzato
     * @param certReq se true il TS che verrà restituito conterrà anche la
     * catena dei certificati
     * @return Il <tt>TimeStampToken</tt> creato
     * @throws IOException
     * @throws CapiException
     */
    abstract public TimeStampToken timeStampHash(String policy, String algorithm, byte[] hash, BigInteger nonce, boolean certReq) throws CapiException, IOException;

    /**
     * Crea un
     * {@link #timeStamp(java.lang.String, java.lang.String,
     * java.io.InputStream) timestamp} di un messaggio utilizzando l'algoritmo
     * di hash specificato.
     *
     * @param message messaggio da marcare
     * @param certReq se true il TS che verrà restituito conterrà anche la
     * catena dei certificati
     * @return La <tt>TimeStampResponse</tt> ottenuta
     * @throws ApiGeneralException
     * @throws IOException
     * @throws TSAException
     */
    abstract public TimeStampResponse getMark(InputStream message, boolean certReq) throws ApiGeneralException, IOException, TSAException;
}

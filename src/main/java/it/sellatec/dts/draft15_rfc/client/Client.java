package it.sellatec.dts.draft15_rfc.client;

import it.sellatec.dts.draft15_rfc.api.pki.DTMPException;
import it.sellatec.dts.draft15_rfc.client.util.DTMPThread;
import it.sellatec.dts.draft15_rfc.client.util.DTMProtocolException;
import it.sellatec.dts.draft15_rfc.client.util.IllegalParamException;
import it.sellatec.dts.draft15_rfc.client.utils.ApiGeneralException;
import it.sellatec.dts.draft15_rfc.crypto.api.ApiCrypto;
import it.sellatec.dts.draft15_rfc.crypto.api.MessageImprint;
import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.dts.draft15_rfc.crypto.api.TSReq;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * La clase <i>Client</i> permite realizar solicitudes RFC3161.
 * 
 */
public class Client {

  private static Logger logger = Trace.getLogger( "Client" );

  /**
   * Kept for the tools' -v switch. Debug output goes to the "Client" logger, whose level is set
   * in the logging configuration, so there is nothing more to switch on here.
   */
  public static void setDebug(boolean debug) {
  }

  /** Version del API */
  public static final String VERSION = "3.1.0";

  /** Puerto por defecto del servidor RFC 3161 */
  public static final int DEFAULT_PORT = 318;

  /** Timeout minimo aceptado */
  public static final long MIN_TIMEOUT = 100;
  
  /** Timeout por defecto de las operaciones. */
  public static final long DEFAULT_TIMEOUT = 5000;

  /** Timeout maximo aceptado */
  public static final long MAX_TIMEOUT = 60000;

  /**
   * Once tsaUrl and http are set, every request goes by HTTP POST. Otherwise requests go over a
   * socket to serverAddr:serverPort.
   */
  private String tsaUrl = null;
  private HTTP http = null;

  private static final String DEFAULT_HOST = "tsa.timestamp.example";

  // Data del Server
  private long timeout;
  private String serverAddr;
  private int serverPort;

  /**
   * The defaults are applied through the validating setters. The ApiCrypto instance is created
   * only for its construction and is not kept.
   */
  public Client() {
    /*
     * Inicializacion con valores por defecto.
     */
    setServer( DEFAULT_HOST, DEFAULT_PORT );
    setTimeout( DEFAULT_TIMEOUT );

    // Inicializacion del API criptografico
    new ApiCrypto();
  }

  /**
   * Permite especificar el servidor RFC 3161.
   * 
   * @param addr Direccion del servidor. No puede ser null ni vacia.
   * @param port Puerto del servidor. Debe ser mayor que cero.
   * 
   * @throws IllegalParamException Cuando la direccion es vacia o el puerto no es valido.
   */
  public void setServer( String addr, int port ) {
    
    // The fields are assigned before the checks, so a rejected value stays stored after the
    // exception.
    this.serverAddr = addr;
    this.serverPort = port;
    this.http = null;
    
    // check parametros    
    if ( this.serverAddr == null || this.serverAddr.length() <= 0 ) {
      throw new IllegalParamException( "serverAddr", serverAddr );
    }
    
    if ( this.serverPort <=0 ) {
      throw new IllegalParamException( "serverPort", Integer.toString(serverPort) );
    }

  }

  /**
   * After this call, the socket settings are ignored by socketTransport until setServer(String,
   * int) clears http again.
   */
  public void setServer( String url, HTTP http ) {
    
    this.tsaUrl = url;
    this.http = http;
    
    //check parametros
    if ( this.tsaUrl == null || this.tsaUrl.length() <= 0 ) {
      throw new IllegalParamException( "tsaUrl", tsaUrl );
    }

    if ( http==null ) {
      throw new IllegalParamException( "http", "null" );
    }    
    
  }

  /**
   * Establece el tiempo maximo de espera para recibir una respuesta.
   * 
   * @param timeOut Timeout en milisegundos. Minimo 100 y maximo 60000.
   */
  public void setTimeout( long timeOut ) {    
   
    // Assigned only after the range check, so a rejected value is not stored. The range is 100..60000
    // ms inclusive. It is used only by the socket path, as the join limit.
    if ( timeOut < MIN_TIMEOUT || timeOut > MAX_TIMEOUT ) {
      throw new IllegalParamException( "timeout", Long.toString( timeOut ) );    
    }
    
    this.timeout = timeOut;

  }

  /**
   * Permite el timestamp del documento con el Hash indicado en algorithm y
   * la pol&iacute;tica establecida.
   * 
   * El server devuelve el Certificado de la TSA en la respuesta.
   * 
   * @param policy OID de la pol&iacute;tica del TSA utilizada para esta petici&oacute;n (puede estar vacio).
   * @param algorithm algoritmo Hash utilizado (SHA-1, RIPEMD160, MD5, etc). No puede ser null.
   * @param message Array de bytes correspondiente al mensaje para
   *          timestampear. No puede ser null.
   * 
   * @return El TimeStampToken que contiene el RFC 3161 timeStampResp.
   * @throws IllegalParamException Si hay un parametro incorrecto.
   * @throws ApiGeneralException En caso de un error aplicativo.
   * @throws IOException En caso de error E/S con la TSA.
   * @throws DTMProtocolException Si hay violaciones contra el protocolo.
   * @throws InterruptedException En el caso de que la respuesta no llega en el
   *           timeout especificado.
   */  
  public TimeStampToken timeStamp( 
      String policy, 
      String algorithm, 
      byte[] message ) throws IllegalParamException, ApiGeneralException, IOException, DTMProtocolException, InterruptedException {
    // No nonce, and the TSA certificate is requested.
    return timeStamp( policy, algorithm, message, null, true );
  }

  /**
   * Permite el timestamp del documento con el Hash indicado en algorithm y
   * la pol&iacute;tica establecida.
   * 
   * El server devuelve el Certificado de la TSA en la respuesta.
   * 
   * @param policy OID de la pol&iacute;tica del TSA utilizada para esta petici&oacute;n (puede estar vacio).
   * @param algorithm Algoritmo Hash utilizado (SHA-1, RIPEMD160, MD5, etc). No puede ser null.
   * @param message InputStream correspondiente al mensaje para timestampear. No puede ser null.
   * 
   * @return El TimeStampToken que contiene el RFC 3161 timeStampResp
   * @throws IllegalParamException Si hay un parametro incorrecto.
   * @throws ApiGeneralException En caso de un error aplicativo.
   * @throws IOException En caso de error E/S con la TSA.
   * @throws InterruptedException En el caso de que la respuesta no llega en el
   *           timeout especificado.
   */  
  public TimeStampToken timeStamp( 
      String policy, 
      String algorithm, 
      InputStream message ) throws IllegalParamException, ApiGeneralException, IOException, InterruptedException {
    return timeStamp( policy, algorithm, message, null, true );
  }

  /**
   * Permite el timestamp del documento con el Hash indicado en algorithm y
   * la pol&iacute;tica establecida.
   * 
   * @param policy OID de la pol&iacute;tica del TSA utilizada para esta petici&oacute;n (puede estar vacio).
   * @param algorithm Algoritmo Hash utilizado (SHA-1, RIPEMD160, MD5, etc). No puede ser null.
   * @param message Array de bytes correspondiente al mensaje para
   *          timestampear. No puede ser null.
   * @param nonce BigInteger, para tener la seguridad de la conexi&oacute;n. Puede ser null.
   * @param certReq Si es true el server devuelve el Certificado de la TSA en la respuesta.
   * 
   * @return el TimeStampToken que contiene el RFC 3161 timeStampResp 
   * @throws IllegalParamException Si hay un parametro incorrecto.
   * @throws ApiGeneralException En caso de un error aplicativo. 
   * @throws IOException En caso de error E/S con la TSA.
   * @throws InterruptedException En el caso de que la respuesta no llega en el timeout especificado.      
   */
  public TimeStampToken timeStamp( 
      String policy, 
      String algorithm, 
      byte[] message, 
      BigInteger nonce,
      boolean certReq ) throws IllegalParamException, ApiGeneralException, IOException, InterruptedException {
    
    // hash=false: the message is digested here. base64=false: the raw DER is sent.
    byte[] tsReqArray = createTimeStampReq( policy, algorithm, message, nonce, certReq, false, false );
    
    return socketTransport( tsReqArray );
  }    

  /**
   * Permite el timestamp del documento con el Hash indicado en algorithm y
   * la pol&iacute;tica establecida.
   * 
   * @param policy OID de la pol&iacute;tica del TSA utilizada para esta petici&oacute;n (puede estar vacio).
   * @param algorithm Algoritmo Hash utilizado (SHA-1, RIPEMD160, MD5, etc). No puede ser null.
   * @param message InputStream correspondiente al mensaje para timestampear. No puede ser null.
   * @param nonce BigInteger, para tener la seguridad de la conexi&oacute;n. Puede ser null.
   * @param certReq Si es true el server devuelve el Certificado de la TSA en la respuesta.
   * 
   * @return el TimeStampToken que contiene el RFC 3161 timeStampResp
   * @throws IllegalParamException Si hay un parametro incorrecto.
   * @throws ApiGeneralException En caso de un error aplicativo. 
   * @throws IOException En caso de error E/S con la TSA.
   * @throws InterruptedException En el caso de que la respuesta no llega en el timeout especificado.      
   */
  public TimeStampToken timeStamp( 
      String policy, 
      String algorithm, 
      InputStream message, 
      BigInteger nonce,
      boolean certReq ) throws IllegalParamException, ApiGeneralException, IOException, InterruptedException {
    
    byte[] tsReqArray = createTimeStampReq( policy, algorithm, message, nonce, certReq, false, false );
    
    return socketTransport( tsReqArray );
  }  

  
  
  /**
   * Permite el timestamp del Hash indicado, calculado con algorithm, y
   * la pol&iacute;tica establecida.
   * 
   * El server devuelve el Certificado de la TSA en la respuesta.
   * 
   * @param policy OID de la pol&iacute;tica del TSA utilizada para esta petici&oacute;n (puede estar vacio).
   * @param algorithm Algoritmo Hash utilizado (SHA-1, RIPEMD160, MD5, etc). No puede ser null.
   * @param hash Array de bytes correspondiente al HASH. No puede ser null.
   * 
   * @return El TimeStampToken que contiene el RFC 3161 timeStampResp.
   * @throws IllegalParamException Si hay un parametro incorrecto.
   * @throws ApiGeneralException En caso de un error aplicativo.
   * @throws IOException En caso de error E/S con la TSA.
   * @throws DTMProtocolException Si hay violaciones contra el protocolo.
   * @throws InterruptedException En el caso de que la respuesta no llega en el timeout especificado.
   */  
  public TimeStampToken timeStampHash( 
      String policy, 
      String algorithm, 
      byte[] hash ) throws IllegalParamException, ApiGeneralException, IOException, DTMProtocolException, InterruptedException {
    return timeStampHash( policy, algorithm, hash, null, true );
  }
  

  /**
   * Permite el timestamp del Hash indicado, calculado con algorithm, y
   * la pol&iacute;tica establecida.
   * 
   * @param policy OID de la pol&iacute;tica del TSA utilizada para esta petici&oacute;n (puede estar vacio).
   * @param algorithm Algoritmo Hash utilizado (SHA-1, RIPEMD160, MD5, etc). No puede ser null.
   * @param hash Array de bytes correspondiente al HASH. No puede ser null.
   * @param nonce BigInteger, para tener la seguridad de la conexi&oacute;n. Puede ser null.
   * @param certReq Si es true el server devuelve el Certificado de la TSA en la respuesta.
   * 
   * @return El TimeStampToken que contiene el RFC 3161 timeStampResp.
   * @throws IllegalParamException Si hay un parametro incorrecto.
   * @throws ApiGeneralException En caso de un error aplicativo.
   * @throws IOException En caso de error E/S con la TSA.
   * @throws InterruptedException En el caso de que la respuesta no llega en el timeout especificado.
   */  
  public TimeStampToken timeStampHash( 
      String policy, 
      String algorithm, 
      byte[] hash, 
      BigInteger nonce,
      boolean certReq ) throws IllegalParamException, ApiGeneralException, IOException, InterruptedException {
    
    // hash=true: the bytes are used as the digest itself and are not hashed again.
    byte[] tsReqArray = createTimeStampReq( policy, algorithm, hash, nonce, certReq, true, false );
    
    return socketTransport( tsReqArray );
  }      

  
  /**
   * Permite la generacion del RFC 3161 timeStampReq encapsulado en base64.
   * 
   * @param policy OID de la pol&iacute;tica del TSA utilizada para esta petici&oacute;n (puede estar vacio).
   * @param algorithm algoritmo Hash utilizado (SHA-1, RIPEMD160, MD5, etc). No puede ser null.
   * @param message array de bytes correspondiente al HASH o al mensaje para
   *          timestampear. No puede ser null.
   * @param messageIsHash Si es true el parametro message es un Hash, de otra forma un Message
   * @param nonce BigInteger para tener la seguridad de la conexi&oacute;n. Puede ser null.
   * @param certReq Si es true el server devuelve el Certificado de la TSA en la respuesta.
   * @return timeStampReq generado
   * @throws IllegalParamException Si hay un parametro incorrecto.
   * @throws ApiGeneralException En caso de un error aplicativo.
   */
  public byte[] getRequest( 
      String policy, 
      String algorithm, 
      byte[] message,
      boolean messageIsHash,
      BigInteger nonce, 
      boolean certReq ) throws IllegalParamException, ApiGeneralException {
    
	  // base64=true, so the output has the form that sendRequest expects.
	  return createTimeStampReq( policy, algorithm, message, nonce, certReq, messageIsHash, true );
  }

  /**
   * Genera el TimeStampReq encapsulado en base64.
   * 
   * @param policyId OID de la pol&iacute;tica del TSA utilizada para esta petici&oacute;n.
   * @param hashAlgorithm algoritmo Hash utilizado (SHA-1, RIPEMD160, MD5, etc). No puede ser null.
   * @param message InputStream correspondiente al mensaje para timestampear. No puede ser null.
   * @param nonce BigInteger para tener la seguridad de la conexi&oacute;n.
   * @param certRequest Si es true el server devuelve el Certificado de la TSA en la respuesta.
   * 
   * @return arreglo de bytes que representa el RFC 3161 timeStampReq generado.
   * 
   * @throws IllegalParamException Si hay un parametro incorrecto.
   * @throws ApiGeneralException En caso de un error aplicativo.
   */
  public byte[] getRequest(
      String policyId, 
      String hashAlgorithm, 
      InputStream message,
      BigInteger nonce, 
      boolean certRequest ) throws IllegalParamException, ApiGeneralException {
    
    return createTimeStampReq( policyId, hashAlgorithm, message, nonce, certRequest, false, true );
  }  
  
  
  /**
   * Envia al server el byte[] encapsulado en base64. Este debe contener un RFC
   * 3161 timeStampReq y devuelve el stamp generado.
   * 
   * @param tsReqBase64 Timestamp encapsulado en Base64.
   * @return El timestamp encapsulado en un TimeStampToken.
   * @throws ApiGeneralException En caso de un error aplicativo.
   * @throws IOException En caso de error E/S con la TSA.
   * @throws InterruptedException En el caso de que la respuesta no llega en el timeout especificado.
   */
  public TimeStampToken sendRequest( final byte[] tsReqBase64 ) throws ApiGeneralException, IOException, InterruptedException {

    byte[] tsReqArray = null;
    
    try {
      // lo leo de base64
      
      byte[] der = Util.base64Decode(tsReqBase64);
      
      TSReq tsr = new TSReq( der );
      tsReqArray = tsr.toByteArray( false );
    } catch (TSException e) {
      logger.debug( null, e );
      // Any failure, including a base64 decoding error, becomes an ApiGeneralException carrying
      // only the message. The cause is logged at debug level.
      throw new ApiGeneralException ( e.getMessage() );
    } catch (Exception e) {
      logger.debug( null, e );
      throw new ApiGeneralException( e.getMessage() );
    }
      
    return socketTransport ( tsReqArray );

  }  
  
  // ------ metodos privados

  private byte[] createTimeStampReq( 
      final String policyId, 
      final String hashAlgorithm,
      final Object message, 
      final BigInteger nonce, 
      final boolean certReq, 
      final boolean hash,
      final boolean base64 ) throws IllegalParamException, ApiGeneralException {
    
  	//	check parametros
  	if (hashAlgorithm == null) {
  		// Only hashAlgorithm and message are checked. policyId and nonce are passed to TSReq
  		// unchecked.
  		throw new IllegalParamException ("hashAlgorithm", "null");
  	}

  	if (message == null) {
  		throw new IllegalParamException ("message", "null");
  	}

  	try {
      MessageImprint mi = null;

      // With hash true the message must be a byte[]. Otherwise it may be an InputStream or a
      // byte[]. Any other type fails the cast, and the failure is wrapped by the catch below.
      if (hash) {
      	logger.debug( "hash=" + new String( Hex.encode( (byte[])message ) ) );
      	mi = new MessageImprint( hashAlgorithm, (byte[])message );
      	logger.debug( "msgImprint=" + mi.toString() );
      } else {
      	mi = new MessageImprint( hashAlgorithm );
      	if (message instanceof InputStream) {
          mi.update( (InputStream) message );
      	} else {
      	  mi.update( (byte[])message );
      	}
      }
      
      // base64 selects the output encoding only. The request content is the same either way.
      final TSReq tsr = new TSReq( mi, policyId, nonce, certReq );
      return tsr.toByteArray( base64 );
      
    } catch (TSException e) {
      // Both catches keep only the message text. The stack trace is visible only in the debug log.
      logger.debug( null, e );
    	throw new ApiGeneralException( e.getMessage() );
    } catch (Exception e) {
      logger.debug( null, e );
      throw new ApiGeneralException( e.getMessage() );
    }
    
  }

  private TimeStampToken socketTransport( final byte[] tsReq ) throws IOException, InterruptedException, ApiGeneralException {

    // The HTTP path does not apply the configured timeout. It uses the RFC 3161 query media type.
    if (http != null) {
      byte[] res;
      try {
        res = http.doPost( tsaUrl, "application/timestamp-query", new ByteArrayInputStream( tsReq ), null );
      } catch (CapiException e) {
        logger.debug( null, e );
        throw new ApiGeneralException( "Capi Error: " + e.getMessage() );
      }
      // The response body is handed to TimeStampToken as is.
      return new TimeStampToken( res );
      
    } else {
      try {
        // The socket exchange runs in its own thread so the wait can be bounded by join. It is a
        // daemon thread so a stuck read cannot keep the JVM alive.
        final DTMPThread dtmpt = new DTMPThread( serverAddr, serverPort, tsReq );
        
        dtmpt.setDaemon( true );
        dtmpt.start();
        // Returns after at most timeout ms even if the thread is still running.
        dtmpt.join( timeout );
      
        // Still alive means no reply within the timeout. The thread is interrupted and the timeout is
        // reported as an InterruptedException.
        if ( dtmpt.isAlive() ) {
          dtmpt.interrupt();
          throw new InterruptedException( "Server timeout: " + timeout );
        }
        
        // Reached only after the thread has ended within the timeout.
        return new TimeStampToken( dtmpt.getData() );
        
      } catch (DTMPException e) {
        // Protocol and CAPI errors are rewrapped with a prefix naming their layer.
        logger.debug( null, e );
        throw new ApiGeneralException( "Protocol Error: " + e.getMessage() ); 
      } catch (CapiException e) {
        logger.debug( null, e );
        throw new ApiGeneralException( "Capi Error: " + e.getMessage() );
      }      
    }
    
  }  
  
}

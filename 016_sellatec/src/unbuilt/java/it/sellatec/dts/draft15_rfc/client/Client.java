package it.sellatec.dts.draft15_rfc.client;

import it.sellatec.dts.draft15_rfc.api.pki.DTMPException;
import it.sellatec.dts.draft15_rfc.api.pki.DTMProtocol;
import it.sellatec.dts.draft15_rfc.client.util.DTMPThread;
import it.sellatec.dts.draft15_rfc.client.util.DTMProtocolException;
import it.sellatec.dts.draft15_rfc.client.util.IllegalParamException;
import it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException;
import it.sellatec.dts.draft15_rfc.crypto.api.MessageImprint;
import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.dts.draft15_rfc.crypto.api.TSReq;
import it.sellatec.dts.draft15_rfc.crypto.api.apiCrypto;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Trace;
import it.sellatec.ellips.capi.Util;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.bouncycastle.util.encoders.Hex;

    /**
     * This class is a client interface to an External Time-Stamping server.
     * <p>
     * This class only sends time-stamp requests and returns time-stamp tokens.
     *
     * @see TimeStampToken
     */

public class Client
{

	/** Client release                           */
    public static final String VERSION 			   = "3.1.0";

    /** Constant for the default TSServer's port */
    public static final int DEFAULT_PORT           = 318;

    /** Constant for the minimum timeout value   */
    public static final long MIN_TIMEOUT           = 100;

    /** Constant for the default timeout value   */
    public static final long DEFAULT_TIMEOUT       = 5000;

    /** Constant for the maximum timeout value   */
    public static final long MAX_TIMEOUT           = 60000;

    /** TSA server url								*/
    private String tsaUrl = null;

    /** HTTP connection	object						*/
    private HTTP http = null;

    /** TSA server used if url id null												*/
    private static final String		DEFAULT_HOST = "timestamp-server.example";

    /** timeout                                  */
    private long 		timeout;

    /** TSA server address			 	   							*/
    private String serverAddr;

    /** TSA server port                          */
    private int serverPort;

    /** enable debugging                					  		*/
    private static boolean			debugFlag = false;

// *********************************************************************************************
// *                         public
// *********************************************************************************************

    /**
     * Construct a Client object.
     * <p>
     * By default a DTMP connection to the default host on port 318 is used.
     * Default server an port can be changed using
     * {@link Client#setServer(String,int)} or
     * {@link Client#setServer(String,HTTP)}.
     *
     */
    public Client()
    {
    	
      setServer(DEFAULT_HOST,DEFAULT_PORT);
      setTimeout(DEFAULT_TIMEOUT);
      new apiCrypto(); // constructed for its side effects
     
    }

// *********************************************************************************************

    /**
     * Set the server Host name or IP address and port number for DTMP connections.
     *
     * @param serverAddr host name or IP address
     * @param serverPort host port
     */

    public void setServer(String serverAddr, int serverPort)
    {
      this.serverAddr=serverAddr;
      this.serverPort=serverPort;
      this.http=null;

      if( this.serverAddr==null || this.serverAddr.length()<=0 )
        throw new IllegalParamException("serverAddr", this.serverAddr);

      if( this.serverPort<=0 )
        throw new IllegalParamException("serverPort", Integer.toString(this.serverPort));
    }

// *********************************************************************************************

    /**
     * Set the server URL (HTTP transport) and the HTTP connection object
     *
     * @param url URL of the TSA server
     * @param httpObj HTTP connection object.
     */

    public void setServer(String url,HTTP httpObj)
    {
      this.tsaUrl=url;
      this.http=httpObj;

      if( this.tsaUrl==null || this.tsaUrl.length()<=0 )
        throw new IllegalParamException("tsaUrl", this.tsaUrl);

      if (this.http==null)
        throw new IllegalParamException("http", "null");
    }

// *********************************************************************************************

    /**
     * Set the timeout for the socket connection to the TSA in milliseconds (DTMP transport)
     *
     * @param timeout
     */

    public void setTimeout(long timeout)
    {
      this.timeout = timeout;
      if (this.timeout<MIN_TIMEOUT || this.timeout>MAX_TIMEOUT)
        throw new IllegalParamException("timeout", Long.toString(this.timeout));
    }

// *********************************************************************************************

    /**
     * Send a Time-Stamp request to the server.
     * <p>
     *
     * @param policy the policy that the TSA must use in producing the TST.
     *               This parameter is optional; if it's <code>null</code> no policy
     *               value is specified in the <code>TSReq</code> object.
     * @param hashAlgorithm The hash algorithm to be used in producing the Time-Stamp.
     * @param message The message to Time-Stamp.
     * @return the time-stamp token returned by the TSA.
     * @exception IllegalParamException invalid parameter found
     * @exception apiGeneralException general exception
     * @exception IOException transport error
     * @exception DTMProtocolException DTMP protocol error
     */

    public TimeStampToken timeStamp(String policy, String hashAlgorithm, byte[] message)
      throws
      IllegalParamException,
      apiGeneralException,
      IOException, DTMProtocolException, InterruptedException
    {
      return timeStamp(policy, hashAlgorithm, message, null, true);
    }

// *********************************************************************************************

    /**
     * Send a Time-Stamp request to the server.
     * <p>
     *
     * @param policy the policy that the TSA must use in producing the TST.
     *               This parameter is optional; if it's <code>null</code> no policy
     *               value is specified in the <code>TSReq</code> object.
     * @param hashAlgorithm The hash algorithm to be used in producing the Time-Stamp.
     * @param inputStream The message to Time-Stamp.
     * @return the time-stamp token returned by the TSA.
     * @exception IllegalParamException invalid parameter found
     * @exception apiGeneralException general exception
     * @exception IOException transport error
     */

    public TimeStampToken timeStamp(String policy, String hashAlgorithm, InputStream inputStream)
      throws
      IllegalParamException,
      apiGeneralException,
      IOException, InterruptedException
    {
      return timeStamp(policy, hashAlgorithm, inputStream, null, true);
    }

// *********************************************************************************************

    /**
     * Send a Time-Stamp request to the server.
     * <p>
     *
     * @param policy the policy that the TSA must use in producing the TST.
     *               This parameter is optional; if it's <code>null</code> no policy
     *               value is specified in the <code>TSReq</code> object.
     * @param hashAlgorithm The hash algorithm to be used in producing the Time-Stamp.
     * @param nonce A large random number with a high probability that it is
     * generated only once; this parameter is optional and, if the vaue is
     * <code>null</code>, the nonce is not sent.
     * @param certReq If certReq is true, the TSA must provide the
     *             TimeStampToken certificates in the response; the certificates are
     *             set in a SignedData object; this parameter is optional and,
     *             by default, it's set to <code>true</code>.
     * @param message The message to Time-Stamp.
     * @return the time-stamp token returned by the TSA.
     * @exception IllegalParamException invalid parameter found
     * @exception apiGeneralException general exception
     * @exception IOException transport error
     */

    public TimeStampToken timeStamp(
      String    policy,
      String    hashAlgorithm,
      byte[]    message,
      BigInteger  nonce,
      boolean   certReq
      )
      throws
      IllegalParamException,
      apiGeneralException,
      IOException, InterruptedException
    {
      byte[] tsReqBytes = createTimeStampReq(policy, hashAlgorithm, message, nonce, certReq, false, false);
      return  socketTransport(tsReqBytes);
    }

// *********************************************************************************************

    /**
     * Send a Time-Stamp request to the server.
     * <p>
     *
     * @param policy the policy that the TSA must use in producing the TST.
     *               This parameter is optional; if it's <code>null</code> no policy
     *               value is specified in the <code>TSReq</code> object.
     * @param hashAlgorithm The hash algorithm to be used in producing the Time-Stamp.
     * @param nonce A large random number with a high probability that it is
     * generated only once; this parameter is optional and, if the vaue is
     * <code>null</code>, the nonce is not sent.
     * @param certReq If certReq is true, the TSA must provide the
     *             TimeStampToken certificates in the response; the certificates are
     *             set in a SignedData object; this parameter is optional and,
     *             by default, it's set to <code>true</code>.
     * @param inputStream The message to Time-Stamp.
     * @return the time-stamp token returned by the TSA.
     * @exception IllegalParamException invalid parameter found
     * @exception apiGeneralException general exception
     * @exception IOException transport error
     */

    public TimeStampToken timeStamp(
      String    policy,
      String    hashAlgorithm,
      InputStream inputStream,
      BigInteger  nonce,
      boolean   certReq
      )
      throws
      IllegalParamException,
      apiGeneralException,
      IOException, InterruptedException
    {
      byte[] tsReqBytes = createTimeStampReq(policy, hashAlgorithm, inputStream, nonce, certReq, false, false);
      return  socketTransport(tsReqBytes);
    }

// *********************************************************************************************

    /**
     * Send a Time-Stamp request to the server.
     * <p>
     *
     * @param policy the policy that the TSA must use in producing the TST.
     *               This parameter is optional; if it's <code>null</code> no policy
     *               value is specified in the <code>TSReq</code> object.
     * @param hashAlgorithm The hash algorithm to be used in producing the Time-Stamp.
     * @param message The hash to Time-Stamp.
     * @return the time-stamp token returned by the TSA.
     * @exception IllegalParamException invalid parameter found
     * @exception apiGeneralException general exception
     * @exception IOException transport error
     */

    public TimeStampToken timeStampHash(String policy, String hashAlgorithm, byte[] message)
      throws
      IllegalParamException,
      apiGeneralException,
      IOException, DTMProtocolException, InterruptedException
    {
      return timeStampHash(policy, hashAlgorithm, message, null, true);
    }

// *********************************************************************************************

    /**
     * Send a Time-Stamp request to the server.
     * <p>
     *
     * @param policy the policy that the TSA must use in producing the TST.
     *               This parameter is optional; if it's <code>null</code> no policy
     *               value is specified in the <code>TSReq</code> object.
     * @param hashAlgorithm The hash algorithm to be used in producing the Time-Stamp.
     * @param nonce A large random number with a high probability that it is
     * generated only once; this parameter is optional and, if the vaue is
     * <code>null</code>, the nonce is not sent.
     * @param certReq If certReq is true, the TSA must provide the
     *             TimeStampToken certificates in the response; the certificates are
     *             set in a SignedData object; this parameter is optional and,
     *             by default, it's set to <code>true</code>.
     * @param hash The hash to Time-Stamp.
     * @return the time-stamp token returned by the TSA.
     * @exception IllegalParamException invalid parameter found
     * @exception apiGeneralException general exception
     * @exception IOException transport error
     */

    public TimeStampToken timeStampHash(
      String    policy,
      String    hashAlgorithm,
      byte[]    hash,
      BigInteger  nonce,
      boolean   certReq
      )
      throws
      IllegalParamException,
      apiGeneralException,
      IOException, InterruptedException
    {
      byte[] tsReqBytes = createTimeStampReq(policy, hashAlgorithm, hash, nonce, certReq, true, false);
      return  socketTransport(tsReqBytes);
    }

// *********************************************************************************************
// SOME METHODS FOR SEPARATING REQUEST CREATION FROM TRANSPORT
// *********************************************************************************************

    public byte[] getRequest(

      String    policy,
      String    hashAlgorithm,
      byte[]    hash,
      boolean   isHash,
      BigInteger  nonce,
      boolean   certReq
      )
      throws
      IllegalParamException,
      apiGeneralException
    {
      return createTimeStampReq(policy, hashAlgorithm, hash, nonce, certReq, isHash, true);
    }

// *********************************************************************************************

    public byte[] getRequest(
      String    policy,
      String    hashAlgorithm,
      InputStream input,
      BigInteger  nonce,
      boolean   certReq
      )
      throws
      IllegalParamException,
      apiGeneralException
    {
      return createTimeStampReq(policy, hashAlgorithm, input, nonce, certReq, false, true);
    }

// *********************************************************************************************

    public TimeStampToken sendRequest(byte[] request)
    throws apiGeneralException, IOException, InterruptedException
    {
      byte[] tsReqBytes = null;
      try {
        byte[] reqBytes = Util.base64Decode(request);
        tsReqBytes = new TSReq(reqBytes).toByteArray(false);
      } catch (TSException e) {
        if (debugFlag) Trace.print(e);
        throw new apiGeneralException(e.getMessage());
      } catch (Exception e) {
        if (debugFlag) Trace.print(e);
        throw new apiGeneralException(e.getMessage());
      }
      return socketTransport(tsReqBytes);
    }

// *********************************************************************************************
// debug
// *********************************************************************************************

    /** enable debugging                           */

    public static void setDebug(boolean debugFlag)
    {
    	  Client.debugFlag = debugFlag;
    	  TSReq.setDebug(debugFlag);
    	  DTMProtocol.setDebug(debugFlag);
    }

// *********************************************************************************************
// private
// *********************************************************************************************

  /** set a Time-Stamp request to the server              */

    private byte[] createTimeStampReq(
      String policy,
      String hashAlgorithm,
      Object  imprintObj,
      BigInteger  nonce,
      boolean certReq,
      boolean  isHash,
      boolean isBase64
    )
      throws
      IllegalParamException,
      apiGeneralException
    {
      if( hashAlgorithm==null )
         throw new IllegalParamException("hashAlgorithm", "null");
      if( imprintObj==null )
        throw new IllegalParamException("message", "null");

      try
      {
        MessageImprint imprint = null;
        if( isHash ) {
          if (debugFlag) System.err.println("hash="+new String(Hex.encode(((byte[])imprintObj))));
          imprint = new MessageImprint(hashAlgorithm, ((byte[])imprintObj));
          if (debugFlag) System.err.println("msgImprint="+imprint.toString());
        }
        else {
        	imprint = new MessageImprint(hashAlgorithm);
        	if (imprintObj instanceof InputStream)
        	   imprint.update((InputStream)imprintObj);
          else imprint.update((byte[])imprintObj);
        }
        TSReq req = new TSReq(imprint, policy, nonce, certReq);
        return req.toByteArray(isBase64);
      }
      catch( TSException e )
      {
       if (debugFlag) Trace.print(e);
       throw new apiGeneralException(e.getMessage());
      }
      catch( Exception e )
      {
        if (debugFlag) Trace.print(e);
        throw new apiGeneralException(e.getMessage());
      }
    }

// *********************************************************************************************

    /** implements DTMP or HTTP connections according to setServer method used */

    private TimeStampToken socketTransport(byte[] tsReqBytes)
    throws IOException, InterruptedException, apiGeneralException
    {
    	if( http!=null )
    	{
        byte[] tsRespBytes = null;
        try
        {
          // POST METHOD
          tsRespBytes = http.doPost(tsaUrl, "application/timestamp-query", new ByteArrayInputStream(tsReqBytes), null);
        }
        catch (CapiException e)
        {
          if( debugFlag ) Trace.print(e);
          throw new apiGeneralException("Capi Error: " +e.getMessage());
        }

      // TIME-STAMP TOKEN

        return new TimeStampToken(tsRespBytes);
      }
      else
      {

        try
        {
            DTMPThread dt = new DTMPThread(serverAddr,serverPort,tsReqBytes,debugFlag);
                       dt.setDaemon(true);
                       dt.start();
                       dt.join(timeout);
            if (dt.isAlive())
            {
                               dt.interrupt();
                      throw new InterruptedException( "Server timeout: " +timeout);
            }
            return new TimeStampToken(dt.getData());
        }
        catch (DTMPException e)
        {
          if( debugFlag ) Trace.print(e);
          throw new apiGeneralException("Protocol Error: " +e.getMessage());
        }
        catch (CapiException e)
        {
          if( debugFlag ) Trace.print(e);
          throw new apiGeneralException("Capi Error: " +e.getMessage());
        }
      }
    }

// *********************************************************************************************

}

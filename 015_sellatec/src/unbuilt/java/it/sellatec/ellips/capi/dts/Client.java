package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.SellatecProvider;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Util;
import it.sellatec.ellips.capi.dts.util.DTMProtocolException;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.dts.util.apiGeneralException;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 *
 * A class that provides an interface to a DTS client API. It allows to create
 * a timestamp token from many input formats such as pre-computed message or
 * bytestream and many output formats such as String or binary.
 * <p>
 * Internally this class acts as wrapper for <code>it.sellatec.dts.draft15_rfc.client.Client</code>
 * class.
 *
 * @see it.sellatec.dts.draft15_rfc.client.Client
 *
 */

public class Client
implements DTSClient
{
    /**
     * Port to use for the TS server if none is supplied by the user.
     *
     * Default value is 318 (rfc3161).
     */
    public static final int RFC_DEFAULT_PORT = 318;

    /**
     * Minimum allowed timeout value for TS transactions.
     */
    public static final long MIN_TIMEOUT = 100;

    /**
     * Default timeout to use in TS transactions.
     *
     * Zero and infinite timeouts may block a thread for indefinite times,
     * so we set a default timeout of 5 seconds. Applications that really need
     * a zero or infinite timeout value have to
     * explicitly set such a value with <code>setTimeout()</code>.
     *
     * @see setTimeout
     */
    public static final long DEFAULT_TIMEOUT = 5000;

    /**
     * Maximum valid value for a timeout.
     *
     * Default value is 60000 milliseconds (60 seconds).
     */
    public static final long MAX_TIMEOUT = 60000;

    private it.sellatec.dts.draft15_rfc.client.Client delegate = null;

    /**
     * Creates a new <code>Client</code> object with default values.
     * The built-in default TS server is used.
     * Default timeout for TS transactions is 5 seconds.
     *
     * @throws  IllegalParamException	If an error occurred during initialization.
     */
    public Client() throws IllegalParamException {
	try {
	    SellatecProvider.addAsProvider(true);
	} catch (CapiException ce) {
	    throw new IllegalParamException(ce.getMessage());
	}
	try {
	    delegate = new it.sellatec.dts.draft15_rfc.client.Client();
	} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
	    throw new IllegalParamException(ipe.getMessage());
	}
	
	// set defaults
	setServer(defaultServer,RFC_DEFAULT_PORT);
	setTimeout(DEFAULT_TIMEOUT);
    }
    
    /**
     * Method to change TS server to use.
     * The server can be changed at any time and the new value takes
     * effect in the next TS transaction.
     *
     * @param serverName    Name of server to use.
     * @param port          Port of server to use.
     *
     * @exception IllegalParamException if the server parameters are invalid.
     */
    public void setServer(String serverName, int port) throws IllegalParamException {
	try {
	    delegate.setServer(serverName, port);
	} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
	    throw new IllegalParamException(ipe.getMessage());
	}
    }

    /**
     * Method to change TS server to use.
     * The server can be changed at any time and the new value takes
     * effect in the next TS transaction.
     *
     * @param serverName    URL of server to use.
     * @param http          <code>HTTP</code> object associated to this
	 * <code>DTSClient</code> object.
     *
     * @exception IllegalParamException if serverName is null.
     */
    public void setServer(String serverName, HTTP http) throws IllegalParamException {
	try {
	    delegate.setServer(serverName, http);
	} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
	    throw new IllegalParamException(ipe.getMessage());
	}
    }

    /**
     * Changes the timeout to use for TS transactions.
     * <p>
     * Internally, timeouts less than MIN_TIMEOUT are silently upped to
     * MIN_TIMEOUT. Timeouts greater than MAX_TIMEOUT are rejected as errors.
     *
     * @param millis    Milliseconds to use for timeout.
     * @exception IllegalParamException if the timeout value is greater than
     *				   MAX_TIMEOUT.
     */
    public void setTimeout(long millis) throws IllegalParamException {
	try {
	    delegate.setTimeout(millis);
	} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
	    throw new IllegalParamException(ipe.getMessage());
	}
    }

    /**
     * Sends a pre-computed timestamp request to the server and returns the
     * timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     * <p>
     * The message digest algorithm used to compute the hash depends on the 
     * DTS server capabilities.  
     * <p>
     * The server is instructed to use the server's default timeout for all
     * TS transactions.  
     * If notarized voucher is requested, the subscriber's certificate is 
     * included in the TST along with the timestamp itself.
     * <p>
     * @param username	            User ID for the request.
     * @param password	            Password to authenticate the user on the server.
     * @param digest		            Pre-computed hash value of the message to be timestamped.
     *
     * @throws	IllegalParamException if either the user ID provided is empty or an internal integrity control fails.
     * @throws	apiGeneralException if an error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     *
     * @return The timestamp token received from the remote TSA server.
     */
    public TimeStampToken timeStamp(String username, String password, byte[] digest)
	throws IllegalParamException, apiGeneralException, IOException, DTMProtocolException, InterruptedException {
	return timeStamp(username, password, digest, null, true);
    }

    /**
     * Sends a pre-computed timestamp request to the server and returns the
     * timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     * <p>
     * The message digest algorithm used to compute the hash depends on the 
     * DTS server capabilities.  
     * <p>
     * The method uses the server's default timeout for all operations.  
     * If voucher is notarized, the TSA certificate is always included in the 
     * request.
     * <p>
     * @param userid 	User ID for the request.
     * @param password 	Password to authenticate the user on the server.
     * @param data		    Data to be timestamped.
     * @param voucher      Voucher requested. This is an integer value which could 
     * be used to correlate the original request with other information.
     * @param notarizedVoucher	If true, the TSA server includes the TSA certificate 
     * in the response message.
     * @return The timestamp token received from the remote TSA server.
     * @throws IllegalParamException if either the data provided is empty or the credentials format is invalid.
     *
     * @throws apiGeneralException if an high level error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     */
    public TimeStampToken timeStamp(String userid, String password, byte[] data, BigInteger voucher, boolean notarizedVoucher)
	throws IllegalParamException, apiGeneralException, IOException, InterruptedException, DTMProtocolException  {

	TimeStampToken tst = null;
	it.sellatec.dts.draft15_rfc.client.TimeStampToken real_tst = null;
	try {
	    real_tst = delegate.timeStamp(userid,password,data,voucher,notarizedVoucher);
	    tst = new TimeStampToken(real_tst.toByteArray(false));
	} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException ae) {
	    throw new apiGeneralException(ae.getMessage());
	} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
	    throw new IllegalParamException(ipe.getMessage());
	}
	return tst;
    }
    
    /**
     * Sends a timestamp request to the server for the data read from inputStream and
     * returns the timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     * <p>
     * The Hash is calculated by the client using the hash algorithm chosen
     * according to DTS server capabilities.  
     * <p>
     * The server is instructed to use the server's default timeout for all
     * operations.  
     * <p>
     * @param userid  User ID for the request.
     * @param password  Password to authenticate the user on the server.
     * @param inputStream A stream to the data to timestamp.
     * @return The timestamp token received from the remote TSA server.
     *
     * @throws IllegalParamException if either the credentials are empty or an internal integrity control fails.
     * @throws apiGeneralException if an error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     */
    public TimeStampToken timeStamp(String userid, String password, InputStream inputStream)
	throws IllegalParamException, apiGeneralException, IOException, InterruptedException, DTMProtocolException {
	return timeStamp(userid, password, inputStream, null, true);
    }
    
    /**
     * Sends a timestamp request to the server for the data read from inputStream and
     * returns the timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     * <p>
     * The Hash is calculated by the client using the hash algorithm chosen
     * according to DTS server capabilities. 
     * <p>
     * The server is instructed to use the server's default timeout for all
     * operations.  
     * <p>
     * If voucher option is present, the TSA certificate is always included in the 
     * same request.
     * <p>
     * @param userid 	User ID for the request.
     * @param password 	Password to authenticate the user on the server.
     * @param inputStream	    A stream to the data to timestamp.
     * @param voucher      Voucher requested. This is an integer value which could 
     * be used to correlate the original request with other information.
     * @param notarizedVoucher	If true, the DTS Server includes the TSA certificate 
     * in the response message.
     * @return The timestamp token received from the remote TSA server.
     * @throws IllegalParamException if either the credentials are empty or an internal integrity control fails.
     * @throws apiGeneralException if an error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     */
    public TimeStampToken timeStamp(String userid, String password, InputStream inputStream, BigInteger voucher, boolean notarizedVoucher)
	throws IllegalParamException, apiGeneralException, IOException, InterruptedException, DTMProtocolException  {

	TimeStampToken tst = null;
	it.sellatec.dts.draft15_rfc.client.TimeStampToken real_tst = null;
	try {
	    real_tst = delegate.timeStamp(userid,password,inputStream,voucher,notarizedVoucher);
	    tst = new TimeStampToken(real_tst.toByteArray(false));
	} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException ae) {
	    throw new apiGeneralException(ae.getMessage());
	} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
	    throw new IllegalParamException(ipe.getMessage());
	}
	return tst;
    }
	
	/**
	 * Sends a plain-text timestamp request to the server and returns the timestamp
	 * token received.
	 * This method makes request authentication optional.
	 * If authentication is not provided, the request is sent anonymously. The
	 * TSA server decides if an anonymous client is allowed to get anonymous
	 * responses or not according to its current policy.
	 * <p>
	 * @param userid  User ID for the request.
	 * @param password	Password to authenticate the user on the server.
	 * @param data		    The plaintext to be timestamped.
	 * @return The timestamp token received from the remote TSA server.
	 *
	 * @throws  IllegalParamException if either the data provided is empty or the credentials format is invalid.
	 * @throws	IOException if a connection problem occurs.                 
	 * @throws	DTMProtocolException if the content of the request is invalid or
	 * if the content of the response is invalid.  
	 * @throws	InterruptedException if the thread is interrupted.  
	 * @throws  apiGeneralException if any other error occurs. 
	 */
	public TimeStampToken timeStampHash(String userid, String password, byte[] data)
	throws IllegalParamException, apiGeneralException, IOException, DTMProtocolException, InterruptedException {
		return timeStampHash(userid, password, data, null, true);
	}
	
	/**
	 * Sends a plain-text timestamp request to the server and returns the timestamp
	 * token received.
	 * This method makes request authentication optional.
	 * If authentication is not provided, the request is sent anonymously. The
	 * TSA server decides if an anonymous client is allowed to get anonymous
	 * responses or not according to its current policy.
	 * <p>
	 * If voucher is notarized, the TSA certificate is always included in the 
	 * same request.
	 * <p>
	 * @param userid  User ID for the request.
	 * @param password	Password to authenticate the user on the server.
	 * @param data		    The plaintext to be timestamped.
	 * @param voucher      Voucher to be included in the request.
	 * @param notarizedVoucher	If true, the TSA certificate is included in the response message.
	 * @return The timestamp token received from the remote TSA server.
	 *
	 * @throws  IllegalParamException if either the data provided is empty or the credentials format is invalid.
	 * @throws	IOException if a connection problem occurs.                 
	 * @throws	DTMProtocolException if the content of the request is invalid or
	 * if the content of the response is invalid.  
	 * @throws	InterruptedException if the thread is interrupted.  
	 * @throws  apiGeneralException if any other error occurs. 
	 */
	public TimeStampToken timeStampHash(String userid, String password, byte[] data, BigInteger voucher, boolean notarizedVoucher)
	throws IllegalParamException, apiGeneralException, IOException, InterruptedException, DTMProtocolException {
		TimeStampToken tst = null;
		it.sellatec.dts.draft15_rfc.client.TimeStampToken real_tst = null;
		try {
			real_tst = delegate.timeStampHash(userid,password,data,voucher,notarizedVoucher);
			tst = new TimeStampToken(real_tst.toByteArray(false));
		} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException ae) {
			throw new apiGeneralException(ae.getMessage());
		} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
			throw new IllegalParamException(ipe.getMessage());
		}
		return tst;
	}
    
    /**
     * Generate a string in Base64 format representing the timestamp request.
     * Such a request can then be sent to other well-behaving DTS clients (for
     * example, a batch client).
     *
     * @param userid	    User ID for the request.
     * @param password	    Password to authenticate the user on the server.
     * @param digest	    Pre-computed hash value of the message to be timestamped.
     * @param isHashed	    <code>true</code> if the data supplied is pre-hashed.
     * @param voucher       Voucher to be included in the request.
     * @param voucherNot    <code>true</code> if voucher notarization is needed.
     * @return string	    A string in Base64 form representing the TS request.
     * @exception IllegalParamException if any of the parameters is invalid.
     * @exception apiGeneralException on API internal errors.
     */

    public String getRequest(String userid, String password, byte[] digest, boolean isHashed, BigInteger voucher, boolean voucherNot)
	throws IllegalParamException, apiGeneralException {

	String request = null;
	try {
	    request = Util.newString(delegate.getRequest(userid, password, digest, isHashed, voucher, voucherNot));
	} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException ae) {
	    throw new apiGeneralException(ae.getMessage());
	} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
	    throw new IllegalParamException(ipe.getMessage());
	}
	return request;
    }

    /**
     * Generate a string in Base64 format representing the timestamp request.
     * Such a request can then be sent to other well-behaving DTS clients (for
     * example, a batch client).
     *
     * @param userid	    User ID for the request.
     * @param password	    Password to authenticate the user on the server.
     * @param inputStream   Stream to the data to be timestamped.
     * @param voucher       Voucher to be included in the request.
     * @param voucherNot    <code>true</code> if voucher notarization is needed.
     * @return string	    A string in Base64 form representing the TS request.
     * @exception IllegalParamException if any of the parameters is invalid.
     * @exception apiGeneralException on API internal errors.
     */
    public String getRequest(String userid, String password, InputStream inputStream, BigInteger voucher, boolean voucherNot)
	throws IllegalParamException, apiGeneralException {

	String request = null;
	try {
	    request = Util.newString(delegate.getRequest(userid, password, inputStream, voucher, voucherNot));
	} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException ae) {
	    throw new apiGeneralException(ae.getMessage());
	} catch (it.sellatec.dts.draft15_rfc.client.util.IllegalParamException ipe) {
	    throw new IllegalParamException(ipe.getMessage());
	}
	return request;
    }

     /**
     * Directly send a pre-formatted timestamp request expressed in Base64
     * format to the server.
     *
     * @param request	A Base64 string representing a timestamp request.
     * @return The timestamp received from the server.
     * @exception apiGeneralException if an API error occurs.
     * @exception IOException if a connection problem occurs.
     * @exception InterruptedException if the waiting thread is interrupted
     *                 while waiting for the server response.
     */
    public TimeStampToken sendRequest(String request)
	throws apiGeneralException, IOException, InterruptedException {
	TimeStampToken tst = null;
	it.sellatec.dts.draft15_rfc.client.TimeStampToken real_tst = null;
	try {
	    byte[] b_request = Util.getBytes(request);
	    real_tst = delegate.sendRequest(b_request);
	    tst = new TimeStampToken(real_tst.toByteArray(false));
	} catch (CapiException ce) {
	    throw new apiGeneralException(ce.getMessage());
	} catch (it.sellatec.dts.draft15_rfc.client.utils.apiGeneralException ae) {
	    throw new apiGeneralException(ae.getMessage());
	}
	return tst;
    }

    /**
     * Enable/disable debug printing to command line.
     *
     * @param debug @code{true} to enable debugging
     */

    public static void setDebug(boolean debug) {
	it.sellatec.dts.draft15_rfc.client.Client.setDebug(debug);
    }

    // Decodes a string stored XOR-masked in the class file.
    private static String decode(final char[] buf) {
	for (int i = 0; i < buf.length; ++i) {
	    buf[i] ^= "pJ@rx".charAt(i%5);
	}
	return new String(buf).intern();
    }

    private static final String defaultServer = decode("".toCharArray());
}

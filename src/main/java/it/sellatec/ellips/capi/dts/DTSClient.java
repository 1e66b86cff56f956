package it.sellatec.ellips.capi.dts;

import zalmeno.dts.util.DTMProtocolException;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import zalmeno.dts.util.ApiGeneralException;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 *
 * An interface to a DTS client API. It allows to create a timestamp token from
 * many input formats such as pre-computed message or bytestream and many output
 * formats such as String or binary.
 */
public interface DTSClient
{

    /**
     * Changes the timeout to use for TS transactions, depending on the implementing protocol.  
     *
     * @param millis    Milliseconds to use for timeout.
     * @throws IllegalParamException if the timeout value is invalid.
     */
    public void setTimeout(long millis) throws IllegalParamException;
    
    /**
     * Sets the TS server address and port and the HTTP proxy to be used
     * when connecting to it.
     * 
     * @param server	URL of server to use.
     * @param proxy      HTTP proxy to use.
     *
     * @throws IllegalParamException if the server parameter is invalid.
     */
    public void setServer(String server, HTTP proxy) throws IllegalParamException;
    
    /**
     * Sets the remote server to obtain the timestamp.
     * @param hostname	The hostname of the timestamping server.
     * @param port	The port that the remote server listens upon.
     * @throws IllegalParamException	If the server parameter is invalid.	
     */
    public void setServer(String hostname, int port) throws IllegalParamException;
    
    
    /**
     * Sends a pre-computed timestamp request to the server and returns the
     * timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     *
     * <p>
     * The server is instructed to use its default timeout for all operations.  
	 * If notarized voucher is requested, the subscriber's certificate is included
	 * in Timestamp Token along with the timestamp.
     * <p>
     * @param username	    User ID for the request.
     * @param password	    Password to authenticate the user on the server.
     * @param digest	    Pre-computed hash value of the message to be timestamped.
     *
     * @throws	IllegalParamException if either the user ID provided is empty or an internal integrity control fails.
     * @throws	ApiGeneralException if an error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     *
     * @return The timestamp token received from the remote TSA server.
     */
	public TimeStampToken timeStamp(String username, String password, byte[] digest)
	throws IllegalParamException, ApiGeneralException, IOException, DTMProtocolException, InterruptedException;

    /**
     * Sends a pre-computed timestamp request to the server and returns the
     * timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     *
     * <p>
     * The message digest algorithm used to compute the hash depends on the 
     * DTS server capabilities.
     * <p>
     * The server is instructed to use the DTS server default timeout for all operations.  
     * If voucher is notarized, the TSA certificate is always included in the 
     * same request.
     * <p>
     *
     * @param username	    User ID for the request.
     * @param password	    Password to authenticate the user on the server.
     * @param inputStream   Stream to the data to be timestamped.
	 *
     * @throws	IllegalParamException if either the user ID provided is empty or an internal integrity control fails.
     * @throws	ApiGeneralException if an error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     *
	 * @return The timestamp received from the server.
     */
    public TimeStampToken timeStamp(String username, String password, InputStream inputStream)
    throws IllegalParamException, ApiGeneralException, IOException, InterruptedException, DTMProtocolException;
    


    /**
     * Sends a pre-computed timestamp request to the server and returns the
     * timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     *
     * <p>
     * The message digest algorithm used to compute the hash depends on the 
     * DTS server capabilities.
     * <p>
     * The method uses the server's default timeout for all operations.  
	 * If notarized voucher is requested, the subscriber's certificate is included
	 * in Timestamp Token along with the timestamp.
     * <p>
     *
     * @param username	    User ID for the request.
     * @param password	    Password to authenticate the user on the server.
     * @param digest	    Pre-computed hash value of the message to be timestamped.
     * @param voucher       Voucher requested. This is an integer value which could 
     * be used to correlate the original request with other information.
     * @param notarizedVoucher	If true, the TSA server includes the TSA certificate 
     * in the response message.
	 *
	 * @return The timestamp received from the server.
	 *
     * @throws	IllegalParamException if either the user ID provided is empty or an internal integrity control fails.
     * @throws	ApiGeneralException if an error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     *
     */
	public TimeStampToken timeStamp(String username, String password, byte[] digest, BigInteger voucher, boolean notarizedVoucher)
	throws IllegalParamException, ApiGeneralException, IOException, InterruptedException, DTMProtocolException;

    /**
     * Sends a pre-computed timestamp request to the server and returns the
     * timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     *
     * <p>
     * The message digest algorithm used to compute the hash depends on the 
     * DTS server capabilities.
     * <p>
     *
     * @param username	    User ID for the request.
     * @param password	    Password to authenticate the user on the server.
     * @param inputStream   Stream to the data to be timestamped.
     * @param voucher       Voucher requested. This is an integer value which could 
     * be used to correlate the original request with other information.
     * @param notarizedVoucher	If true, the DTS Server includes the TSA certificate 
     * in the response message.
	 *
	 * @return The timestamp received from the server.
	 *
     * @throws	IllegalParamException if either the user ID provided is empty or an internal integrity control fails.
     * @throws	ApiGeneralException if an error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     *
     */
	public TimeStampToken timeStamp(String username, String password, InputStream inputStream, BigInteger voucher, boolean notarizedVoucher)
	throws IllegalParamException, ApiGeneralException, IOException, InterruptedException, DTMProtocolException;
	
	
	
	/**
     * Sends a data timestamp request to the server and returns the
     * timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
	 *
     *
     * @param username	User ID for the request.
     * @param password	Password to authenticate the user on the server.
     * @param data		    The plaintext to be timestamped.
	 * @return The timestamp received from the server.
	 * @throws  IllegalParamException if the parameters are invalid.
	 * @throws  ApiGeneralException if any other error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
	 *
	 */
	public TimeStampToken timeStampHash(String username, String password, byte[] data)
	throws IllegalParamException, ApiGeneralException, IOException, DTMProtocolException, InterruptedException;
	

	/**
     * Sends a data timestamp request to the server and returns the
     * timestamp received.
     * This method makes request authentication optional.
     * If authentication is not provided, the request is sent anonymously. The
     * TSA server decides if an anonymous client is allowed to get anonymous
     * responses or not according to its current policy.
     * <p>
     * The server is instructed to use its default timeout for all operations.  
     * If voucher is notarized, the TSA certificate is always included in the 
     * same request.
     * <p>
     * @param username  User ID for the request.
     * @param password	Password to authenticate the user on the server.
     * @param inputStream The data to get timestamped.
     * @param voucher       Voucher requested. This is an integer value which could 
     * be used to correlate the original request with other information.
     * @param notarizedVoucher	If true, the DTS Server includes the TSA certificate 
     * in the response message.
     * @return The timestamp received from the server.
     *
     * @throws IllegalParamException if either the credentials are empty or an internal integrity control fails.
     * @throws ApiGeneralException if an error occurs.
     * @throws	IOException if a connection problem occurs.                 
     * @throws	DTMProtocolException if the content of the request is invalid or
     * if the content of the response is invalid.  
     * @throws	InterruptedException if the thread is interrupted.  
     *
     */
	public TimeStampToken timeStampHash(String username, String password, byte[] inputStream, BigInteger voucher, boolean notarizedVoucher)
	throws IllegalParamException, ApiGeneralException, IOException, InterruptedException, DTMProtocolException;

}

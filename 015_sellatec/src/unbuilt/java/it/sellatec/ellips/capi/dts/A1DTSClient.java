package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.A1.A1Connection;
import it.sellatec.ellips.capi.A1.A1Request;
import it.sellatec.ellips.capi.A1.A1Response;
import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.dts.util.DTMProtocolException;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.dts.util.apiGeneralException;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Random;

/**
 * A class that represents a DTSClient object for the A1 implementation.
 */
public class A1DTSClient implements DTSClient {

    private String server = null;
    private HTTP http = null;
    
    private static final String RETURN_TYPE = decode("".toCharArray());
    private static final String ACTION = decode("".toCharArray());
    private static final String UNSUPPORTED_OPERATION = decode("".toCharArray());
    private static final String UNSUPPORTED_HOST_PORT = decode("".toCharArray());
    
    /**
     * Sets the TS server address and port and the HTTP proxy to be used
     * when connecting to it.
     * 
     */
    public void setServer(String server, HTTP proxy) throws IllegalParamException {
	this.server = server;
	this.http = proxy;
    }
    
    /**
     * Not supported.
     * 
     * @throws	IllegalParamException	Always.
	 */
	public void setServer(String host, int port) throws IllegalParamException {
	throw new IllegalParamException(UNSUPPORTED_HOST_PORT);
    }
    
    /**
     * Not supported.
     */
    public void setTimeout(long timeout) throws IllegalParamException {
	throw new IllegalParamException(UNSUPPORTED_OPERATION);
    }
    
    /**
     * Sends a timestamp request to the server and returns the timestamp
     * token received.
     */
    public TimeStampToken timeStamp(String username, String password, byte[] hash) 
    throws IllegalParamException, apiGeneralException, IOException, DTMProtocolException, InterruptedException {
	return timeStamp(username, password, hash, null, true);
    }
	
    /**
     * Sends a timestamp request to the server and returns the timestamp
     * token received.
     */
    public TimeStampToken timeStamp(String username, String password, InputStream hash) 
    throws IllegalParamException, apiGeneralException, IOException, InterruptedException, DTMProtocolException {
	return timeStamp(username, password, hash, null, true);
    }
	
    /**
     * Sends a timestamp request to the server and returns the timestamp
     * token received.
     */
    public TimeStampToken timeStamp(String username, String password, byte[] hash, BigInteger voucher, boolean notarizedVoucher)
    throws IllegalParamException, apiGeneralException, IOException, InterruptedException, DTMProtocolException {

	A1Connection a = new A1Connection(http, server);
	
	try {
	    a.open();
	    
	    A1Request req = new A1Request();

	    // 1. set action
	    req.setAction(ACTION);
	    // 2. provide hash
	    req.setData(hash);
	    // 3. set random identifier
	    req.setId(String.valueOf(random.nextInt(100000)));
	    // 4. set return type
	    req.setReturnType(RETURN_TYPE);
	    // 5. data is already hashed
	    req.setHash(false);
	    // 6. send
	    A1Response resp;
	    resp = a.sendRequest(req);
	    
	    TimeStampToken tst = new TimeStampToken(resp.getData());
	    return tst;
	    
	} catch(CapiException ce) {
	    throw new IOException(ce.getMessage());
	}
    }
	
    /**
     * Not supported.
     */
    public TimeStampToken timeStamp(String username, String password, InputStream hash, BigInteger voucher, boolean notarizedVoucher) 
    throws IllegalParamException, apiGeneralException, IOException, InterruptedException, DTMProtocolException {
	
	throw new IllegalParamException(UNSUPPORTED_OPERATION);
    }
	
	/**
	 * Sends a plain-text timestamp request to the server and returns the timestamp
	 * token received.
	 */
	public TimeStampToken timeStampHash(String username, String password, byte[] data)
	throws IllegalParamException, apiGeneralException, IOException, DTMProtocolException, InterruptedException {
		
		return timeStampHash(username, password, data, null, true);
	}
	
	/**
	 * Sends a plain-text timestamp request to the server and returns the timestamp
	 * token received.
	 */
	public TimeStampToken timeStampHash(String username, String password, byte[] data, BigInteger voucher, boolean notarizedVoucher)
	throws IllegalParamException, apiGeneralException, IOException, InterruptedException, DTMProtocolException {
		
        A1Connection a = new A1Connection(http, server);
        
        try {
            a.open();
            
            A1Request req = new A1Request();
            
            // 1. set action
            req.setAction(ACTION);
            // 2. provide data
            req.setData(data);
            // 3. set random identifier
            req.setId(String.valueOf(random.nextInt(100000)));
            // 4. set return type
            req.setReturnType(RETURN_TYPE);
            // 5. hash
            req.setHash(true);
            // 6. send
            A1Response resp;
            resp = a.sendRequest(req);
            
            TimeStampToken tst = new TimeStampToken(resp.getData());
            return tst;
            
        } catch(CapiException ce) {
            throw new IOException(ce.getMessage());
        }
	}
    
    // Decodes a string stored XOR-masked in the class file.
    private static String decode(final char[] buf) {
	for (int i = 0; i < buf.length; ++i) {
	    buf[i] ^= "|[IA-".charAt(i%5);
	}
	return new String(buf).intern();
    }
    
    private static final Random random;
    
    // Initialization
    static {
	// random generator for request identifiers
	random = new Random((new Date()).getTime());
    }
}

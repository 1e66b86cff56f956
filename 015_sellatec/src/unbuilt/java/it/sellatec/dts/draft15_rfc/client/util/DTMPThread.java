package it.sellatec.dts.draft15_rfc.client.util;

import it.sellatec.dts.draft15_rfc.api.pki.Connection;
import it.sellatec.dts.draft15_rfc.api.pki.DTMPException;
import it.sellatec.dts.draft15_rfc.api.pki.DTMProtocol;
import it.sellatec.ellips.capi.CapiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;

/**
 * DTMPThread is a class that sends and receives requests to the DTM
 *
 */
public class DTMPThread extends Thread
{
	private boolean verbose = false;
	private String host;
	private int port;
    private byte[] request = null;
	private byte[] response = null;
    private byte responseFlag;
    private IOException ioError  = null;
    private DTMPException protocolError = null;
	private CapiException capiError = null;

	private static String errorPrefix = decode("");

	// strings are kept in encoded form and restored at class load
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0: key = 59; break;
				case 1: key = 73; break;
				case 2: key = 19; break;
				case 3: key = 12; break;
				default: key = 101; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	
    /**
     * Constructor
     * @param _host the host to connect to
     * @param _port the port on which to connect
     * @param data the data to send
     */
	public DTMPThread( String _host, int _port, byte[] data, boolean _verbose )
	{
        super();

		host = _host;
		port = _port;
		setData(data);
        setDaemon (true);
		verbose = _verbose;
	}

	/**
	 * Sets the data to use
	 * @param data the data
	 */
	public void setData(byte[] data)
	{
		request = data;
	}

	/**
	 * Launches the communication thread
	 */
	@Override
	public void run()
	{
		try { exchange(request); }
		catch ( IOException e ) {}
	}

	
	/**
	 * The method that actually does the communication with the DTM
	 * @param  _request the data to send
	 * @throws IOException if an I/O error escapes the exchange
	 */
	private void exchange(byte[] _request) throws IOException
	{	
		Connection con = null; 

		try
		{
			con = new Connection(host, port);
	
			DTMProtocol dp = new DTMProtocol(_request, (byte) 0);
	
			con.write(dp.toByteArray(), true);
	
			dp.read(con);
			
			responseFlag = dp.getFlag();
			
			response = dp.getData();
	
			if ( responseFlag == 6 )
			throw new DTMPException(new String(response));
	 	}
	 	catch ( ConnectException e )
	 	{ ioError = new IOException(errorPrefix + host + "" + port); }
	 	catch ( SocketException e )
	 	{ ioError = new IOException(errorPrefix + host + "" + port); }
		catch (IOException e )
		{ ioError = e; }
		catch ( DTMPException e )
		{ protocolError = e; }
		catch ( CapiException e )
		{ capiError = e; }
		finally
		{ if ( con != null ) con.close(); }
	}

	/**
	 * Returns the data as a byte[]
	 * @return the data
	 * @throws DTMPException, if the DTM returns an error
	 * @throws IOException, if something goes wrong while writing the request
	 * or reading the response
	 * @throws CapiException, if a CAPI error occurred during the exchange
	 */
	public byte[] getData() throws DTMPException, IOException, CapiException
	{
		if ( ioError != null ) throw ioError;
		if ( protocolError != null ) throw protocolError;
		if ( capiError != null ) throw capiError;
		return response;
	}

}

package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.slf4j.Logger;

/**
 * Writes data to an URL and just receives the response code.
 */
public class URLOutputHandler extends StreamOutputHandler
{
	private static final Logger LOG = Trace.getLogger("General");
	
	private URL outputUrl=null;
	private NetworkConfig netConf= null;
	private URLCredentials credentials = null;
	
	private UrlClient client = null;
	private MultipartWrapper multipart = null;
	private boolean requestClosed = false;
	
	/**
	 * Constructor.
	 * @param url
	 * 		destination URL
	 * @param config
	 * 		network parameters to open a connection to {@link #outputUrl}
	 * @param creds
	 * 		credentials to access the URL
	 * @param name
	 * 		name of the part
	 * @param finalSize
	 * 		final size of the data or <b>null</b> if it's not known a priori.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public URLOutputHandler(final URL url, final NetworkConfig config, final URLCredentials creds,
			final String name, final Long finalSize) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException
	{
		if (url == null)
		{
			throw new IllegalArgumentException("Please specify a non-null URL!");
		}
		
		outputUrl=url;
		// A null config falls back to a default NetworkConfig.
		netConf = config != null ? config : new NetworkConfig ();
		credentials = creds;
		
		client = new UrlClient(netConf, LOG);
		multipart = client.getMultipartWrapper(outputUrl, credentials);
		
		// The overall multipart request is opened at construction, before any data is written.
		multipart.initOverallMultipart();
		
		// outputStream stays null until the first write; a null name becomes DEFAULT so the binary
		// section always has a name.
		initStreamOutputHandler (null, name != null ? name : "DEFAULT", finalSize, true);
		
		// Overwritten after init because initStreamOutputHandler sets the type to STREAM.
		type = DataHandler.DATA_TYPE.URL;
	}

	/**
	 * Constructor.
	 * @param url
	 * 		destination URL
	 * @param config
	 * 		network parameters to open a connection to {@link #outputUrl}
	 * @param credentials
	 * 		credentials to access the URL
	 * @param name
	 * 		name of the part
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public URLOutputHandler(final URL url, final NetworkConfig config, final URLCredentials credentials, String name) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException
	{
		this(url, config, credentials, name, null);
	}
	/**
	 * Constructor.
	 * @param url
	 * 		destination URL
	 * @param config
	 * 		network parameters to open a connection to {@link #outputUrl}
	 * @param credentials
	 * 		credentials to access the URL
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public URLOutputHandler(final URL url, final NetworkConfig config, final URLCredentials credentials) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException
	{
		this(url, config, credentials, null, null);
	}
	
	/**
	 * Constructor.
	 * @param url
	 * 		destination URL
	 * @param config
	 * 		network parameters to open a connection to {@link #outputUrl}
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public URLOutputHandler(final URL url, final NetworkConfig config) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException
	{
		this(url, config, null, null, null);
	}
	
	/**
	 * Constructor.
	 * @param url
	 * 		destination URL
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public URLOutputHandler(final URL url) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException
	{
		this(url, (NetworkConfig) null, (URLCredentials) null, null, null);
	}

	
	@Override
	protected  void initBeforeFirstWrite () throws IOException
	{
		// Replaces the null outputStream with the binary section stream, created under the part
		// name uploadedFile only when the first byte is written.
		outputStream = multipart.addMultipartBinarySection("uploadedFile", name);
		outputStream.flush();
	}
	
	@Override
	protected  void finalizeBeforeClosing () throws IOException
	{
		// Flushed first so every section byte precedes the closing of the overall multipart.
		// outputStream is still null here if nothing was ever written.
		if (outputStream != null)
			outputStream.flush();
		multipart.finalizeOverallMultipart();
	}
	
	@Override
	public void close() throws IOException
	{
		// Request execution is finalized before super.close, which flushes and calls
		// finalizeBeforeClosing; the response is read only after both have run.
		if (requestClosed)
		{
			return;
		}
		requestClosed = true;
		multipart.finalizeRequestExecution();
		super.close();
		
		int responseCode = multipart.getResponseCode();
		System.out.println(responseCode);
		
		InputStream is = multipart.getResponseInputStream();
		try
		{
			StringBuilder build = new StringBuilder ();
			int read;
			// The body is read byte by byte and each byte is appended as one code point, so multi-byte
			// text is not decoded.
			while ((read = is.read()) >= 0)
			{
				build.appendCodePoint(read);
			}
			System.out.println(build.toString());
		}
		finally
		{
			is.close();
		}
		
		
		// Only 200 counts as success; any other code throws after the body has been read and
		// printed.
		if (responseCode != 200)
		{
			throw new IOException("Server returned error status code "+responseCode);
		}
	}
		
}

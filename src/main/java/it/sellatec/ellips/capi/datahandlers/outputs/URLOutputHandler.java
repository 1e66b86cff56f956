/*
 * Uploads the bytes written to it to a URL as a multipart request, through UrlClient's
 * MultipartWrapper. The constructor starts the overall multipart. The first write opens a binary
 * section named "uploadedFile", labelled with the handler's name, and makes that section the
 * output stream. close calls finalizeRequestExecution, then OutputHandler's close, which flushes
 * and calls finalizeOverallMultipart, and finally checks the response code. Writes are checked
 * against finalSize by OutputHandler.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.provider.MultipartWrapper;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.slf4j.Logger;

public class URLOutputHandler extends StreamOutputHandler {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private URL outputUrl = null;
	private NetworkConfig netConf = null;
	private URLCredentials credentials = null;
	private UrlClient client=null;
	private MultipartWrapper multipart=null;

	public URLOutputHandler(URL url,NetworkConfig config, URLCredentials creds,String name,Long finalSize) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException{

		if(url==null)
			throw new IllegalArgumentException("Please specify a non-null URL!");

		this.outputUrl = url;
		this.netConf = (config!=null?config:new NetworkConfig());
		this.credentials = creds;

		this.client=new UrlClient(this.netConf,logger);

		this.multipart = this.client.getMultipartWrapper(outputUrl, credentials);
		this.multipart.initOverallMultipart();

		// No stream is passed here; the real output stream is supplied later by
		// initBeforeFirstWrite. A null name becomes "DEFAULT", which later labels the uploaded
		// section.
		this.initStreamOutputHandler(null,name==null?"DEFAULT":name,finalSize,true);
		
		// Assigned after initStreamOutputHandler, so URL is the final value whatever that call
		// sets.
		this.type = DATA_TYPE.URL;
	}

	public URLOutputHandler(URL url,NetworkConfig config, URLCredentials creds,String name) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException{
		this(url,config,creds,name,null);
	}

	public URLOutputHandler(URL url,NetworkConfig config, URLCredentials creds) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException{
		this(url,config,creds,null);
	}

	public URLOutputHandler(URL url,NetworkConfig config) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException{
		this(url,config,null);
	}

	public URLOutputHandler(URL url) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException{
		this(url,null);
	}

	@Override
	protected void initBeforeFirstWrite() throws IOException {
		// Called once, on the first write, through OutputHandler's lazy initialisation; if nothing
		// is ever written, no binary section is added.
		this.outputStream = this.multipart.addMultipartBinarySection("uploadedFile", name);
		this.outputStream.flush();
	}
	
	@Override
	protected void finalizeBeforeClosing() throws IOException {
		// Called by OutputHandler.close after its own flush; the null check covers the case where
		// no section stream was ever set.
		if(this.outputStream!=null)
			this.outputStream.flush();
		this.multipart.finalizeOverallMultipart();
	}

	@Override
	public void close() throws IOException {
		// Runs before super.close and is repeated on every call, unlike super.close, which acts
		// only once. If super.close throws, the response code is never checked.
		this.multipart.finalizeRequestExecution();
		super.close();
		int responseCode = this.multipart.getResponseCode();
		// Only 200 counts as success, so a 201 or 204 response also raises an IOException here.
		if(responseCode!=HttpURLConnection.HTTP_OK)
			throw new IOException("Server returned error status code "+responseCode);
	}

}

/*
 * Reads data from a URL through UrlClient. The constructor opens the remote stream, takes a name
 * from the last path segment and queries the content length, then hands the stream to
 * StreamInputHandler's initialisation so that repeated reads come from the cloner. The type is set
 * to URL after that initialisation, and the total size is set only when the length is known.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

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

public class URLInputHandler extends StreamInputHandler {

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	private URL inputUrl = null;
	private NetworkConfig netConf = null;
	private URLCredentials credentials = null;
	private UrlClient client=null;
	
	public URLInputHandler(URL url,NetworkConfig config, URLCredentials creds) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException{

		if(url==null)
			throw new IllegalArgumentException("Please specify a non-null URL!");
		
		this.inputUrl = url;
		// A null config is replaced by a default NetworkConfig; null credentials are passed on
		// unchanged.
		this.netConf = (config!=null?config:new NetworkConfig());
		this.credentials = creds;
		
		this.client=new UrlClient(this.netConf,logger);

		// The stream is opened before the length query, so a failed query must close it, which the
		// catch below does.
		InputStream remoteIs = this.client.getInputStream(this.inputUrl, this.credentials);
		String dataName = null;
		String path = this.inputUrl.getPath();
		// For example, "/docs/report.pdf" splits into "", "docs", "report.pdf", giving
		// "report.pdf", and "/a/" gives "a". "/" splits into an empty array, so the name stays
		// null, while an empty path yields one empty element, so the name becomes "".
		String[] parts = path.split("/");  
		if(parts!=null && parts.length>0)
			dataName = parts[parts.length-1];

		Long contentLength;
		try {
			contentLength = this.client.getContentLengthLong(url, creds);
		} catch (Exception e) {
			try {
				remoteIs.close();
			} catch (IOException closeEx) {
				e.addSuppressed(closeEx);
			}
			throw e;
		}
		this.initStreamInputHandler(remoteIs, dataName);
		// Assigned after initStreamInputHandler, which sets the type to STREAM, so moving this
		// line earlier would let that call overwrite it.
		this.type=DATA_TYPE.URL;
		// A null or negative length, such as -1, leaves the size unknown (null); 2048 becomes
		// 2048.
		this.setTotalSize((contentLength==null || contentLength<0)?null:contentLength);
		
	}
	public URLInputHandler(URL url,NetworkConfig config) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException{
		this(url,config,null);
	}
	public URLInputHandler(URL url) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException{
		this(url,null);
	}

}

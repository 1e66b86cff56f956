/*
 * Input handler for data fetched from a URL. It opens a remote stream through UrlClient, asks for
 * the content length, then hands the stream to the stream handler setup and changes the data type
 * to URL. A null network configuration is replaced with a default one, and the credentials may be
 * null.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;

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

	private static final Logger LOG = Trace.getLogger("General");

	private URL inputUrl = null;
	private NetworkConfig netConf = null;
	private URLCredentials credentials = null;

	private UrlClient client = null;

	public URLInputHandler(
			URL url, NetworkConfig config, URLCredentials creds
	) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		if (url == null) {
			throw new IllegalArgumentException("Please specify a non-null URL!");
		}
		this.inputUrl = url;
		this.netConf = config != null ? config : new NetworkConfig();
		this.credentials = creds;

		client = new UrlClient(netConf, LOG);
		InputStream remoteIs = client.getInputStream(inputUrl, credentials);

		// the data name is the last path segment, if any
		String dataName = null;
		String path = inputUrl.getPath();
		// For /docs/report.pdf the name is report.pdf. For /docs/ it is docs, since split drops
		// trailing empty strings. For a bare / the array is empty, so the name stays null.
		String[] parts = path.split("/");
		if (parts != null && parts.length > 0) {
			dataName = parts[parts.length - 1];
		}

		Long contentLength;
		// The remote stream is already open at this point. If the length request fails, the stream
		// is closed, any close error is attached as suppressed, and the original failure is
		// rethrown.
		try {
			contentLength = client.getContentLengthLong(url, credentials);
		} catch (Throwable t) {
			try {
				remoteIs.close();
			} catch (IOException e) {
				t.addSuppressed(e);
			}
			throw t;
		}

		initStreamInputHandler(remoteIs, dataName);

		// This replaces the STREAM type that initStreamInputHandler registered. A null or negative
		// length, such as -1, leaves the total size null.
		this.type = DataHandler.DATA_TYPE.URL;
		this.setTotalSize(contentLength != null && contentLength.longValue() >= 0 ? contentLength : null);
	}

	public URLInputHandler(
			URL url, NetworkConfig config
	) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		this(url, config, null);
	}

	public URLInputHandler(
			URL url
	) throws IOException, MalformedURLException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, URISyntaxException {
		this(url, null);
	}
}

package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.URLCredentials;

import java.net.URL;

/**
 * Fluent builder facade that collects the settings for a URL data handler. Each setter stores a
 * value in the base builder's fields and returns this builder, so the calls can be chained.
 */
public class URLDataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {

	public URLDataHandlerBuilderFacade setUrlCredentials(URLCredentials creds) {
		this.urlCreds = creds;
		return this;
	}

	public URLDataHandlerBuilderFacade setUrlNetConf(NetworkConfig netConf) {
		this.urlNetConf = netConf;
		return this;
	}

	/**
	 * Setting the endpoint also sets the data type to URL.
	 */
	public URLDataHandlerBuilderFacade setUrl(URL endpoint) {
		this.type = DataHandler.DATA_TYPE.URL;
		this.urlEndpoint = endpoint;
		return this;
	}

	/**
	 * These overrides only narrow the return type, so chained calls keep this class.
	 */
	@Override
	public URLDataHandlerBuilderFacade setName(String name) {
		return (URLDataHandlerBuilderFacade) super.setName(name);
	}

	@Override
	public URLDataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (URLDataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}
}

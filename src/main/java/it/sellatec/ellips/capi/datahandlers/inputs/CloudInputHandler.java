/*
 * Reads cloud data through a proxy stream that each subclass supplies by implementing
 * getCloudReadProxyInputStream. initCloudInputHandler wraps that stream, together with a
 * CacheOutputStream, in a ClonerInputStream, and every stream handed out later is built from those
 * two objects. A subclass must call initCloudInputHandler before any stream is requested, because
 * customGetInputAsNewStream dereferences clonerStream and clonedStream without a null check.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ClonerInputStream;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.slf4j.Logger;

public abstract class CloudInputHandler extends InputHandler{

	protected abstract class CloudReadProxyInputStream extends InputStream{}

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	/**
	 * Stays null until initCloudInputHandler completes, because it is assigned last; if any
	 * earlier step throws, getCloudType keeps returning null.
	 */
	protected DataHandler.CLOUD_TYPE cloudType = null;

	//Used for input stream repositioning
	protected CloudReadProxyInputStream originalStream = null;
	protected CacheOutputStream clonedStream = null;
	protected ClonerInputStream clonerStream = null;

	public DataHandler.CLOUD_TYPE getCloudType() {
		return cloudType;
	}

	protected CloudInputHandler(){

	}
	/**
	 * The abstract getCloudReadProxyInputStream is called from here, so any subclass fields it
	 * reads must be set before the subclass calls this method.
	 */
	protected final void initCloudInputHandler(DataHandler.CLOUD_TYPE type, String name) throws IOException{
		if(type==null)
			throw new IllegalArgumentException("Please specify a cloud type!");
		
		initDataHandler(DataHandler.DATA_TYPE.CLOUD,name,null);
		
		// The proxy is obtained only once per initialisation, and every stream returned afterwards
		// is derived from this single instance.
		this.originalStream = this.getCloudReadProxyInputStream();
		this.clonedStream = new CacheOutputStream();
		this.clonerStream=new ClonerInputStream(this.originalStream,this.clonedStream);
		this.cloudType = type;
	}

	@Override
	protected InputStream customGetInputAsNewStream(){
		InputStream ret = null;
		try {
			// Every call returns a new slave stream over the shared cache. On IOException the
			// error is logged and rethrown unchecked to the caller.
			ret = clonerStream.getSlaveInputStream(clonedStream.getCache());
		} catch (IOException ex) {
			logger.error(ex.getMessage(),ex);
			throw new UncheckedIOException(ex);
		}
		return ret;
	}
	
	protected abstract CloudReadProxyInputStream getCloudReadProxyInputStream();

}

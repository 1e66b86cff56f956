/*
 * Reads from a caller's InputStream. Initialisation wraps the stream, with a CacheOutputStream, in
 * a ClonerInputStream, so each getInputAsNewStream call receives a new stream from the cloner
 * instead of the original. The protected no-argument constructor lets subclasses such as
 * URLInputHandler obtain their stream first and then call initStreamInputHandler.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.util.ClonerInputStream;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

public class StreamInputHandler extends InputHandler{

	private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	//Used for input stream repositioning
	protected InputStream originalStream = null;
	protected CacheOutputStream clonedStream = null;
	protected ClonerInputStream clonerStream = null;

	/**
	 * The stream fields are set before initDataHandler, and the size is passed as null (unknown);
	 * subclasses can set it afterwards, as URLInputHandler does.
	 */
	protected final void initStreamInputHandler(InputStream stream, String name) throws IOException{
		if(stream==null)
			throw new IllegalArgumentException("Please specify a non-null stream!");
		
		this.originalStream = stream;
		this.clonedStream = new CacheOutputStream();
		this.clonerStream=new ClonerInputStream(this.originalStream,this.clonedStream);
		this.initDataHandler(DATA_TYPE.STREAM, name, null);
	}

	/**
	 * Leaves every stream field null; customGetInputAsNewStream would hit a NullPointerException
	 * until initStreamInputHandler runs.
	 */
	protected StreamInputHandler(){
	}

	public StreamInputHandler(InputStream stream, String name) throws IOException{
		initStreamInputHandler(stream, name);
	}

	public StreamInputHandler(InputStream stream) throws IOException{
		this(stream, null);
	}

	@Override
	protected InputStream customGetInputAsNewStream() {
		InputStream ret=null;
		
		try {
			// On IOException the error is logged and reported to the caller.
			ret = this.clonerStream.getSlaveInputStream(this.clonedStream.getCache());
		} catch (IOException ex) {
			logger.error(ex.getMessage(),ex);
			// Wraps the failure in IllegalStateException, whereas CloudInputHandler uses
			// UncheckedIOException, so callers catching one of these types do not catch the other.
			throw new IllegalStateException("Unable to create a new input stream", ex);
		}
		
		return ret;
	}

}

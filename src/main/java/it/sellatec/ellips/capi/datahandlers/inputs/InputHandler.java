/*
 * Base class for input handlers. Subclasses produce raw streams in customGetInputAsNewStream, and
 * getInputAsNewStream passes each one through the registered filters, then optionally records it
 * so that close can shut it. Once close has run, the closed flag makes every further stream
 * request throw IOException.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.InputFilter;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class InputHandler extends DataHandler implements Closeable{
	
	protected List<InputStream> trackedStreams = new ArrayList<InputStream>();
	protected List<InputFilter> filters = new ArrayList<InputFilter>();
	protected boolean closed = false;
	
	private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	public InputStream getInputAsNewStream() throws IOException {
		return getInputAsNewStream(true);
	}
	
	/**
	 * Each filter receives the previous filter's result, so filters added as A then B yield
	 * B(A(raw)). A null raw stream is only logged and still goes through the filters. The stream
	 * that is tracked is the outermost filtered one; with track false, the caller must close it.
	 */
	public InputStream getInputAsNewStream(boolean track) throws IOException {
		InputStream in = null;
		if (!this.closed){
			in = customGetInputAsNewStream();
			if(in==null)
				logger.error("customGetInputAsNewStream returns null!");
			
			if(filters!=null){
				for(InputFilter filter:filters){
					in = filter.applayFilter( in );
				}
			}
			if(track)
				trackedStreams.add(in);
			if(in==null)
				logger.error("getInputAsNewStream returns null!");
			
		}
		else
			throw new IOException("Handler is closed");
		return in;
	}
	
	protected abstract InputStream customGetInputAsNewStream();

	@Override
	public void close() {
		for(InputStream is:trackedStreams)
			Util.closeQuietly(is);

		this.closed=true;
	}
	
	/**
	 * Affects only streams requested afterwards; streams already handed out keep the filters they
	 * were built with.
	 */
	public void addFilter(InputFilter filter){
		filters.add(filter);
	}
	
	public void resetFilter(){
		filters.clear();
	}

}

/*
 * Base for input handlers whose data is read from a cloud store. A subclass supplies a proxy
 * stream over the remote object, and that stream is paired with a cache, so every new stream is
 * built from the same source and its cached copy. initCloudInputHandler must run before any stream
 * is requested, because it builds the three stream fields that customGetInputAsNewStream reads.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.util.CacheOutputStream;
import it.sellatec.ellips.capi.util.ClonerInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.slf4j.Logger;

public abstract class CloudInputHandler extends InputHandler {

	private static final Logger LOG = Trace.getLogger("General");

	protected abstract class CloudReadProxyInputStream extends InputStream {
		// just an alias
	}

	public DataHandler.CLOUD_TYPE getCloudType() {
		return cloudType;
	}

	protected CLOUD_TYPE cloudType = null;

	protected CloudReadProxyInputStream originalStream = null;
	protected CacheOutputStream clonedStream = null;
	protected ClonerInputStream clonerStream = null;

	protected CloudInputHandler() {
		super();
	}

	/**
	 * getCloudReadProxyInputStream is called from here, so a subclass must set every field it
	 * reads before calling this. cloudType is set last, so it stays null if building the streams
	 * fails.
	 */
	protected final void initCloudInputHandler(CLOUD_TYPE type, String name) throws IOException {
		if (type == null) {
			throw new IllegalArgumentException("Please specify a cloud type!");
		}

		initDataHandler(DATA_TYPE.CLOUD, name, null);

		originalStream = getCloudReadProxyInputStream();
		clonedStream = new CacheOutputStream();
		clonerStream = new ClonerInputStream(originalStream, clonedStream);

		this.cloudType = type;
	}

	@Override
	protected InputStream customGetInputAsNewStream() {
		InputStream ret = null;
		try {
			// On failure the error is logged and rethrown unchecked to the caller.
			ret = clonerStream.getSlaveInputStream(clonedStream.getCache());
		} catch (IOException ex) {
			LOG.error(ex.getMessage(), ex);
			throw new UncheckedIOException(ex);
		}
		return ret;
	}

	protected abstract CloudReadProxyInputStream getCloudReadProxyInputStream();
}

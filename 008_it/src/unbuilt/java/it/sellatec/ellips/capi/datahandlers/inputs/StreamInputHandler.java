/*
 * Input handler over one stream supplied by the caller. The stream is paired with a cache so that
 * several new streams can be handed out over the same source. Subclasses that use the protected
 * constructor must call initStreamInputHandler before any stream is requested, since
 * customGetInputAsNewStream reads the fields it builds.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.util.CacheOutputStream;
import it.sellatec.ellips.capi.util.ClonerInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

public class StreamInputHandler extends InputHandler {

	private static final Logger LOG = Trace.getLogger("General");

	protected InputStream originalStream = null;
	protected CacheOutputStream clonedStream = null;
	protected ClonerInputStream clonerStream = null;

	/**
	 * The size is passed as null, and the name may be null. A subclass such as the URL handler can
	 * set the size afterwards.
	 */
	protected final void initStreamInputHandler(InputStream stream, String name) throws IOException {
		if (stream == null) {
			throw new IllegalArgumentException("Please specify a non-null stream!");
		}
		originalStream = stream;
		clonedStream = new CacheOutputStream();
		clonerStream = new ClonerInputStream(originalStream, clonedStream);

		initDataHandler(DataHandler.DATA_TYPE.STREAM, name, null);
	}

	protected StreamInputHandler() {
		super();
	}

	public StreamInputHandler(InputStream stream, String name) throws IOException {
		initStreamInputHandler(stream, name);
	}

	public StreamInputHandler(InputStream stream) throws IOException {
		this(stream, null);
	}

	@Override
	protected InputStream customGetInputAsNewStream() {
		InputStream ret = null;
		try {
			ret = clonerStream.getSlaveInputStream(clonedStream.getCache());
		} catch (IOException ex) {
			LOG.error(ex.getMessage(), ex);
			// A failure is logged and then wrapped in IllegalStateException, while the cloud
			// handler uses UncheckedIOException.
			throw new IllegalStateException("Unable to create a new input stream", ex);
		}
		return ret;
	}
}

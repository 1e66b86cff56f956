package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.InputFilter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class InputHandler extends DataHandler implements Closeable {

	/**
	 * The InputStreams produced by this handler.
	 */
	protected List<InputStream> trackedStreams = new ArrayList<>();

	/** Contains all the registered filters for this handler. */
	protected List<InputFilter> filters = new ArrayList<>();

	/** True if this instance has already called close(), false otherwise. */
	protected boolean closed = false;

	/**
	 * Returns a new InputStream to the data represented by the wrapped input
	 * stream or file.
	 * The resulting stream is a tracked one, so it is automatically closed on
	 * handler close.
	 *
	 * @return A new accessor to the data wrapped by this handler.
	 * @throws IOException In case the handler has already been closed.
	 */
	public InputStream getInputAsNewStream() throws IOException {
		return getInputAsNewStream(true);
	}

	/**
	 * Returns a new InputStream to the data represented by the wrapped input
	 * stream or file.
	 *
	 * @param track true if the resulting stream must be a tracked one, false
	 *        otherwise.
	 * @return A new accessor to the data wrapped by this handler.
	 *
	 * @throws IOException In case the handler has already been closed (and is
	 *         thus invalidated).
	 */
	public InputStream getInputAsNewStream(boolean track) throws IOException {
		// Each call builds a fresh base stream and wraps it with every filter in registration
		// order, so the last filter added is the outermost.
		if (!closed) {
			InputStream in = customGetInputAsNewStream();
			if (filters != null) {
				// we need to applay all of the available filter
				for (InputFilter filter : filters) {
					in = filter.applayFilter(in);
				}
			}

			// Untracked streams are not closed by close() and remain the caller's to close.
			if (track) {
				trackedStreams.add(in);
			}

			return in;
		} else {
			// A closed handler cannot be reopened; every later call fails here.
			throw new IOException("Handler is closed");
		}
	}

	/**
	 * Callback for #getInputAsNewStream.
	 * This method shall be overridden by subclasses, it allows the class
	 * to simply implement getInputAsNewStream, on which filters are applied
	 * immediately after the object is returned.
	 *
	 * @return A new stream to the wrapped data.
	 */
	protected abstract InputStream customGetInputAsNewStream();

	/**
	 * Closes this handler, closing ALL of the generated related input streams. Be careful not
	 * to call close before being done, as the clean-up is non-reversible.
	 * This method is here to keep compatibility with Closeable. (This does not flush anything).
	 */
	@Override
	public void close() {
		// silently close all of the tracked streams
		for (InputStream is : trackedStreams) {
			// The list is never pruned, so streams the caller already closed are closed again
			// here.
			Util.closeQuietly(is);
		}

		closed = true;
	}

	/**
	 * Registers a supplied filter.
	 * @param filter The filter to register.
	 */
	public void addFilter(InputFilter filter) {
		// A filter added here applies only to streams obtained afterwards.
		filters.add(filter);
	}

	/**
	 * Resets all associated filters.
	 */
	public void resetFilter() {
		filters.clear();
	}
}

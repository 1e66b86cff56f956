package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data on an external stream.
 */
public class StreamOutputHandler extends OutputHandler
{
	
	/**
	 * Initializes the data handler.
	 * @param stream
	 * 		the underlying stream to which data will be written or <b>null</b>
	 * 		if <i>ignoreNullStream</i> parameter is <code>true</code>and the stream will be set later.
	 * @param name
	 * 		data name. It could be <b>null</b>.
	 * @param finalSize
	 * 		final size of the data or <b>null</b> if it's not known a priori.
	 * @param ignoreNullStream
	 * 		if method must ignore the null stream value or not (this happens internally when this
	 * 		method is invoked by subclasses and they actually set the stream later).
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	protected final void initStreamOutputHandler(final OutputStream stream, final String name,
			final Long finalSize, boolean ignoreNullStream) throws IOException
	{
		// Subclasses pass true when they assign outputStream later; until then, write and flush on
		// a null stream throw NullPointerException.
		if ((! ignoreNullStream) && (stream == null))
		{
			throw new IllegalArgumentException("Please specify a non-null stream!");
		}
		
		initDataHandler(DataHandler.DATA_TYPE.STREAM, name, finalSize);
		// Writes go directly to the caller's stream, with no buffering added by this class.
		outputStream=stream;
	}
	
	/**
	 * Initializes the data handler.
	 * @param stream
	 * 		the underlying stream to which data will be written.
	 * @param name
	 * 		data name. It could be <b>null</b>.
	 * @param finalSize
	 * 		final size of the data or <b>null</b> if it's not known a priori.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	protected final void initStreamOutputHandler(final OutputStream stream, final String name,
			final Long finalSize) throws IOException
	{
		// Public construction never accepts a null stream.
		initStreamOutputHandler(stream, name, finalSize, false);
	}
	
	/**
	 * Constructor.
	 */
	protected StreamOutputHandler()
	{
	}
	
	/**
	 * Constructor.
	 * @param stream
	 * 		the stream to which data must be written.
	 * @param name
	 * 		data name. It could be <b>null</b>.
	 * @param finalSize
	 * 		final size of the data or <b>null</b> if it's not known a priori.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public StreamOutputHandler(final OutputStream stream, final String name, final Long finalSize)
			throws IOException
	{
		initStreamOutputHandler(stream, name, finalSize);
	}

	/**
	 * Constructor.
	 * @param stream
	 * 		the stream to which data must be written.
	 * @param name
	 * 		data name. It could be <b>null</b>.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public StreamOutputHandler(final OutputStream stream, final String name) throws IOException
	{
		this(stream, name, null);
	}
	
	/**
	 * Constructor.
	 * @param stream
	 * 		the stream to which data must be written.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public StreamOutputHandler(final OutputStream stream) throws IOException
	{
		this(stream, null);
	}
}

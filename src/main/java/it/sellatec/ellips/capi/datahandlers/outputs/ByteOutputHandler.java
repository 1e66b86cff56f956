package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.ByteArrayOutputStream;

/**
 * Writes data as byte[].
 */
public class ByteOutputHandler extends OutputHandler
{
	
	/**
	 * Constructor.
	 * @param name
	 * 		data name. It could be <b>null</b>.
	 * @param finalSize
	 * 		final size of the data or <b>null</b> if it's not known a priori.
	 */
	public ByteOutputHandler(final String name, final Long finalSize)
	{
		initDataHandler(DataHandler.DATA_TYPE.BYTE, name, finalSize);
		// All written bytes are held in memory, so the data size is bounded by the available heap.
		outputStream=new ByteArrayOutputStream();
	}
	
	/**
	 * Constructor.
	 * @param name
	 * 		data name. It could be <b>null</b>.
	 */
	public ByteOutputHandler(final String name)
	{
		this(name, null);
	}
	
	/**
	 * Constructor.
	 */
	public ByteOutputHandler()
	{
		this(null);
	}
	
	/**
	 * Converts data to a <i>byte[]</i>.
	 * @return
	 * 		data as <i>byte[]</i>.
	 */
	public byte[] getData()
	{
		// Returns a copy of every byte written so far; it can be called before or after close.
		return ((ByteArrayOutputStream)outputStream).toByteArray();
	}
}

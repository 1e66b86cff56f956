package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Handles output data operations. It declares the {@link #write(byte[])}, {@link #write(byte[], int, int)},
 * {@link #write(int)} and {@link #flush()} methods and the {@link #getAsOutputStream()} that returns this instance
 * wrapped in a <i>OutputStream</i> object.<br>
 * Each concrete class must define a constructor passing to {@link #initDataHandler(DATA_TYPE, String, Long)}
 * the correct parameters and the underlying {@link #outputStream}.
 */
public abstract class OutputHandler extends DataHandler implements Closeable, Flushable 
{
	
	/**
	 * Wraps output stream in order to allow the use of the output data as an {@link OutputStream} object.
	 */
	public class ProxyOutputStreamHandler extends OutputStream
	{

		/**
		 * Every proxy call goes through the handler, so size limits and first-write setup apply to
		 * stream users as well.
		 */
		@Override
		public void write(int b) throws IOException
		{
			OutputHandler.this.write(b);
		}
		
		@Override
		public void close() throws IOException
		{
			OutputHandler.this.close();
		}

		@Override
		public void flush() throws IOException
		{
			OutputHandler.this.flush();
		}
		
		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			OutputHandler.this.write(b, off, len);
		}
		
		@Override
		public void write(byte[] b) throws IOException
		{
			OutputHandler.this.write(b);
		}
	}
	
	/**Wrapper of this instance as an {@link OutputStream}.*/
	protected ProxyOutputStreamHandler proxyOutputStream=null;
	
	/**The actual data size*/
	protected Long writtenSize=Long.valueOf(0);
	
	/**The underlying output stream.*/
	protected OutputStream outputStream=null;
	
	/**Indicates whether the underlying object has been initialized or not.*/
	protected boolean isInit=false;
	
	/**Indicates whether the underlying object has been closed or not.*/
	protected boolean closed=false;
	
	/**
	 * Gets the actual data size.
	 * @return
	 * 		actual data size.
	 */
	public Long getWrittenSize()
	{
		return writtenSize;
	}
	
	/**
	 * Sets the total size of the data.<br>
	 * Method to be used during data writing, sometimes to re-set the total size in order to provide a non-null value
	 * (with this instance of {@link OutputHandler} the total size may be <b>null</b> because was to be set to
	 * <i>Long.MAX_VALUE</i> but we want to update it.).
	 * @param totalSize
	 * 		data total size. It cannot be <b>null</b>.
	 */
	void setTotalSizeForced(final Long totalSize)
	{
		// Bypasses initDataHandler so the limit can change after writing has begun; a value below
		// writtenSize makes the next write throw and isFull return true.
		this.totalSize=totalSize;
	}
	
	/**
	 * Indicates whether a final size for data was specified.
	 * @return
	 * 		<code>true</code> if size is constrained, <code>false</code> otherwise.
	 */
	public boolean isSizeConstrained()
	{
		return (totalSize != null);
	}
	
	/**
	 * Indicates whether the data has been written completely or not. If data is not size constrained,
	 * it is intended a "sent nothing, got nothing" situation.
	 * @return
	 * 		<code>true</code> if data is full, <code>false</code> otherwise.
	 */
	public boolean isFull()
	{
		// Unconstrained data is never full: a null total size always yields false.
		return ((totalSize != null) && (writtenSize >= totalSize));
	}
	
	public void write(final int b) throws IOException
	{
		// The limit is checked before first-write setup, so a write that would overflow never
		// triggers initialization.
		throwExIfNecessary(1);
		
		initBeforeFirstWriteIfNecessary();
		
		outputStream.write(b);
		writtenSize++;
	}
	
	public void write(final byte[] b) throws IOException
	{
		// A null array throws NullPointerException here, before any setup or write.
		throwExIfNecessary(b.length);
		
		initBeforeFirstWriteIfNecessary();
		
		outputStream.write(b);
		writtenSize+=b.length;
	}
	
	public void write(final byte[] b, final int off, final int len) throws IOException
	{
		// Only len counts toward the limit; off and len are validated by the underlying stream.
		throwExIfNecessary(len);
		
		initBeforeFirstWriteIfNecessary();
		
		outputStream.write(b, off, len);
		writtenSize+=len;
	}
	
	/**
	 * Initializes the object if necessary and the first time a write operation is performed.
	 * @throws IOException
	 * 		if any I/O errors occurs.
	 */
	private void initBeforeFirstWriteIfNecessary() throws IOException
	{
		// The flag is set before initialization runs, so a failing initBeforeFirstWrite is not
		// retried on the next write.
		if (! isInit)
		{
			isInit=true;
			initBeforeFirstWrite();
		}
	}
	
	/**
	 * Initializes the object the first time it is necessary to write.
	 * @throws IOException
	 * 		if any I/O errors occurs.
	 */
	protected void initBeforeFirstWrite() throws IOException
	{
	}
	
	/**
	 * Finalizes operations before the underlying object will be closed (no matter then).<br>
	 * It is necessary to put finalization operations here and not in {@link #close} because partially-filled
	 * underlying objects and/or remote services may complain in case of premature closing.
	 * @throws IOException
	 * 		if any I/O errors occurs.
	 */
	protected void finalizeBeforeClosing() throws IOException
	{
	}
	
	/**
	 * Throws an {@link IOException} if it is necessary, i.e. there is an attempt to write too many data.
	 * @param bytesToWrite
	 * 		number of bytes to be written.
	 * @throws IOException
	 * 		if there is an attempt to write too many data.
	 */
	protected void throwExIfNecessary(final int bytesToWrite) throws IOException
	{
		// Example: totalSize 10, writtenSize 8: writing 3 bytes gives 11 > 10 and throws, while
		// writing 2 bytes fits exactly. The sum is computed as long.
		if ((totalSize != null) && (writtenSize + bytesToWrite > totalSize))
		{
			throw new IOException("Unable to write " + bytesToWrite + " byte(s) because specified final size is "
					+ totalSize + " and actual written size is " + writtenSize + ".");
		}
	}
	
	/**
	 * Returns this handler wrapped as an {@link OutputStream}.
	 * @return
	 * 		this handler as an {@link OutputStream}.
	 * @throws IOException
	 * 		if the handler is already closed.
	 */
	public OutputStream getAsOutputStream() throws IOException
	{
		if (! closed)
		{
			// The same proxy instance is returned on every call until the handler is closed.
			if (proxyOutputStream == null)
			{
				proxyOutputStream=new ProxyOutputStreamHandler();
			}
			return proxyOutputStream;
		}
		else
		{
			throw new IOException ("Handler is Closed");
		}
	}
	
	@Override
	public void flush() throws IOException
	{
		// outputStream is still null in a handler that opens it on the first write
		if (outputStream != null)
			outputStream.flush();
	}
	
	@Override
	public void close() throws IOException
	{
		// Buffered data is flushed before finalization, which may need every byte delivered, and
		// the stream is closed last; a second close does nothing.
		if (! closed)
		{
			try
			{
				flush();
				finalizeBeforeClosing();
			}
			finally
			{
				Util.closeQuietly(outputStream);
				// closed is set even if flush or finalization throws, because the stream is closed
				// in any case.
				closed=true;
			}
		}
	}
}

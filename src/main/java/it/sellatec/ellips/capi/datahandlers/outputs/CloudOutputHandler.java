package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output handler that writes data on a cloud.
 */
public abstract class CloudOutputHandler extends OutputHandler
{
	
	/**
	 * Wrapper of underlying output cloud stream as an {@link OutputStream}.
	 * The class just declares the {@link #write(int)} and {@link #flush()} methods
	 * to be implemented. The others methods are not re-defined because they use the
	 * implementation of the former.
	 */
	protected abstract class CloudWriteProxyOutputStream extends OutputStream
	{
		/**
		 * Redeclared abstract so every cloud proxy must supply its own write and flush.
		 */
		@Override
		public abstract void write(int b) throws IOException;

		/**
		 * OutputStream's own flush does nothing, so subclasses must push buffered data to the
		 * cloud here.
		 */
		@Override
		public abstract void flush() throws IOException;
	}
	
	/**The underlying cloud type or <b>null</b> if it is not set yet.*/
	protected DataHandler.CLOUD_TYPE cloudType=null;
	
	/**
	 * Underlying cloud type.
	 * @return
	 * 		cloud type or <b>null</b> if it is not set yet.
	 */
	public DataHandler.CLOUD_TYPE getCloudType()
	{
		return cloudType;
	}
	
	/**
	 * Constructor.
	 */
	protected CloudOutputHandler()
	{
	}
	
	/**
	 * Initializes the data handler. It must be called by subclasses during their initialization.
	 * @param type
	 * 		cloud type.
	 * @param name
	 * 		data name. It could be <b>null</b>.
	 * @param finalSize
	 * 		final size of the data or <b>null</b> if it's not known a priori.
	 */
	protected final void initCloudOutputHandler(final DataHandler.CLOUD_TYPE type, final String name,
			final Long finalSize)
	{
		if (type == null)
		{
			throw new IllegalArgumentException("Please specify a cloud type!");
		}
		
		// The subclass factory runs during construction, so it may rely only on state set before
		// this call.
		outputStream=getCloudUnderlyingProxyOutputStream();
		// initDataHandler runs after the proxy is installed; cloudType is set last and stays null
		// if either step throws.
		initDataHandler(DATA_TYPE.CLOUD, name, finalSize);
		
		// setting state variable
		cloudType=type;
	}
	
	/**
	 * Returns the proxy wrapper for the underlying output cloud.
	 * @return
	 * 		proxy wrapper for the underlying output cloud.
	 */
	protected abstract CloudWriteProxyOutputStream getCloudUnderlyingProxyOutputStream();
}

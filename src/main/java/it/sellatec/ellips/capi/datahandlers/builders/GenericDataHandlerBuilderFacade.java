package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

/**
 * Entry point builder facade, used to choose the kind of data to handle
 */
public class GenericDataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {
	
	/**
	 * Sets the data type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.BYTE}
	 * @param data A byte array dataset
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setBytes(byte[] data) {
		this.type = DataHandler.DATA_TYPE.BYTE;
		this.byteData = data;
		return this;
	}
	
	/**
	 * Sets the handler type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.FILE}
	 * @param data A file
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setFile(File data) {
		this.type = DataHandler.DATA_TYPE.FILE;
		this.fileData = data;
		return this;
	}
	
	/**
	 * Sets the handler type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.TEMP}
	 * @param data A file
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setTemp(File data) {
		this.type = DataHandler.DATA_TYPE.TEMP;
		this.fileData = data;
		return this;
	}
	
	/**
	 * Sets the handler type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.TEMP}
	 * @param prefix A prefix
	 * @param suffix A suffix
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setTemp(String prefix, String suffix) {
		// fileData is not cleared here, so a file set earlier still takes precedence over this
		// prefix and suffix when building.
		this.type = DataHandler.DATA_TYPE.TEMP;
		this.prefix = prefix;
		this.suffix = suffix;
		return this;
	}
	
	/**
	 * Sets the handler type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.TEMP}
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setTemp() {
		this.type = DataHandler.DATA_TYPE.TEMP;
		// Only the file is cleared; a prefix or suffix set earlier still applies, otherwise a
		// default temp file is used.
		this.fileData = null;
		return this;
	}
	
	/**
	 * Sets the handler type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.URL}
	 * @param endpoint The data endpoint
	 * @return A URL data handler builder facade
	 */
	public URLDataHandlerBuilderFacade setUrl(URL endpoint) {
		this.type = DataHandler.DATA_TYPE.URL;
		this.urlEndpoint = endpoint;
		// Returns a new URL facade, so further setters must go to the returned object, not this
		// one.
		return getNewURLFacadeFrom(this);
	}
	
	/**
	 * Sets the data type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.STREAM}, unless the underlying data of a <code>ByteArrayInputStream</code> or <code>FileInputStream</code> can be retrieved
	 * @param data An <code>InputStream</code>
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setInputStream(InputStream data) {
		return setInputStream(data, false);
	}
	
	/**
	 * This method tries to retrieve the underlying byte[] or file of the <code>InputStream</code> in order to convert it into a non-streaming actual data.
	 * @param data An <code>InputStream</code>
	 * @param forceStreamMode Forces the usage of data as a stream, skipping the conversion into byte or file data.
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setInputStream(InputStream data, boolean forceStreamMode) {
		
		// done records whether the stream was turned into BYTE or FILE data; each later attempt
		// runs only while it is still false.
		boolean done = false;
		
		// Let's check if data is either a ByteArrayInputStream or a FileInputStream
		if (!forceStreamMode && !done && data instanceof ByteArrayInputStream) {
			try {
				// Get underlying byte array
				ByteArrayInputStream bais = (ByteArrayInputStream)data;
				// Reads the stream's private backing array by reflection; the stream itself is not
				// read.
				Field bufField = ByteArrayInputStream.class.getDeclaredField("buf");
				bufField.setAccessible(true);
				Field posField = ByteArrayInputStream.class.getDeclaredField("pos");
				posField.setAccessible(true);
				Field countField = ByteArrayInputStream.class.getDeclaredField("count");
				countField.setAccessible(true);
				byte[] buf = Arrays.copyOfRange((byte[]) bufField.get(bais), posField.getInt(bais), countField.getInt(bais));
				
				//Succeeded?
				setBytes(buf);
				done = true;
			} catch (IllegalAccessException e) {
				done = false;
			} catch (NoSuchFieldException e) {
				done = false;
			} catch (RuntimeException e) {
				done = false;
			}
		}
		
		if (!forceStreamMode && !done && data instanceof FileInputStream) {
			try {
				// Get underlying file path
				FileInputStream fs = (FileInputStream)data;
				// Reads the private path field so the data can be handled as a file by name rather
				// than as a stream.
				Field pathField = FileInputStream.class.getDeclaredField("path");
				pathField.setAccessible(true);
				String path = (String) pathField.get(fs);
				File f = new File(path);
				
				// Succeeded?
				setFile(f);
				done = true;
			} catch (IllegalAccessException e) {
				done = false;
			} catch (NoSuchFieldException e) {
				done = false;
			} catch (RuntimeException e) {
				done = false;
			}
		}
		
		// Covers forced stream mode, stream classes other than the two above, and failed
		// reflection.
		if (!done || forceStreamMode) {
			this.type = DataHandler.DATA_TYPE.STREAM;
			this.streamInputData = data;
		}
		
		return this;
	}
	
	/**
	 * Sets the data type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.STREAM}
	 * @param data An <code>OutputStream</code>
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setOutputStream(OutputStream data) {
		this.type = DataHandler.DATA_TYPE.STREAM;
		this.streamOutputData = data;
		return this;
	}
	
	/**
	 * Sets the data type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.BYTE} with an initially empty array.
	 * @return A generic data handler builder facade
	 */
	public GenericDataHandlerBuilderFacade setByteOutput() {
		// Byte output is built from name and totalSize, not byteData, so this empty array only
		// selects the BYTE type.
		return setBytes(new byte[0]);
	}
	
	/**
	 * Sets the data type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE.CLOUD}
	 * @return A cloud chooser data handler builder facade
	 */
	public CloudChooserDataHandlerBuilderFacade setCloud() {
		// The cloud choice continues on a new chooser facade copied from this builder.
		this.type = DataHandler.DATA_TYPE.CLOUD;
		return getNewCloudFacadeFrom(this);
	}
	
	
	@Override
	public GenericDataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (GenericDataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}

	@Override
	public GenericDataHandlerBuilderFacade setName(String name) {
		return (GenericDataHandlerBuilderFacade) super.setName(name);
	}

}

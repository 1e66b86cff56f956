package it.sellatec.ellips.capi.datahandlers;

/**
 * Base class for all data handlers.
 * 
 * Actual data handlers are {@link InputHandler} and {@link OutputHandler}.
 */
public abstract class DataHandler {
	
	/**
	 * This value shall be set by subclasses using {@link #initDataHandler(it.sellatec.ellips.capi.datahandlers.DataHandler.DATA_TYPE, java.lang.String, java.lang.Long)}
	 */
	public static enum DATA_TYPE {
	/**
	 * A temporary file @see {@link TempFileInputHandler} and @see {@link TempFileOutputHandler}
	 */
	TEMP,
	/**
	 * Data stored in memory, represented as a byte stream
	 */
		BYTE,
		/**
	 * A file on disk
	 */
		FILE,
		/**
	 * InputStream or OutputStream
	 */
		STREAM,
		/**
	 * Data located or to be located online
	 */
		URL,
		/**
		 * Data to be located on Cloud storage services, such as Amazon S3
		 */
		CLOUD;


}

	/**
	 * Kind of cloud storage service
	 */
	public static enum CLOUD_TYPE {
		S3, GDRIVE, DROPBOX;
	}
	
	/**
	 * Kind of S3 service, used by {@link it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder}
	 */
	public static enum S3_TYPE {
		/**
		 * Chosen through the builder's S3 chooser; each value maps to its own input and output
		 * handler class.
		 */
		GENERIC, AMAZON, ARUBA;
	}
	
	/**
	 * Use {@link #getType()} 
	 */
	protected DATA_TYPE type = null;
	/**
	 * Use {@link #getName()} 
	 */
	protected String name = null;
	/**
	 * Use {@link #getTotalSize()} 
	 */
	protected Long totalSize = null;
	
	public final DATA_TYPE getType() {
		return type;
	}
	
	public final String getName() {
		return name;
	}

	protected final void setName(String name) {
		this.name = name;
	}
	
	/**
	 * May be null when no size was given, so check before unboxing.
	 */
	public final Long getTotalSize() {
		return totalSize;
	}

	/**
	 * Sets the length of data managed by this handler.
	 * @param totalSize How many bytes
	 */
	public final void setTotalSize(Long totalSize) {
		this.totalSize = totalSize;
	}
	
	/**
	 * Initializes the data handler which is currently 'inheriting' this: must be called by each subclass
	 * @param source Where's the data coming from
	 * @param name Just a string of choice
	 * @param totalSize How many bytes
	 */
	protected final void initDataHandler(DATA_TYPE source, String name, Long totalSize) {
		// Overwrites all three fields together, so calling this after setName or setTotalSize
		// replaces those values, even with null.
		this.type = source;
		this.name = name;
		this.totalSize = totalSize;
	}
	
}

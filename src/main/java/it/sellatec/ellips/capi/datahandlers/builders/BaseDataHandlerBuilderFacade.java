package it.sellatec.ellips.capi.datahandlers.builders;

/**
 * Settings every kind of data handler takes: the name of the data and, for outputs, the most
 * bytes they accept. The facades override the setters to keep chaining typed.
 */
public abstract class BaseDataHandlerBuilderFacade extends DataHandlerBuilder {

	/**
	 * @param name The name of the data (e.g. its file name)
	 * @return this facade
	 */
	public BaseDataHandlerBuilderFacade setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * @param totalSize The most bytes an output handler accepts, null for no limit
	 * @return this facade
	 */
	public BaseDataHandlerBuilderFacade setTotalSize(Long totalSize) {
		this.totalSize = totalSize;
		return this;
	}
}

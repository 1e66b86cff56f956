package it.sellatec.ellips.capi.datahandlers.builders;

public class S3DataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {
	
	/**
	 * Sets the handler's S3 Bucket
	 * @param s3Bucket The S3 Bucket
	 * @return The same object
	 */
	public S3DataHandlerBuilderFacade setBucket(String s3Bucket) {
		// Bucket and filepath are passed to all three S3 handler kinds; the subclasses override
		// these setters only to keep chaining typed.
		this.s3Bucket = s3Bucket;
		return this;
	}
	
	/**
	 * Sets the handler's S3 Filepath
	 * @param s3Filepath The S3 Filepath
	 * @return The same object
	 */
	public S3DataHandlerBuilderFacade setFilepath(String s3Filepath) {
		this.s3Filepath = s3Filepath;
		return this;
	}


	@Override
	public S3DataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (S3DataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}

	@Override
	public S3DataHandlerBuilderFacade setName(String name) {
		return (S3DataHandlerBuilderFacade) super.setName(name);
	}
	
	
}

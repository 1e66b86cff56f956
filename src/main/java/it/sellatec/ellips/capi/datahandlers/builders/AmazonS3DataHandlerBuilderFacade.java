/*
 * Final builder step for Amazon S3. It stores a user id and a secret key in the shared builder
 * fields, next to the bucket, file path, name and size. buildInput or buildOutput then pass all of
 * these to the Amazon S3 handlers.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

/**
 * @see {@link AmazonS3InputHandler}, {@link AmazonS3OutputHandler}
 */
public class AmazonS3DataHandlerBuilderFacade extends S3DataHandlerBuilderFacade {
	
	/**
	 * Stored as as3UserId, which the AMAZON branch of buildInput and buildOutput passes as the
	 * first constructor argument.
	 */
	public AmazonS3DataHandlerBuilderFacade setUserId(String userId) {
		this.as3UserId = userId;
		return this;
	}
	
	public AmazonS3DataHandlerBuilderFacade setSecretKey(String secretKey) {
		this.as3SecretKey = secretKey;
		return this;
	}
	

	/**
	 * Each override only narrows the return type, so a chain of calls stays on this facade. The
	 * cast succeeds as long as the parent setter returns an instance of this class.
	 */
	@Override
	public AmazonS3DataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (AmazonS3DataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}

	@Override
	public AmazonS3DataHandlerBuilderFacade setName(String name) {
		return (AmazonS3DataHandlerBuilderFacade) super.setName(name);
	}

	@Override
	public AmazonS3DataHandlerBuilderFacade setFilepath(String s3Filepath) {
		return (AmazonS3DataHandlerBuilderFacade) super.setFilepath(s3Filepath);
	}
	
	@Override
	public AmazonS3DataHandlerBuilderFacade setBucket(String s3Bucket) {
		return (AmazonS3DataHandlerBuilderFacade) super.setBucket(s3Bucket);
	}
	
	
}

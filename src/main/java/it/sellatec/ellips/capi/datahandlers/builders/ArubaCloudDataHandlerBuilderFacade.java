/*
 * Final builder step for Aruba Cloud storage, which uses the S3 protocol. It collects a user id, a
 * secret key and an endpoint, together with the bucket, file path, name and size. The ARUBA branch
 * of buildInput or buildOutput hands these to the Aruba Cloud handlers.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

/**
 * @see {@link ArubaCloudS3InputHandler}, {@link ArubaCloudS3OutputHandler}
 */
public class ArubaCloudDataHandlerBuilderFacade extends S3DataHandlerBuilderFacade {
	
	public ArubaCloudDataHandlerBuilderFacade setUserId(String userId) {
		this.arubaCloudUserId = userId;
		return this;
	}
	
	public ArubaCloudDataHandlerBuilderFacade setSecretKey(String secretKey) {
		this.arubaCloudSecretKey = secretKey;
		return this;
	}
	
	/**
	 * Stored as arubaCloudEndpoint, which the ARUBA branch of both build methods passes first,
	 * ahead of the credentials.
	 */
	public ArubaCloudDataHandlerBuilderFacade setEndpoint(String endpoint) {
		this.arubaCloudEndpoint = endpoint;
		return this;
	}
	

	/**
	 * This override and the ones below it only narrow the return type for chaining.
	 */
	@Override
	public ArubaCloudDataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (ArubaCloudDataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}

	@Override
	public ArubaCloudDataHandlerBuilderFacade setName(String name) {
		return (ArubaCloudDataHandlerBuilderFacade) super.setName(name);
	}

	@Override
	public ArubaCloudDataHandlerBuilderFacade setFilepath(String s3Filepath) {
		return (ArubaCloudDataHandlerBuilderFacade) super.setFilepath(s3Filepath);
	}
	
	@Override
	public ArubaCloudDataHandlerBuilderFacade setBucket(String s3Bucket) {
		return (ArubaCloudDataHandlerBuilderFacade) super.setBucket(s3Bucket);
	}
	
	
}

/*
 * Final builder step for any S3-compatible service reached through a caller-supplied
 * AmazonS3ClientBuilder. That builder is stored along with the bucket, file path, name and size.
 * The GENERIC branch of buildInput or buildOutput passes them to the generic S3 handlers.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

import com.amazonaws.services.s3.AmazonS3ClientBuilder;

public class GenericS3DataHandlerBuilderFacade extends S3DataHandlerBuilderFacade {
	
	/**
	 * Sets the AmazonS3ClientBuilder used by {@link S3InputHandler} and  {@link S3OutputHandler}
	 * @param genericS3ClientBuilder A generic S3 client builder
	 * @return The same object
	 */
	public GenericS3DataHandlerBuilderFacade setS3ClientBuilder(AmazonS3ClientBuilder genericS3ClientBuilder) {
		// The build methods pass this client builder as it stands; this facade keeps no endpoint
		// or credentials of its own.
		this.genericS3ClientBuilder = genericS3ClientBuilder;
		return this;
	}

	/**
	 * This override and the ones below it only narrow the return type, so chained calls keep
	 * access to setS3ClientBuilder.
	 */
	@Override
	public GenericS3DataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (GenericS3DataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}

	@Override
	public GenericS3DataHandlerBuilderFacade setName(String name) {
		return (GenericS3DataHandlerBuilderFacade) super.setName(name);
	}

	@Override
	public GenericS3DataHandlerBuilderFacade setFilepath(String s3Filepath) {
		return (GenericS3DataHandlerBuilderFacade) super.setFilepath(s3Filepath);
	}
	
	@Override
	public GenericS3DataHandlerBuilderFacade setBucket(String s3Bucket) {
		return (GenericS3DataHandlerBuilderFacade) super.setBucket(s3Bucket);
	}
	
	
}

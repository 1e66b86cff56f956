package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

/** By using this you're gonna choose which kind of S3 service you're gonna use */
public class S3ChooserDataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {
	
	/**
	 * Sets the handler type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.CLOUD_TYPE.S3}, with an {@link AmazonS3ClientBuilder}
	 * @return A generic S3 data handler builder facade
	 */
	public GenericS3DataHandlerBuilderFacade setGeneric() {
		// Each choice returns a new facade copied from this one, with s3Type already set by the
		// factory as well.
		this.s3Type = DataHandler.S3_TYPE.GENERIC;
		return getNewGenericS3FacadeFrom(this);
	}
	
	/**
	 * Sets the handler type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.CLOUD_TYPE.S3}, as Amazon S3
	 * @return An Amazon S3 data handler builder facade
	 */
	public AmazonS3DataHandlerBuilderFacade setAmazon() {
		this.s3Type = DataHandler.S3_TYPE.AMAZON;
		return getNewAmazonS3FacadeFrom(this);
	}
	
	/**
	 * Sets the handler type as {@link it.sellatec.ellips.capi.datahandlers.DataHandler.CLOUD_TYPE.S3}, as Aruba Cloud Storage
	 * @return An Aruba Cloud data handler builder facade
	 */
	public ArubaCloudDataHandlerBuilderFacade setArubaCloud() {
		this.s3Type = DataHandler.S3_TYPE.ARUBA;
		return getNewArubaCloudFacadeFrom(this);
	}

	/**
	 * Name and size can be set before choosing the service, because they carry over in the copy.
	 */
	@Override
	public S3ChooserDataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (S3ChooserDataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}

	@Override
	public S3ChooserDataHandlerBuilderFacade setName(String name) {
		return (S3ChooserDataHandlerBuilderFacade) super.setName(name);
	}
	
	
	
}

/*
 * Step reached from setCloud that picks the cloud service. S3 is the only choice offered here.
 * Choosing it returns an S3 chooser that carries the values gathered so far, with type CLOUD and
 * cloudType S3.
 */
package it.sellatec.ellips.capi.datahandlers.builders;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

public class CloudChooserDataHandlerBuilderFacade extends BaseDataHandlerBuilderFacade {
	
	
	public S3ChooserDataHandlerBuilderFacade setS3Service() {
		this.cloudType = DataHandler.CLOUD_TYPE.S3;
		return getNewS3FacadeFrom(this);
	}


	@Override
	public CloudChooserDataHandlerBuilderFacade setTotalSize(Long totalSize) {
		return (CloudChooserDataHandlerBuilderFacade) super.setTotalSize(totalSize);
	}

	@Override
	public CloudChooserDataHandlerBuilderFacade setName(String name) {
		return (CloudChooserDataHandlerBuilderFacade) super.setName(name);
	}
	

	
	
}

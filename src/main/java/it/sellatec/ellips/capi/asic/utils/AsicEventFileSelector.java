/*
 * Builds an input handler for a held manifest file, logging a warning and returning null when
 * building fails.
 */
package it.sellatec.ellips.capi.asic.utils;

import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsicEventFileSelector implements EventHandlerSelector{
	/**
	 * Stays null until set by the constructor or setter; selectHandler passes it unchanged to the
	 * builder.
	 */
	private File manifestFile = null;
	
	
	public AsicEventFileSelector(){
		super();
	}
	
	public AsicEventFileSelector(File manifestToSelect){
		this.manifestFile = manifestToSelect;
	}
	
	public void setManifestFile(File manifestFile) {
		this.manifestFile = manifestFile;
	}
	
	public InputHandler selectHandler() {
		try {
			return DataHandlerBuilder.get()
						.setFile(manifestFile)
						.buildInput();
		} catch (Exception ex) {
			Logger.getLogger(AsicEventFileSelector.class.getName()).log(Level.WARNING, "Unable to build input handler for manifest file " + manifestFile, ex);
			// Any build failure reaches callers as null, not an exception.
			return null;
		}
	}

}

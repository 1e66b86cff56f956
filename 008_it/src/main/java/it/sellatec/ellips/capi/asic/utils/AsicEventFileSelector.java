package it.sellatec.ellips.capi.asic.utils;

import zalmeno.validator.parser.utils.EventHandlerSelector;

import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.File;

public class AsicEventFileSelector implements EventHandlerSelector{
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
			return null;
		}
	}

}

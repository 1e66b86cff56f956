package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.File;

/**
 * A data handler whose data is a file.
 */
public interface FileHandler {

	File getFile();
}

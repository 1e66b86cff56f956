package it.sellatec.vol;

import java.io.File;

/**
 * Asks for the files a verification needs and does not hold, such as the document a detached
 * time-stamp refers to.
 */
public interface EventFileSelector {

	/** The files chosen; null or empty when none was. */
	File[] SelectFile();
}

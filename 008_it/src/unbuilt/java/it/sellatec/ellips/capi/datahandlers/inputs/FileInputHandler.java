/*
 * Input handler over an existing regular file. The constructor checks the file and records its
 * name and length, and each new stream opens the file again from its start.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileInputHandler extends InputHandler {

	protected File file = null;

	/**
	 * A null name falls back to the file's own name. The recorded size is the length at
	 * construction time, so it can differ from the file's length if the file later changes.
	 */
	public FileInputHandler(File file, String name) throws FileNotFoundException {
		if (file == null) {
			throw new IllegalArgumentException("Please specify a non-null file!");
		}
		if (!file.exists()) {
			throw new FileNotFoundException("The specified file [" + file.getAbsolutePath() + "] doesn't exist!");
		}
		if (file.isDirectory()) {
			throw new IllegalArgumentException("The specified file [" + file.getAbsolutePath() + "] is a directory!");
		}

		this.file = file;
		initDataHandler(
				DataHandler.DATA_TYPE.FILE,
				name != null ? name : file.getName(),
				Long.valueOf(file.length())
		);
	}

	public FileInputHandler(File file) throws FileNotFoundException {
		this(file, null);
	}

	@Override
	protected InputStream customGetInputAsNewStream() {
		BufferedInputStream ret = null;
		try {
			// Each call opens its own buffered stream, so the streams read the file independently.
			ret = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException ex) {
			// checked at constructor, but the file may have changed since then
			throw new IllegalStateException("The file [" + file.getAbsolutePath() + "] cannot be opened!", ex);
		}
		return ret;
	}
}

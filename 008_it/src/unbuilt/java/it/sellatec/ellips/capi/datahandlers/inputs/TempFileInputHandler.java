package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.util.TmpFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data handler which simply wraps an existing file.
 * The file is automatically deleted as soon as an handler which refers to it
 * is closed, so don't reuse the same physical file for two different handlers!
 */
public class TempFileInputHandler extends InputHandler {

	private File file;

	/**
	 * If true, the file is deleted when close is called.
	 * By default, this field is set to true. If you want to keep the file,
	 * you can use {@link #setDeleteOnClose(boolean)} to disable automatic
	 * deletion of the file contents.
	 */
	protected boolean deleteOnClose = true;

	/**
	 * Size is read here, before anything is written, so later writes to getFile() do not change
	 * the recorded size.
	 */
	public TempFileInputHandler() throws FileNotFoundException, IOException {
		file = TmpFileUtils.createTempFile("handler", ".tmp");
		initDataHandler(
				DataHandler.DATA_TYPE.FILE,
				name != null ? name : file.getName(),
				Long.valueOf(file.length())
		);
	}

	public TempFileInputHandler(String prefix, String suffix) throws FileNotFoundException, IOException {
		file = TmpFileUtils.createTempFile(prefix, suffix);
		initDataHandler(
				DataHandler.DATA_TYPE.FILE,
				name != null ? name : file.getName(),
				Long.valueOf(file.length())
		);
	}

	/**
	 * A file passed in here is also deleted on close by default; call setDeleteOnClose(false) to
	 * keep it.
	 */
	public TempFileInputHandler(File file) throws FileNotFoundException {
		this.file = file;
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

	@Override
	protected InputStream customGetInputAsNewStream() {
		BufferedInputStream ret = null;
		try {
			ret = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException ex) {
			// existence is checked at constructor, but the file may have been removed since
			throw new IllegalStateException("The file [" + file.getAbsolutePath() + "] is no longer available", ex);
		}
		return ret;
	}

	/**
	 * Returns the stored file in its direct form.
	 *
	 * @return The file.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Sets whether the file is deleted when this handler is closed.
	 *
	 * @param deleteOnClose true if the file must be deleted when this instance
	 *		has close() called, false otherwise.
	 */
	public void setDeleteOnClose(boolean deleteOnClose) throws IOException {
		this.deleteOnClose = deleteOnClose;
	}

	/**
	 * Calls the superimplementation of close() and, if deleteOnClose is set,
	 * removes the file from disk.
	 */
	@Override
	public void close() {
		// The closed check turns a second close into a no-op, so deletion is attempted at most
		// once.
		if (!closed) {
			try {
				super.close();
			} finally {
				// Deletion runs in finally so the file is removed even if closing a stream throws;
				// a failed delete is ignored.
				if (deleteOnClose) {
					this.file.delete();
				}
			}
		}
	}
}

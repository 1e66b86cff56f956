package it.sellatec.ellips.util;

/**
 * A temporary file made by TmpFileUtils: deleting it takes it off the list of files TmpFileUtils
 * deletes at shutdown.
 */
public class File extends java.io.File {

	private static final long serialVersionUID = 1L;

	public File(String pathname) {
		super(pathname);
	}

	@Override
	public boolean delete() {
		boolean ret = super.delete();
		if (ret)
			TmpFileUtils.removeFile(this);
		return ret;
	}
}

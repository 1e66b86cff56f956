/*
 * Reads from a temporary file, either created through TmpFileUtils or supplied by the caller.
 * Reading works as in FileInputHandler, with a new buffered stream opened from the start of the
 * file on each request. close also deletes the file unless setDeleteOnClose(false) was called
 * first.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import it.sellatec.ellips.util.TmpFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class TempFileInputHandler extends InputHandler implements FileHandler{

	private File file;
	/**
	 * Starts true for every constructor, including the one that takes an existing file, so a
	 * caller's own file is deleted on close unless this is turned off.
	 */
	protected boolean deleteOnClose=true;

	public TempFileInputHandler() throws FileNotFoundException, IOException{
		this.file=TmpFileUtils.createTempFile("handler", ".tmp");

		this.initDataHandler(DATA_TYPE.FILE, name!=null?name:file.getName(),file.length());
	}

	public TempFileInputHandler(String prefix, String suffix) throws FileNotFoundException, IOException{
		this.file = TmpFileUtils.createTempFile(prefix, suffix);
		this.initDataHandler(DATA_TYPE.FILE, name!=null?name:file.getName(),file.length());
	}
	
	/**
	 * Applies the same null, existence and directory checks as FileInputHandler.
	 */
	public TempFileInputHandler(File file) throws FileNotFoundException{
		this.file=file;
		if(file==null)
			throw new IllegalArgumentException("Please specify a non-null file!");
		if(!file.exists())
			throw new FileNotFoundException("The specified file ["+file.getAbsolutePath()+"] doesn't exist!");
		if(file.isDirectory())
			throw new IllegalArgumentException("The specified file ["+file.getAbsolutePath()+"] is a directory!");
		
		this.file=file;
		
		this.initDataHandler(DATA_TYPE.FILE, name!=null?name:file.getName(),file.length());
	}
	
	@Override
	protected InputStream customGetInputAsNewStream() {
		BufferedInputStream ret = null;
		
		try {
			// Reached only while the handler is open, because getInputAsNewStream throws once it
			// is closed, so reads never target the deleted file through this path.
			ret = new BufferedInputStream(new FileInputStream(this.file));
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("The file ["+this.file.getAbsolutePath()+"] can't be opened!", e);
		}
		
		return ret;
	}
	@Override
	public File getFile() {
		return file;
	}
	
	/**
	 * Must be called before close to have any effect, because close acts only once.
	 */
	public void setDeleteOnClose(boolean deleteOnClose) throws IOException{
		this.deleteOnClose=deleteOnClose;
	}

	@Override
	public void close(){
		// The guard makes a second close do nothing. Deletion sits in finally, so it runs even if
		// closing a tracked stream throws an unchecked exception. The result of delete is ignored,
		// so a failed deletion goes unreported.
		if(!this.closed){
			try{
				super.close();
			}
			finally{
				if(this.deleteOnClose)
					this.file.delete();
			}
		}
	}
}

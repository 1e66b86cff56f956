/*
 * Reads an existing regular file. The constructor validates the file and records its name and
 * length. Each stream request opens a new buffered stream from the start of the file, which
 * InputHandler then filters and tracks.
 */
package it.sellatec.ellips.capi.datahandlers.inputs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileInputHandler extends InputHandler implements FileHandler{

	protected File file=null;
	/**
	 * The checks run in this order: null, then existence, then directory. A null name falls back
	 * to the file name, and the size is taken once, here. For example, a 10-byte /tmp/a.txt with a
	 * null name gets name "a.txt" and size 10; later growth of the file does not change that size.
	 */
	public FileInputHandler(File file, String name) throws FileNotFoundException{
		if(file==null)
			throw new IllegalArgumentException("Please specify a non-null file!");
		if(!file.exists())
			throw new FileNotFoundException("The specified file ["+file.getAbsolutePath()+"] doesn't exist!");
		if(file.isDirectory())
			throw new IllegalArgumentException("The specified file ["+file.getAbsolutePath()+"] is a directory!");
		
		this.file=file;
		
		this.initDataHandler(DATA_TYPE.FILE, name!=null?name:file.getName(),file.length());
	}
	public FileInputHandler(File file) throws FileNotFoundException{
		this(file,null);
	}
	
	@Override
	protected InputStream customGetInputAsNewStream() {
		BufferedInputStream ret = null;
		
		try {
			// Each call opens a new stream from the start of the file. If the file has gone
			// missing, an unchecked exception is thrown.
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
	
	
}

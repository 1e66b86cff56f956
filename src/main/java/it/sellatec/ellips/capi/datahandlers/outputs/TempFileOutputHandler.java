/*
 * Writes to a temporary file created by TmpFileUtils or to a given path. init makes sure the
 * parent directory exists, opens a buffered stream and records no size limit. close runs
 * OutputHandler's close and then deletes the file unless setDeleteOnClose(false) was called, so by
 * default the written data is gone once the handler is closed.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.util.TmpFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TempFileOutputHandler extends OutputHandler {

	protected File file = null;
	protected boolean deleteOnClose=true;

	public TempFileOutputHandler() throws IOException {
		this("handler",".tmp");
	}

	public TempFileOutputHandler(String prefix,String suffix) throws IOException {
		this.file=TmpFileUtils.createTempFile(prefix, suffix);
		this.init();
	}

	/**
	 * Unlike FileOutputHandler, the given file is not renamed; if it exists, FileOutputStream
	 * truncates it.
	 */
	public TempFileOutputHandler(File file) throws FileNotFoundException, IOException {
		if (file == null) {
			throw new IllegalArgumentException("Please specify a non-null file!");
		}
		this.file = file;
		this.init();
	} 

	private void init() throws FileNotFoundException, IOException{

		File fullPathFile = new File(file.getAbsolutePath());
		File parent = fullPathFile.getParentFile();
		if(!parent.exists()){
			boolean isCreated=parent.mkdirs();
			if(!isCreated){
				throw new IOException("Unable to create the necessary directory structure for file "+ file.getAbsolutePath() +".");
			}
		}
		if(parent.exists() && !parent.isDirectory())
			throw new IllegalArgumentException("Parent of "+file.getAbsolutePath()+" exists but it is not a folder.");

		this.outputStream=new BufferedOutputStream(new FileOutputStream(this.file));
		// A null total size makes isSizeConstrained false, so writes are never rejected for size.
		this.initDataHandler(DATA_TYPE.FILE, file.getName(),null);
	}

	public void setDeleteOnClose(boolean deleteOnClose) throws IOException{
		this.deleteOnClose=deleteOnClose;
	}

	@Override
	public void close() throws IOException{
		// The guard makes a second close do nothing. Deletion runs in finally, after super.close
		// has quietly closed the stream, so it happens even when flushing or finalising throws;
		// the result of delete is ignored.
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

	public File getFile() {
		return file;
	}

	public String getFullPath(){
		return file.getAbsolutePath();
	}
}

/*
 * Writes to a local file through a buffered FileOutputStream opened in the constructor. The
 * constructor first makes sure the parent directory exists and, unless replace is true, picks a
 * free name by adding a counter. Writing, the finalSize limit and closing are handled by
 * OutputHandler.
 */
package it.sellatec.ellips.capi.datahandlers.outputs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOutputHandler extends OutputHandler {

	protected File file = null;

	public FileOutputHandler(File file, Long finalSize, boolean replace) throws FileNotFoundException, IOException {
		if (file == null) {
			throw new IllegalArgumentException("Please specify a non-null file!");
		}

		// The parent is taken from the absolute path, so a bare name such as "out.txt" still gets
		// a parent, the working directory, instead of null.
		File fullPathFile = new File(file.getAbsolutePath());
		File parent = fullPathFile.getParentFile();
		if(!parent.exists()){
			boolean isCreated=parent.mkdirs();
			if(!isCreated){
				throw new IOException("Unable to create the necessary directory structure for file "+ file.getAbsolutePath() +".");
			}
		}
		// When the parent exists as a regular file, mkdirs is skipped and this check throws.
		if(parent.exists() && !parent.isDirectory())
			throw new IllegalArgumentException("Parent of "+file.getAbsolutePath()+" exists but it is not a folder.");

		// The name is split at its first dot. If "report.tar.gz" exists, the loop tries
		// "report(1).tar.gz", then "report(2).tar.gz", and so on; "data" becomes "data(1)", and
		// ".bashrc" becomes "(1).bashrc". The loop stops at the first name that does not exist.
		if(replace==false){
			// The directory part of the absolute path, including its trailing separator.
			String filePath=file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator)+1);

			String fullFileName = file.getName();
			String fileName = fullFileName;
			String ext = "";
			int dotIndex = file.getName().indexOf(".");
			if(dotIndex!=-1){
				fileName=fullFileName.substring(0, dotIndex);
				ext=fullFileName.substring(dotIndex);
			}

			int iOccurrence=1;
			File tmp = file;
			while(tmp.exists()){
				if(dotIndex != -1)
					tmp = new File(filePath+fileName+"("+iOccurrence+")"+ext);
				else
					tmp = new File(filePath+fileName+"("+iOccurrence+")");
				iOccurrence++;
			}
			file=tmp;
		}
		this.file = file;
		// When replace is true and the file already exists, FileOutputStream truncates it.
		this.outputStream=new BufferedOutputStream(new FileOutputStream(this.file));
		// Records the name actually chosen, for example "report(1).tar.gz", and finalSize as the
		// write limit.
		this.initDataHandler(DATA_TYPE.FILE, file.getName(),finalSize);
	}

	public FileOutputHandler(File file, Long finalSize) throws FileNotFoundException, IOException {
		this(file, finalSize, false);
	}


	public FileOutputHandler(File file) throws FileNotFoundException, IOException {
		this(file, null);
	}

	public String getFullPath(){
		return file.getAbsolutePath();
	}

}

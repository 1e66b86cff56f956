package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes data to a file.
 */
public class FileOutputHandler extends OutputHandler
{
	
	/**The file to be written or <b>null</b> if it is not set yet.*/
	protected File file=null;
	
	/**
	 * Constructor.
	 * @param file
	 * 		the file to be written.
	 * @param finalSize
	 * 		final size of the file or <b>null</b> if it's not known a priori.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public FileOutputHandler(final File file, final Long finalSize) throws FileNotFoundException, IOException
	{
		if (file == null)
		{
			throw new IllegalArgumentException("Please specify a non-null file!");
		}
		
		File parent=file.getParentFile();
		// A name with no parent directory gives null here, and the file is created relative to the
		// working directory.
		if ((parent != null) && (! parent.exists()))
		{
			boolean isCreated=parent.mkdirs();
			if (! isCreated)
			{
				throw new IOException("Unable to create the necessary directory structure for file "
						+file.getAbsolutePath()+".");
			}
		}
		// Checked after mkdirs so that a parent path which is an existing regular file is reported
		// with a clear message.
		if ((parent != null) && (parent.exists()) && (! parent.isDirectory()))
		{
			throw new IllegalArgumentException("Parent of "+file.getAbsolutePath()+" exists but it is not a "
					+"folder.");
		}
		
		this.file=file;
		// FileOutputStream creates or truncates the file at this point, before any byte is
		// written.
		outputStream=new BufferedOutputStream(new FileOutputStream(this.file));
		initDataHandler(DataHandler.DATA_TYPE.FILE, file.getName(), finalSize);
	}

	/**
	 * Constructor.
	 * @param file
	 * 		file to be written.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public FileOutputHandler(final File file) throws FileNotFoundException, IOException
	{
		this(file, null);
	}
}

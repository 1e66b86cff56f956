package it.sellatec.ellips.capi.datahandlers.outputs;

import it.sellatec.ellips.capi.datahandlers.DataHandler;
import it.sellatec.ellips.util.TmpFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes data to a temporary file.
 */
public class TempFileOutputHandler extends OutputHandler
{
	
	/**The file to be written or <b>null</b> if it is not set yet.*/
	protected File file=null;
	
	/** indicates if need delete temp file */
	protected boolean deleteOnClose = true;
	
	/**
	 * Constructor.
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public TempFileOutputHandler() throws IOException
	{
		// The file is created by TmpFileUtils and then reopened below for writing.
		file=TmpFileUtils.createTempFile("handler", ".tmp");
		init ();
	}
	
	/**
	 * Constructor.
	 * @param prefix
	 * 		prefix for the created file.
	 * @param suffix
	 * 		suffix for the created file.
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public TempFileOutputHandler(String prefix, String suffix) throws IOException
	{
		file=TmpFileUtils.createTempFile(prefix, suffix);
		init ();
	}

	/**
	 * Constructor.
	 * @param file
	 * 		the file to be written to.
	 * 
	 * @throws IOException
	 * 		if any errors occurs.
	 */
	public TempFileOutputHandler(final File file) throws FileNotFoundException, IOException
	{
		if (file == null)
		{
			throw new IllegalArgumentException("Please specify a non-null file!");
		}
		this.file=file;
		init ();
	}
	
	/**
	 * Shared by every constructor, so file must already be set; an existing file is truncated when
	 * it is opened.
	 */
	private void init () throws FileNotFoundException, IOException
	{
		File parent=file.getParentFile();
		if ((parent != null) && (! parent.exists()))
		{
			boolean isCreated=parent.mkdirs();
			if (! isCreated)
			{
				throw new IOException("Unable to create the necessary directory structure for file "
						+file.getAbsolutePath()+".");
			}
		}
		if ((parent != null) && (parent.exists()) && (! parent.isDirectory()))
		{
			throw new IllegalArgumentException("Parent of "+file.getAbsolutePath()+" exists but it is not a "
					+"folder.");
		}
		
		this.file=file;
		outputStream=new BufferedOutputStream(new FileOutputStream(this.file));
		// No final size is passed, so temporary files are never size-constrained.
		initDataHandler(DataHandler.DATA_TYPE.FILE, file.getName(), null);
	}
	
	/**
	 * Setter for {@link #deleteOnClose}
	 * @param deleteOnClose
	 * @throws IOException
	 */
	public void setDeleteOnClose (boolean deleteOnClose) throws IOException
	{
		// The flag is read only in close; with false, the file returned by getFile remains on disk
		// after closing.
		this.deleteOnClose = deleteOnClose;
	}
	
	@Override
	public void close() throws IOException
	{
		if (!closed)
		{
			try
			{
				// Deletion runs in finally so the file is removed even when closing the stream
				// fails; closed is then still false.
				super.close();
			}
			finally
			{
				if (deleteOnClose)
				{
					// The result of delete is ignored, so a file that cannot be removed is left in
					// place without an error.
					file.delete();
				}
			}
		}
	}
	
	/**
	 * Getter for temporary file  
	 * @return
	 */
	public File getFile () 
	{
		return file;
	}
}

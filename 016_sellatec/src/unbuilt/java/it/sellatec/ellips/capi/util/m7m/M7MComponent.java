package it.sellatec.ellips.capi.util.m7m;

import java.io.File;

/**
 * A class representing component files in the M7M envelope. Basically this is a
 * java.io.File object extended with some added information, like the
 * component's type and possible original environment name. Types are defined as
 * final ints (IDX_P7M or IDX_TST).
 */
public class M7MComponent extends File
{

	/**
	 * These values are also the slot indexes of the array returned by ParseM7M.parse, so they must
	 * stay 0 and 1.
	 */
	public static final int IDX_TST = 0;
	public static final int IDX_P7M = 1;
	public static final String EXT_TST = ".tsr";
	public static final String EXT_P7M = ".p7m";

	private int envType;
	private String envName;

	private File targetFile = null;

	public M7MComponent(File path)
	{
		// The absolute path is stored, so the component does not depend on the working directory.
		super(path.getAbsolutePath());
	}

	public void setEnvType(int envType)
	{
		this.envType = envType;
	}

	public int getEnvType()
	{
		return this.envType;
	}

	public void setEnvName(String envName)
	{
		this.envName = envName;
	}

	public String getEnvName()
	{
		return this.envName;
	}

	public void setTargetFile(File targetFile)
	{
		this.targetFile = targetFile;
	}
	
	public File getTargetFile()
	{
		return this.targetFile;
	}
}

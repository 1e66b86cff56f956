package it.sellatec.ellips.capi.util.m7m;

import java.io.File;

/**
 * A file (tsr or p7m) that is element of a M7M.
 */  
public class M7MComponent extends File 
{
    public static final String EXT_TST = "";
    public static final String EXT_P7M = "";
    public static final int IDX_TST = 0;
    public static final int IDX_P7M = 1;
    
    private int envType;
    private String envName;
    private File targetFile = null;
    
    public M7MComponent(File f)
    {
        super(f.getAbsolutePath());
    }
    
    /**
     * Set the M7M envelope type of this file.
     */
    public void setEnvType(int envType)
    {
        this.envType = envType;
    }
    
    /**
     * Get the M7M envelope type of this file.
     */
    public int getEnvType()
    {
        return envType;
    }
    
    
    /**
     * Set the M7M envelope name of this file.
     */
    public void setEnvName(String envName)
    {
        this.envName = envName;
    }
    
    /**
     * Get the M7M envelope name of this file.
     */
    public String getEnvName()
    {
        return envName;
    }
    
    /**
     * Set the File with M7M content extracted of this file.
     */
    public void setTargetFile(File targetFile)
    {
        this.targetFile = targetFile;
    }
    
    /**
     * Get the File with M7M content extracted of this file.
     */
    public File getTargetFile()
    {
        return targetFile;
    }
}

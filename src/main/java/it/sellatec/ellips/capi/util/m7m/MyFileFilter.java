/*
 * Swing file-chooser filter that accepts every directory plus files whose text after the last dot
 * equals, case-sensitively, the extension passed to the constructor.
 */
package it.sellatec.ellips.capi.util.m7m;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtra i file con estensione specificata nel costruttore.
 */
class MyFileFilter extends FileFilter
{
    String _ext;
    String _descr;
    
    public MyFileFilter(String descr,String ext)
    {
        _descr=descr;
        _ext=ext;
    }

    public boolean accept(File file)
    {
        if (file.isDirectory()) 
        {
            return true;
        }

        String e = "";
        
        int i;
        // A leading dot, as in ".tsr", or a trailing dot leaves the extension empty, so such files
        // match only when the configured extension is empty.
        if (0<(i=file.getName().lastIndexOf('.')) && i<=file.getName().length()-2)
        {
            e=file.getName().substring(i+1);            
        }
        
        return  e.equals(_ext);                    
    }

    public String getDescription()
    {
        return _descr;
    }
}

/*
 * Swing file-chooser filter that always shows directories and otherwise accepts only files whose
 * extension exactly matches the one given at construction.
 */
package it.sellatec.ellips.capi.util.m7m;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class ExtensionFileFilter extends FileFilter
{ 
    String description;
    String extension;

    public ExtensionFileFilter (String description, String extension) 
    {
        this.description = description;
        this.extension = extension;
    }

    public boolean accept(File file) 
    {
        if (file.isDirectory())
        {
            return true;
        }
        
        String e = "";
        
        int i;
        // A dot counts only if it is past the first character and not the last one: "a.p7m" yields
        // "p7m", while ".p7m" and "a." leave the extension empty.
        if (0<(i=file.getName().lastIndexOf('.')) && i<=file.getName().length()-2)
        {
            e=file.getName().substring(i+1);
        }
        return  e.equals(extension);                    
    }
    
    public String getDescription()
    {
        return description;
    }
}

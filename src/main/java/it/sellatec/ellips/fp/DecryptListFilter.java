/*
 * Accepts every directory, so listFiles keeps subfolders for recursive scanning, and any file
 * whose name ends with a dot plus one of the given extensions, ignoring case.
 */
package it.sellatec.ellips.fp;

import java.io.File;
import java.io.FileFilter;

class DecryptListFilter implements FileFilter{

    private String [] extensionToKeep;

    public DecryptListFilter(String [] extensionToKeep)
    {
        this.extensionToKeep = extensionToKeep;
    }

    @Override
    public boolean accept(File file)
    {
        boolean fileOK = false;

        // accept directories
        if (file.isDirectory())
            return true;
        
        // filter files
        if (extensionToKeep != null && extensionToKeep.length > 0)
        {
            for(int i=0;i<extensionToKeep.length;i++)
            {
                // With extension "p7e", "doc.pdf.P7E" is accepted but "docp7e" is not.
                fileOK = file.getName().toLowerCase().endsWith("."+extensionToKeep[i].toLowerCase());
                if(fileOK)
                    return true;
            }
        }

        // A null or empty extension list reaches here with false, rejecting every file.
        return fileOK;
    }
}

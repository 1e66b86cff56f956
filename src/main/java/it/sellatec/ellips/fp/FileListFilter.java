/*
 * Accepts regular files unless their name ends in a dot plus extensionToSkip or starts with
 * prefixToSkip, both compared case-insensitively. A null value turns that check off, so with both
 * null every regular file passes.
 */
package it.sellatec.ellips.fp;

import java.io.File;
import java.io.FileFilter;

class FileListFilter implements FileFilter {

   private String extensionToSkip = null;
	private String prefixToSkip = null;
  
public FileListFilter(String extensionToSkip, String prefixToSkip){
	this.extensionToSkip=extensionToSkip;
	this.prefixToSkip=prefixToSkip;
}

   public boolean accept(File file) {
      
     boolean fileOK = true;
    
     if (!file.isFile()) {
        fileOK = false;
        return false;
     }
     
     if(this.extensionToSkip!=null){
    	 // With extension "tmp", "A.TMP" is rejected, and the method returns before the prefix is
    	 // checked.
    	 fileOK &= !file.getName().toLowerCase().endsWith('.' + this.extensionToSkip.toLowerCase());
    	 
    	 if(!fileOK) return false;
     }

     if(this.prefixToSkip!=null){
    	 // With prefix "~", "~draft.txt" is rejected; because both sides are lowercased, case
    	 // never affects the match.
    	 fileOK &= !file.getName().toLowerCase().startsWith(this.prefixToSkip.toLowerCase());
     }
     
     return fileOK;
    
   }
}

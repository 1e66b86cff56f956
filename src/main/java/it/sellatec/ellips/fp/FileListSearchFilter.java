/*
 * Accepts regular files whose name ends with a dot plus the given extension and does not start
 * with the given prefix, both compared case-insensitively; a null argument turns that check off.
 */
package it.sellatec.ellips.fp;

import java.io.File;
import java.io.FileFilter;

class FileListSearchFilter implements FileFilter 
{

	 private String extensionToSearch;
	 private String prefixToSkip;
	 public FileListSearchFilter(String extensionToSearch, String prefixToSkip)                
	 {
		 this.extensionToSearch=extensionToSearch;
		 this.prefixToSkip=prefixToSkip;
	 }

	 public boolean accept(File file) 
	 {
		 boolean fileOK = true;
		 
		 if (!file.isFile()) 
		 {
			 fileOK = false;
			 return false;
		 }
		 
		 if (extensionToSearch != null) 
		 {
			 // Example: extension "pdf" with prefix "~" accepts Doc.PDF but rejects ~doc.pdf and
			 // doc.pdfx.
			 fileOK &= file.getName().toLowerCase()
             .endsWith('.' + extensionToSearch.toLowerCase());
			 
			 if(!fileOK) return false;
		 }
		 if(prefixToSkip!=null)
		 {
			 fileOK &= !file.getName().toLowerCase()
			 .startsWith(prefixToSkip.toLowerCase());
		 }
	 
	 return fileOK;
	 
	 }
	 	
}

/*
 * Accepts regular files whose name ends in a dot plus any of the given extensions, compared
 * case-insensitively. Directories and other non-files are rejected, and a null or empty extension
 * list rejects everything.
 */
package it.sellatec.ellips.fp;

import java.io.File;
import java.io.FileFilter;

class FileFindFilter implements FileFilter {

	private String[] extensionToKeep = null;
	
	public FileFindFilter(String[] extensionToKeep){
		this.extensionToKeep=extensionToKeep;
	}
	
  
	public boolean accept(File file) {
		
		boolean fileOK = false;
       
		 if (!file.isFile()) 
			 return false;
	     
		 if(this.extensionToKeep!=null && this.extensionToKeep.length>0){
	    	 
	    	 for(int i=0;i<this.extensionToKeep.length;i++){
	    		 
	    		 // The dot is part of the match: extension "PDF" accepts "report.pdf" but not
	    		 // "reportpdf". The loop stops at the first match.
	    		 fileOK = file.getName().toLowerCase().endsWith('.' + this.extensionToKeep[i].toLowerCase());
	    			    		 
	    		 if(fileOK)
	    			 return true;
	    	 }
	     }
		 
		 // Reaching here means no extension matched, so fileOK is false.
		 return fileOK;
    
	}
	

	

}

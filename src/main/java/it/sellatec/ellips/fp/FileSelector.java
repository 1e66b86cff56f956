/*
 * Picks the type description and icon a file chooser view should show for a file, marking files
 * that are signed or ciphered. Entries registered through add live in one static table shared by
 * every instance. setFile looks the file up there first and, if it is absent, checks whether a
 * signed or ciphered counterpart exists in the configured save directory. setFileSystemView must
 * be called before setFile, and the static icons must be assigned for marked files to get an icon.
 */
package it.sellatec.ellips.fp;

import java.io.File;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

/*
 * FileSelector - classe per aggiunta funzionalità di visualizzazione del file selezionato su JFileChooser
 */
	public class FileSelector
	{
		/**
		 * Keyed by File.getAbsoluteFile() in both add and getSessionFile, so a relative and an
		 * absolute path to the same file find the same SessionFile entry.
		 */
		private static Hashtable hashTableSession = new Hashtable(); ; //lista degli oggetti sessionFile
		
		public static FPFileView fpFileView;
		
		public static final String SESSION_TYPEDESC_SIGNED_ENVELOPE = "SessionFile.TypeDesc.SignedEnvelope";
		public static final String SESSION_TYPEDESC_CIPHERED_ENVELOPE = "SessionFile.TypeDesc.CipheredEnvelope";
		public static final String SESSION_TYPEDESC_SIGNED_DOCUMENT = "SessionFile.TypeDesc.SignedDocument";
		public static final String SESSION_TYPEDESC_CIPHERED_DOCUMENT = "SessionFile.TypeDesc.CipheredDocument";
		
		/**
		 * DEF equals the -1 that existFileInDir returns when no counterpart is found or the check
		 * is disabled.
		 */
		public static final int SESSION_ENVTYPE_DEF = -1;
		public static final int SESSION_ENVTYPE_SIGNED = 0;
		public static final int SESSION_ENVTYPE_CIPHERED = 1;
		
		//Icona documento firmato in sessione
		public static ImageIcon iconSessionSignedDocument;

		//Icona documento cifrato in sessione
		public static ImageIcon iconSessionCipheredDocument;
		
		private FileSystemView fileSystemView;
		private String currentTypedescription;
		private Icon currentIcon;
		
		public void setFileSystemView(FileSystemView fsv)
		{
			fileSystemView = fsv;
		}
		
		public String getCurrentTypeDescription()
		{
			return currentTypedescription;
		}
		
		public Icon getCurrentIcon()
		{
			return currentIcon;
		}
		
		/**
		 * Afterwards getCurrentIcon returns null whenever the default file view should apply: for
		 * directories, and for files with neither a session entry nor a counterpart.
		 */
		public void setFile(File f)
		{
			currentTypedescription = fileSystemView.getSystemTypeDescription(f);
		    // Cleared on every call so the icon of the previously inspected file never carries
		    // over.
		    currentIcon = null;
		    
		    if(f != null)
		    {
		    	if(f.isDirectory())
		    	{
		    		//do nothing
		    	}
		    	else
		    	{
		    		trace("-------------Begin SessionFile----------------");
		    		SessionFile sf = getSessionFile(f);
		    		if(sf != null)
		    		{
		    			trace("file " + f.getAbsolutePath() + "is in session...");
		    			if(sf.getEnvType() == SESSION_ENVTYPE_SIGNED)
		    			{
		    				trace("...and is signed");
		    				currentIcon = iconSessionSignedDocument;
		    			}
		    			else if(sf.getEnvType() == SESSION_ENVTYPE_CIPHERED)
		    			{
		    				trace("...and is ciphered");
		    				currentIcon = iconSessionCipheredDocument;
		    			}
		    			else if(sf.getEnvType() == SESSION_ENVTYPE_DEF)
		    			{
		    				trace("...setting default fileView");
		    			}
		    		}
		    		else
		    		{
		    			trace("file" + f.getAbsolutePath() + " is not in session");
		    		
		    	    	// Reached only when the file has no session entry, so a session entry
		    	    	// always takes precedence over what is on disk.
		    	    	int envType = FileSelector.existFileInDir(f);
		    	    	if(envType == SESSION_ENVTYPE_SIGNED)
		    	    	{
		    	    		trace("file is signed and exists in dir 'firmati'");
		    				currentIcon = iconSessionSignedDocument;
		    	    	}
		    	    	else if(envType == SESSION_ENVTYPE_CIPHERED)
		    	    	{
		    	    		trace("file is ciphered and exists in dir 'firmati'");
		    				currentIcon = iconSessionCipheredDocument;
		    	    	}		    	    			    	
		    	    	else if(envType == SESSION_ENVTYPE_DEF)
		    	    	{
		    	    		trace("...file is not in dir firmati"); 
		    	    	}
		    	    
		    	    }		    		
		    		trace("-------------End SessionFile----------------");
		        } 
		    }
		}
		
		/**
		 * Registering the same absolute path again replaces the earlier entry. Returns the given
		 * file, or null when the file is null and nothing is stored.
		 */
		public File add(File f, int envType)
		{
			trace("Adding file in session...");
			if(f != null)
			{
				SessionFile sf = new SessionFile(f);
				sf.setEnvType(envType);
				hashTableSession.put(sf.getAbsoluteFile(), sf);
				trace("...done!");
			}
			else
			{
				return null;
			}
			return f;
		}
		
		public static Hashtable getHashTableSession()
		{
			return hashTableSession;
		}
		
		public static SessionFile getSessionFile(File f)
		{
			SessionFile result = null;
			
			if(f != null)
			{
		    	if(f.isDirectory())
		    	{
		    		//do nothing
		    	}
		    	else
		    	{
		    		//cerca f.getAbsoluteFile() nella hashtable
		    		result = (SessionFile)hashTableSession.get(f.getAbsoluteFile());
		    	}
		    }
			return result;
		}
		
		/**
		 * Returns SESSION_ENVTYPE_SIGNED (0) or SESSION_ENVTYPE_CIPHERED (1). It returns -1, which
		 * matches SESSION_ENVTYPE_DEF, for null, for directories, when the setting is off and when
		 * no counterpart exists.
		 */
		public static int existFileInDir(File f)
		{
		    int result = -1;
		    	
		    if(f != null)
		    {
		    	if(f.isDirectory())
		    	{
		    		//do nothing
		    	}
		    	else
		    	{
		    		boolean useDirFirmati = FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_DIRFIRMATI, false);
		    		if (!useDirFirmati) return -1;
		    		//controllo se esiste la controparte in dir 'firmati'
		    		String signedEnvelope = FPMainFrame.cfg.getPathname("dir.save.signed",System.getProperty("user.home")) + FPMainFrame.FILE_SEP + 
		 	 	       							f.getName() + "." + FPMainFrame.cfg.getElement("signed.extension","p7m");
		    		// Each counterpart is the file name plus one extension, all in the same save
		    		// directory. With the fallbacks given here, report.pdf is looked up as
		    		// report.pdf.p7m, report.pdf.p7s and report.pdf.p7e under the user's home
		    		// directory.
		    		String detachedEnvelope = FPMainFrame.cfg.getPathname("dir.save.signed",System.getProperty("user.home")) + FPMainFrame.FILE_SEP + 
					   								f.getName() + "." + FPMainFrame.cfg.getElement("signed.detached.extension","p7s");
		    		String cipheredEnvelope = FPMainFrame.cfg.getPathname("dir.save.signed",System.getProperty("user.home")) + FPMainFrame.FILE_SEP + 
		 	 	   									f.getName() + "." + FPMainFrame.cfg.getElement("ciphered.extension","p7e");		    	
		    		// An attached or detached signed envelope wins over a ciphered one when
		    		// several exist.
		    		if((new File(signedEnvelope)).exists() || (new File(detachedEnvelope)).exists())
		    	    {
		    			result = 0;
		    	    }
		    	    else if((new File(cipheredEnvelope)).exists())
		    	    {
		    	    	result = 1;
		    	    }
		    	}
		    }
		    
		    return result;
		}
		
		   private void trace(String msg)
		   {
				SaveOutput.println("[SessionList]"+msg);
		   }
	}

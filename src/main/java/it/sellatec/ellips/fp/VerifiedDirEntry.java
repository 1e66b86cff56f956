package it.sellatec.ellips.fp;

/**
 * The class representing a verified entry in  a directory
 */
public class VerifiedDirEntry {

	private String file;
	private String name;
	private String error;
	private VerifyDate created; 
	private boolean valid = false;	
	private String cert = null;
	private String detachedFile = null;
	private String savedDataFile = null;
	private Object env = null;
	private EnvelopeInfo envInfo = null; 
	/**
	 * Status codes stored as chars. The constructor accepts any char, and values outside these
	 * four fall into the default branches below.
	 */
	public static final char UNSIGNED = 0;
	public static final char SIGNED = 1;
	public static final char MULTI_SIGNED = 2;
	public static final char ERROR = 3;
	private char status = UNSIGNED;
        
	/**
	 * Constructor
	 * @param _file the file name
	 * @param _error the error string
	 */ 
            
	public VerifiedDirEntry(String _file, Object _env, char _status, String _error) {
		file = _file;
		env = _env;
		error = _error;
		status = _status;
	}

	/**
	 * Overriding of the toString() method.
	 * @return text to show in JTree
	 */ 

	public String toString() {
		return getFile();
	}
        
	/**
	 * Access to the field file.
	 * @return value of the field file
	 */

	public String getFile() {
		return file;
	}

	public boolean isMultiSigned () {
		return status == MULTI_SIGNED;
	}

	/**
	 * Sets the field name.
	 * @param name the new name value
	 */
        
	public void setName(String name) {
		this.name = name;
	}

	public void setNote(String note) {
		error = note;
	}
        
	/**
	 * Returns the field valid
	 * @return the field valid
	 */
        
	public Boolean isSignValid() {
		// Unsigned and multi-signed entries return null, so no validity icon is drawn. SIGNED,
		// ERROR and any other status return the valid flag, which is false until setValid(true).
		Boolean result = null;

		switch (status) {
		case UNSIGNED:
        	result = null;
        	break;
        case MULTI_SIGNED:
        	result = null;
        	break;
		case SIGNED:
			result = new Boolean(valid);
			break;
		default:
			result = new Boolean(valid);
			break;
		}

		return result;
	}

	public void setValid(boolean valid_) {
		valid = valid_;
	}

	public void setEnvInfo(EnvelopeInfo _env) {
		envInfo = _env;
	}

	public EnvelopeInfo getEnvInfo() {
		return envInfo;
	}
            
	/**
	 * Returns the field name
	 * @return the field name
	 */
        
	public String getName() {
		// A multi-signed entry shows a placeholder instead of a single signer name.
		if (status == MULTI_SIGNED)
			return "....";
		return name;
	}
        
	/**
	 * Returns the field error
	 * @return the field error
	 */
        
	public String getNote() {
		// An explicit note or error always wins. Without one, unsigned and multi-signed entries
		// get a status text, and every other status returns null.
		String result = error;
		if (error != null)
			result = error;
		else {
			switch (status) {
	        case UNSIGNED:
	        	result = FPMainFrame.dictionary.getString("VerifyDialog.Directory.unsigned");
	        	break;
	        case MULTI_SIGNED:
	        	result = FPMainFrame.dictionary.getString("VerifyDialog.Directory.multisigned");
	        	break;
	        default:
	        	result = error;
			}
		}
		return result;
	}

	/**
	 * Sets the field created.
	 * @param created the new created value
	 */
        
	public void setCreated(VerifyDate created) {
		this.created = created;
	}

	/**
	 * Returns the field created
	 * @return the field created
	 */

	public VerifyDate getCreated() {
		return created;
	}

	/**
	 * Sets the field cert.
	 * @param _cert the new cert value
	 */

	public void setCert(String _cert) {
		cert = _cert;
	}
        
	/**
	 * Returns the field cert
	 * @return the field cert
	 */
        
	public String getCert() {
		return cert;
	}
        
	public Object getEnv() {
		return env;
	}

        /**
         * Method t remember that the entry is signed in detached mode
         *    @param  DataFile  the file containing the signed data
         */
	
        public void setDetachedFile(String DataFile) {
          detachedFile = DataFile;
          // The detached text is set only when no note exists yet, so an earlier error is kept. A
          // later setNote replaces it.
          if (error == null) error = FPMainFrame.dictionary.getString("VerifyDialog.Directory.detached");
        }
 
        /**
         * Get the data file where data are saved (valid for detached signed entries)
         * @return  the filename
         */
        
        public String getDetachedFile() {
          return detachedFile;
        }

       /**
        * Method t remember that has to be saved
        */
	
       public void setDataFile(String dataFile) {
    	   savedDataFile = dataFile;
       }

       /**
        * Get the data file where data are saved (valid for signed entries)
        * @return  the filename
        */

       public String getDataFile() {
    	   return savedDataFile;
        }
        
	/**
	 * If needed prints the trace message to the debug file.
	 * @param dataToTrace the message to print
	 */ 
    
	private void trace(String dataToTrace) {
		SaveOutput.println("[VerifiedDirEntry]" + dataToTrace);
	}
      
}

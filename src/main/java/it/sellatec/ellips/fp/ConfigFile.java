package it.sellatec.ellips.fp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This is the main configuration file class,
 * It loads all configurations parameter from the config file using the <code>java.util.Properties<code/> library
 */
public class ConfigFile {
    protected static final String FALSE="false";
    protected static final String TRUE="true";
    private static final String NOT_FOUND_ERROR=" non trovato.";
    private static final String ACCESS_PROBLEM_ERROR=" : problemi di accesso.";
    private static final String WRITE_PROBLEM_ERROR =": problemi di scrittura.";

    protected static final String EQ_SEP="=";
    protected static final String STOP_TAG="##end";
    protected static final String NEXT_ROW="\r\n";
    protected static final String LINK_INDICATOR="@";

    /**
     * Holds the init settings from fullPath. User settings in usrConfigdb override them in
     * getElement, and every setter except setInit* writes to the user settings.
     */
    private Properties configdb=new Properties();
    private Properties usrConfigdb=null;
    protected String fullPath=null;
    /**
     * Null until loadUsrConfigFile is called. saveConfigFile needs it set: a null path makes the
     * FileOutputStream constructor throw NullPointerException, which is not caught there.
     */
    protected String usrFullPath=null;
    protected static final String USER_HOME_VAR="*USER_HOME*";

    /**
     * constructor
     * @param fileName the name of the configuration file
     */
    public ConfigFile(String fileName){
        fullPath = fileName;
        usrConfigdb = new Properties();
    }
    
    /**
     * load the default configuration file
     * @throws java.io.FileNotFoundException if the default file is not found
     * @throws java.io.IOException if problems occur in accessing default the file
     */
     public void loadConfigFile()throws FileNotFoundException,IOException{
         loadCF();
     }
     
     
     /**
     * load the configuration file at fullPath
     * @throws java.io.FileNotFoundException if the file is not found
     * @throws java.io.IOException if problems occur in accessing the file
     */
     private void loadCF()throws FileNotFoundException,IOException{
        InputStream input = null; 
        try {
            // Loads into the existing Properties, so a second call merges keys instead of
            // replacing the set.
            input = new FileInputStream(fullPath);
            configdb.load(input);            
        } finally { if(input!=null) input.close(); }
        
     }//function loadCF
     
 
     /**
     * load the configuration properties file according to the currently logged in system user.
     * Note that the tag/value couples are added to the existing ones;  no reloading is done.
     * @throws java.io.FileNotFoundException if the file is not found
     * @throws java.io.IOException if problems occur in accessing the file
     */
     public void loadUsrConfigFile(String usrFullPath)throws FileNotFoundException,IOException{    		 
    	this.usrFullPath = usrFullPath;
    	
        InputStream input = null; 
        try {
            input = new FileInputStream(this.usrFullPath);
            usrConfigdb.load(input);            
        } finally { if(input!=null) input.close(); }
    	
     }//function loadUsrConfigFile
     
     
     /**
     * return the value associated to a tag
     * @param elementTag the tag of the searched value
     * @return the value related to the tag
     */
     public String getElement(String elementTag){
    	 return getElement(elementTag, null);    	 
     }

    /**
     * return the value associated to a tag
     * @param elementTag the tag of the searched value
     * @param defaultValue the value returned if the element is not found
     * @return the value related to the tag
     */
    public String getElement(String elementTag, String defaultValue){
        // Lookup order is user value, then init value, then defaultValue. A value starting with
        // "@" names another tag that is looked up again from the start, so "@ldap.server" returns
        // the value of ldap.server. A chain of links must not loop, or the recursion never ends.
        String prop = usrConfigdb.getProperty(elementTag,null);        
        if (prop!=null) {
        	if (prop.startsWith(LINK_INDICATOR)) {
        		prop = prop.substring(LINK_INDICATOR.length());
            	// defaultValue is passed on, so a link to a missing tag yields the default.
            	prop = getElement(prop,defaultValue);
        	}
        	else if (prop.startsWith(USER_HOME_VAR)) {
        		prop = FPMainFrame.user_home+prop.substring(USER_HOME_VAR.length());
        	}
        }
        else {
            // When the tag is absent, defaultValue itself also goes through the "@" link
            // resolution here.
            prop = configdb.getProperty(elementTag,defaultValue);
            if (prop!=null && prop.startsWith(LINK_INDICATOR)) {
        		prop = prop.substring(LINK_INDICATOR.length());
            	prop = getElement(prop,defaultValue);
        	}
        }
        
        return prop;
    }
    
     /**
     * return the value associated to a tag
     * @param elementTag the tag of the searched value
     * @param defaultValue the value returned if the value is not found or can't be converted to <code>int</code>
     * @return the value related to the tag
     */
     public int getIntElement(String elementTag,int defaultValue)  {
        try{
        	// A missing tag gives parseInt(null), which throws. Missing, non-numeric and
        	// space-padded values all yield defaultValue.
        	return Integer.parseInt(getElement(elementTag));
        }
        catch (Exception e){
            return defaultValue;
        }                 
     }
     
          
     /**
      * return the boolean value associated to a tag
      * @param elementTag the tag of the searched value
      * @param defaultValue the value returned if the element is not found
      * @return true if the value is "true" (case insensitive)
      */
     public boolean getBinElement(String elementTag,boolean defaultValue){
    	 String res = getElement(elementTag);
    	 
    	 if (res==null) return defaultValue;
    	 
    	 res=res.toLowerCase();
    	 
    	 // Only "true", in any case, gives true. Any other present value, such as "yes" or "1",
    	 // gives false, not defaultValue.
    	 if (TRUE.equals(res)) return true; 
    	 
    	 return false;
     }
     
     /**
      * @param elementTag the tag of the searched values
      * @param defaultValue 
      * @param numElements the number of requested values
      * @return array containing the values
      */
      public String[] getElements(String elementTag,String defaultValue,int numElements) {
          String res[] = new String[numElements];
          for(int i=0;i< numElements;i++) {
              // Tags are numbered from 1: tag "srv" with numElements 3 reads srv1, srv2 and srv3.
              // A negative count throws NegativeArraySizeException.
              res[i] = this.getElement(elementTag+(i+1), defaultValue);
          }
          return res;
      }

      
      /**
       * sets a boolean value in the user configuration
       * @param elementTag the tag of the element
       * @param elementValue the new value
       */
      public void setBinElement(String elementTag,boolean elementValue){
    	 
    	  if (elementValue) usrConfigdb.setProperty(elementTag, TRUE);
    	  else usrConfigdb.setProperty(elementTag, FALSE);	  
      }

      
      /**
       * sets a value in the user configuration
       * @param elementTag the tag of the element
       * @param elementValue the new value
       */
      public void setElement(String elementTag, String elementValue){
      
    	  usrConfigdb.setProperty(elementTag, elementValue);	  
      }

      /**
       * it sets the boolean value for the desired parameter in the user configuration.
       * @param elementTag the name of the parameter to be set
       * @param elementValue the configuration parameter new value
       */
      public void setParamTrue(String elementTag,boolean elementValue){
    	  
          
          if (elementValue) usrConfigdb.setProperty(elementTag, "true");
    	  else usrConfigdb.setProperty(elementTag, "false");	  
      }

      
      /**
       * sets an integer value in the user configuration
       * @param elementTag the tag of the element
       * @param val the new value
       */
      public void setIntElement(String elementTag,int val){
    	  setElement(elementTag,Integer.toString(val));
      }
      
    /**
     * it updates the contents of the loaded user specific configuration file
     * It MUST be called for affecting subsequent operations or for preserving newly inserted or modified values.
     * @return true if the file has been written
     */
    public boolean saveConfigFile(){
    	
        //the loaded file is the usr specific one  
        try (FileOutputStream configFile = new FileOutputStream(usrFullPath, false)) {
            // Overwrites the whole user file with the current user properties. Failures are
            // printed and reported as false.
            usrConfigdb.store(configFile,null);
            return true;
        }
        catch(FileNotFoundException fnfe){
        	fnfe.printStackTrace();
        }
        catch(IOException ioe){
        	ioe.printStackTrace();
        }
        return false;
    }//function saveConfigFile
    
    /**
     * it writes the contents of the initial configuration file
     * @return true if the file has been written
     */
    public boolean saveInitFile(){    	    	
        try (FileOutputStream configFile = new FileOutputStream(fullPath, false)) {
            // Overwrites the file at fullPath with the init properties, including any set through
            // setInit*.
            configdb.store(configFile,null);
            return true;
        }
        catch(FileNotFoundException fnfe){
        	fnfe.printStackTrace();
        }
        catch(IOException ioe){
        	ioe.printStackTrace();
        }
        return false;
    }//function saveInitFile
    
    
    /**
     * it sets the value for the desired element in the initial configuration.
     * @param elementTag the name of the element to be set
     * @param elementValue the configuration parameter new value
     */
     public void setInitElement(String elementTag,String elementValue){
     
    	configdb.setProperty(elementTag, elementValue);	  
      }

     
     public void setInitBinElement(String elementTag,boolean elementValue){
       	 
   	  if (elementValue) configdb.setProperty(elementTag, "true");
   	  else configdb.setProperty(elementTag, "false");	  
     }

     public void setInitIntElement(String elementTag,int val){
   	  setInitElement(elementTag,Integer.toString(val));
     }     

}//class ConfigFile

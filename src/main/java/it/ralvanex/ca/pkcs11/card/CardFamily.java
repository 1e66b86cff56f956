/*
 * Describes a smart-card family: a name that alone decides equality and hashing, a default PIN and
 * PUK, the CNS, DS and FS strategies, and the PKCS#11 driver libraries that can serve it.
 * Libraries are held twice, as transient CardLibrary objects and as a persisted list of drive
 * names. addLib updates both lists, and rebuild resolves the names against a CardStore after a
 * restore. getPKCS11 loads a driver through NativePKCS11, trying libraries in insertion order and
 * remembering the first that loads.
 */
package it.ralvanex.ca.pkcs11.card;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.nat.NativePKCS11;
import it.sellatec.vol.utils.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class CardFamily {	
	
  private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	
	private String name;

	// the driver library selected for this family.
	// If null, the first library that can be loaded will be used
	private transient CardLibrary selected_lib; 

	// default pin and puk
	private String defaultPIN;

	private String defaultPUK;

	// the strategy for the CNS

	private CNSStrategy cnsStrategy = CNSStrategy.NONE;
	
  //the strategy for the DS
  
  private DSStrategy dsStrategy = DSStrategy.NONE;
  
  //the strategy for the FS
  
  private FSStrategy fsStrategy = FSStrategy.NONE;

	// the list of the driver libraries to be supported for this family
  private transient LinkedList<CardLibrary> libs = null;
  
  // the names of all the linked CardLibraries
  private final List<String> libReferences = new ArrayList<String>();

	/**
	 * FS strategy defaults to NONE in this shorter form.
	 */
	public CardFamily(String name, String defPIN, String defPUK, CNSStrategy cnsStrategy, DSStrategy dsStrategy) {
	  this(name, defPIN, defPUK, cnsStrategy, dsStrategy, FSStrategy.NONE);
  }

  public CardFamily(String name, String defPIN, String defPUK, CNSStrategy cnsStrategy, DSStrategy dsStrategy, FSStrategy fsStrategy) {
		this.name=name;
		this.defaultPIN=defPIN;
		this.defaultPUK=defPUK;
		this.cnsStrategy=cnsStrategy;
		this.dsStrategy=dsStrategy;
		this.fsStrategy=fsStrategy;
		// Starts empty here; a restored object that skipped transient fields has it null until
		// rebuild runs.
		this.libs=new LinkedList<CardLibrary>();
	}


	public String getName() {
		return name;
	}
	
	public boolean isCustomOverride(){
		// A null name throws NullPointerException here.
		return this.name.equals(FamilyName.CUSTOM);
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDefaultPIN() {
		return defaultPIN;
	}


	public void setDefaultPIN(String defaultPIN) {
		this.defaultPIN = defaultPIN;
	}


	public String getDefaultPUK() {
		return defaultPUK;
	}


	public void setDefaultPUK(String defaultPUK) {
		this.defaultPUK = defaultPUK;
	}


	/**
	 * Compares names only, matching hashCode, so families that differ just in PIN, strategies or
	 * libraries are equal.
	 */
	@Override
	public boolean equals(Object otherObj) {
		if (this == otherObj) {
			return true;
		}
		if (!(otherObj instanceof CardFamily)) {
			return false;
		}
		CardFamily otherMod = (CardFamily) otherObj;
		return this.name.equals(otherMod.name);
	}

	@Override
	public int hashCode() {
		// Example: name "A" gives 97*7 + 65 = 744; a null name gives 679.
		int hash = 7;
		hash = 97 * hash + (this.name != null ? this.name.hashCode() : 0);
		return hash;
	}
	
	public LinkedList<CardLibrary> getLib() {
		return libs;
	}
	
	public void addLib(CardLibrary lib) {
	  LinkedList<CardLibrary> libs= getLib();
	  // A library already present by CardLibrary.equals is skipped, so each call adds to both
	  // lists or to neither.
	  if(!libs.contains(lib)){
	    libs.add(lib);
	    //augment the simple String reference
	    this.libReferences.add(lib.getDriveName());
	  }
	}
	
	public String toString( ){
		// One "key value" line per non-null field, then each stored reference name, then each
		// linked library with its non-null Windows, Linux and OS X paths indented.
		String ret="";
		if (name!=null) ret += "name " + name + "\n";
    if (selected_lib != null)
      ret += "selected_lib " + selected_lib.getDrive() + "\n";
    if (defaultPIN != null)
      ret += "defaultPIN " + defaultPIN + "\n";
    if (defaultPUK != null)
      ret += "defaultPUK " + defaultPUK + "\n";
    if (cnsStrategy != null)
      ret += "cnsStrategy " + cnsStrategy.name() + "\n";
    if (dsStrategy != null)
      ret += "dsStrategy " + dsStrategy.name() + "\n";
    if (fsStrategy != null)
      ret += "fsStrategy " + fsStrategy.name() + "\n";
    if (libReferences !=null){
      for (String ref : libReferences)
        ret += "lib ref " + ref + "\n";
    }
    if (libs !=null){
      for (CardLibrary lib: libs){
        ret += "lib " + lib.getDriveName() + "\n";
        if (lib.getWindowsDrive() !=null)  ret+="    " + lib.getWindowsDrive() + "\n";
        if (lib.getLinuxDrive()  !=null)  ret+="    " +  lib.getLinuxDrive()  + "\n";
        if (lib.getOsxDrive() !=null)   ret+="    " + lib.getOsxDrive()   + "\n";
      }
    }
		return ret;
	}

	public CardLibrary getSelected_lib() {
			return selected_lib;
	}

	public void setSelected_lib(CardLibrary selected_lib) {
		this.selected_lib = selected_lib;
	}
	
		/**
	 * Rebuild the lost references.
	 * 
	 * @param store
	 *            the reference for this reintegration
	 * @throws IOException
	 *             for problems (mostly misindexed references);
	 */
	void rebuild(CardStore store) throws IOException {
	  // An existing list is appended to, not replaced. Each saved drive name resolves to the first
	  // store library with that drive name. The first unresolved name throws IOException, and
	  // libraries resolved before it stay in libs.
	  if (libs == null) libs= new LinkedList<CardLibrary>(); 
		for (String  cardLibraryName : this.libReferences) {
			boolean found=false;
			for (CardLibrary c : store.getCardLibraries()) {
				if (c.getDriveName().equals(cardLibraryName)) {
					libs.add(c);
					found=true;
					break;
				}
			}		
			if (!found) throw new IOException("No Drive Found --> " + cardLibraryName);
		}
	}
	
	public NativePKCS11 getPKCS11() {
			return getPKCS11(true);
	}
	
	
	public NativePKCS11 getPKCS11(boolean doInitialization) {
    // A remembered library loads directly, with no fallback to the others; selected_lib is
    // transient, so a restored family searches again.
    if (this.getSelected_lib() != null ){
      logger.info("pkcs11: " +  this.getSelected_lib().getDriveName());
      return NativePKCS11.getInstance(this.getSelected_lib().getDrive(), doInitialization);
    }

    // Any Throwable, including UnsatisfiedLinkError, moves on to the next library. Example: with A
    // then B where A fails, B is returned and stored as selected_lib. An empty list, or all
    // failing, ends in UnsatisfiedLinkError.
    for (CardLibrary lib : this.getLib()) {
        logger.info("look for library " + lib.getDriveName());
        try {
          NativePKCS11 nat= NativePKCS11.getInstance(lib.getDrive(), doInitialization );
          this.setSelected_lib(lib);
          logger.info("library selected");
          return nat;
        }catch (Throwable tr){
            logger.debug("library not found");
        }
    }
    // no library could be loaded
    throw new UnsatisfiedLinkError("Unable to link any library of family " + this.getName());
	}
	
	public CNSStrategy getCnsStrategy() {
		return cnsStrategy;
	}

	public DSStrategy getDsStrategy() {
		return dsStrategy;
	}
	
	public FSStrategy getFsStrategy() {
	  return fsStrategy;
	}
}

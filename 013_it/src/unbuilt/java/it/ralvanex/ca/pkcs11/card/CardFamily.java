/*
 * Describes a family of cards: a name, default PIN and PUK, three strategy values and the PKCS#11
 * libraries that can drive it. Libraries are kept twice, as live CardLibrary objects in the
 * transient libs list and as drive names in the non-transient libReferences. After
 * deserialization, rebuild uses those names to look the objects up again in a CardStore. getPKCS11
 * loads a native PKCS#11 instance from the selected library or, failing that, from the first
 * library that loads, and remembers that library. Equality and hashing depend only on the name.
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

	private final static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	private String name;

	/**
	 * Transient, so the library chosen by getPKCS11 is not kept across serialization and is chosen
	 * again afterwards.
	 */
	private transient CardLibrary selected_lib;

	private String defaultPIN;

	private String defaultPUK;

	private CNSStrategy cnsStrategy = CNSStrategy.NONE;

	private DSStrategy dsStrategy = DSStrategy.NONE;
	
	private FSStrategy fsStrategy = FSStrategy.NONE;
	
	/**
	 * Transient and left null after deserialization until rebuild recreates it.
	 */
	private transient LinkedList<CardLibrary> libs = null;
	
	/**
	 * Drive names in the same order as libs; these are what survive serialization.
	 */
	private final List<String> libReferences = new ArrayList<String>();

	public CardFamily(String name, String defaultPIN, String defaultPUK,
			CNSStrategy cnsStrategy, DSStrategy dsStrategy) 
	{
		this(name, defaultPIN, defaultPUK, cnsStrategy, dsStrategy, FSStrategy.NONE);
	}
	
	public CardFamily(String name, String defaultPIN, String defaultPUK,
			CNSStrategy cnsStrategy, DSStrategy dsStrategy, FSStrategy fsStrategy) 
	{
		this.name = name;
		this.defaultPIN = defaultPIN;
		this.defaultPUK = defaultPUK;
		this.cnsStrategy = cnsStrategy;
		this.dsStrategy = dsStrategy;
		this.fsStrategy = fsStrategy;
		this.libs = new LinkedList<CardLibrary>();
	}

	public String getName() {
		return name;
	}

	/**
	 * Throws NullPointerException if the name is null.
	 */
	public boolean isCustomOverride() {
		return name.equals(FamilyName.CUSTOM);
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

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof  CardFamily)) {
			return false;
		}

		CardFamily c = (CardFamily) o;

		// Only names are compared, so families that differ in PIN, strategies or libraries are
		// still equal.
		return name.equals(c.name);
	}

	@Override
	public int hashCode() {
		int res = 7;
		// For name "abc", whose hashCode is 96354, the result is 97 * 7 + 96354 = 97033.
		res = 97 * res + (name != null ? name.hashCode() : 0);
		return res;
	}

	/**
	 * Returns the live list, so changes made by callers also change this family, but they do not
	 * update libReferences.
	 */
	public LinkedList<CardLibrary> getLib() {
		return libs;
	}

	/**
	 * Duplicates are judged by CardLibrary.equals; only a new library adds its drive name, keeping
	 * both lists in step.
	 */
	public void addLib(CardLibrary lib) {
		LinkedList<CardLibrary> libs = getLib();
		if (!libs.contains(lib)) {
			libs.add(lib);
			this.libReferences.add(lib.getDriveName());
		}
	}

	@Override
	public String toString() {
		String txt = "";
		if(name != null)
			txt += "name " + name + "\n";
		
		if(selected_lib != null)
			txt += "selected_lib " + selected_lib.getDrive() + "\n";
		
		if(defaultPIN != null)
			txt += "defaultPIN " + defaultPIN + "\n";
		
		if(defaultPUK != null)
			txt += "defaultPUK " + defaultPUK + "\n";
		
		if(cnsStrategy != null)
			txt += "cnsStrategy " + cnsStrategy.name() + "\n";
		
		if(dsStrategy != null)
			txt += "dsStrategy " + dsStrategy.name() + "\n";
		
		if(fsStrategy != null)
			txt += "fsStrategy " + fsStrategy.name() + "\n";
		
		if(libReferences != null)
			for(String ref : libReferences) {
				txt += "lib ref " + ref + "\n";
			}
			
		if(libs != null)
			for(CardLibrary lib : libs) {
				txt += "lib " + lib.getDriveName() + "\n";
				if(lib.getWindowsDrive() != null)
					txt += "    " + lib.getWindowsDrive() + "\n";
				if(lib.getLinuxDrive() != null)
					txt += "    " + lib.getLinuxDrive() + "\n";
				if(lib.getOsxDrive() != null)
					txt += "    " + lib.getOsxDrive() + "\n";
			}
		return txt;
	}

	/**
	 * @return the selectedLib
	 */
	public CardLibrary getSelected_lib() {
		return selected_lib;
	}

	/**
	 * @param selectedLib the selectedLib to set
	 */
	public void setSelected_lib(CardLibrary selectedLib) {
		this.selected_lib = selectedLib;
	}
	
	/**
	 * Each stored drive name must match a library in the store, or an IOException naming it is
	 * thrown partway through. Matches are appended to libs without clearing it first.
	 */
	void rebuild(CardStore store) throws IOException
	{
		if (this.libs == null) this.libs = new LinkedList<CardLibrary>();
		
		for(String ref : this.libReferences)
		{
			boolean found = false;
			
			for(CardLibrary lib : store.getCardLibraries())
			{
				if (lib.getDriveName().equals(ref))
				{
					this.libs.add(lib);
					
					found = true;
					
					break;
				}
			}
			
			if (false == found)
			{
				throw new IOException("No Drive Found --> " + ref);
			}
		}
	}
	
	public NativePKCS11 getPKCS11() {
		return this.getPKCS11(true);
	}
	
	/**
	 * A selected library is used directly and any failure propagates. Otherwise libraries are
	 * tried in list order, every Throwable counts as "not loadable", and the first success becomes
	 * the selected library.
	 */
	public NativePKCS11 getPKCS11(boolean init) {
		if(getSelected_lib() != null) {
			logger.info("pkcs11: " + getSelected_lib().getDriveName());
			return NativePKCS11.getInstance(getSelected_lib().getDrive(), init);
		}
		for(CardLibrary lib : getLib()) {
			logger.info("look for library " + lib.getDriveName());
			try {
				NativePKCS11 res = NativePKCS11.getInstance(lib.getDrive(), init);
				setSelected_lib(lib);
				logger.info("library selected");
				return res;
			} catch(Throwable t) {
				logger.debug("library not found");
			}
		}
		// Reached also when the library list is empty.
		throw new UnsatisfiedLinkError("Unable to link any library of family " + getName());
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

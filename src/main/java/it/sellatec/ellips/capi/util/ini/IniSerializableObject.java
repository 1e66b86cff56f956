package it.sellatec.ellips.capi.util.ini;

import java.util.HashMap;

/**
 * A section of an IniFile: IniFile builds it (no-argument constructor, then initAsStringHashMap
 * with the section's key=value lines) and writes it back from getAsStringHashMap.
 */
public interface IniSerializableObject {

	/**
	 * Fills the object from the lines of section sectionID; getID may then give another id, under
	 * which IniFile keeps it.
	 */
	void initAsStringHashMap(HashMap<String, IniSerializableObject> mainTable, String sectionID,
			HashMap<String, String> map);

	String getID();

	void put(String key, Object value);

	Object remove(String key);

	HashMap<String, String> getAsStringHashMap();

	String getIniPropertyStringValue(String property);
}

/*
 * Ini map holding string values and a section ID; every value passes through put, which stores its
 * toString, and the map itself serves as its string view.
 */
package it.sellatec.ellips.capi.util.ini;

import java.util.HashMap;
import java.util.Map;

public class IniStringHashMap extends IniHashMap<String> {

	private String sectionID;

	@Override
	public void initAsStringHashMap(HashMap<String, IniSerializableObject> mainTable,
								    String sectionID, HashMap<String,String> map) {
		// Clearing first means entries from an earlier initialization are not kept.
		this.clear();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			this.put(entry.getKey(), entry.getValue());
		}
		this.sectionID = sectionID;
	}	

	@Override
	public void put(String key, Object value) {
		// A value of Integer 5 is stored as "5"; a null value throws NullPointerException.
		super.put(key, value.toString());
	}
	
	@Override
	public Object remove(String key) {
		return super.remove(key);
	}

	@Override
	public HashMap<String, String> getAsStringHashMap() {
		// Returns this same map, so changes made through the result change this map.
		return this;
	}
	
	@Override
	public String getID() {
		return sectionID;
	}
}

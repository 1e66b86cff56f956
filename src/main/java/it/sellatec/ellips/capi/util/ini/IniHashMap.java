package it.sellatec.ellips.capi.util.ini;

import java.util.HashMap;

/**
 * An IniFile section kept as a map of its properties; put(String, Object) is left to the
 * subclass, which knows how to turn a value into a T.
 */
public abstract class IniHashMap<T> extends HashMap<String, T> implements IniSerializableObject {

	private static final long serialVersionUID = 1L;

	@Override
	public Object remove(String key) {
		return super.remove((Object) key);
	}

	@Override
	public String getIniPropertyStringValue(String property) {
		T value = get(property);
		return value != null ? value.toString() : null;
	}
}

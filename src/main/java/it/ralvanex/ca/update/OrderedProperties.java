/*
 * Keeps Properties keys in first-insertion order by mirroring put, remove and clear into a
 * LinkedHashSet that keys() enumerates. Putting an existing key again keeps its original place,
 * since the set ignores duplicates.
 */
package it.ralvanex.ca.update;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;

final class OrderedProperties extends Properties {
	
	private final LinkedHashSet<Object> orderedKeys = new LinkedHashSet<Object>();
	
	@Override
	public final Enumeration<Object> keys() {
		return Collections.enumeration(this.orderedKeys);
	}
	
	@Override
	public final Object put(Object name,Object value) {
		this.orderedKeys.add(name);
		return super.put(name, value);
	}
	
	@Override
	public final Object remove(Object name) {
		this.orderedKeys.remove(name);
		return super.remove(name);
	}
	
	@Override
	public final void clear() {
		this.orderedKeys.clear();
		super.clear();
	}
	
}

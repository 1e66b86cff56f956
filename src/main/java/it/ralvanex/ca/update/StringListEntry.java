/*
 * Pairs a name with a list of strings; the constructor keeps the given list itself, not a copy.
 */
package it.ralvanex.ca.update;

import java.util.List;

final class StringListEntry {
	String name;
	List<String> values;
	
	public StringListEntry(String n,List<String> v) {
		this.name = n;
		this.values = v;
	}
}

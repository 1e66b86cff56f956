package it.sellatec.ellips.capi;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

class EntrySet extends AbstractSet {
	/*
	 * Methods.
	 */

	/**
	 * Private constructor
	 *
	 * @param table The hash table to use.
	 */
	private EntrySet(ATRHashtable table) {
		super();
		this.table = table;
	}

	/**
	 * Returns an iterator over the elements in this collection. There are
	 * no guarantees concerning the order in which the elements are returned
	 * (unless this collection is an instance of some class that provides a
	 * guarantee).
	 *
	 * @return	An <code>Iterator</code> over the elements in this collection
	 */
	public Iterator	iterator() {
		return ATRHashtable.newIterator(table, 2);
	}

	/**
	 * Returns <code>true</code> if this collection contains the specified
	 * element.
	 *
	 * @param o	Element to search for.
	 *
	 * @return	<code>true</code> if the specified element is present,
	 *			<code>false</code> otherwise.
	 */
	public boolean	contains(Object o) {
		if(!(o instanceof Map.Entry)) {
			return false;
		}

		final Map.Entry entry = (Map.Entry) o;
		final Object key = entry.getKey();
		final ATRHashtableEntry[] tab = ATRHashtable.getTable(this.table);
		final int hash = key.hashCode();
		final int index = (hash & 0x7FFFFFFF) % tab.length;

		for(ATRHashtableEntry e = tab[index] ; e != null ; e = e.next) {
			if((e.hash == hash) && e.equals(entry)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the specified element from this collection, if it is present
	 * (optional operation). More formally, remove an element
	 * <code>e</code> such that <code>(o==null ?  e==null :
	 * o.equals(e))</code>, if the collection contains one or more such
	 * elements.  Returns true if the collection changed as a result of the
	 * call.
	 *
	 * @param o Element to be removed from this collection.
	 *
	 * @return	Returns <code>true</code> if this collection changed as a
	 *			result of the call.
	 */
	public boolean	remove(Object o) {
		if(!(o instanceof Map.Entry)) {
			return false;
		}
		final Map.Entry entry = (Map.Entry) o;
		final Object key = entry.getKey();
		final ATRHashtableEntry tab[] = ATRHashtable.getTable(this.table);
		final int hash = key.hashCode();
		final int index = (hash & 0x7FFFFFFF) % tab.length;

		for(ATRHashtableEntry e = tab[index], prev = null ;
				e != null ; prev = e, e = e.next) {
			if((e.hash == hash) && e.equals(entry)) {
				ATRHashtable.incrementModCount(table); // Step the modCount.
				if(prev != null) {
					prev.next = e.next;
				} else {
					tab[index] = e.next;
				}
				ATRHashtable.decrementCount(table);
				e.value = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the number of elements in this collection.  If this collection
	 * contains more than <code>Integer.MAX_VALUE</code> elements, returns
	 * <code>Integer.MAX_VALUE</code>.
	 *
	 * @return 	the number of elements in this collection.
	 */
	public int size() {
		return ATRHashtable.getCount(table);
	}

	/**
	 * The ATRHashtable itself.
	 */
	final ATRHashtable table;

	public void clear() {
		table.clear();
	}

} // End class EntrySet

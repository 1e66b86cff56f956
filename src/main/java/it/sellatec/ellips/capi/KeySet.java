package it.sellatec.ellips.capi;

import java.util.AbstractSet;
import java.util.Iterator;

class KeySet extends AbstractSet {
	/*
	 * Fields.
	 */

	final ATRHashtable table;

	/*
	 * Methods.
	 */

	/**
	 * Private constructor.
	 *
	 * @param table The hashtable to use.
	 */
	private KeySet(ATRHashtable table) {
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
		return ATRHashtable.newIterator(table, 0);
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
	 * Returns <code>true</code> if this collection contains the specified
	 * element.
	 *
	 * @param o	Element to search for.
	 * @return	<code>true</code> if the specified element is present,
	 *			<code>false</code> otherwise.
	 */
	public boolean contains(Object o) {
		return table.containsKey(o);
	}

	/**
	 * Removes the specified element from this collection, if it is present
	 * (optional operation). More formally, remove an element <code>e</code>
	 * such that <code>(o==null ? e==null : o.equals(e))</code>, if the
	 * collection contains one or more such elements.  Returns true if the
	 * collection changed as a result of the call.
	 *
	 * @param o Element to be removed from this collection.
	 *
	 * @return	Returns <code>true</code> if this collection changed as a
	 *			result of the call.
	 */
	public boolean remove(Object o) {
		return table.remove(o) != null;
	}
	public void clear() {
		table.clear();
	}

} // End class KeySet

package it.sellatec.ellips.capi;

import java.util.AbstractCollection;
import java.util.Iterator;

class ValueCollection extends AbstractCollection {
	/*
	 * Fields.
	 */

	final ATRHashtable table;

	/*
	 * Private constructor.
	 */

	private ValueCollection(ATRHashtable table) {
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
		return ATRHashtable.newIterator(table, 1);
	}

	/**
	 *  Returns the number of elements in this collection.  If this collection
	 * 	contains more than <code>Integer.MAX_VALUE</code> elements, returns
	 * 	<code>Integer.MAX_VALUE</code>.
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
	 *
	 * @return	<code>true</code> if the specified element is present,
	 *			<code>false</code> otherwise.
	 */
	public boolean contains(Object o) {
		return table.containsValue(o);
	}

	public void clear() {
		table.clear();
	}

} // End class ValueCollection

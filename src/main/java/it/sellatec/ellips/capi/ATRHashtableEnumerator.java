/*
 * Walks an ATRHashtable's bucket array from the last index down to zero, and each bucket's chain
 * from front to back, yielding keys, values or whole entries depending on type. The table array
 * and the mod count are captured at construction. next() and remove() compare the owner's current
 * mod count with that snapshot, but hasMoreElements() and nextElement() do not. remove() unlinks
 * the last returned entry while holding the owner's lock and updates both counts, so iteration can
 * continue afterwards.
 */
package it.sellatec.ellips.capi;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Enumeration and iterator over the elements of ATRHashtable.
 */
class ATRHashtableEnumerator implements Enumeration,
                                            Iterator
{
    /**
     * Snapshot of the owner's table; index counts down from table.length, and entry is the next
     * node to return.
     */
    ATRHashtableEntry[] table;

    int index; 
    ATRHashtableEntry entry;
    /**
     * Set back to null after a removal, so a second remove() without an intervening next() throws
     * IllegalStateException.
     */
    ATRHashtableEntry lastReturned;
    
    // KEYS == 0; VALUES == 1; ENTRIES == 2.
    int type;

    boolean removable;

    protected int expectedModCount;   // For concurrent modificaion detection.

    final ATRHashtable owner;

	private static String message;

	static {
		// de-obfuscates the constant string
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 22; break;
				case 1: key = 57; break;
				case 2: key = 45; break;
				case 3: key = 34; break;
				default: key = 76; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		message = new String(chars).intern();
	}

    ATRHashtableEnumerator(ATRHashtable owner, int type, boolean removable)
    {
    	this.owner=owner;
        table = ATRHashtable.getTable(this.owner);
        // Starting at table.length makes the first scan read t[length-1]; on a zero-length table
        // hasMoreElements returns false at once.
        index = table.length;
        entry = null;
        lastReturned = null;
        expectedModCount = ATRHashtable.getModCount(this.owner);
        this.type = type;
        this.removable = removable;
    }

    public boolean hasMoreElements()
    {
        ATRHashtableEntry e = entry;
        int i = index;
        ATRHashtableEntry[] t = table;

        // Skips empty buckets and saves the position it found, so a following nextElement starts
        // from that entry instead of scanning again.
        while (e == null && i > 0)
            e = t[--i];
            entry = e;
            index = i;
            return e != null;
        }

    public Object nextElement()
    {
        ATRHashtableEntry et = entry;
        int i = index;

        ATRHashtableEntry[] t = table;

        // Repeats the same scan, so nextElement also works without a prior hasMoreElements call.
        while (et == null && i > 0)
            et = t[--i];
        
        entry = et;
        index = i;
        
        if (et != null) {
            lastReturned = entry;
            // Moves along the chain; once it reaches null, the next scan continues with the bucket
            // below index.
            entry = entry.next;
            // Type 0 returns the key, 1 the value, and any other value the entry itself.
            return type == 0  ? lastReturned.key :
                (type == 1 ? lastReturned.value :
                 lastReturned);
        }
        else
        {
    		throw new NoSuchElementException(message);
    	}
    }

    // Iterator Ops.

    public boolean hasNext()
    {
        return hasMoreElements();
    }
    
    public Object next ()
    {
            if (ATRHashtable.getModCount(owner) != expectedModCount)
        		throw new ConcurrentModificationException();
        	return nextElement();
        
    }
    
    public void remove ()
    {
            if (!removable)
        		throw new UnsupportedOperationException();
        	if (lastReturned == null)
        		throw new IllegalStateException(message);
		if (ATRHashtable.getModCount(owner) != expectedModCount)
				throw new ConcurrentModificationException();
	synchronized (owner) {

        ATRHashtableEntry[] t = ATRHashtable.getTable(owner);
        // The mask keeps the index non-negative: a hash of -5 becomes 2147483643, which with
        // length 11 gives bucket 8.
        int index = (lastReturned.hash & 0x7FFFFFFF) % t.length;

        for (ATRHashtableEntry e = t[index], prev = null;
             e                        != null;
             prev = e, e = e.next)
        {
            if (e == lastReturned)
            {
                // Bumping both the owner's count and expectedModCount keeps this iterator usable,
                // while other iterators then fail on their next check.
                ATRHashtable.incrementModCount(owner);
                expectedModCount++;
                if (prev == null)
                    t[index] = e.next;
                else
                    prev.next = e.next;

                ATRHashtable.decrementCount(owner);
                lastReturned = null;
                return;
            }
        }

        
        // Reached when lastReturned is no longer in its bucket's chain, for example after it was
        // removed another way.
        throw new ConcurrentModificationException();
    }
  }
}

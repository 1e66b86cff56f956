/*
 * Holds one key-value pair of an ATRHashtable as a node in a singly linked bucket chain, where
 * entries whose bucket indices collide are linked through next. The enumerator also hands these
 * nodes out directly as Map.Entry objects when it iterates over entries.
 */
package it.sellatec.ellips.capi;

import java.util.Map;

/**
 * ATRHashtable collision list.
 */
class ATRHashtableEntry implements Map.Entry
{
    /**
     * The stored hash lets removal recompute the bucket index as (hash & 0x7FFFFFFF) % length
     * without calling the key's hashCode again.
     */
    int hash;
    Object key;
    Object value;
    ATRHashtableEntry next;

    protected ATRHashtableEntry (int hash, Object key, Object value,
                                     ATRHashtableEntry next)
    {
        this.hash = hash;
        this.key =  key;
        this.value = value;
        this.next = next;
    }

    protected Object clone ()
    {
        // Clones the rest of the chain recursively, so the copy gets new nodes but shares the same
        // key and value objects.
        return new ATRHashtableEntry
            (hash, key, value,
             (next == null ? null : (ATRHashtableEntry) next.clone()));
    }

    // Map.Entry Ops
    
    public Object getKey ()
    {
        return key;
    }
    
    public Object getValue ()
    {
        return value;
    }
    
    public Object setValue (Object value)
    {
        // A null value is rejected with NullPointerException; otherwise the previous value is
        // returned.
        if (value == null)
		 throw new NullPointerException();
		
		Object oldValue = this.value;
		this.value = value;
		return oldValue;
        }
    
    public boolean equals (Object o)
    {
		if (!(o instanceof Map.Entry))
				return false;
		Map.Entry

		e = (Map.Entry)o;

        return	(key 	==null ? e.getKey() == null 	: key.equals(e.getKey())) &&
            	(value	==null ? e.getValue() == null	: value.equals(e.getValue()));

    }
    
    public int hashCode ()
    {
   		// Uses the stored hash instead of the key's own hash code, XORed with the value's hash, so
   		// a null value contributes 0.
   		return hash ^ (value==null ? 0 : value.hashCode());

    }
    
    public String toString ()
    {
        // Dereferences both key and value, so a null in either throws NullPointerException.
        return key.toString() + "=" + value.toString();
    }
}

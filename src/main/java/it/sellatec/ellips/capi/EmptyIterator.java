package it.sellatec.ellips.capi;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Empty Iterator  */
class EmptyIterator implements Iterator
{


	private static String message;

	static {
		// de-obfuscates the constant string
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 122; break;
				case 1: key = 20; break;
				case 2: key = 17; break;
				case 3: key = 31; break;
				default: key = 52; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		message = new String(chars).intern();
	}

    /**
     * Returns true if the number of elements is greater than zero.
     *
     * @return false because the Iterator is empty.
     */
    public boolean hasNext()
    {
        return false;
    }

    /** 
     * @return no element because the Iterator is empty.
     * @throws NoSuchElementException the object is empty.
     */
    public Object next()
    {
    	throw new NoSuchElementException(message);
    }

    /**
     * Removal is not allowed.
     */
    public void remove()
    {
        throw new IllegalStateException(message);
    }
}

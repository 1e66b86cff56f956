package it.sellatec.ellips.capi;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Enumeration of zero length */
class EmptyEnumeration implements Enumeration
{


	private static String message;

	static {
		// de-obfuscates the constant string
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 69; break;
				case 1: key = 88; break;
				case 2: key = 9; break;
				case 3: key = 95; break;
				default: key = 106; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		message = new String(chars).intern();
	}

    /**
     * Returns true if the number of elements is greater than zero.
     *
     * @return false because the Enumeration is empty.
     */
    public boolean hasMoreElements()
    {
        return false;
    }

    /** 
     * @return no element because the Enumeration is empty.
     * @throws NoSuchElementException the object is empty.
     */
    public Object nextElement()
    {
        throw new NoSuchElementException(message);
    }
}

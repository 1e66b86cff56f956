package it.sellatec.ellips.capi.provider;

import java.util.Hashtable;
import java.util.Map;

/**
 * Table of the known smart cards, keyed by "&lt;ATR in hex&gt;.descr" and "&lt;ATR in hex&gt;.libN".
 * Besides the exact lookup of Hashtable, getMatching finds an entry whose key differs only in
 * letter case or has 'x' where the ATR has any hex digit (ATR masks).
 */
public class ATRHashtable extends Hashtable<Object, Object> {

	private static final long serialVersionUID = 1L;

	public synchronized Object getMatching(String key) {
		Object value = get(key);
		if (value != null) {
			return value;
		}
		for (Map.Entry<Object, Object> entry : entrySet()) {
			if (entry.getKey() instanceof String && matches((String) entry.getKey(), key)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static boolean matches(String mask, String key) {
		if (mask.length() != key.length()) {
			return false;
		}
		for (int i = 0; i < mask.length(); i++) {
			char m = Character.toLowerCase(mask.charAt(i));
			char k = Character.toLowerCase(key.charAt(i));
			if (m != k && !(m == 'x' && Character.digit(k, 16) >= 0)) {
				return false;
			}
		}
		return true;
	}
}

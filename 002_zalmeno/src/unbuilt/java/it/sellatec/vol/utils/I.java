package it.sellatec.vol.utils;

import it.sellatec.ellips.capi.core.Util;

public class I {
	static final int MAX_ID = 10000000; 
	

	/**
	 * Each thread gets its own prefix on first use, from 0 to MAX_ID - 1, e.g. "[42]: ".
	 */
	private static ThreadLocal prefix = new ThreadLocal() {
		@Override
		protected synchronized Object initialValue() {
			return "["+Util.secureRandom.nextInt(MAX_ID)+"]: ";
		}
	};

	//getter
	public static String d() {
		return (String) prefix.get() ;
	}

	//cambia prefisso (per una nuova sessione) usando un token autoprodotto (ad esempio random)
	public static void change() {
		prefix.set("["+Util.secureRandom.nextInt(MAX_ID)+"]: ");
	}

	//cambia prefisso (per una nuova sessione) usando un token passato come parametro
	public static void change(String authtoken) {
		// The token is used verbatim, and null gives "[null]: ".
		prefix.set("["+authtoken+"]: ");
	}
}

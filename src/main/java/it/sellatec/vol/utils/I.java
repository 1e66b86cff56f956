/*
 * Gives each thread a log prefix such as "[1234]: ", at first a random number below MAX_ID. change
 * replaces the current thread's prefix with a new random number or with the given token.
 */
package it.sellatec.vol.utils;

import java.util.Random;

/**
 * Per-thread identifier used to tag log lines.
 */
public class I {

	static final int MAX_ID = 10000000;
	private static Random random = new Random();
	private static ThreadLocal threadId = new ThreadLocal() { // SUPPRESS CHECKSTYLE
		protected synchronized Object initialValue() {
			return "[" + random.nextInt(MAX_ID) + "]: ";
		}
	};

	public static String d() {
		return (String) threadId.get();
	}

	public static void change() {
		threadId.set("[" + random.nextInt(MAX_ID) + "]: ");
	}

	public static void change(String authtoken) {
		threadId.set("[" + authtoken + "]: ");
	}

}

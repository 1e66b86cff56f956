package it.ralvanex.ca.utils;

/**
 * Build options of the applications. In a test build the application path can be forced to a
 * folder of test updates.
 */
public class CompilationOption {

	/** True in a test build */
	public static boolean test = false;

	/** The application path used in a test build, in place of the one found from the jar; null for none */
	public static String testUpdatePath = null;
}

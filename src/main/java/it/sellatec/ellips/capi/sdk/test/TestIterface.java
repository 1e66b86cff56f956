/*
 * Invokes the supplied callback once with "Hello"; a null argument throws NullPointerException.
 */
package it.sellatec.ellips.capi.sdk.test;

public class TestIterface {

	public static void callInterface(TestIterfaceIterface iterface) {
		iterface.call("Hello");
	}
}

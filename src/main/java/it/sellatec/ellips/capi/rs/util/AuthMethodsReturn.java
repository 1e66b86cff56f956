/*
 * Pairs a return code string with a list of method names; both fields start as null.
 */
package it.sellatec.ellips.capi.rs.util;

import java.util.List;

public class AuthMethodsReturn {
	private String return_code;
	private List<String> methods;

	public String getReturn_code() {
		return return_code;
	}

	public void setReturn_code(String return_code) {
		this.return_code = return_code;
	}

	public List<String> getMethods() {
		return methods;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through
	 * getMethods.
	 */
	public void setMethods(List<String> methods) {
		this.methods = methods;
	}
}

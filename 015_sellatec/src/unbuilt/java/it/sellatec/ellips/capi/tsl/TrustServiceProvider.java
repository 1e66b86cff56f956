/*
 * Pairs a provider name with an untyped Vector of its services. Both stay null until the protected
 * setters are called from package or subclass code.
 */
package it.sellatec.ellips.capi.tsl;

import java.util.Vector;

public class TrustServiceProvider {

	private String name = null;
	private Vector tspServices = null;


	protected void setName(String name){
		this.name = name;
	}


	public String getName(){
		return this.name;
	}


	protected void setTSPService(Vector tspServices){
	this.tspServices = tspServices;
	}


	public Vector getTSPService(){
		return tspServices;
	}

}

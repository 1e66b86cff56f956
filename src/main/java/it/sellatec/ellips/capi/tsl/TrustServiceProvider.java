/*
 * Pairs a provider's name with its list of services; both stay null until the protected setters
 * fill them, so callers must handle null.
 */
package it.sellatec.ellips.capi.tsl;

import java.util.LinkedList;

public class TrustServiceProvider {

	private LinkedList<TSPService> services;
	
	private String name;
	
	public TrustServiceProvider() {
		name = null;
		services = null;
	}
	
	protected void setName(String n) {
		name = n;
	}
	
	public String getName() {
		return name;
	}
	
	protected void setTSPService(LinkedList<TSPService> servs) {
		services = servs;
	}
	
	public LinkedList<TSPService> getTSPService() {
		return services;
	}
}

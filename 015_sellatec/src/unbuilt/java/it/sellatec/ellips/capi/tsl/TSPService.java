/*
 * Holds one trust service: a name, a status, one X509 certificate and an untyped Vector of
 * certificates. Each field stays null until its protected setter runs, so only package or subclass
 * code can fill it, while anyone can read it.
 */
package it.sellatec.ellips.capi.tsl;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class TSPService {
	
	private String name = null;
	private String status = null;
	private X509Certificate certificate = null;
	private Vector certificates = null;
	public static int count	= 0;
	
	
	protected void setName(String name){
		this.name = name;
	}
	
	
	public String getName(){
		return this.name;
	}
	
	
	protected void setCertificate(X509Certificate certificate){
		this.certificate = certificate;
	}
	
	
	public X509Certificate getCertificate(){
		return this.certificate;
	}
	
	
	protected void setCertificates(Vector certificates){
		this.certificates = certificates;
	}
	
	
	/**
	 * Returns the stored Vector itself, so changes the caller makes show up in this service.
	 */
	public Vector getCertificates(){
		return this.certificates;
	}
	
	
	protected void setStatus(String status){
		this.status = status;
	}
	
	
	public String getStatus(){
		return this.status;
	}
	
}

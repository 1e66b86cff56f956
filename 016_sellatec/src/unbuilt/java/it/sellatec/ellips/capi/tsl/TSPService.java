/*
 * Holds one trust service read from a trust list: its name, its status string, one certificate and
 * a vector of certificates. Protected setters fill it from within the package, and public getters
 * read it. TSLParserFactory matches the status case-insensitively against its state lists.
 */
package it.sellatec.ellips.capi.tsl;

import java.security.cert.X509Certificate;
import java.util.Vector;

public class TSPService
{
	private String name = null;
	private String status = null;
	private X509Certificate certificate = null;
	/**
	 * Returned by reference, so callers share this Vector.
	 */
	private Vector<X509Certificate> certificates = null;

	protected void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	protected void setCertificate(X509Certificate certificate)
	{
		this.certificate = certificate;
	}

	public X509Certificate getCertificate()
	{
		return this.certificate;
	}

	protected void setCertificates(Vector<X509Certificate> certificates)
	{
		this.certificates = certificates;
	}

	public Vector<X509Certificate> getCertificates()
	{
		return this.certificates;
	}

	protected void setStatus(String status)
	{
		this.status = status;
	}

	public String getStatus()
	{
		return this.status;
	}
}

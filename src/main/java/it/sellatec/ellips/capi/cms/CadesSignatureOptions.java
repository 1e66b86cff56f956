/*
 * Holds CAdES signature settings on top of the inherited SignatureOptions, whose signature mode
 * the generator proxy reads to choose detached or encapsulated content; each field is a plain
 * value with its own accessors.
 */
package it.sellatec.ellips.capi.cms;

import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.security.spec.AlgorithmParameterSpec;

public class CadesSignatureOptions extends SignatureOptions 
{
	/**
	 * When true, the generator proxy builds the signature in memory with CMSSignedDataGenerator
	 * and writes it re-encoded as DER instead of streaming it.
	 */
	private boolean derEncoded		= false;
	/**
	 * True se va inserito il tempo della firma
	 */
	private boolean includeSigningTime = true;
	private boolean counterSignature	= false;
	
	private boolean resolveCertificateChainResources = false;

	private AlgorithmParameterSpec parameterSpec = null;
	
	/**
	 * Leaves every field at its default: signing time included, all other flags false.
	 */
	public CadesSignatureOptions()
	{
		
	}
	
	public boolean isDerEncoded() {
		return derEncoded;
	}
	
	public void setDerEncoded(boolean derEncoded) {
		this.derEncoded = derEncoded;
	}
	
	public boolean isIncludeSigningTime() {
		return includeSigningTime;
	}

	public void setIncludeSigningTime(boolean includeSigningTime) {
		this.includeSigningTime = includeSigningTime;
	}

	public boolean isCounterSignature() {
		return counterSignature;
	}

	public void setCounterSignature(boolean counterSignature) {
		this.counterSignature = counterSignature;
	}

	public boolean isResolveCertificateChainResources() {
		return resolveCertificateChainResources;
	}

	public void setResolveCertificateChainResources(
			boolean resolveCertificateChainResources) {
		this.resolveCertificateChainResources = resolveCertificateChainResources;
	}

	/**
	 * Parameters of the signature algorithm (e.g. RSASSA-PSS), or null for the plain algorithm.
	 */
	public AlgorithmParameterSpec getParameterSpec() {
		return parameterSpec;
	}
}

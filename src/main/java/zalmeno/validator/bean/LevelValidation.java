/*
 * Collects the outcome of checking one signature at a given level: the status and certificate of
 * the signer and of the time-stamp authority, each one's chain as an array of CertDBItem, the
 * certificates, OCSP responses and CRL references gathered, and the verification date. Most
 * members are plain accessors. The two lookup methods first decide which chain a certificate
 * belongs to by comparing it with equals against the signer certificate and then the TSA
 * certificate. A certificate and its chain must both be set before a lookup on it can return
 * anything.
 */
package zalmeno.validator.bean;

import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.SignatureLevel;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

public class LevelValidation {
	/**
	 * Starts at BES until setLevel replaces it.
	 */
	protected SignatureLevel level = SignatureLevel.BES;
	protected CertStatusValidation signerStatus = null;
	protected CertStatusValidation tsaSignerStatus = null;
	protected X509Certificate signerCertificate = null;
	protected CertDBItem[] signerChain = null;
	protected X509Certificate tsaCertificate =null;
	protected CertDBItem[] tsaChain = null;
	protected LinkedList<X509Certificate> chain = null;
	protected LinkedList<BasicOCSPResp> ocsps = null;
	protected LinkedList<RefCRL> crls=null;
	protected Date verificationDate;

	public SignatureLevel getLevel() {
		return level;
	}

	public void setLevel(SignatureLevel level) {
		this.level = level;
	}

	public CertStatusValidation getSignerStatus() {
		return signerStatus;
	}

	public void setSignerStatus(CertStatusValidation signerStatus) {
		this.signerStatus = signerStatus;
	}

	public CertStatusValidation getTsaSignerStatus() {
		return tsaSignerStatus;
	}

	public void setTsaSignerStatus(CertStatusValidation tsaSignerStatus) {
		this.tsaSignerStatus = tsaSignerStatus;
	}

	public CertDBItem[] getSignerChain() {
		return signerChain;
	}

	public void setSignerChain(CertDBItem[] signerChain) {
		this.signerChain = signerChain;
	}

	public CertDBItem[] getTsaChain() {
		return tsaChain;
	}

	public void setTsaChain(CertDBItem[] tsaChain) {
		this.tsaChain = tsaChain;
	}

	public X509Certificate getSignerCertificate() {
		return signerCertificate;
	}

	public void setSignerCertificate(X509Certificate signerCertificate) {
		this.signerCertificate = signerCertificate;
	}

	public X509Certificate getTsaCertificate() {
		return tsaCertificate;
	}

	public void setTsaCertificate(X509Certificate tsaCertificate) {
		this.tsaCertificate = tsaCertificate;
	}

	public LinkedList<X509Certificate> getChain() {
		return chain;
	}

	public void setChain(LinkedList<X509Certificate> chain) {
		this.chain = chain;
	}

	public LinkedList<BasicOCSPResp> getOcsps() {
		return ocsps;
	}

	public void setOcsps(LinkedList<BasicOCSPResp> ocsps) {
		this.ocsps = ocsps;
	}

	public LinkedList<RefCRL> getCrls() {
		return crls;
	}

	public void setCrls(LinkedList<RefCRL> crls) {
		this.crls = crls;
	}

	public Date getVerificationDate() {
		return verificationDate;
	}

	public void setVerificationDate(Date verificationDate) {
		this.verificationDate = verificationDate;
	}
	
	public X509Certificate getChainRootCertificate(X509Certificate certificate) throws CapiException{
		if(certificate==null)
			return null;
		X509Certificate rootCert = null;
		// The signer match is tested first and wins; when it matches but signerChain is null or
		// empty, the TSA branch is not tried and the method returns null.
		if(signerCertificate!=null && signerCertificate.equals(certificate)){
			if(signerChain!=null && signerChain.length>0){
				int iCert = 0;
				// Looks for the chain element whose issuer DN equals no other element's subject
				// DN. For a chain [leaf issued by Int, Int issued by Root, Root issued by Root],
				// index 0 finds Int at index 1 and index 1 finds Root at index 2. Index 2 finds no
				// other subject equal to Root, so Root is returned. The double loop costs n
				// squared DN comparisons.
				while(rootCert==null && iCert<signerChain.length){
					String issuerDN = signerChain[iCert].getCertificate().getIssuerDN();
					boolean bFound = false;
					for (int i = 0; i < signerChain.length; i++) {
						// Skipping the element itself is what lets a self-issued root, whose
						// issuer and subject DN are equal, be recognised as the top.
						if(i!=iCert){
							String curCertDN = signerChain[i].getCertificate().getSubjectDN();
							if(curCertDN.equals(issuerDN)){
								//non e' ancora arrivato alla root 
								//e quindi senza considerare l'i-esimo certificato
								//esiste una corrispondenza tra uno dei subject e
								//l'issuer 
								//quindi esamino nuovamente
								bFound = true;
								break;
							}
						}
					}
					// The first unmatched element is returned at once; if every element's issuer
					// is some other element's subject, as with two certificates issued by each
					// other, the loop runs out and null is returned.
					if(!bFound){
						//ho trovato il certificato radice della catena
						rootCert = signerChain[iCert].getCertificate().getInternalCert();
						return rootCert;
					}
					iCert++;
				}
			}
		}
		else if(tsaCertificate!=null && tsaCertificate.equals(certificate) && tsaChain!=null && tsaChain.length>0){
			int iCert = 0;
			while(rootCert==null && iCert< tsaChain.length){
				String issuerDN = tsaChain[iCert].getCertificate().getIssuerDN();
				boolean bFound = false;
				for (int i = 0; i < tsaChain.length; i++) {
					if(i!=iCert){
						String curCertDN = tsaChain[i].getCertificate().getSubjectDN();
						if(curCertDN.equals(issuerDN)){
							//non e' ancora arrivato alla root 
							//e quindi senza considerare l'i-esimo certificato
							//esiste una corrispondenza tra uno dei subject e
							//l'issuer 
							//quindi esamino nuovamente
							bFound = true;
							break;
						}
					}
				}
				if(!bFound){
					//ho trovato il certificato radice della catena
					rootCert = tsaChain[iCert].getCertificate().getInternalCert();
					return rootCert;
				}
				iCert++;
			}				
		}
		return rootCert;
	}
	
	/**
	 * Uses the same signer-first matching and hands back the stored array itself, so changes made
	 * by the caller alter this object's chain; null when the certificate is null or matches
	 * neither.
	 */
	public CertDBItem[] getChain(X509Certificate certificate){
		if(certificate==null)
			return null;
		if(signerCertificate!=null && signerCertificate.equals(certificate))
			return getSignerChain();
		else if(tsaCertificate!=null && tsaCertificate.equals(certificate))
			return getTsaChain();
		else
			return null;
	}

}

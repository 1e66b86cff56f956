/*
 * Holds one trust service read from a trusted list: its name, status, type URI, owning list id,
 * certificates and extension URIs, and maps its type and extensions to the CertDBItem usages it
 * may be trusted for. The constructor starts the strings as empty and the lists as fresh empty
 * LinkedLists, so getters return non-null values until a setter replaces them. The getters hand
 * out the live lists, not copies.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TSPService {

	private String name; 
	private String status;
	private String type;
	private String tslId;
	private LinkedList<X509Certificate> certificates;
	private LinkedList<String> additionalServiceInfo;

	public TSPService(String name) {
		this.name = name;
		status = "";
		type = ""; 
		tslId = "";
		certificates = new LinkedList<X509Certificate>();
		additionalServiceInfo = new LinkedList<String>();
	}
	
	public String getName() {
		return name;
	}
	
	protected void setCertificates(LinkedList<X509Certificate> certs) {
		certificates = certs;
	}
	
	public LinkedList<X509Certificate> getCertificates() {
		return certificates;
	}
	
	protected void setStatus(String name) {
		status = name;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public LinkedList<String> getAdditionalServiceInfo() {
		return additionalServiceInfo;
	}



	public void setAdditionalServiceInfo(LinkedList<String> additionalServiceInfo) {
		this.additionalServiceInfo = additionalServiceInfo;
	}



	public String getTslId() {
		return tslId;
	}



	public void setTslId(String tslId) {
		this.tslId = tslId;
	}
	
	
	/**
	 * Builds a new list on each call; a type not matched below yields an empty list. For CA/QC the
	 * combined ForeSignatures-and-ForeSeals test must come before the single tests, or a service
	 * with both would be classed as signature-only; for example extensions [ForeSeals] give
	 * [SEAL_SIGNATURE, FEA_SIGNATURE].
	 */
	public List<CertDBItem.EllipsUsage> getEllipsUsagesForService() {
		List<CertDBItem.EllipsUsage> ellipsUsages = new ArrayList<CertDBItem.EllipsUsage>();
		
		switch(getType()) {
		
			case "http://uri.etsi.org/TrstSvc/Svctype/CA/QC": 
				LinkedList<String> addSrvInfo = getAdditionalServiceInfo();
				
				if(addSrvInfo.isEmpty()) 
					ellipsUsages.add(CertDBItem.EllipsUsage.QUALIFIED_SIGNATURE);
				else {
					if(addSrvInfo.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures") && 
							addSrvInfo.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals")) {
						ellipsUsages.add(CertDBItem.EllipsUsage.QUALIFIED_SIGNATURE);
						
					} else if(addSrvInfo.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSignatures")) {
						ellipsUsages.add(CertDBItem.EllipsUsage.QUALIFIED_SIGNATURE_ONLY);
						
					} else if(addSrvInfo.contains("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/ForeSeals")) { 
						ellipsUsages.add(CertDBItem.EllipsUsage.SEAL_SIGNATURE);
						
					} else { // defaults
						ellipsUsages.add(CertDBItem.EllipsUsage.GENERIC_TRUSTED_ROOT);
					}
				}
				// Added for every CA/QC service, whichever branch ran above.
				ellipsUsages.add(CertDBItem.EllipsUsage.FEA_SIGNATURE);
				break;
				
			// Both timestamp types fall through to the same pair of usages.
			case "http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC":
			case "http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST":
				ellipsUsages.add(CertDBItem.EllipsUsage.QUALIFIED_TIME_STAMP);
				ellipsUsages.add(CertDBItem.EllipsUsage.FEA_SIGNATURE);
				break;
				
			case "http://uri.etsi.org/TrstSvc/Svctype/IdV":
				ellipsUsages.add(CertDBItem.EllipsUsage.CNS_AUTHENTICATION);
				break;
		}
		
		return ellipsUsages;
		
	}
}

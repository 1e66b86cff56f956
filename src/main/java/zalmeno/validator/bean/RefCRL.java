/*
 * Describes one CRL by id, issuer DN, idps, update dates, the serials checked against it and a
 * validity flag, with two lists that only grow.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.LinkedList;

public class RefCRL {
	private String id;
    private String issuerDn;
    private LinkedList<String> idps=new LinkedList<String>();
    private Date updateDate;
    private Date nextUpdate;
    private LinkedList<VerifiedSerial> verifiedSerial =new LinkedList<VerifiedSerial>();
    boolean valid = false;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public LinkedList<VerifiedSerial> getVerifiedSerial() {
		return verifiedSerial;
	}
	/**
	 * Merges instead of replacing: each serial not already present by its equals is appended, so
	 * calling twice accumulates, and null is ignored.
	 */
	public void setVerifiedSerial(LinkedList<VerifiedSerial> verSerials) {
		if(verSerials==null)
			return;
		for (int i = 0; i < verSerials.size(); i++) {
			addVerifiedSerial(verSerials.get(i));			
		}
	}
	@JsonIgnore
	public void addVerifiedSerial(VerifiedSerial verSerial) {
		if(!verifiedSerial.contains(verSerial))
			verifiedSerial.add(verSerial);
	}
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public String getIssuerDn() {
		return issuerDn;
	}
	public void setIssuerDn(String issuerDn) {
		this.issuerDn = issuerDn;
	}
	public LinkedList<String> getIdps() {
		return idps;
	}
	/**
	 * Same merge rule as setVerifiedSerial; for example setting [a, b] then [b, c] leaves [a, b,
	 * c].
	 */
	public void setIdps(LinkedList<String> idps) {
		if(idps==null)
			return;
		for (int i = 0; i < idps.size(); i++) {
			addIdps(idps.get(i));
		}		
	}
	@JsonIgnore
	public void addIdps(String idps) {
		if(!this.idps.contains(idps))
			this.idps.add(idps);
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	public Date getNextUpdate() {
		return nextUpdate;
	}
	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	/**
	 * Two references are equal when their ids are equal, which is how TransientDocument.addCrl
	 * drops duplicates; the argument's id must be non-null since it is dereferenced.
	 */
	@Override
	@JsonIgnore
	public boolean equals(Object obj){
		if(obj instanceof RefCRL){
			RefCRL refObj = (RefCRL)obj;
			return refObj.getId().equals(this.getId());
		}
		return false;
	}
}

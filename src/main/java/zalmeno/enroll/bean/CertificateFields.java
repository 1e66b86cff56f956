/*
 * Holds the subject fields of a certificate request, set one by one through setters or parsed from
 * a distinguished-name string by RFC4519InternalStyle. The parsing constructor keeps the parsed
 * RDN array and also copies the values of known attribute types into the string fields. getRdns,
 * getX509Names and getX500Name work only from that array, so values changed through setters do not
 * show up in them. The challenge password is never filled by parsing.
 */
package zalmeno.enroll.bean;

import it.sellatec.ellips.capi.util.RFC4519InternalStyle;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Commons Certificate Info.
 *
 */
public class CertificateFields {
	
	/**
	 * Parsed RDNs as returned by the style. They stay null when the empty constructor is used, and
	 * no setter updates them.
	 */
	private RDN[] rdns = null;

	private String countryName;
	private String organizationName;
	/**
	 * The first three organizational-unit values, in the order of the parsed array, fill slots 1,
	 * 2 and 3. For example, OU=A, OU=B, OU=C, OU=D gives A, B and C, and D is kept only in the RDN
	 * array.
	 */
	private String orgUnitName1;
	private String orgUnitName2;
	private String orgUnitName3;
	private String commonName;		
	private String surname;
	private String givenName;
	private String title;
	private String localityName;
	private String serialNumber;
	private String dnQualifier;
	/**
	 * Not part of the DN; only setChallengePassword sets it.
	 */
	private String challengePassword;	
	

/**
 * Create empty certificate fields
 */
public CertificateFields(){
	
	
}

/**
 * Create new certificate fields from a x509 format string
 * @param x509format
 * @throws IllegalArgumentException
 */
public CertificateFields(String x509format) throws IllegalArgumentException{
	
	// The loop below fills the first of these slots that is still null, so all three must start
	// empty.
	orgUnitName1 = null;
	orgUnitName2 = null;	
	orgUnitName3 = null;
	
	// The whole DN is kept as parsed, so getX500Name reproduces every RDN, including attribute
	// types that the loop below does not recognise.
	rdns = RFC4519InternalStyle.INSTANCE.fromString(x509format);
	
	// Each RDN is matched only on the type of its first type/value pair. Extra pairs of a
	// multi-valued RDN and unrecognised types are skipped. A repeated type other than OU
	// overwrites the earlier value, so the last one wins.
	for (RDN rdn : rdns)
		if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.c))
			countryName = rdn.getTypesAndValues()[0].getValue().toString();
		else
			if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.o))
				organizationName = rdn.getTypesAndValues()[0].getValue().toString();
			else
				if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.ou)){
					if (orgUnitName1 == null)
						orgUnitName1 = rdn.getTypesAndValues()[0].getValue().toString();
					else
						if (orgUnitName2 == null)
							orgUnitName2 = rdn.getTypesAndValues()[0].getValue().toString();
						else
							if (orgUnitName3 == null)
								orgUnitName3 = rdn.getTypesAndValues()[0].getValue().toString();
				}else
					if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.cn))
						commonName = rdn.getTypesAndValues()[0].getValue().toString();				
					else
						if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.sn))
							surname = rdn.getTypesAndValues()[0].getValue().toString();
						else
							if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.givenName))
								givenName = rdn.getTypesAndValues()[0].getValue().toString();
							else 								
								if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.title))
									title = rdn.getTypesAndValues()[0].getValue().toString();
								else
									if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.l))
										localityName = rdn.getTypesAndValues()[0].getValue().toString();
									else
										if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.serialNumber))
											serialNumber = rdn.getTypesAndValues()[0].getValue().toString();
										else 
											if (rdn.getTypesAndValues()[0].getType().equals(RFC4519InternalStyle.dnQualifier))
												dnQualifier = rdn.getTypesAndValues()[0].getValue().toString();
		
}

public RDN[] getRdns(){
	
	return rdns;
}

public String getX509Names(){
	
	// Serialises the stored RDNs again with the same style used for parsing, so the output
	// reflects the parsed DN and not the setters.
	return RFC4519InternalStyle.INSTANCE.toString(new X500Name(rdns));
}

public X500Name getX500Name(){
	
	// Builds a new X500Name on every call from the same RDN array.
	return new X500Name(rdns);
}

public String getChallengePassword() {
	return challengePassword;
}

public void setChallengePassword(String val) {
	challengePassword = val;
}

public String getCountryName() {
	return countryName;
}

public void setCountryName(String countryName) {
	this.countryName = countryName;
}

public String getOrganizationName() {
	return organizationName;
}

public void setOrganizationName(String organizationName) {
	this.organizationName = organizationName;
}

public String getOrgUnitName1() {
	return orgUnitName1;
}

public void setOrgUnitName1(String orgUnitName1) {
	this.orgUnitName1 = orgUnitName1;
}

public String getOrgUnitName2() {
	return orgUnitName2;
}

public void setOrgUnitName2(String orgUnitName2) {
	this.orgUnitName2 = orgUnitName2;
}

public String getOrgUnitName3() {
	return orgUnitName3;
}

public void setOrgUnitName3(String orgUnitName3) {
	this.orgUnitName3 = orgUnitName3;
}

public String getCommonName() {
	return commonName;
}

public void setCommonName(String commonName) {
	this.commonName = commonName;
}

public String getSurname() {
	return surname;
}

public void setSurname(String surname) {
	this.surname = surname;
}

public String getGivenName() {
	return givenName;
}

public void setGivenName(String givenName) {
	this.givenName = givenName;
}

public String getTitle() {
	return title;
}

public void setTitle(String title) {
	this.title = title;
}

public String getLocalityName() {
	return localityName;
}

public void setLocalityName(String localityName) {
	this.localityName = localityName;
}

public String getSerialNumber() {
	return serialNumber;
}

public void setSerialNumber(String serialNumber) {
	this.serialNumber = serialNumber;
}

public String getDnQualifier() {
	return dnQualifier;
}

public void setDnQualifier(String dnQualifier) {
	this.dnQualifier = dnQualifier;
}


}

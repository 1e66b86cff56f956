/*
 * Identifiers for card families, each carrying the text that get returns. That text equals the
 * constant name except for INC_ST, GENERIC_INCARD, GENERIC_OBERTHUR, GENERIC_ATHENA and CUSTOM, so
 * use get and not name() where that text is expected.
 */
package it.ralvanex.ca.pkcs11.card;

public enum FamilyName {
	OCS("OCS"),
	OCS2("OCS2"),
	INCNEW("INCNEW"),
	INCV2("INCV2"),
	INC_ST("INC-ST"),
	INC("INC"),
	ETOK("ETOK"),
	ATH("ATH"),
	EUT("EUT"),
	SIM("SIM"),
	SIM2("SIM2"),
	CARDOSCARIGE("CARDOSCARIGE"),
	CARDOS_CARIGE2("CARDOS_CARIGE2"),
	GEMALTO("GEMALTO"),
	CIE("CIE"),
	GENERIC_INCARD("GenericIncard"),
	GENERIC_OBERTHUR("GenericOberthur"),
	GENERIC_ATHENA("GenericAthena"),
	CUSTOM("CustomOverride"),
	;
	private String name;
	private FamilyName(String name) {
		this.name = name;
	}
	public String get() {
		return name;
	}
}

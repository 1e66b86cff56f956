/*
 * Pairs a subject-alternative-name kind with its value and, at construction, rejects any kind that
 * is not one of the nine GeneralName choices. A kind may be given by name or by its tag number as
 * a string.
 */
package zalmeno.enroll.bean;

import it.sellatec.ellips.capi.core.CapiException;

public class GeneralNames {

	private String name;
	private String value;

	public GeneralNames(String name, String value) throws CapiException {
		this.name = name;
		this.value = value;

		checkValid();
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Matching is exact and case-sensitive: "dNSName" or "2" pass, but "dnsname" or "02" fail. The
	 * value is not checked. A null name fails with NullPointerException rather than CapiException.
	 */
	private void checkValid() throws CapiException {

		boolean admitted = false;

		// otherName 0
		if (name.equals("otherName") || name.equals("0")) {
			admitted = true;
		} else

		// rfc822Name 1
		if (name.equals("rfc822Name") || name.equals("1")) {
			admitted = true;
		} else

		// dNSName 2
		if (name.equals("dNSName") || name.equals("2")) {
			admitted = true;
		} else

		// x400Address 3
		if (name.equals("x400Address") || name.equals("3")) {
			admitted = true;
		} else

		// directoryName 4
		if (name.equals("directoryName") || name.equals("4")) {
			admitted = true;
		} else

		// ediPartyName 5
		if (name.equals("ediPartyName") || name.equals("5")) {
			admitted = true;
		} else

		// uniformResourceIdentifier 6
		if (name.equals("uniformResourceIdentifier") || name.equals("6")) {
			admitted = true;
		} else

		// iPAddress 7
		if (name.equals("iPAddress") || name.equals("7")) {
			admitted = true;
		} else

		// registeredID 8
		if (name.equals("registeredID") || name.equals("8")) {
			admitted = true;
		}

		if (!admitted)
			throw new CapiException("Unsupported subject name: " + name, CapiException.INTERNAL_ERR);
	}
}

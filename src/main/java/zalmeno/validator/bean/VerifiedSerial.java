package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/**
 * A certificate serial checked against a CRL, with its revocation state. The serial is kept as
 * lowercase hex (BigInteger.toString(16)).
 */
public class VerifiedSerial {
	private String serial;
	private boolean revoked = false;
	private int reasonCode;
	private Date revocationDate;

	public String getSerial() {
		return serial;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
	public boolean isRevoked() {
		return revoked;
	}
	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}
	public int getReasonCode() {
		return reasonCode;
	}
	public void setReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
	}
	public Date getRevocationDate() {
		return revocationDate;
	}
	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	/**
	 * Equality is by serial alone, so one CRL lists each serial once.
	 */
	@Override
	@JsonIgnore
	public boolean equals(Object obj) {
		if (obj instanceof VerifiedSerial) {
			VerifiedSerial serObj = (VerifiedSerial) obj;
			return serObj.getSerial().equals(this.getSerial());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return serial == null ? 0 : serial.hashCode();
	}
}

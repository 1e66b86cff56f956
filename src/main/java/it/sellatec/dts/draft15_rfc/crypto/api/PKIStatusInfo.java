package it.sellatec.dts.draft15_rfc.crypto.api;

import it.sellatec.ellips.capi.core.Trace;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.slf4j.Logger;

/*
 * PKIStatusInfo encoding:
 * 
 * PKIStatusInfo ::= SEQUENCE {
 * status PKIStatus,
 * statusString PKIFreeText OPTIONAL,
 * failInfo PKIFailureInfo OPTIONAL
 * }
 * 
 * PKIStatus ::= INTEGER {
 * granted (0),
 * -- you got exactly what you asked for
 * grantedWithMods (1),
 * -- you got something like what you asked for; the
 * -- requester is responsible for ascertaining the differences
 * rejection (2),
 * -- you don't get it, more information elsewhere in the message
 * waiting (3),
 * -- the request body part has not yet been processed; expect to
 * -- hear more later
 * revocationwarning (4),
 * -- this message contains a warning that a revocation is
 * -- imminent
 * revocationnotification (5),
 * -- notification that a revocation has occurred
 * keyupdatewarning (6)
 * }
 * 
 * PKIFailureInfo ::= BIT STRING {
 * badAlg (0),
 * -- unrecognized or unsupported Algorithm Identifier
 * badMessageCheck (1), -- integrity check failed
 * badRequest (2),
 * -- transaction not permitted or supported
 * badTime (3),
 * -- messageTime was not sufficiently close
 * to the system time, as defined by local policy
 * badCertId (4),
 * -- no certificate could be found matching the
 * provided criteria
 * badDataFormat (5),
 * -- the data submitted has the wrong format
 * wrongAuthority (6),
 * -- the authorityindicated in the request is different
 * 
 * from the one creating the response token
 * incorrectData (7),
 * -- the requester's data is incorrect (for notary
 * services)
 * missingTimeStamp (8),
 * -- when the timestamp is missing but should be there
 * -- (by policy)
 * badPOP (9),
 * -- the proof-of-possession failed
 * certRevoked (10),
 * certConfirmed (11),
 * wrongIntegrity (12),
 * badRecipientNonce (13),
 * timeNotAvailable (14),
 * -- the TSA's time source is not available
 * unacceptedPolicy (15),
 * -- the requested TSA policy is not supported by the TSA.
 * unacceptedExtension (16),
 * -- the requested extension is not supported by the TSA.
 * addInfoNotAvailable (17)
 * -- the additional information requested could not be understood
 * -- or is not available
 * badSenderNonce (18),
 * badCertTemplate (19),
 * signerNotTrusted (20),
 * transactionIdInUse (21),
 * unsupportedVersion (22),
 * notAuthorized (23),
 * systemUnavail (24),
 * -- the request cannot be handled due to system unavailability
 * systemFailure (25),
 * -- the request cannot be handled due to system failure
 * duplicateCertReq (26)
 * }
 * 
 * PKIFreeText ::= SEQUENCE SIZE (1..MAX) OF UTF8String
 */
public class PKIStatusInfo {

	private static Logger logger = Trace.getLogger("Client");

	/*
	 * number of PKIStatusInfo fields expected
	 */
	private static final int MIN_FIELDS_EXPECTED = 1; // status needed

	/*
	 * PKIStatus values
	 */
	private static final int PKI_STATUS_MIN = 0;
	/**
	 * The range 0..5 excludes keyupdatewarning (6).
	 */
	private static final int PKI_STATUS_MAX = 5;

	/*
	 * allowed PKIFailureInfo values
	 */
	/*
	 * badAlg (0)
	 * unrecognized or unsupported Algorithm Identifier
	 * badRequest (2)
	 * transaction not permitted or supported
	 * badDataFormat (5)
	 * the data submitted has the wrong format
	 * timeNotAvailable (14)
	 * the TSA's time source is not available
	 * unacceptedPolicy (15)
	 * the requested TSA policy is not supported by the TSA
	 * unacceptedExtension (16)
	 * the requested extension is not supported by the TSA
	 * addInfoNotAvailable (17)
	 * the TSA can't convert the time for the additional information requested
	 * systemFailure (25)
	 * the request cannot be handled due to system failure
	 */
	private static final int[] PKI_FAIL_VALUES = { 0, 2, 5, 14, 15, 16, 17, 25 };
	/**
	 * Must equal PKI_FAIL_VALUES.length, since checkValues loops up to this bound.
	 */
	private static final int PKI_FAIL_LEN = 8; // length of PKI_FAIL_VALUES

	private BigInteger status = null;
	private String statusString = null;
	private PKIFailureInfo failInfo = null;

	private org.bouncycastle.asn1.cmp.PKIStatusInfo asn1Obj = null;

	/*
	 * creates the object from provided values;
	 * it does not assigns a value to failInfo
	 */
	public PKIStatusInfo(int intStatus) throws TSParamException {

		// The status range is checked at once, so an out-of-range value never produces an object.
		this.status = new BigInteger(String.valueOf(intStatus));
		this.checkValues();
	}

	/*
	 * creates the object from provided values;
	 * it does not assigns a value to statusString
	 */
	public PKIStatusInfo(int intStatus, int intFailInfo) throws TSParamException {
		this(intStatus, null, intFailInfo);
	}

	/*
	 * creates the object from provided values
	 */
	public PKIStatusInfo(int intStatus, String statusString, int intFailInfo) throws TSParamException {

		this.status = new BigInteger(String.valueOf(intStatus));
		this.statusString = statusString;
		// The int is passed to PKIFailureInfo unchanged, and checkValues then requires exactly one
		// allowed entry. A value with no entries set is rejected.
		this.failInfo = new PKIFailureInfo(intFailInfo);
		this.checkValues();
	}

	/*
	 * creates the object from provided ASN.1 object
	 */
	public PKIStatusInfo(ASN1Primitive asn1Obj) throws TSException {

		// Runs outside the try, so a non-sequence argument fails the cast with a runtime exception
		// instead of TSException.
		this.asn1Obj = org.bouncycastle.asn1.cmp.PKIStatusInfo.getInstance((ASN1Sequence) asn1Obj);
		try {
			// the data is already in ASN.1
			this.parse();
		} catch (TSException e) {
			throw e;
		} catch (Exception e) {
			throw new TSException("PKIStatusInfo parsing error", 2);
		}

	}

	private void parse() throws TSException {
		try {
			this.status = this.asn1Obj.getStatus();
			logger.debug("parse: status is " + this.status);

			logger.debug("parse: skipping free text");
			// failInfo is optional. When absent it stays null and checkValues accepts the status
			// alone.
			this.failInfo = (this.asn1Obj.getFailInfo() == null) ? null
					: new PKIFailureInfo(this.asn1Obj.getFailInfo());
			logger.debug("parse: failInfo is " + this.failInfo);

		} catch (Throwable e) {
			// Any failure while reading the fields is reported as code 5 (badDataFormat).
			throw new TSException("invalid PKIStatus", 5);
		}

		try {
			this.checkValues();
		} catch (TSParamException e) {
			logger.debug(null, e);
			// A range or failInfo violation in parsed data is reported as code 2 (badRequest).
			throw new TSException(e.getMessage(), 2);
		}
	}

	private void create() throws TSException {
		try {

			// Builds the encoding lazily, from status and failInfo only.
			PKIStatus pkis = PKIStatus.getInstance(new ASN1Integer(this.status.intValue()));
			this.asn1Obj = new org.bouncycastle.asn1.cmp.PKIStatusInfo(pkis, null, this.failInfo);

		} catch (Exception e) {
			logger.debug(null, e);
			throw new TSException("PKI status creation error", 5);
		}
	}

	/**
	 * returns status
	 * 
	 * @return
	 */
	public BigInteger getStatus() {
		return this.status;
	}

	/**
	 * returns the status code
	 * 
	 * @return
	 */
	public int getStatusValue() {
		// -1 means no status, and it lies outside the accepted 0..5 range.
		if (this.status == null)
			return -1;
		return this.status.intValue();
	}

	/**
	 * returns the failure info
	 * 
	 * @return
	 */
	public String getFailInfo() {
		if (this.failInfo == null)
			return null;
		return this.failInfo.getString();
	}

	/**
	 * returns the object's data as Asn.1 internal format
	 * 
	 * @return Asn.1 format data
	 * @throws TSException
	 */
	public ASN1Primitive toASN1Primitive() throws TSException {
		// Objects built from int values are encoded on first use. Parsed objects keep their
		// original structure.
		if (this.asn1Obj == null)
			this.create();
		return this.asn1Obj.toASN1Primitive();
	}

	/**
	 * returns the object's data as String
	 */

	public String toString() {
		try {
			if (this.asn1Obj == null)
				this.create();
		} catch (TSException e1) {
			logger.debug(null, e1);
			// The text "null" is returned when the status cannot be encoded.
			return "null";
		}

		String msg = "PKIStatusInfo: status = ";
		int val = this.getStatusValue();
		switch (val) {
		case PKIStatus.GRANTED:
			msg += "granted (" + val + ")";
			break;
		case PKIStatus.GRANTED_WITH_MODS:
			msg += "grantedWithMods (" + val + ")";
			break;
		case PKIStatus.REJECTION:
			msg += "rejection (" + val + ")";
			break;
		case PKIStatus.WAITING:
			msg += "waiting (" + val + ")";
			break;
		case PKIStatus.REVOCATION_WARNING:
			msg += "revocationWarning (" + val + ")";
			break;
		case PKIStatus.REVOCATION_NOTIFICATION:
			msg += "revocationNotification (" + val + ")";
			break;
		default:
			msg += "other (" + val + ")";
			break;
		}

		if (this.failInfo == null)
			return msg;

		msg += ", failureInfo = ";

		byte b[] = this.failInfo.getBytes();

		// Reads failInfo the same way checkValues does: the position of each set bit is the
		// failure number. Only numbers in PKI_FAIL_VALUES get a label.
		for (int i = 0; i < b.length * 8; i++) {
			if ((b[i / 8] & (0x80 >> (i % 8))) != 0) {
				switch (i) {
				case 0:
					msg += "badAlg (0)";
					break;

				case 2:
					msg += "badRequest (2)";
					break;
				case 5:
					msg += "badDataFormat (5)";
					break;
				case 14:
					msg += "timeNotAvailable (14)";
					break;
				case 15:
					msg += "unacceptedPolicy (15)";
					break;
				case 16:
					msg += "unacceptedExtension (16)";
					break;
				case 17:
					msg += "addInfoNotAvailable (17)";
					break;
				case 25:
					msg += "systemFailure (25)";
					break;
				default:
					break;
				}
			}
		}
		return msg;

	}

	/**
	 * returns the object's data as DER coded byte array
	 * 
	 * @return data value
	 * @throws TSException
	 */
	public byte[] toByteArray() throws TSException {
		try {
			ASN1Primitive asn = this.toASN1Primitive();
			return asn.getEncoded("DER");
		} catch (TSException e) {
			logger.debug(null, e);
			throw e;
		} catch (Exception e) {
			logger.debug(null, e);
			throw new TSException("PKIStatusInfo coding error", 5);
		}
	}

	private void checkValues() throws TSParamException {
		if (this.status == null) {
			throw new TSParamException("PKI status", "null");
		}

		int intStatus = this.getStatusValue();

		if ((intStatus < PKI_STATUS_MIN) || (intStatus > PKI_STATUS_MAX)) {
			throw new TSParamException("PKI status", "" + intStatus);
		}

		if (this.failInfo == null) {
			return;
		}

		logger.debug("checking failInfo value " + this.getFailInfo());

		/*
		 * exactly one allowed failure value must be set in the failInfo code
		 */

		byte b[] = this.failInfo.getBytes();
		// Exactly one set bit is allowed, and its number must be in PKI_FAIL_VALUES. A second
		// set bit, an unlisted number, or no set bit at all throws.
		boolean failfound = false;

		for (int i = 0; i < b.length * 8; i++) {

			if ((b[i / 8] & (0x80 >> (i % 8))) != 0) {
				if (failfound)
					throw new TSParamException("found multiple PKI failureInfo", this.getFailInfo());

				for (int j = 0; j < PKI_FAIL_LEN; j++) {
					if (i == PKI_FAIL_VALUES[j]) {
						failfound = true;
						logger.debug("found failure " + i);
					}
				}
				// failfound is still false here only when index i is not in the allowed list.
				if (!failfound)
					throw new TSParamException("PKI failureInfo not allowed", "" + i);
			}

		}
		if (!failfound)
			throw new TSParamException("PKI failureInfo not allowed", this.getFailInfo());

	}
}

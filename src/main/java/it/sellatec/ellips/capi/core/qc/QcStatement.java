/*
 * Base for QC statements, holding an OID string and its ASN.1 value. The static getInstance
 * methods map a known statement type to its subclass and anything else to QcSimple.
 */
package it.sellatec.ellips.capi.core.qc;

import it.sellatec.ellips.capi.core.CapiException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public abstract class QcStatement
{
	protected String       oid;
	protected ASN1Encodable info;


	public QcStatement(String oid, ASN1Encodable info) {
		this.oid = oid;
		this.info = info;
	}


	public static QcStatement getInstance(String oid, ASN1Encodable info) throws CapiException {
		// A malformed oid string makes the ASN1ObjectIdentifier constructor throw before any
		// lookup happens.
		QcStatements find = QcStatements.retrieveByID(new ASN1ObjectIdentifier(oid));
		if (find == null)
			return getInstance(null, oid, info);

		// Known types pass a null oid, because each subclass constructor takes only info.
		return getInstance(find, null, info);
	}


	public static QcStatement getInstance(QcStatements type, ASN1Encodable info) throws CapiException {
		return getInstance(type, null, info);
	}


	private static QcStatement getInstance(QcStatements type, String oid, ASN1Encodable info) throws CapiException {
		// A null type yields a QcSimple with the given oid. Through the public type overload, that
		// oid is null.
		if (type != null) {
			switch(type)
			{
				case QcEuCompliance:
					return new QcEuCompliance(info);
				case QcEuLimitValue:
					return new QcEuLimitValue(info);
				case QcEuRetentionPeriod:
					return new QcEuRetentionPeriod(info);
				case QcSSCD:
					return new QcSSCD(info);
				case PkixQCSyntaxv1:
					return new PkixQCSyntaxv1(info);
				case PkixQCSyntaxv2:
					return new PkixQCSyntaxv2(info);
				case QcPDS:
					return new QcPDS(info);
				case QcType:
					return new QcType(info);
					// A QcStatements value with no case here raises CapiException with code 1003.
					default:
						throw new CapiException("Unable to generate Qc", 1003);
			}
		}
		else
			return new QcSimple(oid, info);
	}
}

package it.sellatec.ellips.capi.core.qc;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;

/**
 * The limit on the value of transactions: currency and amount times ten to the exponent, e.g.
 * "EUR 25000.0" for amount 25 and exponent 3 (the numeric currency code when there is no
 * alphabetic one).
 */
public class QcEuLimitValue extends QcKnown {

	public QcEuLimitValue(ASN1Encodable info) {
		super(QcStatements.QcEuLimitValue, info);
	}

	@Override
	public String getValue() {
		if (info == null)
			return null;
		MonetaryValue mv = MonetaryValue.getInstance(info);
		String cur = mv.getCurrency().getAlphabetic();
		if (cur == null)
			cur = "" + mv.getCurrency().getNumeric();
		double val = mv.getAmount().doubleValue() * Math.pow(10, mv.getExponent().doubleValue());
		return cur + " " + Double.toString(val);
	}
}

/*
 * Builds the signature-timestamp attribute for a PDF signature being produced by Bouncy Castle CMS
 * signing. The signer calls getAttributes with its parameter map; the byte array stored under
 * strings[1] goes to SignedPDF.requestTimeStamp, the result becomes a TimeStampToken, and
 * SignedPDF wraps its bytes as an attribute. Every failure is recorded on the shared SignedPDF
 * before being rethrown, so the caller can read the error after signing aborts.
 */
package it.sellatec.ellips.capi;

import it.sellatec.ellips.capi.dts.TimeStampToken;

import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;

class PdfTimestampAttributeGenerator implements CMSAttributeTableGenerator {
	final SignedPDF pdf;
	private static String[] strings;

	PdfTimestampAttributeGenerator(SignedPDF obj) {
		pdf = obj;
	}

	public AttributeTable getAttributes(Map map) throws CMSAttributeTableGenerationException {
		final byte[] b = (byte[]) map.get(strings[1]);
		try {
			final byte[] hash = SignedPDF.requestTimeStamp(pdf, b);
			final byte[] tsToken = new TimeStampToken(hash).toByteArray(false, true);
			final Attribute att = SignedPDF.createTimeStampAttribute(pdf, tsToken);
			final Hashtable res = new Hashtable();
			// The table holds just one entry, keyed by the signature-timestamp-token identifier.
			res.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, (Object) att);
			return new AttributeTable(res);
		} catch (CapiException e) {
			// CapiException is recorded as is, keeping its own message and code.
			if (SignedPDF.debug)
				Trace.print(e);
			SignedPDF.recordError(pdf, e);
			throw new CMSAttributeTableGenerationException(e.getMessage(), e);
		} catch (Exception e) {
			// Other failures are recorded as a new CapiException with code 93000, while the thrown
			// exception still wraps the original cause.
			final CapiException nerr = new CapiException(strings[0], 93000);
			SignedPDF.recordError(pdf, nerr);
			throw new CMSAttributeTableGenerationException(e.getMessage(), e);
		}
	}

	static {
		// Fills both lookup strings with a per-character transform before any instance can read
		// them.
		final String[] str = new String[2];
		{
			char[] charArray = "".toCharArray();
			for (int n2 = charArray.length, i = 0; i < n2; ++i) {
				int n3 = i;
				char c = charArray[n3];
				int n4 = 0;
				switch (i % 5) {
				case 0: {
					n4 = 22;
					break;
				}
				case 1: {
					n4 = 19;
					break;
				}
				case 2: {
					n4 = 20;
					break;
				}
				case 3: {
					n4 = 10;
					break;
				}
				default: {
					n4 = 89;
					break;
				}
				}
				charArray[n3] = (char) (c ^ (char) n4);
			}
			str[0] = new String(charArray).intern();
		}
		{
			char[] charArray2 = "".toCharArray();
			for (int n4 = charArray2.length, j = 0; j < n4; ++j) {
				int n5 = j;
				char c2 = charArray2[n5];
				int n6 = 0;
				switch (j % 5) {
				case 0: {
					n6 = 22;
					break;
				}
				case 1: {
					n6 = 19;
					break;
				}
				case 2: {
					n6 = 20;
					break;
				}
				case 3: {
					n6 = 10;
					break;
				}
				default: {
					n6 = 89;
					break;
				}
				}
				charArray2[n5] = (char) (c2 ^ (char) n6);
			}
			str[1] = new String(charArray2).intern();
		}
		strings = str;
	}
}

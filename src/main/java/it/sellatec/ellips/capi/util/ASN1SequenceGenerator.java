/*
 * Writes an ASN.1 SEQUENCE to a stream with either the Bouncy Castle DER or BER sequence
 * generator, chosen once in the constructor. Callers add elements with addObject and then call
 * close, which finishes the encoding. Both addObject and close cast to whichever generator was
 * built.
 */
package it.sellatec.ellips.capi.util;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Generator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERSequenceGenerator;

public class ASN1SequenceGenerator {
	/**
	 * Holds a DERSequenceGenerator or a BERSequenceGenerator, set by either constructor; the casts
	 * in addObject and close rely on that.
	 */
	ASN1Generator internalObject;
	
	/**
	 * With tagNo and isExplicit, the chosen generator places the sequence under that tag number,
	 * either explicitly or implicitly.
	 */
	public ASN1SequenceGenerator(OutputStream out, int tagNo,
			boolean isExplicit, boolean derEncoding) throws IOException {
		if (derEncoding) {
			internalObject = new DERSequenceGenerator(out, tagNo, isExplicit);
		} else {
			internalObject = new BERSequenceGenerator(out, tagNo, isExplicit);
		}
	}
	
	public ASN1SequenceGenerator(OutputStream out, boolean derEncoding) throws IOException {
		if (derEncoding) {
			internalObject = new DERSequenceGenerator(out);
		} else {
			internalObject = new BERSequenceGenerator(out);
		}
		
		
	}
	
	public OutputStream getRawOutputStream() {
		return internalObject.getRawOutputStream();
	}
	
	public void addObject(ASN1Encodable object) throws IOException {
		if (internalObject instanceof DERSequenceGenerator) {
			((DERSequenceGenerator)internalObject).addObject(object);
			
		} else {
			((BERSequenceGenerator)internalObject).addObject(object);
		}
	}
	
	public void close() throws IOException {
		if (internalObject instanceof DERSequenceGenerator) {
			((DERSequenceGenerator)internalObject).close();
			
		} else {
			((BERSequenceGenerator)internalObject).close();
		}
	}
}

/*
 * Holds a timestamp token and an optional CRL as encoded bytes, and serializes them as a DER
 * SEQUENCE with the token first and the CRL second when present. Encoding requires a token, and a
 * missing token or bytes that cannot be parsed raise CapiException with code 50040.
 */
package it.sellatec.ellips.capi;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public class TimeStampAndCRL {
    private byte[] crl = null;
    private byte[] tst = null;

    /** Creates a new instance of TimeStampAndCRL */
    public TimeStampAndCRL() {
	this.crl = null;
	this.tst = null;
    }

    public byte[] getCRL() {
	return this.crl;
    }

    public byte[] getTimeStampToken() {
	return this.tst;
    }

    public void setCRL(byte[] crl) {
	this.crl = crl;
    }

    public void setTimeStampToken(byte[] tst) {
	this.tst = tst;
    }

    public DERSequence getDERSequence() throws CapiException {
	if (this.tst == null)
	    throw new CapiException("No TimeStampToken in TimeStampandCRL",
		    50040);
	try {
	    ASN1EncodableVector toSeq = new ASN1EncodableVector();
	    // Each byte array must decode as one ASN.1 object, or the IOException is caught and
	    // reported below with code 50040.
	    toSeq.add(ASN1Primitive.fromByteArray(this.tst));
	    if (this.crl != null)
		toSeq.add(ASN1Primitive.fromByteArray(this.crl));
	    // A CRL-less pair yields a one-element SEQUENCE.
	    return new DERSequence(toSeq);
	} catch (IOException ioe) {
	}
	throw new CapiException("IOException getting TimeStampToken", 50040);
    }

    public byte[] getEncoded() throws CapiException {
	DERSequence seq = getDERSequence();
	if (seq == null)
	    throw new CapiException("No TimeStampToken in TimeStampandCRL",
		    50040);
	try {
	    return seq.getEncoded("DER");
	} catch (IOException ioe) {
	}
	throw new CapiException("IOException getting TimeStampToken", 50040);
    }

}

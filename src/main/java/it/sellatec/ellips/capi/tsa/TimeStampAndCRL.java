/*
 * Holds one encoded time-stamp token and an optional encoded CRL, copying the arrays on every get
 * and set. Serialises them as a DER SEQUENCE of the token, followed by the CRL only when one is
 * present.
 */
package it.sellatec.ellips.capi.tsa;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;

public class TimeStampAndCRL
{
    
    public TimeStampAndCRL() {
        crl = null;
        tst = null;
    }
    
    /**
     * Returns a copy so callers cannot change the stored bytes; a CRL must have been set first.
     */
    public byte[] getCRL() {
        return Arrays.copyOf(crl, crl.length);
    }
   
    public byte[] getTimeStampToken() {
        return Arrays.copyOf(tst, tst.length);
    }
    
    public void setCRL(byte[] crl) {
        this.crl = Arrays.copyOf(crl, crl.length);
    }
   
    public void setTimeStampToken(byte[] tst) {
        this.tst = Arrays.copyOf(tst, tst.length);
    }
    
    public DERSequence getDERSequence() throws CapiException {
        // Error code 50040 is used both for a missing token and for unparseable bytes.
        if (tst == null) throw new CapiException("No TimeStampToken in TimeStampandCRL", 50040);
        try {
            ASN1EncodableVector tEv = new ASN1EncodableVector();
            // Both arrays must hold valid ASN.1 encodings; parse failures surface as
            // CapiException.
            ASN1Primitive asnObj = ASN1Primitive.fromByteArray(tst);
            tEv.add(asnObj);
            // Without a CRL the sequence has one element; with one it has two.
            if (crl != null) {
                asnObj = ASN1Primitive.fromByteArray(crl);
                tEv.add(asnObj);
            }
            return new DERSequence(tEv);
        } catch (IOException e) {
            throw new CapiException("IOException getting TimeStampToken", 50040);
        }
    }
    
    public byte[] getEncoded() throws CapiException  {
        DERSequence seq = getDERSequence();
        
        if (seq == null) throw new CapiException("No TimeStampToken in TimeStampandCRL", 50040);
        try {
            // Forces the DER form of the sequence.
            return seq.getEncoded("DER");
        } catch (IOException e) {
            throw new CapiException("IOException getting TimeStampToken", 50040);
        }
    }
    
    private byte[] crl = null;
    private byte[] tst = null;
}

/*
 * Wraps a Bouncy Castle sequence generator, choosing the DER or BER variant once at construction.
 * It forwards getRawOutputStream, addObject and close to that generator, so callers can stream an
 * ASN.1 SEQUENCE in either encoding through one type.
 */
package it.sellatec.ellips.capi.cms;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Generator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERSequenceGenerator;

public class ASN1SequenceGenerator
{
	private ASN1Generator generator;

    /**
     * Starts a tagged sequence with tag number tagNo, explicit or implicit as isExplicit says.
     */
    public ASN1SequenceGenerator(OutputStream out, int tagNo, boolean isExplicit, boolean isDER) throws IOException
    {
        if (isDER) {
            this.generator = new DERSequenceGenerator(out, tagNo, isExplicit);
        } else {
            this.generator = new BERSequenceGenerator(out, tagNo, isExplicit);
        }
    }

    public ASN1SequenceGenerator(OutputStream out, boolean isDER) throws IOException
    {
        if (isDER) {
            this.generator = new DERSequenceGenerator(out);
        } else {
            this.generator = new BERSequenceGenerator(out);
        }
    }

    public OutputStream getRawOutputStream()
    {
        return generator.getRawOutputStream();
    }

    public void addObject(ASN1Encodable object) throws IOException
    {
        // Dispatch follows the choice made in the constructor; any generator that is not DER is
        // handled as BER.
        if (generator instanceof DERSequenceGenerator) {
            ((DERSequenceGenerator)generator).addObject(object);
        } else {
            ((BERSequenceGenerator)generator).addObject(object);
        }
    }

    /**
     * Must be called once all content has been added, to complete the sequence's encoding.
     */
    public void close() throws IOException
    {
        if (generator instanceof DERSequenceGenerator) {
            ((DERSequenceGenerator)generator).close();
        } else {
            ((BERSequenceGenerator)generator).close();
        }
    }
}

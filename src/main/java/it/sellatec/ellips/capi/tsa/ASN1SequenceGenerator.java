/*
 * Wraps a Bouncy Castle sequence generator so callers choose DER or BER encoding with one boolean
 * and then use a single API. A constructor picks the concrete generator once. addObject and close
 * then hand each call to that generator, and close must follow the last addObject to finish the
 * sequence on the stream.
 */
package it.sellatec.ellips.capi.tsa;

import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Generator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERSequenceGenerator;

/**
 * Generic generator for ASN1 sequences. Use this instead
 * of {@link DERSequenceGenerator} and {@link BERSequenceGenerator}
 * 
 */
public class ASN1SequenceGenerator {
	ASN1Generator internalObject;

	/**
	 * With a tag number, the sequence is written as a tagged object, explicit or implicit as
	 * isExplicit says.
	 */
	public ASN1SequenceGenerator(
			OutputStream 	out,
			int 			tagNo,
			boolean 		isExplicit,
			boolean 		derEncoding) throws IOException 
	{
	   if (derEncoding)
	   {
		   this.internalObject = new DERSequenceGenerator(out, tagNo, isExplicit);
	   }
	   else
	   {
		   this.internalObject = new BERSequenceGenerator(out, tagNo, isExplicit);
	   }
	}
	
	public ASN1SequenceGenerator(
			OutputStream 	out,
			boolean 		derEncoding) throws IOException 
	{
	   if (derEncoding)
	   {
		   this.internalObject = new DERSequenceGenerator(out);
	   }
	   else
	   {
		   this.internalObject = new BERSequenceGenerator(out);
	   }
	}	
	public OutputStream getRawOutputStream() {
	    return this.internalObject.getRawOutputStream();
	}

	public void addObject(ASN1Encodable object) throws IOException {
		// Only the two generator types are ever stored, so anything that is not DER is treated as
		// BER.
		if (this.internalObject instanceof DERSequenceGenerator)
		{
			((DERSequenceGenerator)this.internalObject).addObject(object);
		}
		else
		{
			((BERSequenceGenerator)this.internalObject).addObject(object);
		}
    }

	public void close() throws IOException {
		if (this.internalObject instanceof DERSequenceGenerator)
		{
			((DERSequenceGenerator)this.internalObject).close();
		}
		else
		{
			((BERSequenceGenerator)this.internalObject).close();
		}		
	}
	
	

}

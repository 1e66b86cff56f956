/*
 * Extracts the raw numbers of an RSA key from its DER encoding and returns them as one byte array
 * of big-endian two's-complement integers placed back to back. Each family has three overloads
 * that chain: the File form opens a stream, the stream form drains it into memory, and the
 * byte-array form does the parsing. The public form reads a two-element structure whose bit string
 * wraps the modulus and public exponent. The private form reads a three-element structure whose
 * octet string wraps a nine-element RSA private key. When checkSize is true, the modulus encoding
 * must be 129 or 257 bytes long.
 */
package it.sellatec.ellips.capi.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Has no fields, so no state is shared between calls; the getFromPrivate methods need an instance
 * only because they are not static.
 */
public class PKCSComponents
{
/**
 * <pre>
 * Return the concatenation of modulus and public exponent from a DER-encoded public key source
 *
 **/
	public static byte[] getFromPublic(File fileDer, boolean checkSize) throws IOException, Exception
	{
		byte[] ret;
		FileInputStream fis=null;
		// The stream is closed in the finally block whether parsing returns or throws.
		try
		{
			fis=new FileInputStream(fileDer);
			ret=getFromPublic(fis, checkSize);
		}
		finally
		{
			if(fis!=null) fis.close();fis=null;
		}
		return(ret);
	}

	public static byte[] getFromPublic(FileInputStream fisDer, boolean checkSize) throws IOException, Exception
	{
		ByteArrayOutputStream ous=null;
		byte[] ret;
		try
		{
			int chunk=0;
			byte[] buffer = new byte[4096];
			ous = new ByteArrayOutputStream();
			// read returns -1 only at end of file, so the loop copies the whole remaining stream;
			// a 10000-byte file arrives as chunks of 4096, 4096 and 1808 bytes.
			while((chunk=fisDer.read(buffer))!=-1)
			{
			    ous.write(buffer,0,chunk);
			}
			// Parsing starts only after the whole input is buffered, because the parser works on a
			// byte array.
			ret=getFromPublic(ous.toByteArray(), checkSize);
		}
		finally
		{
			if(ous!=null) ous.close();ous=null;
		}
		return(ret);
	}

	public static byte[] getFromPublic(byte[] der, boolean checkSize) throws IOException, Exception
	{
		ASN1Sequence asn1Seq;
		// check if it exists the sequence
		ASN1InputStream asn1InStream = new ASN1InputStream(der);
		// Only the first top-level object is read, so any bytes after it are ignored; an empty
		// input yields null here.
		ASN1Primitive asn1Primitive = asn1InStream.readObject();
		if (asn1Primitive == null)
		{
			throw new Exception("unable to parse the input");
		}
		asn1Seq = ASN1Sequence.getInstance(asn1Primitive);
		if (asn1Seq == null)
		{
			throw new Exception("unable to parse the input");
		}

		// Expects the algorithm identifier followed by the key bit string; any other element count
		// is rejected before either element is read.
		if(asn1Seq.size()!=2)
		{
			throw new Exception("invalid input: unexpected size of "+asn1Seq.size());
		}
        ASN1Encodable asn1Enc = asn1Seq.getObjectAt(0);//retrieve the algorithm identifier
        // if it is a sequence, check the OID it starts with
        if(asn1Enc.toASN1Primitive()instanceof ASN1Sequence)
        {
        	ASN1Sequence asn1SeqInternal = ASN1Sequence.getInstance(asn1Enc);
	        ASN1Encodable asn1EncInternal = asn1SeqInternal.getObjectAt(0);//retrieve the ASN1Identifier
	        if(asn1EncInternal instanceof ASN1ObjectIdentifier)
	        {
	        	ASN1ObjectIdentifier asn1ObjId = (ASN1ObjectIdentifier)asn1EncInternal;
	        	// check if it is really the pkcs1-RSAEncription
	        	if(asn1ObjId.getId().compareToIgnoreCase("1.2.840.113549.1.1.1")!=0)
	        	{
					throw new Exception("invalid input: unexpected OID, "+asn1ObjId.getId());
	            }
	        }
        }
		byte[] retBuf=null;
        byte[] modIntData=null;
        byte[] pubIntData=null;
        // If element 1 is not a bit string, this whole block is skipped and the method returns
        // null instead of throwing.
        asn1Enc = asn1Seq.getObjectAt(1);//retrieve the BitString
        if(asn1Enc.toASN1Primitive()instanceof DERBitString)
        {
        	DERBitString derBitString = (DERBitString)asn1Enc.toASN1Primitive();
        	// The bit string content is itself DER, a sequence of modulus then public exponent, so
        	// a second parser reads it.
        	byte[] byteStringData = derBitString.getBytes();
	    	ASN1InputStream byteAsn1InStream = new ASN1InputStream(byteStringData);
	    	ASN1Primitive byteAsn1Primitive = byteAsn1InStream.readObject();
	    	ASN1Sequence subAsn1Seq = ASN1Sequence.getInstance(byteAsn1Primitive);
            ASN1Encodable subAsn1Enc = subAsn1Seq.getObjectAt(0);
            if(subAsn1Enc.toASN1Primitive()instanceof ASN1Integer)
            {
            	ASN1Integer moduleBitString = (ASN1Integer) subAsn1Enc.toASN1Primitive();
            	// toByteArray gives the minimal two's-complement form, adding a zero sign byte
            	// when the top bit is set; a 2048-bit modulus therefore takes 256 + 1 = 257 bytes
            	// and a 1024-bit one 129, the only lengths the size check accepts.
            	byte[] moduleBitStringData = moduleBitString.getValue().toByteArray();
	        	modIntData=moduleBitStringData;
            	if(checkSize && modIntData.length!=129 && modIntData.length!=257)
            	{
	                throw new Exception("invalid input: module size is "+modIntData.length);
            	}
            }
            subAsn1Enc = subAsn1Seq.getObjectAt(1);
            if(subAsn1Enc.toASN1Primitive()instanceof ASN1Integer)
            {
                ASN1Integer pubBitString = (ASN1Integer) subAsn1Enc.toASN1Primitive();
	        	// For example, the exponent 65537 becomes the three bytes 01 00 01, so with a
	        	// 257-byte modulus the result is 260 bytes long.
	        	pubIntData = pubBitString.getValue().toByteArray();
            }
            // it is required
            if(modIntData!=null && pubIntData!=null)
            {
            	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    		// No length prefix or separator is written, so a caller can split the result only
	    		// by knowing the modulus length, which checkSize pins to 129 or 257.
	    		outputStream.write(modIntData);
	    		outputStream.write(pubIntData);
	    	    retBuf = outputStream.toByteArray();
            }
            else
            {
	            // Reached when either inner element is not an integer.
	            throw new Exception("some data no found");
            }
        }
    	return(retBuf);
	}

/**
 * <pre>
 * Return the concatenation of modulus, public and private exponents from a DER-encoded private key source
 *
 **/
	public byte[] getFromPrivate(File fileDer, boolean checkSize) throws IOException, Exception
	{
		byte[] ret;
		FileInputStream fis=null;
		try
		{
			fis=new FileInputStream(fileDer);
			ret=getFromPrivate(fis, checkSize);
		}
		finally
		{
			if(fis!=null) fis.close();fis=null;
		}
		return(ret);
	}

	public byte[] getFromPrivate(FileInputStream fisDer, boolean checkSize) throws IOException, Exception
	{
		ByteArrayOutputStream ous=null;
		byte[] ret;
		try
		{
			int chunk=0;
			byte[] buffer = new byte[4096];
			ous = new ByteArrayOutputStream();
			while((chunk=fisDer.read(buffer))!=-1)
			{
			    ous.write(buffer,0,chunk);
			}
			ret=getFromPrivate(ous.toByteArray(), checkSize);
		}
		finally
		{
			if(ous!=null) ous.close();ous=null;
		}
		return(ret);
	}

	public byte[] getFromPrivate(byte[] der, boolean checkSize) throws IOException, Exception
	{
		ASN1Sequence asn1Seq;
		// check if it exists the sequence
		ASN1InputStream asn1InStream = new ASN1InputStream(der);
		ASN1Primitive asn1Primitive = asn1InStream.readObject();
		if (asn1Primitive == null)
		{
			throw new Exception("unable to parse the input");
		}
		asn1Seq = ASN1Sequence.getInstance(asn1Primitive);
		if (asn1Seq == null)
		{
			throw new Exception("unable to parse the input");
		}

		// Expects version, algorithm identifier and the private key octet string; unlike the
		// public form, the algorithm OID is not checked.
		if(asn1Seq.size()!=3)
		{
			throw new Exception("invalid input: unexpected size of "+asn1Seq.size());
		}

        ASN1Encodable asn1Enc = asn1Seq.getObjectAt(2);//retrieve the private key octet string
        byte[] retBuf=null;
        byte[] modIntData=null;
        byte[] expIntData=null;
        byte[] privIntData=null;
        // If element 2 is not an octet string, all three arrays stay null and the check below
        // throws rather than returning null.
        if(asn1Enc.toASN1Primitive()instanceof DEROctetString)
        {
        	DEROctetString derBitString = (DEROctetString)asn1Enc.toASN1Primitive();
        	byte[] octStringData = derBitString.getOctets();
	    	ASN1InputStream octAsn1InStream = new ASN1InputStream(octStringData);
	    	ASN1Primitive octAsn1Primitive = octAsn1InStream.readObject();
	    	ASN1Sequence octAsn1Seq = ASN1Sequence.getInstance(octAsn1Primitive);
			// The nine elements are version, modulus, public exponent, private exponent, two
			// primes, two CRT exponents and coefficient; only indexes 1 to 3 are used.
			if(octAsn1Seq.size()!=9)
			{
				throw new Exception("invalid input: unexpected size of "+octAsn1Seq.size());
			}

            ASN1Encodable subAsn1Enc = octAsn1Seq.getObjectAt(1);//retrieve the modulus
            if(subAsn1Enc.toASN1Primitive()instanceof ASN1Integer)
            {
            	ASN1Integer moduleBitString = (ASN1Integer) subAsn1Enc.toASN1Primitive();
            	byte[] moduleBitStringData = moduleBitString.getValue().toByteArray();
	        	modIntData=moduleBitStringData;
            	if(checkSize && modIntData.length!=129 && modIntData.length!=257)
            	{
	                throw new Exception("invalid input: module size is "+modIntData.length);
            	}
            }
            subAsn1Enc = octAsn1Seq.getObjectAt(2);
            if(subAsn1Enc.toASN1Primitive()instanceof ASN1Integer)
            {
                ASN1Integer expBitString = (ASN1Integer) subAsn1Enc.toASN1Primitive();
	        	expIntData = expBitString.getValue().toByteArray();
            }
            subAsn1Enc = octAsn1Seq.getObjectAt(3);
            if(subAsn1Enc.toASN1Primitive()instanceof ASN1Integer)
            {
                ASN1Integer privBitString = (ASN1Integer) subAsn1Enc.toASN1Primitive();
	        	privIntData = privBitString.getValue().toByteArray();
            	if(checkSize && modIntData.length!=129 && modIntData.length!=257)
            	{
	                throw new Exception("invalid input: module size is "+modIntData.length);
            	}
            }
        }
        // it is required
        if(modIntData!=null && expIntData!=null && privIntData!=null)
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    		// Writes modulus, public exponent and private exponent back to back with no
    		// separators, in that fixed order.
    		outputStream.write(modIntData);
    		outputStream.write(expIntData);
    		outputStream.write(privIntData);
    	    retBuf = outputStream.toByteArray();
        }
        else
        {
            throw new Exception("some data no found");
        }
    	return(retBuf);
	}
}

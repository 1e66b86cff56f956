/*
 * BouncyCastle CMS calls this during signing with its parameter map. It takes the signature value
 * stored under "encryptedDigest", requests a time stamp over it through SignedPDF, and returns a
 * table holding one signature-time-stamp-token attribute. On failure it records a CapiException on
 * the SignedPDF with setException before rethrowing as CMSAttributeTableGenerationException.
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

/**
 * Class used to add the signature time stamp token to the signed data
 */
class SignedPDFAttributeGenerator implements CMSAttributeTableGenerator {
	
	/**
	 * The signed PDF.
	 */
	final SignedPDF pdf;
    
	/**
	 * Constructs a new SignedPDFAttributeGenerator for
	 * the given SignedPDF
	 *  
	 * @param pdf
	 */
	 SignedPDFAttributeGenerator(SignedPDF pdf) {
	    	this.pdf=pdf;
	}

	public AttributeTable getAttributes(Map params) throws CMSAttributeTableGenerationException {
	        // If the map has no such key, signature is null and is passed on unchanged to
	        // requestTimeStamp.
	        byte[] signature = (byte[])(byte[]) params.get("encryptedDigest");


	    	
	    try {
	        	byte[] timestampToken= SignedPDF.requestTimeStamp(pdf, signature);
	        	// Parses and re-encodes the returned token before wrapping it; a parse failure
	        	// here falls into the generic catch with code 93000.
	        	byte[] der=new TimeStampToken(timestampToken).toByteArray(false,true);


	        	Attribute attr=SignedPDF.createTimeStampAttribute(pdf, der);
	        	Hashtable ht = new Hashtable();
	            // The table is keyed by the signature time stamp token OID and holds exactly this
	            // one attribute.
	            ht.put(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, attr);
	            
	            return new AttributeTable(ht);					
			}catch(CapiException e){
					if(SignedPDF.debug)
						Trace.print(e);
					// The original CapiException is kept on the pdf, so the caller can recover its
					// code after CMS generation aborts.
					SignedPDF.setException(pdf, e);
					throw new CMSAttributeTableGenerationException(e.getMessage(),e);
					
			}catch(Exception e){
				// Any other failure is recorded as a fixed CapiException with code 93000, while
				// the thrown exception carries the original cause.
				CapiException p7m= new CapiException("Exception parsing TimeStamp",93000);
				SignedPDF.setException(pdf, p7m);
				throw new CMSAttributeTableGenerationException(e.getMessage(),e);
			}
	    
	    
	   
	    
	}


	}

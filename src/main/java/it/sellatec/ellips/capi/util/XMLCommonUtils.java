/*
 * Maps digest algorithms to short lowercase names and writes XML-DSig DigestMethod and DigestValue
 * elements through a StAX writer. completeXMLDigestCouple writes the method element before the
 * value element, both as children of the element the writer has open.
 */
package it.sellatec.ellips.capi.util;

import it.sellatec.ellips.capi.signature.DigestAlgorithm;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLCommonUtils {
    public static String getXMLEncDigestType(DigestAlgorithm digestType) {
    	if(digestType==null)
    		return(null);
    	// Only SHA1 and SHA256 have names; every other algorithm, like a null argument, yields
    	// null, so callers must handle a null result.
    	switch(digestType) 
    	{
		case SHA1:
			return("sha1");
		case SHA256:
			return("sha256");
		default:
			break;
    	}
    	return(null);
	}
 
	public static void completeXMLDigestMethod(XMLStreamWriter xsw, DigestAlgorithm method) throws XMLStreamException {
        xsw.writeStartElement("DigestMethod");
        // Declares the XML-DSig namespace as the default namespace on the element itself, so the
        // element belongs to it whatever namespace the enclosing element uses.
        xsw.writeNamespace("", "http://www.w3.org/2000/09/xmldsig#");
        // the algorithm's XML identifier, as XAdES signatures write it and the ASiC parser reads it
        xsw.writeAttribute("Algorithm", method.getXadesID());
        xsw.writeEndElement();
    }
    
    public static void completeXMLDigestValue(XMLStreamWriter xsw, String value) throws XMLStreamException {
        xsw.writeStartElement("DigestValue");
        xsw.writeNamespace("", "http://www.w3.org/2000/09/xmldsig#");
        // The value is written as given, with the writer escaping any markup characters.
        xsw.writeCharacters(value);
        xsw.writeEndElement();
    }
    
    public static void completeXMLDigestCouple(XMLStreamWriter xsw, DigestAlgorithm method, String value) throws XMLStreamException {
        completeXMLDigestMethod(xsw, method);
        completeXMLDigestValue(xsw, value);
    }
}

/*
 * JAXB mapping of one ASiC manifest entry: the digest algorithm and digest value of a referenced
 * data object, its URI, an optional MIME type and a root-file flag. Unmarshalling fills the values
 * and the getters only read them.
 */
package it.sellatec.ellips.capi.utils.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for DataObjectReferenceType complex type: one data object of an ASiC manifest.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataObjectReferenceType", namespace = "http://uri.etsi.org/02918/v1.2.1#", propOrder = {"digestMethod", "digestValue"})
public class DataObjectReferenceType {

    @XmlElement(name = "DigestMethod", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
    protected DigestMethodType digestMethod;
    // A byte[] field maps to base64Binary, so the DigestValue text arrives already decoded into
    // the raw digest bytes.
    @XmlElement(name = "DigestValue", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
    protected byte[] digestValue;
    @XmlAttribute(name = "URI", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String uri;
    @XmlAttribute(name = "MimeType")
    protected String mimeType;
    // Boolean is used instead of boolean, so a missing Rootfile attribute reads as null rather
    // than false.
    @XmlAttribute(name = "Rootfile")
    protected Boolean rootfile;

    public DigestMethodType getDigestMethod() {
        return digestMethod;
    }

    public byte[] getDigestValue() {
        return digestValue;
    }

    public String getURI() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Boolean isRootfile() {
        return rootfile;
    }
}

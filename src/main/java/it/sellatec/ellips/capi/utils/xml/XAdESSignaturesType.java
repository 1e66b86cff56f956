/*
 * JAXB mapping of the root of an ASiC signatures file. It binds each ds:Signature child as a
 * SignatureType, in document order.
 */
package it.sellatec.ellips.capi.utils.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for XAdESSignaturesType complex type: the ds:Signature elements of an ASiC
 * META-INF/signatures*.xml file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XAdESSignaturesType", namespace = "http://uri.etsi.org/02918/v1.2.1#", propOrder = {"signature"})
public class XAdESSignaturesType {

    @XmlElement(name = "Signature", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true)
    protected List<SignatureType> signature;

    // The list is created lazily and returned live, so a root without signatures gives an empty
    // list, never null.
    public List<SignatureType> getSignature() {
        if (signature == null) {
            signature = new ArrayList<SignatureType>();
        }
        return this.signature;
    }
}

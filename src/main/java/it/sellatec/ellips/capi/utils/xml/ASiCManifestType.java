/*
 * JAXB binds this class to the ASiC manifest type, mapping its fields to the SigReference and
 * DataObjectReference elements of the ETSI namespace in that order, both marked required.
 */
package it.sellatec.ellips.capi.utils.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ASiCManifestType complex type: the signature it belongs to and the data objects
 * it covers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ASiCManifestType", namespace = "http://uri.etsi.org/02918/v1.2.1#", propOrder = {"sigReference", "dataObjectReference"})
public class ASiCManifestType {

    @XmlElement(name = "SigReference", namespace = "http://uri.etsi.org/02918/v1.2.1#", required = true)
    protected SigReferenceType sigReference;
    @XmlElement(name = "DataObjectReference", namespace = "http://uri.etsi.org/02918/v1.2.1#", required = true)
    protected List<DataObjectReferenceType> dataObjectReference;

    public SigReferenceType getSigReference() {
        return sigReference;
    }

    // Creates the list on first call and returns the live list, so callers add references to it
    // directly; there is no setter.
    public List<DataObjectReferenceType> getDataObjectReference() {
        if (dataObjectReference == null) {
            dataObjectReference = new ArrayList<DataObjectReferenceType>();
        }
        return this.dataObjectReference;
    }
}

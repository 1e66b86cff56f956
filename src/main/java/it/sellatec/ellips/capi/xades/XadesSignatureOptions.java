package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.signature.SignatureOptions;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;

/**
 * Options for XAdES generation, beside those of every signature: the XML object's mime type and
 * encoding, where the signature goes, the references and transforms.
 */
public class XadesSignatureOptions extends SignatureOptions {

    private String canonicalizerOfSignedInfo = CanonicalizationMethod.INCLUSIVE;
    private String signerId = null;
    private String xmlMimetype = "text/xml";
    private String xmlEncoding = null;
    private String xmlSignatureLocation = null;
    private String xmlTargetID = null;
    private List<XadesTransformation> xmlTransforms = null;
    private List<String> detachedURI = new ArrayList<String>();

    public XadesSignatureOptions() {
    }

    public String getCanonicalizerOfSignedInfo() {
        return canonicalizerOfSignedInfo;
    }

    /** The Id of the Signature element; null lets the generator choose one. */
    public String getSignerId() {
        return signerId;
    }

    public String getXmlMimetype() {
        return xmlMimetype;
    }

    public String getXmlEncoding() {
        return xmlEncoding;
    }

    /** The tag name of the element that receives the signature; null means the root. */
    public String getXmlSignatureLocation() {
        return xmlSignatureLocation;
    }

    public String getXmlTargetID() {
        return xmlTargetID;
    }

    public List<XadesTransformation> getXmlTransforms() {
        return xmlTransforms;
    }

    /** The URIs of the detached documents the signature refers to. */
    public List<String> getDetachedURI() {
        return detachedURI;
    }

    public void setCanonicalizerOfSignedInfo(String canonicalizerOfSignedInfo) {
        this.canonicalizerOfSignedInfo = canonicalizerOfSignedInfo;
    }

    public void setSignerId(String signerId) {
        this.signerId = signerId;
    }

    public void setXmlMimetype(String xmlMimetype) {
        this.xmlMimetype = xmlMimetype;
    }

    public void setXmlEncoding(String xmlEncoding) {
        this.xmlEncoding = xmlEncoding;
    }

    public void setXmlSignatureLocation(String xmlSignatureLocation) {
        this.xmlSignatureLocation = xmlSignatureLocation;
    }

    public void setXmlTargetID(String xmlTargetID) {
        this.xmlTargetID = xmlTargetID;
    }

    public void setXmlTransforms(List<XadesTransformation> xmlTransforms) {
        this.xmlTransforms = xmlTransforms;
    }
}

/*
 * Picks the verification key for an XML signature from the certificates carried in its KeyInfo.
 * select collects the X509Certificate entries of the first X509Data element. A lone certificate is
 * returned directly. With several, getSigningCertificate searches the SignedInfo elements of the
 * document given at construction, dereferences each reference typed as SignedProperties through
 * the context's URI dereferencer, and compares the xades CertDigest with a digest of each
 * certificate. When nothing matches, the first certificate is used, and the result keeps both the
 * full list and the chosen certificate, whose public key it returns.
 */
package it.sellatec.ellips.capi.xml;

import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InternalKeySelector extends KeySelector {
    private static final Logger logger =
            EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Signature document searched for SignedInfo elements, independently of the KeyInfo passed to
     * select.
     */
    private Document document;
    
    public InternalKeySelector(Document document) {
        super();
        this.document = document;
    }

    /* (non-Javadoc)
     * @see javax.xml.crypto.KeySelector#select(javax.xml.crypto.dsig.keyinfo.KeyInfo, javax.xml.crypto.KeySelector.Purpose, javax.xml.crypto.AlgorithmMethod, javax.xml.crypto.XMLCryptoContext)
     */
    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose,
            AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
        // A missing KeyInfo is reported as a KeySelectorException instead of failing inside the
        // loop.
        if (keyInfo == null) {
            throw new KeySelectorException("Null KeyInfo object!");
        }
        @SuppressWarnings("unchecked")
        List<XMLStructure> keyInfoList = keyInfo.getContent();
        // Entries that are not X509Data are skipped, and the method returns from inside the loop,
        // so only the first X509Data entry is ever examined.
        for (int i = 0; i < keyInfoList.size(); i++) {
            XMLStructure xmlStructure = keyInfoList.get(i);
            if (xmlStructure instanceof X509Data) {
                List<X509Certificate> x509List = new ArrayList<X509Certificate>();
                X509Data x509Data = (X509Data) xmlStructure;
                @SuppressWarnings("unchecked")
                List<?> x509DataList = x509Data.getContent();
                // Other X509Data content such as issuer serials, subject names or CRLs is ignored,
                // so the list can end up empty.
                for (Object obj : x509DataList) {
                    if (obj instanceof X509Certificate) {
                        X509Certificate cert = (X509Certificate) obj;
                        x509List.add(cert);
                    }
                }
                
                // A single certificate needs no digest matching; this constructor takes the first
                // list entry as the signing certificate.
                if (x509List.size() == 1) {
                    return new InternalKeySelectorResult(x509List);
                }
                
                // For example, with a signer certificate and its issuer in the list, the one whose
                // digest equals the SigningCertificate digest in SignedProperties is chosen.
                X509Certificate signingCert = getSigningCertificate(x509List, context);
                if (signingCert == null) {
                    // No signing certificate identified: fall back to the first one
                    if (x509List.isEmpty()) {
                        // Reached for an X509Data holding no certificates; selection stops here
                        // instead of moving on to later KeyInfo entries.
                        throw new KeySelectorException("No KeyValue element found!");
                    }
                    signingCert = x509List.get(0);
                }
                return new InternalKeySelectorResult(x509List, signingCert);
            }
        }
        // Reached when the KeyInfo contains no X509Data entry at all.
        throw new KeySelectorException("No KeyValue element found!");
    }

    /**
     * Only two pairings return true, DSA with the DSA-SHA256 URI and RSA with the RSA-SHA256 URI,
     * both compared ignoring case; any other algorithm URI gives false.
     */
    static boolean algEquals(String algURI, String algName) {
        if (algName.equalsIgnoreCase("DSA") && algURI.equalsIgnoreCase("http://www.w3.org/2009/xmldsig11#dsa-sha256")) {
            return true;
        } else if (algName.equalsIgnoreCase("RSA") && algURI.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) {
            return true;
        }
        return false;
    }
    
    /**
     * The prefixed name ds:SignedInfo is tried first, then a namespace lookup so documents using
     * another prefix are still found. With several SignedInfo elements each is tried in document
     * order and the first that yields a certificate wins; null means no SignedInfo or no match,
     * and select then falls back to the first certificate.
     */
    private X509Certificate getSigningCertificate(List<X509Certificate> x509List, XMLCryptoContext context) {
        NodeList signedInfoList = document.getElementsByTagName("ds:SignedInfo");
        if (signedInfoList.getLength() == 0) {
            signedInfoList = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
        }
        
        X509Certificate certificate = null;
        if (signedInfoList.getLength() > 1) {
            int si = 0;
            while (certificate == null && si < signedInfoList.getLength()) {
                Element signedInfo = (Element) signedInfoList.item(si);
                certificate = getSigningCertificateRelativeToSignedInfo(signedInfo, x509List, context);
                ++si;
            }
        } else if (signedInfoList.getLength() == 1) {
            Element signedInfo = (Element) signedInfoList.item(0);
            certificate = getSigningCertificateRelativeToSignedInfo(signedInfo, x509List, context);
        }
        
        return certificate;
    }
    
    /**
     * Only references whose Type is exactly the ETSI SignedProperties URI are followed; the
     * references to signed content are skipped.
     */
    private X509Certificate getSigningCertificateRelativeToSignedInfo(Element signedInfo, List<X509Certificate> x509List, XMLCryptoContext context) {
        NodeList referenceList = signedInfo.getElementsByTagName("ds:Reference");
        if (referenceList.getLength() == 0) {
            referenceList = signedInfo.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Reference");
        }
        
        for (int i = 0; i < referenceList.getLength(); ++i) {
            final Element reference = (Element) referenceList.item(i);
            if ("http://uri.etsi.org/01903#SignedProperties".equals(reference.getAttribute("Type"))) {
                final String uri = reference.getAttribute("URI");

                try {
                    // The reference is resolved through the same dereferencer used for validation;
                    // the anonymous DOMURIReference passes the URI attribute node as the "here"
                    // node, which the dereferencer uses to reach the owning document for fragment
                    // lookups.
                    Data signedPropertiesData = context.getURIDereferencer().dereference(new DOMURIReference() {
                        @Override
                        public Node getHere() {
                            return reference.getAttributeNode("URI");
                        }

                        @Override
                        public String getURI() {
                            return uri;
                        }

                        @Override
                        public String getType() {
                            return "http://uri.etsi.org/01903#SignedProperties";
                        }
                    }, context);

                    // The cast relies on the dereferencer returning DOMSubTreeData, as
                    // InternalUriDereferencer does for fragment URIs; its root is the
                    // SignedProperties element.
                    Element signedProperties = (Element) ((DOMSubTreeData) signedPropertiesData).getRoot();
                    Element certDigest = getCertDigestElement(signedProperties);
                    if (certDigest == null) {
                        // No certificate digest available: take the first certificate
                        return x509List.isEmpty() ? null : x509List.get(0);
                    } else {
                        String digestMethod = getDigestMethod(certDigest);
                        String digestValue = getDigestValue(certDigest);
                        
                        // Pick the certificate whose digest matches the declared one
                        for (X509Certificate cert : x509List) {
                            try {
                                // The JCA algorithm name is the text after the last '#' of the
                                // Algorithm URI, for example "sha256" from the xmlenc#sha256 URI;
                                // a URI with no '#' gives index -1 + 1 = 0, so the whole string is
                                // used.
                                MessageDigest md = MessageDigest.getInstance(digestMethod.substring(digestMethod.lastIndexOf("#") + 1), ProvUtils.bcProvider);
                                byte[] digest = md.digest(cert.getEncoded());
                                // The DER encoding is hashed and Base64-encoded so it can be
                                // compared as text with DigestValue; the comparison is exact, so
                                // any whitespace inside DigestValue prevents a match.
                                String calcDigest = Base64.toBase64String(digest);
                                if (calcDigest.equals(digestValue)) {
                                    return cert;
                                }
                            } catch (NoSuchAlgorithmException | CertificateEncodingException ex) {
                                // A failure on one certificate is logged and the loop moves on to
                                // the next certificate.
                                logger.error(ex.getMessage(), ex);
                            }
                        }
                    }
                } catch (URIReferenceException ex) {
                    // A SignedProperties reference that cannot be dereferenced is logged and the
                    // next matching reference is tried.
                    logger.error(ex.getMessage(), ex);
                }
            }
        }
        
        return null;
    }

    /**
     * SigningCertificateV2 is preferred over SigningCertificate, and only the CertDigest of the
     * first Cert is returned, so additional Cert entries are never compared. These lookups use the
     * literal "xades:" prefix with no namespace fallback; under another prefix the result is null
     * and the caller takes the first certificate.
     */
    private Element getCertDigestElement(Element signedProperties) {
        NodeList signingCertificateList = signedProperties.getElementsByTagName("xades:SigningCertificateV2");
        if (signingCertificateList.getLength() == 0) {
            signingCertificateList = signedProperties.getElementsByTagName("xades:SigningCertificate");
        }
        
        Element signingCertificate = (Element) signingCertificateList.item(0);
        if (signingCertificate == null) {
            return null;
        }
        NodeList certList = signingCertificate.getElementsByTagName("xades:Cert");
        if (certList.getLength() == 0) {
            return null;
        }
        NodeList certDigestList = ((Element) certList.item(0)).getElementsByTagName("xades:CertDigest");
        if (certDigestList.getLength() == 0) {
            return null;
        }
        return (Element) certDigestList.item(0);
    }

    /**
     * Returns null when no DigestMethod exists; otherwise the Algorithm attribute of the first one
     * found.
     */
    private String getDigestMethod(Element certDigest) {
        NodeList digestMethodList = certDigest.getElementsByTagName("ds:DigestMethod");
        if (digestMethodList.getLength() == 0) {
            digestMethodList = certDigest.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
        }
        if (digestMethodList.getLength() == 0) {
            return null;
        }
        Element digestMethod = (Element) digestMethodList.item(0);
        return digestMethod.getAttribute("Algorithm");
    }

    /**
     * Returns the raw text of the first DigestValue, surrounding whitespace included, or null when
     * none exists.
     */
    private String getDigestValue(Element certDigest) {
        NodeList digestValueList = certDigest.getElementsByTagName("ds:DigestValue");
        if (digestValueList.getLength() == 0) {
            digestValueList = certDigest.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
        }
        if (digestValueList.getLength() == 0) {
            return null;
        }
        Element digestValue = (Element) digestValueList.item(0);
        return digestValue.getTextContent();
    }

    /**
     * Result handed back to the signature API: getKey returns the public key of the chosen
     * certificate, and getX509List exposes every certificate found in the X509Data.
     */
    public static class InternalKeySelectorResult implements
            KeySelectorResult {

        private X509Certificate cert;
        private List<X509Certificate> certList;

        /**
         * This constructor leaves certList null, so getX509List returns null for results built
         * with it.
         */
        InternalKeySelectorResult(X509Certificate cert) {
            this.cert = cert;
        }
        
        InternalKeySelectorResult(List<X509Certificate> certList) {
            this.certList = certList;
            // The first entry becomes the signing certificate, so an empty list would throw;
            // select uses this constructor only when the list has exactly one entry.
            this.cert = certList.get(0);
        }

        InternalKeySelectorResult(List<X509Certificate> certList, X509Certificate signingCert) {
            this.certList = certList;
            this.cert = signingCert;
        }


        @Override
        public Key getKey() {
            return cert.getPublicKey();
        }

        public X509Certificate getX509() {
            return cert;
        }
        
        public List<X509Certificate> getX509List() {
            return certList;
        }
    }

}

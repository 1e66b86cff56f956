/*
 * Reads a serialized XML signature into a XadesSignerInfoData bean by parsing the bytes into a DOM
 * once and then running fixed XPath queries against it. SignedInfo gives the canonicalization and
 * signature algorithms, plus one reference per Reference element with its digest and transforms.
 * The qualifying properties give presence flags and the signing certificates, and KeyInfo gives an
 * id and a certificate flag. Most parts are optional and leave the matching bean field unset when
 * absent. Any exception that reaches the outer handler makes parse return null.
 */
package it.sellatec.ellips.capi.xml.parser;

import zalmeno.validator.bean.SignerInfoData;
import zalmeno.validator.parser.SignerInfoDataParser;
import zalmeno.validator.xades.bean.XadesSignatureReference;
import zalmeno.validator.xades.bean.XadesSignatureTransform;
import zalmeno.validator.xades.bean.XadesSignerInfoData;
import zalmeno.validator.xades.bean.XadesSigningCertificate;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One static factory is shared by all calls. Each parse builds its own DocumentBuilder and XPath,
 * so no parse state is kept between calls.
 */
public class XadesSignerInfoDataParser extends SignerInfoDataParser {

  private static Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

  /**
   * Configured once by the static block below, before any parse can use it.
   */
  private static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

  // no external entities or DTDs are resolved while parsing signatures
  static {
    try {
      dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException ex) {
      logger.error(ex.getMessage(), ex);
    }
    // Set outside the try so XInclude stays off even when one of the feature calls above throws.
    dbf.setXIncludeAware(false);
  }

  @Override
  public SignerInfoData parse(byte[] rawSignature) {
    XadesSignerInfoData objReturn = null;
    try {
      // Created inside the try so the outer catch can reset it to null. Callers get either a fully
      // walked bean or null.
      objReturn = new XadesSignerInfoData();

      Document xmlSi = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(rawSignature));
      XPathFactory xpathFactory = XPathFactory.newInstance();
      XPath xpath = xpathFactory.newXPath();

      Element canonMethod =
          (Element) xpath.evaluate("/Signature/SignedInfo/CanonicalizationMethod", xmlSi.getDocumentElement(),
            XPathConstants.NODE);
      // A missing element leaves the method unset rather than failing. On a present element
      // without Algorithm, DOM getAttribute returns an empty string.
      if (canonMethod != null) {
        String id = canonMethod.getAttribute("Algorithm");
        objReturn.setCanonicalizationMethod(id);
      }

      Element sigMethod =
          (Element) xpath.evaluate("/Signature/SignedInfo/SignatureMethod", xmlSi.getDocumentElement(),
            XPathConstants.NODE);
      if (sigMethod != null) {
        String id = sigMethod.getAttribute("Algorithm");
        objReturn.setSignatureMethod(id);
      }

      NodeList nl =
          (NodeList) xpath.evaluate("/Signature/SignedInfo/Reference", xmlSi.getDocumentElement(), XPathConstants.NODESET);
      // Each Reference becomes one bean, added in document order. With no Reference elements, no
      // references are added.
      for (int i = 0; i < nl.getLength(); i++) {
        XadesSignatureReference ref = new XadesSignatureReference();
        Element refElem = (Element) nl.item(i);

        if (refElem.hasAttribute("URI")) {
          ref.setURI(refElem.getAttribute("URI"));
        }

        if (refElem.hasAttribute("Type")) {
          ref.setType(refElem.getAttribute("Type"));
        }

        // Paths starting with ./ look only at direct children of this Reference, so the digest of
        // another reference is never picked up.
        Element digMethod = (Element) xpath.evaluate("./DigestMethod", refElem, XPathConstants.NODE);
        if (digMethod != null) {
          String id = digMethod.getAttribute("Algorithm");
          ref.setDigestMethodAlgorithm(id);
        }

        Element digValue = (Element) xpath.evaluate("./DigestValue", refElem, XPathConstants.NODE);
        if (digValue != null) {
          String value = digValue.getTextContent();
          // Stored as decoded bytes, unlike the signing certificate digests further down, which
          // stay as trimmed Base64 text.
          ref.setDigestValue(org.bouncycastle.util.encoders.Base64.decode(value));
        }

        Element transformsElem = (Element) xpath.evaluate("./Transforms", refElem, XPathConstants.NODE);

        if (transformsElem != null) {
          NodeList nl3 = (NodeList) xpath.evaluate("./Transform", transformsElem, XPathConstants.NODESET);

          for (int j = 0; j < nl3.getLength(); j++) {

            Element transformElem = (Element) nl3.item(j);
            XadesSignatureTransform xst = new XadesSignatureTransform();

            if (transformElem.hasAttribute("Algorithm")) {
              xst.setAlgorithm(transformElem.getAttribute("Algorithm"));
            }

            // A Transform without an Algorithm attribute is still added with its algorithm unset,
            // so the list has one entry per Transform element, in document order.
            ref.getTransforms().add(xst);
          }
        }

        objReturn.getReferences().add(ref);
      }

      Element signatureValue =
          (Element) xpath.evaluate("/Signature/SignatureValue", xmlSi.getDocumentElement(), XPathConstants.NODE);
      // SignatureValue is required: if it is absent the element is null, this call throws, and the
      // outer catch makes parse return null. Only carriage returns and line feeds are removed
      // before trimming, so a value written as AB, a line break, then CD becomes ABCD, while inner
      // spaces or tabs remain.
      objReturn.setSignatureValue(signatureValue.getTextContent().replace("\r", "").replace("\n", "").trim());

      // Looked up only as the fallback below. When SignedProperties is absent but a
      // QualifyingPropertiesReference is present, the signature is still flagged as having signed
      // properties.
      Element qualifPropsRefElem =
          (Element) xpath.evaluate("/Signature/Object/QualifyingPropertiesReference",
                                   xmlSi.getDocumentElement(), XPathConstants.NODE);

      Element signedPropsElem =
          (Element) xpath.evaluate("/Signature/Object/QualifyingProperties/SignedProperties",
                                   xmlSi.getDocumentElement(), XPathConstants.NODE);

      if (signedPropsElem != null) {
        objReturn.setHasSignedProperties(true);
        // Id is an empty string when the attribute is absent.
        objReturn.setSignedPropsId(signedPropsElem.getAttribute("Id"));

        Element signedSignatureProperties =
            (Element) xpath.evaluate("/Signature/Object/QualifyingProperties/SignedProperties/SignedSignatureProperties",
                                     xmlSi.getDocumentElement(), XPathConstants.NODE);
        if (signedSignatureProperties != null) {
          Element signingTimeElem =
              (Element) xpath.evaluate("/Signature/Object/QualifyingProperties/SignedProperties/SignedSignatureProperties/SigningTime",
                                       xmlSi.getDocumentElement(), XPathConstants.NODE);
          if (signingTimeElem != null) {
            String signingTimeStr = signingTimeElem.getFirstChild().getNodeValue();

            // The text is parsed only to check that it is a valid xsd:dateTime. The value itself
            // is not stored, only the flag, which stays false if parsing fails.
            try {
              DatatypeFactory.newInstance().newXMLGregorianCalendar(signingTimeStr).toGregorianCalendar();
              objReturn.setHasSigningTime(true);
            } catch (Exception e) {
              // formato orario non corretto: signing time non impostato
            }
          }

          Element signingCertificateElem =
              (Element) xpath.evaluate("/Signature/Object/QualifyingProperties/SignedProperties/SignedSignatureProperties/SigningCertificate",
                                       xmlSi.getDocumentElement(), XPathConstants.NODE);

          if (signingCertificateElem != null) {
            // certs
            NodeList nl2 = (NodeList) xpath.evaluate("./Cert", signingCertificateElem, XPathConstants.NODESET);
            // Each Cert is handled in its own try, so one malformed entry is logged and skipped
            // while the rest are still added.
            for (int k = 0; k < nl2.getLength(); k++) {
              Element certElem = (Element) nl2.item(k);

              if (certElem != null) {

                try {
                  XadesSigningCertificate signingCert = new XadesSigningCertificate();

                  Element digestMethodElem =
                      (Element) xpath.evaluate("./CertDigest/DigestMethod", certElem, XPathConstants.NODE);
                  Element digestValueElem =
                      (Element) xpath.evaluate("./CertDigest/DigestValue", certElem, XPathConstants.NODE);
                  Element issuerNameElem =
                      (Element) xpath.evaluate("./IssuerSerial/X509IssuerName", certElem, XPathConstants.NODE);
                  Element serialNumberElem =
                      (Element) xpath.evaluate("./IssuerSerial/X509SerialNumber", certElem, XPathConstants.NODE);

                  // A missing CertDigest, DigestMethod, DigestValue or IssuerSerial child yields a
                  // null element in the lines above. The first use of it then throws, which drops
                  // only this certificate.
                  if (digestMethodElem.hasAttribute("Algorithm")) {
                    signingCert.setDigestMethod(digestMethodElem.getAttribute("Algorithm"));
                  }

                  String digestValue = digestValueElem.getTextContent();
                  if (digestValue != null) {
                    digestValue = digestValue.trim();
                  }

                  signingCert.setDigestValue(digestValue);
                  signingCert.setIssuerName(issuerNameElem.getTextContent());
                  // The serial must be plain decimal digits. For example 12345 parses, while a
                  // value with surrounding whitespace throws NumberFormatException and this
                  // certificate is skipped.
                  signingCert.setSerialNumber(new BigInteger(serialNumberElem.getTextContent()));
                  // Version 1 marks entries from SigningCertificate. The V2 loop below adds to the
                  // same list with version 2, so both kinds can coexist in it.
                  signingCert.setVersion(1);

                  objReturn.getSigningCertificates().add(signingCert);
                } catch (Exception ex) {
                  logger.error(ex.getMessage(), ex);
                }
              }
            }
          }

          Element signingCertificateElemV2 =
              (Element) xpath.evaluate("/Signature/Object/QualifyingProperties/SignedProperties/SignedSignatureProperties/SigningCertificateV2",
                                       xmlSi.getDocumentElement(), XPathConstants.NODE);

          // Same per-certificate handling as above, but the issuer comes from IssuerSerialV2 and
          // is optional, and no serial number is set.
          if (signingCertificateElemV2 != null) {

            // certs
            NodeList nl2 = (NodeList) xpath.evaluate("./Cert", signingCertificateElemV2, XPathConstants.NODESET);
            for (int k = 0; k < nl2.getLength(); k++) {
              Element certElem = (Element) nl2.item(k);

              if (certElem != null) {

                try {
                  XadesSigningCertificate signingCert = new XadesSigningCertificate();

                  Element digestMethodElem =
                      (Element) xpath.evaluate("./CertDigest/DigestMethod", certElem, XPathConstants.NODE);
                  Element digestValueElem =
                      (Element) xpath.evaluate("./CertDigest/DigestValue", certElem, XPathConstants.NODE);
                  Element issuerNameV2Elem =
                      (Element) xpath.evaluate("./IssuerSerialV2", certElem, XPathConstants.NODE);

                  if (digestMethodElem.hasAttribute("Algorithm")) {
                    signingCert.setDigestMethod(digestMethodElem.getAttribute("Algorithm"));
                  }

                  String digestValue = digestValueElem.getTextContent();
                  if (digestValue != null) {
                    digestValue = digestValue.trim();
                  }

                  signingCert.setDigestValue(digestValue);
                  if (issuerNameV2Elem != null) {
                    // The IssuerSerialV2 text is stored as the issuer name without any decoding.
                    signingCert.setIssuerName(issuerNameV2Elem.getTextContent());
                  }
                  signingCert.setVersion(2);

                  objReturn.getSigningCertificates().add(signingCert);
                } catch (Exception ex) {
                  logger.error(ex.getMessage(), ex);
                }
              }
            }
          }

          Element sigPolicyIdElem =
              (Element) xpath.evaluate("/Signature/Object/QualifyingProperties/SignedProperties/SignedSignatureProperties/SignaturePolicyIdentifier",
                                       xmlSi.getDocumentElement(), XPathConstants.NODE);

          // Only the presence of the policy identifier is recorded, not its content.
          if (sigPolicyIdElem != null) {
            objReturn.setHasSignaturePolicyIdentifier(true);
          }
        }
      } else if (qualifPropsRefElem != null) {
        objReturn.setHasSignedProperties(true);
      }

      Element keyInfoElem =
          (Element) xpath.evaluate("/Signature/KeyInfo", xmlSi.getDocumentElement(), XPathConstants.NODE);
      if (keyInfoElem != null) {
        // Id is an empty string if KeyInfo has no Id attribute.
        objReturn.setKeyInfoId(keyInfoElem.getAttribute("Id"));

        Element x509Elem =
            (Element) xpath.evaluate("/Signature/KeyInfo//X509Certificate", keyInfoElem, XPathConstants.NODE);
        if (x509Elem != null) {
          objReturn.setHasKeyInfo(true);
        }
      }

      /*
       * unsignedProperties
       */
      Element unsignedPropsElem =
          (Element) xpath.evaluate("/Signature/Object/QualifyingProperties/UnsignedProperties",
                                   xmlSi.getDocumentElement(), XPathConstants.NODE);
      if (unsignedPropsElem != null) {
        Element certificateValues =
            (Element) xpath.evaluate("./CertificateValues", unsignedPropsElem, XPathConstants.NODE);

      }

    } catch (Exception ex) {
      // Any parse, XPath or decoding failure outside the per-certificate handlers discards the
      // partial bean, so callers see null.
      objReturn = null;
      logger.error(ex.getMessage(), ex);
    }

    return objReturn;
  }
}

package it.sellatec.ellips.capi.asic.utils.xml;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.XMLCommonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Contains some useful methods for handling ASiC specific XML data.
 * 
 */
public class ASiCXMLUtils {

    private static Schema schema = null;

    /**
     * Builds the schema once and caches it in the static field. If building fails, the error is
     * logged, the field stays null and the next call tries again.
     */
    private static Schema getSchemaInitializingIfNecessary() {
        if (schema != null) return schema;
        SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

        // The path starts at the classpath root, so the file must be packaged under exactly this
        // name.
        InputStream schemaStream = ASiCXMLUtils.class.getResourceAsStream("/it/sellatec/ellips/capi/asic/ts_102918v010301.xsd");
        try {
            schema = factory.newSchema(new StreamSource(schemaStream));
        } catch (SAXException ex) {
            Trace.getLogger("Util").error("Error during ASiC manifest schema initialization: ", ex);
        } finally {
            if (schemaStream != null) {
                try {
                    schemaStream.close();
                } catch (IOException ex) {
                    Trace.getLogger("Util").error("Error closing ASiC manifest schema stream: ", ex);
                }
            }
        }

        return schema;
    }

    /**
     * Returns true only when validation finishes without error. Any SAX or I/O failure is logged
     * and reported as false instead of being thrown.
     */
    private static boolean isSchemaConformant(InputStream xml) {
        boolean ret = false;
        try {
            Validator validator = ASiCXMLUtils.getSchemaInitializingIfNecessary().newValidator();
            // the validated document comes from outside: no external DTDs or schemas are fetched
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            validator.validate(new StreamSource(xml));
            ret = true;
        } catch (SAXException ex) {
            Trace.getLogger("Util").error("Unable to parse schema stream: ", ex);
            ret = false;
        } catch (IOException ex) {
            Trace.getLogger("Util").error("Invalid XML ASic manifest: ", ex);
            ret = false;
        }
        return ret;
    }

    /**
     * Verifies the validity of a ASiC manifest checking it against the related XSD for the correct version.
     * 
     * @param xml
     *            InputStream containing the XML to be checked.
     * @return true if the manifest is an XML compliant to the specific version ASiC XSD, false otherwise.
     */
    public static boolean isValidManifest(InputStream xml) {
        // Manifests and XAdES signatures are checked against the same cached schema.
        return isSchemaConformant(xml);
    }

    /**
     * Verifies the validity of an ASiC XAdES Signature checking it against the XSD related to the correct version.
     * 
     * @param xml
     *            InputStream containing the signature to be checked.
     * @return true if the signature is an XML compliant to the specific version ASiC XSD, false otherwise.
     */
    public static boolean isValidASiCXADESSignature(InputStream xml) {
        return isSchemaConformant(xml);
    }

    /**
     * Starts writing the XML #document and initializes the ASiCManifest element, also adding the related namespaces.
     * 
     * @param xsw
     * @throws XMLStreamException
     */
    public static void startManifest(XMLStreamWriter xsw) throws XMLStreamException {
        // writeStartElement only binds the asic prefix. writeNamespace emits the xmlns:asic
        // declaration, and it must follow the start tag before any child is written.
        xsw.writeStartDocument("UTF-8", "1.0");
        xsw.writeStartElement("asic", "ASiCManifest", "http://uri.etsi.org/02918/v1.2.1#");
        xsw.writeNamespace("asic", "http://uri.etsi.org/02918/v1.2.1#");
    }

    /**
     * Ends the ASiCManifest element.
     * 
     * @param xsw
     * @throws XMLStreamException
     */
    public static void endManifest(XMLStreamWriter xsw) throws XMLStreamException {
        // Closes only ASiCManifest. Ending the document and flushing the writer are left to the
        // caller.
        xsw.writeEndElement();
    }

    /**
     * Starts the ASiC Manifest element SigReference.
     * 
     * @param xsw
     * @param filepath
     *            The path where the signature file is to be stored.
     * @throws XMLStreamException
     */
    public static void startSigRef(XMLStreamWriter xsw, String filepath, ASiCConst.ASIC_SIGNATURE_TYPE signType) throws XMLStreamException {
        String mimetype = "";
        // XAdES and any other type get an empty MimeType, so the attribute is always written.
        switch (signType) {
        case CADES:
            mimetype = "application/pkcs7-signature";
            break;
        case TIMESTAMP:
            mimetype = "application/vnd.etsi.timestamp-token";
            break;
        case XADES:
            mimetype = "";
            break;
        default:
            break;
        }
        // Only the namespace URI is given, so the asic prefix bound in startManifest must be in
        // scope. Call this inside an open manifest.
        xsw.writeStartElement("http://uri.etsi.org/02918/v1.2.1#", "SigReference");
        xsw.writeAttribute("MimeType", mimetype);
        xsw.writeAttribute("URI", filepath);
    }

    /**
     * Ends the ASiC Manifest element SigReference.
     * 
     * @param xsw
     * @throws XMLStreamException
     */
    public static void endSigRef(XMLStreamWriter xsw) throws XMLStreamException {
        xsw.writeEndElement();
    }

    /**
     * Writes the ASiC Manifest element SigReference.
     * 
     * @param xsw
     * @param filepath
     *            The path where the signature file is to be stored.
     * @param signType
     *            The {@link ASiCConst.ASIC_SIGNATURE_TYPE type of signature}.
     * @throws XMLStreamException
     */
    public static void completeSigRef(XMLStreamWriter xsw, String filepath, ASiCConst.ASIC_SIGNATURE_TYPE signType) throws XMLStreamException {
        ASiCXMLUtils.startSigRef(xsw, filepath, signType);
        ASiCXMLUtils.endSigRef(xsw);
    }

    /**
     * Starts the ASiC Manifest element DataObjectReference.
     * 
     * @param xsw
     * @param filepath
     *            The path where the document file is to be stored.
     * @throws XMLStreamException
     */
    public static void startDataObjRef(XMLStreamWriter xsw, String filepath) throws XMLStreamException {
        // Same prefix rule as SigReference. The element is left open so digest children can be
        // added.
        xsw.writeStartElement("http://uri.etsi.org/02918/v1.2.1#", "DataObjectReference");
        xsw.writeAttribute("URI", filepath);
    }

    /**
     * Ends the ASiC Manifest element DataObjectReference.
     * 
     * @param xsw
     * @throws XMLStreamException
     */
    public static void endDataObjRef(XMLStreamWriter xsw) throws XMLStreamException {
        xsw.writeEndElement();
    }

    public static void completeDataObjRef(XMLStreamWriter xsw, String filepath, DigestAlgorithm digestMethod, String digestValue) throws XMLStreamException {
        ASiCXMLUtils.startDataObjRef(xsw, filepath);
        // The digest pair is written between start and end so that it nests inside
        // DataObjectReference.
        XMLCommonUtils.completeXMLDigestCouple(xsw, digestMethod, digestValue);
        ASiCXMLUtils.endDataObjRef(xsw);
    }

    public static ByteArrayOutputStream augmentXadesSignature(ByteArrayOutputStream xadesOutputStream) throws XMLStreamException, CapiException, IOException,
            ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException {
        byte[] xades = xadesOutputStream.toByteArray();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document oldDoc = builder.parse(new ByteArrayInputStream(xades));
        Node oldRoot = oldDoc.getDocumentElement();
        Document newDoc = builder.newDocument();
        // The qualified name carries the asic prefix and gives a new root that wraps the original
        // signature.
        Element newRoot = newDoc.createElementNS("http://uri.etsi.org/02918/v1.2.1#", "asic:XAdESSignatures");
        newDoc.appendChild(newRoot);
        // importNode copies the whole subtree into the new document, since a node cannot be
        // appended to a different document directly.
        newRoot.appendChild(newDoc.importNode(oldRoot, true));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMSource domSource = new DOMSource(newDoc);
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        StreamResult result = new StreamResult(writer);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        // OutputStreamWriter buffers characters, so without this flush the returned stream could
        // lack the end of the XML.
        writer.flush();
        return out;
    }
}

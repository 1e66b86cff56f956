package it.sellatec.ellips.capi.asic.parser;

import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.envelope.ASiCContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCContainerFactory;
import it.sellatec.ellips.capi.asic.parser.util.ASiCContentData;
import it.sellatec.ellips.capi.asic.utils.MetaInfDocInfo;
import it.sellatec.ellips.capi.asic.utils.MetaInfSignatureInfo;
import it.sellatec.ellips.capi.asic.utils.xml.ASiCXMLUtils;
import it.sellatec.ellips.capi.container.ContainerParser;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pkcs7.StreamSignedEnvelope;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.http.util.CacheOutputStream;
import it.sellatec.ellips.capi.utils.xml.ASiCManifestType;
import it.sellatec.ellips.capi.utils.xml.DataObjectReferenceType;
import it.sellatec.ellips.capi.utils.xml.ReferenceType;
import it.sellatec.ellips.capi.utils.xml.SignatureType;
import it.sellatec.ellips.capi.utils.xml.XAdESSignaturesType;
import it.sellatec.ellips.capi.xml.InputDocumentResolver;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.naming.OperationNotSupportedException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is used to parse ASICS and ASICE containers.
 *
 */
public class ASiCParser extends ContainerParser<ASiCContainer> {

    private static final Logger LOGGER = Trace.getLogger(ASiCParser.class.getName());

    /**
     * The input zip stream.
     */
    private ZipInputStream zis;
    /**
     * The inner input stream.
     */
    private InputStream innerInputStream;

    /**
     * The current root zip entry.
     */
    private ZipEntry ze;

    /**
     * The list of documents contents.
     */
    private Map<String, ASiCContentData> contentsData = new HashMap<String, ASiCContentData>();

    /**
     * Metadata information for signatures (contained inside META-INF).
     */
    private Map<String, MetaInfSignatureInfo> signaturesData;

    /**
     * The mapping
     * <sign-file, list of signed files>.
     */
    private Map<String, List<String>> links;

    /**
     * The factory for building the container represented by this object.
     */
    private final ASiCContainerFactory envFactory;

    /**
     * Method that process mimetype entries.
     *
     * @return True if mimetype processed
     * @throws CapiException
     * @throws IOException
     */
    private boolean processMimeType() throws CapiException, IOException {
        if (!"mimetype".equals(ze.getName())) {
            if (envFactory.getFormat() == null) {
                throw new CapiException("ASiC format should be specified in mimetype or file extension.", 50023);
            }
            return false;
        }
        if (ze.getMethod() != ZipEntry.STORED) {
            throw new CapiException("MIME type file inside ASiC has incorrect format: ZIP method is not STORE.", 50023);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String mimeContent = null;

        try {
            int data;
            while ((data = zis.read()) >= 0) {
                bos.write((byte) data);
            }
            bos.flush();
            mimeContent = new String(bos.toByteArray());
        } catch (IOException ex) {
            throw ex;
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                LOGGER.error("Unable to close byte array output stream.", ex);
            }
        }

        // Saved mime type
        envFactory.setMimetypeContent(mimeContent);

        /* Determine the container format from the MIME type.
         */
        ASiCConst.ASIC_FORMAT asicMimeFormat = null;
        if ("application/vnd.etsi.asic-s+zip".equals(mimeContent)) {
            asicMimeFormat = ASiCConst.ASIC_FORMAT.SIMPLE;
        } else if ("application/vnd.etsi.asic-e+zip".equals(mimeContent)) {
            asicMimeFormat = ASiCConst.ASIC_FORMAT.EXTENDED;
        }

        /* Once the mime type has been read, it has to be compared with the format
            * indicated by file extension.
         */
        if (envFactory.getFormat() == null) {
            if (asicMimeFormat == null) {
                throw new CapiException("MIME type inside file is not an ASiC one and MIME type could not be inferred from file extension.", 50023);
            }

            // Format not given by the file extension: rely on the MIME type
            envFactory.setFormat(asicMimeFormat);
        } else if (asicMimeFormat != null && asicMimeFormat != envFactory.getFormat()) {
            /* If format found inside the MIME type section does not match
                    * the format indicated by the file extension it is a bad format.
             */
            throw new CapiException("MIME type inside file is not conformant with file extension.", 50023);
        }

        // Successfully processed
        return true;
    }

    private List<CacheOutputStream> temporaryCachedOutputStreams = new LinkedList<CacheOutputStream>();
    private List<InputStream> temporaryCachedInputStreams = new LinkedList<InputStream>();

    /**
     * Method that analyzes an ASiC data stream and produces an in-memory data
     * structure representing its contents. It is not intended for extracting file
     * inside ASiC to file-system.
     *
     * @throws CapiException
     * @throws IOException
     */
    private void processDataEntry() throws CapiException, IOException {
        CacheOutputStream bos = new CacheOutputStream(8192);

        try {
            int data;
            while ((data = zis.read()) >= 0) {
                bos.write((byte) data);
            }
            bos.flush();
            temporaryCachedOutputStreams.add(bos);

            InputStream cachedInputStream = bos.getCache(false);
            temporaryCachedInputStreams.add(cachedInputStream);

            ASiCContentData acd = new ASiCContentData();
            // The InputHandler is named after the zip entry
            InputHandler ih = DataHandlerBuilder.get().setInputStream(cachedInputStream).setName(ze.getName()).buildInput();
            acd.setContentData(ih);

            this.contentsData.put(ze.getName(), acd);

            /* If data entry is for an ASiC-S container, then data filename has to be updated
            * inside all signature files
             */
            if (this.envFactory.getFormat() != null && this.envFactory.getFormat().equals(ASiCConst.ASIC_FORMAT.SIMPLE) && !this.signaturesData.isEmpty()) {
                Map.Entry<String, MetaInfSignatureInfo> entry = this.signaturesData.entrySet().iterator().next();
                entry.getValue().setDataFilename(ze.getName());
            }
        } catch (IOException ex) {
            throw ex;
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        } finally {
            bos.close();
        }
    }

    /**
     * Method that process entries from META-INF folder independently from the
     * type of ASiC (ASICS or ASICE).
     *
     * @throws CapiException
     * @throws IOException
     */
    private void processMetaInfEntry() throws CapiException, IOException {
        byte[] metaInfEntryContent;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            int data;
            while ((data = zis.read()) >= 0) {
                bos.write((byte) data);
            }
            bos.flush();
            metaInfEntryContent = bos.toByteArray();
        } catch (IOException ex) {
            throw ex;
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                LOGGER.error("Unable to close byte output stream.", ex);
            }
        }

        /*
         * A signature file can be:
         * - A CAdES file;
         * - manifest XML file for XAdES file;
         * - A XAdES for ASiC-S;
         * - A signature for ASiC-E;
        */
        if (ze.getName().matches("META-INF/ASiCManifest.*[.]xml")) {
            processMetaInfManifest(ze.getName(), metaInfEntryContent);

        } else if (isValidSignatureFilename(ze.getName()) && !ze.getName().equals("META-INF/manifest.xml")) {
            MetaInfSignatureInfo misi;

            // Extracting related metadata info
            if (signaturesData.containsKey(ze.getName())) {
                // A previous related manifest exists
                misi = signaturesData.get(ze.getName());
                // Set current content as signature file
                misi.setSignedContent(metaInfEntryContent);

            } else {
                // No related manifest was encountered (yet?)
                misi = new MetaInfSignatureInfo();

                // For ASiC-S the signature is associated with the single content file
                if ((envFactory.getFormat() == null || !envFactory.getFormat().equals(ASiCConst.ASIC_FORMAT.EXTENDED))
                        && (envFactory.getFormat() != null && envFactory.getFormat().equals(ASiCConst.ASIC_FORMAT.SIMPLE))) {
                    // We derive signature-manifest association from ASiC-S aka FIFO
                    if (!contentsData.isEmpty()) {
                        misi.setDataFilename(contentsData.keySet().iterator().next());
                    }
                    misi.setSignatureFilename(ze.getName());
                    new HashMap<String, MetaInfDocInfo>();
                }

                // Signed content (the signature)
                misi.setSignedContent(metaInfEntryContent);

                // Save inside global hash map
                signaturesData.put(ze.getName(), misi);
            }

            /* Forward parsing of signatures file is available only for XAdES ASiC-E with one
                * single XML file for all signatures.
             */
            if (envFactory.getFormat() == ASiCConst.ASIC_FORMAT.EXTENDED && ze.getName().matches("META-INF/.*signatures.*[.]xml")) {
                processXADESSignaturesFile(metaInfEntryContent);
            }
        }
    }

    /**
     * Checks whether the filename of the specified signature (taken from META-INF)
     * is valid for an ASiC container.
     *
     * @param signatureFilename The filename of the signature.
     * @return true if the filename is a valid one, false otherwise.
     */
    private boolean isValidSignatureFilename(String signatureFilename) {
        // Valid filenames for ASiC-S
        boolean isSimpleOk = (envFactory.getFormat() == ASiCConst.ASIC_FORMAT.SIMPLE)
                && (signatureFilename.equals("META-INF/signature.p7s")
                || signatureFilename.equals("META-INF/signatures.xml")
                || signatureFilename.equals("META-INF/timestamp.tst"));

        // Valid filenames for ASiC-E
        boolean isExtendedOk = (envFactory.getFormat() == ASiCConst.ASIC_FORMAT.EXTENDED)
                && (signatureFilename.matches("META-INF/.*signature.*[.]p7s")
                || signatureFilename.matches("META-INF/.*signatures.*[.]xml")
                || signatureFilename.matches("META-INF/.*timestamp.*[.]tst"));

        return isSimpleOk || isExtendedOk;
    }

    /**
     * Checks whether the filename is a valid filename for an ASiC manifest
     * (XML file containing metadata information in META-INF folder).
     *
     * @param manifestFileName The manifest filename in META-INF folder.
     * @return true if the filename is a valid manifest filename, false otherwise.
     */
    private boolean isValidManifestFilename(String manifestFileName) {
        return manifestFileName.matches("META-INF/ASiCManifest.*[.]xml")
                || manifestFileName.equals("META-INF/manifest.xml");
    }

    /**
     * Method that processes the related content of the ASiC manifest (the one
     * inside META-INF folder of the container).
     * <p>
     * Parses the XML manifest file and extracts from it the list of associated
     * files, their hashes and algorithms that have been used.
     *
     * @param manifestName       The name of the manifest file
     * @param metaInfContentEntry The XML document of ASiCManifest
     * @throws CapiException
     */
    private void processMetaInfManifest(String manifestName, byte[] metaInfContentEntry) throws CapiException {
        ByteArrayInputStream bais = new ByteArrayInputStream(metaInfContentEntry);

        if (!ASiCXMLUtils.isValidManifest(bais)) {
            throw new CapiException("XML file is not a valid ASiC manifest.", 3010);
        }
        bais.reset();

        // Parsing manifest
        ASiCManifestType manifest = null;

        try {
            JAXBContext jc = JAXBContext.newInstance(ASiCManifestType.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = xif.createXMLStreamReader(bais);
            JAXBElement<ASiCManifestType> element = unmarshaller.unmarshal(reader, ASiCManifestType.class);

            manifest = element.getValue();
        } catch (JAXBException ex) {
            LOGGER.error("Error on JAXB context: ", ex);
        } catch (XMLStreamException ex) {
            LOGGER.error("Error reading XML stream: ", ex);
        }

        if (manifest == null) {
            CapiException ex = new CapiException("Unable to parse ASiC manifest.", 3010);
            LOGGER.error("Unable to parse ASiC manifest: ", ex);
            throw ex;
        }

        // Extracting signature filename
        String sigReferenceURI = manifest.getSigReference().getURI();

        // Extracting related metadata info
        MetaInfSignatureInfo misi;

        if (signaturesData.containsKey(sigReferenceURI)) {
            // A previous related signature was encountered
            misi = signaturesData.get(sigReferenceURI);
        } else {
            // No related signature was encountered (yet?)
            misi = new MetaInfSignatureInfo();
            signaturesData.put(sigReferenceURI, misi);
        }

        // Setting manifest and signature filenames
        misi.setDataFilename(manifestName);
        misi.setSignatureFilename(sigReferenceURI);

        // Setting related manifest content (including signature)
        misi.setManifestContent(metaInfContentEntry);

        // Mapping data objects with their hashes
        HashMap<String, MetaInfDocInfo> docsMap = new HashMap<String, MetaInfDocInfo>();

        for (DataObjectReferenceType objRef : manifest.getDataObjectReference()) {
            // DataObjectReference URI is relative
            String objReferenceURI = objRef.getURI();

            MetaInfDocInfo midi = new MetaInfDocInfo();
            midi.setDataFilename(objReferenceURI);
            midi.setManifestFilename(manifestName);
            midi.setDigestMethod(DigestAlgorithm.valueFromXadesId(objRef.getDigestMethod().getAlgorithm()));
            midi.setDigestValue(objRef.getDigestValue());

            docsMap.put(objReferenceURI, midi);
        }

        misi.setDocsInfo(docsMap);
    }

    /**
     * Method that processes the XADES signature file inside META-INF.
     * <p>
     * Parses the XML signature file and extracts from it the list of associated
     * files, their hashes and algorithms that have been used.
     *
     * @param metaInfContentEntry The XML document of XAdESSignatures.
     * @throws CapiException
     */
    private void processXADESSignaturesFile(byte[] metaInfContentEntry) throws CapiException {
        ByteArrayInputStream bais = new ByteArrayInputStream(metaInfContentEntry);

        if (!ASiCXMLUtils.isValidASiCXADESSignature(bais)) {
            throw new CapiException("XML file is not conformant to XADES-E ASiC specifications.", 3010);
        }
        bais.reset();

        /*
         * Only a combined XAdES signatures file
         * (META-INF/.*signatures.*.xml) is parsed here in order
         * to extract the references to the signed files.
         */
        if (!ze.getName().matches("META-INF/.*signatures.*[.]xml")) {
            // Nothing to do
            return;
        }

        // Parsing signature
        XAdESSignaturesType xades = null;

        try {
            JAXBContext jc = JAXBContext.newInstance(XAdESSignaturesType.class);
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = xif.createXMLStreamReader(bais);
            JAXBElement<XAdESSignaturesType> element = unmarshaller.unmarshal(reader, XAdESSignaturesType.class);

            xades = element.getValue();
        } catch (JAXBException ex) {
            LOGGER.error("Error on JAXB context: ", ex);
        } catch (XMLStreamException ex) {
            LOGGER.error("Error reading XML stream: ", ex);
        }

        if (xades == null) {
            CapiException ex = new CapiException("Unable to parse XADES ASiC-E signatures.", 3010);
            LOGGER.error("Unable to parse XADES ASiC-E signatures: ", ex);
            throw ex;
        }

        // Parsing all signatures inside file and extracting their data
        MetaInfSignatureInfo misi;

        // Mapping data objects with their hashes, for all signatures of the file
        HashMap<String, MetaInfDocInfo> docsMap = new HashMap<String, MetaInfDocInfo>();

        for (SignatureType sign : xades.getSignature()) {
            // Retrieving list of references both for continue parsing and for setting filenames
            List<ReferenceType> references = sign.getSignedInfo().getReference();

            // Extracting related metadata info
            if (signaturesData.containsKey(ze.getName())) {
                // A previous related signature was encountered
                misi = signaturesData.get(ze.getName());
            } else {
                // No related signature was encountered (yet?)
                misi = new MetaInfSignatureInfo();
                signaturesData.put(ze.getName(), misi);
            }

            byte[] signatureData = retrieveSignature(bais, sign.getId());
            if (signatureData == null) {
                throw new CapiException("Unable to extract XADES ASiC-E signature '" + sign.getId() + "'.", 3010);
            }

            // Setting related signature content: the signature, or the whole file when it holds more than one
            misi.setSignedContent(xades.getSignature().size() > 1 ? metaInfContentEntry : signatureData);
            // Setting data and signature filenames
            misi.setDataFilename(ze.getName());
            misi.setSignatureFilename(ze.getName());
            // Setting related manifest content (including signature)
            misi.setManifestContent(metaInfContentEntry);

            for (ReferenceType reference : references) {
                String objReferenceURI;

                try {
                    objReferenceURI = URLDecoder.decode(reference.getURI(), "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    objReferenceURI = reference.getURI();
                }

                if (links.containsKey(ze.getName())) {
                    links.get(ze.getName()).add(objReferenceURI);
                } else {
                    List<String> tmp = new ArrayList<String>();
                    tmp.add(objReferenceURI);
                    links.put(ze.getName(), tmp);
                }
                if (reference.getType() != null && !reference.getType().equals("")) {
                    continue;
                }
                MetaInfDocInfo midi = new MetaInfDocInfo();
                midi.setDataFilename(objReferenceURI);
                midi.setManifestFilename(ze.getName());
                midi.setDigestMethod(DigestAlgorithm.valueFromXadesId(reference.getDigestMethod().getAlgorithm()));
                midi.setDigestValue(reference.getDigestValue());

                docsMap.put(objReferenceURI, midi);
                misi.setDocsInfo(docsMap);
            }
        }
    }

    private byte[] retrieveSignature(ByteArrayInputStream bais, String signatureId) {
        try {
            bais.reset();
            // Parse the whole signatures document in order to extract the single signature element
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setNamespaceAware(true);
            Document document = dbf.newDocumentBuilder().parse(bais);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Result result = new StreamResult(out);

            // Search for xades signatures root element
            NodeList xadesSignatureNodes = document.getElementsByTagNameNS("*", "XAdESSignatures");
            Node xadesSignatureNode = xadesSignatureNodes.item(0);

            // Search for signature element with Id = signatureId
            NodeList signatureNodes = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
            Node signatureNode = null;
            int item = 0;
            boolean found = false;
            while (!found && item < signatureNodes.getLength()) {
                signatureNode = signatureNodes.item(item);
                Node idNode = signatureNode.getAttributes().getNamedItem("Id");
                found = idNode != null && idNode.getNodeValue().equals(signatureId);
                item++;
            }
            if (!found) {
                throw new IllegalArgumentException("Signature element with Id '" + signatureId + "' not found.");
            }

            // Add xml namespace to the signature element
            ArrayList<Node> xadesSignaturesNameSpace = retrieveNameSpace(xadesSignatureNode);
            ArrayList<Node> signatureNameSpace = retrieveNameSpace(signatureNode);
            xadesSignaturesNameSpace.removeAll(signatureNameSpace);
            for (Node nameSpace : xadesSignaturesNameSpace) {
                ((Element) signatureNode).setAttribute(nameSpace.getNodeName(), nameSpace.getNodeValue());
            }

            // convert the signature element to xml
            DOMSource domSource = new DOMSource(signatureNode);
            TransformerFactory.newInstance().newTransformer().transform(domSource, result);
            return out.toByteArray();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return null;
        }
    }

    private ArrayList<Node> retrieveNameSpace(Node element) {
        NamedNodeMap attributes = element.getAttributes();
        ArrayList<Node> nameSpace = new ArrayList<Node>();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node node = attributes.item(i);
            if (node.getNodeName().startsWith("xmlns")) {
                nameSpace.add(node);
            }
        }
        return nameSpace;
    }

    /**
     * When the whole container has been loaded into memory, method links
     * signatures with their contents and registers them with the container factory.
     *
     * @throws CapiException
     */
    private void linkSignatures() throws CapiException {
        // Zero-signature container?
        if (signaturesData.isEmpty()) {
            throw new CapiException("META-INF has no signature file.", 50023);
        }

        // No-data container?
        if (contentsData.isEmpty()) {
            throw new CapiException("No data in the container.", 50023);
        }

        // Is there data or all data is inside META-INF?
        boolean foundDataRoot = false;
        for (String key : contentsData.keySet()) {
            if (!key.contains("/")) {
                foundDataRoot = true;
                break;
            }
        }
        if (!foundDataRoot) {
            throw new CapiException("No data in the container root.", 50023);
        }

        // ASiC-S cardinality checks
        if (envFactory.getFormat() == ASiCConst.ASIC_FORMAT.SIMPLE) {
            if (signaturesData.size() > 1) {
                throw new CapiException("ASiC-S with more than one signature file.", 50023);
            }
            if (contentsData.size() > 1) {
                throw new CapiException("ASiC-S with more than one content file.", 50023);
            }

            String contentFilename = contentsData.keySet().iterator().next();
            if (contentFilename.startsWith("META-INF")) {
                throw new CapiException("ASiC-S with content not placed in container root.", 50023);
            }
        }

        List<String> contentFilenames = new ArrayList<String>(contentsData.keySet());

        MetaInfSignatureInfo misi;

        for (String signatureFilename : signaturesData.keySet()) {
            misi = signaturesData.get(signatureFilename);

            // The signature is in META-INF folder but no related metadata
            if (misi == null) {
                throw new CapiException("Signature file '" + signatureFilename + "' is present in ASiC manifest but not"
                        + " in META-INF folder.", 50023);
            }

            // No content for signature, or signature not associated with content (ASiC-E)
            if (misi.getSignedContent() == null || (misi.getManifestContent() != null && (misi.getDocsInfo() == null || misi.getDocsInfo().isEmpty()))) {
                throw new CapiException("Signature " + signatureFilename + " not present or not associated with content.", 50023);
            }

            // Contents related to a signature file can be more than one (XAdES ASiC files)
            List<String> contents = new ArrayList<String>();

            if (misi.getManifestContent() != null) {
                // Data filenames for XML file
                contents.addAll(misi.getDocsInfo().keySet());
            } else {
                // Data filename for CMS file
                contents.add(misi.getDataFilename());
            }

            byte[] signData = misi.getSignedContent();

            for (String contentFilename : contents) {
                int index = contentFilenames.indexOf(contentFilename);
                if (index >= 0) {
                    contentFilenames.remove(index);
                }

                // Same-document references of XAdES signatures are skipped
                if (signatureFilename.matches("META-INF/.*signatures.*[.]xml")) {
                    if (contentFilename.startsWith("#")) {
                        continue;
                    }
                }

                ASiCContentData contentData = contentsData.get(contentFilename);

                if (envFactory.getFormat() == ASiCConst.ASIC_FORMAT.EXTENDED) {
                    if (contentData == null) {
                        throw new CapiException("Manifest contains file that are not present.", 50023);
                    }

                    // Associating the manifest
                    contentData.setMetaInfReferenced(misi);
                }

                InputStream contentDataStream = contentData.getContentData();

                ASiCConst.ASIC_SIGNATURE_TYPE asicSignType = null;

                if ("META-INF/signature.p7s".equals(signatureFilename)
                        || signatureFilename.matches("META-INF/.*signature.*[.]p7s")) {
                    // CMS signature type
                    asicSignType = ASiCConst.ASIC_SIGNATURE_TYPE.CADES;
                } else if ("META-INF/signatures.xml".equals(signatureFilename)
                        || signatureFilename.matches("META-INF/.*signatures.*[.]xml")) {
                    // XADES signature type
                    asicSignType = ASiCConst.ASIC_SIGNATURE_TYPE.XADES;
                } else if ("META-INF/timestamp.tst".equals(signatureFilename)
                        || signatureFilename.matches("META-INF/.*timestamp.*[.]tst")) {
                    // Timestamp token
                    asicSignType = ASiCConst.ASIC_SIGNATURE_TYPE.TIMESTAMP;
                } else {
                    throw new CapiException("META-INF has no valid signature file.", 50023);
                }

                if (envFactory.getSignatureType() == null) {
                    envFactory.setSignatureType(asicSignType);
                } else if (envFactory.getSignatureType() != asicSignType) {
                    throw new CapiException("Signatures of different types inside the same ASiC container.", 50023);
                }
                InputStream manifestStream = null;

                if (this.envFactory.getFormat() == ASiCConst.ASIC_FORMAT.EXTENDED) {
                    byte[] manifestByte = misi.getManifestContent();
                    manifestStream = new ByteArrayInputStream(manifestByte);

                    MetaInfDocInfo midi = misi.getDocsInfo().get(contentFilename);

                    MessageDigest md = DigestUtils.getDigest(midi.getDigestMethod().name());

                    try {
                        byte[] calculdatedHash = DigestUtils.updateDigest(md, contentDataStream).digest();
                        if (Arrays.equals(calculdatedHash, midi.getDigestValue())) {
                            contentsData.get(contentFilename).setHashValid(true);
                        }
                    } catch (IOException e) {
                        throw new CapiException("Error when process ASiC-E File", 1003, e);
                    }
                }

                InputStream inStream = new ByteArrayInputStream(signData); // This is a working input stream built on signature bytes

                switch (asicSignType) {
                    case CADES:
                        if (this.envFactory.getFormat() == ASiCConst.ASIC_FORMAT.SIMPLE) {
                            envFactory.addInnerCADESEnv(contentFilename, new StreamSignedEnvelope(inStream, contentDataStream));
                        } else if (this.envFactory.getFormat() == ASiCConst.ASIC_FORMAT.EXTENDED) {
                            envFactory.addInnerCADESEnv(signatureFilename, new StreamSignedEnvelope(inStream, manifestStream));
                        }
                        break;

                    case XADES:
                        // For parsing only resolvers are needed and not whole envelope
                        List<ResourceResolverSpi> resolvers = new ArrayList<ResourceResolverSpi>();
                        InputDocumentResolver resolver = new InputDocumentResolver();
                        resolver.addDocument(contentData.getContentDataHandler());
                        resolvers.add(resolver);

                        // TODO: How to get the name of external file?
                        SignedXMLEnvelope unsigned = new SignedXMLEnvelope(inStream, resolvers);
                        String xadesName = contentFilename;
                        if (this.envFactory.getFormat() == ASiCConst.ASIC_FORMAT.EXTENDED) {
                            xadesName = signatureFilename;
                        }
                        envFactory.addInnerXADESEnv(xadesName, unsigned);
                        break;

                    case TIMESTAMP:
                        String timestampName = contentFilename;
                        if (this.envFactory.getFormat() == ASiCConst.ASIC_FORMAT.EXTENDED) {
                            timestampName = signatureFilename;
                        }
                        envFactory.addInnerTIMESTAMPToken(timestampName, new TimeStampToken(signData));
                        break;

                    default:
                        break;
                }
                envFactory.addObjectData(contentFilename, contentData);
            }
        }

        if (!contentFilenames.isEmpty()) {
            for (String contentFilename : contentFilenames) {
                ASiCContentData contentData = contentsData.get(contentFilename);
                envFactory.addUnsignedFile(contentFilename, contentData);
            }
        }

    }

    public void reset() {
        if (this.zis != null) {
            try {
                this.zis.close();
            } catch (IOException e) {
                // ignored
            }
        }
        this.zis = null;
        this.ze = null;

        if (this.innerInputStream != null) {
            try {
                this.innerInputStream.close();
            } catch (IOException e) {
                // ignored
            }
        }
        Iterator iterator = this.contentsData.entrySet().iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                Map.Entry e = (Map.Entry) iterator.next();

                InputHandler ih = ((ASiCContentData) e.getValue()).getContentDataHandler();
                if (ih != null) {
                    ih.close();
                }
            }
        }
        this.contentsData = new HashMap<String, ASiCContentData>();
        this.signaturesData = new HashMap<String, MetaInfSignatureInfo>();
        this.links = new HashMap<String, List<String>>();

        envFactory.reset();

        for (int i = 0; i < temporaryCachedInputStreams.size(); i++) {
            try {
                temporaryCachedInputStreams.get(i).close();
            } catch (IOException e) {
                // ignored
            }
        }
        this.temporaryCachedInputStreams = new LinkedList<InputStream>();

        for (int i = 0; i < temporaryCachedOutputStreams.size(); i++) {
            if (!temporaryCachedOutputStreams.get(i).getFlushFilePath().isEmpty()) {
                new File(temporaryCachedOutputStreams.get(i).getFlushFilePath()).delete();
            }
        }
        this.temporaryCachedOutputStreams = new LinkedList<CacheOutputStream>();
    }

    /**
     * Constructs a new <tt>ASiCParser</tt>.
     */
    public ASiCParser() {
        this.envFactory = new ASiCContainerFactory();
    }

    @Override
    public ASiCContainer parse(InputHandler in) throws CapiException {
        reset();

        String fileExt = in.getName();
        int lastDotIndex = fileExt.lastIndexOf(".");
        fileExt = lastDotIndex >= 0 ? fileExt.substring(lastDotIndex) : "";

        // Infer the container format from the file extension
        if (fileExt.equalsIgnoreCase(".scs")
                || fileExt.equalsIgnoreCase(".asics")) {
            this.envFactory.setFormat(ASiCConst.ASIC_FORMAT.SIMPLE);
        } else if (fileExt.equalsIgnoreCase(".sce")
                || fileExt.equalsIgnoreCase(".asice")) {
            this.envFactory.setFormat(ASiCConst.ASIC_FORMAT.EXTENDED);
        }

        InputStream loadedInputStream = null;
        try {
            loadedInputStream = in.getInputAsNewStream();
        } catch (IOException ex) {
            throw new CapiException("IOException occurred: " + ex.getMessage(), 1003);
        }

        if (loadedInputStream instanceof ZipInputStream) {
            throw new CapiException("The input stream to read should be passed as a simple input stream, not already as a ZipInputStream (e.g. FileInputStream is ok).", 1002);
        }

        this.innerInputStream = new BufferedInputStream(loadedInputStream);
        this.zis = new ZipInputStream(innerInputStream);

        try {
            ze = zis.getNextEntry();

            if (ze == null) {
                throw new CapiException("Container is empty.", 50023);
            }

            /* The mimetype file, if present, is expected to be the first entry
             * of the container.
             */
            if (processMimeType()) {
                ze = zis.getNextEntry();
            }

            while (ze != null) {
                boolean startWithMetaInf = ze.getName().startsWith("META-INF/");
                boolean isASiCManifest = isValidManifestFilename(ze.getName());
                boolean isValidSignName = isValidSignatureFilename(ze.getName());

                if ("mimetype".equals(ze.getName())) {
                    processMimeType();
                } else if (startWithMetaInf && (isASiCManifest || isValidSignName)) {
                    // Manifest or signature file in META-INF
                    processMetaInfEntry();
                } else {
                    processDataEntry();
                }

                ze = zis.getNextEntry();
            }

            linkSignatures();

        } catch (CapiException ex) {
            throw ex;
        } catch (IOException ex) {
            throw new CapiException("IOException occurred: " + ex.getMessage(), 1003);
        } finally {
            try {
                zis.close();
            } catch (IOException ex) {
                LOGGER.error("Unable to close input ZIP stream.", ex);
            }
        }

        try {
            return this.envFactory.buildASiCContainer();
        } catch (OperationNotSupportedException ex) {
            throw new CapiException("Error during ASiC container build, see inner exception.", 1003, ex);
        }
    }
}

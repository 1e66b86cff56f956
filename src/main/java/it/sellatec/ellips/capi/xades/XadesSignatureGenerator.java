/*
 * Signs the XML input given in the options, using the certificate, private key and provider that
 * base class helpers take from those options. The input is wrapped as a XadesDocument, and
 * addSigner returns the signed DOM, which an identity transform writes to the output stream.
 * Adding a signature runs the same path, updating one is not supported, and SHA-3 digests are
 * rejected during validation.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.BaseSignatureOptions;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XadesSignatureGenerator extends SignatureGenerator<XadesSignatureOptions, BaseSignatureOptions> {

    @Override
    protected void innerSign(final XadesSignatureOptions options) throws CapiException {
        XadesDocument doc = null;

        // These lookups sit outside the try, so only the IOException and TransformerException
        // below are wrapped as CapiException code 1003.
        X509Certificate x509Cert = retrieveCert(options);
        PrivateKey privateKey = retrieveKey(options);
        Provider prov = retrieveProvider(options);
        OutputStream os = null;
        try {
            doc = new XadesDocument(options.getInput());

            Document xml_doc = doc.addSigner(options, x509Cert, privateKey, prov);

            os = options.getOutput().getAsOutputStream();

            toStream(xml_doc, os);

            // The stream is flushed here but not closed.
            os.flush();
        } catch (IOException ex) {
            throw new CapiException("Unable to sign XML document IOException", 1003, ex);
        } catch (TransformerException ex) {
            throw new CapiException("Unable to sign XML document TransformerException", 1003, ex);
        }
    }

    @Override
    protected void innerAddSign(XadesSignatureOptions options) throws CapiException {
        // Adding a signature takes exactly the same path as a first signature.
        innerSign(options);
    }

    protected void innerUpdateSign(BaseSignatureOptions option) throws CapiException {
        // Throws an unchecked exception, not a CapiException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Convert to stream.
     *
     * @param docDest documento XML
     * @param os output stream
     * @throws TransformerException xml document malformed
     */
    private void toStream(Document docDest, OutputStream os) throws TransformerException {
        // A transformer made without a stylesheet copies the DOM to the stream unchanged, using
        // default output properties.
        TransformerFactory tf = TransformerFactory.newInstance();

        Transformer trans = tf.newTransformer();

        trans.transform(new DOMSource(docDest), new StreamResult(os));

    }

    @Override
    protected void parameterValidation(XadesSignatureOptions option) throws CapiException {
        // Base checks run first, and only then are the four SHA-3 digests refused with code 3011.
        super.parameterValidation(option);

        if (option.getDigestAlgorithm() == DigestAlgorithm.SHA3_224 ||
                option.getDigestAlgorithm() == DigestAlgorithm.SHA3_256||
                option.getDigestAlgorithm() == DigestAlgorithm.SHA3_384||
                option.getDigestAlgorithm() == DigestAlgorithm.SHA3_512) {
            throw new CapiException("Unsupported Digest Algorithm", 3011);
        }
    }
}

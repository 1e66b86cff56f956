/*
 * Signs XML documents in XAdES form for the signing framework's sign, add-sign and update-sign
 * operations. Signing parses the input into a XadesDocument, signs it with the certificate, key
 * and provider taken from the options, and serializes the resulting DOM to the options' output
 * stream. Updating instead asks the document to add a signature built from the options alone.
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
	protected void innerSign(XadesSignatureOptions options) throws CapiException {
		// Certificate, key and provider are all fetched before the input is read, so a failure
		// here happens before any output is written.
		X509Certificate cert = retrieveCert(options);

		PrivateKey pk = retrieveKey(options);
		Provider provider = retrieveProvider(options);
		try {
			XadesDocument doc = new XadesDocument(options.getInput());

			Document out = doc.sign(options, cert, pk, provider);
		    OutputStream os= options.getOutput().getAsOutputStream();
		    writeDocument(out,os);
			os.flush();
		} catch (IOException e) {
			// I/O and serialization failures share error code 1003 and differ only in message,
			// keeping the original exception as the cause.
			throw new CapiException("Unable to sign XML document IOException", 1003,
					e);
		} catch (TransformerException e) {
			throw new CapiException("Unable to sign XML document TransformerException", 1003,
					e);
		}
	}

	@Override
	protected void innerAddSign(XadesSignatureOptions options) throws CapiException {
		// Adding a signature takes exactly the path of a fresh signature, parsing and signing the
		// input again.
		innerSign(options);
	}

	@Override
	protected void innerUpdateSign(XadesSignatureOptions options) throws CapiException {
		try {
			XadesDocument doc = new XadesDocument(options.getInput());
			// Unlike innerSign, no certificate, key or provider is fetched here.
			Document out = doc.addSignature(options);
			OutputStream os = options.getOutput().getAsOutputStream();
			writeDocument(out,os);
                        os.flush();
		} catch (IOException e) {
			throw new CapiException("Unable to sign XML document IOException", 1003,
					e);
		} catch (TransformerException e) {
			throw new CapiException("Unable to sign XML document TransformerException", 1003,
					e);
		}
	}
        private static void writeDocument(Document out,OutputStream os) throws TransformerException{
		    TransformerFactory transformerFactory = TransformerFactory.newInstance( );
		    // A transformer made without a stylesheet copies the DOM unchanged to the stream.
		    Transformer transformer = transformerFactory.newTransformer();
		    DOMSource source = new DOMSource(out);
		    StreamResult result = new StreamResult(os); 
		    transformer.transform(source, result);
        }
        
       @Override
        protected void parameterValidation(XadesSignatureOptions options) throws CapiException {
                super.parameterValidation(options);
                // Runs after the inherited checks, so SHA-3 digests of every listed size are
                // rejected with code 3011 only once the base options have passed.
                if(options.getDigestAlgorithm() == DigestAlgorithm.SHA3_224 ||
                   options.getDigestAlgorithm() == DigestAlgorithm.SHA3_256 ||
                   options.getDigestAlgorithm() == DigestAlgorithm.SHA3_384 ||
                   options.getDigestAlgorithm() == DigestAlgorithm.SHA3_512)
                    throw new CapiException("Unsupported Digest Algorithm",3011);
        }
}

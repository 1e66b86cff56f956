/*
 * Wraps the input XML in a SOAP envelope whose WS-Security header holds an empty Timestamp element
 * with Id "Timestamp". The envelope is signed through XadesDocument.signEnvelope with the
 * certificate, key and provider taken from the options. The signed DOM is then written to the
 * options' output.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.signature.BaseSignatureOptions;
import it.sellatec.ellips.capi.signature.SignatureGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * Signs the input after wrapping it in a SOAP envelope; add and update requests throw.
 */
public class SoapSignatureGenerator extends SignatureGenerator<XadesSignatureOptions, BaseSignatureOptions> {
   
	@Override
	protected void innerSign(XadesSignatureOptions options) throws CapiException {
		X509Certificate cert = retrieveCert(options);

		PrivateKey pk = retrieveKey(options);
		Provider provider = retrieveProvider(options);
		try {
			// The whole input is read into memory, and the stream is closed even if reading fails.
			InputStream data=options.getInput().getInputAsNewStream();
			byte[] xml;
			try {
				xml = IOUtils.toByteArray(data) ;
			} finally {
				IOUtils.closeQuietly(data);
			}
			// wrap the input in a SOAP envelope carrying a WS-Security header
			String soapEnvelop="<?xml version=\"1.0\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><wsu:Timestamp xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" Id=\"Timestamp\"></wsu:Timestamp></wsse:Security>\t</soapenv:Header>"
					+ new String(xml, "UTF-8").replaceFirst("^\\uFEFF?\\s*<\\?xml[^>]*\\?>", "")+"</soapenv:Envelope>";
			// Both this conversion and the String built from the input use UTF-8.
			ByteInputHandler input=new ByteInputHandler(soapEnvelop.getBytes("UTF-8"));
			// Before parsing, the input's own XML declaration was removed, along with an optional
			// leading BOM and whitespace. This leaves the envelope with one declaration. The input
			// content is placed directly after the Header element.
			XadesDocument doc = new XadesDocument(input);

			// The returned DOM is the signed envelope, and it is the only thing written out. The
			// original input bytes are not copied separately.
			Document out = doc.signEnvelope(options, cert, pk, provider);
		    OutputStream os= options.getOutput().getAsOutputStream();
		    TransformerFactory transformerFactory = TransformerFactory.newInstance();
		    // With no stylesheet, this Transformer copies the DOM to the stream as it is, so no
		    // indentation or reformatting is added.
		    Transformer transformer = transformerFactory.newTransformer();
		    DOMSource source = new DOMSource(out);
		    StreamResult result = new StreamResult(os);
		    transformer.transform(source, result);
			// Flushing after the transform pushes any buffered bytes to the output. The stream
			// itself is left open here.
			options.getOutput().flush();
		} catch (IOException e) {
			// All three failure kinds share one message and code 1003, so callers cannot tell them
			// apart by code.
			throw new CapiException("Unable To sign document.", 1003,
					e);
		} catch (TransformerException e) {
			throw new CapiException("Unable To sign document.", 1003,
					e);
		} catch (CertificateEncodingException e) {
			throw new CapiException("Unable To sign document.", 1003,
					e);
		}
	}

	@Override
	protected void innerAddSign(XadesSignatureOptions options) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet."); 
	}

	@Override
	protected void innerUpdateSign(XadesSignatureOptions options) throws CapiException {
		throw new UnsupportedOperationException("Not supported yet."); 
	}
}

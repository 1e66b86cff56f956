/*
 * Signs a SOAP body with a WS-Security signature. innerSign reads the body bytes from the option's
 * input and wraps them in an envelope whose header holds wsse:Security with an empty
 * wsu:Timestamp. It parses that envelope through XadesDocument, lets addSoapSignature fill the
 * header and sign, and writes the resulting DOM to the option's output.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.datahandlers.inputs.ByteInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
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

public class SoapSignatureGenerator extends SignatureGenerator<XadesSignatureOptions, BaseSignatureOptions> {

    @Override
    protected void innerSign(XadesSignatureOptions option) throws CapiException {

        XadesDocument doc = null;
        // The certificate, key and provider are obtained through the superclass helpers before any
        // input is read.
        X509Certificate x509Cert = retrieveCert(option);
        PrivateKey privateKey = retrieveKey(option);
        Provider prov = retrieveProvider(option);

        OutputStream out = null;
        try {
            InputStream bodyIn = option.getInput().getInputAsNewStream();
            byte[] bodyToSign;
            try {
                // The body stream is read completely, and it is closed even when reading fails.
                bodyToSign = IOUtils.toByteArray(bodyIn);
            } finally {
                bodyIn.close();
            }
            // The input must be a single soapenv:Body element. The Envelope declares the soapenv
            // prefix for it, but wsu is declared only on the Timestamp, so a wsu:Id on the body
            // needs its own declaration. The regex removes a leading byte-order mark, whitespace
            // and XML declaration. For example, a declaration followed by a newline and the body
            // leaves the newline and the body.
            String xml = "<?xml version=\"1.0\"?>"
                    + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soapenv:Header>"
                    + "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                    + "<wsu:Timestamp xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" Id=\"Timestamp\">"
                    + "</wsu:Timestamp>"
                    + "</wsse:Security>"
                    + "\t</soapenv:Header>"
                    + new String(bodyToSign, "UTF-8").replaceFirst("^\\uFEFF?\\s*<\\?xml[^>]*\\?>", "")
                    + "</soapenv:Envelope>";

            InputHandler byteInputHandler = new ByteInputHandler(xml.getBytes("UTF-8"));

            doc = new XadesDocument(byteInputHandler);

            Document xml_doc = doc.addSoapSignature(option, x509Cert, privateKey, prov);
            out = option.getOutput().getAsOutputStream();

            // The DOM is written with default output settings, and then the output handler is
            // flushed.
            toStream(xml_doc, out);
            option.getOutput().flush();
        } catch (IOException ex) {
            // I/O, serialization and certificate encoding failures all become CapiException 1003.
            throw new CapiException("Unable To sign document.", 1003, ex);
        } catch (TransformerException ex) {
            throw new CapiException("Unable To sign document.", 1003, ex);
        } catch (CertificateEncodingException ex) {
            throw new CapiException("Unable To sign document.", 1003, ex);
        }
    }

    @Override
    protected void innerAddSign(XadesSignatureOptions option) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected void innerUpdateSign(BaseSignatureOptions option) throws CapiException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Convert to stream.
     *
     * @param xml documento XML
     * @param os output stream
     * @throws TransformerException xml document malformed
     */
    private void toStream(Document xml, OutputStream os) throws TransformerException {
        // A Transformer created without a stylesheet copies the source tree unchanged to the
        // stream.
        TransformerFactory tf = TransformerFactory.newInstance();

        Transformer trans = tf.newTransformer();

        trans.transform(new DOMSource(xml), new StreamResult(os));

    }
}

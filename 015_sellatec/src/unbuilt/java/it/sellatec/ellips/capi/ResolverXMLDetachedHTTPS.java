package it.sellatec.ellips.capi;

import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.utils.URI;
import org.apache.xml.utils.URI.MalformedURIException;
import org.w3c.dom.Attr;

/**
 * This class resolves HTTPS URIs for signature verification.
 */
public class ResolverXMLDetachedHTTPS extends ResourceResolverSpi {

	
	/**
	 * Set the HTTPS client which handles the connection to the server used to fetch the resources.
	 * @param httpsClient the httpsClient to set.
	 */
	public void engineSetHttpsClient(HttpsClient httpsClient) {
		this.httpsClient = httpsClient;
	}
	
	
	
	/**
	 * Checks the availability for concurrency.
	 * @return true because the class is thread safe
	 */
	public boolean engineIsThreadSafe() {
		return true;
	}
	
	
	/**
	 * Resolves URIs for signature verification.
	 * The HTTP GET method is used to get the document.
	 * @param input URI attribute.
	 * @param baseURI URI of the file containing the signature.
	 * @return XMLSignatureInput object representing the document to be verified.
	 * @throws ResourceResolverException if the document cannot be fetched
	 */
	public XMLSignatureInput engineResolve(Attr input, String baseURI) throws ResourceResolverException {
		try {
			final String oldURI = input.getNodeValue();
			
			URI uri = resolveUri(oldURI, baseURI);
			URI uri2 = new URI(uri);
			uri2.setFragment(null);

			byte[] doc = httpsClient.doGet(uri2.toString(),null);
			XMLSignatureInput documentContent = new XMLSignatureInput(doc);
			
			documentContent.setSourceURI(uri.toString());
			return documentContent;
		} catch (IOException e) {
			throw new ResourceResolverException(encodedStrings[6], e, input, baseURI);
		}
		catch (Exception e) {
			Trace.print(e);
			throw new ResourceResolverException(encodedStrings[6], e, input, baseURI);
		}
	}

	
	/**
	 * Checks if this class can resolve the input URI.
	 * @param input URI attribute.
	 * @param baseURI URI of the file containing the signature.
	 * @return true if this class can resolve the input URI, false otherwise
	 */
	public boolean engineCanResolve(Attr input, String baseURI) {
		if (input == null) {
			log.debug(encodedStrings[2]);
			return false;
		}
		final String uri = input.getNodeValue();

		if (uri.equals("")) {
			log.debug(encodedStrings[4]);
			return false;
		}

		if (uri.charAt(0) == '#') {
			log.debug(encodedStrings[4]);
			return false;
		}
		if (log.isDebugEnabled()) {
			log.debug(encodedStrings[3] + uri);
		}

		if (uri.startsWith(encodedStrings[1])) {
			if (log.isDebugEnabled()) {
				log.debug(encodedStrings[0] + uri);
			}
			return true;
		} else if (log.isDebugEnabled()) {
			log.debug(encodedStrings[5] + uri);
		}
		
		return false;
	}

	
	private URI resolveUri(String href, String base) throws MalformedURIException {
		if (base == null || base.equals("")) {
			return new URI(href);
		}

		return new URI(new URI(base), href);
	}
	
	
	private HttpsClient httpsClient = null;
	static Log log = LogFactory.getLog(ResolverXMLDetachedHTTPS.class.getName());

	static {
		final String obfuscatedStrings[] = {
		/* 0 */"",
		/* 1 */"",
		/* 2 */"",
		/* 3 */"",
		/* 4 */"",
		/* 5 */"",
		/* 6 */"" };
		final StringBuilder temp = new StringBuilder();
		int offset = 0;
		while (offset < obfuscatedStrings.length) {
			final String s = obfuscatedStrings[offset];
			final char[] data = s.toCharArray();
			final int len = data.length;
			for (int i = 0; i < len; i++) {
				int mask = 0;
				switch (i % 5) {
					case 0 : {
						mask = 0x77;
						break;
					}
					case 1 : {
						mask = 0x50;
						break;
					}
					case 2 : {
						mask = 0x4D;
						break;
					}
					case 3 : {
						mask = 0x06;
						break;
					}
					default : {
						mask = 0x05;
						break;
					}
				}
				temp.append((char) (data[i] ^ mask));
			}

			final String result = temp.toString().intern();

			temp.setLength(0);
			obfuscatedStrings[offset++] = result;
		}
		encodedStrings = obfuscatedStrings;
	}

	private static String encodedStrings[];
}

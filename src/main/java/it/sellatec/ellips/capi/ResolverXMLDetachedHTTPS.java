/*
 * Fetches https resources that XML signatures reference, so the Apache XML Security library can
 * digest them. The library first asks engineCanResolve whether it handles a reference, and only
 * values starting with "https:" are accepted. engineResolve then resolves the reference against
 * the base URI, downloads it through the HttpsClient given to engineSetHttpsClient, and wraps the
 * returned bytes. That client must be set before any resolve call.
 */
package it.sellatec.ellips.capi;

import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.utils.URI;
import org.w3c.dom.Attr;

/**
 * This resolver extends org.apache.xml.security.utils.resolver.ResourceResolverSpi and
 * resolves https resources
 */
public class ResolverXMLDetachedHTTPS extends ResourceResolverSpi {

    static Log log = LogFactory.getLog(ResolverXMLDetachedHTTPS.class.getName());

	private HttpsClient https = null;


	/**
	 * Supplies the client that engineResolve uses for every download; the field stays null until
	 * this is called.
	 */
	public void engineSetHttpsClient(HttpsClient https) {
		this.https = https;
	}


    /** @inheritDoc */
    public boolean engineIsThreadSafe() {
        return true;
    }

    /** @inheritDoc */
    public XMLSignatureInput engineResolve(Attr uri, String BaseURI)
            throws ResourceResolverException {

		try {

			URI newUri = getNewURI(uri.getNodeValue(), BaseURI);
			// The request uses a copy without the fragment, while the result's source URI keeps
			// the full resolved value, fragment included.
			URI destinationUri = new URI(newUri); //because we need to remove the fragment
			destinationUri.setFragment(null);

			byte resultBytes[] = https.doGet(destinationUri.toString(), null);

			XMLSignatureInput result = new XMLSignatureInput(resultBytes);
			result.setSourceURI(newUri.toString());
			return result;
		} catch (IOException e) {
			throw new ResourceResolverException("generic.EmptyMessage", e, uri,
					BaseURI);
		} catch (Exception e) {
			Trace.print(e);
			throw new ResourceResolverException("generic.EmptyMessage", e, uri,
					BaseURI);
		}
        
    }

    /** @inheritDoc */
    public boolean engineCanResolve(Attr uri, String BaseURI) {
		if (uri == null) {
            log.debug("quick fail, uri == null");
            return false;
        }
        String uriNodeValue = uri.getNodeValue();

        // Empty values and same-document references starting with '#' are refused here.
        if (uriNodeValue.equals("") || (uriNodeValue.charAt(0) == '#')) {
            log.debug("quick fail for empty URIs and local ones");
            return false;
        }

		if (log.isDebugEnabled())
		    log.debug("I was asked whether I can resolve " + uriNodeValue);

		if (uriNodeValue.startsWith("https:")) {
			if (log.isDebugEnabled())
			    log.debug("I state that I can resolve " + uriNodeValue);
			
			return true;
		}
		
		if (log.isDebugEnabled())
		    log.debug("I state that I can't resolve " + uriNodeValue);

		return false;
	}


	private URI getNewURI(String uri, String BaseURI)
			throws URI.MalformedURIException {

		URI newUri = null;
		if (BaseURI==null || "".equals(BaseURI))
			newUri = new URI(uri);
		else
			newUri = new URI(new URI(BaseURI), uri);
		return newUri;
	} // getNewURI
}

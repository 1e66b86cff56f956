/*
 * Reads detached XML signature references from the local file system and can update a Swing
 * progress dialog as each file is opened. The library calls engineCanResolve, directly or through
 * engineCanResolveURI, which claims file-scheme references and turns down empty, fragment-only,
 * http and https ones. engineResolve then resolves the reference against the base, strips the
 * fragment, decodes the result into a path and opens that file as the signature input. The
 * per-instance counter current carries over between calls and drives the progress note and
 * percentage.
 */
package it.sellatec.ellips.capi.xml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.swing.ProgressMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xml.security.utils.resolver.implementations.ResolverLocalFilesystem;
import org.apache.xml.utils.URI;
import org.w3c.dom.Attr;

public class ResolverXMLDetachedFile extends ResourceResolverSpi {

    /**
     * The logger is registered under the library's ResolverLocalFilesystem class name, so its
     * output appears in that category.
     */
    static Log log = LogFactory.getLog(ResolverLocalFilesystem.class.getName());
	private ProgressMonitor progressMonitor = null;
	private String[] notes = null;
	private int tot;
	private int current;
	/**
	 * Static switch read by print; setDbg changes it for every instance at once.
	 */
	private static boolean debugFlag = false;

    /**
     * Length of "file:/", which is 6; it is used to cut the scheme off a decoded URI.
     */
    public static int FILE_URI_LENGTH = "file:/".length();

	/**
	* ResolverXMLDetachedFile con ProgressMonitor. 
	*/

	public ResolverXMLDetachedFile(ProgressMonitor progressMonitor, String notes[], int tot) {
		super();
		this.progressMonitor = progressMonitor;
		this.notes = notes;
		this.tot = tot;
		this.current = 0;
		print("called with progressMonitor ...");
	}

	public ResolverXMLDetachedFile() {
		super();
	} // public ResolverXMLDetachedFile() {


    public boolean engineIsThreadSafe() {
        return true;
    }

	public static void setDbg(boolean on) { debugFlag=on; }

    /**
     * Adapts the library's context-based entry points to the Attr and base-URI methods below.
     */
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        return engineResolve(context.attr, context.baseUri);
    }

    public boolean engineCanResolveURI(ResourceResolverContext context) {
        return engineCanResolve(context.attr, context.baseUri);
    }

    public XMLSignatureInput engineResolve(Attr uri, String baseURI)
            throws ResourceResolverException {
		print("[engineResolve] uri class: " + uri.getClass());

		print("[engineResolve] start... ");

			if (progressMonitor != null && notes != null && notes.length >= 2) {
				print("[engineResolve] progressMonitor updating... ");

				print("[engineResolve] notes0: " + notes[0]);
				print("[engineResolve] notes1: " + notes[1]);
				print("[engineResolve] tot: " + tot);
				print("[engineResolve] current: " + current);

				// integer percentage of the resources resolved so far
				double i = (current + 1) * 100 / tot;

				print("[engineResolve] setProgress to: " + i);

				// With notes "File " and " of", the second call shows "File 2 of 4 ...".
				progressMonitor.setNote(notes[0] + (current + 1) + notes[1] + " " + tot + " ...");
				progressMonitor.setProgress(new Double(i).intValue());

				print("[engineResolve] progressMonitor updated done.");
			}

		XMLSignatureInput result = null;
		FileInputStream is = null;

		try {

        	String filename = null;
			String decodeduri = null;

			print("[engineResolve] uri nodevalue: " + uri.getNodeValue());

			URI usedURI = getNewURI(uri.getNodeValue(), baseURI);

			try {
				URI destinationUri = new URI(usedURI); //because we need to remove the fragment

				destinationUri.setFragment(null);

				print("[engineResolve] uri to string: " + destinationUri.toString());

				// Plus signs are escaped first, so URLDecoder keeps them as a literal '+' instead
				// of turning them into spaces; "%20" still becomes a space.
				decodeduri = URLDecoder.decode(destinationUri.toString().replace("+", "%2B"), "UTF-8");

				filename = decodeduri.substring(FILE_URI_LENGTH);
				// Adds a leading slash unless the path already has one or looks like a drive path:
				// "file:/home/a.xml" gives "/home/a.xml", while "file:/C:/a.xml" stays "C:/a.xml".
				if (!filename.startsWith("/") && filename.indexOf(':') != 1) {
					filename = "/" + filename;
				}
			} catch (UnsupportedEncodingException ex) {
				log.debug(ex.getMessage(), ex);
				throw new ResourceResolverException("URISyntaxException", ex, uri.getNodeValue(),
						baseURI);
			}

			print("[engineResolve] uri filename: " + filename);

            is = new FileInputStream(filename);
            BufferedInputStream fileInputStream = new BufferedInputStream(is);
            fileInputStream.mark(0);

            result = new XMLSignatureInput(fileInputStream);

			result.setSourceURI(filename);
		}
		catch (Exception e) {
			log.debug(e.getMessage(), e);
			throw new ResourceResolverException("generic.EmptyMessage", e, uri.getNodeValue(),
					baseURI);
		}

		// Only references that opened successfully are counted, so a failed file does not advance
		// the progress.
		current++;

		if (progressMonitor != null) {
			// Cancellation is checked after the file is opened; the stream is closed and an
			// unchecked exception is thrown instead of a ResourceResolverException.
			if (progressMonitor.isCanceled()) {
				print("[engineResolve] progressMonitor interrupted ...");
				try {
					is.close();
				} catch (IOException ex) { }
				throw new RuntimeException("Interrupted by user");
			}
		}

		print("[engineResolve] done ");
		return result;
	} // public XMLSignatureInput engineResolve(Attr uri, String baseURI)


    /**
     * Turns a file URI into a path by dropping "file:/", replacing each "%20" with a space and
     * applying the same drive-letter rule, so "file:/My%20Docs/a" gives "/My Docs/a".
     */
    private static String translateUriToFilename(String uri) {

		print("[engineResolve] translateUriToFilename start ...");
		
		String subStr = uri.substring(FILE_URI_LENGTH);

        if (subStr.indexOf("%20") > -1) {
            // apply crude unescaping for %20
            int offset = 0;
            int len = 0;
            int end = subStr.length();
            StringBuffer temp = new StringBuffer(end);
            int index;
            do {
                index = subStr.indexOf("%20", offset);
                if (index == -1) {
                    temp.append(subStr.substring(offset));
                } else {
                    temp.append(subStr.substring(offset,index));
                    temp.append(' ');
                    offset = index + 3;
                }
            } while (index != -1);
            subStr = temp.toString();
        }

		print("[translateUriToFilename]  ...");

        if (subStr.charAt(1) == ':') {
			print("[translateUriToFilename] returned: " + subStr);
            return subStr;
        } else {
			print("[translateUriToFilename] returned: /" + subStr);
            return "/" + subStr;
        }
    }


	public boolean engineCanResolve(Attr uri, String BaseURI) {

		if (debugFlag) 
			print("[engineCanResolve] engineCanResolve start...");
		

		if (uri == null) {
			return false;
		}

		String uriNodeValue = uri.getNodeValue();

		if (uriNodeValue.equals("") || (uriNodeValue.charAt(0) == '#') ||
				uriNodeValue.startsWith("http:") || uriNodeValue.startsWith("https:")) {
			print("[engineCanResolve] engineCanResolve return false.");
			return false;
		}

		try {
			if (log.isDebugEnabled())
				log.debug("I was asked whether I can resolve " + uriNodeValue);

			// A relative reference is accepted when the base is a file URI; a null base makes
			// startsWith throw, and the empty catch turns that into false.
			if (uriNodeValue.startsWith("file:") || BaseURI.startsWith("file:")) {
				if (log.isDebugEnabled())
					log.debug("I state that I can resolve " + uriNodeValue);

				print("[engineCanResolve] engineCanResolve return true.");
				return true;
			}
		} catch (Exception e) { }

		log.debug("But I can't");
		print("[engineCanResolve] engineCanResolve return false.");
		return false;
	}	//public boolean engineCanResolve(Attr uri, String BaseURI) {


	public static URI getNewURI(String uri, String BaseURI)
			throws URI.MalformedURIException {

		print("[engineResolve] getNewURI...");

		print("[engineResolve] getNewURI - Baseri: " + BaseURI);

		print("[engineResolve] getNewURI - uri: " + uri);

		URI newUri = null;

		// Without a base the reference must itself be absolute; otherwise it is resolved relative
		// to the base.
		if (BaseURI == null || "".equals(BaseURI)) {
			newUri = new URI(uri);
		} else {
			newUri = new URI(new URI(BaseURI), uri);
		} //if (BaseURI == null || "".equals(BaseURI)) {
		return newUri;
	} // getNewURI


	/**
	 * Output appears only when debugFlag is set and the logger is enabled at debug level.
	 */
	protected static void print(String message) {
		if (debugFlag) {
			log.debug("[ResolverXMLDetachedFile] " + message);
		}
	}	//protected static void print(String message) {

}	//public class ResolverXMLDetachedFile extends ResourceResolverSpi {

/*
 * Resolves Reference URIs while an XML signature is validated. dereference dispatches on the
 * trimmed URI. A '#' fragment is found by ID in the owning document, optionally checked for
 * duplicate IDs, and returned as raw text when the reference applies a base64 transform. An
 * http-prefixed URI is fetched with the HttpsClient and parsed as XML or kept as bytes, and the
 * empty URI yields the whole document. Any other URI is read as a stream: first a document
 * registered with addDocument under that exact name, otherwise the resolvers, then a file resolved
 * against the context base URI, then the file selector. addDocument, setResolvers and setDocument
 * must be called before dereferencing for their sources to take part.
 */
package it.sellatec.ellips.capi.xml;

import zalmeno.validator.parser.utils.EventHandlerSelector;
import zalmeno.validator.parser.utils.EventHandlerSelectorWithMatcher;
import zalmeno.validator.parser.utils.FileSignatureMatcher;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.parsers.DocumentBuilder;

import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.slf4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InternalUriDereferencer implements URIDereferencer {
    private static final Logger logger =
            EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Registered inputs keyed by their name; a URI must equal the name exactly after trimming, and
	 * a second handler with the same name replaces the first.
	 */
	HashMap<String, InputHandler> documents;
	/**
	 * Consulted only after the file lookup fails; when null, such references stay unresolved.
	 */
	private EventHandlerSelector fileSelector;
	/**
	 * Without a client every http reference fails.
	 */
	private HttpsClient https = null;
	private DocumentBuilder db;
    /**
     * Signed document's handler, reported to the file selector's matcher; it must be set before a
     * matcher-capable selector is used, because its name is read directly.
     */
    private InputHandler documentHandler;
    private List<ResourceResolverSpi> resolvers;

	public InternalUriDereferencer(HttpsClient https, EventHandlerSelector fileSelector, DocumentBuilder db) {
		super();
		this.documents = new HashMap<String, InputHandler>();
		this.fileSelector = fileSelector;
		this.https = https;
		this.db = db;
	}

	@Override
	public Data dereference(URIReference ureRef, XMLCryptoContext context)
	throws URIReferenceException {

		// Null arguments are rejected up front, before any cast or lookup.
		if (ureRef == null) {
			throw new NullPointerException("uriRef cannot be null");
		}
		if (context == null) {
			throw new NullPointerException("context cannot be null");
		}

		// Only DOMURIReference is accepted; its "here" node is the URI attribute, used to reach
		// the owning document and the Reference element's transforms.
		DOMURIReference domRef = (DOMURIReference)ureRef;
		Node attr = domRef.getHere();

		if (attr == null && domRef.getURI() == null) {
			throw new URIReferenceException("Unable to resolve reference " + domRef.getURI());
		}

		// Trimming keeps surrounding whitespace in the attribute from changing the dispatch or the
		// map key.
		String uri = domRef.getURI().trim();

		if (uri != null && uri.length() != 0 && uri.charAt(0) == '#') {
			return dereferenceUriId(uri, attr, context);
		} else if (uri != null && uri.length() != 0 && uri.startsWith("http")) {
			// The "http" prefix test covers https URIs as well.
			return dereferenceUriHttp(uri, ureRef);
		} else if (uri != null && uri.equals("")) {
			// The empty URI stands for the whole document that contains the signature.
			return new DOMSubTreeData(attr.getOwnerDocument(), false);
		} else {
			InputStream docInputStream = null;
			// A handler registered under this exact name takes precedence: the resolvers are asked
			// only when no such handler exists.
			if(documents.get(uri) == null && resolvers != null) {
				docInputStream = dereferenceWithResolvers((Attr) attr, context.getBaseURI());
			}
			if(docInputStream != null) {
				// resolved by one of the given resolvers
			} else if(documents.get(uri) == null) {
				try {
					// Any error from the file lookup (missing file, path outside the folder,
					// malformed base URI) hands over to the file selector when one is set;
					// otherwise the stream stays null and the reference fails below.
					docInputStream = dereferenceFile(uri, context.getBaseURI());
		        } catch (Exception ex) {
			        if (fileSelector != null) {
			            docInputStream = dereferenceWithFileSelector(uri);
			        }
				}
			} else {
				InputHandler input = documents.get(uri);
				try {
                    docInputStream = input.getInputAsNewStream();
                } catch (Exception ex) {
                    // A failure to open the registered input is only logged; the null stream then
                    // produces the unresolved-reference exception.
                    logger.error(ex.getMessage(), ex);
                }
			}
			if(docInputStream == null) {
				throw new URIReferenceException("Unable to resolve reference " + uri);
			}
			// External content is passed on as bytes, never parsed as XML here, unlike http
			// content.
			return new OctetStreamData(docInputStream);
		} 

	}

	/**
	 * Looks through the Reference element that owns the URI attribute for a Transforms child and
	 * inspects only its first Transform. For example, a canonicalization transform followed by
	 * base64 returns false, because only the first Algorithm is compared with the xmldsig base64
	 * URI.
	 */
	private boolean isBase64Transform(Node attr) {
        NodeList referenceChilds = ((Attr) attr).getOwnerElement().getChildNodes();
        for (int i=0; i<referenceChilds.getLength(); i++) {
        	if (!"Transforms".equals(referenceChilds.item(i).getLocalName())) {
        		continue;
        	}
        	NodeList transforms = referenceChilds.item(i).getChildNodes();
        	for (int j = 0; j < transforms.getLength(); ++j) {
				Node transform = transforms.item(j);
				if (!"Transform".equals(transform.getLocalName())) {
					continue;
				}
				NamedNodeMap attributes = transform.getAttributes();
				if (attributes == null) {
					continue;
				}
				
				Node alg = attributes.getNamedItem("Algorithm");
				return (alg != null && "http://www.w3.org/2000/09/xmldsig#base64".equals(alg.getTextContent()));
			}
        	// A Transforms element without Transform children ends the search with false; later
        	// siblings are not examined.
        	return false;
        }
        return false;
	}

	private Data dereferenceUriId(String uri, Node attr, XMLCryptoContext context) throws DOMException, URIReferenceException {
		boolean base64Transform = isBase64Transform(attr);
		boolean secureValidation = secureValidation(context);

		// Strips '#' and the XPointer wrappers. For example "#xmlns(ds=...) xpointer(id('sp1'))"
		// drops everything up to the first ')', trims, and then takes the text between the single
		// quotes, leaving "sp1". A URL-encoded leading space "%20" is removed as well.
		String uriPointer = uri.substring(1);
		if (uriPointer.startsWith("xmlns(")) {
        	uriPointer = uriPointer.substring(uriPointer.indexOf(')') + 1, uriPointer.length()).trim();
        	if (uriPointer.startsWith("%20")) {
        	    uriPointer = uriPointer.substring(3);
        	}
		}
		if (uriPointer.startsWith("xpointer(id(")) {
		    int start = uriPointer.indexOf('\'');
		    int end = uriPointer.indexOf('\'', start + 1);
		    uriPointer = uriPointer.substring(start + 1, end);
		}

		// getElementById only finds elements whose attribute is registered as an ID type in the
		// DOM, so an ID attribute not declared or marked as such leaves the reference unresolved.
		Element pointerElement = attr.getOwnerDocument().getElementById(uriPointer);
		if (pointerElement == null) {
			throw new URIReferenceException("Unable to resolve reference " + uri);
		}

		// Under secure validation, the whole document is scanned to confirm no other element
		// carries the same ID.
		if (secureValidation) {
			Element document = pointerElement.getOwnerDocument().getDocumentElement();
			if (!protectAgainstWrappingAttack(document, pointerElement, uriPointer)) {
				String message = "Multiple Elements with the same ID " + pointerElement + " were detected";
                throw new URIReferenceException(message);
			}
		}
		if(base64Transform) {
			// Under a base64 transform, the element's text is returned as bytes in the platform
			// default charset, leaving decoding to the transform.
			return new OctetStreamData(new ByteArrayInputStream(pointerElement.getTextContent().getBytes()));
		}

		// The xpointer form and the bare-name form pass different flags to DOMSubTreeData; the
		// xpointer form uses the same flag as the empty URI.
		if (uri.substring(1).startsWith("xpointer(id(")) {
		    return new DOMSubTreeData(pointerElement, false);
		} else {
		    return new DOMSubTreeData(pointerElement, true);
		}
	}

	/**
	 * The fetched bytes go through parseData; a client error or a missing client becomes a
	 * URIReferenceException that carries the reference.
	 */
	private Data dereferenceUriHttp(String uri, URIReference ureRef) throws URIReferenceException {
		if (https != null) {
			try {
				byte[] data = https.doGet(uri, null);
				return parseData(data);

			} catch (CapiException ex) {
				throw new URIReferenceException("Unable to resolge reference ", ex, ureRef);

			}
		} else {
			throw new URIReferenceException("Unable to resolge reference ", new NullPointerException(), ureRef);

		}
	}

    private InputStream dereferenceFile(String uri, String baseURI) throws CapiException, IOException, URISyntaxException {
        // with a base URI (the signed document's folder) a relative reference resolves against it and
        // stays inside it; an absolute one, as folder signatures write them, is read where it points
        File folder = (baseURI == null) ? null : new File(new URI(baseURI));
        File file;
        try {
            URI parsedUri = new URI(uri);
            if (parsedUri.isAbsolute()) {
                folder = null;
            }
            // For example, with the base folder /docs the relative URI "../x.xml" resolves to
            // /x.xml, whose canonical path does not start with "/docs/", so the check below
            // rejects it; a string that is not a valid URI, such as one containing a space, is
            // treated as a plain path instead.
            file = new File(folder == null ? parsedUri : folder.toURI().resolve(parsedUri));
        } catch (URISyntaxException ex) {
            if (new File(uri).isAbsolute()) {
                folder = null;
            }
            file = new File(folder, uri);
        }
        // Existence is checked before containment, so a missing file and an escaping path raise
        // different messages with the same code.
        if (!file.exists()) {
            throw new CapiException("Unable to find external file", 1003);
        }
        if (folder != null && !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            throw new CapiException("External file outside the document folder", 1003);
        }
        
        return new FileInputStream(file);
    }

    /**
     * A plain selector returns its handler without any name check. A matcher-capable selector
     * receives a matcher that accepts handlers whose name equals the URI exactly, and that reports
     * the signed document as current with a SHA-256 of its name bytes, not of its contents. An I/O
     * failure yields null, which makes dereference report the reference as unresolved.
     */
    private InputStream dereferenceWithFileSelector(String uri) {
        final String finaluri = uri;
        try {
            InputHandler input;
            if (!(fileSelector instanceof EventHandlerSelectorWithMatcher)) {
                input = fileSelector.selectHandler();
            } else {
                input = ((EventHandlerSelectorWithMatcher) fileSelector).selectHandler(new FileSignatureMatcher() {

                    @Override
                    public boolean match(InputHandler ih) {
                        return ih.getName().equals(finaluri);
                    }

                    @Override
                    public InputHandler getCurrentHandler() {
                        return documentHandler;
                    }

                    @Override
                    public byte[] getCurrentHash() {
                        try {
                            MessageDigest digestEngine = MessageDigest.getInstance("SHA-256", ProvUtils.bcProvider);
                            digestEngine.update(documentHandler.getName().getBytes());
                            return digestEngine.digest();
                        } catch (Throwable t) {
                            logger.error(t.getMessage(), t);
                            // A digest failure is logged and reported as an empty hash instead of
                            // aborting selection.
                            return new byte[0];
                        }
                    }
                }, documentHandler.getName());
            }
            return (input == null) ? null : input.getInputAsNewStream();
        } catch (IOException e) {
            return null;
        }
    }

	/**
	 * Enabled only when the context property holds Boolean true; an unset property or a missing
	 * context reads as false.
	 */
	private boolean secureValidation(XMLCryptoContext context) {
		if (context == null) {
			return false;
		}
		return getBoolean(context, "org.jcp.xml.dsig.secureValidation");
	}

	private boolean getBoolean(XMLCryptoContext xc, String name) {
		Boolean value = (Boolean) xc.getProperty(name);
		return (value != null) && value.booleanValue();
	}

	/**
	 * Walks the subtree under startNode in document order without recursion: first child,
	 * otherwise next sibling, otherwise climb until an ancestor has a next sibling. Only
	 * attributes flagged by isId count, and finding the same ID value on any element other than
	 * knownElement returns false at once. A leading '#' on the value is removed before comparing.
	 */
	private boolean protectAgainstWrappingAttack(Node startNode, Element knownElement, String value) {
		Node startParent = startNode.getParentNode();
		Node processedNode = null;
        String id = value.trim();
        if (id.charAt(0) == '#') {
        	id = id.substring(1);
        }
		while (startNode != null) {
			if (startNode.getNodeType() == Node.ELEMENT_NODE) {
				Element se = (Element) startNode;
				NamedNodeMap attributes = se.getAttributes();
				if (attributes != null) {
					for (int i = 0; i < attributes.getLength(); ++i) {
						Attr attr = (Attr) attributes.item(i);
						if (attr.isId() && id.equals(attr.getValue())) {
							if (se != knownElement) {
								return false;
							}
						}
					}
				}
			}
			processedNode = startNode;
			startNode = startNode.getFirstChild();
			if (startNode == null) {
				startNode = processedNode.getNextSibling();
			}
			while (startNode == null) {
				processedNode = processedNode.getParentNode();
				// Climbing back to the parent of the starting node means the whole subtree has
				// been visited without finding a duplicate.
				if (processedNode == startParent) {
                    return true;
                }
				startNode = processedNode.getNextSibling();
			}
		}
		return true;
	}

	/**
	 * Content that does not parse as XML, such as a binary file, is returned unchanged as an octet
	 * stream instead of failing; only a null response is an error.
	 */
	private Data parseData(byte[] data) throws URIReferenceException  {
		Document doc;
		if (data != null) {
			try {
				doc = db.parse(new ByteArrayInputStream(data));
				return new DOMSubTreeData(doc.getDocumentElement(), false);

			} catch (SAXException ex) {
				return new OctetStreamData(new ByteArrayInputStream(data));
			} catch (IOException ex) {
				return new OctetStreamData(new ByteArrayInputStream(data));
			}

		} else {
			throw new URIReferenceException("Unable to resolge reference data null");
		}
	}
	
	/**
	 * Resolvers asked first for a reference that is neither a fragment, an http URI nor the
	 * empty URI.
	 */
	public void setResolvers(List<ResourceResolverSpi> resolvers) {
		this.resolvers = resolvers;
	}

	/**
	 * Resolvers are asked in list order and the first that claims the URI supplies the stream; an
	 * exception from one resolver is logged and the next is asked, and null means none resolved
	 * it.
	 */
	private InputStream dereferenceWithResolvers(Attr uriAttr, String baseURI) {
		ResourceResolverContext resolverContext = new ResourceResolverContext(uriAttr, baseURI, true);
		for (ResourceResolverSpi resolver : resolvers) {
			try {
				if (resolver.engineCanResolveURI(resolverContext)) {
					return resolver.engineResolveURI(resolverContext).getOctetStream();
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		return null;
	}

	public void addDocument(InputHandler doc) {
		// The handler's name is the key that a Reference URI must match exactly.
		this.documents.put(doc.getName(), doc);
	}

    public void setDocument(InputHandler documentHandler) {
        this.documentHandler = documentHandler;
    }
}

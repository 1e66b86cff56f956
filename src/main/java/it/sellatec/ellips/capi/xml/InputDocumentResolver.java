/*
 * Documents registered through addDocument are kept by name, and both resolver callbacks go
 * through the same lookup in find, so a URI is resolved only when the can-resolve check would also
 * accept it. Each resolution opens a fresh stream from the stored handler.
 */
package it.sellatec.ellips.capi.xml;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Resolves the references of a detached XML signature to documents held in memory: a reference
 * URI names a document by its name (or its last path segment); a lone document answers any
 * reference outside the signature's own document.
 */
public class InputDocumentResolver extends ResourceResolverSpi {

	/**
	 * Keyed by each handler's name, so adding a second document with the same name replaces the
	 * first.
	 */
	private final Map<String, InputHandler> documents = new LinkedHashMap<String, InputHandler>();

	public void addDocument(InputHandler document) {
		documents.put(document.getName(), document);
	}

	@Override
	public boolean engineCanResolveURI(ResourceResolverContext context) {
		return find(context.uriToResolve) != null;
	}

	@Override
	public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
		// find gives null here only for a URI that engineCanResolveURI rejects.
		InputHandler document = find(context.uriToResolve);
		try {
			// A new stream for each call lets the same document be resolved more than once.
			XMLSignatureInput input = new XMLSignatureInput(document.getInputAsNewStream());
			input.setSourceURI(context.uriToResolve);
			return input;
		} catch (IOException e) {
			throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
		}
	}

	private InputHandler find(String uri) {
		// Same-document references such as "#id" and empty URIs are left to other resolvers.
		if (uri == null || uri.isEmpty() || uri.startsWith("#"))
			return null;
		InputHandler document = documents.get(uri);
		if (document == null) {
			try {
				// With no slash, lastIndexOf gives -1 and the whole URI is decoded;
				// "dir/a%20b.xml" becomes "a b.xml".
				String name = URLDecoder.decode(uri.substring(uri.lastIndexOf('/') + 1), "UTF-8");
				document = documents.get(name);
			} catch (IOException | IllegalArgumentException e) {
				document = null;
			}
		}
		if (document == null && documents.size() == 1)
			document = documents.values().iterator().next();
		return document;
	}
}

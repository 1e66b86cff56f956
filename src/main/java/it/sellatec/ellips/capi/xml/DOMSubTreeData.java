package it.sellatec.ellips.capi.xml;

import org.w3c.dom.Node;

/**
 * The subtree of a DOM node, with or without its comments, as the node-set data of a reference.
 */
public class DOMSubTreeData extends org.apache.jcp.xml.dsig.internal.dom.DOMSubTreeData {

	public DOMSubTreeData(Node root, boolean excludeComments) {
		super(root, excludeComments);
	}
}

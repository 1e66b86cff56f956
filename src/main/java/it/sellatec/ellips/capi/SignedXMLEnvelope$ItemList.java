package it.sellatec.ellips.capi;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignedXMLEnvelope$ItemList implements NodeList {
	final SignedXMLEnvelope envelope;
	
	// nodi
	Vector items = null;

	/**
	 * Costruttore corretto dell&#39;ItemList
	 * @param items
	 */
	SignedXMLEnvelope$ItemList(SignedXMLEnvelope envelope, Vector items) {
		this.envelope = envelope;
		this.items = items;
	}

	/**
	 * Ritorna l&#39;item con l&#39;indice dato
	 */
	public Node item(int index) {
		return (Node) this.items.elementAt(index);
	}

	/**
	 * Ritorna la lunghezza del Vector contenuto
	 */
	public int getLength() {
		return this.items.size();
	}

	/**
	 * Aggiunge un elemento all&#39;ItemList
	 * @param item
	 */
	public void add(Node item) {
		this.items.add(item);
	}
}

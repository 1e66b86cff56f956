package it.sellatec.ellips.capi.xml.parser;

import it.sellatec.ellips.capi.core.CapiException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Modella il contenitore delle controfirme XADES
 * 
 *
 */
public class CounterSignedXMLEnvelope extends SignedXMLEnvelope {
  

	/**
	 * Costruttore della classe CounterSignedXMLEnvelope
	 * @param originalDocument
	 * @param counterSignedSignerIndex
	 * @param counterSigEl
	 * @param rootNodeList
	 * @throws CapiException
	 */
	CounterSignedXMLEnvelope(Document originalDocument, int counterSignedSignerIndex, Element counterSigEl, NodeList rootNodeList) throws CapiException {
		// Adds no behaviour of its own. The separate type marks envelopes holding
		// counter-signatures, which parseCounterSigner accepts and recurses into.
		super(originalDocument, counterSignedSignerIndex, counterSigEl, rootNodeList);
	}

	
	
	
}

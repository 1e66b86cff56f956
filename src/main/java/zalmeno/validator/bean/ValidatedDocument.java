/*
 * Represents one validated document as a node in a tree: it holds its signers, its sub-results
 * (nested documents that point back through parent) and an optional TransientDocument that close
 * releases. The overall checks walk this tree. valid checks a signer, recurses through its
 * counter-signers and time stamps, and checks the digest of each reference whose id equals this
 * document's id. isOverAllOk and isReferenceSignersAllOK then scan the sub-results' own messages
 * for errors. getReferenceSigners adds to the signer set the ASiC signers of the parent that
 * reference this document, and hasBeanWarnings walks that set and the sub-results.
 */
package zalmeno.validator.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmeno.validator.constants.ContainerFormat;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class ValidatedDocument extends ValidatedBean implements Closeable {

	/**
	 * Package-private flag set by callers; nothing in this class derives it from the signer list.
	 */
	boolean signed;
	private String id;
	/**
	 * Backing document, left out of JSON; close and finalize release it, and it supplies the short
	 * name and the input handler.
	 */
	private TransientDocument internalDocument;
	/**
	 * Final lists that change only through the add methods, so setSubResults and setSigners append
	 * to them instead of replacing them.
	 */
	private final LinkedList<ValidatedDocument> subResult;
	private final LinkedList<ValidatedSigner> signers;
	/**
	 * Containing document, left out of JSON through its getter; getReferenceSigners reads the
	 * parent's signers through it.
	 */
	private ValidatedDocument parent;

	public ValidatedDocument() {
		super();
		subResult = new LinkedList<ValidatedDocument>();
		signers = new LinkedList<ValidatedSigner>();
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	/**
	 * Splits the signer list by format: entries whose format is SignatureFormat.TST go here and
	 * all others go to getSignersOnly, so the two results together cover the whole list; each
	 * signer needs a non-null format.
	 */
	public LinkedList<ValidatedSigner> getTimeStampsOnly() {
		LinkedList<ValidatedSigner> TSonly = new LinkedList<ValidatedSigner>();
		for (int iSigner = 0; iSigner < signers.size(); iSigner++)
			if (signers.get(iSigner).getFormat().equals(SignatureFormat.TST))
				TSonly.add(signers.get(iSigner));
		return TSonly;
	}

	public LinkedList<ValidatedSigner> getSignersOnly() {
		LinkedList<ValidatedSigner> signersOnly = new LinkedList<ValidatedSigner>();
		for (int iSigner = 0; iSigner < signers.size(); iSigner++)
			if (!signers.get(iSigner).getFormat().equals(SignatureFormat.TST))
				signersOnly.add(signers.get(iSigner));
		return signersOnly;
	}

	public LinkedList<ValidatedSigner> getSigners() {
		return signers;
	}

	public void setSigners(LinkedList<ValidatedSigner> all) {
		for (int i = 0; i < all.size(); i++)
			addSigner(all.get(i));
	}

	@JsonIgnore
	public void addSigner(ValidatedSigner obj) {
		// An object already present by equals is skipped, so adding the same signer twice leaves
		// one entry.
		if (!signers.contains(obj))
			signers.add(obj);
	}

	/**
	 * Controlla la validazione di tutti i controfirmatari mediante la misna
	 * logica della funzione isValid
	 * 
	 * @return
	 */
	public boolean isOverAllOk() {
		// Returns true when there are no signers and no sub-results. Only this document's own
		// signers are checked, not the parent's ASiC signers that isReferenceSignersAllOK
		// includes.
		boolean blnReturn = true;
		for (ValidatedSigner signer : this.signers) {
			blnReturn = valid(signer);
			if (!blnReturn)
				break;
		}

		if (blnReturn) {
			// Here sub-results are judged one level deep and only by their own messages; their
			// signers are checked only by the overload called with checkSubValidations true.
			for (ValidatedDocument refDoc : this.getSubResults()) {
				for (ValidatorMessage msg : refDoc.getMessages())
					if (msg.getLevel().equals(MessageLevel.ERROR)) {
						blnReturn = false;
						break;
					}
				if (!blnReturn)
					break;
			}
		}
		return blnReturn;
	}

	/**
	 * Controlla la validazione di tutti i controfirmatari mediante la misna
	 * logica della funzione isValid
	 * 
	 * @param checkSubValidations
	 *            Deve effettuare la verifica iterativa sui sottoscitti in
	 *            maniera ricorsiva
	 * @return
	 */
	public boolean isOverAllOk(boolean checkSubValidations) {
		// Example: with true, a grandchild whose signer has an ERROR message makes its child
		// return false, and that false passes up to the root; with false this gives the same
		// result as isOverAllOk().
		boolean blnReturn = this.isOverAllOk();
		if (checkSubValidations && blnReturn) {
			for (ValidatedDocument refDoc : this.getSubResults()) {
				if (!refDoc.isOverAllOk(checkSubValidations)) {
					blnReturn = false;
					break;
				}
			}
		}
		return blnReturn;
	}

	/**
	 * Controlla se la firma è valida insieme a tutti i suoi controfirmatari e
	 * alle sue marche temporali, e se il digest dei documenti referenziati con
	 * lo stesso id di questo documento corrisponde.
	 * 
	 * @param signer
	 *            Firma da controllare
	 * @return
	 */
	private boolean valid(ValidatedSigner signer) {
		// For a ValidatedSigner, isValid also needs a certificate with no ERROR message; nested
		// items are examined only when this first test passes.
		boolean blnReturn = signer.isValid();
		if (blnReturn) {
			for (ValidatedSigner innerSigner : signer.getCounterSigners()) {
				// Counter-signers and time stamps recurse through this same method, so an invalid
				// signer at any depth makes the top signer fail.
				blnReturn = this.valid(innerSigner);
				if (!blnReturn)
					break;
			}
			if (blnReturn && signer.getTimeStamps() != null) {
				for (Iterator<ValidatedSigner> iterator = signer.getTimeStamps().iterator(); iterator.hasNext();) {
					ValidatedSigner timeStamp = iterator.next();
					blnReturn = this.valid(timeStamp);
					if (!blnReturn)
						break;
				}
			}

			if (blnReturn) {
				for (ReferenceDoc refDoc : signer.getRefDocs()) {
					// Only references whose id equals this document's id count. When id is null no
					// digest is checked at all, and references to other documents never affect the
					// result.
					if (this.id != null && this.id.equals(refDoc.getId())) {
						blnReturn = refDoc.isMessageDigestMatch();
						if (!blnReturn)
							break;
					}
				}
			}
		}
		return blnReturn;
	}

	/**
	 * Controlla al livello del documento se sono segnalati dei warning
	 * 
	 * @return
	 */
	@Override
	public boolean hasBeanWarnings() {
		boolean blnReturn = false;
		// Walks the reference signers with their direct counter-signers and time stamps, one level
		// each, and then recurses into the sub-results; the first warning found ends the search.
		// Each break leaves only its own loop, which is why blnReturn is tested again after each
		// inner loop.
		for (ValidatedSigner signer : this.getReferenceSigners()) {
			blnReturn = signer.hasBeanWarnings();
			if (blnReturn)
				break;
			for (ValidatedSigner cSigner : signer.getCounterSigners()) {
				blnReturn = cSigner.hasBeanWarnings();
				if (blnReturn)
					break;
			}
			if (blnReturn)
				break;
			for (ValidatedSigner tSigner : signer.getTimeStamps()) {
				blnReturn = tSigner.hasBeanWarnings();
				if (blnReturn)
					break;
			}
			if (blnReturn)
				break;
		}
		if (!blnReturn) {
			for (ValidatedDocument refDoc : this.getSubResults()) {
				blnReturn = refDoc.hasBeanWarnings();
				if (blnReturn)
					break;
			}
		}
		return blnReturn;
	}

	/**
	 * Restituisce l'identificativo univoco del documento nel contesto della
	 * validazione.
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LinkedList<ValidatedDocument> getSubResults() {
		return subResult;
	}

	public void setSubResults(LinkedList<ValidatedDocument> subRes) {
		for (int i = 0; i < subRes.size(); i++)
			addSubResult(subRes.get(i));
	}

	@JsonIgnore
	public void addSubResult(ValidatedDocument subRes) {
		if (!subResult.contains(subRes))
			subResult.add(subRes);
	}

	@JsonIgnore
	public TransientDocument getInternalDocument() {
		return internalDocument;
	}

	@JsonIgnore
	public void setInternalDocument(TransientDocument doc) {
		this.internalDocument = doc;
	}

	@JsonIgnore
	@Override
	public void finalize() throws Throwable {
		// finalize and close share this logic; setting the field to null makes whichever of them
		// runs second do nothing.
		if (this.internalDocument != null) {
			Util.closeQuietly(this.internalDocument);
			this.internalDocument = null;
		}
		super.finalize();
	}
	
	@JsonIgnore
	@Override
	public void close() throws IOException {
		if (this.internalDocument != null) {
			Util.closeQuietly(this.internalDocument);
			this.internalDocument = null;
		}
	}

	/**
	 * Restituisce il nome breve del TransientDocument interno. Per
	 * eventuali personalizzazioni utilizzare il TransientDocument
	 * 
	 * @return
	 */
	public String getShortName() {
		// Returns null when no internal document is set; setShortName also does nothing in that
		// case, so a name set before setInternalDocument is lost.
		if (this.internalDocument != null)
			return this.internalDocument.getShortName();
		return null;
	}

	/**
	 * Imposto il nome breve.
	 * @param shortName Nome breve
	 */
	public void setShortName(String shortName) {
		if (this.internalDocument != null)
			this.internalDocument.setShortName(shortName);
	}

	@JsonIgnore
	public ValidatedDocument getParent() {
		return parent;
	}

	public void setParent(ValidatedDocument parent) {
		this.parent = parent;
	}

	/**
	 * Same checks as isOverAllOk, but over getReferenceSigners, so the parent's ASiC signers that
	 * reference this document must pass as well.
	 */
	public boolean isReferenceSignersAllOK() {
		boolean blnReturn = true;
		for (ValidatedSigner signer : this.getReferenceSigners()) {
			blnReturn = this.valid(signer);
			if (!blnReturn)
				break;
		}
		if (blnReturn) {
			for (ValidatedDocument refDoc : this.getSubResults()) {
				for (ValidatorMessage msg : refDoc.getMessages())
					if (msg.getLevel().equals(MessageLevel.ERROR)) {
						blnReturn = false;
						break;
					}
				if (!blnReturn)
					break;
			}
		}
		return blnReturn;
	}

	/**
	 * True when the id of every sub-result appears among the reference ids of this document's own
	 * signers, and true when there are no sub-results. Parent signers are not consulted here.
	 */
	public boolean isAllSubDocumentHaveReferenceSigner() {
		boolean blnReturn = true;
		for (ValidatedDocument refDoc : this.getSubResults()) {
			boolean blnTrovatoSigner = false;
			for (ValidatedSigner signer : this.getSigners()) {
				for (ReferenceDoc signedDoc : signer.getRefDocs())
					if (signedDoc.getId().equals(refDoc.getId())) {
						blnTrovatoSigner = true;
						break;
					}
			}
			if (!blnTrovatoSigner) {
				blnReturn = false;
				break;
			}
		}
		return blnReturn;
	}

	@JsonIgnore
	public LinkedList<ValidatedSigner> getReferenceSigners() {
		// Example: a parent signer with ContainerFormat.ASIC references documents A and B; for the
		// child whose id is B, the result is the child's own signers followed by that parent
		// signer. A parent signer is added once for each matching reference.
		LinkedList<ValidatedSigner> objReturn = new LinkedList<ValidatedSigner>();
		objReturn.addAll(this.getSigners());
		if (this.getParent() != null) {
			for (ValidatedSigner signer : this.getParent().getSigners())
				if (signer.getContainerFormat().equals(ContainerFormat.ASIC)) {
					for (ReferenceDoc signedDoc : signer.getRefDocs())
						if (signedDoc.getId().equals(this.getId()))
							objReturn.add(signer);
				}
		}
		return objReturn;
	}

	@JsonIgnore
	public InputHandler getHandler() {
		// Only a ParsedTransientDocument supplies an InputHandler; any other kind of internal
		// document, or none, gives null.
		if (this.internalDocument instanceof zalmeno.validator.bean.ParsedTransientDocument)
			return ((ParsedTransientDocument) this.internalDocument).getInputHandler();
		else
			return null;
	}

}

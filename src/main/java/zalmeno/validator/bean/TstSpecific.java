/*
 * Carries a single flag, false until set, saying whether it is related to the document.
 */
package zalmeno.validator.bean;

public class TstSpecific {
	private boolean relatedToDoc = false;

	public boolean isRelatedToDoc() {
		return relatedToDoc;
	}

	public void setRelatedToDoc(boolean relatedToDoc) {
		this.relatedToDoc = relatedToDoc;
	}
	
}

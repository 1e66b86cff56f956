package it.sellatec.ellips.capi.pdf.report;

import zalmeno.validator.bean.ValidatedSigner;

/**
 * Holds a validated signer report and its level in the signature tree.
 */
public class ValidatedSignerReport {

	/**
	 * The signer level in the tree
	 */
	private int treeLevel;

	/**
	 * The validated signer
	 */
	private ValidatedSigner signer;

	/**
	 * Constructor.
	 * 
	 * @param signer
	 *            the signer
	 * @param treeLevel
	 *            the level in the tree
	 */
	public ValidatedSignerReport(ValidatedSigner signer, int treeLevel) {
		// The signer comes before the tree level in the parameters; both are stored unchecked and
		// never change.
		this.treeLevel = treeLevel;
		this.signer = signer;
	}

	/**
	 * @return the treeLevel
	 */
	public int getTreeLevel() {
		return treeLevel;
	}

	/**
	 * @return the signer
	 */
	public ValidatedSigner getSigner() {
		return signer;
	}
}

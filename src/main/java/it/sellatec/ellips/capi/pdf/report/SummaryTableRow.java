/*
 * Holds one row of a summary table: the validated signer, its display strings, a page number and
 * an indentation level. Values are fixed at construction and are exposed only through getters.
 */
package it.sellatec.ellips.capi.pdf.report;

import zalmeno.validator.bean.ValidatedSigner;

public class SummaryTableRow {
	
	private ValidatedSigner validatedSigner;
	private String level;
	private String typeName;
	private String signer;
	private String ca;
	private String result;
	private int page;
	private int indentationLevel;
	private String type;
	
	/**
	 * Arguments are stored without checks, so null strings and any page or indentation number,
	 * negative included, reach the getters unchanged.
	 */
	public SummaryTableRow(ValidatedSigner validatedSigner, String level, String typeName, String signer, String ca, String result, int page, int indentationLevel, String type) {
		this.validatedSigner = validatedSigner;
		this.level = level;
		this.typeName = typeName;
		this.signer = signer;
		this.ca = ca;
		this.result = result;
		this.page = page;
		this.indentationLevel = indentationLevel;
		this.type = type;
	}
	
	public ValidatedSigner getValidatedSigner() {
		return validatedSigner;
	}
	
	public String getLevel() {
		return level;
	}
	public String getTypeName() {
		return typeName;
	}
	public String getSigner() {
		return signer;
	}
	public String getCa() {
		return ca;
	}
	public String getResult() {
		return result;
	}
	public int getPage() {
		return page;
	}
	public int getIndentationLevel() {
		return indentationLevel;
	}

	public String getType() {
		return type;
	}

}

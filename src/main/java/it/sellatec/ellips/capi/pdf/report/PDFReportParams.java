package it.sellatec.ellips.capi.pdf.report;

import zalmeno.validator.bean.ValidatedDocument;

import it.sellatec.ellips.capi.core.msg.LanguagesCode;

import java.io.InputStream;

import org.slf4j.Logger;

/**
 * What a PDFReport is made from: the validated document and how the report shows it.
 */
public class PDFReportParams {

	/** the validation result to report */
	public ValidatedDocument validatedDoc;
	/** name of the validated file (only its last path segment is shown) */
	public String validatedDocName;
	/** true to report the signers of the document itself, not those of the documents inside it */
	public boolean currentDocumentOnly;
	/** name of the verifying application, shown in every page header when set */
	public String appName;
	/** language of the report dictionary */
	public LanguagesCode language;
	/** logo drawn on the summary page, if any */
	public InputStream reportLogo;
	public boolean showCapiVer;
	public boolean isFEAActivated;
	public Logger logger;
}

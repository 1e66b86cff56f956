package it.sellatec.ellips.capi.pades;

import it.sellatec.ellips.capi.pdf.CapiPDFApparence;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * Copia nel documento originale i campi firma (con le loro apparenze) creati da PadesUtils in un
 * documento temporaneo: il campo i-esimo del documento temporaneo corrisponde all'apparenza
 * i-esima e va sulla pagina che questa indica.
 */
public class AppearanceCloner {

	private final List<CapiPDFApparence> apparences;
	private final PDDocument original;
	private final PDDocument appearanceDocument;

	public AppearanceCloner(List<CapiPDFApparence> apparences, PDDocument original, PDDocument appearanceDocument) {
		this.apparences = apparences;
		this.original = original;
		this.appearanceDocument = appearanceDocument;
	}

	public void cloneToOriginalDocument() throws IOException {
		PDAcroForm sourceForm = appearanceDocument.getDocumentCatalog().getAcroForm();
		if (sourceForm == null) {
			return;
		}
		PDAcroForm acroForm = original.getDocumentCatalog().getAcroForm();
		if (acroForm == null) {
			acroForm = new PDAcroForm(original);
			original.getDocumentCatalog().setAcroForm(acroForm);
		}
		acroForm.setSignaturesExist(true);
		acroForm.setAppendOnly(true);
		PDFCloneUtility cloner = new PDFCloneUtility(original);
		List<PDField> sourceFields = sourceForm.getFields();
		COSArray fields = acroForm.getCOSObject().getCOSArray(COSName.FIELDS);
		if (fields == null) {
			fields = new COSArray();
			acroForm.getCOSObject().setItem(COSName.FIELDS, fields);
		}
		for (int i = 0; i < sourceFields.size() && i < apparences.size(); i++) {
			// the widget is merged into the field dictionary; its /P points at the temporary page
			// and is replaced by the original page, so that page is not copied too
			COSDictionary source = sourceFields.get(i).getCOSObject();
			COSDictionary field = new COSDictionary();
			for (Map.Entry<COSName, COSBase> entry : source.entrySet()) {
				if (!COSName.P.equals(entry.getKey())) {
					field.setItem(entry.getKey(), cloner.cloneForNewDocument(entry.getValue()));
				}
			}
			PDPage page = original.getPage(apparences.get(i).getPage() - 1);
			PDAnnotationWidget widget = new PDAnnotationWidget(field);
			widget.setPage(page);
			page.getAnnotations().add(widget);
			page.getCOSObject().setNeedToBeUpdated(true);
			fields.add(field);
		}
		fields.setNeedToBeUpdated(true);
		acroForm.getCOSObject().setNeedToBeUpdated(true);
	}
}

/*
 * Page event handler for iText that stamps a "page X of Y" footer on every page and, when the
 * document has an HTML style class set, a faint diagonal watermark. Y is not known while pages are
 * being written, so onOpenDocument creates one shared template, onEndPage places that template
 * after the footer text on each page, and onCloseDocument writes the final count into it, which
 * then shows on every page. The font and graphic state made at open time are reused by the other
 * two callbacks, so onOpenDocument must run first.
 */
package it.sellatec.ellips.fp;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

public class PageXofY extends PdfPageEventHelper {
    /** The PdfTemplate that contains the total number of pages. */
    protected PdfTemplate total;
    /** The font that will be used. */
    protected BaseFont helv;
    /**
     * Graphic state with 30% fill and stroke opacity, used only for the watermark.
     */
    protected PdfGState gstate;

    /**
     * Creates the PdfTemplate that will hold the total number of pages.
     */
    public void onOpenDocument(PdfWriter writer, Document document) {
        total = writer.getDirectContent().createTemplate(20, 10);
        // The bounding box widens the template's visible area by 10 units to the left of and below
        // its origin, beyond the 20 by 10 size it was created with.
        total.setBoundingBox(new Rectangle(-10, -10, 20, 10));
        try {
            helv = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        gstate = new PdfGState();
        gstate.setFillOpacity(0.3f);
        gstate.setStrokeOpacity(0.3f);

    }

    /**
     * Adds the page number to the footer.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        PdfContentByte cb = writer.getDirectContent();
        cb.saveState();
        String text = "Pagina " + writer.getPageNumber() + " di ";
        float textWidth = helv.getWidthPoint(text, 10);
        cb.beginText();
        cb.setFontAndSize(helv, 10);
        // The footer sits at the left margin, 10 points below the bottom margin; measuring the
        // text at the same 10 pt size puts the total template right after it.
        cb.setTextMatrix(document.left(), document.bottom() - 10);
        cb.showText(text);
        cb.endText();
        cb.addTemplate(total, document.left() + textWidth, document.bottom() - 10);
        cb.restoreState();


        // The watermark is drawn under the page content, centered on the page, in gray at 60 pt
        // and turned 45 degrees.
        if (document.getHtmlStyleClass() != null) {
            PdfContentByte contentunder = writer.getDirectContentUnder();
            contentunder.saveState();
            contentunder.setGState(gstate);
            contentunder.setColorFill(BaseColor.GRAY);
            contentunder.beginText();
            contentunder.setFontAndSize(helv, 60);
            contentunder.showTextAligned(Element.ALIGN_CENTER,
                                         "ASSUMES SURRENDER",
                                         document.getPageSize().getWidth() / 2,
                                         document.getPageSize().getHeight() / 2, 45);
            contentunder.endText();
            contentunder.restoreState();
        }

    }

    /**
     * Fills out the total number of pages before the document is closed.
     */
    public void onCloseDocument(PdfWriter writer, Document document) {
        total.beginText();
        total.setFontAndSize(helv, 10);
        total.setTextMatrix(0, 0);
        total.showText(String.valueOf(document.getPageNumber()));
        total.endText();
    }
}

package it.sellatec.ellips.capi.pdf.report;

import java.io.Closeable;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * An A4 page appended to the report document, with the content stream it is drawn through. The
 * stream stays open until close(), so a page can still be drawn on (e.g. its links fixed) after
 * later pages were added.
 */
public class PDFReportPage implements Closeable {

	private final PDPage page;
	private final PDPageContentStream contentStream;
	private boolean closed = false;

	public PDFReportPage(PDDocument document) throws IOException {
		this.page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		this.contentStream = new PDPageContentStream(document, page);
	}

	public PDPage getPDPage() {
		return page;
	}

	public PDPageContentStream getContentStream() {
		return contentStream;
	}

	@Override
	public void close() throws IOException {
		if (!closed) {
			closed = true;
			contentStream.close();
		}
	}
}

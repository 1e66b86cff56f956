package it.sellatec.ellips.capi.pdf.report;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Holds info about a link inside the PDF.
 */
public class PageLink {

	/**
	 * The link absolute position.
	 */
	private final PDRectangle rectangle;

	/**
	 * The page where the link is.
	 */
	private final PDFReportPage sourcePage;

	/**
	 * The page to the link points.
	 */
	private String destinationPage;
	
	/**
	 * Constructor
	 * 
	 * @param rectangle
	 *            the link absolute position
	 * @param sourcePage
	 *            the page where the link is
	 * @param destinationPage
	 *            the page to the link points
	 */
	public PageLink(PDRectangle rectangle, PDFReportPage sourcePage, String destinationPage) {
		// Values are stored as given, with no null checks and no copying.
		this.rectangle = rectangle;
		this.sourcePage = sourcePage;
		this.destinationPage = destinationPage;
	}

	/**
	 * @return the rectangle where the link is
	 */
	public PDRectangle getRectangle() {
		return rectangle;
	}

	/**
	 * @return the source page of the link
	 */
	public PDFReportPage getSourcePage() {
		return sourcePage;
	}

	/**
	 * @return the destination page to where the link points to
	 */
	public String getDestinationPage() {
		return destinationPage;
	}

	/**
	 * @param destinationPage the destinationPage to set
	 */
	public void setDestinationPage(String destinationPage) {
		// Only the destination can change after construction; the rectangle and source page are
		// fixed.
		this.destinationPage = destinationPage;
	}
}

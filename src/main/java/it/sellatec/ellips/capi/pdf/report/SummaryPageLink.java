package it.sellatec.ellips.capi.pdf.report;

/**
 * A link placed inside the summary page used to link to the corresponding
 * crypto report page.
 */
public class SummaryPageLink {

	/**
	 * The summary page.
	 */
	private PDFReportPage page;

	/**
	 * The link reference and destination
	 */
	private PageLink link;

	/**
	 * The x position of the link
	 */
	private float xPos;

	/**
	 * The y position of the link
	 */
	private float yPos;

	/**
	 * Constructor.
	 * 
	 * @param page
	 *            the summary page
	 * @param link
	 *            the link reference and destination
	 * @param xPos
	 *            the x position of the link
	 * @param yPos
	 *            the y position of the link
	 */
	public SummaryPageLink(PDFReportPage page, PageLink link, float xPos, float yPos) {
		// Values are stored as given, with no checks.
		this.page = page;
		this.link = link;
		this.xPos = xPos;
		this.yPos = yPos;
	}

	/**
	 * @return the page
	 */
	public PDFReportPage getPage() {
		return page;
	}

	/**
	 * @return the link
	 */
	public PageLink getLink() {
		return link;
	}

	/**
	 * @return the xPos
	 */
	public float getxPos() {
		return xPos;
	}

	/**
	 * @param xPos
	 *            the xPos to set
	 */
	public void setxPos(float xPos) {
		// Only x has a setter; y, the page and the link stay as constructed.
		this.xPos = xPos;
	}

	/**
	 * @return the yPos
	 */
	public float getyPos() {
		return yPos;
	}
}

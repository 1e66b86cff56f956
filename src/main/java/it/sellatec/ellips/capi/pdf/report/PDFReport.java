/*
 * Renders a signature validation result as a multi-page PDF report built with PDFBox, containing a
 * summary table of every signature and timestamp, one detail page per signer and an appendix of
 * issuer certificates. The constructor flattens the validated document tree into timestamp and
 * signer lists and embeds the fonts. createPdfReportFull then runs the summary, details, appendix
 * and link passes in that order. One cursor (cursorPosX/cursorPosY), shared by all drawing
 * methods, holds the write position in PDF points, and y falls as content moves down the page.
 * Summary rows register zero-width link placeholders, each later pass fills in the real page
 * number as it appends pages, and linkPages draws those numbers and the clickable annotations.
 */
package it.sellatec.ellips.capi.pdf.report;

import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.bean.ValidatedDocument;
import zalmeno.validator.bean.ValidatedSigner;
import zalmeno.validator.constants.SignatureFormat;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.core.Version;
import it.sellatec.ellips.capi.core.msg.MessageFactory;
import it.sellatec.ellips.capi.core.msg.MessageLevel;
import it.sellatec.ellips.capi.core.msg.ReportMessageEnum;
import it.sellatec.ellips.capi.core.msg.ValidatorMessage;
import it.sellatec.ellips.capi.core.msg.ValidatorMessageEnum;
import it.sellatec.ellips.capi.core.qc.PdsLocation;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.utils.Constants;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.slf4j.Logger;

public class PDFReport {

	private static final Color GREEN_BORDER = new Color(42, 134, 59);
	private static final Color GREEN_BACKGROUND = new Color(239, 249, 236);
	private static final Color RED_BORDER = new Color(213, 29, 45);
	private static final Color RED_BACKGROUND = new Color(253, 238, 242);
	private static final Color YELLOW_BORDER = new Color(244, 154, 33);
	private static final Color YELLOW_BACKGROUND = new Color(254, 246, 232);
	private static final Color BLUE_BORDER = new Color(41, 113, 174);
	private static final Color BLUE_BACKGROUND = new Color(206, 232, 255);
	private static final Color GRAY_BACKGROUND = new Color(210, 212, 209);
	private static final Color TEXT_COLOR = new Color(57, 59, 60);
	private static final Color TEXT_BLUE = new Color(57, 117, 194);
	private static final Color WHITE = new Color(255, 255, 255);
	private static final Color LIGHT_GRAY = new Color(231, 230, 230);
	/**
	 * PDF colour spaces take components from 0 to 1, so each 0..255 channel of TEXT_BLUE is
	 * divided by 255; red 57 becomes about 0.224. It is used as the annotation colour of the
	 * summary links.
	 */
	private static final PDColor PD_BLUE = new PDColor(new float[] {
			(TEXT_BLUE.getRed() / 255f), (TEXT_BLUE.getGreen() / 255f),
			(TEXT_BLUE.getBlue() / 255f) }, PDDeviceRGB.INSTANCE);

	/**
	 * A4 in PDFBox is about 595.3 by 841.9 points; every position in this class is in points
	 * measured from the bottom-left corner.
	 */
	private final PDRectangle PAGE_FORMAT = PDRectangle.A4;
	private final boolean IS_LANDSCAPE = false;

	/**
	 * Embedded into pdfDoc by the constructor; every text drawing and width measurement below
	 * relies on them.
	 */
	private PDFont LATO_TEXT_FONT;
	private PDFont LATO_BOLD_TEXT_FONT;

	private static final float FONT_SIZE = 9.f, TITLE_FONT_SIZE = 12.f,
			DETAILS_FONT_SIZE = 12.f, DETAILS_LINE_HEIGHT = 15.f;
	/**
	 * Row capacity of the summary table: 16 rows on the first page, which also carries the file
	 * name and date block, and 18 on later pages; see isSummaryTableFull.
	 */
	private static final int SUMMARY_TABLE_MAX_ENTRY_FIRST_PAGE = 16;
	private static final float SUMMARY_TABLE_MAX_ENTRY = 18;
	private final float MARGIN = 20, MARGIN_BOTTOM = 40;
	/**
	 * TOP is 60 points below the top edge, about 781.9 on A4, and is where resetYPos puts the
	 * cursor.
	 */
	private final float LEFT = MARGIN,
			TOP = PAGE_FORMAT.getHeight() - 60;
	private final float ROW_STEP = 15, COLUMN_STEP = 5;

	/**
	 * Shared write cursor: almost every drawing method reads it and the next/prev helpers move it,
	 * so the order of calls decides where text lands.
	 */
	private float cursorPosX = 0;
	private float cursorPosY = 0;

	private ValidatedDocument validatedDoc = null;
	private PDDocument pdfDoc = null;
	private String appName = "";
	private boolean showCapiVer = false;
	private boolean isFEAActivated = false;
	private InputStream reportLogo;

	private String validatedDocName = "";
	private MessageFactory msgfactory = null;

	private Logger logger = null;

	private SimpleDateFormat df = null;

	private LinkedList<ValidatedSignerReport> allDocsSigners = null;
	private LinkedList<ValidatedSignerReport> allDocsTimestamps = null;

	/**
	 * Counted up while the summary rows are built and copied into the page value of each
	 * SummaryTableRow; the page numbers printed in the table come from adjustSummaryLink instead.
	 */
	private int summaryPageNumber = 0;

	/**
	 * Widths in points of the summary columns in header order; starting at x 25 the columns begin
	 * at 25, 75, 125, 300, 475 and 560, and 590 is where page-number links end. The last two
	 * entries are zero and add no offset.
	 */
	private static final int[] COL_WIDTH = new int[] {
			// Level
			50,
			// Type
			50,
			// Signer
			175,
			// Issuer
			175,
			// Result
			85,
			// Page
			30,
			// Type (for visualization)
			0,
			// Link image
			0 };
	/**
	 * Maps a 1-based page number, as a decimal string in creation order, to its page; linkPages
	 * resolves each link destination through it.
	 */
	private final HashMap<String, PDFReportPage> pageMap = new HashMap<>();
	/**
	 * Link placeholders keyed by the signer's hashCode as a string, plus APPENDIX_LINK_INDEX; a
	 * later put with the same key replaces the earlier entry.
	 */
	private final Map<String, SummaryPageLink> linkInfos = new HashMap<>();

	private static final String APPENDIX_LINK_INDEX = "appendix";
	/**
	 * Number of pages appended through appendPageWithHeaderAndPageNumber; isSummaryTableFull also
	 * reads it to tell the first summary page from later ones.
	 */
	private int pageCount = 0;

	public PDFReport(PDFReportParams reportParams) {

		this.logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

		this.appName = reportParams.appName;
		// Only the last path element is kept, after one trailing separator is dropped: on a system
		// using '/', "/tmp/docs/contract.pdf/" becomes "/tmp/docs/contract.pdf" and then
		// "contract.pdf". The trimmed value is also written back into reportParams.
		if (!Util.isNullOrEmpty(reportParams.validatedDocName)) {
			if (reportParams.validatedDocName.contains(File.separator)) {
				if (reportParams.validatedDocName.endsWith(File.separator)) {
					reportParams.validatedDocName = reportParams.validatedDocName
							.substring(0, reportParams.validatedDocName.length()
									- 1);
				}
				if (reportParams.validatedDocName.contains(File.separator)) {
					reportParams.validatedDocName = reportParams.validatedDocName
							.substring(reportParams.validatedDocName
									.lastIndexOf(File.separator) + 1);
				}

			}
			this.validatedDocName = reportParams.validatedDocName;
		}

		this.logger = reportParams.logger;
		this.showCapiVer = reportParams.showCapiVer;
		this.isFEAActivated = reportParams.isFEAActivated;
		this.reportLogo = reportParams.reportLogo;

		// If the dictionary cannot be set up, the error is only logged and msgfactory stays null.
		try {
			this.msgfactory = new MessageFactory(reportParams.language,
					"reportDictionary");
		} catch (VolException ex) {
			logger
					.error("unable to setup the language for message factory: "
							+ ex.getMessage());
		}

		// Dates in the report use this pattern, with the zone abbreviation appended, in the time
		// zone given by Constants.DEFAULT_TIMEZONE.
		df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
		df.setTimeZone(Constants.DEFAULT_TIMEZONE);

		try {
			validatedDoc = reportParams.validatedDoc;

			// Both lists start at tree level 1; with currentDocumentOnly, only the top document's
			// own signers and timestamps are collected.
			allDocsSigners = getAllDocSigners(validatedDoc, 1,
					reportParams.currentDocumentOnly);
			allDocsTimestamps = getAllDocTimestamps(validatedDoc, 1,
					reportParams.currentDocumentOnly);

			pdfDoc = new PDDocument();

			InputStream fontFile = this.getClass().getResourceAsStream(
					"/font/Lato-Regular.ttf");
			InputStream boldFontFile = this.getClass().getResourceAsStream(
					"/font/Lato-Bold.ttf");
			// The two Lato fonts are embedded only when both resources are found; PDType0Font.load
			// embeds them as Unicode-capable composite fonts.
			if (fontFile != null && boldFontFile != null) {
				LATO_TEXT_FONT = PDType0Font.load(pdfDoc, fontFile);
				LATO_BOLD_TEXT_FONT = PDType0Font.load(pdfDoc, boldFontFile);
			}

		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
	}

	/**
	 * Flattens signers depth-first: first the document's own signers at iLevel, then each
	 * sub-result's list. iLevel is incremented before each sub-result, so siblings get rising
	 * levels: with two sub-results under level 1, the first is level 2 and the second is level 3.
	 */
	private LinkedList<ValidatedSignerReport> getAllDocSigners(
			ValidatedDocument document, int iLevel, boolean currentDocOnly) {
		LinkedList<ValidatedSignerReport> retList = new LinkedList<>();
		for (ValidatedSigner signer : document.getSignersOnly()) {
			ValidatedSignerReport sigRep = new ValidatedSignerReport(signer,
					iLevel);
			retList.add(sigRep);
		}
		if (currentDocOnly) {
			return retList;
		}

		for (ValidatedDocument subDoc : document.getSubResults()) {
			iLevel++;
			retList.addAll(getAllDocSigners(subDoc, iLevel, currentDocOnly));
		}

		return retList;
	}

	/**
	 * Same walk as getAllDocSigners but over timestamps; ++iLevel gives the same rising level to
	 * each sibling sub-result.
	 */
	private LinkedList<ValidatedSignerReport> getAllDocTimestamps(
			ValidatedDocument document, int iLevel, boolean currentDocOnly) {
		LinkedList<ValidatedSignerReport> retList = new LinkedList<>();
		for (ValidatedSigner ts : document.getTimeStampsOnly()) {
			ValidatedSignerReport sigRep = new ValidatedSignerReport(ts, iLevel);
			retList.add(sigRep);
		}
		if (currentDocOnly) {
			return retList;
		}

		for (ValidatedDocument subDoc : document.getSubResults()) {
			retList.addAll(getAllDocTimestamps(subDoc, ++iLevel, currentDocOnly));
		}

		return retList;
	}

	/**
	 * Sets x to beginning of line.
	 *
	 * @return x coordinate of cursor.
	 */
	private float resetXPos() {
		this.cursorPosX = LEFT;
		return cursorPosX;
	}

	/**
	 * Sets y to beginning of first line.
	 *
	 * @return y coordinate of cursor.
	 */
	private float resetYPos() {
		this.cursorPosY = TOP;
		return cursorPosY;
	}

	/**
	 * Decrements x by COLUMN_STEP.
	 *
	 * @return x coordinate of cursor.
	 */
	private float prevXPos() {
		return prevXPos(COLUMN_STEP);
	}

	/**
	 * Decrements x by @p step.
	 *
	 * @param step
	 *        decrement factor.
	 *
	 */
	private float prevXPos(float step) {
		// Moves left only if the result stays at or right of MARGIN; otherwise the cursor stays
		// where it was and is not clamped to the margin.
		if (cursorPosX - step >= MARGIN) {
			cursorPosX -= step;
		}
		return cursorPosX;
	}

	/**
	 * Increments x by COLUMN_STEP.
	 *
	 * @return x coordinate of cursor.
	 */
	private float nextXPos() {
		return nextXPos(COLUMN_STEP);
	}

	/**
	 * Increments x by @p step.
	 *
	 * @param step
	 *        increment factor.
	 *
	 */
	private float nextXPos(float step) {
		// The right limit is the page width less MARGIN, about 575.3; a step that would pass it is
		// ignored as a whole.
		if (cursorPosX + step <= PAGE_FORMAT.getWidth() - MARGIN) {
			cursorPosX += step;
		}
		return cursorPosX;
	}

	/**
	 * Increments y by ROW_STEP.
	 *
	 * @return y coordinate of cursor.
	 */
	private float prevYPos() {
		return prevYPos(ROW_STEP);
	}

	/**
	 * Increments y by @p step.
	 *
	 * @param step
	 *        increment factor.
	 *
	 */
	private float prevYPos(float step) {
		// Moving up stops 40 points below the page top; a step past that limit leaves y unchanged.
		if (cursorPosY + step <= PAGE_FORMAT.getHeight() - MARGIN_BOTTOM) {
			cursorPosY += step;
		}
		return cursorPosY;
	}

	/**
	 * Decrements y by ROW_STEP.
	 *
	 * @return y coordinate of cursor.
	 */
	private float nextYPos() {
		return nextYPos(ROW_STEP);
	}

	/**
	 * Decrements y by @p step.
	 *
	 * @param step
	 *        decrement factor.
	 *
	 */
	private float nextYPos(float step) {
		// A step that would cross MARGIN_BOTTOM (40) is ignored as a whole: from y 50,
		// nextYPos(15) leaves 50 and does not stop at 40.
		if (cursorPosY - step >= MARGIN_BOTTOM) {
			cursorPosY -= step;
		}
		return cursorPosY;
	}

	/**
	 * Creates a Signature Report PDF document, including all signers.
	 *
	 * @return true if everything is ok, false otherwise.
	 */
	public boolean createPdfReportFull() {
		resetXPos();

		// calculate cursor position to horizontally align title
		cursorPosY = TOP - ROW_STEP / 2
				- (LATO_TEXT_FONT.getFontDescriptor()
						.getFontBoundingBox().getHeight() / 1000
						* TITLE_FONT_SIZE / 4);

		return createPdfReportFullSignatureFile();
	}

	/**
	 * Creates a Signature Report PDF document, including all signers, in the
	 * same signature file.
	 *
	 * @return true if everything is ok, false otherwise.
	 */
	private boolean createPdfReportFullSignatureFile() {
		try {
			// The passes must run in this order: addSummary registers the link placeholders,
			// addDetails and addAppendix append pages and fill in each placeholder's page number,
			// and linkPages draws the numbers and closes the summary pages. Each result is stored
			// before they are combined, so a failed pass does not stop the later ones.
			boolean bSummaryOk = addSummary();
			boolean bDetailsOk = addDetails();
			boolean bAppendixOk = addAppendix();
			linkPages();
			return bSummaryOk && bDetailsOk && bAppendixOk;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return false;
	}

	/**
	 * Add summary page to document.
	 *
	 * @return true if everything is ok, false otherwise.
	 */
	private boolean addSummary() {
		try {
			// This page is not closed here; the summary rows put it into linkInfos and linkPages
			// closes it after the page numbers are drawn on it.
			final PDFReportPage page = appendPageWithHeaderAndPageNumber();

			if (this.reportLogo != null) {
				// The logo form is scaled by 1.5, with its origin 30 points below the cursor.
				page.getContentStream().drawForm(
						loadPdfImage(this.reportLogo, cursorPosX,
								cursorPosY - 30, 1.5, 1.5));
			}

			// Table content starts 70 points below the top edge (MARGIN + 50), about 771.9 on A4.
			cursorPosY = page.getPDPage().getMediaBox().getHeight()
					- (MARGIN + 50);

			final List<SummaryTableRow> summaryTableRows = new ArrayList<>();

			summaryPageNumber = 1;
			// Top-level timestamps are listed before signers; addDetails uses the same order so
			// the detail pages follow the table rows.
			for (ValidatedSignerReport signerReport : allDocsTimestamps) {
				summaryPageNumber++;
				printSummaryRow(signerReport.getSigner(), summaryTableRows,
						String.format("%d", signerReport.getTreeLevel()));
			}

			for (ValidatedSignerReport signerReport : allDocsSigners) {
				summaryPageNumber++;
				printSummaryRow(signerReport.getSigner(), summaryTableRows,
						String.format("%d", signerReport.getTreeLevel()));
			}

			// document level
			drawSummary(summaryTableRows, page);

			return true;

		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return false;
	}

	/**
	 * Adds one row for the signer, one indented row per timestamp attached to it, then recurses
	 * into counter-signers with a dotted tree level: level "2" with two counter-signers gives
	 * "2.1" and "2.2", and a counter-signer of "2.1" gets "2.1.1".
	 */
	private void printSummaryRow(ValidatedSigner signer,
			List<SummaryTableRow> summaryTableRows, String treeLevel) {
		int page = summaryPageNumber;

		int signerMaxChar = 35;
		int caMaxChar = 40;

		// SIGNATURE
		String signerName = signer.getSignerName();
		if (signerName != null) {
			// The sentinel name marks a signature without an embedded certificate and is shown
			// blank. Names longer than 35 characters keep their first 35 plus "...", so a
			// 50-character name prints as 38.
			if (signerName.equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) {
				signerName = "";
			}
			if (signerName.length() > signerMaxChar) {
				signerName = signerName
						.substring(0, signerMaxChar) + "...";
			}
		}

		// ISSUER
		String[] CAname = null;
		// The Issuer column shows the first common-name value of the issuer DN; a CapiException is
		// logged and leaves the column empty.
		try {
			if (signer.getCert() != null) {
				CAname = signer.getCert().getCert().getIssuerDNAttribute(
						"commonname");
			}
		} catch (CapiException ex) {
			logger.error(ex.getMessage(), ex);
		}

		String issuerName = "";
		if (CAname != null && CAname.length > 0) {
			issuerName = CAname[0];
			if (issuerName.length() > caMaxChar) {
				issuerName = issuerName.substring(0, caMaxChar) + "...";
			}
		}

		// Signature rows have indentation 0 and type tag "SIGN"; the result column holds the
		// MessageLevel name that getSignerLevel returns.
		summaryTableRows.add(new SummaryTableRow(signer, treeLevel, msgfactory
				.getMessage(ReportMessageEnum.R0069_SIGNATURE),
				signerName, issuerName, getSignerLevel(signer).name(),
				page++, 0, "SIGN"));

		// TIMESTAMP
		for (ValidatedSigner ts : signer.getTimeStamps()) {
			String tsSignerName = ts.getSignerName();
			// Unlike the signer case, a null timestamp name is also turned into an empty string
			// before truncation.
			if (tsSignerName == null
					|| tsSignerName.equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) {
				tsSignerName = "";
			}
			if (tsSignerName.length() > signerMaxChar) {
				tsSignerName = tsSignerName.substring(0,
						signerMaxChar) + "...";
			}

			String TSTCAname = "";
			// The TSA issuer name is read from the issuer's certificate and stays empty when the
			// certificate, its issuer or the issuer's certificate is missing.
			if (ts.getCert() != null && ts.getCert().getIssuer() != null
					&& ts.getCert().getIssuer().getCert() != null) {
				TSTCAname = ts.getCert().getIssuer().getCert()
						.getName();
				if (TSTCAname.length() > caMaxChar) {
					TSTCAname = TSTCAname.substring(0, caMaxChar) + "...";
				}
			}

			summaryPageNumber++;
			// Timestamp rows use indentation 1 and type tag "TST", which drawSummaryTableRow uses
			// to choose the mark icon.
			summaryTableRows.add(new SummaryTableRow(ts, treeLevel,
					msgfactory.getMessage(ReportMessageEnum.R0070_TIMESTAMP),
					tsSignerName, TSTCAname, getSignerLevel(ts).name(),
					page++, 1, "TST"));
		}

		for (int iSub = 0; iSub < signer.getCounterSigners().size(); iSub++) {
			String subTreeLevel = String.format("%s.%d", treeLevel, iSub + 1);
			summaryPageNumber++;
			printSummaryRow(signer.getCounterSigners().get(iSub),
					summaryTableRows, subTreeLevel);

		}
	}

	/**
	 * Add signer details pages.
	 *
	 * @return true if everything is ok, false otherwise.
	 */
	private boolean addDetails() {
		// &= runs every addDetailPage call even after a failure and returns false if any one
		// failed.
		boolean bRet = true;
		for (ValidatedSignerReport signerReport : allDocsTimestamps) {
			bRet &= addDetailPage(signerReport.getSigner());
		}
		for (ValidatedSignerReport signerReport : allDocsSigners) {
			bRet &= addDetailPage(signerReport.getSigner());
		}
		return bRet;
	}

	/**
	 * Called right after a page is appended, so getNumberOfPages gives that page's number, which
	 * becomes the link destination and is later looked up in pageMap. The placeholder sits at the
	 * right edge of the Page column with zero width, so moving both its x and its rectangle's
	 * lower-left x left by the text width right-aligns the number and makes the rectangle cover
	 * it. Example: glyphs totalling 1100 units are 9.9 points wide at size 9. The key must already
	 * exist in linkInfos.
	 */
	private void adjustSummaryLink(String linkInfoKey) throws IOException {
		SummaryPageLink linkInfo = linkInfos.get(linkInfoKey);
		String pageString = Integer.toString(pdfDoc.getNumberOfPages());
		linkInfo.getLink().setDestinationPage(pageString);
		float textTWidth = LATO_BOLD_TEXT_FONT.getStringWidth(pageString)
				/ 1000f * FONT_SIZE;
		linkInfo.setxPos(linkInfo.getxPos() - textTWidth);
		linkInfo.getLink().getRectangle()
				.setLowerLeftX(linkInfo.getLink().getRectangle()
						.getLowerLeftX() - textTWidth);
	}

	/**
	 * Adds one page for signer details.
	 *
	 * @param signer
	 *        signer to be reported in pdf file.
	 * @return true on success
	 */
	private boolean addDetailPage(ValidatedSigner signer) {
		try {
			// The page is closed only after the recursive calls for its timestamps and
			// counter-signers return, so nested detail pages are appended while this one is still
			// open.
			try (final PDFReportPage page = appendPageWithHeaderAndPageNumber()) {

				// Points this signer's summary link at the page just appended.
				adjustSummaryLink(Integer.toString(signer.hashCode()));
				String signerName = signer.getSignerName();
				if (signerName == null
						|| signerName.equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) {
					signerName = "";
				}

				// The signer name sits 50 points below the top edge at size 16, and two row steps
				// leave room before the result line.
				cursorPosY = page.getPDPage().getMediaBox().getHeight() - 50;
				writeText(page, signerName, LATO_TEXT_FONT, 16, resetXPos(),
						cursorPosY);

				nextYPos();
				nextYPos();

				String resultText;
				// Timestamps get the mark result label, everything else the signature label; the
				// result pill is placed 20 points after the label's measured width.
				if (signer.getFormat().equals(SignatureFormat.TST)) {
					resultText = msgfactory
							.getMessage(ReportMessageEnum.R0062_RESULT_MARK);
				} else {
					resultText = msgfactory
							.getMessage(
									ReportMessageEnum.R0063_RESULT_SIGNATURE);
				}
				final float textWidth = calculateTextWidth(resultText,
						LATO_TEXT_FONT, 14);
				writeText(page, resultText, LATO_TEXT_FONT, 14, cursorPosX,
						cursorPosY);

				drawResultImage(getSignerLevel(signer).name(), page,
						cursorPosX + textWidth + 20, cursorPosY - 2);

				page.getContentStream().setNonStrokingColor(TEXT_COLOR);

				nextYPos();

				if (this.isFEAActivated) {
					// The FEA note is drawn 12 points below the cursor without moving the cursor.
					writeText(
							page,
							msgfactory
									.getMessage(
											ReportMessageEnum.R0061_FEA_ACTIVE),
							LATO_BOLD_TEXT_FONT, FONT_SIZE, this.cursorPosX,
							this.cursorPosY - 12);
				}

				// Signer messages come first, then the certificate's own messages, each through
				// the same icon-and-text layout.
				writeSignerMessages(signer.getMessages(), page);

				if (signer.getCert() != null) {
					writeSignerMessages(signer.getCert().getMessages(), page);
				}

				// Timestamp specific details
				if (signer.getFormat().equals(SignatureFormat.TST)) {

					// The timestamp detail block is skipped when any signer message has the
					// IS0013_MARK_DETAILS code.
					boolean found = false;
					for (ValidatorMessage vm : signer.getMessages()) {
						if (ValidatorMessageEnum.IS0013_MARK_DETAILS.getCode()
								.equals(vm.getMessageCode())) {
							found = true;
							break;
						}
					}

					if (!found) {

						resetXPos();

						String tsSignerName = signer.getSignerName();
						if (tsSignerName != null
								&& tsSignerName
										.equals("NO_CERT_FOUND_INSIDE_SIGNATURE")) {
							tsSignerName = "";
						}

						// Each y comes from nextYPos, so every line moves the shared cursor down
						// one row before it is drawn.
						writeText(
								page,
								msgfactory
										.getMessage(
												ReportMessageEnum.R0026_TIMESTAMP_DETAILS),
								LATO_BOLD_TEXT_FONT, FONT_SIZE, this.cursorPosX,
								nextYPos());

						nextXPos();

						writeText(
								page,
								msgfactory
										.getMessage(
												ReportMessageEnum.R0027_TIMESTAMP_ISSUING_DATE)
										+ ": " + df.format(signer.
												getSignatureDate()),
								LATO_TEXT_FONT, FONT_SIZE,
								this.cursorPosX, nextYPos());

						writeText(
								page,
								msgfactory
										.getMessage(ReportMessageEnum.R0028_TSA)
										+ ": " + tsSignerName,
								LATO_TEXT_FONT, FONT_SIZE, this.cursorPosX,
								nextYPos());

						if (signer.getCert() != null) {
							writeText(
									page,
									msgfactory
											.getMessage(
													ReportMessageEnum.R0029_HASH_ALGORTHM)
											+ ": "
											+ signer.getCert().getCert()
													.getInternalCert()
													.getSigAlgName(),
									LATO_TEXT_FONT, FONT_SIZE, cursorPosX,
									nextYPos()
							);

							// YES and NO are fixed strings, not entries from the message
							// dictionary.
							writeText(
									page,
									msgfactory
											.getMessage(
													ReportMessageEnum.R0030_EIDAS_COMPLIANT)
											+ ": "
											+ (signer.getCert().getCert()
													.isCompliant()
													? "YES" : "NO"),
									LATO_TEXT_FONT, FONT_SIZE,
									this.cursorPosX, nextYPos()
							);
						}
						writeText(
								page,
								msgfactory.getMessage(ReportMessageEnum.R0031_ACCURACY)
								+ ": "
								+ msgfactory
										.getMessage(
												ReportMessageEnum.R0032_MILLISECONDS),
								LATO_TEXT_FONT, FONT_SIZE, this.cursorPosX,
								nextYPos()
						);

						nextYPos();

					}

				}

				resetXPos();

				writeText(
						page,
						msgfactory
								.getMessage(ReportMessageEnum.R0012_CERTIFICATE_DETAILS),
						LATO_BOLD_TEXT_FONT, TITLE_FONT_SIZE,
						this.cursorPosX, nextYPos());

				nextYPos();

				// Without a certificate, only a TST signer gets a notice line; other formats leave
				// the section empty under its title.
				if (signer.getCert() != null) {
					writeCertificateDetails(page, signer);
				} else {
					nextXPos();
					if (signer.getFormat().equals(SignatureFormat.TST)) {
						writeText(page,
								msgfactory
										.getMessage(
												ReportMessageEnum.R0048_TIMESTAMP_WITHOUT_CERTIFICATE),
								LATO_TEXT_FONT, TITLE_FONT_SIZE,
								this.cursorPosX, nextYPos());

					}
				}

				// Timestamps first, then counter-signers, which matches the row order
				// printSummaryRow produces.
				for (ValidatedSigner ts : signer.getTimeStamps()) {
					addDetailPage(ts);
				}

				for (ValidatedSigner counterSigner : signer
						.getCounterSigners()) {
					addDetailPage(counterSigner);
				}
			}

			return true;

		} catch (IOException e) {
			logger.error(e.getMessage());
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}

		return false;
	}

	/**
	 * Gathers the label/value pairs first, then lays them out so each pair can be checked for fit
	 * and moved to a new page as a whole. Overflow pages appended here are closed at the end; the
	 * page passed in belongs to the caller.
	 */
	private void writeCertificateDetails(PDFReportPage page,
			ValidatedSigner signer) throws CapiException, IOException {

		PDFReportPage currentPage = page;

		nextYPos(); // gap

		final List<CertificateDetailsInfo> certDetailsInfos = new ArrayList<>();

		certDetailsInfos.add(new CertificateDetailsInfo(
				msgfactory.getMessage(ReportMessageEnum.R0013_CN)
				+ ": ", signer.getCert().getCert().getSubjectCommonName()
		));
		certDetailsInfos.add(new CertificateDetailsInfo(
				msgfactory.getMessage(ReportMessageEnum.R0014_SERIAL)
				+ ": ", signer.getCert().getCertSerial()
		));
		if (signer.getCert().getCert().getSubjectOrganization() != null
				&& signer.getCert().getCert()
						.getSubjectOrganization().length > 0) {
			certDetailsInfos.add(new CertificateDetailsInfo(
					msgfactory.getMessage(
							ReportMessageEnum.R0015_ORGANIZATION)
					+ ": ", signer.getCert().getCert()
							.getSubjectOrganization()[0]
			));
		}
		if (signer.getCert().getCert().getSubjectCountry() != null
				&& signer.getCert().getCert().getSubjectCountry().length > 0) {
			certDetailsInfos.add(new CertificateDetailsInfo(
					msgfactory.getMessage(ReportMessageEnum.R0016_NATION)
					+ ": ", signer.getCert().getCert().getSubjectCountry()[0]
			));
		}
		if (signer.getCert().getCert().getSubjectSerialNumber() != null
				&& signer.getCert().getCert().getSubjectSerialNumber().length > 0) {
			certDetailsInfos.add(new CertificateDetailsInfo(
					msgfactory.getMessage(ReportMessageEnum.R0017_NATIONALID)
					+ ": ", signer.getCert().getCert()
							.getSubjectSerialNumber()[0]
			));
		}
		certDetailsInfos.add(new CertificateDetailsInfo(
				msgfactory.getMessage(ReportMessageEnum.R0008_ISSUER)
				+ ": ", signer.getCert().getCertIssuer()
		));
		certDetailsInfos.add(new CertificateDetailsInfo(
				msgfactory.getMessage(ReportMessageEnum.R0019_KEYUSAGE)
				+ ": ", signer.getCert().getCert().keyUsageToString(
						signer.getCert().getCert().getKeyUsage())
		));
		final String policiesLabel = msgfactory
				.getMessage(ReportMessageEnum.R0020_POLICIES) + ": ";
		// Policy strings are appended back to back, with no separator between them.
		String[] policies = signer.getCert().getCert().getPolicies(',');
		StringBuilder sb = new StringBuilder();
		for (String policie : policies) {
			sb.append(policie);
		}
		certDetailsInfos.add(new CertificateDetailsInfo(
				policiesLabel, sb.toString()
		));
		// Validity dates are formatted in UTC, while df uses DEFAULT_TIMEZONE.
		certDetailsInfos.add(new CertificateDetailsInfo(
				msgfactory.getMessage(ReportMessageEnum.R0021_VALIDITY)
				+ ": ", String.format(
						"%s %s %s %s",
						msgfactory
								.getMessage(ReportMessageEnum.R0022_FROM),
						signer.getCert().getCert()
								.getValidityNotBefore(
										"dd/MM/yyyy HH:mm:ss zzz", "UTC"),
						msgfactory.getMessage(ReportMessageEnum.R0023_TO),
						signer.getCert().getCert()
								.getValidityNotAfter(
										"dd/MM/yyyy HH:mm:ss zzz", "UTC")
				)
		));

		// Entries with an empty key print only the value, starting at the cursor, because the
		// empty key measures zero width.
		if (signer.getCert().getCert().isSSCD()) {
			certDetailsInfos.add(new CertificateDetailsInfo(
					"",
					msgfactory.getMessage(ReportMessageEnum.R0037_QC_SSCD)
			));
		}

		if (signer.getCert().getCert().getQcStatementLimitValue() != null) {
			certDetailsInfos.add(new CertificateDetailsInfo(
					msgfactory.getMessage(ReportMessageEnum.R0035_QC_LIMIT)
					+ ": ",
					signer.getCert().getCert().getQcStatementLimitValue()
			));
		}

		if (signer.getCert().getCert().getQcStatementRetention() != null) {
			certDetailsInfos.add(new CertificateDetailsInfo(
					msgfactory.getMessage(ReportMessageEnum.R0036_QC_RETENTION)
					+ ": ",
					signer.getCert().getCert().getQcStatementRetention()
					+ " "
					+ msgfactory.getMessage(ReportMessageEnum.R0034_YEARS)
			));
		}

		if (signer.getCert().getCert().getQcStatementType() != null) {
			for (String qcType : signer.getCert().getCert().
					getQcStatementType()) {
				// Each QC type is matched by how its string ends; types that match none of the
				// three suffixes add no line.
				if (qcType.endsWith("0.4.0.1862.1.6.1")) {
					certDetailsInfos.add(new CertificateDetailsInfo(
							"",
							msgfactory.getMessage(
									ReportMessageEnum.R0039_QC_TYPE_0_4_0_1862_1_6_1)
					));
				} else if (qcType.endsWith("0.4.0.1862.1.6.2")) {
					certDetailsInfos.add(new CertificateDetailsInfo(
							"",
							msgfactory.getMessage(
									ReportMessageEnum.R0040_QC_TYPE_0_4_0_1862_1_6_2)
					));
				} else if (qcType.endsWith("0.4.0.1862.1.6.3")) {
					certDetailsInfos.add(new CertificateDetailsInfo(
							"",
							msgfactory.getMessage(
									ReportMessageEnum.R0041_QC_TYPE_0_4_0_1862_1_6_3)
					));
				}
			}
		}

		final List<PDFReportPage> pageToClose = new ArrayList<>();

		for (CertificateDetailsInfo cdi : certDetailsInfos) {
			// A pair that does not fit below the cursor opens a new page first; the new page
			// resets the cursor y but keeps x.
			if (!isCertificateDetailTextFits(page, cdi.getKey(), cdi.getValue())) {
				currentPage = addNewCertificateDetailsPage();
				pageToClose.add(currentPage);
			}
			writeCertificateDetail(cdi.getKey(), cdi.getValue(), currentPage);
		}

		if (signer.getCert().getCert().getQcPdsLocation() != null) {
			// The PDS block needs one row for its title plus one per location. If the cursor would
			// drop below MARGIN_BOTTOM, a new page is started: 3 locations need 60 points, so at y
			// 90 the block moves on.
			if (cursorPosY - (ROW_STEP
					* (signer.getCert().getCert().getQcPdsLocation().size() + 1))
					< MARGIN_BOTTOM) {
				currentPage = addNewCertificateDetailsPage();
				pageToClose.add(currentPage);
			}

			writeText(currentPage,
					msgfactory.getMessage(ReportMessageEnum.R0038_QC_PKI)
					+ ": ", LATO_BOLD_TEXT_FONT, TITLE_FONT_SIZE,
					this.cursorPosX, cursorPosY);
			nextYPos();

			// Locations are indented by COLUMN_STEP; prevXPos afterwards restores the previous x.
			nextXPos();
			for (PdsLocation pdsLocation : signer.getCert().getCert()
					.getQcPdsLocation()) {
				writeText(currentPage, "- (" + pdsLocation.getLanguage() + ") "
						+ pdsLocation.getUrl(), LATO_TEXT_FONT,
						TITLE_FONT_SIZE, cursorPosX, cursorPosY
				);
				nextYPos();
			}
			prevXPos();
		}

		// Contexts close
		for (PDFReportPage pg : pageToClose) {
			pg.close();
		}
	}

	/**
	 * The cursor y lands 70 points below the top; x is left unchanged so the current indentation
	 * carries over.
	 */
	private PDFReportPage addNewCertificateDetailsPage() throws IOException {
		PDFReportPage page = appendPageWithHeaderAndPageNumber();
		cursorPosY = page.getPDPage().getMediaBox().getHeight()
				- (MARGIN + 50);
		return page;
	}

	/**
	 * Mirrors writeCertificateDetail: the value wraps in the width left after the bold key and the
	 * right MARGIN, and each line takes ROW_STEP. Example: at y 100 a 3-line value ends at 55 and
	 * fits, while a 5-line value would end at 25, below 40, and does not.
	 */
	private boolean isCertificateDetailTextFits(PDFReportPage page, String key,
			String value) throws IOException {
		final float textWidth = calculateTextWidth(key,
				LATO_BOLD_TEXT_FONT, TITLE_FONT_SIZE);
		final List<String> lines = wrapText(value, LATO_TEXT_FONT,
				TITLE_FONT_SIZE, page.getPDPage().getMediaBox().getWidth()
				- cursorPosX - textWidth - MARGIN);
		final float finalCursorPosY = cursorPosY - (ROW_STEP * lines.size());
		return finalCursorPosY >= MARGIN_BOTTOM;

	}

	/**
	 * Writes the key in bold at the cursor and wraps the value to its right with 15-point leading,
	 * then drops the cursor one row per value line; a drop that would pass MARGIN_BOTTOM is
	 * ignored by nextYPos.
	 */
	private void writeCertificateDetail(String key, String value,
			PDFReportPage page) throws IOException {
		final float textWidth = calculateTextWidth(key, LATO_BOLD_TEXT_FONT,
				TITLE_FONT_SIZE);
		writeText(page, key, LATO_BOLD_TEXT_FONT, TITLE_FONT_SIZE,
				cursorPosX, cursorPosY);
		int lines = writeMultipleLineText(page, value, LATO_TEXT_FONT,
				TITLE_FONT_SIZE, cursorPosX + textWidth, cursorPosY,
				page.getPDPage().getMediaBox().getWidth() - cursorPosX
				- textWidth - MARGIN, ROW_STEP);
		nextYPos(ROW_STEP * lines);
	}

	/**
	 * Each message starts 45 points lower with x reset, gets its level icon at the left margin,
	 * and wraps its text 20 points further right across the remaining width. Notes follow at that
	 * indentation; the next message's resetXPos undoes it.
	 */
	private void writeSignerMessages(List<ValidatorMessage> messageList,
			PDFReportPage page) throws IOException {
		for (ValidatorMessage msg : messageList) {

			nextYPos(3 * ROW_STEP);
			resetXPos();

			drawResult(msg, page);

			nextXPos(MARGIN);
			int lines = writeMultipleLineText(page, msg.getMessage(),
					LATO_BOLD_TEXT_FONT, TITLE_FONT_SIZE,
					cursorPosX, cursorPosY,
					PAGE_FORMAT.getWidth() - cursorPosX - MARGIN,
					ROW_STEP);
			nextYPos(ROW_STEP * lines);
			nextYPos(2 * COLUMN_STEP);

			for (ValidatorMessage note : msg.getNotes()) {
				writeSignerNotes(note, page);
			}
		}
	}

	/**
	 * Writes the note at the current indent, indents 20 points for its sub-notes, recursing as
	 * deep as the notes go, and steps back out at the end so sibling notes line up.
	 */
	private void writeSignerNotes(ValidatorMessage note, PDFReportPage page) {
		int lines = writeMultipleLineText(page, note.getMessage(),
				LATO_TEXT_FONT, TITLE_FONT_SIZE,
				cursorPosX, cursorPosY,
				PAGE_FORMAT.getWidth() - cursorPosX - MARGIN,
				ROW_STEP);

		nextXPos(MARGIN);
		nextYPos(ROW_STEP * lines);

		for (ValidatorMessage subNote : note.getNotes()) {
			writeSignerNotes(subNote, page);
		}

		prevXPos(MARGIN);
	}

	/**
	 * Icons sit 5 points below the cursor y; the error icon uses scale 0.35 and the others 0.05.
	 * Levels other than these three draw nothing.
	 */
	private void drawResult(ValidatorMessage msg, PDFReportPage page) throws IOException {
		int fixedMargin = 5;
		switch (msg.getLevel()) {
			case INFO:
				if (this.isFEAActivated) {
					page.getContentStream().drawForm(
							loadPdfImage("/report/successBlue.pdf", cursorPosX,
									cursorPosY - fixedMargin, 0.05, 0.05));
				} else {
					page.getContentStream().drawForm(
							loadPdfImage("/report/success.pdf", cursorPosX,
									cursorPosY - fixedMargin, 0.05, 0.05));
				}
				break;
			case ERROR:
				page.getContentStream().drawForm(
						loadPdfImage("/report/error.pdf", cursorPosX,
								cursorPosY - fixedMargin, 0.35, 0.35));
				break;
			case WARNING:
				page.getContentStream().drawForm(
						loadPdfImage("/report/warning.pdf", cursorPosX,
								cursorPosY - fixedMargin, 0.05, 0.05));
				break;
			default:
				break;
		}
	}

	private PDFormXObject loadPdfImage(String img, float xPos, float yPos,
			double sx, double sy) throws IOException {

		// The resource stream is closed here in every case; the InputStream overload does not
		// close its argument.
		InputStream is = this.getClass().getResourceAsStream(img);
		try {
			return loadPdfImage(is, xPos, yPos, sx, sy);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Turns the first page of a small PDF into a form XObject in pdfDoc so vector icons can be
	 * placed with drawForm. The page's content bytes are copied and its resources and bounding box
	 * reused; the scratch file keeps up to 10,000,000 bytes in memory before it uses disk.
	 */
	private PDFormXObject loadPdfImage(InputStream img, float xPos, float yPos,
			double sx, double sy) throws IOException {

		final ScratchFile SCRATCH_FILE_TEMP = new ScratchFile(
				MemoryUsageSetting.setupMixed(10000000));
		final RandomAccessRead pdfFileBuffer = SCRATCH_FILE_TEMP.createBuffer(
				img);
		final PDFParser parser = new PDFParser(pdfFileBuffer, SCRATCH_FILE_TEMP);
		parser.parse();
		final PDPage sourcePage = parser.getPDDocument().getPage(0);

		InputStream srcIS = sourcePage.getContents();

		PDFormXObject xform = new PDFormXObject(pdfDoc);
		OutputStream os = xform.getStream().createOutputStream();
		try {
			IOUtils.copy(srcIS, os);
		} finally {
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(srcIS);
		}
		xform.setResources(sourcePage.getResources());
		xform.setBBox(sourcePage.getBBox());

		// Translating and then scaling applies the scale in the form's own space first, then
		// places its origin at (xPos, yPos): a 100-unit-wide icon at 0.05 becomes 5 points wide.
		AffineTransform transform = AffineTransform.getTranslateInstance(xPos,
				yPos);
		transform.scale(sx, sy);
		xform.setMatrix(transform);
		return xform;
	}

	/**
	 * The appendix starts on a new page, which becomes the target of the summary's appendix link;
	 * root certificates that do not fit go on further pages.
	 */
	private boolean addAppendix() {
		try {
			try (final PDFReportPage firstPage = appendPageWithHeaderAndPageNumber()) {
				PDFReportPage page = firstPage;
				resetXPos();
				resetYPos();
				// Must follow the page append, so that the appendix link points at this page.
				adjustSummaryLink(APPENDIX_LINK_INDEX);
				nextYPos(50);
				writeText(page,
						msgfactory.getMessage(
								ReportMessageEnum.R0004_APPENDIX_A),
						LATO_TEXT_FONT, 16, this.cursorPosX, cursorPosY);

				nextYPos();

				// A light-gray rule from the cursor to the right margin separates the title from
				// the certificate list.
				page.getContentStream().setNonStrokingColor(LIGHT_GRAY);
				page.getContentStream().moveTo(this.cursorPosX, this.cursorPosY);
				page.getContentStream().lineTo(PAGE_FORMAT.getWidth() - MARGIN,
						this.cursorPosY);
				page.getContentStream().fill();
				page.getContentStream().setNonStrokingColor(TEXT_COLOR);

				nextYPos();
				nextYPos();

				writeText(page, msgfactory.getMessage(
						ReportMessageEnum.R0042_ROOT_AUTHORITIES_CERTIFICATES),
						LATO_TEXT_FONT, 16, this.cursorPosX, cursorPosY);

				nextYPos();

				// Keyed by certificate serial, so a certificate shared by several chains is listed
				// once; HashMap iteration gives the appendix no fixed order.
				final HashMap<String, ValidatedCertificate> rootCertificates = new HashMap<>();
				for (ValidatedSignerReport signerReport : allDocsSigners) {
					getAllRootCertificates(signerReport.getSigner(),
							rootCertificates);
				}

				final List<PDFReportPage> pageToClose = new ArrayList<>();
				for (ValidatedCertificate rootCert : rootCertificates.values()) {
					// An entry may need the 42-point gap, the 28-point title drop and up to eight
					// 15-point rows, 190 points in all; with less space below the cursor the entry
					// goes on a new page.
					if (cursorPosY - 42 - 28 - ROW_STEP * 8 < MARGIN_BOTTOM) {
						page = addNewCertificateDetailsPage();
						pageToClose.add(page);
					}
					nextYPos(42);

					writeText(page, rootCert.getCertName(),
							LATO_BOLD_TEXT_FONT, 13, this.cursorPosX, cursorPosY);
					nextYPos(28);

					writeCertificateDetail(
							msgfactory.getMessage(ReportMessageEnum.R0014_SERIAL)
							+ ": ", rootCert.getCertSerial(), page
					);

					if (rootCert.getCert().getSubjectOrganization() != null
							&& rootCert.getCert().getSubjectOrganization().length > 0) {
						writeCertificateDetail(
								msgfactory.getMessage(
										ReportMessageEnum.R0015_ORGANIZATION)
								+ ": ",
								rootCert.getCert().getSubjectOrganization()[0],
								page
						);
					}
					if (rootCert.getCert().getSubjectCountry() != null
							&& rootCert.getCert().getSubjectCountry().length > 0) {
						writeCertificateDetail(
								msgfactory.getMessage(ReportMessageEnum.R0016_NATION)
								+ ": ",
								rootCert.getCert().getSubjectCountry()[0],
								page
						);
					}
					if (rootCert.getCert().getSubjectSerialNumber() != null
							&& rootCert.getCert().getSubjectSerialNumber().length > 0) {
						writeCertificateDetail(
								msgfactory.getMessage(ReportMessageEnum.R0017_NATIONALID)
								+ ": ",
								rootCert.getCert().getSubjectSerialNumber()[0],
								page
						);
					}

					writeCertificateDetail(
							msgfactory.getMessage(ReportMessageEnum.R0019_KEYUSAGE)
							+ ": ",
							rootCert.getCert()
									.keyUsageToString(
											rootCert.getCert().getKeyUsage()
									),
							page
					);

					writeCertificateDetail(
							msgfactory.getMessage(ReportMessageEnum.R0008_ISSUER)
							+ ": ", rootCert
									.getCert().getIssuerDN(), page
					);

					String validity = String.format("%s %s %s %s", msgfactory
							.getMessage(ReportMessageEnum.R0022_FROM),
							rootCert.getCert().
									getValidityNotBefore(
											"dd/MM/yyyy HH:mm:ss zzz", "UTC"),
							msgfactory.getMessage(ReportMessageEnum.R0023_TO),
							rootCert.getCert().
									getValidityNotAfter(
											"dd/MM/yyyy HH:mm:ss zzz", "UTC")
					);

					writeCertificateDetail(
							msgfactory.getMessage(ReportMessageEnum.R0021_VALIDITY)
							+ ": ",
							validity, page
					);

					nextYPos();
				}
				for (PDFReportPage pg : pageToClose) {
					pg.close();
				}
			}
			return true;

		} catch (IOException e) {
			logger.error(e.getMessage());
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}
		return false;
	}

	/**
	 * Adds every issuer met while walking up from the signer's certificate, so intermediate
	 * certificates are included along with the top of the chain, and the signer's own certificate
	 * is not added. Counter-signers and timestamps are walked recursively.
	 */
	private void getAllRootCertificates(ValidatedSigner signer,
			HashMap<String, ValidatedCertificate> rootCertificates) {
		ValidatedCertificate cert = signer.getCert();
		if (cert != null) {
			while (cert.getIssuer() != null) {
				cert = cert.getIssuer();
				rootCertificates.put(cert.getCertSerial(), cert);
			}

		}

		for (ValidatedSigner counterSigner : signer.getCounterSigners()) {
			getAllRootCertificates(counterSigner, rootCertificates);
		}

		for (ValidatedSigner timeStamp : signer.getTimeStamps()) {
			getAllRootCertificates(timeStamp, rootCertificates);
		}
	}

	/**
	 * Writes the file-name and verification-date block, then hands the remaining y to
	 * drawSignaturesTable. Labels sit at x 25 and values 95 points to their right.
	 */
	private void drawSummary(List<SummaryTableRow> summaryTableRows,
			PDFReportPage page) throws IOException {
		final float rowHeight = 40;
		final float cellMargin = COLUMN_STEP;

		page.getContentStream().setFont(LATO_TEXT_FONT, FONT_SIZE);

		float xPos = MARGIN + COLUMN_STEP,
				yPos = cursorPosY;

		writeText(page,
				msgfactory.getMessage(ReportMessageEnum.R0001_FILENAME),
				LATO_BOLD_TEXT_FONT, FONT_SIZE, xPos, yPos);
		// The name falls back to the document's short name when none was passed in; each wrapped
		// line lowers the block by 20 points, more than the 13.5-point leading of the text itself.
		int nLines = writeMultipleLineText(
				page,
				!Util.isNullOrEmpty(validatedDocName) ? validatedDocName : validatedDoc.getShortName(),
								LATO_TEXT_FONT,
				FONT_SIZE, xPos + 95, yPos,
				PAGE_FORMAT.getWidth() - 120);

		for (int i = 0; i < nLines; i++) {
			yPos -= 20;
		}

		writeText(page,
				msgfactory
						.getMessage(ReportMessageEnum.R0002_VERIFICATION_DATE),
				LATO_BOLD_TEXT_FONT, FONT_SIZE, xPos, yPos);
		// The verification date is read from the first entry of getSigners(), so the document must
		// have at least one signer.
		writeText(page, df.format(validatedDoc.getSigners().get(0).
				getVerificationDate().getDate()), LATO_TEXT_FONT, FONT_SIZE,
				xPos + 95, yPos);

		if (this.showCapiVer) {
			final String capiVer = msgfactory
					.getMessage(ReportMessageEnum.R0060_VERIFIER_VER);
			// The verifier version label starts at x 357, on the same line as the date, and the
			// version number is placed 20 points after the label's width.
			writeText(page, capiVer,
					LATO_BOLD_TEXT_FONT, FONT_SIZE, MARGIN + 337,
					yPos);

			final float textWidth = LATO_BOLD_TEXT_FONT.getStringWidth(capiVer)
					/ 1000f * FONT_SIZE;
			writeText(page, String.format("%s", Version.getVersion()),
					LATO_TEXT_FONT,
					FONT_SIZE, MARGIN + 337 + textWidth + 20, yPos);
		}

		yPos -= 20;

		if (this.isFEAActivated) {
			writeText(page, msgfactory.getMessage(
					ReportMessageEnum.R0061_FEA_ACTIVE), LATO_BOLD_TEXT_FONT,
					FONT_SIZE, xPos, yPos);
			yPos -= 40; // lascio un po' di spazio prima della tabella di
			// riepilogo
		} else {
			yPos -= 20;
		}

		drawSignaturesTable(page, xPos, yPos, rowHeight, summaryTableRows);
	}

	/**
	 * Each row takes 35 points, 15 down to its separator and 20 more to the next row, and the
	 * header takes 25. Pages appended here are left open because their rows put them into
	 * linkInfos, and linkPages closes them. The appendix row follows the last data row on whatever
	 * page that row ended.
	 */
	private void drawSignaturesTable(PDFReportPage page, float leftXPos, float yPos,
			float rowHeight, List<SummaryTableRow> summaryTableRows)
			throws IOException {
		final String[] tableHeader = new String[] {
				msgfactory.getMessage(
						ReportMessageEnum.R0006_SIGNATURE_TREE_LEVEL),
				msgfactory.getMessage(ReportMessageEnum.R0068_TYPE),
				msgfactory.getMessage(ReportMessageEnum.R0007_SIGNER),
				msgfactory.getMessage(ReportMessageEnum.R0008_ISSUER),
				msgfactory.getMessage(ReportMessageEnum.R0010_RESULT),
				msgfactory.getMessage(ReportMessageEnum.R0009_PAGE), "0",
				"" };

		drawSummaryTableHeader(page, tableHeader, leftXPos, yPos);

		yPos -= rowHeight / 2 + 5;

		int currentRowInPage = 0;
		for (SummaryTableRow tableRow : summaryTableRows) {
			// A full page starts a new one, whose header row is redrawn 70 points below the top.
			if (isSummaryTableFull(currentRowInPage)) {
				currentRowInPage = 0;
				page = appendPageWithHeaderAndPageNumber();
				yPos = page.getPDPage().getMediaBox().getHeight() - (MARGIN + 50);

				drawSummaryTableHeader(page, tableHeader, leftXPos, yPos);
				yPos -= rowHeight / 2 + 5;
			}

			drawSummaryTableRow(page, tableRow, leftXPos, yPos);

			yPos -= 15;
			drawSummaryTableRowSeparator(page, yPos);
			yPos -= rowHeight / 2;

			currentRowInPage++;
		}

		drawSummaryTableAppendixRow(page, leftXPos, yPos);

	}

	/**
	 * Row zero never triggers a break. Since pageCount counts the pages appended so far, the limit
	 * of 16 applies only while the summary is still on page 1, and 18 afterwards. Example: 40 rows
	 * split into 16, 18 and 6.
	 */
	private boolean isSummaryTableFull(int rowCount) {
		return (rowCount != 0)
				&& ((pageCount == 1
				&& (rowCount % SUMMARY_TABLE_MAX_ENTRY_FIRST_PAGE) == 0)
				|| (pageCount > 1 && rowCount % SUMMARY_TABLE_MAX_ENTRY == 0));
	}

	/**
	 * Header cells start at x and advance by the first five column widths; the text sits 2 points
	 * above y, inside the gray bar.
	 */
	private void drawSummaryTableHeader(PDFReportPage page, String[] tableHeader,
			float xPos, float yPos) throws IOException {
		drawHeaderBackgroud(xPos, yPos, page);

		writeText(page, tableHeader[0], LATO_BOLD_TEXT_FONT, FONT_SIZE,
				xPos, yPos + 2);
		xPos += COL_WIDTH[0];

		writeText(page, tableHeader[1], LATO_BOLD_TEXT_FONT, FONT_SIZE,
				xPos, yPos + 2);

		xPos += COL_WIDTH[1];
		writeText(page, tableHeader[2], LATO_BOLD_TEXT_FONT, FONT_SIZE,
				xPos, yPos + 2);

		xPos += COL_WIDTH[2];
		writeText(page, tableHeader[3], LATO_BOLD_TEXT_FONT, FONT_SIZE,
				xPos, yPos + 2);

		xPos += COL_WIDTH[3];
		writeText(page, tableHeader[4], LATO_BOLD_TEXT_FONT, FONT_SIZE,
				xPos, yPos + 2);

		xPos += COL_WIDTH[4];
		writeText(page, tableHeader[5], LATO_BOLD_TEXT_FONT, FONT_SIZE,
				xPos, yPos + 2);
	}

	/**
	 * The fill colour is reset to TEXT_COLOR afterwards so the following text is not drawn in
	 * gray.
	 */
	private void drawSummaryTableRowSeparator(PDFReportPage page,
			float yPos) throws IOException {
		page.getContentStream().setNonStrokingColor(LIGHT_GRAY);
		page.getContentStream().moveTo(MARGIN, yPos);
		page.getContentStream().lineTo(PAGE_FORMAT.getWidth(), yPos);
		page.getContentStream().fill();
		page.getContentStream().setNonStrokingColor(TEXT_COLOR);
	}

	/**
	 * Indentation adds " >" per level before the tree level: a timestamp row at level "2.1" shows
	 * " > 2.1", and a signature row shows " 2.1".
	 */
	private void drawSummaryTableRow(PDFReportPage page,
			SummaryTableRow tableRow, float xPos, float yPos)
			throws IOException {
		String counterLevel = "";
		for (int iC = 0; iC < tableRow.getIndentationLevel(); iC++) {
			counterLevel = counterLevel + " >";
		}

		writeText(page, counterLevel + " " + tableRow.getLevel(),
				LATO_TEXT_FONT, 7,
				xPos, yPos);

		xPos += COL_WIDTH[0];
		writeText(page, tableRow.getTypeName(), LATO_TEXT_FONT, 7,
				xPos, yPos);

		xPos += COL_WIDTH[1];
		// The type icon is chosen by the row's type tag; the signer text starts 25 points right of
		// the icon and wraps at 155 points.
		if ("TST".equals(tableRow.getType())) {
			page.getContentStream().drawForm(
					loadPdfImage("/report/mark.pdf", xPos, yPos - 7, 1.25,
							1.25));
		} else {
			page.getContentStream().drawForm(
					loadPdfImage("/report/sign.pdf", xPos, yPos - 7, 1.25,
							1.25));
		}
		writeMultipleLineText(page, tableRow.getSigner(), LATO_TEXT_FONT,
				7, xPos + 25, yPos, COL_WIDTH[2] - 20);

		xPos += COL_WIDTH[2];
		writeText(page, tableRow.getCa(), LATO_TEXT_FONT, 7, xPos, yPos);

		xPos += COL_WIDTH[3];

		drawResultImage(tableRow.getResult(), page, xPos, yPos - 3);

		xPos += COL_WIDTH[4];

		// Both the Result and Page widths are added, so the link anchor is the right edge of the
		// Page column, and adjustSummaryLink later shifts it left by the number's width.
		xPos += COL_WIDTH[5];
		final float textHeight = LATO_BOLD_TEXT_FONT.getFontDescriptor()
				.getFontBoundingBox().getHeight() / 1000f * FONT_SIZE;
		// The zero-width rectangle is as tall as the bold font's bounding box at size 9; its page
		// text stays empty until a detail page is appended for this signer.
		linkInfos.put(
				Integer.toString(tableRow.getValidatedSigner().hashCode()),
				new SummaryPageLink(
						page,
						new PageLink(new PDRectangle(xPos, yPos - 2, 0,
								textHeight), page, ""), xPos, yPos)
		);

		page.getContentStream().setNonStrokingColor(TEXT_COLOR);
	}

	private void drawSummaryTableAppendixRow(PDFReportPage page, float xPos,
			float yPos) {
		// The appendix label sits in the second column; its link uses the same right-edge anchor
		// as the signer rows.
		xPos += COL_WIDTH[0];

		writeText(page, msgfactory.getMessage(ReportMessageEnum.R0004_APPENDIX_A),
				LATO_BOLD_TEXT_FONT, FONT_SIZE, xPos, yPos);

		xPos += COL_WIDTH[1];
		xPos += COL_WIDTH[2];
		xPos += COL_WIDTH[3];
		xPos += COL_WIDTH[4];
		xPos += COL_WIDTH[5];
		final float textHeight = LATO_BOLD_TEXT_FONT.getFontDescriptor()
				.getFontBoundingBox().getHeight() / 1000f * FONT_SIZE;
		linkInfos.put(
				APPENDIX_LINK_INDEX,
				new SummaryPageLink(
						page,
						new PageLink(new PDRectangle(xPos, yPos - 2, 0,
								textHeight), page, ""), xPos, yPos)
		);
	}

	/**
	 * Takes a MessageLevel name as produced by getSignerLevel, and any other string draws nothing.
	 * The label is drawn at size 7, in the border colour, 7 points in and 3 up from the pill's
	 * lower-left corner.
	 */
	private void drawResultImage(String level, PDFReportPage page, float xPos,
			float yPos) throws IOException {
		if (MessageLevel.INFO.name().equals(level)) {
			if (this.isFEAActivated) {
				drawOutcomeBackground(xPos, yPos, 40, 12, BLUE_BACKGROUND,
						BLUE_BORDER, page);
				page.getContentStream().setNonStrokingColor(BLUE_BORDER);
			} else {
				drawOutcomeBackground(xPos, yPos, 40, 12, GREEN_BACKGROUND,
						GREEN_BORDER, page);
				page.getContentStream().setNonStrokingColor(GREEN_BORDER);
			}
			writeText(
					page,
					msgfactory.getMessage(ReportMessageEnum.R0064_RESULT_VALID),
					LATO_TEXT_FONT, FONT_SIZE - 2, xPos + 7, yPos + 3);
		} else if (MessageLevel.ERROR.name().equals(level)) {
			drawOutcomeBackground(xPos, yPos, 55, 12, RED_BACKGROUND,
					RED_BORDER, page);
			page.getContentStream().setNonStrokingColor(RED_BORDER);
			writeText(page,
					msgfactory
							.getMessage(ReportMessageEnum.R0065_RESULT_INVALID),
					LATO_TEXT_FONT, FONT_SIZE - 2, xPos + 7, yPos + 3);
		} else if (MessageLevel.WARNING.name().equals(level)) {
			drawOutcomeBackground(xPos, yPos, 58, 12, YELLOW_BACKGROUND,
					YELLOW_BORDER, page);
			page.getContentStream().setNonStrokingColor(YELLOW_BORDER);
			writeText(
					page,
					msgfactory
							.getMessage(ReportMessageEnum.R0066_RESULT_WARNING),
					LATO_TEXT_FONT, FONT_SIZE - 2, xPos + 7, yPos + 3);
		}
	}

	/**
	 * Fills a 20-point gray bar from (x-5, y-5) across the page width less MARGIN, then paints
	 * white over the outside of a 5-point quarter circle at each top corner so only the top
	 * corners look rounded. Example: with x 25 the bar spans 20 to about 595.3, and the left arc
	 * centre is (25, y+10).
	 */
	private void drawHeaderBackgroud(float xPos, float yPos,
			PDFReportPage page) throws IOException {

		final PDPageContentStream contentStream = page.getContentStream();

		contentStream.setNonStrokingColor(GRAY_BACKGROUND);
		contentStream.addRect(xPos - 5, yPos - 5,
				PAGE_FORMAT.getWidth() - MARGIN, 20);
		contentStream.fill();

		float cx = xPos;
		float cy = yPos + 10;
		float r = 5;
		float k = 0.5522848f;
		contentStream.setNonStrokingColor(WHITE);
		contentStream.moveTo(cx - r, cy);
		contentStream.curveTo(cx - r, cy + (k * r), cx - (k * r),
				cy + (r), cx, cy + r);
		contentStream.lineTo(cx, cy + r + 5);
		contentStream.lineTo(cx - r - 5, cy + 5 + r);
		contentStream.lineTo(cx - r - 5, cy);
		contentStream.lineTo(cx - r, cy);
		contentStream.fill();

		cx = xPos - 10 + (PAGE_FORMAT.getWidth() - MARGIN);
		contentStream.moveTo(cx, cy + r);
		contentStream.curveTo(cx + (k * r), cy + r, cx + r, cy + (k * r),
				cx + r, cy);
		contentStream.lineTo(cx + r + 5, cy);
		contentStream.lineTo(cx + r + 5, cy + r + 5);
		contentStream.lineTo(cx, cy + r + 5);
		contentStream.lineTo(cx, cy + r);
		contentStream.fill();

		contentStream.setNonStrokingColor(TEXT_COLOR);
	}

	private void drawOutcomeBackground(float xPos, float yPos, float width,
			float height, Color backgroundColor, Color borderColor,
			PDFReportPage page) throws IOException {

		// Bezier approximation constant for circle quarters
		final float k = 0.5522848f;
		// Draws a pill shape: a half circle at each end with radius min(width, height)/2, joined
		// by a straight top edge, while closing the path supplies the bottom edge. For a 40 by 12
		// pill r is 6, the arc centres are at x+6 and x+34, and the shape spans y to y+12.
		final float r = Math.min(width, height) / 2;

		// Decompose X into a scrolling coordinate (XL...XR) since we're already
		// splitting this area in circle curve area
		final float centerLeftX = xPos + r;
		final float centerY = yPos + r;
		final float centerRightX = xPos + width - r;

		final PDPageContentStream contentStream = page.getContentStream();

		contentStream.setStrokingColor(borderColor);
		contentStream.setNonStrokingColor(backgroundColor);
		contentStream.moveTo(centerLeftX, yPos);
		contentStream.curveTo(centerLeftX - (k * r), centerY - r,
				centerLeftX - r, centerY - (k * r), centerLeftX - r, centerY);
		contentStream.curveTo(centerLeftX - r, centerY + (k * r),
				centerLeftX - (k * r), centerY + r, centerLeftX, centerY + r);
		// straight horizontal line
		contentStream.lineTo(centerRightX, centerY + r);

		// right side curves
		contentStream.curveTo(centerRightX + (k * r), centerY + r,
				centerRightX + r, centerY + (k * r), centerRightX + r, centerY);

		contentStream.curveTo(centerRightX + r, centerY - (k * r),
				centerRightX + (k * r), centerY - r, centerRightX, centerY - r);
		// Fill and stroke use the background and border colours set above; only the fill colour is
		// reset afterwards.
		contentStream.closeAndFillAndStroke();

		// reset draw color
		contentStream.setNonStrokingColor(TEXT_COLOR);
	}

	/**
	 * Write Text on current page
	 *
	 * @param page
	 * @param message
	 * @param font
	 * @param fontSize
	 * @param posx
	 * @param posy
	 */

	private void writeText(PDFReportPage page, String message, PDFont font,
			float fontSize, float posx, float posy) {

		// Text longer than 90 characters is wrapped across the page width less MARGIN, and the
		// shared cursor moves down one row for each extra line; shorter text goes out as one
		// unwrapped string. Text that is empty after tag stripping draws nothing.
		message = stripHTML(message);

		if (message.isEmpty()) {
			return;
		}

		int maxCharLn = 90;

		if (message.length() > maxCharLn) {
			final float width = PAGE_FORMAT.getWidth() - MARGIN;
			final int nLines = writeMultipleLineText(page, message, font,
					fontSize, posx, posy, width);
			for (int iLn = 0; iLn < nLines - 1; iLn++) {
				posy -= ROW_STEP;
				nextYPos();
			}
		} else {
			try {
				final PDPageContentStream contentStream = page.getContentStream();
				contentStream.beginText();
				// Each call opens a new text object, so this move counts from the page origin and
				// places the text at (posx, posy).
				contentStream.moveTextPositionByAmount(posx, posy);
				contentStream.setFont(font, fontSize);
				contentStream.drawString(message);
				contentStream.endText();
			} catch (IOException e) {
				logger.error(e.getMessage());
			}
		}

	}

	/**
	 * Removes only these exact tags in all-lowercase or all-uppercase; a mixed-case tag such as
	 * "<Br>" or any other markup stays in the text.
	 */
	private static String stripHTML(String text) {
		String retStr = text;

		retStr = retStr.replace("<br>", "");
		retStr = retStr.replace("<BR>", "");
		retStr = retStr.replace("<link>", "");
		retStr = retStr.replace("<LINK>", "");
		retStr = retStr.replace("</link>", "");
		retStr = retStr.replace("</LINK>", "");

		return retStr;
	}

	/**
	 * Write a multiline Text on current page
	 *
	 * @param page
	 * @param message
	 * @param font
	 * @param fontSize
	 * @param posx
	 * @param posy
	 * @param width
	 * @return number of lines written, 0 on error
	 */
	private int writeMultipleLineText(PDFReportPage page, String message,
			PDFont font,
			float fontSize, float posx, float posy, float width) {
		// The default leading is 1.5 times the font size, so 13.5 points at size 9.
		return writeMultipleLineText(page, message, font, fontSize, posx, posy,
				width, 1.5f * fontSize);
	}

	/**
	 * Returns the number of wrapped lines, which is 0 for an empty message; an IOException is
	 * logged and also yields 0.
	 */
	private int writeMultipleLineText(PDFReportPage page, String message,
			PDFont font,
			float fontSize, float posx, float posy, float width, float leading) {
		try {
			final List<String> lines = wrapText(message, font, fontSize, width);
			writeMultipleLineText(page, lines, font, fontSize, posx, posy,
					leading);
			return lines.size();
		} catch (IOException e) {
			logger.error(e.getMessage());
			return 0;
		}
	}

	/**
	 * All lines go into one text object, and each drawString is followed by a relative move of
	 * -leading, so line n sits n times the leading below posy.
	 */
	private void writeMultipleLineText(PDFReportPage page, List<String> lines,
			PDFont font,
			float fontSize, float posx, float posy, float leading)
			throws IOException {

		final PDPageContentStream contentStream = page.getContentStream();
		contentStream.beginText();
		contentStream.setFont(font, fontSize);
		contentStream.moveTextPositionByAmount(posx, posy);

		for (String line : lines) {
			contentStream.drawString(line);
			contentStream.moveTextPositionByAmount(0, -leading);
		}

		contentStream.endText();
	}

	/**
	 * Greedy word wrap: lastSpace holds the last break point known to fit, and each pass measures
	 * the prefix up to the next space, or when none is left the next '.', or else the end. With a
	 * width that holds "Hello world" but not "Hello world again", the breaks at 5 and 11 fit and
	 * the end at 17 does not, so "Hello world" is emitted and "again" is wrapped next. An empty
	 * message gives an empty list.
	 */
	private List<String> wrapText(String message, PDFont font,
			float fontSize, float width)
			throws IOException {

		message = stripHTML(message);
		final List<String> lines = new ArrayList<>();

		int lastSpace = -1;

		while (message.length() > 0) {
			int spaceIndex = message.indexOf(' ', lastSpace + 1);

			if (spaceIndex < 0) {
				spaceIndex = message.indexOf('.', lastSpace + 1);
				if (spaceIndex < 0) {
					spaceIndex = message.length();
				}
			}

			String subString = message.substring(0, spaceIndex);
			float size = fontSize * font.getStringWidth(subString) / 1000;

			if (size > width) {
				if (lastSpace < 0) {
					lastSpace = spaceIndex;
				}

				// check is part of sentence is very large
				while (fontSize
						* font.getStringWidth(message.substring(0, lastSpace))
						/ 1000 > width) {
					lastSpace--;
				}
				subString = message.substring(0, lastSpace);
				lines.add(subString);
				// The remainder is trimmed so the space at the break does not start the next line.
				message = message.substring(lastSpace).trim();
				lastSpace = -1;

			} else if (spaceIndex == message.length()) {
				lines.add(message);

				message = "";
			} else {
				lastSpace = spaceIndex;
			}
		}
		return lines;
	}

	/**
	 * The report does not save or close this document; the caller does that once
	 * createPdfReportFull has run.
	 */
	public PDDocument getPDFDoc() {
		return pdfDoc;
	}

	private MessageLevel getSignerLevel(ValidatedSigner signer) {

		// An invalid signer is ERROR even if it also has warnings; warnings only matter for a
		// valid signer.
		if (!signer.isValid()) {
			return MessageLevel.ERROR;
		}

		if (signer.hasBeanWarnings()) {
			return MessageLevel.WARNING;
		}

		return MessageLevel.INFO;
	}

	private float calculateTextWidth(String text, PDFont font, float fontSize)
			throws IOException {
		// Glyph widths are in units per 1000 em: a string of 500 units at size 12 is 6 points
		// wide.
		return font.getStringWidth(text) / 1000f * fontSize;
	}

	private PDFReportPage appendPageWithHeaderAndPageNumber() throws IOException {
		// Every page must be created here: pageCount supplies the pageMap keys, while linkPages
		// looks up numbers taken from pdfDoc.getNumberOfPages(), so the two counts have to stay
		// equal. The header and the page number are drawn before the caller draws anything.
		final PDFReportPage page = new PDFReportPage(pdfDoc);

		pageCount += 1;
		pageMap.put(Integer.toString(pageCount), page);

		insertHeader(page);
		insertPageNumber(page);

		return page;

	}

	private void insertHeader(PDFReportPage page) throws IOException {
		// Both header lines are right-aligned 20 points from the right edge: the optional verifier
		// line one font height plus 10 below the top, and the upper-cased report title one more
		// font height down.
		if (!Util.isNullOrEmpty(appName)) {
			final String verifier = msgfactory
					.getMessage(ReportMessageEnum.R0067_VERIFIER) + " "
					+ appName;

			final float titleWidth = LATO_BOLD_TEXT_FONT.getStringWidth(verifier)
					/ 1000f * TITLE_FONT_SIZE;
			final float titleHeight = LATO_BOLD_TEXT_FONT.getFontDescriptor()
					.getFontBoundingBox().getHeight() / 1000f * TITLE_FONT_SIZE;
			page.getContentStream().setNonStrokingColor(TEXT_COLOR);
			writeText(
					page,
					verifier,
					LATO_BOLD_TEXT_FONT,
					TITLE_FONT_SIZE,
					(page.getPDPage().getMediaBox().getWidth()
					- titleWidth - 20), (page.getPDPage().getMediaBox().getHeight()
					- 10 - titleHeight)
			);

		}

		final String repTitle = msgfactory
				.getMessage(ReportMessageEnum.R0005_REPORT_TITLE)
				.toUpperCase();

		final float titleWidth = LATO_TEXT_FONT.getStringWidth(repTitle)
				/ 1000f * TITLE_FONT_SIZE;
		final float titleHeight = LATO_TEXT_FONT.getFontDescriptor()
				.getFontBoundingBox().getHeight() / 1000f * TITLE_FONT_SIZE;
		page.getContentStream().setNonStrokingColor(TEXT_COLOR);
		writeText(
				page,
				repTitle,
				LATO_TEXT_FONT,
				TITLE_FONT_SIZE,
				(page.getPDPage().getMediaBox().getWidth()
				- titleWidth - 20), (page.getPDPage().getMediaBox().getHeight()
				- titleHeight - 10 - titleHeight)
		);

	}

	private void insertPageNumber(PDFReportPage page) throws IOException {
		final float footerFontSize = 10;
		page.getContentStream().setNonStrokingColor(TEXT_COLOR);
		// The number starts at x width-20, y 20, in the bottom-right corner, and is taken from the
		// document's page count.
		writeText(
				page,
				Integer.toString(pdfDoc.getNumberOfPages()),
				LATO_TEXT_FONT,
				footerFontSize,
				PAGE_FORMAT.getWidth() - MARGIN,
				MARGIN
		);

	}

	/**
	 * For each placeholder, writes the destination page number in blue bold at the adjusted x and
	 * adds an underlined link annotation over its rectangle that jumps to that page through an XYZ
	 * destination. Pages are closed only after every link is drawn, because several links share
	 * one summary page.
	 */
	private void linkPages() {

		// set border style
		final PDBorderStyleDictionary pdbsd = new PDBorderStyleDictionary();
		pdbsd.setStyle(PDBorderStyleDictionary.STYLE_UNDERLINE);
		pdbsd.setWidth(2);

		for (SummaryPageLink summaryPageLink : linkInfos.values()) {
			final PageLink link = summaryPageLink.getLink();
			try {
				summaryPageLink.getPage().getContentStream()
						.setNonStrokingColor(TEXT_BLUE);
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
			writeText(summaryPageLink.getPage(), link.getDestinationPage(),
					LATO_BOLD_TEXT_FONT, FONT_SIZE,
					summaryPageLink.getxPos(), summaryPageLink.getyPos());
			// link annotation from source page to destination page
			final PDAnnotationLink annotationLink = new PDAnnotationLink();
			annotationLink.setBorderStyle(pdbsd);
			annotationLink.setRectangle(link.getRectangle());
			annotationLink.setColor(PD_BLUE);
			final PDActionGoTo actionGoTo = new PDActionGoTo();
			final PDPageDestination pageDestination = new PDPageXYZDestination();
			// The destination string was set by adjustSummaryLink and must be a key in pageMap.
			pageDestination.setPage(
					pageMap.get(link.getDestinationPage()).getPDPage());
			actionGoTo.setDestination((PDDestination) pageDestination);
			annotationLink.setAction(actionGoTo);

			try {
				link.getSourcePage().getPDPage().getAnnotations()
						.add(annotationLink);
				annotationLink.constructAppearances();
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
		// Closing the summary pages here completes the pages drawSignaturesTable left open.
		for (SummaryPageLink summaryPageLink : linkInfos.values()) {
			try {
				summaryPageLink.getPage().close();
			} catch (IOException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}
}

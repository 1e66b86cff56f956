/*
 * Builds a PDF verification report with PDFBox from either a signature verification result or a
 * plain list of certificates. The constructors create the document, bind five status icons to it
 * and load a localized resource bundle. createPdfReportFull then sets the layout start and picks
 * the certificate-only path or the signature path. The signature path first builds an index page
 * that flattens the top-level timestamp, the signers of each nesting level, their embedded
 * timestamps and their countersignatures into summary rows with page numbers. It then adds one
 * detail page per row, followed by an appendix of the root certificates gathered during the index
 * pass. Drawing goes through writeText and writeMultipleLineText, and the page builders move the
 * shared cursor fields nextTextX and nextTextY downward as they write.
 */
package it.sellatec.ellips.capi.report.pdf;

import it.sellatec.dts.draft15_rfc.crypto.api.TSException;
import it.sellatec.ellips.capi.core.qc.PdsLocation;
import zalmeno.dts.util.ApiGeneralException;
import it.sellatec.ellips.capi.report.info.SignerBean;
import it.sellatec.vol.bean.CertificateBean;
import it.sellatec.vol.bean.DateSource;
import it.sellatec.vol.bean.MessageBean;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.VerifyData;
import it.sellatec.vol.exception.VolException;
import it.sellatec.vol.messages.MessageBeanList;
import it.sellatec.vol.messages.MessageFactory;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.tsp.Accuracy;

/**
 * Calling createPdfReportFull again on the same instance appends further pages to the same
 * document and adds to the same rootCertificates map, because neither is reset between calls.
 */
public class PDFReport {

	/**
	 * Language codes accepted by the constructors and passed on to MessageFactory. Any other value
	 * makes the three-argument constructor throw "Unsupported language".
	 */
	public static final int IT = 0;
	public static final int EN = 1;
	public static final int DE = 2;

	/**
	 * A4 size. It feeds tableTopY and the usable line width that writeText computes for long
	 * messages.
	 */
	private static final PDRectangle PAGE_SIZE = PDRectangle.A4;
	/**
	 * Page margin in points. Most text starts at MARGIN - 2 (28) or MARGIN + 2 (32) from the left
	 * edge.
	 */
	private static final float MARGIN = 30;
	private static final boolean IS_LANDSCAPE = false;
	private static final PDFont TEXT_FONT = PDType1Font.HELVETICA;
	private static final PDFont BOLD_TEXT_FONT = PDType1Font.HELVETICA_BOLD;
	/**
	 * Body text size used by most labels and values on detail pages.
	 */
	private static final float FONT_SIZE = 11;
	/**
	 * Used for the index title and also to derive the vertical start offset that every page
	 * builder subtracts from tableTopY.
	 */
	private static final float TITLE_FONT_SIZE = 30;
	/**
	 * Vertical step in points between consecutive lines on detail, certificate and appendix pages.
	 * The summary table uses its own 20- and 40-point steps.
	 */
	private static final float ROW_HEIGHT = 15;
	private static final float CELL_MARGIN = 2;

	/**
	 * Static, so all instances share it. createPdfReportFull sets it to the page height minus the
	 * margin (about 841.89 - 30 = 811.89 for A4), and each page builder derives its start Y from
	 * it, so it has to be set before any builder runs.
	 */
	private static float tableTopY;

	/**
	 * The layout cursor belongs to each instance and is moved by writeText, which moves nextTextY
	 * when it wraps text. Every page builder resets it before drawing.
	 */
	private float nextTextX;
	/**
	 * PDF coordinates grow upward from the bottom-left corner, so moving down the page means
	 * subtracting from nextTextY.
	 */
	private float nextTextY;
	/**
	 * These icons are created against this instance's document by the constructor.
	 */
	private PDImageXObject jpegCrt = null;
	/**
	 * Clock icon drawn beside "TST" rows in the summary table. jpegCrt is drawn beside the other
	 * rows.
	 */
	private PDImageXObject jpegTst = null;
	/**
	 * Status icons, drawn at 15% of their pixel size next to status lines and in the result column
	 * of the summary.
	 */
	private PDImageXObject SignOK = null;
	private PDImageXObject SignKO = null;
	private PDImageXObject Warn = null;

	public static final int TYPE_USER = 0;
	public static final int TYPE_CA = 1;
	public static final int TYPE_TSA = 2;

	/**
	 * The bundle chosen by language. It supplies every label and also the status words (VALID,
	 * NOTVALID, WARNING, NOTVERIFICABLE) that MessageFactory results are compared against, so both
	 * must use the same language; the factories are created with curLanguage for that reason.
	 */
	private ResourceBundle VOLDictionary = null;
	/**
	 * Filled by AddPageIndex and read by AddAppendix, so the index has to be built first. The
	 * top-level timestamp's roots are keyed by certificate name, while signature and
	 * embedded-timestamp roots are keyed by getSubPublicKeyInfo. A repeated key overwrites the
	 * earlier entry, so such a root appears once in the appendix.
	 */
	private HashMap<String, CertificateBean> rootCertificates = new HashMap<String, CertificateBean>();
	/**
	 * Printed on the index page next to the file-name label.
	 */
	private String filename = null;
	/**
	 * Root of the verification tree. GetAllSignatures walks its getSub_level chain. The
	 * certificate-only constructors pass an empty instance here.
	 */
	private VerifyData verifyData = null;
	/**
	 * The class fills this document but never saves or closes it. Callers obtain it through
	 * getDocument.
	 */
	private PDDocument document = null;
	private int curLanguage = IT;

	// version application info
	private String appName = "";
	/**
	 * The software version line on the index page is printed only when both appName and appVer are
	 * non-empty.
	 */
	private String appVer = "";

	/**
	 * Chosen by the certificate-list constructors. createPdfReportFull routes to the certificate
	 * pages when it is set.
	 */
	private boolean isCertsOnly = false;
	/**
	 * Certificates for the certificate-only report. Null entries are skipped, so they get no page.
	 */
	private List<CertificateBean> certsOnly = null;

	/**
	 *
	 * @param verifyData
	 *            data to represent
	 * @param filename
	 *            file name being investigated
	 * @param language
	 *            message language
	 * @param appName
	 *            application name
	 * @param appVer
	 *            application version
	 * @throws Exception
	 */
	public PDFReport(VerifyData verifyData, String filename, int language, String appName, String appVer) throws Exception {
		// The delegated constructor leaves both fields as empty strings, and they are set only
		// after it returns.
		this(verifyData, filename, language);
		this.appName = appName;
		this.appVer = appVer;
	}

	/**
	 *
	 * @param verifyData
	 *            data to represent
	 * @param filename
	 *            file name being investigated
	 * @param language
	 *            message language
	 * @throws Exception
	 */
	public PDFReport(VerifyData verifyData, String filename, int language) throws Exception {
		// Only IOException is caught here, and it is only printed. The unsupported-language
		// Exception, and runtime exceptions such as the one ImageIO.read raises for a null
		// resource URL, reach the caller.
		try {
			this.verifyData = verifyData;
			this.filename = filename;
			this.curLanguage = language;
			// The document has to exist before the icons, because LosslessFactory binds each image
			// to the document it is given.
			document = new PDDocument();

			// Icons come from the classpath root under /report/. Each one is converted to a
			// lossless image XObject of this document.
			BufferedImage bim = ImageIO.read(getClass().getResource("/report/valid.jpg"));
			SignOK = LosslessFactory.createFromImage(document, bim);
			bim = ImageIO.read(getClass().getResource("/report/not_valid.jpg"));
			SignKO = LosslessFactory.createFromImage(document, bim);
			bim = ImageIO.read(getClass().getResource("/report/warning.jpg"));
			Warn = LosslessFactory.createFromImage(document, bim);
			bim = ImageIO.read(getClass().getResource("/report/certificato.png"));
			jpegCrt = LosslessFactory.createFromImage(document, bim);
			bim = ImageIO.read(getClass().getResource("/report/clock.png"));
			jpegTst = LosslessFactory.createFromImage(document, bim);
			// The bundle base names carry the locale suffix explicitly and are loaded through
			// MessageFactory's class loader, so the bundles must be visible to that loader.
			if (language == IT)
				VOLDictionary = ResourceBundle.getBundle("VOLDictionary_it_IT", Locale.ITALY, MessageFactory.class.getClassLoader());
			else if (language == EN)
				VOLDictionary = ResourceBundle.getBundle("VOLDictionary_en_GB", Locale.UK, MessageFactory.class.getClassLoader());
			else if (language == DE)
				VOLDictionary = ResourceBundle.getBundle("VOLDictionary_de_DE", Locale.GERMAN, MessageFactory.class.getClassLoader());
			else {
				// This is not an IOException, so it escapes the catch below. The document and the
				// icons have already been created when it is thrown.
				throw new Exception("Unsupported language");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// ------- Certificate file report methods

	/**
	 * certificate file report constructor
	 *
	 * @param certs
	 *            list of certificate beans
	 * @param filename
	 *            file name being investigated
	 * @param language
	 *            message language
	 * @param appName
	 *            application name
	 * @param appVer
	 *            application version
	 * @throws Exception
	 */
	public PDFReport(List<CertificateBean> certs, String filename, int language, String appName, String appVer) throws Exception {
		// The empty VerifyData only satisfies the delegation. Setting isCertsOnly afterwards makes
		// createPdfReportFull ignore it and use certsOnly.
		this(new VerifyData(), filename, language, appName, appVer);
		this.isCertsOnly = true;
		this.certsOnly = certs;
	}

	/**
	 * certificate file report constructor
	 *
	 * @param certs
	 *            list of certificate beans
	 * @param filename
	 *            file name being investigated
	 * @param language
	 *            message language
	 * @throws Exception
	 */
	public PDFReport(List<CertificateBean> certs, String filename, int language) throws Exception {
		// Delegates with empty application name and version.
		this(certs, filename, language, "", "");
	}

	// ------- end Certificate file report methods

	public boolean createPdfReportFull() {
		// Public entry point; it returns false instead of throwing when a builder fails. tableTopY
		// is set here, before any page builder reads it. The start Y subtracts half a row and a
		// quarter of the title font height, which is the font bounding-box height (glyph units /
		// 1000) times 30. For example, with a bounding box of 1000 units the title height is 30,
		// so the start is 811.89 - 7.5 - 7.5 = 796.89.
		nextTextX = MARGIN + 2;
		tableTopY = PAGE_SIZE.getHeight() - MARGIN;
		nextTextY = tableTopY - ROW_HEIGHT / 2 - ((TEXT_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000) * TITLE_FONT_SIZE) / 4;

		if (this.isCertsOnly) {
			return createPdfReportFullCertFile();
		} else {
			return createPdfReportFullSignatureFile();
		}
	}

	// ------- Signature productions methods

	private boolean createPdfReportFullSignatureFile() {
		// The list returned by AddPageIndex is in the same order as the summary rows, so the page
		// numbers printed in the index match the detail pages added below.
		List<SignatureBean> indexBeanPages;
		try {
			indexBeanPages = AddPageIndex();
			// null means AddPageIndex hit an IOException, and empty means there was nothing to
			// list. In both cases the index page has already been added to the document before
			// false is returned.
			if ((indexBeanPages == null) || indexBeanPages.isEmpty())
				return false;

			String pageId = "";
			// Index page, plus one page per bean, plus the appendix. With 3 beans that is 5 pages:
			// details labelled 2/5 to 4/5 and the appendix 5/5.
			int nTotPages = 1 + indexBeanPages.size() + 1;

			// Add signature detail pages
			for (int iPage = 0; iPage < indexBeanPages.size(); iPage++) {
				// iPage + 2 because page 1 is the index.
				pageId = String.format("%d/%d", iPage + 2, nTotPages);
				AddPageDetail(indexBeanPages.get(iPage), pageId);
			}
			pageId = String.format("%d/%d", nTotPages, nTotPages);
			AddAppendix(pageId);

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Reads tableTopY, which only createPdfReportFull sets. Adds one page per non-null
	 * certificate, with a name header, a rule and the details drawn as TYPE_USER, so the Cf line
	 * is included.
	 */
	public boolean createPdfReportFullCertFile() {
		boolean isOk = true;
		PDPageContentStream contentStream = null;
		try {
			// one page for each certificate
			for (CertificateBean cert : certsOnly) {
				if (cert == null) {
					continue;
				}
				PDPage page = new PDPage();
				document.addPage(page);

				nextTextX = MARGIN + 2;
				// Same start Y as computed in createPdfReportFull, then four rows (60 points)
				// lower for the header line.
				nextTextY = tableTopY - ROW_HEIGHT / 2 - ((TEXT_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000) * TITLE_FONT_SIZE) / 4;
				nextTextY -= 4 * ROW_HEIGHT;

				contentStream = new PDPageContentStream(document, page);

				writeText(contentStream, cert.getCertName(), BOLD_TEXT_FONT, 14, nextTextX, nextTextY);
				// An empty string at x = 560, where detail pages print their page id. Certificate
				// pages carry no page number.
				writeText(contentStream, "", TEXT_FONT, 10, 560, nextTextY);
				nextTextY -= ROW_HEIGHT;
				// A horizontal rule from the left text start to x = 580 under the header.
				contentStream.drawLine(nextTextX, nextTextY, 580, nextTextY);

				// Leaves a gap of one and a half rows (22.5 points) below the rule before the
				// details start.
				nextTextY -= 3 * ROW_HEIGHT / 2;
				nextTextX = MARGIN - 2;

				genCertificateDetails(contentStream, cert, TYPE_USER);

				// Each page opens its own PDPageContentStream, so the current one is closed before
				// the loop moves on. The finally block closes the last assigned stream again.
				try {
					if (contentStream != null) {
						contentStream.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (IOException e) {
			// Any failure stops the loop. Pages already added stay in the document, and the method
			// reports false.
			isOk = false;
			e.printStackTrace();
		} catch (Exception e1) {
			isOk = false;
			e1.printStackTrace();
		} finally {
			// Make sure that the content stream is closed:
			try {
				if (contentStream != null) {
					contentStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return isOk;
	}

	/**
	 * Builds the index page. It collects one seven-field row per reported bean (level, signer,
	 * root CA name, page, result, indentation depth, kind "TST" or "SIGN") and the matching beans
	 * in page order, records their root certificates, and finally draws everything through
	 * DrawSummary.
	 */
	private List<SignatureBean> AddPageIndex() {
		List<SignatureBean> indexBeanPages = new ArrayList<SignatureBean>();
		boolean bRet = true;
		PDPageContentStream contentStream = null;
		try {
			// Create a new blank page and add it to the document
			PDPage page = new PDPage();
			document.addPage(page);

			// writes Header and fields for PDF file data started from left to right
			int[] colwidth = new int[] { 30, 240, 170, 45, 30, 0, 0 };

			// Create PDPageContentStream for the blank page
			contentStream = new PDPageContentStream(document, page);

			// Write Title
			float titleWidth = (BOLD_TEXT_FONT.getStringWidth(VOLDictionary.getString("pdfreport.ReportTitle")) / 1000) * TITLE_FONT_SIZE;
			float titleHeight = (BOLD_TEXT_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000) * TITLE_FONT_SIZE;
			// The title is centred horizontally, at x = (page width - title width) / 2. It sits 10
			// points plus the title height below the top of the page.
			writeText(contentStream, VOLDictionary.getString("pdfreport.ReportTitle"), BOLD_TEXT_FONT, TITLE_FONT_SIZE, (page.getMediaBox().getWidth() - titleWidth) / 2f, page.getMediaBox().getHeight() - 10f - titleHeight);

			// create summary table...
			ArrayList<String[]> content = new ArrayList<String[]>();
			// The header row carries "0" as its depth so Integer.parseInt in DrawSummary succeeds.
			// Its empty kind means it is not drawn with the timestamp icon.
			String[] header = { VOLDictionary.getString("pdfreport.Level"), VOLDictionary.getString("pdfreport.ColumnSigner"), VOLDictionary.getString("pdfreport.ColumnIssuer"), VOLDictionary.getString("pdfreport.ColumnPage"), VOLDictionary.getString("pdfreport.ColumnResult"), "0", "" };
			content.add(header);
			// --- Validate signatures
			int level = 0;
			String levelStr = "";
			// Page numbers start at 2 because page 1 is this index. pagination is incremented once
			// per added row, which keeps it in step with indexBeanPages.
			int pagination = 2;
			SignatureBean TSTbean = verifyData.getTimeStamp();
			// Only a bean whose envelope type equals "Timestamp", ignoring case, is listed as the
			// top-level timestamp.
			if ((TSTbean != null) && ("Timestamp".equalsIgnoreCase(TSTbean.getEnvelopeType()))) {
				levelStr = String.format("%d", ++level);
				String TSTCertName = "-";
				if (TSTbean.getCertificateBean() != null)
					TSTCertName = TSTbean.getCertificateBean().getCertName();
				String TSTRootCertName = "-";
				if (TSTbean.getRootCertificateChainBean().size() > 0)
					TSTRootCertName = TSTbean.getRootCertificateChainBean().get(0).getCertName();
				String[] row = { levelStr, TSTCertName, TSTRootCertName, String.valueOf(pagination++), TSTbean.isSignatureValid() ? "OK" : "KO", "0", "TST" };
				// saves all certificate roots
				for (int iCert = 0; iCert < TSTbean.getRootCertificateChainBean().size(); iCert++) {
					// Keyed by certificate name here, whereas signature and embedded-timestamp
					// roots are keyed by getSubPublicKeyInfo.
					rootCertificates.put(TSTbean.getRootCertificateChainBean().get(iCert).getCertName(), TSTbean.getRootCertificateChainBean().get(iCert));
				}
				content.add(row);
				indexBeanPages.add(TSTbean);
			}
			// One list per sub-level that has signers, in depth order. Levels without signers are
			// skipped, so a list index is not always the nesting depth.
			ArrayList<ArrayList<SignatureBean>> levelSigns = GetAllSignatures(verifyData);
			for (int iLevel = 0; iLevel < levelSigns.size(); iLevel++) {
				// For example, with a top-level timestamp present (level = 1), the first signer
				// group is labelled "2" and the second "3".
				levelStr = String.format("%d", level + iLevel + 1);
				ArrayList<SignatureBean> signatures = levelSigns.get(iLevel);
				for (int iSign = 0; iSign < signatures.size(); iSign++) {
					SignatureBean bean = signatures.get(iSign);
					MessageFactory messageFactory = null;
					String sigValidation = "";
					try {
						// A VolException skips the bean entirely: it gets no row and no page, and
						// pagination is not advanced.
						messageFactory = new MessageFactory(curLanguage);
						MessageBeanList lstMsg = messageFactory.getValidationInterpreter(bean);
						// compile messages as report
						MessageBean mb = lstMsg.getSummary();
						sigValidation = mb.getSigValidation();
					} catch (VolException e) {
						continue;
					}

					String result = "";
					// The summary status is a localized word, compared ignoring case. A value that
					// matches none of the four words leaves result empty, and DrawSummary then
					// draws no icon in the result column.
					if ((VOLDictionary.getString("VALID")).equalsIgnoreCase(sigValidation)) {
						result = "OK";
					} else if ((VOLDictionary.getString("NOTVALID")).equalsIgnoreCase(sigValidation)) {
						result = "KO";
					} else if ((VOLDictionary.getString("WARNING")).equalsIgnoreCase(sigValidation)) {
						result = "WARN";
					} else if ((VOLDictionary.getString("NOTVERIFICABLE")).equalsIgnoreCase(sigValidation)) {
						result = "KO";
					}
					// a valid signature without RFC 5652 signed attributes is shown as a warning
					if (result.equals("OK") && !bean.hasRFC5652_SignedAttrDER()) {
						result = "WARN";
					}

					String CAname = "CA: none";
					if (bean.getRootCertificateChainBean().size() > 0) {
						CAname = bean.getRootCertificateChainBean().get(0).getCertName();
					}
					// A name longer than 30 characters is cut to its first 30 followed by "...". A
					// 40-character name therefore shows as 33 characters. Signer names below use a
					// limit of 34.
					if (CAname.length() > 30) {
						CAname = CAname.substring(0, 30) + "...";
					}

					String signer = "-";
					if (bean.getCertificateBean() != null) {
						// loads certificate for signature
						signer = bean.getCertificateBean().getCertName();
						if (signer.length() > 34) {
							signer = signer.substring(0, 34) + "...";
						}
					}
					String[] rowSign = { levelStr, signer, CAname, String.valueOf(pagination++), result, "0", "SIGN" };
					content.add(rowSign);
					indexBeanPages.add(bean);
					// saves all certificate roots
					for (int iCert = 0; iCert < bean.getRootCertificateChainBean().size(); iCert++) {
						// Roots sharing the same subject public key info collapse into one
						// appendix entry.
						rootCertificates.put(bean.getRootCertificateChainBean().get(iCert).getSubPublicKeyInfo(), bean.getRootCertificateChainBean().get(iCert));
					}

					// add timestamp inside the signature
					SignatureBean beanTST = bean.getTimeStampToken();
					// An embedded timestamp gets its own row directly after its signature, with
					// the same level, depth "1" and the next page number.
					if (beanTST != null) {
						String TSTCAname = "CA: none";
						if (beanTST.getRootCertificateChainBean().size() > 0) {
							TSTCAname = beanTST.getRootCertificateChainBean().get(0).getCertName();
						}
						if (TSTCAname.length() > 30) {
							TSTCAname = TSTCAname.substring(0, 30) + "...";
						}
						String TSTSigner = "-";
						if (beanTST.getCertificateBean() != null) {
							// loads certificate for signature
							TSTSigner = beanTST.getCertificateBean().getCertName();
							if (TSTSigner.length() > 34) {
								TSTSigner = TSTSigner.substring(0, 34) + "...";
							}
						}
						String[] rowTST = { levelStr, TSTSigner, TSTCAname, String.valueOf(pagination++), beanTST.isSignatureValid() ? "OK" : "KO", "1", "TST" };
						content.add(rowTST);
						indexBeanPages.add(beanTST);
						// saves all certificate roots
						for (int iCert = 0; iCert < beanTST.getRootCertificateChainBean().size(); iCert++) {
							rootCertificates.put(beanTST.getRootCertificateChainBean().get(iCert).getSubPublicKeyInfo(), beanTST.getRootCertificateChainBean().get(iCert));
						}
					}

					// add signature list (counter signature)
					if ((bean.getCounterSignatureList() != null) && (bean.getCounterSignatureList().size() > 0)) {
						// recursive for the following levels
						List<SignatureBean> subBeanPages = GetCounterSignatures(content, bean.getCounterSignatureList(), iLevel, 1, pagination);
						for (int iPage = 0; iPage < subBeanPages.size(); iPage++) {
							indexBeanPages.add(subBeanPages.get(iPage));
							pagination++;
						}
					}
				}

			}
			// nextTextY still holds the start value from createPdfReportFull here, because the
			// short title does not move the cursor.
			DrawSummary(page, contentStream, nextTextY, content, colwidth);

		} catch (IOException e) {
			bRet = false;
			// Returning null makes createPdfReportFullSignatureFile return false. The index page
			// stays in the document.
			indexBeanPages = null;
		} finally {
			// Make sure that the content stream is closed:
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (IOException e) {
				}
			}
		}

		return indexBeanPages;
	}

	/**
	 * Adds one detail page for a bean: a header with the signer name and page id, then the
	 * signature section (skipped for timestamps), the certificate section, the timestamp section
	 * (timestamps only) and the signer certificate details. Each gen method moves nextTextY
	 * itself; the fixed decrements between them leave blank rows between sections.
	 */
	private void AddPageDetail(SignatureBean bean, String pageId) {
		// Create PDPageContentStream for the blank page
		PDPageContentStream contentStream = null;
		try {
			// Create a new blank page and add it to the document
			PDPage page = new PDPage();
			document.addPage(page);

			nextTextX = MARGIN + 2;
			nextTextY = tableTopY - ROW_HEIGHT / 2 - ((TEXT_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000) * TITLE_FONT_SIZE) / 4;
			nextTextY -= 4 * ROW_HEIGHT;

			// Create PDPageContentStream for the blank page
			contentStream = new PDPageContentStream(document, page);

			// Layout:
			if (bean.getCertificateBean() != null)
				writeText(contentStream, bean.getCertificateBean().getCertName(), BOLD_TEXT_FONT, 14, nextTextX, nextTextY);
			// The page id is drawn even when there is no certificate bean to name.
			// genCertificateDetails also returns at once for a null certificate.
			writeText(contentStream, pageId, TEXT_FONT, 10, 560, nextTextY);
			nextTextY -= ROW_HEIGHT;
			contentStream.drawLine(nextTextX, nextTextY, 580, nextTextY);

			nextTextY -= 3 * ROW_HEIGHT / 2;
			nextTextX = MARGIN - 2;

			// Write fields if type is not timestamp
			if (!bean.getEnvelopeType().equalsIgnoreCase("Timestamp")) {
				genSignatureInfo(contentStream, bean);
				nextTextY -= ROW_HEIGHT;
			}
			genCertificateInfo(contentStream, bean);
			nextTextY -= ROW_HEIGHT;

			if (bean.getEnvelopeType().equalsIgnoreCase("Timestamp")) {
				// Timestamp beans get an extra blank row before their section.
				nextTextY -= ROW_HEIGHT;
				genTimestampInfo(contentStream, bean);
			}
			nextTextY -= ROW_HEIGHT;

			// generate certificate details
			genCertificateDetails(contentStream, bean.getCertificateBean(), TYPE_USER);

		} catch (IOException e) {
			// Exceptions are only printed. A partly drawn page stays in the document, and the page
			// numbering of later pages is unaffected.
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();

		} finally {
			// Make sure that the content stream is closed:
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Lists each collected root certificate under A.1.n: a name heading, then name, nation, serial
	 * number and validity period, followed by a two-row gap. With an empty map only the two
	 * headings are written.
	 */
	private void AddAppendix(String pageId) {

		// Create PDPageContentStream for the blank page
		PDPageContentStream contentStream = null;
		try {
			// Create a new blank page and add it to the document
			PDPage page = new PDPage();
			document.addPage(page);

			nextTextX = MARGIN + 2;
			nextTextY = tableTopY - ROW_HEIGHT / 2 - ((TEXT_FONT.getFontDescriptor().getFontBoundingBox().getHeight() / 1000) * TITLE_FONT_SIZE) / 4;
			nextTextY -= 4 * ROW_HEIGHT;

			// Create PDPageContentStream for the blank page
			contentStream = new PDPageContentStream(document, page);

			// Layout:
			writeText(contentStream, VOLDictionary.getString("pdfreport.AppendixA") + "", BOLD_TEXT_FONT, 14, nextTextX, nextTextY);
			writeText(contentStream, pageId, TEXT_FONT, 10, 560, nextTextY);

			nextTextY -= ROW_HEIGHT;
			// write column headers and owner data
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.AppendixA1"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;

			// Entries are numbered from 1 in HashMap iteration order, which need not follow the
			// order of the index rows.
			int i = 1;
			for (String key : rootCertificates.keySet()) {
				CertificateBean cer = rootCertificates.get(key);
				writeText(contentStream, "A.1." + i + " " + cer.getCertName(), BOLD_TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				// Name Surname
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.NameSurname"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				// The name falls back to the NotAvalable label only when it is null. The state
				// below also falls back when it is empty.
				writeText(contentStream, cer.getCertName() != null ? cer.getCertName() : VOLDictionary.getString("pdfreport.NotAvalable"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 160, nextTextY);
				// Local. o Nazione
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.Nation"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				writeText(contentStream, (cer.getState() != null) && (cer.getState().length() > 0) ? cer.getState() : VOLDictionary.getString("pdfreport.NotAvalable"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 50, nextTextY);
				// Sn
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.Sn"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				// Values sit at different offsets per label (160, 50, 85 and 60 points) instead of
				// one shared column.
				writeText(contentStream, cer.getCert_serno(), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 85, nextTextY);
				// Validita
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.ValidFrom") + " ", TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				writeText(contentStream, cer.getCert_valfrom() + " " + VOLDictionary.getString("pdfreport.ValidTo") + " " + cer.getCert_valuntil(), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 60, nextTextY);
				nextTextY -= 2 * ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				i++;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();

		} finally {
			// Make sure that the content stream is closed:
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	// insert signature data inside a specific pdf format position
	private void genSignatureInfo(PDPageContentStream contentStream, SignatureBean bean) {

		// Status comes from the MessageFactory summary in curLanguage, compared with the bundle's
		// status words. Timestamps draw nothing. VALID or WARNING draws either the deliberation
		// warning block or the normal valid block, each followed by the padesbasic and
		// missing-signed-attribute notes. Any other status draws the invalid block with its
		// reasons.
		try {
			// call new Message Windows
			MessageFactory messageFactory = new MessageFactory(curLanguage);
			MessageBeanList lstMsg = messageFactory.getValidationInterpreter(bean);
			// compile messages as report
			MessageBean mb = lstMsg.getSummary();
			String sigValidation = mb.getSigValidation();
			String displayedFormat = bean.getReadableEnvelopeType();
			if (bean.getEnvelopeType().equalsIgnoreCase("Timestamp")) {
				// nothing to do because it's a Timestamp

			} else if (VOLDictionary.getString("VALID").equalsIgnoreCase(sigValidation) || VOLDictionary.getString("WARNING").equalsIgnoreCase(sigValidation)) {

				// Verify warn Deliberation 45 and signing date
				if (bean.isWarningDelib45() || ((bean.getSignatureDate() == null) && bean.getEnvelopeType().equals("p7m"))) {
					// The icon is drawn at the cursor, and the explanatory lines start on the rows
					// below it.
					contentStream.drawXObject(Warn, nextTextX, nextTextY, Warn.getWidth() * new Float(0.15), Warn.getHeight() * new Float(0.15));
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.Firma_Valida"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.La_Firma_è_in_formato") + " " + displayedFormat, TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

					// Reached only after the DPCM date. isAdvancedSignatureOk returns a code: 1
					// picks one of two messages depending on isHasSignedAttribute, 2 has its own
					// message, and any other value adds nothing here.
					if (bean.isAfterDPCM() && ((bean.isAdvancedSignatureOk() == 1) || (bean.isAdvancedSignatureOk() == 2))) {
						nextTextY -= ROW_HEIGHT;
						nextTextX = MARGIN - 2;
						writeText(contentStream, VOLDictionary.getString("frmVerify.Sebbene_La_firma_non_rispetti_la_delibera_CNIPA_45_2009"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
						if ((bean.isAdvancedSignatureOk() == 1) && bean.isHasSignedAttribute()) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, VOLDictionary.getString("frmVerify.La_firma_non_e_aderente_allo_standard_Cades_BES_assenza_dei_signed_attributes"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
						}
						if ((bean.isAdvancedSignatureOk() == 1) && !bean.isHasSignedAttribute()) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, VOLDictionary.getString("frmVerify.La_firma_non_e_aderente_allo_standard_Cades_BES_mancanza_del_SigningCertificate"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
						}
						if (bean.isAdvancedSignatureOk() == 2) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, VOLDictionary.getString("frmVerify.Attributo_Signingcertificate_V2_non_presente"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
						}
					}
					// A missing signing date adds the Decision line. This is the case that also
					// selects this block for p7m envelopes.
					if (bean.getSignatureDate() == null) {
						nextTextY -= ROW_HEIGHT;
						nextTextX = MARGIN - 2;
						writeText(contentStream, VOLDictionary.getString("frmVerify.La_firma_non_rispetta_la_Decision_CE_2011_130_EU"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
					}
				} else {
					// missing signed attributes or Xml signature with advancedSignatureOk set: don't draw OK
					if (!bean.hasRFC5652_SignedAttrDER()) {
						contentStream.drawXObject(Warn, nextTextX, nextTextY, Warn.getWidth() * new Float(0.15), Warn.getHeight() * new Float(0.15));
					} else if (bean.getEnvelopeType().equals("Xml") && (bean.isAdvancedSignatureOk() > 0)) {
						contentStream.drawXObject(Warn, nextTextX, nextTextY, Warn.getWidth() * new Float(0.15), Warn.getHeight() * new Float(0.15));
					} else {
						contentStream.drawXObject(SignOK, nextTextX, nextTextY, SignOK.getWidth() * new Float(0.15), SignOK.getHeight() * new Float(0.15));
					}
					// Status text starts 20 points right of the icon, on the same baseline.
					writeText(contentStream, VOLDictionary.getString("frmVerify.Firma_Valida"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;

					// Format file
					writeText(contentStream, VOLDictionary.getString("frmVerify.La_Firma_è_in_formato") + " " + displayedFormat, TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;

					// Save message
					if (bean.getVerificationDateSource() == DateSource.TIMESTAMP) {
						writeText(contentStream, VOLDictionary.getString("frmVerify.Data-ora_di_firma_attestati_dalla_marca_temporale") + ": " + bean.getVerificationDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

					} else if (bean.getVerificationDateSource() == DateSource.CUSTOM) {
						writeText(contentStream, VOLDictionary.getString("frmVerify.Verifica_alla_data") + ": " + bean.getVerificationDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

					} else if (bean.getVerificationDateSource() == DateSource.SIGNINGTIME) {
						writeText(contentStream, VOLDictionary.getString("frmVerify.dtrfrm") + ": " + bean.getVerificationDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

					} else if (bean.getVerificationDateSource() == DateSource.SYSTEM) {
						writeText(contentStream, VOLDictionary.getString("frmVerify.systemDateVerify") + ": " + bean.getVerificationDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
						nextTextY -= ROW_HEIGHT;
						nextTextX = MARGIN - 2;
						writeText(contentStream, VOLDictionary.getString("frmVerify.signingTime_by_user") + ": " + bean.getSignatureDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
					} else if (!bean.getEnvelopeType().startsWith("padesbes")) {
						writeText(contentStream, VOLDictionary.getString("NODECISIONCE2011") + ": " + bean.getVerificationDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
					}

					// if Xml signature check advancedSignatureOk and add messages
					if ((bean.getEnvelopeType().equals("Xml")) && (bean.isAdvancedSignatureOk() > 0)) {
						nextTextY -= ROW_HEIGHT;
						nextTextX = MARGIN - 2;
						writeText(contentStream, VOLDictionary.getString("frmVerify.La_firma_non_rispetta_la_Decision_CE_2011_130_EU"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
						if (bean.isAdvancedSignatureOk() == 1) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, VOLDictionary.getString("frmVerify.Attirubto_SigningTime_non_presente"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
						} else {
							if (bean.isAdvancedSignatureOk() == 2) {
								nextTextY -= ROW_HEIGHT;
								nextTextX = MARGIN - 2;
								writeText(contentStream, VOLDictionary.getString("frmVerify.Attirubto_SigningCertificate_non_presente"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
							}
						}
					}
				}

				// Runs after both the warning and the normal sub-branch, so PAdES basic envelopes
				// get the two compliance lines in either case.
				if (bean.getEnvelopeType().startsWith("padesbasic")) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.La_firma_non_rispetta_la_Decision_CE_2011_130_EU"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.La_firma_non_e_aderente_allo_standard_PADES_BES_richiesto_dalla_normativa_Europea"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				}

				// Also outside the two sub-branches, so a bean without RFC 5652 signed attributes
				// gets this line even under the deliberation warning.
				if (!bean.hasRFC5652_SignedAttrDER()) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("NO_RFC5652_SIGNEDATTRIBUTES"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				}
			} else {
				// The invalid status moves one row down first. It shows "not valid" when a signer
				// certificate exists and "not verifiable" when it does not; the reason lines
				// follow.
				if (bean.getCertificateBean() != null) {

					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
					writeText(contentStream, VOLDictionary.getString("frmVerify.Firma_Non_Valida"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

				} else {

					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
					writeText(contentStream, VOLDictionary.getString("frmVerify.Firma_non_verificabile"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				}

				// check Signature structure
				if (bean.isAdvancedSignatureOk() == 2) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.Formato_del_file_errato"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				}

				// check signer Certificate
				if (bean.getCertificateBean() == null) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.Non_e_stato_trovato_un_certificato_valido_per_il_firmatario"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				}
				// check signature
				if (!bean.isSignatureValid()) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.Il_documento_potrebbe_essere_stato_alterato"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

				}
				// DPCM Verification
				if (bean.isAfterDPCM()) {
				}
			}
		} catch (IOException e) {
			// Errors are only printed, so the section may stop part-way while the rest of the page
			// is still drawn.
			e.printStackTrace();
		} catch (VolException e1) {
			e1.printStackTrace();
		}
	}

	// insert timestamp data inside a specific pdf format position
	private void genTimestampInfo(PDPageContentStream contentStream, SignatureBean bean) {
		// Computes the eIDAS compliance text and an accuracy or validity detail first, then draws
		// one of three outcome branches by status. It finishes with the remaining validation
		// messages and their notes.
		try {

			// call new Message Windows
			MessageFactory messageFactory = new MessageFactory(curLanguage);
			MessageBeanList lstMsg = messageFactory.getValidationInterpreter(bean);
			// compile messages as report
			MessageBean mb = lstMsg.getSummary();
			String sigValidation = mb.getSigValidation();
			String details = "";

			// I valori di output da gestire sono VALID, WARNING, NOT_VALID, NOT_VERIFICABLE.

			String eidasComp = VOLDictionary.getString("frmVerify.eidas_compliance_ok");
			// A non-compliant token sets details to the validity-KO text. A compliant one sets
			// details to the accuracy line only when an accuracy value is present; otherwise
			// details stays empty and an empty line is written later.
			if (!bean.getTimeStampTokenCapi().isEIDASCompliance()) {
				eidasComp = VOLDictionary.getString("frmVerify.eidas_compliance_ko");
				details = String.format("%s %s", VOLDictionary.getString("frmVerify.validity"), VOLDictionary.getString("frmVerify.validityKo"));
			} else {
				Accuracy accuracy = bean.getTimeStampTokenCapi().getAccuracy();
				if (accuracy != null) {
					ASN1Integer sec = accuracy.getSeconds();
					// Only the seconds field of the accuracy is read (zero when absent) and
					// multiplied by 1000. For example, 1 second prints as 1000 milliseconds, and
					// the millis and micros fields are not added.
					BigInteger msec = (sec != null) ? sec.getValue() : BigInteger.ZERO;
					details = String.format("%s %d %s", VOLDictionary.getString("frmVerify.accuracy"), msec.intValue() * 1000, VOLDictionary.getString("frmVerify.millisec"));
				}
			}

			if (VOLDictionary.getString("VALID").equalsIgnoreCase(sigValidation)) {

				// certificate of the TSA is trusted and timestamp verified
				contentStream.drawXObject(SignOK, nextTextX, nextTextY, SignOK.getWidth() * new Float(0.15), SignOK.getHeight() * new Float(0.15));
				writeText(contentStream, VOLDictionary.getString("frmVerify.Marca_Valida"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				// Two rows down, leaving a blank row under the status line before the bold
				// heading.
				nextTextY -= 2 * ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("frmVerify.dttmrc"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("frmVerify.Marca_temporale_emessa_in_data") + ": " + bean.getSignatureDate(), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

				// policy id and serial number
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				// replaceAll takes a regex here, and the pattern of two spaces removes double
				// spaces from the label. The TSA label below has every space removed instead.
				writeText(contentStream, (VOLDictionary.getString("frmVerify.Policy_Id")).replaceAll("  ", "") + " " + bean.getTimeStampTokenCapi().getPolicyId(), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("frmVerify.Numero_seriale") + " " + bean.getTimeStampTokenCapi().getInternalTst().getTstInfo().getSerialNumber(), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

				if (bean.getCertificateBean() != null) {

					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, (VOLDictionary.getString("frmVerify.mtsa")).replaceAll(" ", "") + " " + bean.getCertificateBean().getCertName(), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				}

				// hash algorithm
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				// The hash algorithm OID is turned into a name by HashIdToName. Unknown OIDs print
				// as they are, and null prints as an empty string.
				String hashAlgId = bean.getTimeStampTokenCapi().getSigningCertificateV2HashAlg();
				String hash = HashIdToName(hashAlgId);
				writeText(contentStream, VOLDictionary.getString("frmVerify.Algoritmo_hash") + " " + hash, TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

				// eidas compliance
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("frmVerify.eidas_compliance") + " " + eidasComp, TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, details, TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

			} else if (VOLDictionary.getString("WARNING").equalsIgnoreCase(sigValidation)) {
				// Unlike the invalid branch, the warning icon and label are drawn at the current
				// cursor without moving down first.
				contentStream.drawXObject(Warn, nextTextX, nextTextY, Warn.getWidth() * new Float(0.15), Warn.getHeight() * new Float(0.15));

				writeText(contentStream, VOLDictionary.getString("frmVerify.Marca_Valida"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

				// DPCM Delib CNIPA 45 2009
				if (bean.isAfterDPCM()) {
					try {
						// check the algorithm
						String signAlgName = bean.getTimeStampTokenCapi().getSignerDigestAlg();
						// The digest counts as SHA-256 when it equals the SHA-256 OID, "SHA256",
						// or "SHA-256" (the name HashIdToName gives that OID). For example,
						// "SHA-1" sets bNotSHA256 to true.
						boolean bNotSHA256 = (!signAlgName.equals("2.16.840.1.101.3.4.2.1") && !signAlgName.equals("SHA256") && !signAlgName.equals(HashIdToName("2.16.840.1.101.3.4.2.1")));
						if (!bean.isHasSigningCertificateV2() || bNotSHA256) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;

							writeText(contentStream, VOLDictionary.getString("frmVerify.Sebbene_La_marca_non_rispetti_la_delibera_CNIPA_45_2009"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

							if (!bean.isHasSigningCertificateV2()) {
								nextTextY -= ROW_HEIGHT;
								nextTextX = MARGIN - 2;

								writeText(contentStream, VOLDictionary.getString("frmVerify.Attributo_Signingcertificate_V2_non_presente"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
							}
							if (bNotSHA256) {
								nextTextY -= ROW_HEIGHT;
								nextTextX = MARGIN - 2;
								writeText(contentStream, VOLDictionary.getString("frmVerify.Marca_non_generata_con_SHA_256"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
							}
						}
					} catch (TSException e) {
						// A TSException from the digest lookup is printed here, so the rest of the
						// timestamp section still runs.
						e.printStackTrace();
					}

				}

			} else { // NOT VALID OR NOT VERIFICABLE

				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
				writeText(contentStream, VOLDictionary.getString("frmVerify.Marca_Non_Valida"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

				// Only NOTVALID adds the wrong-format line. NOTVERIFICABLE shows just the KO
				// heading and the checks below.
				if ((VOLDictionary.getString("NOTVALID")).equalsIgnoreCase(sigValidation)) {

					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.Formato_del_file_errato"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				}
				// check signer Certificate
				if ((bean.getCertificateBean() == null) || (bean.getCertificateBean().getCertif() == null)) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.La_marca_non_contiene_alcun_certificato_per_la_verifica"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				}

				// check signature

				if (!bean.isSignatureValid()) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.La_firma_della_marca_e_corrotta"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				}

				// DPCM Signed TimeStampToken
				if (bean.isAfterDPCM() && bean.isHasSignedAttribute() && !bean.isHasSigningCertificateV2()) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.Il_certificato_della_TSA_non_e_utilizzabile_per_la_verifica_della_marca"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				}
			}
			// Write all messages for timestamp
			for (MessageBean msg : lstMsg.getBeanMessageList()) {
				// Certificate messages are skipped because genCertificateInfo, which AddPageDetail
				// runs earlier on the same page, prints them.
				if (msg.getId().equals("certificate") || msg.getId().equals("tstcertificate")) {
					// If is signer certificate message continue...
					continue;
				}
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, msg.getSigValidationMessage(), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				// Each note goes on its own row beneath its message, at the left margin.
				for (String note : msg.getNotes()) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, note, TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VolException e1) {
			e1.printStackTrace();
		} catch (ApiGeneralException e2) {
			e2.printStackTrace();
		} catch (TSException e3) {
			e3.printStackTrace();
		}
	}

	// insert certificate data inside a specific pdf format position
	private void genCertificateInfo(PDPageContentStream contentStream, SignatureBean bean) {
		// Uses the certificate-focused summary rather than the signature summary. Trusted or
		// warning status prints the trust line, the verification date, the certificate messages,
		// the revocation state and the qualified-certificate lines. Other statuses print untrusted
		// reasons and the certificate messages.
		try {
			// call new Message Windows
			MessageFactory messageFactory = new MessageFactory(curLanguage);
			MessageBeanList lstMsg = messageFactory.getValidationInterpreter(bean);
			// compile messages as report
			MessageBean mb = lstMsg.getSummaryForCert();
			if (bean.getCertificateBean() == null) {
				// Forces the summary to NOTVALID when there is no signer certificate, which sends
				// the bean into the untrusted branch.
				mb.setSigValidation(VOLDictionary.getString("NOTVALID"));
			}
			String sigValidation = mb.getSigValidation();
			boolean isValidRoot = false;
			List<CertificateBean> listRootCerts = bean.getRootCertificateChainBean();
			// The root counts as valid only when the chain holds exactly one root and that root
			// reports getCertValid. An empty chain or a chain with several roots leaves
			// isValidRoot false.
			if ((listRootCerts != null) && (listRootCerts.size() == 1)) {
				isValidRoot = listRootCerts.get(0).getCertValid();
			}

			// Initialize start point print information

			if (VOLDictionary.getString("VALID").equalsIgnoreCase(sigValidation) || VOLDictionary.getString("WARNING").equalsIgnoreCase(sigValidation)) {

				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				if (VOLDictionary.getString("VALID").equalsIgnoreCase(sigValidation)) {
					contentStream.drawXObject(SignOK, nextTextX, nextTextY, SignOK.getWidth() * new Float(0.15), SignOK.getHeight() * new Float(0.15));
					writeText(contentStream, VOLDictionary.getString("frmVerify.Il_certificato_e_attendibile"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				} else {
					contentStream.drawXObject(Warn, nextTextX, nextTextY, Warn.getWidth() * new Float(0.15), Warn.getHeight() * new Float(0.15));
					writeText(contentStream, VOLDictionary.getString("frmVerify.Il_certificato_e_attendibile_with_warning"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				}

				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				// date used for the verification
				if (bean.getVerificationDateSource() == DateSource.TIMESTAMP) {
					writeText(contentStream, VOLDictionary.getString("frmVerify.Data-ora_di_firma_attestati_dalla_marca_temporale") + ": " + bean.getVerificationDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				} else if (bean.getVerificationDateSource() == DateSource.CUSTOM) {
					writeText(contentStream, VOLDictionary.getString("frmVerify.Verifica_alla_data") + ": " + bean.getVerificationDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				} else if (bean.getVerificationDateSource() == DateSource.SIGNINGTIME) {
					// In this method the SIGNINGTIME line shows getSignatureDate, while the other
					// sources show getVerificationDate.
					writeText(contentStream, VOLDictionary.getString("frmVerify.dtrfrm") + ": " + bean.getSignatureDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				} else if (bean.getVerificationDateSource() == DateSource.SYSTEM) {
					writeText(contentStream, VOLDictionary.getString("frmVerify.systemDateVerify") + ": " + bean.getVerificationDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					writeText(contentStream, VOLDictionary.getString("frmVerify.signingTime_by_user") + ": " + bean.getSignatureDate(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				} else if (!bean.getEnvelopeType().startsWith("padesbes")) {
					writeText(contentStream, VOLDictionary.getString("NODECISIONCE2011"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				}

				// Write all messages
				CertificateBean cer = bean.getCertificateBean();
				for (MessageBean msg : lstMsg.getBeanMessageList()) {
					if (msg.getId().equals("certificate") || msg.getId().equals("tstcertificate")) {
						// only signer certificate messages
						if ((msg.getSigValidationMessage() != null) && (!msg.getSigValidationMessage().isEmpty())) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, msg.getSigValidationMessage(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
						}

						for (String note : msg.getNotes()) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, note, TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
						}
					}
				}

				// One row down for the revocation state. A revocation reason of "6" is reported
				// with the suspension label and any other reason with the revocation label, each
				// followed by the revocation date.
				nextTextY -= ROW_HEIGHT;
				if (cer != null && cer.getCertRevoked()) {
					if (cer.getRevocationReason().equalsIgnoreCase("6")) {
						contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
						writeText(contentStream, VOLDictionary.getString("pdfreport.frmVerify.CertSuspended") + " " + cer.getRevocationDate(), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
					} else {
						contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
						writeText(contentStream, VOLDictionary.getString("pdfreport.frmVerify.CertRevoked") + " " + cer.getRevocationDate(), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

					}
				} else {
					contentStream.drawXObject(SignOK, nextTextX, nextTextY, SignOK.getWidth() * new Float(0.15), SignOK.getHeight() * new Float(0.15));
					writeText(contentStream, VOLDictionary.getString("frmVerify.Il_certificato_non_risulta_revocato"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

				}

				// check Qualified Certificate for bean above
				if (bean.getCertificateBean() != null) {

					if (bean.getCertificateBean().getCertif().isCompliant()) {
						contentStream.drawXObject(SignOK, nextTextX, nextTextY, SignOK.getWidth() * new Float(0.15), SignOK.getHeight() * new Float(0.15));
						nextTextY -= ROW_HEIGHT;
						nextTextX = MARGIN - 2;
						writeText(contentStream, VOLDictionary.getString("frmVerify.crtdrteur"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
						// certificate retention
						String qcStatementRetention = bean.getCertificateBean().getCertif().getQcStatementRetention();

						// The retention line is added only when the QC statement provides a value;
						// it shows that value followed by the years label.
						if (qcStatementRetention != null) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, VOLDictionary.getString("frmVerify.Il_certificato_e_conservato_dalla_CA_per_almeno") + " " + qcStatementRetention + " " + VOLDictionary.getString("frmVerify.anni"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

						}

						// private key on a secure signature creation device
						if (bean.getCertificateBean().getCertif().isSSCD() == true) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							// <br> is replaced by a space before the text reaches
							// writeMultipleLineText, which wraps it at 500 points. StripHTML would
							// otherwise delete the tag and join the words on either side.
							writeMultipleLineText(contentStream, VOLDictionary.getString("frmVerify.La_chiave_privata_associata_al_certificato_e_memorizzata_in_un_dispositivo_sicuro_conforme").replaceAll("<br>", " "), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY, 500);
						}
					} else {

						if (bean.getCertificateBean().toString().equals("Ufficio Sicurezza") && isValidRoot) {
							contentStream.drawXObject(SignOK, nextTextX, nextTextY, SignOK.getWidth() * new Float(0.15), SignOK.getHeight() * new Float(0.15));
							writeText(contentStream, VOLDictionary.getString("frmVerify.Il_certificato_ha_validita_legale"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, VOLDictionary.getString("frmVerify.Il_certificato_non_risulta_qualificato"), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

						}

					}
				}
			} else {
				// The icon follows the status. The label is the same "not trusted" line for every
				// status in this branch.
				if (VOLDictionary.getString("VALID").equalsIgnoreCase(sigValidation)) {
					contentStream.drawXObject(SignOK, nextTextX, nextTextY, SignOK.getWidth() * new Float(0.15), SignOK.getHeight() * new Float(0.15));
				} else if (sigValidation.equals(VOLDictionary.getString("NOTVALID"))) {
					contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
				} else if (sigValidation.equals(VOLDictionary.getString("WARNING"))) {
					contentStream.drawXObject(Warn, nextTextX, nextTextY, Warn.getWidth() * new Float(0.15), Warn.getHeight() * new Float(0.15));
				} else if (sigValidation.equals(VOLDictionary.getString("NOTVERIFICABLE"))) {
					contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
				}
				writeText(contentStream, VOLDictionary.getString("frmVerify.Il_certificato_non_e_attendibile"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

				// A missing, multiple or invalid root adds the untrusted-CA line with a KO icon.
				if (!isValidRoot) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
					writeText(contentStream, VOLDictionary.getString("frmVerify.L_autorita_di_certificazione_che_ha_emesso_questo_certificato_non_e_attendibile"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);

				}
				// CHECK CORRUPTED
				if (bean.isSignatureCorrupted()) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					contentStream.drawXObject(SignKO, nextTextX, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
					writeText(contentStream, VOLDictionary.getString("frmVerify.La_firma_del_certificato_di_sottoscrizione_e_corrotta"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
				}

				// certificate messages, timestamp certificate too
				for (MessageBean msg : lstMsg.getBeanMessageList()) {
					if (msg.getId().equals("certificate") || msg.getId().equals("tstcertificate")) {
						// only signer certificate messages
						nextTextY -= ROW_HEIGHT;
						nextTextX = MARGIN - 2;
						writeText(contentStream, msg.getSigValidationMessage(), TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
						for (String note : msg.getNotes()) {
							nextTextY -= ROW_HEIGHT;
							nextTextX = MARGIN - 2;
							writeText(contentStream, note, TEXT_FONT, FONT_SIZE, nextTextX + 20, nextTextY);
						}
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (VolException e1) {
			e1.printStackTrace();
		}
	}

	// insert certificate data inside a specific pdf format position
	private void genCertificateDetails(PDPageContentStream contentStream, CertificateBean bean, int type) {

		// A null certificate draws nothing and leaves the cursor unchanged.
		if (bean == null) {
			return;
		}

		// The value column starts 160 points right of the label column.
		int detailXMargin = 160;
		nextTextY -= ROW_HEIGHT;
		nextTextX = MARGIN - 2;
		writeText(contentStream, VOLDictionary.getString("pdfreport.CerDetails"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);

		// Name Surname
		nextTextY -= ROW_HEIGHT;
		nextTextX = MARGIN - 2;
		CertificateBean cer = bean;
		writeText(contentStream, VOLDictionary.getString("pdfreport.NameSurname"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
		writeText(contentStream, (cer.getCertName() != null) ? cer.getCertName() : VOLDictionary.getString("pdfreport.NotAvalable"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + detailXMargin, nextTextY);
		// CF
		if (type == 0) {
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.Cf"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
			writeText(contentStream, (cer.getCf() != null) && (cer.getCf().length() > 0) ? cer.getCf() : VOLDictionary.getString("pdfreport.NotAvalable"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + detailXMargin, nextTextY);
		}
		// Organization
		nextTextY -= ROW_HEIGHT;
		nextTextX = MARGIN - 2;
		writeText(contentStream, VOLDictionary.getString("pdfreport.Organization"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
		writeText(contentStream, (cer.getOrganization() != null) && (cer.getOrganization().length() > 0) ? cer.getOrganization() : VOLDictionary.getString("pdfreport.NotAvalable"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + detailXMargin, nextTextY);

		// Local.
		nextTextY -= ROW_HEIGHT;
		nextTextX = MARGIN - 2;
		writeText(contentStream, VOLDictionary.getString("pdfreport.Nation"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
		writeText(contentStream, (cer.getState() != null) && (cer.getState().length() > 0) ? cer.getState() : VOLDictionary.getString("pdfreport.NotAvalable"), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + detailXMargin, nextTextY);

		// Sn
		nextTextY -= ROW_HEIGHT;
		nextTextX = MARGIN - 2;
		writeText(contentStream, VOLDictionary.getString("pdfreport.Sn"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
		writeText(contentStream, cer.getCert_serno(), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + detailXMargin, nextTextY);

		// Issuer
		LdapName ldapDN = null;
		String issCn = null;
		try {
			// The issuer DN is parsed with LdapName. getRdns lists RDNs right to left, so when
			// several CN values exist the loop keeps the one leftmost in the DN string. For
			// example, "CN=A,O=B" gives "A".
			ldapDN = new LdapName(cer.getCert_issuer());
			for (Rdn rdn : ldapDN.getRdns()) {
				if (rdn.getType().compareToIgnoreCase("cn") == 0) {
					issCn = (String) rdn.getValue();
				}
			}
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.Issuer"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
			writeText(contentStream, issCn, BOLD_TEXT_FONT, FONT_SIZE, nextTextX + detailXMargin, nextTextY);
		} catch (InvalidNameException e) {
			// An unparsable DN prints the error label followed by the raw issuer string.
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.ErrorIssuer"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
			writeText(contentStream, cer.getCert_issuer(), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + detailXMargin, nextTextY);
		}

		nextTextY -= ROW_HEIGHT;
		nextTextX = MARGIN - 2;
		writeText(contentStream, VOLDictionary.getString("pdfreport.KeyUsage"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
		writeText(contentStream, kuToString(cer.getCert_keyUsage()), BOLD_TEXT_FONT, FONT_SIZE, nextTextX + detailXMargin, nextTextY);

		// Policies
		StringBuffer result = new StringBuffer();
		// Policies are joined with ", " after each entry, including the last. For example,
		// {"a","b"} becomes "a, b, ".
		for (int i = 0; (cer.getCert_polic() != null) && (i < cer.getCert_polic().length); i++) {
			result.append(cer.getCert_polic()[i]);
			result.append(", ");
		}
		nextTextY -= ROW_HEIGHT;
		nextTextX = MARGIN - 2;
		writeText(contentStream, VOLDictionary.getString("pdfreport.Policies"), TEXT_FONT, FONT_SIZE, nextTextX, nextTextY);
		String policies = (cer.getCert_polic() != null) ? result.toString() : VOLDictionary.getString("pdfreport.NotAvalable");
		List<String> polArray = new ArrayList<String>();
		// Long policy text is split at the first space at or after character 70. For a
		// 100-character string with a space at index 75, the first line is characters 0 to 74 and
		// the rest starts at 76. If there is no space past 70, the whole remainder stays on one
		// line.
		int maxPolLine = 70;
		if (policies.length() < maxPolLine) {
			polArray.add(policies);
		} else {

			while (policies.length() >= maxPolLine) {
				int spaceIndex = policies.substring(maxPolLine).indexOf(' ');
				// split inner line
				if (spaceIndex < 0) {
					polArray.add(policies);
					policies = "";
					continue;
				}
				polArray.add(policies.substring(0, maxPolLine + spaceIndex));
				policies = policies.substring(maxPolLine + spaceIndex + 1);

			}
			if (!policies.isEmpty()) {
				polArray.add(policies);
			}
		}
		// The first policy line shares the row of the Policies label. Each line moves the cursor
		// down a row, so the validity label lands below the last policy line.
		for (int iL = 0; iL < polArray.size(); iL++) {
			writeText(contentStream, polArray.get(iL), BOLD_TEXT_FONT, 9, nextTextX + detailXMargin, nextTextY);
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
		}

		// Validity
		writeText(contentStream, VOLDictionary.getString("pdfreport.Validity"), TEXT_FONT, 11, nextTextX, nextTextY);
		String fromTo = String.format("%s %s %s %s", VOLDictionary.getString("pdfreport.ValidFrom"), cer.getCert_valfrom(), VOLDictionary.getString("pdfreport.ValidTo"), cer.getCert_valuntil());
		writeText(contentStream, fromTo, BOLD_TEXT_FONT, 11, nextTextX + detailXMargin, nextTextY);
		// warn records any problem found below. The final "valid" line is written only when none
		// of the checks set it; the QC statement lines do not affect it.
		boolean warn = false;
		if (cer.getCertCorrupted()) {
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.CorruptedCertificate"), TEXT_FONT, 11, nextTextX, nextTextY);
			warn = true;
		}

		// CertTrust
		if (!cer.getCerTrust()) {
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.CertUntrusted"), TEXT_FONT, 11, nextTextX, nextTextY);
			warn = true;
		}

		// CertTimeValid
		if (!cer.getCertTimeValid()) {
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.CertTimeNotValid"), TEXT_FONT, 11, nextTextX, nextTextY);
			warn = true;
		}

		if (cer.isCert_notSha256ValidCert()) {
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.CertNoCNIPA45Compliant"), TEXT_FONT, 11, nextTextX, nextTextY);
			// Algorithm isn't Sha-256
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.CertAlgorithmNoSha256"), TEXT_FONT, 11, nextTextX, nextTextY);
			warn = true;
		}

		if (cer.getCertRevoked()) {
			// Reason "6" prints the suspension line and any other reason the revocation line. Both
			// are followed by the hint to verify at another date.
			if (cer.getRevocationReason().equalsIgnoreCase("6")) {
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.CertSuspended") + cer.getRevocationDate(), TEXT_FONT, 11, nextTextX, nextTextY);
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.CanVerifyOnAnotherDate"), TEXT_FONT, 11, nextTextX, nextTextY);
				warn = true;
			} else {
				// CertRevoked
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.CertRevoked") + cer.getRevocationDate(), TEXT_FONT, 11, nextTextX, nextTextY);
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.CanVerifyOnAnotherDate"), TEXT_FONT, 11, nextTextX, nextTextY);
				warn = true;
			}
		}

		// A non-root certificate whose CRL status is not "VALID" (ignoring case) gets the
		// revocation-unknown and service-unavailable lines.
		if (!cer.isRoot() && !cer.getCrlStatus().equalsIgnoreCase("VALID")) {
			// RevocationUnknown
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.RevocationUnknown"), TEXT_FONT, 11, nextTextX, nextTextY);
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.MsgServiceUnavailable"), TEXT_FONT, 11, nextTextX, nextTextY);
			warn = true;
		}

		// qualified certificate statements
		try {
			if (cer.getCertif().isCompliant()) {
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.IsCompliant"), TEXT_FONT, 11, nextTextX, nextTextY);
			}
			// limit of value?
			if (cer.getCertif().getQcStatementLimitValue() != null) {
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.Limit") + " " + cer.getCertif().getQcStatementLimitValue(), TEXT_FONT, 11, nextTextX, nextTextY);
			}
			// retention period
			String retention = cer.getCertif().getQcStatementRetention();
			if (retention != null) {
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.Stored") + " " + retention + " " + VOLDictionary.getString("pdfreport.Years"), TEXT_FONT, 11, nextTextX, nextTextY);
			}
			if (cer.getCertif().isSSCD()) { // private key on a secure signature creation device
				nextTextY -= ROW_HEIGHT;
				nextTextX = MARGIN - 2;
				writeText(contentStream, VOLDictionary.getString("pdfreport.IsSSCD"), TEXT_FONT, 11, nextTextX, nextTextY);
			}
			// Pds url's
			List<PdsLocation> pdsLocation = cer.getCertif().getQcPdsLocation();
			if (pdsLocation != null) { // PDS is valid
				for (int iP = 0; iP < pdsLocation.size(); iP++) {
					if ((pdsLocation.get(iP).getUrl() != null) && (pdsLocation.get(iP).getLanguage() != null)) {
						String pds = "";
						// The disclosure label is looked up per language, for example
						// "pdfreport.PKIDisclosureStatement_en". It falls back to the generic key
						// when that key is missing or empty.
						try {
							pds = VOLDictionary.getString("pdfreport.PKIDisclosureStatement_" + pdsLocation.get(iP).getLanguage());
						} catch (MissingResourceException e) {
							pds = VOLDictionary.getString("pdfreport.PKIDisclosureStatement");
						}
						if (pds.isEmpty()) {
							pds = VOLDictionary.getString("pdfreport.PKIDisclosureStatement");
						}
						nextTextY -= ROW_HEIGHT;
						nextTextX = MARGIN - 2;
						writeText(contentStream, pds + " (" + pdsLocation.get(iP).getLanguage() + ")", TEXT_FONT, 11, nextTextX, nextTextY);
						nextTextY -= ROW_HEIGHT;
						nextTextX = MARGIN - 2;
						writeText(contentStream, " - " + pdsLocation.get(iP).getUrl(), TEXT_FONT, 11, nextTextX, nextTextY);
					}
				}
			}
			// QC statement types
			List<String> types = cer.getCertif().getQcStatementType();
			if (types != null) {
				for (int iP = 0; iP < types.size(); iP++) {
					nextTextY -= ROW_HEIGHT;
					nextTextX = MARGIN - 2;
					// Each QC type becomes the key "pdfreport.qctype." plus its value. A missing
					// key throws MissingResourceException, which the outer catch swallows, ending
					// the QC block.
					writeText(contentStream, VOLDictionary.getString("pdfreport.qctype." + types.get(iP)), TEXT_FONT, 11, nextTextX, nextTextY);
				}
			}
		} catch (Exception e) {
		}

		// CertValid
		if (!warn) {
			nextTextY -= ROW_HEIGHT;
			nextTextX = MARGIN - 2;
			writeText(contentStream, VOLDictionary.getString("pdfreport.CertValid"), TEXT_FONT, 11, nextTextX, nextTextY);
		}

	}

	/**
	 * Depth-first walk over a countersignature list. It appends rows to content in the order they
	 * will be paged and returns the matching beans in the same order. pagination is a local copy,
	 * so after each recursive call it is advanced by the number of returned beans to keep sibling
	 * page numbers in sequence.
	 */
	private List<SignatureBean> GetCounterSignatures(ArrayList<String[]> content, List<SignatureBean> counterSignatureList, int signLevel, int counterSignLevel, int pagination) {
		List<SignatureBean> pageSignatures = new ArrayList<SignatureBean>();

		// all signature list contained in the first master
		for (SignatureBean bean : counterSignatureList) {
			String sigValidation = "";
			try {
				MessageFactory messageFactory = new MessageFactory(curLanguage);
				MessageBeanList lstMsg = messageFactory.getValidationInterpreter(bean);
				MessageBean mb = lstMsg.getSummary();
				sigValidation = mb.getSigValidation();
			} catch (VolException e) {
				e.printStackTrace();
			}

			String esito = "";
			if ((VOLDictionary.getString("VALID")).equalsIgnoreCase(sigValidation)) {
				esito = "OK";
			} else if ((VOLDictionary.getString("NOTVALID")).equalsIgnoreCase(sigValidation)) {
				esito = "KO";
			} else if ((VOLDictionary.getString("WARNING")).equalsIgnoreCase(sigValidation)) {
				esito = "WARN";
			} else if ((VOLDictionary.getString("NOTVERIFICABLE")).equalsIgnoreCase(sigValidation)) {
				esito = "KO";
			}

			// Countersignatures share their parent group's level label. Their nesting shows
			// through the depth field, and an embedded timestamp sits one level deeper than its
			// countersignature.
			String level = String.format("%d", signLevel + 1);
			String certName = "-";
			if (bean.getCertificateBean() != null) {
				certName = bean.getCertificateBean().getCertName();
			}
			String rootCertName = "-";
			if ((bean.getRootCertificateChainBean() != null) && (bean.getRootCertificateChainBean().size() > 0)) {
				rootCertName = bean.getRootCertificateChainBean().get(0).getCertName();
			}
			// For example, with pagination 5, countersignature B gets page 5 and its own
			// countersignature C gets 6 in the recursion. The next sibling then gets 7, because
			// the returned list has one bean.
			String[] rowSign = new String[] { level, certName, rootCertName, String.valueOf(pagination++), esito, String.format("%d", counterSignLevel), "SIGN" };
			content.add(rowSign);
			pageSignatures.add(bean);

			SignatureBean beanTST = bean.getTimeStampToken();
			if (beanTST != null) {
				String TSTCertName = "-";
				if (beanTST.getCertificateBean() != null) {
					TSTCertName = beanTST.getCertificateBean().getCertName();
				}

				String TSTRootCertName = "-";
				if (beanTST.getRootCertificateChainBean().size() > 0) {
					TSTRootCertName = beanTST.getRootCertificateChainBean().get(0).getCertName();
				}
				String[] rowTST = new String[] { level, TSTCertName, TSTRootCertName, String.valueOf(pagination++), beanTST.isSignatureValid() ? "OK" : "KO", String.format("%d", counterSignLevel + 1), "TST" };
				content.add(rowTST);
				pageSignatures.add(beanTST);
			}

			if ((bean.getCounterSignatureList() != null) && (bean.getCounterSignatureList().size() > 0)) {
				int nextCounterSignLevel = counterSignLevel + 1;
				List<SignatureBean> subPageSignatures = GetCounterSignatures(content, bean.getCounterSignatureList(), signLevel, nextCounterSignLevel, pagination);
				for (int iPage = 0; iPage < subPageSignatures.size(); iPage++) {
					pageSignatures.add(subPageSignatures.get(iPage));
					pagination++;
				}
			}
		}
		// Returns page list for all signatures
		return pageSignatures;
	}

	private boolean isDigestAlgorithmValid(String digestAlgorithm, Calendar signingDate) {
		String digestAlgorithmToVerify = digestAlgorithm.toLowerCase().replace("-", "");

		if (digestAlgorithmToVerify.contains("sha256")) {
			return true;
		} else {

			Calendar currentDate = Calendar.getInstance();
			return currentDate.before(SignerBean.CNIPA45_THRESHOLD_DATE) || signingDate.before(SignerBean.CNIPA45_THRESHOLD_DATE);

		}

	}

	/**
	 * Writes the file name, the verification date and the optional software version at x = 35. It
	 * then draws the table starting 80 points below startYPos, with one 40-point row per content
	 * entry, and ends with the appendix entry and its page number.
	 */
	private void DrawSummary(PDPage page, PDPageContentStream contentStream, float startYPos, ArrayList<String[]> content, int[] colwidth) throws IOException {
		final float rowHeight = 20f * 2;
		final float headerHeight = 20f;
		final float cellMargin = 5f;
		contentStream.setFont(TEXT_FONT, 11);

		// Begin table
		float xPos = MARGIN + 5;
		nextTextY = startYPos - 80;

		writeText(contentStream, VOLDictionary.getString("pdfreport.FileName"), TEXT_FONT, 11, xPos, nextTextY);
		writeText(contentStream, filename, BOLD_TEXT_FONT, 11, xPos + 95, nextTextY);
		xPos = MARGIN + 5;
		nextTextY -= 20;

		// The date comes from the first top-level signer when there is one; otherwise the current
		// time is formatted as dd/MM/yyyy HH:mm:ss.
		final String signatureDate = (verifyData.getSigner() != null) && (verifyData.getSigner().size() > 0) ? verifyData.getSigner().get(0).getVerificationDate() : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
		writeText(contentStream, VOLDictionary.getString("pdfreport.VerificationDate"), TEXT_FONT, 11, xPos, nextTextY);
		writeText(contentStream, signatureDate, BOLD_TEXT_FONT, 11, xPos + 95, nextTextY);
		xPos = MARGIN + 5;
		nextTextY -= 20;

		// With the version line, the table header ends up 80 points below the file name; without
		// it, 60 points below.
		if (!appName.isEmpty() && !appVer.isEmpty()) {
			writeText(contentStream, VOLDictionary.getString("pdfreport.SWVersion"), TEXT_FONT, 11, xPos, nextTextY);
			writeText(contentStream, String.format("%s %s", appName, appVer), BOLD_TEXT_FONT, 11, xPos + 95, nextTextY);
			xPos = MARGIN + 5;
			nextTextY -= 40;
		} else {
			nextTextY -= 20;
		}
		// Write column headers
		contentStream.setNonStrokingColor(192, 192, 192);
		// Grey header band 530 points wide and 20 high, starting 5 points left of and 5 below the
		// header baseline. The fill colour is reset to black afterwards for the text.
		contentStream.fillRect(xPos - 5, nextTextY - 5, 530, 20);
		contentStream.setNonStrokingColor(0, 0, 0);
		int nPages = 0;
		for (int i = 0; i < content.size(); i++) {
			String counterLevel = "";
			// The depth field adds one " >" per level before the level number. For example, depth
			// 2 and level "2" give " > > 2".
			int indetationLevel = Integer.parseInt(content.get(i)[5]);
			for (int iC = 0; iC < indetationLevel; iC++) {
				counterLevel += " >";
			}
			boolean bIsTST = content.get(i)[6].equals("TST");
			// length - 2 leaves out the depth and kind fields, so five columns are drawn.
			for (int j = 0; j < (content.get(i).length - 2); j++) {
				String message = content.get(i)[j];
				// The first row is the header, written bold at 11 points with no icons.
				if (i == 0) {
					writeText(contentStream, message, BOLD_TEXT_FONT, 11, xPos, nextTextY);
				} else if (j == 0) {
					writeText(contentStream, counterLevel + " " + message, TEXT_FONT, 9, xPos, nextTextY);
				} else if (j == 1) {
					// icon before the signer name
					if (bIsTST) {
						// The clock icon is drawn at 50% and the certificate icon at 30%, 7 points
						// below the baseline. The name is wrapped to the column width minus 20
						// points (220), starting 25 points to the right.
						contentStream.drawImage(jpegTst, xPos + 2, nextTextY - 7, jpegTst.getWidth() * new Float(0.5), jpegTst.getHeight() * new Float(0.5));
					} else {
						contentStream.drawImage(jpegCrt, xPos, nextTextY - 7, jpegCrt.getWidth() * new Float(0.3), jpegCrt.getHeight() * new Float(0.3));
					}

					writeMultipleLineText(contentStream, message, TEXT_FONT, 9, xPos + 25, nextTextY, colwidth[j] - 20);
				} else if (j == 2) {
					writeText(contentStream, message, TEXT_FONT, 9, xPos, nextTextY);
				} else if (j == 3) {
					writeText(contentStream, message, TEXT_FONT, 11, xPos, nextTextY);
					// nPages ends up holding the page number of the last data row. The appendix is
					// numbered one higher, which matches the total computed in
					// createPdfReportFullSignatureFile.
					nPages = Integer.parseInt(message);
				} else if (j == 4) {
					if ("OK".equalsIgnoreCase(message)) {
						// All three result icons are sized from SignKO's dimensions.
						contentStream.drawXObject(SignOK, xPos, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
					} else if ("KO".equalsIgnoreCase(message)) {
						contentStream.drawXObject(SignKO, xPos, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
					} else if ("WARN".equalsIgnoreCase(message)) {
						contentStream.drawXObject(Warn, xPos, nextTextY, SignKO.getWidth() * new Float(0.15), SignKO.getHeight() * new Float(0.15));
					}
				}

				xPos += colwidth[j];
			}
			xPos = MARGIN + 5;
			// Each row takes 40 points, which leaves space for a signer name wrapped onto a second
			// line.
			nextTextY -= 40;
		}
		// The appendix label starts at the second column (x = 65) and its page number at the page
		// column (x = 65 + 240 + 170 = 475).
		xPos += colwidth[0];
		// appendix entry
		writeText(contentStream, VOLDictionary.getString("pdfreport.AppendixA"), BOLD_TEXT_FONT, 11, xPos, nextTextY);
		for (int j = 1; j < 3; j++) {
			xPos += colwidth[j];
		}
		writeText(contentStream, String.format("%d", nPages + 1), TEXT_FONT, 11, xPos, nextTextY);

	}

	// EXECUTE PRINT IN columns and width defined inside PDDocument file created (position x from left page, and y from top page)
	private void writeText(PDPageContentStream contentStream, String message, PDFont font, float fontSize, float posx, float posy) {

		// <br> tags are removed first. Messages over 110 characters go to writeMultipleLineText,
		// with the width running from posx to the right margin (about 595.28 - 30 - 28 = 537
		// points at posx 28). nextTextY then drops one row per extra line; for example, 3 lines
		// move it 30 points. The test counts characters, not rendered width.
		message = StripHTML(message);

		int maxCharLn = 110;

		if (message.length() > maxCharLn) {

			float width = PAGE_SIZE.getWidth() - MARGIN - posx;
			int nLines = writeMultipleLineText(contentStream, message, font, fontSize, posx, posy, width);
			// The wrapped lines are drawn 1.5 × font size apart (16.5 points at 11 pt), while the
			// cursor drops 15 points per extra line. A return of 0 moves nothing.
			for (int iLn = 0; iLn < nLines - 1; iLn++) { // nextTextY already set before
				nextTextY -= ROW_HEIGHT;
			}
			return;
		}

		try {
			// Each call opens its own text object, so the move sets an absolute page position.
			contentStream.beginText();
			contentStream.moveTextPositionByAmount(posx, posy);
			contentStream.setFont(font, fontSize);

			contentStream.drawString(message);
			contentStream.endText();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only the exact forms "<br>" and "<BR>" are removed; other casings and other tags are left in
	 * the text.
	 */
	private static String StripHTML(String text) {
		String retStr = text;
		retStr = retStr.replace("<br>", "");
		retStr = retStr.replace("<BR>", "");
		return retStr;
	}

	/**
	 * Greedy word wrap. lastSpace marks the last break that still fits. When the text up to the
	 * next space is too wide, the line is cut at lastSpace and the rest is trimmed and rescanned.
	 * With no spaces left it tries a period, then the end of the string. For example, if "aaa bbb"
	 * fits but "aaa bbb ccc" does not, the lines are "aaa bbb" and "ccc". Being static, it never
	 * moves nextTextY; writeText does that from the returned count.
	 */
	private static int writeMultipleLineText(PDPageContentStream contentStream, String message, PDFont font, float fontSize, float posx, float posy, float width) {

		message = StripHTML(message);

		try {
			List<String> lines = new ArrayList<String>();

			int lastSpace = -1;

			float leading = 1.5f * fontSize;
			while (message.length() > 0) {
				int spaceIndex = message.indexOf(' ', lastSpace + 1);
				if (spaceIndex < 0) {
					// fall back to a period
					spaceIndex = message.indexOf('.', lastSpace + 1);
					if (spaceIndex < 0)
						spaceIndex = message.length();
				}
				String subString = message.substring(0, spaceIndex);
				float size = fontSize * (font.getStringWidth(subString)) / 1000;
				if (size > width) {
					// A first word wider than the width has no earlier break. lastSpace starts at
					// its end and steps back a character at a time until the prefix fits, which
					// splits the word.
					if (lastSpace < 0) {
						lastSpace = spaceIndex;
					}
					while (fontSize * font.getStringWidth(message.substring(0, lastSpace)) / 1000 > width)
						lastSpace--;
					subString = message.substring(0, lastSpace);
					lines.add(subString);
					// trim removes the space left at the start of the remainder after the cut.
					message = message.substring(lastSpace).trim();
					lastSpace = -1;
				} else if (spaceIndex == message.length()) {
					lines.add(message);
					message = "";
				} else {
					lastSpace = spaceIndex;
				}
			}

			contentStream.beginText();
			contentStream.setFont(font, fontSize);
			// Lines are drawn downward from posy, with the text position moved by the leading
			// after each line.
			contentStream.moveTextPositionByAmount(posx, posy);
			for (String line : lines) {
				contentStream.drawString(line);
				contentStream.moveTextPositionByAmount(0, -leading);
			}
			contentStream.endText();
			// Returns the number of drawn lines, or 0 when the content stream failed.
			return lines.size();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Turns a key-usage bit set into names, each followed by a space. This mapping puts
	 * nonRepudiation (2) before digitalSignature (1), so value 3 gives "nonRepudiation
	 * digitalSignature ". Value 0 gives an empty string.
	 */
	private String kuToString(int value) {

		String st = "";
		if ((value & 2) > 0) {
			st += "nonRepudiation ";
		}
		if ((value & 1) > 0) {
			st += "digitalSignature ";
		}
		if ((value & 4) > 0) {
			st += "keyEncipherment ";
		}
		if ((value & 8) > 0) {
			st += "dataEncipherment ";
		}
		if ((value & 16) > 0) {
			st += "keyAgreement ";
		}
		if ((value & 32) > 0) {
			st += "keyCertSign ";
		}
		if ((value & 64) > 0) {
			st += "cRLSign ";
		}
		if ((value & 128) > 0) {
			st += "encipherOnly ";
		}
		if ((value & 256) > 0) {
			st += "decipherOnly ";
		}
		return st;
	}

	// data access methods

	public PDDocument getDocument() {
		// Returns the live document that the pages were added to. The caller saves it.
		return document;
	}

	/**
	 * A replacement document does not rebind the icons, which stay bound to the document created
	 * in the constructor.
	 */
	public void setDocument(PDDocument document) {
		this.document = document;
	}

	/**
	 * Walks the getSub_level chain from the given data and collects one list of signers per level
	 * that has any. For example, 2 signers on top, none on the next level and 1 below give [[s1,
	 * s2], [s3]]. It returns null only for null input.
	 */
	private ArrayList<ArrayList<SignatureBean>> GetAllSignatures(VerifyData verifyData) {
		if (verifyData == null) {
			return null;
		}
		ArrayList<ArrayList<SignatureBean>> listOLists = new ArrayList<ArrayList<SignatureBean>>();
		ArrayList<SignatureBean> signs = new ArrayList<SignatureBean>();
		for (int iS = 0; iS < verifyData.getSigner().size(); iS++) {
			signs.add(verifyData.getSigner().get(iS));
		}
		if (signs.size() > 0) {
			listOLists.add(signs);
		}
		verifyData = verifyData.getSub_level();

		while (verifyData != null) {
			signs = new ArrayList<SignatureBean>();

			for (int iS = 0; iS < verifyData.getSigner().size(); iS++) {
				signs.add(verifyData.getSigner().get(iS));
			}
			if (signs.size() > 0) {
				listOLists.add(signs);
			}
			verifyData = verifyData.getSub_level();
		}
		return listOLists;
	}

	/**
	 * Maps three OIDs to names (SHA-1, MD5, SHA-256). Any other id is returned unchanged, and null
	 * becomes an empty string.
	 */
	private String HashIdToName(String id) {
		if (id == null)
			return "";
		if (id.equals("1.3.14.3.2.26")) {
			return "SHA-1";
		} else if (id.equals("1.2.840.113549.2.5")) {
			return "MD5";
		} else if (id.equals("2.16.840.1.101.3.4.2.1")) {
			return "SHA-256";
		}
		return id;
	}

	private String HashNameToId(String name) {
		if (name.equalsIgnoreCase("SHA-1")) {
			return "1.3.14.3.2.26";
		} else if (name.equalsIgnoreCase("MD5")) {
			return "1.2.840.11359.2.5";
		} else if (name.equalsIgnoreCase("SHA-256")) {
			return "2.16.840.1.101.3.4.2.1";
		}
		return name;
	}

}

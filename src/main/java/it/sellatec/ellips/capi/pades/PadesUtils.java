/*
 * Reads the signature fields of a PDFBox document and builds visible signature appearances. Signed
 * and empty signature fields are collected by depth-first walks of the AcroForm field tree into
 * PadesSignatureInformation objects, each sharing one PadesDssInfo parsed from the catalog's /DSS
 * dictionary. Appearances are produced in three ways: as a Base64 PNG, as a standalone PDF holding
 * one page and one signature widget per appearance, or by parsing that PDF back and handing it to
 * AppearanceCloner together with the target document. Text is wrapped and sized by measuring it
 * with a bundled Lato font, and one static flag records whether that font has been registered with
 * AWT. Further helpers score PAdES conformity and check later revisions against a DocMDP
 * certification level.
 */
package it.sellatec.ellips.capi.pades;

import zalmeno.validator.parser.utils.OcspUtils;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.ellips.capi.pades.enums.PadesCertificationLevel;
import it.sellatec.ellips.capi.pdf.CapiPDFApparence;
import it.sellatec.ellips.capi.pdf.PadesSignatureInformation;
import it.sellatec.ellips.capi.pdf.StringWrap;
import it.sellatec.ellips.capi.pdf.TextContainer;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.utils.Constants;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.ScratchFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Questa classe mette a disposizione tutti i metodi relativi alla gestione dei
 * documenti pdf per la lettura e la scrittura di informazioni
 *
 */
public class PadesUtils {

	/**
	 * One logger is shared by every static method; most methods log a failure and then return null
	 * or false rather than throw.
	 */
	private static final Logger LOGGER = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);
	public static final String FONT_REGULAR_RESOURCE = "/font/Lato-Regular.ttf";
	public static final String FONT_BOLD_RESOURCE = "/font/Lato-Bold.ttf";
	/**
	 * Family name given to java.awt.Font when drawing into the PNG. It resolves to the bundled
	 * Lato only after the AWT registration in createVisualSignatureImage has succeeded.
	 */
	public static final String FONT_NAME = "lato";

	/**
	 * The 0-based index of the widget's page: its /P entry when present (the entry is optional),
	 * else the page whose annotations hold it; -1 when no page does.
	 */
	public static int widgetPageIndex(PDDocument document, PDAnnotationWidget widget) throws IOException {
		// When /P is present, indexOf gives its position in the document's page tree. No page scan
		// happens in this case.
		if (widget.getPage() != null) {
			return document.getPages().indexOf(widget.getPage());
		}
		int i = 0;
		// i counts pages in page-tree order, so the index it returns is 0-based just like the /P
		// branch.
		for (PDPage page : document.getPages()) {
			for (PDAnnotation annot : page.getAnnotations()) {
				// Reference equality on the underlying COS dictionaries is used because
				// getAnnotations wraps each annotation in a fresh object. The wrappers themselves
				// never compare equal to the widget.
				if (annot.getCOSObject() == widget.getCOSObject()) {
					return i;
				}
			}
			i++;
		}
		return -1;
	}

	/**
	 * Shared by all calls. It becomes true only after Font.createFont and registerFont have both
	 * succeeded, and after that registration is skipped for the rest of the JVM's life.
	 */
	private static boolean fontRegistered = false;

	/*-
	 * Controlla se un file è bloccato da una firma di certificazione con
	 * livello P=1 (NO_CHANGES_ALLOWED).
	 */
	public static boolean isBlockedPdf(PDDocument document) {
		// Receives every signed signature field found anywhere in the field tree, nested fields
		// included, before their certification levels are checked.
		LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
		PDDocumentCatalog documentCatalog = document.getDocumentCatalog();
		PDAcroForm acroForm = documentCatalog.getAcroForm();

		COSDictionary trailer;
		COSDictionary root;
		// A missing trailer or root is treated as "not blocked", never as an error thrown to the
		// caller.
		if ((trailer = document.getDocument().getTrailer()) == null) {
			LOGGER.error("[initialize] trailer is null.");
			return false;
		}

		if ((root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT)) == null) {
			LOGGER.error("[initialize] root is null");
			return false;
		}

		root.getDictionaryObject("DSS");

		if (acroForm == null) {
			return false;
		}

		List<PDField> fields = acroForm.getFields();

		// A form with no fields cannot carry a certification signature, so the result is false
		// without the DSS being parsed.
		if ((fields == null) || (fields.size() <= 0)) {
			LOGGER.debug("[findSignature] no fields");
			return false;
		}

		// The DSS is parsed once here and the same object is handed to every
		// PadesSignatureInformation built during the walk.
		PadesDssInfo dssInfo = retrieveDssInfo(document);

		for (PDField pdField : fields) {
			PDField field = pdField;
			collectSignatureFields(field, signatures, dssInfo);
		}

		// The first signature reporting certification level 1 ends the scan with true. Any other
		// level, on every signature, yields false.
		for (PadesSignatureInformation sigInfo : signatures) {
			if (sigInfo.getCertificationLevel() == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Depth-first walk that appends one PadesSignatureInformation per signed signature field,
	 * meaning one whose /V carries a SubFilter. Fields with no value are only logged and are not
	 * added. Non-terminal fields are descended into recursively with the same list and DSS info.
	 */
	private static void collectSignatureFields(PDField field, LinkedList<PadesSignatureInformation> signatures,
			PadesDssInfo dssInfo) {

		if (field instanceof PDSignatureField) {
			PDSignatureField signatureField = (PDSignatureField) field;
			String sigName = signatureField.getFullyQualifiedName();
			LOGGER.debug("[findSignature] Found Signature Name: " + sigName);

			COSDictionary dct = signatureField.getCOSObject();

			if (signatureField.getValue() == null) {
				LOGGER.debug("[findSignature] Empty SignatureField ignored.");
			}

			if (isSignatureField(dct)) {
				// Duplicates are detected by fully qualified name against the shared list. A field
				// whose name is null never matches, so it is always added.
				if (!containsSignatureName(sigName, signatures)) {
					signatures.add(new PadesSignatureInformation(signatureField, dssInfo));
					LOGGER.debug("[findSignature] Filled SignatureField added.");
				}
			}
		}

		// Non-terminal fields have no value of their own, so only their children can hold
		// signatures. Recursing keeps the list in document field order.
		if (field instanceof PDNonTerminalField) {
			PDNonTerminalField nonTerminalField = (PDNonTerminalField) field;
			List<PDField> kidFields = nonTerminalField.getChildren();
			for (PDField kidField : kidFields) {
				collectSignatureFields(kidField, signatures, dssInfo);
			}
		}
	}

	/**
	 * Returns, in depth-first order, every signature field at or under the given field that has no
	 * value (no /V), meaning the unsigned placeholders. A fresh list is built per call and the
	 * children's lists are appended to it.
	 */
	public static List<PDSignatureField> parseEmptyField(PDField field) {
		List<PDSignatureField> signatures = new LinkedList<PDSignatureField>();

		if (field instanceof PDSignatureField) {
			PDSignatureField signatureField = (PDSignatureField) field;
			String sigName = signatureField.getFullyQualifiedName();
			LOGGER.debug("[findSignature] Found Signature Name: " + sigName);

			// An unsigned field counts as empty here even if it has a widget and an appearance.
			if (signatureField.getValue() == null) {
				signatures.add(signatureField);
				LOGGER.debug("[findSignature] Empty SignatureField added.");
			}
		}

		if (field instanceof PDNonTerminalField) {
			PDNonTerminalField nonTerminalField = (PDNonTerminalField) field;
			List<PDField> kidFields = nonTerminalField.getChildren();
			for (PDField kidField : kidFields) {
				signatures.addAll(parseEmptyField(kidField));
			}
		}
		return signatures;
	}

	/**
	 * Decides whether a field dictionary holds a completed signature. The answer is true exactly
	 * when /V is present and has a /SubFilter name. The five names checked below are logged at
	 * debug level, and any other name is logged as an error but still returns true.
	 */
	private static boolean isSignatureField(COSDictionary dct) {

		final COSName V = COSName.V;
		final COSName SUB_FILTER = COSName.SUB_FILTER;
		// /T is read only for the log messages. It does not affect the result.
		COSString sigName = (COSString) dct.getDictionaryObject(COSName.T);
		if (sigName != null) {
			LOGGER.debug("[initialize][isSignatureField] Signature: " + sigName.getString());
		} else {
			LOGGER.debug("[initialize][isSignatureField] Signature: warning sigName is null");
		}

		// /V is the signature dictionary. It is absent on an unsigned field, which therefore
		// yields false.
		COSDictionary sigValue = (COSDictionary) dct.getDictionaryObject(V);

		if (sigValue != null) {
			COSName subFilter = (COSName) sigValue.getDictionaryObject(SUB_FILTER);
			if (subFilter != null) {
				if (subFilter.getName().equals("adbe.x509.rsa_sha1")) {
					LOGGER.debug("[initialize][isSignatureField] subfilter: adbe.x509.rsa_sha1");
					return true;
				} else if (subFilter.getName().equals("adbe.pkcs7.sha1")) {
					LOGGER.debug("[initialize][isSignatureField] subfilter: adbe.pkcs7.sha1");
					return true;
				} else if (subFilter.getName().equals("adbe.pkcs7.detached")) {
					LOGGER.debug("[initialize][isSignatureField] subfilter: adbe.pkcs7.detached");
					return true;
				} else if (subFilter.getName().equals("ETSI.CAdES.detached")) {
					LOGGER.debug("[initialize][isSignatureField] subfilter: ETSI.CAdES.detached");
					return true;
				} else if (subFilter.getName().equals("ETSI.RFC3161")) {
					LOGGER.debug("[initialize][isSignatureField] subfilter: ETSI.RFC3161");
					return true;
				} else {
					LOGGER.error("[initialize][isSignatureField] unknown subfilter:" + subFilter);
					return true;
				}
			} else {
				// A /V without a SubFilter counts as not signed. Such a field is skipped both by
				// collectSignatureFields and by the mode 1 branch of findSignatures.
				LOGGER.debug("[initialize][isSignatureField] Missing subfilter");
				return false;
			}
		} else {
			LOGGER.debug("[initialize][isSignatureField] is empty");
			return false;
		}
	}

	/**
	 * Linear scan comparing getName() of each collected entry with sigName. A null sigName returns
	 * false at once, so unnamed fields are never treated as duplicates.
	 */
	private static boolean containsSignatureName(String sigName, LinkedList<PadesSignatureInformation> signatures) {
		if (sigName == null) {
			return false;
		}
		for (int i = 0; i < signatures.size(); i++) { 
			PadesSignatureInformation sigInfo = signatures.get(i);
			String currentName = sigInfo.getName();

			if ((currentName != null) && currentName.equals(sigName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Renders the appearance into a transparent ARGB image of width × height pixels, then returns
	 * it PNG-encoded as a Base64 string. The layout follows buildAppearancePdf but uses AWT
	 * coordinates, where y grows downwards.
	 */
	public static String createVisualSignatureImage(CapiPDFApparence apparence) throws IOException {

		String sToDraw = buildVisibleText(apparence);

		Float width = apparence.getWidth();
		Float height = apparence.getHeight();
		int size = apparence.getFontSize();
		boolean scaleFont = apparence.isScaleFont();
		BufferedImage image = apparence.getImage();

		StringWrap stringWrap = new StringWrap();

		// intValue truncates the box size, so a 150.7 × 60.2 box becomes a 150 × 60 pixel image.
		BufferedImage bufferedImage = new BufferedImage(width.intValue(), height.intValue(), BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = bufferedImage.createGraphics();

		if (image != null) {

			float imgH = image.getHeight();
			// The factors give image pixels per box unit on each axis. For a 400×100 image in a
			// 200×100 box, x is 2 and y is 1, so the image takes the top half (200×50) and the
			// text goes below it ("V"). Otherwise the image takes the left half and the text the
			// right ("H").
			float total_x_factor = image.getWidth() / width;
			float total_y_factor = imgH / height;

			String resizeW = "H";
			float resize_width = width;
			float resize_height = height;
			// With only_image set, the image cell is the whole box and resizeW stays "H".
			if (!apparence.isOnly_image()) {
				// se l'altezza dell'immagine è di più rispetto il primo 50% crea
				// una cella solo per il testo
				if (total_x_factor > total_y_factor) {
					resize_height = height / 2;
					resizeW = "V";
				} else {
					resize_width = width / 2;
					resizeW = "H";
				}
			}

			int modeResize = apparence.getResizeMode();
			String hv = resizeW;
			int mode = modeResize;
			float height_w = resize_height;
			float weight = resize_width;
			float imageHeight = imgH;
			float imageWidth = image.getWidth();

			float sx = .0f;
			float sy = .0f;

			// Aspect-preserving fit: the image is first scaled to the cell's shorter side and
			// shrunk again if the other side overflows. In the 400×100 image, 200×50 cell example,
			// weight ≥ height_w gives sx = 400×50/100 = 200 and sy = 50, which fits, so it is
			// kept.
			if (weight < height_w) {
				sy = imageHeight * weight / imageWidth;
				sx = weight;
				if (sy > height_w) {
					sx = sx * height_w / sy;
					sy = height_w;
				}
			} else {
				sx = imageWidth * height_w / imageHeight;
				sy = height_w;
				if (sx > weight) {
					sy = sy * weight / sx;
					sx = weight;
				}
			}

			float deltaX = 0;
			float deltaY = 0;

			// Mode 1 stretches the image over the whole cell. Mode 2 centres it. Mode 3 pushes it
			// right ("H") or centres it at the top ("V"). Mode 4 pins it left ("H") or to the
			// top of the full box ("V"). Any other mode leaves it at the top-left corner with y
			// growing downwards.
			if (mode == 1) {
				sx = weight;
				sy = height_w;
				deltaX = 0;
				deltaY = 0;
			} else if (mode == 2) {

				// Mode 2 centring example: a 50×100 image in a 200×100 box gives an "H" cell of
				// 100×100. The fit is sx = 50 and sy = 100, so deltaX = 25 and deltaY = 0.
				deltaX = (resize_width - sx) / 2;
				deltaY = (resize_height - sy) / 2;

			} else if (mode == 3) {

				if ("H".equalsIgnoreCase(hv)) {
					deltaX = resize_width - sx;
					deltaY = (resize_height - sy) / 2;
				} else {
					deltaX = (resize_width - sx) / 2;
					deltaY = 0;
				}

			} else if (mode == 4) {

				if ("H".equalsIgnoreCase(hv)) {
					deltaX = 0;
					deltaY = (resize_height - sy) / 2;
				} else {
					deltaX = (resize_width - sx) / 2;
					deltaY = 0;
				}

			}

			// r is the final image rectangle in pixels, with y measured from the top. The text
			// cell below is derived from it.
			FixedRectangle r = new FixedRectangle(deltaX, deltaY, sx, sy);
			Image resizedImage = null;

			// For PDF/A the image is converted to TYPE_BYTE_GRAY or TYPE_INT_RGB, neither of which
			// has an alpha channel.
			if (apparence.isPDFASignature()) {

				if (apparence.isGray()) {
					image = toGray(image);
				} else {
					image = toRgb(image);
				}
			}

			// Both target sizes are truncated to int before scaling, so a fitted 99.6 × 50 image
			// is drawn as 99 × 50.
			resizedImage = image.getScaledInstance((int) r.getWidth(), (int) r.getHeight(), Image.SCALE_SMOOTH);
			g.drawImage(resizedImage, (int) r.getX(), (int) r.getY(), null);

			if (!apparence.isOnly_image()) {

				FixedRectangle rect;
				// The text cell fills whatever the image leaves free. It lies to the right of the
				// image and spans the full height ("H"), or lies below it and spans the full width
				// ("V"). In the mode 2 example the image ends at x 75, so the text gets x 75 and a
				// width of 125.
				if (resizeW.equals("H")) {
					rect = new FixedRectangle((float) (r.getX() + r.getWidth()), 0, width - (r.getX() + r.getWidth()), height);
				} else {
					rect = new FixedRectangle(0, (r.getY() + r.getHeight()), width, height - (r.getY() + r.getHeight()));
				}

				// This PDFBox font is used only to measure widths for wrapping and overflow
				// checks. The glyphs themselves are drawn with the AWT font set further down.
				PDType0Font font = PDType0Font.load(apparence.getPdDocument(), PadesUtils.class.getResourceAsStream("/font/Lato-Regular.ttf"));
				List<String> sLines = splitLines(sToDraw);
				List<String> l = stringWrap.performWrap(sLines, (float) rect.getWidth(), font, size);

				try {
					// With scaleFont on, the size grows by 1 until the text overflows or reaches
					// 100. The shrink loop then steps back until it fits. For example, starting at
					// 10 with text that fits up to 14, the size climbs to 15 and then returns to
					// 14.
					if (scaleFont) {
						while (!textOverflows(l, font, size, (float) rect.getWidth(), (float) rect.getHeight()) && size < 100) {
							size++;
							sLines = splitLines(sToDraw);
							l = stringWrap.performWrap(sLines, (float) rect.getWidth(), font, size);

						}
					}
					// The shrink loop also runs without scaleFont, so the requested size is only
					// an upper bound. It stops at 1 even if the text still overflows.
					while (textOverflows(l, font, size, (float) rect.getWidth(), (float) rect.getHeight()) && size > 1) {
						size--;
						sLines = splitLines(sToDraw);
						l = stringWrap.performWrap(sLines, (float) rect.getWidth(), font, size);
					}
				} catch (IOException e) {
					LOGGER.error(e.getMessage(), e);
				}

				// il font viene registrato una sola volta presso l'ambiente grafico
				if (!fontRegistered) {
					try {
						Font font1 = Font.createFont(Font.TRUETYPE_FONT, PadesUtils.class.getResourceAsStream("/font/Lato-Regular.ttf"));
						GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
						ge.registerFont(font1);
						fontRegistered = true;
					} catch (FontFormatException e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
				// The point size is used directly as a pixel size, since the image has one pixel
				// per box unit.
				g.setFont(new java.awt.Font(FONT_NAME, java.awt.Font.PLAIN, size));

				// Baselines step down by exactly size pixels, the first one at the cell top plus
				// size. The overflow check, however, reserves 1.15 × size per line.
				int yLine = (int) rect.getY();
				g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g.setColor(Color.BLACK);
				for (String line : l) {
					yLine += size;
					g.drawString(line, (int) rect.getX(), yLine);
				}
			}

		} else {
			// Without an image the text cell is the whole box, and the same grow-then-shrink
			// sizing applies.
			FixedRectangle rect = new FixedRectangle(0, 0, width, height);

			PDType0Font font1 = PDType0Font.load(apparence.getPdDocument(), PadesUtils.class.getResourceAsStream("/font/Lato-Regular.ttf"));
			List<String> sLines = splitLines(sToDraw);
			List<String> l = stringWrap.performWrap(sLines, (float) rect.getWidth(), font1, size);
			try {

				if (scaleFont) {

					while (!textOverflows(l, font1, size, (float) rect.getWidth(), (float) rect.getHeight()) && size < 100) {
						size++;
						sLines = splitLines(sToDraw);
						l = stringWrap.performWrap(sLines, (float) rect.getWidth(), font1, size);

					}

				}

				while (textOverflows(l, font1, size, (float) rect.getWidth(), (float) rect.getHeight()) && size > 1) {
					size--;
					sLines = splitLines(sToDraw);
					l = stringWrap.performWrap(sLines, (float) rect.getWidth(), font1, size);
				}
			} catch (IOException e1) {
				LOGGER.error(e1.getMessage(), e1);
			}

			java.awt.Font font = new java.awt.Font(FONT_NAME, java.awt.Font.PLAIN, size);
			g.setFont(font);

			int yLine = 0;
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.BLACK);
			for (String line : l) {
				yLine += size;
				g.drawString(line, (int) rect.getX(), yLine);
			}
		}

		// PNG keeps the ARGB alpha, so areas left undrawn stay transparent in the returned image.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		ImageIO.write(bufferedImage, "png", bs);
		return new String(Base64.encode(bs.toByteArray()));
	}

	/**
	 * Wraps a single appearance in a list and builds it against that appearance's own document. It
	 * returns null when buildAppearancePdf fails, because that method swallows IOException.
	 */
	public static InputStream createVisualSignature(CapiPDFApparence apparence) throws IOException {

		List<CapiPDFApparence> apparences = new ArrayList<CapiPDFApparence>();
		apparences.add(apparence);

		return buildAppearancePdf(apparence.getPdDocument(), apparences);
	}

	/**
	 * Aggiunge una lista di aree apparenti identificate dagli oggetti
	 * CapiPdfApparence al documento indicato.
	 * 
	 * @param document
	 *            Il documento al quale aggiungere le informazioni apparenti.
	 * @param apparences
	 *            La lista di immagini che identificano le caratteristiche delle
	 *            apparenze di firme da applicare al documento.
	 */
	public static void addAppearanceAnnotations(PDDocument document, List<CapiPDFApparence> apparences) throws IOException {

		// create a new pdf and add one acro form signature widget per
		// appearance (which will have the contents stream with this
		// appearance)

		// this newly created pdf does not have any information about the
		// document, we will both copy those and each apparence dict too
		// into the main document
		InputStream inputStream = buildAppearancePdf(document, apparences);
		// buildAppearancePdf logs and swallows its IOException and returns null, so the failure is
		// turned back into an exception here.
		if (inputStream == null) {
			throw new IOException("Unable to build the appearance PDF");
		}

		// The scratch file keeps up to 10,000,000 bytes in main memory and spills anything larger
		// to temporary files. It is closed after the parsed document.
		try (ScratchFile scratchFile = new ScratchFile(MemoryUsageSetting.setupMixed(10000000L))) {
			RandomAccess buffer = scratchFile.createBuffer(inputStream);
			// The freshly saved appearance PDF is parsed back so that its widgets and appearance
			// streams exist as parsed COS objects.
			PDFParser p = new PDFParser(buffer, scratchFile);
			p.parse();
			// The parsed document is closed when this block ends, so cloneToOriginalDocument has
			// to finish all of its work inside it.
			try (PDDocument signeddocument = p.getPDDocument()) {
				// traverse all the signature dictionaries that we created for
				// the
				// appearances

				AppearanceCloner cloner = new AppearanceCloner(apparences, document, signeddocument);
				cloner.cloneToOriginalDocument();
			}
		} catch (IOException e) {
			// The error is logged and then rethrown, so the caller still sees the failure.
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Crea un documento PDF con i campi firma (e apparenze) necessari
	 * all'inserimento dei dati di firma in un PDF successivamente.
	 */
	private static InputStream buildAppearancePdf(PDDocument originalDocument, List<CapiPDFApparence> apparences) {
		// The whole PDF is built in memory and returned as a byte stream. The PDDocument itself is
		// closed by the try block.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try (PDDocument pdDocument = new PDDocument()) {

			// Exactly one page and one signature field are added per appearance, in list order.
			// Page i of the result therefore belongs to apparences.get(i).
			for (CapiPDFApparence apparence : apparences) {

				// for the apparence page we have to consider the original
				// document page ..
				PDPage page = originalDocument.getPage(apparence.getPage() - 1);
				int pageRotation = page.getRotation();

				PDRectangle mediaBox = page.getMediaBox();

				// The new page copies only the media box. Its crop box is unset, so getCropBox
				// falls back to that media box, while cropBox below is the original page's own
				// box.
				PDPage newPage = new PDPage(mediaBox);
				pdDocument.addPage(newPage);
				PDRectangle cropBoxPdPage = newPage.getCropBox();

				PDRectangle cropBox = page.getCropBox();

				PDAcroForm acroForm = null;

				// The AcroForm is created on the first appearance and reused for every later one.
				if (pdDocument.getDocumentCatalog().getAcroForm() == null) {
					acroForm = new PDAcroForm(pdDocument);
					pdDocument.getDocumentCatalog().setAcroForm(acroForm);
				} else {
					acroForm = pdDocument.getDocumentCatalog().getAcroForm();
				}

				PDSignatureField pdSignatureField = new PDSignatureField(acroForm);
				PDAnnotationWidget widget = pdSignatureField.getWidgets().get(0);
				List<PDField> acroFormFields = acroForm.getFields();
				// These set SignaturesExist and AppendOnly in /SigFlags on the temporary form.
				acroForm.setSignaturesExist(true);
				acroForm.setAppendOnly(true);
				// A direct AcroForm dictionary is written inline in the catalog rather than as a
				// separate indirect object.
				acroForm.getCOSObject().setDirect(true);
				acroFormFields.add(pdSignatureField);
				Rectangle2D rect = null;

				float newX = apparence.getPosX();
				float newY;
				// per le pagine ruotate di 90 o 270 gradi la y si calcola
				// sulla larghezza della pagina
				if ((pageRotation == 90) || (pageRotation == 270)) {
					newY = cropBoxPdPage.getWidth() - apparence.getPosY();
				} else {

					newY = cropBoxPdPage.getHeight() - apparence.getPosY();
				}

				// Worked example for rotation 0 with a crop box equal to the media box: height
				// 842, posY 100 and box height 50 give newY = 742. The default case then yields
				// LLY = 842 − 742 − 50 = 50 and URY = 100, because the two subtractions cancel.
				rect = new FixedRectangle(newX, newY, apparence.getWidth(), apparence.getHeight());

				float x = (float) rect.getX();
				float y = (float) rect.getY();
				float rectWidth = (float) rect.getWidth();
				float rectHeight = (float) rect.getHeight();

				PDRectangle pdRectangle = new PDRectangle();

				// The widget rectangle is given in unrotated page space. At 90° the x and y values
				// swap axes, at 180° x is mirrored across the crop box width, and at 270° both are
				// mirrored after the swap.
				switch (pageRotation) {
				case 90:
					pdRectangle.setLowerLeftY(x);
					pdRectangle.setUpperRightY(x + rectWidth);
					pdRectangle.setLowerLeftX(y);
					pdRectangle.setUpperRightX(y + rectHeight);
					break;
				case 180:
					pdRectangle.setUpperRightX(cropBox.getWidth() - x);
					pdRectangle.setLowerLeftX((cropBox.getWidth() - x) - rectWidth);
					pdRectangle.setLowerLeftY(y);
					pdRectangle.setUpperRightY(y + rectHeight);
					break;
				case 270:
					pdRectangle.setLowerLeftY(cropBox.getHeight() - x - rectWidth);
					pdRectangle.setUpperRightY(cropBox.getHeight() - x);
					pdRectangle.setLowerLeftX(cropBox.getWidth() - y - rectHeight);
					pdRectangle.setUpperRightX(cropBox.getWidth() - y);
					break;
				case 0:
				default:
					pdRectangle.setLowerLeftX(x);
					pdRectangle.setUpperRightX(x + rectWidth);
					pdRectangle.setLowerLeftY((cropBox.getHeight() - y - rectHeight));
					pdRectangle.setUpperRightY((cropBox.getHeight() - y));
					break;
				}

				widget.setRectangle(pdRectangle);

				// The appearance is a Form XObject backed by a new stream of the temporary
				// document, with empty resources to which the drawing calls add images and fonts.
				PDStream stream = new PDStream(pdDocument);

				PDFormXObject form = new PDFormXObject(stream);
				PDResources res = new PDResources();
				form.setResources(res);
				form.setFormType(1);
				// The bbox sits at the origin with the widget's size. For 90/270 that size is
				// already swapped, so a 200×50 box on a 90° page gives a 50×200 bbox.
				PDRectangle bbox = new PDRectangle(pdRectangle.getWidth(), pdRectangle.getHeight());
				Matrix matrix = null;

				switch (pageRotation) {
				case 90:
					// for rotated pages, the bbox is not rotated so we
					// must
					// swap width and height
					form.setMatrix(AffineTransform.getQuadrantRotateInstance(1));
					// but our content stream must be drawn unrotated
					// onto the page so here we have to rotate it
					// negatively when drawing, we prepare the swapping
					// matrix
					matrix = Matrix.getScaleInstance(bbox.getWidth() / bbox.getHeight(), bbox.getHeight() / bbox.getWidth());
					break;
				case 180:
					form.setMatrix(AffineTransform.getQuadrantRotateInstance(2));
					break;
				case 270:
					form.setMatrix(AffineTransform.getQuadrantRotateInstance(3));
					// This uses the same swap matrix as 90°. With a 50×200 bbox the scale is
					// (0.25, 4).
					matrix = Matrix.getScaleInstance(bbox.getWidth() / bbox.getHeight(), bbox.getHeight() / bbox.getWidth());
					break;
				case 0:
				default:
					break;
				}
				form.setBBox(bbox);

				PDAppearanceDictionary appearance = new PDAppearanceDictionary();
				// A direct appearance dictionary is embedded inside the widget dictionary.
				appearance.getCOSObject().setDirect(true);
				PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());

				appearance.setNormalAppearance(appearanceStream);
				widget.setAppearance(appearance);

				// Everything drawn here goes into the appearance stream, not the page. The stream
				// is closed by the try block before the document is saved.
				try (PDPageContentStream cs = new PDPageContentStream(pdDocument, appearanceStream)) {
					// for rotation, we must get our graphics unrotated
					// always multiply with inverse of page to unrotate
					if (matrix != null)
						cs.transform(matrix);
					// The state is saved after the optional swap matrix, so restoring it keeps
					// that matrix in force for the text.
					cs.saveGraphicsState();
					String sToDraw = buildVisibleText(apparence);
					Float width = apparence.getWidth();
					Float height = apparence.getHeight();
					String resizeW = "";
					Rectangle2D r = null;
					BufferedImage image = apparence.getImage();

					// This follows the PNG layout but works in PDF space, where y grows upwards.
					// In "V" layouts the image cell is the top half of the box, so its offsets add
					// resize_height, and the text cell is the bottom half.
					if (image != null) {

						float total_x_factor = image.getWidth() / width;
						float total_y_factor = image.getHeight() / height;

						resizeW = "H";
						float resize_width = width;
						float resize_height = height;
						if (!apparence.isOnly_image()) {
							// se l'altezza dell'immagine è di più rispetto il
							// primo 50% crea
							// una cella solo per il testo
							if (total_x_factor > total_y_factor) {
								resize_height = height / 2;
								resizeW = "V";
							} else {
								resize_width = width / 2;
								resizeW = "H";
							}
						}

						int modeResize = apparence.getResizeMode();
						String hv = resizeW;
						int mode = modeResize;
						float height_w = resize_height;
						float weight = resize_width;
						float imageHeight = image.getHeight();
						float imageWidth = image.getWidth();

						float sx = .0f;
						float sy = .0f;
						float deltaX = 0;
						float deltaY = 0;

						if (weight < height_w) {
							sy = imageHeight * weight / imageWidth;
							sx = weight;
							if (sy > height_w) {
								sx = sx * height_w / sy;
								sy = height_w;
							}
						} else {
							sx = imageWidth * height_w / imageHeight;
							sy = height_w;
							if (sx > weight) {
								sy = sy * weight / sx;
								sx = weight;
							}
						}

						if (mode == 1) {
							sx = weight;
							sy = height_w;
							if ("H".equalsIgnoreCase(hv)) {
								deltaX = 0;
								deltaY = 0;
							} else {
								deltaX = 0;
								// Stretching in "V" places the image over the top half, from y =
								// resize_height up to the top of the box.
								deltaY = resize_height;
							}
						} else if (mode == 2) {

							deltaX = (resize_width - sx) / 2;
							deltaY = (resize_height - sy) / 2;
							if ("H".equalsIgnoreCase(hv)) {
								deltaY = (resize_height - sy) / 2;
							} else {
								// Example: a 200×100 box with a 50-high image cell and sy = 50
								// gives deltaY = 50, so the image fills y 50 to 100.
								deltaY = resize_height + ((resize_height - sy) / 2);
							}

						} else if (mode == 3) {

							if ("H".equalsIgnoreCase(hv)) {
								deltaX = resize_width - sx;
								deltaY = (resize_height - sy) / 2;
							} else {
								deltaX = (resize_width - sx) / 2;
								deltaY = resize_height;
							}

						} else if (mode == 4) {

							if ("H".equalsIgnoreCase(hv)) {
								deltaX = 0;
								deltaY = (resize_height - sy) / 2;
							} else {
								deltaX = (resize_width - sx) / 2;
								// The image's top edge is flush with the box top. For example,
								// resize_height 50 and sy 30 give deltaY = 70, covering y 70 to
								// 100.
								deltaY = (resize_height * 2) - sy;
							}

						}

						r = new FixedRectangle(deltaX, deltaY, sx, sy);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						if (apparence.isPDFASignature()) {

							if (apparence.isGray()) {
								image = toGray(image);
							} else {
								image = toRgb(image);
							}
						}
						// The image is re-encoded as PNG so PDFBox can build an image XObject from
						// the bytes. The PDF/A conversion above has already removed any alpha
						// channel.
						ImageIO.write(image, "png", baos);
						cs.drawImage(PDImageXObject.createFromByteArray(pdDocument, baos.toByteArray(), "png"), (float) r.getX(), (float) r.getY(),
								(float) r.getWidth(), (float) r.getHeight());
						// Only the state saved after the rotation matrix is popped, so writeText
						// still draws under that matrix.
						cs.restoreGraphicsState();

						if (!apparence.isOnly_image()) {
							FixedRectangle rect2;
							// writeText takes the rectangle's y as the top edge of the text. In
							// "H" the text sits right of the image with top = box height. In "V"
							// both its top and its height equal the image's lower edge, as in the
							// example above where the text gets top 50 and height 50.
							if (resizeW.equals("H")) {
								rect2 = new FixedRectangle((float) (r.getX() + r.getWidth()), height, width - (r.getX() + r.getWidth()), height);
							} else {
								rect2 = new FixedRectangle(0, r.getY(), width, r.getY());
							}
							writeText(sToDraw, apparence.getFontSize(), apparence.isScaleFont(), rect2, cs, pdDocument);
						}

					} else {
						// With no image the text uses the whole box, its top at the box height.
						r = new FixedRectangle(0, height, width, height);
						writeText(sToDraw, apparence.getFontSize(), apparence.isScaleFont(), r, cs, pdDocument);
						cs.restoreGraphicsState();
					}
				}

			}
			pdDocument.save(outputStream);
			return new ByteArrayInputStream(outputStream.toByteArray());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}

	}

	/**
	 * Writes the text into the content stream at the largest size that fits rect. The sizing uses
	 * the same grow-then-shrink loops as the PNG path. rect.getY() is the top edge in PDF space,
	 * and lines go downwards from it.
	 */
	private static void writeText(String text, int fSize, boolean scaleFont, Rectangle2D rect, PDPageContentStream cs, PDDocument pdDocument)
			throws IOException {

		// The font is loaded into the document being built, so the glyphs are embedded in the
		// appearance PDF.
		PDType0Font font = PDType0Font.load(pdDocument, PadesUtils.class.getResourceAsStream("/font/Lato-Regular.ttf"));

		cs.beginText();
		cs.setNonStrokingColor(Color.black);

		StringWrap stringWrap = new StringWrap();
		// The requested size is set first so a font is always selected inside the text block. It
		// is set again after the fitting loops.
		cs.setFont(font, fSize);
		List<String> l = stringWrap.performWrap(splitLines(text), (float) rect.getWidth(), font, fSize);

		try {
			if (scaleFont) {

				while (!textOverflows(l, font, fSize, (float) rect.getWidth(), (float) rect.getHeight()) && fSize < 100) {
					fSize++;
					l = splitLines(text);
					l = stringWrap.performWrap(l, (float) rect.getWidth(), font, fSize);

				}

			}

			while (textOverflows(l, font, fSize, (float) rect.getWidth(), (float) rect.getHeight()) && fSize > 1) {
				fSize--;
				l = splitLines(text);
				l = stringWrap.performWrap(l, (float) rect.getWidth(), font, fSize);
			}

			cs.setFont(font, fSize);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}

		// A leading of 1.15 × size matches the line height that textOverflows reserves, so text
		// that passed the check stays inside rect.
		float leading = 1.15f * fSize;
		cs.setLeading(leading);
		// The first baseline is one font size below the top edge. For top 100 and size 12, the
		// lines sit at 88, 74.2, and so on.
		cs.newLineAtOffset((float) rect.getX(), (float) rect.getY() - fSize);
		for (String s : l) {
			cs.showText(s);
			cs.newLine();
		}

		cs.endText();
	}

	/**
	 * Splits on LF or CRLF. When that gives a single piece, the original string is kept as the
	 * only entry.
	 */
	private static List<String> splitLines(String text) {
		List<String> sLines = new ArrayList<String>();
		String[] lines = text.split("\\r?\\n");
		if (lines.length > 1)
			sLines.addAll(Arrays.asList(lines));
		else
			sLines.add(text);

		return sLines;
	}

	/**
	 * Ritorna true se il testo eccede l'area assegnata in quanto altezza o
	 * larghezza.
	 * 
	 * @param sLines
	 *            Le righe di testo da scrivere.
	 * @param font
	 *            Il font usato per la scrittura.
	 * @param size
	 *            La dimensione del font.
	 * @param maxWidth
	 *            La larghezza dell'area.
	 * @param maxHeight
	 *            L'altezza dell'area.
	 * @throws IOException
	 */
	private static boolean textOverflows(List<String> sLines, PDFont font, int size, float maxWidth, float maxHeight) throws IOException {

		// Height is checked first. For example, three lines at size 10 need 34.5 units, which
		// overflows a 30-high area.
		float leading = 1.15f * size;
		if ((leading * sLines.size()) > maxHeight) {
			// l'altezza del testo eccede l'altezza dell'area definita per la
			// scrittura
			return true;
		}

		for (String line : sLines) {
			// getStringWidth is in thousandths of the font size, so a width of 5000 at size 12 is
			// 60 units.
			float width = (font.getStringWidth(line) / 1000) * size;
			if (width > maxWidth) {
				// la lunghezza della riga eccede l'area definita per la
				// scrittura
				return true;
			}
		}

		return false;
	}

	/**
	 * Costruisce la stringa da visualizzare sulla firma dato il contenuto di un
	 * oggetto CapiPdfApparence.
	 * 
	 * @param apparence
	 *            L'oggetto CapiPdfApparence dal quale ricavare il testo
	 *            concatenando i vari campi.
	 * @return La stringa così come dovrebbe apparire sull'area di firma.
	 */
	private static String buildVisibleText(CapiPDFApparence apparence) {

		// The order is: either the visible label, or name, organization and title; then the date
		// when enabled. Each part goes on its own line, and a newline is added only when text
		// already has content.
		String text = "";

		// A visible label replaces name, organization and title entirely, but the date may still
		// be appended to it below.
		if (apparence.getVisibleLabel() != null) {
			text = apparence.getVisibleLabel();
		} else {
			String name = apparence.getName();
			if (!Util.isNullOrEmpty(name)) {
				text += name;
			}

			if (!apparence.isShowNameOnly()) {
				String organization = apparence.getOrganization();
				// Organization and title values containing "non presente", or equal to "null"
				// (case-insensitive, after trimming), are treated as absent.
				if (organization != null && !organization.trim().toLowerCase().contains("non presente") && organization.trim().compareToIgnoreCase("null") != 0) {
					if (!text.isEmpty()) {
						text += "\n";
					}
					text += organization;
				}

				String title = apparence.getTitle();
				if (title != null && !title.trim().toLowerCase().contains("non presente") && title.trim().compareToIgnoreCase("null") != 0) {
					if (!text.isEmpty()) {
						text += "\n";
					}
					text += title;
				}
			}
		}

		// showNameOnly suppresses the date as well as the organization and title.
		if (apparence.isShowDateTime() && !apparence.isShowNameOnly()) {
			if (!text.isEmpty()) {
				text += "\n";
			}
			// Without a signing time, the current time at rendering is shown.
			Date date = new Date();
			if (apparence.getSigningTimeCal() != null) {
				date = apparence.getSigningTimeCal().getTime();
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");

			// A null zone id means UTC. An id that TimeZone does not recognise yields GMT.
			sdf.setTimeZone(TimeZone.getTimeZone(apparence.getTimeZone() == null ? "UTC" : apparence.getTimeZone()));
			String dateFormat = sdf.format(date);
			text += dateFormat;
		}

		// Tabs are widened to four spaces before the text reaches the wrapping and drawing code.
		return text.trim().replace("\t", "    ");
	}

	/**
	 * Builds a PDVisibleSigProperties from the appearance by drawing text and image into one
	 * bitmap at four times the box size. It returns null for a negative position, for a
	 * non-positive size, or when PDFBox fails with IOException.
	 */
	@Deprecated
	public static PDVisibleSigProperties getPDVisibleSigProperties(CapiPDFApparence apparence) throws CapiException {

		if (apparence == null)
			return null;

		BufferedImage image = apparence.getImage();
		String sVisibleLabel = apparence.getVisibleLabel();

		int fontSize = apparence.getFontSize();
		float x = apparence.getPosX();
		float y = apparence.getPosY();
		float width = apparence.getWidth();
		float height = apparence.getHeight();
		String name = apparence.getName();
		String organization = apparence.getOrganization();
		String title = apparence.getTitle();
		String signatureFieldName = apparence.getFieldName();
		boolean showDateTime = apparence.isShowDateTime();
		int page = apparence.getPage();
		boolean only_image = apparence.isOnly_image();

		int modeResize = apparence.getResizeMode();
		boolean scaleFont = apparence.isScaleFont();
		Calendar signingTimeCal = apparence.getSigningTimeCal();

		boolean pdfASignature = apparence.isPDFASignature();
		boolean grayPdfASignature = apparence.isGray();

		// Parametri aggiuntivi: location, reason
		String location = apparence.getLocation();
		String reason = apparence.getReason();

		PDDocument doc = apparence.getPdDocument();

		int corner = apparence.getAnchorCorner();
		boolean showNameOnly = apparence.isShowNameOnly();

		if ((x < 0) || (y < 0)) {
			// Impossibile inserire la firma in una posione minore di 0.0
			LOGGER.error("wrong signature position");
			return null;
		}

		if ((width <= 0) || (height <= 0)) {
			// Impossibile inserire la firma con dimensioni minore o uguali a
			// 0.0
			LOGGER.error("wrong signature size");
			return null;
		}

		PDVisibleSigProperties visibleSigProperties = null;

		// The whole canvas is four times the box. For a 150×60 box it is 600×240 pixels, and the
		// font is scaled by the same factor.
		int imgWidth = ((int) width * 4);
		int imgHeight = ((int) height * 4);
		// imgPosX/imgPosY keep the full canvas size, while imgWidth/imgHeight may be reduced below
		// to the text cell.
		int imgPosX = imgWidth;
		int imgPosY = imgHeight;
		int imgPosX2 = 0;
		int imgPosY2 = 0;
		int fontsSize = fontSize * 4;

		if (image != null) {
			String resizeW = "H";

			if (!only_image) {
				float imgH = image.getHeight();
				float total_x_factor = image.getWidth() / width;
				float total_y_factor = imgH / height;

				if (total_x_factor > total_y_factor) {
					// Doubling the box height gives half of the 4× canvas. For a height of 60 the
					// text cell is 120 high at y 120, in the bottom half, and the image gets the
					// top half.
					imgHeight = ((int) height) << 1; // moltiplicato due volte
														// per il rendering
														// corretto
					imgPosX2 = 0;
					imgPosY2 = imgHeight;
					resizeW = "V";
				} else {
					// In the "H" case the text cell is the right half, x from 2 × width, and the
					// image keeps the left half.
					imgWidth = ((int) width) << 1; // moltiplicato due volte per
													// il rendering corretto
					imgPosX2 = imgWidth;
					imgPosY2 = 0;
					resizeW = "H";
				}

			}

			String hv = resizeW;
			int mode = modeResize;
			float height_w = imgHeight;
			float weight = imgWidth;

			// The image box takes the text cell's size, or the full canvas when only_image is set.
			if (image != null && weight > 0 && height_w > 0) {
				int w = image.getWidth();
				int h = image.getHeight();
				BufferedImage outImage;
				int xstart, ystart, wend, hend;
				int boxwidth, boxheight;
				// Opaque images keep their own type, with TYPE_CUSTOM falling back to INT_RGB, on
				// a white background. Images with alpha go to ARGB and keep a transparent
				// background.
				if (image.getColorModel().hasAlpha() == false)
					outImage = new BufferedImage(Math.round(weight), Math.round(height_w),
							image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : image.getType());
				else
					outImage = new BufferedImage(Math.round(weight), Math.round(height_w), BufferedImage.TYPE_INT_ARGB);

				Graphics2D g2 = outImage.createGraphics();
				if (image.getColorModel().hasAlpha() == false) {
					g2.setBackground(Color.WHITE);
					g2.clearRect(0, 0, Math.round(weight), Math.round(height_w));
				}

				boxwidth = Math.round(weight);
				boxheight = Math.round(height_w);
				// Mode 1 stretches the image over the box. Mode 5, and any mode of 1 or less other
				// than 1 itself, leaves the original image unscaled.
				if (mode == 1) {
					g2.drawImage(image, 0, 0, boxwidth, boxheight, 0, 0, w, h, null);
					g2.dispose();
					image = outImage;
				} else if (mode == 5) {
					// l'immagine resta quella originale
				} else if (mode > 1) {
					// This is an integer aspect fit. Example: a 100×200 box with a 50×100 image
					// gives neww 100 and newh 100×100/50 = 200, which fits exactly.
					if (boxwidth < boxheight) {
						int neww = w * boxwidth / w;
						int newh = h * boxwidth / w;
						if (newh > boxheight) {
							neww = neww * boxheight / newh;
							newh = boxheight;
						}
						int posx = 0;
						int posy = 0;
						if (mode == 2) {
							posx = (boxwidth - neww) / 2;
							posy = (boxheight - newh) / 2;
						} else if (mode == 3) {
							if ("H".equalsIgnoreCase(hv)) {
								posx = boxwidth - neww;
								posy = (boxheight - newh) / 2;
							} else {
								posx = (boxwidth - neww) / 2;
								// Here y grows downwards, so "V" mode 3 aligns the image to the
								// bottom of its box, and mode 4 aligns it to the top.
								posy = boxheight - newh;
							}
						} else if (mode == 4) {
							if ("H".equalsIgnoreCase(hv)) {
								posx = 0;
								posy = (boxheight - newh) / 2;
							} else {
								posx = (boxwidth - neww) / 2;
								posy = 0;
							}
						}

						xstart = posx;
						ystart = posy;
						wend = neww + posx;
						hend = newh + posy;
						// drawImage maps the whole source image onto the destination corners
						// (xstart, ystart) to (wend, hend).
						g2.drawImage(image, xstart, ystart, wend, hend, 0, 0, w, h, null);
						g2.dispose();
						image = outImage;
					} else {
						// Example: a 200×100 box with a 400×100 image gives neww 400, which is too
						// wide, so newh becomes 100×200/400 = 50 and neww 200. Mode 2 then centres
						// it with posy 25.
						int neww = w * boxheight / h;
						int newh = h * boxheight / h;
						if (neww > boxwidth) {
							newh = newh * boxwidth / neww;
							neww = boxwidth;
						}
						int posx = 0;
						int posy = 0;
						if (mode == 2) {
							posx = (boxwidth - neww) / 2;
							posy = (boxheight - newh) / 2;
						} else if (mode == 3) {
							if ("H".equalsIgnoreCase(hv)) {
								posx = boxwidth - neww;
								posy = (boxheight - newh) / 2;
							} else {
								posx = (boxwidth - neww) / 2;
								posy = boxheight - newh;
							}

						} else if (mode == 4) {
							if ("H".equalsIgnoreCase(hv)) {
								posx = 0;
								posy = (boxheight - newh) / 2;
							} else {
								posx = (boxwidth - neww) / 2;
								posy = 0;
							}

						}
						xstart = posx;
						ystart = posy;
						wend = neww + posx;
						hend = newh + posy;
						g2.drawImage(image, xstart, ystart, wend, hend, 0, 0, w, h, null);
						g2.dispose();
						image = outImage;
					}
				}
			} else {
				image = null;
			}
		}
		// The text is rebuilt here with the same rules as buildVisibleText.
		Date date = new Date();
		if (signingTimeCal != null)
			date = signingTimeCal.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
		sdf.setTimeZone(TimeZone.getTimeZone(apparence.getTimeZone() == null ? "UTC" : apparence.getTimeZone()));
		String dateFormat = sdf.format(date);

		String text = "";

		if (sVisibleLabel != null) {
			text = sVisibleLabel;
		} else {

			if (!Util.isNullOrEmpty(name)) {
				text += name;
			}

			if (!showNameOnly) {
				if (organization != null && !organization.trim().toLowerCase().contains("non presente") && organization.trim().compareToIgnoreCase("null") != 0) {
					if (!text.isEmpty()) {
						text += "\n";
					}
					text += organization;
				}
				if (title != null && !title.trim().toLowerCase().contains("non presente") && title.trim().compareToIgnoreCase("null") != 0) {
					if (!text.isEmpty()) {
						text += "\n";
					}
					text += title;
				}

			}
		}

		if (showDateTime && !showNameOnly) {
			if (!text.isEmpty()) {
				text += "\n";
			}
			text += dateFormat;
		}

		BufferedImage visibleSignImg1 = new BufferedImage(imgPosX, imgPosY, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = visibleSignImg1.createGraphics();
		// Filling with AlphaComposite.Clear leaves every pixel transparent. Src then makes later
		// drawing copy pixels, alpha included, instead of blending them.
		g.clearRect(0, 0, imgPosX, imgPosY);
		g.drawRect(0, 0, imgPosX - 1, imgPosY - 1);// bordo

		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, imgPosX, imgPosY);
		g.setComposite(AlphaComposite.Src);

		if (!only_image) {
			// The text is painted into its own cell image and copied at its offset: the right
			// half, the bottom half, or the origin when there is no image.
			TextContainer textContainer = new TextContainer(text, imgWidth, imgHeight, "Arial", Font.PLAIN, fontsSize, corner);
			BufferedImage visibleSignImg2 = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g1 = visibleSignImg2.createGraphics();
			g1.drawRect(0, 0, imgWidth - 1, imgHeight - 1);// bordo

			g1.setComposite(AlphaComposite.Clear);
			g1.fillRect(0, 0, imgWidth, imgHeight);
			g1.setComposite(AlphaComposite.Src);

			textContainer.paint(g1, scaleFont);
			g.drawImage(visibleSignImg2, imgPosX2, imgPosY2, null);
		}

		// The image is drawn after the text at the canvas origin, so any overlap shows the image.
		if (image != null)
			g.drawImage(image, 0, 0, null);

		// The gray conversion needs both flags set. PDF/A alone gives RGB, and neither flag keeps
		// the ARGB canvas.
		BufferedImage signImgConv = (grayPdfASignature == true && pdfASignature == true) ? toGray(visibleSignImg1) : (pdfASignature == true ? toRgb(visibleSignImg1) : visibleSignImg1);

		try {
			LOGGER.debug("[addSigner] page: " + page);

			PDVisibleSignDesigner visibleSignDesigner = new PDVisibleSignDesigner(doc, signImgConv, page);

			// The designer receives the box size in points, while the bitmap holds four times as
			// many pixels per side.
			visibleSignDesigner.height(height);
			visibleSignDesigner.width(width);
			float pageHeight = visibleSignDesigner.getPageHeight();

			visibleSignDesigner.xAxis(x).yAxis(pageHeight - y).signatureFieldName(signatureFieldName);

			visibleSigProperties = new PDVisibleSigProperties();
			visibleSigProperties.signerName(name);
			visibleSigProperties.signerLocation(location);
			visibleSigProperties.signatureReason(reason);

			visibleSigProperties.preferredSize(0);
			visibleSigProperties.page(page);
			visibleSigProperties.visualSignEnabled(true);
			visibleSigProperties.setPdVisibleSignature(visibleSignDesigner);
			visibleSigProperties.buildSignature();
			LOGGER.debug("getPDVisibleSigProperties done");
		} catch (IOException e) {
			// Only the message is logged, and the caller receives null.
			LOGGER.error(e.getMessage());
			visibleSigProperties = null;

		}
		return visibleSigProperties;
	}

	/**
	 * A gray image is returned unchanged. Any other image is converted to RGB first and then to
	 * gray.
	 */
	private static BufferedImage toGray(BufferedImage inputImage) {
		if (inputImage.getType() == BufferedImage.TYPE_BYTE_GRAY)
			return inputImage;

		BufferedImage blackAndWhiteImage = new BufferedImage(inputImage.getWidth(), inputImage.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage rgbResult = toRgb(inputImage);
		ColorConvertOp op = new ColorConvertOp(rgbResult.getColorModel().getColorSpace(), blackAndWhiteImage.getColorModel().getColorSpace(),
				null);
		op.filter(rgbResult, blackAndWhiteImage);
		return blackAndWhiteImage;
	}

	private static BufferedImage toRgb(BufferedImage inputImage) {

		// A null input gives null, and an image that is already INT_RGB is returned as the same
		// instance.
		if (inputImage == null)
			return null;

		if (inputImage.getType() == BufferedImage.TYPE_INT_RGB)
			return inputImage;

		BufferedImage rgbImage = new BufferedImage(inputImage.getWidth(), inputImage.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgbImage.createGraphics();
		// The white fill is done before the colour conversion writes into the image.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, rgbImage.getWidth(), rgbImage.getHeight());
		g.dispose();

		ColorConvertOp op = new ColorConvertOp(inputImage.getColorModel().getColorSpace(), rgbImage.getColorModel().getColorSpace(), null);
		op.filter(inputImage, rgbImage);

		return rgbImage;
	}

	/**
	 * A minimal Rectangle2D holding x, y, width and height as doubles. Only its getters and
	 * setRect store real geometry, while outcode and the intersection and union methods return
	 * fixed answers or throw.
	 */
	private static final class FixedRectangle extends Rectangle2D {

		private double x;
		private double y;
		private double w;
		private double h;

		public FixedRectangle(double x, double y, double w, double h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		@Override
		public final void setRect(double x, double y, double w, double h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		@Override
		public final int outcode(double x, double y) {
			return 0;
		}

		@Override
		public final Rectangle2D createIntersection(Rectangle2D r) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public final Rectangle2D createUnion(Rectangle2D r) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public final double getX() {
			return x;
		}

		@Override
		public final double getY() {
			return y;
		}

		@Override
		public final double getWidth() {
			return w;
		}

		@Override
		public final double getHeight() {
			return h;
		}

		@Override
		public final boolean isEmpty() {
			return true;
		}

	}

	/**
	 * Returns the array stored under key, either directly or behind an indirect reference. It
	 * returns null when the key is missing or the reference resolves to something other than an
	 * array.
	 */
	public static COSArray parseArray(COSDictionary dct, String key) {
		COSBase array = null;
		COSArray outPut = null;
		if ((array = dct.getItem(key)) != null) {
			if (array instanceof COSArray) {
				outPut = (COSArray) array;

			} else if (((COSObject) array).getObject() instanceof COSArray) {
				outPut = (COSArray) ((COSObject) array).getObject();
			}
		}
		return outPut;
	}

	/**
	 * Parses the catalog's /DSS dictionary into certificates, OCSP responses and CRLs. It returns
	 * null when there is no DSS, or when the trailer or root is missing. After a parse error the
	 * object filled so far is still returned.
	 */
	public static PadesDssInfo retrieveDssInfo(PDDocument document) {
		PadesDssInfo output = null;
		try {
			COSDictionary trailer;
			COSDictionary root;
			if ((trailer = document.getDocument().getTrailer()) == null) {
				LOGGER.error("[initialize] trailer is null.");
				return null;
			}

			if ((root = (COSDictionary) trailer.getDictionaryObject(COSName.ROOT)) == null) {
				LOGGER.error("[initialize] root is null");
				return null;
			}

			COSDictionary dss = (COSDictionary) root.getDictionaryObject("DSS");

			if (dss != null) {
				output = new PadesDssInfo(document, dss);
				COSArray certs = parseArray(dss, "Certs");
				if (certs != null) {
					for (int index = 0; index < certs.size(); index++) {
						// Each Certs entry must be a stream holding one encoded certificate. The
						// wrapper's internal certificate is what gets stored.
						COSStream cert = (COSStream) certs.getObject(index);
						byte[] bytes = Util.getBytesFromInputStream(cert.createInputStream());
						Certificate c = new Certificate(bytes);
						output.getCerts().add(c.getInternalCert());
					}
				}

				COSArray ocsps = parseArray(dss, "OCSPs");

				if (ocsps != null) {
					for (int index = 0; index < ocsps.size(); index++) {
						COSStream ocsp = (COSStream) ocsps.getObject(index);
						byte[] ocspByte = Util.getBytesFromInputStream(ocsp.createInputStream());
						// Responses that OcspUtils returns as null are skipped instead of failing
						// the whole DSS.
						BasicOCSPResp b = OcspUtils.getInstaceByBytes(ocspByte);
						if (b != null)
							output.getOcsps().add(b);
					}
				}

				COSArray crls = parseArray(dss, "CRLs");

				if (crls != null) {
					for (int index = 0; index < crls.size(); index++) {
						COSStream crl = (COSStream) crls.getObject(index);
						CRL c = new CRL(crl.createInputStream());
						output.getCrls().add(c);
					}
				}

			}
		} catch (CapiException e) {
			LOGGER.error("Impossibile Parsare DSS Pdf", e);
		} catch (IOException e) {
			LOGGER.error("Impossibile Parsare DSS Pdf", e);
		}

		return output;
	}

	/**
	 * Mode 0 collects every signature field that is either signed, or has no value at all, in
	 * depth-first field order.
	 */
	public static LinkedList<PadesSignatureInformation> retrieveSignatures(PDDocument doc) {

		LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
		PDAcroForm acroForm;

		PadesDssInfo dssInfo = retrieveDssInfo(doc);
		if ((acroForm = doc.getDocumentCatalog().getAcroForm()) == null) {
			return signatures;
		}

		List<PDField> fields = acroForm.getFields();

		if ((fields == null) || (fields.size() <= 0)) {
			LOGGER.debug("[findSignature] no fields");
			return signatures;
		}

		for (PDField pdField : fields) {
			PDField field = pdField;
			signatures.addAll(findSignatures(field, dssInfo, 0));
		}
		return signatures;
	}

	/**
	 * Mode 1 collects only fields whose /V has a SubFilter, and the result is then sorted with
	 * CompareByteRangeSignature.
	 */
	public static LinkedList<PadesSignatureInformation> retrieveNotEmptySignatures(PDDocument doc) {

		LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
		PDAcroForm acroForm;

		PadesDssInfo dssInfo = retrieveDssInfo(doc);
		if ((acroForm = doc.getDocumentCatalog().getAcroForm()) == null) {
			return signatures;
		}

		List<PDField> fields = acroForm.getFields();

		if ((fields == null) || (fields.size() <= 0)) {
			LOGGER.debug("[findSignature] no fields");
			return signatures;
		}

		for (PDField pdField : fields) {
			PDField field = pdField;
			signatures.addAll(findSignatures(field, dssInfo, 1));
		}

		Collections.sort(signatures, new CompareByteRangeSignature());

		return signatures;
	}

	/**
	 * Mode 2 collects only fields with no value, meaning the unsigned placeholders.
	 */
	public static LinkedList<PadesSignatureInformation> retrieveEmptySignatures(PDDocument doc) {

		LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();
		PDAcroForm acroForm;

		PadesDssInfo dssInfo = retrieveDssInfo(doc);
		if ((acroForm = doc.getDocumentCatalog().getAcroForm()) == null) {
			return signatures;
		}

		List<PDField> fields = acroForm.getFields();

		if ((fields == null) || (fields.size() <= 0)) {
			LOGGER.debug("[findSignature] no fields");
			return signatures;
		}

		for (PDField pdField : fields) {
			PDField field = pdField;
			signatures.addAll(findSignatures(field, dssInfo, 2));
		}
		return signatures;
	}

	/**
	 * Conformita' PAdES della firma, nei codici di SignatureBean.isAdvancedSignatureOk: 2 formato
	 * non valido (SubFilter non PAdES, piu' firmatari nella busta, busta illeggibile), 1 conforme
	 * (attributo signing-certificate-v2 presente), 0 formato valido senza signing-certificate-v2.
	 */
	public static int checkPades(PadesSignatureInformation signInfo) {
		// Only these three SubFilters pass, compared case-insensitively. For example,
		// "ETSI.RFC3161" or a null SubFilter scores 2.
		String subFilter = signInfo.getSubFilter();
		if (subFilter == null || (!subFilter.equalsIgnoreCase("adbe.pkcs7.detached") && !subFilter.equalsIgnoreCase("adbe.pkcs7.sha1")
				&& !subFilter.equalsIgnoreCase("ETSI.CAdES.detached"))) {
			return 2;
		}
		try {
			if (signInfo.hasMultipleSigners()) {
				return 2;
			}
			return signInfo.hasSigningCertificateV2() ? 1 : 0;
		} catch (CapiException e) {
			LOGGER.debug(e.getMessage(), e);
			return 2;
		}
	}

	/**
	 * Controlla che le revisioni successive alla firma rispettino la certificazione (DocMDP) della
	 * firma: nessuna modifica di oggetti del documento; con P=1 neppure campi o annotazioni, con
	 * P=2 neppure annotazioni.
	 */
	public static boolean isValidPadesCertification(SignatureBean signatureBean) {
		// Any change to document data fails, whatever the level. For example, at
		// CERTIFIED_SIGN_FORM_FILLING with field changes but no annotation changes the result is
		// true. Any other level is satisfied as soon as the data is unchanged.
		if (signatureBean.isPadesRevisioneUpdateData()) {
			return false;
		}
		int level = signatureBean.getPadesCertificationLevel();
		if (level == PadesCertificationLevel.CERTIFIED_NO_CHANGES_ALLOWED.getLiv()) {
			return !signatureBean.isPadesRevisioneUpdateField() && !signatureBean.isPadesRevisioneUpdateAnnotation();
		}
		if (level == PadesCertificationLevel.CERTIFIED_SIGN_FORM_FILLING.getLiv()) {
			return !signatureBean.isPadesRevisioneUpdateAnnotation();
		}
		return true;
	}

	/**
	 * Depth-first walk that builds a fresh list per call and appends the children's lists. mode
	 * chooses which signature fields qualify: 0 means signed or without a value, 1 signed only, 2
	 * without a value only. Other mode values add nothing but still recurse.
	 */
	private static LinkedList<PadesSignatureInformation> findSignatures(PDField field, PadesDssInfo dssInfo, int mode) {

		LinkedList<PadesSignatureInformation> signatures = new LinkedList<PadesSignatureInformation>();

		if (field instanceof PDSignatureField) {
			PDSignatureField signatureField = (PDSignatureField) field;
			String sigName = signatureField.getFullyQualifiedName();
			LOGGER.debug("[findSignature] Found Signature Name: " + sigName);

			if (mode == 0) {
				// In mode 0, a field with /V but no SubFilter passes neither test and is skipped.
				if ((isSignatureField(signatureField.getCOSObject()) || signatureField.getValue() == null)) {

					if (!containsSignatureName(sigName, signatures)) {
						signatures.add(new PadesSignatureInformation(signatureField, dssInfo));
						LOGGER.debug("[findSignature] Filled SignatureField added.");
					}

				}
			} else if (mode == 1) {
				if (isSignatureField(signatureField.getCOSObject())) {
					if (!containsSignatureName(sigName, signatures)) {
						signatures.add(new PadesSignatureInformation(signatureField, dssInfo));
						LOGGER.debug("[findSignature] Filled SignatureField added.");
					}
				}
			} else if (mode == 2) {
				if (signatureField.getValue() == null) {
					if (!containsSignatureName(sigName, signatures)) {
						signatures.add(new PadesSignatureInformation(signatureField, dssInfo));
						LOGGER.debug("[findSignature] Filled SignatureField added.");
					}

				}
			}

		}

		if (field instanceof PDNonTerminalField) {
			PDNonTerminalField nonTerminalField = (PDNonTerminalField) field;
			List<PDField> kidFields = nonTerminalField.getChildren();
			for (PDField kidField : kidFields) {
				signatures.addAll(findSignatures(kidField, dssInfo, mode));
			}
		}
		return signatures;
	}

}

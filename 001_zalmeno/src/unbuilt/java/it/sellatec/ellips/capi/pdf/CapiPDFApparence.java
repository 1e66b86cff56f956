/*
 * Holds the settings for a visible PDF signature appearance: where it sits, how big it is, its
 * image, its text fields and its date and time options, plus a reference to the target PDDocument.
 * Each field is reached only through a plain getter and setter pair, and no value is checked or
 * derived. Whatever reads these settings gets exactly what was last set, or the default from the
 * field declaration.
 */
package it.sellatec.ellips.capi.pdf;

import java.awt.image.BufferedImage;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocument;

public class CapiPDFApparence {

	/**
	 * Resize mode codes 1 to 5. setResizeMode stores any int without checking it against these,
	 * and resizeMode starts as RESIZE_MODE_CENTER.
	 */
	public static final int RESIZE_MODE_ALL = 1;
	public static final int RESIZE_MODE_CENTER = 2;
	public static final int RESIZE_MODE_R = 3;
	public static final int RESIZE_MODE_L = 4;
	public static final int RESIZE_MODE_NONE = 5;
	/**
	 * Anchor corner codes. anchorCorner starts as ANCHOR_TOP_LEFT, which is 0, so a never-set
	 * value and an explicit top-left setting cannot be told apart.
	 */
	public static final int ANCHOR_TOP_LEFT = 0;
	public static final int ANCHOR_BOTTOM_LEFT = 1;
	/**
	 * Geometry, page and fontSize have no initializer, so they read as 0 until their setters are
	 * called.
	 */
	private float posX;
	private float posY;
	private float width;
	private float height;
	private int page;
	/**
	 * Exposed through isOnly_image and setOnly_image, whose names differ from the field name.
	 */
	private boolean onlyImage = false;
	private BufferedImage image = null;
	/**
	 * customImagePath and visibleLabel start as null, unlike the text fields below.
	 */
	private String customImagePath;
	private String visibleLabel;
	private int fontSize;

	private int resizeMode = RESIZE_MODE_CENTER;
	private boolean showDateTime = true;
	private boolean scaleFont = false;

	/**
	 * These text fields start as empty strings rather than null. Their setters still store a null
	 * if one is passed in.
	 */
	private String location = "";
	private String reason = "";
	private String name = "";
	private String organization = "";
	private String title = "";

	private String fieldName = "";

	private boolean pdfaSignature = false;
	private boolean gray = false;

	/**
	 * Stays null until set. The setter keeps the caller's Calendar reference, so later changes the
	 * caller makes to that object show through here.
	 */
	private Calendar signingTimeCal = null;

	/**
	 * Only a reference is kept; nothing in this class opens, saves or closes the document.
	 */
	private PDDocument pdDocument = null;

	/**
	 * No initializer, so timeZone is null until it is set.
	 */
	private String timeZone;

	private int anchorCorner = ANCHOR_TOP_LEFT;

	private boolean showNameOnly = false;
	private boolean textBeforeImage = false;

	/**
	 * Everything is configured through setters after construction.
	 */
	public CapiPDFApparence() {
		super();
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public float getPosX() {
		return posX;
	}

	public void setPosX(float posX) {
		this.posX = posX;
	}

	public float getPosY() {
		return posY;
	}

	public void setPosY(float posY) {
		this.posY = posY;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public String getVisibleLabel() {
		return visibleLabel;
	}

	public void setVisibleLabel(String visibleLabel) {
		this.visibleLabel = visibleLabel;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public boolean isOnly_image() {
		return onlyImage;
	}

	public void setOnly_image(boolean onlyImage) {
		this.onlyImage = onlyImage;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public String getCustomImagePath() {
		return customImagePath;
	}

	public void setCustomImagePath(String customImagePath) {
		this.customImagePath = customImagePath;
	}

	public int getResizeMode() {
		return resizeMode;
	}

	public void setResizeMode(int resizeMode) {
		this.resizeMode = resizeMode;
	}

	public boolean isShowDateTime() {
		return showDateTime;
	}

	public void setShowDateTime(boolean showDateTime) {
		this.showDateTime = showDateTime;
	}

	public boolean isScaleFont() {
		return scaleFont;
	}

	public void setScaleFont(boolean scaleFont) {
		this.scaleFont = scaleFont;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(final String location) {
		this.location = location;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(final String reason) {
		this.reason = reason;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(final String organization) {
		this.organization = organization;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(final String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * The accessor names use PDFASignature, while the backing field is pdfaSignature.
	 */
	public boolean isPDFASignature() {
		return pdfaSignature;
	}

	public void setPDFASignature(final boolean pdfaSignature) {
		this.pdfaSignature = pdfaSignature;
	}

	public boolean isGray() {
		return gray;
	}

	public void setGray(final boolean gray) {
		this.gray = gray;
	}

	public Calendar getSigningTimeCal() {
		return signingTimeCal;
	}

	public void setSigningTimeCal(final Calendar signingTimeCal) {
		this.signingTimeCal = signingTimeCal;
	}

	public PDDocument getPdDocument() {
		return pdDocument;
	}

	public void setPdDocument(PDDocument pdDocument) {
		this.pdDocument = pdDocument;
	}

	public int getAnchorCorner() {
		return anchorCorner;
	}

	public void setAnchorCorner(int anchorCorner) {
		this.anchorCorner = anchorCorner;
	}

	public boolean isShowNameOnly() {
		return showNameOnly;
	}

	public void setShowNameOnly(boolean showNameOnly) {
		this.showNameOnly = showNameOnly;
	}

	public boolean isTextBeforeImage() {
		return textBeforeImage;
	}

	public void setTextBeforeImage(boolean textBeforeImage) {
		this.textBeforeImage = textBeforeImage;
	}
}

package it.sellatec.ellips.capi.pdf;

import java.awt.image.BufferedImage;
import java.util.Calendar;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Holder for visible signature appearance settings. Setters store values exactly as given, with no
 * range or consistency check.
 */
public class CapiPDFApparence
{

    /**
     * resize mode: the image is resized so that it fits both the width and the
     * height of the bounding box
     */
    public static final int RESIZE_MODE_ALL = 1;

    /**
     * resize mode: the image is resized so that it fits the height of the
     * bounding box and it is vertically aligned
     */
    public static final int RESIZE_MODE_CENTER = 2;

    /**
     * resize mode: the image is resized so that it fits the height of the
     * bounding box and it is right aligned
     */
    public static final int RESIZE_MODE_R = 3;

    /**
     * resize mode: the image is resized so that it fits the height of the
     * bounding box and it is left aligned
     */
    public static final int RESIZE_MODE_L = 4;

    /**
     * resize mode: the image is displayed full-size
     */
    public static final int RESIZE_MODE_NONE = 5;

    /**
     * Allowed values for anchorCorner. setAnchorCorner accepts any int, so values other than 0 and
     * 1 are not rejected here.
     */
    public static final int ANCHOR_TOP_LEFT = 0;
    public static final int ANCHOR_BOTTOM_LEFT = 1;

    private float posX;
    private float posY;
    private float width;
    private float height;
    /**
     * Page, position, size and font size all default to 0 until set.
     */
    private int page;
    private boolean only_image = false;
    private BufferedImage image = null;
    private String customImagePath;
    private String visibleLabel;
    private int fontSize;
    /**
     * Must be one of the RESIZE_MODE constants (1 to 5); setResizeMode does not check the range.
     */
    private int resizeMode = RESIZE_MODE_CENTER;
    /**
     * By default the date and time are shown, the font is not scaled, and the output is neither
     * PDF/A nor gray.
     */
    private boolean bShowDateTime = true;
    private boolean bScaleFont = false;
    /**
     * Text fields start as empty strings rather than null, but their setters accept null.
     */
    private String location = "";
    private String reason = "";
    private String name = "";
    private String organization = "";
    private String title = "";
    private String fieldName = "";
    private boolean bPDFASignature = false;
    private boolean bGray = false;
    private Calendar signingTimeCal = null;
    /**
     * Only a reference is held; this class never closes the document.
     */
    private PDDocument pdDocument = null;
    /**
     * Null by default; per the field's description, the signing time is then not translated to the
     * signature service's time zone.
     */
    private String timeZone;
    private int anchorCorner = ANCHOR_TOP_LEFT;
    private boolean showNameOnly = false;

    /**
     * Set this field if the signing time needs to be translated in the timezone
     * of the signature service
     */
    public String getTimeZone()
    {
        return timeZone;
    }

    /**
     * Set this field if the signing time needs to be translated in the timezone
     * of the signature service
     */
    public void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    public int getPage()
    {
        return page;
    }

    public void setPage(int page)
    {
        this.page = page;
    }

    public float getPosX()
    {
        return posX;
    }

    public void setPosX(float posX)
    {
        this.posX = posX;
    }

    public float getPosY()
    {
        return posY;
    }

    public void setPosY(float posY)
    {
        this.posY = posY;
    }

    public float getWidth()
    {
        return width;
    }

    public void setWidth(float width)
    {
        this.width = width;
    }

    public float getHeight()
    {
        return height;
    }

    public void setHeight(float height)
    {
        this.height = height;
    }

    public String getVisibleLabel()
    {
        return visibleLabel;
    }

    public void setVisibleLabel(String visibleLabel)
    {
        this.visibleLabel = visibleLabel;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(int fontSize)
    {
        this.fontSize = fontSize;
    }

    public boolean isOnly_image()
    {
        return only_image;
    }

    public void setOnly_image(boolean only_image)
    {
        this.only_image = only_image;
    }

    public BufferedImage getImage()
    {
        return image;
    }

    public void setImage(BufferedImage image)
    {
        this.image = image;
    }

    public String getCustomImagePath()
    {
        return customImagePath;
    }

    public void setCustomImagePath(String customImagePath)
    {
        this.customImagePath = customImagePath;
    }

    public int getResizeMode()
    {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode)
    {
        this.resizeMode = resizeMode;
    }

    public boolean isShowDateTime()
    {
        return bShowDateTime;
    }

    public void setShowDateTime(boolean bVal)
    {
        this.bShowDateTime = bVal;
    }

    public boolean isScaleFont()
    {
        return bScaleFont;
    }

    public void setScaleFont(boolean bVal)
    {
        this.bScaleFont = bVal;
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getOrganization()
    {
        return organization;
    }

    public void setOrganization(String organization)
    {
        this.organization = organization;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    public boolean isPDFASignature()
    {
        return bPDFASignature;
    }

    public void setPDFASignature(boolean bPDFASignature)
    {
        this.bPDFASignature = bPDFASignature;
    }

    public boolean isGray()
    {
        return bGray;
    }

    public void setGray(boolean bGray)
    {
        this.bGray = bGray;
    }

    public Calendar getSigningTimeCal()
    {
        return signingTimeCal;
    }

    public void setSigningTimeCal(Calendar signingTimeCal)
    {
        this.signingTimeCal = signingTimeCal;
    }

    public PDDocument getPdDocument()
    {
        return pdDocument;
    }

    public void setPdDocument(PDDocument pdDocument)
    {
        this.pdDocument = pdDocument;
    }

    public int getAnchorCorner()
    {
        return anchorCorner;
    }

    public void setAnchorCorner(int anchorCorner)
    {
        this.anchorCorner = anchorCorner;
    }

    public boolean isShowNameOnly()
    {
        return showNameOnly;
    }

    public void setShowNameOnly(boolean showNameOnly)
    {
        this.showNameOnly = showNameOnly;
    }

}

/*
 * STAND-IN, not part of the product: the signature appearance that the PDF viewer plug-in hands
 * back to it.sellatec.ellips.capi.pdf.SignedPDF.addVisualRenderedSignatureRevision (read there by
 * reflection). It holds the page (1 = first), the reason and location, the stamp image and the
 * box corners in PDF points from the page's lower-left corner: (leftx, lefty) the lower-left
 * corner, (rightx, righty) the upper-right one, so righty is the top edge.
 */
package arubasign.pdf;

import java.awt.image.BufferedImage;

public class PDFSignApparence {

	private final int page;
	private final String reason;
	private final String location;
	private final BufferedImage image;
	private final String customImagePath;
	private final int leftx;
	private final int lefty;
	private final int rightx;
	private final int righty;

	PDFSignApparence(int page, String reason, String location, BufferedImage image, String customImagePath,
			int leftx, int lefty, int rightx, int righty) {
		this.page = page;
		this.reason = reason;
		this.location = location;
		this.image = image;
		this.customImagePath = customImagePath;
		this.leftx = leftx;
		this.lefty = lefty;
		this.rightx = rightx;
		this.righty = righty;
	}

	public Integer getPage() {
		return page;
	}

	public String getReason() {
		return reason;
	}

	public String getLocation() {
		return location;
	}

	/** The stamp drawn in the box, or null for the text label alone. */
	public BufferedImage getImage() {
		return image;
	}

	/** The image file the user chose in the viewer in place of the stamps given, or null. */
	public String getCustomImagePath() {
		return customImagePath;
	}

	public Integer getLeftx() {
		return leftx;
	}

	public Integer getLefty() {
		return lefty;
	}

	public Integer getRightx() {
		return rightx;
	}

	public Integer getRighty() {
		return righty;
	}
}

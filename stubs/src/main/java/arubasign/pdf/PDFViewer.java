/*
 * STAND-IN, not part of the product: the interactive PDF viewer plug-in that
 * it.sellatec.ellips.capi.pdf.SignedPDF.addVisualRenderedSignatureRevision loads by name to let
 * the user draw the visible signature's box. This one opens no window: checkApparence places the
 * box at a fixed rectangle on page 1 (BOX, PDF points from the lower-left corner), keeps the reason
 * and location it is given and hands back the stamp image (the last custom stamp if set and
 * readable, else the default stamp, else none). No custom image is ever chosen here.
 */
package arubasign.pdf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

public class PDFViewer {

	/** leftx, lefty (lower-left corner), rightx, righty (upper-right corner; righty = top edge). */
	static final int[] BOX = { 50, 50, 250, 130 };

	private String language = "IT";
	private String defaultStamp;
	private String lastCustomStamp;

	public PDFViewer() {
	}

	/** The viewer's language: IT, EN or DE. */
	public void setLan(String lan) {
		language = lan;
	}

	/** The stamp image file used when no custom one was chosen before. */
	public void setDefaultStamp(String stamp) {
		defaultStamp = stamp;
	}

	/** The stamp image file chosen at the last visible signature. */
	public void setLastCustomStamp(String stamp) {
		lastCustomStamp = stamp;
	}

	public PDFSignApparence checkApparence(String file, String reason, String location) {
		return apparence(reason, location);
	}

	public PDFSignApparence checkApparence(URL url, String reason, String location) {
		return apparence(reason, location);
	}

	private PDFSignApparence apparence(String reason, String location) {
		BufferedImage image = read(lastCustomStamp);
		if (image == null) image = read(defaultStamp);
		return new PDFSignApparence(1, reason, location, image, null, BOX[0], BOX[1], BOX[2], BOX[3]);
	}

	private static BufferedImage read(String path) {
		if (path == null || !new File(path).canRead()) return null;
		try {
			return ImageIO.read(new File(path));
		} catch (Exception e) {
			return null;
		}
	}
}

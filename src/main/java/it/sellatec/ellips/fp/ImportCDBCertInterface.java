/*
 * Base dialog for certificate import: it gives empty progress and status hooks that subclasses
 * such as ImportCDBCertDialog override, and a setVisible that sizes and centres the dialog before
 * showing it.
 */
package it.sellatec.ellips.fp;

import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class ImportCDBCertInterface extends JDialog {

	ImportCDBCertInterface(JDialog caller, String title, boolean modal) {
		super(caller, title, modal);
	}

	ImportCDBCertInterface(JFrame caller, String title, boolean modal) {
		super(caller, title, modal);
	}

	public void playProgressBar() {
	}

	public void pauseProgressBar() {
	}

	public void resetProgressBar() {
	}

	public void setOperation(String operation) {
	}

	public void resetOperation() {
	}

	public void setErrorStatus(boolean error) {
	}

	/*************************************************************************
	 * Centra la dialog sullo schermo
	 * 
	 ************************************************************************/
	public void setVisible(boolean b) {
		// Packs and centres only when showing; e.g. a 1920×1080 screen and a 400×200 dialog give
		// location (760, 440). Hiding skips straight to super.setVisible.
		if (b) {
			// Inizializzo layout componenti
			pack();

			// Posiziono sullo schermo la dialog
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - getWidth() / 2;
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - getHeight() / 2;
			setLocation(new Point(xPos, yPos));
		}

		super.setVisible(b);
	}
}

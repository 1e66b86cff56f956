/*
 * Shows a modal, centred progress dialog with a status label above an indeterminate bar while an
 * object is deleted. The window close button does nothing, so the dialog stays up until code calls
 * setVisible(false). setOperation swaps the label text between steps.
 */
package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class DeleteObjDialog extends JDialog {
	JLabel jLabelInfo = new JLabel(FPMainFrame.dictionary
			.getString("DeleteObjDialog.Operation.deleting"));
	KeyManager caller = null;
	JProgressBar jProgressBar = null;

	public DeleteObjDialog(KeyManager caller) {
		super(caller, FPMainFrame.dictionary
				.getString("DeleteObjDialog.Dialog.title"), true);
		this.caller = caller;
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		JPanel infoPanel = new JPanel() {
			public Insets getInsets() {
				return new Insets(10, 10, 10, 10);
			}
		};

		// In indeterminate mode the bar animates by itself, so it needs no timer or value updates.
		// Its grid constraint below adds 70 pixels of internal width padding.
		jProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		jProgressBar.setIndeterminate(true);

		jLabelInfo.setFont(FPMainFrame.currentFont);

		infoPanel.setLayout(new GridBagLayout());

		// Add the label
		infoPanel.add(jLabelInfo, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 1, 5), 0, 0));

		// Add the progress bar
		infoPanel.add(jProgressBar, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(2, 5, 1, 5), 70, 0));

		getContentPane().add(infoPanel);

	}

	/**
	 * Packs before centring so getWidth and getHeight hold the packed size. The screen size is
	 * cast to int before halving, so an odd width such as 1365 gives 682.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			this.pack();
			int xPos = ((int) (Toolkit.getDefaultToolkit().getScreenSize()
					.getWidth()) / 2)
					- (this.getWidth() / 2);
			int yPos = ((int) (Toolkit.getDefaultToolkit().getScreenSize()
					.getHeight()) / 2)
					- (this.getHeight() / 2);
			this.setLocation(new Point(xPos, yPos));
		}

		super.setVisible(visible);
	}

	void setOperation(final String operation) {
		jLabelInfo.setText(operation);
	}
}

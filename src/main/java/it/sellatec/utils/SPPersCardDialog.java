package it.sellatec.utils;

import it.sellatec.ellips.fp.EscapeDialog;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.SaveOutput;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Non-modal progress window for certificate personalization, with one status icon and label per
 * step. The steps shown depend on the request type and on the EJBCA online choice.
 */
public class SPPersCardDialog extends EscapeDialog {

	// Set margins for the two jPanels
	JPanel jPanelPersOperation = new JPanel() {
		// Fixed margins are returned by overriding getInsets, so the border and layout keep 8
		// pixels here and 5 pixels in jPanelDefault.
		public Insets getInsets() {
			return new Insets(8, 8, 8, 8);
		}
	};

	JPanel jPanelDefault = new JPanel() {
		public Insets getInsets() {
			return new Insets(5, 5, 5, 5);
		}
	};

	GridBagLayout gridBagLayoutPers = new GridBagLayout();


	JLabel jLabelGenkeyStatus = new JLabel();
	JLabel jLabelGenkeyStatusImage = new JLabel();

	JLabel jLabelGenReqStatus = new JLabel();
	JLabel jLabelGenReqImage = new JLabel();

	JLabel jLabelSendReqStatus = new JLabel();
	JLabel jLabelSendReqImage = new JLabel();

	JLabel jLabelRetrieveCertStatus = new JLabel();
	JLabel jLabelRetrieveCertImage = new JLabel();

	JLabel jLabelInstCertStatus = new JLabel();
	JLabel jLabelInstCertImage = new JLabel();


	SPCertificateDialog parentDialog = null;
        String alias;

	/**
	 * These icons load while the fields are initialized, before the constructor's try block. A
	 * failure here is not caught by it.
	 */
	ImageIcon imageSuccess = new ImageIcon( getClass().getResource(
			"/images/ok16.png"));

	ImageIcon imageError = new ImageIcon(getClass().getResource(
			"/images/ko16.png"));

	ImageIcon imageWork = new ImageIcon( getClass().getResource(
			"/images/animated-loading.gif"));

	private String revCode = null;

          

	/**
	 * The title is the dictionary text followed by the alias. Passing false makes the dialog
	 * non-modal.
	 */
	public SPPersCardDialog(SPCertificateDialog parent, String alias) {
		super(parent, FPMainFrame.dictionary.getString("PersCardDialog.Title.text")+" "+alias, false);
		try {
			this.parentDialog = parent;
                        this.alias = alias;
			jbInit();
			pack();
		} catch (Exception ex) {
			// A failure in jbInit is only printed, and the dialog is still returned, possibly
			// incomplete.
			ex.printStackTrace();
		}
	}

	void jbInit() throws Exception {

		this.setResizable(false);

		this.setFont(FPMainFrame.currentFont);

		// Window will be closed programmatically, at the end of certificate
		// generation and installation process
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// Personalize the JLabels displaying user messages (messages will
		// be changed according to processing stage)
		jLabelGenkeyStatus.setFont(FPMainFrame.currentFont);
		jLabelGenkeyStatus.setText(FPMainFrame.dictionary.getString("PersCardDialog.jLabelGenkeyStatus.text"));

		// Only request types 1 and 2 have the request-generation and request-sending steps, so
		// only their labels get text.
		switch (parentDialog.getReqType()) {
		case SPConst.REQ_TYPE_NEWREQ:
		case SPConst.REQ_TYPE_RENEW:
			jLabelGenReqStatus.setFont(FPMainFrame.currentFont);
			jLabelGenReqStatus.setText(FPMainFrame.dictionary.getString("PersCardDialog.jLabelGenReq.text"));
			jLabelSendReqStatus.setFont(FPMainFrame.currentFont);
			jLabelSendReqStatus.setText(FPMainFrame.dictionary.getString("PersCardDialog.jLabelSendReq.text"));
			break;
		}

		jLabelRetrieveCertStatus.setFont(FPMainFrame.currentFont);
		jLabelRetrieveCertStatus.setText(FPMainFrame.dictionary.getString("PersCardDialog.jLabelRetrieveCertStatus.text"));

		jLabelInstCertStatus.setFont(FPMainFrame.currentFont);
		jLabelInstCertStatus.setText(FPMainFrame.dictionary.getString("PersCardDialog.jLabelInstCertStatus.text"));

		// Operations panel: JLabels containing messages and corresponding images

		jPanelPersOperation.setLayout(gridBagLayoutPers);
		jPanelPersOperation.setBorder(BorderFactory.createEtchedBorder());

		// With EJBCA online selected, the key-generation and request rows are never added, and
		// only the retrieve and install rows are shown.
		if(!parentDialog.caller.rbEjbcaOnline.isSelected()) {
			jPanelPersOperation.add(jLabelGenkeyStatusImage,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));
			jPanelPersOperation.add(jLabelGenkeyStatus,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 100, 20));
			// This part is displayed only when the request type is 1 or 2
			switch (parentDialog.getReqType()) {
			case SPConst.REQ_TYPE_NEWREQ:
			case SPConst.REQ_TYPE_RENEW:

				jPanelPersOperation.add(jLabelGenReqImage,
						new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(2, 1, 1, 5), 0, 0));
				jPanelPersOperation.add(jLabelGenReqStatus,
						new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
								GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
								new Insets(2, 5, 1, 1), 100, 20));

				jPanelPersOperation.add(jLabelSendReqImage,
						new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(2, 1, 1, 5), 0, 0));
				jPanelPersOperation.add(jLabelSendReqStatus,
						new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
								GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
								new Insets(2, 5, 1, 1), 100, 20));

				break;
			}
		}


		// Rows 3 and 4 are fixed. When rows 0 to 2 are absent, GridBagLayout gives the empty rows
		// no height.
		jPanelPersOperation.add(jLabelRetrieveCertImage,
				new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(2, 1, 1, 5), 0, 0));
		jPanelPersOperation.add(jLabelRetrieveCertStatus,
				new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(2, 5, 1, 1), 100, 20));

		jPanelPersOperation.add(jLabelInstCertImage,
				new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(2, 1, 1, 5), 0, 0));
		jPanelPersOperation.add(jLabelInstCertStatus,
				new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(2, 5, 1, 1), 100, 20));

		jPanelDefault.setLayout(new BorderLayout());

		// Add the operations JPanel into the default one, and the default
		// JPanel into the content pane; in order to avoid null margins, the
		// two JPanel subclasses (jPanelPersOperation and jPanelDefault)
		// implement the required margins

		jPanelDefault.add(jPanelPersOperation, BorderLayout.CENTER);
		this.getContentPane().add(jPanelDefault);

	}

	public void setVisible(boolean b) {

		if (b) {
			// pack() runs first so getWidth and getHeight match the current content before
			// centering.
			this.pack(); // Now that we know the dimensions, we design a bounds
			// rectangle
			// and center the dialog within the screen
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize()
					.getWidth() / 2.0)
					- getWidth() / 2;
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize()
					.getHeight() / 2.0)
					- getHeight() / 2;

			// A 1920x1080 screen and a 400x200 dialog give the location (760, 440).
			setLocation(new Point(xPos, yPos));

		}
		super.setVisible(b);
	}

	// Sets icon for the operation corresponding to operation code passed as
	// arg. Operations completed in success have a "success" icon, operations in
	// progress have a "rotating" icon
	protected void setIcon(int op, boolean working, boolean result) {

		// If the type of this request is not 1 or 2, image is going
		// to be set only for genkey, retrieve and install
		switch (parentDialog.getReqType()) {
		// For types 1 and 2 every step code is honored.
		case SPConst.REQ_TYPE_NEWREQ:
		case SPConst.REQ_TYPE_RENEW:
			break;
		// For other types, codes 3 and 4 are ignored because their rows were never given text.
		default:
			// operations 3 and 4
			// are not performed; don't change
			// the image
			switch (op) {
			case 3:
			case 4:
				return;
			}
		}
		trace("setIcon:op=" + op + " working=" + working + " success="
				+ result);
		// Step codes are 2 for key generation, 3 for request generation, 4 for request sending, 5
		// for certificate retrieval and 6 for installation. Any other code changes nothing.
		switch (op) {
		case 2:
			// working takes precedence: result is read only once the step has finished.
			if (working) {
				jLabelGenkeyStatusImage.setIcon(imageWork);
			} else {
				if (result) {
					jLabelGenkeyStatusImage.setIcon(imageSuccess);
				} else {
					jLabelGenkeyStatusImage.setIcon(imageError);
				}
			}
			break;

		case 3:
			if (working) {
				jLabelGenReqImage.setIcon(imageWork);
			} else {
				if (result) {
					jLabelGenReqImage.setIcon(imageSuccess);
				} else {
					jLabelGenReqImage.setIcon(imageError);
				}
			}
			break;

		case 4:
			if (working) {
				jLabelSendReqImage.setIcon(imageWork);
			} else {
				if (result) {
					jLabelSendReqImage.setIcon(imageSuccess);
				} else {
					jLabelSendReqImage.setIcon(imageError);
				}
			}
			break;

		case 5:
			if (working) {
				jLabelRetrieveCertImage.setIcon(imageWork);
			} else {
				if (result) {
					jLabelRetrieveCertImage.setIcon(imageSuccess);
				} else {
					jLabelRetrieveCertImage.setIcon(imageError);
				}
			}
			break;

		case 6:
			if (working) {
				jLabelInstCertImage.setIcon(imageWork);
			} else {
				if (result) {
					jLabelInstCertImage.setIcon(imageSuccess);
				} else {
					jLabelInstCertImage.setIcon(imageError);
				}
			}
			break;
		}

	}

	// local debug
	private void trace(String msg) {
		SaveOutput.println("[SPPersCardDialog]" + msg);
	}
}

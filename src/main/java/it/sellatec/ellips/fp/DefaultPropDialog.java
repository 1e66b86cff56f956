/*
 * Builds a modal, fixed-size properties dialog for one token object described by a TokenNode. A
 * General tab shows the object's alias, a type line chosen from its numeric object type and a size
 * line, with a Close button below. A top strip pairs a read-only operation text area with a
 * progress bar that a Swing Timer advances while it runs. Callers set the text with setOperation
 * or resetOperation and drive the bar with playProgressBar, pauseProgressBar and resetProgressBar.
 * jbInit runs once, from the constructor, before any of these.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EtchedBorder;

class DefaultPropDialog extends JDialog {

	KeyManager caller = null;
	TokenNode tkNode = null;
	JPanel jPanelButton = new JPanel();
	/**
	 * Overriding getInsets gives the tab pane no top padding and 5 pixels on the other sides, and
	 * gives the General panel 5 pixels top and bottom and 8 at each side. The values are returned
	 * on every call, so a border set later does not change this padding.
	 */
	JTabbedPane jTabbedGeneral = new JTabbedPane() {
		public Insets getInsets() {
			return new Insets(0, 5, 5, 5);
		}
	};
	JPanel jPanelGeneral = new JPanel() {
		public Insets getInsets() {
			return new Insets(5, 8, 5, 8);
		}
	};
	JPanel jPanelHeader = new JPanel();
	JPanel jPanelInfo = new JPanel();

	JPanel jPanelOperation = new JPanel();

	// Draws only the top etched line
	EtchedBorder downBorder = new EtchedBorder() {
		// Paints two one-pixel horizontal lines at the top edge, the second shifted one pixel
		// right and down. Shadow and highlight colours swap by etch type, so a LOWERED border
		// looks cut in. The origin is translated back afterwards so later painting is not shifted.
		// For a width of 200 the lines run from x 0 to 198 and from 1 to 197.
		public void paintBorder(Component c, Graphics g, int x, int y,
				int width, int height) {
			int w = width;
			int h = height;
			g.translate(x, y);
			g.setColor(etchType == EtchedBorder.LOWERED ? getShadowColor(c)
					: getHighlightColor(c));
			g.drawLine(0, 0, w - 2, 0);
			g.setColor(etchType == EtchedBorder.LOWERED ? getHighlightColor(c)
					: getShadowColor(c));
			g.drawLine(1, 1, w - 3, 1);
			g.translate(-x, -y);
		}
	};
	JLabel jLabelIcon = new JLabel();
	JLabel jLabelAlias = new JLabel();
	JLabel jLabelObjType = new JLabel();
	JLabel jLabelDim = new JLabel();
	JButton jButtonClose = new JButton();
	JProgressBar jProgressBarRunning = new JProgressBar();

	JTextArea jTextAreaOperation = new JTextArea();

	/**
	 * While running, the timer fires every 100 ms on the event thread and each tick adds 3 to the
	 * bar. Starting from 0, the bar reaches 99 after 33 ticks, about 3.3 seconds, and the 34th
	 * tick wraps it to 0.
	 */
	Timer timer = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent evt) {
			incrementProgressBar();
		}
	});

	/**
	 * The title is the dictionary title, a dash and the token alias, and the true flag makes the
	 * dialog modal. tk must be non-null because its alias is read here and again in jbInit.
	 */
	DefaultPropDialog(KeyManager caller, TokenNode tk) {
		super(caller, FPMainFrame.dictionary
				.getString("DefaultPropDialog.Title.label")
				+ " - " + tk.getAlias() + " -", true);
		this.caller = caller;
		this.tkNode = tk;
		jbInit();
	}

	void jbInit() {
		this.setResizable(false);
		// The window close button does nothing, so the dialog goes away only through the Close
		// button, which just hides it, or through a caller's setVisible(false).
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout());

		jTabbedGeneral.setFont(FPMainFrame.currentFont);

		GridLayout generalLayout = new GridLayout(0, 1);
		generalLayout.setVgap(5);
		jPanelGeneral.setLayout(generalLayout);

		jPanelInfo.setLayout(new GridLayout(2, 1));
		jPanelInfo.setBorder(downBorder);

		jPanelOperation.setLayout(new FlowLayout(FlowLayout.RIGHT));

		// Matching the panel background makes the text area look like a label. Its 28 columns fix
		// the width while the bar is hidden, and playProgressBar narrows it to 15 to make room for
		// the bar.
		jTextAreaOperation.setBackground(jPanelOperation.getBackground());
		jTextAreaOperation.setEditable(false);
		jTextAreaOperation.setFont(FPMainFrame.currentFont);
		jTextAreaOperation.setLineWrap(false);
		jTextAreaOperation.setColumns(28);

		jProgressBarRunning.setValue(0);
		jProgressBarRunning.setVisible(false);

		jButtonClose.setText(FPMainFrame.dictionary
				.getString("DefaultPropDialog.jButtonClose.label"));
		jButtonClose.setFont(FPMainFrame.currentFont);
		jButtonClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
			}
		});

		jLabelObjType.setFont(FPMainFrame.currentFont);
		jLabelDim.setFont(FPMainFrame.currentFont);

		String dim = null;
		// A negative dimension means the size is unknown and shows the dictionary's not-available
		// text. Zero or more prints as, for example, "1024 bytes".
		if (tkNode.getDimension() < 0) {
			dim = FPMainFrame.dictionary
					.getString("DefaultPropDialog.ObjSize.NotAvailable");
		} else {
			dim = tkNode.getDimension() + " bytes";
		}
		jLabelDim.setText(FPMainFrame.dictionary
				.getString("DefaultPropDialog.jLabelDim.label")
				+ " " + dim);

		jLabelAlias.setText(" ");
		jLabelAlias.setIconTextGap(25);
		jLabelAlias.setHorizontalAlignment(SwingConstants.LEFT);
		jLabelAlias.setVerticalAlignment(SwingConstants.CENTER);
		jLabelAlias.setFont(FPMainFrame.currentFont);
		jLabelAlias.setText(tkNode.getAlias());

		// Only types 1, 2, 4, 8 and 16 get a description. Any other value leaves the type label
		// empty, while the size label is still shown.
		switch (tkNode.getTokenObjectType()) {
		case 1:
			jLabelObjType.setText(FPMainFrame.dictionary
					.getString("DefaultPropDialog.jLabelObjType.label")
					+ " "
					+ FPMainFrame.dictionary
							.getString("DefaultPropDialog.ObjDescr.Data"));
			break;
		case 2:
			jLabelObjType.setText(FPMainFrame.dictionary
					.getString("DefaultPropDialog.jLabelObjType.label")
					+ " "
					+ FPMainFrame.dictionary
							.getString("DefaultPropDialog.ObjDescr.certificate"));
			break;
		case 4:
			jLabelObjType.setText(FPMainFrame.dictionary
					.getString("DefaultPropDialog.jLabelObjType.label")
					+ " "
					+ FPMainFrame.dictionary
							.getString("DefaultPropDialog.ObjDescr.CredCert"));
			break;
		case 8:
			jLabelObjType.setText(FPMainFrame.dictionary
					.getString("DefaultPropDialog.jLabelObjType.label")
					+ " "
					+ FPMainFrame.dictionary
							.getString("DefaultPropDialog.ObjDescr.CredKeys"));
			break;
		case 16:
			jLabelObjType.setText(FPMainFrame.dictionary
					.getString("DefaultPropDialog.jLabelObjType.label")
					+ " "
					+ FPMainFrame.dictionary
							.getString("DefaultPropDialog.ObjDescr.Other"));
			break;
		default:
			break;
		}

		jPanelInfo.add(jLabelObjType);
		jPanelInfo.add(jLabelDim);

		jPanelOperation.add(jTextAreaOperation, null);
		jPanelOperation.add(jProgressBarRunning, null);

		jPanelButton.add(jButtonClose);

		jPanelGeneral.add(jLabelAlias);
		jPanelGeneral.add(jPanelInfo);

		jTabbedGeneral.addTab(FPMainFrame.dictionary
				.getString("DefaultPropDialog.jPanelGeneral.label"),
				jPanelGeneral);

		// In the BorderLayout the operation strip sits above the tabs and the Close button below
		// them.
		getContentPane().add(jPanelOperation, BorderLayout.NORTH);
		getContentPane().add(jTabbedGeneral, BorderLayout.CENTER);
		getContentPane().add(jPanelButton, BorderLayout.SOUTH);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// Packing first sizes the dialog to its contents, so the centring below uses real
			// dimensions. On a 1920 by 1080 screen a 300 by 200 dialog lands at 810, 440. Hiding
			// skips all of this.
			this.pack();
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize()
					.getWidth() / 2)
					- (this.getWidth() / 2);
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize()
					.getHeight() / 2)
					- (this.getHeight() / 2);
			this.setLocation(new Point(xPos, yPos));
		}
		super.setVisible(visible);
	}

	/**
	 * Hides the bar, sets it back to zero and restores the 28-column text width. It does not stop
	 * the timer, so pauseProgressBar is still needed to halt ticking.
	 */
	public void resetProgressBar() {
		jTextAreaOperation.setColumns(28);
		jProgressBarRunning.setVisible(false);
		jProgressBarRunning.setValue(0);
	}

	/**
	 * The value wraps rather than stopping at the top: 99 becomes 102, which exceeds 100 and
	 * resets to 0, so the bar keeps cycling for as long as the timer runs.
	 */
	public void incrementProgressBar() {
		int val = jProgressBarRunning.getValue();
		val += 3;
		if (val > 100) {
			val = 0;
		}
		jProgressBarRunning.setValue(val);
	}

	public void pauseProgressBar() {
		timer.stop();
	}

	/**
	 * Narrows the text area, reveals the bar, shows the dialog and starts the timer. A later
	 * pauseProgressBar freezes the bar at its current value without hiding it.
	 */
	public void playProgressBar() {
		jTextAreaOperation.setColumns(15);
		jProgressBarRunning.setVisible(true);
		this.setVisible(true);
		timer.start();
	}

	public void resetOperation() {
		setOperation(null);
	}

	/**
	 * A null or empty operation is replaced by two spaces, which is also what resetOperation
	 * produces, so the text area never holds empty text.
	 */
	public void setOperation(String operation) {
		if (operation == null || operation.length() < 1)

			operation = "  ";
		jTextAreaOperation.setText(operation);
	}
}

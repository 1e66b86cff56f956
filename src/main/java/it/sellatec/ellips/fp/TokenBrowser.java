/*
 * Shows a modal dialog in which the user picks one object from a token, listed as a tree under a
 * single root. parseToken fills a TokenTreeModel from the Token and expands the root, and the
 * resulting row count decides whether setVisible shows the dialog at all. Select, Enter or a left
 * double-click run checkSelected, which tests the picked object's type against a bit filter and
 * hides the dialog only on a match. Close, the window close box and Escape-free cancel all go
 * through closeSelectionDialog, which clears the selection and marks the dialog aborted, so the
 * caller reads getSelectedItem and isAborted after the modal call returns.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.provider.Token;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Used as construct, optionally setFilter, then setVisible(true), which blocks while the
 * application-modal dialog is open; when it returns, getSelectedItem, isAborted and
 * getShowCertSelection report the outcome.
 */
public class TokenBrowser extends JDialog {

	/**
	 * Kept only so closeSelectionDialog can clear the showCertificates flag when the owner is a
	 * ShowDBCertDialog.
	 */
	private Window parentDialog = null;

	private JPanel jPanelList = new JPanel();

	private JPanel jPanelButton = new JPanel();

	/**
	 * Gives a fixed 5-pixel margin around the whole content, returned fresh on every layout pass.
	 */
	private JPanel jPanelMain = new JPanel() {
		public Insets getInsets() {
			return new Insets(5, 5, 5, 5);
		}
	};

	private JButton buttonClose = new JButton() {
		public Insets getInsets() {
			return new Insets(4, 5, 4, 5);
		}
	};

	private JButton buttonSelect = new JButton() {
		public Insets getInsets() {
			return new Insets(4, 5, 4, 5);
		}
	};

	/**
	 * Created in jbInit; parseToken and every selection method dereference it, so they rely on
	 * jbInit having run to that point.
	 */
	private JTree tokenTree = null;

	private TokenTreeModel tokenTreeModel = null;

	private DefaultTreeSelectionModel tokenSelectionModel = new DefaultTreeSelectionModel();

	/**
	 * Bit mask of accepted object types: checkSelected accepts a type when filter AND type is
	 * nonzero. The default 1 admits only type 1 objects, while setFilter with 1|4 = 5 would also
	 * admit type 4.
	 */
	private byte filter = 1;

	private String filterMsg = FPMainFrame.dictionary.getString("TokenBrowser.filter.errMsg");

	/**
	 * Becomes true in closeSelectionDialog; a successful pick hides the dialog without touching
	 * it.
	 */
	private boolean aborted = false;

	/**
	 * Returns the flag that indicates if the certificate selection is still
	 * to be shown.
	 * <p>
	 * It is <code>true</code> by default and becomes <code>false</code> when
	 * the dialog is closed without a selection.
	 */
    public boolean getShowCertSelection() {
        return showCertSelection;
    }

    private boolean showCertSelection = true;

	/**
	 * Chooses each node's icon and tooltip from the type the TokenTreeModel reports for it; with
	 * any other model the default look is kept.
	 */
	static class TokenTreeCellRenderer extends DefaultTreeCellRenderer {
		/**
		 * Loaded from classpath resources each time a renderer is created, one set per instance.
		 */
		private ImageIcon imageToken =
            new ImageIcon(
					this.getClass().getResource(
							"/images/smartcard-16.png"));

		private ImageIcon imageSignCredKeys =
            new ImageIcon(
					this.getClass().getResource(
							"/images/TokenObject_KeyPair.png"));

		private ImageIcon imageSignCredCert =
            new ImageIcon(
					this.getClass().getResource(
							"/images/TokenObject_CertWithKey.png"));

		private ImageIcon imageChipCredKeys =
            new ImageIcon(
					this.getClass().getResource("/images/TokenObject_KeyPair.png"));

		private ImageIcon imageChipCredCert =
            new ImageIcon(
					this.getClass().getResource(
							"/images/TokenObject_CertWithKey.png"));

		private ImageIcon imageCert =
            new ImageIcon(
					this.getClass().getResource(
							"/images/TokenObject_Cert.png"));

		private ImageIcon imageData =
            new ImageIcon(
					this.getClass().getResource(
							"/images/TokenObject_Data.png"));

		private ImageIcon imageOther =
            new ImageIcon(
					this.getClass().getResource(
							"/images/dsu_tree_unknown.gif"));

		/**
		 * Sets the value of the current tree cell to <code>value</code>.
		 * If <code>sel</code> is true, the cell will be drawn as if
		 * selected. If <code>hasFocus</code> is true the cell will be
		 * drawn as if it has the focus. In addition, if <code>leaf</code>
		 * is true, the cell will be drawn as if a leaf node.
		 */
		public java.awt.Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) {
			// The superclass sets text, colors and the default icon first and returns this
			// renderer, so the setIcon and setText calls below change the very component being
			// returned.
			Component c =
				super.getTreeCellRendererComponent(
					tree,
					value,
					sel,
					expanded,
					leaf,
					row,
					hasFocus);

			TreeModel model = tree.getModel();
			if (model instanceof TokenTreeModel) {
				TokenTreeModel tokenModel = (TokenTreeModel) model;
				String toolTipMsg = "";
				// The root gets the token icon whatever its label, including the no-token label
				// that parseToken uses.
				if (tokenModel.isRoot(value)) {
					setIcon(this.imageToken);
					if(c instanceof JComponent)
					    ((JComponent) c).setToolTipText(
					            FPMainFrame.dictionary.getString(
					                    "TokenTreeCellRenderer.ToolTip.Token"));
				} else {
					// A type not listed in the switch matches no case and keeps the default leaf
					// or folder icon from the superclass.
					int objType = tokenModel.getTokenObjetcType(value);
					switch (objType) {
						case 1 :
							setIcon(this.imageData);
							if(c instanceof JComponent)
                                ((JComponent) c).setToolTipText(
                                        FPMainFrame.dictionary.getString(
                                                "TokenTreeCellRenderer.ToolTip.Data"));
							break;
						case 2 :
							setIcon(this.imageCert);
                            if(c instanceof JComponent)
                                ((JComponent) c).setToolTipText(
                                        FPMainFrame.dictionary.getString(
                                                "TokenTreeCellRenderer.ToolTip.Cert"));
							break;
						case 8 :
							setIcon(this.imageSignCredKeys);
							if(c instanceof JComponent)
                                ((JComponent) c).setToolTipText(
                                        FPMainFrame.dictionary.getString(
                                                "TokenTreeCellRenderer.ToolTip.CredKeysOnly"));
							break;
						case 4 :
							setIcon(this.imageSignCredCert);
							trace("[getCellComponentAt] OBJ_CRED_WITH_CERT for credential "+value);
                            if(c instanceof JComponent) {
                                ((JComponent) c).setToolTipText(
                                        FPMainFrame.dictionary.getString(
                                                "TokenTreeCellRenderer.ToolTip.CredCert"));
								
	                            // Type 4 nodes display their usage after the name, as "name -
	                            // usage"; only the painted text changes, so the node's toString,
	                            // which getSelectedItem returns, stays the bare name.
	                            String alias = value.toString()+" - "+tokenModel.getTokenCredUsage(value);
								
								trace("[getCellComponentAt] Value is " + value);
	                                                        setText(alias);
                            }
							break;
						case 16 :
							setIcon(this.imageOther);
							if(c instanceof JComponent)
                                ((JComponent) c).setToolTipText(
                                        FPMainFrame.dictionary.getString(
                                                "TokenTreeCellRenderer.ToolTip.Unknown"));
							break;
					}
				}
			}
			return c;
		}

		private void trace(String msg) {
			SaveOutput
				.println("[TokenTreeCellRenderer]" + msg);
		}
	}

	/**
	 * Creates an application-modal dialog over the given owner; a failure inside jbInit is only
	 * logged, leaving a partly built dialog whose tree may not exist yet.
	 */
	public TokenBrowser(Window parent) {
		super(parent, FPMainFrame.dictionary.getString("TokenBrowser.title.label"), Dialog.ModalityType.APPLICATION_MODAL);
		parentDialog = parent;

		try {
			jbInit();
		} catch (Exception e) {
			trace(": Error on constructor: " + e.getMessage());
			if (SaveOutput.isLogginActive()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the layout and wires the listeners; the fixed 400x280 size together with
	 * DO_NOTHING_ON_CLOSE means the close box acts only through the windowClosing handler
	 * registered below.
	 */
	public void jbInit() {
		jPanelMain.setLayout(new BorderLayout());
		jPanelList.setLayout(new GridBagLayout());
		java.awt.GridBagLayout gridLayoutButtons =
			new java.awt.GridBagLayout();
		jPanelButton.setLayout(gridLayoutButtons);

		this.setSize(400, 280);
		this.setResizable(false);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setFont(FPMainFrame.currentFont);

		tokenTree = new JTree();
		tokenTree.setRowHeight(20);
		// Tooltips set by the renderer appear only for components registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(tokenTree);
		tokenTree.putClientProperty("JTree.lineStyle", "Angled");
		tokenTree.setFont(FPMainFrame.currentFont);

		JTextArea jTextAreaHeader = new JTextArea();
		// Matching the dialog background makes the read-only text area look like a wrapped label.
		jTextAreaHeader.setBackground(this.getBackground());

		jTextAreaHeader.setLineWrap(true);
		jTextAreaHeader.setWrapStyleWord(true);
		jTextAreaHeader.setFont(FPMainFrame.currentFont);
		jTextAreaHeader.setEditable(false);
		jTextAreaHeader.setText(
				FPMainFrame.dictionary.getString("TokenBrowser.jTextAreaHeader.label"));

		JScrollPane scrolledTree = new JScrollPane(tokenTree);
		scrolledTree.setAutoscrolls(true);
		scrolledTree.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrolledTree.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		this.buttonClose.setText(
			FPMainFrame.dictionary.getString("TokenBrowser.buttonClose.label"));
		this.buttonClose.setFont(FPMainFrame.currentFont);

		buttonClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeSelectionDialog();
			}
		});

		buttonSelect.setText(
				FPMainFrame.dictionary.getString("TokenBrowser.buttonSelect.label"));

		buttonSelect.setFont(FPMainFrame.currentFont);

		buttonSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog hides only when the selection passes the filter; otherwise it stays
				// open and a rejected type is reported.
				if (checkSelected()) {
				    TokenBrowser.this.setVisible(false);
				}
			}
		});

		// The header sits in row 0 with zero weight and keeps its natural height, while the tree
		// in row 1 gets weight 1 in both directions and takes the remaining space; anchor 10 is
		// GridBagConstraints.CENTER.
		jPanelList.add(
			jTextAreaHeader,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0,
				0.0,
				10,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 4, 0),
				0,
				0));
		jPanelList.add(
			scrolledTree,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				1,
				1.0,
				10,
				GridBagConstraints.BOTH,
				new Insets(4, 0, 0, 0),
				0,
				0));

		// Both buttons get equal horizontal weight, so they split the bottom row evenly, each with
		// 25-pixel side gaps.
		jPanelButton.add(
			this.buttonSelect,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				1.0,
				1.0,
				10,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 25, 5, 25),
				0,
				0));
		jPanelButton.add(
			this.buttonClose,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				1.0,
				10,
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 25, 5, 25),
				0,
				0));

		jPanelMain.add(jPanelList, BorderLayout.CENTER);
		jPanelMain.add(jPanelButton, BorderLayout.SOUTH);

		this.getContentPane().add(jPanelMain);

		// Sends the close box down the same path as the Close button, so closing the window also
		// counts as an abort.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeSelectionDialog();
			}
		});

		tokenTree.setCellRenderer(new TokenTreeCellRenderer());
		// With single selection, getSelectionPath returns exactly one path or null.
		tokenSelectionModel.setSelectionMode(
			DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		tokenTree.setSelectionModel(tokenSelectionModel);

		tokenTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseEvt) {
				// Only a double-click with the left button alone, with no modifier key held, on an
				// actual row counts; a rejected pick expands row 0 again, because JTree's own
				// double-click toggle may have collapsed the root and hidden the rows
				// getCredentialCount relies on.
				if (mouseEvt.getClickCount() == 2
					&& mouseEvt.getModifiers() == InputEvent.BUTTON1_MASK
					&& tokenTree.getRowForLocation(
							mouseEvt.getX(),
							mouseEvt.getY()) != -1) {
				    if(checkSelected())
				        setVisible(false);
				    else
				        tokenTree.expandRow(0);
				}
			}
		});

		// Pressing Enter anywhere in the dialog triggers Select.
		this.getRootPane().setDefaultButton(this.buttonSelect);
	}

	/**
	 * Builds the dialog, then fills the tree at once from the given token.
	 */
	public TokenBrowser(Window parent, Token cps) {
		this(parent);
		this.parseToken(cps);
	}

	/**
	 * Replaces the tree model on each call, with three outcomes: an absent token gives only a root
	 * carrying the no-token label; a present but not logged token gives the token root alone; a
	 * logged token lists its objects, inserts each with its type and, for type 4, its certificate,
	 * then expands the root. Without that final expandRow the objects stay hidden rows and
	 * getCredentialCount reports 0.
	 */
	public void parseToken(Token cps) {
		try {
			if (!cps.isAvailable()) {
				trace("[parseToken]: Token not available");
				tokenTreeModel =
					new TokenTreeModel(FPMainFrame.dictionary.getString("TokenBrowser.treelabel.notoken"));
				tokenTree.setModel(tokenTreeModel);
				return;
			} else {
				trace("[parseToken]: Token available");
				tokenTreeModel =
					new TokenTreeModel(
						FPMainFrame.dictionary.getString("TokenBrowser.treelabel.token"));
				tokenTree.setModel(tokenTreeModel);
				if (!cps.isLogged()) {
					trace("[parseToken]: Opened session not available");
					return;
				} else {
					trace("[parseToken]: Listing all token objects...");
					String[] tokenObjs =
						cps.listObjects(null, (byte) 4);
					trace("[parseToken]: " + tokenObjs.length + " objects found");
					int objType = 0;
					for (int i = 0; i < tokenObjs.length; i++) {
						trace("[parseToken]: Getting type for object " + i);
						objType = cps.getObjectType(tokenObjs[i]);

						trace("[parseToken]: Adding object "
								+ tokenObjs[i]
								+ " as type "
								+ objType);

						// Credentials with a certificate also carry it into the tree
						String cert = null;
						if (objType == 4) {
							cert = cps.getCertificate(tokenObjs[i]);
						}
						tokenTreeModel.insertTokenObject(
							tokenObjs[i],
							objType,
							cert);
					}
					tokenTree.expandRow(0);
				}
			}
		} catch (Exception e) {
			// A failure while listing or inserting stops the loop early; objects already inserted
			// stay in the tree.
			trace("[parseToken]: Unespected error: " + e.getMessage());
            e.printStackTrace();
		}
	}

    /**
     * Showing is refused silently when no row sits below the root, so with no token, no login or
     * no listed objects the call returns at once and a modal caller does not block. Otherwise the
     * dialog is centered: on a 1920x1080 screen the 400x280 dialog lands at (760, 400).
     */
    public void setVisible(boolean visible) {
        if(visible) {
	        if(this.getCredentialCount() < 1)
	            return;
	        
			int xPos =
				(int) (Toolkit.getDefaultToolkit().getScreenSize().width / 2.0)
					- this.getWidth()
						/ 2;
			int yPos =
				(int) (Toolkit.getDefaultToolkit().getScreenSize().height / 2.0)
					- this.getHeight()
						/ 2;

			this.setLocation(new Point(xPos, yPos));
        }
        super.setVisible(visible);
    }
    
    /**
     * Returns the number of available credentials.
     * 
     * @return The number of rows below the tree root, or <code>-1</code> if the
     * tree was not created.
     */
    public int getCredentialCount() {
        if(this.tokenTree == null)
            return -1;
        
        // Counts visible rows rather than model children: a collapsed root yields 1 - 1 = 0, and
        // an expanded root over three objects yields 4 - 1 = 3.
        return this.tokenTree.getRowCount() - 1;
    }

	/**
	 * Sets the object types that can be selected and the related error message.
	 */
	public void setFilter(byte filter, String errFiltering) {
		// Takes effect on the next checkSelected; the message is shown unchanged whenever a pick
		// is rejected.
		this.filter = filter;
		this.filterMsg = errFiltering;
	}

	/**
	 * Resets the filter and its error message to the defaults.
	 */
	public void resetFilter() {
		this.filter = 1;
		this.filterMsg =
				FPMainFrame.dictionary.getString("TokenBrowser.filter.errMsg");
	}

	/** 
	 * Gets selected item as a string.
	 *
	 * @return	Alias of selected item, or <code>null</code> if nothing was selected.
     * @throws FPGeneralException if no credential is available
	 */
	public String getSelectedItem() throws FPGeneralException {
	    // Throws before looking at the selection when the tree shows no objects; after an abort
	    // the selection has been cleared, so the method returns null.
	    if(this.getCredentialCount() < 1)
	        throw new FPGeneralException(FPMainFrame.dictionary.getString("FPGeneralException.error.NoCredFound"), -5);
		Object obj = this.getInternalSelectedItem();
		if (obj == null)
			return null;
		return obj.toString();
	}
	
	/**
	 * Returns the string form of the last node on the selected path, not the node itself, so
	 * checkSelected looks up the type by that string.
	 */
	private Object getInternalSelectedItem() {
	    TreePath selected = null;
		trace("[getInternalSelectedItem]: Getting selected Path...");
		selected = this.tokenTree.getSelectionPath();
		
		if (selected == null) {
			trace("[getInternalSelectedItem]: No Path selected.");
			return null;
		}
		// A path count of 1 is the root itself, giving index 0; a direct child of the root gives
		// index 1.
		int selectedIndex = selected.getPathCount() - 1;
		trace("[getInternalSelectedItem]: Selected index: " + selectedIndex);
		return selected.getPathComponent(selectedIndex).toString();
	}

	/**
	 * Returns true only when something is selected and its type shares a bit with filter. For
	 * example, the default filter 1 against type 4 gives 1 & 4 = 0, so the warning appears and the
	 * dialog stays open.
	 */
	private boolean checkSelected() {
		Object obj = this.getInternalSelectedItem();
		if(obj == null)
		    return false;
		
		trace("[checkSelected] Selected item: " + obj.toString());
		int objType = this.tokenTreeModel.getTokenObjetcType(obj);
		trace("[checkSelected] Comapring filter " + filter +" to object type "+objType);

		// Negative types are excluded before the mask test, because a negative value ANDed with a
		// mask can still be nonzero, as -1 & 1 = 1 shows.
		if ((objType >= 0) && ((filter & ((byte) objType)) > 0)) {
			return true;
		}

		// Only a credential the filter rejects is reported; the token root (type -1) is not, so a
		// double-click that expands it shows nothing.
		if (objType >= 0)
			JOptionPane.showMessageDialog(this, filterMsg, getTitle(), JOptionPane.WARNING_MESSAGE);
		return false;
	}

	public boolean isAborted(){
	    return this.aborted;
	}
	
	/**
	 * Clearing the selection makes getSelectedItem return null afterwards; both showCertificates
	 * on the owner and showCertSelection are turned off, and aborted is set before hiding so the
	 * caller sees it once the modal call returns.
	 */
	private void closeSelectionDialog() {
		trace("[closeSelectiondialog]: Clearing tree selection.");
		this.tokenTree.clearSelection();
		if(this.parentDialog instanceof ShowDBCertDialog)
            ((ShowDBCertDialog)this.parentDialog).showCertificates = false;
		this.showCertSelection = false;
		aborted = true;
        this.setVisible(false);
	}

	/**
	 * Each message goes to SaveOutput with a class prefix.
	 */
	private void trace(String msg) {
		SaveOutput.println("[TokenBrowser]" + msg);
	}
}

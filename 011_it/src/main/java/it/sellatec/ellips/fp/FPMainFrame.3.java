package it.sellatec.ellips.fp;
import it.sellatec.utils.Version;
import it.ralvanex.ca.update.UpdateParent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

/*
 * Main window: builds the frame layout, the menus, the toolbar buttons and
 * the drag-and-drop target, and wires each control to the action it triggers.
 */
public class FPMainFrame extends UpdateParent {
	/**
	 * Shared by every instance and read unguarded in jbInit, so it must be loaded before the first
	 * frame is built.
	 */
	public static ResourceBundle dictionary;
	/**
	 * Starts null. jbInit dereferences it right away, so it must be assigned before construction.
	 */
	public static FPConfigFile cfg = null;
	/**
	 * Overwritten by each jbInit call from the prefs.gui.font.* settings. Every menu item and the
	 * menu bar read it after that point.
	 */
	static public Font currentFont;
	static public int trace;
	public static boolean bLegacyUI = false;
	JToolBar toolBar = new JToolBar();
	/**
	 * The 15 rows here are later overridden by setRows(10), so the preferred height of the log is
	 * based on 10 rows.
	 */
	protected JTextArea msgArea = new JTextArea(15, 80);
	/**
	 * Static and replaced on each jbInit call, so the field always refers to the drop area of the
	 * most recently built frame.
	 */
	protected static JTextArea bersaglioText = null;
	JLabel labelCopyRight = null;
	JButton jButtonLoginLogout = new JButton();
	JButton jButtonSign = new JButton();
	JButton jButtonCiph = new JButton();
	JButton jButtonSignCiph = new JButton();
	JButton jButtonVerify = new JButton();
	JButton jButtonSignDTS = new JButton();
	JButton jButtonDTS = new JButton();
	JButton jButtonPrefs = new JButton();
	JButton jButtonSignMulti = new JButton();
	JButton jButtonRemoteSign = new JButton();
	JButton jButtonRecipEncFile = new JButton();
	/**
	 * getResource returns null when an image is missing from the classpath, and ImageIcon then
	 * fails, so the frame cannot be constructed without every image listed here.
	 */
	ImageIcon imageMainFrame = new ImageIcon(this.getClass().getResource(
			"/images/applicazione-32.png"));
	ImageIcon imageSignDTS = new ImageIcon(this.getClass().getResource(
			"/images/Main_sign_tstamp.png"));
	ImageIcon imageDTS = new ImageIcon(this.getClass().getResource(
			"/images/Main_tstamp.png"));
	ImageIcon imageLogin = new ImageIcon(this.getClass().getResource(
			"/images/Main_login.png"));
	ImageIcon imageSign = new ImageIcon(this.getClass().getResource(
			"/images/Main_sign.png"));
	ImageIcon imageSignRemote = new ImageIcon(this.getClass().getResource(
			"/images/Main_sign_remote.png"));
	ImageIcon imageCiph = new ImageIcon(this.getClass().getResource(
			"/images/Main_encrypt.png"));
	ImageIcon imageSignCiph = new ImageIcon(this.getClass().getResource(
			"/images/Main_sign_encrypt.png"));
	ImageIcon imageVerify = new ImageIcon(this.getClass().getResource(
			"/images/Main_open.png"));
	ImageIcon imagePrefs = new ImageIcon(this.getClass().getResource(
			"/images/Main_prefs.png"));
	ImageIcon imageSignMulti = new ImageIcon(this.getClass().getResource(
			"/images/FirmaUnicaSoluzione.png"));
	ImageIcon imageRecipEncFile = new ImageIcon(this.getClass().getResource(
			"/images/Main_encryptRecipient.png"));

	BorderLayout borderLayoutDSU = new BorderLayout();
	JMenuBar jMenuBarDSU = new JMenuBar();

	JMenu jMenuFile = new JMenu();
	JMenuItem jMenuItemVerify = new JMenuItem();
	JMenuItem jMenuItemVerifyDir = new JMenuItem();
	JMenuItem jMenuItemVerifyFingerprint = new JMenuItem();
	JMenuItem jMenuItemSign = new JMenuItem();
	JMenuItem jMenuItemRemoteSign = new JMenuItem();
	JMenuItem jMenuItemRemoteSignPDF = new JMenuItem();
	JMenuItem jMenuItemRemoteSignXML = new JMenuItem();
	JMenuItem jMenuItemSignXML = new JMenuItem();
	JMenuItem jMenuItemSignPDF = new JMenuItem();
	JMenuItem jMenuItemSignDirectory = new JMenuItem();

	JMenuItem jMenuItemSignMulti = new JMenuItem();
	JMenuItem jMenuItemRemoteSignMulti = new JMenuItem();
	JMenuItem jMenuItemRemoteSignMultiPDF = new JMenuItem();
	JMenuItem jMenuItemRemoteSignMultiXML = new JMenuItem();
	JMenuItem jMenuItemSignMultiPDF = new JMenuItem();
	JMenuItem jMenuItemSignMultiXML = new JMenuItem();

	JMenuItem jMenuItemCiph = new JMenuItem();
	JMenuItem jMenuItemSignCiph = new JMenuItem();

	JMenuItem jMenuItemRecipEncFile = new JMenuItem();

	JMenuItem jMenuItemReqTST = new JMenuItem();
	JMenuItem jMenuItemVerifyTST = new JMenuItem();
	JMenuItem jMenuItemHASH = new JMenuItem();
	JMenuItem jMenuItemParseM7M = new JMenuItem();
	JMenuItem jMenuItemDecryptDir = new JMenuItem();
	JMenuItem jMenuItemEncryptDir = new JMenuItem();
	JMenuItem jMenuItemExit = new JMenuItem();

	JMenu jMenuSetup = new JMenu();
	JMenuItem jMenuItemSetupPS = new JMenuItem();
	JMenuItem jMenuItemTokenInfo = new JMenuItem();
	JMenuItem jMenuItemShowATR = new JMenuItem();
	JMenuItem jMenuItemShowCert = new JMenuItem();
	JMenuItem jMenuItemChangePin = new JMenuItem();

	JMenu jMenuTools = new JMenu();

	/**
	 * Builds the whole window in one pass. dictionary and cfg are used without null checks, so
	 * both must be set before this runs. The method ends with the frame disabled.
	 */
	private void jbInit() throws Exception {
		getContentPane().setLayout(borderLayoutDSU);
		// Closing the window does nothing by itself. The Exit item, which calls exitFP, is the
		// exit path wired in this method.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// At this point currentFont still holds whatever the static had before. It is rebuilt from
		// configuration a few lines below.
		setFont(currentFont);
		setResizable(true);
		setIconImage(imageMainFrame.getImage());
		// On Linux the frame gets a fixed 300x80 size instead of pack(). Both are superseded by
		// the final pack() once all content is added.
		if (System.getProperty("os.name").toLowerCase().startsWith("linux")) {
			trace("[jbInit] Running on LINUX OS...");
			setSize(300, 80);
		} else
			pack();
		// Defaults are Tahoma at 12 points when the preferences do not name a font. Every
		// setFont(currentFont) below depends on this assignment coming first.
		currentFont = new Font(cfg.getElement("prefs.gui.font.name", "Tahoma"),
				Font.PLAIN, cfg.getIntElement("prefs.gui.font.size", 12));
		// UI defaults only reach components whose UI is installed after this call. The buttons and
		// items created as fields already exist, which is why each one also gets an explicit
		// setFont or keeps its own font.
		UIManager.put("Label.font", currentFont);
		UIManager.put("TextField.font", currentFont);
		UIManager.put("TextArea.font", currentFont);
		UIManager.put("Button.font", currentFont);
		setTitle(dictionary.getString("MainFrame.Title"));

		// These flags decide which items are added to menus and toolbar below, so they must be
		// read before any menu is built. Each falls back to the default shown when the key is
		// absent.
		allowRemoteSign = cfg.getBinElement(cfg.ALLOW_REMOTE_SIGN, true);
		showCiphLDAP = cfg.getBinElement(cfg.SHOW_CIPH_LDAP, false);
		showSignMulti = cfg.getBinElement(cfg.SHOW_SIGN_MULTI, false);
		showPrefs = cfg.getBinElement(cfg.SHOW_PREFS, true);
		allowTokenConfig = cfg.getBinElement("allowTokenConfig", true);
		allowKeyManager = cfg.getBinElement(cfg.ALLOW_KEY_MANAGER, true);
		allowShowCert = cfg.getBinElement(cfg.ALLOW_SHOW_CERT, true);
		allowCDBupdate = cfg.getBinElement(cfg.ALLOW_CDB_UPDATE, true);

		// Build menus
		jMenuBarDSU.setFont(currentFont);
		jMenuBarDSU.setDoubleBuffered(true);
		jMenuBarDSU.add(jMenuFile);
		jMenuBarDSU.add(jMenuSetup);
		jMenuBarDSU.add(jMenuTools);
		jMenuBarDSU.add(jMenuHelp);
		jMenuFile.setFont(currentFont);
		jMenuFile
				.setText(dictionary.getString("MainFrame.menuFile.label"));
		// The mnemonic is the first character of the localized label, so an empty label string
		// would throw here.
		jMenuFile.setMnemonic(jMenuFile.getText().charAt(0));
		Utils.showMnemonic(jMenuFile, 0);
		// Verification items
		jMenuFile.add(jMenuItemVerify);
		jMenuFile.add(jMenuItemVerifyDir);
		jMenuFile.add(jMenuItemVerifyFingerprint);
		// These two items are added only in the legacy UI. Their text and listeners are still
		// configured below either way.
		if (bLegacyUI) {
			jMenuFile.add(jMenuItemVerifyTST);
			jMenuFile.add(jMenuItemParseM7M);
		}
		// Signing items
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemSign);
		jMenuFile.add(jMenuItemSignXML);
		jMenuFile.add(jMenuItemSignPDF);
		// Remote-sign items appear in two separated groups, single file and multi file, both gated
		// by the same flag.
		if (allowRemoteSign) {
			jMenuFile.addSeparator();
			jMenuFile.add(jMenuItemRemoteSign);
			jMenuFile.add(jMenuItemRemoteSignXML);
			jMenuFile.add(jMenuItemRemoteSignPDF);
		}

		if (allowRemoteSign) {
			jMenuFile.addSeparator();
			jMenuFile.add(jMenuItemRemoteSignMulti);
			jMenuFile.add(jMenuItemRemoteSignMultiPDF);
			jMenuFile.add(jMenuItemRemoteSignMultiXML);
		}

		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemSignDirectory);
		jMenuFile.add(jMenuItemSignMulti);
		jMenuFile.add(jMenuItemSignMultiPDF);
		jMenuFile.add(jMenuItemSignMultiXML);
		// Encryption items
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemCiph);
		jMenuFile.add(jMenuItemSignCiph);
		if (bLegacyUI)
			jMenuFile.add(jMenuItemRecipEncFile);
		if (showCiphLDAP) {
			jMenuFile.addSeparator();
			jMenuFile.add(jMenuItemEncryptDir);
			jMenuFile.add(jMenuItemDecryptDir);
		}
		// Timestamp item
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemReqTST);
		// Hash item
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemHASH);
		// Exit item
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuItemExit);
		jMenuItemVerify.setFont(currentFont);
		jMenuItemVerify.setText(dictionary.getString("MainFrame.jMenuItemVerify.label"));
		jMenuItemVerify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyWizard();
				refresh();
			}
		});
		jMenuItemVerifyDir.setFont(currentFont);
		jMenuItemVerifyDir.setText(dictionary.getString("MainFrame.jMenuItemVerifyDir.label"));
		jMenuItemVerifyDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyDirectory();
				refresh();
			}
		});
		jMenuItemVerifyFingerprint.setFont(currentFont);
		jMenuItemVerifyFingerprint.setText(dictionary.getString("MainFrame.jMenuItemVerifyFingerprints.label"));
		jMenuItemVerifyFingerprint.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyFingerprints();
				refresh();
			}
		});
		jMenuItemSign.setFont(currentFont);
		jMenuItemSign.setText(dictionary.getString("MainFrame.jMenuItemSign.label"));
		jMenuItemSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signWizard();
				refresh();
			}
		});
		// Created disabled. Nothing in this method enables it.
		jMenuItemSign.setEnabled(false);

		// When remote signing is not allowed these items are neither configured nor added to the
		// menu.
		if (allowRemoteSign) {
			jMenuItemRemoteSign.setFont(currentFont);
			jMenuItemRemoteSign.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSign.label"));
			jMenuItemRemoteSign.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					signRemoteWizard(RemoteSignType.CADES);
					refresh();
				}
			});
			jMenuItemRemoteSign.setEnabled(false);
		}

		if (allowRemoteSign) {
			jMenuItemRemoteSignXML.setFont(currentFont);
			jMenuItemRemoteSignXML.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignXML.label"));
			jMenuItemRemoteSignXML.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					signRemoteWizard(RemoteSignType.XADES);
					refresh();
				}
			});
			jMenuItemRemoteSignXML.setEnabled(false);
		}

		if (allowRemoteSign) {
			jMenuItemRemoteSignPDF.setFont(currentFont);
			jMenuItemRemoteSignPDF.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignPDF.label"));
			jMenuItemRemoteSignPDF.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					signRemoteWizard(RemoteSignType.PADES);
					refresh();
				}
			});
			jMenuItemRemoteSignPDF.setEnabled(false);
		}

		jMenuItemSignXML.setFont(currentFont);
		jMenuItemSignXML.setText(dictionary.getString("MainFrame.jMenuItemSignXML.label"));
		jMenuItemSignXML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signXMLWizard();
				refresh();
			}
		});
		jMenuItemSignXML.setEnabled(false);
		jMenuItemSignPDF.setFont(currentFont);
		jMenuItemSignPDF.setText(dictionary.getString("MainFrame.jMenuItemSignPDF.label"));
		jMenuItemSignPDF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signPDFWizard();
				refresh();
			}
		});
		jMenuItemSignPDF.setEnabled(false);
		jMenuItemSignDirectory.setFont(currentFont);
		jMenuItemSignDirectory.setText(dictionary.getString("MainFrame.jMenuItemSignDirectory.label"));
		jMenuItemSignDirectory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signDirectory();
				refresh();
			}
		});
		jMenuItemSignDirectory.setEnabled(false);

		jMenuItemSignMulti.setFont(currentFont);
		if (allowRemoteSign) {
			jMenuItemRemoteSignMulti.setFont(currentFont);
			jMenuItemRemoteSignMultiPDF.setFont(currentFont);
			jMenuItemRemoteSignMultiXML.setFont(currentFont);
		}
		jMenuItemSignMultiPDF.setFont(currentFont);
		jMenuItemSignMultiXML.setFont(currentFont);
		// showSignMulti only switches which label keys are used ("SignMulti" versus "FileSet").
		// The actions wired below are the same in both cases.
		if (showSignMulti) {
			jMenuItemSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
			if(allowRemoteSign) {
				jMenuItemRemoteSignMulti.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignMulti.label"));
				jMenuItemRemoteSignMultiPDF.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignMultiPDF.label"));
				jMenuItemRemoteSignMultiXML.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignMultiXML.label"));
			}
			jMenuItemSignMultiPDF.setText(dictionary
				.getString("MainFrame.jMenuItemSignMultiPDF.label"));
			jMenuItemSignMultiXML.setText(dictionary
				.getString("MainFrame.jMenuItemSignMultiXML.label"));
		} else {
			jMenuItemSignMulti.setText(dictionary
					.getString("MainFrame.jMenuItemSignFileSet.label"));
			if(allowRemoteSign) {
				jMenuItemRemoteSignMulti.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignFileSet.label"));
				jMenuItemRemoteSignMultiPDF.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignFileSetPDF.label"));
				jMenuItemRemoteSignMultiXML.setText(dictionary
					.getString("MainFrame.jMenuItemRemoteSignFileSetXML.label"));
			}
			jMenuItemSignMultiPDF.setText(dictionary
					.getString("MainFrame.jMenuItemSignFileSetPDF.label"));
			jMenuItemSignMultiXML.setText(dictionary
					.getString("MainFrame.jMenuItemSignFileSetXML.label"));
		}

		jMenuItemSignMulti.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The first argument follows the item kind: 1 for the plain item, 2 for the PDF
				// item, 3 for the XML item. The remote variants pass the same numbers plus true.
				signMulti(1);
				refresh();
			}
		});
		jMenuItemSignMulti.setEnabled(false);

		if(allowRemoteSign) {
			jMenuItemRemoteSignMulti.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					signMulti(1, true);
					refresh();
				}
			});
			jMenuItemRemoteSignMulti.setEnabled(false);

			jMenuItemRemoteSignMultiPDF.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					signMulti(2, true);
					refresh();
				}
			});
			jMenuItemRemoteSignMultiPDF.setEnabled(false);

			jMenuItemRemoteSignMultiXML.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					signMulti(3, true);
					refresh();
				}
			});
			jMenuItemRemoteSignMultiXML.setEnabled(false);
		}

		jMenuItemSignMultiPDF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signMulti(2);
				refresh();
			}
		});
		jMenuItemSignMultiPDF.setEnabled(false);
		jMenuItemSignMultiXML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signMulti(3);
				refresh();
			}
		});
		jMenuItemSignMultiXML.setEnabled(false);

		jMenuItemCiph.setFont(currentFont);
		jMenuItemCiph.setText(dictionary.getString("MainFrame.jMenuItemCiph.label"));
		jMenuItemCiph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ciphWizard();
				refresh();
			}
		});
		jMenuItemSignCiph.setFont(currentFont);
		jMenuItemSignCiph.setText(dictionary.getString("MainFrame.jMenuItemSignCiph.label"));
		jMenuItemSignCiph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signCiphWizard();
				refresh();
			}
		});
		jMenuItemSignCiph.setEnabled(false);
		jMenuItemRecipEncFile.setFont(currentFont);
		jMenuItemRecipEncFile.setText(dictionary.getString("MainFrame.jMenuItemRecipEncFile.label"));
		jMenuItemRecipEncFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				encryptRecipient();
				refresh();
			}
		});
		jMenuItemReqTST.setFont(currentFont);
		jMenuItemReqTST.setText(dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		jMenuItemReqTST.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestTimestamp();
				refresh();
			}
		});
		// Timestamp request is enabled from the start, matching the toolbar button that is also
		// always enabled.
		jMenuItemReqTST.setEnabled(true);
		jMenuItemVerifyTST.setFont(currentFont);
		jMenuItemVerifyTST.setText(dictionary.getString("MainFrame.jMenuItemVerifyTST.label"));
		jMenuItemVerifyTST.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyTimestamp();
				refresh();
			}
		});
		jMenuItemVerifyTST.setEnabled(true);
		jMenuItemHASH.setFont(currentFont);
		jMenuItemHASH.setText(dictionary.getString("MainFrame.jMenuItemHash.label"));
		jMenuItemHASH.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				calculateHash();
				refresh();
			}
		});
		jMenuItemHASH.setEnabled(true);

		jMenuItemParseM7M.setFont(currentFont);
		jMenuItemParseM7M.setText(dictionary.getString("MainFrame.jMenuItemParseM7M.label"));
		jMenuItemParseM7M.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				parseM7M();
				refresh();
			}
		});
		jMenuItemParseM7M.setEnabled(true);

		jMenuItemDecryptDir.setFont(currentFont);
		// The label comes from the dialog title key rather than a menu-item key, so renaming that
		// dialog title also renames this item.
		jMenuItemDecryptDir.setText(dictionary.getString("DecryptDirDialog.Title"));
		jMenuItemDecryptDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				decryptDirectory(null, false);
				refresh();
			}
		});
		jMenuItemDecryptDir.setEnabled(false);
		jMenuItemEncryptDir.setFont(currentFont);
		jMenuItemEncryptDir.setText(dictionary.getString("MainFrame.CiphDirDialog.Title"));
		jMenuItemEncryptDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ciphDirLDAPWizard(null, false, true);
				refresh();
			}
		});
		jMenuItemEncryptDir.setEnabled(false);
		jMenuItemExit.setFont(currentFont);
		jMenuItemExit.setText(dictionary.getString("MainFrame.jMenuItemExit.label"));
		jMenuItemExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unlike the other handlers, no refresh follows exitFP.
				exitFP();
			}
		});
		// Build Setup menu
		jMenuSetup.setFont(currentFont);
		jMenuSetup
				.setText(dictionary.getString("MainFrame.menuSetup.label"));
		jMenuSetup.setMnemonic(jMenuSetup.getText().charAt(0));
		Utils.showMnemonic(jMenuSetup, 0);
		if (allowTokenConfig) {
			jMenuSetup.add(jMenuItemSetupPS);
		}
		jMenuSetup.add(jMenuItemTokenInfo);
		jMenuSetup.add(jMenuItemShowATR);
		jMenuSetup.addSeparator();
		jMenuSetup.add(jMenuItemShowCert);
		jMenuSetup.add(jMenuItemChangePin);
		// The change-PUK item is added only when this setting is true (default false). It is
		// configured below regardless.
		if (cfg.getBinElement(cfg.SHOW_FPMAINFRAME_CHANGEPUK, false))
			jMenuSetup.add(jMenuItemChangePUK);
		jMenuSetup.add(jMenuItemUnblockPIN);
		jMenuItemSetupPS.setFont(currentFont);
		jMenuItemSetupPS.setText(dictionary.getString("MainFrame.jMenuItemSetupPS.label"));
		jMenuItemSetupPS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectProtectedStorage();
				refresh();
			}
		});
		jMenuItemSetupPS.setEnabled(true);
		jMenuItemTokenInfo.setFont(currentFont);
		jMenuItemTokenInfo.setText(dictionary.getString("MainFrame.jMenuItemTokenInfo.label"));
		jMenuItemTokenInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showTokenInfo();
				refresh();
			}
		});
		jMenuItemTokenInfo.setEnabled(false);
		jMenuItemShowATR.setFont(currentFont);
		jMenuItemShowATR.setText(dictionary.getString("MainFrame.jMenuItemShowATR.label"));
		jMenuItemShowATR.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showATR();
				refresh();
			}
		});
		jMenuItemTokenInfo.setEnabled(true);
		jMenuItemShowCert.setFont(currentFont);
		jMenuItemShowCert.setText(dictionary.getString("MainFrame.jMenuItemShowCert.label"));
		jMenuItemShowCert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCurrCertificate();
				refresh();
			}
		});
		// Configured here but added to the Tools menu further down, not to Setup.
		jMenuItemManageLdap.setFont(currentFont);
		jMenuItemManageLdap.setText(dictionary.getString("MainFrame.jMenuItemManageLdap.label"));
		jMenuItemManageLdap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				manageLdap();
			}
		});
		jMenuItemManageLdap.setEnabled(true);

		// Configured only when preferences are shown. It is also added to the Tools menu and
		// toolbar only under the same flag.
		if (showPrefs) {
			jMenuItemSettings.setFont(currentFont);
			jMenuItemSettings.setText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
			jMenuItemSettings.setEnabled(true);
			jMenuItemSettings.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					settings();
				}
			});
		}

		jMenuItemShowCert.setEnabled(false);
		jMenuItemChangePin.setFont(currentFont);
		jMenuItemChangePin.setText(dictionary.getString("MainFrame.jMenuItemChangePin.label"));
		jMenuItemChangePin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePin(null, false);
				refresh();
			}
		});
		jMenuItemChangePin.setEnabled(false);
		jMenuItemChangePUK.setFont(currentFont);
		jMenuItemChangePUK.setText(dictionary.getString("MainFrame.jMenuItemChangePUK.label"));
		jMenuItemChangePUK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePin(null, true);
				refresh();
			}
		});
		jMenuItemChangePUK.setEnabled(false);
		jMenuItemUnblockPIN.setFont(currentFont);
		jMenuItemUnblockPIN.setText(dictionary.getString("MainFrame.jMenuItemUnblockPIN.label"));
		jMenuItemUnblockPIN.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unblockPIN();
			}
		});
		jMenuItemUnblockPIN.setEnabled(false);
		// Tools menu
		jMenuTools.setFont(currentFont);
		jMenuTools.setText(dictionary.getString("MainFrame.menuTools.label"));
		jMenuTools.setMnemonic(jMenuTools.getText().charAt(0));
		Utils.showMnemonic(jMenuTools, 0);
		jMenuTools.add(jMenuItemKeyManager);
		jMenuTools.add(jMenuItemCertDB);
		// The update item is both added and configured only under allowCDBupdate, so the two
		// checks must stay in step.
		if (allowCDBupdate)
			jMenuTools.add(jMenuItemUpdateCDB);
		jMenuTools.addSeparator();
		if (showPrefs)
			jMenuTools.add(jMenuItemSettings);
		jMenuTools.add(jMenuItemManageLdap);
		jMenuItemKeyManager.setFont(currentFont);
		jMenuItemKeyManager.setText(dictionary.getString("MainFrame.jMenuItenKeyMan.label"));
		jMenuItemKeyManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    // refresh runs before as well as after the action. Removing the first call would
			    // let keyManager start from state last refreshed by an earlier handler.
			    refresh();
			    keyManager(false);
			    refresh();
			}
		});
		jMenuItemKeyManager.setEnabled(false);
		jMenuItemCertDB.setFont(currentFont);
		jMenuItemCertDB.setText(dictionary.getString("MainFrame.jMenuItemCertDB.label"));
		jMenuItemCertDB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showCertDB();
			}
		});
		if (allowCDBupdate) {
			jMenuItemUpdateCDB.setFont(currentFont);
			jMenuItemUpdateCDB.setText(dictionary.getString("MainFrame.jMenuItemUpdateCDB.label"));
			jMenuItemUpdateCDB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					getTSL(true,true);
				}
	   		});
		}

		// Build Help menu
		jMenuHelp.setText(dictionary.getString("MainFrame.menuHelp.label"));
		jMenuHelp.setMnemonic(jMenuHelp.getText().charAt(0));
		Utils.showMnemonic(jMenuHelp, 0);
		jMenuHelp.setFont(currentFont);
		jMenuHelp.add(jMenuItemIndex);
		// F1 opens the help index from anywhere in the frame.
		jMenuItemIndex.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		jMenuHelp.addSeparator();
		jMenuHelp.add(jMenuItemHomepage);
		jMenuHelp.add(jMenuItemUpdates);
		jMenuHelp.addSeparator();
		jMenuHelp.add(jMenuItemAbout);
		jMenuItemAbout.setText(dictionary.getString("MainFrame.menuHelpAbout.label"));
		jMenuItemAbout.setFont(currentFont);
		jMenuItemAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				helpAbout_actionPerformed(e);
			}
		});
		jMenuItemIndex.setText(dictionary.getString("MainFrame.jMenuItemIndex.label"));
		jMenuItemIndex.setFont(currentFont);
		jMenuItemIndex.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
		if (showSignMulti)
			jMenuItemHomepage
					.setText(dictionary.getString("MainFrame.jMenuItemHomepageBDI.label"));
		else
			jMenuItemHomepage.setText(dictionary.getString("MainFrame.jMenuItemHomepage.label"));
		jMenuItemHomepage.setFont(currentFont);
		jMenuItemHomepage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showHomepage();
			}
		});
		jMenuItemUpdates.setText(dictionary.getString("MainFrame.jMenuItemUpdates.label"));
		jMenuItemUpdates.setFont(currentFont);
		// The Updates item is always added and wired. This setting (default true) only controls
		// whether it is visible.
		boolean manUpd = cfg.getBinElement(cfg.MAN_UPDATE_ENABLED, true);
		jMenuItemUpdates.setVisible(manUpd);
		jMenuItemUpdates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkUpdateFP(true);
			}
		});
		// Build toolbar
		toolBar.setBorder(null);
		toolBar.setDoubleBuffered(true);
		toolBar.setFloatable(false);
		toolBar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Toolbar order is fixed by these add calls. Buttons are configured further down
		// independently of whether they were added.
		toolBar.add(jButtonLoginLogout, null);
		toolBar.add(jButtonVerify, null);
		toolBar.add(jButtonSign, null);
		if (allowRemoteSign)
			toolBar.add(jButtonRemoteSign, null);
		toolBar.add(jButtonSignDTS, null);
		toolBar.add(jButtonCiph, null);
		toolBar.add(jButtonSignCiph, null);
		if (bLegacyUI)
			toolBar.add(jButtonRecipEncFile, null);
		toolBar.add(jButtonDTS, null);
		if (showSignMulti)
			toolBar.add(jButtonSignMulti, null);
		if (showPrefs)
			toolBar.add(jButtonPrefs, null);
		jButtonLoginLogout.setIcon(imageLogin);
		jButtonLoginLogout.setText(dictionary.getString("MainFrame.jButtonLogin.ToolTipText"));
		jButtonLoginLogout.setMargin(new Insets(2, 2, 2, 2));
		jButtonLoginLogout.setToolTipText(dictionary.getString("MainFrame.jButtonLogin.ToolTipText"));
		jButtonLoginLogout.setEnabled(false);
		jButtonLoginLogout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same refresh-before-and-after pattern as the key manager, so login/logout acts
				// on current state.
				refresh();
				loginLogout();
				refresh();
			}
		});
		jButtonSign.setIcon(imageSign);
		jButtonSign.setText(dictionary.getString("MainFrame.jMenuItemSign.label"));
		jButtonSign.setMargin(new Insets(2, 2, 2, 2));
		jButtonSign.setToolTipText(dictionary.getString("MainFrame.jButtonSign.ToolTipText"));
		jButtonSign.setEnabled(false);
		jButtonSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signWizard();
				refresh();
			}
		});

		if (allowRemoteSign) {
			jButtonRemoteSign.setIcon(imageSignRemote);
			jButtonRemoteSign.setText(dictionary.getString("MainFrame.jMenuItemRemoteSign.label"));
			jButtonRemoteSign.setMargin(new Insets(2, 2, 2, 2));
			jButtonRemoteSign.setEnabled(false);
			jButtonRemoteSign.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					signRemoteWizard(RemoteSignType.CADES);
					refresh();
				}
			});
		}

		jButtonCiph.setIcon(imageCiph);
		jButtonCiph.setText(dictionary.getString("MainFrame.jMenuItemCiph.label"));
		jButtonCiph.setMargin(new Insets(2, 2, 2, 2));
		jButtonCiph.setToolTipText(dictionary.getString("MainFrame.jButtonCiph.ToolTipText"));
		jButtonCiph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ciphWizard();
				refresh();
			}
		});
		jButtonSignCiph.setIcon(imageSignCiph);
		jButtonSignCiph.setText(dictionary.getString("MainFrame.jMenuItemSignCiph.label"));
		jButtonSignCiph.setMargin(new Insets(2, 2, 2, 2));
		jButtonSignCiph.setToolTipText(dictionary.getString("MainFrame.jButtonSignCiph.ToolTipText"));
		jButtonSignCiph.setEnabled(false);
		jButtonSignCiph.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signCiphWizard();
				refresh();
			}
		});
		jButtonVerify.setIcon(imageVerify);
		jButtonVerify.setText(dictionary.getString("MainFrame.jMenuItemVerify.label"));
		jButtonVerify.setMargin(new Insets(2, 2, 2, 2));
		jButtonVerify.setToolTipText(dictionary.getString("MainFrame.jButtonVerify.ToolTipText"));
		jButtonVerify.setEnabled(true);
		jButtonVerify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				verifyWizard();
				refresh();
			}
		});
		jButtonSignDTS.setIcon(imageSignDTS);
		jButtonSignDTS.setText(dictionary.getString("MainFrame.jMenuItemSignDTS.label"));
		jButtonSignDTS.setMargin(new Insets(2, 2, 2, 2));
		jButtonSignDTS.setToolTipText(dictionary.getString("MainFrame.jButtonSignDTS.ToolTipText"));
		jButtonSignDTS.setEnabled(false);
		jButtonSignDTS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				signTSWizard();
				refresh();
			}
		});
		// TS request-only is always available
		jButtonDTS.setIcon(imageDTS);
		jButtonDTS.setText(dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		jButtonDTS.setMargin(new Insets(2, 2, 2, 2));
		jButtonDTS.setToolTipText(dictionary.getString("MainFrame.jButtonDTS.ToolTipText"));
		jButtonDTS.setEnabled(true);
		jButtonDTS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				requestTimestamp();
				refresh();
			}
		});
		// Configured in every mode, but added to the toolbar only in the legacy UI.
		jButtonRecipEncFile.setIcon(imageRecipEncFile);
		jButtonRecipEncFile.setText(dictionary.getString("MainFrame.jMenuItemRecipEncFile.label"));
		jButtonRecipEncFile.setMargin(new Insets(2, 2, 2, 2));
		jButtonRecipEncFile.setToolTipText(dictionary.getString("MainFrame.jButtonRecipEncFile.ToolTipText"));
		jButtonRecipEncFile.setEnabled(true);
		jButtonRecipEncFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				encryptRecipient();
				refresh();
			}
		});

		if (showPrefs) {
			jButtonPrefs.setIcon(imagePrefs);
			jButtonPrefs.setText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
			jButtonPrefs.setMargin(new Insets(2, 2, 2, 2));
			jButtonPrefs.setToolTipText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
			jButtonPrefs.setEnabled(true);
			jButtonPrefs.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					settings();
					refresh();
				}
			});
		}
		if (showSignMulti) {
			jButtonSignMulti.setIcon(imageSignMulti);
			jButtonSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
			jButtonSignMulti.setMargin(new Insets(2, 2, 2, 2));
			jButtonSignMulti.setEnabled(true);
			jButtonSignMulti.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					signMulti(1);
					refresh();
				}
			});
		}

		// Create the frame layout
		setJMenuBar(jMenuBarDSU);
		// Create the main window area
		msgArea.setEditable(false);
		// The log uses its own monospaced font, not currentFont, so configured font settings do
		// not change it.
		msgArea.setFont(new Font("Monospaced", Font.BOLD, 12));
		msgArea.setRows(10);
		msgArea.setMargin(new Insets(4, 4, 4, 4));
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(msgArea);
		// Both scrollbars are always shown, so the layout does not shift as long or many lines
		// arrive.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setAutoscrolls(true);
		bersaglioText = new JTextArea();
		// JLayeredPane has no layout manager, so children get their size only from the explicit
		// setBounds calls below. The 256x256 here matches the pane's own size.
		bersaglioText.setPreferredSize(new Dimension(256, 256));
		bersaglioText.setFont(new java.awt.Font("Tahoma", 0, 12));
		bersaglioText.setEditable(false);
		bersaglioText.setText(dictionary.getString("MainFrame.DragAndDrop.info"));
		bersaglioText.setWrapStyleWord(true);
		bersaglioText.setLineWrap(true);
		// Non-opaque so the target image on the lower layer shows through the text.
		bersaglioText.setOpaque(false);
		bersaglioText.setMargin(new Insets(6, 6, 6, 6));
		// Both borders share the etched outer edge and a 2-pixel line, white for normal and red
		// for active. The active one is handed to FileDrop.
		Border normalBorder = new CompoundBorder(new EtchedBorder(), new CompoundBorder(
				new LineBorder(Color.white, 2), UIManager.getBorder("TextArea.border")));
		Border activeBorder = new CompoundBorder(new EtchedBorder(), new CompoundBorder(
				new LineBorder(Color.red, 2), UIManager.getBorder("TextArea.border")));
		bersaglioText.setBorder(normalBorder);
		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setPreferredSize(new Dimension(256, 256));
		layeredPane.setMinimumSize(new Dimension(256, 256));
		// DRAG_LAYER sits above DEFAULT_LAYER, so the text is painted over the target image added
		// below.
		layeredPane.add(bersaglioText, JLayeredPane.DRAG_LAYER);
		bersaglioText.setBounds(new Rectangle(new Point(0, 0), bersaglioText.getPreferredSize()));
		JLabel targetLabel = new JLabel();
		targetLabel.setIcon(new ImageIcon(this.getClass().getResource(
				"/images/drag-n-drop-target.png")));
		layeredPane.add(targetLabel, JLayeredPane.DEFAULT_LAYER);
		targetLabel.setBounds(new Rectangle(new Point(0, 0), targetLabel.getPreferredSize()));
		// Only the first dropped file is handled, and drops are ignored while
		// FPMainFrameIsEnabled() is false. Extensions are checked in order and the first match
		// wins.
		new FileDrop(bersaglioText, activeBorder, new FileDrop.Listener() {
			public void filesDropped(java.io.File[] files) {
				try {
					if (files == null || files.length == 0)
						return;
					if (!FPMainFrameIsEnabled())
						return;
					// Canonical path resolution can throw IOException. The catch below then
					// silently drops the whole drop.
					String droppedFileName = files[0].getCanonicalPath();
					File droppedFile = new File(droppedFileName);
					if (droppedFile.isFile()) {
						// Only the file name is lower-cased, so a configured extension must be
						// lower case to match.
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("signed.extension", "p7m"))) {
							verifyWizard(droppedFileName);
							return;
						}
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("ciphered.extension", "p7e"))) {
							verifyWizard(droppedFileName);
							return;
						}
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("tst.extension", "tsr"))) {
							verifyWizard(droppedFileName);
							return;
						}
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("tsd.extension", "tsd"))) {
							verifyWizard(droppedFileName);
							return;
						}
						// PDFs get the PDF signature wizard only when
						// prefs.dragndrop.pdf.signaturetype is "pdf", ignoring case. Otherwise
						// they fall through to the generic sign wizard.
						if (droppedFileName.toLowerCase().endsWith(cfg.getElement("pdf.extension", "pdf"))
								&& cfg.getElement("prefs.dragndrop.pdf.signaturetype", "pdf")
										.compareToIgnoreCase("pdf") == 0) {
							// In verify-only mode, signing drops are ignored. The verification
							// branches above still run.
							if (isVerifyOnlyMode())
								return;
							signPDFWizard(droppedFileName, false);
							return;
						}

						if (isVerifyOnlyMode())
							return;
						signWizard(droppedFileName, false);
						return;
					}

					// A directory drop signs the directory. A path that is neither file nor
					// directory is ignored.
					if (droppedFile.isDirectory()) {
						if (isVerifyOnlyMode())
							return;
						signDirectory(droppedFileName, false);
						return;
					}
				} catch (IOException e) {
				}
			}
		});
		// JToolbar status
		JToolBar statusBar = new JToolBar();
		statusBar.setFloatable(false);
		statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
		labelCopyRight = new JLabel();
		labelCopyRight.setText(" File Protector " + Version.getVersion() + " - "
				+ dictionary.getString("Mainframe.copyright") + " "
				+ dictionary.getString("Mainframe.all.right") + " - www.vendor.example");
		statusBar.add(labelCopyRight);
		// Drop area + main window area
		JPanel mainPane = new JPanel();
		mainPane.setLayout(new GridBagLayout());
		// The drop area has weight 0 and the log weight 100, so all extra space on resize goes to
		// the log. The status bar spans both columns in row 1 with 4 pixels of internal padding.
		mainPane.add(layeredPane, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(2, 6, 7, 5), 0, 0));
		mainPane.add(scrollPane, new GridBagConstraints(1, 0, 1, 1, 100.0D, 100.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 4, 7, 4),
				0, 0));
		mainPane.add(statusBar, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 4, 4, 4),
				4, 4));

		// The window cannot be made smaller than 945x400.
		setMinimumSize(new Dimension(945, 400));
		// Toolbar + main panel
		getContentPane().add(toolBar, BorderLayout.PAGE_START);
		getContentPane().add(mainPane, BorderLayout.CENTER);
		// This final pack sizes the frame from the completed content, replacing the earlier pack()
		// or Linux fixed size.
		pack();
		// A null reference centres the window on the screen.
		setLocationRelativeTo(null);
		// The frame is left disabled and accepts no input until something else enables it.
		setEnabled(false);
	}
}

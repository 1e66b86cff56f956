package it.sellatec.ellips.fp;

import it.sellatec.utils.Version;
import it.ralvanex.ca.update.UpdateParent;
import java.awt.Dimension;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

/**
 * Main application frame. All of its visible text comes from the static dictionary through
 * refreshText.
 */
public class FPMainFrame
	extends UpdateParent
{

	/**
	 * Resources dictionary for localization (available from outside).
	 */
	public static ResourceBundle dictionary = null;
	
	/**
	 * Static, so every frame instance uses the same drop-area text component.
	 */
	protected static JTextArea bersaglioText = null;

	/**
	 * Reapplies the localized title, menu texts, button texts and tooltips from the dictionary.
	 */
	public void refreshText() {
		
		
		// The static dictionary must be set before the first call. ResourceBundle.getString throws
		// MissingResourceException for any absent key, so every key used below must exist in each
		// bundle.
		this.setTitle(dictionary.getString("MainFrame.Title"));
		
		this.setMinimumSize	(new Dimension(16,12));
		
		jMenuFile.setText(dictionary.getString("MainFrame.menuFile.label"));
		// The mnemonic is taken from the first character of the localized label, so it follows the
		// language. An empty label makes charAt(0) throw.
		jMenuFile.setMnemonic( jMenuFile.getText().charAt(0) );
		Utils.showMnemonic( jMenuFile, 0);
		jMenuItemVerify.setText(dictionary.getString("MainFrame.jMenuItemVerify.label"));
		jMenuItemVerifyDir.setText(dictionary.getString("MainFrame.jMenuItemVerifyDir.label"));
		jMenuItemSign.setText(dictionary.getString("MainFrame.jMenuItemSign.label"));
		// The key ends in "Fingerprints", plural, while the field name is singular.
		jMenuItemVerifyFingerprint.setText(dictionary.getString("MainFrame.jMenuItemVerifyFingerprints.label"));
		
		// Remote-sign items are relabelled only when allowRemoteSign is true; otherwise they keep
		// whatever text they had before.
		if(allowRemoteSign) {
			jMenuItemRemoteSign.setText(dictionary.getString("MainFrame.jMenuItemRemoteSign.label"));
			jMenuItemRemoteSignPDF.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignPDF.label"));
			jMenuItemRemoteSignXML.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignXML.label"));
		}
		jMenuItemSignXML.setText(dictionary.getString("MainFrame.jMenuItemSignXML.label"));
		jMenuItemSignPDF.setText(dictionary.getString("MainFrame.jMenuItemSignPDF.label"));
		jMenuItemSignDirectory.setText(dictionary.getString("MainFrame.jMenuItemSignDirectory.label"));
		// showSignMulti picks one of two key families, "SignMulti" or "SignFileSet", for the same
		// six items. Both families must be present in the bundle, because the flag decides at
		// runtime which one is read.
		if (showSignMulti) {
			jMenuItemSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
			if(allowRemoteSign) {
				jMenuItemRemoteSignMulti.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignMulti.label"));
				jMenuItemRemoteSignMultiPDF.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignMultiPDF.label"));
				jMenuItemRemoteSignMultiXML.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignMultiXML.label"));
			}
			jMenuItemSignMultiPDF.setText(dictionary.getString("MainFrame.jMenuItemSignMultiPDF.label"));
			jMenuItemSignMultiXML.setText(dictionary.getString("MainFrame.jMenuItemSignMultiXML.label"));
		}
		else {
			jMenuItemSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignFileSet.label"));
			if(allowRemoteSign) {
				jMenuItemRemoteSignMulti.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignFileSet.label"));
				jMenuItemRemoteSignMultiPDF.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignFileSetPDF.label"));
				jMenuItemRemoteSignMultiXML.setText(dictionary.getString("MainFrame.jMenuItemRemoteSignFileSetXML.label"));
			}
			jMenuItemSignMultiPDF.setText(dictionary.getString("MainFrame.jMenuItemSignFileSetPDF.label"));
			jMenuItemSignMultiXML.setText(dictionary.getString("MainFrame.jMenuItemSignFileSetXML.label"));
		}
		jMenuItemCiph.setText(dictionary.getString("MainFrame.jMenuItemCiph.label"));
		jMenuItemSignCiph.setText(dictionary.getString("MainFrame.jMenuItemSignCiph.label"));
		jMenuItemRecipEncFile.setText(dictionary.getString("MainFrame.jMenuItemRecipEncFile.label"));
		jMenuItemReqTST.setText(dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		jMenuItemVerifyTST.setText(dictionary.getString("MainFrame.jMenuItemVerifyTST.label"));
		jMenuItemHASH.setText(dictionary.getString("MainFrame.jMenuItemHash.label"));
		jMenuItemParseM7M.setText(dictionary.getString("MainFrame.jMenuItemParseM7M.label"));
		// This entry shares its key with a dialog title instead of using a "MainFrame." key.
		jMenuItemDecryptDir.setText( dictionary.getString("DecryptDirDialog.Title") );
		jMenuItemEncryptDir.setText( dictionary.getString("MainFrame.CiphDirDialog.Title") );
		jMenuItemExit.setText  (dictionary.getString("MainFrame.jMenuItemExit.label"));
		jMenuSetup.setText(dictionary.getString("MainFrame.menuSetup.label"));
		jMenuItemSetupPS.setText(dictionary.getString("MainFrame.jMenuItemSetupPS.label"));
		jMenuItemTokenInfo.setText(dictionary.getString("MainFrame.jMenuItemTokenInfo.label"));
		jMenuItemShowATR.setText(dictionary.getString("MainFrame.jMenuItemShowATR.label"));
		jMenuItemShowCert.setText(dictionary.getString("MainFrame.jMenuItemShowCert.label"));
		jMenuItemManageLdap.setText(dictionary.getString("MainFrame.jMenuItemManageLdap.label"));
		jMenuItemSettings.setText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
		jMenuItemChangePin.setText(dictionary.getString("MainFrame.jMenuItemChangePin.label"));
		jMenuItemChangePUK.setText(dictionary.getString("MainFrame.jMenuItemChangePUK.label"));
		jMenuItemUnblockPIN.setText(dictionary.getString("MainFrame.jMenuItemUnblockPIN.label"));
		
		jMenuTools.setText( dictionary.getString("MainFrame.menuTools.label") );
		jMenuItemKeyManager.setText( dictionary.getString("MainFrame.jMenuItenKeyMan.label") );
		jMenuItemCertDB.setText( dictionary.getString("MainFrame.jMenuItemCertDB.label") );
		jMenuItemUpdateCDB.setText( dictionary.getString("MainFrame.jMenuItemUpdateCDB.label") );
			
		jMenuHelp.setText( dictionary.getString("MainFrame.menuHelp.label") );
		jMenuItemAbout.setText( dictionary.getString("MainFrame.menuHelpAbout.label") );	
		jMenuItemIndex.setText( dictionary.getString("MainFrame.jMenuItemIndex.label") );
		if( showSignMulti)
			jMenuItemHomepage.setText( dictionary.getString("MainFrame.jMenuItemHomepageBDI.label") );
		else
			jMenuItemHomepage.setText( dictionary.getString("MainFrame.jMenuItemHomepage.label") );
		jMenuItemUpdates.setText( dictionary.getString("MainFrame.jMenuItemUpdates.label") );
		jMenuItemCertDBfromSellatec.setText( dictionary.getString("MainFrame.jMenuItemCertDBfromSellatec.label") );

		// -----------	Jtoolbar	---------------------------------------------------------------------------------

		jButtonLoginLogout.setToolTipText( dictionary.getString("MainFrame.jButtonLogin.ToolTipText") );
		jButtonSign.setToolTipText(dictionary.getString("MainFrame.jButtonSign.ToolTipText"));
		jButtonCiph.setToolTipText(dictionary.getString("MainFrame.jButtonCiph.ToolTipText"));
		jButtonSignCiph.setToolTipText(dictionary.getString("MainFrame.jButtonSignCiph.ToolTipText"));
		jButtonVerify.setToolTipText(dictionary.getString("MainFrame.jButtonVerify.ToolTipText"));
		jButtonSignDTS.setToolTipText(dictionary.getString("MainFrame.jButtonSignDTS.ToolTipText"));
		jButtonDTS.setToolTipText(dictionary.getString("MainFrame.jButtonDTS.ToolTipText"));
		jButtonPrefs.setToolTipText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
		jButtonRecipEncFile.setToolTipText(dictionary.getString("MainFrame.jButtonRecipEncFile.ToolTipText"));


		
		// ----------- end Jtoolbar	------------------------------------------------------------------------------------
		
		
		jButtonLoginLogout.setText( dictionary.getString("MainFrame.jButtonLogin.ToolTipText") );
		// Button texts reuse the menu item keys, so changing one of those entries changes both the
		// menu item and its button.
		jButtonSign.setText(dictionary.getString("MainFrame.jMenuItemSign.label"));
		jButtonCiph.setText(dictionary.getString("MainFrame.jMenuItemCiph.label"));
		jButtonSignCiph.setText(dictionary.getString("MainFrame.jMenuItemSignCiph.label"));
		jButtonVerify.setText(dictionary.getString("MainFrame.jMenuItemVerify.label"));
		jButtonSignDTS.setText(dictionary.getString("MainFrame.jMenuItemSignDTS.label"));
		jButtonDTS.setText(dictionary.getString("MainFrame.jMenuItemReqTST.label"));
		jButtonPrefs.setText(dictionary.getString("MainFrame.jMenuItemSettings.label"));
		// This text always uses the SignMulti key, whatever showSignMulti is set to.
		jButtonSignMulti.setText(dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
		jButtonRecipEncFile.setText(dictionary.getString("MainFrame.jMenuItemRecipEncFile.label"));

		if(allowRemoteSign) {
			jButtonRemoteSign.setText(dictionary.getString("MainFrame.jMenuItemRemoteSign.label"));
		}

		// bersaglioText and labelCopyRight start out null, so both must be created before
		// refreshText runs, or this method fails here with a NullPointerException after the menus
		// have already been relabelled.
		bersaglioText.setText(dictionary.getString("MainFrame.DragAndDrop.info"));
		// These two keys start with "Mainframe." and not "MainFrame."; bundle keys are
		// case-sensitive, so the bundle must use this exact spelling.
		labelCopyRight.setText(" File Protector "+ Version.getVersion() + " - " + dictionary.getString("Mainframe.copyright")+" " + dictionary.getString("Mainframe.all.right")+ " - www.vendor.example");

		
		// pack() runs after all texts are set, so the frame is resized to the widths of the new
		// labels. pack() also enlarges the window to at least the minimum size set above.
		this.pack();
		this.repaint();

	}
	
	/**
	 * Button	that enables the	login.
	 */
	JButton jButtonLoginLogout =	new JButton();
	
	/**
	 * Button	that enables the	sign operations.
	 */
	JButton jButtonSign = new JButton();
	
	/**
	 * Button	that enables to cipher.
	 */
	JButton jButtonCiph = new JButton();
	
	/**
	 * Button that enables to sign	and cipher.
	 */
	JButton jButtonSignCiph = new JButton();
	
	/**
	 * Button that enables verifications.
	 */
	JButton jButtonVerify = new JButton();
		
	/**
	 * Button that enables signature of a timestamped hash.
	 */
	JButton jButtonSignDTS = new JButton();

	/**
	 * Button that enables timestamps.
	 */
	JButton jButtonDTS = new JButton();

	/**
	 * Button for the	settings.
	 */
	JButton jButtonPrefs =	new JButton();

	/**
	 * Label for	displaying	copyright.
	 */
	JLabel labelCopyRight =	null;

	/**
	 * refreshText sets texts for these three buttons, but only jButtonRecipEncFile also gets a
	 * tooltip.
	 */
	JButton jButtonSignMulti = new JButton();
	JButton jButtonRemoteSign		= new JButton();
	
	JButton jButtonRecipEncFile = new JButton();


	/**
	 * The	"File"	menu.	
	 */
	JMenu jMenuFile =	new JMenu();

	/**
	 * Menu	items	for	verification.
	 */

	JMenuItem jMenuItemVerify = new JMenuItem();
	JMenuItem jMenuItemVerifyDir = new JMenuItem();
	JMenuItem jMenuItemVerifyFingerprint = new JMenuItem();

	/**
	 * Menu	items	for	signing.
	 */

	JMenuItem jMenuItemSign = new JMenuItem();
	/**
	 * These three items get their text only when allowRemoteSign is true.
	 */
	JMenuItem jMenuItemRemoteSign = new JMenuItem(); 
	JMenuItem jMenuItemRemoteSignPDF = new JMenuItem();
	JMenuItem jMenuItemRemoteSignXML = new JMenuItem();

	
	JMenuItem jMenuItemSignXML = new JMenuItem();
	JMenuItem jMenuItemSignPDF = new JMenuItem();
	JMenuItem jMenuItemSignDirectory = new JMenuItem();
	/**
	 * The labels of these multi-sign items depend on showSignMulti. The remote ones are labelled
	 * only when allowRemoteSign is also true.
	 */
	JMenuItem jMenuItemSignMulti = new JMenuItem();
	JMenuItem jMenuItemRemoteSignMulti = new JMenuItem();
	JMenuItem jMenuItemRemoteSignMultiPDF = new JMenuItem();
	JMenuItem jMenuItemRemoteSignMultiXML = new JMenuItem();	
	JMenuItem jMenuItemSignMultiPDF = new JMenuItem();
	JMenuItem jMenuItemSignMultiXML = new JMenuItem();
	JMenuItem jMenuItemCiph = new JMenuItem();
	JMenuItem jMenuItemSignCiph = new JMenuItem();
	JMenuItem jMenuItemRecipEncFile = new JMenuItem();
	/**
	 * Menu	item	for	file timestamp request
	 */
	JMenuItem jMenuItemReqTST = new JMenuItem();
	
	/**
	 * Menu	item	for	file timestamp verification
	 */
	JMenuItem jMenuItemVerifyTST = new JMenuItem();
	
	/**
	 * Menu	item	for	file hashing
	 */
	JMenuItem jMenuItemHASH = new JMenuItem();
	
	/**
	 * Menu	item	for	M7M parsing
	 */
	JMenuItem jMenuItemParseM7M = new JMenuItem();
	
	/**
	 * Menu	items	for	directory decryption and encryption
	 */
	JMenuItem jMenuItemDecryptDir = new JMenuItem();
	JMenuItem jMenuItemEncryptDir = new JMenuItem();

	/**
	 * Menu	item	for	exit.
	 */
	JMenuItem jMenuItemExit =	new JMenuItem();

	/**
	 * The	"Setup"	menu.
	 */
	JMenu jMenuSetup = new JMenu();
	/**
	 * Menu	item	for	security environment	setup.
	 */
	JMenuItem jMenuItemSetupPS	= new JMenuItem();
	/**
	 * Menu	item	for	getting info about the	smartcard.
	 */
	JMenuItem jMenuItemTokenInfo = new JMenuItem();
	/**
	 * Menu	item	for	showing the	current ATR.
	 */
	JMenuItem jMenuItemShowATR = new JMenuItem();
	/**
	 * Menu	item	for	the	certificate	export.
	 */
	JMenuItem jMenuItemShowCert =	new JMenuItem();
	/**
	 * Menu	item	for	the	password change.
	 */
	JMenuItem jMenuItemChangePin =	new JMenuItem();
	/**
	 * Menu	item	for	unblocking	the	PIN.
	 */
	JMenuItem jMenuItemUnblockPIN =	new JMenuItem();
	
	/**
	 * Menu	item	for	changing	the	PUK
	 */
	JMenuItem jMenuItemChangePUK = new JMenuItem();
	
	/**
	 * menu strumenti
	 */
	JMenu jMenuTools = new JMenu();
	
	/**
	 * Menu	item	for	LDAP	operations.
	 */
	JMenuItem jMenuItemManageLdap = new JMenuItem();
	
	/**
	 * Menu	item	for	accessing	to the	preferences	panel.
	 */
	JMenuItem jMenuItemSettings = new JMenuItem();
	
	/**
	 * Menu	item	for	accessing	to the	key manager	panel.
	 */
	JMenuItem jMenuItemKeyManager = new JMenuItem();
	
	/**
	 * Menu	item	for	accessing	to the	local certificate DB panel.
	 */
	JMenuItem jMenuItemCertDB = new JMenuItem();
	
	/**
	 * Menu	item	for	updating	the	local certificate DB.
	 */
	JMenuItem jMenuItemUpdateCDB = new JMenuItem();

	/**
	 * The	"Help"	menu.
	 */
	JMenu jMenuHelp =	new JMenu();

	/**
	 * Menu	item	for	showing info about the	application.
	 */
	JMenuItem jMenuItemAbout = new JMenuItem();
	/**
	 * Menu	item	for	opening the	index	manual.
	 */
	JMenuItem jMenuItemIndex =	new JMenuItem();
	/**
	 * Menu	item	for	opening the	application	homepage.
	 */
	JMenuItem jMenuItemHomepage =	new JMenuItem();
	/**
	 * Menu	item	for	opening the	updates	page.
	 */
	JMenuItem jMenuItemUpdates =	new JMenuItem();
	/**
	 * Menu	item	for	importing the	certificate database.
	 */
	JMenuItem jMenuItemCertDBfromSellatec =	new JMenuItem();
	
	/**
	 * Read by refreshText. A change takes effect on the labels only at the next refreshText call.
	 */
	boolean showSignMulti = false;
	
	/**
	 * Read by refreshText. When false, remote-sign items and jButtonRemoteSign are never given
	 * text.
	 */
	boolean allowRemoteSign = false;

}

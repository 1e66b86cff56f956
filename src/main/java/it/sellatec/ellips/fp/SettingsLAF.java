/*
 * Builds the Look&Feel tab of the settings dialog and writes its choices back into the shared
 * configuration held in FPMainFrame.cfg. The constructor lays out controls for the font, the
 * look-and-feel, the language and the GUI level, plus three checkboxes, and fills each one from
 * configuration values read when the panel is created. The browse button opens FontChooser and
 * writes the chosen font into the text field as "name,size". The owning Settings dialog calls
 * saveLAF, which first checks the font text with checkData. It then stores each choice, replaces
 * the global dictionary and font, asks the main frame to refresh when the language or GUI level
 * changes, and returns the result of saving the config file.
 */
package it.sellatec.ellips.fp;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Tab relativo alla finestra delle Impostazioni (Preferences) -> Look&Feel 
 */

public class SettingsLAF extends JPanel
{
  GridBagLayout gridBagLayoutSettingsLAF = new GridBagLayout();
  JLabel jLabelTF = new JLabel();
  /**
   * Holds the font as "name,size", for example "Tahoma,12"; checkData and saveLAF split it at the
   * first comma, and text without a comma is treated as a font name alone.
   */
  JTextField jTextField = new JTextField();
  JButton jButtonBrowse = new JButton();
  JCheckBox jCheckBoxAutoUpdateFP = new JCheckBox();
  JCheckBox jCheckBoxAutoLogin = new JCheckBox();
  JCheckBox jCheckBoxShowVerifyCertMessage = new JCheckBox(); 
  JLabel jLabelLAF = new JLabel();
  JComboBox jComboBoxLAF = new JComboBox();
  JLabel jLabelLAN = new JLabel();
  JComboBox jComboBoxLAN = new JComboBox();
  JLabel jLabelGUILevel = new JLabel();
  JComboBox jComboBoxGUILevel = new JComboBox();
  
  /**
   * These three are field initializers, so they are read once, when the panel is built;
   * profileName may be null, and then the auto-login checkbox is disabled and saveLAF skips every
   * profile update.
   */
  String profileName = FPMainFrame.cfg.getElement("profile.name", null);
  /**
   * The save and auto flags are looked up with the profile name appended to the key, as
   * "profile.save.<name>" and "profile.auto.<name>", and both default to false.
   */
  boolean save = FPMainFrame.cfg.getBinElement("profile.save."+profileName,false);
  boolean auto = FPMainFrame.cfg.getBinElement("profile.auto."+profileName,false);

  /**
   * These keep the language code and application mode found at build time, and saveLAF compares
   * the new selections against them so that only a real change triggers a reload or refresh.
   */
  String currentLan = null;
  String currentGuiLev = null;
  /**
   * Set in jbInit from the "singleUserMode" key; when it is true the auto-login checkbox is never
   * added to the panel.
   */
  private boolean singleUserMode = false;

  /**
   * Keeps a 22-pixel gap at the top and 5 pixels on the other sides between the panel edge and its
   * grid.
   */
  public Insets getInsets(){return new Insets(22,5,5,5);}

  /**
   * The owning Settings dialog: it is the owner of the warning dialogs, checkData selects this tab
   * in its jTabbedPaneSettings, and saveLAF casts its parent to FPMainFrame to refresh text and
   * GUI level.
   */
  private Settings parent = null;

  /**
   * The parent is stored before jbInit because the font button's listener needs it; any exception
   * during layout is printed and swallowed, so the panel can end up only partly built.
   */
  public SettingsLAF(Settings parent) 
  {
    try 
    {
      this.parent = parent;
      jbInit();
    }
    catch (Exception ex) {ex.printStackTrace();}
  }

  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayoutSettingsLAF);

    jLabelTF.setEnabled(true);
    jLabelTF.setFont(FPMainFrame.currentFont);
    jLabelTF.setText(FPMainFrame.dictionary.getString("SettingsLAF.FontTitle.label")); 

    jTextField.setFont(FPMainFrame.currentFont);
    jTextField.setEnabled(true);
    jTextField.setColumns(15);
    // With no stored keys the field starts as "Tahoma," followed by FPConfigFile.DEF_FONT_SIZE.
    jTextField.setText(FPMainFrame.cfg.getElement("prefs.gui.font.name", "Tahoma")+","+FPMainFrame.cfg.getIntElement("prefs.gui.font.size", FPConfigFile.DEF_FONT_SIZE));

    jButtonBrowse.setFont(FPMainFrame.currentFont);
    jButtonBrowse.setEnabled(true);
    jButtonBrowse.setText(FPMainFrame.dictionary.getString("SettingsLAF.buttonBrowse.label")); 
    jButtonBrowse.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        browse();
      }
    });

    jCheckBoxAutoLogin.setFont(FPMainFrame.currentFont);
    jCheckBoxAutoLogin.setText(FPMainFrame.dictionary.getString("SettingsLAF.AutoLogin.label"));
    
    // Auto-login can be toggled only when a profile exists and saving is enabled for it, and it
    // starts ticked only when the profile's auto flag is also set.
    if (profileName == null || !save)
      jCheckBoxAutoLogin.setEnabled(false);
    
    if (profileName != null && save && auto)
      jCheckBoxAutoLogin.setSelected(true);
    else
      jCheckBoxAutoLogin.setSelected(false);

    jCheckBoxShowVerifyCertMessage.setFont(FPMainFrame.currentFont);
    jCheckBoxShowVerifyCertMessage.setText(FPMainFrame.dictionary.getString("SettingsLAF.ShowVerifyCertMessage.label"));
    jCheckBoxShowVerifyCertMessage.setEnabled(true);
    // When the key is missing the flag defaults to true, so the box starts ticked; the auto-update
    // flag below follows the same rule.
    boolean show = FPMainFrame.cfg.getBinElement(FPConfigFile.SHOW_VERIFY_CERT_MESSAGE,true);
    jCheckBoxShowVerifyCertMessage.setSelected(show);
    
    jCheckBoxAutoUpdateFP.setFont(FPMainFrame.currentFont);
    jCheckBoxAutoUpdateFP.setText(FPMainFrame.dictionary.getString("SettingsLAF.AutoUpdateFP.label"));
    jCheckBoxAutoUpdateFP.setEnabled(true);
    boolean autoUpd = FPMainFrame.cfg.getBinElement(FPConfigFile.AUTO_UPDATE_ENABLED,true);
    jCheckBoxAutoUpdateFP.setSelected(autoUpd);

    jLabelLAF.setEnabled(true);
    jLabelLAF.setFont(FPMainFrame.currentFont);
    jLabelLAF.setText(FPMainFrame.dictionary.getString("SettingsLAF.LookTitle.label")); 

    jComboBoxLAF.setFont(FPMainFrame.currentFont);
    jComboBoxLAF.setEditable(false);
    jComboBoxLAF.setEnabled(true);
    jComboBoxLAF.setOpaque(true);
    // Turning off lightweight popups makes the list open in its own heavyweight window.
    jComboBoxLAF.setLightWeightPopupEnabled(false);

    // Grid rows run downwards: row 0 holds the font label, row 1 the text field with the browse
    // button in column 1, and rows 2 and 3 the look-and-feel label and combo; later rows 4 to 10
    // hold the language, GUI level and checkboxes.
    this.add(jLabelTF,          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    this.add(jTextField,        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.NONE,       new Insets(0, 0, 5, 5), 0, 0));
    this.add(jButtonBrowse,     new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
    this.add(jLabelLAF,         new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(13, 0, 5, 5), 0, 0));
    this.add(jComboBoxLAF,      new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

    // The two fixed entries take indices 0 and 1, and the installed look-and-feels follow from
    // index 2; saveLAF relies on this offset when it maps the selected index back with ind-2.
    jComboBoxLAF.addItem("System default");   
    jComboBoxLAF.addItem("Cross-platform");   

    UIManager.LookAndFeelInfo[] lafi = UIManager.getInstalledLookAndFeels();
    for (int i=0;i<lafi.length;i++)
      jComboBoxLAF.addItem(lafi[i].getName());   

    // The stored display name is reselected; because the combo is not editable, setSelectedItem
    // leaves the current selection unchanged when that name is not in the list.
    String sel = FPMainFrame.cfg.getElement("prefs.gui.laf", null);
    trace("current LAF:"+sel);

    if (sel != null && sel.length() > 0)
      jComboBoxLAF.setSelectedItem(sel);

    jLabelLAN.setEnabled(true);
    jLabelLAN.setFont(FPMainFrame.currentFont);
    jLabelLAN.setText(FPMainFrame.dictionary.getString("SettingsLAF.Language.label")); 

    jComboBoxLAN.setFont(FPMainFrame.currentFont);
    jComboBoxLAN.setEditable(false);
    jComboBoxLAN.setEnabled(true);
    jComboBoxLAN.setOpaque(true);
    jComboBoxLAN.setLightWeightPopupEnabled(false);

    this.add(jLabelLAN,    new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(13, 0, 5, 5), 0, 0));
    this.add(jComboBoxLAN,    new GridBagConstraints(0, 5, 5, 1, 1.0, 1.0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
  
    jLabelGUILevel.setEnabled(true);
    jLabelGUILevel.setFont(FPMainFrame.currentFont);
    jLabelGUILevel.setText(FPMainFrame.dictionary.getString("SettingsLAF.GUILevel.label")); 

    jComboBoxGUILevel.setFont(FPMainFrame.currentFont);
    jComboBoxGUILevel.setEditable(false);
    jComboBoxGUILevel.setEnabled(true);
    jComboBoxGUILevel.setOpaque(true);
    jComboBoxGUILevel.setLightWeightPopupEnabled(false);
    
    this.add(jLabelGUILevel,    new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(13, 0, 5, 5), 0, 0));
    this.add(jComboBoxGUILevel, new GridBagConstraints(0, 7, 5, 1, 1.0, 1.0 ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

    // The order matters: index 0 is basic and index 1 is advanced, and saveLAF reads the level
    // through getSelectedIndex.
    jComboBoxGUILevel.addItem(FPMainFrame.dictionary.getString("SettingsLAF.GUILevel.basic"));
    jComboBoxGUILevel.addItem(FPMainFrame.dictionary.getString("SettingsLAF.GUILevel.advanced"));

    singleUserMode = FPMainFrame.cfg.getBinElement("singleUserMode", false);

    if (!singleUserMode)
    	this.add(jCheckBoxAutoLogin,    new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(13, 0, 5, 5), 0, 0));
    
    this.add(jCheckBoxAutoUpdateFP, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    this.add(jCheckBoxShowVerifyCertMessage, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0 ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    
    //load italian language if available
    try {
      // getBundle serves only as a probe here; if it throws MissingResourceException the language
      // is not offered, and the entry's label itself comes from the current dictionary.
      ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-IT");
      jComboBoxLAN.addItem(FPMainFrame.dictionary.getString("SettingsLAF.Language.IT"));
    }
    catch (MissingResourceException me) {trace("Italian Dictionary is unavailable...");}

    //load English language if available
    try {
      ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-EN");
      jComboBoxLAN.addItem(FPMainFrame.dictionary.getString("SettingsLAF.Language.EN"));
    }
    catch (MissingResourceException me) {trace(  "English Dictionary is unavailable...");}

    //initialize previous language
    currentLan = FPMainFrame.cfg.getElement("prefs" + ".gui." +"language", "IT");
    trace("current LANGUAGE: "+currentLan);

    // The stored code is turned into a label key, so "EN" selects the text of
    // "SettingsLAF.Language.EN"; when the key is missing the code defaults to "IT".
    if (currentLan != null && currentLan.length() > 0)
      jComboBoxLAN.setSelectedItem(FPMainFrame.dictionary.getString("SettingsLAF.Language."+currentLan));    
    
    //initialize previous gui level
    currentGuiLev = FPMainFrame.cfg.getElement(FPConfigFile.APP_MODE);
    // Any stored mode other than APP_MODE_FULL, verify-only included, selects the basic entry,
    // while a null mode selects advanced.
    trace("current current Gui Lev: "+currentGuiLev);
    
    //set gui level combobox (handle from last launch when changed)
		if (currentGuiLev != null && currentGuiLev.compareToIgnoreCase(FPConfigFile.APP_MODE_FULL) != 0)
			jComboBoxGUILevel.setSelectedItem(FPMainFrame.dictionary.getString("SettingsLAF.GUILevel.basic"));
		else
			jComboBoxGUILevel.setSelectedItem(FPMainFrame.dictionary.getString("SettingsLAF.GUILevel.advanced"));
  }

  /**
   * FontChooser starts from the current global font; a null result, such as a cancelled dialog,
   * leaves the field unchanged.
   */
  private void browse()
  {
    String path = null;

    Font fo = FontChooser.showDialog(parent,FPMainFrame.dictionary.getString("SettingsLAF.browseFontTitle.label"),FPMainFrame.currentFont);

    if (fo != null) 
    {
      jTextField.setText(fo.getName()+","+fo.getSize());
    }
  }

  /**
   * Controlla che le dimensioni del font scelto siano valide.
   */
  private boolean checkData()
  {
  	// On failure it shows a warning, switches the dialog to this tab and focuses the field before
  	// returning false. For example, "Arial,8" fails the 10 to 30 range, "Arial,x" fails to parse,
  	// and "Arial, 12" also fails because parseInt does not accept the leading space; "Arial" alone
  	// passes and uses the current font size.
  	String fonttext = jTextField.getText();
	String fontname = jTextField.getText();
  
	int fontSize = 0;
	int comma = fonttext.indexOf(",");
	Font test = null;
	
	if (comma != -1)
	{
		//recupero font e size scelti
		try
		{
			fontname = fonttext.substring(0,comma);
			fontSize = Integer.parseInt(fonttext.substring(comma+1)); //letto il font size
			if (fontSize < 10 || fontSize > 30)
			{
				trace("[checkData] Error int font size: out of range");
				JOptionPane.showMessageDialog(parent,  
							FPMainFrame.dictionary.getString("Settings.ErrorLAF.text") + "\n" +
							FPMainFrame.dictionary.getString("SettingsLAF.FontSizeOutOfRange.text"),
							FPMainFrame.dictionary.getString("Settings.Error.title"), 
							JOptionPane.WARNING_MESSAGE);
						parent.jTabbedPaneSettings.setSelectedComponent(this);
						Utils.setFocus(jTextField);
				return false;
			}
		} catch (NumberFormatException e) {
			trace("[checkData] Error parsing font size.");
			JOptionPane.showMessageDialog(parent,  
						FPMainFrame.dictionary.getString("Settings.ErrorLAF.text") + "\n" +
						FPMainFrame.dictionary.getString("SettingsLAF.FontSizeWrong.text"),
						FPMainFrame.dictionary.getString("Settings.Error.title"), 
						JOptionPane.WARNING_MESSAGE);
			parent.jTabbedPaneSettings.setSelectedComponent(this);
			Utils.setFocus(jTextField);
			return false;
		}
	}
	else //solo nome font
		fontSize = FPMainFrame.currentFont.getSize();

    test = new Font(fontname,Font.PLAIN,fontSize);
    return true;
  }

  /**
   * Save LAF data
   */
  public boolean saveLAF()
  {
  	// Validation runs first, so nothing is written when the font text is rejected.
  	if (!checkData())
		return false;

    try
    {
      int ind = jComboBoxLAF.getSelectedIndex();
      String sel = (String)jComboBoxLAF.getSelectedItem();
      String lan = (String)jComboBoxLAN.getSelectedItem(); //get language selected
      int selectedGuiLev = jComboBoxGUILevel.getSelectedIndex();  //get gui level selected
      
      trace("selected LAF["+ind+"]:"+sel);
      trace("selected LAN: "+lan);
      trace("selected GUI Level: "+selectedGuiLev);
    
      String classlaf = UIManager.getSystemLookAndFeelClassName();
      
      // Index 0 maps to the system class and index 1 to the cross-platform class; a higher index
      // reads the installed array at ind-2, so index 3 picks the second installed look-and-feel.
      if (ind == 0)
        classlaf = UIManager.getSystemLookAndFeelClassName();
      else if (ind == 1)
        classlaf = UIManager.getCrossPlatformLookAndFeelClassName();
      else
      {
        UIManager.LookAndFeelInfo lafi = UIManager.getInstalledLookAndFeels()[ind-2];
        trace("LAFname :"+lafi.getName());
        classlaf = lafi.getClassName();
      }

      trace("LAFclass:"+classlaf);

      // Both values are stored: jbInit reselects the combo by display name, and the class name is
      // kept under the ".class" key.
      FPMainFrame.cfg.setElement("prefs" + ".gui." +"laf", sel);
      FPMainFrame.cfg.setElement("prefs" + ".gui." +"laf"+".class", classlaf);
      
      //set GUI language from Selection    
      if	(lan.compareToIgnoreCase(FPMainFrame.dictionary.getString("SettingsLAF.Language.IT")) == 0) //italiano
      {
      	// The labels used for matching come from the dictionary that was active before this call.
      	// When the code differs from currentLan, it is written to both the config and the init
      	// file, then the global dictionary and ApiMessages are switched and the main frame redraws
      	// its text.
      	if (currentLan.compareTo("IT") != 0) //set only if actually different
		{
			FPMainFrame.cfg.setElement("prefs" + ".gui." +"language", "IT");
	 		FPMainFrame.cfg.setInitElement("prefs" + ".gui." +"language", "IT");
			FPMainFrame.dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-IT");
			ApiMessages.setLan("IT");
			((FPMainFrame)parent.parent).refreshText();
		}
      }
      else if (lan.compareToIgnoreCase(FPMainFrame.dictionary.getString("SettingsLAF.Language.EN")) == 0) //english
      {
      	if (currentLan.compareTo("EN") != 0) //set only if actually different
		{
			FPMainFrame.cfg.setElement("prefs" + ".gui." +"language", "EN");
	 		FPMainFrame.cfg.setInitElement("prefs" + ".gui." +"language", "EN");
			FPMainFrame.dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-EN");
			ApiMessages.setLan("EN");
			((FPMainFrame)parent.parent).refreshText();
		}
      }
      else if (lan.compareToIgnoreCase(FPMainFrame.dictionary.getString("SettingsLAF.Language.DE")) == 0) //deutsch
 	  {
      	if (currentLan.compareTo("DE") != 0) //set only if actually different
		{
			FPMainFrame.cfg.setElement("prefs" + ".gui." +"language", "DE");
	 		FPMainFrame.cfg.setInitElement("prefs" + ".gui." +"language", "DE");
			FPMainFrame.dictionary = ResourceBundle.getBundle("it.sellatec.ellips.fp.Dictionary-DE");
			ApiMessages.setLan("DE");
			((FPMainFrame)parent.parent).refreshText();
		}
 	  }
      else
		trace("GUI Language "+lan+" not supported");
      
		//set selected GUI Level - if not already set to FULL
		if (currentGuiLev != null && (currentGuiLev.compareToIgnoreCase(FPConfigFile.APP_MODE_FULL) != 0))
		{
	    	// From BASIC, choosing advanced writes APP_MODE_FULL and calls refreshGUILevel(true),
	    	// while choosing basic changes nothing; a VERIFY_ONLY mode is never changed here.
	    	if (currentGuiLev.compareToIgnoreCase(FPConfigFile.APP_MODE_BASIC) == 0) //configured as BASIC
			{
				if (selectedGuiLev == 0) //selected 0 = basic
					trace("Gui Level already set to basic");
				else
				{
					trace("Gui Level changing to Advanced ...");
					//set gui application level to FULL
					FPMainFrame.cfg.setElement(FPConfigFile.APP_MODE,FPConfigFile.APP_MODE_FULL);
					((FPMainFrame)parent.parent).refreshGUILevel(true);
				}
			}
			else if (currentGuiLev.compareToIgnoreCase(FPConfigFile.APP_MODE_VERIFY_ONLY) == 0) //configured as VERIFY_ONLY -> not possible to change
				trace("Gui Level is verify only e cannot be changed");
		}
		else //configured as FULL -> set to BASIC
		{
			// Reached when the mode was FULL or null at build time; index 0 (basic) writes
			// APP_MODE_BASIC and calls refreshGUILevel(false), while index 1 leaves the mode as it
			// is.
			if (selectedGuiLev == 1) //selected 1 = advanced
				trace("Gui Level already set to advanced");
			else
			{
				trace("Gui Level changing to Basic ...");
				//set gui application level to BASIC
				FPMainFrame.cfg.setElement(FPConfigFile.APP_MODE,FPConfigFile.APP_MODE_BASIC);
				((FPMainFrame)parent.parent).refreshGUILevel(false);
    		}
		}
      
      // Without a comma the whole text is taken as the name and the current size is kept; with
      // one, "Verdana,14" gives Verdana at 14, a size checkData has already parsed and
      // range-checked.
      String font = FPMainFrame.currentFont.getName();
      int size = FPMainFrame.currentFont.getSize();
      Font self = new Font(font,Font.PLAIN,size);
      String fontsize = jTextField.getText();
      int comma = fontsize.indexOf(",");

			if (comma == -1)
				self = new Font(fontsize,Font.PLAIN,size);
			else
				self = new Font(fontsize.substring(0,comma),Font.PLAIN,Integer.parseInt(fontsize.substring(comma+1)));

      trace("selected font:"+self);
      
      
      // The init file is written only when the stored auto flag differs from the checkbox. If
      // saving is disabled for the profile a warning is shown, but the flag is still set.
      if (this.jCheckBoxAutoLogin.isSelected())
      {
        if (profileName != null)
        {
          //se il salvataggio non è abilitato segnala imposibilità dell'autologin
          if (!save)
            JOptionPane.showMessageDialog(parent,
                            FPMainFrame.dictionary.getString("Settings.ErrorLAF.text"),
                            FPMainFrame.dictionary.getString("Settings.Error.title"), 
                            JOptionPane.WARNING_MESSAGE);

          trace("Requested perform autologin for Profile: "+profileName);

          if (!auto)
          {
            FPMainFrame.cfg.setInitBinElement("profile"+".auto."+profileName,true);
            FPMainFrame.cfg.saveInitFile();
          }
        }
      }
      else
      {
        if (profileName != null)
        {
          trace("Requested remove autologin for Profile: "+profileName);
          
          if (auto)
          {
            FPMainFrame.cfg.setInitBinElement("profile"+".auto."+profileName,false);
            FPMainFrame.cfg.saveInitFile();
          }
        }  
      }
      
      // Unlike auto-login, the auto-update flag is written to the init file and saved every time,
      // whether it changed or not.
      if (this.jCheckBoxAutoUpdateFP.isSelected())
      {
        FPMainFrame.cfg.setInitBinElement(FPConfigFile.AUTO_UPDATE_ENABLED,true);
        FPMainFrame.cfg.saveInitFile();
      }
      else
      {
        FPMainFrame.cfg.setInitBinElement(FPConfigFile.AUTO_UPDATE_ENABLED,false);
        FPMainFrame.cfg.saveInitFile();
      }
      
      // This flag goes to the main config through setBinElement rather than to the init file, and
      // is saved by saveConfigFile at the end.
      if (this.jCheckBoxShowVerifyCertMessage.isSelected())
        FPMainFrame.cfg.setBinElement(FPConfigFile.SHOW_VERIFY_CERT_MESSAGE,true);
      else
    	FPMainFrame.cfg.setBinElement(FPConfigFile.SHOW_VERIFY_CERT_MESSAGE,false);

      // The global font is replaced only after every earlier step has succeeded; an exception
      // anywhere in the try returns false and leaves the writes made before it in place.
      FPMainFrame.currentFont = self;

      FPMainFrame.cfg.setElement("prefs" + ".gui." +"font"+".name",self.getName());
      FPMainFrame.cfg.setElement("prefs" + ".gui." +"font"+".size",""+self.getSize());

    }
    catch (Exception e)
    {
    	e.printStackTrace();
        return false;
    }

    // The method returns the result of writing the main config file, so a failed write reports
    // false even though the global font and dictionary have already changed.
    return FPMainFrame.cfg.saveConfigFile();
  }

  /**
   * Each message is passed to SaveOutput with a "[SettingsLAF]" prefix.
   */
  private void trace(String msg){SaveOutput.println("[SettingsLAF]"+msg);}
}

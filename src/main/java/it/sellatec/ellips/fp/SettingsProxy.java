/*
 * Builds a Swing panel where the user picks no proxy, a manually entered HTTP proxy, or the system
 * proxy, and writes that choice into the shared FPMainFrame.cfg configuration. The constructor
 * lays out the radio buttons and fields, preselects a button from the stored PROXY_AUTO and
 * PROXY_ENABLED flags, and fills the fields from stored values; selecting a button then enables or
 * disables the address and credential fields. saveProxy persists the panel: it validates manual
 * input through checkData, runs autoSetProxyHost in system mode, then stores user, domain and
 * password. Stored passwords are either plain base64 or prefixed encrypted base64, and the static
 * getClearPassword and saveEncPassword convert between them without needing a panel instance.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.Proxy;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Proxy settings panel. <br>
 * Dialog panel for HTTP proxy settings.
 */
public class SettingsProxy extends JPanel {

  /**
   * Single layout shared by every add call in jbInit; each component's cell is given by its
   * GridBagConstraints there.
   */
  GridBagLayout gridBagLayoutSettingsProxy = new GridBagLayout();
  JLabel jLabelAddress = new JLabel();
  JTextField jTFAddress = new JTextField();
  JLabel jLabelUser = new JLabel();
  JTextField jTFUser = new JTextField();
  JLabel jLabelUserDomain = new JLabel();
  JTextField jTFUserDomain = new JTextField();
  JLabel jLabelPassword = new JLabel();
  JPasswordField jPasswordField = new JPasswordField();
  JLabel jLabelNoHosts = new JLabel();
  JTextArea jTextAreaNoHosts = new JTextArea();
  JScrollPane jScrollPaneNoHosts = new JScrollPane();
  JLabel jLabelNoHostsSep = new JLabel();
  /**
   * Groups the three radio buttons so that selecting one deselects the others, which is what makes
   * the item events in bg_itemStateChanged arrive in DESELECTED/SELECTED pairs.
   */
  ButtonGroup bgProxy = new ButtonGroup();
  /**
   * The three mode buttons are created in jbInit, so they are null until the constructor has run
   * it.
   */
  JRadioButton checkNoProxy;
  JRadioButton checkManualProxy;
  JRadioButton checkSystemProxy;

  /** Value to select the no-proxy option.*/
  public final static int NO_PROXY = 0;
  /** Value to select the manual-proxy option.*/
  public final static int MANUAL_PROXY = 1;
  /** Value to select the system-proxy option.*/
  public final static int SYSTEM_PROXY = 2;
  // can-detect value
  private boolean canDetectVal = false;

  /**
   * Returns a new Insets on each call: 22 pixels at the top and 5 on the other sides, used as the
   * margin around the grid.
   */
  @Override
	public Insets getInsets() {
    return new Insets( 22, 5, 5, 5 );
  }
  
  /**
   * Used as the owner of the validation dialogs and to bring this panel's tab to the front in its
   * tabbed pane; assigned before jbInit runs.
   */
  private Settings parent = null;
  
  /** Constructor.
   * @param parent The settings dialog containing this panel.
   */
  public SettingsProxy(Settings parent) {
    // Any exception from jbInit is only printed, so the panel is still returned even if building
    // it stopped partway.
    try {
    	this.parent = parent;
      canDetectVal = true;
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    setLayout( gridBagLayoutSettingsProxy );

    // Button labels come from FPMainFrame.dictionary and all text uses FPMainFrame.currentFont.
    checkNoProxy = new JRadioButton( FPMainFrame.dictionary.getString( "prefs.proxy.no.proxy" ), false );
    checkNoProxy.setFont( FPMainFrame.currentFont );
    // Each button's listener passes its own mode constant, so one handler serves all three
    // buttons.
    checkNoProxy.addItemListener( new ItemListener() {
      public void itemStateChanged( ItemEvent e ) {
        bg_itemStateChanged( e, SettingsProxy.NO_PROXY );
      }
    } );

    checkManualProxy = new JRadioButton( FPMainFrame.dictionary.getString( "prefs.proxy.manual.proxy" ), false );
    checkManualProxy.setFont( FPMainFrame.currentFont );
    checkManualProxy.addItemListener( new ItemListener() {
      public void itemStateChanged( ItemEvent e ) {
        bg_itemStateChanged( e, SettingsProxy.MANUAL_PROXY );
      }
    } );

    checkSystemProxy = new JRadioButton( FPMainFrame.dictionary.getString( "prefs.proxy.system.proxy" ), false );
    checkSystemProxy.setFont( FPMainFrame.currentFont );
    checkSystemProxy.addItemListener( new ItemListener() {
      public void itemStateChanged( ItemEvent e ) {
        bg_itemStateChanged( e, SettingsProxy.SYSTEM_PROXY );
      }
    } );

    // The buttons must join the group before the selection below, otherwise that selection would
    // not be exclusive.
    bgProxy.add( checkNoProxy );
    bgProxy.add( checkManualProxy );
    bgProxy.add( checkSystemProxy );

    // Set which one has the selected state based on the config file.
    if( FPMainFrame.cfg.getBinElement( FPConfigFile.PROXY_AUTO, false ) ) {
      // PROXY_AUTO is checked first, so a config with both flags true opens in system mode. The
      // listeners are already attached, so this selection fires a SELECTED event and
      // bg_itemStateChanged sets the initial enabled state of the fields.
      bgProxy.setSelected( checkSystemProxy.getModel(), true );
    }
    else if( FPMainFrame.cfg.getBinElement( FPConfigFile.PROXY_ENABLED, false ) ) {
      bgProxy.setSelected( checkManualProxy.getModel(), true );
    }
    else {
      bgProxy.setSelected( checkNoProxy.getModel(), true );
    }

    jLabelAddress.setFont( FPMainFrame.currentFont );
    jLabelAddress.setText( FPMainFrame.dictionary.getString( "prefs.proxy.host.label" ) );

    jTFAddress.setFont( FPMainFrame.currentFont );
    jTFAddress.setColumns( 15 );
    // A missing address element yields an empty field rather than null.
    jTFAddress.setText( FPMainFrame.cfg.getElement( FPConfigFile.PROXY_ADDRESS, "" ) );

    jLabelUser.setFont( FPMainFrame.currentFont );
    jLabelUser.setText( FPMainFrame.dictionary.getString( "prefs.proxy.username.label" ) );

    jTFUser.setFont( FPMainFrame.currentFont );
    jTFUser.setColumns( 10 );
    jTFUser.setText( FPMainFrame.cfg.getElement( FPConfigFile.PROXY_USER, "" ) );

    jLabelUserDomain.setFont( FPMainFrame.currentFont );
    jLabelUserDomain.setText( FPMainFrame.dictionary.getString( "prefs.proxy.userdomain.label" ) );

    jTFUserDomain.setFont( FPMainFrame.currentFont );
    jTFUserDomain.setColumns( 10 );
    jTFUserDomain.setText( FPMainFrame.cfg.getElement( FPConfigFile.PROXY_USERDOMAIN, "" ) );

    jLabelPassword.setFont( FPMainFrame.currentFont );
    jLabelPassword.setText( FPMainFrame.dictionary.getString( "prefs.proxy.password.label" ) );

    jPasswordField.setColumns( 14 );
    jPasswordField.setEchoChar( '*' );
    // Passing true means a password still stored as plain base64 is rewritten in encrypted form,
    // and the config file saved, just by opening this panel.
    String clear = getClearPassword( FPConfigFile.PROXY_PWD, true );
    jPasswordField.setText( clear );

    jLabelNoHosts.setFont( FPMainFrame.currentFont );
    jLabelNoHosts.setText( FPMainFrame.dictionary.getString( "prefs.proxy.nonProxyHosts.label" ) );

    jTextAreaNoHosts.setFont( FPMainFrame.currentFont );
    jTextAreaNoHosts.setLineWrap( true );
    jTextAreaNoHosts.setEditable( true );
    jTextAreaNoHosts.setRows( 3 );
    jTextAreaNoHosts.setBackground( Color.white );
    jTextAreaNoHosts.setText( FPMainFrame.cfg.getElement( FPConfigFile.PROXY_NONHOST, "" ) );

    jScrollPaneNoHosts.setBorder( null );
    jScrollPaneNoHosts.setDoubleBuffered( true );
    jScrollPaneNoHosts.setFont( FPMainFrame.currentFont );
    // The text area is placed in the scroll pane's viewport so that the non-proxy host list
    // scrolls once it exceeds its three rows.
    jScrollPaneNoHosts.getViewport().add( jTextAreaNoHosts );
    jScrollPaneNoHosts.setBorder( BorderFactory.createLoweredBevelBorder() );

    jLabelNoHostsSep.setFont( FPMainFrame.currentFont );
    jLabelNoHostsSep.setText( FPMainFrame.dictionary.getString( "prefs.proxy.nonProxyHosts.separator.label" ) );

    //  Add components to panel
    this.add( checkNoProxy,
                        new GridBagConstraints( 0, 0, 2, 1, 0, 0,
                                                GridBagConstraints.EAST,
                                            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

    // Column 0 holds the labels, indented 20 pixels on the left for the manual-proxy fields, and
    // column 1 holds the inputs; only the address field has a horizontal weight of 1.0, so it
    // alone takes extra width.
    this.add( checkManualProxy,
                        new GridBagConstraints( 0, 1, 2, 1, 0, 0,
                                                GridBagConstraints.EAST,
                                            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

    this.add( jLabelAddress,
                        new GridBagConstraints( 0, 2, 1, 1, 0, 0,
                                                GridBagConstraints.EAST,
                                            GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 5, 5 ), 0, 0 ) );

    this.add( jTFAddress,
                        new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

    this.add( jLabelUser, new GridBagConstraints( 0, 3, 1, 1, 0, 0,
                                                 GridBagConstraints.EAST,
                                                 GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 5, 5 ), 0, 0 ) );

    this.add( jTFUser, new GridBagConstraints( 1, 3, 1, 1, 0, 0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

    this.add( jLabelPassword, new GridBagConstraints( 0, 4, 1, 1, 0, 0,
                                                     GridBagConstraints.EAST,
                                                     GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 5, 5 ), 0, 0 ) );

    this.add( jPasswordField,
                        new GridBagConstraints( 1, 4, 1, 1, 0, 0,
                                                GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

    this.add( jLabelUserDomain, new GridBagConstraints( 0, 5, 1, 1, 0, 0,
                                                     GridBagConstraints.EAST,
                                                     GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 5, 5 ), 0, 0 ) );

    this.add( jTFUserDomain,
                        new GridBagConstraints( 1, 5, 1, 1, 0, 0,
                                                GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );

    this.add( jLabelNoHosts, new GridBagConstraints( 0, 6, 3, 1, 0, 0,
                                                     GridBagConstraints.EAST,
                                                     GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 5, 5 ), 0, 0 ) );

    this.add( jScrollPaneNoHosts,
                        new GridBagConstraints( 0, 7, 3, 2, 0, 0,
                                                GridBagConstraints.NORTHWEST,
                                            GridBagConstraints.BOTH, new Insets( 0, 20, 5, 5 ), 0, 0 ) );

    this.add( jLabelNoHostsSep, new GridBagConstraints( 0, 8, 3, 1, 1.0, 1.0,
                                                     GridBagConstraints.EAST,
                                                     GridBagConstraints.HORIZONTAL, new Insets( 0, 20, 5, 5 ), 0, 0 ) );

    // The system-proxy button sits in the last row, below the manual fields, and carries weight
    // 1.0 so it shares leftover space with the separator label.
    this.add( checkSystemProxy,
                        new GridBagConstraints( 0, 9, 3, 1, 1.0, 1.0,
                                                GridBagConstraints.EAST,
                                            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
    
  }

  /**
   * Moving the selection fires DESELECTED on the old button and SELECTED on the new one; only
   * SELECTED changes the fields. For example, going from manual to system traces "deselected 1",
   * then "Selected 2" and disables both field groups. Only MANUAL_PROXY enables them.
   */
  private void bg_itemStateChanged( ItemEvent e, int mode ) {
    if( e.getStateChange() == ItemEvent.DESELECTED ) {
      trace( "[bg_itemStateChanged]: deselected " + mode );
    }
    else
      if( e.getStateChange() == ItemEvent.SELECTED ) {
        trace( "[bg_itemStateChanged]: Selected " + mode );
        if( mode == NO_PROXY ) {
          setEnabledCred( false );
          setEnabledAddr( false );
        }
        if( mode == MANUAL_PROXY ) {
          setEnabledCred( true );
          setEnabledAddr( true );
        }
        if( mode == SYSTEM_PROXY ) {
          setEnabledCred( false );
          setEnabledAddr( false );
        }
      }
  }
  
  /** Read the proxy password in cleartext.
	* This method decode and decrypt, if needed, the base64 encoded text and return it.
	* @param elementTag The XML element wherein is saved password.
	* @param saveEncrypted Set true if password must be saved encrypted, invalid for encrypted passwords yet. 
	* @return A String value with the proxy password in cleartext.
	*/
  public static String getClearPassword( String elementTag, boolean saveEncrypted ) {
    // Get the encrypted or encoded password, then get the clear String.
    String readPwd = FPMainFrame.cfg.getElement( elementTag, null );

    // A missing element and an empty one both mean no password: returns an empty string and writes
    // nothing to the config.
    if( readPwd == null || readPwd.length() == 0 ) {
      trace( "[getClearPassword] no password set... " );
      return ""; // empty password, unset.
    }

    // ENC_PREFIX marks the encrypted form; anything without it is treated as plain base64.
    if( readPwd.startsWith( FPConfigFile.ENC_PREFIX ) ) {
      try {
        trace( "[getClearPassword] encrypted... " );
        // Remove the prefix if encrypted
        String pwd = readPwd.substring( FPConfigFile.ENC_PREFIX.length() );
        // After the prefix is removed, the text is base64-decoded, the bytes are passed to
        // PChiper, and the decrypted bytes are turned back into a String.
        byte[] enc = Util.base64Decode( Util.getBytes( pwd ) ); // Decode
        PChiper chip = new PChiper( enc );
        byte[] dec = chip.decrypt(); // Decrypt
        trace( "[getClearPassword] decrypt done." );
        return Util.newString( dec );
      }
      catch( Exception e1 ) {
        e1.printStackTrace();
        // The dialog has no owner because this method is static. The empty result means the
        // panel's password field shows empty, and saving the panel afterwards stores that empty
        // password.
        JOptionPane.showMessageDialog( null, FPMainFrame.dictionary.getString( "Settings.ErrorProxy.getting.password" ) + "\n" + e1.getMessage(), FPMainFrame.dictionary.getString( "Settings.Error.title" ), JOptionPane.WARNING_MESSAGE );
        return "";
      }
    }
    else {
      // Not yet encrypted, only base64 encoded.
      trace( "[getClearPassword] not encrypted... " );
      try {
        // Plain base64 only needs decoding; with saveEncrypted true the decoded text is written
        // back at once in encrypted form, which also saves the whole config file.
        String clear = Util.newString( Util.base64Decode( Util.getBytes( readPwd ) ) );
        if( saveEncrypted )
          saveEncPassword( elementTag, clear );
        return clear;
      }
      catch( Exception e1 ) {
        e1.printStackTrace();
        JOptionPane.showMessageDialog( null, FPMainFrame.dictionary.getString( "Settings.ErrorProxy.getting.password" ) + "\n" + e1.getMessage(), FPMainFrame.dictionary.getString( "Settings.Error.title" ), JOptionPane.WARNING_MESSAGE );
        return "";
      }
    } // clear password
  } // getclearPassword

  /**
   * Save a new password.
   * @param elementTag XML configuration element ID to save.
   * @param clear String password to be saved.
   */
  public static void saveEncPassword( String elementTag, String clear ) {
    // Builds the stored form: null or empty input becomes the empty string; otherwise the bytes
    // are encrypted, base64-encoded and prefixed with ENC_PREFIX, which is the form
    // getClearPassword recognizes as encrypted.
    String toSave = null;
    trace( "[saveEncPassword] ..." );
    try {
      if( clear != null && clear.length() != 0 ) {
        PChiper chip = new PChiper( clear.getBytes() );
        byte[] enc = chip.encrypt(); // encrypt byte[]
        toSave = FPConfigFile.ENC_PREFIX + Util.newString( Util.base64Encode( enc ) ); // encode byte[] and turn into string adding a prefix
      }
      else {
        // New empty password
        toSave = "";
        trace( "[saveEncPassword] empty password set." );
      }
    }
    catch( Exception e1 ) {
      e1.printStackTrace();
      JOptionPane.showMessageDialog( null, FPMainFrame.dictionary.getString( "Settings.ErrorProxy.saving.encrypted.password" ) + "\n" + e1.getMessage(), FPMainFrame.dictionary.getString( "Settings.Error.title" ), JOptionPane.WARNING_MESSAGE );
      // On an encryption failure the stored value becomes empty rather than the clear text, so the
      // previous password is replaced.
      toSave = "";
    }
    // The element is written and the config file saved on every path, including the empty and
    // failure cases.
    FPMainFrame.cfg.setElement( elementTag, toSave );
    FPMainFrame.cfg.saveConfigFile();
    trace( "[saveEncPassword] password saved." );
  } // saveEncPassword

  /**
   * Save a new password.
   * @param elementTag XML configuration element ID to save.
   * @param clear Password characters to be saved.
   */
  private void saveEncPassword( String elementTag, char[] clear ) {
    // Lets saveProxy pass the char array from the password field directly.
    saveEncPassword( elementTag, new String( clear ) );
  }

  /**
   * Detect and set proxy address automatically.
   * <br>NOTE: Update only the proxy address, keep username, psw and other settings unchanged.
   * @return true if a system proxy was found and set, false otherwise.
   * @throws Exception Error getting the proxy host.
   */
  public static boolean autoSetProxyHost() throws Exception {
    // Does nothing unless PROXY_AUTO is already true, so callers must set that flag first, as
    // saveProxy does before calling here. Exceptions from the system lookup propagate to the
    // caller.
    if( !FPMainFrame.cfg.getBinElement( FPConfigFile.PROXY_AUTO, false ) ) {
      // Do nothing -> manual proxy.
      return false;
    }
    trace( "autodetection..." );
    String proxyaddress = HTTP.getSystemProxy( Proxy.Type.HTTP );
    // No system proxy found is not an error: the proxy is disabled, the address cleared, the file
    // saved and false returned.
    if( proxyaddress == null ) {
      // Server not found.
      // Disable proxy settings.
      FPMainFrame.cfg.setBinElement( FPConfigFile.PROXY_ENABLED, false );
      FPMainFrame.cfg.setElement( FPConfigFile.PROXY_ADDRESS, "" );
      FPMainFrame.cfg.saveConfigFile();
      return false;
    }
    // Only the enabled flag and the address change; user, domain, password and the non-proxy hosts
    // keep their stored values.
    FPMainFrame.cfg.setBinElement( FPConfigFile.PROXY_ENABLED, true );
    FPMainFrame.cfg.setElement( FPConfigFile.PROXY_ADDRESS, proxyaddress );
    FPMainFrame.cfg.saveConfigFile();
    return true;
  }

  /**
   * Save proxy changes.<br>
   * Check for new mandatory information.
   * @return true if settings were saved, false otherwise.
   */
  public boolean saveProxy() {

    // One branch runs per selected button; all three then reach the shared credential saving below
    // unless a branch returns false.
    if( checkNoProxy.isSelected() ) {
      FPMainFrame.cfg.setBinElement( FPConfigFile.PROXY_AUTO, false );
      FPMainFrame.cfg.setBinElement( FPConfigFile.PROXY_ENABLED, false );
    }

    if( checkManualProxy.isSelected() ) {
      FPMainFrame.cfg.setBinElement( FPConfigFile.PROXY_AUTO, false );
      // A failed check returns before the config file is saved, although PROXY_AUTO has already
      // been changed in the in-memory config.
      if( !checkData() ) {
        // Error: settings not saved.
        return false;
      }
    
      FPMainFrame.cfg.setBinElement( FPConfigFile.PROXY_ENABLED, true );
      // The non-proxy host list is stored only in manual mode, so other modes keep whatever value
      // was stored before.
      FPMainFrame.cfg.setElement( FPConfigFile.PROXY_NONHOST,
              jTextAreaNoHosts.getText() );
      FPMainFrame.cfg.setBinElement( FPConfigFile.PROXY_AUTO, false );
      FPMainFrame.cfg.setElement( FPConfigFile.PROXY_ADDRESS,
              jTFAddress.getText() );
    }

    if( checkSystemProxy.isSelected() ) {
      // Must precede the autoSetProxyHost call, which returns immediately unless this flag is
      // true.
      FPMainFrame.cfg.setBinElement( FPConfigFile.PROXY_AUTO, true );
      boolean abort = false;
      // Both exceptions and link errors from the system lookup lead to the same abort path; the
      // specific Error subclasses are caught before Error because the compiler rejects a catch
      // made unreachable by an earlier, broader one. A lookup that simply finds no proxy returns
      // false without throwing and does not abort.
      try {
        autoSetProxyHost();
      } catch( Exception e ) {
        trace( "[checkData] Error getting Proxy server setting from browser: " + e.getMessage() );
        if( SaveOutput.isLogginActive() )
          e.printStackTrace();
        abort = true;
      }
      catch( NoClassDefFoundError e ) {
        // Library not loaded (can be missing or another error in opening it)
        trace( "[checkData] Error getting Proxy server setting from browser: " + e.getMessage() );
        if( SaveOutput.isLogginActive() )
          e.printStackTrace();
        abort = true;
      }
      catch( UnsatisfiedLinkError e ) {
        // Library not loaded?
        trace( "[checkData] Error getting Proxy server setting from browser: " + e.getMessage() );
        if( SaveOutput.isLogginActive() )
          e.printStackTrace();
        abort = true;
      }
      catch( Error e ) {
        trace( "[checkData] Error getting Proxy server setting from browser: " + e.getMessage() );
        if( SaveOutput.isLogginActive() )
          e.printStackTrace();
        abort = true;
      }
      // On abort the user is shown a warning, this tab is brought forward and the address field
      // focused; credentials are not stored and the file is not saved.
      if( abort ) {
        JOptionPane.showMessageDialog(
          parent, FPMainFrame.dictionary.getString(
                "Settings.ErrorProxy.text" ) + "\n" +
        FPMainFrame.dictionary.getString( "SettingsProxy.AutoError.text" ),
        FPMainFrame.dictionary.getString( "Settings.Error.title" ),
        JOptionPane.WARNING_MESSAGE );
        parent.jTabbedPaneSettings.setSelectedComponent( this );
        Utils.setFocus( jTFAddress ); //  gain focus on field to fix
        return false;
      }
    }

    // User, domain and password are stored for every mode that gets this far, including no proxy.
    FPMainFrame.cfg.setElement( FPConfigFile.PROXY_USER, jTFUser.getText() );
    FPMainFrame.cfg.setElement( FPConfigFile.PROXY_USERDOMAIN, jTFUserDomain.getText() );
    char[] p = jPasswordField.getPassword();
    // saveEncPassword saves the config file itself, so on success the file is written here and
    // again at the final return.
    saveEncPassword( FPConfigFile.PROXY_PWD, p );
    p = null;

    // Always clear the flags.
    FPMainFrame.cfg.setIntElement( FPConfigFile.PROXY_FLAGS, 0 );

    // The method's result is whatever saveConfigFile reports.
    return FPMainFrame.cfg.saveConfigFile();

  }

  /**
   * Check if proxy data is present and correct.<br>
   * @return true if no error, false if error has been found.
   */
  private boolean checkData() {
    // saveProxy calls this only in manual mode, where the system button is not selected, so the
    // address checks below always run from there.
    if( !checkSystemProxy.isSelected() ) {
      // No need to check address when auto-mode is on.
      try {
        // Address cannot be null when autodetection is unchecked.
        if( jTFAddress.getText() == null || jTFAddress.getText().length() == 0 ) {
          // Throw exception.
          throw new Exception( "Proxy address not specified" );
        }
        
        String proxy = jTFAddress.getText();
        
        if( proxy.toLowerCase().startsWith( "http:" ) ||
                proxy.toLowerCase().startsWith( "https:" ) ) {
          trace( "[checkData] proxy starts with http: " + jTFAddress.getText() );
          JOptionPane.showMessageDialog( parent,
                  FPMainFrame.dictionary.getString( "Settings.ErrorProxyAddres.text" ),
                  FPMainFrame.dictionary.getString( "Settings.Error.title" ),
                  JOptionPane.WARNING_MESSAGE );
          parent.jTabbedPaneSettings.setSelectedComponent( this );
          Utils.setFocus( jTFAddress ); //  gain focus on field to fix
          return false;
        }
        
        // Rejects any path separator, for example "proxy:8080/path", which the scheme check would
        // let through.
        if( proxy.indexOf( "/" ) != -1 ||
                proxy.indexOf( "\\" ) != -1  ) {
          trace( "[checkData] proxy contains a slash or backslash char: " + jTFAddress.getText() );
          JOptionPane.showMessageDialog( parent,
                  FPMainFrame.dictionary.getString( "Settings.ErrorProxyAddres.text" ),
                  FPMainFrame.dictionary.getString( "Settings.Error.title" ),
                  JOptionPane.WARNING_MESSAGE );
          parent.jTabbedPaneSettings.setSelectedComponent( this );
          Utils.setFocus( jTFAddress ); //  gain focus on field to fix
          return false;
        }

          // trying to create an URL and intercepting the exception if not valid.
          new URL( "http://" + jTFAddress.getText() );
          // Catches a host followed by a colon with no port, for example "proxy:". Without a
          // scheme prefix in the field, the URL constructed above gives the field's text a form
          // the URL parser can reject, and its exception is handled below.
          if( jTFAddress.getText().endsWith( ":" ) ) {
            throw new Exception( "Error in proxy address format" );
          }
      }
      catch( Exception e ) {
        // The error is reported only when manual mode is selected; otherwise the exception is
        // dropped and the credential check still runs.
        if( checkManualProxy.isSelected() ) {
          trace( "[checkData] Error parsing Proxy server URL " + jTFAddress.getText() + ": " + e.getMessage() );
          JOptionPane.showMessageDialog( parent,
                  FPMainFrame.dictionary.getString( "Settings.ErrorProxy.text" ) + "\n" +
                  FPMainFrame.dictionary.getString( "SettingsProxy.URLwrong.text" ),
                  FPMainFrame.dictionary.getString( "Settings.Error.title" ),
                  JOptionPane.WARNING_MESSAGE );
          parent.jTabbedPaneSettings.setSelectedComponent( this );
          Utils.setFocus( jTFAddress ); //  gain focus on field to fix
          return false;
        }
      }
    } // checkSystemProxy

    
    // A password without a user name is rejected, while a user name with an empty password is
    // accepted; for example user "" with password "abc" fails and focuses the user field.
    if( jTFUser.getText().length() == 0 && jPasswordField.getPassword().length > 0 ) {
      trace( "[checkData] Password without user" );
      JOptionPane.showMessageDialog(
              parent,
              FPMainFrame.dictionary.getString( "Settings.ErrorProxy.text" ) + "\n" +
              FPMainFrame.dictionary.getString( "SettingsProxy.MissingUser.text" ),
              FPMainFrame.dictionary.getString( "Settings.Error.title" ),
              JOptionPane.WARNING_MESSAGE );
      parent.jTabbedPaneSettings.setSelectedComponent( this );
      Utils.setFocus( jTFUser ); //  gain focus on field to fix
      return false;
    }
    return true;

  }

  /**
   * Toggles only the address label and field; bg_itemStateChanged calls this together with
   * setEnabledCred, always with the same value.
   */
  private void setEnabledAddr( boolean val ) {
    trace( "setEnabledAddr:" + val );
    jLabelAddress.setEnabled( val );
    jTFAddress.setEnabled( val );
  }

  /**
   * The non-proxy host list and its labels are toggled with the credentials, so they are editable
   * only in manual mode.
   */
  private void setEnabledCred( boolean val ) {
    trace( "setEnabledCred:" + val );
    jLabelUser.setEnabled( val );
    jTFUser.setEnabled( val );
    jLabelUserDomain.setEnabled( val );
    jTFUserDomain.setEnabled( val );
    jLabelPassword.setEnabled( val );
    jPasswordField.setEnabled( val );
    jLabelNoHosts.setEnabled( val );
    jTextAreaNoHosts.setEnabled( val );
    jLabelNoHostsSep.setEnabled( val );
  }

  /**
   * Every message goes through SaveOutput with a class tag prefix, so messages from this panel can
   * be told apart in the shared output.
   */
  private static void trace( String msg )
  {
	  SaveOutput.println("[SettingsProxy]" + msg);
  }

}

/*
 * Shows a modal dialog that asks for a proxy user name and password. It writes them into the
 * shared configuration FPMainFrame.cfg, the password through SettingsProxy.saveEncPassword, and
 * then saves the configuration file. Each of the three constructors records one caller, an
 * FPWorker, a CRLRetriever or an FPUpdateListener, then builds the components with jbInit and
 * sizes them with pack. OK runs saveCreds and hides the dialog; Cancel or Escape runs cancelLogin,
 * which hides it and sets canceled_by_user on whichever caller was recorded. Every time it is
 * shown, setVisible recenters the dialog on screen and clears both fields.
 */
package it.sellatec.utils;

import it.sellatec.ellips.fp.FPConfigFile;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.FPUpdateListener;
import it.sellatec.ellips.fp.FPWorker;
import it.sellatec.ellips.fp.SaveOutput;
import it.sellatec.ellips.fp.SettingsProxy;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ProxyCredDialog extends JDialog
  {
  JPanel jPanelOperation = new JPanel();
  JPanel jPanelButton = new JPanel();
  /**
   * Outer panel holding the form and the button row; its insets give 5 pixels of margin on the
   * left and right and none at top and bottom.
   */
  JPanel jPanelDefault = new JPanel()
    {
    public Insets getInsets()
      {
      return new Insets(0,5,0,5);
      }
    };
  GridBagLayout gridBagLayoutLogin = new GridBagLayout();
  JTextArea jTextAreaHeader = new JTextArea();
  JLabel jLabelPwd = new JLabel();
  JPasswordField jPasswordField = new JPasswordField();
  JLabel jLabelUsr = new JLabel();
  JTextField jTextFieldUsr = new JTextField();
  JButton jButtonOk = new JButton();
  JButton jButtonCancel = new JButton();
  /**
   * Only one of these three caller references is set, by whichever constructor was used; the other
   * two stay null and cancelLogin skips them.
   */
  FPWorker parent = null;
  CRLRetriever crlRetriever = null;
  FPUpdateListener updateListener = null;
  
  
  public ProxyCredDialog(JFrame frame, FPWorker parent)
    {
    // The third argument makes the dialog modal, so showing it blocks the caller until OK, Cancel
    // or Escape hides it.
    super(frame, FPMainFrame.dictionary.getString("ProxyDialog.Title.text"), true);
    try
      {
      this.parent = parent;
      jbInit();
      pack();
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      }
    }
  
  public ProxyCredDialog(JFrame frame, CRLRetriever crlRetriever)
    {
    super(frame, FPMainFrame.dictionary.getString("ProxyDialog.Title.text"), true);
    try
      {
      this.crlRetriever = crlRetriever;
      jbInit();
      pack();
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      }
    }
  
  public ProxyCredDialog(JFrame frame, FPUpdateListener updateListener)
  {
  super(frame, FPMainFrame.dictionary.getString("ProxyDialog.Title.text"), true);
  try
    {
    this.updateListener = updateListener;
    jbInit();
    pack();
    }
  catch (Exception ex)
    {
    ex.printStackTrace();
    }
  }
  
  void jbInit() throws Exception
    {
    jPanelOperation.setLayout(gridBagLayoutLogin);
    setResizable(false);
    
    jTextAreaHeader.setFont(FPMainFrame.currentFont);
    jTextAreaHeader.setLineWrap(true);
    jTextAreaHeader.setWrapStyleWord(true);
    jTextAreaHeader.setEditable(false);
    jTextAreaHeader.setBackground(getBackground());
    jTextAreaHeader.setText(FPMainFrame.dictionary.getString("ProxyDialog.jTextPaneHeader.text")); //$NON-NLS-1$
    
    jLabelPwd.setFont(FPMainFrame.currentFont);
    jLabelPwd.setText(FPMainFrame.dictionary.getString("ProxyDialog.jLabelPwd.text")); //$NON-NLS-1$
    
    jLabelUsr.setFont(FPMainFrame.currentFont);
    if ( FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_INFOCAMERE )
      { jLabelUsr.setText(FPMainFrame.dictionary.getString("ProxyDialog.jLabelUsr.text")); }
    else
      { jLabelUsr.setText(FPMainFrame.dictionary.getString("ProxyDialog.jLabelUsr.text.username")); }
    
    jButtonOk.setFont(FPMainFrame.currentFont);
    jButtonOk.setText(FPMainFrame.dictionary.getString("ProxyDialog.jButtonOk.label")); //$NON-NLS-1$
    jButtonOk.addActionListener(new ActionListener()
      {
      // saveCreds returns nothing, so the dialog is hidden after it even when it rejected empty
      // input and showed an error message; in that case no canceled_by_user flag is set.
      public void actionPerformed(ActionEvent e)
        {
        saveCreds();
        setVisible(false);
        }
      });
    
    jButtonCancel.setFont(FPMainFrame.currentFont);
    jButtonCancel.setText(FPMainFrame.dictionary.getString("ProxyDialog.jButtonCancel.label")); //$NON-NLS-1$
    jButtonCancel.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        cancelLogin();
        }
      });
    
    jPasswordField.setColumns(20);
    jTextFieldUsr.setColumns(20);
    
    jPanelButton.add(jButtonOk);
    jPanelButton.add(jButtonCancel);
    
    jPanelDefault.setLayout(new BorderLayout());
    jPanelDefault.add(jPanelOperation,BorderLayout.CENTER);
    jPanelDefault.add(jPanelButton,BorderLayout.SOUTH);
    
    getContentPane().add(jPanelDefault);
    
    jPanelOperation.setBorder(BorderFactory.createEtchedBorder());
    // Two-column grid: the header spans both columns in row 0, row 1 holds the user label and
    // field, and row 2 the password label and field. The 10-pixel top and bottom insets separate
    // the fields from the header and the buttons.
    jPanelOperation.add(jTextAreaHeader,  new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    jPanelOperation.add(jLabelUsr,     new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 2), 0, 0));
    jPanelOperation.add(jTextFieldUsr, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 1, 0, 5), 0, 0));
    jPanelOperation.add(jLabelPwd,     new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 2), 0, 0));
    jPanelOperation.add(jPasswordField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 1, 10, 5), 0, 0));
    
    // Key events go to the focused component, so the Escape handler is attached to the dialog and
    // to every focusable child so that it works wherever the focus is.
    this.addKeyListener(kaEscape);
    jButtonOk.addKeyListener(kaEscape);
    jButtonCancel.addKeyListener(kaEscape);
    jPasswordField.addKeyListener(kaEscape);
    jTextFieldUsr.addKeyListener(kaEscape);
    
    }
  
  private KeyAdapter kaEscape =
          new KeyAdapter()
          {
            public void keyPressed(KeyEvent e)
              {
              if(e.getKeyCode() == KeyEvent.VK_ESCAPE) cancelLogin();
              }
            
          };
  
  /**
   * Hides the dialog and marks the recorded caller as canceled, so the caller can tell a
   * cancellation apart from a save; no configuration value is changed.
   */
  private void cancelLogin()
    {
    setVisible(false);
    if (parent != null) parent.canceled_by_user = true;
    if (crlRetriever != null) crlRetriever.canceled_by_user = true;
    if (updateListener != null) updateListener.canceled_by_user = true;
    }
  
  /**
   * Checks the password first, then the user name; either one empty shows an error and returns
   * before anything is written. Only length is checked, so a single space is accepted as a value.
   */
  void saveCreds()
    {
    String usr = jTextFieldUsr.getText();
    String pwd = new String(jPasswordField.getPassword());
    
    if (pwd == null || pwd.length() < 1)
      {
        JOptionPane.showMessageDialog(this,
            FPMainFrame.dictionary.getString("ProxyDialog.PwdWrong.message"), //$NON-NLS-1$
            FPMainFrame.dictionary.getString("Applet.Error.title"), //$NON-NLS-1$
            JOptionPane.ERROR_MESSAGE);
        return;
      }
    
    if (usr == null || usr.length() < 1) {
        JOptionPane.showMessageDialog(this,
            FPMainFrame.dictionary.getString("ProxyDialog.UsrWrong.message"), //$NON-NLS-1$
            FPMainFrame.dictionary.getString("Applet.Error.title"), //$NON-NLS-1$
            JOptionPane.ERROR_MESSAGE);
        return;
      }

    FPMainFrame.cfg.setElement(FPConfigFile.PROXY_USER, usr);
    SettingsProxy.saveEncPassword(FPConfigFile.PROXY_PWD, pwd);
    // Proxy flags are reset to 0 whenever new credentials are stored.
    FPMainFrame.cfg.setIntElement(FPConfigFile.PROXY_FLAGS, 0);
    
    // If the file cannot be written, the values stay set in the in-memory configuration; only a
    // log line and an error message report the failure.
    if (! FPMainFrame.cfg.saveConfigFile())
      {
        trace("Error saving configuration file");
        JOptionPane.showMessageDialog(this,
                FPMainFrame.dictionary.getString("ProxyDialog.PwdCannotSave"), //$NON-NLS-1$
                FPMainFrame.dictionary.getString("Applet.Error.title"), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
      }
    }
  
  /**
   * When showing, the dialog is packed and centered. On a 1920 by 1080 screen a 400 by 200 dialog
   * goes to x = 960 - 200 = 760 and y = 540 - 100 = 440. Both fields are cleared so earlier
   * entries do not reappear.
   */
  public void setVisible(boolean visible)
    {
    if (visible)
      {
      pack();
      int xPos = (int) ((Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - (getWidth() / 2));
      int yPos = (int) ((Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - (getHeight() / 2));
      setLocation( new Point(xPos, yPos) );
      jTextFieldUsr.setText("");
      jPasswordField.setText("");
      }
    super.setVisible(visible);
    jTextFieldUsr.requestFocus();
    }
  
  /**
   * Writes the message, prefixed with the class tag, to the shared SaveOutput log.
   */
  private void trace(String msg)
    {
    SaveOutput.println("[ProxyCredDialog]" + msg);
    }
  }

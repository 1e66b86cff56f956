/*
 * Shows a modal dialog that collects the user name and PIN or password for remote signing and
 * hands them to an FPWorker through its remote_sign_user and remote_sign_pwd fields. jbInit builds
 * the form, pre-fills the user name from the REMOTE_SIGN_USER configuration entry, packs the
 * dialog and chooses which field gets focus. OK runs saveCreds and hides the dialog only when that
 * returns true; Cancel or Escape hides it and sets canceled_by_user on the worker. Only the user
 * name is written back to the configuration file, and each show clears the password but keeps the
 * user name.
 */
package it.sellatec.utils;

import it.sellatec.ellips.fp.FPConfigFile;
import it.sellatec.ellips.fp.FPMainFrame;
import it.sellatec.ellips.fp.FPWorker;
import it.sellatec.ellips.fp.RequestFocusListener;
import it.sellatec.ellips.fp.SaveOutput;

import java.awt.BorderLayout;
import java.awt.Dimension;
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

public class RemoteSignatureCredDialog extends JDialog
  {
  JPanel jPanelOperation = new JPanel();
  JPanel jPanelButton = new JPanel();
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
   * Worker that receives the entered credentials; saveCreds writes to it, so it must be non-null
   * for OK to be accepted.
   */
  FPWorker parent = null;
  
  public RemoteSignatureCredDialog(JFrame frame, FPWorker parent)
    {
    // The constructor does not pack the dialog; jbInit does that once all components have been
    // added.
    super(frame, FPMainFrame.dictionary.getString("RemoteSigCredDialog.Title.text"), true);
    try
      {
      this.parent = parent;
      jbInit();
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
    jTextAreaHeader.setText(FPMainFrame.dictionary.getString("RemoteSigCredDialog.jTextPaneHeader.text")); //$NON-NLS-1$

    jLabelPwd.setFont(FPMainFrame.currentFont);
    // The password label uses the password key for the PROFILE_BANCAITALIA build profile and the
    // pin key for every other profile; saveCreds picks its empty-password message the same way.
    if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA)
      { jLabelPwd.setText(FPMainFrame.dictionary.getString("RemoteSigCredDialog.label.password")); } //$NON-NLS-1$
    else
      { jLabelPwd.setText(FPMainFrame.dictionary.getString("RemoteSigCredDialog.label.pin")); } //$NON-NLS-1$

    jLabelUsr.setFont(FPMainFrame.currentFont);
    if ( FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_INFOCAMERE )
      { jLabelUsr.setText(FPMainFrame.dictionary.getString("ProxyDialog.jLabelUsr.text")); }
    else
      { jLabelUsr.setText(FPMainFrame.dictionary.getString("ProxyDialog.jLabelUsr.text.username")); }

    jButtonOk.setFont(FPMainFrame.currentFont);
    // Both buttons get the same fixed preferred size of 100 by 25 pixels, so they line up whatever
    // the length of their labels.
    jButtonOk.setPreferredSize(new Dimension(100,25));
    jButtonOk.setText(FPMainFrame.dictionary.getString("ProxyDialog.jButtonOk.label")); //$NON-NLS-1$
    jButtonOk.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        // A rejected entry keeps the dialog open so the user can correct it; only a successful
        // save hides it.
        if (saveCreds()) {
          setVisible(false);
        }
        }
      });

    jButtonCancel.setFont(FPMainFrame.currentFont);
    jButtonCancel.setText(FPMainFrame.dictionary.getString("ProxyDialog.jButtonCancel.label")); //$NON-NLS-1$
    jButtonCancel.setPreferredSize(new Dimension(100,25));
    jButtonCancel.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        cancelLogin();
        }
      });

    FPConfigFile cfg = FPMainFrame.cfg;
    // The last saved user name is pre-filled; the empty-string default leaves the field blank,
    // which steers the initial focus to it below.
    String usr = cfg.getElement(FPConfigFile.REMOTE_SIGN_USER, "");
    jPasswordField.setColumns(20);
    jTextFieldUsr.setColumns(20);
    jTextFieldUsr.setText(usr);

    jPanelButton.add(jButtonOk);
    jPanelButton.add(jButtonCancel);
    // Pressing Enter in either field triggers OK through the root pane's default button.
    getRootPane().setDefaultButton(jButtonOk);

    jPanelDefault.setLayout(new BorderLayout());
    jPanelDefault.add(jPanelOperation,BorderLayout.CENTER);
    jPanelDefault.add(jPanelButton,BorderLayout.SOUTH);

    getContentPane().add(jPanelDefault);

    jPanelOperation.setBorder(BorderFactory.createEtchedBorder());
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

    // Escape is handled on the dialog and on each focusable child, since key events go to
    // whichever component has focus.
    this.addKeyListener(kaEscape);
    jButtonOk.addKeyListener(kaEscape);
    jButtonCancel.addKeyListener(kaEscape);
    jPasswordField.addKeyListener(kaEscape);
    jTextFieldUsr.addKeyListener(kaEscape);

    pack();
    // focus the password if a user name is already known, otherwise the user name
    if (jTextFieldUsr.getText() == null || jTextFieldUsr.getText().trim().length() == 0) {
      jTextFieldUsr.addAncestorListener(new RequestFocusListener());
    } else {
      jPasswordField.addAncestorListener(new RequestFocusListener());
    }
    jButtonOk.requestFocusInWindow();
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
   * Hides the dialog and flags the worker as canceled; the worker's credential fields are not
   * touched.
   */
  private void cancelLogin()
    {
    setVisible(false);
    if (parent != null) parent.canceled_by_user = true;
    }
  
  /**
   * Returns true only when both fields are non-empty and the credentials have been handed to the
   * worker. The password is checked before the user name, and any empty value shows a message and
   * returns false without changing anything.
   */
  boolean saveCreds()
    {
    String usr = jTextFieldUsr.getText();
    String pwd = new String(jPasswordField.getPassword());

    if (pwd == null || pwd.length() < 1)
      {
        if (FPMainFrame.buildProfile == FPMainFrame.BuildProfile.PROFILE_BANCAITALIA)
          {
            JOptionPane.showMessageDialog(this,
                FPMainFrame.dictionary.getString("RemoteSigCredDialog.PwdWrong.message.password"), //$NON-NLS-1$
                FPMainFrame.dictionary.getString("Applet.Error.title"), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
          }
        else
          {
            JOptionPane.showMessageDialog(this,
                FPMainFrame.dictionary.getString("RemoteSigCredDialog.PwdWrong.message"), //$NON-NLS-1$
                FPMainFrame.dictionary.getString("Applet.Error.title"), //$NON-NLS-1$
                JOptionPane.ERROR_MESSAGE);
          }
        return false;
      }


    if (usr == null || usr.length() < 1) {
        JOptionPane.showMessageDialog(this,
            FPMainFrame.dictionary.getString("ProxyDialog.UsrWrong.message"), //$NON-NLS-1$
            FPMainFrame.dictionary.getString("Applet.Error.title"), //$NON-NLS-1$
            JOptionPane.ERROR_MESSAGE);
        return false;
      }

    // The password goes only to the worker in memory, while the user name is also stored in the
    // configuration for the next time the dialog is built.
    parent.remote_sign_user = usr;
    parent.remote_sign_pwd = pwd;
    FPMainFrame.cfg.setElement(FPConfigFile.REMOTE_SIGN_USER, usr);

    // A failed save is only logged and the method still returns true; the worker already holds the
    // credentials.
    if (! FPMainFrame.cfg.saveConfigFile())
      {
        trace("Error saving configuration file");
      }
    return true;
    }

  /**
   * Centers the dialog each time it is shown; for example, a 300-pixel-wide dialog on a 1280-pixel
   * screen gets x = 640 - 150 = 490. Only the password is cleared, so the stored or previously
   * typed user name stays.
   */
  public void setVisible(boolean visible)
    {
    if (visible)
      {
      pack();
      int xPos = (int) ((Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - (getWidth() / 2));
      int yPos = (int) ((Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - (getHeight() / 2));
      setLocation( new Point(xPos, yPos) );
      jPasswordField.setText("");
      }
    super.setVisible(visible);
    }

  /**
   * Writes the message, prefixed with the dialog tag, to the shared SaveOutput log.
   */
  private void trace(String msg)
    {
    SaveOutput.println("[RemoteCredDialog]" + msg);
    }
  }

/*
 * A Swing dialog that gathers the problems reported during an https handshake and asks the user
 * whether to go on. The three continueWith callbacks each record one problem (host name mismatch,
 * certificate outside its validity period, certificate not trusted) in the flag fields, and switch
 * that problem's row from the success icon to the warning icon and warning text. canGoOn is called
 * afterwards: if no flag was cleared, or the user already accepted, it returns true without
 * showing anything. Otherwise it shows the dialog and returns the value that the Yes or No button
 * stores before hiding it.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.http.HttpsTrustManagerInterface;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Dialog shown when an https connection fails because of untrusted
 * certificate or wrong server name.
 */
public class HttpsTrustManagerAdapter extends ImportCDBCertInterface implements HttpsTrustManagerInterface {

  private JDialog parentDialog = null;

  /**
   * The anonymous subclass overrides getInsets so there is a fixed 5 pixel margin on every side of
   * the whole content.
   */
  JPanel jPanelGeneral   = new JPanel() { public Insets getInsets() { return new Insets(5,5,5,5); } };
  JPanel jPanelData      = new JPanel();
  JPanel jPanelButtons   = new JPanel();
  GridBagLayout gbLayout = new GridBagLayout();

  JLabel     jLabelHeaderImage = new JLabel();
  JTextArea  jTextAreaHeader   = new JTextArea();
  JLabel     jLabelTrusted     = new JLabel();
  JLabel     jLabelValid       = new JLabel();
  JLabel     jLabelHost        = new JLabel();
  JTextArea  jTextAreaTrusted  = new JTextArea();
  JTextArea  jTextAreaValid    = new JTextArea();
  JTextArea  jTextAreaHost     = new JTextArea();
  JTextArea  jTextAreaFooter   = new JTextArea();
  JButton    jButtonYes        = new JButton();
  JButton    jButtonNo         = new JButton();
  JButton    jButtonShowCert   = new JButton();

  /**
   * The leading slash resolves each image from the classpath root rather than relative to this
   * class's package.
   */
  ImageIcon imageHeader  = new ImageIcon(this.getClass().getResource("/images/fp_https_mon.gif"));
  ImageIcon imageSuccess = new ImageIcon(this.getClass().getResource("/images/fp_https_ok.gif"));
  ImageIcon imageWarning = new ImageIcon(this.getClass().getResource("/images/fp_https_warn.gif"));

  /**
   * The empty title passed up is replaced in jbInit, which builds every component before any
   * callback can change the row texts and icons.
   */
  public HttpsTrustManagerAdapter(JDialog parent) {
    super(parent,"",true);
    parentDialog = parent;

    jbInit(); 
  }

  /**
   * Both names are used only in the trace line. The method always returns true; whether to proceed
   * is decided later by canGoOn, which reads validHost.
   */
  public boolean continueWithInvalidHost (String reqName, String realName) {
    trace("HostName not valid: "+ reqName+" <> "+realName);
    validHost = false;
    jLabelHost.setIcon(imageWarning);
    jTextAreaHost.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelHost.InvalidText"));
    return true;
  }

  /**
   * Always returns true and leaves the decision to canGoOn.
   */
  public boolean continueWithInvalidCert (byte[] cert, boolean isNotValidYet, boolean isExpired) {
    trace("Certificate untrusted: "+ (isExpired ? "expired" : "not yet valid"));
    // Only the first certificate bytes received by either certificate callback are kept, so
    // showCert displays that one.
    if (this.cert==null) this.cert = cert;
    certNotYetValid = isNotValidYet;
    certExpired     = isExpired;
    
    // validCert is cleared when either date flag is set. For example, isExpired=true and
    // isNotValidYet=false gives validCert=false and the expired text.
    if(isNotValidYet || isExpired)
      validCert = false;
    else
      validCert = true;

    jLabelValid.setIcon(imageWarning);
    
    // When both flags are true, the not-yet-valid text wins because it is written last.
    if (isExpired)
      jTextAreaValid.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelValid.ExpiredText"));
    if (isNotValidYet)
      jTextAreaValid.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelValid.NotYetValidText"));
    return true;
  }

  /**
   * Clearing verifiedCert alone is enough to make canGoOn show the dialog.
   */
  public boolean continueWithUntrustedCert (byte[] cert) {
    trace("Certificate invalid.");
    if (this.cert==null) this.cert = cert;
    verifiedCert = false;
    jLabelTrusted.setIcon(imageWarning);
    jTextAreaTrusted.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelTrusted.InvalidText"));
    return true;
  }

  /**
   * Each text area is set up to look like a wrapped label: read-only, dialog background, and
   * keymap loaded from Utils.defaultBindings. In the grid, column 0 holds the header image
   * spanning rows 0 to 4. The header and footer span columns 1 and 2. Rows 1 to 3 pair a status
   * icon label with its text.
   */
  void jbInit() {
    setTitle(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.Title.Text"));
    setResizable(false);
    
    jPanelGeneral.setLayout(new BorderLayout());
    jPanelData.setLayout(gbLayout);
    
    jLabelHeaderImage.setIcon(imageHeader);
    
    jTextAreaHeader.setFont(FPMainFrame.currentFont);
    jTextAreaHeader.setLineWrap(true);
    jTextAreaHeader.setWrapStyleWord(true);
    jTextAreaHeader.setEditable(false);
    jTextAreaHeader.setBackground(this.getBackground());
    JTextArea.loadKeymap(jTextAreaHeader.getKeymap(), Utils.defaultBindings,jTextAreaHeader.getActions());
    jTextAreaHeader.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelHeader.Text"));
    jTextAreaHeader.setColumns(40);
    jTextAreaHeader.setRows(5);

    jLabelTrusted.setFont(FPMainFrame.currentFont);
    jLabelTrusted.setIcon(imageSuccess);
    
    jTextAreaTrusted.setFont(FPMainFrame.currentFont);
    jTextAreaTrusted.setLineWrap(true);
    jTextAreaTrusted.setWrapStyleWord(true);
    jTextAreaTrusted.setEditable(false);
    jTextAreaTrusted.setBackground(this.getBackground());
    JTextArea.loadKeymap(jTextAreaTrusted.getKeymap(), Utils.defaultBindings,jTextAreaTrusted.getActions());
    jTextAreaTrusted.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelTrusted.Text"));


    jLabelValid.setFont(FPMainFrame.currentFont);
    jLabelValid.setIcon(imageSuccess);
    
    jTextAreaValid.setFont(FPMainFrame.currentFont);
    jTextAreaValid.setLineWrap(true);
    jTextAreaValid.setWrapStyleWord(true);
    jTextAreaValid.setEditable(false);
    jTextAreaValid.setBackground(this.getBackground());
    JTextArea.loadKeymap(jTextAreaValid.getKeymap(), Utils.defaultBindings,jTextAreaValid.getActions());
    jTextAreaValid.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelValid.Text"));

    jLabelHost.setFont(FPMainFrame.currentFont);
    jLabelHost.setIcon(imageSuccess);
    
    jTextAreaHost.setFont(FPMainFrame.currentFont);
    jTextAreaHost.setLineWrap(true);
    jTextAreaHost.setWrapStyleWord(true);
    jTextAreaHost.setEditable(false);
    jTextAreaHost.setBackground(this.getBackground());
    JTextArea.loadKeymap(jTextAreaHost.getKeymap(), Utils.defaultBindings,jTextAreaHost.getActions());
    jTextAreaHost.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelHost.Text"));
    
    jTextAreaFooter.setFont(FPMainFrame.currentFont);
    jTextAreaFooter.setLineWrap(true);
    jTextAreaFooter.setWrapStyleWord(true);
    jTextAreaFooter.setEditable(false);
    jTextAreaFooter.setBackground(this.getBackground());
    JTextArea.loadKeymap(jTextAreaFooter.getKeymap(),Utils.defaultBindings,jTextAreaFooter.getActions());
    jTextAreaFooter.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jLabelFooter.Text"));

    jButtonYes.setFont(FPMainFrame.currentFont);
    jButtonYes.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jButtonYes.Text"));
    jButtonYes.addActionListener(new ActionListener () { 
    		public void actionPerformed(ActionEvent e) {
          // The flag is set before hiding, so canGoOn reads the user's choice right after
          // setVisible(true).
          validated = true;
          setVisible(false);
    		}
    	});

    jButtonNo.setFont(FPMainFrame.currentFont);
    jButtonNo.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jButtonNo.Text"));
    jButtonNo.addActionListener(new ActionListener () { 
    		public void actionPerformed(ActionEvent e) {
          // Leaving validated false means a later canGoOn call with problems recorded shows the
          // dialog again.
          validated = false;
          setVisible(false);
    		}
    	});

    jButtonShowCert.setFont(FPMainFrame.currentFont);
    jButtonShowCert.setText(FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.jButtonShowCert.Text"));
    jButtonShowCert.addActionListener(new ActionListener () { 
    		public void actionPerformed(ActionEvent e) {
    		  showCert();
    		}
    	});

    jPanelButtons.add(jButtonYes);
    jPanelButtons.add(jButtonNo);
    jPanelButtons.add(jButtonShowCert);

    jPanelData.add(jLabelHeaderImage, new GridBagConstraints(0, 0, 1, 5, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, 
                                                             new Insets(0,5,0,3), 0, 0) );
    jPanelData.add(jTextAreaHeader, new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                                           new Insets(0,0,8,5), 0, 0) );
    jPanelData.add(jLabelTrusted, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, 
                                                         new Insets(0,0,8,6), 0, 0) );
    jPanelData.add(jTextAreaTrusted, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                                            new Insets(0,2,8,5), 0, 0) );
    jPanelData.add(jLabelValid, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, 
                                                       new Insets(8,0,8,6), 0, 0) );
    jPanelData.add(jTextAreaValid, new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                                          new Insets(8,2,8,5), 0, 0) );
    jPanelData.add(jLabelHost, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, 
                                                      new Insets(8,0,8,6), 0, 0) );
    jPanelData.add(jTextAreaHost, new GridBagConstraints(2, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                                         new Insets(8,2,8,5), 0, 0) );
    jPanelData.add(jTextAreaFooter, new GridBagConstraints(1, 4, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, 
                                                           new Insets(8,0,8,5), 0, 0) );

    jPanelGeneral.add(jPanelData,"Center");
    jPanelGeneral.add(jPanelButtons,"South");
    
    getContentPane().add(jPanelGeneral);
    
    // With No as the default button, pressing Enter rejects the connection.
    getRootPane().setDefaultButton(jButtonNo);
  }

  /**
   * Example: if only continueWithInvalidHost was called, validHost is false and validated is
   * false, so the dialog is shown. Once Yes has been pressed, validated stays true and later calls
   * return true without showing the dialog again.
   */
  public boolean canGoOn() {
    if (validCert && validHost && verifiedCert)
      return true;
    
    if (validated)
      return true;

    setVisible(true);
    return validated;
  }
  
 
  /**
   * The outer catch handles failures while building the Certificate from the stored bytes.
   * Failures while opening the viewer are caught by the inner block and reported with the
   * exception's own message.
   */
  private void showCert() {
    try {
      Certificate certificate = new Certificate(cert);
      
      try {  
        if (!FPMainFrame.bLegacyUI) {
          Utils.openFormCertificate(FPMainFrame.parentFrame, certificate);
        }
        else {
          ShowDBCertDialog certDialog = new ShowDBCertDialog(this,true);
          // The worker is started before the dialog is made visible, so it runs while the dialog
          // is displayed.
          ShowDBCertWK workerCertDetail = new ShowDBCertWK(certDialog, certificate);
          
          workerCertDetail.start();
          certDialog.setVisible(true);
        }
      }
      catch(Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, e.getMessage(), "Error",JOptionPane.ERROR_MESSAGE);
      }  
    } catch (CapiException e) {
      trace("[showCert] Capi Exception " + e.getErrorCode()+": "+ e.getMessage());
      // The error code is turned into user text by ApiMessages, with the exception message passed
      // along with it.
      JOptionPane.showMessageDialog(this,
                                    ApiMessages.getMsg(e.getErrorCode(),e.getMessage()),
                                    FPMainFrame.dictionary.getString("HttpsTrustManagerAdapter.Error.title"),
                                    JOptionPane.WARNING_MESSAGE);
    }

  }

    
  /**
   * Every message gets the same prefix, so this dialog's lines can be picked out in the SaveOutput
   * log.
   */
  private void trace(String msg) {
    SaveOutput.println("[FP-HttpsTrustManagerAdapter]" + msg);
  }
  
  /**
   * The three validity flags start true, meaning no problem reported. Only the callbacks change
   * them, and nothing shown sets them back.
   */
  private boolean validHost      = true;
  private boolean validCert      = true;
  private boolean verifiedCert   = true;
  /**
   * These two hold the date flags from the last continueWithInvalidCert call. They are written but
   * not read in this class.
   */
  private boolean certExpired    = false;
  private boolean certNotYetValid= false;
  /**
   * This is the user's decision from the Yes or No button. It starts false, so canGoOn shows the
   * dialog whenever a problem flag is cleared.
   */
  private boolean validated      = false;
  /**
   * This stays null until a certificate callback supplies bytes. showCert passes it directly to
   * the Certificate constructor.
   */
  private byte[]  cert           = null;
}

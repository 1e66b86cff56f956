/*
 * Implements the trust callback as a modal Swing dialog that gathers certificate and host problems
 * and asks the user whether to go on. Each continueWith callback records its problem in flags,
 * keeps the first certificate bytes it sees, switches its row to the error icon and text, and
 * returns true. The decision comes from canGoOn: it returns true at once when no problem was
 * recorded, and otherwise shows the dialog in a loop until a button handler sets userConfirmed.
 * Text comes from a resource bundle and from a table of strings computed at class load, and the
 * progress and status methods do nothing.
 */
package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

public class HttpsTrustManagerAdapter extends JDialog implements HttpsTrustManagerInterface {
  private JDialog owner = null;

  /**
   * PaddedPanel gives the message and button areas a fixed 5-pixel margin.
   */
  JPanel contentPanel = new PaddedPanel(this);
  JPanel messagePanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  GridBagLayout gridBagLayout = new GridBagLayout();

  JLabel certIconLabel = new JLabel();
  JTextArea headerTextArea = new JTextArea();

  JLabel firstIconLabel = new JLabel();
  JLabel secondIconLabel = new JLabel();
  JLabel thirdIconLabel  = new JLabel();
  JTextArea firstTextArea = new JTextArea();
  JTextArea secondTextArea = new JTextArea();
  JTextArea thirdTextArea = new JTextArea();
  JTextArea fourthTextArea = new JTextArea();

  JButton forceContinueButton = new JButton();
  JButton abortButton = new JButton();
  JButton showCertButton = new JButton();

  /**
   * strings is static, so it is filled at class load, before these instance initializers look up
   * icon resources by index.
   */
  ImageIcon certIcon = new ImageIcon(this.getClass().getResource(strings[3]));
  ImageIcon warningIcon = new ImageIcon(this.getClass().getResource(strings[2]));
  ImageIcon errorIcon = new ImageIcon(this.getClass().getResource(strings[1]));

  protected static ResourceBundle dictionary;
	static boolean httpdebug = false;

  /**
   * The flags start in the no-problem state, so canGoOn skips the dialog unless a callback clears
   * hostMatches, certificateValid or certTrusted.
   */
  private boolean hostMatches = true;
  private boolean certificateValid = true;
  private boolean certTrusted = true;
  private boolean invalidCert = false;
  private boolean certUntrusted = false;
  private boolean userAccepted = false;
  /**
   * Starts true and is cleared only by the details button, which keeps the loop in canGoOn showing
   * the dialog.
   */
  private boolean userConfirmed = true;
  /**
   * Holds the first certificate passed to either certificate callback and is the source for the
   * details viewer.
   */
  private byte[] certBytes = null;

/**
 * Each entry passes through xorChars and then xorString at class load. The code uses the entries
 * only by index, as bundle keys, trace prefixes, icon resource paths and BorderLayout positions.
 */
private static String[] strings = new String[] {
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars("")),
	xorString(xorChars(""))
};

  static {
    // Loaded once for the default locale; if the bundle is missing, getBundle throws and class
    // initialization fails.
    dictionary = ResourceBundle.getBundle(xorString(xorChars("")));
  }
  
  /**
   * Modal child of owner. buildUi gives every row its warning text before any callback switches a
   * row to the error form.
   */
  public HttpsTrustManagerAdapter(JDialog owner) {
    super(owner, "", true);
    this.owner = owner;
    buildUi();
  }

  /**
   * The peer and certificate hosts are only traced. The method clears hostMatches and switches the
   * third row to the error form.
   */
  public boolean continueWithInvalidHost(String peerHost, String certHost) {
  	if (httpdebug) {
    	printTrace(strings[4] + peerHost + strings[5] + certHost);
    }
    hostMatches = false;
    thirdIconLabel.setIcon(errorIcon);
    thirdTextArea.setText(dictionary.getString(strings[6]));
    return true;
  }

  /**
   * certificateValid becomes false when either flag is true. For example, isExpired=false with
   * isCertPathValidationOK=true still gives false.
   */
  public boolean continueWithInvalidCert(byte[] certInBytes, boolean isExpired, boolean isCertPathValidationOK) {
    if (httpdebug) {
      printTrace(strings[9] + (isCertPathValidationOK ? strings[8] : strings[10]));
    }
    // Only the first certificate is kept, so the details button shows whichever certificate
    // callback ran first.
    if (certBytes == null) certBytes = certInBytes;
    certUntrusted = isExpired;
    invalidCert = isCertPathValidationOK;
    if (certUntrusted || invalidCert) {
        certificateValid = false;
    } else {
        certificateValid = true;
    }
    // The error icon is set whatever the flags are. If both flags are true, the second setText
    // runs last and its text is shown.
    secondIconLabel.setIcon(errorIcon);
    if (invalidCert) {
      secondTextArea.setText(dictionary.getString(strings[7]));
    }
    if (certUntrusted) {
      secondTextArea.setText(dictionary.getString(strings[11]));
    }
    return true;
  }

  /**
   * Clears certTrusted and switches the first row to the error form.
   */
  public boolean continueWithUntrustedCert(byte[] certInBytes) {
    if (httpdebug) {
      printTrace(strings[31]);
    }
    if (certBytes == null) certBytes = certInBytes;
    certTrusted = false;
    firstIconLabel.setIcon(errorIcon);
    this.firstTextArea.setText(dictionary.getString(strings[32]));
    return true;
  }

  /**
   * This dialog gives no effect to the interface's progress, operation and status hooks.
   */
  public void playProgressBar() {}

  public void pauseProgressBar() {}

  public void resetProgressBar() {}

  public void setOperation(String operation) {}

  public void resetOperation() {}

  public void setErrorStatus(boolean errorStatus) {}

  /**
   * Builds a grid. The certificate icon spans rows 0 to 4 in column 0 and the header spans columns
   * 1 and 2 in row 0. Rows 1 to 3 pair an icon in column 1 with text in column 2, and row 4 holds
   * the last text across columns 1 and 2.
   */
  void buildUi() {
    setTitle(dictionary.getString(strings[19]));
    setResizable(false);
    contentPanel.setLayout(new BorderLayout());
    messagePanel.setLayout(gridBagLayout);
    certIconLabel.setIcon(certIcon);


    // The action names are resolved against each text area's own actions when loadKeymap runs;
    // Ctrl+V and Ctrl+X map to the same entry.
    JTextComponent.KeyBinding [] bindings = new JTextComponent.KeyBinding [] {
      new JTextComponent.KeyBinding(
          KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), 
          strings[21]),
        new JTextComponent.KeyBinding(
          KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK), 
          strings[23]),
        new JTextComponent.KeyBinding(
          KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK), 
          strings[23])
    };

    headerTextArea.setLineWrap(true);
    headerTextArea.setWrapStyleWord(true);
    headerTextArea.setEditable(false);
    headerTextArea.setBackground(this.getBackground());
    JTextComponent.loadKeymap(headerTextArea.getKeymap(), bindings, headerTextArea.getActions());
    headerTextArea.setText(dictionary.getString(strings[22]));
    headerTextArea.setColumns(40);
    headerTextArea.setRows(5);

    firstIconLabel.setIcon(warningIcon);
    firstTextArea.setLineWrap(true);
    firstTextArea.setWrapStyleWord(true);
    firstTextArea.setEditable(false);
    firstTextArea.setBackground(this.getBackground());
    JTextComponent.loadKeymap(firstTextArea.getKeymap(), bindings, firstTextArea.getActions());
    firstTextArea.setText(dictionary.getString(strings[16]));

    secondIconLabel.setIcon(warningIcon);
    secondTextArea.setLineWrap(true);
    secondTextArea.setWrapStyleWord(true);
    secondTextArea.setEditable(false);
    secondTextArea.setBackground(this.getBackground());
    JTextComponent.loadKeymap(secondTextArea.getKeymap(), bindings, secondTextArea.getActions());
    secondTextArea.setText(dictionary.getString(strings[12]));

    thirdIconLabel.setIcon(warningIcon);
    thirdTextArea.setLineWrap(true);
    thirdTextArea.setWrapStyleWord(true);
    thirdTextArea.setEditable(false);
    thirdTextArea.setBackground(this.getBackground());
    JTextComponent.loadKeymap(thirdTextArea.getKeymap(), bindings, thirdTextArea.getActions());
    thirdTextArea.setText(dictionary.getString(strings[20]));

    fourthTextArea.setLineWrap(true);
    fourthTextArea.setWrapStyleWord(true);
    fourthTextArea.setEditable(false);
    fourthTextArea.setBackground(this.getBackground());
    JTextComponent.loadKeymap(fourthTextArea.getKeymap(), bindings, fourthTextArea.getActions());
    fourthTextArea.setText(dictionary.getString(strings[24]));

    forceContinueButton.setText(dictionary.getString(strings[13]));
    // forceContinue accepts, abort declines through RememberAcceptAction, and showCert opens the
    // certificate viewer.
    forceContinueButton.addActionListener(new AcceptAction(this));
    abortButton.setText(dictionary.getString(strings[17]));
    abortButton.addActionListener(new RememberAcceptAction(this));
    showCertButton.setText(dictionary.getString(strings[14]));
    showCertButton.addActionListener(new CertDetailsAction(this));

    buttonPanel.add(forceContinueButton);
    buttonPanel.add(abortButton);
    buttonPanel.add(showCertButton);

    messagePanel.add(certIconLabel, new GridBagConstraints(0, 0, 1, 5, 1.0, 1.0, GridBagConstraints.NORTH,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 3), 0, 0));
    messagePanel.add(headerTextArea, new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 5), 0, 0));

    messagePanel.add(firstIconLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
          GridBagConstraints.NONE, new Insets(0, 0, 8, 6), 0, 0));
    messagePanel.add(firstTextArea, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, new Insets(0, 2, 8, 5), 0, 0));

    messagePanel.add(secondIconLabel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
          GridBagConstraints.NONE, new Insets(8, 0, 8, 6), 0, 0));
    messagePanel.add(secondTextArea, new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, new Insets(8, 2, 8, 5), 0, 0));

    messagePanel.add(thirdIconLabel, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
          GridBagConstraints.NONE, new Insets(8, 0, 8, 6), 0, 0));
    messagePanel.add(thirdTextArea, new GridBagConstraints(2, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, new Insets(8, 2, 8, 5), 0, 0));

    messagePanel.add(fourthTextArea, new GridBagConstraints(1, 4, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
          GridBagConstraints.HORIZONTAL, new Insets(8, 0, 8, 5), 0, 0));

    contentPanel.add(messagePanel, strings[15]);
    contentPanel.add(buttonPanel, strings[18]);

    this.getContentPane().add(contentPanel);
    // In Swing, Enter fires the default button, so pressing Enter declines.
    this.getRootPane().setDefaultButton(abortButton);
  }

  /**
   * Example: certTrusted is false and userAccepted is false, so the dialog is shown modally and
   * setVisible(true) blocks until it hides. After the details button, userConfirmed is false and
   * the loop shows the dialog again. After force-continue or abort, userConfirmed is true and
   * userAccepted is returned.
   */
  public boolean canGoOn() {
    boolean result = false;
    if (certificateValid && hostMatches && certTrusted) 
    {
      return true;
    } 
    else 
    {
      // If an earlier showing already accepted, result is true and the dialog is not shown again.
      result = userAccepted;
    }
    
    if (! result) {
      // show the dialog again until the user confirms a choice
      do {
        setVisible(true);
      } while (! userConfirmed);
    }
    	 
    return userAccepted;
  }

  /**
   * Hides this dialog before it opens the viewer. If Certificate rejects the stored bytes, a
   * warning box shows the error code and message instead, plus a debug trace when httpdebug is on.
   */
  private void showCertificate() {
    Certificate cert = null;
    try {
      setVisible(false);
      cert = new Certificate(certBytes);
      ShowCert showcert = new ShowCert(this, dictionary.getString(strings[30]), cert);
      showcert.setVisible(true);
    } catch ( CapiException cex ) {
    	if (httpdebug) 
    	{
    	  printTrace(strings[25] + cex.getErrorCode() + strings[27] + cex.getMessage());
    	}

      JOptionPane.showMessageDialog(this,
          strings[29] + cex.getErrorCode() + strings[26] + cex.getMessage(),
          dictionary.getString(strings[28]),
          JOptionPane.WARNING_MESSAGE);
    }
  }

	/**
	 * Every trace goes to the HTTP logger at debug level with a fixed prefix.
	 */
	private static void printTrace(String s) {
    Trace.getLogger("HTTP").debug(strings[0] + s);
	}
    
  /**
   * Each showing repacks and centres the dialog. For example, on a 1920-pixel-wide screen a
   * 400-pixel-wide dialog gets x = 960 - 200 = 760.
   */
  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      this.pack();
      int x = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - getWidth() / 2;
      int y = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - getHeight() / 2;
      this.setLocation(new Point(x, y));
    }
    super.setVisible(visible);
  }

  /**
   * These static accessors let the listener classes change private state, and each setter returns
   * the value it stored.
   */
  static boolean setUserConfirmed(HttpsTrustManagerAdapter hadapter, boolean userConfirmed) {
    hadapter.userConfirmed = userConfirmed;
    return userConfirmed;
  }

  static void traceMessage(String s) {
    printTrace(s);
  }

  static boolean setUserAccepted(HttpsTrustManagerAdapter hadapter, boolean userAccepted) {
    hadapter.userAccepted = userAccepted;
    return userAccepted;
  }

  static JDialog getOwner(HttpsTrustManagerAdapter hadapter) {
    return hadapter.owner;
  }

  static void showCertificateFor(HttpsTrustManagerAdapter hadapter) {
    hadapter.showCertificate();
  }
	
    /**
     * When the string is shorter than two chars, its first char is XORed with 0x41. Longer strings
     * come back unchanged.
     */
    private static char[] xorChars(String s) {
        char m = 0x41;
    	char[] a = s.toCharArray();
	if(a.length < 2)
	{
		char b = a[0];
		b = (char)(b ^ m);
		a[0] = b;
	}
        return a;
    }
    /**
     * XORs each char in place with one of five keys chosen by index mod 5, then interns the
     * result. Indexes 0 and 1 use the same key, so index 6 (6 % 5 = 1) matches index 0's key.
     */
    private static String xorString(char[] a) {
        char b;
        for(int i=0, l=a.length; i<l; i++) {
            b = a[i];
            switch(i%5){
            case 1:
                b = (char)(b ^ '`');
                break;
            case 3:
                b = (char)(b ^ 'b');
		break;
	    case 0:
                b = (char)(b ^ '`');
                break;
            case 2:
                b = (char)(b ^ '$');
                break;
            default:
                b = (char)(b ^ 'A');
            }
            a[i] = b;
        }
        return new String(a).intern();
    }
	
}

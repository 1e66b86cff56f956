/*
 * Shows the card's ATR in a modal, read-only dialog. The constructor runs jbInit. jbInit builds
 * the layout, fills the text field through readATR from Token.getATR and Util.dumpHex, and then
 * shows the dialog. Because the dialog is modal, that show blocks until OK, Enter or Escape hides
 * it. When the hex dump is null, the label switches to the not-inserted message and the field is
 * hidden. The overridden setVisible packs and centres the window every time it is shown.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.provider.Token;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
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
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

/**
 * This dialog is used to inform the user about the ATR
 *  of the card.
 *
 */
public class ShowATRDialog
    extends JDialog {
  /**
   * Outer panel whose getInsets override gives a fixed 5-pixel margin on every side around the
   * info and button areas.
   */
  JPanel mainPanel = new JPanel() {
    public Insets getInsets() {
      return new Insets(5, 5, 5, 5);
    }
  };
  BorderLayout borderLayout1 = new BorderLayout();
  JButton jButtonOK = new JButton();
  /**
   * Info panel with 10 pixels of padding at top and bottom and 5 at the sides, inside its etched
   * border.
   */
  JPanel jPanelInfo = new JPanel() {
    public Insets getInsets() {
      return new Insets(10, 5, 10, 5);
    }
  };
  JPanel jPanelButton = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel jLabelInfo1 = new JLabel();
  JTextField jTextFieldInfo1 = new JTextField();
  FlowLayout flowLayout1 = new FlowLayout();
  TitledBorder titledBorder1;
  public Timer timer;

  JFrame parent = null;
  int val = 0;
  /**
   * Hides the dialog on Escape. It is registered on both the dialog and the text field, because
   * key events go to whichever of them has focus.
   */
  private KeyAdapter kaEscape = new KeyAdapter() {
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        setVisible(false);
      }
    }
  };

  /**
   * Builds the dialog modal on the given frame, with a localized title. The frame is kept in
   * parent.
   */
  public ShowATRDialog(JFrame f) {
    super(f, FPMainFrame.dictionary.getString("ShowATRDialog.title"), true);
    parent = f;

    try {
      jbInit();
      // Runs only after the modal show inside jbInit has returned, so the dialog stays hidden once
      // it is dismissed.
      setVisible(false);
    }

    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Initialize the dialog.
   * @throws Exception
   */
  void jbInit() throws Exception {
    titledBorder1 = new TitledBorder("");
    mainPanel.setLayout(borderLayout1);
    borderLayout1.setHgap(3);
    setResizable(false);
    setFont(FPMainFrame.currentFont);
    jButtonOK.setFont(FPMainFrame.currentFont);
    jButtonOK.setText(FPMainFrame.dictionary.getString(
        "ShowATRDialog.jButtonOk.label"));
    jButtonOK.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ShowATRDialog.this.setVisible(false);
      }
    });
    jPanelInfo.setLayout(gridBagLayout1);
    jPanelInfo.setBorder(BorderFactory.createEtchedBorder());
    borderLayout1.setHgap(5);
    borderLayout1.setVgap(5);
    jLabelInfo1.setText(FPMainFrame.dictionary.getString(
        "ShowATRDialog.jLabelATR.text"));
    jLabelInfo1.setFont(FPMainFrame.currentFont);
    jTextFieldInfo1.setFont(FPMainFrame.currentFont);
    jTextFieldInfo1.setBackground(Color.white);
    jTextFieldInfo1.setMargin(new Insets(1, 6, 1, 2));
    jTextFieldInfo1.setEditable(false);

    String atrValue = null;
    // Must come after the label and field are set up, since readATR may replace the label text and
    // hide the field; in the other order the ATR label would overwrite the not-inserted message.
    readATR();

    flowLayout1.setAlignment(FlowLayout.RIGHT);
    flowLayout1.setHgap(3);
    flowLayout1.setVgap(3);
    getContentPane().add(mainPanel);
    mainPanel.add(jPanelButton, BorderLayout.SOUTH);
    jPanelButton.setLayout(flowLayout1);
    jPanelButton.add(jButtonOK, null);
    mainPanel.add(jPanelInfo, BorderLayout.CENTER);
    jPanelInfo.add(jLabelInfo1,
                   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(15, 10, 10, 10), 0, 0));
    jPanelInfo.add(jTextFieldInfo1,
                   new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(15, 0, 10, 10), 0, 0));

    // Attaching the listener to the field as well lets Escape close the dialog while the field has
    // focus.
    addKeyListener(kaEscape);
    jTextFieldInfo1.addKeyListener(kaEscape);
    // Makes Enter press OK, which hides the dialog.
    getRootPane().setDefaultButton(jButtonOK);

    // The OK button is enabled before the dialog is shown, because the modal show on the next line
    // blocks until the dialog is closed.
    enableDoneOperation();
    setVisible(true);
    pack();
  }



  /**
   * Reads the ATR bytes from Token and turns them into a hex string with Util.dumpHex. A null
   * string switches the dialog to its not-inserted message; any other string is shown in the
   * field.
   */
  void readATR(){
    String atrValue = null;

    byte[] atr = Token.getATR();

    atrValue = Util.dumpHex(atr);

    if (atrValue == null) {
      jLabelInfo1.setText(FPMainFrame.dictionary.getString(
          "ShowATRDialog.card.not.inserted.text"));
      // Hiding the field leaves only the message label in the info panel.
      jTextFieldInfo1.setVisible(false);
    }
    else {
      jTextFieldInfo1.setText(atrValue);
    }
  }



  /**
   * Disables the OK button for the operation.
   */
  public void disableDoneOperation() {
    jButtonOK.setEnabled(false);
  }
  /**
   * Enables the OK button for the operation.
   */
  public void enableDoneOperation() {
    jButtonOK.setEnabled(true);
  }

  /**
   * Overridden to center the window and set its visibility.
   * @param b boolean to set the visibility to.
   *   true for displaying the window,
   *   false for hiding the window.
   */
  public void setVisible(boolean b) {
    // Packs first so that getWidth and getHeight match the current content. It then centres the
    // window, for example on a 1920x1080 screen with a 400x150 dialog: x = 960 - 200 = 760, y =
    // 540 - 75 = 465.
    if (b) {
      pack();
      int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() /
                        2.0) -
          getWidth() / 2;
      int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() /
                        2.0) -
          getHeight() / 2;
      setLocation(new Point(xPos, yPos));
    }
    super.setVisible(b);
  }

  /**
   * Writes a message to SaveOutput, prefixed with the class tag.
   */
  private void trace(String text) {
    SaveOutput.println("[ShowATRDialog]" + text);
  }



}

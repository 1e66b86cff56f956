/*
 * Builds a read-only panel of four labelled rows that show a certificate revocation list's issuer,
 * date, verification method and validity, with label texts and font taken from FPMainFrame's
 * dictionary and current font. jbInit lays the rows out in a two-column GridBagLayout when the
 * panel is constructed. The four setters later replace the text of the matching value component.
 */
package it.sellatec.ellips.fp;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class DBCertPanelCRL extends JPanel {
  GridBagLayout gridBagLayoutCRL = new GridBagLayout();
  JLabel jLabelCRLIssuer = new JLabel();
  JTextArea jTextAreaCRLIssuer = new JTextArea();
  JLabel jLabelCRLDate = new JLabel();
  JTextField jTextFieldCRLDate = new JTextField();
  JLabel jLabelCRLVerifyMethod = new JLabel();
  JTextField jTextFieldCRLVerifyMethod = new JTextField();
  JLabel jLabelCRLValidity = new JLabel();
  JTextArea jTextAreaCRLValidity = new JTextArea();

  /**
   * Long run of spaces used as the initial text of both text areas, giving them a wide preferred
   * size before real values are set.
   */
  private final String FILLER = "                                                                                          ";

  public DBCertPanelCRL()
   {
    // Any exception from jbInit is only printed, leaving the panel with whatever components were
    // set up before the failure.
    try
     {
      jbInit();
     }
    catch(Exception e)
     {
      e.printStackTrace();
     }
   }
  void jbInit() throws Exception
   {
    this.setLayout(gridBagLayoutCRL);
    jLabelCRLIssuer.setText(FPMainFrame.dictionary.getString("DBCertPanelCRL.jLabelCRLIssuer.label"));
    jLabelCRLIssuer.setFont(FPMainFrame.currentFont);
    jTextAreaCRLIssuer.setFont(FPMainFrame.currentFont);
    jTextAreaCRLIssuer.setLineWrap(true);
    jTextAreaCRLIssuer.setWrapStyleWord(true);
    jTextAreaCRLIssuer.setEditable(false);
    jTextAreaCRLIssuer.setBackground(Color.white);
    jTextAreaCRLIssuer.setBorder(BorderFactory.createLoweredBevelBorder());
    jTextAreaCRLIssuer.setText(FILLER);
    jLabelCRLDate.setText(FPMainFrame.dictionary.getString("DBCertPanelCRL.jLabelCRLDate.label"));
    jLabelCRLDate.setFont(FPMainFrame.currentFont);
    jTextFieldCRLDate.setFont(FPMainFrame.currentFont);
    jTextFieldCRLDate.setEditable(false);
    jTextFieldCRLDate.setBackground(Color.white);
    jTextFieldCRLDate.setBorder(BorderFactory.createLoweredBevelBorder());
    jLabelCRLVerifyMethod.setText(FPMainFrame.dictionary.getString("DBCertPanelCRL.jLabelCRLVerifyMethod.label"));
    jLabelCRLVerifyMethod.setFont(FPMainFrame.currentFont);
    jTextFieldCRLVerifyMethod.setFont(FPMainFrame.currentFont);
    jTextFieldCRLVerifyMethod.setEditable(false);
    jTextFieldCRLVerifyMethod.setBackground(Color.white);
    jTextFieldCRLVerifyMethod.setBorder(BorderFactory.createLoweredBevelBorder());
    jLabelCRLValidity.setText(FPMainFrame.dictionary.getString("DBCertPanelCRL.jLabelCRLValidity.label"));
    jLabelCRLValidity.setFont(FPMainFrame.currentFont);
    jTextAreaCRLValidity.setFont(FPMainFrame.currentFont);
    jTextAreaCRLValidity.setLineWrap(true);
    jTextAreaCRLValidity.setWrapStyleWord(true);
    jTextAreaCRLValidity.setEditable(false);
    jTextAreaCRLValidity.setBackground(Color.white);
    jTextAreaCRLValidity.setBorder(BorderFactory.createLoweredBevelBorder());
    jTextAreaCRLValidity.setText(FILLER);
    // Column 0 holds the labels anchored to the right, column 1 the values; each label and its
    // value share the same top and bottom insets so they line up.
    this.add(jLabelCRLIssuer, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(20, 10, 5, 2), 0, 0));
    // The issuer row has vertical weight 1.0 and fills both ways, so the issuer area grows in
    // height with the panel.
    this.add(jTextAreaCRLIssuer, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(20, 2, 5, 10), 0, 0));
    this.add(jLabelCRLDate, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 2), 0, 0));
    this.add(jTextFieldCRLDate, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 2, 5, 10), 0, 0));
    this.add(jLabelCRLVerifyMethod, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 10, 5, 2), 0, 0));
    this.add(jTextFieldCRLVerifyMethod, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 5, 10), 0, 0));
    this.add(jLabelCRLValidity, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 2), 0, 0));
    // Vertical weight 3.0 against the issuer's 1.0 splits spare height 1:3, so with 100 spare
    // pixels the issuer row gets about 25 and this row 75, while HORIZONTAL fill keeps the area
    // itself from stretching vertically. Its weightx of 1.0 is the only horizontal weight, so
    // column 1 takes all spare width.
    this.add(jTextAreaCRLValidity, new GridBagConstraints(1, 3, 1, 1, 1.0, 3.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 10, 10), 0, 0));
   }
  /**
   * Each setter overwrites the whole text, replacing the filler; none of them checks or trims the
   * value.
   */
  public void setCRLIssuer(String result)
   {
    jTextAreaCRLIssuer.setText(result);
   }
  public void setCRLDate(String result)
   {
    jTextFieldCRLDate.setText(result);
   }
  public void setCRLVerifyMethod(String result)
   {
    jTextFieldCRLVerifyMethod.setText(result);
   }
  public void setCRLValidity(String result)
   {
    jTextAreaCRLValidity.setText(result);
   }
  /**
   * Writes the message to SaveOutput prefixed with the class tag.
   */
  private void trace(String msg)
   {
    SaveOutput.println("[DBCertPanelCRL]" + msg);
   }
 }

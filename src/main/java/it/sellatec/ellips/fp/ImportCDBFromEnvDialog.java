/*
 * A modal dialog shows an icon and the current operation text while a certificate is imported, and
 * passes the result to an optional DBCertPanelGeneral.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ImportCDBFromEnvDialog extends ImportCDBCertInterface{

  JLabel jLabelInfo=new JLabel();
  ImageIcon importImage=new ImageIcon(getClass().getResource("/images/TokenManager_importCert.png"));
  DBCertPanelGeneral dbPanel=null;

  public ImportCDBFromEnvDialog(JFrame caller,DBCertPanelGeneral dbPanel) {
    super(caller, FPMainFrame.dictionary.getString("ImportCDBFromEnvDialog.Dialog.title"), true);
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this.dbPanel=dbPanel;
    // Anonymous panel that pads its content by 10 pixels on every side.
    JPanel infoPanel=new JPanel(){
                       public Insets getInsets(){
                         return new Insets(10,10,10,10);
                       } //getInsets
      };
    infoPanel.setLayout(new BorderLayout());
    infoPanel.add(jLabelInfo);
    this.getContentPane().add(infoPanel);
    jLabelInfo.setFont(FPMainFrame.currentFont);
    jLabelInfo.setIcon(importImage);
    jLabelInfo.setIconTextGap(20);
  }

  public void setOperation(String operation){
    jLabelInfo.setText(operation);
    // Re-applies the current visibility, so changing the text neither opens nor closes the dialog.
    setVisible(isVisible());
  }

  public void setErrorStatus(boolean error){
    // The error flag is passed unchanged, so the panel is marked importable after a failed import;
    // the dialog closes either way.
    if(dbPanel!=null)
       dbPanel.setImportable(error);
    setVisible(false);
  }
}

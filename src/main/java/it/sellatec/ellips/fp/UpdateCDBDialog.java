/*
 * Modal status window for a certificate-database update: an icon beside two labels, one for the
 * current operation and one for the certificate name. It opens with an animated working icon and a
 * "connecting" text. The caller then updates it through setOperation and switches the icon to
 * success or error through setResult. setVisible centers the packed dialog on the screen each time
 * it is shown.
 */
package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Aggiornamento del certificate database. Visualizza una finestra di stato
 * contenente l'operazione in corso e l'icona relativa al risultato finale.
 */
public class UpdateCDBDialog extends JDialog {
    /**
     * Overridden insets leave an 8-pixel margin on every side of the content.
     */
    JPanel jPanelOperation = new JPanel(){
        public Insets getInsets(){
            return(new Insets(8, 8, 8, 8));
        }
    };
    
    JPanel jPanelButton = new JPanel();    
    GridBagLayout gridBagLayoutOper = new GridBagLayout();
    JLabel jLabelImportStatus = new JLabel();
    JLabel jLabelImportImage = new JLabel();
    JLabel jLabelCurrentCert = new JLabel();
    JButton jButtonCancel = new JButton();
    
    /**
     * All three icons are loaded from the classpath when the dialog is constructed.
     */
    ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png"));
    ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));
    ImageIcon imageWork = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));
    
    JFrame parent = null;
    
    public UpdateCDBDialog(JFrame parent){
        // Modal with no title here; jbInit sets the title from the dictionary.
        super(parent, true);
        this.parent = parent;
        
        try{
            jbInit(); 
            this.pack();
        } 
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    void jbInit() throws Exception {
        // Componenti della finestra
        jPanelOperation.setLayout(gridBagLayoutOper);
        this.setTitle(FPMainFrame.dictionary.getString("UpdateCDBDialog.Title.text"));
        this.setResizable(false);
        jLabelImportStatus.setFont(FPMainFrame.currentFont);
        // Initial state: the connecting text plus the animated icon set just below.
        jLabelImportStatus.setText(FPMainFrame.dictionary.getString("UpdateCDBDialog.jLabelImportStatus.connecting"));

        jLabelCurrentCert.setFont(FPMainFrame.currentFont);
        jLabelCurrentCert.setText("");

        jLabelImportImage.setIcon(imageWork);
        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setText(FPMainFrame.dictionary.getString("UpdateCDBDialog.jButtonCancel.label"));
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        // Cancel starts disabled; when enabled, pressing it only hides the dialog.
        jButtonCancel.setEnabled(false);
        
        // Aggiunge i componenti alla finestra
        this.getContentPane().add(jPanelOperation);
        // The icon spans both rows (gridheight 2) on the left; the two labels share column 1 with
        // weight 1, so they take any extra width, and ipadx 80 and ipady 20 enlarge their minimum
        // size.
        jPanelOperation.add(jLabelImportImage, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));
        jPanelOperation.add(jLabelImportStatus, new GridBagConstraints(1, 0, 1, 1, 1, 1
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 80, 20));
        jPanelOperation.add(jLabelCurrentCert, new GridBagConstraints(1, 1, 1, 1, 1, 1
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 80, 20));
    }
    
    /**
     * @inheritDoc
     */
    public void setVisible(boolean b) {
        // Centering is done only when showing; a 300x100 dialog on a 1366x768 screen is placed at
        // (533, 334).
        if(b){
            this.pack();
            int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - this.getWidth() / 2;
            int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - this.getHeight() / 2;
            this.setLocation(new Point(xPos,yPos));
        }
        super.setVisible(b);
    }
    
    /**
     * Imposta l'operazione in esecuzione.
     *
     * @param msg Stringa da utilizzare per indicare l'operazione in esecuzione
     * @param certName Nome del certificato utilizzato nella transazione
     */
    protected void setOperation(String msg, String certName){
        // Null arguments become empty text, so setOperation(null, null) clears both lines.
        jLabelImportStatus.setText((msg == null) ? "" : msg);
        jLabelCurrentCert.setText((certName == null) ? "" : certName);
    }

    /**
     * Imposta l'icona finale in base al risultato dell'operazione (true|false, success|failed).
     *
     * @param res Risultato dell'operazione
     */
    protected void setResult(boolean res){
        // Replaces the animated icon with the final one; the labels are left as they are.
        if(res)
            jLabelImportImage.setIcon(imageSuccess);
        else
            jLabelImportImage.setIcon(imageError);
    }
    
    private void trace(String msg){
        // Log lines are tagged with the class name and written through SaveOutput.
        SaveOutput.println("[UpdateCDBDialog]"+msg);
    }
}

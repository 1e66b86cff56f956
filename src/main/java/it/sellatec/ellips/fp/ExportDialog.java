/*
 * Shows a modal, non-resizable progress dialog for an export: a status icon next to a status text,
 * which start as a working animation and a "getting file" message. Callers change the text with
 * setOperation and swap the icon to success or error with setResult. browseFile opens a save
 * chooser, optionally under the Nimbus look and feel, with a file filter chosen by objType, and
 * stores the chosen absolute path in fileName, which getFilename returns. setVisible(true) repacks
 * the dialog and centres it on the screen each time it is shown.
 */
package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class ExportDialog extends JDialog {
    /**
     * The panel reports fixed insets of 8 pixels on every side, which gives the grid a margin
     * inside the dialog.
     */
    JPanel jPanelOperation = new JPanel() {
        public Insets getInsets() {
            return new Insets(8, 8, 8, 8);
        }
    };

    JPanel jPanelButton = new JPanel();
    GridBagLayout gridBagLayoutOper = new GridBagLayout();
    JLabel jLabelImportStatus = new JLabel();
    JLabel jLabelImportImage = new JLabel();

    /**
     * Icons are loaded as classpath resources under /images.
     */
    ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png"));
    ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));
    ImageIcon imageWork = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));

    /**
     * Stays null until browseFile gets an approved selection, and is reset to null whenever the
     * chooser is cancelled.
     */
    protected String fileName = null;
    protected String label = null;
    /**
     * Chooses the chooser's file filter: 2 adds a certificate filter, 4 adds a PKCS#12 filter, and
     * any other value adds none.
     */
    protected int objType;

    /**
     * The dialog is modal because of super(parent, true); any exception while building the UI is
     * printed and swallowed, leaving the dialog as far as it got.
     */
    public ExportDialog(JFrame parent, int objType) {
        super(parent, true);
        try {
            this.objType = objType;
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception {
        jPanelOperation.setLayout(gridBagLayoutOper);
        setTitle(FPMainFrame.dictionary.getString("ExportDataDialog.Title.text"));
        setResizable(false);
        // The window's close button does nothing, so the dialog only goes away when code calls
        // setVisible(false).
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        jLabelImportStatus.setFont(FPMainFrame.currentFont);
        jLabelImportStatus.setText(FPMainFrame.dictionary.getString("ExportDataDialog.jLabelImportStatus.gettingfile"));
        jLabelImportImage.setIcon(imageWork);

        getContentPane().add(jPanelOperation);
        // The icon sits in column 0 at its natural size; the text in column 1 takes all extra
        // width (weightx 1.0) and has 80x20 internal padding, leaving room for longer messages.
        jPanelOperation.add(jLabelImportImage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));
        jPanelOperation.add(jLabelImportStatus, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 80, 20));
    }

    public void setVisible(boolean b) {
        if (b) {
            // Repacking first makes the width and height match the current text before centring;
            // for example, a 300x60 dialog on a 1920x1080 screen is placed at (810, 510).
            pack();

            //Set location
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - this.getWidth() / 2;
            int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - this.getHeight() / 2;
            this.setLocation(new Point(xPos, yPos));
        }

        super.setVisible(b);
    }

    protected void setOperation(String label) {
        // A null label is shown as empty text.
        jLabelImportStatus.setText((label == null ? "" : label));
    }

    protected void setResult(boolean b) {
        if (b)
            jLabelImportImage.setIcon(imageSuccess);
        else
            jLabelImportImage.setIcon(imageError);
    }

    void browseFile() {
        // The current look and feel is saved so it can be restored once the chooser closes.
        LookAndFeel previousLF = UIManager.getLookAndFeel();

        JFileChooser fd = new JFileChooser() {
        };

        try {
            //NIMBUS L&F
            if (FPMainFrame.bForceFileChooserNimbus) {
                // The chooser is built under the current look and feel, then the global one is
                // switched to Nimbus and the chooser refreshed; if the switch fails, the exception
                // is ignored and the chooser keeps its current look.
                fd.updateUI();
                UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
                FileProtector.refreshUI(fd, false);

            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
        }

        // The chooser starts in the directory held in FPMainFrame.LAST_SIGN_OPEN_PATH.
        String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;
        //settings filters
        switch (objType) {
            case 2: {
                //certificate
                FPFileFilter filter = new FPFileFilter();
                filter.addExtension(FPMainFrame.cfg.getElement("cert.extension", "cer"));
                filter.setDescription(FPMainFrame.dictionary.getString("InputFile.CertExtension.label"));
                fd.addChoosableFileFilter(filter);
                break;
            }

            case 4: {
                //PKCS#12 credential
                FPFileFilter filter = new FPFileFilter();
                filter.addExtension(FPMainFrame.cfg.getElement("p12.extension", "p12"));
                filter.setDescription(FPMainFrame.dictionary.getString("InputFile.P12Extension.label"));
                filter.addExtension(FPMainFrame.cfg.getElement("pfx.extension", "pfx"));
                filter.setDescription(FPMainFrame.dictionary.getString("InputFile.PFXExtension.label"));
                fd.addChoosableFileFilter(filter);
                break;
            }

            default:
        }

        fd.setDialogTitle(FPMainFrame.dictionary.getString("ExportDataDialog.FileDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        fd.setCurrentDirectory(new File(fileSearchPath));

        // Blocks until the user closes the save dialog, which is modal over this dialog.
        int returnVal = fd.showSaveDialog(this);

        try {
            // The old look and feel is restored only when the Nimbus switch was requested; a
            // failure to restore is ignored.
            if (FPMainFrame.bForceFileChooserNimbus)
                UIManager.setLookAndFeel(previousLF);
        } catch (UnsupportedLookAndFeelException ex) {
        }

        // Any result other than approve leaves fileName null, which ExportWK treats as a silent
        // abort.
        if (returnVal == JFileChooser.APPROVE_OPTION)
            fileName = fd.getSelectedFile().getAbsolutePath();
        else
            fileName = null;
    }

    protected String getFilename() {
        trace("Getting filename: " + fileName);
        return fileName;
    }

    private void trace(String s) {
        SaveOutput.println("[ExportDataDialog]" + s);
    }
}

/*
 * Modal dialog that shows a status line with an icon and an OK button, plus a file chooser for
 * picking an .m7m file. browseFile lets the user pick an existing file, stores its path through
 * setFilename, which also posts a line to the main window's message area, and remembers the folder
 * for the next search; a cancel leaves the stored name null. Callers then change the text with
 * setOperation and switch the icon from the loading animation to success with setSuccessIcon. The
 * OK button only hides the dialog.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class ParseM7MDialog extends EscapeDialog {
    /**
     * Overriding getInsets gives the status area an 8-pixel margin on every side.
     */
    JPanel jPanelOperation = new JPanel() {
        public Insets getInsets() {
            return new Insets(8, 8, 8, 8);
        }
    };
    JPanel jPanelButton = new JPanel();
    GridBagLayout gridBagLayoutOper = new GridBagLayout();
    /**
     * A read-only text area painted in the dialog's background color, so it looks like a label but
     * can hold text on several lines.
     */
    JTextArea jLabelImportStatus = new JTextArea();
    JLabel jLabelImportImage = new JLabel();
    JButton jButtonOK = new JButton();
    JFrame parent = null;
    ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png"));
    ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));
    ImageIcon imageWork = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));
    protected String fileName = null;
    protected boolean autoVerify = false;

    public ParseM7MDialog(JFrame parent) {
        super(parent, true);
        this.parent = parent;
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    void jbInit() throws Exception {
        jPanelOperation.setLayout(gridBagLayoutOper);
        setTitle(FPMainFrame.dictionary.getString("MainFrame.jMenuItemParseM7M.label"));
        setResizable(false);
        // The window's close button does nothing, so the dialog is dismissed through the OK
        // button.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        jLabelImportStatus.setFont(FPMainFrame.currentFont);
        jLabelImportStatus.setText(FPMainFrame.dictionary.getString(
                "TimestampVerifyDialog.jLabelImportStatus.gettingfile"));
        jLabelImportStatus.setEditable(false);
        jLabelImportStatus.setBackground(getBackground());
        jLabelImportImage.setIcon(imageWork);
        jButtonOK.setFont(FPMainFrame.currentFont);
        jButtonOK.setText(FPMainFrame.dictionary.getString("Utils.OptionDialog.OK.label"));
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        jPanelButton.add(jButtonOK);
        JPanel jPanelDefault = new JPanel() {
            public Insets getInsets() {
                return new Insets(0, 5, 0, 5);
            }
        };
        jPanelDefault.setLayout(new BorderLayout());
        jPanelDefault.add(jPanelOperation, java.awt.BorderLayout.CENTER);
        jPanelDefault.add(jPanelButton, java.awt.BorderLayout.SOUTH);
        getContentPane().add(jPanelDefault);
        // The icon sits in column 0 at its natural size, and the status text in column 1 takes all
        // the extra width.
        jPanelOperation.add(jLabelImportImage,
                            new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                                   GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                   new Insets(20, 1, 10,
                                                              5), 0, 0));
        jPanelOperation.add(jLabelImportStatus,
                            new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(20, 5, 10,
                                                              1), 0, 0));
    }

    public void setVisible(boolean b) {
        if (b) {
            pack();
            // Centers the dialog on the screen after pack has sized it: with a 1920-pixel-wide
            // screen and a 400-pixel-wide dialog, x is 960 minus 200, which is 760.
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - getWidth() / 2;
            int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - getHeight() / 2;
            setLocation(new Point(xPos, yPos));
        }
        super.setVisible(b);
    }

    protected void setAutoverify(boolean cmd) {
        autoVerify = cmd;
    }


    protected void setSuccessIcon() {
        jLabelImportImage.setIcon(imageSuccess);
    }

    protected void setOperation(String label) {
        // A null label clears the text instead of being passed on to the text area.
        jLabelImportStatus.setText(label == null ? "" : label);
    }

    void browseFile() {
        // The current look and feel is kept so it can be restored after the chooser closes when
        // the Nimbus override is on.
        LookAndFeel previousLF = UIManager.getLookAndFeel();
        JFileChooser fd = new JFileChooser() {
            // Refuses a name that does not exist on disk: the warning is shown and the chooser
            // stays open, because the parent approveSelection is not called.
            public void approveSelection() {
                File f = new File(getSelectedFile().getAbsolutePath());
                if (!f.exists()) {
                    JOptionPane.showMessageDialog(this,
                                                  FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.FileNotFound"),
                                                  FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.Error"),
                                                  JOptionPane.WARNING_MESSAGE);
                } else {
                    super.approveSelection();
                }
            }
        };
        try {
            // With the Nimbus flag set, the chooser is shown under Nimbus; if that look cannot be
            // loaded, the exception is dropped and the current look stays.
            if (FPMainFrame.bForceFileChooserNimbus) {
                fd.updateUI();
                UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
                FileProtector.refreshUI(fd, false);
            }
        } catch (ClassNotFoundException cnf) {} catch (InstantiationException ex) {} catch (IllegalAccessException ex) {} catch (UnsupportedLookAndFeelException ule) {}
        String fileSearchPath = FPMainFrame.LAST_DTS_OPEN_PATH;
        // A saved path ending in a separator loses only that last separator before it is used as
        // the start folder.
        if (fileSearchPath.endsWith(File.separator))
            fileSearchPath =
fileSearchPath.substring(0, fileSearchPath.lastIndexOf(File.separator));
        fd.setDialogTitle(FPMainFrame.dictionary.getString("ParseM7MDialog.FileDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        fd.setCurrentDirectory(new File(fileSearchPath));
        FPFileFilter filter = new FPFileFilter();
        filter.addExtension("m7m");
        filter.setDescription("File " + "m7m");
        // The m7m filter is added as one more choice; the chooser's default all-files filter stays
        // available.
        fd.addChoosableFileFilter(filter);
        int returnVal = 0;
        returnVal = fd.showOpenDialog(this);
        try {
            if (FPMainFrame.bForceFileChooserNimbus) {
                UIManager.setLookAndFeel(previousLF);
            }
        } catch (UnsupportedLookAndFeelException ex) {}
        // On approval the path is stored, and the parent folder is saved with a trailing
        // separator, the form that the trimming above expects.
        if (returnVal == fd.APPROVE_OPTION) {
            setFilename(fd.getSelectedFile().getAbsolutePath());
            FPMainFrame.LAST_DTS_OPEN_PATH = fd.getSelectedFile().getParent();
            if (!FPMainFrame.LAST_DTS_OPEN_PATH.endsWith(File.separator))
                FPMainFrame.LAST_DTS_OPEN_PATH += File.separator;
        } else {
            fileName = null;
        }
    }


    /**
     * @return Returns the fileName, null if cancel action required by the
     *         user.
     */
    protected String getFilename() {
        return fileName;
    }

    /**
     * @param filename The fileName to set.
     */
    protected void setFilename(String filename) {
        // Besides storing the name, this posts the menu label and the file's name to the main
        // window's message area, so parent must be an FPMainFrame by the time a file is chosen.
        this.fileName = filename;
        ((FPMainFrame) parent).appendToMsgArea(FPMainFrame.dictionary.getString(
                "MainFrame.jMenuItemParseM7M.label") + " " + SignDialog.getNameOfFile(fileName) +
                                               "...");
    }

    private void trace(String msg) {
        SaveOutput.println("[ParseM7MDialog]" + msg);
    }

}

/*
 * A modal progress dialog for a hash calculation: an icon beside a status text, with an OK button
 * that hides the dialog. Its protected methods let the calling code change the status text and
 * swap the animated working icon for a success or an error icon. browseFile lets the user pick an
 * existing file with a JFileChooser, which can optionally use the Nimbus look and feel and a
 * custom file view. It stores the chosen path and saves the parent folder in the shared static
 * FPMainFrame.LAST_DTS_OPEN_PATH, which the next browse starts from. setFilename casts the parent
 * to FPMainFrame to post a progress line, so the parent must be an FPMainFrame.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class CalculateHashDialog extends EscapeDialog {
    
    /**
     * Panel holding the icon and the status text, with an 8-pixel margin on every side.
     */
    JPanel jPanelOperation = new JPanel() {
        @Override
        public Insets getInsets() {
            return new Insets(8, 8, 8, 8);
        }
    };
   
    JPanel jPanelButton = new JPanel();

    GridBagLayout gridBagLayoutOper = new GridBagLayout();
    
    /**
     * A read-only JTextArea stands in for a label so the status text can span several lines; its
     * background is set to match the dialog.
     */
    JTextArea jLabelImportStatus= new JTextArea();
    JLabel jLabelImportImage = new JLabel();
    JButton jButtonOK = new JButton();
    
    /**
     * Kept for setFilename, which casts it to FPMainFrame.
     */
    JFrame parent = null;

    ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png")); 
    ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));
    ImageIcon imageWork = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));
    
    /**
     * Stays null until a file is chosen, and browseFile sets it back to null on cancel, so callers
     * can test it for null to detect that no file was picked.
     */
    protected String fileName = null;
    
    protected boolean autoVerify = false;

    public CalculateHashDialog(JFrame parent) {
        super(parent, true);
        this.parent = parent;
        try {
            // Packing after jbInit sizes the dialog to its components; any exception during setup
            // is only printed.
            this.jbInit();
            this.pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void jbInit() throws Exception {
        jPanelOperation.setLayout(gridBagLayoutOper);
        this.setTitle(FPMainFrame.dictionary.getString("CalculateHashDialog.Title.text")); //"Calcolo impronta"
        this.setResizable(false);
        // The window's close button is ignored, so only the OK button hides the dialog.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        jLabelImportStatus.setFont(FPMainFrame.currentFont);
        jLabelImportStatus.setText(FPMainFrame.dictionary.getString("TimestampVerifyDialog.jLabelImportStatus.gettingfile")); 
        jLabelImportStatus.setEditable(false);
        jLabelImportStatus.setBackground(this.getBackground()); 
        
        // The animated working icon
        jLabelImportImage.setIcon(imageWork);

        jButtonOK.setFont(FPMainFrame.currentFont);
        jButtonOK.setText(FPMainFrame.dictionary.getString("Utils.OptionDialog.OK.label")); //"OK"
        // OK only hides the dialog; it does not dispose it.
        jButtonOK.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        jPanelButton.add(jButtonOK);
        
        JPanel jPanelDefault = new JPanel() {
            @Override
            public Insets getInsets() {
                return new Insets(0, 5, 0, 5);
            }
        };
        jPanelDefault.setLayout(new BorderLayout());
        jPanelDefault.add(jPanelOperation, BorderLayout.CENTER);
        jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
        this.getContentPane().add(jPanelDefault);
        
        // The icon sits in column 0 at its natural size, while the status text in column 1 takes
        // all the extra width.
        jPanelOperation.add(jLabelImportImage,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, 
                new Insets(20, 1, 10, 5), 0, 0));

        jPanelOperation.add(jLabelImportStatus,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(20, 5, 10, 1), 0, 0));
    }     
    
    /**
     * Displays the frame at the center of the screen
     */
    public void setVisible(boolean visible) {
        if (visible) {
            pack();
            // Centres on the whole screen, not on the parent; pack runs first so getWidth and
            // getHeight are current. Example: a 1920x1080 screen and a 400x120 dialog give x =
            // 960-200 = 760 and y = 540-60 = 480.
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - (this.getWidth() / 2);
            int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - (this.getHeight() / 2);
            this.setLocation(new Point(xPos, yPos));
        }
        super.setVisible(visible);
    }    
    
    /**
     * Set whether the verification is to be started automatically rather than
     * waiting for the user confirmation
     */
    protected void setAutoverify(boolean cmd) {
        this.autoVerify = cmd;
    }
    
    /**
     * Display the success icon on screen
     */
    protected void setSuccessIcon() {
        jLabelImportImage.setIcon(imageSuccess);
        // Unlike setResult, this also turns the status background white.
        jLabelImportStatus.setBackground(Color.WHITE);
    }   
    
    /**
     * Write operation to display on screen
     */
    protected void setOperation(String label) {
        // A null label is shown as empty text.
        jLabelImportStatus.setText(label == null? "" : label);
    }   
    
    /**
     * Display the result on screen
     */
    protected void setResult(boolean success) {
        // Only the icon changes; the status text and its background are left as they are.
        if (success) {
            jLabelImportImage.setIcon(imageSuccess);
        } else {
            jLabelImportImage.setIcon(imageError);        
        }
    }   
    
    /**
     * Browse for file
     */
    void browseFile() {
        // Saved so it can be restored after the chooser closes, because UIManager.setLookAndFeel
        // changes the look and feel for the whole application.
        LookAndFeel previousLF = UIManager.getLookAndFeel();
        File fileOpenPathFile = null;
        JFileChooser fd = new JFileChooser() {
            // Keeps the chooser open and shows a warning when the selected path does not exist, so
            // only existing files can be approved.
            public void approveSelection() {
                // Do not allow to confirm the choice if the selection doesn't exist
                File f = new File(getSelectedFile().getAbsolutePath());
                if (!f.exists()) 
                {
                     JOptionPane.showMessageDialog(this, 
                            FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.FileNotFound"),
                            FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.Error"), 
                            JOptionPane.WARNING_MESSAGE);                     
                } else {
                    super.approveSelection();
                }
            }
        };
        try 
        {
            // If switching to Nimbus fails, the exception is ignored and the chooser keeps its
            // current look.
            if (FPMainFrame.bForceFileChooserNimbus) {
                fd.updateUI();
                UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
                FileProtector.refreshUI(fd, false);
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) {
        }        
        String fileSearchPath = FPMainFrame.LAST_DTS_OPEN_PATH;
        // Removes a trailing separator from the stored path before it is used as the start folder;
        // for example "/home/u/docs/" becomes "/home/u/docs".
        if (fileSearchPath.endsWith(File.separator)) {
            fileSearchPath = fileSearchPath.substring(0, fileSearchPath.lastIndexOf(File.separator));
        }
        fd.setDialogTitle(FPMainFrame.dictionary.getString("CalculateHashDialog.FileDialog.title")); //"Indica il file di cui calcolare l'impronta"
        fd.setFont(FPMainFrame.currentFont);
        fd.setCurrentDirectory(new File(fileSearchPath));

        // Specify a custom view if configured
        if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)) {
            FPFileView fpFV = new FPFileView();
            FPFileSystemView fpSV = new FPFileSystemView();
            // The shared FPMainFrame.fileSelector is also given this same file system view, not
            // just this chooser.
            FPMainFrame.fileSelector.setFileSystemView(fpSV);
            fd.setFileView(fpFV);          
            fd.setFileSystemView(fpSV);
        }

        int returnVal = JFileChooser.APPROVE_OPTION;
        returnVal = fd.showOpenDialog(this);
        try 
        {
            // The previous look and feel is restored as soon as the chooser returns, before the
            // result is handled.
            if (FPMainFrame.bForceFileChooserNimbus) {
                UIManager.setLookAndFeel(previousLF);
            }
        } catch (UnsupportedLookAndFeelException e1) {
        }
        if (returnVal == JFileChooser.APPROVE_OPTION) 
        {
            // setFilename also posts a progress line to the main frame's message area.
            this.setFilename(fd.getSelectedFile().getAbsolutePath());
            fileOpenPathFile = fd.getSelectedFile();
            // The parent folder is stored with a trailing separator, which the strip before
            // setCurrentDirectory removes again on the next browse.
            FPMainFrame.LAST_DTS_OPEN_PATH = fileOpenPathFile.getParent();
            if (!FPMainFrame.LAST_DTS_OPEN_PATH.endsWith(File.separator)) {
                FPMainFrame.LAST_DTS_OPEN_PATH += File.separator;
            }
        } else {
            // On cancel the earlier choice is cleared, so getFilename returns null.
            fileName = null;
        }
    }    
    
    /**
    * Returns the current import filename
    */  
    protected String getFilename() {
        return fileName;
    }

    /**
    * Set the import filename variable and report it in the main message area
    */    
    protected void setFilename(String filename) {
        this.fileName = filename;
        ((FPMainFrame)parent).appendToMsgArea(FPMainFrame.dictionary.getString("CalculateHashDialog.InProgress") + " " + SignDialog.getNameOfFile(fileName) + "...");
    }
    
    private void trace(String msg) {
        SaveOutput.println("[CalculateHashDialog]"+msg);
    }
}

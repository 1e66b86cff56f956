/*
 * Runs one PDF file through a step-driven wizard dialog, where the status field picks what
 * nextStep does next. Step 0 shows an indeterminate parsing bar and starts an InputFilePDFChecker.
 * Step 1 swaps in the main panel, gives the loaded SignedPDF and the file's base name to the
 * signer list and, for a signed PDF, starts a SignedPDFDataChecker. Callers drive the steps
 * through next(int) or startAutoVerify. The Cancel button goes through cancelOperation, which
 * closes the envelope and hides the dialog; hiding it also clears the recipient list's temp file
 * and frees the ciphered envelope.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.pdf.SignedPDF;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class SignPDFDialog extends JDialog implements FPWizard {

    /**
     * Current wizard step read by nextStep: 0 checks the input file, 1 lists signers, 2 moves on
     * to 3, 7 prepares the recipient view and 8 only traces; any other value just shows the dialog
     * again.
     */
    int status = 0;
    /**
     * Parent frame
     */
    JFrame parent = null;
    /**
     * Reference to the main frame
     */
    public FPMainFrame DSUmf = null;
    /**
     * Position of the looping status bar, moved forward by incrementProgressBar on each timer
     * tick.
     */
    int val = 0;
    protected SignedPDF signPDFEnv = null;
    /**
     * When not null, getFileName(true) returns this path instead of currentFileName, and
     * delEnvFromTemp deletes the file it names.
     */
    protected String envTempFileName = null;
    JPanel jPanelParsing = new JPanel();
    /**
     * Overridden insets give the main panel a 5-pixel margin on the left and right and none at the
     * top or bottom.
     */
    JPanel jPanelSignDialog = new JPanel() {

        public Insets getInsets() {
            return new Insets(0, 5, 0, 5);
        }
    };
    BorderLayout borderLayoutSignDialog = new BorderLayout();

    /**
     * Switches the centre area between the "Dimension" card, the "SignersList" card and, from step
     * 7 on, the "RecipientList" card.
     */
    CardLayout cardLayoutOperation = new CardLayout();
    JPanel jPanelButton = new JPanel();
    JPanel jPanelOperation = new JPanel();
    JLabel jLabelOperation = new JLabel();
    FlowLayout flowLayoutSignDialog = new FlowLayout();
    private JProgressBar jProgressBarRunning = new JProgressBar();
    JPanel jPanelStatus = new JPanel();
    /**
     * Built in jbInit rather than here because its constructor takes this dialog.
     */
    SignPDFVerifyList jPanelSignersList = null;
    SignedPDFDataChecker checkerVerifyData;
    InputFilePDFChecker checkerInputFile;
    /**
     * Filename (in cleartext).
     */
    private String filename = null;
    /**
     * Filename used for save operations (in cleartext).
     */
    private String saveEnvFileName = null;
    /**
     * CRL Verification mode
     */
    private int CRLVerifyMode;
    /**
     * Whether the PDF is signed
     */
    private boolean isPDFSigned;
    /**
     * Flag for adding signers
     */
    protected boolean addingSigners = false;
    /**
     * flag to indicate that a DnD-operation triggered the appearing
     */
    protected boolean isDnD = false;
    /**
     * flag to indicate that a command-line operation was used for sign file
     *
     */
    protected boolean cmdPDFSignFile = false;
    /**
     * returning value in case the user dismisses this dialog
     */
    public final static int SAVE_REJECTED = 100;
    /**
     * File to verify
     */
    private String fileToVerify = null;
    /**
     * Calls incrementProgressBar every 100 ms while running; it is created stopped in jbInit and
     * controlled by pauseProgressBar and playProgressBar.
     */
    public Timer timer = null;
    public String currentFileName = null;
    /**
     * Read in step 7 and by setVisible, which only does its hide-time cleanup when this is not
     * null.
     */
    CipherList jPanelRecipientsList = null;
    protected CiphEnvelope ciphEnv = null;
    /*
     * Remote sign properties
     */
    protected boolean isRemoteSign = false;

    public void setRemoteSign(boolean isRemoteSign) {
        this.isRemoteSign = isRemoteSign;
    }

    public boolean isRemoteSign() {
        return isRemoteSign;
    }

    public SignPDFDialog(FPMainFrame _mf, boolean isModal) {
        this(_mf, isModal, null, false, false);
    }

    public SignPDFDialog(FPMainFrame _mf, boolean isModal, String fileToDS, boolean isDnD, boolean isCmdDS) {
        super(_mf, isModal);

        // indicates the Operation required by DnD
        this.isDnD = isDnD;
        this.cmdPDFSignFile = isCmdDS;

        this.fileToVerify = fileToDS;
        // The owner is the main frame's own JFrame, and getFrame returns it.
        this.parent = _mf.getFrame();
        this.DSUmf = _mf;

        setTitle(FPMainFrame.dictionary.getString("SignPDFDialog.Title"));

        try {
            // A failure while building the UI is printed and swallowed, so the constructor still
            // returns a dialog that may be only partly built.
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setVisible(boolean flag) {
        // centra la finestra prima di visualizzare
        if (flag == true) {
            // The dialog is packed before centring so that getWidth and getHeight give its
            // preferred size; for example, a 700x350 dialog on a 1920x1080 screen is placed at
            // (610, 365).
            this.pack();
            int xPos = (int) ((Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0)) - this.getWidth() / 2;
            int yPos = (int) ((Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0)) - this.getHeight() / 2;
            this.setLocation(new Point(xPos, yPos));

        }
        // The cleanup below runs after the superclass call, only when hiding and only if a
        // recipient list exists: first the temp file is deleted, then the ciphered envelope is
        // freed.
        super.setVisible(flag);
        // on hiding, remove the temp file and free the ciphered envelope
        if (jPanelRecipientsList != null) {
            if (!flag) {
                jPanelRecipientsList.deleteFileFromTemp();
                if (ciphEnv != null) {
                    ciphEnv.free();
                }
            }
        }
    }

    public JFrame getFrame() {
        return parent;
    }

    public void setPKCS7(boolean b) {
        this.isPDFSigned = b;
    }

    void jbInit() throws Exception {
        jPanelSignersList = new SignPDFVerifyList(this);
        // This size only holds until setVisible(true) calls pack and resizes the dialog to its
        // preferred size.
        setSize(700, 350);
        setResizable(true);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); // the dialog is closed only invoking cancelOperation
        setFont(FPMainFrame.currentFont);
        jPanelSignDialog.setLayout(borderLayoutSignDialog);

        jButtonCancel.setEnabled(true);
        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setDoubleBuffered(true);
        jButtonCancel.setPreferredSize(new Dimension(100, 25));
        jButtonCancel.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonCancel.label"));
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancelOperation();
            }
        });

        jLabelOperation.setFont(FPMainFrame.currentFont);
        jLabelOperation.setText("");

        // This local bar goes into the parsing panel, which step 0 puts in the content pane while
        // the input check runs.
        JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
        progressBar.setIndeterminate(true);
        jPanelParsing.add(progressBar, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 5, 10), 70, 0));

        flowLayoutSignDialog.setAlignment(FlowLayout.RIGHT);
        flowLayoutSignDialog.setHgap(0);
        // The status bar uses the default 0 to 100 range and is moved by the timer, not by the
        // work being done.
        jProgressBarRunning.setValue(0);
        jPanelStatus.setLayout(flowLayoutSignDialog);

        jPanelSignDialog.add(jPanelButton, BorderLayout.SOUTH);
        jPanelButton.add(jButtonCancel, null);

        jPanelSignDialog.add(jPanelStatus, BorderLayout.NORTH);
        jPanelStatus.add(jLabelOperation, null);
        jPanelStatus.add(jProgressBarRunning, null);

        jPanelDimension.add(jTextAreaDimension);

        jPanelOperation.setLayout(cardLayoutOperation);
        jPanelSignDialog.add(jPanelOperation, BorderLayout.CENTER);
        jPanelOperation.add("Dimension", jPanelDimension);
        jPanelOperation.add("SignersList", jPanelSignersList);

        // The signer list is the first card shown; the "Dimension" card is only added here.
        cardLayoutOperation.show(jPanelOperation, "SignersList");

        // The timer is created but not started; playProgressBar starts it.
        timer = new Timer(100, new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                SignPDFDialog.this.incrementProgressBar();
            }
        });
    }

    /**
     * Calls with true return at once, so this method never enables anything again; only the
     * enable*Operation methods can turn the Cancel button back on.
     */
    public void setEnabled(boolean b) {
        // the dialog is never enabled, other than in control operations
        if (b) {
            return;
        }
        jPanelSignersList.setEnabled(b);
        jButtonCancel.setEnabled(b);
        super.setEnabled(b);
    }

    public void loadCredentials() throws CapiException {
        jPanelSignersList.loadCredentials();
    }

    protected void setDnD(boolean dnd) {
        this.isDnD = dnd;
    }

    protected void setCmdSign(boolean cmd) {
        this.cmdPDFSignFile = cmd;
    }

    /**
     * Pauses the progress bar.
     */
    public void pauseProgressBar() {
        timer.stop();
    }

    /**
     * Restarts progress bar.
     */
    public void playProgressBar() {
        timer.start();
    }

    public void resetProgressBar() {
        jProgressBarRunning.setValue(0);
    }

    /**
     * Adds 3 per tick and wraps to 0 above 100: 0, 3, ..., 99, then 102 becomes 0. A full sweep
     * takes 34 ticks, or about 3.4 s at the 100 ms timer rate.
     */
    public void incrementProgressBar() {
        val += 3;
        if (val > 100) {
            val = 0;
        }

        jProgressBarRunning.setValue(val);
    }

    public void resetOperation() {
        setOperation(null);
    }

    /**
     * A null or empty text is replaced by two spaces, so the label keeps some text and its line
     * height in the status bar.
     */
    public void setOperation(String operation) {
        if (operation == null || operation.length() < 1) {
            operation = "  ";
        }
        jLabelOperation.setText(operation);
    }

    /**
     * Does nothing when getFileName(true) is not null, that is, when a temp name or a current file
     * name is already set.
     */
    void browseFile() {
        if (getFileName(true) != null) {
            return;
        }

        // Keeps the current look and feel so it can be restored once the chooser closes, because
        // Nimbus is set for the whole UI while the chooser is open.
        LookAndFeel previousLF = UIManager.getLookAndFeel();
        JFileChooser fd = new JFileChooser();
        try {
            if (FPMainFrame.bForceFileChooserNimbus) {
                fd.updateUI();
                UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
                FileProtector.refreshUI(fd, false);
            }

        } catch (ClassNotFoundException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        } catch (UnsupportedLookAndFeelException ex) {
        }

        // The chooser starts in the last directory a PDF was opened from and filters on the
        // configured PDF extension, which is "pdf" by default.
        String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;
        FPFileFilter filter = new FPFileFilter();
        filter.addExtension(FPMainFrame.cfg.getElement("pdf.extension", "pdf"));
        filter.setDescription(FPMainFrame.dictionary.getString("InputFile.PDFExtension.label"));
        fd.addChoosableFileFilter(filter);
        fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFile.FilePDFDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        fd.setCurrentDirectory(new File(fileSearchPath));

        // This starting value is replaced by the value showOpenDialog returns.
        int returnVal = JFileChooser.APPROVE_OPTION;
        returnVal = fd.showOpenDialog(this);

        try {
            if (FPMainFrame.bForceFileChooserNimbus) {
                UIManager.setLookAndFeel(previousLF);
            }
        } catch (UnsupportedLookAndFeelException ex) {

        }
        // On approval, the chosen path becomes the current file name, which also updates the
        // title, and its parent directory becomes both the last open path and the last save path.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            this.setFileName(fd.getSelectedFile().getAbsolutePath());
            FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
            FPMainFrame.LAST_SIGN_SAVE_PATH = FPMainFrame.LAST_SIGN_OPEN_PATH;
        }
    }

    /**
     * get the current filename in cleartext.
     */
    public String getFileName() {
        return getFileName(false);
    }

    /**
     * get the current filename (cleartext).
     */
    public String getFileName(boolean TempFileNameFlag) {

        trace("[getFileName] Called with considerTemp=" + TempFileNameFlag);

        // With the flag set, a non-null temp name takes priority; otherwise the current file name
        // is returned, which may be null.
        if (TempFileNameFlag) {
            if (envTempFileName != null) //in this case takes in consideration the Temp filename
            {
                return envTempFileName;
            }
        }

        return currentFileName;
    }

    /**
     * Sets the filename and updates the dialog title accordingly.
     */
    public void setFileName(String fileName) {
        this.currentFileName = fileName;

        // The title gets only the quoted last path part; for example, "dir/doc.pdf" with a "/"
        // separator gives the suffix ' "doc.pdf"', and a null name gives the bare title.
        int index = -1;
        if (fileName == null) {
            fileName = "";
        } else if ((index = fileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1) //then the filename is as single entity
        {
            fileName = " \"" + fileName + "\"";
        } else {
            fileName = " \"" + fileName.substring(index + 1) + "\"";
        }

        this.setTitle(FPMainFrame.dictionary.getString("SignPDFDialog.Title") + fileName);
    }

    /**
     * get the filename used for save operations (cleartext).
     */
    public String getSaveEnvFileName() {
        return saveEnvFileName;
    }

    // Wizard-attributes  ----------------------------------------------------
    public void setStatus(int s) {
        status = s;
    }

    /**
     * The next, cancel and done hooks all act on the single Cancel button, since this dialog has
     * no other button.
     */
    public void enableNextOperation() {
        jButtonCancel.setEnabled(true);
    }

    public void disableNextOperation() {
        jButtonCancel.setEnabled(false);
    }

    public void enableCancelOperation() {
        jButtonCancel.setEnabled(true);
    }

    public void enableDoneOperation() {
        jButtonCancel.setEnabled(true);
    }

    /**
     * Stores the new step first, so nextStep runs the step it was just given.
     */
    public void next(int newStatus) {
        setStatus(newStatus);
        nextStep();
    }

    /**
     * Uses the file passed to the constructor and runs whichever step status holds, which is the
     * input check when status is still 0.
     */
    public void startAutoVerify() {
        setFileName(fileToVerify);
        nextStep();
    }

    void nextStep() {
        switch (status) {
            case 0:
                trace("status: CHECK_INPUT_FILE");
                disableNextOperation();
                // The parsing panel is added to the content pane here; step 1 clears the content
                // pane and puts the main panel in its place.
                this.getContentPane().add(jPanelParsing);
                checkerInputFile = new InputFilePDFChecker(this);
                checkerInputFile.start();
                break;
            case 1:
                trace("status: LIST_SIGNERS");
                enableDoneOperation();
                getContentPane().removeAll();
                getContentPane().add(jPanelSignDialog);
                this.pack();
                // This local name hides the field of the same name; the name is cut after the last
                // backslash and then after the last slash, so "a\b/c.pdf" gives "c.pdf", and a
                // name with neither separator is used whole.
                String filename = currentFileName;
                if (currentFileName.indexOf("\\") != -1) {
                    filename = currentFileName.substring(currentFileName.lastIndexOf("\\") + 1);
                }
                if (currentFileName.indexOf("/") != -1) {
                    filename = currentFileName.substring(currentFileName.lastIndexOf("/") + 1);
                }
                jPanelSignersList.setSignedPDFEnvelope(signPDFEnv);
                // The second argument is true unless signers are being added.
                jPanelSignersList.setSignedFilename(filename, !(addingSigners));
                cardLayoutOperation.show(jPanelOperation, "SignersList");
                // date and time check
                if (isPDFSigned) {
                    checkerVerifyData = new SignedPDFDataChecker(this, jPanelSignersList);
                    checkerVerifyData.start();
                }
                break;

            case 2:
                trace("status: SAVE_ENV");
                // Step 2 moves to step 3, and nextStep has no case for 3, so calling it again only
                // shows the dialog.
                setStatus(3);
                //end saving
                enableDoneOperation();
                break;

            case 7:
                trace("status: PREPARE FILENAME");
                String filev = "";
                if (currentFileName.indexOf("\\") != -1) {
                    filev = currentFileName.substring(currentFileName.lastIndexOf("\\") + 1);
                }
                if (currentFileName.indexOf("/") != -1) {
                    filev = currentFileName.substring(currentFileName.lastIndexOf("/") + 1);
                }
                trace("[nextStep] filename : " + filev + " e addingSigner: " + addingSigners);
                //gli do per buono che abbia esteione tipo .p7m
                if (filev.toUpperCase().endsWith("." + FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase()) && addingSigners) { //devo togliere il .p7m

                    filev = filev.substring(0, filev.length() - FPMainFrame.cfg.getElement("signed.extension", "p7m").length() - 1);
                }
                jPanelRecipientsList.setCipheredEnvelope(ciphEnv);
                jPanelRecipientsList.setEncryptedFilename(filev);
                // The signer list card is removed and the recipient list is added and shown under
                // the name "RecipientList".
                jPanelOperation.remove(jPanelSignersList);
                jPanelOperation.add("RecipientList", jPanelRecipientsList);
                cardLayoutOperation.show(jPanelOperation, "RecipientList");
                break;

            case 8:
                trace("status: SAVE TEMP");
                break;
            default:
                break;
        }

        // Every step ends by showing the dialog, which runs the centring code in setVisible again.
        this.setVisible(true);
    }

    public SignedPDF getSignedPDFEnvelope() {
        return signPDFEnv;
    }

    public void setSignedEnvelope(SignedPDF se) {
        this.signPDFEnv = se;
    }

    /**
     * The switch has only a default branch, so every status closes the dialog the same way.
     */
    void cancelOperation() {
        switch (status) {
            default:

                if (signPDFEnv != null) {
                    signPDFEnv.close(); //close native resources.
                }
                this.setVisible(false);

                // In a command-line signing run, closing the dialog also calls the main frame's
                // exitFP with false.
                if (cmdPDFSignFile) {
                    DSUmf.exitFP(false);

                }

                break;
        }
    }

    /**
     * Cancel is turned off before the modal message so it cannot be pressed while the message is
     * open; cancelOperation then closes the dialog.
     */
    void endSignPDFWizard() {
        // disable cancel before showing the confirmation message
        jButtonCancel.setEnabled(false);
        JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SaveEnv.PDFSaving.ok"),
                FPMainFrame.dictionary.getString("SaveEnv.PDFSaving.title"),
                JOptionPane.INFORMATION_MESSAGE);
        cancelOperation();
    }

    /**
     * Reports a fixed 100x25 size through getWidth and getHeight, matching its preferred size,
     * whatever size the layout actually gives it.
     */
    JButton jButtonCancel = new JButton() {

        @Override
        public int getWidth() {
            return 100;
        }

        @Override
        public int getHeight() {
            return 25;
        }
    };
    JPanel jPanelDimension = new JPanel();
    /**
     * Text area of 18 rows and 70 columns, placed in the "Dimension" card.
     */
    JTextArea jTextAreaDimension = new JTextArea(18, 70);

    public Timer getTimer() {
        return this.timer;
    }

    protected void delEnvFromTemp() {
        delEnvFromTemp(false);
    }

    /**
     * deletes the envelope Temp file.
     */
    protected void delEnvFromTemp(boolean Override) {
        if (!Override) {
            if (envTempFileName == null) {
                return;
            }

            if (FPMainFrame.cfg.getBinElement(FPConfigFile.SAVE_DEC_ENV, false)) {
                return;
            }
        }

        if (envTempFileName != null) {
            new File(envTempFileName).delete();
        }
    }

    private void trace(String dataOut) {
        // Each line is prefixed with the class tag so this dialog's output can be told apart in
        // the shared log.
        SaveOutput.println("[SignPDFDialog]" + dataOut);
    }
}

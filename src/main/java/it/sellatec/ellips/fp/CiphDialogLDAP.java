/*
 * Swing dialog that collects recipient certificates through a CipherListLDAP panel and then
 * encrypts either one file or a set of files from a directory. The constructors call jbInit to
 * build the buttons and a card panel holding the recipient list. The integer status then steers
 * nextStep, which next() triggers through the hidden forward button. The save button leads to
 * endCiphWizard, which either starts a DeviceChecker first or goes straight to doCipher, where a
 * CiphDirChecker or CiphChecker is started. Hiding the dialog deletes the recipient panel's
 * temporary file and frees the current envelope.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Configurator for encryption.
 * The dialog ask the user for the recipient's certificate properties, then
 * selects the certificates and proceeds with the encryption.
 *
 */
public class CiphDialogLDAP extends CiphDialog implements FPWizard {
	
    /**
     * Recipient panel, created in jbInit. It stays null if building fails, which is why setVisible
     * and setEnabled check it before use.
     */
    CipherListLDAP jPanelRecipientsList = null;


    /**
     * Main frame; cancelOperation calls its exitFP when the dialog was opened from the command
     * line.
     */
    public FPMainFrame DSUmf = null; 
    /**
     * Set only by the directory constructor. When non-null, nextStep skips file-name preparation
     * and doCipher uses the directory checker.
     */
    public String currentDirName = null; 
    /**
     * Files handed unchanged to CiphDirChecker in directory mode.
     */
    File[] filesToCipher = null; 
    

    /** filename of the unencrypted file. */
    protected String unsignedFileName = null;
    /** CRL verification mode. */
    private int CRLVerifyMode;
    
    /**
     * Starts selected but disabled. It becomes usable only when recipients exist (setEnabled) or
     * the done stage is reached.
     */
    JCheckBox jCheckBoxDeleteOrig = new JCheckBox();

    /** the selected recipient certificate. */
    private Certificate encryptionCertificate = null;

    /**
     * Constructor method.
     * Builds the encryption wizard dialog.
     * @param frame the main GUI form
     * @param title title of the wizard (not used)
     * @param modal whether the dialog is modal
     */
    public CiphDialogLDAP(FPMainFrame frame, String title, boolean modal) {
        // Delegates with a null file name, so the title and file name come later from setFileName.
        this(frame, title, modal, null);
    }

    /**
     * Constructor method.
     * Builds the encryption wizard dialog.
     * @param frame the main GUI form
     * @param title title of the wizard (not used)
     * @param modal whether the dialog is modal
     * @param unsignedFileName filename of the file to be encrypted
     */
    public CiphDialogLDAP(FPMainFrame frame, String title, boolean modal, String unsignedFileName) {
        super(frame, modal);
        DSUmf = frame;
        // Kept as the owner window and returned by getFrame.
        parent = frame.getFrame();
        this.unsignedFileName = unsignedFileName;
        // Any exception while building is printed and swallowed, so the constructor can still
        // return a dialog that is only partly built.
        try {
            jbInit();
            pack();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Constructor method.
     * Builds the encryption wizard dialog for the files of a directory.
     * 
     * @param frame the main GUI form
     * @param title title of the wizard (not used)
     * @param modal whether the dialog is modal
     * @param dirName name of the directory to be encrypted
     * @param filesToCipher the files to be encrypted
     */
    public CiphDialogLDAP(FPMainFrame frame, String title, boolean modal, String dirName, File[] filesToCipher) {
        super(frame, modal);
        DSUmf = frame;
        parent = frame.getFrame();
        this.setDirName(dirName);
        this.filesToCipher = filesToCipher;
        try {
            jbInit();
            // Set after jbInit so the directory name follows the localized title; a later
            // setFileName call would replace it.
            this.setTitle(FPMainFrame.dictionary.getString("MainFrame.CiphDirDialog.Title") + " " + dirName);
            pack();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setVisible(boolean b) {
        if(b) {
        	// Packing first makes getWidth and getHeight reflect the current content before
        	// centering.
        	pack();
            // Centers on screen: with a 1920-pixel screen and a 400-pixel dialog, x = 960 - 200 =
            // 760.
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - (this.getWidth() / 2);
            int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - (this.getHeight() / 2);
            this.setLocation(new Point(xPos, yPos));
        }
        super.setVisible(b);
        // Runs after the window is hidden, and only when the panel exists. It removes the panel's
        // temporary file and frees the envelope, if any.
        if(jPanelRecipientsList != null && !b) {
            jPanelRecipientsList.deleteFileFromTemp();
        	if (ciphEnv != null) {
                ciphEnv.free();
            }
        }
    }

    public JFrame getFrame() {
        return parent;
    }

    @Override
    void jbInit() throws Exception {
        // Created first because the card layout below adds it as the "SignersList" card.
        jPanelRecipientsList = new CipherListLDAP(this);

        this.setResizable(true);
        // The window close button does nothing, so closing goes through cancelOperation and its
        // cleanup.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setFont(FPMainFrame.currentFont);
        jPanelCiphDialog.setLayout(borderLayoutCiphDialog);

        jButtonCancel.setEnabled(true);
        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setDoubleBuffered(true);
        jButtonCancel.setText(FPMainFrame.dictionary.getString("CiphDialog.jButtonCancel.label"));
        jButtonCancel.setPreferredSize(new Dimension(100, 25));
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelOperation();
            }
        });

        jButtonForward.setFont(FPMainFrame.currentFont);
        jButtonForward.setText(FPMainFrame.dictionary.getString("CiphDialog.jButtonForward.label"));
        jButtonForward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                nextStep();
            }
        });
        // Hidden but still wired: next() enables it and calls doClick, so nextStep runs through
        // this listener.
        jButtonForward.setVisible(false);

        // Disabled until at least one recipient exists or enableDoneOperation runs.
        jButtonSave.setEnabled(false);
        Font newFont = FPMainFrame.currentFont.deriveFont(Font.BOLD, 12.0f);
        jButtonSave.setFont(newFont);
        jButtonSave.setPreferredSize(new Dimension(100, 25));
        jButtonSave.setText(FPMainFrame.dictionary.getString("MainFrame.jMenuItemCiph.label"));
        jButtonSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                endCiphWizard();
            }

        });

        jLabelOperation.setFont(FPMainFrame.currentFont);
        jLabelOperation.setText("");
        flowLayoutCiphDialog.setAlignment(FlowLayout.RIGHT);
        flowLayoutCiphDialog.setHgap(10);

        jProgressBarRunning.setValue(0);
        jPanelStatus.setLayout(flowLayoutCiphDialog);
        jPanelCiphDialog.add(jPanelStatus, BorderLayout.NORTH);
        jPanelStatus.add(jLabelOperation, null);
        jPanelStatus.add(jProgressBarRunning, null);

        jCheckBoxDeleteOrig.setFont(FPMainFrame.currentFont);
	    jCheckBoxDeleteOrig.setText(FPMainFrame.dictionary.getString("jCheckBoxDeleteOrig.text"));
	    jCheckBoxDeleteOrig.setEnabled(false);
        jCheckBoxDeleteOrig.setSelected(true);
	    jCheckBoxDeleteOrig.addItemListener(new ItemListener() {
	        public void itemStateChanged(ItemEvent e) {
               jCheckBoxDeleteOrig_itemStateChanged(e);
	        }
	    });
        jPanelButton.setLayout(new GridBagLayout());
        // Cancel, save and the delete checkbox sit in columns 0, 1 and 2 of one row; the large
        // left insets push them apart.
        jPanelButton.add(jButtonCancel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 255, 5, 10), 0, 0));
        jPanelButton.add(jButtonSave,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(6, 5, 5, 10), 0, 0));
        jPanelButton.add(jCheckBoxDeleteOrig, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 245, 5, 5), 0, 0));
        
        this.getContentPane().add(jPanelCiphDialog);
        jPanelCiphDialog.add(jPanelButton, BorderLayout.SOUTH);

        jPanelOperation.setLayout(cardLayoutOperation);
        jPanelCiphDialog.add(jPanelOperation, BorderLayout.CENTER);
        jPanelOperation.add("Dimension", jPanelDimension);

        // Two cards are registered, and the recipient list is shown at once; "Dimension" is never
        // shown in this class.
        jPanelOperation.add("SignersList", jPanelRecipientsList);

        cardLayoutOperation.show(jPanelOperation, "SignersList");

        // Ticks every 100 ms to animate the bar. It is not started here; playProgressBar starts it
        // and pauseProgressBar stops it.
        timer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                incrementProgressBar();
            }
        });
    }
    
    /**
     * Traces each change. On deselection it also sets the box to unselected explicitly.
     */
    void jCheckBoxDeleteOrig_itemStateChanged(ItemEvent e) {       
	if (e.getStateChange() == ItemEvent.DESELECTED){	    
	    trace("[jCheckBoxDeleteOrig_itemStateChanged]: deselected");	    
	    jCheckBoxDeleteOrig.setSelected(false);
	} else if (e.getStateChange() == ItemEvent.SELECTED){
	    trace("[jCheckBoxDeleteOrig_itemStateChanged]: Selected");	    
	}
    }

    /**
     * Cancel and the recipient panel always follow b. Save and the delete checkbox follow b only
     * when countRecipients() is above zero; otherwise they are forced off.
     */
    public void setEnabled(boolean b) {
        if(jPanelRecipientsList != null) {
            jPanelRecipientsList.setEnabled(b);
            jButtonCancel.setEnabled(b);
            if(jPanelRecipientsList.countRecipients() > 0) {
                jButtonSave.setEnabled(b);
                jCheckBoxDeleteOrig.setEnabled(b);
            } else {
                jButtonSave.setEnabled(false);
                jCheckBoxDeleteOrig.setEnabled(false);
            }
        }
        super.setEnabled(b);
    }


    /**
     * Loads the recipient certificates.
     * @throws CapiException error loading the certificates
     */
    public void loadCertificates() throws CapiException {
        trace("[loadCertificates] called");
        jPanelRecipientsList.loadCertificates();
    }

    /**
     * Saves the envelope in the format set in the preferences.
     * @param cEnv the envelope to save
     * @param filePath destination path
     * @return 0 on success, otherwise the error code
     */
    public int saveMessage(CiphEnvelope cEnv, String filePath) {
        trace("saveMessage filePath = " + filePath);

        int error = 0;
        try {
            FPConfigFile cfg = FPMainFrame.cfg;
            FPConfigFile cfg1 = FPMainFrame.cfg;
            FPConfigFile cfg2 = FPMainFrame.cfg;
            
            // Mode 1 saves DER (false), mode 2 saves PEM (true), and any other value, including
            // the default, also saves PEM.
            int mode = cfg.getIntElement("prefs.envelope.saveFormat", FPConfigFile.DEF_ENV_SAVE_FORMAT);
            
            switch( mode ) {
            case 1:
                trace("saving in DER format");
                cEnv.save(filePath, false);
                break;
            case 2:
                trace("saving in PEM format");
                cEnv.save(filePath, true);
                break;
            default:
                trace("DEFAULT: saving in PEM format");
                cEnv.save(filePath, true);
                break;
            }
            
        } catch(CapiException capie) {
            // Only CapiException is turned into a returned error code; other exceptions reach the
            // caller.
            return capie.getErrorCode();
        }
        return 0;
    }

    public void pauseProgressBar() {
        timer.stop();
    }

    public void playProgressBar() {
        timer.start();
    }

    public void resetProgressBar() {
        jProgressBarRunning.setValue(0);
    }

    /**
     * Adds 3 and wraps to 0 once past 100. From 0 it shows 3, 6, ... 99, then 102 becomes 0, so
     * 100 is never displayed.
     */
    public void incrementProgressBar() {
        val += 3;
        if(val > 100) {
            val = 0;
        }
        jProgressBarRunning.setValue(val);
    }

    public void resetOperation() {
        setOperation(null);
    }

    public void setOperation(String operation) {
        // A null or empty text is replaced with two spaces, so the label is never set to empty.
        if(operation == null || operation.length() < 1) {
            operation = "  ";
        }
        jLabelOperation.setText(operation);
    }


    void browseFile() {
    	// The current look and feel is saved first so it can be restored after the chooser closes
    	// when Nimbus is forced.
    	LookAndFeel previousLF = UIManager.getLookAndFeel();  
        JFileChooser fd = new JFileChooser();
        try {
        	 if (FPMainFrame.bForceFileChooserNimbus) 
        	 {
        		 fd.updateUI();
        		 // Look-and-feel failures are ignored, and the chooser then opens with whatever
        		 // look and feel is active.
        		 UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());  
        		 FileProtector.refreshUI(fd, false);
        	 }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
        		| UnsupportedLookAndFeelException e) {
		}        
        String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;
        fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFileToCiph.FileDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        fd.setCurrentDirectory(new File(fileSearchPath));

        // When the file selector option is on, custom views go on this chooser and the file system
        // view also goes on the shared FPMainFrame.fileSelector.
        if(FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)) {
            FPFileView fpFV = new FPFileView();
            FPFileSystemView fpSV = new FPFileSystemView();
            FPMainFrame.fileSelector.setFileSystemView(fpSV);
            fd.setFileView(fpFV);
            fd.setFileSystemView(fpSV);
        }

        int returnVal = 0; 
        returnVal = fd.showOpenDialog(this);
        try {
        	if (FPMainFrame.bForceFileChooserNimbus) 
            	UIManager.setLookAndFeel(previousLF);
		} catch (UnsupportedLookAndFeelException e) {
		}

        // On approval the full path becomes the current file and its parent becomes the next
        // starting directory. Cancel or error clears FPMainFrame.doloop.
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            setFileName(fd.getSelectedFile().getAbsolutePath());
            FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
        } else {
            FPMainFrame.doloop = false;
        }
    }


    /**
     * considerTemp is only traced; the result is the same as getFileName().
     */
    public String getFileName(boolean considerTemp) {
    	trace("[getFileName] Called with considerTemp=" + considerTemp);
    	return this.currentFileName;
    }

    public String getFileName() {
        return currentFileName;
    }


    /**
     * The full path is stored, but the title shows only the quoted last segment after FILE_SEP.
     * With "/" as separator, "dir/doc.txt" gives the title plus ` "doc.txt"`; null gives the bare
     * title.
     */
    public void setFileName(String fm) {
        currentFileName = fm;
        int index = -1;
        if(fm == null) {
        	fm = "";
        } else if((index = fm.lastIndexOf(FPMainFrame.FILE_SEP)) == -1) {
            fm = " \"" + fm + "\"";
        } else {
            fm = " \"" + fm.substring(index + 1) + "\"";
        }
        this.setTitle(FPMainFrame.dictionary.getString("MainFrame.CiphDialog.Title") + fm);

    }

    private void setDirName(String dirName) {
		this.currentDirName = dirName;
		
	}
   

    public String getSaveEnvFileName() {
        return saveEnvFileName;
    }


    public void setStatus(int status) {
        this.status = status;
    }

    public void enableNextOperation() {
        jButtonCancel.setEnabled(true);
        jButtonForward.setEnabled(true);
    }

    public void disableNextOperation() {
        jButtonCancel.setEnabled(false);
        jButtonForward.setEnabled(false);
    }

    public void enableCancelOperation() {
        jButtonCancel.setEnabled(true);
    }

    public void enableDoneOperation() {
        jButtonForward.setEnabled(false);
        jButtonCancel.setEnabled(true);
        jButtonSave.setEnabled(true);
        jCheckBoxDeleteOrig.setEnabled(true);
    }

    public void disableDoneOperation() {
        jButtonForward.setEnabled(true);
        jButtonCancel.setEnabled(true);
        jButtonSave.setEnabled(false);
        jCheckBoxDeleteOrig.setEnabled(false);
    }

    /**
     * decide the next step of the encryption wizard to be displayed
     * @param nextStatus the next wizard status
     */
    public void next(int nextStatus) {
        // doClick(0) fires the forward button's listener at once, so the new status is handled by
        // nextStep even though the button is hidden.
        setStatus(nextStatus);
        jButtonForward.setEnabled(true);
        jButtonForward.doClick(0);
    }

    /**
     * prepares and enables the next step of the encryption wizard.
     */
    void nextStep() {
        // Only statuses 0, 7 and 2 do work. Every status, handled or not, ends by re-showing and
        // re-centering the dialog.
        switch(status) {
        case 0: // CHECK_INPUT_FILE
            trace("status: CHECK_INPUT_FILE");
            // Forward and cancel stay off while the input checker runs; it is expected to
            // re-enable them through this dialog.
            disableNextOperation();
            checkerInputFile = new InputFileToCiphChecker(this);
            checkerInputFile.start();
            break;
        case 7: // PREPARE_FILENAME
        	// Focus goes to the first condition field in both modes; directory mode stops here.
        	jPanelRecipientsList.jTextFieldCondition1.requestFocusInWindow();
        	if (currentDirName != null)
        		break;
            trace("status: PREPARE_FILENAME");
            String filename = currentFileName;
            // Both separators are checked and the "/" check runs last, so "C:\a/b.txt" ends as
            // "b.txt".
            if(currentFileName.indexOf("\\") != -1) {
                filename = currentFileName.substring(currentFileName.lastIndexOf("\\") + 1);
            }
            if(currentFileName.indexOf("/") != -1) {
                filename = currentFileName.substring(currentFileName.lastIndexOf("/") + 1);
            }
            // The panel receives the envelope and the bare file name before encryption is launched
            // from it.
            jPanelRecipientsList.setCipheredEnvelope(ciphEnv);
            jPanelRecipientsList.setEncryptedFilename(filename);
            break;
        case 2: // SAVE_ENV
            trace("status: SAVE_ENV");
            // Moves to status 3 and enables save and the delete checkbox; status 3 has no case in
            // nextStep.
            setStatus(3);
            enableDoneOperation();
            break;
        default:
            break;
        }
        setVisible(true);
    }


    public CiphEnvelope getEncryptedEnvelope() {
        return ciphEnv;
    }

    public void setEncryptedEnvelope(CiphEnvelope ee) {
        ciphEnv = ee;
    }


    void cancelOperation() {
        // Only a default branch exists, so every status clears doloop and hides the dialog, which
        // also runs the cleanup in setVisible.
        switch(status) {
        default:
            FPMainFrame.doloop = false;
            this.setVisible(false);
            if(isFromCmd) {
                DSUmf.exitFP(false);
            }
            break;
        }
    }


    void endCiphWizard() {
    	// With delete-original selected, a DeviceChecker is started with this dialog instead of
    	// encrypting directly; otherwise doCipher runs at once.
    	if (jCheckBoxDeleteOrig.isSelected()) {
            //esegue controllo integrità memorie
            DeviceChecker devChk = new DeviceChecker(this);
            devChk.start();
        }
        else {
    		doCipher();
    	}
    }
    
    void doCipher()
    {
    	// Directory mode passes the directory name and file array; single-file mode relies on the
    	// recipient panel alone.
    	if (currentDirName != null)
    	{
    		CiphDirChecker checker = new CiphDirChecker(this, jPanelRecipientsList, currentDirName, this.filesToCipher);
    		checker.start();
    	}
    	else {
    		CiphChecker checker = new CiphChecker(this, jPanelRecipientsList);
        	checker.start();
    	}
    }

    public Timer getTimer() {
        return timer;
    }


    private void trace(String msg) {
        // Every trace line carries the class tag so log output can be told apart.
        SaveOutput.println("[CiphDialogLDAP]" + msg);
    }

    /**
     * Sets the certificate used by the encryption.
     * @param c the certificate used by the encryption routine
     */
    protected void setEncryptionCertificate(Certificate c) {
        // Stored here and read back through getEncryptionCertificate; no method in this class sets
        // it.
        encryptionCertificate = c;
    }

    /**
     * Returns the certificate used by the encryption.
     * @return the certificate used by the encryption routine.
     */
    protected Certificate getEncryptionCertificate() {
        return encryptionCertificate;
    }

}

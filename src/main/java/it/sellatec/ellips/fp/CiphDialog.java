/*
 * Runs a Swing wizard dialog in which the user picks recipients for an input file and saves the
 * encrypted envelope. The status field chooses what nextStep does when the Forward button fires,
 * and next(int) sets that status and fires the button in code, so background checkers can move the
 * wizard along. Cancel, Escape and the window close box all go through cancelOperation, which
 * clears FPMainFrame.doloop and hides the dialog. Hiding deletes the recipient list's temporary
 * files and frees the envelope. A Swing Timer drives a looping progress bar, and static
 * FPMainFrame state (dictionary, font, config, last open path) is read and written.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
* This class represents a <code>JDialog</code> made up as a wizard dialog to drive the user
* through the file encryption operations
*/

public class CiphDialog extends JDialog implements FPWizard {
	
	/*
	 * The current step of the wizard
	 */
	int status = 0;
	
	/**
	 * A reference to the calling <code>JFrame</code>
	*/
    JFrame parent = null;
    /**
    * Used to set the progress bar
    */
    int val = 0;
    /**
    * The timer which drives the scrolling of the progress bar
    */
    public Timer timer = null;
    /**
    * The input file to encrypt
    */
    public String currentFileName = null;

    /**
     * Envelope set through setEncryptedEnvelope; in status 7 it is handed to the recipient list,
     * and it is freed whenever the dialog is hidden while a recipient list exists.
     */
    protected CiphEnvelope ciphEnv = null;
    
  	//whether the operation uses a remote signature token
  	protected boolean isRemoteSign = false;
  	public void setRemoteSign(boolean remoteSign) {
  		isRemoteSign = remoteSign;
  	}
  	public boolean isRemoteSign() { return isRemoteSign; }
  	
  	//Called, if necessary, to release the token
  	protected void setVisibleRemote(boolean visible) {
  		// Acts only when the parent field is an FPMainFrame, and only on hiding a remote-sign
  		// operation; a failed logout still goes on to destroy, and a failed destroy still goes on
  		// to reinitPS.
  		if (!(parent instanceof FPMainFrame)) return;
  		if (!visible && isRemoteSign()) {
  			try {
  				FPMainFrame.cps.logout();
  			} catch (CapiException ce) { ce.printStackTrace(); }
  			
  				try {
  					trace("destroying cps...");
  					FPMainFrame.cps.destroy();
  					trace("cps destroyed");
  				} catch (CapiException ce) { trace("Error while destroying token= " + ApiMessages.getMsg(ce.getErrorCode(), ce.getMessage())); }
  				//Init cps
  				((FPMainFrame) parent).reinitPS();
  		}
  	}
  	
    BorderLayout borderLayoutCiphDialog = new BorderLayout();
	JPanel jPanelCiphDialog = new JPanel() {
		public Insets getInsets(Dimension d) {
			return new Insets(0, 5, 0, 5);
		}
	};
	CardLayout cardLayoutOperation = new CardLayout();
	/**
	 * Reports a fixed 100 by 25 to every caller of getWidth and getHeight, whatever bounds the
	 * layout actually gives it.
	 */
	JButton jButtonCancel = new JButton() {
		public int getWidth() {
			return 100;
		}
		public int getHeight() {
			return 25;
		}
	};
	JButton jButtonForward = new JButton() {
		public int getWidth() {
			return 82;
		}
		public int getHeight() {
			return 25;
		}
	};
	/**
	 * Only the height is fixed here; the width comes from the real bounds.
	 */
	JButton jButtonBack = new JButton() {
		public int getHeight() {
			return 25;
		}
	};
	JButton jButtonSave = new JButton() {
		public int getWidth() {
			return 100;
		}
		public int getHeight() {
			return 25;
		}
	};
	JButton jButtonEnd = new JButton() {
		public int getWidth() {
			return 76;
		}
		public int getHeight() {
			return 25;
		}
	};
	JPanel jPanelButton = new JPanel();
	JPanel jPanelOperation = new JPanel();
	JLabel jLabelOperation = new JLabel();
	FlowLayout flowLayoutCiphDialog = new FlowLayout();
	protected JProgressBar jProgressBarRunning = new JProgressBar();
	JPanel jPanelStatus = new JPanel();
    JPanel jPanelDimension = new JPanel();
    /**
     * Sized at 18 rows by 70 columns for the "Dimension" card.
     */
    JTextArea jTextAreaDimension = new JTextArea(18, 70);
    /**
     * Stays null until jbInit runs, which is why setEnabled and setVisible test it before use.
     */
    CipherList jPanelRecipientsList = null;
    InputFileToCiphChecker checkerInputFile;
    private String		filename = null;

    protected String saveEnvFileName = null;
    
	private int CRLVerifyMode;
	
	/**
	 * Set only by setIsFromCmd; nothing here clears it again.
	 */
	protected boolean isFromCmd = false;

	public static final int
	SAVE_REJECTED = 100;
    
	/**
	 * Maps Escape anywhere in the focused window to cancelOperation, so it acts the same as the
	 * Cancel button; JDialog builds its root pane through this method during construction.
	 */
	@Override
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                cancelOperation();
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        return rootPane;
    }
    
    @Override
    protected void processWindowEvent(WindowEvent we) {
        // Because jbInit sets DO_NOTHING_ON_CLOSE, the close box hides nothing by itself; the hide
        // happens only through cancelOperation.
        super.processWindowEvent(we);
        if (we.getID() == WindowEvent.WINDOW_CLOSING) {
        	cancelOperation();
        }
    }

    /**
     * Runs neither jbInit nor pack, so no components or timer are built, jPanelRecipientsList
     * stays null and the parent field stays null.
     */
    public CiphDialog(FPMainFrame parent, boolean modal) {
        super(parent, modal);
    }

    /**
    * Creates a wizard dialog
    *
    * @param parent a reference to the main frame
    * @param title the title of the dialog
    * @param modal whether the dialog is modal
    */
    public CiphDialog(FPMainFrame parent, String title, boolean modal) {
        super(parent, title, modal);
        // Stores the frame returned by getFrame, not the FPMainFrame itself; setVisibleRemote's
        // instanceof test looks at this stored value.
        this.parent = parent != null ? parent.getFrame() : null;
        try {
            jbInit();
            pack();
        }
        catch (Exception ex) {
            // A failure while building is only printed, so the dialog may be left half built.
            ex.printStackTrace();
        }
    }

    /**
    * Constructs an empty wizard dialog
    */
    public CiphDialog() {
        this(null, "", false);
    }

    /**
    * Invoked when the wizard is made visible.
    * @param visibility if <code>true</code> the wizard is made visible; if <code>false</code> the
    *        wizard is made invisible.
    */
    public void setVisible(boolean visibility) {
        if (visibility) {
            // Centres on the screen after packing; for example a 1920-pixel screen and a 600-pixel
            // dialog give x = 960 - 300 = 660.
            pack();
            int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - getWidth() / 2;
            int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - getHeight() / 2;
            setLocation(new Point(xPos, yPos));
        }

        super.setVisible(visibility);
        
        // Cleanup runs after the dialog is hidden, and only when a recipient list exists.
        if (jPanelRecipientsList != null && !visibility) {
        	jPanelRecipientsList.deleteFileFromTemp();
        	
        	//Remove ciph objects
        	if (ciphEnv != null) {
        		ciphEnv.free();
        	}
        }
    }
    
    public JFrame getFrame() { return parent; }

    /**
    * Initialize the wizard dialog
    */
    void jbInit() throws Exception {
        // The recipient list gets a back reference to this dialog and becomes the "SignersList"
        // card below.
        jPanelRecipientsList = new CipherList(this);
        setResizable(false);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setFont(FPMainFrame.currentFont);
        jPanelCiphDialog.setLayout(borderLayoutCiphDialog);

        jButtonCancel.setEnabled(true);
        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setDoubleBuffered(true);
        jButtonCancel.setPreferredSize(new Dimension(100, 25));
        jButtonCancel.setText(FPMainFrame.dictionary.getString("CiphDialog.jButtonCancel.label"));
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
        // Forward is hidden and not added to any panel; it serves only as the trigger for
        // nextStep, which next(int) fires with doClick.
        jButtonForward.setVisible(false);

        // Save starts disabled; setEnabled or enableDoneOperation turns it on later.
        jButtonSave.setEnabled(false);
        jButtonSave.setFont(FPMainFrame.currentFont);
        jButtonSave.setPreferredSize(new Dimension(100, 25));
        jButtonSave.setText(FPMainFrame.dictionary.getString("CiphDialog.jButtonSave.label"));
        jButtonSave.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                endCiphWizard();
            }
        });

        jLabelOperation.setFont(FPMainFrame.currentFont);
        jLabelOperation.setText("");
        flowLayoutCiphDialog.setAlignment(FlowLayout.RIGHT);
        flowLayoutCiphDialog.setHgap(0);
        jProgressBarRunning.setValue(0);
        jPanelStatus.setLayout(flowLayoutCiphDialog);
        jPanelCiphDialog.add(jPanelStatus, BorderLayout.NORTH);
        jPanelStatus.add(jLabelOperation, null);
        jPanelStatus.add(jProgressBarRunning, null);
        jPanelButton.setLayout(new FlowLayout(FlowLayout.CENTER));
        
        jPanelButton.add(jButtonCancel, null);
        jPanelButton.add(jButtonSave, null);
        getContentPane().add(jPanelCiphDialog);
        jPanelCiphDialog.add(jPanelButton, BorderLayout.SOUTH);
        jPanelOperation.setLayout(cardLayoutOperation);
        jPanelCiphDialog.add(jPanelOperation, BorderLayout.CENTER);
        jPanelOperation.add("Dimension", jPanelDimension);
        jPanelOperation.add("SignersList", jPanelRecipientsList);
        // Only the recipients card is shown at start; the "Dimension" card holds the text area
        // panel.
        cardLayoutOperation.show(jPanelOperation, "SignersList");

        // Ticks every 100 ms once playProgressBar starts it; each tick adds 3, so one sweep of the
        // bar takes about 34 ticks, roughly 3.4 seconds.
        timer = new Timer(100, new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		CiphDialog.this.incrementProgressBar();
        	}
        });
    }
    
    /**
     * Enable the current window
     * @param active if <code>false</code>, disable the current window
     */
    public void setEnabled(boolean active) {
    	// Save follows the recipient count: with no recipients it stays disabled even when active
    	// is true.
    	if (jPanelRecipientsList != null) {
    		jPanelRecipientsList.setEnabled(active);
    		jButtonCancel.setEnabled(active);
    		if (jPanelRecipientsList.countRecipients() > 0) jButtonSave.setEnabled(active);
    		else jButtonSave.setEnabled(false);
    	}
    	super.setEnabled(active);
    }
    
    public void setIsFromCmd() { isFromCmd = true; }
    
    public void loadCertificates() throws CapiException {
    	jPanelRecipientsList.loadCertificates();
	}
	
    /**
     * Returns 0 on success or the CapiException error code; only CapiException is caught, so other
     * exceptions propagate to the caller.
     */
    public int saveMessage(CiphEnvelope env, final String filePath) {
		trace("saveMessage filePath = " + filePath);
		int error = 0;
		try {
			final int saveFormat = FPMainFrame.cfg.getIntElement("prefs.envelope.saveFormat", FPConfigFile.DEF_ENV_SAVE_FORMAT); 
			// Format 1 saves DER (second argument false); 2 and any other value save PEM.
			switch (saveFormat) {
				case 1: 
					trace("saving in DER format");
					env.save(filePath, false); break;
				case 2: 
					trace("saving in PEM format");
					env.save(filePath, true); break;
				default: trace("DEFAULT: saving in PEM format");
					env.save(filePath, true); break;
			}
		} catch (CapiException e) {
			return e.getErrorCode();
		}

		return 0;
	}
    
    public void pauseProgressBar() { timer.stop(); }
    public void playProgressBar() { timer.start(); }

    public void resetProgressBar() {
    	jProgressBarRunning.setValue(0);
    }

    public void incrementProgressBar() {
        // Climbs 3, 6, ..., 99, then 102 exceeds 100 and wraps to 0, so the bar loops without ever
        // reaching 100.
        if ((val += 3) > 100) {
            val = 0;
        }
        jProgressBarRunning.setValue(val);
    }

    public void resetOperation() {
        setOperation(null);
    }

    public void setOperation(String msg) {
        // Null or empty becomes two spaces, so the label keeps a text line's height instead of
        // collapsing.
        if (msg == null || msg.length() < 1) {
            msg = "  ";
        }
        jLabelOperation.setText(msg);
    }
    
    void browseFile() {
    	//Save the current look and feel and switch to Nimbus before opening the JFileChooser
    	LookAndFeel prevLF = UIManager.getLookAndFeel(); 
    	JFileChooser fd = new JFileChooser();
        try {
	        if ( FPMainFrame.bForceFileChooserNimbus ) {
		    	// Failures while switching to Nimbus are swallowed, and the chooser then opens in
		    	// whatever look and feel is active.
		    	fd.updateUI();
		        UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
		        FileProtector.refreshUI(fd, false); 
	        }
    	} catch(ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {}
    	
    	
        String currentPath  = FPMainFrame.LAST_SIGN_OPEN_PATH;
        
        fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFileToCiph.FileDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        fd.setCurrentDirectory(new File(currentPath));
        // When the file selector option is on, the same custom file system view is also set on
        // FPMainFrame.fileSelector.
        if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)){
	    	FPFileView fpFV = new FPFileView();
	    	FPFileSystemView fpSV = new FPFileSystemView();
	    	FPMainFrame.fileSelector.setFileSystemView(fpSV);
	    	fd.setFileView(fpFV);
	    	fd.setFileSystemView(fpSV);
        }
        int returnVal = 0;
        
        returnVal = fd.showOpenDialog(this);
        
        //Restore the previous look and feel after the JFileChooser is closed
        try {
                // Restores only when Nimbus was forced, matching the earlier switch; a failure
                // leaves Nimbus in place.
                if ( FPMainFrame.bForceFileChooserNimbus ) UIManager.setLookAndFeel(prevLF);
        } catch(UnsupportedLookAndFeelException exc) {}
		
        // On approval the path sets the title, and its parent folder becomes the start folder for
        // the next browse; any other result clears doloop.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
        	setFileName(fd.getSelectedFile().getAbsolutePath());
            
            FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
        }
        else {
        	FPMainFrame.doloop = false;
        }
    }
    
    /**
    * Get the input file name
    * @param considerTemp only traced; the current file name is always returned
    * @return the input file name
    */
    public String getFileName(boolean considerTemp) {
    	// considerTemp is only logged; the same currentFileName is returned either way.
    	trace("[getFileName] Called with considerTemp=" + considerTemp);

    	return currentFileName;
    }
    
    public String getFileName() { return currentFileName; }

    /**
    * Set the file name
    * @param fileName the file name
    */
    public void setFileName(String fileName) {
    	// The full path is kept, and the title shows only the last segment; if FILE_SEP is "/",
    	// "/home/u/a.txt" appends " \"a.txt\"", and null appends nothing.
    	currentFileName = fileName;
    	int index = -1;
    	if (fileName == null) fileName = "";
    	else {
    		index = fileName.lastIndexOf(FPMainFrame.FILE_SEP);
			if (index == -1)
				fileName = " \"" + fileName + "\"";
			else {
				fileName = " \"" + fileName.substring(index + 1) + "\"";
			}
    	}
    	setTitle(FPMainFrame.dictionary.getString("MainFrame.CiphDialog.Title")+ fileName);
    }
    
    public String getSaveEnvFileName() { return saveEnvFileName; }
    
    /**
    *	Set the new status of the wizard
    * 	@param status the new status
    */
    public void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * Enable the <i>Cancel</i> and <i>Next</i> button
    */
    public void enableNextOperation() {
    	jButtonCancel.setEnabled(true);
    	jButtonForward.setEnabled(true);
    }
    
    /**
     * Disable the <i>Cancel</i> and <i>Next</i> button
    */
    public void disableNextOperation() {
    	jButtonCancel.setEnabled(false);
    	jButtonForward.setEnabled(false);
    }
    
    /**
     * Enable the <i>Cancel</i> button
    */
    public void enableCancelOperation() {
    	jButtonCancel.setEnabled(true); 
    }
    
    /**
     * Disable the <i>Next</i> button and enable the <i>Cancel</i> and <i>Save</i> button
    */
    public void enableDoneOperation() {
    	jButtonForward.setEnabled(false);
    	jButtonCancel.setEnabled(true);
    	jButtonSave.setEnabled(true);
    }
    
    public void disableDoneOperation() {
    	jButtonForward.setEnabled(true);
    	jButtonCancel.setEnabled(true);
    	jButtonSave.setEnabled(false);
    }
    
    /**
     * Forward is enabled before doClick because doClick does nothing on a disabled button; the
     * click then runs nextStep with the new status.
     */
    public void next(int status) {
    	setStatus(status);
    	jButtonForward.setEnabled(true);
    	jButtonForward.doClick(0);
    }
    
    /**
     * Perform a step forward in the wizard sequence
    */
    void nextStep() {
    	// Status 0 starts the input file checker with Cancel and Forward disabled, 2 moves to 3
    	// and enables Save, 7 passes the envelope and base name to the list; every status then
    	// re-packs, re-centres and shows the dialog.
    	switch (status) {
    	case 0:
    		trace("status: CHECK_INPUT_FILE");
    		disableNextOperation();
    		checkerInputFile = new InputFileToCiphChecker(this);
	        checkerInputFile.start();
    		break;
    		
    	case 2:
    		trace("status: SAVE_ENV");
    		setStatus(3);
    		enableDoneOperation();
    		break;
    		
    	case 7:
    		trace("status: PREPARE_FILENAME");
    		
    		String filename = "";
    		// The forward slash is tested second, so it wins when both separators appear:
    		// "C:\d/x.p7m" gives "x.p7m"; a name with no separator leaves filename empty.
    		if (currentFileName.indexOf("\\") != -1) {
    			filename = currentFileName.substring(currentFileName.lastIndexOf("\\")+1);
    		}
    		if (currentFileName.indexOf("/") != -1) {
    			filename = currentFileName.substring(currentFileName.lastIndexOf("/")+1);
    		}
    		
    		jPanelRecipientsList.setCipheredEnvelope(ciphEnv);
    		jPanelRecipientsList.setEncryptedFilename(filename);
    			    		
    		break;
    	
    	}
        setVisible(true);
    }

    public CiphEnvelope getEncryptedEnvelope() { return ciphEnv; }
    
    public void setEncryptedEnvelope(CiphEnvelope ee) {
    	ciphEnv = ee;
    }

    /**
    * Cancel the wizard and hide the dialog
    */
    void cancelOperation() {
    	switch (status) {
    	// Every status takes the default branch, so cancelling always clears doloop and hides the
    	// dialog.
    	default:
    		FPMainFrame.doloop = false;
    		setVisible(false);
    	}
    }

    /**
    * Start the checker that completes the encryption wizard
    */
    void endCiphWizard() {
        // Each Save click builds and starts a new checker over the current recipient list.
        CiphChecker checker = new CiphChecker(this, jPanelRecipientsList);
        checker.start();
    }
    
    public Timer getTimer() { return timer; }
    
    /**
     * Output lines have no space after the prefix, for example "[CiphDialog]status: SAVE_ENV".
     */
    private void trace(String msg) {
    	SaveOutput.println("[CiphDialog]" + msg);
    }
}

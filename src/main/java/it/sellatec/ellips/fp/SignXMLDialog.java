package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Wizard dialog for signing an XML file. The status field selects what nextStep does, and the
 * signers list panel is the main card.
 */
public class SignXMLDialog extends CiphDialog {
    int status = 0;
    JFrame parent = null;
	int val = 0;  // progress' bar value
	protected SignedXMLEnvelope signXMLEnv = null; // XML Envelope

	protected String envTempFileName = null; // Temporary file name used for storing enveloped data

	/**
	 * Leaves a 5 pixel margin on the left and right only.
	 */
	JPanel jPanelSignDialog = new JPanel() {
		public Insets getInsets() {
			return new Insets(0, 5, 0, 5);
		}
	};

	BorderLayout borderLayoutSignDialog = new BorderLayout();

	CardLayout cardLayoutOperation = new CardLayout();
	JPanel jPanelButton = new JPanel();
	JPanel jPanelOperation = new JPanel();
	JLabel jLabelOperation = new JLabel();
	FlowLayout flowLayoutSignDialog = new FlowLayout();

	private JProgressBar jProgressBarRunning = new JProgressBar();
	JPanel jPanelStatus = new JPanel();
	SignXMLVerifyList jPanelSignersList = null;
	SignedXMLDataChecker checkerVerifyData;
	InputFileXMLChecker checkerInputFile;

    private String filename = null;
       
	private String saveEnvFileName = null;

	private int CRLVerifyMode;
	private boolean isXMLSigned;
	
	//flag used to indicate if we are adding signer to a preexisting PKCS7
	protected boolean addingSigners = false;
 	public static final int SAVE_REJECTED = 100;
	/**
	* Constructor
	*/
	public SignXMLDialog(FPMainFrame frame, boolean modal, String attribute, boolean encrypt) {
		super(frame, modal);
		this.parent = frame.getFrame();
		this.setTitle(FPMainFrame.dictionary.getString("SignXMLDialog.Title"));
		try {
			this.jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	* Constructor
	*/
	public SignXMLDialog(FPMainFrame frame, boolean modal) {
		this(frame, modal, null, false);
	}

  /**
  * Sets dialog visible
  */
  public void setVisible(boolean visible) {
    super.setVisible(visible);
  }

	/**
  * Returns dialog's parent
  */
    public JFrame getFrame() {
      return parent;
    }
    /**
     * The flag only decides whether status 1 starts a SignedXMLDataChecker on the file.
     */
    public void setPKCS7(boolean b){
    	this.isXMLSigned=b;
    }
	
	/**
	* Inits frame with constant data
	*/
	void jbInit() throws Exception{
		// Created first, because setEnabled and the card layout both refer to it.
		jPanelSignersList = new SignXMLVerifyList(this);
		this.setSize(700, 350);
		this.setResizable(false);
		// The window close button does nothing. The dialog is hidden through the cancel button.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setFont(FPMainFrame.currentFont);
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
    // Currently running operation
		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelOperation.setText("");
		// Progress Bar
		flowLayoutSignDialog.setAlignment(FlowLayout.RIGHT);
		flowLayoutSignDialog.setHgap(0);

		jProgressBarRunning.setValue(0);
		jPanelStatus.setLayout(flowLayoutSignDialog);

		getContentPane().add(jPanelSignDialog);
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
		cardLayoutOperation.show(jPanelOperation, "SignersList");

		// Ticks every 100 ms. With steps of 3 the bar wraps after 34 ticks, about 3.4 seconds.
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				incrementProgressBar();
			}
		});

	}

	/**
	* Enables/disables all dialog's components.
	* If set enabled, some components can be then disabled directly by
	* using their setEnabled(false) methods.
	*/
	public void setEnabled(boolean enabled) {
		jPanelSignersList.setEnabled(enabled);
		jButtonCancel.setEnabled(enabled);
		jButtonBack.setEnabled(enabled);
		jButtonForward.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	/**
	 * Loads the signer credentials into the signers list
	 */
	public void loadCredentials() throws CapiException{
		jPanelSignersList.loadCredentials();
	}

	/**
	* Stops progress bar
	*/
	public void pauseProgressBar() {
		timer.stop();
	}

	/**
	* Restarts progress bar
	*/
	public void playProgressBar() {
		timer.start();
	}

	/**
	* Resets progress bar
	*/
	public void resetProgressBar() {
		// Only the bar is cleared. val keeps its count, so the next tick continues from where it
		// stopped.
		jProgressBarRunning.setValue(0);
	}

	/**
	* Updates progress bar
	*/
	public void incrementProgressBar() {
		// From 99 the next step gives 102, which is over 100, so the value restarts at 0.
		val += 3;
		if (val > 100)
			val = 0;
		jProgressBarRunning.setValue(val);
	}

	/**
	* Resets operation indicator
	*/
	public void resetOperation() {
		setOperation(null);
	}

	/**
	* Sets operation indicator
	*/
	public void setOperation(String operation) {
		// A null or empty text is replaced by two spaces, so the label never receives an empty
		// string.
		if (operation == null || operation.length() < 1)
			operation = "  ";
		jLabelOperation.setText(operation);
	}
	
	  /**
	   * Browses and selects file to be opened
	   */
	
	  void browseFile() {
			// If a file or temporary envelope is already set, the chooser is not shown.
			if (getFileName(true) != null) //Se già selezionato esce
				return;
			// Nimbus is applied only while the chooser is built and shown. Afterwards the previous
			// look is restored. If it cannot be set, the chooser keeps the current look.
			LookAndFeel previousLF = UIManager.getLookAndFeel();
			JFileChooser fd = new JFileChooser();
			
			try {
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			  } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
							  | UnsupportedLookAndFeelException e) {
			}
			
			// Serve per sapere da dove cominciare a cercare
			String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;
			FPFileFilter filter = new FPFileFilter();
			filter.addExtension(FPMainFrame.cfg.getElement("xml.extension", "xml"));
			filter.setDescription(FPMainFrame.dictionary.getString("InputFile.XMLExtension.label"));
			fd.addChoosableFileFilter(filter);
			//Procediamo a selezionare
			fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFile.FileXMLDialog.title"));
			fd.setFont(FPMainFrame.currentFont);
			fd.setCurrentDirectory(new File(fileSearchPath));
			int returnVal = 0;
	
			returnVal = fd.showOpenDialog(this);
			try {
				  UIManager.setLookAndFeel(previousLF);
			  } catch (UnsupportedLookAndFeelException e) {
			}
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				setFileName(fd.getSelectedFile().getAbsolutePath());
				// The chosen folder becomes the starting point for both later open and later save
				// dialogs.
				FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
				FPMainFrame.LAST_SIGN_SAVE_PATH = FPMainFrame.LAST_SIGN_OPEN_PATH;
			}
	 }

	/**
	* Gets filename of file to be opened
	*/
	public String getFileName() {
		return getFileName(false); // Do not consider temporary filename
	}
	
	/**
	* Gets filename of file to be opened
	*/
	public String getFileName(boolean considerTemp) {
		trace("[getFileName] Called with considerTemp=" + considerTemp);
		// A temporary envelope name, when set, wins over the file the user selected.
		if(considerTemp) {
			if(envTempFileName != null)
				return envTempFileName;
		}
		return currentFileName;
	}

	// Sets the current filename and shows it in the dialog title
	public void setFileName(String fileName) {
		currentFileName = fileName;

		int index = -1;
		// The title shows only the part after the last FILE_SEP, in quotes. For example, with "/"
		// as FILE_SEP, "/tmp/a.xml" adds "a.xml" in quotes to the title.
		if (fileName == null)
			fileName = "";
		else if ((index = fileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1)
			fileName = " \"" + fileName + "\"";
		else
			fileName = " \"" + fileName.substring(index + 1) + "\"";
		setTitle(FPMainFrame.dictionary.getString("SignXMLDialog.Title") + fileName);
	}

	// Returns saveEnvFileName instead of simple filename
	public String getSaveEnvFileName() {
		return saveEnvFileName;
	}

	// Stabilita quale pannello si sta visualizzando
	public void setStatus(int status){
		this.status=status;	
	}

	/** 
         * Enables next operation by enabling Forward Button
	 */
	public void enableNextOperation() {
		jButtonCancel.setEnabled(true);
		jButtonForward.setEnabled(true);
	}

	/** 
         * Disables next operation by disabling Forward Button
	 */
	public void disableNextOperation() {
		jButtonCancel.setEnabled(false);
		jButtonForward.setEnabled(false);
	}

	/** 
         * Used when operations are finished. Displays no possible operations
	 */
	public void enableCancelOperation() {
		jButtonCancel.setEnabled(true);
	}

	/** 
         * Allows only Closing of the Dialog
	 */
	public void enableDoneOperation() {
	  jButtonCancel.setEnabled(true);
	}

	public void next(int nextStatus){
		this.setStatus(nextStatus);
		nextStep();
	}
	
	//Operazioni più importanti da svolgere
	/**
	 * This method determines what to compute depending by the current status.
	 * Switching between frames is mapped on this method too.
	 */
	void nextStep() {
	  // Status 0 checks the input, 1 lists signers, 2 moves to 3, 7 prepares recipients, and 8
	  // does nothing. Any other value only shows the dialog again.
	  switch(status) {
		case 0:
			trace("status: CHECK_INPUT_FILE");
			disableNextOperation();
			checkerInputFile = new InputFileXMLChecker(this);
			checkerInputFile.start();
	  		break;	
		case 1:
			trace("status: LIST_SIGNERS");
			enableNextOperation();
			String filename = "";
				// A "/" found later overrides the "\" result. A name with neither separator leaves
				// filename empty.
				if (currentFileName.indexOf("\\") != -1) {
					filename = currentFileName.substring(currentFileName.lastIndexOf("\\") + 1);
				}
				if (currentFileName.indexOf("/") != -1) {
					filename = currentFileName.substring(currentFileName.lastIndexOf("/") + 1);
				}
			jPanelSignersList.setSignedXMLEnvelope(signXMLEnv);  
			jPanelSignersList.setSignedFilename(filename, !addingSigners);
			cardLayoutOperation.show(jPanelOperation, "SignersList");
			if (isXMLSigned){					
				checkerVerifyData = new SignedXMLDataChecker(this, jPanelSignersList);
				checkerVerifyData.start();
			}
			break;
		case 2:
			trace("status: SAVE_ENV");
			setStatus(3);
			enableDoneOperation();
			break;
		case 7:
			trace("status: PREPARE FILENAME");
			String filename1 = "";
			if (currentFileName.indexOf("\\") != -1) {
				filename1 = currentFileName.substring(currentFileName.lastIndexOf("\\") + 1);
			}
			if (currentFileName.indexOf("/") != -1) {
				filename1 = currentFileName.substring(currentFileName.lastIndexOf("/") + 1);
			}
			trace("[nextStep] filename : "+filename1+" e addingSigner: "+addingSigners);
			// The configured signed extension is removed case-insensitively, and only when adding
			// signers. For example, "doc.xml.P7M" becomes "doc.xml".
			if (filename1.toUpperCase().endsWith("."+FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase()) && addingSigners) {
				filename1 = filename1.substring(0, filename1.length() -
						FPMainFrame.cfg.getElement("signed.extension", "p7m").length() - 1);
			}
			jPanelRecipientsList.setCipheredEnvelope(ciphEnv);
			jPanelRecipientsList.setEncryptedFilename(filename1);
			// The recipients card replaces the signers card, and Back replaces Forward.
			jPanelOperation.remove(jPanelSignersList); 
			jPanelOperation.add("RecipientList", jPanelRecipientsList);
			cardLayoutOperation.show(jPanelOperation, "RecipientList");
			jPanelButton.remove(jButtonForward);
			jPanelButton.add(jButtonBack, null);
			break;
		case 8:
			trace("status: SAVE TEMP");
			break;
		}
		setVisible(true);
	}	

	public SignedXMLEnvelope getSignedEnvelope() {
		return signXMLEnv;
	}

	public void setSignedEnvelope(SignedXMLEnvelope se) {
		signXMLEnv = se;
	}

	/**
	* Cancel operation: when some operation is running, allows to stop it
	*/

	void cancelOperation() {
		// Every status ends the same way: the dialog is hidden.
		switch (status) {
		default : setVisible(false); break;
		}
	}

	//Finisce il wizard dando il messaggio che tutto è bene
	void endSignXMLWizard() {
		// The buttons are disabled before the message, so nothing can be started while it is open.
		jButtonForward.setEnabled(false);
		jButtonCancel.setEnabled(false);
		JOptionPane.showMessageDialog(
			this,
			FPMainFrame.dictionary.getString("SaveEnv.XMLSaving.ok"),
			FPMainFrame.dictionary.getString("SaveEnv.XMLSaving.title"),
			JOptionPane.INFORMATION_MESSAGE);
		setVisible(false);
	}

	/**
	* Returns timer field
	*/
	public Timer getTimer() {
		return timer;
	}
  
	protected void delEnvFromTemp(){ this.delEnvFromTemp(false); }

	// Deletes the temporary envelope unless it must be kept (SAVE_DEC_ENV), or always when forced
	protected void delEnvFromTemp(boolean forceDelete){
		if (forceDelete==false && (envTempFileName==null || FPMainFrame.cfg.getBinElement(FPConfigFile.SAVE_DEC_ENV, false))) return;
		// This null check is needed because forceDelete skips the one above.
		if (envTempFileName!=null) (new File(envTempFileName)).delete();
	}

  /*
   * Prints an entry in the standard log
   */
  private void trace(String msg){
   SaveOutput.println("[SignXMLDialog]" + msg);
  }
}

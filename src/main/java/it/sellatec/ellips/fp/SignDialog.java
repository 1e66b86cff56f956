package it.sellatec.ellips.fp;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class SignDialog extends CiphDialog {

	/**
	 * Status 0 makes the first nextStep call check the input file.
	 */
	int status = 0;			// initialized to 0 steps

	public FPMainFrame DSUmf = null;

	int val = 0;
	protected SignEnvelope signEnv = null; 	// signed envelope [to check the signature]

	protected String envTempFileName = null;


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

	SignVerifyList jPanelSignersList = null;
	SignedDataChecker	checkerVerifyData;
	InputFileChecker checkerInputFile;
	SaveEnvChecker checkerSaveEnv;

	private String dataFileName = null;
	private String saveEnvFileName = null;

	protected boolean cmdP7SignFile  = false; // true when called by command line
	protected boolean isPKCS7  = false;
	protected boolean isDnD  = false;		  // true when called by DnD
	private boolean detached = false;
	protected boolean addingSigners = false;

	protected boolean genMixedEnv = false;

	public static final int SAVE_REJECTED = 100;
	private static final String SIGNED_PREFIX = "signed_";

	// validità della firma
	private boolean isSignValid = false;

	public SignDialog(FPMainFrame f, boolean modal, String filename, boolean encrypt) {
		super(f, modal);
		parent = f.getFrame();
		DSUmf = f;

		this.genMixedEnv = encrypt;

		// Imposto il titolo in base al tipo di operazione
		if(genMixedEnv)
			setTitle(FPMainFrame.dictionary.getString("SignCiphDialog.Title"));
		else
			setTitle(FPMainFrame.dictionary.getString("SignDialog.Title"));

		// Inizializzo l'interfaccia
		try {
			// A failure while building the UI is only printed, and the dialog is still
			// constructed.
			jbInit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setta la validità della firma
	 *
	 * @param isValid : true-false
	 */
	protected void setSignValid(boolean isValid) {
		this.isSignValid = isValid;
	}

	public SignDialog(FPMainFrame f, boolean modal) {
		this(f, modal, null, false);
	}

	public SignDialog(FPMainFrame f, boolean modal, boolean encrypt) {
		this(f, modal, null, encrypt);
	}


	/**
	 * Intercetto la chiamata che imposta l'oggetto visibile.
	 */
	public void setVisible(boolean visible) {

		// se è una firma da comando o da trascinamento allora non
		// mostro la gui a meno che non sono (p7sign/p7encrypt)
		if (visible && (cmdP7SignFile || isDnD) && !isPKCS7)
			return;

		super.setVisible(visible);

		// Se il dialog non è visibile ripulisco la gui
		if(!visible) {
			jPanelSignersList.deleteFileFromTemp();
			if(signEnv != null)
				signEnv.free();

			// cancello l'envelope temporaneo
			delEnvFromTemp();
		}

		setVisibleRemote(visible);
	}


	public JFrame getFrame() {
		return parent;
	}


	public SignVerifyList getPanelSignersList() {
		return jPanelSignersList;
	}


	public void setPKCS7(boolean flag) {
		this.isPKCS7 = flag;

		// Turning PKCS#7 off in command-line or drag-and-drop mode hides the dialog at once, which
		// also runs the cleanup in setVisible.
		if (!isPKCS7 && (cmdP7SignFile || isDnD))
			setVisible(false);
	}

	protected boolean askSignInternalExternMode  = true;

	protected void askSignInternalExternMode(boolean val) {
		askSignInternalExternMode = val;
	}

	protected boolean askAlwaysInputFile = false;

	protected void askAlwaysInputFile(boolean val) {
		askAlwaysInputFile = val;
	}

	protected boolean performCiphLDAP = false;

	protected void performCiphLDAP(boolean val) {
		performCiphLDAP = val;
	}

	//Esecuzione della progress bar
	private JProgressBar jProgressBar = null;
	JDialog dialogProgress = null;

	private boolean setSignAndTimeStamp = false;
	
	
	/**
	 * Metodo che si occupa di far partire la barra di Progresso
	 *
	 */
	public void runProgressBar()
	{

		jProgressBar = new JProgressBar(SwingConstants.HORIZONTAL);
		jProgressBar.setIndeterminate(true);

		JLabel label1 = new JLabel( FPMainFrame.dictionary.getString("SignDialog.File.Signing") + " " + getNameOfFile(currentFileName) + "...");

		label1.setFont(FPMainFrame.currentFont);

		// Parentless and non-modal, so showing it does not block the caller. It is centred on the
		// screen after packing.
		dialogProgress = new JDialog((JFrame) null,FPMainFrame.dictionary.getString("SignDialog.Operation.Signing"),false);

		// Costruisco il dialog per l'esecuzione
		JPanel dialogPane = new JPanel();
		JPanel contentPanel = new JPanel();

		 //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout)contentPanel.getLayout()).columnWidths = new int[] {0, 0, 0, 0};
                ((GridBagLayout)contentPanel.getLayout()).rowHeights = new int[] {0, 0, 0, 0};
                ((GridBagLayout)contentPanel.getLayout()).columnWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};
                ((GridBagLayout)contentPanel.getLayout()).rowWeights = new double[] {0.0, 0.0, 0.0, 1.0E-4};

                //---- label1 ----
                contentPanel.add(label1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));

                 contentPanel.add(jProgressBar, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 5, 5), 0, 0));

            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);
        }


		dialogProgress.getContentPane().add(dialogPane, BorderLayout.CENTER);
		//pack the dialog and show it

		dialogProgress.pack();

		dialogProgress.setLocationRelativeTo(null);

		dialogProgress.setVisible(true);
	}


	/**
	 * Metodo che si occupa di recuperare il solo nome del file di input
	 *
	 * @param fileName - path del file
	 * @return il nome del file tra virgolette, null se il path è vuoto
	 */
	protected static String getNameOfFile(String fileName)
	{
		int idx = -1;

		// Null or empty input gives null. Otherwise the text after the last FILE_SEP is returned
		// in double quotes, e.g. with "/" as separator "/home/u/a.pdf" gives "\"a.pdf\"".
		if(fileName == null || fileName.equals(""))
			return null;

		if((idx = fileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1)
            fileName = "\"" + fileName + "\"";
        else
        	fileName = "\"" + fileName.substring(idx + 1) + "\"";

		return fileName;
    }


	/**
	 * Stop della progres bar
	 *
	 */
	public void  stopProgressBar()
	{
		// Safe to call before runProgressBar. Only the most recent progress dialog is disposed.
		if(dialogProgress != null)
			dialogProgress.dispose();
	}



	void jbInit() throws Exception {

		jPanelSignersList = new SignVerifyList(this);
		this.setSize(700, 350);
		this.setResizable(false);
		// The window's close button does nothing. Cancel is the exit path, and it hides the dialog
		// so the temp cleanup runs.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setFont(FPMainFrame.currentFont);

		jPanelSignDialog.setLayout(borderLayoutSignDialog);

		//   ****** Button JButtonCancel ******
		jButtonCancel.setEnabled(true);
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setDoubleBuffered(true);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonCancel.label"));
		jButtonCancel.setPreferredSize(new Dimension(100, 25));

		// Inner class che gestisce il click - SignDialog.this
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				cancelOperation();
			}
		});

		//   ****** Button JButtonForward ******
		jButtonForward.setFont(FPMainFrame.currentFont);
		jButtonForward.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonForward.label"));
		jButtonForward.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// step 8: salvataggio della busta firmata prima della cifratura
				status = 8;
				nextStep();
			}
		});

		//   ****** Button JButtonBack (torna indietro) ******
		jButtonBack.setFont(FPMainFrame.currentFont);
		jButtonBack.setText(FPMainFrame.dictionary.getString("CiphDialog.jButtonBack.label"));
		jButtonBack.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Going back discards the intermediate envelope even when the config asks to keep
				// it, since a new one is produced on the next forward.
				delEnvFromTemp(true);

				jPanelRecipientsList.deleteFileFromTemp();
				// Step 7 removed the signers list from the card panel, so it must be re-added
				// before its card can be shown again.
				jPanelOperation.remove(jPanelRecipientsList);
				jPanelOperation.add("SignersList", jPanelSignersList);
				cardLayoutOperation.show(jPanelOperation, "SignersList");
				jPanelRecipientsList = null;
				jPanelButton.remove(jButtonSave);
				jPanelButton.remove(jButtonBack);
				jPanelButton.add(jButtonForward);
				jPanelButton.repaint();
				SignDialog.this.setVisible(true);
			}
		});


		//   ****** Button JButtonSave ******
		jButtonSave.setFont(FPMainFrame.currentFont);
		jButtonSave.setPreferredSize(new Dimension(100, 25));
		jButtonSave.setText(FPMainFrame.dictionary.getString("SignDialog.ButtonSave.label"));
		// Inner class che gestisce il click
		jButtonSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// controllo se e' firma oppure firma+cifra
				if(!genMixedEnv)
					endSignWizard();
				else
					endCiphWizard();
			}
		});
		jButtonSave.setEnabled(false);

		//Panel di Operazione
		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelOperation.setText("");
		flowLayoutSignDialog.setAlignment(FlowLayout.RIGHT);
		flowLayoutSignDialog.setHgap(0);
		jProgressBarRunning.setValue(0);

		jPanelStatus.setLayout(flowLayoutSignDialog);
		this.getContentPane().add(jPanelSignDialog);

		jPanelSignDialog.add(jPanelButton, BorderLayout.SOUTH);
		jPanelButton.add(jButtonCancel, null);

		// Sign-then-encrypt starts with Forward. Plain signing goes straight to Save.
		if(genMixedEnv)
			jPanelButton.add(jButtonForward, null);
		else
			jPanelButton.add(jButtonSave, null);

		jPanelSignDialog.add(jPanelStatus, BorderLayout.NORTH);

		jPanelStatus.add(jLabelOperation, null);
		jPanelStatus.add(jProgressBarRunning, null);

		jPanelDimension.add(jTextAreaDimension);

		jPanelOperation.setLayout(cardLayoutOperation);
		jPanelSignDialog.add(jPanelOperation, BorderLayout.CENTER);
		jPanelOperation.add("Dimension", jPanelDimension);
		jPanelOperation.add("SignersList", jPanelSignersList);
		// visualizzo appena il pannello delle liste dei mittenti
		cardLayoutOperation.show(jPanelOperation, "SignersList");

		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				incrementProgressBar();
			}
		});
	}

	/**
	 * Metodo che disabilita/abilita le funzionalità di gestione della finestra
	 *
	 */
	public void setEnabled(boolean enabled) {

		// Same suppression rule as setVisible: enabling is ignored when the dialog is hidden by
		// mode.
		if (enabled && (cmdP7SignFile || isDnD) && !isPKCS7)
			return;

		jPanelSignersList.setEnabled(enabled);
		jButtonCancel.setEnabled(enabled);
		jButtonBack.setEnabled(enabled);
		jButtonForward.setEnabled(enabled);

		// Save follows the enabled state only once new signers exist. Otherwise it keeps its
		// current state, which starts disabled.
		if(jPanelSignersList.hasNewSigners())
			jButtonSave.setEnabled(enabled);

		super.setEnabled(enabled);
	}


	public void loadCredentials() throws CapiException {
		jPanelSignersList.loadCredentials();
	}


	/**
	 * Saves the envelope to file in the configured format
	 *
	 * @param sEnv
	 * @param filePath
	 *
	 * @return 0 on success, otherwise the error code
	 *
	 */
	public int saveMessage(SignEnvelope sEnv, String filePath) {

		trace("saveMessage filePath = " + filePath);

		int error = 0;
		try {
			// mode can be DER (1) or PEM (2)
			int mode = FPMainFrame.cfg.getIntElement("prefs.envelope.saveFormat", FPConfigFile.DEF_ENV_SAVE_FORMAT);

			// write to file
			switch (mode) {
				case 1 :
					trace("saving in DER format");
					sEnv.save(filePath, false);
					break;

				case 2 :
					trace("saving in PEM format");
					sEnv.save(filePath, true);
					break;

				default :
					trace("DEFAULT: saving in PEM format");
					sEnv.save(filePath, true);
					break;
			}
			return 0;
		} catch (CapiException e) {
			return e.getErrorCode();
		}
	}

	
	/**
	 * Sets pause status on progress bar
	 *
	 */
	public void pauseProgressBar() {
		timer.stop();
	}


	/**
	 * Starts progress bar
	 *
	 */
	public void playProgressBar() {
		timer.start();
	}


	/**
	 * Resets progress bar
	 *
	 */
	public void resetProgressBar() {
		jProgressBarRunning.setValue(0);
	}


	/**
	 * Increments operation status on progess bar
	 *
	 */
	public void incrementProgressBar() {
		// Called every 100 ms by the timer, so the bar climbs 3, 6, ..., 99. The next tick reaches
		// 102 and wraps to 0, giving a cycle of 34 ticks, about 3.4 seconds.
		val += 3;
		if(val > 100)
			val = 0;
		jProgressBarRunning.setValue(val);
	}


	/**
	 * Resets operation status message
	 *
	 */
	public void resetOperation() {
		setOperation(null);
	}


	/**
	 * sets operation status message
	 *
	 * @param operation
	 *
	 */
	public void setOperation(String operation) {
		// Null or empty text becomes two spaces so the label does not collapse.
		if ((operation == null) || (operation.length() < 1))
			operation = "  ";
		jLabelOperation.setText(operation);
	}


	/**
	 *  open file chooser
	 *
	 */
	void browseFile() {
	// Se il filename non è null allora è già stato impostato
		if(getFileName(true) != null)
			return;

		// Save current L&F to restore it later
		LookAndFeel previousLF = UIManager.getLookAndFeel();

        	JFileChooser fd = new JFileChooser();
    		try
    		{
            	if(FPMainFrame.bForceFileChooserNimbus
            			&& !Platform.isMac())
            	{
            			fd.updateUI();

            			UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
            			FileProtector.refreshUI(fd, false);
            	}
    		}
    		catch (ClassNotFoundException | InstantiationException | IllegalAccessException
    				| UnsupportedLookAndFeelException e)
    		{
    				// ignore
    		}

		// search fileToSign in last opened path
		String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;

		trace("fileSearchPath " + fileSearchPath);

		// imposto il titolo in base al tipo di oggetto
		if(genMixedEnv)
			fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFile.FileDialogMix.title"));
		else
			fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFile.FileDialog.title"));

		fd.setFont(FPMainFrame.currentFont);
		fd.setCurrentDirectory(new File(fileSearchPath));

		// if the fileSelector is on init the filters
		if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)) {
			FPFileView fpFV = new FPFileView();
			FPFileSystemView fpSV = new FPFileSystemView();
			FPMainFrame.fileSelector.setFileSystemView(fpSV);
			fd.setFileView(fpFV);
			fd.setFileSystemView(fpSV);
		}

		int returnVal = 0;
		returnVal = fd.showOpenDialog(this);

		try
		{
	    	if(FPMainFrame.bForceFileChooserNimbus
	    			&& !Platform.isMac())
	    	{
	        	UIManager.setLookAndFeel(previousLF);
			}
		}
		catch (UnsupportedLookAndFeelException e)
		{
			// ignore
		}

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// file path
			setFileName(fd.getSelectedFile().getAbsolutePath());

			// save file path
			FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
			FPMainFrame.LAST_SIGN_SAVE_PATH = FPMainFrame.LAST_SIGN_OPEN_PATH;
		} else {
			// thread exit
			FPMainFrame.doloop = false;
		}
	}


	/**
	 *  open file chooser
	 *
	 */
	void browseDataFile() {
		// Se il filename non è null allora è già stato impostato
		if(getDataFileName() != null)
			return;

		LookAndFeel previousLF = UIManager.getLookAndFeel();

		JFileChooser fd = new JFileChooser();
        try
        {
			if(FPMainFrame.bForceFileChooserNimbus)
			{
					fd.updateUI();

					UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
					FileProtector.refreshUI(fd, false);
			}
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e)
		{
				// ignore
		}

		// search fileToSign in last opened path
		String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;

		fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFile.DetachFileDialog.title"));
		fd.setFont(FPMainFrame.currentFont);
		fd.setCurrentDirectory(new File(fileSearchPath));

		// if the fileSelector is on init the filters
		if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)) {
			FPFileView fpFV = new FPFileView();
			FPFileSystemView fpSV = new FPFileSystemView();
			FPMainFrame.fileSelector.setFileSystemView(fpSV);
			fd.setFileView(fpFV);
			fd.setFileSystemView(fpSV);
		}

		int returnVal = 0;
		returnVal = fd.showOpenDialog(this);

		try
		{
			if(FPMainFrame.bForceFileChooserNimbus)
			{
	        	UIManager.setLookAndFeel(previousLF);
			}
		}
		catch (UnsupportedLookAndFeelException e)
		{
			// ignore
		}

		// On cancel the data file name stays null and the loop flag is left unchanged.
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			// file path
			setDataFileName(fd.getSelectedFile().getAbsolutePath());

			// save file path
			FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
		}
	}


	public String getFileName() {
		return getFileName(false);
	}


	/**
	 * Returns the file name to use according to the state of the dialog
	 *
	 * @param considerTemp
	 * @return The filename to use
	 */
	public String getFileName(boolean considerTemp)
	{
		trace("[getFileName] Called with considerTemp="+considerTemp);

		if (considerTemp)
			if (envTempFileName!=null)
				return envTempFileName;

		return currentFileName;
	}


	public String getDataFileName() {
		return dataFileName;
	}


	/**
	 * Sets file name
	 *
	 * @param _fileName
	 */
	public void setFileName(String _fileName) {
		this.currentFileName = _fileName;
		int idx = -1;

		// The title suffix is a space plus the quoted base name. A null name leaves the plain
		// title.
		if(_fileName == null)
			_fileName = "";
		else if ((idx = currentFileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1)
			_fileName = " \"" + _fileName + "\"";
		else
			_fileName = " \"" + _fileName.substring(idx + 1) + "\"";

		if(this.detached)
		{
			if(genMixedEnv)
				setTitle(FPMainFrame.dictionary.getString("SignCiphDialog.detach.Title") + _fileName);
			else
				setTitle(FPMainFrame.dictionary.getString("SignDialog.detach.Title") + _fileName);
		}
		else
		{
			if(genMixedEnv)
				setTitle(FPMainFrame.dictionary.getString("SignCiphDialog.Title") + _fileName);
			else
			{
				// Timestamp signing changes only the title of the plain, non-detached signing
				// dialog.
				if( !setSignAndTimeStamp )
					setTitle(FPMainFrame.dictionary.getString("SignDialog.Title") + _fileName);
				else
					setTitle(FPMainFrame.dictionary.getString("SignTSDialog.Title") + _fileName);
			}
		}
	}


	public void setDataFileName(String dfileName) {
		dataFileName = dfileName;
	}


	public void setDetached() {
		detached = true;
		int idx = -1;
		String _fileName = currentFileName;

		if(_fileName == null)
			_fileName = "";
		else if ((idx = _fileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1)
			_fileName = " \"" + _fileName + "\"";
		else
			_fileName = " \"" + _fileName.substring(idx + 1) + "\"";

		if(genMixedEnv)
			setTitle(FPMainFrame.dictionary.getString("SignCiphDialog.detach.Title") + _fileName);
		else
			setTitle(FPMainFrame.dictionary.getString("SignDialog.detach.Title") + _fileName);
	}


	public String getSaveEnvFileName() {
		return saveEnvFileName;
	}


	public boolean isEncrypt() {
		return genMixedEnv;
	}


	/**
	 * Sets status of operation
	 *
	 */
	public void setStatus(int _status) {
		this.status = _status;
	}


	/**
	 * Enables next operation
	 *
	 */
	public void enableNextOperation() {
		jButtonCancel.setEnabled(true);
		jButtonForward.setEnabled(true);
	}


	/**
	 * Disables next operation
	 *
	 */
	public void disableNextOperation() {
		jButtonCancel.setEnabled(false);
		jButtonForward.setEnabled(false);
	}


	/**
	 * Enables cancel operation
	 *
	 */
	public void enableCancelOperation() {
		jButtonCancel.setEnabled(true);
	}


	/**
	 * Enables done operation
	 *
	 */
	public void enableDoneOperation() {
		jButtonCancel.setEnabled(true);
		jButtonSave.setEnabled(true);
	}


	// ----------------------------------------------------------------------
	// Routine richiamate dopo un'operazione parallela di check
	// ----------------------------------------------------------------------

	/**
	 * Next operation ended successfully
	 *
	 */
	public void next(int newStatus) {
		// Called by the background checkers when they finish, to move the wizard on.
		setStatus(newStatus);
		nextStep();
	}


	/**
	 * Command line signing
	 *
	 */
	protected void setCmdSign(boolean cmd) {
		this.cmdP7SignFile = cmd;
	}


	/**
	 * Drag and Drop signing
	 *
	 */
	protected void setDnD(boolean dnd) 	{
		isDnD = dnd;
	}


	/**
	 * Next step of the Wizard
	 *
	 */
	void nextStep() {

		// Wizard states: 0 checks input, 1 lists signers, 2 enables saving, 7 lists recipients, 8
		// saves the signed envelope before encryption, 9 prepares encryption. Any other value,
		// including the 3 set by step 2, only redisplays the dialog.
		switch (status) {

		//
		// STEP 0		controlla file input
		//
		case 0 : {
			trace("status: CHECK_INPUT_FILE");
			disableNextOperation();
			checkerInputFile = new InputFileChecker(this);
			checkerInputFile.start();

			break;
		}

		//
		// STEP 1
		//		mostra lista mittenti
		//
		case 1 : {
			trace("status: LIST_SIGNERS");

			enableNextOperation();
			String filename = currentFileName;

			// The "/" check runs second, so when a path holds both separators the text after the
			// last "/" wins. With neither separator, the whole name is kept.
			if(currentFileName.indexOf("\\") != -1)
				filename = currentFileName.substring(currentFileName.lastIndexOf("\\") + 1);
			if(currentFileName.indexOf("/") != -1)
				filename = currentFileName.substring(currentFileName.lastIndexOf("/") + 1);

			// setta l'envelope
			jPanelSignersList.setSignedEnvelope(signEnv);
			// si occupa di chiedere a che output deve salvare
			jPanelSignersList.setSignedFilename(filename, !addingSigners);
			cardLayoutOperation.show(jPanelOperation, "SignersList");

			// Se è stata richiesta la firma/controfirma di un P7 "ancora da firmare" devo controllare
			// se le firme presenti sul P7 sono ancora valide
			if(isPKCS7) {
				// Existing signatures on the PKCS#7 are checked in a background thread while the
				// list is shown.
				checkerVerifyData = new SignedDataChecker(this, jPanelSignersList);
				checkerVerifyData.start();
			}

			// Da riga di comando o da trascinamento aggiungo subito il firmatario
			if(cmdP7SignFile || isDnD) {
				getPanelSignersList().addSignerOperation();
			}

			break;
		}

		//
		// STEP 2
		//		salva la busta in un file
		//

		case 2 :
		{
			trace("status: SAVE_ENV");
			// Status moves to 3, which nextStep treats as a no-op. Saving is then started only by
			// the Save button.
			setStatus(3);
			enableDoneOperation();
			break;
		}

		//
		// STEP 7
		//		mostra lista destinatari
		//
		case 7: {	// list recipients

			String filename = currentFileName;

			// Same name extraction as step 1. The "/" check runs second and overrides the "\\"
			// result.
			if(currentFileName.indexOf("\\") != -1)
				filename = currentFileName.substring(currentFileName.lastIndexOf("\\") + 1);
			if(currentFileName.indexOf("/") != -1)
				filename = currentFileName.substring(currentFileName.lastIndexOf("/") + 1);

			trace("[nextStep] filename : " + filename + " e addingSigner: " + addingSigners);

			// When adding signers to an existing envelope, the signed extension is stripped before
			// naming the encrypted output. The match ignores case. Example: "doc.pdf.P7M" with
			// extension "p7m" gives "doc.pdf", removing the extension length plus one for the dot.
			if(filename.toUpperCase().endsWith("." + FPMainFrame.cfg.getElement("signed.extension",
					"p7m").toUpperCase()) && addingSigners)
				filename = filename.substring(0, filename.length()
						- FPMainFrame.cfg.getElement("signed.extension",	"p7m").length() - 1);

			jPanelRecipientsList.setCipheredEnvelope(ciphEnv);
			jPanelRecipientsList.setEncryptedFilename(filename);
			jPanelOperation.remove(jPanelSignersList);
			jPanelOperation.add("RecipientList", jPanelRecipientsList);
			cardLayoutOperation.show(jPanelOperation, "RecipientList");
			jPanelButton.remove(jButtonForward);
			jPanelButton.add(jButtonBack, null);
			jPanelButton.add(jButtonSave);

			break;
		}

		//
		// STEP 8
		//		lancia completo salvataggio busta
		//
		case 8 :

			checkerSaveEnv = new SaveEnvChecker(this, true);
			checkerSaveEnv.start();
			break;

		//
		// STEP 9
		//		cifra dati e aggiunge destinatari
		//
		case 9:
		{

			trace("status: CIPH_ENV");

			// inizializzo la lista dei destinatari
			jPanelRecipientsList = new CipherList(this);

			// se utilizzo la modalita e/t imposto che il file elaborato e' quello controfirmato
			if (this.isSignValid && genMixedEnv)
				super.setFileName(jPanelSignersList.getFileName());

			// Controllo il file da cifrare
			InputFileToCiphChecker checkerInputFile = new InputFileToCiphChecker(this);
			checkerInputFile.start();

			break;
		}

		default :
			break;

		}

		// display
		setVisible(true);

	}

	public SignEnvelope getSignedEnvelope()
	{
		return signEnv;
	}


	public void setSignedEnvelope(SignEnvelope se)
	{
		this.signEnv = se;
	}


	/**
	 * Interrupt operation
	 *
	 */
	void cancelOperation() {
		switch (status) {
		default :
			// No message is written to the main window when signing from the command line.
			// Clearing doloop stops the caller's loop.
			if(!cmdP7SignFile)
				DSUmf.appendToMsgArea(FPMainFrame.dictionary.getString("SaveEnv.interrupted.by.user"));
			FPMainFrame.doloop = false;
			setVisible(false);
			break;
		}
	}


	public Timer getTimer() {
		return timer;
	}

	void endSignWizard()
	{
		jButtonSave.setEnabled(false);
		jButtonForward.setEnabled(false);
		jButtonCancel.setEnabled(false);

		// All buttons are disabled first so the save cannot be started twice while the checker
		// thread runs.
		checkerSaveEnv = new SaveEnvChecker(this);
		checkerSaveEnv.start();
	}


	/**
	 * Salva l'envelope corrente in un file temporaneo
	 *
	 * @return Codice di errore
	 */
	protected int saveEnvToTemp(String fileName)
	{
		trace("[saveEntToTemp] saving envelope to temp...");
		String savePath = FPMainFrame.LAST_SIGN_SAVE_PATH;
		if (savePath != null && !savePath.isEmpty() && !savePath.endsWith(File.separator))
			savePath += File.separator;
		envTempFileName = savePath + SIGNED_PREFIX + fileName;

		// Avoid overwriting existing files
		int fileIdx=0;
		// Picks a temp name that does not exist yet. A separator is appended to the save path
		// when it lacks one. Example: path "/tmp" and file "a.pdf" try
		// "/tmp/signed_a.pdf", then "/tmp/signed_0_a.pdf", "/tmp/signed_1_a.pdf", until a free
		// name is found.
		while (new File(envTempFileName).exists())
			envTempFileName = savePath + SIGNED_PREFIX + fileIdx++ + "_" + fileName;

		try {
			signEnv.save(envTempFileName, false);
			trace("[saveEnvToTemp] Envelope saved to file " + envTempFileName);
			return 0;
		} catch (CapiException e) {
			// Clearing the name on failure makes getFileName(true) fall back to currentFileName
			// and keeps delEnvFromTemp from deleting anything.
			envTempFileName = null;
			trace("[saveEntToTemp] Unable to save intermediate envelope due the error "+e.getErrorCode());
			return e.getErrorCode();
		}
	}

	/**
	 * Cancella l'envelope temporaneo se il config non chiede di conservarlo
	 *
	 */
	protected void delEnvFromTemp()
	{
		delEnvFromTemp(false);
	}

	/**
	 * Cancella l'envelope temporaneo, eventualmente forzandolo
	 *
	 * @param forceDelete	true se l'envelope va cancellato a prescindere dalla configurazione
	 */
	protected void delEnvFromTemp(boolean forceDelete)
	{
		// Non cancello l'intermedio se non esiste
		// oppure se è segnato nel config di salvare i dati decifrati
		if (forceDelete || (envTempFileName!=null && !FPMainFrame.cfg.getBinElement(FPConfigFile.SAVE_DEC_ENV, false)))
			if (envTempFileName!=null)
				new File(envTempFileName).delete();
	}

	private void trace(String msg)
	{
		SaveOutput.println("[SignDialog]"+msg);
	}


	/**
	 * Segna l'operazione come firma + timestamp e, se richiesto, ne imposta il titolo
	 *
	 * @param b - true/false
	 */
	public void setSignAndTimeStamp(boolean b)
	{
		this.setSignAndTimeStamp = true;

		if( b )
			this.setTitle(FPMainFrame.dictionary.getString("MainFrame.jMenuItemSignDTS.label"));
	}


	/**
	 * Recupera se l'operazione di firma è una semplice signature oppure
	 * signature + timestamp
	 */
	public boolean getSignAndTimeStamp()
	{
		return this.setSignAndTimeStamp;

	}
}

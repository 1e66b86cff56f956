/*
 * Runs the verification of one signed, encrypted, XML, PDF or ASiC file as a wizard whose `status`
 * field picks the step that nextStep performs: 0 parses the input, 4 shows the contents and starts
 * verification, 6 saves the extracted data, and 8 erases the plain file. Each step hands its work
 * to a checker or eraser object built with this dialog, and next(int) lets that work move the
 * wizard on. The envelope setters keep this dialog and the VerifySignList panel pointing at the
 * same objects. ASiC-E containers fill a document table whose selection enables the open and save
 * buttons. Hiding the dialog releases every envelope and deletes the temporary plain files, and in
 * auto-verify mode it can also end the application.
 */
package it.sellatec.ellips.fp;

import com.sun.jna.Platform;

import it.sellatec.ellips.capi.asic.ASiCConst;
import it.sellatec.ellips.capi.asic.envelope.ASiCContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCEContainer;
import it.sellatec.ellips.capi.asic.envelope.ASiCSContainer;
import it.sellatec.ellips.capi.asic.parser.util.ASiCContentData;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.ellips.fp.validation.SelectionDialog;
import it.sellatec.vol.bean.VerifyData;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/**
 * Serves as the verify wizard and as the selection target of the ASiC document table, which calls
 * selectionChanged when its row selection moves.
 */
public class VerifyDialog extends JDialog implements FPWizard, SelectionDialog {

	JFrame parent = null;
	
	/**
	 * Position of the looping progress animation, in the range 0 to 99; incrementProgressBar
	 * changes it on every timer tick.
	 */
	int val = 0; //valore iniziale della progress bar
	
	private Timer timer; //timer per aggiornare la barra di progressione ad intervalli regolari
	
	public String currentFileName = null;

	private SignEnvelope signEnv = null;
	
	private SignedXMLEnvelope signXMLEnv = null;
	
	private SignedPDF signPDFEnv = null;
	
	private CiphEnvelope ciphEnv = null;
	
	private ASiCContainer asicContainer = null;

	/**
	 * Public flag that the code shown here never reads or writes.
	 */
	public boolean verified = false;
	
	JPanel jPanelParsing = new JPanel();
	
	// main dialog container
	JPanel jPanelVerifyDialog = new JPanel() {

		// Pads the main panel by a fixed 8 pixels at the top, 5 on each side and none at the
		// bottom, whatever its border.
		public Insets getInsets() {
			return new Insets(8, 5, 0, 5);
		}
	};
	BorderLayout borderLayoutSignDialog = new BorderLayout();

	// operation panel, changes according to operation
	CardLayout cardLayoutOperation = new CardLayout();
	/**
	 * Wizard buttons: Cancel routes through cancelOperation, and Forward runs nextStep for the
	 * current status. Their labels and enabled state change from step to step.
	 */
	JButton jButtonCancel = new JButton();
	JButton jButtonForward = new JButton();
	JPanel jPanelButton = new JPanel();
	JPanel jPanelOperation = new JPanel();
	JLabel jLabelOperation = new JLabel();
	JLabel jLabelOperation1 = new JLabel();
	FlowLayout flowLayoutSignDialog = new FlowLayout();
	private JProgressBar jProgressBarRunning = new JProgressBar();
	JPanel jPanelStatus = new JPanel();
	/**
	 * Shared detail panel that receives the same envelopes, file names and verify data that this
	 * dialog stores.
	 */
	VerifySignList jPanelSignerList = null;
	InputSignedFileChecker checkerInputFile;
	VerifyDataChecker checkerVerifyData;
	SaveDataChecker checkerSaveData;

	// data
	private String fileToVerify = null;
	/**
	 * Set only by startAutoVerify; together with exitOnTermination it decides whether hiding the
	 * dialog ends the application.
	 */
	boolean autoVerifyInvoked = false;
	boolean exitOnTermination = false;
	private String dataFileName = null;
	/**
	 * When true, nextStep keeps the full path as the displayed name and enableDoneOperation leaves
	 * Forward disabled, so no save step can be started.
	 */
	private boolean detached = false; 

	// status
	int status = 0;
	/**
	 * Stored here for other code to read back through getCRLVerifyMode; this class does not use it
	 * itself.
	 */
	private int CRLVerifyMode;

	// plain data
	protected String plainFileName = null;
	// vector to save the name of all temporary file that during the session
	// must
	// be deleted
	protected Vector<String> tmpToErase = new Vector<String>();

	// progressbar for queue of files to verify
	String[] notes; //testo che compare sulla progress monitor window
	/**
	 * Created by runProgressBar; updateProgressBar needs it to be non-null, while stopProgressBar
	 * accepts null.
	 */
	ProgressMonitor pbar;
	
	//ASiC-E  UI
	private VerDirJTreeTable documentsTreeTable = null;
	private VerifiedDirEntry selectedEntry = null;
	private JPanel asicEPanel = null;
	private Object envelope = null;
	/**
	 * Set from the file extension in setFileName. They choose between the ASiC-E table layout and
	 * the normal button row, and between the two table models in addAsicVerifiedSigners.
	 */
	private boolean isAsicE = false;
	private boolean isAsicS = false;
	private JButton openDocumentButton = null;
	private JButton saveDocumentButton = null;
	/**
	 * Read for every entry in addAsicEVerifiedSigners, so it must be set before an ASiC-E
	 * container is passed to setAsicContainer.
	 */
	private VerifyData verifyData = null;
	private JLabel labelTotDocuments = new JLabel();
	
	/**
	 * Builds the UI and packs it. A failure inside jbInit is only printed, which can leave the
	 * dialog partly built.
	 */
	public VerifyDialog(JFrame frame, String fileToVerify, String title, boolean modal) {
		super(frame, title, modal);
		this.parent = frame;
		this.fileToVerify = fileToVerify;
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * With a dialog as owner, parent stays null, so an auto-verify termination in setVisible falls
	 * through to System.exit rather than FPMainFrame.exitFP.
	 */
	public VerifyDialog(JDialog dialog, String fileToVerify, String title, boolean modal) {
		super(dialog, title, modal);
		this.parent = null;
		this.fileToVerify = fileToVerify;
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setFileToVerify(String fileToVerify) {
		this.fileToVerify = fileToVerify;
	}

	/**
	 * Puts the title from fileToVerify and runs the step for the current status. On a new dialog
	 * that is step 0, so parsing starts at once.
	 */
	public void startAutoVerify() {
		autoVerifyInvoked = true;
		setFileName(fileToVerify);
		nextStep();
	}

	/**
	 * Routes Escape to cancelOperation, which gives it the same effect as the Cancel button and
	 * the window close box.
	 */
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

	/**
	 * Default closing is DO_NOTHING (set in jbInit), so closing the window runs only through
	 * cancelOperation and its cleanup decisions.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancelOperation();
		}
	}

	/**
	 * Builds two content panels. The parsing panel (a label over an indeterminate bar) is the
	 * initial content. The main panel (signer list, ASiC table, buttons) is swapped in by nextStep
	 * at status 4.
	 */
	void jbInit() throws Exception {

		// Must come before resetOperation: setOperation calls setVisible(isVisible()), and on a
		// hidden dialog that runs the cleanup branch, which dereferences jPanelSignerList.
		jPanelSignerList = new VerifySignList(this);

		setResizable(false);
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		// Blanks both operation labels. Because the dialog is not visible yet, this also passes
		// once through the cleanup path of setVisible(false); with no files or envelopes set, that
		// finds nothing to delete or free.
		resetOperation();

		// jPanelParsing
		jPanelParsing.setLayout(new GridBagLayout());

		// filePanel
		jPanelVerifyDialog.setLayout(borderLayoutSignDialog);

		// jPanelButton
		jButtonCancel.setEnabled(true);
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setDoubleBuffered(true);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("VerifyDialog.ButtonCancel.label"));
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				cancelOperation();
			}
		});

		jButtonForward.setFont(FPMainFrame.currentFont);
		jButtonForward.setText(FPMainFrame.dictionary.getString("VerifyDialog.ButtonForward.label"));
		jButtonForward.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				nextStep();
			}
		});

		// jPanelStatus

		flowLayoutSignDialog.setAlignment(FlowLayout.RIGHT);
		flowLayoutSignDialog.setHgap(0);

		jProgressBarRunning.setValue(0);
		jPanelStatus.setLayout(flowLayoutSignDialog);

		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelOperation1.setFont(FPMainFrame.currentFont);

		// Indeterminate bar for the parsing panel; it animates by itself, independent of the
		// timer-driven jProgressBarRunning.
		JProgressBar jProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		jProgressBar.setIndeterminate(true);

		jPanelParsing.add(jLabelOperation1, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 2, 10), 0, 0));
		jPanelParsing.add(jProgressBar, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(2, 10, 5, 10), 70, 0));

		// The parsing panel is what the dialog shows until nextStep replaces the content at status
		// 4.
		getContentPane().add(jPanelParsing);

		jPanelVerifyDialog.add(jPanelButton, BorderLayout.SOUTH);
		jPanelButton.add(jButtonCancel, null);
		jPanelButton.add(jButtonForward, null);
		jPanelStatus.add(jLabelOperation, null);
		jPanelStatus.add(jProgressBarRunning, null);

		// jPanelOperation
		jPanelOperation.setLayout(cardLayoutOperation);
		jPanelVerifyDialog.add(jPanelOperation, BorderLayout.NORTH);
		
		// Panel to show ASiC and ASiC-E documents	
		asicEPanel = new JPanel();
		// Two columns (table, button box) over three rows. The tiny trailing weights push spare
		// space into the last row and column.
		asicEPanel.setLayout(new GridBagLayout());
		((GridBagLayout) asicEPanel.getLayout()).columnWidths = new int[] { 0, 0 };
		((GridBagLayout) asicEPanel.getLayout()).rowHeights = new int[] { 0, 0, 0 };
		((GridBagLayout) asicEPanel.getLayout()).columnWeights = new double[] { 0.0, 1.0E-4 };
		((GridBagLayout) asicEPanel.getLayout()).rowWeights = new double[] { 0.0, 0.0, 1.0E-4 };
		documentsTreeTable = new VerDirJTreeTable(this);
		documentsTreeTable.setPreferredScrollableViewportSize(new Dimension(600, 100));
		JScrollPane tableScrollPanel = new JScrollPane(documentsTreeTable);
		tableScrollPanel.setBorder(new LineBorder(Color.gray, 2));
		tableScrollPanel.getViewport().setBackground(Color.white);
		tableScrollPanel.setAutoscrolls(true);
		tableScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		tableScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		asicEPanel.add(tableScrollPanel, 
				new GridBagConstraints(0, 1, 1, 1, 100.0, 100.0, GridBagConstraints.CENTER, 
						GridBagConstraints.BOTH, new Insets(4, 0, 5, 2), 0, 0));
		
		// Clicks that reach the scroll pane itself, rather than a table row, clear the table
		// selection.
		tableScrollPanel.addMouseListener(new MouseAdapter() {
			
			@Override
		    public void mouseClicked(MouseEvent e) {
		        super.mouseClicked(e);
		        documentsTreeTable.clearSelection();
		    } 
		});
		
		JPanel jp = new JPanel();
		jp.setBorder(BorderFactory.createEtchedBorder());
		JPanel buttonList = new JPanel();
		buttonList.setBorder(BorderFactory.createEmptyBorder(5, 5, 8, 5));
		// Four rows: open, save, an empty spacer label, then the document count that
		// addAsicVerifiedSigners fills in.
		GridLayout gridLayout = new GridLayout(4,1);
		gridLayout.setVgap(6);
		buttonList.setLayout(gridLayout);
		openDocumentButton = new JButton("Apri documento");
		saveDocumentButton = new JButton("Salva documento");
		openDocumentButton.setEnabled(false);
		saveDocumentButton.setEnabled(false);
		labelTotDocuments.setFont(FPMainFrame.currentFont);
		labelTotDocuments.setHorizontalAlignment(JLabel.CENTER);
		buttonList.add(openDocumentButton);
		buttonList.add(saveDocumentButton);
		openDocumentButton.addActionListener(
			new ActionListener() {						
				public void actionPerformed(ActionEvent e) {
					openAsicEFile();
				}
			}
		);
		saveDocumentButton.addActionListener(
			new ActionListener() {						
				public void actionPerformed(ActionEvent e) {
					saveAsicEFile();
				}
			}
		);
		buttonList.add(new JLabel());
		buttonList.add(labelTotDocuments);
		jp.add(buttonList);
		asicEPanel.add(jp, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 2, 5, 0), 0, 0));
		
		jPanelVerifyDialog.add(asicEPanel, BorderLayout.CENTER);
		
		// isAsicE is always false while the constructor runs, so the normal layout is applied
		// here. setFileName switches the layout later once the extension is known.
		if (!isAsicE) {
			asicEPanel.setVisible(false);
			jPanelButton.setVisible(true);
			jPanelSignerList.showPanelSave(true);
			jPanelSignerList.showButtonView(true);
		} else {
			asicEPanel.setVisible(true);
			jPanelButton.setVisible(false);
			jPanelSignerList.showPanelSave(false);
			jPanelSignerList.showButtonView(false);
		}
		
		jPanelOperation.add("SignerList", jPanelSignerList);
		cardLayoutOperation.show(jPanelOperation, "SignerList");

		// Ticks every 100 ms into incrementProgressBar while running; playProgressBar and
		// pauseProgressBar start and stop it.
		timer = new Timer(100, new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				incrementProgressBar();
			}
		});
	}

	public void setCRLVerifyMode(int mode) {
		this.CRLVerifyMode = mode;
	}

	public int getCRLVerifyMode() {
		return this.CRLVerifyMode;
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
	 * Steps by 3 and wraps: 96 becomes 99, then 99+3=102 exceeds 100 and resets to 0, so the bar
	 * never shows exactly 100.
	 */
	public void incrementProgressBar() {
		// Get current value of progressbar
		val = val + 3;
		// If progressbar has been completed
		if (val > 100) val = 0;
		// Set new value of progressbar
		jProgressBarRunning.setValue(val);
	}

	public void resetOperation() {
		setOperation(null);
	}
	
	/**
	 * Sets the monitor and cancel-button texts through UIManager before building the monitor.
	 * These are global defaults, so they also affect later monitors and option panes. The note
	 * reads "<label>  <of> tot ..." until the first update.
	 */
	public void runProgressBar(int tot){
		UIManager.put("ProgressMonitor.progressText", FPMainFrame.dictionary.getString("VerifyDialog.Directory.InProgress.Title"));
		UIManager.put("OptionPane.cancelButtonText", FPMainFrame.dictionary.getString("SignDialog.Directory.Cancel"));
		
		notes = new String[2];
		notes[0] = FPMainFrame.dictionary.getString("VerifyDialog.Directory.VerifyFileNum") + " ";
		notes[1] = notes[1] = " " + FPMainFrame.dictionary.getString("VerifyDialog.Directory.Of");
		
		pbar = new ProgressMonitor(this, null, notes[0] + notes[1] + " " + tot + " ...", 0, 100);
		// Zero delays let the monitor decide and pop up on the first progress update instead of
		// waiting.
		pbar.setMillisToPopup(0);
		pbar.setMillisToDecideToPopup(0);
		
		pbar.setNote(notes[0] + notes[1] + " " + tot + " ...");
		pbar.setProgress(0);
		trace("[runProgressBar] done.");
	}
	
	/**
	 * The percentage is computed in int arithmetic before becoming a double: n=2, tot=3 gives
	 * 200/3=66. tot must be nonzero.
	 */
	public void updateProgressBar(int n, int tot){
		pbar.setNote(notes[0] + n + notes[1] + " " + tot + " ...");
		double progrVal = (n*100)/tot;
		pbar.setProgress(new Double(progrVal).intValue());		
		trace("[updateProgressBar] File " + n + " percentage is: " + new Double(progrVal).intValue());
	}
	
	/**
	 * Does nothing if runProgressBar was never called.
	 */
	public void stopProgressBar(){
		if (pbar!=null){
			pbar.close();
			trace("[stopProgressBar] done.");
		}
	}

	/**
	 * Null or empty text becomes two spaces. setVisible(isVisible()) then reruns the overridden
	 * setVisible: a visible dialog is repacked and recentred, while a hidden one goes through the
	 * full release-and-delete path.
	 */
	public void setOperation(String operation) {
		if (operation == null || operation.length() < 1) operation = "  ";
		jLabelOperation.setText(operation);
		jLabelOperation1.setText(operation);
		setVisible(isVisible());
	}

	public Timer getTimer() {
		return timer;
	}

	/**
	 * Uses the configured verify path, with the last save path as the config default. The home
	 * directory is the fallback only if both are null.
	 */
	public static String getVerifyFolder() {
		String path = FPMainFrame.cfg.getElement("prefs.verify.path", FPMainFrame.LAST_SIGN_SAVE_PATH);
		if (path != null) return path;
		return System.getProperty("user.home");
	}

	/**
	 * Switches the look and feel to Nimbus around the chooser (not on macOS) and restores it
	 * afterwards. It offers p7m, p7e, xml and pdf filters plus one combined filter. Cancelling
	 * clears the file name and sets FPMainFrame.doloop to false.
	 */
	void browseFile() {
		javax.swing.LookAndFeel previousLF = UIManager.getLookAndFeel();
	    JFileChooser fd = new JFileChooser();
	    try { 
	        if(FPMainFrame.bForceFileChooserNimbus && !Platform.isMac()) { 
	            fd.updateUI();
	            javax.swing.UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
	            FileProtector.refreshUI(fd, false);
	        }
	    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) { }  
	    
	    String fileSearchPath = getVerifyFolder();
	    FPFileFilter filter = new FPFileFilter();
	    filter.addExtension(FPMainFrame.cfg.getElement("signed.extension","p7m"));
	    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.SignedExtension.label"));
	    fd.addChoosableFileFilter(filter);
	    filter = new FPFileFilter();
	    filter.addExtension(FPMainFrame.cfg.getElement("ciphered.extension","p7e"));
	    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.CipheredExtension.label"));
	    fd.addChoosableFileFilter(filter);
	    filter = new FPFileFilter();
	    filter.addExtension(FPMainFrame.cfg.getElement("xml.extension","xml"));
	    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.XMLExtension.label"));
	    fd.addChoosableFileFilter(filter);
	    filter = new FPFileFilter();
	    filter.addExtension(FPMainFrame.cfg.getElement("pdf.extension","pdf"));
	    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.PDFExtension.label"));
	    fd.addChoosableFileFilter(filter);
	    filter = new FPFileFilter();
	    filter.addExtension(FPMainFrame.cfg.getElement("signed.extension","p7m"));
	    filter.addExtension(FPMainFrame.cfg.getElement("ciphered.extension","p7e"));
	    filter.addExtension(FPMainFrame.cfg.getElement("xml.extension","xml"));
	    filter.addExtension(FPMainFrame.cfg.getElement("pdf.extension","pdf"));
	    filter.setDescription(FPMainFrame.dictionary.getString("InputFile.AllSignedExtension.label"));
	    fd.addChoosableFileFilter(filter);

	    fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFile.FileDialogVerify.title"));
	    fd.setFont(FPMainFrame.currentFont);
	    fd.setCurrentDirectory(new File(fileSearchPath));
	    // With the custom file selector enabled, the same FPFileSystemView instance goes to both
	    // the global selector and this chooser.
	    if(FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)){
	    	FPFileView fpFV = new FPFileView();
	    	FPFileSystemView fpSV = new FPFileSystemView();
	    	FPMainFrame.fileSelector.setFileSystemView(fpSV);
	    	fd.setFileView(fpFV);
	    	fd.setFileSystemView(fpSV);
	    } 

	    int returnVal = 0;
	    returnVal = fd.showOpenDialog(this); 
	    
	    try { if(FPMainFrame.bForceFileChooserNimbus && !Platform.isMac()) UIManager.setLookAndFeel(previousLF); } catch (UnsupportedLookAndFeelException e) { }

	    if(returnVal == JFileChooser.APPROVE_OPTION)
	      setFileName(fd.getSelectedFile().getAbsolutePath());
	    else {
	      setFileName(null);
	      FPMainFrame.doloop = false;
	    }
	    // The remembered folder is updated whenever the chooser reports a selected file, not only
	    // after approval.
	    if(fd.getSelectedFile() != null)
	        FPMainFrame.LAST_SIGN_SAVE_PATH = fd.getSelectedFile().getParent();
	}

	/**
	 * Asks for the detached content file only when none is set yet. Unlike browseFile, it applies
	 * Nimbus on every platform and starts in LAST_SIGN_OPEN_PATH.
	 */
	void browseDataFile() {
		if(getDataFileName() != null) return;
		javax.swing.LookAndFeel previousLF = UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser();
		try { 
	        if(FPMainFrame.bForceFileChooserNimbus) { 
	            fd.updateUI();
	            javax.swing.UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
	            FileProtector.refreshUI(fd, false);
	        }
	    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) { } 
	    String fileSearchPath = FPMainFrame.LAST_SIGN_OPEN_PATH;
	    fd.setDialogTitle(FPMainFrame.dictionary.getString("InputFile.DetachFileDialog.title"));
	    fd.setFont(FPMainFrame.currentFont);
	    fd.setCurrentDirectory(new File(fileSearchPath));
	    if(FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)){
	    	FPFileView fpFV = new FPFileView();
	    	FPFileSystemView fpSV = new FPFileSystemView();
	    	FPMainFrame.fileSelector.setFileSystemView(fpSV);
	    	fd.setFileView(fpFV);
	    	fd.setFileSystemView(fpSV);
	    } 

	    int returnVal = 0;
	    returnVal = fd.showOpenDialog(this);
	    
	    try { if(FPMainFrame.bForceFileChooserNimbus) UIManager.setLookAndFeel(previousLF); } catch (UnsupportedLookAndFeelException e) { }
	    // On approval, the folder of the chosen file becomes the new LAST_SIGN_OPEN_PATH;
	    // cancelling clears the data file name.
	    if(returnVal == JFileChooser.APPROVE_OPTION) {
	      setDataFileName(fd.getSelectedFile().getAbsolutePath());
	      FPMainFrame.LAST_SIGN_OPEN_PATH = fd.getSelectedFile().getParent();
	    }
	    else
	      setDataFileName(null);
	}

	public void setDetached() {
		detached = true;
	}

	public String getDataFileName() {
		return dataFileName;
	}

	/**
	 * Passes the name to the signer list before storing it, so both always hold the same value,
	 * including null after a cancel.
	 */
	public void setDataFileName(String dfileName) {
		jPanelSignerList.setSignedFilenameDetach(dfileName);
		dataFileName = dfileName;
	}

	public String getFileName() {
		return currentFileName;
	}

	/**
	 * Keeps the full path in currentFileName but shows only the last segment, quoted, in the
	 * title: "/tmp/a.asice" gives the suffix " \"a.asice\"". Null shows the title with nothing
	 * appended. Extensions other than .asice and .asics leave both ASiC flags as they were.
	 */
	public void setFileName(String fileName) {
		currentFileName = fileName;
		if (fileName == null) {
			fileName = "";
		}else {
			int index = -1;
			if ((index = fileName.lastIndexOf(FPMainFrame.FILE_SEP)) == -1) {
				fileName = " \"" + fileName + "\"";
			} else {
				fileName = " \"" + fileName.substring(index + 1) + "\"";
			}
			// The quotes added above are stripped before the case-insensitive check. .asice shows
			// the document table and hides the wizard buttons; .asics keeps the normal layout.
			if (fileName.replace("\"", "").toLowerCase().endsWith(".asice")) {
				isAsicE = true;
				isAsicS = false;
				asicEPanel.setVisible(true);
				jPanelButton.setVisible(false);
				jPanelSignerList.showPanelSave(false);
				jPanelSignerList.showButtonView(false);
			}else if (fileName.replace("\"", "").toLowerCase().endsWith(".asics")) {
				isAsicS = true;
				isAsicE = false;
				asicEPanel.setVisible(false);
				jPanelButton.setVisible(true);
				jPanelSignerList.showPanelSave(true);
				jPanelSignerList.showButtonView(true);
			}
		}
		setTitle(FPMainFrame.dictionary.getString("VerifyDialog.title") + fileName);
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void enableNextOperation() {
		jButtonCancel.setEnabled(true);
		jButtonForward.setText(FPMainFrame.dictionary.getString("VerifyDialog.ButtonForward.label"));
		jButtonForward.setEnabled(true);
	}

	/**
	 * Relabels Cancel as OK and takes Forward out of the button panel. Step 4 does this for XML
	 * and PDF envelopes.
	 */
	public void removeSavePanel() {
		jButtonForward.setEnabled(false);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("PSChooser.buttonOK.label"));
		jButtonCancel.setEnabled(true);
		jPanelButton.remove(jButtonForward);
	}

	public void disableNextOperation() {
		jButtonCancel.setEnabled(false);
		jButtonForward.setEnabled(false);
	}

	/**
	 * When detached, Forward is disabled, so the save step 6 cannot be started from this dialog.
	 */
	public void enableDoneOperation() {
		jButtonForward.setText(FPMainFrame.dictionary.getString("VerifyDialog.ButtonEnd.label"));
		if (detached)
			jButtonForward.setEnabled(false);
		else
			jButtonForward.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}

	public void enableCancelOperation() {
	}

	/**
	 * Forward is enabled first because doClick on a disabled button fires nothing. The click runs
	 * the Forward listener at once, and so nextStep for the new status.
	 */
	public void next(int nextStatus) {
		setStatus(nextStatus);
		jButtonForward.setEnabled(true);
		jButtonForward.doClick(0);
	}

	public void setXMLSignedEnvelope(SignedXMLEnvelope se) {
		signXMLEnv = se;
		jPanelSignerList.setXMLSignedEnvelope(se);
	}
	
	public void setPDFSignedEnvelope(SignedPDF se) {
		signPDFEnv = se;
		jPanelSignerList.setPDFSignedEnvelope(se);
	}
	
	public void setSignedEnvelope(SignEnvelope se) {
		signEnv = se;
		jPanelSignerList.setSignedEnvelope(se);
	}

	public SignEnvelope getSignedEnvelope() {
		return signEnv;
	}
	
	public SignedXMLEnvelope getXMLSignedEnvelope() {
		return signXMLEnv;
	}
	
	public SignedPDF getPDFSignedEnvelope() {
		return signPDFEnv;
	}

	public void setEncryptedEnvelope(CiphEnvelope ee) {
		ciphEnv = ee;
		jPanelSignerList.setEncryptedEnvelope(ee);
	}

	public CiphEnvelope getEncryptedEnvelope() {
		return ciphEnv;
	}

	/**
	 * Dispatches on status. Unknown values skip every case but still reach setVisible(true), which
	 * repacks and recentres the dialog.
	 */
	void nextStep() {
		switch (status) {
		
		case 0:
			trace("status: CHECK_INPUT_FILE");
			// start parsing thread
			disableNextOperation();
			// Swaps the main panel out for the parsing panel, then starts the input checker.
			getContentPane().removeAll();
			getContentPane().add(jPanelParsing);
			checkerInputFile = new InputSignedFileChecker(this);
			checkerInputFile.start();
			break;

		case 4:
			// show the envelope content and start verification
			disableNextOperation();
			getContentPane().removeAll();
			getContentPane().add(jPanelVerifyDialog);
			
			// Unless detached, the directory part is cut at either separator, so
			// "C:\\in\\a.pdf.p7m" becomes "a.pdf.p7m".
			String envContent = getFileName();
			if (!detached) {
				if (envContent.lastIndexOf("\\") != -1) envContent = envContent.substring(envContent.lastIndexOf("\\") + 1);
				if (envContent.lastIndexOf("/") != -1) envContent = envContent.substring(envContent.lastIndexOf("/") + 1);			
				if (ciphEnv != null) {
					String s = envContent.toUpperCase();
					// Case-insensitive removal of the cipher extension plus the dot before it:
					// "doc.pdf.p7e" becomes "doc.pdf".
					if (s.endsWith(FPMainFrame.cfg.getElement("ciphered.extension", "p7e").toUpperCase())) {
						envContent = envContent.substring(0, envContent.length() - FPMainFrame.cfg.getElement("ciphered.extension", "p7e").length() - 1);
					}			
				}
				// For ASiC-S, the displayed name is the name of the file inside the container, so
				// asicContainer must already be set.
				if (envContent.toLowerCase().endsWith(".asics")) {
					envContent = ((ASiCSContainer) asicContainer).getFilename();
				}
				jPanelSignerList.setSignedFilename(envContent);
			}

			if (signEnv != null) {
				if (!detached) {
					// Strips up to five stacked signed-extension suffixes: "a.pdf.p7m.p7m" becomes
					// "a.pdf" after two passes, and the loop stops at the first name without one.
					for (int i = 0; i < 5; i++) {
						String s = envContent.toUpperCase();
						if (s.endsWith(FPMainFrame.cfg.getElement("signed.extension", "p7m").toUpperCase())) {
							envContent = envContent.substring(0, envContent.length() - FPMainFrame.cfg.getElement("signed.extension", "p7m").length() - 1);
						} else
							break;
					}
					jPanelSignerList.setSignedFilename(envContent);
				}
				checkerVerifyData = new VerifyDataChecker(this, jPanelSignerList);
				checkerVerifyData.start();
			}
			if (signXMLEnv != null) {
				jPanelSignerList.setSignedFilename(envContent);
				removeSavePanel();
				checkerVerifyData = new VerifyDataChecker(this, jPanelSignerList);
				checkerVerifyData.start();
			}
			// The else below pairs only with this PDF check. Whenever there is no PDF envelope
			// (CAdES, XML or none), status moves to 6 and Forward becomes the Done/save button.
			if (signPDFEnv != null) {
				jPanelSignerList.setSignedFilename(envContent);
				removeSavePanel();
				checkerVerifyData = new VerifyDataChecker(this, jPanelSignerList);
				checkerVerifyData.start();
			}
			else {
				status = 6;
				resetOperation();
				enableDoneOperation();
				enableCancelOperation();
			}
			// The certificate warning appears only while the config flag is on, and only for a
			// CAdES envelope without auto preview, an XML envelope or a PDF envelope. Ticking the
			// checkbox turns the flag off and saves the config file.
			if ((FPMainFrame.cfg.getBinElement(FPConfigFile.SHOW_VERIFY_CERT_MESSAGE, true))&&(((signEnv != null)&&(!FPMainFrame.cfg.getBinElement(FPConfigFile.START_AUTO_PREVIEW, false)))||(signXMLEnv != null)||(signPDFEnv != null))) {
				JCheckBox notShowCheckbox = new JCheckBox(FPMainFrame.dictionary.getString("VerifyDialog.checkbox.msg"));
				String message = FPMainFrame.dictionary.getString("VerifyDialog.Warning.msg");
				Object[] params = { message, notShowCheckbox };
				JOptionPane.showConfirmDialog(this, params, FPMainFrame.dictionary.getString("VerifyDialog.Warning.title"), JOptionPane.DEFAULT_OPTION);
				if (notShowCheckbox.isSelected()) {
					FPMainFrame.cfg.setBinElement(FPConfigFile.SHOW_VERIFY_CERT_MESSAGE, false);
					FPMainFrame.cfg.saveConfigFile();
				}
			}
			// Encrypted envelopes open the preview right away when auto preview is configured.
			if (ciphEnv != null) {
				if (FPMainFrame.cfg.getBinElement(FPConfigFile.START_AUTO_PREVIEW, false)) {
					jPanelSignerList.showPreview();
				}
			}
			break;

		case 6:
			// save the extracted data
			disableNextOperation();
			checkerSaveData = new SaveDataChecker(this, jPanelSignerList);
			checkerSaveData.start();
			break;

		// Reached from cancelOperation when a plain file must be erased. It returns to the parsing
		// panel while DataEraser deletes plainFileName and the names collected in tmpToErase.
		case 8:
			trace("status: CHECK_INPUT_FILE");
			// delete plain file
			disableNextOperation();
			getContentPane().removeAll();
			getContentPane().add(jPanelParsing);
			DataEraser dataEr = new DataEraser(this, jPanelSignerList, plainFileName, tmpToErase);
			dataEr.start();
			break;

		}
		setVisible(true);
	}
	
	
	/**
	 * Fills the table by container format, then shows the row count. The ASiC-S branch reads a
	 * verDirTableModel, which this class does not set itself; the ASiC-E branch reads the
	 * verAsicTableModel installed just before.
	 */
	private void addAsicVerifiedSigners() {
		if ((isAsicE||isAsicS)&&asicContainer!=null) {
			if (asicContainer.getOpts().getFormat() == ASiCConst.ASIC_FORMAT.EXTENDED) {
				addAsicEVerifiedSigners((ASiCEContainer) asicContainer);
			} else if (asicContainer.getOpts().getFormat() == ASiCConst.ASIC_FORMAT.SIMPLE) {
				addAsicSVerifiedSigners((ASiCSContainer) asicContainer);
			}
		}
		if (isAsicS) {
			labelTotDocuments.setText(FPMainFrame.dictionary.getString("VerifyDialog.tot.doc") + " " + ((verDirTableModel) documentsTreeTable.getModel()).data.size());
		} else {
			labelTotDocuments.setText(FPMainFrame.dictionary.getString("VerifyDialog.tot.doc") + " " + ((verAsicTableModel) documentsTreeTable.getModel()).data.size());
		}
	}
	
	/**
	 * Copies the single ASiC-S document into a temp file named after it; "doc.pdf" gives prefix
	 * "doc" and suffix ".pdf". A name without a dot, or a prefix shorter than 3 characters, makes
	 * building the temp name throw. The outer catch only traces that, and plainFileName stays as
	 * it was.
	 */
	private void addAsicSVerifiedSigners(ASiCSContainer container) {
		if (container!=null) {
			try {
				String fullName = container.getFilename();
				String name = fullName.substring(0, fullName.lastIndexOf("."));
				String ext = fullName.substring(fullName.lastIndexOf("."));
				plainFileName = File.createTempFile(name, ext).getAbsolutePath();
				InputStream is = container.getContentStream();
				BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(plainFileName));
				try {
					byte[] buffer = new byte[8096];
					int read;
					// Copies in 8096-byte chunks until read returns 0 or -1.
					while ((read = is.read(buffer)) > 0) {
						os.write(buffer, 0, read);
					}
					os.flush();
				} catch (IOException ex) {
					trace("[addAsicSVerifiedSigners] " + ex.getMessage());
					new File(plainFileName).deleteOnExit();
					plainFileName = null;
				} finally {
					os.close();
					is.close();
				}
			} catch (Exception ex) {
				trace("[addAsicSVerifiedSigners] " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Installs a fresh table model on every call, then adds one row per container entry. The row
	 * code is 1 for a valid hash, 3 for an invalid hash with non-null META-INF reference data, and
	 * 0 otherwise. Each row takes the current time as its date and shares verifyData, which must
	 * be non-null.
	 */
	private void addAsicEVerifiedSigners(ASiCEContainer container) {
		if (container!=null) {
			char dirEntry;
			documentsTreeTable.setModel(new verAsicTableModel(this));
			for (Map.Entry<String, ASiCContentData> entry : container.getContentData().entrySet()) {
				dirEntry = 0;
				if (entry.getValue().isHashValid()) {
					dirEntry = 1;
				} else if (entry.getValue().getMetaInfReferenced()!=null) {
					dirEntry = 3;
				}
				VerifiedDirEntry verifiedDirEntry = new VerifiedDirEntry(entry.getKey(), verifyData, dirEntry, verifyData.getErrorMessage());
				verifiedDirEntry.setCreated(new VerifyDate(Date.from(Instant.now()), false));
				verifiedDirEntry.setValid(entry.getValue().isHashValid());
				((verAsicTableModel) documentsTreeTable.getModel()).data.addElement(verifiedDirEntry);
				((verAsicTableModel) documentsTreeTable.getModel()).fireTableDataChanged();
			}
		}
	}

	/**
	 * The switch has only a default branch, so status never matters. With a plain file present and
	 * (no CAdES envelope, or SAVE_DEC_ENV off), cancelling runs erase step 8 instead of just
	 * hiding the dialog.
	 */
	protected void cancelOperation() {
		switch (status) {
		default:
			FPMainFrame.doloop = false;
			if (plainFileName != null) {
				if (signEnv != null && FPMainFrame.cfg.getBinElement(FPConfigFile.SAVE_DEC_ENV, true))
					setVisible(false);
				else {
					setStatus(8);
					nextStep();
				}
			}
			else setVisible(false);
			break;
		}
	}

	/**
	 * Showing the dialog repacks it and centres it on the screen. Hiding it deletes temp files,
	 * releases the main and nested envelopes, and can end the application, before the dialog is
	 * actually hidden.
	 */
	public void setVisible(boolean visible) {
		
		if (visible) {
			pack();
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2.0) - this.getWidth() / 2;
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2.0) - this.getHeight() / 2;
			Point p = new Point(xPos, yPos);
			setLocation(p);
		} else {
			deletePlainFileFromTemp();
			jPanelSignerList.deleteFileFromTemp();
			// Releases the CAdES and encrypted envelopes with free and the PDF with close. The XML
			// envelope and the ASiC container get no release call here.
			if (signEnv != null) signEnv.free();
			if (ciphEnv != null) ciphEnv.free();
			if (signPDFEnv != null) signPDFEnv.close();
			// Nested envelopes collected by the signer list are released by type; entries of any
			// other type are left alone.
			if (!jPanelSignerList.nestedEnvelopes.isEmpty()) {
				for (int i=0; i<jPanelSignerList.nestedEnvelopes.size(); i++){
					if (jPanelSignerList.nestedEnvelopes.elementAt(i) instanceof SignEnvelope)
						((SignEnvelope) jPanelSignerList.nestedEnvelopes.elementAt(i)).free();
					else {
						if (jPanelSignerList.nestedEnvelopes.elementAt(i) instanceof SignedPDF)
							((SignedPDF) jPanelSignerList.nestedEnvelopes.elementAt(i)).close();
					}
				}
			}
			trace("[setVisible] exiting ...");
			try {
				// Exits only in auto-verify mode with exitOnTermination set: through the main
				// frame when it owns the dialog, otherwise through System.exit(0).
				if (autoVerifyInvoked && exitOnTermination) {
					if(parent != null)
						((FPMainFrame)parent).exitFP(false);
					else
						System.exit(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.setVisible(visible);
	}

	/**
	 * Uses the same keep-or-delete rule as cancelOperation. If the file cannot be deleted now, it
	 * is deleted at exit, and plainFileName is cleared either way. Always returns 0.
	 */
	private int deletePlainFileFromTemp() {
		if (plainFileName != null && (signEnv == null || !FPMainFrame.cfg.getBinElement(FPConfigFile.SAVE_DEC_ENV, true))) {
			int error = 0;
			File temp = new File(plainFileName);
			if (!temp.delete()) temp.deleteOnExit();
			plainFileName = null;
			return error;
		} else return 0;
	}

	private void trace(String msg) {
		SaveOutput.println("[VerifyDialog]" + msg);
	}
	
	/**
	 * An out-of-range row is treated as no selection. With no row, both buttons are disabled and
	 * selectedEntry keeps its previous value; otherwise both are enabled and the entry at that row
	 * is cached for open and save.
	 */
	@Override
	public void selectionChanged() {
		trace("[selectionchanged] Getting selected row...");
        int row = documentsTreeTable.getSelectedRow();
        if (row >= documentsTreeTable.getRowCount()) {
        	documentsTreeTable.clearSelection();
        	row = -1;
        }
        trace("[selectionchanged] Selected row: " + row);
        if (row == -1) {
    		// Disable open and save buttons
            trace("[selectionchanged] No row selected...");
        	saveDocumentButton.setEnabled(false);
        	openDocumentButton.setEnabled(false);
            return;
        }

        // Enable open and save buttons
    	saveDocumentButton.setEnabled(true);
    	openDocumentButton.setEnabled(true);
       	trace("[selectionchanged] Getting entry...");
        selectedEntry = documentsTreeTable.getTokenNodeAt(row);
	}
	
	public boolean isAsicE() {
		return isAsicE;
	}
	
	public boolean isAsicS() {
		return isAsicS;
	}
	
	public void setVerifyData(VerifyData verifyData) {
		this.verifyData = verifyData;
		jPanelSignerList.setVerifyData(verifyData);
	}
	
	public VerifyData getVerifyData() {
		return verifyData;
	}

	public ASiCContainer getAsicContainer() {
		return asicContainer;
	}

	/**
	 * Fills the document table at once, so setFileName (for the ASiC flags) and setVerifyData must
	 * already have been called.
	 */
	public void setAsicContainer(ASiCContainer asicContainer) {
		this.asicContainer = asicContainer;
		addAsicVerifiedSigners();
	}
	
	/**
	 * Extracts the selected entry into a temp file that becomes plainFileName and opens the signer
	 * list preview. The file is marked for deletion at exit. The entry name must be a key in the
	 * container's content map.
	 */
	private void openAsicEFile() {
		if (selectedEntry != null) {
			String file = selectedEntry.getFile();
			Map<String, ASiCContentData> data = ((ASiCEContainer)asicContainer).getContentData();
			InputStream is = data.get(file).getContentData();
			plainFileName = saveFileToTemp(file, is);
			if (plainFileName == null) return;
			jPanelSignerList.showPreview();
			
			new File(plainFileName).deleteOnExit();
		}
	}
	
	/**
	 * Extracts the entry to a temp file, asks for a target path, and confirms before overwriting.
	 * It deletes the old file first and then copies the temp file's bytes. A cancelled chooser
	 * returns "", which skips saving but leaves the temp file to be deleted at exit.
	 */
	private void saveAsicEFile() {
		if (selectedEntry != null) {
			String file = selectedEntry.getFile();
			Map<String, ASiCContentData> data = ((ASiCEContainer)asicContainer).getContentData();
			InputStream is = data.get(file).getContentData();
			plainFileName = saveFileToTemp(file, is);
			if (plainFileName == null) return;
			new File(plainFileName).deleteOnExit();
			String savePath = getSavePath(file);
			if (savePath != null && !savePath.isEmpty()) {
				try {
					File f = new File(savePath);
					if (f.exists()) {

						if (Utils.showConfirmDialog(parent, FPMainFrame.dictionary.getString("SaveDataChecker.FileAlreadyExists.message"), FPMainFrame.dictionary.getString("SaveDataChecker.FileAlreadyExists.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			            	return;
			            }
						// If the existing file cannot be deleted, the save is abandoned with a
						// warning rather than written over it.
						if (!f.delete()) {
							JOptionPane.showMessageDialog(this,
									FPMainFrame.dictionary.getString("VerifyDialog.Directory.error.overwriting.file"),
									FPMainFrame.dictionary.getString("VerifyDialog.Directory.error"),
									JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
					f.createNewFile();
					Util.saveToFile(Util.readFile(plainFileName), f.getAbsolutePath());
				} catch (CapiException ex) {
					trace("[saveAsicEFile] " + ex.getMessage());
					JOptionPane.showMessageDialog(this,
							FPMainFrame.dictionary.getString("VerifyDialog.Directory.error.saving.title"),
							FPMainFrame.dictionary.getString("VerifyDialog.Directory.error"),
							JOptionPane.WARNING_MESSAGE);
					return;
				} catch (IOException ex) {
					trace("[saveAsicEFile] " + ex.getMessage());
					JOptionPane.showMessageDialog(this,
							FPMainFrame.dictionary.getString("VerifyDialog.Directory.error.saving.title"),
							FPMainFrame.dictionary.getString("VerifyDialog.Directory.error"),
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("VerifyDialog.Directory.file.saved"), FPMainFrame.dictionary.getString("VerifyDialog.ButtonSave.label"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	
	/**
	 * Same temp-file naming rule as addAsicSVerifiedSigners; the input stream is closed in every
	 * case once copying starts.
	 */
	private String saveFileToTemp(String fileName, InputStream inputStream) {
		String file = null;
		if (fileName != null && !fileName.isEmpty() && inputStream != null) {
			try {
				String name = fileName.substring(0, fileName.lastIndexOf("."));
				String ext = fileName.substring(fileName.lastIndexOf("."));
				file = File.createTempFile(name, ext).getAbsolutePath();
				FileOutputStream os = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8096];
					int read;
					while ((read = inputStream.read(buffer)) > 0) {
						os.write(buffer, 0, read);
					}
				} catch (IOException ex) {
					trace("[saveFileToTemp] " + ex.getMessage());
					new File(file).deleteOnExit();
					file = null;
				} finally {
					// Flush and close run even after a failed copy, so the stream is released
					// before the caller sees null.
					os.flush();
					os.close();
					inputStream.close();
				}
			} catch (IOException e) {
				trace("[saveFileToTemp] " + e.getMessage());
			}
		}
		// null when the name is empty, the stream is null, or the temp file cannot be created or
		// written.
		return file;
	}
	
	/**
	 * Returns the approved absolute path, or "" when the user cancels. The chooser starts in the
	 * last verify-save folder with the entry's own name preselected.
	 */
	private String getSavePath(String fileName) {
		String path = "";
		javax.swing.LookAndFeel previousLF = UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser();
		try { 
			if (FPMainFrame.bForceFileChooserNimbus) { 
				fd.updateUI();
				javax.swing.UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) { }

		String fileSearchPath = (FPMainFrame.LAST_VERIFY_SAVE_PATH != null ? FPMainFrame.LAST_VERIFY_SAVE_PATH : System.getProperty("user.home"));

		fd.setDialogTitle(FPMainFrame.dictionary.getString("VerifySignList.FileDialog.title"));
		fd.setFont(FPMainFrame.currentFont);
		if (fileSearchPath != null) {
			fd.setCurrentDirectory(new File(fileSearchPath));
		}
		fd.setSelectedFile(new File(fileName));
		if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false)) {
			FPFileView fpFV = new FPFileView();
			FPFileSystemView fpSV = new FPFileSystemView();
			FPMainFrame.fileSelector.setFileSystemView(fpSV);
			fd.setFileView(fpFV);
			fd.setFileSystemView(fpSV);
		}

		int returnVal = 0;
		returnVal = fd.showOpenDialog(this);

		try {
			if (FPMainFrame.bForceFileChooserNimbus) UIManager.setLookAndFeel(previousLF);
		} catch (UnsupportedLookAndFeelException e) { }

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			path = fd.getSelectedFile().getAbsolutePath();
		} 
		// As in browseFile, the remembered folder updates whenever a file is selected, even if the
		// dialog was cancelled.
		if(fd.getSelectedFile() != null)
			FPMainFrame.LAST_VERIFY_SAVE_PATH = fd.getSelectedFile().getParent();
		return path;
	}
	
}

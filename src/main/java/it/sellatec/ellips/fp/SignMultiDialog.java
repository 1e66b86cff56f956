/*
 * Runs a modal Swing dialog that collects files to sign, validates the input, output and archive
 * directories, and hands the list to a SignMultiChecker thread that signs each file into its own
 * output. The files come from the directory passed to the constructor, from drag and drop onto the
 * upper table, or from a file chooser. The dialog keeps the shared fileToSign vector in the same
 * order as the upper table's model data, and remove relies on that. Closing the dialog frees every
 * row's SignEnvelope buffers, disposes the window, and may end the program with the static
 * errorCode. For remote signing, closing also logs out of and tears down the signing service.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

/* class for multiple sign, for each file to be signed an output file is returned */
public class SignMultiDialog extends SignDirDialog {// JDialog

    /**
     * Output directory returned by getOutDirName; when non-null the constructor requires it to be
     * an existing directory.
     */
    public String outDirName = null;//output directory
    /**
     * Archive directory for signed files; when non-null it must exist as a directory or the dialog
     * cancels with ERR_WRONG_ARCHIVE_DIR.
     */
    public String copyDirName = null;  // copy signed directory if not null.
    /**
     * Passed to signEach as its deleteorig argument when the Sign button is pressed.
     */
    boolean delOrig = false; // delete the orignal files
    /**
     * When true, initComponents disables Add, Remove and Remove All, so only the files loaded from
     * the directory can be signed.
     */
    boolean disableButt = false; // true if for toBeSigned the buttons must be disabled!
    private JScrollPane tableScrollPanel = null;
    private JScrollPane tableProcessedScrollPanel = null;
    /**
     * Files that goStep hands to the checker, kept index-aligned with the upper table's model data
     * because remove deletes the same row index from both.
     */
    private Vector<File> fileToSign = new Vector<File>();  // list of file to be signed!
    
	private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel labelToBeSigned;
    private JTextField textField1;
    protected JButton buttonAdd;
    private JLabel labelSigned;
    private JTextField textField2;
    protected JButton buttonRemove;
    protected JButton buttonRemoveAll;
    private JPanel panel1;
    private JPanel buttonBar;
    protected JButton buttonSign;

    /**
     * Error codes: zero for an empty signing run, negative values for each failure kind, reported
     * through SignMultiChecker.writeReportNoFileSigned and passed to exitFP.
     */
    protected static int ERR_NO_FILE_TO_SIGN = 0;  // no file found signing the directory!! 
    protected static int ERR_NO_CREDENTIALS = -1;
    protected static int ERR_WRONG_INPUT_DIR = -2;
    protected static int ERR_WRONG_OUTPUT_DIR = -3;
    protected static int ERR_GETTING_TOKEN_KEY_LEN = -4;
    protected static int ERR_TOO_SMALL_KEY_LEN = -5;
    protected static int ERR_CANNOT_GET_SIGNER_CERT= -6;
    protected static int ERR_SIGNING = -7;
    protected static int ERR_CANCELED_BY_USER = -8;
    protected static int ERR_NO_OVERWRITE_BY_USER = -9;
    protected static int ERR_EMPTY_FILE = -10;
    protected static int ERR_P7M_WRONG_FORMAT = -11;
    protected static int ERR_P7M_INVALID_SIGNATURE = -12;
    protected static int ERR_WRONG_PIN = -13;
    protected static int ERR_WRONG_ARCHIVE_DIR= -14;
    protected static int ERR_WRONG_INPUT_FILE_EXT = -15;
    protected static int ERR_CANNOT_READ_INPUT_FILE = -16;
    protected static int ERR_PDF_CERTIFIED_NO_CHANGES_ALLOWED = -17;
    protected static int ERR_SKIPPED = -18;

    /**
     * Static, so one value is shared by every instance. It starts as ERR_CANCELED_BY_USER, so
     * closing with exitOnTermination and no other code set writes a cancellation report before
     * exiting.
     */
    protected static int errorCode = ERR_CANCELED_BY_USER;  // this is set by checker or others!
    private FileToSignEntry selectedEntry = null;
    private Object envelope = null;
    protected String PIN = null;
    protected String artGemalto = "3B:7D:95:00:00:80:31:80:65:B0:83:02:04:7E:83:00:90:00";
    private FileListJTreeTable treeTable = null;
    private FileListJTreeTable treeTableProcessed = null;
    /**
     * 2 restricts input to the configured PDF extension, 3 to the XML extension, and any other
     * value accepts any file and uses the generic titles.
     */
    public int signType = 1;

    /**
     * Stores the options first, because the validation below can call cancelOperation, which reads
     * exitOnTermination and signType through setVisible(false). Each invalid directory shows a
     * warning, writes a no-file report and cancels; construction still goes on to build the GUI
     * afterwards.
     */
    public SignMultiDialog(int signType, FPMainFrame frame, boolean modal, String dirName, String outDirName,
    		boolean delOrig, boolean disableButt, boolean exitOnTermination, String copyDir) {
    	super(frame,modal) ;
    	DSUmf = frame;
    	currentDirName = dirName;
    	this.outDirName = outDirName;
    	this.disableButt = disableButt;
    	this.delOrig = delOrig;
    	this.copyDirName = copyDir;
    	this.signType = signType;
    	this.exitOnTermination = exitOnTermination;
        
		// check if directory is valid
    	if ( dirName != null ) {
    		File droppedFile = new File(dirName);
            // A null dirName skips this check, and initComponents then loads no files.
            if(!droppedFile.isDirectory()){
    			JOptionPane.showMessageDialog(this, 
    					FPMainFrame.dictionary.getString("SignDialog.Directory.DirNotFound"), 
    					FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), 
    					JOptionPane.WARNING_MESSAGE);
                SignMultiChecker.writeReportNoFileSigned(this.signType, ERR_WRONG_INPUT_DIR);
    			cancelOperation(ERR_WRONG_INPUT_DIR);
    		}
    	}
    	// check if output directory is valid
    	if (outDirName != null) {
    		File droppedFile = new File(outDirName);
    		// Unlike the input check, this also tests exists(); isDirectory alone returns false
    		// for a missing path.
    		if(! droppedFile.exists() || ! droppedFile.isDirectory()){
    			JOptionPane.showMessageDialog(this, 
    					FPMainFrame.dictionary.getString("SignDialog.Directory.OutDirNotFound"), 
    					FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), 
    					JOptionPane.WARNING_MESSAGE);
                SignMultiChecker.writeReportNoFileSigned(this.signType, ERR_WRONG_OUTPUT_DIR);
    			cancelOperation(ERR_WRONG_OUTPUT_DIR);
    		}
    	}
    	// check if copy directory is valid
    	if (copyDirName != null) {
    		File droppedFile = new File(copyDirName);
    		if(! droppedFile.exists() || ! droppedFile.isDirectory()){
    			JOptionPane.showMessageDialog(this, 
    					FPMainFrame.dictionary.getString("SignDialog.Directory.CopyDirNotFound"), 
    					FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), 
    					JOptionPane.WARNING_MESSAGE);
                SignMultiChecker.writeReportNoFileSigned(this.signType, ERR_WRONG_ARCHIVE_DIR);
    			cancelOperation(ERR_WRONG_ARCHIVE_DIR);
    		}        			
    	}
    	try{    	        		        		
    		// pack must follow initComponents so the dialog is sized to the finished layout.
    		initComponents(); // Build the GUI    	
    		pack();
    		
    		// se l'evento parte quando la dialog diventa attiva, faccio in modo che vada direttamente
    		// sul bottone di firma
    		this.addWindowFocusListener(new WindowAdapter() {//goes immediately to sign button
                @Override
    			public void windowGainedFocus(WindowEvent e)
                {
    				buttonSign.requestFocusInWindow();
                }
            });
    		
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
	}

	@Override
	public void setDirName(String dirName) {
		currentDirName = dirName;
	}

	@Override
	public String getDirName() {
		return currentDirName;
	}
	
	public String getCopyDirName() {
		return copyDirName;
	}

	@Override
	public String getOutDirName() {
		return outDirName;
	}

	@Override
	public void runProgressBar(int tot) {
		// UIManager.put changes global defaults, so every ProgressMonitor and option pane created
		// afterwards uses these texts.
		UIManager.put("ProgressMonitor.progressText", FPMainFrame.dictionary.getString("SignMultiDialog.Directory.InProgress.Title"));
		UIManager.put("OptionPane.cancelButtonText", FPMainFrame.dictionary.getString("SignDialog.Directory.Cancel"));	
		notes = new String[2];
		notes[0] = FPMainFrame.dictionary.getString("SignDialog.Directory.SignFileNum")+" ";
		notes[1] = " "+FPMainFrame.dictionary.getString("SignDialog.Directory.Of");
		
		// The range is fixed at 0 to 100, so updateProgressBar converts counts to a percentage.
		// Zero popup delays make the monitor appear at once.
		pbar = new ProgressMonitor(this, null, notes [0]+0+ notes[1] +" "+ tot+" ..." /* base note*/, 0, 100);
		pbar.setMillisToPopup(0);
		pbar.setMillisToDecideToPopup(0);
		pbar.setNote(notes[0]+0+notes[1]+" "+tot+" ...");
		pbar.setProgress(0);		
		trace("[runProgressBar] done.");
	}
	
	@Override
	public void updateProgressBar(int n, int tot) {
		pbar.setNote(notes[0]+n+notes[1]+" "+tot+" ...");//updeat base note
		// The division is done in int before widening, so n=3, tot=8 gives 300/8 = 37, and n=tot
		// gives 100. A tot of zero throws ArithmeticException.
		double progrVal = (n*100)/tot;
		pbar.setProgress(new Double(progrVal).intValue());
        trace("[updateProgressBar] File "+ n + " percentage is: "+new Double(progrVal).intValue());
	}
	
	@Override
	public void stopProgressBar() {
        // The null check lets this be called even when runProgressBar never ran.
        if(pbar!=null) {
        	pbar.close();
        	trace("[stopProgressBar] done.");
        }
	}
	 
	@Override
	public void setVisible(boolean visible) {	
		if(visible) {		
			// Packs again before centering because rows may have been added since the
			// constructor's pack.
			pack();
			// Centers on the screen: for a 1920-pixel screen and a 600-pixel dialog, x = 960 - 300
			// = 660.
			int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2d) - (getWidth() / 2);
			int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2d) - (getHeight() / 2);
			setLocation(new Point(xPos, yPos));
		}		
		super.setVisible(visible);
		
		// Hiding is treated as closing: every row's envelope buffers are freed, then the window is
		// disposed.
		if (!visible) {
			// free memory before exiting!
			for (int i=0; treeTable != null && i<treeTable.getRowCount(); i++) {
				// getEnv is checked before the cast because rows added by add or addProcessed
				// start with a null envelope.
				if(treeTable.getTokenNodeAt(i).getEnv() != null && 
						treeTable.getTokenNodeAt(i).getEnv() instanceof SignEnvelope) {
						// Free internal buffers
						((SignEnvelope) treeTable.getTokenNodeAt(i).getEnv()).free();
				}
			}
			dispose();
			
			// If errorCode still holds its initial ERR_CANCELED_BY_USER, no other step reported an
			// outcome, so a cancellation report is written before exitFP.
			if (exitOnTermination) {
				if(errorCode == ERR_CANCELED_BY_USER)
					//write a report!
					SignMultiChecker.writeReportNoFileSigned(this.signType, ERR_CANCELED_BY_USER);
				DSUmf.exitFP(false,errorCode);
			}
			
			// Remote signing ends the session. A failed logout is only printed and does not stop
			// destroy, and a failed destroy is only traced, so reinitPS always runs.
			if(this.isRemoteSign()) {
				try {
					FPMainFrame.cps.logout();
				} catch (CapiException e) {
					e.printStackTrace();
				}
				try {
					trace("destroying cps...");
					FPMainFrame.cps.destroy();
					trace("cps destroyed");
				} catch (CapiException e) {
					trace("Error while destroying token= " + it.sellatec.ellips.fp.ApiMessages.getMsg(e.getErrorCode(), e.getMessage()));
				} 
				DSUmf.reinitPS();//release PS resources
			}
		}
		
		
	}
	
    
    /**
     * Records the selected row's entry and envelope for later use. A row index at or past the row
     * count is treated as no selection and cleared; -1 returns with the previous entry kept.
     */
    void selectionChanged() {
		trace("[selectionchanged] Getting selected row...");
    	int row = treeTable.getSelectedRow();
    	if (row >= treeTable.getRowCount() ) {
    		treeTable.clearSelection();
    		row = -1;
    	}
		trace("[selectionchanged] Selected row: "+ row);
    	if (row == -1) {
    		trace("[selectionchanged] No row selected...");
    		return;
    	}
		trace("[selectionchanged] Getting entry...");
    	// getTokenNodeAt maps the view row to its FileToSignEntry.
    	selectedEntry = treeTable.getTokenNodeAt(row);
    	envelope = selectedEntry.getEnv(); // envelope of the selected entry
    }

    // Preview file!
    void doubleClicked() {
		// Uses the same row validation as selectionChanged, then opens the selected file through
		// Utils.runPreview. Any exception is shown as a warning with its message, and the dialog
		// stays open.
		trace("[selectionchanged] Getting selected row...");
    	int row = treeTable.getSelectedRow();
    	if (row >= treeTable.getRowCount() ) {
    		treeTable.clearSelection();
    		row = -1;
    	}
		trace("[selectionchanged] Selected row: "+ row);
    	if (row == -1) {
    		trace("[selectionchanged] No row selected...");
    		return;
    	}
		trace("[doublecliccked] Getting entry...");
    	selectedEntry = treeTable.getTokenNodeAt(row);
    	
		// Run a preview
		try {
			// Preview
			String filePath = selectedEntry.getFileName(); 
			Utils.runPreview(filePath);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, 
					e.getMessage(), 
					FPMainFrame.dictionary.getString("SignVerifyList.Error.preview.title"), 
					JOptionPane.WARNING_MESSAGE);
			return;
		}    		    	    	
    }
    
	// remove selected file from list to be signed
    void remove() {
    	// Removes the selected row from both lists by the same index, so it works only while
    	// fileToSign and the model data hold the same files in the same order. The entry's
    	// SignEnvelope buffers are freed before the row is dropped.
    	int row = treeTable.getSelectedRow();
		trace("[selectionchanged] removing selected row...");
    	if (row >= treeTable.getRowCount() ) {
    		treeTable.clearSelection();
    		row = -1;
    	}
		trace("[selectionchanged] Selected row: "+ row);    	
    	if (row == -1) {
    		trace("[selectionchanged] No row selected...");
    		return;
    	}
		trace("[selectionchanged] Getting entry...");
		selectedEntry = treeTable.getTokenNodeAt(row);
		fileToSign.remove(row);
		envelope = selectedEntry.getEnv(); // envelope of the removed entry
		if(envelope != null & envelope instanceof SignEnvelope) {
			// Free internal buffers
			((SignEnvelope) envelope).free();
		}
		
		((signMultiTableModel)(treeTable.getModel())).data.removeElement(selectedEntry);
		((signMultiTableModel)(treeTable.getModel())).fireTableDataChanged();//force update of data in the table		
    }
    
	/**
	 * Appends a new entry with no envelope to the upper table unless one with the same path is
	 * already there. It returns false on a duplicate so callers skip adding the file to
	 * fileToSign.
	 */
	boolean add(File fileToAdd) {
		FileToSignEntry e = new FileToSignEntry(fileToAdd,null);
		// check if file is alreay present in list!! 
        for (int i=0;i<((signMultiTableModel)(treeTable.getModel())).data.size();i++) {
        	FileToSignEntry fe = ((FileToSignEntry)(((signMultiTableModel)(treeTable.getModel())).data.get(i)));
        	// The comparison ignores case: "C:\A\x.TXT" and "c:\a\X.txt" count as the same file.
        	if (fe.getFileName().compareToIgnoreCase(e.getFileName())==0) {
        		return false;
        	}
        }
        ((signMultiTableModel)(treeTable.getModel())).data.addElement(e);
		((signMultiTableModel)(treeTable.getModel())).fireTableDataChanged();//force update of data in the table	
		return true;
	}
	
	/**
	 * Appends to the lower table with no duplicate check, so the same file can appear there more
	 * than once.
	 */
	void addProcessed(File fileToAdd) {
		FileToSignEntry e = new FileToSignEntry(fileToAdd,null);
        ((signMultiTableModel)(treeTableProcessed.getModel())).data.addElement(e);
		((signMultiTableModel)(treeTableProcessed.getModel())).fireTableDataChanged();//force update of data in the table
	}

	/**
	 * Clears fileToSign and the upper table together, freeing each entry's envelope buffers first
	 * so nothing remains allocated after the rows go.
	 */
	void removeAlls() {
		trace("[selectionchanged] removing all...");
		fileToSign.removeAllElements();
		for (int i=0; i<((signMultiTableModel)(treeTable.getModel())).data.size();i++) {
			FileToSignEntry e = (FileToSignEntry)((signMultiTableModel)(treeTable.getModel())).data.elementAt(i);
			envelope = e.getEnv(); // envelope of the entry
			if(envelope != null & envelope instanceof SignEnvelope) {
				// Free internal buffers
				((SignEnvelope) envelope).free();
			}
		}
		((signMultiTableModel)(treeTable.getModel())).data.removeAllElements();
		((signMultiTableModel)(treeTable.getModel())).fireTableDataChanged();		
    }

	//   add the handling of mouse events for files dropping and files adding to the archive
	private void getFileDrop(Border activeBorder) {
		// Registers the upper table's scroll pane as a drop target that shows activeBorder while
		// dragging. Only the first dropped item is used; directories are ignored, and when
		// getCanonicalPath throws, the drop is silently dropped.
		new FileDrop(tableScrollPanel, activeBorder, new FileDrop.Listener(){
			@Override
			public void filesDropped( java.io.File[] files ){	
				try{
					if (files == null || files.length == 0)
						return;
					
					String droppedFileName=files[0].getCanonicalPath();
					File droppedFile = new File(droppedFileName);
					// drop a file!
					if(droppedFile.isFile()){
						// For PDF or XML mode the lowercased path must end in a dot plus the
						// configured extension: "Report.PDF" becomes "report.pdf" and passes with
						// the default "pdf".
						if(signType == 2) {
							//check if the extension is ".pdf"							
							if (droppedFileName == null || droppedFileName.length() == 0)
								return;
							String s = droppedFileName.toLowerCase();
							if (!s.endsWith("." + FPMainFrame.cfg.getElement("pdf.extension", "pdf")))
								return;
						}
						else if(signType == 3) {
							//check if the extension is ".xml"							
							if (droppedFileName == null || droppedFileName.length() == 0)
								return;
							String s = droppedFileName.toLowerCase();
							if (!s.endsWith("." + FPMainFrame.cfg.getElement("xml.extension", "xml")))
								return;
						}
						
						// The file reaches fileToSign only if add accepted it, which keeps both
						// lists free of duplicates.
						if (add(files[0])) {
							fileToSign.add(droppedFile);
						}
					}
					else if (droppedFile.isDirectory()){
						// drop a Directory
						return;
					}				
				}catch (IOException e){
				}
			}
		});
	}

	
    // set proper title
    private void setTitle(boolean showSignMulti)
    {
		// Chooses the title resource key from the show-sign-multi setting and signType, with types
		// other than 2 and 3 falling back to the generic key. It overloads
		// JDialog.setTitle(String), which it calls.
		if (showSignMulti) {
			if (signType == 2) {
				this.setTitle(FPMainFrame.dictionary.getString("MainFrame.jMenuItemSignMultiPDF.label"));
			}
		    else if (signType == 3) {
		    	this.setTitle(FPMainFrame.dictionary.getString("MainFrame.jMenuItemSignMultiXML.label"));
			}
		    else {
				this.setTitle(FPMainFrame.dictionary.getString("MainFrame.jMenuItemSignMulti.label"));
			}
		}
		else {
			if (signType == 2) {
				this.setTitle(FPMainFrame.dictionary.getString("MainFrame.jMenuItemSignFileSetPDF.label"));
			}
		    else if (signType == 3) {
		    	this.setTitle(FPMainFrame.dictionary.getString("MainFrame.jMenuItemSignFileSetXML.label"));
			}
		    else {
				this.setTitle(FPMainFrame.dictionary.getString("MainFrame.jMenuItemSignFileSet.label"));
			}
		}
    }
    
	//                            JFormDesigner - System initialization
    private void initComponents() {
    	
    	// Builds every component before wiring them, then lays them out, then loads the starting
    	// directory last, so the table model exists when add runs.
    	dialogPane = new JPanel();
        contentPanel = new JPanel();
        labelToBeSigned = new JLabel();
        labelSigned = new JLabel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonRemoveAll = new JButton();
        buttonBar = new JPanel();
        buttonSign = new JButton();
        textField1 = new JTextField();
        textField2 = new JTextField();
        
        //---- okButton ----
        okButton = new JButton();
        okButton.setFont(FPMainFrame.currentFont);
        okButton.setText(FPMainFrame.dictionary.getString("VerifyDialog.ButtonOK.label"));
        okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        
        // The OK button, which closes the dialog through setVisible(false), starts disabled.
        okButton.setEnabled(false);
        
        panel1 = new JPanel();

    	//======== SignMulti ========
    	boolean showSignMulti = FPMainFrame.cfg.getBinElement(FPConfigFile.SHOW_SIGN_MULTI, false);
    	setTitle(showSignMulti);
        this.setResizable(false);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
        // Wraps the empty border set just before in a titled border with no title text, so the
        // result is padding plus an empty title slot.
        dialogPane.setBorder(new CompoundBorder(
            new TitledBorder(new EmptyBorder(0, 0, 0, 0),
                null, TitledBorder.CENTER, TitledBorder.BOTTOM,
                new Font("Dialog", Font.BOLD, 12),
                Color.red), dialogPane.getBorder()));
        // Added after both setBorder calls, so they do not trigger it; any later change to this
        // pane's border throws a RuntimeException.
        dialogPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if ("border".equals(e.getPropertyName())) throw new RuntimeException();
            }
        });
        dialogPane.setLayout(new BorderLayout());

        //======== contentPanel ========
        contentPanel.setLayout(new GridBagLayout());

        //---- labelToBeSigned ----
        labelToBeSigned.setText(FPMainFrame.dictionary.getString("SignMultiDialog.toSign.label"));
        
        //---- buttonAdd ----
        buttonAdd.setFont(FPMainFrame.currentFont);
        buttonAdd.setText(FPMainFrame.dictionary.getString("SignMultiDialog.button.add"));
        buttonAdd.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {				
				addBrowsing();
            }
        });
        
        //---- buttonRemove ----
        buttonRemove.setFont(FPMainFrame.currentFont);
        buttonRemove.setText(FPMainFrame.dictionary.getString("SignMultiDialog.button.remove"));
        buttonRemove.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
                remove();                
            }
        });
        
        //---- buttonRemoveAll ----
        buttonRemoveAll.setFont(FPMainFrame.currentFont);
        buttonRemoveAll.setText(FPMainFrame.dictionary.getString("SignMultiDialog.button.removeAll"));
        buttonRemoveAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
                removeAlls();                
            }
        });
        
        // Disabling only the buttons leaves drag and drop onto the table still active.
        if(disableButt) {//if required the buttons it should be disabled! 
        	buttonAdd.setEnabled(false);
            buttonRemove.setEnabled(false);
            buttonRemoveAll.setEnabled(false);        	
        }
        
        //======== buttonBar ========
        buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
        // The Add, Remove and Remove All buttons sit together in this bar above the upper table.
        buttonBar.setLayout(new FlowLayout());
        buttonBar.add(buttonAdd);
        buttonBar.add(buttonRemove);
        buttonBar.add(buttonRemoveAll);
        
        // ---- tree table to handle directories -----
        Dimension tableDim = new Dimension(580, 256);// misure xy della tabella
    	// The second argument distinguishes the upper table of files to sign (true) from the
    	// processed table below (false).
    	treeTable = new FileListJTreeTable(this,true);
        treeTable.setPreferredScrollableViewportSize(tableDim);
        tableScrollPanel = new JScrollPane (treeTable);
        tableScrollPanel.setBorder(new LineBorder(Color.gray, 2));
        tableScrollPanel.getViewport().setBackground(Color.white);
        tableScrollPanel.setPreferredSize(tableDim);
        tableScrollPanel.setAutoscrolls(true);
        tableScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScrollPanel.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        
	    //button is added to deselect row!
	    tableScrollPanel.addMouseListener(new MouseAdapter() {
			// A click on the scroll pane's empty area, outside the table rows, clears the
			// selection.
			@Override
			public void mouseClicked(MouseEvent e)
	        {
	        	treeTable.clearSelection();
	        }
			});
	    
		// borders used for drag'n'drop
	    Border normalBorder=new LineBorder(Color.gray, 2);
	    // The red line plus the text-area border appear while files are dragged over the table,
	    // and the gray border returns afterwards.
	    Border activeBorder= new CompoundBorder(normalBorder,
	        		new CompoundBorder(new LineBorder(Color.red, 2),
          			UIManager.getBorder("TextArea.border")));
	    tableScrollPanel.setBorder(normalBorder);//set proper border.

        // JLayeredPane has no layout manager, so the scroll pane and label need explicit bounds;
        // without setBounds they would have zero size and not show.
        JLayeredPane layeredPane1 = new JLayeredPane();
        layeredPane1.setPreferredSize(tableDim);
        layeredPane1.setMinimumSize(tableDim);
        layeredPane1.add(tableScrollPanel,JLayeredPane.DRAG_LAYER);
        tableScrollPanel.setBounds(new Rectangle(new Point(0, 0),
                tableScrollPanel.getPreferredSize()));
        JLabel label1 = new JLabel();
        layeredPane1.add(label1, JLayeredPane.DEFAULT_LAYER);
        label1.setBounds(new Rectangle(new Point(0, 0),
                label1.getPreferredSize()));
		
		// Must run after tableScrollPanel exists, because FileDrop attaches to it.
		getFileDrop(activeBorder);
		
		// set tab behaviour!
		dialogPane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        // Only Tab is set as the forward key, replacing the defaults; backward traversal keys are
        // left unchanged.
        contentPane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        buttonSign.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        tableScrollPanel.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        
        // set next focusable item!
        buttonAdd.setNextFocusableComponent(buttonRemove);
        // The explicit order forms a cycle: Add, Remove, Remove All, table, Sign, OK, then back to
        // Add.
        buttonRemove.setNextFocusableComponent(buttonRemoveAll);
        buttonRemoveAll.setNextFocusableComponent(tableScrollPanel);
        tableScrollPanel.setNextFocusableComponent(buttonSign);
        buttonSign.setNextFocusableComponent(okButton);
        okButton.setNextFocusableComponent(buttonAdd);
        
        
        //---- buttonSign ----
        buttonSign.setFont(FPMainFrame.currentFont);
        buttonSign.setText(FPMainFrame.dictionary.getString("SignMultiDialog.button.sign"));
        buttonSign.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The Sign button starts the checker thread through goStep.
				goStep();
            }
        });
 
        //---- labelSigned ----
        labelSigned.setText(FPMainFrame.dictionary.getString("SignMultiDialog.signed.label"));

        // Grid rows: 0 holds the label and button bar, 1 to 5 the upper table, 6 the Sign button
        // in column 4, 7 the signed label, and 8 to 12 the processed table.
        contentPanel.add(labelToBeSigned, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(4, 4, 5, 5), 0, 0));
        contentPanel.add(buttonBar, new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(4, 4, 5, 5), 0, 0));        
        contentPanel.add(layeredPane1, new GridBagConstraints(0, 1, 5, 5, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));

        contentPanel.add(buttonSign, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
                new Insets(4, 4, 5, 5), 0, 0));
        contentPanel.add(labelSigned, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(4, 4, 5, 5), 0, 0));
        
        // ---- tree table of processed files -----
        
        treeTableProcessed = new FileListJTreeTable(this,false);
        // The processed table gets the same size and scrolling as the upper one, but no drop
        // target.
        treeTableProcessed.setPreferredScrollableViewportSize(tableDim);
        tableProcessedScrollPanel = new JScrollPane (treeTableProcessed);
        tableProcessedScrollPanel.setBorder(new LineBorder(Color.gray, 2));
        tableProcessedScrollPanel.getViewport().setBackground(Color.white);
        tableProcessedScrollPanel.setPreferredSize(tableDim);
        tableProcessedScrollPanel.setAutoscrolls(true);
        tableProcessedScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableProcessedScrollPanel.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        
	    //button is added to deselect row!
        tableProcessedScrollPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
	        {
	        	treeTableProcessed.clearSelection();
	        }
			});

        contentPanel.add(tableProcessedScrollPanel,  new GridBagConstraints(0, 8, 5, 5, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 5), 0, 0));
	    //---------------------
        
        dialogPane.add(contentPanel, BorderLayout.NORTH);
        // contentPanel sits in NORTH, so extra height goes below it rather than stretching the
        // tables.
        contentPane.add(dialogPane, BorderLayout.CENTER);

        //======== panel1 ========
        panel1.add(okButton);
        contentPane.add(panel1, BorderLayout.SOUTH);
        
        
        
        // Positions relative to the owner for now; setVisible(true) later recenters on the screen.
        setLocationRelativeTo(getOwner());
        
		// load files in directory!
        if (getDirName() != null ) {
    		// listFiles returns null for an unreadable path, and then nothing is loaded. Each
    		// entry is added to fileToSign and passed to add with no extension or type filter.
    		File myDir = new File (getDirName());
    		File files[] = myDir.listFiles();
    		if (files!=null && files.length > 0) {
	    		int i;
    			// fileToSign gets every entry even if add rejects it as a case-insensitive
    			// duplicate.
    			for (i=0;i<files.length;i++) {
    				fileToSign.add(files[i]);
    				add(files[i]);
    			}        			
    		}
        }
    }
    
    // manage brwosing throught file system
    void addBrowsing() {
    	// Opens a multi-select file chooser and adds each chosen file through add, so duplicates
    	// are skipped. When bForceFileChooserNimbus is set, the global look and feel is switched
    	// to Nimbus for the chooser and restored after it closes.
    	String path = null;
        FPMainFrame frame = DSUmf;
        String title = FPMainFrame.dictionary.getString("SignMultiDialog.selectinputfile.title");
        // change LF for file browser
        LookAndFeel previousLF = UIManager.getLookAndFeel();
    	// The chooser is created before the look and feel changes, so refreshUI updates its
    	// already built UI.
    	JFileChooser fd = new JFileChooser();
        fd.setMultiSelectionEnabled(true);
		// Failures while switching to Nimbus are ignored, and the chooser stays in the current
		// look and feel.
		try {// force Nimbus L&F for the file chooser if required
			if( FPMainFrame.bForceFileChooserNimbus ) {
				fd.updateUI();                 		
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false );
			}
		} catch (ClassNotFoundException
				| InstantiationException
				| IllegalAccessException
				| UnsupportedLookAndFeelException e) {
		}
		//fine change L&F
    	fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
		 
    	//filter!
        if (signType == 2) {
            // Adds an extension filter for PDF or XML mode; other sign types get only the
            // chooser's default filter.
            FPFileFilter filter2 = new FPFileFilter();
            filter2.addExtension(FPMainFrame.cfg.getElement("pdf.extension", "pdf"));
            filter2.setDescription(FPMainFrame.dictionary.getString("InputFile.PDFExtension.label"));
            fd.addChoosableFileFilter( filter2 );
		}
	    if (signType == 3) {
	        FPFileFilter filter2 = new FPFileFilter();
	        filter2.addExtension(FPMainFrame.cfg.getElement("xml.extension", "xml"));
	        filter2.setDescription(FPMainFrame.dictionary.getString("InputFile.XMLExtension.label"));
	        fd.addChoosableFileFilter( filter2 );			
	    }
    	fd.setDialogTitle(title);
    	fd.setFont(FPMainFrame.currentFont);
    	// showSaveDialog is used as a picker; only APPROVE_OPTION below adds files.
    	int returnVal = fd.showSaveDialog(this);
    	
        // The restore must run whatever the user chose, because setLookAndFeel changes global
        // state for the whole application.
        try {
        	if( FPMainFrame.bForceFileChooserNimbus ) {
        		UIManager.setLookAndFeel(previousLF);
        	}
		} catch (UnsupportedLookAndFeelException e1) {
		}
        
        if(returnVal == JFileChooser.APPROVE_OPTION) {
        	File files[] = fd.getSelectedFiles();

			for (File f : files) {
    		if ( add(f)) { // controllare che non sia gia' presente in lista!!!
    			fileToSign.add(f);
    		}
			}
		}
    }

    /**
     * Records the code before hiding, because setVisible(false) reads errorCode to decide on the
     * report and the exit status.
     */
    void cancelOperation(int err) {
    	errorCode = err;
    	setVisible(false);
    }

    /**
     * Refuses to start with an empty list. Otherwise it logs progress to the main frame's message
     * area, unless the program exits when done, and starts the asynchronous signing. The dialog
     * stays shown while the checker thread works.
     */
    @Override
    void goStep() {
    	if (fileToSign.size() == 0 ) { // error no file is found!!!
    		JOptionPane.showMessageDialog(this, 
    				FPMainFrame.dictionary.getString("SignDialog.Directory.NoFileFound"), 
    				FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), 
    				JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	if(!exitOnTermination) {
    		DSUmf.appendToMsgArea(FPMainFrame.dictionary.getString("SignDialog.Directory.SigningInProgress") + " ..." );
    	}

    	// The checker receives this same fileToSign vector, timestamping is always requested, and
    	// delOrig decides deletion of the originals.
    	signEach(fileToSign,true, delOrig); // sign all files!
    	setVisible(true);// keep open dialog!
    }

    
	// load the credentials for signature!!!! 
    @Override
    protected void loadCredentials()  throws CapiException {
		// Fills a new combo box and credential vector from the local or remote service. No
		// credentials reports and cancels, one is selected directly, and more than one asks the
		// user. The dialog is shown only when a credential was chosen.
		comboBox1 = new JComboBox();
		comboBox1.removeAllItems();
		credentials = new Vector();
		if (!isRemoteSign())
		{
			Utils.setSignerCredentials(credentials, comboBox1, FPMainFrame.cps);
		}
		else
		{
			Utils.setRemoteSignerCredentials(credentials, comboBox1, FPMainFrame.cps);
		}
        
		// Each size check runs in turn, but only one of the three can match the same count.
		if (credentials.size() == 0){
			JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("SignVerifyList.SignProblem.NoCred"), FPMainFrame.dictionary.getString("SignDialog.Directory.Error"), JOptionPane.WARNING_MESSAGE);
    		SignMultiChecker.writeReportNoFileSigned(signType,ERR_NO_CREDENTIALS);
			cancelOperation(ERR_NO_CREDENTIALS);
		}
		
		if (credentials.size() == 1){
			comboBox1.setSelectedIndex(0);
			setVisible(true);
		}
		
		if (credentials.size() > 1){
			if ( (manageSignerCredentials(comboBox1)) == false ) {
				cancelOperation(ERR_CANCELED_BY_USER);
			} else {
				setVisible(true);
			}
		}
    }
    
    // manage many credentials signature
    private boolean manageSignerCredentials( JComboBox jComboBoxCred) {
		// Copies every combo item into an array for a selection dialog. A non-null, non-empty
		// choice is written back into the combo box so the current credential name follows it.
		// Cancelling returns null, which gives false.
		trace("[manageSignerCredentials] more credentials available ...");
		// devo fare un JoptionPanel per selezionare la firma
		Object opt[] = new Object[jComboBoxCred.getItemCount()];
		for(int i=0; i<jComboBoxCred.getItemCount(); i++)
			opt[i] = jComboBoxCred.getItemAt(i);
		
		Object selectedCredLong = JOptionPane.showInputDialog(
				null, 
				FPMainFrame.dictionary.getString("SignVerifyList.jLabelCred.label"),
				FPMainFrame.dictionary.getString("TokenBrowser.title.label"),
				 JOptionPane.PLAIN_MESSAGE, 
				null, 
				opt, 
				null);
		if (selectedCredLong != null && selectedCredLong.toString().length() !=0) {
			trace("[manageSignerCredentials] Selected the credential: "+selectedCredLong.toString());
			
			jComboBoxCred.setSelectedItem(selectedCredLong);
			
			trace("[manageSignerCredentials] Selected the credential idx: "+ jComboBoxCred.getSelectedIndex());
			trace("[manageSignerCredentials] run progress bar..");
			return true;
		}		
		return false;
    }
    

    // multiple thread signature, the checker thread signs the given files
    void signEach(Vector<File>files, boolean withTimeStamp, boolean deleteorig) {
    	
    	// run checker!
    	SignMultiChecker checkerSign = new SignMultiChecker(this, getCurrentCredName(), files, exitOnTermination, withTimeStamp, deleteorig);
    	// SignMultiChecker runs on its own thread, so this returns at once with the current
    	// credential name already fixed.
    	checkerSign.start();
    }

	/**
	 * All messages go through SaveOutput with a class prefix so they can be told apart in the
	 * shared log.
	 */
	private void trace(String msg) {
		SaveOutput.println("[SignMultiDialog]"+msg);
	}
	
	
	/**
	 * Stores the PIN in this dialog's instance field, which getPIN returns.
	 */
	protected void setPIN(String pin) {
		PIN=pin;
	}

	protected String getPIN() {
		return PIN;
	}
	
}

/*
 * Runs a small modal progress window for verifying a timestamp file, showing an animated icon next
 * to a status label that a worker updates through setOperation and setResult. browseFile lets the
 * user pick a timestamp or timestamped-data file and stores its path through setFilename. If the
 * user cancels, fileName becomes null, which tells the worker to stop. setFilename also posts a
 * "verify in progress" line to the parent's message area, so the parent must be an FPMainFrame.
 * The folder of the last chosen file is kept in FPMainFrame.LAST_DTS_OPEN_PATH for the next
 * browse.
 */
package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class TimestampVerifyDialog extends EscapeDialog
{
	/**
	 * The anonymous subclass overrides getInsets to give an 8 pixel margin on every side of the
	 * icon and label.
	 */
	JPanel jPanelOperation = new JPanel()
    {
	    public Insets getInsets() {
		return new Insets(8,8,8,8);
	    }
    };

    JPanel jPanelButton = new JPanel();
    GridBagLayout gridBagLayoutOper = new GridBagLayout();
    JLabel jLabelImportStatus = new JLabel();
    JLabel jLabelImportImage = new JLabel();
    JButton jButtonCancel = new JButton();

    /**
     * Kept so setFilename can cast it to FPMainFrame; a parent of any other JFrame type makes that
     * cast throw ClassCastException.
     */
    JFrame parent = null;

    ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png"));
    ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));
    ImageIcon imageWork = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));

    /**
     * A null value means no file was chosen; the worker checks getFilename and stops right away in
     * that case.
     */
    protected String fileName = null;
    /**
     * When true, the worker's first step skips browseFile, so fileName must already have been set
     * through setFilename.
     */
    protected boolean autoVerify = false;

    public TimestampVerifyDialog(JFrame parent)
    {
	super(parent, true);
	this.parent = parent;
	// Exceptions from building the components are only printed, so the dialog is still created,
	// possibly incomplete.
	try
	{
	    jbInit();
	    pack();
	}
	catch (Exception ex)
	{
	    ex.printStackTrace();
	}
    }

    void jbInit() throws Exception
    {
	jPanelOperation.setLayout(gridBagLayoutOper);

	this.setTitle(FPMainFrame.dictionary.getString("TimestampVerifyDialog.Title.text"));
	this.setResizable(false);
	// The window's close button does nothing; the dialog is hidden only through setVisible(false).
	this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

	jLabelImportStatus.setFont(FPMainFrame.currentFont);
	jLabelImportStatus.setText(FPMainFrame.dictionary.getString("TimestampVerifyDialog.jLabelImportStatus.gettingfile"));
	jLabelImportImage.setIcon(imageWork);

	getContentPane().add(jPanelOperation);
	// The icon sits in column 0 at its natural size, while the label in column 1 takes all spare
	// width (weight 1.0) and gets 80 by 20 pixels of internal padding.
	jPanelOperation.add(jLabelImportImage, new GridBagConstraints(0, 0, 1, 1, 0.0
								   ,0.0,GridBagConstraints.WEST, GridBagConstraints.NONE, new
								   Insets(2,1,1,5), 0, 0));
	jPanelOperation.add(jLabelImportStatus, new GridBagConstraints(1, 0, 1, 1, 1.0
								   ,1.0,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new
								   Insets(2,5,1,1), 80, 20));
    }


    public void setVisible(boolean visible)
    {
	if(visible)
	{
	    // Packing again sizes the dialog to the current label text before centring. For example, a
	    // 1920 pixel wide screen and a 400 pixel wide dialog give xPos = 960 - 200 = 760.
	    pack();

	    // set dialog screen location
	    int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2)
		- (this.getWidth() / 2);
	    int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2)
		- (this.getHeight() / 2);
	    this.setLocation(new java.awt.Point(xPos, yPos));
	}
	super.setVisible(visible);
    }

    protected void setAutoverify(boolean cmd)
    {
	autoVerify = cmd;
    }

    protected void setOperation(String label)
    {
	jLabelImportStatus.setText(label==null?"":label);
    }

    protected void setResult(boolean success)
    {
	if (success)
	    jLabelImportImage.setIcon(imageSuccess);
	else
	    jLabelImportImage.setIcon(imageError);
    }

    void browseFile()
    {
	// Saved because setLookAndFeel changes the look for the whole application, so it must be put
	// back once the chooser closes.
	LookAndFeel previousLF = UIManager.getLookAndFeel();

	JFileChooser fileChooser = new JFileChooser()
	    {
		public void approveSelection()
		{
		    File f = new File(this.getSelectedFile().getAbsolutePath());
		    // If the typed or selected file does not exist, a warning is shown and the chooser
		    // stays open instead of approving.
		    if (!f.exists())
			JOptionPane.showMessageDialog(this,
						      FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.FileNotFound"),
						      FPMainFrame.dictionary.getString("TimestampVerifyDialog.FileDialog.Error"),
						      JOptionPane.WARNING_MESSAGE);
		    else
			super.approveSelection();
		}
	    };

	try
	    {
		// Nimbus is forced only for this chooser; if the look cannot be loaded, the error is
		// ignored and the chooser keeps the current look.
		if (FPMainFrame.bForceFileChooserNimbus) {
		    fileChooser.updateUI();
		    UIManager.setLookAndFeel( NimbusLookAndFeel.class.getName() );
		    FileProtector.refreshUI(fileChooser, false);
		}
	    }
	catch(ClassNotFoundException  |
		  InstantiationException  | IllegalAccessException |
		  UnsupportedLookAndFeelException e) { }



	String fileSearchPath = FPMainFrame.LAST_DTS_OPEN_PATH;
	// Removes one trailing separator before using the path as the start folder, so "C:\docs\"
	// becomes "C:\docs".
	if (fileSearchPath.endsWith(File.separator))
	    {
		fileSearchPath = fileSearchPath.substring(0, fileSearchPath.lastIndexOf(File.separator) );
	    }

	FPFileFilter filter = new FPFileFilter();
	// The two accepted extensions come from configuration, with "tsr" and "tsd" as defaults.
	filter.addExtension(FPMainFrame.cfg.getElement("tst.extension", "tsr"));
	filter.addExtension(FPMainFrame.cfg.getElement("tsd.extension", "tsd"));
	filter.setDescription(FPMainFrame.dictionary.getString("InputFile.TsdExtension.label"));

	fileChooser.addChoosableFileFilter(filter);
	fileChooser.setDialogTitle(FPMainFrame.dictionary.getString
				   ("TimestampVerifyDialog.FileDialog.title"));
	fileChooser.setFont(FPMainFrame.currentFont);
	fileChooser.setCurrentDirectory(new File(fileSearchPath));
	// When the custom file selector is enabled, the same custom file system view is set on both
	// the shared FPMainFrame.fileSelector and this chooser.
	if (FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE,false))
	{
	    FPFileView fpFV = new FPFileView();
	    FPFileSystemView fpSV = new FPFileSystemView();

	    FPMainFrame.fileSelector.setFileSystemView(fpSV);

	    fileChooser.setFileView(fpFV);
	    fileChooser.setFileSystemView(fpSV);
	}
	int returnVal = 0;

	returnVal = fileChooser.showOpenDialog(this);

	// Restores the look saved above, so other windows are unaffected by the forced Nimbus.
	try
	{
	    if (FPMainFrame.bForceFileChooserNimbus)
	 	UIManager.setLookAndFeel(previousLF);
	}
	catch (UnsupportedLookAndFeelException e) { }

	if (returnVal == JFileChooser.APPROVE_OPTION)
	{
	    // The stored folder always ends with a separator, which is the form the trimming step
	    // above expects on the next browse.
	    setFilename(fileChooser.getSelectedFile().getAbsolutePath());
	    FPMainFrame.LAST_DTS_OPEN_PATH = fileChooser.getSelectedFile().getParent();
	    if (!FPMainFrame.LAST_DTS_OPEN_PATH.endsWith(File.separator))
		FPMainFrame.LAST_DTS_OPEN_PATH += File.separator;
	}
	else
	{
	    // Cancelling or closing the chooser clears the name, which makes the worker stop without
	    // verifying.
	    fileName = null;
	}
    }

    protected String getFilename()
    {
	return fileName;
    }

    protected void setFilename(String filename)
    {
	// Posts the file's name to the parent's message area along with the verify-in-progress text.
	fileName = filename;
	((FPMainFrame)parent).appendToMsgArea( FPMainFrame.dictionary.getString("TimestampVerifyDialog.VerifyInProgress") +
					       " " + SignDialog.getNameOfFile(fileName) + "...");
    }

    /**
     * Prints a String to a PrintStream if logging is active.
     * @param msg String the message to be printed on the logging stream.
     */
    private void trace(String msg) {
	SaveOutput.println("[TimestampVerifyDialog]" + msg);
    }
}

/*
 * Shows a modal window with a caller-given title and message next to an animated icon, while the
 * caller's work runs. setOperation swaps the message text and setResult replaces the animation
 * with a success or error icon, so the same window can report the outcome. browseFile offers an
 * existing-file chooser starting at the shared LAST_DTS_OPEN_PATH, stores the chosen path for
 * getFilename, and on approval saves the file's folder back to that shared path. A cancelled
 * choice also clears the shared FPMainFrame.doloop flag.
 */
package it.sellatec.ellips.fp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class InProgressDialog extends EscapeDialog  {


	JPanel jPanelOperation = new JPanel(){
		public Insets getInsets(){
			return new Insets(8,8,8,8);
		}
	};
	JPanel jPanelButton = new JPanel();
	

	GridBagLayout gridBagLayoutOper = new GridBagLayout();
	
	
	JLabel jLabelImportStatus = new JLabel();
	/**
	 * Icon cell in column 0; starts with the animated image until setResult replaces it.
	 */
	JLabel jLabelImportImage = new JLabel();
	
	//	Images
	ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png"));
	ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));
	ImageIcon imageWork = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));
	




	protected String fileName = null;
	protected String title = null;
	protected String message = null;

	
	/**
	 * Title and message are stored before jbInit because jbInit reads them; a layout exception is
	 * printed and construction continues.
	 */
	public InProgressDialog(JFrame parent,String title, String message) {
		
		super(parent,true);
		this.parent = parent;
		this.title = title;
		this.message = message;
		
		
		try {
			jbInit();
			pack();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Field initializers run before the constructor body, so this null is overwritten by the
	 * assignment in the constructor.
	 */
	JFrame parent= null;
	
	void jbInit() throws Exception {
				
		jPanelOperation.setLayout(gridBagLayoutOper);
		
		setTitle(title);


		setResizable(false);
		setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE);

		
		jLabelImportStatus.setFont(FPMainFrame.currentFont);
		jLabelImportStatus.setText(message);

		jLabelImportImage.setIcon(imageWork);;
		
		getContentPane().add(jPanelOperation);

		jPanelOperation.add(jLabelImportImage, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 1, 1, 5), 0, 0));

		// ipadx 80 and ipady 20 enlarge the message cell beyond its preferred size.
		jPanelOperation.add(jLabelImportStatus, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 1, 1), 80, 20));


	}

	/**
	 * Repacks so a changed message fits, then centres on the screen as half the screen size minus
	 * half the dialog size.
	 */
	public void setVisible(boolean visible) {
		if(visible) {
			pack();
			int xPos = (int)((Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2)) - this.getWidth()/2;
			int yPos = (int)((Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2)) - this.getHeight()/2;
			setLocation(new Point(xPos, yPos));
		}
		super.setVisible(visible);
	}

	
	protected void setOperation(String label) {
		jLabelImportStatus.setText(label==null?"":label);
	}

	/**
	 * Stops the animation by replacing it with a static icon: success for true, error for false.
	 */
	protected void setResult(boolean success) {
			
		if(success)
			jLabelImportImage.setIcon(imageSuccess);
		else
			jLabelImportImage.setIcon(imageError);
		
	}

	

	void browseFile() {
		LookAndFeel previousLF = UIManager.getLookAndFeel();
		JFileChooser fd = new JFileChooser(){

			@Override
			public void approveSelection() {
				File f = new File(getSelectedFile().getAbsolutePath());
				if (!f.exists()) {
					// Missing files raise a warning and keep the chooser open, so only existing
					// files are approved.
					JOptionPane.showMessageDialog(this, FPMainFrame.dictionary.getString("TimestampReqDialog.FileDialog.FileNotFound"), FPMainFrame.dictionary.getString("TimestampReqDialog.FileDialog.Error"), JOptionPane.WARNING_MESSAGE);
				} else {
					super.approveSelection();
				}
			}		
		};

		// optionally force the Nimbus look and feel for the file chooser

		try {
			if(FPMainFrame.bForceFileChooserNimbus){
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			}
		} catch (ClassNotFoundException | InstantiationException
			| IllegalAccessException | UnsupportedLookAndFeelException e) {}

		

		String fileSearchPath = FPMainFrame.LAST_DTS_OPEN_PATH;
		// One trailing separator is removed, so "/home/u/" starts the chooser at "/home/u".
		if (fileSearchPath.endsWith(File.separator))
			fileSearchPath = fileSearchPath.substring(0, fileSearchPath.lastIndexOf(File.separator));

		fd.setDialogTitle(FPMainFrame.dictionary.getString("TimestampReqDialog.FileDialog.title"));
		
		fd.setFont(FPMainFrame.currentFont);
		
		fd.setCurrentDirectory(new File(fileSearchPath));
		
		// When the configuration flag is set, the same custom file-system view is given both to
		// the shared FPMainFrame.fileSelector and to this chooser.
		if(FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE,false))  {
			FPFileView fpFV  = new FPFileView();
			FPFileSystemView fpSV =  new FPFileSystemView();
			FPMainFrame.fileSelector.setFileSystemView(fpSV);
			fd.setFileView(fpFV);
		    fd.setFileSystemView(fpSV);
		}
		
		int returnVal = JFileChooser.APPROVE_OPTION;
		
		// Blocks until the chooser closes.
		returnVal = fd.showOpenDialog(this);

		try {
			if(FPMainFrame.bForceFileChooserNimbus)
				UIManager.setLookAndFeel(previousLF);
		} catch (UnsupportedLookAndFeelException e) {}

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			fileName = fd.getSelectedFile().getAbsolutePath();
			// The parent folder is saved with a trailing separator, so choosing "/home/u/a.tsr"
			// stores "/home/u/" for the next browse.
			FPMainFrame.LAST_DTS_OPEN_PATH = fd.getSelectedFile().getParent();
			if(!FPMainFrame.LAST_DTS_OPEN_PATH.endsWith(File.separator)) {
				FPMainFrame.LAST_DTS_OPEN_PATH = FPMainFrame.LAST_DTS_OPEN_PATH+File.separator;
			}
		} else {
			// Cancelling clears both the file name and the shared FPMainFrame.doloop flag.
			fileName = null;
			FPMainFrame.doloop = false;
		}
	}


	protected String getFilename()
	{
		return fileName;
	}
	
	private void trace(String msg) {
		SaveOutput.println("[TimestampReqDialog]" + msg);
	}
	
}

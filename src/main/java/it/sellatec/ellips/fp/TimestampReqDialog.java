/*
 * Progress dialog for a timestamp request: it opens with an animated icon and a "connecting"
 * status, which callers replace through setOperation and finish with setResult's success or error
 * icon. It shares static state with FPMainFrame: cancelling clears FPMainFrame.doloop, and
 * browseFile reads and updates FPMainFrame.LAST_DTS_OPEN_PATH. browseFile lets the user pick an
 * existing file and stores its absolute path for getFilename, which returns null after a dismissed
 * chooser.
 */
package it.sellatec.ellips.fp;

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

/**
 * Timestamp request dialog for FileProtector.
 *
 */
public class TimestampReqDialog extends EscapeDialog {

	/**
	 * Overriding getInsets gives the operation panel an 8-pixel margin on every side around the
	 * icon and status label.
	 */
	JPanel jPanelOperation = new JPanel(){
		@Override
		public Insets getInsets() {
			return new Insets(8, 8, 8, 8);
		}
	};

	JPanel jPanelButton = new JPanel();
	GridBagLayout gridBagLayoutOper = new GridBagLayout();
	JLabel jLabelImportStatus = new JLabel();
	JLabel jLabelImportImage = new JLabel();
	JButton jButtonCancel = new JButton();
	ImageIcon imageSuccess = new ImageIcon(getClass().getResource("/images/ok16.png"));
	ImageIcon imageError = new ImageIcon(getClass().getResource("/images/ko16.png"));

	ImageIcon imageWork = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));

	protected String fileName = null;

	JFrame parent = null;

	/**
	 * Creates the modal dialog for the given parent frame
	 */
	public TimestampReqDialog(JFrame parent){
		super(parent, true);
		this.parent = parent;
		try{
			// Layout errors are only printed, so the dialog is still built and packed.
			jbInit();
			pack();

		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	void jbInit() throws Exception{

        jPanelOperation.setLayout(gridBagLayoutOper);
		setTitle(FPMainFrame.dictionary.getString("TimestampReqDialog.Title.text"));
		setResizable(false);
		// The window's close control has no effect, so hiding goes through setVisible(false), as
		// the cancel button does.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		jLabelImportStatus.setFont(FPMainFrame.currentFont);
		jLabelImportStatus.setText(FPMainFrame.dictionary.getString("TimestampReqDialog.jLabelImportStatus.connecting"));
		jLabelImportImage.setIcon(imageWork);

		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setText(FPMainFrame.dictionary.getString("TimestampReqDialog.jButtonCancel.label"));
		jButtonCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				// Clearing the shared doloop flag before hiding is how a cancel reaches code
				// outside this dialog.
				FPMainFrame.doloop = false;
				TimestampReqDialog.this.setVisible(false);
			}
		});
		jButtonCancel.setEnabled(false);

		getContentPane().add(jPanelOperation);
		jPanelOperation.add(jLabelImportImage,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(2, 1, 1, 5), 0, 0));
		// Weight 1.0 with HORIZONTAL fill gives the status label the spare width, and the 80x20
		// padding enlarges its minimum size.
		jPanelOperation.add(jLabelImportStatus,
				new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(2, 5, 1, 1), 80, 20));
	}

	public void setVisible(boolean v)
	{
		if(v){
			// Re-packing first fits the current status text, then the dialog is centred; for
			// example, a 1920-pixel-wide screen and a 400-pixel dialog give x = 960 - 200 = 760.
			this.pack();
			int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2)-this.getWidth()/2;
			int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2)-this.getHeight()/2;
			this.setLocation(new Point(xPos,yPos));
		}
		super.setVisible(v);
	}

	protected void setOperation(String label){
		// A null label becomes an empty string.
		jLabelImportStatus.setText(label==null?"":label);
	}

	protected void setResult(boolean success){
		if(success)
			jLabelImportImage.setIcon(imageSuccess);
		else
			jLabelImportImage.setIcon(imageError);
	}

	/*****************************************************************************
	 * Open file selection dialog
	 ******************************************************************************/
	void browseFile()
	{
		// Saved so the application's look and feel can be restored after the chooser closes.
		LookAndFeel previousLF = UIManager.getLookAndFeel();
		
		JFileChooser fd = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				// A typed name that does not exist is refused with a warning, and the chooser
				// stays open.
				File f = new File(getSelectedFile().getAbsolutePath());

				if(!f.exists())
				{
					JOptionPane.showMessageDialog(this,
							FPMainFrame.dictionary.getString("TimestampReqDialog.FileDialog.FileNotFound"),
							FPMainFrame.dictionary.getString("TimestampReqDialog.FileDialog.Error"),
							JOptionPane.WARNING_MESSAGE);
				}
				else
					super.approveSelection();
			}
		};
		
		try
		{
			if(FPMainFrame.bForceFileChooserNimbus)
			{
				// Any look-and-feel exception is swallowed, so the chooser still opens in the
				// current look.
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (InstantiationException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (UnsupportedLookAndFeelException e)
		{
		}

		String fileSearchPath = FPMainFrame.LAST_DTS_OPEN_PATH;
		// One trailing separator is removed, for example "/home/docs/" becomes "/home/docs".
		if(fileSearchPath.endsWith(File.separator))
			fileSearchPath = fileSearchPath.substring(0, fileSearchPath.lastIndexOf(File.separator));
		fd.setDialogTitle(FPMainFrame.dictionary.getString("TimestampReqDialog.FileDialog.title"));
		fd.setFont(FPMainFrame.currentFont);
		fd.setCurrentDirectory(new File(fileSearchPath));

		// With the file selector option on, the chooser gets the custom file view and file system
		// view, and the same FPFileSystemView instance is also set on FPMainFrame.fileSelector.
		if(FPMainFrame.cfg.getBinElement(FPConfigFile.FILESELECTOR_ACTIVE, false))
		{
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
				// The previous look and feel is restored however the chooser was closed.
				UIManager.setLookAndFeel(previousLF);
			}
		}
		catch (UnsupportedLookAndFeelException e)
		{
		}
		
		if(returnVal == JFileChooser.APPROVE_OPTION){
			fileName = fd.getSelectedFile().getAbsolutePath();
			// The parent directory is remembered with a trailing separator, which the next call
			// strips before opening the chooser there.
			FPMainFrame.LAST_DTS_OPEN_PATH =  fd.getSelectedFile().getParent();
			if(!FPMainFrame.LAST_DTS_OPEN_PATH.endsWith(File.separator))
				FPMainFrame.LAST_DTS_OPEN_PATH +=File.separator;
		}else{
			// Cancel or error clears fileName and doloop, so a dismissed chooser stops processing
			// like the cancel button.
			fileName = null;
			FPMainFrame.doloop = false;
		}

	}
	
	protected String getFilename() { return fileName; }

	private void trace(String msg){
		// Messages are tagged with the class name.
		SaveOutput.println("[TimestampReqDialog]"+msg);
	}

}

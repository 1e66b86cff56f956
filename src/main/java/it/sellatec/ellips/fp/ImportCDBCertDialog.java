/*
 * Modal dialog where the user picks a certificate file, views it, or hands it to a worker for
 * import. The chosen path lives in textFieldInputFile, and showCertificate, importCertificate and
 * getFileName all read it from there. Each action disables the buttons first and re-enables them
 * on every exit path. The header label and progress bar are driven through setOperation and
 * playProgressBar/pauseProgressBar, overriding the no-op hooks of ImportCDBCertInterface, and the
 * import worker receives this dialog.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class ImportCDBCertDialog extends ImportCDBCertInterface
{
	
	/**
	 * Panel whose insets leave 5 px on the left and right and none at top and bottom, around both
	 * the header and the main grid.
	 */
	JPanel jPanelImport = new JPanel()
	{
		public Insets getInsets()
		{
			return new Insets(0,5,0,5);
		}
	};

	JProgressBar jProgressBarRunning = new JProgressBar();
	JLabel jLabelOperation = new JLabel();
	JLabel jLabelFileName = new JLabel();
	JTextField textFieldInputFile = new JTextField();

	JButton jButtonBrowse = new JButton();
	JButton jButtonShowCert = new JButton();
	GridBagLayout gridBagLayoutInputFile = new GridBagLayout();

	JButton jButtonClose = new JButton();
	JButton jButtonImp = new JButton();

	// Utility
	private Timer timer;
	private String fileFilter = "*";

	/**
	 * Parent used for the warning message boxes, so they centre on the database dialog rather than
	 * on this one.
	 */
	CertDBDialog caller = null;
	
	// Costruttore
	public ImportCDBCertDialog(CertDBDialog caller)
	{
		super(caller, FPMainFrame.dictionary.getString("ImportCDBCertDialog.title.label"), true);
		// Exceptions from jbInit are only printed, so the constructor still returns a dialog that
		// may be only partly built.
		try
		{
			this.caller = caller;
			jbInit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// Inizializzo l'interfaccia grafica
	private void jbInit() throws Exception
	{
		setResizable(false);
		// The window's close button does nothing; only the Close button hides the dialog.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setFont(FPMainFrame.currentFont);

		JPanel headerPanel = new JPanel();
		JPanel mainPanel = new JPanel();

		jPanelImport.setLayout(new BorderLayout());
		FlowLayout headerLayout = new FlowLayout(FlowLayout.RIGHT);
		headerLayout.setHgap(0);
		headerPanel.setLayout(headerLayout);

		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelOperation.setText(" ");

		jProgressBarRunning.setValue(0);
		// Fires every 100 ms on the event thread but is not started here; playProgressBar starts
		// it and pauseProgressBar stops it.
		timer = new Timer(100, new ActionListener()
		{
			public void actionPerformed(ActionEvent evt){incrementProgressBar();}
		});

		mainPanel.setLayout(gridBagLayoutInputFile);

		jLabelFileName.setFont(FPMainFrame.currentFont);
		jLabelFileName.setText(FPMainFrame.dictionary.getString("ImportCDBCertDialog.jLabelFileName.label"));

		textFieldInputFile.setFont(FPMainFrame.currentFont);
		// The 35 columns set the field's preferred width, which drives the dialog size when
		// setVisible calls pack.
		textFieldInputFile.setColumns(35);

		
		jButtonBrowse.setFont(FPMainFrame.currentFont);
		jButtonBrowse.setText(FPMainFrame.dictionary.getString("ImportCDBCertDialog.jButtonBrowse.label"));
		jButtonBrowse.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				browseFiles();
			}
		});

		jButtonShowCert.setFont(FPMainFrame.currentFont);
		jButtonShowCert.setText(FPMainFrame.dictionary.getString("ImportCDBCertDialog.jButtonShowCert.label"));
		jButtonShowCert.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showCertificate();
			}
		});

		jButtonImp.setFont(FPMainFrame.currentFont);
		jButtonImp.setText(FPMainFrame.dictionary.getString("ImportCDBCertDialog.jButtonImp.label"));
		jButtonImp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				importCertificate();
			}
		});


		jButtonClose.setFont(FPMainFrame.currentFont);
		jButtonClose.setText(FPMainFrame.dictionary.getString("ImportCDBCertDialog.jButtonClose.label"));
		jButtonClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only hides the dialog; the instance and its typed path survive and can be shown
				// again.
				setVisible(false);
			}
		});

		headerPanel.add(jLabelOperation);
		headerPanel.add(jProgressBarRunning);

		// Row 0 holds the label across two columns and Browse; row 1 the text field across all
		// three; row 2 the three action buttons, sharing width equally through weightx 1. Browse's
		// ipady of -4 makes it 4 px shorter.
		mainPanel.add(jLabelFileName,       new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 5, 0, 10), 0, 0));
		mainPanel.add(jButtonBrowse,        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 0, 5, 5), 0, -4));
		mainPanel.add(textFieldInputFile,   new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 8, 5), 0, 0));
		mainPanel.add(jButtonImp,			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 10, 5), 0, 0));
		mainPanel.add(jButtonShowCert,      new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 10, 5), 0, 0));
		mainPanel.add(jButtonClose,         new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 10, 5), 0, 0));
		
		jPanelImport.add(headerPanel, BorderLayout.NORTH);
		jPanelImport.add(mainPanel, BorderLayout.CENTER);

		getContentPane().add(jPanelImport);
	}

	/*************************************************************************
	/* Gestisce l'enable/disable della GUI
	/*************************************************************************/
	public void setEnabled(boolean enabled)
	{
		// Overrides Component.setEnabled to toggle only the four buttons; the text field and the
		// dialog itself stay enabled.
		jButtonBrowse.setEnabled(enabled);
		jButtonShowCert.setEnabled(enabled);
		jButtonImp.setEnabled(enabled);
		jButtonClose.setEnabled(enabled);
	}

	public Timer getTimer()
	{
		return this.timer;
	}

	/*************************************************************************
	/* Modifica la barra di avanzamento dell'operazione
	/*************************************************************************/
	public void resetProgressBar()
	{
		jProgressBarRunning.setValue(0);
	}

	/**
	 * Makes an endless looping bar: 0, 3, …, 99, then 102 exceeds 100 and wraps to 0, so one sweep
	 * takes 34 ticks, about 3.4 s at the timer's 100 ms.
	 */
	public void incrementProgressBar()
	{
		int val = jProgressBarRunning.getValue();
		val = val + 3;
		if(val > 100)
			val = 0;
		jProgressBarRunning.setValue(val);
	}

	public void pauseProgressBar()
	{
		timer.stop();
	}

	public void playProgressBar()
	{
		timer.start();
	}

	/*************************************************************************
	/* Gestisce il setting dell'operazione in corso
	/*************************************************************************/
	public void resetOperation()
	{
		setOperation(null);
	}

	public void setOperation(String operation)
	{
		// Null or empty text is replaced by two spaces, so the label never holds empty text.
		if(operation == null || operation.length() < 1)
			operation = "  ";

		jLabelOperation.setText(operation);
	}

	void browseFiles()
	{
		// Mi segno il look and feel attuale
		//----------------------------------------------------------------------
		LookAndFeel previousLF = UIManager.getLookAndFeel();

		JFileChooser fd = new JFileChooser();

		// Controllo se e' necessario forzare il look and feel della FileChooser
		//----------------------------------------------------------------------
		try
		{
			if(FPMainFrame.bForceFileChooserNimbus)
			{
				// The chooser is built under the current look and feel, then Nimbus is installed
				// and refreshUI restyles it. If installing fails, the exception is swallowed and
				// the chooser opens unchanged.
				fd.updateUI();
				UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
				FileProtector.refreshUI(fd, false);
			}
		}
		catch(ClassNotFoundException e){}
		catch(InstantiationException e){}
		catch(IllegalAccessException e){}
		catch(UnsupportedLookAndFeelException e){}

		String fileSearchPath = FPMainFrame.LAST_CERTDB_IMPORT_CERT_PATH;

		FPFileFilter filter = new FPFileFilter();
		// The extension comes from the configuration key cert.extension and defaults to "cer".
		filter.addExtension(FPMainFrame.cfg.getElement("cert.extension", "cer"));
		filter.setDescription(FPMainFrame.dictionary.getString("InputFile.CertExtension.label"));
		fd.addChoosableFileFilter(filter);
		fd.setDialogTitle(FPMainFrame.dictionary.getString("ImportCDBCertDialog.FileDialog.title"));
		fd.setFont(FPMainFrame.currentFont);
		// Opens in the folder remembered from the last browse, if any.
		if(fileSearchPath != null)
			fd.setCurrentDirectory(new File(fileSearchPath));

		int returnVal = 0;
		returnVal = fd.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION)
			textFieldInputFile.setText(fd.getSelectedFile().getAbsolutePath());

		// The folder is remembered whenever the chooser reports a selected file, even when the
		// dialog was cancelled.
		if(fd.getSelectedFile() != null)
			FPMainFrame.LAST_CERTDB_IMPORT_CERT_PATH = fd.getSelectedFile().getParent();

		// Se ho impostato il Nimbus ripristino il Lnf precedente
		//----------------------------------------------------------------------
		try
		{
			// Restored only when Nimbus was forced, matching the earlier branch.
			if(FPMainFrame.bForceFileChooserNimbus)
				UIManager.setLookAndFeel(previousLF);
		}
		catch(UnsupportedLookAndFeelException e){}

		return;
	}

	void showCertificate()
	{
		// Buttons stay disabled while the file is read and the viewer is open; the empty-path
		// return re-enables them too.
		setEnabled(false);
		
		String fileName = textFieldInputFile.getText();
		if(fileName == null || fileName.length() < 1)
		{
			// Nessun file specificato, genero un'errore
			JOptionPane.showMessageDialog(caller, FPMainFrame.dictionary.getString("ImportCDBCertDialog.FileNotSpec.message"), FPMainFrame.dictionary.getString("ImportCDBCertDialog.FileNotSpec.title"), JOptionPane.WARNING_MESSAGE);
			setEnabled(true);
			return;
		}

		try
		{
			// The file is parsed into a Certificate first. A CapiException is traced and rethrown
			// to the outer catch, which shows a generic open-error warning.
			Certificate cert = null;
			try
			{
				trace("Reading file " + fileName + "...");
				byte[] data = Util.readFile(fileName);
				
				trace("Tring to produce certificate from PEM file...");
				cert = new Certificate(data);
				trace("Successed in produce certificate from PEM file");
			}
			catch (CapiException e)
			{
				trace("[doWork] Error reading cert from file " + fileName +": " + e.getMessage());
				throw e;
			}

			try
			{
				// The non-legacy path shows the parsed certificate directly. The legacy path opens
				// ShowDBCertDialog filled by ShowDBCertWK from the file name; the worker starts
				// before the modal setVisible, which blocks until the viewer closes.
				if (FPMainFrame.bLegacyUI == false) {
					Utils.openFormCertificate(FPMainFrame.parentFrame, cert);
				} else {
					
					// Attivo il dialog che mi mostra il certificato
					ShowDBCertDialog prop = new ShowDBCertDialog(FPMainFrame.parentFrame, true);
					ShowDBCertWK certWK = new ShowDBCertWK(prop, fileName);

					certWK.start();
					prop.setVisible(true);					
				}
			}
			catch(Exception e)
			{
				// Display errors are reported with their own message here and not rethrown, so the
				// outer generic warning is not shown for them.
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, e.getMessage(), "Error" , JOptionPane.ERROR_MESSAGE);
			}
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(caller, FPMainFrame.dictionary.getString("ImportCDBCertDialog.OpenCertError.message"), "Errore", JOptionPane.WARNING_MESSAGE);			
		}
		
		setEnabled(true);

		return;
	}

	void importCertificate()
	{
		setEnabled(false);
		
		// Recupero il nome del certificato selezionato
		String fileName = textFieldInputFile.getText();
		if(fileName == null || fileName.length() < 1)
		{
			// Nessun file specificato, genero un'errore
			JOptionPane.showMessageDialog(caller, FPMainFrame.dictionary.getString("ImportCDBCertDialog.FileNotSpec.message"), FPMainFrame.dictionary.getString("ImportCDBCertDialog.FileNotSpec.title"), JOptionPane.WARNING_MESSAGE);
			setEnabled(true);
			return;
		}
			
		// Attivo lo worker che importa il certificato
		ImportCDBCertWK workerCertImp = new ImportCDBCertWK(this, fileName);
		// The buttons are re-enabled as soon as start returns, not when the import ends.
		workerCertImp.start();
		
		setEnabled(true);
		return;
	}

	public String getFileName()
	{
		return textFieldInputFile.getText();
	}

	public void setFileFilter(String fileFilter)
	{
		this.fileFilter = fileFilter;
	}

	public void setStatus(int state)
	{
	}


	public void next(int state)
	{
	}
	
	private void trace(String msg)
	{
		// Each message is prefixed with the class tag so its lines can be found in the shared
		// output.
		SaveOutput.println("[ImportCDBCertDialog]" + msg);
	}
}

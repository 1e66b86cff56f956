/*
 * Dialog for saving one certificate database entry to a file in DER or PEM form, or for viewing
 * it. The user types a path or picks one through browseFiles and chooses the format.
 * exportCertificate then hands path, entry and format to an ExportCDBCertWK. That worker drives
 * the header's progress bar and operation label through playProgressBar, pauseProgressBar,
 * resetProgressBar and setOperation, and finally hides or re-enables this dialog. showCertificate
 * opens the entry in the newer certificate form or, in legacy UI mode, through a ShowDBCertDialog
 * filled by a ShowDBCertWK.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.certdb.CertDBItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class ExportCDBCertDialog extends EscapeDialog
{
        /**
         * Overrides getInsets to leave a 5-pixel margin on the left and right and none at the top
         * and bottom.
         */
        JPanel jPanelExport = new JPanel()
        {
            
            public Insets getInsets()
            {
                return new Insets(0,5,0,5);
            }
        };

    JProgressBar jProgressBarRunning = new JProgressBar();
    JLabel jLabelOperation  = new JLabel();
    JLabel jLabelFileName   = new JLabel();
    JTextField textFieldInputFile = new JTextField();
    JLabel jLabelFormat     = new JLabel();
    ButtonGroup formatBg         = new ButtonGroup();
    JRadioButton jRadioButtonDerFormat   = new JRadioButton();
    JRadioButton jRadioButtonPemFormat   = new JRadioButton();
    JButton jButtonBrowse   = new JButton();
    GridBagLayout gridBagLayoutInputFile   = new GridBagLayout();
    JButton jButtonClose    = new JButton();
    JButton jButtonShowCert     = new JButton();
    JButton jButtonExp      = new JButton();
    /**
     * Fires every 100 ms while started, each tick adding 3 to the progress bar; it is created in
     * jbInit and is started or stopped only through playProgressBar and pauseProgressBar.
     */
    private Timer timer;
    private String  fileFilter  = "*";
    
    JFrame caller = null;
    /**
     * The entry being exported or shown, passed unchanged to the worker and to the certificate
     * viewers.
     */
    CertDBItem certItem = null;
    
    
//***************************************************************************//
//**************************** Methods section ******************************//
//***************************************************************************//
 
    public ExportCDBCertDialog(JFrame caller, CertDBItem certItem)
    {
        // An exception thrown by jbInit is only printed, and the dialog is still created with
        // whatever components were added before the failure.
        super(caller,FPMainFrame.dictionary.getString("ExportCDBCertDialog.title.label"),true);
        try
        {
            this.caller = caller;
            this.certItem = certItem;
            
            jbInit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        setResizable(false);
        // With DO_NOTHING_ON_CLOSE the window's close box does nothing, and the Close button hides
        // the dialog through setVisible(false).
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setFont(FPMainFrame.currentFont);
        
        //Panels.
        JPanel  headerPanel     = new JPanel();
        JPanel  mainPanel       = new JPanel();
        JPanel  formatPanel     = new JPanel();
        
        // Main Panel...
        jPanelExport.setLayout(new BorderLayout());

        // Format Panel...
        Border borderColor = BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134));
        TitledBorder tb    = BorderFactory.createTitledBorder
                                (borderColor,
                                FPMainFrame.dictionary.getString("ExportCDBCertDialog.format.title"));

        tb.setTitleFont(FPMainFrame.currentFont);

        formatPanel.setBorder(tb);
        formatPanel.setLayout(new GridLayout(2, 1));

        // Header Panel...
        FlowLayout flow = new FlowLayout(FlowLayout.RIGHT);
        flow.setHgap(0);
        headerPanel.setLayout(flow);
        jLabelOperation.setFont(FPMainFrame.currentFont);
        // A single space rather than empty text, just as setOperation never leaves the label
        // empty.
        jLabelOperation.setText(" ");
        jProgressBarRunning.setValue(0);
        timer = new Timer(100, new ActionListener(){
            public void actionPerformed(ActionEvent evt)
            {
                incrementProgressBar();
            }
        });

        // Main Panel..
        mainPanel.setLayout(gridBagLayoutInputFile);

        jLabelFileName.setFont(FPMainFrame.currentFont);
        jLabelFileName.setText(FPMainFrame.dictionary.getString("ExportCDBCertDialog.jLabelFileName.label"));
        textFieldInputFile.setFont(FPMainFrame.currentFont);
        textFieldInputFile.setColumns(30);
        jButtonBrowse.setFont(FPMainFrame.currentFont);
        jButtonBrowse.setText(FPMainFrame.dictionary.getString("ExportCDBCertDialog.jButtonBrowse.label"));
        jButtonBrowse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                browseFiles();
            }
        });
        jLabelFormat.setFont(FPMainFrame.currentFont);
        jLabelFormat.setText(FPMainFrame.dictionary.getString("ExportCDBCertDialog.jLabelFormat.label"));
        jRadioButtonDerFormat.setFont(FPMainFrame.currentFont);
        jRadioButtonDerFormat.setText(FPMainFrame.dictionary.getString("ExportCDBCertDialog.jRadioButtonDerFormat.label"));
        jRadioButtonPemFormat.setFont(FPMainFrame.currentFont);
        jRadioButtonPemFormat.setText(FPMainFrame.dictionary.getString("ExportCDBCertDialog.jRadioButtonPemFormat.label"));

        formatBg.add(jRadioButtonDerFormat);
        formatBg.add(jRadioButtonPemFormat);
        // DER is selected by default, and exportCertificate reads this choice back as the
        // derFormat flag.
        formatBg.setSelected(jRadioButtonDerFormat.getModel(), true);

        jButtonExp.setFont(FPMainFrame.currentFont);
        jButtonExp.setText(FPMainFrame.dictionary.getString("ExportCDBCertDialog.jButtonExp.label"));
        jButtonExp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exportCertificate();
            }
        });
        jButtonShowCert.setFont(FPMainFrame.currentFont);
        jButtonShowCert.setText(FPMainFrame.dictionary.getString("ExportCDBCertDialog.jButtonShowCert.label"));
        jButtonShowCert.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showCertificate();
            }
        });
        jButtonClose.setFont(FPMainFrame.currentFont);
        jButtonClose.setText(FPMainFrame.dictionary.getString("ExportCDBCertDialog.jButtonClose.label"));
        jButtonClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });
        headerPanel.add(jLabelOperation);
        headerPanel.add(jProgressBarRunning);

        formatPanel.add(jRadioButtonDerFormat);
        formatPanel.add(jRadioButtonPemFormat);

        // Row 0 holds the label over two columns with Browse in column 2, and row 1 holds the path
        // field across all three columns. Rows 2 to 4 hold the format panel over two columns,
        // beside the Export, Show and Close buttons stacked in column 2.
        mainPanel.add(jLabelFileName, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 5, 0, 10), 0, 0));
        mainPanel.add(jButtonBrowse, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(7, 5, 5, 5), 0, -3));
        mainPanel.add(textFieldInputFile, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 8, 5), 0, 0));
        mainPanel.add(formatPanel, new GridBagConstraints(0, 2, 2, 3, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 15), 0, 0));
        mainPanel.add(jButtonExp, new GridBagConstraints(2, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 3, 5), 0, -3));
        mainPanel.add(jButtonShowCert, new GridBagConstraints(2, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 3, 5), 0, -3));
        mainPanel.add(jButtonClose, new GridBagConstraints(2, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, -3));

        jPanelExport.add(headerPanel, BorderLayout.NORTH);
        jPanelExport.add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(jPanelExport);
    }

    public void setVisible(boolean aFlag)
    {
        if(aFlag)
        {
            // pack runs first so that getWidth and getHeight below give the laid-out size; hiding
            // skips all of this.
            pack();
            // Centres the dialog on the screen: with a 1920x1080 screen and a 400x200 dialog, x =
            // 960 - 200 = 760 and y = 540 - 100 = 440.
            int x_pos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - (this.getWidth() / 2);
            int y_pos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - (this.getHeight() / 2);
            this.setLocation(new Point(x_pos, y_pos));
        }
        
        super.setVisible(aFlag);
    }
    
    /**
     * Toggles only the input controls and the Export and Close buttons; the Show button is left as
     * it is, and super.setEnabled is not called.
     */
    public void setEnabled(boolean aFlag)
    {
        textFieldInputFile.setEnabled(aFlag);
        jButtonBrowse.setEnabled(aFlag);
        jRadioButtonDerFormat.setEnabled(aFlag);
        jRadioButtonPemFormat.setEnabled(aFlag);
        jButtonExp.setEnabled(aFlag);
        jButtonClose.setEnabled(aFlag);
    }
    
    public void resetProgressBar()
    {
         jProgressBarRunning.setValue(0);
    }
    
    public void incrementProgressBar()
    {
        int val = jProgressBarRunning.getValue();
        
        // Steps by 3 and wraps past 100. From 99 the value becomes 102, which is over 100, so it
        // restarts at 0, and the bar cycles 0, 3, ..., 99, 0 without ever showing 100.
        val += 3;
        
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
    
    public JFrame getParentFrame()
    {
        return caller;
    }
    
    public void resetOperation()
    {
        setOperation(null);
    }
    
    public void setOperation(String operation)
    {
        // Null or empty text is replaced by two spaces, so the label never gets empty text.
        if( operation == null || (operation.length() < 1) )
            operation = "  ";
        
        jLabelOperation.setText(operation);
    }

    void browseFiles()
    {
  	  	
  	  	// Save current look and feel
  	  	javax.swing.LookAndFeel previousLF = javax.swing.UIManager.getLookAndFeel();
  	  	    	  
  	    JFileChooser fd = new JFileChooser();
  	    
  	    // Force filechooser to nimbus Look And Feel
  	    
  	    try
  	    {
  	    	// The chooser is created before the switch. When the flag is set, the chooser's UI is
  	    	// updated, Nimbus is installed globally and FileProtector.refreshUI is applied to it.
  	    	// Any of the listed failures is swallowed, leaving the current look and feel.
  	    	if (FPMainFrame.bForceFileChooserNimbus)
  	    	{
	  	    	fd.updateUI();    	  	    
	  			javax.swing.UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
	  			
	  			FileProtector.refreshUI(fd, false);
  	    	}
		} 
  	    catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e)
		{
			// Intentionally left empty
		}
      
        // Starts in the folder of the last export, kept in a static FPMainFrame field; null leaves
        // the chooser's default directory.
        String      fileSearchPath = FPMainFrame.LAST_CERTDB_EXPORT_CERT_PATH;
        FPFileFilter  filter = new FPFileFilter();
        
        // The extension comes from the cert.extension setting, with cer passed as the fallback.
        filter.addExtension(FPMainFrame.cfg.getElement("cert.extension", "cer"));
        filter.setDescription(FPMainFrame.dictionary.getString("InputFile.CertExtension.label"));
        fd.addChoosableFileFilter(filter);

        fd.setDialogTitle(FPMainFrame.dictionary.getString("ExportCDBCertDialog.FileDialog.title"));
        fd.setFont(FPMainFrame.currentFont);
        
        if(fileSearchPath != null)
            fd.setCurrentDirectory(new File(fileSearchPath));

        int returnVal = fd.showSaveDialog(this);

  	  	// Restore previous look and feel
  		try {
  			// Restored only under the same flag, so the global look and feel is left alone when
  			// Nimbus was not forced.
  			if (FPMainFrame.bForceFileChooserNimbus)
  				javax.swing.UIManager.setLookAndFeel(previousLF);
  			
  		} catch (UnsupportedLookAndFeelException e) {
  			// Intentionally left empty
  		}
    
        
        // User pressed "APPROVE" button...
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            // Only an approved choice fills the path field, and the user may still edit it by hand
            // afterwards.
            textFieldInputFile.setText(fd.getSelectedFile().getAbsolutePath());
        }

        // Save path of selected file as starting point for other searches...
        if (fd.getSelectedFile() != null)
        {
            // The remembered folder is updated whenever the chooser reports a selected file, even
            // after a cancel.
            FPMainFrame.LAST_CERTDB_EXPORT_CERT_PATH = fd.getSelectedFile().getParent();
        }

    }
    
    void exportCertificate()
    {
        setEnabled(false);
        String fileName = textFieldInputFile.getText();
        
        // Only an empty field is rejected here. A path of just spaces passes, is trimmed to empty
        // by ExportCDBCertWK, and that worker then reports the missing file itself.
        if((fileName == null) || (fileName.length() < 1))
        {
            JOptionPane.showMessageDialog(caller,
                    FPMainFrame.dictionary.getString("ExportCDBCertDialog.FileNotSpec.message"),
                    FPMainFrame.dictionary.getString("ExportCDBCertDialog.FileNotSpec.title"),
                    JOptionPane.WARNING_MESSAGE);
            setEnabled(true);
        }
        else
        {
            boolean derFormat = formatBg.isSelected(jRadioButtonDerFormat.getModel());
            
            ExportCDBCertWK workerCertExp = new ExportCDBCertWK(this, fileName, certItem, derFormat);
            workerCertExp.start();
            // Controls are enabled again as soon as start returns, not when the export finishes;
            // after a failed export the worker's stopWork enables them again too.
            setEnabled(true);
        }
    }
    
    void showCertificate()
    {
        setEnabled(false);
        
        try
        {
        	// Unless legacy UI mode is set, the certificate opens through
        	// Utils.openFormCertificate; otherwise a ShowDBCertWK fills a ShowDBCertDialog and is
        	// started before that dialog is shown.
        	if(!FPMainFrame.bLegacyUI)
        	{
              Utils.openFormCertificate(FPMainFrame.parentFrame, certItem.getCertificate());
        	}
        	else
        	{
        		// Data about certificate
          		ShowDBCertDialog prop = new ShowDBCertDialog(FPMainFrame.parentFrame,true);
        		
        		ShowDBCertWK certWK = new ShowDBCertWK(prop, certItem);
        		
        		certWK.start();
        		
        		prop.setVisible(true);

                setEnabled(true);
        	}
        }
        catch (Exception e)
        {
            // An exception from either viewer is printed and its message shown in an error box,
            // and the controls are enabled again after this block in every case.
            e.printStackTrace();
            JOptionPane.showMessageDialog( this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
        }

        setEnabled(true);
    }
     
    public String getFileName()
    {
        return textFieldInputFile.getText();
    }

    public void setFileFilter(String fileFilter)
    {
        this.fileFilter = fileFilter;
    }

    private void trace(String msg)
    {
        SaveOutput.println("[ExportCDBCertDialog]"+msg);
    }
}

/*
 * Shows a small dialog for decrypting a directory and holds the state that DecryptDirChecker reads
 * and drives: the chosen directory name and a ProgressMonitor. browsePath lets the user pick a
 * folder with a directories-only chooser and stores null on cancel. runProgressBar must be called
 * before updateProgressBar, since it creates the monitor and the note fragments the update reuses.
 * Hiding the dialog disposes it and, if requested at construction, asks the main frame to exit the
 * application.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.ProgressMonitor;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

public class DecryptDirDialog extends EscapeDialog{

    // parent cointainer
    public FPMainFrame DSUmf              = null;
    /**
     * Null means no directory is chosen yet; the worker opens browsePath in that case and stops if
     * it is still null afterwards.
     */
    public String currentDirName = null;
    
    // boolean flag to set when the application should be closed at the dialog termination
    boolean exitOnTermination = false;
    
    // swing dialog
    public DecryptDirDialog(FPMainFrame frame, boolean modal, String dirName, boolean exitOnTermination)
    {
        super (frame, modal);
        
        DSUmf = frame;
        currentDirName = dirName;
        this.exitOnTermination = exitOnTermination;
        
        try
        {
            // Any exception while building or packing the components is only printed, so the
            // dialog can still be returned partly built.
            initComponents();      

            pack();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }     
    }
    
    /**
     * Keeps the field and the directory label in step; null is accepted and used by browsePath to
     * signal a cancelled choice.
     */
    public void setDirName(String dirName)
    {
        currentDirName = dirName;
        labelDirectory.setText(currentDirName);
    }

    /*
    |-----------------------------------------------------
    | browsePath
    |-----------------------------------------------------
    | DecryptDirDialog swing function
    | to browse a directory to decrypt
    | input parameters:
    | - none
    |
    */
    void browsePath()
    {
        String title = FPMainFrame.dictionary.getString (
                           "DecryptDirDialog.Directory.select.title");
        
        // Saved because the chooser may switch the global UIManager look and feel to Nimbus, which
        // is restored after the chooser closes.
        LookAndFeel previousLF = UIManager.getLookAndFeel();

        int returnVal;

        JFileChooser fd = new JFileChooser();
        
        // A failure to switch look and feel is ignored and the chooser then opens in the current
        // one.
        try {
            // fix file chooser if running in Nimbus 
            if (FPMainFrame.bForceFileChooserNimbus) {
                fd.updateUI();
                UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
                FileProtector.refreshUI(fd, false);
            }
            // end 
        } 
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) 
        {
        }
        
        // Only folders can be selected, so the chosen path is always a directory path.
        fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        fd.setDialogTitle(title);
        fd.setFont(FPMainFrame.currentFont);

        returnVal = fd.showOpenDialog(this);
        
        // restore default look & feel
        try {
            if (FPMainFrame.bForceFileChooserNimbus) {
              UIManager.setLookAndFeel(previousLF);
            }
        } catch (UnsupportedLookAndFeelException e) {    
        }      

        // Cancel or closing the chooser stores null, which the worker treats as an interruption.
        if (returnVal == JFileChooser.APPROVE_OPTION) 
        {
            setDirName(fd.getSelectedFile().getPath());
        }else {
            setDirName(null);
        }        
    }  
    
    /*
    |-----------------------------------------------------
    | runProgressBar
    |-----------------------------------------------------
    | DecryptDirDialog public function
    | to start progress bar
    | input parameters: 
    | - total file number to be decrypted
    */
    public void runProgressBar(int tot)
    {
        labelTotDocuments.setText (FPMainFrame.dictionary.getString (
                         "VerifyDialog.tot.doc") + " " + tot);

        // These are global UIManager defaults, set before the ProgressMonitor is created so its
        // dialog shows the dictionary texts.
        UIManager.put("ProgressMonitor.progressText",FPMainFrame.dictionary.getString ("DecryptDirDialog.InProgress.Title"));
        UIManager.put("OptionPane.cancelButtonText", FPMainFrame.dictionary.getString ("SignDialog.Directory.Cancel"));
        
        // The two fragments surround the current file number and are reused by updateProgressBar;
        // with n = 3 and tot = 10 the note reads notes[0] + "3" + notes[1] + " 10 ...".
        notes = new String[2];
        notes[0] = FPMainFrame.dictionary.getString ("DecryptDirDialog.VerifyFileNum") + " ";
        notes[1] = " " + FPMainFrame.dictionary.getString ("VerifyDialog.Directory.Of");
        
        // The range is 0 to 100 because progress is set as a percentage, not as a file count.
        pbar = new ProgressMonitor(  this, null, notes[0] + 0 + notes[1] + " " + tot +" ...", 0, 100);
        
        // Zero delays make the monitor pop up at once instead of waiting for its default decision
        // and popup times.
        pbar.setMillisToPopup(0);
        pbar.setMillisToDecideToPopup(0);
        pbar.setNote (notes[0] + 0 + notes[1] + " " + tot +" ...");
        pbar.setProgress(0);
        
        trace("[runProgressBar] done.");
    }    
    
    /*
    |-----------------------------------------------------
    | updateProgressBar
    |-----------------------------------------------------
    | DecryptDirDialog public function
    | to update progress bar
    | input parameters:
    | - current file number 
    | - total file number to be decrypted
    | output parameters:
    | - NONE
    */
    public void updateProgressBar(int n,int tot)
    {
        String note = notes[0] + n
                      + notes[1] + " " + tot +" ...";             
                
        pbar.setNote (note);
        
        // The division is done on ints before the value becomes a double, so the percentage is
        // truncated: n = 2, tot = 3 gives 200 / 3 = 66. tot must be positive, since zero throws
        // ArithmeticException here.
        double progrVal = (n * 100) / tot;
        pbar.setProgress ((new Double(progrVal)).intValue());
            
        trace("[updateProgressBar] File " + n +
                    " percentage is: " + (new Double(progrVal)).intValue() );
    }
    
    /*
    |-----------------------------------------------------
    | stopProgressBar
    |-----------------------------------------------------
    | DecryptDirDialog public function
    | to stop progress bar
    | input parameters:
    | - NONE
    */
    public void stopProgressBar()
    {        
        // The null check lets this run even when runProgressBar was never called.
        if(pbar != null)
        {
            pbar.close();
            trace("[stopProgressBar] done.");
        }
    }
    
    /*
     * override setVisible
     * 
     * to set always in center of screen
     */
    @Override
    public void setVisible(boolean b) 
    {
        // pack first so the size is current, then center by subtracting half the dialog size from
        // half the screen size: a 1920 wide screen and a 400 wide dialog give x = 960 - 200 = 760.
        if (b) {
            pack();

            // center on screen
            int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) -
                       (this.getWidth()/2);

            int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) -
                       (this.getHeight()/2);
        
            setLocation(new Point(xPos, yPos));

            super.setVisible(b);
        }
        else if (!b) 
        {
            // Hiding also disposes the dialog, so it is not meant to be shown again; then the main
            // frame is asked to exit when exitOnTermination was set.
            super.setVisible(b);
            
            dispose();
            
            // close the application if requested
            if(this.exitOnTermination)
                DSUmf.exitFP(false);        
        }
    }
    
    private void initComponents()
    {
                
        // JFormDesigner - Component initialization - DO NOT MODIFY//GEN-BEGIN:initComponents
        dialogPane = new JPanel();
        buttonBar = new JPanel();
        okButton = new JButton();
        new JLabel();

        //======== this ========
        setTitle(FPMainFrame.dictionary.getString("DecryptDirDialog.Title"));
        setResizable(true);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            dialogPane.setBorder(new CompoundBorder(
                new TitledBorder(new EmptyBorder(0, 0, 0, 0),
                    null, TitledBorder.CENTER, TitledBorder.BOTTOM,
                    new Font("Dialog", Font.BOLD, 12),
                    Color.red),
                dialogPane.getBorder()));
            // Any later change to the dialogPane border throws a RuntimeException, so the border
            // must not be set after this point.
            dialogPane.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent e) {
                    if ("border".equals(e.getPropertyName()))
                        throw new RuntimeException();
                }
            });
            dialogPane.setLayout(new BorderLayout());

            // This label text is fixed in the code, unlike the title, which comes from the
            // dictionary.
            dialogPane.add(new JLabel("Decifratura files in corso..."), BorderLayout.CENTER);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // This placement is replaced when setVisible(true) recenters the dialog on the screen.
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    /**
     * Goes through setVisible(false), so it disposes the dialog and may exit the application.
     */
    void cancelOperation(){
        setVisible (false);
    }
    
    // JFormDesigner - Variables declaration - DO NOT MODIFY//GEN-BEGIN:variables
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JPanel buttonBar;
    private JButton okButton;

    /**
     * Created at field initialization so setDirName and runProgressBar can set their text
     * regardless of what initComponents builds.
     */
    private JLabel labelDirectory = new JLabel();
    private JLabel labelTotDocuments = new JLabel();
    
    /**
     * Public so the worker can call isCanceled after each file; null until runProgressBar creates
     * it.
     */
    public ProgressMonitor pbar = null;
    public String[] notes = null;
    
    // currently examined file
    private Object envelope = null;
    
    /**
     *  Elementary trace function
     */
    private void trace(String msg)
    {
       // Prefixes each message with the class tag and writes it through SaveOutput.
       SaveOutput.println("[DecryptDirDialog]" + msg);
    } 
    // -------------------------------
}

/*
 * Lists the verification results for the signed files of one directory in a tree table and lets
 * the user act on the selected row: preview signed content, save extracted p7m content, inspect a
 * signature time stamp, or re-verify the file. selectionChanged, the SelectionDialog callback,
 * caches selectedEntry and envelope and sets the button states; every button handler reads those
 * two fields. Extracted content goes to temporary files whose paths are cached on the entry for
 * reuse. Callers run runProgressBar before updateProgressBar and stopProgressBar. Hiding the
 * dialog frees each row's SignEnvelope, disposes the window and may exit the application.
 */
package it.sellatec.ellips.fp;

import zalmeno.capi.gui.utils.ConfigValidatorHelper;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.pdf.SignedPDF;
import it.sellatec.ellips.capi.xml.parser.SignedXMLEnvelope;
import it.sellatec.ellips.fp.validation.SelectionDialog;
import it.sellatec.vol.bean.DateSource;
import it.sellatec.vol.bean.SignatureBean;
import it.sellatec.vol.bean.ValidationDate;
import it.sellatec.vol.bean.VerifyData;
import it.sellatec.vol.exception.VolException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LookAndFeel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.util.io.Streams;

/**
 * Dialog that implements a JTreeTable object for showing the result of the
 * signature verification (account, key, time stamp) for each signed Document
 * inside a directory; it also allows to show the contents of the signed file
 * or to save them.
 * 
 */
public class VerifyDirDialog extends EscapeDialog
    implements SelectionDialog
{

    /**
     * Parent frame; supplies the localized dictionary for every label and message, is passed to
     * child dialogs, and its exitFP is called on close when exitOnTermination is set.
     */
    public FPMainFrame DSUmf = null;
    /**
     * Directory whose files are listed; entry file names are resolved against it by joining, as in
     * currentDirName + "/" + entry file.
     */
    public String currentDirName = null;
    /**
     * When true, hiding the dialog also calls DSUmf.exitFP(false) after disposal.
     */
    boolean exitOnTermination = false;

    /**
     * Row source for all selection handling: getTokenNodeAt(row) returns the VerifiedDirEntry used
     * by selectionChanged and by the cleanup in setVisible(false).
     */
    public VerDirJTreeTable treeTable = null;

    // General Dialog Components
    
    private JPanel dialogPane;
    private JPanel contentPanel;
    /**
     * Shows currentDirName in bold blue above the table; setDirName keeps the text in step with
     * the field.
     */
    private JLabel labelDierectory = new JLabel();
    private JPanel buttonBar;
    private JButton okButton;

    private JButton openButton;
    private JButton saveButton;
    private JButton verifyTSButton;
    private JButton verifySignerButton;
    private JButton verifyEnvelopeButton;

    /**
     * Shows the total document count set by runProgressBar; it fills the last cell of the button
     * grid.
     */
    private JLabel labelTotDocuments = new JLabel();

    /**
     * Created by runProgressBar; updateProgressBar uses it without a null check, so runProgressBar
     * must be called first.
     */
    public ProgressMonitor pbar = null;
    /**
     * Two message fragments around the current file number: notes[0] comes before the number and
     * notes[1] after it, followed by the total.
     */
    public String[] notes = null;

    /**
     * Constructor for VerifyDirDialog.
     * 
     * @param parent parent frame object
     * @param modal if dialog is modal
     * @param dir1 path to start
     */
    public VerifyDirDialog(FPMainFrame parent, boolean modal, String dir1, boolean exitOnTermination)
    {
        super(parent, modal);
        // Assigned before initComponents runs, because building the form reads DSUmf.dictionary
        // for every label and title.
        this.DSUmf = parent;
        this.currentDirName = dir1;
        this.exitOnTermination = exitOnTermination;

        try
        {
            // Any exception while building the form is only printed, so construction still
            // completes with a partly built dialog.
            initComponents();
            this.pack();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    
    }

    /**
     * Method setDirName.
     * 
     * @param dir1 path
     */
    public void setDirName(String dir1)
    {
        this.currentDirName = dir1;
        labelDierectory.setText(currentDirName);
    }

    /**
     * Method runProgressBar.
     * 
     * @param tot int
     */
    public void runProgressBar(int tot)
    {
        // Sets the total label, installs localized progress strings, and opens a progress monitor
        // on a fixed 0..100 scale that starts at 0 of tot.
        labelTotDocuments.setText(
                DSUmf.dictionary.getString(
                        "VerifyDialog.tot.doc")
                        + " "
                        + tot
        );

        //set of name of messages
        UIManager.put(
                "ProgressMonitor.progressText",
                DSUmf.dictionary.getString(
                        "VerifyDialog.Directory.InProgress.Title")
        );
        // UIManager.put changes application-wide defaults, so this text and the progress text
        // above also apply to progress monitors and option panes created anywhere afterwards.
        UIManager.put(
                "OptionPane.cancelButtonText",
                DSUmf.dictionary.getString(
                        "SignDialog.Directory.Cancel")
        );

        // Rebuilt on each call; with tot = 12 the initial note reads notes[0] + "0" + notes[1] + "
        // 12 ...".
        notes = new String[2];
        notes[0] = DSUmf.dictionary.getString("VerifyDialog.Directory.VerifyFileNum") + " ";
        notes[1] = " " + DSUmf.dictionary.getString("VerifyDialog.Directory.Of");

        pbar = new ProgressMonitor(
                this,
                null,
                notes[0]
                        + 0
                        + notes[1]
                        + " "
                        + tot + " ...",
                0,
                100
        );

        // Zero delays make the monitor decide and pop up at once instead of waiting to estimate
        // the remaining time.
        pbar.setMillisToPopup(0);
        pbar.setMillisToDecideToPopup(0);
        pbar.setNote(notes[0]
                + 0
                + notes[1]
                + " "
                + tot + " ...");
        pbar.setProgress(0);

        trace("[runProgressBar] done.");

    }

    /**
     * Method updateProgressBar.
     * 
     * @param n int
     * @param tot int
     */
    public void updateProgressBar(int n, int tot)
    {
        // Both the note and the percentage are recomputed from n and tot on every call.
        pbar.setNote(
                notes[0]
                        + n
                        + notes[1]
                        + " "
                        + tot + " ...");
        // The division is done in int before widening to double, and dividing by tot + 1 keeps tot
        // = 0 from dividing by zero. Example: n = 5, tot = 9 gives 500 / 10 = 50; n = tot = 9
        // gives 900 / 10 = 90.
        double progrVal = (n * 100 / (tot + 1));
        pbar.setProgress(new Double(progrVal).intValue());

        trace("[updateProgressBar] File "
                + n
                + " percentage is: "
                + new Double(progrVal).intValue());

    }

    /**
     * Method stopProgressBar.
     */
    public void stopProgressBar()
    {
        // Does nothing if runProgressBar was never called; close takes the monitor window down.
        if (pbar != null)
        {
            pbar.close();
            trace("[stopProgressBar] done.");
        }

    }
    
    /**
     * Method setVisible.
     * 
     * @param visible
     */
    public void setVisible(boolean visible)
    {

        int i = 0;
        SignEnvelope signEnv = null;

        // Showing packs and centers the dialog on the screen; hiding runs the cleanup branch
        // below.
        if (visible)
        {
            pack();
            // Centers by subtracting half the dialog size from half the screen size: a 1920-pixel
            // screen and an 800-pixel dialog give xPos = 960 - 400 = 560.
            int xPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - getWidth() / 2;
            int yPos = (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - getHeight() / 2;
            setLocation(new Point(xPos, yPos));
            super.setVisible(visible);
        }
        else if (!visible)
        {

            // Before disposal, each row whose envelope is a SignEnvelope is freed; rows with other
            // envelope types are left untouched. The loop covers the table's current row count.
            for (i = 0; i < treeTable.getRowCount(); i++)
            {
                if (treeTable.getTokenNodeAt(i).getEnv() instanceof SignEnvelope)
                {
                    signEnv = (SignEnvelope) treeTable.getTokenNodeAt(i).getEnv();
                    signEnv.free();
                }
            }
            super.setVisible(visible);
            // dispose releases the window's native resources, and it runs only after the envelopes
            // are freed.
            this.dispose();

            if (this.exitOnTermination)
            {
                // Exit comes last, after the envelopes are freed and the window disposed.
                DSUmf.exitFP(false);
            }

        }

    }
    
    /*
     * ##########################################
     * ##########################################
     * 
     * Dialog Dialog Display
     * 
     * ##########################################
     * ##########################################
     */

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents()
    {
        // JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents
        // Initializations
        this.dialogPane = new JPanel();
        this.contentPanel = new JPanel();
        this.buttonBar = new JPanel();
        this.okButton = new JButton();

        this.openButton = new JButton();
        this.saveButton = new JButton();
        this.verifyTSButton = new JButton();
        this.verifySignerButton = new JButton();
        this.verifyEnvelopeButton = new JButton();
        JLabel emptyLabel = new JLabel();

        // The title and every button text come from DSUmf.dictionary, which the constructor
        // assigns before calling this method.
        setTitle(DSUmf.dictionary.getString("VerifyDialog.Directory.Title"));
        setResizable(true);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        // ======== dialogPane ========
        {
            // The 12-pixel empty border is set first and then read back through getBorder() as the
            // inner part of the compound border below.
            this.dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));
            // Wrap the empty border in a titled border without title.
            this.dialogPane.setBorder(new CompoundBorder(
                    new TitledBorder(
                            new EmptyBorder(0, 0, 0, 0),
                            null,
                            TitledBorder.CENTER,
                            TitledBorder.BOTTOM,
                            new Font("Dialog", 1, 12),
                            Color.red
                    ),
                    this.dialogPane.getBorder()
            ));

            // Registered after both setBorder calls, so those calls go through; from here on, any
            // change to dialogPane's border property throws a RuntimeException from this listener.
            this.dialogPane.addPropertyChangeListener(
                    new PropertyChangeListener()
                    {
                        public void propertyChange(PropertyChangeEvent e)
                        {
                            if ("border".equals(e.getPropertyName()))
                            {
                                throw new RuntimeException();
                            }
                        }
                    }
            );

            this.dialogPane.setLayout(new BorderLayout());
            // ======== contentPanel ========

            {
                // All minimum sizes are 0, so the components' preferred sizes decide the layout;
                // the stretching comes from the weights of 100 that the table gets in its own
                // constraints.
                this.contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout) this.contentPanel.getLayout()).columnWidths = new int[]{0, 0};
                ((GridBagLayout) this.contentPanel.getLayout()).rowHeights = new int[]{0, 0, 0};
                ((GridBagLayout) this.contentPanel.getLayout()).columnWeights = new double[]{0.0, 1.0E-4};
                ((GridBagLayout) this.contentPanel.getLayout()).rowWeights = new double[]{0.0, 0.0, 1.0E-4};

                // labelDierectory		
                {
                    // Reads the static FPMainFrame.currentFont, which must be non-null before the
                    // dialog is built; deriveFont adds bold.
                    labelDierectory.setFont(FPMainFrame.currentFont.deriveFont(Font.BOLD));
                    labelDierectory.setText(currentDirName);
                    labelDierectory.setForeground(Color.BLUE);

                }

                // Table		
                this.treeTable = new VerDirJTreeTable(this);
                // The viewport's preferred size of 600 by 200 sets the table area's initial size
                // when pack() runs.
                this.treeTable.setPreferredScrollableViewportSize(new Dimension(600, 200));
                JScrollPane tableScrollPanel = new JScrollPane(this.treeTable);
                tableScrollPanel.setBorder(new LineBorder(Color.gray, 2));
                tableScrollPanel.getViewport().setBackground(Color.white);
                tableScrollPanel.setAutoscrolls(true);
                tableScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                tableScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

                // Manage click out of rows to cancel selections
                tableScrollPanel.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        treeTable.clearSelection();
                    }
                });

                // buttonOpen				
                {
                    // All action buttons start enabled; selectionChanged then sets their states
                    // for each selected row.
                    this.openButton.setEnabled(true);
                    this.openButton.setFont(FPMainFrame.currentFont);
                    this.openButton.setText(DSUmf.dictionary.getString("VerifyDialog.ButtonOpen.label"));
                    this.openButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            viewOperation();
                        }
                    });
                }

                // buttonSave				
                {
                    this.saveButton.setEnabled(true);
                    this.saveButton.setFont(FPMainFrame.currentFont);
                    this.saveButton.setText(DSUmf.dictionary.getString("VerifyDialog.ButtonSave.label"));
                    this.saveButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            saveOperation();
                        }
                    });
                }

                // buttonVerifyTS				
                {
                    this.verifyTSButton.setEnabled(true);
                    this.verifyTSButton.setFont(FPMainFrame.currentFont);
                    this.verifyTSButton.setText(DSUmf.dictionary.getString("VerifyDialog.ButtonVerifyTS.label"));
                    this.verifyTSButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            verifyTSOperation();
                        }
                    });
                }

                // buttonVerifySigner				
                {
                    this.verifySignerButton.setEnabled(true);
                    this.verifySignerButton.setFont(FPMainFrame.currentFont);
                    this.verifySignerButton.setText(DSUmf.dictionary.getString("VerifyDialog.ButtonVerifySigner.label"));
                    this.verifySignerButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            verifySignerOperation();
                        }
                    });
                }

                // buttonVerifyEnvelope				
                {
                    this.verifyEnvelopeButton.setEnabled(true);
                    this.verifyEnvelopeButton.setFont(FPMainFrame.currentFont);
                    this.verifyEnvelopeButton.setText(DSUmf.dictionary.getString("VerifyDialog.ButtonVerifyEnvelope.label"));
                    this.verifyEnvelopeButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            verifyEnvelopeOperation();
                        }
                    });
                }

                //cancelButtonPanel	
                {
                    labelTotDocuments.setFont(FPMainFrame.currentFont);
                    labelTotDocuments.setHorizontalAlignment(SwingConstants.CENTER);
                }

                JPanel buttonList = new JPanel();
                buttonList.setBorder(BorderFactory.createEmptyBorder(5, 5, 8, 5));
                // Seven rows in one column: the five action buttons, an empty spacer label and the
                // total-documents label, with 6 pixels between rows.
                GridLayout gridLayout = new GridLayout(7, 1);
                gridLayout.setVgap(6);
                buttonList.setLayout(gridLayout);
                buttonList.add(this.openButton);
                buttonList.add(this.saveButton);
                buttonList.add(this.verifyTSButton);
                buttonList.add(this.verifySignerButton);
                buttonList.add(this.verifyEnvelopeButton);
                buttonList.add(emptyLabel);
                buttonList.add(labelTotDocuments);

                // jp	
                JPanel jp = new JPanel();
                // jp wraps the grid in an etched border; as a JPanel with its default FlowLayout,
                // it keeps the grid at its preferred size.
                jp.setBorder(BorderFactory.createEtchedBorder());
                jp.add(buttonList);

                // Row 0, spanning two columns, so the directory path can stretch over both the
                // table and the button column.
                this.contentPanel.add(
                        labelDierectory,
                        new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                new Insets(4, 4, 5, 5), 0, 0)
                );
                // Row 1, column 0, with weight 100 in both directions and fill BOTH, so the table
                // takes up any extra space that contentPanel receives.
                this.contentPanel.add(
                        tableScrollPanel,
                        new GridBagConstraints(0, 1, 1, 1, 100.0, 100.0,
                                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(4, 4, 5, 5), 0, 0)
                );

                // The side button column is shown only in legacy UI; otherwise the only action
                // besides OK is verifyEnvelopeButton in the button bar.
                if (FPMainFrame.bLegacyUI)
                {
                    this.contentPanel.add(
                            jp,
                            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                    new Insets(4, 4, 0, 5), 0, 0)
                    );

                }

            }
            // In NORTH, BorderLayout gives contentPanel its preferred height.
            this.dialogPane.add(this.contentPanel, BorderLayout.NORTH);

            // ======== buttonBar ========
            {
                this.buttonBar.setBorder(new EmptyBorder(18, 0, 0, 0));
                this.buttonBar.add(this.okButton, BorderLayout.CENTER);

                if (!FPMainFrame.bLegacyUI)
                {
                    // Adding the button here detaches it from buttonList, because a Swing
                    // component has only one parent.
                    this.buttonBar.add(this.verifyEnvelopeButton, BorderLayout.CENTER);
                }

                // okButton
                {
                    this.okButton.setEnabled(true);
                    this.okButton.setFont(FPMainFrame.currentFont);
                    this.okButton.setDoubleBuffered(true);
                    this.okButton.setText(DSUmf.dictionary.getString("VerifyDialog.ButtonOK.label"));
                    this.okButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // OK closes through cancelOperation, that is setVisible(false), which
                            // frees the envelopes, disposes the dialog and may exit.
                            cancelOperation();
                        }
                    });
                }

            }
            this.dialogPane.add(this.buttonBar, BorderLayout.SOUTH);

        }
        contentPane.add(this.dialogPane, BorderLayout.CENTER);
        //JFormDesigner - End of component initialization  //GEN-END:initComponents
        setLocationRelativeTo(getOwner());
    }

	/*
     ** ##########################################
     ** ##########################################
     ** 
     ** Functions for Buttons Click Buttons Events
     ** 
     ** ##########################################
     ** ##########################################
     */

    private String getDataFile(SignEnvelope se)
    {

        // A detached signature keeps its content in a separate file, so that path is returned
        // directly and nothing is extracted.
        if (se.detached)
            return selectedEntry.getDetachedFile();

        try
        {

            // A path cached by an earlier extraction is reused instead of extracting again.
            if (selectedEntry.getDataFile() != null)
                return selectedEntry.getDataFile();

            // Strips the last extension of the signed file name, then splits the rest into prefix
            // and suffix for the temporary file. Example: "report.pdf.p7m" gives "report.pdf",
            // prefix "report" and suffix ".pdf".
            String dataFileName = selectedEntry.getFile().substring(0, selectedEntry.getFile().lastIndexOf("."));
            String prefix = dataFileName;
            String suffix = null;
            // The > 0 test ignores a dot at position 0, so a name like ".cfg" keeps the whole name
            // as prefix, and the null suffix makes createTempFile use ".tmp".
            if (dataFileName.lastIndexOf(".") > 0)
            {
                prefix = dataFileName.substring(0, dataFileName.lastIndexOf("."));
                suffix = dataFileName.substring(dataFileName.lastIndexOf("."), dataFileName.length());
            }

            File f = File.createTempFile(prefix, suffix);
            // The temporary copy is deleted when the JVM exits, not when the dialog closes.
            f.deleteOnExit();

            trace("[getDataFile]Saving data to: " + f.getAbsolutePath());

            // SignEnvelope.saveData writes the signed content to the temporary path.
            se.saveData(f.getAbsolutePath());

            // Caching the path on the entry lets later view and save actions skip extraction.
            selectedEntry.setDataFile(f.getAbsolutePath());
            return f.getAbsolutePath();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any failure is printed and reported as null; the callers treat null as nothing to show
        // or save and return.
        return null;
    }

    private String getDataFile(boolean stripSuffix)
    {

        try
        {

            // With stripSuffix true the last extension is dropped before splitting, as for p7m;
            // with false the full name is kept, as for XML. Example: "deed.txt.p7m" with true
            // gives "deed.txt", prefix "deed" and suffix ".txt".
            String dataFileName = selectedEntry.getFile();
            if (stripSuffix)
                dataFileName = selectedEntry.getFile().substring(0, selectedEntry.getFile().lastIndexOf("."));

            String prefix = dataFileName;
            String suffix = null;
            // When the name has no dot after position 0, suffix stays null and createTempFile
            // falls back to ".tmp".
            if (dataFileName.lastIndexOf(".") > 0)
            {
                prefix = dataFileName.substring(0, dataFileName.lastIndexOf("."));
                // createTempFile needs a prefix of at least three characters
                if (prefix.length() < 3)
                    prefix = UUID.randomUUID().toString() + "-" + prefix;
                suffix = dataFileName.substring(dataFileName.lastIndexOf("."), dataFileName.length());
            }

            File f = File.createTempFile(prefix, suffix);
            f.deleteOnExit();

            trace("[getDataFile]Saving data to: " + f.getAbsolutePath());

            // The stream is closed in the finally block even if verification throws, so the file
            // handle is released before the exception reaches the catch clauses.
            FileOutputStream os = new FileOutputStream(f);
            try
            {

            // The validation date is the current system time formatted as text and tagged with
            // DateSource.SYSTEM.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz");
            ValidationDate validationDate = new ValidationDate(dateFormat.format(new Date()), DateSource.SYSTEM);
            // Verification writes the signed content into the temporary file
            ConfigValidatorHelper.getValidator().verifyMultipleV3(
                    new File(currentDirName + "/" + selectedEntry.getFile()),
                    os,
                    validationDate,
                    true,
                    null
            );

            }
            finally
            {
                os.close();
            }

            // The path is cached only after verification and close have succeeded; on IOException
            // or VolException nothing is cached and null is returned.
            selectedEntry.setDataFile(f.getAbsolutePath());
            return f.getAbsolutePath();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (VolException ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Previews the selected entry's signed content with Utils.runPreview. The first signer's
     * envelope type picks the source: extracted content for p7m, the extracted resource for XML,
     * or the signed file itself for PDF and PAdES. Extraction goes through the cached data file or
     * getDataFile. Preview failures show a warning dialog; a missing or unreadable file is only
     * traced.
     */
    private void viewOperation()
    {

        // envelope stays null until selectionChanged has cached a row's envelope.
        if (envelope == null)
            return;

        if (envelope instanceof VerifyData)
        {

            VerifyData envCast = (VerifyData) envelope;

            // Only the first signer's envelope type decides the branch, so the signer list must be
            // non-empty here.
            if (envCast.getSigner().get(0).getEnvelopeType().equals("p7m"))
            {
                trace("[viewOperation] envelope is p7m");

                // p7m content is extracted with stripSuffix true, so the temporary file keeps the
                // inner extension, for example ".pdf" for "a.pdf.p7m".
                String dataFileName = null;
                if (selectedEntry.getDataFile() != null)
                    dataFileName = selectedEntry.getDataFile();
                else
                    dataFileName = getDataFile(true);

                if (dataFileName == null)
                    return;

                File f = new File(dataFileName);
                trace("[viewOperation] showing: " + dataFileName + " ...");
                // All three checks must pass; otherwise nothing is shown and the case is only
                // traced.
                if (f.exists() && f.canRead() && f.isFile())
                {
                    try
                    {
                        Utils.runPreview(dataFileName);
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(
                                this,
                                e.getMessage(),
                                DSUmf.dictionary.getString("SignVerifyList.Error.preview.title"),
                                JOptionPane.WARNING_MESSAGE
                        );
                    }
                }
                else
                    trace("[viewOperation] data file not exists or is not a file or is not readable.");

                return;

            }
            else if (envCast.getSigner().get(0).getEnvelopeType().equals("Xml"))
            {
                trace("[viewOperation] envelope is xml");

                // A multi-signed XML file is not previewed, and the user gets no message.
                if (selectedEntry.isMultiSigned())
                {
                    trace("[viewOperation] multisigned xml: cannot show one signer resources");
                    return;
                }

                String title = DSUmf.dictionary.getString(
                        "SignVerifyList.ButtonViewSignedResource.label")
                        + " \""
                        + selectedEntry.getName() + "\"";

                // XML keeps the whole file name (stripSuffix false), so "doc.xml" yields a
                // temporary file ending in ".xml".
                String dataFileName = null;
                if (selectedEntry.getDataFile() != null)
                    dataFileName = selectedEntry.getDataFile();
                else
                    dataFileName = getDataFile(false);

                if (dataFileName == null)
                    return;

                File f = new File(dataFileName);
                trace("[viewOperation] showing: " + dataFileName + " ...");
                if (f.exists() && f.canRead() && f.isFile())
                {
                    try
                    {
                        Utils.runPreview(dataFileName);
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(
                                this,
                                e.getMessage(),
                                DSUmf.dictionary.getString("SignVerifyList.Error.preview.title"),
                                JOptionPane.WARNING_MESSAGE
                        );
                    }
                }
                else
                    trace("[viewOperation] data file not exists or is not a file or is not readable.");

                return;

            }
            else if (envCast.getSigner().get(0).getEnvelopeType().equals("pdf")
                    || envCast.getSigner().get(0).getEnvelopeType().startsWith("padesbasic"))
            {
                trace("[viewOperation] envelope is pdf");

                if (selectedEntry.isMultiSigned())
                {
                    trace("[viewOperation] multisigned pdf: cannot show one revision");
                    return;
                }

                try
                {
                    // No extraction is done here: the original file in currentDirName is previewed
                    // as it is.
                    Utils.runPreview(currentDirName + System.getProperty("file.separator") + selectedEntry.getFile());
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(
                            this,
                            e.getMessage(),
                            DSUmf.dictionary.getString("SignVerifyList.Error.preview.title"),
                            JOptionPane.WARNING_MESSAGE
                    );
                }

                return;

            }
            else
            {

                trace("[viewOperation] unknown envelope.");
                // An unrecognized type disables the action buttons, which takes effect only in
                // legacy UI.
                disableAllButtons();
                return;

            }

        }

    }

    /**
     * Saves the extracted content of a single attached p7m entry to a file the user chooses,
     * asking before it overwrites. XML, PDF and PAdES entries return without action, and entries
     * with a detached file are skipped by the first condition.
     */
    private void saveOperation()
    {

        if (envelope == null)
            return;

        if (envelope instanceof VerifyData && selectedEntry.getDetachedFile() == null)
        {

            VerifyData envCast = (VerifyData) envelope;

            if (envCast.getSigner().get(0).getEnvelopeType().equals("p7m"))
            {
                trace("[saveOperation] envelope is p7m");

                // Reuses the cached extraction, or extracts now with the envelope extension
                // stripped.
                String dataFileName = selectedEntry.getDataFile() != null ? selectedEntry.getDataFile() : getDataFile(true);

                if (dataFileName == null)
                    return;

                File f = new File(dataFileName);
                trace("[saveOperation] saving: " + dataFileName + " ...");

                // The current look and feel is saved so it can be restored after the chooser
                // closes; the Nimbus switch changes UIManager globally in the meantime.
                LookAndFeel previousLF = UIManager.getLookAndFeel();
                JFileChooser fd = new JFileChooser();
                try
                {
                    if (FPMainFrame.bForceFileChooserNimbus)
                    {
                        fd.updateUI();
                        // updateUI runs before the switch and FileProtector.refreshUI after it; a
                        // failed switch is ignored and the chooser keeps the old look.
                        UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
                        FileProtector.refreshUI(fd, false);
                    }
                }
                catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e)
                {
                    // nothing, old LF will be used
                }
                fd.setDialogTitle(DSUmf.dictionary.getString(
                        "VerifyDialog.Directory.saving.title"));
                fd.setFont(FPMainFrame.currentFont);
                fd.setCurrentDirectory(new File(currentDirName));
                // Proposes the signed file name minus its last extension in the current directory:
                // "contract.pdf.p7m" is offered as "contract.pdf".
                fd.setSelectedFile(new File(currentDirName + System.getProperty("file.separator") + selectedEntry.getFile().substring(0, selectedEntry.getFile().lastIndexOf("."))));
                // showSaveDialog blocks until the chooser closes; the previous look and feel is
                // restored right after, before any later dialog.
                int returnVal = fd.showSaveDialog(this);
                try
                {
                    if (FPMainFrame.bForceFileChooserNimbus)
                    {
                        UIManager.setLookAndFeel(previousLF);
                    }
                }
                catch (UnsupportedLookAndFeelException e)
                {
                } // put back older lf

                String fileName = null;
                if (returnVal == JFileChooser.APPROVE_OPTION)
                {
                    fileName = fd.getSelectedFile().getAbsolutePath();

                    // check if the file to be saved already exists.
                    if (fd.getSelectedFile().exists())
                    {
                        trace("[saveOperation] File already present. Ask overwrite ...");
                        // Any answer but YES cancels the save and leaves the existing file as it
                        // is.
                        if (Utils.showConfirmDialog(
                                this,
                                DSUmf.dictionary.getString("SaveDataChecker.FileAlreadyExists.message"),
                                DSUmf.dictionary.getString("SaveDataChecker.FileAlreadyExists.title"),
                                JOptionPane.YES_NO_OPTION
                        ) != JOptionPane.YES_OPTION)
                            return;
                        trace("[saveOperation] overwriting ....");
                    }

                    trace("[saveOperation] copying: " + dataFileName + " to " + fileName);

                    FileInputStream in = null;
                    FileOutputStream out = null;
                    try
                    {
                        in = new FileInputStream(dataFileName);
                        out = new FileOutputStream(fileName);
                        // Streams.pipeAll copies until the input ends; any failure shows an error
                        // and returns before the success message.
                        Streams.pipeAll(in, out);
                    }
                    catch (Exception e)
                    {
                        JOptionPane.showMessageDialog(
                                this,
                                e.getMessage(),
                                DSUmf.dictionary.getString("VerifyDialog.Directory.error.saving.title"),
                                JOptionPane.ERROR_MESSAGE
                        );
                        return;
                    }
                    finally
                    {
                        // Each stream is closed in its own try, so a failure closing the input
                        // still lets the output be closed.
                        try
                        {
                            if (in != null)
                                in.close();
                        }
                        catch (IOException e)
                        {
                        }
                        try
                        {
                            if (out != null)
                                out.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }

                    // Reached only when the copy finished without an exception.
                    JOptionPane.showMessageDialog(
                            this,
                            DSUmf.dictionary.getString("SaveDataChecker.Saving.ok"),
                            DSUmf.dictionary.getString("SaveDataChecker.Saving.title"),
                            JOptionPane.INFORMATION_MESSAGE
                    );

                }

                return;

            }
            else if (envCast.getSigner().get(0).getEnvelopeType().equals("Xml"))
            {
                // The XML branch and the PDF branch below only trace; selectionChanged already
                // keeps saveButton disabled for these types.
                trace("[saveOperation] envelope is xml");
                return;

            }
            else if (envCast.getSigner().get(0).getEnvelopeType().equals("pdf")
                    || envCast.getSigner().get(0).getEnvelopeType().startsWith("padesbasic"))
            {
                trace("[saveOperation] envelope is pdf");
                return;

            }
            else
            {

                trace("[saveOperation] unknown envelope.");
                disableAllButtons();
                return;

            }

        }

    }

    /**
     * Checks the time stamp on the first signature of a p7m envelope and shows the details in a
     * TstDetailsDialog. Tokens with status 2 to 5 are rejected. The signature counts as valid only
     * when the token's hash matches the signature value and, if the token carries a TSA
     * certificate, that certificate verifies the token's signature. Any exception is shown as a
     * warning.
     */
    private void verifyP7TS(SignEnvelope se)
    {

        try
        {

            byte[] tsToken = null;

            byte[] signatureValue = null;
            // Index 0 selects the first signature; the token and the signature value both come
            // from it.
            tsToken = se.getSignatureTimeStampToken(0);
            signatureValue = se.getSignature(0);

            if (tsToken == null)
            {
                JOptionPane.showMessageDialog(
                        this,
                        DSUmf.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"),
                        DSUmf.dictionary.getString("VerifySignList.Warning.title"),
                        JOptionPane.INFORMATION_MESSAGE
                );
                return;

            }

            TimeStampToken tst = new TimeStampToken(tsToken);
            TstDetailsDialog tstDetails = new TstDetailsDialog(DSUmf);

            trace("[verifyP7TS]Displaing timestamp verify panel...");

            String errorMsg = null;
            // Maps the PKIStatus codes 2 to 5 to a localized error; GRANTED (0) and
            // GRANTED_WITH_MODS (1) fall through to default and processing goes on.
            switch (tst.getStatus())
            {
                case PKIStatus.REJECTION:
                    errorMsg = DSUmf.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label")
                            + " 2 (rejection)";
                    break;
                case PKIStatus.WAITING:
                    errorMsg = DSUmf.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label")
                            + " 3 (waiting)";
                    break;
                case PKIStatus.REVOCATION_WARNING:
                    errorMsg = DSUmf.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label")
                            + " 4 (revocationWarning)";
                    break;
                case PKIStatus.REVOCATION_NOTIFICATION:
                    errorMsg = DSUmf.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label")
                            + " 5 (revocationNotification)";
                    break;
                default:
            }

            if (errorMsg != null)
            {
                JOptionPane.showMessageDialog(
                        this,
                        DSUmf.dictionary.getString("TimestampVerifyDialog.VerifyError.message")
                                + "\n"
                                + errorMsg,
                        DSUmf.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),
                        JOptionPane.WARNING_MESSAGE
                );
                return;

            }

            // The token and its infos are loaded into the details dialog before validity is
            // computed.
            tstDetails.setTST(tst);

            VerifySignList.loadTSTInfos(tst, tstDetails);

            boolean isHashedSignatureValue = false;
            // compare checks the token's hash against the signature value; the result gates the
            // certificate check below.
            if (tst.compare(signatureValue, false, null))
            {
                trace("[verifyP7TS]Time Stamp hash match signature value.");
                isHashedSignatureValue = true;
            }
            else
            {
                trace("[verifyP7TS]Time Stamp hash DOES NOT match signature value!!!");
            }

            // With a TSA certificate, a parse failure only leaves the certificate and issuer
            // fields empty, and validity is still computed. Without one, validity is the hash
            // match alone and the certificate button is disabled.
            byte[] cert = tst.getTSACert();
            if (cert != null)
            {
                try
                {

                    trace("[verifyP7TS]Parsing TSA certificate...");
                    Certificate certificate = new Certificate(cert);
                    tstDetails.setCertificate(certificate);

                    trace("[verifyP7TS]Setting issuer name...");
                    tstDetails.setIssuer(certificate.getSubjectDN());

                }
                catch (CapiException e)
                {
                    trace("[verifyP7TS]TSA certificate format not valid");
                }

                // verifySignature is called only when the hash matched, so a mismatch gives false
                // without using the certificate.
                if (!isHashedSignatureValue)
                {
                    tstDetails.setSignatureValidity(false);
                }
                else
                {
                    tstDetails.setSignatureValidity(tst.verifySignature(cert));
                }

            }
            else
            {
                tstDetails.setSignatureValidity(isHashedSignatureValue);
                tstDetails.jButtonCert.setEnabled(false);
            }

            // The dialog's verify button is disabled and hidden; the validity has already been set
            // above.
            tstDetails.jButtonVerify.setEnabled(false);
            tstDetails.jButtonVerify.setVisible(false);
            tstDetails.setVisible(true);

        }
        catch (Exception e)
        {
            trace("[verifyP7TS]Exception " + e.getMessage());
            JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(),
                    DSUmf.dictionary.getString("SignVerifyList.Error.title"),
                    JOptionPane.WARNING_MESSAGE
            );
        }

    }

    /**
     * Runs the same checks and display as verifyP7TS for a signed PDF, but reads a single time
     * stamp token and signature value from the SignedPDF instead of indexing signature 0.
     */
    private void verifyPDFTS(SignedPDF spdf)
    {

        try
        {

            byte[] tsToken = null;

            byte[] signatureValue = null;
            tsToken = spdf.getSignatureTimeStampToken();
            signatureValue = spdf.getSignature();

            if (tsToken == null)
            {
                JOptionPane.showMessageDialog(
                        this,
                        DSUmf.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"),
                        DSUmf.dictionary.getString("VerifySignList.Warning.title"),
                        JOptionPane.INFORMATION_MESSAGE
                );
                return;

            }

            TimeStampToken tst = new TimeStampToken(tsToken);
            TstDetailsDialog tstDetails = new TstDetailsDialog(DSUmf);

            trace("[verifyPDFTS]Displaing timestamp verify panel...");

            String errorMsg = null;
            switch (tst.getStatus())
            {
                case PKIStatus.REJECTION:
                    errorMsg = DSUmf.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label")
                            + " 2 (rejection)";
                    break;
                case PKIStatus.WAITING:
                    errorMsg = DSUmf.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label")
                            + " 3 (waiting)";
                    break;
                case PKIStatus.REVOCATION_WARNING:
                    errorMsg = DSUmf.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label")
                            + " 4 (revocationWarning)";
                    break;
                case PKIStatus.REVOCATION_NOTIFICATION:
                    errorMsg = DSUmf.dictionary.getString(
                            "TimestampVerifyDialog.StatusCodeError.label")
                            + " 5 (revocationNotification)";
                    break;
                default:
            }

            if (errorMsg != null)
            {
                JOptionPane.showMessageDialog(
                        this,
                        DSUmf.dictionary.getString("TimestampVerifyDialog.VerifyError.message")
                                + "\n"
                                + errorMsg,
                        DSUmf.dictionary.getString("TimestampVerifyDialog.VerifyError.title"),
                        JOptionPane.WARNING_MESSAGE
                );
                return;

            }

            tstDetails.setTST(tst);

            VerifySignList.loadTSTInfos(tst, tstDetails);

            boolean isHashedSignatureValue = false;
            // As in verifyP7TS, a hash mismatch forces validity to false below, whatever the
            // certificate says.
            if (tst.compare(signatureValue, false, null))
            {
                trace("[[verifyPDFTS]Time Stamp hash match signature value.");
                isHashedSignatureValue = true;
            }
            else
            {
                trace("[verifyPDFTS]Time Stamp hash DOES NOT match signature value!!!");
            }

            byte[] cert = tst.getTSACert();
            if (cert != null)
            {
                try
                {

                    trace("[verifyPDFTS]Parsing TSA certificate...");
                    Certificate certificate = new Certificate(cert);
                    tstDetails.setCertificate(certificate);

                    trace("[verifyPDFTS]Setting issuer name...");
                    tstDetails.setIssuer(certificate.getSubjectDN());

                }
                catch (CapiException e)
                {
                    trace("[verifyPDFTS]TSA certificate format not valid");
                }

                if (!isHashedSignatureValue)
                {
                    tstDetails.setSignatureValidity(false);
                }
                else
                {
                    tstDetails.setSignatureValidity(tst.verifySignature(cert));
                }

            }
            else
            {
                tstDetails.setSignatureValidity(isHashedSignatureValue);
                tstDetails.jButtonCert.setEnabled(false);
            }

            tstDetails.jButtonVerify.setEnabled(false);
            tstDetails.jButtonVerify.setVisible(false);
            tstDetails.setVisible(true);

        }
        catch (Exception e)
        {
            trace("[verifyPDFTS] Exception " + e.getMessage());
            JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(),
                    DSUmf.dictionary.getString("SignVerifyList.Error.title"),
                    JOptionPane.WARNING_MESSAGE
            );
        }

    }

    /**
     * Checks that signature 0 of an XML envelope has at least one signature time stamp, then opens
     * a VerifyXMLSigTimeStamps dialog titled with the file's base name. A count of zero, or a
     * CapiException while counting, shows a message and stops; any other exception is shown as a
     * warning.
     */
    private void verifyXMLTS(SignedXMLEnvelope xml)
    {

        try
        {

            try
            {

                int numTS = xml.getNumSignatureTimeStamp(0);

                if (numTS == 0)
                {
                    JOptionPane.showMessageDialog(
                            this,
                            DSUmf.dictionary.getString("VerifySignList.Warning.No.XML.SigTS"),
                            DSUmf.dictionary.getString("VerifySignList.Warning.title"),
                            JOptionPane.INFORMATION_MESSAGE
                    );
                    return;

                }

            }
            catch (CapiException e)
            {
                trace("[verifyXMLTS]CapiException getting TimeStamp: "
                        + e.getErrorCode()
                        + e.getMessage());
                JOptionPane.showMessageDialog(
                        this,
                        DSUmf.dictionary.getString(
                                "VerifyXMLSigTimeStamps.Error.title")
                                + " "
                                + e.getMessage(),
                        DSUmf.dictionary.getString("VerifyXMLSigTimeStamps.Error.title"),
                        JOptionPane.INFORMATION_MESSAGE
                );
                return;

            }

            VerifyXMLSigTimeStamps verifyXmlSigTS = null;

            String title = null;
            String fileResName = null;
            String fName = null;

            int index;
            // Keeps only the text after the last FPMainFrame.FILE_SEP: for "sub" + FILE_SEP +
            // "a.xml" the name becomes "a.xml" and the title ends with a space and "a.xml" in
            // quotes. With no separator the whole name is used.
            if ((index = selectedEntry.getFile().lastIndexOf(FPMainFrame.FILE_SEP)) == -1)
            {
                fileResName = selectedEntry.getFile();
                fName = " \"" + selectedEntry.getFile() + "\"";
            }
            else
            {
                fileResName = selectedEntry.getFile().substring(index + 1);
                fName = " \"" + selectedEntry.getFile().substring(index + 1) + "\"";
            }

            title = DSUmf.dictionary.getString("SignVerifyList.ButtonViewSignedResource.label") + fName;

            // The 0 again selects the first signature, matching the count check above.
            verifyXmlSigTS = new VerifyXMLSigTimeStamps(
                    this.DSUmf,
                    xml,
                    0,
                    title,
                    fileResName,
                    selectedEntry.getName()
            );

            verifyXmlSigTS.setVisible(true);

            trace("[verifyXMLTS] eseguita setvisible di VerifyXMLSigTS");

        }
        catch (Exception e)
        {
            trace("[verifyXMLTS] Exception " + e.getMessage());
            JOptionPane.showMessageDialog(
                    this,
                    e.getMessage(),
                    DSUmf.dictionary.getString("SignVerifyList.Error.title"),
                    JOptionPane.WARNING_MESSAGE
            );
        }

    }

    /**
     * Routes the time stamp check by the runtime class of the cached envelope: SignEnvelope,
     * SignedXMLEnvelope or SignedPDF. Any other class disables the action buttons.
     */
    private void verifyTSOperation()
    {

        if (envelope == null)
            return;

        if (envelope instanceof SignEnvelope)
        {
            trace("[verifyTSOperation] envelope is p7m");

            SignEnvelope se = (SignEnvelope) envelope;

            verifyP7TS(se);

        }
        else if (envelope instanceof SignedXMLEnvelope)
        {
            trace("[verifyTSOperation] envelope is xml");

            SignedXMLEnvelope xml = (SignedXMLEnvelope) envelope;

            verifyXMLTS(xml);
        }
        else if (envelope instanceof SignedPDF)
        {
            trace("[verifyTSOperation] envelope is pdf");

            SignedPDF spdf = (SignedPDF) envelope;
            verifyPDFTS(spdf);

        }
        else
        {

            trace("[verifyTSOperation] unknown envelope.");
            disableAllButtons();
            return;

        }

    }

    /**
     * Re-verifies the selected file in a separate window: in legacy UI a VerifyDialog wizard
     * started with startAutoVerify, otherwise the form opened by Utils.openFormVerify with the
     * signing configuration. Any exception is reported to the user as the file being unsigned.
     */
    private void verifyCommon()
    {

        if (selectedEntry == null)
            return;

        // The path joins currentDirName and the entry file with "/"; both verifier calls take the
        // file as this one-element array.
        File[] file = new File[1];
        file[0] = new File(currentDirName + "/" + selectedEntry.getFile());

        try
        {

            if (FPMainFrame.bLegacyUI && file.length > 0)
            {
                VerifyDialog verifyDialogWizard = new VerifyDialog(
                        this,
                        file[0].getAbsolutePath(),
                        DSUmf.dictionary.getString("MainFrame.VerifyDialog.Title"),
                        true
                );

                verifyDialogWizard.startAutoVerify();
            }
            else
                Utils.openFormVerify(DSUmf, FPMainFrame.getArubaSignConf(), file, null);
        }
        catch (Exception e)
        {
            trace("[verifySignerOperation] Exception: " + e.getMessage());
            JOptionPane.showMessageDialog(
                    this,
                    DSUmf.dictionary.getString("VerifyDialog.Directory.unsigned"),
                    DSUmf.dictionary.getString("VerifySignList.Error.title"),
                    JOptionPane.WARNING_MESSAGE
            );
        }
    }

    /**
     * This method and verifyEnvelopeOperation both call verifyCommon, so the signer and envelope
     * buttons start the same verification.
     */
    private void verifySignerOperation()
    {
        verifyCommon();
    }

    private void verifyEnvelopeOperation()
    {
        verifyCommon();
    }

    /**
     * Acts only in legacy UI, where the side button panel is shown; in the other layout the
     * buttons are left as they are.
     */
    private void disableAllButtons()
    {
        if (FPMainFrame.bLegacyUI)
        {
            this.openButton.setEnabled(false);
            this.saveButton.setEnabled(false);
            this.verifyTSButton.setEnabled(false);
            this.verifySignerButton.setEnabled(false);
            this.verifyEnvelopeButton.setEnabled(false);
        }
    }

    /**
     * For multi-signed entries, envelope verification is the only one of these three left enabled;
     * selectionChanged sets openButton separately.
     */
    private void enableMultiSignerButtons()
    {
        if (FPMainFrame.bLegacyUI)
        {
            this.verifyTSButton.setEnabled(false);
            this.verifySignerButton.setEnabled(false);
            this.verifyEnvelopeButton.setEnabled(true);
        }
    }

    /**
     * For single-signed entries, open and signer verification are enabled and envelope
     * verification is disabled; selectionChanged sets verifyTSButton separately.
     */
    private void enableSingleSignerButtons()
    {
        if (FPMainFrame.bLegacyUI)
        {
            this.openButton.setEnabled(true);
            this.verifySignerButton.setEnabled(true);
            this.verifyEnvelopeButton.setEnabled(false);
        }
    }

    /**
     * Method browsePath.
     */
    void browsePath()
    {

        FPMainFrame frame = DSUmf;
        String title = DSUmf.dictionary.getString(
                "VerifyDialog.Directory.select.title");

        // Browsing starts in the folder returned by VerifyDialog.getVerifyFolder.
        String fileSearchPath = VerifyDialog.getVerifyFolder();

        LookAndFeel previousLF = UIManager.getLookAndFeel();
        JFileChooser fd = new JFileChooser();
        try
        {
            if (FPMainFrame.bForceFileChooserNimbus)
            {
                fd.updateUI();
                UIManager.setLookAndFeel(NimbusLookAndFeel.class.getName());
                FileProtector.refreshUI(fd, false);
            }
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e)
        {
            // nothing, old LF will be used
        }
        fd.setCurrentDirectory(new File(fileSearchPath));
        // Only directories can be selected.
        fd.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fd.setDialogTitle(title);
        fd.setFont(FPMainFrame.currentFont);
        int returnVal = fd.showOpenDialog(this);
        try
        {
            if (FPMainFrame.bForceFileChooserNimbus)
            {
                UIManager.setLookAndFeel(previousLF);
            }
        }
        catch (UnsupportedLookAndFeelException e)
        {
        } // put back older lf

        // Cancel leaves the directory unchanged; approval updates the field and the label through
        // setDirName but does not reload the table.
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            setDirName(fd.getSelectedFile().getPath());
        }

    }

    /**
     * Method cancelOperation.
     */
    void cancelOperation()
    {
        // Goes through the overridden setVisible, so closing also frees the envelopes, disposes
        // the dialog and exits when exitOnTermination is set.
        this.setVisible(false);
    }

    /** The currently selected entry. */
    private VerifiedDirEntry selectedEntry = null;

    /**
     * Envelope of selectedEntry as returned by getEnv; the handlers test its runtime type to pick
     * a branch, and null means there is nothing to act on.
     */
    private Object envelope = null;

    /**
     * Called when the table selection changes. It caches the selected row's entry and envelope for
     * the button handlers and sets each button from the envelope type, signer count,
     * multi-signature flag, detached file, time stamp flag and file extension. A missing or
     * out-of-range selection disables the buttons.
     */
    public void selectionChanged()
    {

        trace("[selectionchanged] Getting selected row...");

        int row = treeTable.getSelectedRow();

        // A row index past the end is treated as no selection, and the table selection is cleared.
        if (row >= treeTable.getRowCount())
        {
            treeTable.clearSelection();
            row = -1;
        }

        trace("[selectionchanged] Selected row: " + row);

        //  Set entry selection flag for button to work
        if (row == -1)
        {
            trace("[selectionchanged] No row selected...");
            disableAllButtons();
            return;

        }

        trace("[selectionchanged] Getting entry...");

        VerifiedDirEntry current = treeTable.getTokenNodeAt(row);

        // These two fields are the shared state that every button handler reads, so they are set
        // before any button state changes.
        this.selectedEntry = current;

        this.envelope = selectedEntry.getEnv();

        if (envelope instanceof VerifyData)
        {

            VerifyData envCast = (VerifyData) envelope;

            // Save stays available only for a single-signed, attached entry whose first signer is
            // not XML, PDF or PAdES and whose name does not end in asice or asics. size() <= 0
            // comes before any get(0), so the || chain stops on an empty signer list. Example: a
            // single-signed p7m file without a detached file enables save.
            if (selectedEntry.getDetachedFile() != null
                    || envCast.getSigner().size() <= 0
                    || selectedEntry.isMultiSigned()
                    || envCast.getSigner().get(0).getEnvelopeType().equals("Xml")
                    || envCast.getSigner().get(0).getEnvelopeType().equals("pdf")
                    || envCast.getSigner().get(0).getEnvelopeType().startsWith("padesbasic")
                    || selectedEntry.getFile().toLowerCase().endsWith("asice")
                    || selectedEntry.getFile().toLowerCase().endsWith("asics"))
            {
                saveButton.setEnabled(false);
            }
            else
            {
                saveButton.setEnabled(true);
            }

            if (this.selectedEntry.isMultiSigned())
            {

                // Multi-signed XML, PDF and PAdES files cannot be opened; other multi-signed types
                // can.
                if (envCast.getSigner().get(0).getEnvelopeType().equals("Xml")
                        || envCast.getSigner().get(0).getEnvelopeType().equals("pdf")
                        || envCast.getSigner().get(0).getEnvelopeType().startsWith("padesbasic"))
                {
                    openButton.setEnabled(false);
                }
                else
                {
                    openButton.setEnabled(true);
                }

                enableMultiSignerButtons();
            }
            else
            {
                enableSingleSignerButtons();
                // The time stamp button follows the isTS flag of getCreated(); a null result
                // disables it.
                if (selectedEntry.getCreated() != null && selectedEntry.getCreated().isTS)
                {
                    verifyTSButton.setEnabled(true);
                }
                else
                {
                    verifyTSButton.setEnabled(false);
                }

            }

            // Names ending in asice or asics, in any case, never get the open button, which
            // overrides the settings above.
            if (selectedEntry.getFile().toLowerCase().endsWith("asice")
                    || selectedEntry.getFile().toLowerCase().endsWith("asics"))
            {
                openButton.setEnabled(false);
            }

        }
        else
        {
            // An envelope that is not a VerifyData, null included, disables the buttons; the
            // cached entry and envelope stay set.
            disableAllButtons();
            return;
        }

    }

    /**
     * Prefixes each message with the class tag and writes it through SaveOutput.println.
     */
    private void trace(String msg)
    {
        SaveOutput.println("[VerifyDirDialog]" + msg);
    }

}

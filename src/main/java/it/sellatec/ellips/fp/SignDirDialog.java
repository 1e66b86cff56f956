/*
 * Collects an input directory, an output directory, a timestamp flag, a signer credential and a
 * checkBox2 option, then hands the directory job to a background checker object. loadCredentials
 * fills the credential combo and shows the dialog only when at least one credential exists. The OK
 * button runs goStep, which syncs the directory from the input field, checks both paths and starts
 * SignDirectoryChecker or SignXMLDirectoryChecker, the choice set by checkBox2, before disposing
 * the dialog. The checker receives this dialog, whose progress methods share pbar and notes, so
 * runProgressBar has to run before updateProgressBar. exitOnTermination decides whether cancelling
 * also exits through the main frame.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Most components are built once in initComponents, and the constructor calls it; the dialog
 * itself is shown through loadCredentials rather than by callers calling setVisible directly.
 */
public class SignDirDialog extends EscapeDialog {
    public FPMainFrame DSUmf = null;
    public String currentDirName = null;
    /**
     * When true, cancelOperation also calls DSUmf.exitFP(false), and goStep skips writing the
     * progress line to the main frame's message area.
     */
    boolean exitOnTermination = false;
    /** Sign with the remote signature service instead of the local device. */
    protected boolean isRemoteSign = false;

    public void setRemoteSign(boolean isRemoteSign) {
        this.isRemoteSign = isRemoteSign;
    }

    public boolean isRemoteSign() {
        return isRemoteSign;
    }

    private JPanel dialogPane;

    private JPanel contentPanel;

    private JLabel label1;

    private JTextField textField1;

    private JButton button1;

    private JLabel label2;

    JTextField textField2;

    private JButton button2;

    private JPanel panel1;

    private JCheckBox checkBox2;

    private JCheckBox checkBox1;

    private JLabel label3;

    JComboBox comboBox1;

    private JPanel buttonBar;

    protected JButton okButton;

    private JButton cancelButton;

    /**
     * Created by runProgressBar and read by updateProgressBar and stopProgressBar; only
     * stopProgressBar checks it for null.
     */
    public ProgressMonitor pbar = null;

    /**
     * Two text pieces wrapped around the running file number, giving notes like "<SignFileNum> 3
     * <Of> 10 ...".
     */
    public String[] notes = null;

    /**
     * Holds credential names in the same order as comboBox1's items, so getCurrentCredName can map
     * a combo index straight to a vector index.
     */
    Vector credentials;

    /**
     * Creates only the bare dialog: no components are built and DSUmf stays null, so methods that
     * touch either need the four-argument constructor.
     */
    public SignDirDialog(FPMainFrame parent, boolean modal) {
        super(parent, modal);
    }

    public SignDirDialog(FPMainFrame parent, boolean modal,
            String currentDirName, boolean exitOnTermination) {
        // DSUmf and currentDirName must be set before initComponents, which reads the dictionary
        // from DSUmf and pre-fills both directory fields from currentDirName.
        super(parent, modal);
        this.DSUmf = parent;
        this.currentDirName = currentDirName;
        this.exitOnTermination = exitOnTermination;

        try {
            initComponents();
            this.pack();
        } catch (Exception e) {
            // A failure here is only printed, so the dialog may be left with a partly built
            // component tree.
            e.printStackTrace();
        }
    }

    public void setDirName(String dir) {
        this.currentDirName = dir;
    }

    public String getDirName() {
        return this.currentDirName;
    }

    /**
     * The output directory is not passed to the checkers in goStep; it stays readable through this
     * getter, even after the dialog is disposed.
     */
    public String getOutDirName() {
        return textField2.getText();
    }

    public void runProgressBar(int number) {
        // UIManager.put changes application-wide defaults, so the progress text and cancel label
        // also apply to other ProgressMonitor and JOptionPane instances created afterwards.
        UIManager.put("ProgressMonitor.progressText",
                DSUmf.dictionary
                        .getString("SignDialog.Directory.InProgress.Title"));
        UIManager.put("OptionPane.cancelButtonText", DSUmf.dictionary
                .getString("SignDialog.Directory.Cancel"));

        notes = new String[2];
        notes[0] = DSUmf.dictionary
                .getString("SignDialog.Directory.SignFileNum")
                + " ";
        notes[1] = " "
                + DSUmf.dictionary.getString("SignDialog.Directory.Of");

        // The range is 0..100, so updateProgressBar converts the file count into a percentage
        // instead of passing raw counts.
        pbar = new ProgressMonitor(this, null, notes[0] + 0 + notes[1] + " "
                + number + " ...", 0, 100);

        // Zero delays make the monitor pop up at once instead of waiting to estimate how long the
        // job will take.
        pbar.setMillisToPopup(0);
        pbar.setMillisToDecideToPopup(0);
        pbar.setNote(notes[0] + 0 + notes[1] + " " + number + " ...");
        pbar.setProgress(0);
        trace("[runProgressBar] done.");
    }

    public void updateProgressBar(int value, int number) {
        pbar.setNote(notes[0] + value + notes[1] + " " + number + " ...");
        // The product is computed in int arithmetic before widening, so 3 of 7 gives 300/7 = 42,
        // not 42.86; number must be non-zero, or the division throws ArithmeticException.
        double perc = value * 100 / number;
        pbar.setProgress(new Double(perc).intValue());
        trace("[updateProgressBar] File " + value + " percentage is: "
                + new Double(perc).intValue());
    }

    public void stopProgressBar() {
        if (pbar != null) {
            pbar.close();
            trace("[stopProgressBar] done.");
        }
    }

    /**
     * Every time the dialog is shown it is re-packed and centred on the screen, which overrides
     * the setLocationRelativeTo call made in initComponents.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            this.pack();
            double x = (Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2);
            double y = (Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2);
            // Example: a 1920x1080 screen and a 560x300 dialog give x = 960 - 280 = 680 and y =
            // 540 - 150 = 390.
            int xPos = (int) x - this.getWidth() / 2;
            int yPos = (int) y - this.getHeight() / 2;
            this.setLocation(new Point(xPos, yPos));
        }
        super.setVisible(visible);
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY
        // //GEN-BEGIN:initComponents
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        label1 = new JLabel();
        textField1 = new JTextField();
        button1 = new JButton();
        label2 = new JLabel();
        textField2 = new JTextField();
        button2 = new JButton();
        panel1 = new JPanel();
        checkBox2 = new JCheckBox();
        checkBox1 = new JCheckBox();
        label3 = new JLabel();
        comboBox1 = new JComboBox();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // ======== this ========
        setTitle(DSUmf.dictionary.getString("SignDialog.Directory.Title"));
        setResizable(false);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        // ======== dialogPane ========
        {

            dialogPane.setBorder(new EmptyBorder(12, 12, 12, 12));

            dialogPane.setBorder(new CompoundBorder(new TitledBorder(new EmptyBorder(0, 0, 0, 0), null, TitledBorder.CENTER, TitledBorder.BOTTOM, new Font("Dialog", Font.BOLD, 12), Color.red), dialogPane.getBorder()));



            dialogPane.addPropertyChangeListener(new PropertyChangeListener()
            {
                @Override
				public void propertyChange(PropertyChangeEvent e)
                {
                    if ("border".equals(e.getPropertyName()))
                        throw new RuntimeException();
                }
            });

            dialogPane.setLayout(new BorderLayout());

            // ======== contentPanel ========
            {
                // Three real columns of 117, 307 and 105 pixels plus a tiny weight column that
                // absorbs any extra width; the labels and text fields span the first two columns,
                // the browse buttons use the third.
                contentPanel.setLayout(new GridBagLayout());
                ((GridBagLayout) contentPanel.getLayout()).columnWidths = new int[] { 117, 307, 105, 0 };
                ((GridBagLayout) contentPanel.getLayout()).rowHeights = new int[] { 0, 0, 0, 0, 0, 0 };
                ((GridBagLayout) contentPanel.getLayout()).columnWeights = new double[] { 0.0, 0.0, 0.0, 1.0E-4 };
                ((GridBagLayout) contentPanel.getLayout()).rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 1.0E-4 };

                // ---- label1 ----
                label1.setText(DSUmf.dictionary.getString("SignDialog.Directory.input.dir.field"));
                label1.setLabelFor(textField1);
                contentPanel.add(label1, new GridBagConstraints(0, 0, 2,1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 4, 5, 5), 0, 0));
                contentPanel.add(textField1, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

                // ---- button1 ----
                button1.setFont(FPMainFrame.currentFont);
                button1.setText(DSUmf.dictionary.getString("InputFile.jButtonBrowse.label"));
                contentPanel.add(button1, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
                button1.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        browsePath(ALIAS_INPUT_DIR);
                    }
                });

                // ---- label2 ----
                label2.setText(DSUmf.dictionary.getString("SignDialog.Directory.output.dir.field"));
                label2.setLabelFor(textField2);
                contentPanel.add(label2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(4, 4, 5, 5), 0, 0));
                contentPanel.add(textField2, new GridBagConstraints(0, 3, 2,1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
                // Both fields start at the same directory, so by default signed output is written
                // next to the input files.
                if (this.getDirName() != null) {
                    textField1.setText(this.getDirName());
                    textField2.setText(this.getDirName());
                }

                // ---- button2 ----
                button2.setFont(FPMainFrame.currentFont);
                button2.setText(DSUmf.dictionary.getString("InputFile.jButtonBrowse.label"));
                contentPanel.add(button2, new GridBagConstraints(2, 3, 1, 1, 0.0 , 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
                button2.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        browsePath(ALIAS_OUTPUT_DIR);
                    }
                });

                // ======== panel1 ========
                {
                    panel1.setBorder(new TitledBorder(DSUmf.dictionary.getString("SignDialog.Directory.Options.title")));
                    panel1.setLayout(new GridBagLayout());
                    ((GridBagLayout) panel1.getLayout()).columnWidths = new int[] { 0, 0, 0 };
                    ((GridBagLayout) panel1.getLayout()).rowHeights = new int[] { 0, 0, 0, 0, 0 };
                    ((GridBagLayout) panel1.getLayout()).columnWeights = new double[] { 0.0, 0.0, 1.0E-4 };
                    ((GridBagLayout) panel1.getLayout()).rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 1.0E-4 };

                    // ---- checkBox2 ----
                    checkBox2.setText(DSUmf.dictionary.getString("SignDialog.Directory.Fingerprint.Option"));
                    // Toggling this box re-runs signHashListListener, which locks or unlocks the
                    // output field and button.
                    panel1.add(checkBox2, new GridBagConstraints(0, 0, 2,1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
                    checkBox2.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            signHashListListener();
                        }
                    });

                    // ---- checkBox1 ----
                    checkBox1.setText(DSUmf.dictionary.getString("SignDialog.Directory.TS.Option"));
                    panel1.add(checkBox1, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));

                    // ---- label3 ----
                    label3.setText(DSUmf.dictionary.getString("SignDialog.Directory.signcert.label"));
                    label3.setHorizontalAlignment(SwingConstants.LEFT);
                    panel1.add(label3, new GridBagConstraints(0, 2, 1 ,1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 5, 2, 2), 0, 0));

                    // ---- comboBox1 ----
                    panel1.add(comboBox1, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 2, 0), 0, 0));
                }
                // The options panel spans all three columns on row 4, and its weight of 100 makes
                // it take the horizontal slack.
                contentPanel.add(panel1, new GridBagConstraints(0, 4, 3, 1, 100.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }

            dialogPane.add(contentPanel, BorderLayout.NORTH);

            // ======== buttonBar ========
            {
                buttonBar.setBorder(new EmptyBorder(12, 0, 0, 0));
                buttonBar.setLayout(new GridBagLayout());
                ((GridBagLayout) buttonBar.getLayout()).columnWidths = new int[] { 266, 95, 90 };
                ((GridBagLayout) buttonBar.getLayout()).columnWeights = new double[] { 1.0, 1.0, 1.0 };

                // ---- okButton ----
                okButton.setFont(FPMainFrame.currentFont);
                okButton.setText(DSUmf.dictionary
                        .getString("SignDialog.ButtonForward.label"));
                okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        goStep();
                    }
                });
                buttonBar.add(okButton,
                        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH, new Insets(0, 0, 0, 5),
                                0, 0));

                // ---- cancelButton ----
                cancelButton.setEnabled(true);
                cancelButton.setFont(FPMainFrame.currentFont);
                cancelButton.setDoubleBuffered(true);
                cancelButton.setText(DSUmf.dictionary
                        .getString("SignDialog.ButtonCancel.label"));
                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        cancelOperation();
                    }
                });
                buttonBar.add(cancelButton,
                        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH, new Insets(0, 0, 0, 5),
                                0, 0));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        setLocationRelativeTo(getOwner());
        // JFormDesigner - End of component initialization //GEN-END:initComponents
    }

    private static final int ALIAS_INPUT_DIR = 1;

    private static final int ALIAS_OUTPUT_DIR = 2;

    /**
     * Only ALIAS_INPUT_DIR and ALIAS_OUTPUT_DIR are passed in this class; any other value leaves
     * dirPath null, and new File(null) then throws NullPointerException.
     */
    void browsePath(int alias) {
        String dirPath = null;
        String dialogTitle = null;

        switch (alias) {
        case ALIAS_INPUT_DIR:
            dirPath = textField1.getText();
            dialogTitle = DSUmf.dictionary
                    .getString("SignDialog.Directory.selectinput.title");
            break;
        case ALIAS_OUTPUT_DIR:
            dirPath = textField2.getText();
            dialogTitle = DSUmf.dictionary
                    .getString("SignDialog.Directory.selectoutput.title");
            break;
        }

        JFileChooser dialog = new JFileChooser();
        dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        dialog.setDialogTitle(dialogTitle);
        dialog.setFont(FPMainFrame.currentFont);
        dialog.setCurrentDirectory(new File(dirPath));
        // A save-style chooser limited to directories lets the user pick or type a folder;
        // anything other than APPROVE_OPTION leaves both fields unchanged.
        int intReturn = dialog.showSaveDialog(this);
        if (intReturn == JFileChooser.APPROVE_OPTION) {
            switch (alias) {
            case ALIAS_INPUT_DIR:
                textField1.setText(dialog.getSelectedFile().getPath());
                // Only the input choice updates currentDirName; the output choice lives solely in
                // textField2.
                this.setDirName(dialog.getSelectedFile().getPath());
                break;
            case ALIAS_OUTPUT_DIR:
                textField2.setText(dialog.getSelectedFile().getPath());
                break;
            }
        }
    }

    /**
     * Each call rebuilds the list from scratch: the combo is cleared, OK is re-enabled and a new
     * vector replaces the old, so calling it twice does not duplicate entries.
     */
    protected void loadCredentials() throws CapiException {
        this.comboBox1.removeAllItems();
        okButton.setEnabled(true);
        this.credentials = new Vector();
        Utils.setSignerCredentials(credentials, comboBox1,
                this.DSUmf.cps);

        // With no credentials the dialog is never shown: the user gets a warning and
        // cancelOperation runs, which also exits when exitOnTermination is set.
        if (this.credentials.size() > 0) {
            this.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this,
                    DSUmf.dictionary
                            .getString("SignVerifyList.SignProblem.NoCred"),
                    DSUmf.dictionary.getString("SignDialog.Directory.Error"),
                    JOptionPane.WARNING_MESSAGE);
            cancelOperation();
        }
    }

    /**
     * Hides and disposes the dialog; with exitOnTermination the whole program ends through the
     * main frame instead of returning to it.
     */
    void cancelOperation() {
        setVisible(false);
        dispose();
        if (exitOnTermination)
            DSUmf.exitFP(false);
    }

    

    /**
     * Copies the typed input path into currentDirName, so text entered by hand counts as well as a
     * browsed choice. When checkBox2 is ticked, the output is forced to the input directory and
     * cannot be edited.
     */
    void signHashListListener() {
        this.setDirName(textField1.getText());
        if (checkBox2.isSelected()) {
            textField2.setText(this.getDirName());
            textField2.setEnabled(false);
            button2.setEnabled(false);
        } else {
            textField2.setEnabled(true);
            button2.setEnabled(true);
        }
    }

    void goStep() {
        // Runs first so that getDirName and textField2 reflect the current field contents before
        // the directory checks below.
        signHashListListener();

        // An empty or mistyped path fails isDirectory just like a missing folder, and the dialog
        // stays open so the user can correct it.
        if (!new File(this.getDirName()).isDirectory()) {
            JOptionPane.showMessageDialog(this, DSUmf.dictionary
                    .getString("SignDialog.Directory.DirNotFound"), DSUmf.dictionary
                    .getString("SignDialog.Directory.Error"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (!new File(textField2.getText()).isDirectory()) {
            JOptionPane.showMessageDialog(this, DSUmf.dictionary
                    .getString("SignDialog.Directory.OutDirNotFound"),
                    DSUmf.dictionary
                            .getString("SignDialog.Directory.Error"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (!exitOnTermination){
            DSUmf.appendToMsgArea(DSUmf.dictionary
                    .getString("SignDialog.Directory.SigningInProgress")
                    + " "
                    + SignDialog.getNameOfFile(this.getDirName())
                    + "...");
        }

        // Either checker gets the dialog itself, the selected credential name, the input
        // directory, the exit flag and the timestamp flag.
        if (!checkBox2.isSelected()) {
            signEveryIn(checkBox1.isSelected());
        } else {
            signXMLDetachedResourcesIn(checkBox1.isSelected());

        }
        // The dialog is hidden and disposed right after the checker is started, without waiting
        // for it to finish.
        setVisible(false);
        dispose();
    }

    public String getCurrentCredName() {
        // getSelectedIndex is -1 when the combo is empty or nothing is selected, and then null is
        // passed to the checker as the credential name.
        if (this.comboBox1.getSelectedIndex() < 0) {
            return null;
        }
        return (String) this.credentials.elementAt(comboBox1
                .getSelectedIndex());
    }

    /**
     * The checker is started with start() and this method returns at once, so goStep goes on to
     * dispose the dialog while the job runs.
     */
    void signEveryIn(boolean flag4TimeStamp) {
        new SignDirectoryChecker(this, this.getCurrentCredName(), this
                .getDirName(), exitOnTermination, flag4TimeStamp).start();
    }

    void signXMLDetachedResourcesIn(boolean flag4TimeStamp) {
        new SignXMLDirectoryChecker(this, this.getCurrentCredName(), this
                .getDirName(), exitOnTermination, flag4TimeStamp).start();
    }

    /**
     * Every trace line is prefixed with "[SignDirDialog]" so its output can be told apart in the
     * shared SaveOutput log.
     */
    private void trace(String s) {
        SaveOutput.println("[SignDirDialog]"+s);
    }
}

/*
 * A modal dialog that asks the user to pick an external or an internal signing mode, with a second
 * set of texts when it is built for detached use. showTypeDialog builds the dialog and shows it,
 * and because the dialog is modal that call blocks until OK or Close hides it. It then reads the
 * abort flag and the radio group and maps them to one of the three int constants. The detach flag
 * picks the dictionary keys for the title, the border, the message and both radio labels, so it
 * must be stored before jbInit runs. setVisible(true) packs the dialog and centres it over the
 * caller.
 */
package it.sellatec.ellips.fp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Ask the user for the signature mode (external or internal)
 */

public class AskSignModeDialog extends JDialog {
    /**
     * Return codes of showTypeDialog; NO_MODE covers both the Close button and the case where
     * neither radio button is selected.
     */
    public static final int NO_MODE = 0;
    public static final int EXT_MODE = 1;
    public static final int INT_MODE = 2;
    
    /**
     * Outer panel whose overridden insets add a 5-pixel margin on the left and right of the grid.
     */
    JPanel jPanelType = new JPanel() {
        public Insets getInsets() {
            return new Insets(0, 5, 0, 5);
        }
    };
    JTextArea jTextAreaMessage = new JTextArea();
    /**
     * Keeps the two radio buttons mutually exclusive; showTypeDialog reads the user's choice from
     * this group after the dialog has been hidden.
     */
    ButtonGroup formatBg = new ButtonGroup();
    JRadioButton jRadioButtonExternMode = new JRadioButton();
    JRadioButton jRadioButtonInternMode = new JRadioButton();
    JButton jButtonClose = new JButton();
    JButton jButtonOK = new JButton();
    
    /**
     * Set to true only by the Close button, and checked first by showTypeDialog so Close yields
     * NO_MODE whatever radio is selected.
     */
    private boolean abort = false;
    private boolean isDetach = false;
    /**
     * Used by setVisible to position the dialog; it must not be null because setVisible calls
     * caller.isShowing() without a check.
     */
    private JDialog caller;
 
    public AskSignModeDialog(JDialog caller) {
        this(caller, false);
    }
 
    /**
     * The true passed to super makes the dialog modal. The title is chosen from the detach
     * parameter because the isDetach field is only assigned after super returns.
     */
    public AskSignModeDialog(JDialog caller, boolean detach) {
        super(caller, detach ? FPMainFrame.dictionary.getString("AskSignModeDialog.detach.title.label") : FPMainFrame.dictionary.getString("AskSignModeDialog.title.label"), true);
        try {
            this.caller = caller;
            this.isDetach = detach;
            // isDetach is assigned just before this call because jbInit reads it to choose every
            // label. Any exception here is only printed, so the dialog may still be shown partly
            // built.
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setResizable(false);
        // The window's close button does nothing, so the dialog can only be dismissed through OK
        // or Close, and abort is only set through Close.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.setFont(FPMainFrame.currentFont);
        JPanel mainPanel = new JPanel();
        JPanel formatPanel = new JPanel();
        jPanelType.setLayout(new BorderLayout());
        Border borderColor = BorderFactory.createEtchedBorder(Color.white, new Color(134, 134, 134));
        TitledBorder tb;
        if (isDetach) {
            tb = BorderFactory.createTitledBorder(borderColor, FPMainFrame.dictionary.getString("AskSignModeDialog.detach.format.title"));
        } else {
            tb = BorderFactory.createTitledBorder(borderColor, FPMainFrame.dictionary.getString("AskSignModeDialog.format.title"));
        }
        tb.setTitleFont(FPMainFrame.currentFont);
        formatPanel.setBorder(tb);
        formatPanel.setLayout(new GridLayout(2, 1));
        mainPanel.setLayout(new GridBagLayout());
        jTextAreaMessage.setFont(FPMainFrame.currentFont);
        jTextAreaMessage.setLineWrap(false);
        jTextAreaMessage.setEditable(false);
        jTextAreaMessage.setBackground(this.getBackground());
        if (isDetach) {
            jTextAreaMessage.setText(FPMainFrame.dictionary.getString("AskSignModeDialog.detach.jTextAreaMessage.label"));
        } else {
            jTextAreaMessage.setText(FPMainFrame.dictionary.getString("AskSignModeDialog.jTextAreaMessage.label"));
        }
        jRadioButtonExternMode.setFont(FPMainFrame.currentFont);
        if (isDetach) {
            jRadioButtonExternMode.setText(FPMainFrame.dictionary.getString("AskSignModeDialog.detach.jRadioButtonExternMode.label"));
        } else {
            jRadioButtonExternMode.setText(FPMainFrame.dictionary.getString("AskSignModeDialog.jRadioButtonExternMode.label"));
        }
        jRadioButtonInternMode.setFont(FPMainFrame.currentFont);
        if (isDetach) {
            jRadioButtonInternMode.setText(FPMainFrame.dictionary.getString("AskSignModeDialog.detach.jRadioButtonInternMode.label"));
        } else {
            jRadioButtonInternMode.setText(FPMainFrame.dictionary.getString("AskSignModeDialog.jRadioButtonInternMode.label"));
        }
        formatBg.add(jRadioButtonExternMode);
        formatBg.add(jRadioButtonInternMode);
        // Internal mode is preselected, so pressing OK without touching the radios makes
        // showTypeDialog return INT_MODE.
        formatBg.setSelected(jRadioButtonInternMode.getModel(), true);
        jButtonOK.setFont(FPMainFrame.currentFont);
        jButtonOK.setText(FPMainFrame.dictionary.getString("AskSignModeDialog.jButtonOK.label"));
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // OK only hides the dialog; the blocked setVisible(true) in showTypeDialog then
                // returns and the selection is read there.
                AskSignModeDialog.this.setVisible(false);
            }
        });
        jButtonClose.setFont(FPMainFrame.currentFont);
        jButtonClose.setText(FPMainFrame.dictionary.getString("AskSignModeDialog.jButtonClose.label"));
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // abort is set before hiding, so it already holds true when showTypeDialog
                // resumes.
                abort = true;
                AskSignModeDialog.this.setVisible(false);
            }
        });
        formatPanel.add(jRadioButtonExternMode);
        formatPanel.add(jRadioButtonInternMode);
        // Grid layout: the message fills row 0 across both columns, the radio panel fills row 1
        // and takes the extra space, and OK and Close sit side by side in row 2.
        mainPanel.add(jTextAreaMessage,
                new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 5, 0, 10), 0, 0));
        mainPanel.add(formatPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 15), 0, 0));
        mainPanel.add(jButtonOK, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 20, 5, 10), 0, 0));
        mainPanel.add(jButtonClose, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 10, 5, 20), 0, 0));
        jPanelType.add(mainPanel, BorderLayout.CENTER);
        this.getContentPane().add(jPanelType);
    }    
    
    public void setVisible(boolean visible) {
        if (visible) {
            // Packing first makes getSize return the real dialog size used in the centring below.
            pack();
            // A hidden parent (a dropped file, the command line) has no place on screen: the corner.
            Point onScreenLocation = caller.isShowing() ? caller.getLocationOnScreen() : new Point();
            // If the caller is not showing, the dialog's own size is used as the parent size, so
            // both offsets are zero and the dialog lands at the screen corner. Example with a
            // showing caller: dialog 300x150, caller 800x600 at (100,50) gives x = (800-300)/2+100
            // = 350 and y = (600-150)/2+50 = 275.
            Dimension parentSize = caller.isShowing() ? caller.getSize() : getSize();
            Dimension dialogSize = getSize();
            // Place the dialog centered in parent
            this.setLocation((parentSize.width - dialogSize.width) / 2 + onScreenLocation.x,
                    (parentSize.height - dialogSize.height) / 2 + onScreenLocation.y);
        }
        super.setVisible(visible);
    }
    
    public static int showTypeDialog(JDialog caller) {
        return showTypeDialog(caller, false);
    }
    
    /**
     * The dialog is modal, so this method blocks on setVisible(true) until OK or Close hides the
     * dialog.
     */
    public static int showTypeDialog(JDialog caller, boolean detach) {
        AskSignModeDialog dialog = new AskSignModeDialog(caller, detach);
        dialog.setVisible(true);
        if (dialog.abort) {
            return NO_MODE;
        }
        if (dialog.formatBg.isSelected(dialog.jRadioButtonExternMode.getModel())) {
            return EXT_MODE;
        } 
        if (dialog.formatBg.isSelected(dialog.jRadioButtonInternMode.getModel())) {
            return INT_MODE;
        } 
        // Reached only if neither radio button is selected when the dialog closes.
        return NO_MODE;
    }
    
    private void trace(String msg) {
        SaveOutput.println("[AskSignModeDialog]"+msg);
    }
}

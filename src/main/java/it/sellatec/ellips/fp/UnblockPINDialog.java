/*
 * Modal dialog that collects an unblock code, a new PIN and its confirmation, checks the new PIN
 * against the token's length limits and against the confirmation, then hands the unblock to an
 * UnblockPINDialogWK started with start(). While that runs, disableNextOperation greys out every
 * field and button, and a Swing Timer moves the progress bar by cycling the shared val counter.
 * The worker reports back through the FPWizard methods: setOperation, playProgressBar,
 * pauseProgressBar, resetProgressBar, setEnabled and autoSelectProtectedStorage. An invalid-token
 * error while the length limits are read can start protected-storage auto-configuration through
 * the parent frame. Fonts, texts, token access and configuration all come from FPMainFrame's
 * static members.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Finestra per lo sblocco del PIN per token PKCS#11.
 */
public class UnblockPINDialog extends JDialog implements FPWizard {
    /**
     * Holds the three label/field pairs, stacked in one GridBag column by jbInit.
     */
    JPanel jPanelPinOperation = new JPanel();
    JPanel jPanelButton = new JPanel();
    /**
     * Overridden insets give a 5-pixel margin on the left and right and none at the top or bottom
     * around the status row, the fields and the buttons.
     */
    JPanel jPanelDefault = new JPanel(){
        public Insets getInsets() {
            return new Insets(0,5,0,5);
        }
    };
    
    GridBagLayout gridBagLayoutPinOperation = new GridBagLayout();
    JLabel jLabelOldUnblockPin = new JLabel();
    JPasswordField jPasswordFieldOldUnblockPin  = new JPasswordField();
    JLabel jLabelNewPin = new JLabel();
    JPasswordField jPasswordFieldNewPin  = new JPasswordField();
    JLabel jLabelConfirmPin = new JLabel();
    JPasswordField jPasswordFieldConfirmPin  = new JPasswordField();
    JButton jButtonOk = new JButton();
    JButton jButtonCancel = new JButton();
    FlowLayout flowLayoutTokenLogin = new FlowLayout();
    JLabel jLabelOperation = new JLabel();
    JProgressBar jProgressBarRunning = new JProgressBar();
    JPanel jPanelStatus = new JPanel();
    
    JFrame parentFrame;
    Timer timer;
    /**
     * Current progress value that incrementProgressBar keeps between timer ticks; it starts at 0
     * as an int field.
     */
    private int val;

    /**
     * A new worker is created on each accepted OK press and overwrites this reference.
     */
    UnblockPINDialogWK unblockpinWK = null;
    
    public UnblockPINDialog(JFrame parent, String title) {
        // The third argument makes the dialog modal, so showing it blocks input to the parent
        // frame.
        super(parent, title, true);
        
        parentFrame = parent;
        timer = null;
        unblockpinWK = null;
        
        // If setup throws, the trace is printed and the dialog is still built, possibly without
        // all of its components.
        try {
            jbInit();
            pack();
            
        } 
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    void jbInit() throws Exception {
        jPanelPinOperation.setLayout(gridBagLayoutPinOperation);
        // A zero gap puts the operation label right against the progress bar; the alignment is set
        // to RIGHT further down.
        flowLayoutTokenLogin.setHgap(0);
        
        // Componenti della finestra
        this.setResizable(false);
        jLabelOperation.setFont(FPMainFrame.currentFont);
        jLabelOperation.setText("");
        jLabelOldUnblockPin.setFont(FPMainFrame.currentFont);
        // All visible texts are keys looked up in FPMainFrame.dictionary, so wording changes
        // belong there.
        jLabelOldUnblockPin.setText(FPMainFrame.dictionary.getString("UnblockPINDialog.jLabelOldUnblockPin.ChangePin.text"));
        jLabelNewPin.setFont(FPMainFrame.currentFont);
        jLabelNewPin.setText(FPMainFrame.dictionary.getString("UnblockPINDialog.jLabelNewPin.text"));
        jLabelConfirmPin.setFont(FPMainFrame.currentFont);
        jLabelConfirmPin.setText(FPMainFrame.dictionary.getString("UnblockPINDialog.jLabelConfirmPin.text"));
        jButtonOk.setFont(FPMainFrame.currentFont);
        jButtonOk.setText(FPMainFrame.dictionary.getString("UnblockPINDialog.jButtonOk.label"));
        jButtonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                performPinOperation();
            }
        });
        jButtonCancel.setFont(FPMainFrame.currentFont);
        jButtonCancel.setText(FPMainFrame.dictionary.getString("UnblockPINDialog.jButtonCancel.label"));
        // Cancel only hides the dialog; while an unblock runs it is disabled by
        // disableNextOperation, so it cannot be pressed then.
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
    
        // The column count sets the field's preferred width, which the pack calls use to size the
        // dialog.
        jPasswordFieldOldUnblockPin.setColumns(30);
        jPasswordFieldOldUnblockPin.setEchoChar('*');
        jPasswordFieldNewPin.setColumns(30);
        jPasswordFieldNewPin.setEchoChar('*');
        // Messaggio di aiuto sulla lunghezza credenziali personalizzato
        try {
            // The tooltip includes the token's limits; with min 5 and max 8 it ends in
            // "(<MinLimit> 5 <MaxLimit> 8 <CharsDescr>)".
            jPasswordFieldNewPin.setToolTipText(FPMainFrame.dictionary.getString("UnblockPINDialog.jFieldPIN.ToolTip") +
                    "(" +
                    FPMainFrame.dictionary.getString("UnblockPINDialog.pinLength.MinLimit") + " " + FPMainFrame.cps.getMinPINLength() + " " +
                    FPMainFrame.dictionary.getString("UnblockPINDialog.pinLength.MaxLimit") + " " + FPMainFrame.cps.getMaxPINLength() + " " +
                     FPMainFrame.dictionary.getString("UnblockPINDialog.pinLength.CharsDescr") + 
                    ")");
        } catch (Exception e) {
            // When the limits cannot be read from the device, the tooltip falls back to the plain
            // text with no limits.
            trace("Exception accessign device: " + e.getMessage());
            jPasswordFieldNewPin.setToolTipText(FPMainFrame.dictionary.getString("UnblockPINDialog.jFieldPIN.ToolTip"));
        }
        jPasswordFieldConfirmPin.setColumns(30);
        jPasswordFieldConfirmPin.setEchoChar('*');

        // Posizionamento componenti della finestra
        jPanelButton.add(jButtonOk);
        jPanelButton.add(jButtonCancel);

        // Status row on top, fields in the center, buttons at the bottom.
        jPanelDefault.setLayout(new BorderLayout());
        jPanelDefault.add(jPanelStatus, BorderLayout.NORTH);
        jPanelDefault.add(jPanelPinOperation, BorderLayout.CENTER);
        jPanelDefault.add(jPanelButton, BorderLayout.SOUTH);
        
        getContentPane().add(jPanelDefault);

        jPanelStatus.setLayout(flowLayoutTokenLogin);
        flowLayoutTokenLogin.setAlignment(FlowLayout.RIGHT);
        jPanelStatus.add(jLabelOperation, null);
        jPanelStatus.add(jProgressBarRunning, null);
    	
        jPanelPinOperation.setBorder(BorderFactory.createEtchedBorder());
        // Every component sits in column 1, rows 0 to 5, with zero weights; labels get a 10-pixel
        // top inset, fields 5, and the last field a 20-pixel bottom inset.
        jPanelPinOperation.add(jLabelOldUnblockPin, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        jPanelPinOperation.add(jPasswordFieldOldUnblockPin, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
        jPanelPinOperation.add(jLabelNewPin, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        jPanelPinOperation.add(jPasswordFieldNewPin, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));
        jPanelPinOperation.add(jLabelConfirmPin, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        jPanelPinOperation.add(jPasswordFieldConfirmPin, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 20, 10), 0, 0));
    
        // Key listener
        getRootPane().setDefaultButton(jButtonOk);
        // A KeyListener only fires for the focused component, so Escape is attached to every
        // focusable part as well as to the dialog.
        jButtonCancel.addKeyListener(kaEscape);
        jButtonOk.addKeyListener(kaEscape);
        jPasswordFieldOldUnblockPin.addKeyListener(kaEscape);
        jPasswordFieldNewPin.addKeyListener(kaEscape);
        jPasswordFieldConfirmPin.addKeyListener(kaEscape);
        this.addKeyListener(kaEscape);
        
        // Timer per la progress bar
        timer = new Timer(100, new ActionListener(){
            public void actionPerformed(ActionEvent evt) {
                incrementProgressBar();
            }
        });
    }
    
    /**
     * Sblocco del PIN del token PKCS#11.
     */
    void performPinOperation(){
        // Checks run in order: length, then confirmation, and only then the worker is started. The
        // unblock code itself is passed on unchecked. The limits are read from the token on each
        // press and can throw the CapiException handled below.
        String oldUnblockPin = new String(jPasswordFieldOldUnblockPin.getPassword());
        String newPin = new String(jPasswordFieldNewPin.getPassword());
        String confirmPin = new String(jPasswordFieldConfirmPin.getPassword());
        
        try {
            int minPin = FPMainFrame.cps.getMinPINLength();
            int maxPin = FPMainFrame.cps.getMaxPINLength();
            
            // Controlla la lunghezza del PIN
            if (newPin.length() < minPin || newPin.length() > maxPin){
                JOptionPane.showMessageDialog(this,
                        FPMainFrame.dictionary.getString("UnblockPINDialog.error.InsertPin.LengthError.message")+
                        "(" + 
                        FPMainFrame.dictionary.getString("UnblockPINDialog.pinLength.MinLimit") + minPin + " " +
                        FPMainFrame.dictionary.getString("UnblockPINDialog.pinLength.MaxLimit") + " " + maxPin + " " +
                        FPMainFrame.dictionary.getString("UnblockPINDialog.pinLength.CharsDescr") +
                        ")",
                        FPMainFrame.dictionary.getString("UnblockPINDialog.error.InsertPin.LengthError.title"),
                        JOptionPane.WARNING_MESSAGE);        
                return;
            }
            
            // Controlla la conferma del PIN
            if (newPin.compareTo(confirmPin) != 0){
                JOptionPane.showMessageDialog(this,
                        FPMainFrame.dictionary.getString("UnblockPINDialog.error.InsertPin.ConfirmError.message"),
                        FPMainFrame.dictionary.getString("UnblockPINDialog.error.InsertPin.ConfirmError.title"),
                        JOptionPane.WARNING_MESSAGE);        
                return;
            }
                
            // Sblocca il PIN PKCS#11
            disableNextOperation();
            unblockpinWK = new UnblockPINDialogWK(this, oldUnblockPin, newPin);
            unblockpinWK.start();            
            return;
            
        } 
        catch (CapiException e){
            // Only P11_INVALID_TOKEN with the ATR check on leads to auto-configuration; the check
            // defaults to true when the key is absent. Every other code falls through to the
            // generic message.
            if(e.getErrorCode() == CapiException.P11_INVALID_TOKEN) {
                boolean doATRCheck = FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK, true);
                
                if(doATRCheck){
                    // Unless silent auto-config is enabled, notify user that auto-configuration is going to be performed
                    if(!FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, false)){
                        JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                "<html>"+ApiMessages.getMsg(e.getErrorCode(), null)+"<br><b>"+FPMainFrame.dictionary.getString("PSChooser.AutoConfig.msg")+"</b></html>",
                                FPMainFrame.dictionary.getString("TokenLogin.timeout_error.title"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                
                    // Do auto-configuration                
                    autoSelectProtectedStorage();
                    return;
                }
            }
            
            // Altrimenti visualizza l'errore restituito
            JOptionPane.showMessageDialog(this, 
                    ApiMessages.getMsg(e.getErrorCode(), e.getMessage()),
                    FPMainFrame.dictionary.getString("UnblockPINDialog.error.InsertPin.LengthError.title"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
    }

    /**
     * Used both here and by the worker after an ATR mismatch; it casts the shared parent frame to
     * FPMainFrame, otherwise to KeyManager, and a frame of any other type makes the cast throw
     * ClassCastException.
     */
    public void autoSelectProtectedStorage(){
        trace("P11_INVALID_TOKEN...");
        if(FPMainFrame.parentFrame instanceof FPMainFrame){
            // Call auto-configuration
            ((FPMainFrame)FPMainFrame.parentFrame).selectProtectedStorage(true);
        } else {
            // Call auto-configuration
            ((KeyManager)FPMainFrame.parentFrame).selectProtectedStorage(true);                
        }                    
    }
    
    /******************************************************************************* 
     *                                                                             * 
     * S T A N D A R D    C L A S S    F U N C T I O N S                            * 
     *                                                                             * 
     *******************************************************************************/
    /**
     * @inheritDoc
     */
    public void setVisible(boolean b) {
        // Packing resizes the dialog to its content; when showing, it is centered on the screen,
        // e.g. a 400x300 dialog on a 1920x1080 screen goes to (760, 390).
        this.pack();
        if(b) { 
            // Setta la dimensione della finestra
            this.pack();
            int xPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2) - this.getWidth() / 2;
            int yPos = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2) - this.getHeight() / 2;
            this.setLocation(new Point(xPos, yPos));
        }
        super.setVisible(b);
    }
    
    
    /*******************************************************************************
     *  Implementazione delle funzioni definite nell'interfaccia FPWizard          *
     ******************************************************************************/
    /** 
     * @inheritDoc
     */
    public void setEnabled(boolean b) {
        // Toggles only the fields and buttons and does not call super.setEnabled, so the dialog
        // window itself stays enabled.
        jButtonOk.setEnabled(b);
        jButtonCancel.setEnabled(b);
        jPasswordFieldOldUnblockPin.setEnabled(b);
        jPasswordFieldNewPin.setEnabled(b);
        jPasswordFieldConfirmPin.setEnabled(b);
    }

    /**
     * @inheritDoc
     */
    public void resetProgressBar() {
        jProgressBarRunning.setValue(0);
    }
    
    /**
     * @inheritDoc
     */
    public void incrementProgressBar() {
        // Adds 3 and wraps once past 100: 0, 3, ... 99, then 102 becomes 0, so 100 is never shown.
        if((val = val + 3) > 100)
            val = 0;

        jProgressBarRunning.setValue(val);
    }
   
    /**
     * Stopping the timer freezes the bar; val is not reset here.
     */
    public void pauseProgressBar() {
        timer.stop();
    }

    /**
     * Restarts the timer, and with it the bar, from the current val.
     */
    public void playProgressBar() {
        timer.start();
    }

    /**
     * @inheritDoc
     */
    public void setOperation(String op) {
        // Null or empty text becomes two spaces, so the label never holds empty text;
        // resetOperation clears the label this way.
        if(op==null || op.length()<1)
            op="  ";
        jLabelOperation.setText(op);
    }
    
    /**
     * @inheritDoc
     */
    public void resetOperation() {
        this.setOperation(null);
    }

    /**
     * @inheritDoc
     */
    public void next(int newStatus) {
        // Non utilizzato
    }
    
    /**
     * @inheritDoc
     */
    public void setStatus(int newStatus) {
        // Non utilizzato
    }

    /**
     * @inheritDoc
     */
    public void enableNextOperation() {
        // Non Utilizzato
    }
    
    /**
     * @inheritDoc
     */
    public void disableNextOperation() {
        // Same effect as setEnabled(false).
        jButtonOk.setEnabled(false);
        jButtonCancel.setEnabled(false);
        jPasswordFieldConfirmPin.setEnabled(false);
        jPasswordFieldNewPin.setEnabled(false);
        jPasswordFieldOldUnblockPin.setEnabled(false);
    }
    
    /**
     * @inheritDoc
     */
    public void enableCancelOperation() {
        jButtonCancel.setEnabled(true);
    }
    
    /**
     * @inheritDoc
     */
    public void enableDoneOperation() {
        // Same effect as setEnabled(true).
        jButtonOk.setEnabled(true);
        jButtonCancel.setEnabled(true);
        jPasswordFieldConfirmPin.setEnabled(true);
        jPasswordFieldNewPin.setEnabled(true);
        jPasswordFieldOldUnblockPin.setEnabled(true);
    }
    
    /**
     * @inheritDoc
     */
    public Timer getTimer() {
        // Exposes the same timer that playProgressBar and pauseProgressBar control.
        return this.timer;
    }

    // Utilizzato per segnalare la pressione del tasto ESC
    private KeyAdapter kaEscape = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
            // Only Escape hides the dialog; other keys are ignored. Instance field initializers
            // run before the constructor body, so this listener already exists when jbInit
            // registers it.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                setVisible(false);            
            }
        }
    };

    private void trace(String msg){
        // Log lines are tagged with the class name and written through SaveOutput.
        SaveOutput.println("[UnblockPINDialog]"+msg);
    }


}

/*
 * Swing panel that waits for a smart card, then enables PIN entry and the wizard's next step. A
 * 200 ms Swing timer polls FPMainFrame.cps.isAvailable(). When a card first appears, it marks the
 * state as OK, stops the wizard's progress timer, enables the PIN field and shows the parent
 * wizard. While no card is present, it shows a waiting state and keeps the parent's timer running.
 * Some CapiException codes instead reset the wizard, show a dialog and hide it. startSeek and
 * stopSeek drive both timers, and getPIN reads what the user typed.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.CapiException;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.Timer;

/**
 * <p>Classe per gestire l'attesa dell'inserimento di una smart card, l'inserimento
 * del PIN e abilitare il click sul pulsante per l'avvio della login.</p>
 */
public class SmartCard extends JPanel {
  
  /**
   * Icons loaded from the classpath; setOperation chooses one of them for the result label.
   */
  ImageIcon imageCheckOk = new ImageIcon(getClass().getResource("/images/ok16.png"));
  ImageIcon imageCheckInProgress = new ImageIcon(getClass().getResource("/images/animated-loading.gif"));
  ImageIcon imageCheckError = new ImageIcon(getClass().getResource("/images/ko16.png"));

  JLabel jLabelCheckCard = new JLabel();
  GridBagLayout gridBagLayoutSmartCard = new GridBagLayout();
  JLabel jLabelState = new JLabel();
  JLabel jLabelCheckResult = new JLabel();
  JLabel jLabelPIN = new JLabel();
  JPasswordField jPasswordFieldPIN = new JPasswordField();
  Timer timer;
  /**
   * Codes for the how argument of setOperation; any other value changes the text but leaves the
   * icon as it was.
   */
  public static final int CHECK_ERROR = 0;
  public static final int CHECK_OK = 1;
  public static final int CHECK_WORK = 2;
  
  private FPWizard parent = null;
  
  /**
   * Set true by startSeek and false by stopSeek; only read through isSeekingCard().
   */
  private boolean isSeekingCard = false;
  
  /**
   * True once a tick has handled an available card. Later ticks return early until a tick finds no
   * card or startSeek clears the flag.
   */
  private boolean cardSeen = false;
  
  /**
   * Builds the UI. Exceptions from jbInit are printed and not rethrown, so construction never
   * fails to the caller.
   */
  public SmartCard(FPWizard parent) {
    try { 
      this.parent = parent;
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Lays out a two-row grid: the seek text, the result icon and the state label on row 0, then the
   * PIN label and field (spanning columns 1 and 2) on row 1. PIN controls start disabled and the
   * polling timer is created here but not started.
   */
  private void jbInit() throws Exception {
    this.setLayout(gridBagLayoutSmartCard);
    jLabelCheckCard.setFont(FPMainFrame.currentFont);
    jLabelCheckCard.setText(FPMainFrame.dictionary.getString("SmartCard.Operation.SeekCard"));
    jLabelState.setFont(FPMainFrame.currentFont);
    jLabelState.setText(FPMainFrame.dictionary.getString("SmartCard.Operation.CardNotInserted"));
    jLabelCheckResult.setIcon(imageCheckInProgress);

    jLabelPIN.setEnabled(false);
    jLabelPIN.setFont(FPMainFrame.currentFont);
    jLabelPIN.setText(FPMainFrame.dictionary.getString("SmartCard.PIN.label"));
    jPasswordFieldPIN.setEnabled(false);
    jPasswordFieldPIN.setBackground(Color.white);
    jPasswordFieldPIN.setColumns(16);
    this.setBorder(BorderFactory.createEtchedBorder());
    this.add(jLabelCheckCard,
             new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.BOTH,
                                    new Insets(20, 20, 10, 5), 0, 0));
    this.add(jLabelCheckResult,
             new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                    GridBagConstraints.EAST,
                                    GridBagConstraints.NONE,
                                    new Insets(20, 0, 10, 0), 0, 0));
    this.add(jLabelState,
             new GridBagConstraints(2, 0, 1, 1, 0, 0,
                                    GridBagConstraints.WEST,
                                    GridBagConstraints.NONE,
                                    new Insets(20, 5, 10, 20), 0, 0));
    this.add(jLabelPIN,
             new GridBagConstraints(0, 1, 1, 1, 0, 0,
                                    GridBagConstraints.CENTER,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(10, 20, 20, 0), 0, 0));
    this.add(jPasswordFieldPIN,
             new GridBagConstraints(1, 1, 2, 1, 0, 0,
                                    GridBagConstraints.WEST,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(10, 0, 20, 20), 0, 0));

    // Polls card availability every 200 ms on the Swing event thread. The listener never stops
    // this timer; while a card stays available only the first tick that sees it runs the inserted
    // branch. Only stopSeek stops it.
    timer = new Timer(200, new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
          // Attende l'inserimento di una carta e del PIN
          boolean inserted = false;
          
          // A CapiException leaves inserted false, except in the silent auto-configuration case
          // below.
          try {
            inserted = FPMainFrame.cps.isAvailable();
          } catch (CapiException e) {
            inserted = false;
            
            // timeout PKCS#11
            if( e.getErrorCode() == CapiException.TK_SLOT_UNVAILABLE) {
              // Slot unavailable: reset the wizard, show the timeout error and hide the wizard.
              trace("timeout reached");
              
              SmartCard.this.parent.resetOperation();
              JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                            ApiMessages.getMsg(e.getErrorCode(), null),
                                            FPMainFrame.dictionary.getString("TokenLogin.timeout_error.title"),
                                            JOptionPane.ERROR_MESSAGE);

              
              SmartCard.this.parent.setVisible(false);
            }
            
            // token PKCS#11 non valido
            if( e.getErrorCode() == CapiException.P11_INVALID_TOKEN ) {
              
              trace("P11_INVALID_TOKEN ...");
              
              // TOKEN_ATR_CHECK defaults to true and TOKEN_AUTO_CFG_SILENT to false. An invalid
              // token is treated as inserted only when both are true. Otherwise the wizard is
              // reset, a dialog is shown and the wizard is hidden.
              boolean doATRCheck = FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_ATR_CHECK, // atr enabled?
                                                                 true);
              
              if( doATRCheck && FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, // silent modulec config?
                                                              false))
                inserted = true;
              else {
                SmartCard.this.parent.resetOperation();

                // ATR check on but not silent: a warning that adds the auto-configuration hint.
                // With the ATR check off, a plain error dialog is shown instead.
                if (doATRCheck  &&  !FPMainFrame.cfg.getBinElement(FPConfigFile.TOKEN_AUTO_CFG_SILENT, // silent modulec config?
                                                                   false)) {
                  JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                                "<html>" +
                                                ApiMessages.getMsg(e.getErrorCode(), null) +
                                                "<br>" +
                                                "<b>" +
                                                FPMainFrame.dictionary.getString("PSChooser.AutoConfig.msg") +
                                                "</b>" +
                                                "</html>",
                                                FPMainFrame.dictionary.getString("TokenLogin.timeout_error.title"),
                                                JOptionPane.WARNING_MESSAGE);
                } else {
                  JOptionPane.showMessageDialog(FPMainFrame.parentFrame,
                                                ApiMessages.getMsg(e.getErrorCode(), null),
                                                FPMainFrame.dictionary.getString("TokenLogin.timeout_error.title"),
                                                JOptionPane.ERROR_MESSAGE);                        
                }
              
                SmartCard.this.parent.setVisible(false);

                // With the ATR check on, protected-storage selection is opened on the parent
                // frame, which is cast to FPMainFrame or else to KeyManager.
                if (doATRCheck) {
                  if(FPMainFrame.parentFrame instanceof FPMainFrame)
                     ((FPMainFrame)FPMainFrame.parentFrame).selectProtectedStorage(true);
                  else
                    ((KeyManager)FPMainFrame.parentFrame).selectProtectedStorage(true);
                }
              }
            }
          }              
          
          if (inserted) {
            // Example: ticks t1, t2, t3 all see a card. Only t1 runs this branch; t2 and t3 return
            // here. A tick with no card clears cardSeen, so a reinserted card is handled again.
            if (cardSeen) {
              return;
            }
            cardSeen = true;
            isInserted(true);
            // The wizard's progress timer only runs while waiting, so it is stopped and its bar
            // reset once a card is found.
            if (SmartCard.this.parent.getTimer().isRunning()) {
              SmartCard.this.parent.getTimer().stop();
              SmartCard.this.parent.resetProgressBar();
            }
            jLabelPIN.setEnabled(true);
            jPasswordFieldPIN.setEnabled(true);

            // Focus goes to the PIN field so the user can type at once.
            jPasswordFieldPIN.requestFocus();
            SmartCard.this.parent.resetOperation();
            SmartCard.this.parent.enableDoneOperation();
            SmartCard.this.parent.setVisible(true);
          }
          else {
            // No card: every tick resets the state text and busy icon, disables Next, and restarts
            // the wizard's timer if something stopped it.
            cardSeen = false;
            isInserted(false);
            setOperation(FPMainFrame.dictionary.getString(
                "SmartCard.Operation.CardNotInserted"), CHECK_WORK);
            if (!SmartCard.this.parent.getTimer().isRunning()) {
              SmartCard.this.parent.getTimer().start();
            }
          }
      }
    });
    Utils.setFocus(jPasswordFieldPIN);
  }
  
  public boolean isSeekingCard()
  {
    return isSeekingCard;
  }
  
  /**
   * Clearing cardSeen makes a card that is already present get handled on the first tick.
   */
  public void startSeek() {
    cardSeen = false;
    timer.start();
    parent.getTimer().start();
    isSeekingCard = true;
  }
  
  /**
   * Stops both timers if they are running; the wizard's operation is reset only when its timer was
   * running.
   */
  public void stopSeek() {
    if (timer.isRunning()) {
      timer.stop();
    }
    if (parent.getTimer().isRunning()) {
      parent.getTimer().stop();
      parent.resetOperation();
    }
    isSeekingCard = false;
  }
  
  /**
   * Acts rather than queries. True shows the inserted state with the OK icon and enables Next.
   * False disables Next and enables Cancel, leaving the state text to the caller.
   */
  public void isInserted(boolean val) {
    if (val) {
      setOperation(FPMainFrame.dictionary.getString("SmartCard.Operation.CardInserted"), CHECK_OK);
      parent.enableNextOperation();
    }
    else {
      parent.disableNextOperation();
      parent.enableCancelOperation();
    }
  }
  
  /**
   * Sets the state text, then picks the icon from the CHECK_* code.
   */
  public void setOperation(String operation, int how) {
    jLabelState.setText(operation);
    
    switch (how) {
      case CHECK_ERROR: {
        jLabelCheckResult.setIcon(imageCheckError);
        break;
      }
      case CHECK_OK: {
        jLabelCheckResult.setIcon(imageCheckOk);
        break;
      }
      case CHECK_WORK: {
        jLabelCheckResult.setIcon(imageCheckInProgress);
        break;
      }
    }
  }
  
  /**
   * Enables only the field, not the PIN label, and moves focus to it.
   */
  public void enablePINRequest() {
    jPasswordFieldPIN.setEnabled(true);
    Utils.setFocus(jPasswordFieldPIN);
  }
  
  public void disablePINRequest() {
    jPasswordFieldPIN.setEnabled(false);
  }
  
  /**
   * Builds a String from the field's char array; with nothing entered the result is empty.
   */
  public String getPIN() {
    return new String(jPasswordFieldPIN.getPassword());
  }
  
  /**
   * Writes to SaveOutput with a "[SmartCard]" prefix and no separating space.
   */
  private void trace(String msg)
  {
    SaveOutput.println("[SmartCard]" + msg);
  }
}

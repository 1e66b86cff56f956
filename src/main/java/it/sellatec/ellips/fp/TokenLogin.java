/*
 * Runs a PIN entry dialog built around a SmartCard panel that seeks the card. jbInit builds the
 * panel, creates a 250 ms Swing timer and starts the seek; playProgressBar and pauseProgressBar
 * start and stop that timer, whose ticks feed incrementProgressBar and enforce the configured
 * timeout. OK hands the panel to a new TokenLoginWK thread, while Cancel, Escape and the close box
 * all go through cancelOperation, which stops the timer and the seek and then hides the dialog.
 * setTokenLogged records the login in FPMainFrame and can pass the PIN on to a SignMultiDialog
 * registered through cachePIN.
 */
package it.sellatec.ellips.fp;

import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.provider.Token;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public class TokenLogin extends JDialog implements FPWizard {
    int status = 0;

    /**
     * Seek time counted by incrementProgressBar; only resetOperation sets it back to zero.
     */
    int timeElapsed = 0;

    TokenLoginWK tokenLoginWK = null;

    public boolean showMsg = false;

    private final int MAX_TIMEOUT;
    
    {
        // The instance initializer runs before each constructor body and reads the limit from
        // configuration, falling back to FPConfigFile.DEF_TOKEN_MAX_TIMEOUT when the key is
        // absent, so the limit is fixed for the dialog's life.
        MAX_TIMEOUT = FPMainFrame.cfg.getIntElement("token.max_timeout", FPConfigFile.DEF_TOKEN_MAX_TIMEOUT);
    }
    
	/**
	 * Set through cachePIN; while it is null, setTokenLogged skips PIN caching.
	 */
	private SignMultiDialog signMultiDialogPINComponent = null;
    
    public Timer timer;

	JPanel jPanelTokenLogin =
		new JPanel() {
			public Insets getInsets() {
				return new Insets(0, 5, 0, 5);
			}
		};

	BorderLayout borderLayoutTokenLogin = new BorderLayout();

	JButton jButtonCancel = new JButton();

	JButton jButtonOK = new JButton();

	FlowLayout flowLayoutTokenLogin = new FlowLayout();

	JPanel jPanelStatus = new JPanel();

	JPanel jPanelButton = new JPanel();

	JLabel jLabelOperation = new JLabel();

	SmartCard jPanelSmartCard;

    /**
     * The superclass handles the event first; because jbInit sets DO_NOTHING_ON_CLOSE, the close
     * box hides the dialog only through cancelOperation.
     */
    protected void processWindowEvent(WindowEvent e) {
       super.processWindowEvent(e);
       if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         cancelOperation();
       }
    }
    
	/**
	 * The owner is always FPMainFrame.parentFrame; if jbInit throws, the error is printed and pack
	 * is skipped.
	 */
	public TokenLogin(String title, boolean modal, boolean showMsg) {
		super(FPMainFrame.parentFrame, title, modal);
		this.showMsg = showMsg;
		
		try {
			jbInit();
            this.pack();
        } catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Packs before centering so the position uses the current size; for example, a 300x200 dialog
     * on a 1920x1080 screen is placed at (810, 440).
     */
    public void setVisible(boolean visible) {
        if(visible) {
            this.pack();
            int xPos =
                (int) (Toolkit.getDefaultToolkit().getScreenSize().width / 2.0)
                    - this.getWidth()
                        / 2;
            int yPos =
                (int) (Toolkit.getDefaultToolkit().getScreenSize().height / 2.0)
                    - this.getHeight()
                        / 2;

            this.setLocation(new Point(xPos, yPos));
        }
        super.setVisible(visible);
     }

    
	/**
	 * Delegates to whichever frame owns the dialog; any parent that is not an FPMainFrame is cast
	 * to KeyManager, so any other parent type fails with ClassCastException.
	 */
	public void autoSelectProtectedStorage() {
        trace("P11_INVALID_TOKEN...");

        //Here we will try to select a different token
        if(FPMainFrame.parentFrame instanceof FPMainFrame)
            ((FPMainFrame)FPMainFrame.parentFrame).selectProtectedStorage(true);
        else
            ((KeyManager)FPMainFrame.parentFrame).selectProtectedStorage(true);
	}

	protected void cachePIN(SignMultiDialog comp)
	{
		signMultiDialogPINComponent = comp;
	}
	
	void jbInit() throws Exception {
		this.setResizable(false);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.setFont(FPMainFrame.currentFont);

		jPanelTokenLogin.setLayout(borderLayoutTokenLogin);

		jButtonCancel.setEnabled(true);
		jButtonCancel.setFont(FPMainFrame.currentFont);
		jButtonCancel.setDoubleBuffered(true);
		jButtonCancel.setText(
			FPMainFrame.dictionary.getString("TokenLogin.ButtonCancel.label"));
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelOperation();
			}
		});

		jButtonOK.setEnabled(true);
		jButtonOK.setFont(FPMainFrame.currentFont);
		jButtonOK.setDoubleBuffered(true);
		jButtonOK.setText(
			FPMainFrame.dictionary.getString("TokenLogin.ButtonOK.label"));
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okOperation();
			}
		});

		jLabelOperation.setFont(FPMainFrame.currentFont);
		jLabelOperation.setText("");

         jPanelSmartCard = new SmartCard(this);

        flowLayoutTokenLogin.setAlignment(FlowLayout.RIGHT);
		flowLayoutTokenLogin.setHgap(0);

		jPanelStatus.setLayout(flowLayoutTokenLogin);
		this.getContentPane().add(jPanelTokenLogin);
		jPanelTokenLogin.add(jPanelStatus, BorderLayout.NORTH);
		jPanelTokenLogin.add(jPanelSmartCard, BorderLayout.CENTER);
		jPanelTokenLogin.add(jPanelButton, BorderLayout.SOUTH);
		jPanelStatus.add(jLabelOperation, null);
		jPanelButton.add(jButtonOK, null);
		jPanelButton.add(jButtonCancel, null);
		this.getRootPane().setDefaultButton(jButtonOK);
		Utils.setFocus(jButtonOK);
        this.addKeyListener(kaEscape);
        jPanelSmartCard.addKeyListener(kaEscape);
        jPanelSmartCard.jPasswordFieldPIN.addKeyListener(kaEscape);
        jButtonCancel.addKeyListener(kaEscape);
        jButtonOK.addKeyListener(kaEscape);
		Utils.setFocus(jButtonCancel);

		// The timer is only created here and stays idle until playProgressBar starts it; each tick
		// then calls incrementProgressBar.
		timer = new Timer(250, new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
				incrementProgressBar();
			}
		});
        jPanelSmartCard.startSeek();
	}

	public void resetProgressBar() {
	}
	
	/**
	 * Adds 210 to timeElapsed only on ticks where the panel is seeking, so idle ticks count
	 * nothing. Once the total reaches MAX_TIMEOUT (for example after 10 seeking ticks with a limit
	 * of 2100), the seek is reset, an error is shown and the dialog hides.
	 */
	public void incrementProgressBar() {
        if(jPanelSmartCard.isSeekingCard()) {
            // accumulate the time spent seeking the card and give up at the timeout
            timeElapsed += 210;
            if(timeElapsed >= MAX_TIMEOUT) {
                trace("timeout reached");
                resetOperation();
                JOptionPane.showMessageDialog(
                        FPMainFrame.parentFrame,
                        FPMainFrame.dictionary.getString("TokenLogin.timeout_error.message"),
                        FPMainFrame.dictionary.getString("TokenLogin.timeout_error.title"),
                        JOptionPane.ERROR_MESSAGE);
                setVisible(false);
            }
        }

	}

	public void pauseProgressBar() {
		timer.stop();
	}

	public void playProgressBar() {
		timer.start();
	}

    /**
     * Stops the timer before the seek, so no later tick can count time or fire the timeout while
     * the dialog closes.
     */
    void cancelOperation() {
        timer.stop();
        jPanelSmartCard.stopSeek();
        this.setVisible(false);
    }

    /**
     * Each press creates and starts a fresh TokenLoginWK worker on the SmartCard panel.
     */
    void okOperation() {
        tokenLoginWK = new TokenLoginWK(this, jPanelSmartCard);
        tokenLoginWK.start();
    }

    public void setOperation(String operation) {
		// Null or empty text becomes two spaces, so the status label keeps a nonzero preferred
		// height when the dialog is packed.
		if (operation == null || operation.length() < 1)
			operation = "  ";
		jLabelOperation.setText(operation);
	}

    /**
     * Clearing the counter gives a later seek the full MAX_TIMEOUT again.
     */
    public void resetOperation() {
    	trace("resetOperation");
    	
		this.timeElapsed = 0;
        setOperation(null);
        this.jPanelSmartCard.stopSeek();
    }

    /**
     * Marks the token as logged in FPMainFrame; the PIN is handed over only when cachePIN has
     * registered a dialog and the hex dump of the token ATR equals that dialog's artGemalto
     * string.
     */
    public void setTokenLogged(boolean showMsg) {
		FPMainFrame.setFPTokenLogged(showMsg);
		
		// Cache the PIN if the loaded token is a Gemalto one
		if (this.signMultiDialogPINComponent != null)
		{
			Token cps = FPMainFrame.cps;
			String atr = Util.dumpHex(Token.getATR());
			
			// compare atr of Gemalto and cache the pin
			if (atr != null && atr.equals(this.signMultiDialogPINComponent.artGemalto))
			{
				this.signMultiDialogPINComponent.setPIN(this.jPanelSmartCard.getPIN());
				trace("cached gemalto pin");
			}
		}
	}

    public void enableNextOperation() {
        //Do nothing.
    }
    
    /**
     * Locks both buttons and the PIN field; enableDoneOperation reverses all three, while
     * enableCancelOperation unlocks only Cancel.
     */
    public void disableNextOperation() {
        this.jButtonCancel.setEnabled(false);
        this.jButtonOK.setEnabled(false);
        this.jPanelSmartCard.disablePINRequest();
        Utils.setFocus(jButtonCancel);
    }

    public void enableCancelOperation() {
        this.jButtonCancel.setEnabled(true);
    }
    
    public void enableDoneOperation() {
    	this.jPanelSmartCard.enablePINRequest();
        this.jButtonOK.setEnabled(true);
        this.jButtonCancel.setEnabled(true);
    }

    public Timer getTimer() {
        return this.timer;
    }
    
    public void next(int status) {
    	//NO_OP
    }

    public void setStatus(int status) {
        //NO_OP
	}
	
	/**
	 * Registered in jbInit on the dialog, the SmartCard panel, its PIN field and both buttons,
	 * because key events reach only the focused component, so Escape cancels from any of them.
	 */
	private KeyAdapter kaEscape = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				cancelOperation();
			}
		}
	};

	private void trace(String msg) {
		SaveOutput.println("[TokenLogin]" + msg);
	}

	
}

/*
 * Shows a small undecorated, always-on-top dialog with a message, a file counter and a progress
 * bar that tracks a worker's progress. It listens for "progress" property changes, which a
 * SwingWorker fires on the event thread, copies each value into the bar and beeps when the bar
 * reaches 100. The worker that owns the dialog updates the file counter text through
 * setFilesLabelText.
 */
package it.ralvanex.ca.update.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class FrmDownloading extends JDialog implements PropertyChangeListener {

    private JLabel filesLabel;
    private JProgressBar progressBar;

    private JLabel messageLabel;

    public FrmDownloading(Frame parent, boolean modal) {
        super(parent, modal);
        progressBar = new JProgressBar();
        messageLabel = new JLabel();
        filesLabel = new JLabel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        setAlwaysOnTop(true);
        setModal(modal);

        setUndecorated(true);
        setResizable(false);

        // With a null layout nothing is placed automatically, so each component needs its
        // setBounds call, and all bounds lie inside the 390x126 size set below.
        getContentPane().setLayout(null);

        getContentPane().add(progressBar);
        progressBar.setBounds(10, 60, 370, 40);

        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // ResourceBundle.getBundle and getString throw MissingResourceException if the bundle or a
        // key is absent, so the dialog cannot be built without both texts.
        ResourceBundle bundle = ResourceBundle.getBundle("it/ralvanex/arubasign/gui/resource/lang/ArubaSignUpdate"); // NOI18N
        messageLabel.setText(bundle.getString("FrmDownloading.jLabel2.text")); // NOI18N
        getContentPane().add(messageLabel);
        messageLabel.setBounds(90, 5, 210, 20);

        filesLabel.setText(bundle.getString("FrmDownloading.filesLabel.text")); // NOI18N
        getContentPane().add(filesLabel);
        filesLabel.setBounds(140, 40, 210, 16);


        setSize(new Dimension(390, 126));
        // Passing null centres the dialog on the screen rather than on the parent frame.
        setLocationRelativeTo(null);
        progressBar.setStringPainted(true);

    }





    /**
     * Standalone entry point that shows the dialog alone on the event thread and ends the JVM when
     * its window is closed.
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                FrmDownloading dialog = new FrmDownloading(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Other property events a SwingWorker fires, such as "state", are ignored here.
        if ("progress".equals(evt.getPropertyName())) {
            int progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
            // The beep comes from the bar's value, so it sounds each time a progress event brings
            // it to 100, for example once for every file whose download reports full completion.
            if (progressBar.getValue() == 100) Toolkit.getDefaultToolkit().beep();
        }
    }


    public void setFilesLabelText(String text) {
        filesLabel.setText(text);
    }
}

/*
 * Entry point and main window of the update step. main waits two seconds, creates the
 * ".arDigiSign" folder under the user's home and takes the "use.lck" lock there before checking
 * that exactly one argument, the directory to update, was given. It then builds the frame on the
 * event thread. The frame's constructor lays out a message, a progress bar and a version label,
 * and finally starts an UpdaterWorker, which applies the update in the background and closes the
 * program when it finishes.
 */
package it.ralvanex.ca.update.gui;

import it.ralvanex.ca.update.Version;
import it.ralvanex.ca.update.conf.UpdateConf;
import it.ralvanex.ca.update.logger.UpdateLogger;
import it.ralvanex.ca.update.worker.UpdaterWorker;
import it.ralvanex.ca.utils.LockApplication;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import org.slf4j.Logger;

public class FrmUpdate extends JFrame {

    private static final Logger logger = UpdateLogger.get();

    private JLabel messageLabel;
    private JProgressBar progressBar;
    private JLabel versionLabel;

    public FrmUpdate(String applyDir) {

        messageLabel = new JLabel();
        progressBar = new JProgressBar();
        versionLabel = new JLabel();

        // Closing the window ends the JVM even while the update worker is still running.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Aggiornamento " + UpdateConf.getUpdateCallerName());
        setResizable(false);

        getContentPane().setLayout(null);

        messageLabel.setText("Aggiornamento in corso attendere");
        getContentPane().add(messageLabel);
        messageLabel.setBounds(10, 10, 380, 50);
        getContentPane().add(progressBar);
        progressBar.setBounds(10, 70, 380, 14);

        // Placeholder text, replaced by the version string a few lines below.
        versionLabel.setText("jLabel2");
        getContentPane().add(versionLabel);
        versionLabel.setBounds(251, 110, 130, 14);
        
        setSize(new Dimension(408, 172));
        setLocationRelativeTo(null);

        setIconImage (new ImageIcon(getClass().getResource("/it/ralvanex/ca/update/icon.png")).getImage());

        versionLabel.setText("Update System V." + Version.getVersione());

        // With the range 0..1, the worker's done() fills the bar by setting it to this maximum of
        // 1.
        progressBar.setMinimum(0);
        progressBar.setMaximum(1);

        // The worker starts only after every component exists, because its background task
        // receives this progress bar and its done() uses this frame.
        UpdaterWorker updater = new UpdaterWorker(this, progressBar, applyDir);
        updater.execute();
    }

    public static void main(String args[]) {
        try {

            Thread.sleep(2000);

            String userhome = System.getProperty("user.home") + File.separator +
                    ".arDigiSign";
            File file = new File(userhome);
            if (!file.exists()) file.mkdir();
            String lockFile = userhome + File.separator + "use.lck";

            // A second instance finds the lock held and returns without showing anything; the lock
            // is taken before the argument check, so even a call with bad arguments takes it.
            if (!LockApplication.lockInstance(lockFile)) return;

            // Any argument count other than one prints usage and stops, for example no arguments
            // or two directories.
            if (args.length != 1) {
                System.out.println("genupdate <dirapply>");
                return;
            }
            final String applyDir = args[0];
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    new FrmUpdate(applyDir).setVisible(true);
                }
            });

        } catch (InterruptedException ex) {
            logger.error(ex.getMessage(), ex);
        }

    }
}

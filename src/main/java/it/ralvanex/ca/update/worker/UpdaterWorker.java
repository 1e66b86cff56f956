/*
 * Applies a staged update in the background and then ends the program. doInBackground passes the
 * target directory and its sibling "update" directory to UpdaterUtils.applyUpdate and stores the
 * result. done() runs on the event thread: it fills the progress bar, then on success offers a
 * restart. A restart launches the caller's executable from the sibling "apps" directory, an .exe
 * through ApplicationUtils.launch on Windows or an .sh through sh elsewhere. On failure it shows
 * an error. Either way it hides the frame and exits the JVM.
 */
package it.ralvanex.ca.update.worker;

import com.sun.jna.Platform;

import javax.swing.SwingWorker;
import it.ralvanex.ca.update.UpdaterUtils;
import it.ralvanex.ca.update.conf.UpdateConf;
import it.ralvanex.ca.utils.ApplicationUtils;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class UpdaterWorker extends SwingWorker<Void, Void> {

    private String applyDir;
    private Frame frame;
    private JProgressBar progressBar;
    /**
     * Written on the worker thread and read in done(), which SwingWorker runs only after
     * doInBackground has finished.
     */
    private boolean updated = false;

    public UpdaterWorker(Frame frame, JProgressBar progressBar, String applyDir) {
        this.applyDir = applyDir;
        this.progressBar = progressBar;
        this.frame = frame;
    }

    @Override
    protected Void doInBackground() throws Exception {

        // For example, applyDir "/opt/app/lib" gives "/opt/app/lib/../update", the update folder
        // beside the target directory.
        String updateDir = applyDir + File.separator + ".." + File.separator +
                  "update";

        // If applyUpdate throws, SwingWorker keeps the exception, updated stays false and done()
        // shows the error message.
        updated = UpdaterUtils.applyUpdate(applyDir, updateDir, progressBar);

        return null;
    }

    protected void done() {
        if (progressBar != null)
            progressBar.setValue(progressBar.getMaximum());

        if (updated) {

            int res = JOptionPane.showConfirmDialog(frame,
                                                    "Aggiornamento eseguito correttamente.\nRiavviare il software ?",
                                                    "Aggiornare?",
                                                    JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.YES_OPTION) {
                File executable = null;
                if(Platform.isWindows())
                    executable = new File(applyDir + File.separator + ".." + File.separator +
                                          "apps" + File.separator + UpdateConf.getUpdateCallerName()+ ".exe");
                else
                    executable = new File(applyDir + File.separator + ".." + File.separator +
                                                      "apps" + File.separator + UpdateConf.getUpdateCallerName() + ".sh");

                // When the launcher file is missing, no message is shown and the code goes
                // straight on to exit.
                if (executable.exists()) {
                    try {
                        if(Platform.isWindows())
                            ApplicationUtils.launch(executable.getCanonicalPath(), "");
                        else {
                            // Passing an array gives the canonical path to sh as a single
                            // argument, so spaces in the path do not split it.
                            String[] aa = new String[] { "sh",
                                                         executable.getCanonicalPath() };
                            Runtime exec = Runtime.getRuntime();
                            exec.exec(aa);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(frame, "Errore durante il riavvio del software.\n" + ex.getMessage());
                    }
                }
            }

        } else
            JOptionPane.showMessageDialog(frame, "Errero durante l'aggiornamento.");

        // Reached on every path, whether the user chose Yes or No, the launch failed or the update
        // failed, so the updater always ends here.
        frame.setVisible(false);
        System.exit(0);

    }


}

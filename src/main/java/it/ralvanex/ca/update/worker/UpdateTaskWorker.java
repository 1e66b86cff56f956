/*
 * A SwingWorker whose background task returns null at once and whose done() performs no action.
 */
package it.ralvanex.ca.update.worker;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class UpdateTaskWorker extends SwingWorker<Void, Void> {

    public UpdateTaskWorker(JProgressBar aProgressBar) {
    }


    public UpdateTaskWorker() {
    }

    @Override
    protected Void doInBackground() throws Exception {

        return null;
    }


    @Override
    public void done() {
    }
}

/*
 * Downloads the files that an Updater lists and then runs a follow-up operation, with an optional
 * FrmDownloading dialog showing progress. apri registers the dialog as a property listener, starts
 * the worker and then shows the dialog; when the dialog is modal, that last call blocks until
 * done() hides it. The background task downloads each file in turn and stops at the first failure.
 * The operation runs only when every download succeeded. Byte counts reported through notify
 * become 0–100 progress events, which the dialog displays.
 */
package it.ralvanex.ca.update.worker;

import it.sellatec.ellips.capi.http.arubautils.provider.DownloadProgressNotifier;
import javax.swing.SwingWorker;
import it.ralvanex.ca.update.Updater;
import it.ralvanex.ca.update.UpdaterUtils;
import it.ralvanex.ca.update.gui.FrmDownloading;
import it.ralvanex.ca.update.logger.UpdateLogger;

import java.awt.Frame;
import java.util.Map;

import org.slf4j.Logger;

public class DownloadWorker extends SwingWorker<Void, Void> implements DownloadProgressNotifier {

    private static final Logger logger = UpdateLogger.get();

    private Frame frame;
    private FrmDownloading downloadingDialog = null;
    private Runnable operation = null;
    private Updater updater = null;
    private long sizeTotal = 0;

    public DownloadWorker(Frame frame, Runnable operation, Updater updater) {
        this.frame = frame;
        this.operation = operation;
        this.updater = updater;
    }

    /**
     * The listener is added before execute() so no progress event is missed, and execute() comes
     * before setVisible because a modal dialog's setVisible(true) blocks the caller until done()
     * hides it.
     */
    public void apri(boolean showProgress) {

        logger.debug("Inizio Attesa.apri()...");

        if (showProgress) {
            downloadingDialog = new FrmDownloading(frame, true);
            this.addPropertyChangeListener(downloadingDialog);
        }
        this.execute();
        setDialogVisible(true);

        logger.debug("... fine Attesa.apri()");
    }

    public void chiudi() {
        setDialogVisible(false);
    }

    private void setDialogVisible(boolean visible) {
        if (downloadingDialog != null)
            downloadingDialog.setVisible(visible);
    }

    public void progressToBack() {
        if (downloadingDialog != null)
            downloadingDialog.toBack();
    }


    public void progressToFront() {
        if (downloadingDialog != null)
            downloadingDialog.toFront();
    }


    @Override
    protected Void doInBackground() throws Exception {

        logger.debug("Inizio Attesa.doInBackground()...");

        // Starts true so the operation still runs when there is no updater or nothing needs
        // downloading.
        boolean downloadEseguito = true;

        try {
            if (updater != null) {
                logger.info("Gestione ProgressBar");
                Map<String, UpdaterUtils.DownloadFile> map = updater.prepareDownloadMap();

                logger.info("Download Map preparata: " + (map != null));

                if (!map.isEmpty()) {
                    logger.info("Download Map piena");
                    for (UpdaterUtils.DownloadFile df : map.values())
                        sizeTotal += df.getSize();


                    setProgress(0);
                    int i = 0;
                    for (UpdaterUtils.DownloadFile df : map.values()) {
                        logger.info("Download: " + df.getStrUrl());

                        i++;

                        // For example, the second of five files shows "Download file 2/5".
                        String txt = "Download file " + i + "/" + map.values().size();
                        if (downloadingDialog != null)
                            downloadingDialog.setFilesLabelText(txt);


                        // The first failed download stops the loop, skips the remaining files and
                        // blocks the operation, though progress is still set to 100 below.
                        boolean res = updater.downloadFileFromURL(df, this);
                        if (!res) {
                            downloadEseguito = false;
                            break;
                        }
                    }
                    setProgress(100);
                    logger.info("Download Map processata");
                } else {
                    logger.info("Download Map vuota");
                    // With nothing to download, progress steps 0, 10, …, 100 with a 100 ms pause
                    // each, about 1.1 seconds in total.
                    for (int i = 0; i <= 100; i += 10) {
                        setProgress(i);
                        Thread.sleep(100);
                    }
                }

            }

            logger.info("Eseguo il Thread operation");

            // The operation runs on this background thread, not on the event thread.
            if (downloadEseguito)
                operation.run();
            else
                logger.info("Download aggiornamento impossibile o interrotto. Aggiornamento non applicato");


        } catch (Throwable ex) {
            logger.error("Exception while execute DownloadWorker: " + ex.getMessage());
        }

        logger.debug("...fine Attesa.doInBackground()");
        return null;
    }


    /**
     * Runs on the event thread once doInBackground returns; hiding the dialog releases a modal
     * apri() call.
     */
    @Override
    protected void done() {
        setDialogVisible(false);
        if (downloadingDialog != null)
            downloadingDialog.dispose();
    }




    /**
     * For example, 500 of 2000 bytes gives 100*500/2000 = 25. Multiplying before dividing keeps
     * the percentage, and long arithmetic avoids overflow. A zero total is skipped to avoid
     * division by zero. SwingWorker.setProgress rejects values outside 0..100, so downloadedSize
     * must not exceed totalSize.
     */
    @Override
    public void notify(long totalSize, long downloadedSize) {
        if (totalSize != 0) {
            setProgress((int) (100 * downloadedSize / totalSize));
        }
    }
}

package it.sellatec.ellips.capi.http.arubautils.provider;

/**
 * This functional interface is just a simple scheme to notify
 * download progress.
 *
 */
public interface DownloadProgressNotifier {
    void notify(long current, long total);
}

package zalmeno.statistics.util;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.vol.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Classe di utilità per la gestione dei tempi di esecuzione
 *
 */
public class StatisticsInfoUtils {

    private static final Logger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    /**
     * Keyed by thread name followed by thread id, such as "main" and 1 giving "main1". Each
     * thread's table maps a key to its list of timings. The put and remove calls and the lookups
     * in start and end lock the map.
     */
    private static HashMap<String, HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>>> statisticsInfo = new HashMap<>();

    private static HashMap<String, AdditionalLogInfo> additionalInfo = new HashMap<>();

    /**
     * Inizializzazione di una riga con all'interno le statistiche da monitorare
     * per ogni singola chiamata
     *
     * @throws CapiException
     */
    public static void initStatisticInfo() throws CapiException {

        // Recupero chiave di identificazione Thread
        String threadId = Thread.currentThread().getName() + Thread.currentThread().getId();
        System.currentTimeMillis();

        HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> value = new HashMap<>();

        StatisticTimeInfo sti = new StatisticTimeInfo();
        sti.start();

        ArrayList<StatisticTimeInfo> values = new ArrayList<>();
        values.add(sti);

        // TOTAL_TIME is started here rather than through start(), so a later end(TOTAL_TIME)
        // closes this entry.
        value.put(StatisticKeyEnum.TOTAL_TIME, values);

        // A table already present for this thread is logged and then replaced, which discards its
        // timings.
        if (statisticsInfo.containsKey(threadId))
            logger.error("Tabella gi\u00e0 presente per il thread " + threadId + ". Viene resettata");

        synchronized (statisticsInfo) {
            statisticsInfo.put(threadId, value);
            additionalInfo.put(threadId, new AdditionalLogInfo());
        }
    }

    /**
     * Informazioni aggiuntive da loggare per il thread corrente, null se initStatisticInfo non
     * e' stato chiamato
     */
    public static AdditionalLogInfo getAdditionalInfo() {
        return additionalInfo.get(Thread.currentThread().getName() + Thread.currentThread().getId());
    }

    /**
     * Getter del pacchetto di statistiche per il thread che ha richiesto
     * l'operazione
     *
     * @return HashMap contenente tutte le statistiche da registrare per il
     * thread selezionato
     */
    public static HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> getStatisticInfo() {

        // Returns null when initStatisticInfo has not run on this thread or its table was cleared.
        String threadId = Thread.currentThread().getName() + Thread.currentThread().getId();
        HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> objReturn = null;

        try {

            if (statisticsInfo.containsKey(threadId)) {
                objReturn = statisticsInfo.get(threadId);
            }

        } catch (Exception e) {

        }

        return objReturn;
    }

    /**
     * Start tempo di un particolare episodio.
     *
     * @param key
     */
    public static void start(StatisticKeyEnum key) {

        String threadId = Thread.currentThread().getName() + Thread.currentThread().getId();

        // Without an initialized table for this thread, the call does nothing.
        HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> threadStats;
        synchronized (statisticsInfo) {
            threadStats = statisticsInfo.get(threadId);
        }
        if (threadStats != null) {

            StatisticTimeInfo thisTime = new StatisticTimeInfo();
            thisTime.start();

            // Every start appends a new entry, so repeated starts of one key are kept as separate
            // timings.
            if (threadStats.containsKey(key))
                threadStats.get(key).add(thisTime);
            else {
                ArrayList<StatisticTimeInfo> keyTimes = new ArrayList<>();
                keyTimes.add(thisTime);
                threadStats.put(key, keyTimes);
            }
        }
    }

    /**
     * Stop tempo di un particolare episodio.
     *
     * @param key
     */
    public static void end(StatisticKeyEnum key) {

        String threadId = Thread.currentThread().getName() + Thread.currentThread().getId();

        HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> threadStats;
        synchronized (statisticsInfo) {
            threadStats = statisticsInfo.get(threadId);
        }
        if (threadStats != null) {

            // Stops only the most recent entry for the key, so repeated starts are closed last-in
            // first-out. Does nothing if the key was never started.
            if (threadStats.containsKey(key))
                threadStats.get(key).get(threadStats.get(key).size() - 1).end();
        }
    }

    /**
     * Controlla se esiste la tabella delle statistiche per il Thread corrente.
     * Se presente la elimina e ritorna gli header, se non presente torna null
     *
     * @return
     */
    public static HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> clearHeaders() {

        // Returns the table and removes it. After this, start and end do nothing on this thread
        // until initStatisticInfo runs again.
        HashMap<StatisticKeyEnum, ArrayList<StatisticTimeInfo>> objReturn = null;
        String threadId = Thread.currentThread().getName() + Thread.currentThread().getId();

        try {

            if (statisticsInfo.containsKey(threadId)) {
                synchronized (statisticsInfo) {
                    objReturn = statisticsInfo.remove(threadId);
                    additionalInfo.remove(threadId);
                }
            }
        } catch (Exception e) {
            logger.info("Tabella delle statistiche non disponibile", e);
        }

        return objReturn;
    }
}

package zalmeno.statistics.util;

/**
 * Elenco dei nomi dei possibili tempi da registrare
 *
 */
public enum StatisticKeyEnum {

    TOTAL_TIME("T"), //Tempo totale
    SIGN_TIME("F"), //Tempo di alleggerimento Concatenazione CMS
    MARK_TIME("M"), //Tempo applicazione marca
    SERVICE_TIME("B"), //Tempo chiamata al servizio
    OCSP_CHECK_TIME("O"), //Tempo ocsp check
    CRL_DOWNLOAD_TIME("C"), //Tempo donwload crl
    PREPARING_TIME("P"), //Tempo preaprazione dati
    EXECUTION_TIME("E"), //Tempo singola esecuzione del metodo
    ;

    /**
     * getName returns this one-letter code, not the constant's name. For example, TOTAL_TIME gives
     * "T".
     */
    private String name;

    private StatisticKeyEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

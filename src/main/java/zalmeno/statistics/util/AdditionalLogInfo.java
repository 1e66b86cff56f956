package zalmeno.statistics.util;

/**
 * Information logged with every call of one thread, such as the correlation id sent to the
 * services.
 */
public class AdditionalLogInfo {

    private String correlationId;

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }
}

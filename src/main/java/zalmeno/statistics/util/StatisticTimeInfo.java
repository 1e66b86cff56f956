package zalmeno.statistics.util;

/**
 * One timing: the moments start() and end() were called, in milliseconds.
 */
public class StatisticTimeInfo {

    private long startTime;

    private long endTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }
}

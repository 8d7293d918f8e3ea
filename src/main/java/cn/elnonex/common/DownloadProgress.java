package cn.elnonex.common;

/**
 * Spaces out APK download progress so the page is told now and then, not for every chunk.
 */
final class DownloadProgress {
    /** At least this many milliseconds lie between two reports. */
    static final long INTERVAL_MS = 250;

    private final long total;
    private int lastPercent = 0;
    private long lastReport = Long.MIN_VALUE / 2;

    DownloadProgress(long total) { this.total = total; }

    /** True when the whole percent has grown and the interval has passed since the last report. */
    boolean shouldReport(long done, long now) {
        int percent = (int) (done * 100 / total);
        if (percent <= lastPercent || now - lastReport < INTERVAL_MS) return false;
        lastPercent = percent;
        lastReport = now;
        return true;
    }
}

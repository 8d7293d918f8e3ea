/*
 * Checks when DownloadProgress lets a percent be reported, from ordered calls on one instance.
 */
package cn.elnonex.common;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DownloadProgressTest {
    /**
     * Trace: 5% at 10 000 is held back and 10% at the same time reports. Then 50% is refused one
     * millisecond before INTERVAL_MS after 10 000 and allowed exactly at it, while 19% at 20 000
     * is refused.
     */
    @Test public void reportsOnlyAGrownPercentAfterTheInterval() {
        DownloadProgress progress = new DownloadProgress(1000);
        assertFalse(progress.shouldReport(5, 10_000));
        assertTrue(progress.shouldReport(10, 10_000));
        assertFalse(progress.shouldReport(50, 10_000 + DownloadProgress.INTERVAL_MS - 1));
        assertFalse(progress.shouldReport(19, 20_000));
        assertTrue(progress.shouldReport(50, 10_000 + DownloadProgress.INTERVAL_MS));
    }
}

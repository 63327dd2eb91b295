/*
 * Uses SystemClock.elapsedRealtime, so changing the wall clock has no effect.
 */
package cn.qualelor.cartoon.util2;

import android.os.SystemClock;

/**
 * 阅读器打开的防重: 一次点击里几处都会请求打开阅读器, 只放行第一处
 */
public class NetStatus {

    private static final long BLOCK_MILLIS = 1000;
    private static long lastOpen;

    /**
     * 距上次放行不到一秒时返回 true(挡住), 否则记下这次并返回 false
     */
    public static synchronized boolean isBlocked() {
        long now = SystemClock.elapsedRealtime();
        // Blocked calls don't move lastOpen: after a pass at 5000 ms, 5600 is blocked and 6000
        // passes.
        if (lastOpen != 0 && now - lastOpen < BLOCK_MILLIS) {
            return true;
        }
        lastOpen = now;
        return false;
    }
}

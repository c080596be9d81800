/*
 * Reports long gaps between screen frames as stall logs. startMonitoring posts a Choreographer
 * callback that re-posts itself on every frame and compares each frame time with the previous one
 * kept in static state. When IxneVanAPI.IS_START is false and the gap holds more skipped frames
 * than mAnrTime seconds at 60 fps, it calls trackFPSLog. stopMonitoring removes the callback and
 * zeroes the last time.
 */
package com.ixnevan.analytics.android.sdk;

import android.view.Choreographer;

import java.util.Locale;

public class FPSFrameCallback {
    private static final String TAG = "logcountfps";
    private static long mLastFrameTimeNanos = System.nanoTime();
    /**
     * One frame at 60 fps, truncated to 16,666,666 ns.
     */
    private static long mFrameIntervalNanos = 1000000000 / 60;
    private static Choreographer.FrameCallback frameCallback;

    public static void startMonitoring() {
        frameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // Zero after stopMonitoring: seeding with this frame makes the first gap 0.
                if (mLastFrameTimeNanos == 0) {
                    mLastFrameTimeNanos = frameTimeNanos;
                }
                final long jitterNanos = frameTimeNanos - mLastFrameTimeNanos;
                if ( (!IxneVanAPI.IS_START) && (jitterNanos >= mFrameIntervalNanos) ) {
                    long skippedFrames = jitterNanos / mFrameIntervalNanos;
                    // 按 0.5 秒取整的卡顿时长
                    double halfSeconds = Math.round(skippedFrames / 60.00 / 0.5);
                    String costTimes = String.format(Locale.US, "%.2f", halfSeconds * 0.5);
                    if (Double.parseDouble(costTimes) >= 10) {
                        costTimes = "10.00";
                    }
                    if (skippedFrames > IxneVanAPI.mAnrTime * 60) {
                        IxneVanAPI.getInstance().trackFPSLog("FPSFrame|" + costTimes);
                    }
                }

                mLastFrameTimeNanos = frameTimeNanos;
                // A posted callback runs once, so it must re-post itself to keep monitoring.
                Choreographer.getInstance().postFrameCallback(frameCallback);

            }
        };
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public static void stopMonitoring() {
        if (frameCallback != null) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        mLastFrameTimeNanos = 0;
    }
}

/*
 * Checks that a crash on a background thread is reported exactly once: the report is sent at the
 * next start, and no duplicate appears after a further restart, even though a later crash record
 * does arrive.
 */
package com.ixnevan.analytics.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

public class CrashHandlerTest extends HostAppTestBase {
    @Test
    public void anUncaughtExceptionIsSentOnceAtTheNextStart() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("host crash 42");
        });
        thread.start();
        thread.join();
        restart();
        // Runs the upload task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        await("ARD=crash", "AMID=" + IxneVanAPI.mMarkNum);
        restart();
        shadowOf(Looper.getMainLooper()).idle();
        api().trackCrashLog("after the restart");
        await("ACRASH=after the restart");
        assertEquals(1, find("ARD=crash").stream().filter(r -> r.get("ACRASH").contains("IllegalStateException: host crash 42")).count());
    }
}

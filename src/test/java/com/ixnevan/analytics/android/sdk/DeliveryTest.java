/*
 * Checks record delivery against the collecting server: manifest settings and device facts on each
 * record, values that survive a restart, direct sends versus queued sends, keeping records while
 * the server is down, dropping records that keep failing, and stop/start tracking.
 */
package com.ixnevan.analytics.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

/** Settings, device and visit facts, and record delivery (IxneVanPrivate). */
public class DeliveryTest extends HostAppTestBase {
    @Test
    public void recordsCarryTheManifestSettingsAndDeviceFacts() throws Exception {
        api().trackEvent("view", "cate", "settings-check");
        Map<String, String> record = await("AENAME=settings-check").get(0);
        assertEquals("host-site", record.get("AWS"));
        assertEquals("test channel", record.get("ACH"));
        assertEquals("1.0", record.get("AAPPV"));
        assertEquals(IxneVanAPI.SDK_VERSION, record.get("ASDKV"));
        // In a fresh test app this is the first start, so the return count is 1 and there is no
        // earlier start time, which makes ALST 0.
        assertEquals("1", record.get("ARC"));
        assertEquals("0", record.get("ALST"));
        assertEquals(IxneVanAPI.mMarkNum, record.get("AMID"));
        assertEquals(String.valueOf(IxneVanAPI.mVisitCookieId), record.get("AVUC"));
        assertTrue(Long.parseLong(record.get("AFST")) > 0);
    }

    @Test
    public void theCookieAndTheFirstStartOutliveARestart() throws Exception {
        String cookie = api().getUserCookie();
        api().trackEvent("view", "cate", "first-start");
        Map<String, String> first = await("AENAME=first-start").get(0);
        restart();
        assertEquals(cookie, api().getUserCookie());
        api().trackEvent("view", "cate", "second-start");
        Map<String, String> second = await("AENAME=second-start").get(0);
        assertEquals(cookie, second.get("AUC"));
        assertEquals(first.get("AFST"), second.get("AFST"));
        assertNotEquals("0", second.get("ALST"));
        // After one restart the count is 1 + 1 = 2, and ALST holds the first start's time.
        assertEquals("2", second.get("ARC"));
    }

    @Test
    public void aRecordSentAtOnceIsNotQueued() throws Exception {
        api().sendLogData("custom", "now", false, new JSONObject().put("AK", "at-once"));
        assertFalse(queued());
        await("ARD=custom", "ARDT=now", "AK=at-once");
    }

    @Test
    public void aDelayedRecordArrivesThroughTheQueueOnce() throws Exception {
        api().sendLogData("custom", "later", true, new JSONObject().put("AK", "delayed"));
        assertTrue(queued());
        await("ARD=custom", "AK=delayed");
        // The row must have left the queue after arriving, so it is not sent twice. The CloseGuard
        // check fails if a cursor window was left open.
        assertFalse(awaitQueued(false, 5));
        assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> e.getMessage().contains("CursorWindow")));
    }

    @Test
    public void aRecordThatFailsIsKeptUntilTheServerIsBack() throws Exception {
        stopServer();
        try {
            api().sendLogData("custom", "now", false, new JSONObject().put("AK", "kept"));
            // While the server is down the direct send fails and the record enters the queue; once
            // the server is back, the timer delivers it.
            awaitQueued(true, 5);
        } finally {
            startServer();
        }
        await("AK=kept");
    }

    @Test
    public void aRecordRefusedThreeTimesIsDropped() throws Exception {
        stopServer();
        try {
            api().sendLogData("custom", "later", true, new JSONObject().put("AK", "dropped"));
            // 15 s leaves room for several 3 s timer ticks, each refused by the server, before the
            // row leaves the queue without being delivered.
            assertFalse(awaitQueued(false, 15));
        } finally {
            startServer();
        }
        // The marker is sent after the server is back, so any late delivery of the dropped record
        // would already have arrived.
        flush();
        assertTrue(find("AK=dropped").isEmpty());
    }

    @Test
    public void stopTrackDropsRecordsUntilStartTrack() throws Exception {
        api().setUserStopTrack();
        api().trackEvent("view", "cate", "while-stopped");
        api().setUserStartTrack();
        flush();
        assertTrue(find("AENAME=while-stopped").isEmpty());
    }
}

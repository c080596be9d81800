/*
 * Drives the host activity through Robolectric to check automatic page records and the custompage
 * switch, stall records only while the app is in front, visit ids across short and long absences,
 * and click records from expandable lists.
 */
package com.ixnevan.analytics.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

import com.ixnevan.host.HostActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Automatic page views, visits, slow frames and clicks, from the host app's activity. */
public class LifecycleTest extends HostAppTestBase {
    private static final String PAGE = "APAGE=com.ixnevan.host.HostActivity";

    /**
     * Moves the Robolectric clock forward, then runs the main-looper tasks that became due, frame
     * callbacks among them.
     */
    private static void pass(Duration time) {
        ShadowSystemClock.advanceBy(time);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aShownActivitySendsAPageRecordUnlessCustompageIsOn() throws Exception {
        Robolectric.buildActivity(HostActivity.class).setup();
        await("ARD=page", "ARDT=auto", PAGE, "ATITLE=Host Home", "AMID=" + IxneVanAPI.mMarkNum);
        restart();
        // Set after the restart, so the flag is in place before the new activity resumes.
        IxneVanAPI.mCustompage = "true";
        Robolectric.buildActivity(HostActivity.class).setup();
        flush();
        assertTrue(find(PAGE, "AMID=" + IxneVanAPI.mMarkNum).isEmpty());
    }

    @Test
    public void aStallSendsAnFpsRecordAndTheBackgroundDoesNot() throws Exception {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        // The test expects a first short step to deliver a frame, and a following 3 s gap to be
        // reported as a stall of 3.00.
        pass(Duration.ofMillis(20));
        pass(Duration.ofSeconds(3));
        await("ARD=fps", "AFPS=3.00", "AMID=" + IxneVanAPI.mMarkNum);
        controller.pause().stop();
        // 60 s pass while no activity is started; the count must stay at 1, because monitoring
        // stops when the last activity stops.
        pass(Duration.ofSeconds(60));
        controller.restart().resume();
        pass(Duration.ofMillis(20));
        flush();
        assertEquals(1, find("ARD=fps", "AMID=" + IxneVanAPI.mMarkNum).size());
    }

    @Test
    public void aNewVisitStartsAfterMoreThanThirtySecondsAway() throws Exception {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        String visit = await(PAGE, "AMID=" + IxneVanAPI.mMarkNum).get(0).get("AVUC");
        controller.pause().stop();
        // Exactly 30 s away is not more than 30 s, so the second page record keeps the first visit
        // id.
        pass(Duration.ofSeconds(30));
        controller.restart().resume();
        flush();
        assertEquals(2, find(PAGE, "AMID=" + IxneVanAPI.mMarkNum, "AVUC=" + visit).size());
        controller.pause().stop();
        // 31 s is more than 30 s, so the third page record, at index 2 in arrival order, carries a
        // new visit id.
        pass(Duration.ofSeconds(31));
        controller.restart().resume();
        flush();
        assertNotEquals(visit, find(PAGE, "AMID=" + IxneVanAPI.mMarkNum).get(2).get("AVUC"));
    }

    @Test
    public void listClicksAreTrackedWhileTheAppsListenersStillDecide() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(android.R.id.list);
        // The touch goes through the proxied window callback, which wraps the list's listeners
        // with this event; that is why AX and AY are 12.0 and 34.0.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Group 0 stays collapsed while group 1 expands, which shows the host's own listeners
        // still decide after wrapping.
        assertFalse(list.isGroupExpanded(0));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(list.isGroupExpanded(1));
        // With group 0 collapsed and group 1 expanded, flat position 2 is child 0 of group 1.
        assertTrue(list.performItemClick(list.getExpandableListAdapter().getChildView(1, 0, true, null, list), 2, list.getItemIdAtPosition(2)));
        assertEquals(2, activity.groupClicks);
        assertEquals(1, activity.childClicks);
        await("ARD=click", "AEID=list", "AGROUP=0", "ACHILD=-1", "ATEXT=News", "AX=12.0", "AY=34.0");
        await("ARD=click", "AGROUP=1", "ACHILD=-1", "ATEXT=Sports");
        Map<String, String> child = await("ARD=click", "AGROUP=1", "ACHILD=0", "ATEXT=Football").get(0);
        assertEquals(IxneVanAPI.mMarkNum, child.get("AMID"));
    }
}

/*
 * Calls each public track method once and waits for the matching record, checking its record type
 * (ARD), its subtype (ARDT) and the fields it carries. It also checks that user details and
 * campaign fields carry over to later records, and the exact text of the A/B test URL.
 */
package com.ixnevan.analytics.android.sdk;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The public track calls and the records they build. */
public class TrackTest extends HostAppTestBase {
    @Test
    public void trackPageTitleSendsAPageRecord() throws Exception {
        api().trackPageTitle("Cart");
        await("ARD=page", "ARDT=track", "ATITLE=Cart");
    }

    @Test
    public void trackContentSendsItsFieldsOnAPageRecord() throws Exception {
        api().trackContent("Rain due", "node-3", "story-9", "Kim", "2026-12-01");
        // trackContent's five values arrive under lower-case keys.
        await("ARD=page", "att=Rain due", "andid=node-3", "actid=story-9", "aedt=Kim", "apt=2026-12-01");
    }

    @Test
    public void theThreeFormsOfTrackEvent() throws Exception {
        api().trackEvent("tap", "menu", "form-three");
        // The three calls use the three forms: no properties, properties, and a step with
        // properties.
        api().trackEvent("tap", "menu", "form-four", new JSONObject().put("AK", "4"));
        api().trackEvent("tap", "menu", "form-five", "done", new JSONObject().put("AK", "5"));
        await("ARD=event", "ARDT=tap", "AECATE=menu", "AENAME=form-three");
        await("ARDT=tap", "AENAME=form-four", "AK=4");
        await("ARDT=tap", "AENAME=form-five", "AESTEP=done", "AK=5");
    }

    @Test
    public void trackUserSetNamesTheUserOnLaterRecordsAfterARestartToo() throws Exception {
        api().trackUserSet(new JSONObject().put("userid", "u-7").put("username", "Ann Lee"));
        await("ARDT=userset", "AUID=u-7", "AUN=Ann Lee");
        // The restart shows the user details were saved, not only held in memory.
        restart();
        api().trackEvent("tap", "menu", "after-userset");
        await("AENAME=after-userset", "AUID=u-7", "AUN=Ann Lee");
    }

    @Test
    public void trackCrashLogIsQueuedAndSent() throws Exception {
        api().trackCrashLog("NullPointerException at Cart");
        await("ARD=crash", "ACRASH=NullPointerException at Cart");
    }

    @Test
    public void trackFPSLogSendsTheSeconds() throws Exception {
        api().trackFPSLog("FPSFrame|2.50");
        // The FPSFrame| prefix is cut off, leaving 2.50.
        await("ARD=fps", "AFPS=2.50", "AMID=" + IxneVanAPI.mMarkNum);
    }

    @Test
    public void trackAbTestLogSendsTheResultsFields() throws Exception {
        api().trackAbTestLog(new JSONObject().put("abtestid", "ab-1").put("group", "B"));
        await("ARD=abtest", "abtestid=ab-1", "group=B");
    }

    @Test
    public void trackInstallAddsTheCampaignToLaterRecords() throws Exception {
        api().trackInstall("news", "cpc", "winter", "banner", "rain");
        api().trackEvent("tap", "menu", "after-install");
        // The campaign set by trackInstall is expected on every later record, not only on an
        // install record.
        await("AENAME=after-install", "APMFGROUP=news", "APMFMEDIUM=cpc", "APMFPLAN=winter", "APMFUNIT=banner", "APMFKEYWORD=rain");
    }

    @Test
    public void getAbTestUrlCarriesTheValuesAndTheWebsite() {
        // The expected URL fixes the parameter order, takes website from the manifest and uses the
        // user cookie as uipcode.
        assertEquals("https://abtest.host/api?apitype=abtest&acttype=getabtestid&website=host-site&server=srv&uipcode="
                        + api().getUserCookie() + "&userid=u-1&abtestid=ab-2&cachetime=60&filteritem=f-3",
                api().getAbTestUrl("https://abtest.host/api", "srv", "u-1", "ab-2", "60", "f-3"));
    }
}

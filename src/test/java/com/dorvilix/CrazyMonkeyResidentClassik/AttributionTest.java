package com.dorvilix.CrazyMonkeyResidentClassik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.tracking.ConversionTracker;
import app.tracking.Globals;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    static final String LANDING = StartUpTest.LANDING;
    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        AppHost.stopServing();
    }

    /** What an earlier run's first conversion saved. */
    void saveReferral(String source, String campaign) {
        app.getSharedPreferences("REF", 0).edit().putString("utm_source", source).putString("utm_campaign", campaign).commit();
        app.getSharedPreferences("refferal_lvl", 0).edit().putInt("source", 2).commit();
    }

    @Test
    public void firstStartSavesTheReferrerAndReleasesTheLock() throws Exception {
        AppHost.serve(1, LANDING);
        MankeyStart activity = AppHost.launch(null);
        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));

        SharedPreferences ref = app.getSharedPreferences("REF", 0);
        assertEquals("Spring Sale", ref.getString("utm_campaign", null));
        assertEquals("fb_ads", ref.getString("utm_source", null));
        assertEquals(2, app.getSharedPreferences("refferal_lvl", 0).getInt("source", -1));
        assertEquals("set 1", ConversionTracker.attributes.get("adset"));
        assertEquals(3, ConversionTracker.attributes.size());
        assertEquals("web " + LANDING, AppHost.settle(activity));
    }

    @Test
    public void referrerKeepsPercentAmpersandAndPlus() throws Exception {
        AppHost.serve(1, LANDING);
        AppHost.launch(null);
        AppHost.convert(AppHost.conversion("50% off & more+", "fb+ads", "set 1"));

        SharedPreferences ref = app.getSharedPreferences("REF", 0);
        assertEquals("50% off & more+", ref.getString("utm_campaign", null));
        assertEquals("fb+ads", ref.getString("utm_source", null));
    }

    @Test
    public void laterStartAppliesTheSavedReferralAndSendsTheUserInfo() throws Exception {
        saveReferral("fb_ads", "Spring Sale");
        AppHost.serve(1, LANDING);
        MankeyStart activity = AppHost.launch(null);
        assertEquals("fb_ads", ConversionTracker.attributes.get("media_source"));
        assertEquals(Collections.emptySet(), Globals.loadingLocks);
        assertEquals("web " + LANDING, AppHost.settle(activity));

        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        Globals.urlLoader.loadPage(LANDING);
        assertEquals("web " + LANDING + "?info=ucnt_aid%7Cset_1%7C0%7C0_ucmp_Spring_Sale_aid_0_lid_0_uts_fb_ads", AppHost.shows(activity));
    }

    @Test
    public void userInfoRules() {
        Map<String, String> attributes = ConversionTracker.attributes;
        attributes.clear();
        assertEquals("ucnt_0|0|0_ucmp_0_aid_0_lid_0_uts_0", ConversionTracker.buildUserInfo());

        // The first key of a required group wins; aliases precede their values.
        attributes.put("af_adset", "x");
        attributes.put("adset", "y");
        attributes.put("af_ad", "ad");
        attributes.put("campaign", "Big%20Spring Sale");
        assertEquals("ucnt_x_ucmp_Big_Spring_Sale_aid_ad_lid_0_uts_0", ConversionTracker.buildUserInfo());
        attributes.remove("af_adset");
        attributes.put("af_channel", "ch");
        assertEquals("ucnt_aid|y|source|ch|0_ucmp_Big_Spring_Sale_aid_ad_lid_0_uts_0", ConversionTracker.buildUserInfo());
    }

    @Test
    public void updateDataAppliesOnlyASavedLevelAndOnlyBeforeTheFirstConversion() {
        AppHost.launch(null);
        assertFalse(Globals.referralManager.updateData(app));
        assertEquals(Collections.singleton("acquisition"), Globals.loadingLocks);

        saveReferral("src", "camp");
        assertTrue(Globals.referralManager.updateData(app));
        assertEquals("camp", ConversionTracker.attributes.get("campaign"));
        assertEquals(Collections.emptySet(), Globals.loadingLocks);

        Map<String, Object> data = new HashMap<String, Object>();
        AppHost.convert(data);
        saveReferral("other", "camp2");
        assertTrue(Globals.referralManager.updateData(app));
        assertEquals("other", ConversionTracker.mediaSource);
        assertEquals(Collections.emptyMap(), ConversionTracker.attributes);
    }
}

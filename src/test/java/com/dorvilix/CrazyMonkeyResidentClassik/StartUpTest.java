package com.dorvilix.CrazyMonkeyResidentClassik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.tracking.BrowserFragment;
import app.tracking.Globals;
import app.tracking.UserPrefs;
import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    static final String LANDING = "http://127.0.0.1:8099/landing";

    @After
    public void stopServer() {
        AppHost.stopServing();
    }

    @Test
    public void answerWithUrlShowsTheWebContent() throws Exception {
        AppHost.serve(1, LANDING);
        MankeyStart activity = AppHost.launch(null);
        assertEquals(Collections.singleton("acquisition"), Globals.loadingLocks);
        assertNull(AppHost.shows(activity));

        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        assertEquals("web " + LANDING, AppHost.settle(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_holder) instanceof BrowserFragment);
        assertEquals(Arrays.asList("/connect ban 0"), AppServer.requests);
    }

    @Test
    public void answerWithoutUrlStartsTheGame() throws Exception {
        AppHost.serve(1, null);
        MankeyStart activity = AppHost.launch(null);
        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        assertEquals("started .PTPlayer", AppHost.settle(activity));
    }

    @Test
    public void noServerStartsTheGameOrShowsTheErrorForAnAutoLoginUser() {
        MankeyStart activity = AppHost.launch(null);
        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        assertEquals("started .PTPlayer", AppHost.settle(activity));

        new UserPrefs(RuntimeEnvironment.getApplication()).saveAutoLogin(LANDING);
        activity = AppHost.launch(null);
        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        assertEquals("loading error", AppHost.settle(activity));
    }

    @Test
    public void launchUrlLoadsWithoutPing() throws Exception {
        AppHost.serve(1, LANDING);
        MankeyStart activity = AppHost.launch("http://127.0.0.1:8099/promo");
        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        assertEquals("web http://127.0.0.1:8099/promo", AppHost.settle(activity));
        assertEquals(new HashSet<String>(), new HashSet<String>(AppServer.requests));
    }
}

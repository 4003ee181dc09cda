package com.dorvilix.CrazyMonkeyResidentClassik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.tracking.UserPrefs;
import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    static final String LANDING = StartUpTest.LANDING;
    static final String SAVED = "http://127.0.0.1:8099/account";
    final UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());

    @After
    public void stopServer() {
        AppHost.stopServing();
    }

    @Test
    public void offlineWithoutAutoLoginStartsTheGame() {
        AppHost.setNetwork(false);
        assertEquals("started .PTPlayer", AppHost.settle(AppHost.launch(null)));
    }

    @Test
    public void offlineWithAutoLoginShowsTheLayerAndRetryReachesTheServer() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        prefs.saveAutoLogin(SAVED);
        AppHost.setNetwork(false);
        MankeyStart activity = AppHost.launch(null);
        assertEquals("no connection", AppHost.settle(activity));
        View icon = activity.findViewById(R.id.no_conn_ico_land);
        assertEquals(View.VISIBLE, icon.getVisibility());
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(portrait);
        assertEquals(View.INVISIBLE, icon.getVisibility());

        AppHost.serve(1, LANDING);
        AppHost.setNetwork(true);
        activity.findViewById(R.id.button_try_connect).performClick();
        // Version 1 is new to this install, so the auto-login goes.
        assertEquals("web " + LANDING, AppHost.settle(activity));
        assertEquals("/connect ban 1", AppServer.requests.get(0));
    }

    @Test
    public void savedAutoLoginIsLoadedUntilANewVersionClearsItAndTheCookies() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putInt("ver", 1).commit();
        prefs.saveAutoLogin(SAVED);
        CookieManager.getInstance().setCookie(LANDING, "user=1");
        AppHost.serve(1, LANDING);
        MankeyStart activity = AppHost.launch(null);
        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        assertEquals("web " + SAVED, AppHost.settle(activity));
        assertEquals("user=1", CookieManager.getInstance().getCookie(LANDING));

        AppHost.serve(2, LANDING);
        activity = AppHost.launch(null);
        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        assertEquals("web " + LANDING, AppHost.settle(activity));
        assertFalse(prefs.hasAutoLogin());
        assertNull(CookieManager.getInstance().getCookie(LANDING));
        // The change reaches the server as a user id update with the new session.
        AppHost.waitFor(() -> AppServer.requests.size() == 2);
        assertEquals(Arrays.asList("/connect ban 1", "/user?session=ban-1 ban 1"), AppServer.requests);
    }
}

/*
 * Robolectric tests of the app's web view screen, driven through AppHost. Each test starts the
 * same way: the landing page is served, the activity is launched, two loads are queued before the
 * browser exists, and a conversion is delivered. The setup then waits until the screen reports the
 * landing page. The tests then call the shadow WebView's client callbacks directly and check the
 * loader queue, back handling, file choosing, error fallback and auto-login saving. The server is
 * stopped after every test.
 */
package com.dorvilix.CrazyMonkeyResidentClassik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import app.tracking.Globals;
import app.tracking.UrlLoader;

@RunWith(RobolectricTestRunner.class)
public class WebContentTest {
    static final String LANDING = StartUpTest.LANDING;
    MankeyStart activity;
    WebView webView;
    ShadowWebView web;

    @Before
    public void showLanding() throws Exception {
        AppHost.serve(1, LANDING);
        activity = AppHost.launch(null);
        // Loads asked for before the Browser exists wait in the queue.
        Globals.urlLoader.load("http://127.0.0.1:8099/a");
        // Queued as a redirect, so it is the only pending entry with isRedirect set.
        Globals.urlLoader.redirect("http://127.0.0.1:8099/b");
        // The conversion brings the landing page, which settle must report as the visible web
        // content.
        AppHost.convert(AppHost.conversion("Spring Sale", "fb_ads", "set 1"));
        assertEquals("web " + LANDING, AppHost.settle(activity));
        webView = Globals.browser.webView;
        web = shadowOf(webView);
    }

    @After
    public void stopServer() {
        AppHost.stopServing();
    }

    @Test
    public void queuedLoadsReplayInOrderAndPageLinksGoThroughTheLoader() {
        // Order follows setup: the load, the redirect, then the landing page from the conversion.
        String[] queued = {"http://127.0.0.1:8099/a", "http://127.0.0.1:8099/b", LANDING};
        for (int i = 0; i < queued.length; i++) {
            UrlLoader.PendingLoad load = Globals.urlLoader.pending.get(i);
            assertEquals(queued[i], load.url);
            assertEquals(i == 1, load.isRedirect);
        }
        // True means the client handled the link itself, and the loader's load is what shows up as
        // the last loaded URL.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:8099/next"));
        assertEquals("http://127.0.0.1:8099/next", web.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        // Two history entries make the first back press a page step rather than a close.
        web.pushEntryToHistory(LANDING);
        web.pushEntryToHistory("http://127.0.0.1:8099/next");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After one goBack, only one entry is left, so the count stays at 1 and the activity
        // finishes and kills its process.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void fileRequestReturnsTheChosenFileToThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final Uri file = Uri.parse("content://files/1");
        // A one-slot array lets the lambda keep the value the page callback receives.
        final Uri[][] chosen = new Uri[1][];
        // Two rounds: OK must hand the page the file, and cancel must hand it null, even though
        // the result intent still carries the file.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            web.getWebChromeClient().onShowFileChooser(webView, value -> chosen[0] = value, null);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
            shadowOf(activity).receiveResult(request.intent, result, new Intent().setData(file));
            assertArrayEquals(result == Activity.RESULT_OK ? new Uri[]{file} : null, chosen[0]);
        }
    }

    @Test
    public void mainPageFailureShowsNoConnectionOrStartsTheGame() {
        // With an auto-login saved, a failed main page shows the no-connection state.
        Globals.userPrefs.saveAutoLogin(LANDING);
        web.getWebViewClient().onReceivedError(webView, -2, "unreachable", LANDING);
        assertEquals("no connection", AppHost.shows(activity));

        // With no auto-login, the same failure opens the game player instead.
        Globals.userPrefs.clearAutoLogin();
        web.getWebViewClient().onReceivedError(webView, -2, "unreachable", LANDING);
        assertEquals("started .PTPlayer", AppHost.shows(activity));
    }

    @Test
    public void finishedPageIsSavedForAutoLoginUnlessBlockedOnce() {
        // The block applies once: the first finished page is not saved, and the next one is.
        com.zalnodex.server.Browser.setBlockALCheckOnce(true);
        web.getWebViewClient().onPageFinished(webView, LANDING);
        assertFalse(Globals.userPrefs.hasAutoLogin());
        web.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8099/next");
        assertEquals("http://127.0.0.1:8099/next", Globals.userPrefs.getAutoLogin());
    }
}

package com.dorvilix.CrazyMonkeyResidentClassik;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.zalnodex.server.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.tracking.ConversionTracker;
import app.tracking.Globals;
import app.tracking.LoadingFragment;
import standin.AppServer;

/**
 * Starts the app in its host, Robolectric, as Android would, and prints what it shows (README):
 * mvn -q test -Dtest=AppHost [-Doffline=true] [-DlaunchURL=URL]. The host's part is the network
 * state and AppsFlyer's conversion callback; the tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static HttpServer server;

    @Test
    public void start() {
        setNetwork(!Boolean.getBoolean("offline"));
        MankeyStart activity = launch(System.getProperty("launchURL"));
        convert(conversion("Spring Sale", "fb_ads", "set 1"));
        System.out.println("The app shows: " + settle(activity));
    }

    /** The stand-in server on the settings' port, answering with this version and URL. */
    public static void serve(int version, String url) throws Exception {
        stopServing();
        server = AppServer.start(8099, version, url);
    }

    public static void stopServing() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** Launches MankeyStart with a fresh process's static state. */
    public static MankeyStart launch(String launchUrl) {
        Globals.loadingLocks.addAll(Arrays.asList("acquisition", "fragment"));
        Globals.browser = null;
        ConversionTracker.installCount = 0;
        Browser.blockALCheckOnce = false;
        AppServer.requests.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The config task reads settings only: run it at once rather than racing the start.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MankeyStart.class);
        if (launchUrl != null)
            intent.putExtra("launchURL", launchUrl);
        return Robolectric.buildActivity(MankeyStart.class, intent).setup().get();
    }

    public static Map<String, Object> conversion(String campaign, String mediaSource, String adset) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("af_status", "Non-organic");
        data.put("campaign", campaign);
        data.put("media_source", mediaSource);
        data.put("adset", adset);
        return data;
    }

    /** Delivers AppsFlyer's conversion callback. */
    public static void convert(Map<String, Object> data) {
        Globals.referralManager.getConversionListener().onConversionDataSuccess(data);
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main thread until the app shows an outcome, at most ten seconds. */
    public static String settle(final MankeyStart activity) {
        waitFor(() -> shows(activity) != null);
        return shows(activity);
    }

    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean())
                sleep();
        }
    }

    public static String shows(MankeyStart activity) {
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null)
            return "started " + started.getComponent().getShortClassName();
        if (activity.findViewById(R.id.no_connection_layer).getVisibility() == View.VISIBLE)
            return "no connection";
        if (Globals.browser != null)
            return "web " + shadowOf(Globals.browser.webView).getLastLoadedUrl();
        LoadingFragment loading = activity.loadingFragment;
        if (loading != null && loading.errorImage != null && loading.errorImage.getVisibility() == View.VISIBLE)
            return "loading error";
        return null;
    }

    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

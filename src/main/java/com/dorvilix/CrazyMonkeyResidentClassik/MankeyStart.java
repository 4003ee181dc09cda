/*
 * Entry activity that shows a full-screen loading fragment, sets up the shared Globals objects,
 * then either shows a web page in a BrowserFragment or falls back to the PTPlayer activity.
 * onCreate fills Globals, adds LoadingFragment, starts ConfigTask and calls connectToServer only
 * when Globals.loadingLocks is empty; otherwise each releaseLoadingLock removes one key, and
 * emptying the set calls startConnection. connectToServer either loads launchUrl directly or sends
 * a Retrofit connect request whose result is handled by ConnectCallback. Failure callbacks pick
 * between an error display and PTPlayer, depending on whether UserPrefs holds an auto-login.
 * System bars are re-hidden by runnables posted to the handler.
 */
package com.dorvilix.CrazyMonkeyResidentClassik;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalnodex.server.Browser;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.tracking.AdController;
import app.tracking.BrowserFragment;
import app.tracking.core.ConnectCallback;
import app.tracking.ErrorImageRunnable;
import app.tracking.Globals;
import app.tracking.LoadingFragment;
import app.tracking.ProgressTimerTask;
import app.tracking.ServerClient;
import app.tracking.UrlLoader;
import app.tracking.UserPrefs;
import app.tracking.WebViewHost;
import app.tracking.core.api.ApiService;
import app.tracking.core.tasks.ConfigTask;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.util.Timer;

public class MankeyStart extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Browser.PageListener, Globals.FragmentAttachListener, AdController.AdHostCallbacks, UserPrefs.SessionListener {
    public static final String TAG = MankeyStart.class.getSimpleName();
    public View rootView;
    /**
     * Created with the activity, so it posts to the thread that built it; both runnables below run
     * through it.
     */
    public final Handler handler = new Handler();

    /**
     * Hides status and navigation bars in sticky immersive mode. It reads rootView, which is
     * assigned in onCreate before anything posts this runnable.
     */
    public final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Posted by scheduleSystemUiHide; it hides the action bar, then queues hideSystemUiRunnable
     * 300 ms later.
     */
    public final Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideActionBar(MankeyStart.this);
        }
    };

    /**
     * Replaced on retry and set to null when the no-connection layer is shown; isReady treats null
     * as ready.
     */
    public LoadingFragment loadingFragment = null;
    public BrowserFragment browserFragment = null;

    /**
     * Held while permission request 100 is open; pendingRequestCode also routes the matching
     * onActivityResult to the WebViewHost. -1 means nothing is pending.
     */
    public Intent pendingIntent = null;
    public int pendingRequestCode = -1;
    /**
     * Page loaded once the browser view reports CFG; connectToServer sets it from launchUrl.
     */
    public String currentUrl = "";
    /**
     * Taken from the "launchURL" intent extra; when non-empty, the server request is skipped.
     */
    public String launchUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.main_update);

        rootView = findViewById(R.id.container);
        loadingFragment = new LoadingFragment();
        browserFragment = new BrowserFragment();

        // Order matters: AdController takes the UrlLoader, and ServerClient takes the
        // AdController.
        Globals.appContext = this;
        Globals.userPrefs = new UserPrefs(this);
        Globals.urlLoader = new UrlLoader();
        Globals.adController = new AdController(this, Globals.urlLoader);
        Globals.serverClient = new ServerClient(this, Globals.adController);
        // loginMode is 1 when an auto-login is saved, else 0.
        Globals.adController.loginMode = Globals.userPrefs.hasAutoLogin() ? 1 : 0;

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_holder, loadingFragment);
        transaction.commit();
        // When the bars become visible again, they are hidden after 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                scheduleSystemUiHide(500);
                            }
                        }
                    });
        }

        // Retry swaps the locks: it adds "fragment" and drops "acquisition". If the set held only
        // "acquisition", one key is left, so startConnection waits until the new fragment's view
        // reports FRAGMENT and releases "fragment".
        Button connectionRetryBtn = findViewById(R.id.button_try_connect);
        connectionRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoConnectionVisible(false);
                loadingFragment = new LoadingFragment();
                Globals.loadingLocks.add("fragment");
                releaseLoadingLock("acquisition");

                // The cast requires the manifest's application class to be PTApplication.
                PTApplication app = (PTApplication) getApplication();
                app.startAppsFlyerTracking();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_holder, loadingFragment);
                transaction.commit();
            }
        });

        launchUrl = getIntent().getStringExtra("launchURL");

        // register for session updates only once
        UserPrefs userPrefs = Globals.userPrefs;
        // Compares references on a snapshot array so this activity appears in the shared listener
        // list only once.
        UserPrefs.SessionListener[] listeners = userPrefs.sessionListeners.toArray(
                new UserPrefs.SessionListener[userPrefs.sessionListeners.size()]);
        boolean registered = false;
        for (UserPrefs.SessionListener listener : listeners) {
            if (listener == this) {
                registered = true;
                break;
            }
        }
        if (!registered) {
            userPrefs.sessionListeners.add(this);
        }
        Globals.referralManager.register(this);

        // The thread-pool executor lets this task run alongside other AsyncTasks; before API 11
        // the plain execute is used.
        AsyncTask<Void, Void, String> task = new ConfigTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();

        // Connects at once only when no lock is outstanding; otherwise the final
        // releaseLoadingLock starts the connection.
        if (Globals.loadingLocks.size() == 0) {
            connectToServer();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * This activity finishes before PTPlayer starts, so it is not left under the player.
     */
    public final void openPlayerActivity() {
        Intent intent = new Intent(getBaseContext(), PTPlayer.class);
        finish();
        startActivity(intent);
    }

    public static void hideActionBar(MankeyStart activity) {
        final androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        activity.handler.postDelayed(activity.hideSystemUiRunnable, 300);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        Browser browser = Globals.browser;
        // The browser consumes Back when it can go back; otherwise BackPressHandler runs and, with
        // an empty fragment back stack, the whole process is killed.
        if (browser != null && browser.canGoBack() && Globals.browser.handleBackPressed()) {
            return;
        }
        BackPressHandler.handle();
        int fragments = getSupportFragmentManager().getBackStackEntryCount();
        if (fragments == 0) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Hides the bars again 100 ms after every resume.
        scheduleSystemUiHide(100);

        Log.d("app", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("app", "onPause");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setLandscapeIconVisible(newConfig.orientation);
    }

    @Override
    public void onFragmentAttached(Globals.LoadState state) {
        switch (state) {
            case FRAGMENT:

                break;
        }
    }

    @Override
    public void onFragmentViewCreated(Globals.LoadState state) {
        switch (state) {
            case FRAGMENT:
                if (!Globals.isNetworkConnected()) startConnection();
                else releaseLoadingLock("fragment");

                break;
            case HOST:

                break;
            case CFG:
                Globals.browser.loadUrlWithListener(currentUrl, this);

                break;
        }
    }

    @Override
    public void onUrlChanged(String url) {
        // Detaches right away, so only the first URL change reaches this activity.
        Globals.browser.clearPageListener(this);
    }

    @Override
    public void setVersion(int version) {
        SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
        if (prefs.getInt("ver", -1) != version) {
            prefs.edit().putInt("ver", version).commit();

            Globals.userPrefs.clearAutoLogin();
            CookieManager.getInstance().removeAllCookie();
        }
    }

    /**
     * With a network it connects and ticks the loading progress every 100 ms from 0 toward 5000.
     * Offline with an auto-login, it shows the no-connection layer and drops loadingFragment;
     * offline without one, it opens the player.
     */
    public void startConnection() {
        if (Globals.isNetworkConnected()) {
            connectToServer();

            LoadingFragment fragment = loadingFragment;
            fragment.maxProgress = 5000;
            fragment.progress = 0;
            fragment.progressTimer = new Timer();
            fragment.progressTimer.scheduleAtFixedRate(new ProgressTimerTask(fragment), 0L, 100L);
        } else {
            if (Globals.userPrefs.hasAutoLogin()) {
                setNoConnectionVisible(true);
                loadingFragment = null;
            } else
                openPlayerActivity();
        }

    }

    @Override
    public void onConnectionFailed() {
        if (!Globals.userPrefs.hasAutoLogin()) {
            hideAd();
        } else {
            LoadingFragment fragment = loadingFragment;
            fragment.getActivity().runOnUiThread(new ErrorImageRunnable(fragment));
        }
    }

    @Override
    public void onLoadFailed() {
        if (!Globals.userPrefs.hasAutoLogin()) {
            openPlayerActivity();
        } else {
            setNoConnectionVisible(true);
        }
    }

    public final void connectToServer() {
        if (launchUrl != null && !launchUrl.isEmpty()) {
            Log.d(TAG, ">>>doPing ignored with saved URL ");
            // A saved launch URL bypasses the server: the browser's one-time block flag is set
            // before the page loads, then the BrowserFragment is added.
            currentUrl = launchUrl;
            Browser.setBlockALCheckOnce(true);
            Globals.urlLoader.loadPage(launchUrl);
            showAd();
            return;
        }

        ServerClient client = Globals.serverClient;
        // prepareConnection runs only when there is no session yet; the callbacks object must be
        // an AdController.
        if (client.session == null) {
            ((AdController) client.callbacks).prepareConnection();
        }
        // Retrofit is rebuilt on every call, with the base URL made from hostConfig's "scheme",
        // "://" and "host_ip". Mode is set before enqueue so ConnectCallback sees MODE_CONNECT.
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.addConverterFactory(ScalarsConverterFactory.create());
        builder.baseUrl(Globals.hostConfig.get("scheme") + "://" + Globals.hostConfig.get("host_ip"));
        builder.client(client.httpClient);
        client.retrofit = builder.build();
        client.mode = ServerClient.Mode.MODE_CONNECT;
        client.retrofit.create(ApiService.class).connect().enqueue(new ConnectCallback(client));

    }

    @Override
    public String resolveUrl(String url) {
        // A saved auto-login URL replaces whatever URL is requested.
        return Globals.userPrefs.hasAutoLogin() ? Globals.userPrefs.getAutoLogin() : url;
    }


    @Override
    public void startIntentForResult(Intent intent, int requestCode, String[] permissions) {
        pendingRequestCode = requestCode;
        if (null != permissions) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissions, 100);
                    pendingIntent = intent;
                    return;
                }
            }
        }

        startActivityForResult(intent, requestCode);

    }

    @Override
    public void showAd() {
        // commitAllowingStateLoss does not throw if this runs after the activity state has been
        // saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frame_holder, browserFragment);
        transaction.commitAllowingStateLoss();

    }

    @Override
    public boolean isReady() {
        if (loadingFragment == null)
            return true;

        if (!Globals.userPrefs.hasAutoLogin())
            return true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingFragment fragment = MankeyStart.this.loadingFragment;
                fragment.getActivity().runOnUiThread(new ErrorImageRunnable(fragment));
            }
        });

        return false;
    }

    @Override
    public String getAppId() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            if (null != token && !token.isEmpty()) {
                return token;
            }
        } catch (IllegalStateException ex) {
            Log.d(TAG, ex.getLocalizedMessage());
        }

        return "ban";
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        scheduleSystemUiHide(100);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.d("app", "onWindowFocusChanged = " + hasFocus);
    }


    public final void scheduleSystemUiHide(int delay) {
        // Removing first collapses repeated calls into one pending hide; the delay is in
        // milliseconds.
        handler.removeCallbacks(hideActionBarRunnable);
        handler.postDelayed(hideActionBarRunnable, delay);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case 100:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(pendingIntent, pendingRequestCode);
                } else {
                    pendingIntent = null;
                    pendingRequestCode = -1;
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result whose code matches the pending one goes to the WebViewHost, if set, instead of
        // super; pendingRequestCode is not reset here.
        if (pendingRequestCode == requestCode) {
            WebViewHost webViewHost = Globals.urlLoader.webViewHost;
            if (webViewHost != null) {
                webViewHost.onActivityResult(requestCode, resultCode, intent);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAutoLoginSaved() {

    }

    @Override
    public void onAutoLoginCleared() {

    }


    @Override
    public void onValueChanged() {
        Log.d(TAG, "onSessionUpdate...");
        Globals.serverClient.scheduleUpdateUserID();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    public void releaseLoadingLock(String key) {
        // Does nothing once the set is empty, so startConnection is not triggered twice. Example:
        // {"fragment", "acquisition"}; releasing "fragment" leaves one key, and releasing
        // "acquisition" empties the set and connects.
        Log.d(TAG, "releaseLockForLoading: " + key);
        if (Globals.loadingLocks.size() > 0) {
            Globals.loadingLocks.remove(key);
            if (Globals.loadingLocks.size() == 0) {
                startConnection();
            }
        }

    }

    public void setLandscapeIconVisible(int orientation) {
        ImageView icon = findViewById(R.id.no_conn_ico_land);
        icon.setVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.INVISIBLE);
    }

    public void setNoConnectionVisible(boolean vis) {
        // GONE removes the layer from layout; showing it also syncs the landscape icon to the
        // current orientation.
        int visi = vis ? View.VISIBLE : View.GONE;
        findViewById(R.id.no_connection_layer).setVisibility(visi);

        if (vis) setLandscapeIconVisible(this.getResources().getConfiguration().orientation);
    }
    public static void runOpenPlayer(MankeyStart activity){
        activity.openPlayerActivity();
    }
    @Override
    public void hideAd() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runOpenPlayer(MankeyStart.this);
            }
        });
    }
}

/*
 * Application class that starts AppsFlyer tracking at process start, using the af_key string
 * resource and the conversion listener from Globals.referralManager. MankeyStart's retry button
 * calls startAppsFlyerTracking to start tracking again.
 */
package com.dorvilix.CrazyMonkeyResidentClassik;

import com.appsflyer.AppsFlyerLib;

import androidx.multidex.MultiDexApplication;

import app.tracking.Globals;

public class PTApplication extends MultiDexApplication{
    @Override
    public void onCreate() {
        super.onCreate();
        initAppsFlyer();
    }

    public final void initAppsFlyer() {
        AppsFlyerLib.getInstance().init(getResources().getString(R.string.af_key), Globals.referralManager.getConversionListener(), this);
        AppsFlyerLib.getInstance().startTracking(this);
    }

    public void startAppsFlyerTracking() {
        // Passes the key again, so this works when called from an activity after process start.
        AppsFlyerLib.getInstance().startTracking(this,getResources().getString(R.string.af_key));
    }
}

/*
 * Restores a referral saved in shared preferences and passes it to its ConversionTracker. The
 * "refferal_lvl" file holds the saved level under "source", and the "REF" file holds the five utm
 * values. updateData reads both.
 */
package app.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReferralManager {
    public static final String[] UTM_KEYS = {"utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content"};
    public final ConversionTracker conversionListener = new ConversionTracker();

    /**
     * A level's ordinal is what gets stored and compared, and HIGHT is the highest.
     */
    public enum ReferralLevel { LOW, MEDIUM, HIGHT }

    public static ReferralManager instance;

    public boolean updateData(Context context) {
        Log.d("ReferralManager", "updateData...");

        SharedPreferences pref = context.getSharedPreferences("refferal_lvl", Context.MODE_PRIVATE);
        int level = pref.getInt("source", -1);
        // A missing level, read as -1, means no referral has been saved yet, so nothing is applied
        // and false is returned.
        if (level < 0)
            return false;
        Map<String, String> data = new LinkedHashMap<String, String>();
        pref = context.getSharedPreferences("REF", Context.MODE_PRIVATE);
        for (String key : UTM_KEYS) {
            // A utm key that was never saved reads as an empty string, so setAttribution receives
            // no nulls from here.
            data.put(key, pref.getString(key, ""));
        }

        conversionListener.setAttribution(data.get("utm_source"),
                data.get("utm_medium"),
                data.get("utm_term"),
                data.get("utm_content"),
                data.get("utm_campaign"));
        Log.d("ReferralManager", "ConversionListener.setMRValue :" + data.get("utm_source"));
        // This sets mediaSource even when setAttribution did nothing because installCount was
        // already nonzero.
        ConversionTracker.mediaSource = data.get("utm_source");
        return true;
    }

    public ConversionTracker getConversionListener() { return conversionListener; }

    /**
     * Applies a referral saved by an earlier run, so a returning user does not wait for AppsFlyer.
     */
    public void register(Activity activity) {
        updateData(activity);
    }
}

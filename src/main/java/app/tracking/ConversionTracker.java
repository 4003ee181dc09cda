/*
 * Receives AppsFlyer conversion callbacks and keeps the results in static fields. Only the first
 * successful callback acts: it records install text, copies the listed attribution keys, and saves
 * campaign and media source as utm values in shared preferences when the HIGHT level outranks the
 * saved one. Globals.referralManager then reloads those values, and the callback either releases
 * the "acquisition" loading lock or builds the user info string for Globals.urlLoader. Later
 * callbacks only log and release the lock.
 */
package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dorvilix.CrazyMonkeyResidentClassik.MankeyStart;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConversionTracker implements AppsFlyerConversionListener {
    public static String installData = "";
    /**
     * Counts handled first callbacks. While it is 0, both onConversionDataSuccess and
     * setAttribution act; once it is 1, they do not repeat their first-time work.
     */
    public static int installCount = 0;
    public static Map<String, String> attributes = new HashMap<String, String>();
    public static String campaign = "none";
    public static String mediaSource = "none";

    /**
     * The LinkedHashMap keeps insertion order, so buildUserInfo always emits the groups as ucnt_,
     * ucmp_, aid_, lid_, uts_, each followed by its keys in the order listed.
     */
    public static Map<String, String[]> prefixKeys = new LinkedHashMap<String, String[]>() {{
        put("ucnt_", new String[]{"af_adset", "adset", "af_channel", "adset_id"});
        put("ucmp_", new String[]{"campaign"});
        put("aid_",  new String[]{"adgroup", "af_ad"});
        put("lid_",  new String[]{"af_siteid"});
        put("uts_",  new String[]{"media_source"});
    }};

    /**
     * When a key has an alias, the alias is written with a "|" before the value, so adset "a"
     * becomes "aid|a|".
     */
    public static Map<String, String> keyAliases = new HashMap<String, String>() {{
        put("adset",      "aid");
        put("af_channel", "source");
        put("adset_id",   "as.id");
    }};

    /**
     * A group listed here writes only its first key when that key is present; how a missing first
     * key is handled is shown in buildUserInfo.
     */
    public static Map<String, Boolean> prefixRequired = new HashMap<String, Boolean>() {{
        put("aid_",  true);
        put("ucnt_", true);
    }};

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        Log.d("ConversionTracker", "onInstallConversionDataLoaded");
        Map<String, String> data = new HashMap<String, String>();

        for (String key: conversionData.keySet()) {
            // String.valueOf turns a null value into the text "null" rather than failing.
            String value = String.valueOf(conversionData.get(key));
            Log.d("ConversionTracker", "attribute: " + key + " = " + value);
            data.put(key, value);
        }

        if (installCount == 0) {
            installData += "Install Type: " + data.get("af_status") + "\n";
            installData += "Media Source: " + data.get("media_source") + "\n";
            installData += "Install Time(GMT): " + data.get("install_time") + "\n";
            installData += "Click Time(GMT): " + data.get("click_time") + "\n";
            installData += "Is First Launch: " + data.get("is_first_launch") + "\n";
            installCount++;
            Log.d("ConversionTracker","setInstallData: " + installData);
            updateAttributes(data);
            campaign = data.get("campaign");
            mediaSource = data.get("media_source");

            // Missing values fall back to "none", so the referrer string and event values never
            // hold null.
            if(campaign == null)
                campaign = "none";
            if(mediaSource == null)
                mediaSource = "none";

            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("status", campaign);
            eventValue.put("media_source", mediaSource);

            String referrerString = "utm_source=" + Uri.encode(mediaSource);
            referrerString += "&utm_campaign=" + Uri.encode(campaign);

            Context context = Globals.appContext;
            ReferralManager.ReferralLevel level = ReferralManager.ReferralLevel.HIGHT;
            Log.d("ReferralManager", "obtainReffererString: " + referrerString);

            SharedPreferences pref = context.getSharedPreferences("refferal_lvl", Context.MODE_PRIVATE);
            int prior = pref.getInt("source", -1);

            // HIGHT has ordinal 2 and an unset level reads as -1, so this block runs only when the
            // saved level is below 2. After it runs it saves 2, so later runs skip it.
            if (level.ordinal() > prior) {
                // Try to parse
                try {
                    Map<String, String> params = new LinkedHashMap<String, String>();
                    for (String param : referrerString.split("&")) {
                        int pos = param.indexOf("=");
                        String key = URLDecoder.decode(param.substring(0, pos), "UTF-8");
                        String value = URLDecoder.decode(param.substring(pos + 1), "UTF-8");
                        params.put(key, value);
                    }

                    pref = context.getSharedPreferences("REF", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // Only utm_source and utm_campaign occur in the parsed string, so the other
                    // utm keys keep any value they already had in "REF".
                    for (String key : ReferralManager.UTM_KEYS) {
                        String buf = params.get(key);
                        if (buf != null) {
                            editor.putString(key, buf);
                        }
                    }
                    editor.commit();
                } catch (UnsupportedEncodingException e) {
                    Log.e("Referrer Error", e.getMessage());
                }
                Log.d("ReferralManager", "obtainReffererString save with prior:" + level);
                pref = context.getSharedPreferences("refferal_lvl", Context.MODE_PRIVATE);
                pref.edit().putInt("source", level.ordinal()).commit();
            }

            // installCount is already 1 at this point, so the setAttribution call inside
            // updateData returns without doing anything; in effect only mediaSource is reset from
            // the stored utm_source.
            Globals.referralManager.updateData(Globals.appContext);

            // With a lock still held, the lock is released; otherwise the loader gets the user
            // info string directly.
            if(Globals.loadingLocks.size() > 0)
                ((MankeyStart)Globals.appContext).releaseLoadingLock("acquisition");
            else
                Globals.urlLoader.userInfo = buildUserInfo();

            AppsFlyerLib.getInstance().trackEvent(Globals.appContext, "info", eventValue);
        } else {
            for (Map.Entry<String, String> entry: data.entrySet()) {
                Log.d("ConversionTracker",">>>setInstallData: " + entry.getKey() + "=" + entry.getValue());
            }
            ((MankeyStart)Globals.appContext).releaseLoadingLock("acquisition");
        }
    }

    public static String buildUserInfo() {
        String info = "";
        for (Map.Entry<String, String[]> entry: prefixKeys.entrySet()) {
            String groupName  = entry.getKey();
            String[] groupKeys = entry.getValue();

            info += groupName;

            // Only the first key of a required group is special. If it is present it is written
            // alone and ends the group. If it is missing it is skipped with no "0", and the
            // remaining keys are handled like those of an ordinary group.
            boolean required = prefixRequired.containsKey(groupName);

            for (String k: groupKeys) {
                // Example: attributes {af_adset: "x", campaign: "Summer Sale"} gives
                // "ucnt_x_ucmp_Summer_Sale_aid_0_lid_0_uts_0". The aid_ group skips the missing
                // adgroup and writes "0" for af_ad.
                boolean hasValue = attributes.containsKey(k);

                if(required) {
                    if(hasValue) {
                        info += (keyAliases.containsKey(k) ? keyAliases.get(k) + "|" : "") + attributes.get(k) + "|";
                        required = false;
                        break;
                    } else
                        required = false;
                } else if(hasValue) {
                    info += (keyAliases.containsKey(k) ? keyAliases.get(k) + "|" : "") + attributes.get(k) + "|";
                } else {
                    info += "0|";
                }
            }

            // Each group's trailing "|" is dropped and a "_" separator is added.
            info = info.replaceAll("\\|$", "") + "_";
        }

        // The last separator is removed, and every space or "%20" becomes "_", so the values
        // cannot break the string apart.
        info = info.replaceAll("_$", "").replaceAll("%20| ", "_");
        Log.d("ConversionTracker",">>>GetUserInfo: " + info);
        return info;
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> conversionData) {
        Log.d("ConversionTracker", "onAppOpenAttribution");

        for (String key: conversionData.keySet()) {
            String value = conversionData.get(key);
            Log.d("ConversionTracker", "attribute: " + key + " = " + value);
        }
    }

    @Override
    public void onConversionDataFail(String errorMessage) {
        Log.d("ConversionTracker", "error getting conversion data: " + errorMessage);
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        Log.d("AppsFlyerLib", "error onAttributionFailure : " + errorMessage);
    }


    /**
     * This acts only before any conversion callback has been handled. source is stored even when
     * it is null, while the other null arguments are left out.
     */
    public void setAttribution(String source, String medium, String term, String content, String name) {
        if (installCount == 0) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("media_source", source);
            if(medium != null) data.put("medium", medium);
            if(term != null) data.put("term", term);
            if(content != null) data.put("content", content);
            if(name != null) data.put("campaign", name);

            updateAttributes(data);

            ((MankeyStart)Globals.appContext).releaseLoadingLock("acquisition");
        }
    }

    /**
     * The map is cleared first, then only keys named in prefixKeys are copied. Fields such as
     * medium, term and content are therefore dropped.
     */
    public final void updateAttributes(Map<String, String> conversionData) {
        attributes.clear();

        for (Map.Entry<String, String[]> entry: prefixKeys.entrySet()) {
            String[] groupKeys = entry.getValue();

            for (String k: groupKeys) {
                if(conversionData.containsKey(k))
                    attributes.put(k, conversionData.get(k));
            }
        }
    }
}

package app.tracking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnodex.server.Browser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's shared state. The connection starts once every loading lock in loadingLocks is
 * released.
 */
public class Globals {
    public enum LoadState { FRAGMENT, HOST, CFG, BROWSER }

    public interface FragmentAttachListener {
        void onFragmentAttached(LoadState state);

        void onFragmentViewCreated(LoadState state);
    }

    public static Context appContext;
    public static UserPrefs userPrefs;
    public static UrlLoader urlLoader;
    public static AdController adController;
    public static ServerClient serverClient;
    public static ReferralManager referralManager = new ReferralManager();
    public static Browser browser;
    public static Set<String> loadingLocks = new HashSet<String>(Arrays.asList("acquisition", "fragment"));
    /** "scheme" and "host_ip", filled by ConfigTask. */
    public static Map<String, String> hostConfig = new HashMap<String, String>();

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

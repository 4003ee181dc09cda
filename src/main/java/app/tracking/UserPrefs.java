package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The auto-login URL, kept in the "login" preferences. Listeners hear each change.
 */
public class UserPrefs {
    public interface SessionListener {
        void onValueChanged();

        void onAutoLoginSaved();

        void onAutoLoginCleared();
    }

    public final List<SessionListener> sessionListeners = new ArrayList<SessionListener>();
    public final SharedPreferences prefs;

    public UserPrefs(Context context) {
        prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    public boolean hasAutoLogin() {
        return prefs.contains("auto_login");
    }

    public String getAutoLogin() {
        return prefs.getString("auto_login", null);
    }

    public void saveAutoLogin(String url) {
        if (url.equals(getAutoLogin()))
            return;
        prefs.edit().putString("auto_login", url).commit();
        for (SessionListener listener : sessionListeners) {
            listener.onAutoLoginSaved();
            listener.onValueChanged();
        }
    }

    public void clearAutoLogin() {
        if (!hasAutoLogin())
            return;
        prefs.edit().remove("auto_login").commit();
        for (SessionListener listener : sessionListeners) {
            listener.onAutoLoginCleared();
            listener.onValueChanged();
        }
    }
}

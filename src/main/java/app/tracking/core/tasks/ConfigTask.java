package app.tracking.core.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvilix.CrazyMonkeyResidentClassik.R;

import app.tracking.Globals;

/**
 * Reads the server's address from the app's settings into Globals.hostConfig.
 */
public class ConfigTask extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... params) {
        Context context = Globals.appContext;
        Globals.hostConfig.put("scheme", context.getString(R.string.scheme));
        Globals.hostConfig.put("host_ip", context.getString(R.string.host_ip));
        return Globals.hostConfig.get("host_ip");
    }
}

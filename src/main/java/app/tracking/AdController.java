package app.tracking;

import android.content.Intent;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Turns the server's answer into what the host shows. The answer is plain "key=value" lines:
 * "version" (a number), "session" and, for web content, "url".
 */
public class AdController {
    public interface AdHostCallbacks {
        void setVersion(int version);

        void onConnectionFailed();

        void onLoadFailed();

        String resolveUrl(String url);

        void startIntentForResult(Intent intent, int requestCode, String[] permissions);

        void showAd();

        boolean isReady();

        String getAppId();

        void hideAd();
    }

    public final AdHostCallbacks host;
    public final UrlLoader urlLoader;
    /** 1 when the user has an auto-login URL, else 0. Sent with every request. */
    public int loginMode;
    /** Sent with every request once prepareConnection has run. */
    public String appId;

    public AdController(AdHostCallbacks host, UrlLoader urlLoader) {
        this.host = host;
        this.urlLoader = urlLoader;
    }

    public void prepareConnection() {
        appId = host.getAppId();
    }

    public void onAnswer(ServerClient client, String answer) throws IOException {
        Properties values = new Properties();
        values.load(new StringReader(answer));
        client.session = values.getProperty("session");
        host.setVersion(Integer.parseInt(values.getProperty("version", "0")));
        String url = values.getProperty("url");
        if (url != null) {
            urlLoader.loadPage(url);
            host.showAd();
        } else if (host.isReady()) {
            host.hideAd();
        }
    }

    public void onFailure() {
        host.onConnectionFailed();
    }
}

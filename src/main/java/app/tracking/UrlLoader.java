package app.tracking;

import android.net.Uri;

import com.zalnodex.server.Browser;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends loads to the attached Browser, or queues them until BrowserFragment attaches one.
 */
public class UrlLoader {
    public static class PendingLoad {
        public final String url;
        public final boolean isRedirect;

        public PendingLoad(String url, boolean isRedirect) {
            this.url = url;
            this.isRedirect = isRedirect;
        }
    }

    public Browser view;
    public final List<PendingLoad> pending = new ArrayList<PendingLoad>();
    /** ConversionTracker.buildUserInfo's string, sent with the page URL once set. */
    public String userInfo;
    /** The host of the page that asked for a file last. */
    public WebViewHost webViewHost;

    public void load(String url) {
        if (view == null)
            pending.add(new PendingLoad(url, false));
        else
            view.loadUrlWithListener(url, null);
    }

    public void redirect(String url) {
        if (view == null)
            pending.add(new PendingLoad(url, true));
        else
            view.webView.loadUrl(url);
    }

    /**
     * A saved auto-login URL wins over the given one.
     */
    public void loadPage(String url) {
        url = Globals.adController.host.resolveUrl(url);
        if (userInfo != null)
            url = Uri.parse(url).buildUpon().appendQueryParameter("info", userInfo).build().toString();
        load(url);
    }
}

/*
 * A WebView that also implements KeyHandler and adds nothing else.
 */
package app.tracking;

import android.content.Context;
import android.webkit.WebView;

public class BrowserWebView extends WebView implements KeyHandler {
    public BrowserWebView(Context context) {
        super(context);
    }
}

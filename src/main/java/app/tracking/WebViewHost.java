package app.tracking;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Lets a page pick a file: the host starts the chooser and hands its result back here.
 */
public class WebViewHost extends WebChromeClient {
    public static final int FILE_CHOOSER_REQUEST = 1;
    public ValueCallback<Uri[]> filePathCallback;

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        filePathCallback = callback;
        Globals.urlLoader.webViewHost = this;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        Globals.adController.host.startIntentForResult(intent, FILE_CHOOSER_REQUEST,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri file = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        filePathCallback.onReceiveValue(file == null ? null : new Uri[]{file});
        filePathCallback = null;
    }
}

package com.zalnodex.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.tracking.BrowserWebView;
import app.tracking.Globals;
import app.tracking.KeyHandler;
import app.tracking.UrlLoader;
import app.tracking.WebViewHost;

/**
 * The web content view. It holds a BrowserWebView, made in code, and forwards the page's own
 * navigation to the attached UrlLoader.
 */
public class Browser extends FrameLayout {
    public interface PageListener {
        void onUrlChanged(String url);
    }

    /** Skips saving the next finished page as the auto-login URL. */
    public static boolean blockALCheckOnce = false;

    public final BrowserWebView webView;
    public UrlLoader redirector;
    public PageListener pageListener;

    public Browser(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new BrowserWebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (redirector == null)
                    return false;
                redirector.redirect(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pageListener != null)
                    pageListener.onUrlChanged(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The auto-login check: the page the user reached is where the next start goes.
                if (blockALCheckOnce)
                    blockALCheckOnce = false;
                else
                    Globals.userPrefs.saveAutoLogin(url);
            }

            // Called for the main page only.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Globals.adController.host.onLoadFailed();
            }
        });
        webView.setWebChromeClient(new WebViewHost());
        addView(webView);
    }

    public static void enableTracing() {
        WebView.setWebContentsDebuggingEnabled(true);
    }

    public static void setBlockALCheckOnce(boolean block) {
        blockALCheckOnce = block;
    }

    public void setRedirector(UrlLoader loader) {
        redirector = loader;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public boolean handleBackPressed() {
        KeyHandler keys = webView;
        if (!keys.canGoBack())
            return false;
        keys.goBack();
        return true;
    }

    public void loadUrlWithListener(String url, PageListener listener) {
        pageListener = listener;
        webView.loadUrl(url);
    }

    public void clearPageListener(PageListener listener) {
        if (pageListener == listener)
            pageListener = null;
    }
}

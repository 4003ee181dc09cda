package app.tracking;

/**
 * Back navigation, as WebView already offers it.
 */
public interface KeyHandler {
    boolean canGoBack();

    void goBack();
}

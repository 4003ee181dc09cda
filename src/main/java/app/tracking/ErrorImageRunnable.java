package app.tracking;

import android.view.View;

/**
 * Stops the loading progress and shows the error image. Runs on the UI thread.
 */
public class ErrorImageRunnable implements Runnable {
    public final LoadingFragment fragment;

    public ErrorImageRunnable(LoadingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.progressTimer != null)
            fragment.progressTimer.cancel();
        fragment.errorImage.setVisibility(View.VISIBLE);
    }
}

package app.tracking;

import java.util.TimerTask;

/**
 * One tick of the loading progress: progress counts the milliseconds of the 100 ms ticks, up to
 * maxProgress.
 */
public class ProgressTimerTask extends TimerTask {
    public final LoadingFragment fragment;

    public ProgressTimerTask(LoadingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.progress = Math.min(fragment.progress + 100, fragment.maxProgress);
        fragment.progressBar.setMax(fragment.maxProgress);
        fragment.progressBar.setProgress(fragment.progress);
    }
}

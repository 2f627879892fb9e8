/*
 * Drives a ProgressBar from progress updates, showing it only while enabled and only while
 * progress lies strictly between zero and the bar's maximum.
 */
package valnonix.apps.vd.progress;

import android.view.View;
import android.widget.ProgressBar;

public class ProgressBarController implements ProgressTracker {
    private ProgressBar progressBar;
    private boolean enabled;

    public ProgressBarController(ProgressBar progressBar) {
        this.progressBar = progressBar;
        this.enabled = true;
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        // disable hides the bar at once, but enable does not show it again; the bar reappears on
        // the next setProgress.
        hide();
    }

    public void show() {
        if (enabled) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        // Hiding ignores the enabled flag; INVISIBLE keeps the bar's layout space.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        refreshVisibility();
    }

    private void refreshVisibility() {
        if (isInProgress()) {
            show();
        } else {
            hide();
        }
    }

    private boolean isInProgress() {
        // With a max of 100, progress 0 or 100 hides the bar and 50 shows it.
        return progressBar.getProgress() > 0 && progressBar.getProgress() < progressBar.getMax();
    }

}

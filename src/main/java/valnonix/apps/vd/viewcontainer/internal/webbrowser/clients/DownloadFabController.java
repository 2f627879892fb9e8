package valnonix.apps.vd.viewcontainer.internal.webbrowser.clients;

import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

/**
 * Shows, hides and tints the download FAB from the current tab's media and whether it was seen.
 */
public class DownloadFabController {
    private MasterActivity activity;
    private TabManager tabManager;
    private FloatingActionButton fab;
    private Animation showAnimation;
    private Animation hideAnimation;
    private boolean hadMedia;
    private DownloadSheet sheet;

    public DownloadFabController(MasterActivity activity,
                                 View parent,
                                 TabManager tabManager,
                                 DownloadSheet sheet) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.sheet = sheet;
        this.hadMedia = false;

        fab = parent.findViewById(R.id.downloadButton);
        fab.setOnClickListener(new FabClickListener());

        showAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_fab_from_bottom_appear);
        hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.anim_fab_to_bottom_disappear);
    }

    public void showIfAvailable() {
        if (tabManager.hasMedia()) {
            fab.setVisibility(View.VISIBLE);
            fab.startAnimation(showAnimation);
        }
    }

    public void onMediaChanged() {
        tabManager.setMediaSeen(false);
        updateState();
    }

    public void refresh() {
        updateState();
    }

    private void updateState() {
        boolean hasMedia = tabManager.hasMedia();

        // Animates only on a change, so repeated refreshes do not replay the show or hide
        // animation.
        if (hasMedia != hadMedia) {
            if (tabManager.hasMedia()) {
                fab.setVisibility(View.VISIBLE);
                fab.startAnimation(showAnimation);
            } else {
                fab.setVisibility(View.GONE);
                fab.startAnimation(hideAnimation);
            }
        }

        // The tint is applied on every call, even without a visibility change, since the seen state
        // can change on its own.
        updateTint();
        hadMedia = hasMedia;
    }

    private void updateTint() {
        ColorStateList color = ColorStateList.valueOf(ContextCompat.getColor(activity, getTintColor()));

        fab.setBackgroundTintList(color);
    }

    private int getTintColor() {
        // Uses the plain tint once the media was seen or when nothing is available, and the "new
        // download" tint otherwise.
        return tabManager.isMediaSeen() || !tabManager.hasMedia()
                ? R.color.browserDownloadButtonColorTint
                : R.color.browserNewDownloadButtonColorTint;
    }

    private class FabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The media counts as unseen again in onMediaChanged.
            tabManager.setMediaSeen(true);

            // With a single media entry, that entry is started directly and the sheet is
            // skipped.
            if (tabManager.getMediaCount() == 1) {
                DownloadStarter downloader = new DownloadStarter(activity);
                downloader.start(tabManager.getMedia().get(0));
            } else {
                sheet.show();
            }

            updateTint();
        }
    }
}

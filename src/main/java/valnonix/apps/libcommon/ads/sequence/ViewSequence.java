package valnonix.apps.libcommon.ads.sequence;

import valnonix.apps.libcommon.ads.view.AdSwitchListener;

import java.util.ArrayList;
import java.util.List;

public class ViewSequence implements AdManager {
    private List<AdManager> children = new ArrayList<AdManager>(4);
    private int currentIndex = 0;

    /**
     * A child signals it is finished through this listener, which advances the sequence to the
     * next child.
     */
    protected AdSwitchListener listener = new AdSwitchListener() {
        @Override
        public void onSwitchRequested() {
            ViewSequence.this.onChildFinished();
        }
    };

    @Override
    public void load() {
        AdManager current = currentChild();
        if (current != null) current.load();
    }

    @Override
    public void activate() {
        AdManager current = currentChild();
        if (current != null) current.activate();
    }

    @Override
    public void deactivate() {
        AdManager current = currentChild();
        if (current != null) current.deactivate();
    }

    @Override
    public void pause() {
        AdManager current = currentChild();
        if (current != null) current.pause();
    }

    @Override
    public void resume() {
        AdManager current = currentChild();
        if (current != null) current.resume();
    }

    /**
     * Every child not yet finished is paused before being destroyed (finished ones were destroyed
     * when the sequence moved past them), then the list is cleared so the sequence is empty
     * afterwards.
     */
    @Override
    public void destroy() {
        for (AdManager child : children.subList(currentIndex, children.size())) {
            child.pause();
            child.destroy();
        }
        reset();
    }

    protected void addChild(AdManager adView) {
        children.add(adView);
    }

    private void reset() {
        currentIndex = 0;
        children.clear();
    }

    private AdManager currentChild() {
        // Past the last child this returns null, which turns all lifecycle calls into no-ops.
        return currentIndex < children.size() ? children.get(currentIndex) : null;
    }

    // Tears down the finished child and starts the next one, if any
    private void onChildFinished() {
        // The guard stops the index from moving past the end when a finished signal arrives after
        // the last child.
        if (currentIndex < children.size()) {
            currentChild().pause();
            currentChild().destroy();
            currentIndex++;
        }

        if (currentIndex < children.size()) {
            // The next child is resumed before it is started, matching the paused state its
            // predecessor was left in.
            currentChild().resume();
            currentChild().load();
        }
    }
}

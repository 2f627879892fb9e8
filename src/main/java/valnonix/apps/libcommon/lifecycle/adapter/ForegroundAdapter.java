/*
 * Wraps a ForegroundListener as an ActivityListener so it fits in the tracker's listener list,
 * forwarding only foreground and background events. matchesListener compares by identity, which
 * the tracker uses to find and remove the wrapper.
 */
package valnonix.apps.libcommon.lifecycle.adapter;

import valnonix.apps.libcommon.lifecycle.listener.ForegroundListener;

public class ForegroundAdapter extends ActivityListenerAdapter {

    private ForegroundListener listener;

    public ForegroundAdapter(ForegroundListener listener) {
        this.listener = listener;
    }

    public boolean matchesListener(ForegroundListener listener) {
        return this.listener == listener;
    }

    @Override
    public void onForeground() {
        listener.onForeground();
    }

    @Override
    public void onBackground() {
        listener.onBackground();
    }

}

package valnonix.apps.vd.adblock.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Hands the ad-block error broadcasts to the given receiver between start and stop.
 */
public class AdBlockErrorMonitor {
    private Context context;
    private BroadcastReceiver receiver;
    private boolean registered;

    public AdBlockErrorMonitor(Context context, BroadcastReceiver receiver) {
        this.context = context;
        this.receiver = receiver;
    }

    public void start() {
        // The flag keeps a second start from registering the receiver twice.
        if (!registered) {
            context.registerReceiver(receiver, new IntentFilter(AdBlockErrors.ACTION));
            registered = true;
        }
    }

    /**
     * A stop without a start does nothing.
     */
    public void stop() {
        if (registered) {
            // Android's unregisterReceiver throws for a receiver that is not registered, which the
            // flag avoids.
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}

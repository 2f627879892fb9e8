/*
 * Tracks activity lifecycle for the whole app and works out when it moves to the foreground or
 * background. A single static CallbackDispatcher is registered with the Application once.
 * LifecycleTracker instances only add and remove listeners on it, so all instances share one
 * listener list. Each platform callback is forwarded to every listener, and the dispatcher also
 * counts started activities to fire onForeground when the count rises from 0 to 1 and onBackground
 * when it falls back to 0. ForegroundListeners sit in the same list, wrapped in ForegroundAdapter.
 */
package valnonix.apps.libcommon.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.lifecycle.adapter.ActivityCallbacks;
import valnonix.apps.libcommon.lifecycle.adapter.ForegroundAdapter;
import valnonix.apps.libcommon.lifecycle.listener.ActivityListener;
import valnonix.apps.libcommon.lifecycle.listener.ForegroundListener;

public class LifecycleTracker {

    private static CallbackDispatcher callbacks;

    /**
     * Only the first call creates and registers the dispatcher. It must run before any add or
     * remove method, because those dereference the dispatcher, which is null until then.
     */
    public static void register(Application application) {
        if (callbacks == null) {
            callbacks = new CallbackDispatcher();
            application.registerActivityLifecycleCallbacks(callbacks);
        }
    }

    public void addActivityListener(ActivityListener listener) {
        callbacks.addListener(listener);
    }

    public void removeActivityListener(ActivityListener listener) {
        callbacks.removeListener(listener);
    }

    public void addForegroundListener(ForegroundListener listener) {
        callbacks.addForegroundListener(listener);
    }

    public void removeForegroundListener(ForegroundListener listener) {
        callbacks.removeForegroundListener(listener);
    }

    private static class CallbackDispatcher extends ActivityCallbacks {

        /**
         * Holds plain ActivityListeners and ForegroundAdapter wrappers together. Callbacks walk it
         * with for-each, so a listener must not add or remove listeners while it is being
         * notified.
         */
        private List<ActivityListener> listeners = new ArrayList<>();

        // Number of currently started activities; the app is in foreground while it is above zero.
        private int startedCount = 0;

        /**
         * The duplicate check uses equals, whereas foreground listeners are deduplicated by
         * identity through findForegroundAdapter.
         */
        public void addListener(ActivityListener listener) {
            if(!listeners.contains(listener)) listeners.add(listener);
        }

        public void removeListener(ActivityListener listener) {
            listeners.remove(listener);
        }

        public void addForegroundListener(ForegroundListener listener) {
            if(findForegroundAdapter(listener) == null) listeners.add(new ForegroundAdapter(listener));
        }

        public void removeForegroundListener(ForegroundListener listener) {
            ActivityListener adapter = findForegroundAdapter(listener);
            if(adapter != null) listeners.remove(adapter);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for(ActivityListener listener : listeners) {
                listener.onActivityCreated(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            for(ActivityListener listener : listeners) {
                listener.onActivityStarted(activity);
            }

            startedCount++;
            if(startedCount == 1) {
                dispatchForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for(ActivityListener listener : listeners) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for(ActivityListener listener : listeners) {
                listener.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for(ActivityListener listener : listeners) {
                listener.onActivityStopped(activity);
            }

            startedCount--;
            if(startedCount == 0) {
                dispatchBackground();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for(ActivityListener listener : listeners) {
                listener.onActivityDestroyed(activity);
            }
        }

        private void dispatchForeground() {
            for(ActivityListener listener : listeners) {
                listener.onForeground();
            }
        }

        private void dispatchBackground() {
            for(ActivityListener listener : listeners) {
                listener.onBackground();
            }
        }

        /**
         * Linear search for the wrapper around this exact listener instance; returns null if there
         * is none.
         */
        private ActivityListener findForegroundAdapter(ForegroundListener listener) {
            for(ActivityListener it : listeners) {
                if(it instanceof ForegroundAdapter && ((ForegroundAdapter)it).matchesListener(listener)) {
                    return it;
                }
            }
            return null;
        }
    }

}

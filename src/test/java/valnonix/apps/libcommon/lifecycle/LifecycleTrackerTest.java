/*
 * Checks that LifecycleTracker reports foreground when the first activity starts and background
 * only once no activity stays started. Robolectric activity controllers drive the lifecycle on a
 * single registered Application.
 */
package valnonix.apps.libcommon.lifecycle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.lifecycle.listener.ForegroundListener;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTrackerTest
{
    private final List<String> events = new ArrayList<>();
    private final ForegroundListener listener = new ForegroundListener() {
        @Override
        public void onForeground() { events.add("foreground"); }

        @Override
        public void onBackground() { events.add("background"); }
    };

    @Before
    public void registerOnThisApplication() throws Exception
    {
        // The dispatcher is static per process; each test gets a new Application to register on.
        Field callbacks = LifecycleTracker.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        // The field is static, so the receiver passed is null; clearing it lets the register call
        // below act on this test's Application.
        callbacks.set(null, null);
        LifecycleTracker.register(RuntimeEnvironment.getApplication());
    }

    @Test
    public void foregroundWhileAnyActivityIsStarted()
    {
        LifecycleTracker tracker = new LifecycleTracker();
        // Adding the same listener twice still yields one event per change, as the first count of
        // 1 shows.
        tracker.addForegroundListener(listener);
        tracker.addForegroundListener(listener);

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertEquals(1, events.size());
        // Switching activities: the next one starts before the first stops, so no background.
        first.pause();
        // The second activity is resumed before the first stops, so the count of started
        // activities never drops to zero here.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start().resume();
        first.stop();
        assertEquals(1, events.size());
        second.pause().stop();
        // Stopping and then restarting the only activity gives background, then foreground again.
        second.restart().resume();
        second.pause().stop().destroy();
        assertEquals("[foreground, background, foreground, background]", events.toString());

        tracker.removeForegroundListener(listener);
        // After removal, another start and stop reaches the listener no more, so the count stays
        // at 4.
        Robolectric.buildActivity(Activity.class).create().start().stop();
        assertEquals(4, events.size());
    }
}

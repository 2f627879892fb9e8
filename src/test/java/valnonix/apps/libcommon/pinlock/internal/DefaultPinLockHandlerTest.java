/*
 * Drives DefaultPinLockHandler directly with the background, foreground and resume calls that an
 * activity lifecycle sends, and reads the activity it starts from each activity's shadow. Each
 * test begins with a handler that is locked, holds PIN 1234, has a one-hour timeout, starts
 * PinScreen and ignores ShareScreen. A second handler on the same Application sees the first one's
 * stored state.
 */
package valnonix.apps.libcommon.pinlock.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lock engine as vd's PinLockManager sets it up, fed the activity events that
 * LifecycleTracker delivers.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPinLockHandlerTest
{
	public static class PinScreen extends Activity
	{
	}

	public static class ShareScreen extends Activity
	{
	}

	/**
	 * The lock timeout in milliseconds.
	 */
	private static final long HOUR = 3600000;

	private Application app;
	private DefaultPinLockHandler handler;
	private Activity main;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		handler = startHandler(HOUR);
		handler.savePin("1234");
		main = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private DefaultPinLockHandler startHandler(long timeout)
	{
		DefaultPinLockHandler pinLock = new DefaultPinLockHandler(app, PinScreen.class);
		pinLock.setLogoId(42);
		pinLock.setForgotEnabled(true);
		pinLock.setLockTimeout(timeout);
		pinLock.setIgnoredActivity(ShareScreen.class);
		pinLock.lock();
		return pinLock;
	}

	/** Leaves the app and comes back to the main activity, as LifecycleTracker reports it. */
	private Intent comeBack(DefaultPinLockHandler pinLock)
	{
		pinLock.onBackground();
		pinLock.onForeground();
		pinLock.onActivityResumed(main);
		// Null when the handler started nothing.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void comingBackAfterTheTimeoutAsksForThePinOnce()
	{
		// A zero timeout makes any time away count as expired.
		handler.setLockTimeout(0);
		Intent intent = comeBack(handler);
		assertEquals(PinScreen.class.getName(), intent.getComponent().getClassName());
		// The PIN screen is started with type extra 4, the value the other tests expect whenever
		// the handler asks for the PIN.
		assertEquals(4, intent.getIntExtra("type", -1));
		// The PIN screen has not shown yet: a second resume does not start another one.
		handler.onActivityResumed(main);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void comingBackWithinTheTimeoutDoesNotAsk()
	{
		assertNull(comeBack(handler));
		assertNull(comeBack(handler));
	}

	@Test
	public void theLockLeavesThePinAndIgnoredActivitiesAlone()
	{
		// After reset, resuming the PIN screen or the ignored screen starts nothing, while
		// resuming main starts the PIN screen.
		handler.reset();
		Activity pin = Robolectric.buildActivity(PinScreen.class).setup().get();
		Activity share = Robolectric.buildActivity(ShareScreen.class).setup().get();
		handler.onActivityResumed(pin);
		handler.onActivityResumed(share);
		assertNull(shadowOf(pin).getNextStartedActivity());
		assertNull(shadowOf(share).getNextStartedActivity());
		handler.onActivityResumed(main);
		assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("type", -1));
	}

	@Test
	public void wrongPinsCountAttemptsAndKeepTheAppLockedUntilTheRightOne()
	{
		handler.reset();
		// Clears the lock-requested flag so that the next resume of main may start the PIN screen
		// again.
		handler.setLockRequested(false);
		assertFalse(handler.checkPin("0000"));
		assertFalse(handler.checkPin("1243"));
		assertTrue(handler.isAttemptAllowed(3));
		// After two wrong PINs, a limit of 3 still allows an attempt and a limit of 2 does not.
		assertFalse(handler.isAttemptAllowed(2));
		handler.onActivityResumed(main);
		assertEquals(4, shadowOf(main).getNextStartedActivity().getIntExtra("type", -1));

		handler.setLockRequested(false);
		assertTrue(handler.checkPin("1234"));
		// The right PIN clears the failures, so even a limit of 1 allows an attempt, and main is
		// no longer locked.
		assertTrue(handler.isAttemptAllowed(1));
		handler.onActivityResumed(main);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void backingOutOfTheUnlockScreenAsksAgainWhenTheAppComesBack()
	{
		handler.reset();
		handler.setLockRequested(false);
		handler.setUnlockCancelled(true);
		handler.onActivityResumed(main);
		// A cancelled unlock starts nothing on this resume, but the next return to the app asks
		// again even within the hour.
		assertNull(shadowOf(main).getNextStartedActivity());
		// Still within the timeout, but the app was never unlocked.
		assertEquals(4, comeBack(handler).getIntExtra("type", -1));
	}

	@Test
	public void theLockedSessionOutlivesTheProcessAndThePinIsStoredHashed()
	{
		handler.reset();
		DefaultPinLockHandler restarted = startHandler(HOUR);
		assertTrue(restarted.isPinSet());
		// The second handler sees the PIN and the pending lock that the first one stored.
		assertEquals(4, comeBack(restarted).getIntExtra("type", -1));
		assertTrue(restarted.checkPin("1234"));
		// The stored preferences hold no plain copy of the PIN.
		assertFalse(app.getSharedPreferences("pinLockHandlerSettings", Context.MODE_PRIVATE)
				.getAll().toString().contains("1234"));
	}

	@Test
	public void noPromptOnceUnlockedOrWithoutAPin()
	{
		handler.setLockTimeout(0);
		handler.unlock();
		// Once unlocked, nothing asks, even with a zero timeout.
		assertNull(comeBack(handler));

		handler.lock();
		handler.savePin(null);
		assertFalse(handler.isPinSet());
		// Locked but with no PIN, nothing asks.
		assertNull(comeBack(handler));
	}

	@Test
	public void forgotIsOfferedOnlyWhereTheCurrentPinIsAsked()
	{
		assertTrue(handler.isForgotEnabled(4));
		assertTrue(handler.isForgotEnabled(2));
		// Forgot is offered for types 4, 2 and 1 but not for 0 or 3, and only while it is enabled.
		assertTrue(handler.isForgotEnabled(1));
		assertFalse(handler.isForgotEnabled(0));
		assertFalse(handler.isForgotEnabled(3));
		handler.setForgotEnabled(false);
		assertFalse(handler.isForgotEnabled(4));
	}
}

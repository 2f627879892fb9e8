package valnonix.apps.libcommon.pinlock.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import valnonix.apps.libcommon.lifecycle.adapter.ActivityListenerAdapter;
import valnonix.apps.libcommon.pinlock.PinLockHandler;

/**
 * The lock engine. It keeps the PIN (hashed) and the session state in private preferences, and
 * it hears the app's activity events: when the app comes back after the lock timeout, or after
 * reset(), the next activity that resumes starts the PIN activity in unlock mode. lock() and
 * unlock() turn the watching on and off; isPinSet() tells whether a PIN is set.
 */
public class DefaultPinLockHandler extends ActivityListenerAdapter implements PinLockHandler
{
	/**
	 * Values sent in the "type" extra to the PIN activity; isForgotEnabled compares them by
	 * equality.
	 */
	private static final int PIN_TYPE_DISABLE = 1;
	private static final int PIN_TYPE_CHANGE = 2;
	private static final int PIN_TYPE_UNLOCK = 4;

	private static final String PIN_HASH_KEY = "pinLockPinHash";
	/** The app must be unlocked before it is used again. */
	private static final String SESSION_LOCKED_KEY = "pinLockSessionLocked";
	/** When the app was left while unlocked; absent while it is in use. */
	private static final String LEFT_AT_KEY = "pinLockLeftAt";

	private final SharedPreferences prefs;
	private Class<?> pinActivity;
	private Class<?> ignoredActivity;

	private boolean watching;
	private boolean forgotEnabled;
	private boolean logoVisible = true;
	private int logoId = -1;
	private int pinLength = 4;
	private long lockTimeout;
	private boolean lockRequested;
	private boolean unlockCancelled;
	/**
	 * Kept only in memory, so a new process starts at zero.
	 */
	private int failedAttempts;

	public DefaultPinLockHandler(Context context, Class<?> pinActivity)
	{
		this.prefs = context.getSharedPreferences("pinLockHandlerSettings", Context.MODE_PRIVATE);
		this.pinActivity = pinActivity;
	}

	// settings

	/** Enables the "forgot PIN" option. */
	@Override
	public void setForgotEnabled(boolean forgotEnabled)
	{
		this.forgotEnabled = forgotEnabled;
	}

	/** Shows or hides the logo on the PIN screen. */
	@Override
	public void setLogoVisible(boolean logoVisible)
	{
		this.logoVisible = logoVisible;
	}

	@Override
	public void setPinLength(int pinLength)
	{
		this.pinLength = pinLength;
	}

	@Override
	public int getPinLength()
	{
		return pinLength;
	}

	/** In milliseconds. */
	@Override
	public void setLockTimeout(long timeout)
	{
		lockTimeout = timeout;
	}

	@Override
	public void setPinActivity(Class<?> clazz)
	{
		pinActivity = clazz;
	}

	@Override
	public void setIgnoredActivity(Class<?> clazz)
	{
		ignoredActivity = clazz;
	}

	@Override
	public void setLogoId(int logoId)
	{
		this.logoId = logoId;
	}

	@Override
	public int getLogoId()
	{
		// -1 means no logo, both when the logo is hidden and when no id was set.
		return logoVisible ? logoId : -1;
	}

	@Override
	public boolean isForgotEnabled(int pinType)
	{
		// Only the screens that ask for the current PIN can offer to recover it.
		return forgotEnabled && (pinType == PIN_TYPE_UNLOCK || pinType == PIN_TYPE_CHANGE || pinType == PIN_TYPE_DISABLE);
	}

	// lock state

	@Override
	public boolean isPinSet()
	{
		// A stored hash is what makes a PIN set; savePin(null) removes it.
		return prefs.contains(PIN_HASH_KEY);
	}

	/** Locks the session (the PIN is asked at the next activity) or marks it unlocked. */
	@Override
	public void setLocked(boolean locked)
	{
		if (locked) {
			prefs.edit().putBoolean(SESSION_LOCKED_KEY, true).apply();
		} else {
			markUnlocked();
		}
	}

	@Override
	public void lock()
	{
		watching = true;
	}

	@Override
	public void unlock()
	{
		watching = false;
	}

	/** Locks the session now, whatever the timeout. */
	@Override
	public void reset()
	{
		setLocked(true);
	}

	@Override
	public void setUnlockCancelled(boolean unlockCancelled)
	{
		this.unlockCancelled = unlockCancelled;
	}

	@Override
	public void setLockRequested(boolean lockRequested)
	{
		this.lockRequested = lockRequested;
	}

	// PIN

	@Override
	public boolean isValidPin(String pin)
	{
		// Exactly pinLength digits; with the default 4, "0123" passes and "12a4" fails.
		return pin != null && pin.length() == pinLength && TextUtils.isDigitsOnly(pin);
	}

	/** Wrong PINs since the last right one must stay below maxAttemptsCount. */
	@Override
	public boolean isAttemptAllowed(int maxAttemptsCount)
	{
		return failedAttempts < maxAttemptsCount;
	}

	/** A right PIN unlocks the session and clears the failed attempts; a wrong one counts. */
	@Override
	public boolean checkPin(String pin)
	{
		// Only the SHA-256 hex digest is stored; with no PIN saved getString gives null, which
		// never matches.
		if (pin != null && hash(pin).equals(prefs.getString(PIN_HASH_KEY, null))) {
			failedAttempts = 0;
			markUnlocked();
			return true;
		}
		// A null PIN counts as a failed attempt too.
		failedAttempts++;
		return false;
	}

	@Override
	public void savePin(String pin)
	{
		if (pin == null) {
			prefs.edit().remove(PIN_HASH_KEY).apply();
		} else {
			prefs.edit().putString(PIN_HASH_KEY, hash(pin)).apply();
		}
		// Saving or clearing a PIN also unlocks the session and forgets failed attempts.
		failedAttempts = 0;
		markUnlocked();
	}

	// activity events

	@Override
	public void onForeground()
	{
		// A prompt the user cancelled is offered again after the next return.
		unlockCancelled = false;
		long leftAt = prefs.getLong(LEFT_AT_KEY, 0);
		// A leftAt of 0 means the app was not left unlocked. With the default timeout of 0, any
		// return after leaving unlocked locks.
		if (leftAt > 0 && System.currentTimeMillis() - leftAt >= lockTimeout) {
			setLocked(true);
		}
		// Removed so each absence is timed only once.
		prefs.edit().remove(LEFT_AT_KEY).apply();
	}

	@Override
	public void onBackground()
	{
		// The timeout counts from the moment an unlocked app is left.
		if (!isSessionLocked()) {
			prefs.edit().putLong(LEFT_AT_KEY, System.currentTimeMillis()).apply();
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		// The PIN activity itself is excluded, so it never starts another copy of itself on
		// resume.
		if (!watching || !isPinSet() || isLeftAlone(activity)) {
			return;
		}
		// lockRequested keeps further resumes from starting a second PIN activity; only
		// setLockRequested clears it.
		if (isSessionLocked() && !lockRequested && !unlockCancelled) {
			lockRequested = true;
			Intent intent = new Intent(activity, pinActivity);
			intent.putExtra("type", PIN_TYPE_UNLOCK);
			activity.startActivity(intent);
		}
	}

	// private

	private boolean isLeftAlone(Activity activity)
	{
		// isInstance also matches subclasses of both classes.
		return pinActivity.isInstance(activity) || (ignoredActivity != null && ignoredActivity.isInstance(activity));
	}

	private boolean isSessionLocked()
	{
		return prefs.getBoolean(SESSION_LOCKED_KEY, false);
	}

	private void markUnlocked()
	{
		// Dropping the left-at time too keeps an old absence from locking the next session.
		prefs.edit().remove(SESSION_LOCKED_KEY).remove(LEFT_AT_KEY).apply();
	}

	private static String hash(String pin)
	{
		try {
			// UTF-8 is fixed so the same PIN gives the same 64-character lowercase hex hash
			// everywhere.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(pin.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required of every Java platform, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}

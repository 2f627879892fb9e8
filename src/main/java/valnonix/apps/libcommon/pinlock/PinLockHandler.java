package valnonix.apps.libcommon.pinlock;

/**
 * Contract for a PIN lock: enable and lock state, PIN length, lock timeout, the activity class to
 * show, and PIN attempt checks.
 */
public interface PinLockHandler
{
	void setForgotEnabled(boolean forgotEnabled);

	void setLogoVisible(boolean logoVisible);

	void setPinLength(int pinLength);

	int getPinLength();

	void setLockTimeout(long timeout);

	void setPinActivity(Class<?> clazz);

	boolean isPinSet();

	void setLocked(boolean locked);

	void lock();

	void unlock();

	void reset();

	boolean isValidPin(String pin);

	boolean isAttemptAllowed(int maxAttemptsCount);

	boolean checkPin(String pin);

	/** Stores the PIN; null removes it. */
	void savePin(String pin);

	/** The logo the PIN screen shows; -1 means none. */
	void setLogoId(int logoId);

	int getLogoId();

	/** An activity the lock leaves alone: its start never asks for the PIN. */
	void setIgnoredActivity(Class<?> clazz);

	/** Whether the PIN screen of the given type offers the "forgot PIN" option. */
	boolean isForgotEnabled(int pinType);

	/** Set when the user backs out of the unlock screen; no prompt until the app comes back. */
	void setUnlockCancelled(boolean unlockCancelled);

	/** Set while a started PIN screen has not shown yet, so it is started only once. */
	void setLockRequested(boolean lockRequested);
}

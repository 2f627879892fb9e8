package valnonix.apps.libcommon.pinlock;

/**
 * Contract for a PIN lock: enable and lock state, PIN length, lock timeout, the activity class to
 * show, and PIN attempt checks.
 */
public interface PinLockHandler
{
	void setEnabled(boolean enabled);

	void setVisible(boolean visible);

	void setPinLength(int pinLength);

	int getPinLength();

	void setLockTimeout(long timeout);

	void setPinActivity(Class<?> clazz);

	boolean isLocked();

	void setLocked(boolean locked);

	void lock();

	void unlock();

	void reset();

	boolean isValidPin(String pin);

	boolean isAttemptAllowed(int maxAttemptsCount);

	boolean checkPin(String pin);
}

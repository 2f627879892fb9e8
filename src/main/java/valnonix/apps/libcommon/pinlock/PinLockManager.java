/*
 * Holds one process-wide PIN lock handler behind a lazily created singleton. Creation is not
 * synchronized. init unlocks any previous handler, creates a new one and locks it. release unlocks
 * it and clears it, after which getPinLock returns null.
 */
package valnonix.apps.libcommon.pinlock;

import android.app.Application;

import valnonix.apps.libcommon.lifecycle.LifecycleTracker;
import valnonix.apps.libcommon.pinlock.internal.PinLockHandlers;

public class PinLockManager
{
	private static PinLockManager instance;

	private static PinLockHandler pinLock;

	public static PinLockManager getInstance()
	{
		if (instance == null) {
			instance = new PinLockManager();
		}
		return instance;
	}

	public void init(Application app, Class pinLockActivity, LifecycleTracker lifecycleTracker)
	{
		if (pinLock != null) {
			pinLock.unlock();
		}
		pinLock = PinLockHandlers.create(app, pinLockActivity, lifecycleTracker);
		pinLock.lock();
	}

	public boolean isInitialized()
	{
		return pinLock != null;
	}

	public void release()
	{
		if (pinLock != null) {
			pinLock.unlock();
		}
		pinLock = null;
	}

	public PinLockHandler getPinLock()
	{
		return pinLock;
	}
}

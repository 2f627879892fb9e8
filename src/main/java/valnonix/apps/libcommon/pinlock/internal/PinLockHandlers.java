package valnonix.apps.libcommon.pinlock.internal;

import android.app.Application;

import valnonix.apps.libcommon.lifecycle.LifecycleTracker;
import valnonix.apps.libcommon.pinlock.PinLockHandler;

/**
 * Creates the lock engine for the app; it hears the tracker's activity events while it is locked
 * (lock() until unlock()).
 */
public class PinLockHandlers
{
	public static PinLockHandler create(Application app, Class pinActivity, final LifecycleTracker tracker)
	{
		return new DefaultPinLockHandler(app, pinActivity)
		{
			// Registering in lock() and removing in unlock() ties event delivery to the watching
			// flag.
			@Override
			public void lock()
			{
				super.lock();
				tracker.addActivityListener(this);
			}

			@Override
			public void unlock()
			{
				super.unlock();
				tracker.removeActivityListener(this);
			}
		};
	}
}

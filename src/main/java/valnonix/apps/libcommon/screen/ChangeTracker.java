/*
 * Reports whether the screen orientation has changed, keeping the orientation read at construction
 * and refreshing it on each check.
 */
package valnonix.apps.libcommon.screen;

import valnonix.apps.libcommon.device.ScreenUtils;

public class ChangeTracker {
	private int lastOrientation;
	
	public ChangeTracker() {
		lastOrientation = ScreenUtils.getScreenOrientation();
	}
	
	/**
	 * After one rotation, the first call returns true and the next returns false, because each
	 * call stores the current orientation.
	 */
	public boolean hasChanged() {
		boolean hasChanged = lastOrientation != ScreenUtils.getScreenOrientation();
		lastOrientation = ScreenUtils.getScreenOrientation();
		return hasChanged;
	}
}

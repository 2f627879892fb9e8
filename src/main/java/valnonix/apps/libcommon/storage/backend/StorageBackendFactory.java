/*
 * Picks a storage backend by API level, testing the newest threshold first: M and up, then
 * Lollipop, then KitKat, and otherwise the oldest variant. Each backend is given one shared
 * StorageFinder.
 */
package valnonix.apps.libcommon.storage.backend;

import android.content.Context;
import android.os.Build;

public class StorageBackendFactory {
	public static StorageBackend create(Context c) {
		StorageFinder finder = new StorageFinder(c);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return new SettingsStorageInfoProvider(c, finder);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new ManagedStorageInfoProvider(finder);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return new CombinedStorageInfoProvider(finder);
		}
		return new MultiDirStorageInfoProvider(finder);
	}
}

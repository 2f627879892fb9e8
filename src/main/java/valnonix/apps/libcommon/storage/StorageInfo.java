/*
 * Public front for storage queries. The constructor asks StorageBackendFactory for a backend
 * matched to the device's API level, and each method forwards unchanged to that backend. Results
 * therefore depend on which backend was picked. refresh asks the backend to update what it has
 * gathered before later queries.
 */
package valnonix.apps.libcommon.storage;

import android.content.Context;

import java.util.List;

import valnonix.apps.libcommon.storage.backend.StorageBackend;
import valnonix.apps.libcommon.storage.backend.StorageBackendFactory;

public class StorageInfo {
	private StorageBackend backend;

	/**
	 * The backend is chosen once here, so an instance keeps the same backend for its lifetime.
	 */
	public StorageInfo(Context c) {
		backend = StorageBackendFactory.create(c);
	}

	public boolean isAvailable() {
		return backend.isAvailable();
	}

	public void refresh() {
		backend.refresh();
	}

	public String getExternalFilesPath() {
		return backend.getExternalFilesPath();
	}

	public List<String> getExternalFilesPaths() {
		return backend.getExternalFilesPaths();
	}

	public List<String> getAllStoragePaths() {
		return backend.getAllStoragePaths();
	}

	public String stripAppPath(String dir) {
		return backend.stripAppPath(dir);
	}

	public String getDeviceName(String dir) {
		return backend.getDeviceName(dir);
	}

	public boolean isSecondaryMount(String dir) {
		return backend.isSecondaryMount(dir);
	}

	public boolean isPrimaryPath(String dir) {
		return backend.isPrimaryPath(dir);
	}

	public boolean isUsableMount(String dir) {
		return backend.isUsableMount(dir);
	}

	public boolean hasSecondaryStorage() {
		return backend.hasSecondaryStorage();
	}

	public boolean isExternalWritable() {
		return backend.isExternalWritable();
	}
}

/*
 * Storage queries that each API-level backend implements and that StorageInfo forwards to; dir
 * arguments are path strings, and list results hold paths.
 */
package valnonix.apps.libcommon.storage.backend;

import java.util.List;

public interface StorageBackend {
	boolean isAvailable();

	void refresh();

	String getExternalFilesPath();

	List<String> getExternalFilesPaths();

	List<String> getAllStoragePaths();

	String stripAppPath(String dir);

	String getDeviceName(String dir);

	boolean isSecondaryMount(String dir);

	boolean isPrimaryPath(String dir);

	boolean isUsableMount(String dir);

	boolean hasSecondaryStorage();

	boolean isExternalWritable();
}

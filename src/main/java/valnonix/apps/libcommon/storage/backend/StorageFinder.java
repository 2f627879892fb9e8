/*
 * Finds external storage paths using Context directory APIs and, for secondary volumes, the mount
 * table in /proc/mounts. The primary path comes from Environment. Before KitKat, secondary paths
 * come from vold block mounts; from KitKat on, they come from usable mounts related to the app's
 * external files dirs after the first. stripAppPath cuts app-specific directories back to the
 * package folder, and addStoragePaths gathers all paths into an empty list. Each mount-table query
 * rereads the file, so results reflect current mounts.
 */
package valnonix.apps.libcommon.storage.backend;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.logging.Logger;

/**
 * Supporting utilities to find all available storage paths on the device.
 */
public class StorageFinder {
	private static final String TAG = "StorageFinder";

	private static final String MOUNT_FILE = "/proc/mounts";

	/**
	 * Device names from the first mount column that never count as usable storage.
	 */
	private static List<String> ignoredFilesystems = Arrays.asList(
			"adb",
			"debugfs",
			"devpts",
			"none",
			"proc",
			"pstore",
			"rootfs",
			"selinuxfs",
			"sysfs",
			"tmpfs"
	);

	/**
	 * The package name wrapped in separators, used to find the app's own folder inside a path.
	 */
	private final String packageDirSuffix;
	private Context context;

	public StorageFinder(Context context) {
		// Holding the application context means the finder does not keep a passed-in activity
		// alive.
		this.context = context.getApplicationContext();
		this.packageDirSuffix = FileUtils.SEPARATOR + context.getPackageName() + FileUtils.SEPARATOR;
	}

	public String getExternalFilesPath() {
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			return stripAppPath(dir.getAbsolutePath());
		}
		return null;
	}

	public String getExternalMediaPath() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}
		// Returns the first non-null media dir without stripping it, unlike getExternalMediaPaths.
		File[] dirs = context.getExternalMediaDirs();
		for (File f : dirs) {
			if (f != null) {
				return f.getAbsolutePath();
			}
		}
		return null;
	}

	public List<String> getExternalFilesPaths() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Before KitKat only one dir exists. The list then holds a single element, which is
			// null when there is no external files dir.
			return Arrays.asList(getExternalFilesPath());
		}
		List<String> dirs = new ArrayList<>(8);
		// Null entries, returned for volumes that are not currently available, are skipped.
		for (File f : context.getExternalFilesDirs(null)) {
			if (f != null) {
				dirs.add(stripAppPath(f.getAbsolutePath()));
			}
		}
		return dirs;
	}

	public List<String> getExternalMediaPaths() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return new ArrayList<>();
		}
		List<String> dirs = new ArrayList<>(8);
		for (File f : context.getExternalMediaDirs()) {
			if (f != null) {
				dirs.add(stripAppPath(f.getAbsolutePath()));
			}
		}
		return dirs;
	}

	public List<String> getAllStoragePaths() {
		List<String> stores = new ArrayList<>(4);
		// Primary storage always comes first, followed by the sorted secondary paths.
		stores.add(Environment.getExternalStorageDirectory().getPath());
		stores.addAll(getSecondaryStoragePaths());
		return stores;
	}

	public List<String> getSecondaryStoragePaths() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return getVoldMounts();
		}
		return getMountedSecondaryPaths();
	}

	public boolean isSubPath(String ancestor, String test) {
		return FileUtils.isSubPath(new File(ancestor), new File(test));
	}

	/**
	 * Example with '/' as separator and package a.b: "/storage/x/Android/data/a.b/files" becomes
	 * "/storage/x/Android/data/a.b". The last occurrence of the package folder is used, and a path
	 * without it is returned unchanged.
	 */
	public String stripAppPath(String dir) {
		int startIndex = -1;
		int index = dir.lastIndexOf(packageDirSuffix);
		if (index != -1) {
			// Subtracting the separator length makes the cut fall just before the trailing
			// separator, so the package name itself is kept.
			startIndex = index + packageDirSuffix.length() - FileUtils.SEPARATOR.length();
		}
		if (startIndex != -1) {
			return dir.substring(0, startIndex);
		}
		return dir;
	}

	/**
	 * Fills the list only when it is empty; a non-empty list is left untouched.
	 */
	public void addStoragePaths(List<String> paths) {
		if (!paths.isEmpty()) {
			return;
		}
		paths.addAll(getAllStoragePaths());
		paths.addAll(getExternalMediaPaths());
	}

	/**
	 * Store all discovered locations of external storage.
	 */
	private List<String> getVoldMounts() {
		List<String> mounted = new ArrayList<>(4);
		List<String> lines = readMountLines(MOUNT_FILE);
		for (String line : lines) {
			if (isVoldMount(line)) {
				mounted.add(getMountPath(line));
			}
		}

		Collections.sort(mounted);
		return mounted;
	}

	/**
	 * Store all non-primary locations of external storage.
	 */
	private List<String> getMountedSecondaryPaths() {
		// The first external files dir is the primary storage, so the loop below starts at index
		// 1.
		List<String> appStores = getExternalFilesPaths();
		List<String> mounted = new ArrayList<>(4);
		for (String path : getMountedPaths()) {
			for (int i = 1; i < appStores.size(); ++i) {
				// A mount path is added once for each secondary dir it matches, so it can appear
				// more than once.
				if (isNonRootChild(path, appStores.get(i))) {
					mounted.add(path);
				}
			}
		}

		Collections.sort(mounted);
		return mounted;
	}

	/**
	 * Store all discovered locations of secondary storage.
	 */
	private List<String> getMountedPaths() {
		List<String> mounted = new ArrayList<>(4);
		List<String> lines = readMountLines(MOUNT_FILE);
		for (String line : lines) {
			if (isUsableMount(line)) {
				mounted.add(getMountPath(line));
			}
		}

		Collections.sort(mounted);
		return mounted;
	}

	private String getDeviceName(String line) {
		// Returns the first space-separated field of a mount line, which is the device.
		return new StringTokenizer(line, " ").nextToken();
	}

	private String getMountPath(String line) {
		StringTokenizer tokens = new StringTokenizer(line, " ");
		tokens.nextToken(); // first column is device
		return tokens.nextToken(); // second column is the mount point
	}


	private boolean isPrimaryPath(String dir) {
		return Environment.getExternalStorageDirectory().getPath().equals(dir);
	}

	/**
	 * A line is usable unless it is a device-mapper mount, its device is in the ignored list, its
	 * path is a system area, or it is the primary storage path itself.
	 */
	private boolean isUsableMount(String line) {
		String path = getMountPath(line);
		return !line.contains("/dev/mapper") &&
		       !ignoredFilesystems.contains(getDeviceName(line)) &&
		       !isSystemMount(path) &&
		       !isPrimaryPath(path);
	}

	private boolean isVoldMount(String line) {
		String path = getMountPath(line);
		// The line must come from a vold block device and be FAT/exFAT or under /mnt. These checks
		// are substring matches on the whole line, so "tmpfs" anywhere in it excludes the line.
		return line.contains("/dev/block/vold") &&
		       (isFatFilesystem(line) || line.contains("/mnt")) &&
		       !line.contains("/dev/mapper") &&
		       !line.contains("tmpfs") &&
		       !isSystemMount(path) &&
		       !isPrimaryPath(path);
	}

	private boolean isNonRootChild(String mountPath, String rootPath) {
		// A mount at the filesystem root never counts, whatever isSubPath would say.
		return !mountPath.equals(FileUtils.SEPARATOR) && isSubPath(rootPath, mountPath);
	}

	private boolean isFatFilesystem(String line) {
		return line.contains("vfat") || line.contains("exfat");
	}

	/**
	 * Excludes secure-container, OBB and .android_secure locations.
	 */
	private boolean isSystemMount(String path) {
		return path.startsWith("/mnt/secure") ||
		       path.startsWith("/mnt/asec")   ||
		       path.startsWith("/mnt/obb")    ||
		       path.endsWith("/.android_secure");
	}

	/**
	 * On a read failure the error is logged and the lines read so far are returned, which may be
	 * none.
	 */
	private List<String> readMountLines(String filename) {
		List<String> lines = new ArrayList<>(32);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(filename));
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				lines.add(line);
			}
		} catch (Exception e) {
			Logger.error(TAG, "Exception: " + e.getMessage(), e);
		} finally {
			try {
				// Closing is attempted in all cases, and any failure is ignored, including when
				// opening failed and br is still null.
				br.close();
			} catch (Exception e) {
				/* ignore */
			}
		}
		return lines;
	}
}

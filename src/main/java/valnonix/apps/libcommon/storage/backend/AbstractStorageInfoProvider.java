/*
 * Base for storage providers that keep a lazily filled list of storage directories supplied by a
 * subclass through a StorageFinder. refresh fills storageDirs via collectStorageDirs and then
 * records which of them File.canWrite accepts; most queries call it first. Path questions resolve
 * a path to the longest known parent directory, or test it against the finder's external, media
 * and secondary paths. The all-storage and secondary path lists are fetched once and cached.
 */
package valnonix.apps.libcommon.storage.backend;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.threading.MainThread;

public abstract class AbstractStorageInfoProvider implements StorageBackend {

    private static final String TAG = "AbstractStorageInfoProvider";

    private StorageFinder dirSource;

    // store list of directories from which app could store content, this list could contain usable and not usable dirs
    // it depends on permissions and canWrite state
    protected List<String> storageDirs = new ArrayList<>(8);

    // store path list of available directories for create content after initialization
    private List<String> writableDirs = new ArrayList<>(8);

    /**
     * Filled on first use and never reloaded for the life of the provider.
     */
    private List<String> allStoragePaths;
    private List<String> secondaryStoragePaths;

    /**
     * List of storage directories accessible with current permissions.
     * Might not contain entire list, do not use for information about available storages finding.
     */
    @Override
    public List<String> getExternalFilesPaths() {
        // Returns the field itself, so callers see later additions and can change it.
        refresh();
        return storageDirs;
    }

    @Override
    public boolean isAvailable() {
        return storageDirs.size() > 0;
    }

    @Override
    public synchronized void refresh() {
        // Once storageDirs holds anything the whole refresh is skipped; if collection finds
        // nothing, the next call tries again.
        if (isAvailable()) {
            return;
        }

        if (MainThread.isMainThread()) {
            Logger.error(TAG, "!!! initExternalStorageDirsIfNeeded on UI thread - possible ANR !!!");
        }

        if (storageDirs.isEmpty()) {
            collectStorageDirs();
        }

        // Writability is judged only once, right after the first successful collection.
        if (writableDirs.isEmpty()) {
            collectWritableDirs();
        }

        Logger.debug(TAG, "ExternalStorageInfoProvider init");
    }

    protected abstract void collectStorageDirs();

    @Override
    public List<String> getAllStoragePaths() {
        if (allStoragePaths == null) {
            allStoragePaths = dirSource.getAllStoragePaths();
        }
        return allStoragePaths;
    }

    @Override
    public String stripAppPath(String path) {
        refresh();
        // Among the storage dirs the finder accepts as parents of the path, the longest wins: for
        // "/storage/emulated/0/Music/a.mp3" with "/storage/emulated/0" and
        // "/storage/emulated/0/Music" both accepted, the second is returned; with no match,
        // FileUtils.DEFAULT_PATH.
        return findLongestMatch(path, storageDirs);
    }

    @Override
    public String getDeviceName(String path) {
        return findLongestMatch(path, getAllStoragePaths());
    }

    @Override
    public boolean hasSecondaryStorage() {
        refresh();
        // More than one collected directory is taken to mean a secondary storage exists.
        return storageDirs.size() > 1;
    }

    @Override
    public boolean isSecondaryMount(String path) {
        // Checks the external files path, then the external files paths from API 19, then the
        // media paths from API 21, and stops at the first one containing the path.
        String externalStorage = dirSource.getExternalFilesPath();
        if (externalStorage != null && dirSource.isSubPath(path, externalStorage)) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (String fp : dirSource.getExternalFilesPaths()) {
                if (dirSource.isSubPath(path, fp)) {
                    return true;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (String extdir : dirSource.getExternalMediaPaths()) {
                if (dirSource.isSubPath(path, extdir)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isPrimaryPath(String path) {
        // A path counts as primary exactly when none of the secondary checks match it.
        return !isSecondaryMount(path);
    }

    @Override
    public boolean isUsableMount(String filePath) {
        // Cached on first call, like allStoragePaths.
        if (secondaryStoragePaths == null) {
            secondaryStoragePaths = dirSource.getSecondaryStoragePaths();
        }

        for (String volume : secondaryStoragePaths) {
            if (dirSource.isSubPath(filePath, volume)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isExternalWritable() {
        String state = Environment.getExternalStorageState();
        // Only a storage mounted for reading and writing counts as writable; read-only, removed,
        // unmounted and shared states do not.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        return true;
    }

    private void collectWritableDirs() {
        for (String extFilesPath : storageDirs) {
            if (new File(extFilesPath).canWrite()) {
                writableDirs.add(extFilesPath);
            }
        }
    }

    private String findLongestMatch(String path, List<String> availableDirs) {
        String longest = FileUtils.DEFAULT_PATH;

        for (String possibleParent : availableDirs) {
            // The length test runs first, so isSubPath is only called for candidates longer than
            // the current best.
            if (possibleParent.length() > longest.length() && dirSource.isSubPath(path, possibleParent)) {
                longest = possibleParent;
            }
        }

        return longest;
    }

    protected StorageFinder getDirSource() {
        return dirSource;
    }

    public AbstractStorageInfoProvider(StorageFinder dirSource) {
        this.dirSource = dirSource;
    }
}

/*
 * Keeps the Android MediaStore in step with file changes. Scanning adds the files that a
 * FileWalker reports under each given path. Removing a path deletes the rows for that path and for
 * everything beneath it. A move scans the destination and then removes the source. Scans run only
 * when the ScanEnabler allows them, but removals never check it. All deletes use one shared query
 * on the external files content URI, matching the file-path DATA column either exactly or by an
 * escaped LIKE prefix, and a shared listener only logs scan results.
 */
package valnonix.apps.libcommon.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.filesystem.FileWalker;
import valnonix.apps.libcommon.filesystem.ContinueFilter;
import valnonix.apps.libcommon.filesystem.FileFilter;
import valnonix.apps.libcommon.logging.Logger;

public class MediaScanner
{
    private static final String TAG = "MediaScanner";
    /**
     * Shared by all instances; it selects rows by their file-path DATA column.
     */
    private static MediaQuery mediaQuery = new MediaQuery(MediaStore.Files.getContentUri("external"), MediaStore.MediaColumns.DATA);
    private static MediaScannerConnection.OnScanCompletedListener scanListener = new ScanListener();
    private Context context;
    private ScanEnabler enabler;

    public MediaScanner(Context context, ScanEnabler enabler)
    {
        this.context = context;
        this.enabler = enabler;
    }

    public void scan(String file)
    {
        scan(new String[]{file});
    }

    public void scan(String[] files)
    {
        // Paths are first expanded into the files the walker reports; a null mime-type array lets
        // the scanner work out the types itself.
        if (enabler.isEnabled())
            MediaScannerConnection.scanFile(context, scanRecursively(files), null, scanListener);
    }

    public void scan(File file)
    {
        scan(file.getAbsolutePath());
    }

    public void scan(List<File> files)
    {
        scan(toPaths(files));
    }

    public void remove(File file)
    {
        remove(file.getAbsolutePath());
    }

    public void remove(String path)
    {
        removeFromMediaStore(path);
    }

    public void remove(List<File> files)
    {
        for (File file : files)
            remove(file);
    }

    public void move(File source, File destination)
    {
        move(source.getAbsolutePath(), destination.getAbsolutePath());
    }

    public void move(String source, String destination)
    {
        replace(source, destination);
    }

    private void replace(String source, String destination)
    {
        // Only the destination scan depends on the enabler, and it runs asynchronously, so the
        // source rows may be gone before the destination is indexed.
        scan(destination);
        removeFromMediaStore(source);
    }

    private void removeFromMediaStore(String path)
    {
        try
        {
            // A bare separator is refused because its prefix pattern would be "/%", which matches
            // every row in the table.
            if (path == null || path.isEmpty() || path.equals(FileUtils.SEPARATOR))
            {
                Logger.error(TAG, "removeFromMediaStore - INVALID PATH: " + path);
                return;
            }

            // Both deletes always run: the exact match removes the path's own row, and the prefix
            // match removes any rows stored beneath it as a directory.
            deleteByPath(path);
            deleteByPathPrefix(path);

            Logger.debug(TAG, "Removed from MediaStore: " + path);
        }
        catch (Exception e)
        {
            // Resolver failures are logged and swallowed, so callers carry on.
            Logger.error(TAG, "Couldn't remove " + path + " because of exception", e);
        }
    }

    private void deleteByPath(String path)
    {
        context.getContentResolver().delete(mediaQuery.getUri(),
                mediaQuery.getSelection(),
                new String[]{path});
    }

    private void deleteByPathPrefix(String path)
    {
        // The trailing separator stops "/a/b" from also matching a sibling such as "/a/bc", and
        // the escaped wildcards stop "/a_b" from matching "/axb".
        String basePath = withTrailingSlash(path).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");

        // For "/a/b" the pattern becomes "/a/b/%", which matches "/a/b/c.jpg" but not "/a/bc".
        context.getContentResolver().delete(mediaQuery.getUri(),
                mediaQuery.getLikeSelection(),
                new String[]{basePath + "%"});
    }

    private String withTrailingSlash(String path)
    {
        return path.endsWith(FileUtils.SEPARATOR) ? path : path + FileUtils.SEPARATOR;
    }

    private String[] scanRecursively(String[] files)
    {
        FileCollector collector = new FileCollector();

        for (String path : files)
            new FileWalker(new File(path), collector).execute();

        // One collector gathers results for all input paths, so overlapping inputs yield duplicate
        // entries.
        return toPaths(collector.getFiles());
    }

    private String[] toPaths(List<File> files)
    {
        String collectedFiles[] = new String[files.size()];

        for (int i = 0; i < files.size(); i++)
            collectedFiles[i] = files.get(i).getAbsolutePath();

        return collectedFiles;
    }

    /**
     * Checked on every scan call, so the answer may change between calls.
     */
    public interface ScanEnabler
    {
        boolean isEnabled();
    }

    private static class ScanListener implements MediaScannerConnection.OnScanCompletedListener
    {
        @Override
        public void onScanCompleted(String path, Uri uri)
        {
            // A null URI means the scanner could not add the file.
            if (uri != null)
                Logger.debug(TAG, "Added to MediaStore: " + path);
            else
                Logger.warn(TAG, "Failed to add to MediaStore: " + path);
        }
    }

    private static class MediaQuery
    {
        private Uri uri;
        private String selection;
        private String likeSelection;

        public MediaQuery(Uri uri, String dataColumn)
        {
            this.uri = uri;
            this.selection = dataColumn + "=?";
            // The backslash is declared as the LIKE escape character to match the escaping done in
            // deleteByPathPrefix.
            this.likeSelection = dataColumn + " LIKE ? ESCAPE '\\'";
        }

        public Uri getUri()
        {
            return uri;
        }

        public String getSelection()
        {
            return selection;
        }

        public String getLikeSelection()
        {
            return likeSelection;
        }
    }

    private static class FileCollector extends ContinueFilter
    {
        private List<File> files = new ArrayList<>();

        @Override
        public FileFilter.Decision processFile(File file)
        {
            files.add(file);
            // CONTINUE keeps the walk going so that each reported file is gathered.
            return FileFilter.Decision.CONTINUE;
        }

        public List<File> getFiles()
        {
            return files;
        }
    }
}

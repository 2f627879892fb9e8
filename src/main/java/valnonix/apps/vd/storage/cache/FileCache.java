/*
 * Stores byte arrays and strings as files in the app's private storage. Each file is named by a
 * caller-given base name plus the subclass's suffix, appended by fileName. Subclasses pass the
 * Context, suffix, read limit and log tag once through the constructor. Every save, load, exists,
 * lastModified and delete call maps its name through fileName, so writers and readers must use the
 * same base name. Failures are logged rather than thrown, and a missing file loads as an empty
 * array.
 */
package valnonix.apps.vd.storage.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.stream.StreamUtils;

/**
 * Helper class to store simple strings or data to files on file system.
 */
public abstract class FileCache {

    /**
     * Read limit handed to StreamUtils.readBytes on each load.
     */
    private int maxSize;
    private String suffix;

    protected Context context;
    private String logTag;


    public FileCache(Context context, String suffix, int maxSize, String logTag) {
        this.context = context;
        this.suffix = suffix;
        this.maxSize = maxSize;
        this.logTag = logTag;
    }

    protected void saveText(String fileName, String text) {
        // Encodes with the platform default charset, matching the decoding in loadText.
        saveBytes(fileName, text.getBytes());
    }

    protected void saveBytes(String fileName, byte[] data) {
        FileOutputStream output = null;

        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            output = context.openFileOutput(fileName(fileName), Context.MODE_PRIVATE);
            StreamUtils.write(output, data);
        } catch (Exception e) {
            Logger.error(logTag, "Can't save data to filename: " + fileName, e);
        } finally {
            // An error while closing is ignored and not logged.
            try {
                if (output != null)
                    output.close();
            } catch (Exception e) {
            }
        }
    }

    protected String loadText(String fileName) {
        return new String(loadBytes(fileName));
    }

    protected byte[] loadBytes(String fileName) {
        FileInputStream input = null;

        try {
            input = context.openFileInput(fileName(fileName));
            return StreamUtils.readBytes(input, this.maxSize);
        } catch (FileNotFoundException e) {
            return new byte[0];
        } catch (Exception e) {
            Logger.error(logTag, "Can't load data from filename: " + fileName, e);
            return new byte[0];
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (Exception e) {
            }
        }
    }

    protected boolean exists(final String fileName) {
        String[] fileNames = context.fileList();

        // A null or empty listing means nothing is stored, so the answer is false.
        if (fileNames != null && fileNames.length > 0) {
            final List<String> fileNamesList = Arrays.asList(fileNames);
            return fileNamesList.contains(fileName(fileName));
        } else {
            return false;
        }
    }

    protected long lastModified(final String fileName) {
        final File file = new File(context.getFilesDir(), fileName(fileName));

        // File.lastModified returns 0 when the file does not exist.
        return file.lastModified();
    }

    protected void delete(String fileName) {
        context.deleteFile(fileName(fileName));
    }

    protected String fileName(final String baseName) {
        // For example, base name "news" with suffix ".filter" gives the file name "news.filter".
        return baseName + this.suffix;
    }
}

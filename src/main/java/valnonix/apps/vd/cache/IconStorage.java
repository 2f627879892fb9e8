/*
 * Saves, loads and deletes bitmaps as PNG files in the application's private file storage, using
 * the MyApplication instance as the context. Each given name becomes a file name by appending
 * ".png", so the same name must be passed to save, load and delete. Failures are logged rather
 * than thrown, and load returns null when nothing could be read.
 */
package valnonix.apps.vd.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.application.MyApplication;

public class IconStorage {
    private static final String LOG_TAG = "IconStorage";
    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    private Context context;

    public IconStorage() {
        this.context = MyApplication.getInstance();
    }

    public void save(String filename, Bitmap bitmap) {
        FileOutputStream os = null;

        try {
            os = context.openFileOutput(fileName(filename), Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(COMPRESS_FORMAT, 100, os);
            os.flush();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Can't save icon to filename: " + filename, e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // No need to handle
                }
            }
        }
    }

    public Bitmap load(String filename) {
        Bitmap result = null;
        FileInputStream is = null;

        try {
            is = context.openFileInput(fileName(filename));
            // decodeStream returns null when the bytes can't be decoded, and load passes that null
            // on as its result.
            result = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            // A missing file yields null without logging
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Can't load icon from filename: " + filename, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // No need to handle
                }
            }
        }

        return result;
    }

    /**
     * deleteFile returns false when the file is absent or can't be removed; either case is only
     * logged.
     */
    public void delete(String filename) {
        if(!context.deleteFile(fileName(filename))) {
            Logger.error(LOG_TAG, "Icon filename: " + filename + " can't be deleted");
        }
    }

    private String fileName(String originalName) {
        return originalName + ".png";
    }
}

/*
 * Keeps three fixed files in private storage, each with the ".adb_ser" suffix: an 8-byte version
 * number, a raw serialized filter blob, and a Java-serialized list of filter URLs. The version and
 * the blob go through FileCache's byte helpers with a 6 MiB read limit. The URL list is written
 * and read here with object streams, using the same file-name scheme. Each piece has its own save,
 * load, has and delete methods and is stored independently of the others.
 */
package valnonix.apps.vd.storage.cache;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.application.MyApplication;

/**
 * Helper class to store serialized filters to file system.
 */
public class SerializedCache extends FileCache {
    private static final String tag = "SerializedCache";


    public SerializedCache() {
        // 6 * 1024 * 1024 = 6,291,456 bytes are the most a single load reads.
        super(MyApplication.getInstance(), ".adb_ser", 6 * 1024 * 1024, tag);
    }

    public void saveVersion(final long version) {
        // Long.SIZE / 8 = 8 bytes. ByteBuffer uses big-endian order by default, so version 1 is
        // stored as seven zero bytes followed by 0x01.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8);
        buffer.putLong(version);
        saveBytes("serialized_version", buffer.array());
    }

    public long loadVersion() {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8);
        // The loaded bytes must fit in the 8-byte buffer. flip then sets the limit to the number
        // of bytes copied, so getLong reads from position 0 and needs all 8 of them.
        buffer.put(loadBytes("serialized_version"));
        ((Buffer) buffer).flip();

        return buffer.getLong();
    }

    public boolean hasVersion() {
        return exists("serialized_version");
    }

    public void deleteVersion() {
        delete("serialized_version");
    }


    public void saveFilters(final byte[] filterContent) {
        saveBytes("serialized_filters", filterContent);
    }

    public byte[] loadFilters() {
        return loadBytes("serialized_filters");
    }

    public boolean hasFilters() {
        return exists("serialized_filters");
    }

    public void deleteFilters() {
        delete("serialized_filters");
    }


    public void saveFilterUrls(final List<String> filterUrls) {
        FileOutputStream stream = null;

        try {
            stream = context.openFileOutput(fileName("serialized_filters_urls"), Context.MODE_PRIVATE);
            // writeObject needs the list and its elements to be Serializable; a failure is caught
            // and logged below.
            ObjectOutputStream oos = new ObjectOutputStream(stream);
            oos.writeObject(filterUrls);
        } catch (Exception e) {
            Logger.error(tag, "Can't save serialized filter urls", e);
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
            }
        }
    }

    public List<String> loadFilterUrls() {
        FileInputStream stream = null;

        try {
            stream = context.openFileInput(fileName("serialized_filters_urls"));
            ObjectInputStream ois = new ObjectInputStream(stream);
            // The cast is unchecked: whatever object the file holds is returned as a list of
            // strings.
            return (List<String>) ois.readObject();
        } catch (FileNotFoundException e) {
            // No file yet gives a new empty list rather than null; the other failures below also
            // return an empty list, after logging.
            return new ArrayList<String>();
        } catch (Exception e) {
            Logger.error(tag, "Can't load serialized filter urls", e);
            return new ArrayList<String>();
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception e) {
            }
        }
    }

    public void deleteFilterUrls() {
        delete("serialized_filters_urls");
    }

}

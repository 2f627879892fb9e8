/*
 * Loads a text file from the app's assets into one String through the context's AssetManager.
 * Lines are read with readLine and appended without their line terminators, so multi-line content
 * comes back joined into a single line. An IOException is logged and yields whatever was read
 * before it, which may be an empty string. Once the reader has been opened, the finally block
 * closes it whether or not reading failed.
 */
package valnonix.apps.libcommon.asset;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import valnonix.apps.libcommon.logging.Logger;

public class AssetReader {

    private static final String TAG = "AssetReader";

    private AssetManager assetManager;

    public AssetReader(Context context) {
        assetManager = context.getAssets();
    }

    public String readAsset(String path) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            String line;
            reader = new BufferedReader(new InputStreamReader(assetManager.open(path)));
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return builder.toString();
    }

}

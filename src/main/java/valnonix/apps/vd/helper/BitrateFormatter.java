/*
 * Turns a bitrate count into a short label, choosing a mega, kilo or plain unit in steps of 1024
 * and appending the localized unit text from resources.
 */
package valnonix.apps.vd.helper;

import android.content.Context;

import valnonix.apps.vd.R;

public class BitrateFormatter {
    private Context context;

    public BitrateFormatter(Context context) {
        this.context = context;
    }

    public String format(int bitrate) {
        // Thresholds are strict: 1048576 itself falls to the kilo branch and prints 1024, while
        // 1572864 prints 1.50.
        if (bitrate > 1048576) {
            float mbitrate = bitrate / (float) 1048576;
            return String.format("%.2f %s", mbitrate, getStringResource(R.string.mbpsUnit));
        }
        if (bitrate > 1024) {
            // Integer division truncates, so 1536 prints 1.
            int kbitrate = bitrate / 1024;
            return String.format("%d %s", kbitrate, getStringResource(R.string.kbpsUnit));
        }
        return String.format("%d %s", bitrate, getStringResource(R.string.bpsUnit));
    }

    private String getStringResource(int id) {
        return context.getString(id);
    }
}

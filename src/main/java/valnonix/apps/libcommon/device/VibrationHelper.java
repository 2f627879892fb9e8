/*
 * Vibrates once for a fixed length, and only when the device reports a vibrator; otherwise the
 * call does nothing.
 */
package valnonix.apps.libcommon.device;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationHelper {

    private Vibrator vibrator;

    public VibrationHelper(Context context) {
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate() {
        if (vibrator.hasVibrator()) {
            // From API 26 a one-shot effect at default amplitude is used, and older versions take
            // the plain millisecond duration. Both branches get 500 ms from getVibrationDuration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(getVibrationDuration(), VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(getVibrationDuration());
            }
        }
    }

    public long getVibrationDuration() {
        return 500;
    }

}

package valnonix.apps.libcommon.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Wraps AlarmManager; every alarm uses RTC_WAKEUP, so triggerAtMillis is wall-clock time and the
 * device is woken.
 */
public class AlarmScheduler {

    private AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Schedule precise alarm of the defined operation to be performed at the exact time.
     * Before 4.4 (API level 19) a plain alarm is set, whose precision depends on the device.
     */
    public void scheduleAlarm(long triggerAtMillis, PendingIntent intent) {
        // setExact exists from API 19; before that set is used, which may be delayed or batched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        }
    }

    /**
     * On Android 6.0 (API level 23) and above scheduled alarm will execute in all kinds of Doze, including low-power idle modes.
     * Otherwise it just simply schedule an exact alarm.
     */
    public void scheduleAlarmWhileIdle(long triggerAtMillis, PendingIntent intent) {
        // setExactAndAllowWhileIdle exists from API 23; older releases fall back to scheduleAlarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        } else {
            scheduleAlarm(triggerAtMillis, intent);
        }
    }
}

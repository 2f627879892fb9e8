/*
 * Persists the first-enable tip flag and the recovery question and answer in a private
 * SharedPreferences file named pinLockDialogStateSettings, through SettingsStore. The question is
 * kept as an index and turned back into text from the pinLockRecoveryQuestions string array.
 */
package valnonix.apps.libcommon.pinlock.dialogs;

import android.content.Context;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.settings.SettingsStore;

/**
 * Stores PIN lock settings and UI state
 */
public class PinLockSettings {

    private Context context;
    private SettingsStore prefs;

    public PinLockSettings(Context context) {
        // Holding the application context means this object does not keep the calling activity
        // alive.
        this.context = context.getApplicationContext();
        prefs = new SettingsStore(this.context.getSharedPreferences("pinLockDialogStateSettings", Context.MODE_PRIVATE));
    }

    // dialog state

    public boolean wasFirstEnableDialogShown() {
        return prefs.getBoolean("wasOnFirstEnableDialogShown", false);
    }

    public void markFirstEnableDialogShown() {
        prefs.putBoolean("wasOnFirstEnableDialogShown", true);
    }

    // recovery question

    public boolean hasRecoveryQuestion() {
        return prefs.hasSetting("pinLockSelectedRecoveryQuestion");
    }

    public String getRecoveryQuestion() {
        int number = prefs.getInt("pinLockSelectedRecoveryQuestion", "0");
        return getRecoveryQuestionText(R.array.pinLockRecoveryQuestions, number);
    }

    public void setRecoveryQuestion(int number) {
        prefs.putInt("pinLockSelectedRecoveryQuestion", number);
    }

    public String getRecoveryAnswer() {
        return prefs.getString("pinLockRecoveryQuestionAnswer", "");
    }

    public void setRecoveryAnswer(String answer) {
        prefs.putString("pinLockRecoveryQuestionAnswer", answer);
    }

    // private

    private String getRecoveryQuestionText(int questionArrId, int number) {
        // The stored index must fall within the array; for example, index 2 needs at least three
        // entries, otherwise the lookup throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(questionArrId)[number];
    }
}

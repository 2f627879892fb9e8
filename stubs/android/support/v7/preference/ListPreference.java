// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: a list item; a click
// offers android:entries in a dialog and stores the matching android:entryValues string. As in the
// library, a summary is a format whose %s is the chosen entry.
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = getTextArray(attrs, "entries");
        entryValues = getTextArray(attrs, "entryValues");
        CharSequence value = getText(attrs, "defaultValue");
        defaultValue = value == null ? null : value.toString();
    }

    /**
     * Scans from the front and needs entryValues; the library scans from the end and gives -1 for
     * a null array or value.
     */
    private int findIndexOfValue(String value) {
        for (int i = 0; i < entryValues.length; i++) {
            if (TextUtils.equals(entryValues[i], value)) {
                return i;
            }
        }
        return -1;
    }

    private int getValueIndex() {
        return findIndexOfValue(getSharedPreferences().getString(getKey(), defaultValue));
    }

    @Override
    CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        }
        int index = getValueIndex();
        return String.format(summary.toString(), index >= 0 ? entries[index] : "");
    }

    @Override
    void onClick(PreferenceFragmentCompat fragment) {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, getValueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored without calling callChangeListener first, unlike the library.
                        getSharedPreferences().edit().putString(getKey(), entryValues[which].toString()).apply();
                        bind();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

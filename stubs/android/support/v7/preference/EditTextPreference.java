// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: a text item; a click
// edits its string in a dialog (android:defaultValue while unset).
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextPreference extends Preference {
    private final String defaultValue;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence value = getText(attrs, "defaultValue");
        defaultValue = value == null ? null : value.toString();
    }

    @Override
    void onClick(PreferenceFragmentCompat fragment) {
        final EditText editText = new EditText(getContext());
        editText.setText(getSharedPreferences().getString(getKey(), defaultValue));
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored without asking a change listener, unlike the library, which calls
                        // callChangeListener and saves only if it returns true.
                        getSharedPreferences().edit().putString(getKey(), editText.getText().toString()).apply();
                        bind();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

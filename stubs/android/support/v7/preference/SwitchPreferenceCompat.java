// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: a two-state item;
// a click toggles its boolean in the default SharedPreferences (android:defaultValue while unset).
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class SwitchPreferenceCompat extends Preference {
    private final boolean defaultValue;
    private Switch widget;

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultValue = getBoolean(attrs, "defaultValue");
    }

    boolean isChecked() {
        return getSharedPreferences().getBoolean(getKey(), defaultValue);
    }

    @Override
    void onClick(PreferenceFragmentCompat fragment) {
        // No change listener is asked first, unlike the library's, which can veto the toggle.
        getSharedPreferences().edit().putBoolean(getKey(), !isChecked()).apply();
        bind();
    }

    @Override
    View onCreateWidget() {
        widget = new Switch(getContext());
        widget.setClickable(false);
        widget.setFocusable(false);
        return widget;
    }

    @Override
    void onBindWidget() {
        widget.setChecked(isChecked());
    }
}

// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: an item that holds
// items (PreferenceScreen, PreferenceCategory).
package android.support.v7.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceGroup extends Preference {
    final List<Preference> preferences = new ArrayList<>();

    public PreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addPreference(Preference preference) {
        // This appends as is; the library sorts by order and ignores an item already added.
        preferences.add(preference);
    }

    /** As in the library: this group, a direct item, or one found inside a nested group. */
    public Preference findPreference(CharSequence key) {
        if (TextUtils.equals(getKey(), key)) {
            return this;
        }
        for (Preference preference : preferences) {
            if (TextUtils.equals(preference.getKey(), key)) {
                return preference;
            }
            if (preference instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) preference).findPreference(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** As in the library, only a direct item of this group is removed. */
    public boolean removePreference(Preference preference) {
        if (!preferences.remove(preference)) {
            return false;
        }
        if (preference.view != null && preference.view.getParent() != null) {
            ((ViewGroup) preference.view.getParent()).removeView(preference.view);
        }
        return true;
    }
}

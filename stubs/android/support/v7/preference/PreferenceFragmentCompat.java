// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: a support Fragment
// that reads preference XML and shows the items of its screen as a scrolling list.
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {
    public static final String ARG_PREFERENCE_ROOT = "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    private PreferenceScreen preferenceScreen;

    public interface OnPreferenceStartScreenCallback {
        boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        onCreatePreferences(savedInstanceState, args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the library, whose RecyclerView is rebound when the screen changes, this stub
        // builds a ScrollView of plain views once per onCreateView, so a screen set later shows
        // only when the view is made again.
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        if (preferenceScreen != null) {
            for (Preference preference : preferenceScreen.preferences) {
                list.addView(preference.createView(this));
            }
        }
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(list);
        return scrollView;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        preferenceScreen = PreferenceManager.inflateFromResource(getContext(), preferencesResId, preferenceScreen);
    }

    /** Shows the nested PreferenceScreen with the given key, or the XML's root when key is null. */
    public void setPreferencesFromResource(int preferencesResId, String key) {
        PreferenceScreen xmlRoot = PreferenceManager.inflateFromResource(getContext(), preferencesResId, null);
        Preference root = key != null ? xmlRoot.findPreference(key) : xmlRoot;
        if (!(root instanceof PreferenceScreen)) {
            throw new IllegalArgumentException("Preference object with key " + key + " is not a PreferenceScreen");
        }
        preferenceScreen = (PreferenceScreen) root;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    void onNavigateToScreen(PreferenceScreen screen) {
        // Only the activity is asked here; the library first asks getCallbackFragment() and turns
        // to the activity only when that does not handle the screen.
        if (getActivity() instanceof OnPreferenceStartScreenCallback) {
            ((OnPreferenceStartScreenCallback) getActivity()).onPreferenceStartScreen(this, screen);
        }
    }
}

// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: the root of a screen,
// or, nested, an item whose click asks the activity (OnPreferenceStartScreenCallback) to show it.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public final class PreferenceScreen extends PreferenceGroup {
    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onClick(PreferenceFragmentCompat fragment) {
        fragment.onNavigateToScreen(this);
    }
}

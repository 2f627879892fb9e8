// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: a titled group of
// items shown inline on its screen.
package android.support.v7.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreferenceCategory extends PreferenceGroup {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    View createView(PreferenceFragmentCompat fragment) {
        // Unlike the library, which lists a category's title and items as rows of one
        // RecyclerView, this stub nests them in one LinearLayout.
        LinearLayout group = new LinearLayout(getContext());
        group.setOrientation(LinearLayout.VERTICAL);
        TextView header = new TextView(getContext());
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(dp(16), dp(16), dp(16), dp(4));
        header.setText(getTitle());
        group.addView(header);
        for (Preference preference : preferences) {
            group.addView(preference.createView(fragment));
        }
        group.setTag(getKey());
        view = group;
        return group;
    }
}

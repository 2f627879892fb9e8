// Stand-in for com.android.support:preference-v7 28.0.0, which no registry serves: a plain item of a
// preference screen (title, summary, click listener), read from the android: attributes of its XML tag.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final String key;
    private final CharSequence title;
    private CharSequence summary;
    private OnPreferenceClickListener onClickListener;
    /** The row shown for this item; null while no screen shows it. */
    View view;
    private TextView titleView;
    private TextView summaryView;

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        CharSequence keyText = getText(attrs, "key");
        key = keyText == null ? null : keyText.toString();
        title = getText(attrs, "title");
        summary = getText(attrs, "summary");
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        bind();
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
        onClickListener = onPreferenceClickListener;
    }

    CharSequence getTitle() {
        return title;
    }

    CharSequence getSummary() {
        return summary;
    }

    /**
     * Always the default preferences file, even before the item is on a screen; the library asks
     * its PreferenceManager, which may use another file name, and gives null until the item is
     * attached.
     */
    SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** As the library does: the item's own action first, then the click listener. */
    void performClick(PreferenceFragmentCompat fragment) {
        onClick(fragment);
        // Unlike the library, the listener's result is ignored and nothing else follows: no
        // enabled check, no tree-click listener, no android:intent launch.
        if (onClickListener != null) {
            onClickListener.onPreferenceClick(this);
        }
    }

    void onClick(PreferenceFragmentCompat fragment) {
    }

    /** The toggle of a two-state item; none for the others. */
    View onCreateWidget() {
        return null;
    }

    void onBindWidget() {
    }

    /** One row: title over summary, the widget at the end; its tag is the key. */
    View createView(final PreferenceFragmentCompat fragment) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(56));
        row.setPadding(dp(16), dp(8), dp(16), dp(8));
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            row.setBackgroundResource(background.resourceId);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        summaryView = new TextView(context);
        texts.addView(titleView);
        texts.addView(summaryView);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View widget = onCreateWidget();
        if (widget != null) {
            row.addView(widget);
        }
        row.setTag(key);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick(fragment);
            }
        });
        view = row;
        bind();
        return row;
    }

    void bind() {
        if (view == null) {
            return;
        }
        titleView.setText(title);
        CharSequence shown = getSummary();
        summaryView.setText(shown);
        summaryView.setVisibility(shown == null || shown.length() == 0 ? View.GONE : View.VISIBLE);
        onBindWidget();
    }

    int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /** An android: attribute as text, following a resource reference; null when absent. */
    CharSequence getText(AttributeSet attrs, String name) {
        // Only the android: namespace is read; the library also accepts each attribute in the app:
        // namespace.
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
    }

    CharSequence[] getTextArray(AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getResources().getTextArray(resId) : null;
    }

    boolean getBoolean(AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId != 0 ? context.getResources().getBoolean(resId) : attrs.getAttributeBooleanValue(ANDROID_NS, name, false);
    }
}

/*
 * Keeps its own copy of every text watcher registered on this field, so that text can be replaced
 * without firing them. setUrlSilent normalizes a URL, drops its scheme when one is found, and
 * shows the result through setTextSilent.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.uri.UrlUtil;

public class UrlEdit extends AppCompatEditText {

    /**
     * Mirrors the watchers registered through this view, duplicates included, so they can be
     * detached and reattached as a group.
     */
    private List<TextWatcher> watchers = new ArrayList<TextWatcher>();

    public UrlEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        watchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        watchers.remove(watcher);
        super.removeTextChangedListener(watcher);
    }

    // Sets the text without notifying the registered watchers
    public void setTextSilent(CharSequence text) {
        // Watchers are removed before setText and re-added after it, in list order, so none of
        // them sees this change.
        detachWatchers();
        super.setText(text);
        attachWatchers();
    }

    public void setUrlSilent(CharSequence text) {
        String url = UrlUtil.normalizeUrl(text.toString());

        // Only the address after the scheme is shown in the field.
        if (UrlUtil.hasScheme(url)) {
            url = UrlUtil.stripScheme(url);
        }

        setTextSilent(url);
    }

    private void attachWatchers() {
        for (TextWatcher w : watchers) {
            // Calls super directly so the watcher is not added to the list a second time.
            super.addTextChangedListener(w);
        }
    }

    private void detachWatchers() {
        for (TextWatcher w : watchers) {
            super.removeTextChangedListener(w);
        }
    }
}

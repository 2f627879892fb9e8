/*
 * Text watcher that calls FormHelper.clearError on every edit, so an error shown by
 * getRequiredText disappears as soon as the user types or deletes.
 */
package valnonix.apps.libcommon.form;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;

public class LayoutErrorWatcher implements TextWatcher {
    private TextInputLayout layout;

    public LayoutErrorWatcher(TextInputLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        FormHelper.clearError(layout);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}
}

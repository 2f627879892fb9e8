/*
 * Helpers for required text fields: getRequiredText returns the field's text, or, when it is
 * empty, shows the given error string on the layout and returns null; clearError removes that
 * error.
 */
package valnonix.apps.libcommon.form;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

public class FormHelper {
    public static String getRequiredText(
            Context context, EditText editText, TextInputLayout layout, int errorResId) {
        String text = editText.getText().toString();

        // The text is not trimmed, so a field holding only spaces passes.
        if (text.isEmpty()) {
            layout.setError(context.getString(errorResId));
            return null;
        }

        return text;
    }

    public static void clearError(TextInputLayout layout) {
        layout.setError(null);
        layout.setErrorEnabled(false);
    }
}

/*
 * Watches key presses on a URL field and treats Enter as a submit. The field's text goes to every
 * registered UrlSubmitListener in the order they were added, and then the soft keyboard is hidden.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.keyboard.KeyboardHelper;
import valnonix.apps.vd.application.MyApplication;

public class UrlKeyListener implements View.OnKeyListener {

    public static interface UrlSubmitListener {
        void onUrlSubmitted(String url);
    }

    private List<UrlSubmitListener> listeners = new ArrayList<UrlSubmitListener>();

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // Checking ACTION_DOWN means one press submits only once, not again when the key is
        // released.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            // The cast assumes this listener is attached only to an EditText.
            String url = ((EditText) v).getText().toString();
            notifyListeners(url);

            KeyboardHelper helper = new KeyboardHelper(MyApplication.getInstance());
            helper.hideKeyboard(v);

            // Returning true consumes the Enter event; every other key is passed on by returning
            // false.
            return true;
        } else {
            return false;
        }
    }

    public void addListener(UrlSubmitListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(String url) {
        for (UrlSubmitListener listener : listeners) {
            listener.onUrlSubmitted(url);
        }
    }
}

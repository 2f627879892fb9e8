package valnonix.apps.libcommon.pinlock.internal.interfaces;

import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;

/**
 * Receives the keys pressed on the PIN pad.
 */
public interface KeyboardButtonListener {

    /**
     * Called from a click, on the UI thread; button is never null.
     */
    void onKeyboardButtonClicked(KeyboardButton button);
}

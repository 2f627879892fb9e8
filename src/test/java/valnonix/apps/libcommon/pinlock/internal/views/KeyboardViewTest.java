/*
 * Inflates the PIN lock screen layout, registers a listener on its keyboard view that records each
 * button it reports, then clicks four keys found by their tags and checks that the listener saw
 * them in click order. It also checks that every KeyboardButton value has a view tagged with it,
 * so a key missing from the layout fails here.
 */
package valnonix.apps.libcommon.pinlock.internal.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;
import valnonix.apps.libcommon.pinlock.internal.interfaces.KeyboardButtonListener;

@RunWith(RobolectricTestRunner.class)
public class KeyboardViewTest {

    @Test
    public void keyPressesOnThePinPadReachTheListener() {
        // Inflated with a null parent, so only the view tree is built and no activity is needed.
        View screen = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.pin_lock_activity, null);
        KeyboardView keyboard = (KeyboardView) screen.findViewById(R.id.pin_code_keyboard_view);
        final List<KeyboardButton> pressed = new ArrayList<>();
        keyboard.setKeyboardButtonClickedListener(new KeyboardButtonListener() {
            @Override
            public void onKeyboardButtonClicked(KeyboardButton button) {
                pressed.add(button);
            }
        });

        for (KeyboardButton key : Arrays.asList(KeyboardButton.BUTTON_1, KeyboardButton.BUTTON_9,
                KeyboardButton.BUTTON_CLEAR, KeyboardButton.BUTTON_0)) {
            // Each key view is looked up by its KeyboardButton tag; a key with no tagged view
            // gives null and the click throws.
            keyboard.findViewWithTag(key).performClick();
        }

        assertEquals(Arrays.asList(KeyboardButton.BUTTON_1, KeyboardButton.BUTTON_9,
                KeyboardButton.BUTTON_CLEAR, KeyboardButton.BUTTON_0), pressed);
        for (KeyboardButton key : KeyboardButton.values()) {
            assertNotNull(keyboard.findViewWithTag(key));
        }
    }
}

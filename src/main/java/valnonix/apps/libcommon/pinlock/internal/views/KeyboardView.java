/*
 * Builds a numeric PIN pad in code and passes each tap to one listener. The constructor turns the
 * ROWS grid into four horizontal rows of equally wide cells. createKey makes a Button for each
 * key, tags it with its KeyboardButton and sets this view as its click handler, so onClick only
 * has to read the tag back.
 */
package valnonix.apps.libcommon.pinlock.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;
import valnonix.apps.libcommon.pinlock.internal.interfaces.KeyboardButtonListener;

/**
 * The PIN pad: digits 1-9 in three rows, then 0 and the clear key. Each key is tagged with its
 * {@link KeyboardButton} and reports it to the listener.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {

    /**
     * Four rows of three; the null cell becomes a blank spacer, so 0 sits under 8 and the clear
     * key under 9.
     */
    private static final KeyboardButton[][] ROWS = {
            {KeyboardButton.BUTTON_1, KeyboardButton.BUTTON_2, KeyboardButton.BUTTON_3},
            {KeyboardButton.BUTTON_4, KeyboardButton.BUTTON_5, KeyboardButton.BUTTON_6},
            {KeyboardButton.BUTTON_7, KeyboardButton.BUTTON_8, KeyboardButton.BUTTON_9},
            {null, KeyboardButton.BUTTON_0, KeyboardButton.BUTTON_CLEAR}
    };

    /**
     * Stays null until setKeyboardButtonClickedListener is called, and taps before that are
     * dropped.
     */
    private KeyboardButtonListener listener;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (KeyboardButton[] keys : ROWS) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (KeyboardButton key : keys) {
                // Width 0 with weight 1 splits each row into three equal columns, whatever the
                // button texts are.
                row.addView(createKey(context, key), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setKeyboardButtonClickedListener(KeyboardButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // Only Buttons built by createKey carry a tag and this click handler, so the cast
            // always gets a KeyboardButton.
            listener.onKeyboardButtonClicked((KeyboardButton) view.getTag());
        }
    }

    private View createKey(Context context, KeyboardButton key) {
        // The empty corner only keeps the grid aligned.
        if (key == null) {
            return new View(context);
        }
        Button button = new Button(context);
        button.setTag(key);
        if (key == KeyboardButton.BUTTON_CLEAR) {
            button.setText(R.string.pinLockKeyboardClear);
        } else {
            button.setText(String.valueOf(key.getValue()));
        }
        button.setOnClickListener(this);
        return button;
    }
}

package valnonix.apps.vd.viewcontainer.internal;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import valnonix.apps.vd.R;

/**
 * A one-line banner inside a screen's message frame. Subclasses pick the message in showMessage,
 * which runs again after the user dismisses one, so the next message in line can show.
 */
public abstract class MessageContainer {

    private View messageView;
    private TextView messageText;

    public MessageContainer(FrameLayout container) {
        messageView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.view_container_message, container, false);
        messageText = messageView.findViewById(R.id.messageText);
        container.addView(messageView);
        // Hidden until a subclass shows a message.
        messageView.setVisibility(View.GONE);
    }

    /**
     * Shows the message that applies now, or hides the banner when none does.
     */
    public abstract void showMessage();

    /**
     * The message with a button (by id, in the message layout) that runs the listener.
     */
    public void showMessageWithAction(int msgRes, int buttonId, View.OnClickListener listener) {
        // No listener on the text here, so only the button reacts.
        bind(msgRes, null);
        View button = messageView.findViewById(buttonId);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * The message alone; a click on it runs the listener.
     */
    public void showMessage(int msgRes, View.OnClickListener listener) {
        bind(msgRes, listener);
        // Hides cancelButton, which an earlier action message may have shown. A button shown under
        // another id stays visible.
        messageView.findViewById(R.id.cancelButton).setVisibility(View.GONE);
    }

    public void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    /**
     * After the user has dismissed a message: the next one that applies shows, if any.
     */
    public void dismissMessage() {
        hideMessage();
        // Hide first, then let the subclass pick the next message, which may show the banner
        // again.
        showMessage();
    }

    private void bind(int msgRes, View.OnClickListener listener) {
        messageText.setText(msgRes);
        messageText.setOnClickListener(listener);
        // Without a listener the text is made unclickable, so it does not keep reacting after an
        // earlier message.
        messageText.setClickable(listener != null);
        messageView.setVisibility(View.VISIBLE);
    }
}

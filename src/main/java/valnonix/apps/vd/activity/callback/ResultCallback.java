package valnonix.apps.vd.activity.callback;

/**
 * Callback for a started request; handleResult reports whether it dealt with the code.
 */
public interface ResultCallback {
    boolean handleResult(int requestCode);

    void onCancel();

    void onDismiss();
}

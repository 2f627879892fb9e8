/*
 * A PIN screen built on the library's BasePinLockActivity. Static factories create intents that
 * carry the PIN type in the "type" extra, and onManagerAvailable hands the library manager to the
 * app's PinLockManager. The forgot action shows the recovery dialog when a recovery question is
 * stored, which opens the new-PIN screen once recovery succeeds, and otherwise shows an error
 * toast.
 */
package valnonix.apps.vd.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import valnonix.apps.libcommon.pinlock.activity.BasePinLockActivity;
import valnonix.apps.libcommon.pinlock.dialogs.PinLockDialogs;
import valnonix.apps.libcommon.pinlock.dialogs.PinLockSettings;
import valnonix.apps.vd.R;
import valnonix.apps.vd.pinlock.PinLockManager;

public class PinEnterActivity extends BasePinLockActivity {


    /**
     * Intent type 0 creates a PIN, 2 changes it and 4 unlocks; the type goes in the "type" extra.
     */
    public static Intent createNewPinIntent(Context context) {
        return createIntentForType(context, 0);
    }

    public static Intent createChangePinIntent(Context context) {
        return createIntentForType(context, 2);
    }

    public static Intent createUnlockIntent(Context context) {
        return createIntentForType(context, 4);
    }

    @Override
    protected void onManagerAvailable(valnonix.apps.libcommon.pinlock.PinLockManager manager) {
        PinLockManager.initPinLock(manager);
    }

    @Override
    public int getPinType() {
        // A constant: this method reports the unlock type even for intents built with type 0 or 2.
        return 4;
    }

    @Override
    public void onForgotPressed() {
        // Recovery is offered only when PinLockSettings holds a recovery question.
        if (new PinLockSettings(this).hasRecoveryQuestion()) {
            showRecoveryDialog();
        } else {
            showNoQuestionError();
        }
    }

    private void showRecoveryDialog() {
        PinLockDialogs.createPasswordRecoveryDialog(this, new PinLockDialogs.RecoveryCallback() {
            @Override
            public void onRecovered() {
                // After the answer is confirmed, the screen for a new PIN opens.
                PinLockManager.openNewPin(PinEnterActivity.this);
            }
        }).show();
    }

    private void showNoQuestionError() {
        Toast.makeText(this, R.string.pinLockPasswordRecoveryNoQuestionSetErrorMsg, Toast.LENGTH_SHORT).show();
    }

    private static Intent createIntentForType(Context context, int pinType) {
        // An explicit intent for this activity; the type travels as an int extra.
        Intent intent = new Intent(context, PinEnterActivity.class);
        intent.putExtra("type", pinType);
        return intent;
    }
}

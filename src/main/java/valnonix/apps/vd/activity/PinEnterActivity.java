package valnonix.apps.vd.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import valnonix.apps.libcommon.pinlock.PinLockState;
import valnonix.apps.libcommon.pinlock.activity.PinBaseActivity;
import valnonix.apps.libcommon.pinlock.recovery.RecoveryDialog;
import valnonix.apps.libcommon.pinlock.recovery.SecurityQuestion;
import valnonix.apps.vd.R;
import valnonix.apps.vd.pinlock.PinLockManager;

/**
 * Asks for the PIN before access and offers recovery through a security question.
 */
public class PinEnterActivity extends PinBaseActivity {


    /**
     * Intent type 0 is plain entry, 2 recovery and 4 reset; the type goes in the "type" extra.
     */
    public static Intent createIntent(Context context) {
        return createIntentForType(context, 0);
    }

    public static Intent createRecoveryIntent(Context context) {
        return createIntentForType(context, 2);
    }

    public static Intent createResetIntent(Context context) {
        return createIntentForType(context, 4);
    }

    @Override
    protected void onPinLockReady(PinLockState state) {
        PinLockManager.showPinEnter(state);
    }

    @Override
    public int getPinType() {
        return 4;
    }

    @Override
    public void onRecoveryRequested() {
        // Recovery needs a stored security question; without one the user only sees an error
        // toast.
        if (new SecurityQuestion(this).hasQuestion()) {
            showRecoveryDialog();
        } else {
            showNoQuestionError();
        }
    }

    private void showRecoveryDialog() {
        RecoveryDialog.createDialog(this, new RecoveryDialog.RecoveryListener() {
            @Override
            public void onRecoveryConfirmed() {
                // After the answer is confirmed, control passes to the PIN lock manager's storage
                // access check.
                PinLockManager.checkStorageAccess(PinEnterActivity.this);
            }
        }).show();
    }

    private void showNoQuestionError() {
        Toast.makeText(this, R.string.pinLockPasswordRecoveryNoQuestionSetErrorMsg, Toast.LENGTH_SHORT).show();
    }

    private static Intent createIntentForType(Context context, int pinType) {
        Intent intent = new Intent(context, PinEnterActivity.class);
        intent.putExtra("type", pinType);
        return intent;
    }
}

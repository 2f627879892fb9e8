/*
 * Turns an adblock error into a one-shot activity that shows a subscription error dialog.
 * newIntent stores the error read from the incoming intent under its own key and copies every
 * incoming extra. onCreate reads that key back to choose between the dialog and an immediate
 * finish.
 */
package valnonix.apps.vd.activity.adblock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.adblock.AdBlockDialogs;
import valnonix.apps.vd.adblock.monitor.AdBlockErrors;

/**
 * Shows the adblock error message in a dialog and finishes; unknown messages
 * are logged and the activity finishes right away.
 */
public class AdBlockErrorActivity extends Activity {
    private static final String TAG = "AdBlockErrorActivity";

    public static Intent newIntent(Context context, Intent inputIntent) {
        Intent intent = new Intent(context, AdBlockErrorActivity.class);
        // The location used by the dialog is not stored separately; it travels in the copied
        // extras and is read back with AdBlockErrors.getLocation in onCreate.
        intent.putExtra(AdBlockErrorActivity.ERROR_MSG_PARAM, AdBlockErrors.getError(inputIntent));
        // carry over all extras of the input intent
        intent.putExtras(inputIntent.getExtras());

        return intent;
    }

    // holds the adblock error message to display
    private static final String ERROR_MSG_PARAM = "ADBLOCK_ERROR_ACTIVITY_ERROR_MSG_PARAM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hasKnownErrorMessage()) {
            AdBlockDialogs.createSubscribeErrorDialog(this, AdBlockErrors.getLocation(getIntent()), new FinishOnDismissListener()).show();
        } else {
            Logger.error(TAG, "Unknown adblock error message: " + getErrorMessage());
            finish();
        }
    }

    private boolean hasKnownErrorMessage() {
        return AdBlockErrors.isKnownError(getErrorMessage());
    }

    private String getErrorMessage() {
        Bundle extras = getIntent().getExtras();
        // Missing extras and a missing key both give the empty string, which isKnownError then
        // checks like any other message.
        return extras != null ? extras.getString(ERROR_MSG_PARAM, "") : "";
    }

    private class FinishOnDismissListener extends Dialogs.NoOpDialogCallbacks {

        @Override
        public void onReset() {
            finish();
        }
    }
}

package valnonix.apps.libcommon.pinlock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.libcommon.pinlock.internal.views.KeyboardView;
import valnonix.apps.libcommon.pinlock.internal.views.PinCodeRoundView;
import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;
import valnonix.apps.libcommon.pinlock.internal.interfaces.KeyboardButtonListener;

/** Activity for entering PIN code. */
public abstract class BasePinLockActivity extends Activity implements View.OnClickListener, KeyboardButtonListener {

    public static final String TAG = "BasePinLockActivity";

    /** Creating a new PIN */
    private static final int PIN_TYPE_CREATE = 0;
    /** Disabling the PIN */
    private static final int PIN_TYPE_DISABLE = 1;
    /** Changing the PIN */
    private static final int PIN_TYPE_CHANGE = 2;
    /** Confirming a newly created PIN */
    private static final int PIN_TYPE_CONFIRM = 3;
    /** Unlocking the app */
    private static final int PIN_TYPE_UNLOCK = 4;

    /** Text view at the top of the screen that have a message about current PIN code  state */
    protected TextView stepText;

    /**
     * Forgot text view.
     */
    protected View forgotView;

    protected PinCodeRoundView pinRoundView;

    protected KeyboardView keyboardView;

    protected PinLockManager pinManager;

    protected String enteredPin;
    protected String firstPin;

    protected int pinType;
    protected int failedAttempts;

    public BasePinLockActivity() {
        pinType = PIN_TYPE_UNLOCK;
        failedAttempts = 1;
    }

    /**
     * Layout and views are set up once here; initialize() runs again for each new intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        initialize(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reused instance is reset the same way, and it picks up the type from the new intent.
        initialize(intent);
    }

    /**
     * Resets the entry state and rebinds the views for the PIN type carried by the intent. With no
     * extras, pinType keeps its previous value, which is PIN_TYPE_UNLOCK from the constructor on
     * first creation.
     */
    private void initialize(Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            pinType = bundle.getInt("type", PIN_TYPE_UNLOCK);
        }


        pinManager = PinLockManager.getInstance();

        enteredPin = "";
        firstPin = "";

        // This must run before the getPinLock() calls below, which expect the subclass to have
        // supplied a PIN lock.
        ensureConfigured();
        // Both flags are cleared every time the screen is set up, including on a new intent.
        pinManager.getPinLock().setUnlockCancelled(false);
        pinManager.getPinLock().setLockRequested(false);

        // taking view references
        stepText = findViewById(R.id.pin_code_step_textview);
        pinRoundView = findViewById(R.id.pin_code_round_view);
        pinRoundView.setPinLength(getPinLength());
        forgotView = findViewById(R.id.pin_code_forgot_textview);
        forgotView.setOnClickListener(this);
        keyboardView = findViewById(R.id.pin_code_keyboard_view);
        keyboardView.setKeyboardButtonClickedListener(this);

        // showing the custom logo if one is set
        int logoResId = pinManager.getPinLock().getLogoId();
        ImageView logoView = findViewById(R.id.pin_code_logo_imageview);
        // -1 means no custom logo. Otherwise the logo view keeps the visibility set in the layout.
        if (logoResId != -1) {
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageResource(logoResId);
        }

        updateForgotVisibility();
        updateStepText();
    }

    /**
     * Lets the subclass configure {@link PinLockManager} if it has no PIN lock yet.
     */
    private void ensureConfigured() {
        try {
            if (pinManager.getPinLock() == null) {
                // This is only called while the manager has no PIN lock. Any exception is logged,
                // not rethrown.
                onManagerAvailable(pinManager);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }


    protected abstract void onManagerAvailable(PinLockManager pinManager);

    /**
     * Updates top text according to event occurred.
     */
    private void updateStepText() {
        stepText.setText(getStepMessage(pinType));
    }

    /**
     * An unknown type gives an empty message.
     */
    public String getStepMessage(int pinType) {
        switch (pinType) {
            case PIN_TYPE_CREATE:
                return getString(R.string.pinLockPinCodeCreate);
            case PIN_TYPE_DISABLE:
                return getString(R.string.pinLockPinCodeDisable);
            case PIN_TYPE_CHANGE:
                return getString(R.string.pinLockPinCodeChange);
            case PIN_TYPE_CONFIRM:
                return getString(R.string.pinLockPinCodeEnableConfirm);
            case PIN_TYPE_UNLOCK:
                return getString(R.string.pinLockPinCodeUnlock);
        }
        return "";
    }

    private void updateForgotVisibility() {
        // show the forgot option only where the PIN lock allows it for this type
        forgotView.setVisibility(pinManager.getPinLock().isForgotEnabled(pinType) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onKeyboardButtonClicked(KeyboardButton button) {
        // only accept input while the PIN is incomplete
        if (enteredPin.length() < getPinLength()) {
            // BUTTON_CLEAR is matched by its value, so every other button value is appended as a
            // digit.
            int value = button.getValue();

            //Removes last entered digit
            if (value == KeyboardButton.BUTTON_CLEAR.getValue()) {
                // Clear on an empty PIN leaves it empty.
                if (!enteredPin.isEmpty())
                    setPin(enteredPin.substring(0, enteredPin.length() - 1));
                else
                    setPin("");
            } else {
                setPin(enteredPin + value);
            }
        } else {
            // A key after the last digit is dropped: the complete PIN is already being handled.
            return;
        }

        // if length is enough, we will handle it
        if (enteredPin.length() == getPinLength()) {
            // Handling waits 100 ms on this thread's looper. The last digit's dot has already been
            // refreshed by setPin.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onPinComplete();
                }
            }, 100);

        }
    }

    /**
     * This is the state machine. CHANGE goes to CREATE on a correct PIN, CREATE goes to CONFIRM,
     * and CONFIRM either saves or goes back to CREATE. DISABLE, CONFIRM and UNLOCK finish with
     * RESULT_OK on success.
     */
    protected void onPinComplete() {
        // perform logic according to event occurred
        switch (pinType) {
            // we have created first pin and it is required to enter pin again
            case PIN_TYPE_CREATE:
                // The first entry is kept only in memory until the confirmation matches.
                firstPin = enteredPin;
                setPin("");
                pinType = PIN_TYPE_CONFIRM;
                updateStepText();
                updateForgotVisibility();
                break;

            // we have entered pin for disabling it
            case PIN_TYPE_DISABLE:
                if (pinManager.getPinLock().checkPin(enteredPin)) {
                    setResult(RESULT_OK);
                    pinManager.getPinLock().savePin(null);
                    resetAttempts();
                    finish();
                } else {
                    onWrongPin();
                }
                break;

            // we have entered pin for changing it
            case PIN_TYPE_CHANGE:
                if (pinManager.getPinLock().checkPin(enteredPin)) {
                    pinType = PIN_TYPE_CREATE;
                    updateStepText();
                    updateForgotVisibility();
                    setPin("");
                    // The old PIN was verified, so earlier failures are reset before the new PIN
                    // is entered.
                    resetAttempts();
                } else {
                    onWrongPin();
                }
                break;

            // we have entered pin for confirming it after creation
            case PIN_TYPE_CONFIRM:
                // if pins are the same, we will set pin code for the app
                if (enteredPin.equals(firstPin)) {
                    setResult(RESULT_OK);
                    pinManager.getPinLock().savePin(enteredPin);
                    resetAttempts();
                    finish();
                }
                // else we will start pin creation from this point
                else {
                    // On a mismatch, both entries are dropped and creation starts over. The
                    // mismatch also counts as a failed attempt.
                    firstPin = "";
                    setPin("");
                    pinType = PIN_TYPE_CREATE;
                    updateStepText();
                    updateForgotVisibility();
                    onWrongPin();
                }
                break;

            // we have entered pin for unlocking the app
            case PIN_TYPE_UNLOCK:
                // pin code has been entered correct, we will unlock the app
                if (pinManager.getPinLock().checkPin(enteredPin)) {
                    setResult(RESULT_OK);
                    resetAttempts();
                    finish();
                } else {
                    onWrongPin();
                }
                break;
        }
    }

    /**
     * Back leaves the app in unlock mode and acts normally in change or disable mode. In create
     * and confirm mode it is ignored, because neither branch runs.
     */
    @Override
    public void onBackPressed() {
        // in unlock mode back leaves the whole app
        if (isUnlockMode()) {
            if (PIN_TYPE_UNLOCK == getPinType()) {
                // Records that unlocking was abandoned. initialize() clears this flag again.
                pinManager.getPinLock().setUnlockCancelled(true);
            }
            // close the whole task
            finishAffinity();
        }

        // allow standard back when changing or disabling the PIN
        if (isRetryMode())
            super.onBackPressed();
    }

    private boolean isRetryMode() {
        return pinType == PIN_TYPE_CHANGE || pinType == PIN_TYPE_DISABLE;
    }

    private boolean isUnlockMode() {
        return pinType == PIN_TYPE_UNLOCK;
    }

    /**
     * The counter starts at 1 and is post-incremented. The first failure reports 1 and leaves the
     * counter at 2.
     */
    protected void onWrongPin() {
        // notifying that wrong pin has been entered
        onFailedAttempt(failedAttempts++);

        // clearing pin
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                enteredPin = "";
                pinRoundView.refresh(enteredPin.length());

                // shaking keyboard on wrong pin code
                Animation shake = AnimationUtils.loadAnimation(BasePinLockActivity.this, R.anim.shake);
                keyboardView.startAnimation(shake);
            }
        });
    }

    /**
     * The previous value is one more than the number of failures since the last reset. After two
     * wrong PINs, 3 is reported. The counter then goes back to 1.
     */
    protected void resetAttempts() {
        onAttemptsReset(failedAttempts);
        failedAttempts = 1;
    }

    /**
     * Callback that is called after each wrong PIN entry.
     *
     * @param attemptNumber number of PIN code entrance attempt.
     */
    public void onFailedAttempt(int attemptNumber) {

    }

    /**
     * Callback that is called when the PIN was entered correctly and the attempt counter is reset.
     *
     * @param prevAttemptNumber attempt counter before the reset.
     */
    public void onAttemptsReset(int prevAttemptNumber) {

    }

    /**
     * Keeps the dot indicator in step with enteredPin. Always set the PIN through here.
     */
    public void setPin(String pin) {
        enteredPin = pin;
        pinRoundView.refresh(enteredPin.length());
    }

    public int getPinType() {
        return pinType;
    }

    @Override
    public void onClick(View v) {
        onForgotPressed();
    }

    public int getLayoutId() {
        return R.layout.pin_lock_activity;
    }

    /**
     * Called when user taps the forgot PIN option.
     */
    public abstract void onForgotPressed();

    /**
     * Returns length of PIN. It can be overridden.
     * Default value is 4.
     *
     * @return length of PIN.
     */
    public int getPinLength() {
        // The same length sets the dot count and decides when onPinComplete runs.
        return 4;
    }

}

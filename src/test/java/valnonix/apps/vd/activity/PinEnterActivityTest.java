/*
 * Drives PinEnterActivity under Robolectric through creating, confirming, changing, unlocking and
 * recovering a PIN. Each test checks the step label, whether the activity is finishing, its
 * result, and the shared PinLockHandler. setUp clears process state, writes the pinLockEnable and
 * pinLockTimeout preferences, calls promptPinIfNeeded, and only then fetches the handler from the
 * library's PinLockManager singleton, so the lock is already armed when a test begins. Helpers
 * type digits through the keypad's tagged buttons and then advance the main looper.
 * leaveAndComeBack cycles a plain host activity to see whether the lock starts an unlock screen,
 * and tearDown clears the saved PIN and the session.
 */
package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.libcommon.pinlock.PinLockHandler;
import valnonix.apps.libcommon.pinlock.dialogs.PinLockDialogs;
import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.pinlock.PinLockManager;

/**
 * The PIN lock's jobs through PinEnterActivity, with the lock started as the app starts it (the
 * pinLockEnable setting on, PinLockManager.promptPinIfNeeded).
 */
@RunWith(RobolectricTestRunner.class)
public class PinEnterActivityTest {

    private Application app;
    /**
     * Read after promptPinIfNeeded has run; tests check the stored PIN and attempt counts through
     * it, and tearDown clears its PIN.
     */
    private PinLockHandler handler;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so promptPinIfNeeded on the next line already sees the lock
        // enabled and the "0" timeout that the unlock tests pair with an immediate return to the
        // app.
        AppContext.getPreferences().edit()
                .putBoolean("pinLockEnable", true).putString("pinLockTimeout", "0").commit();
        PinLockManager.promptPinIfNeeded();
        handler = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance().getPinLock();
    }

    @After
    public void tearDown() {
        // Saving null is how the stored PIN is cleared, so a later test such as the mismatch one
        // can expect isPinSet to be false at its start.
        handler.savePin(null);
        PinLockManager.resetPinSession();
    }

    /**
     * setup() creates, starts, resumes and makes the activity visible, so its keypad can be
     * clicked at once.
     */
    private ActivityController<PinEnterActivity> open(Intent intent) {
        return Robolectric.buildActivity(PinEnterActivity.class, intent).setup();
    }

    private void type(Activity pad, String pin) {
        View keyboard = pad.findViewById(R.id.pin_code_keyboard_view);
        for (char digit : pin.toCharArray()) {
            // Each digit becomes a KeyboardButton constant name, e.g. "1234" clicks the views
            // tagged BUTTON_1, BUTTON_2, BUTTON_3 and BUTTON_4 in that order.
            keyboard.findViewWithTag(KeyboardButton.valueOf("BUTTON_" + digit)).performClick();
        }
        // Idling for 150 ms lets delayed work queued after the last digit run, such as moving to
        // the next step, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private String step(Activity pad) {
        return ((TextView) pad.findViewById(R.id.pin_code_step_textview)).getText().toString();
    }

    /** Leaves the app from the given activity and comes back to it; returns what it started. */
    private Intent leaveAndComeBack(ActivityController<Activity> main) {
        // Going to the background and back is when the lock decides whether to start the unlock
        // screen; getNextStartedActivity gives null if nothing was started and takes the intent
        // off the queue.
        main.pause().stop();
        main.restart().resume();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /**
     * Enters the PIN twice on the create screen, then destroys that screen so later activities run
     * without it.
     */
    private void createPin(String pin) {
        ActivityController<PinEnterActivity> create = open(PinEnterActivity.createNewPinIntent(app));
        type(create.get(), pin);
        type(create.get(), pin);
        create.pause().stop().destroy();
    }

    @Test
    public void createAPinEnteredTwice() {
        ActivityController<PinEnterActivity> create = open(PinEnterActivity.createNewPinIntent(app));
        assertEquals(app.getString(R.string.pinLockPinCodeCreate), step(create.get()));
        // The first entry only moves the pad to the confirm step.
        type(create.get(), "1234");
        assertEquals(app.getString(R.string.pinLockPinCodeEnableConfirm), step(create.get()));
        type(create.get(), "1234");

        // A matching second entry finishes with RESULT_OK, starts a session and stores the PIN.
        assertTrue(create.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create.get()).getResultCode());
        assertTrue(PinLockManager.isPinSessionActive());
        assertTrue(handler.checkPin("1234"));
    }

    @Test
    public void aSecondEntryThatDiffersStartsTheCreationOver() {
        ActivityController<PinEnterActivity> create = open(PinEnterActivity.createNewPinIntent(app));
        type(create.get(), "1234");
        // A mismatched confirmation sends the pad back to the create step instead of finishing,
        // and nothing is stored.
        type(create.get(), "4321");
        assertFalse(create.get().isFinishing());
        assertEquals(app.getString(R.string.pinLockPinCodeCreate), step(create.get()));
        assertFalse(handler.isPinSet());
    }

    @Test
    public void comingBackAfterTheTimeoutAsksForThePinAndAWrongOneShakesAndCounts() {
        // The host is built and resumed before any PIN exists, so only the later leave-and-return
        // is subject to the lock.
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        createPin("1234");
        Intent unlockIntent = leaveAndComeBack(main);
        assertEquals(PinEnterActivity.class.getName(), unlockIntent.getComponent().getClassName());

        ActivityController<PinEnterActivity> unlock = open(unlockIntent);
        assertEquals(app.getString(R.string.pinLockPinCodeUnlock), step(unlock.get()));
        View keyboard = unlock.get().findViewById(R.id.pin_code_keyboard_view);
        // A wrong PIN keeps the screen open, starts an animation on the keyboard and leaves
        // isAttemptAllowed(1) false.
        type(unlock.get(), "9999");
        assertFalse(unlock.get().isFinishing());
        assertFalse(shadowOf(keyboard).getAnimations().isEmpty());
        assertFalse(handler.isAttemptAllowed(1));

        type(unlock.get(), "1234");
        assertTrue(unlock.get().isFinishing());
        unlock.pause().stop().destroy();
        // After the correct PIN, pausing and resuming the host starts nothing, so the unlocked
        // session holds.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void backOnTheUnlockScreenLeavesTheAppStillLocked() {
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        createPin("1234");
        ActivityController<PinEnterActivity> unlock = open(leaveAndComeBack(main));
        // Back finishes the unlock screen without a PIN; the next leave-and-return still starts an
        // activity, so the lock stayed on.
        unlock.get().onBackPressed();
        assertTrue(unlock.get().isFinishing());
        unlock.pause().stop().destroy();
        assertTrue(leaveAndComeBack(main) != null);
    }

    @Test
    public void changeThePin() {
        createPin("1234");
        // The change flow takes the current PIN first, then the new one twice; afterwards only the
        // new one passes checkPin.
        ActivityController<PinEnterActivity> change = open(PinEnterActivity.createChangePinIntent(app));
        assertEquals(app.getString(R.string.pinLockPinCodeChange), step(change.get()));
        type(change.get(), "1234");
        type(change.get(), "5678");
        type(change.get(), "5678");
        assertTrue(change.get().isFinishing());
        assertTrue(handler.checkPin("5678"));
        assertFalse(handler.checkPin("1234"));
    }

    @Test
    public void disablingTheLockStopsAsking() {
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        createPin("1234");
        // Ending the session that createPin started means a leave-and-return starts nothing.
        PinLockManager.resetPinSession();
        assertFalse(PinLockManager.isPinSessionActive());
        assertNull(leaveAndComeBack(main));
        // Arms the lock again and refetches the handler, so tearDown clears the PIN on the
        // instance now in use.
        PinLockManager.promptPinIfNeeded();
        handler = valnonix.apps.libcommon.pinlock.PinLockManager.getInstance().getPinLock();
    }

    @Test
    public void forgotPinAnswersTheRecoveryQuestionToSetANewPin() {
        createPin("1234");
        // The unlock intent opens the pad directly at the unlock step, where the forgot link is
        // visible.
        ActivityController<PinEnterActivity> unlock = open(PinEnterActivity.createUnlockIntent(app));
        View forgot = unlock.get().findViewById(R.id.pin_code_forgot_textview);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        // With no recovery question saved, the link only shows this toast.
        forgot.performClick();
        assertEquals(app.getString(valnonix.apps.vd.R.string.pinLockPasswordRecoveryNoQuestionSetErrorMsg),
                ShadowToast.getTextOfLatestToast());

        // The library's setup dialog is shown on the pad to save "Rex" as the answer; idling lets
        // the dialog build its views before its field is looked up.
        AlertDialog setup = PinLockDialogs.createRecoveryQuestionDialog(unlock.get());
        setup.show();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) setup.findViewById(R.id.answer)).setText("Rex");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(setup.isShowing());

        // Now that an answer is saved, the link opens the recovery dialog; a wrong answer keeps it
        // open and the saved one closes it.
        forgot.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog recovery = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) recovery.findViewById(R.id.answer)).setText("Cat");
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(recovery.isShowing());
        ((EditText) recovery.findViewById(R.id.answer)).setText("Rex");
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(recovery.isShowing());

        // The correct answer starts an intent whose "type" extra is 0; feeding it back through
        // newIntent switches the same pad to the create step, where a new PIN is entered twice.
        Intent create = shadowOf(unlock.get()).getNextStartedActivity();
        assertEquals(0, create.getIntExtra("type", -1));
        unlock.newIntent(create);
        assertEquals(app.getString(R.string.pinLockPinCodeCreate), step(unlock.get()));
        type(unlock.get(), "2468");
        type(unlock.get(), "2468");
        assertTrue(unlock.get().isFinishing());
        assertTrue(handler.checkPin("2468"));
    }
}

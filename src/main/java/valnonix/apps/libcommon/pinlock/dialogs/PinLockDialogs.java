/*
 * Builds the PIN lock helper dialogs and keeps their saved state in PinLockSettings. The
 * recovery-question dialog saves the chosen question's index and the typed answer. The
 * password-recovery dialog later reads both back, shows the stored question, and calls
 * RecoveryCallback only when the typed answer equals the stored one exactly. Both dialogs replace
 * their positive-button click handler once shown, so an empty or wrong answer keeps the dialog
 * open instead of closing it.
 */
package valnonix.apps.libcommon.pinlock.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.dialog.DismissAwareBuilder;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.form.FormHelper;

/**
 * Provides builder methods for PIN lock related dialogs.
 */
public class PinLockDialogs {

    /**
     * Callback invoked when the recovery answer is correct.
     */
    public interface RecoveryCallback {

        /**
         * Called after the recovery question was answered correctly.
         */
        void onRecovered();
    }

    /**
     * Shows a tip dialog once, the first time PIN lock is enabled.
     */
    public static void showFirstEnableDialog(Context context) {
        PinLockSettings pinLockDialogSettings = new PinLockSettings(context);
        if (pinLockDialogSettings.wasFirstEnableDialogShown()) {
            return;
        }
        // The flag is set before the dialog is shown, so the tip is not offered again even if the
        // user leaves without dismissing it.
        pinLockDialogSettings.markFirstEnableDialogShown();
        Dialogs.createTipDialog(context, R.string.pinLockOnFirstEnableDialogSummary).show();
    }

    /**
     * Creates and returns recovery question dialog.
     * Question and answer are used in password recovery dialog.
     *
     * @param activity activity
     * @return created dialog
     */
    public static AlertDialog createRecoveryQuestionDialog(final Activity activity) {

        DismissAwareBuilder builder = new DismissAwareBuilder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the dialog attaches the view itself through setView
        // below.
        View layout = inflater.inflate(R.layout.pin_lock_dialog_recovery_question_setup, null);
        final TextInputLayout answerLayout = layout.findViewById(R.id.answerInputLayout);
        final EditText answerField = layout.findViewById(R.id.answer);

        // populating spinner with questions
        ArrayAdapter<CharSequence> recoveryQuestionsAdapter = ArrayAdapter.createFromResource(activity,
                R.array.pinLockRecoveryQuestions, android.R.layout.simple_spinner_item);

        // Spinner positions follow the order of the pinLockRecoveryQuestions array, and that
        // position is what gets stored, so PinLockSettings can resolve it against the same array.
        recoveryQuestionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner questionsSpinner = layout.findViewById(R.id.questions);
        questionsSpinner.setAdapter(recoveryQuestionsAdapter);

        builder.setTitle(R.string.pinLockRecoveryQuestionDialogTitle);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(layout);

        // The no-op listeners only make the builder create both buttons; the positive button's
        // real handler is attached in onShow.
        builder.setPositiveButton(R.string.pinLockRecoveryQuestionDialogPositiveButton, new Dialogs.NoOpClickListener());
        builder.setNegativeButton(R.string.pinLockRecoveryQuestionDialogNegativeButton, new Dialogs.NoOpClickListener());

        final AlertDialog dialog = builder.create();
        // The buttons can be fetched only once the dialog is shown, and a listener set directly on
        // the button replaces the dialog's automatic dismiss, so a failed check can keep the
        // dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface di) {

                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String answer = FormHelper.getRequiredText(
                                activity,
                                answerField,
                                answerLayout,
                                R.string.pinLockRecoveryQuestionDialogNoAnswerErrorMsg);

                        // A null answer means the required-field check failed; returning without
                        // dismiss leaves the dialog open for another try.
                        if (answer == null) {
                            return;
                        }

                        PinLockSettings settings = new PinLockSettings(activity);
                        settings.setRecoveryQuestion(questionsSpinner.getSelectedItemPosition());
                        settings.setRecoveryAnswer(answer);
                        // The dialog is dismissed only after both values are stored, while the
                        // negative button closes it without saving anything.
                        di.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Creates dialog that asks the recovery question and invokes the callback
     * when the answer matches the stored one.
     * Question and answer are set up in appropriate dialog.
     *
     * @param activity activity
     * @param callback recovery callback
     * @return created dialog
     */
    public static AlertDialog createPasswordRecoveryDialog(final Activity activity, final RecoveryCallback callback) {

        DismissAwareBuilder builder = new DismissAwareBuilder(activity);

        // A single settings instance serves both the question text, read once here, and the stored
        // answer, read again on each OK press.
        final PinLockSettings settings = new PinLockSettings(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.pin_lock_dialog_password_recovery, null);
        final TextInputLayout answerLayout = layout.findViewById(R.id.answerInputLayout);
        final EditText answerField = layout.findViewById(R.id.answer);
        TextView questionTextView = layout.findViewById(R.id.question);
        questionTextView.setText(settings.getRecoveryQuestion());

        builder.setTitle(R.string.pinLockPasswordRecoveryDialogTitle);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(layout);

        builder.setPositiveButton(R.string.pinLockPasswordRecoveryDialogPositiveButton, new Dialogs.NoOpClickListener());
        builder.setNegativeButton(R.string.pinLockPasswordRecoveryDialogNegativeButton, new Dialogs.NoOpClickListener());

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        String answer = FormHelper.getRequiredText(
                                activity,
                                answerField,
                                answerLayout,
                                R.string.pinLockPasswordRecoveryDialogNoAnswerErrorMsg);

                        if (answer == null) {
                            return;
                        }

                        // The comparison uses String.equals, so it is exact and case-sensitive;
                        // for example a stored "Rex" does not match "rex", and the error appears
                        // on the input layout while the dialog stays open.
                        if (!settings.getRecoveryAnswer().equals(answer)) {
                            answerLayout.setError(activity.getString(R.string.pinLockPasswordRecoveryDialogBadAnswerErrorMsg));
                            return;
                        }

                        // The callback runs before the dismiss, and the negative button never
                        // reaches this path, so cancelling never triggers recovery.
                        callback.onRecovered();
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

}

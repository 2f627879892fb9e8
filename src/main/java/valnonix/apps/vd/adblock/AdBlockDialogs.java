/*
 * Builds the two dialogs used when subscribing to a filter list: one that reports a failed
 * subscription for a given location, and one with editable name and URL fields that registers the
 * list when confirmed. The subscribe dialog installs its OK handling only once the dialog is
 * shown. That handler checks both fields, adds a required list first when one is given, then adds
 * the entered list through a fresh AdBlockFilterManager and dismisses itself. Both methods return
 * an AlertDialog that is not yet shown, so callers must call show() themselves.
 */
package valnonix.apps.vd.adblock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.dialog.DismissAwareBuilder;
import valnonix.apps.libcommon.form.FormHelper;
import valnonix.apps.libcommon.form.LayoutErrorWatcher;
import valnonix.apps.vd.R;

public class AdBlockDialogs {
    public static AlertDialog createSubscribeErrorDialog(final Context context, String location, final Dialogs.DialogCallbacks callbacks)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.adBlockSubscribeErrorDialogTitle);
        // The location argument is passed as the format argument of the summary string, so the
        // message names the list that failed.
        builder.setMessage(context.getString(R.string.adBlockSubscribeErrorDialogSummary, location));
        builder.setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Pressing OK calls callbacks.onShow(). The dismiss listener below calls onReset()
                // on every way the dialog closes, including after OK.
                callbacks.onShow();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                callbacks.onReset();
            }
        });
        return builder.create();
    }

    public static AlertDialog createSubscribeDialog(final Activity activity, String title, String location, String requiresTitle, String requiresLocation) {

        DismissAwareBuilder builder = new DismissAwareBuilder(activity);

        // The layout is inflated with a null parent because the dialog, not a view hierarchy,
        // hosts it. The two input layouts and their edit texts are then looked up from this view.
        View view = LayoutInflater.from(activity).inflate(R.layout.adblock_dialog_subscribe, null);

        final TextInputLayout nameLayout = view.findViewById(R.id.nameInputLayout);
        final TextInputLayout urlLayout = view.findViewById(R.id.urlInputLayout);
        final EditText nameEdit = nameLayout.findViewById(R.id.name);
        final EditText urlEdit = urlLayout.findViewById(R.id.url);

        nameEdit.setText(title);
        // Each watcher is attached after setText, so filling in the initial value does not trigger
        // it. Each watcher is bound to its own TextInputLayout.
        nameEdit.addTextChangedListener(new LayoutErrorWatcher(nameLayout));
        urlEdit.setText(location);
        urlEdit.addTextChangedListener(new LayoutErrorWatcher(urlLayout));

        builder.setTitle(R.string.adBlockSubscribeDialogTitle);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(view);

        // Both buttons get no-op listeners here. The positive button's real handler is set in
        // onShow, because getButton returns null until the dialog is shown, and a View listener
        // set there keeps the dialog from closing on its own when the input is invalid.
        builder.setPositiveButton(R.string.adBlockSubscribeDialogPositiveButton, new Dialogs.NoOpClickListener());
        builder.setNegativeButton(R.string.adBlockSubscribeDialogNegativeButton, new Dialogs.NoOpClickListener());

        final AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = getEnteredName();
                        String url = getEnteredUrl();

                        // A null result from either helper leaves the dialog open so the user can
                        // correct the fields.
                        if (name == null || url == null) {
                            // invalid input
                            return;
                        }

                        // A required list is added only when both its title and location are
                        // non-empty, and it is added before the entered list. When only one of the
                        // two is present, nothing extra is added.
                        if(!requiresTitle.isEmpty() && !requiresLocation.isEmpty()) {
                            new AdBlockFilterManager().addFilterList(requiresTitle, requiresLocation);
                        }
                        new AdBlockFilterManager().addFilterList(name, url);

                        // The dialog is dismissed only after both adds, so a successful submit
                        // closes it explicitly.
                        dialog.dismiss();
                    }
                    private String getEnteredName() {
                        return FormHelper.getRequiredText(activity, nameEdit, nameLayout, R.string.adBlockSubscribeDialogNoNameMsg);
                    }
                    private String getEnteredUrl() {
                        return FormHelper.getRequiredText(activity, urlEdit, urlLayout, R.string.adBlockSubscribeDialogNoAddressMsg);
                    }
                });
            }
        });


        return dlg;
    }

}

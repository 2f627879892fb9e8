/*
 * Builds two file dialogs: one makes a folder under a given parent path, and one renames a file
 * through a callback supplied by the caller. Both inflate a layout with a name field and are built
 * through DismissAwareBuilder, which hides the keyboard on dismiss. The positive button's click
 * handling is replaced once the dialog is shown, so a failed check can keep the dialog open
 * instead of letting it close by default. The dialogs are returned unshown, and the positive
 * button logic is only wired when the caller shows them.
 */
package valnonix.apps.vd.viewcontainer.internal.filedialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import valnonix.apps.libcommon.dialog.DismissAwareBuilder;
import valnonix.apps.libcommon.dialog.Dialogs.DialogCallbacks;
import valnonix.apps.libcommon.dialog.Dialogs.NoOpClickListener;
import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.form.FormHelper;
import valnonix.apps.libcommon.form.LayoutErrorWatcher;
import valnonix.apps.vd.R;
import valnonix.apps.vd.exception.FileOperationException;

public class FileDialogs {

    /**
     * Does the rename for the rename dialog. A FileOperationException keeps the dialog open with
     * its message under the field. An IOException closes the dialog with a generic toast.
     */
    public interface RenameCallback {
        void rename(String name, File file) throws FileOperationException, IOException;
    }

    /**
     * Returns an unshown dialog. On success it creates the named folder directly under parentPath
     * with File.mkdir and then calls callbacks.onShow(). Cancel calls callbacks.onDismiss().
     */
    public static AlertDialog createFolderDialog(final Activity activity, final String parentPath, final DialogCallbacks callbacks) {
        DismissAwareBuilder builder = new DismissAwareBuilder(activity);

        final View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_create_folder, null);
        final TextInputLayout nameInputLayout = layout.findViewById(R.id.nameInputLayout);
        final EditText nameTextField = nameInputLayout.findViewById(R.id.name);
        nameTextField.addTextChangedListener(new LayoutErrorWatcher(nameInputLayout));
        builder.setTitle(R.string.createFolderDialogTitle);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(layout);
        // The no-op listener only makes the button exist. Its real handler is set in onShow,
        // because a click routed through the builder's listener makes AlertDialog dismiss itself.
        builder.setPositiveButton(R.string.createButton, new NoOpClickListener());
        builder.setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbacks.onDismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog is shown, which is why the
                // handler is installed here.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = FormHelper.getRequiredText(
                                activity, nameTextField, nameInputLayout, R.string.createFolderNoNameError
                        );
                        // A null name means the required-text check failed. Returning leaves the
                        // dialog open so the user can type a name.
                        if (name == null) {
                            return;
                        }
                        // mkdir creates one level only and returns false when the folder already
                        // exists or can't be made. That case shows a toast and closes the dialog
                        // without calling either callback.
                        if (!new File(parentPath, name).mkdir()) {
                            Toast.makeText(activity, R.string.createFolderUnknownError, Toast.LENGTH_SHORT).show();
                            dialogInterface.dismiss();
                            return;
                        }
                        // Only a folder that was actually created reaches this call.
                        callbacks.onShow();
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * The field starts out holding just the file's extension. The typed text is passed as is, with
     * no required check, to callback.rename.
     */
    public static AlertDialog createRenameDialog(final Activity activity, final File file, final RenameCallback callback) {
        DismissAwareBuilder builder = new DismissAwareBuilder(activity);

        final View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_rename, null);
        final TextInputLayout nameInputLayout = layout.findViewById(R.id.nameInputLayout);
        final EditText nameTextField = nameInputLayout.findViewById(R.id.name);
        nameTextField.addTextChangedListener(new LayoutErrorWatcher(nameInputLayout));
        prefillExtension(nameTextField, file);
        builder.setTitle(R.string.renameDialogTitle);
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(layout);
        builder.setPositiveButton(R.string.renameButton, new NoOpClickListener());
        // Cancel uses the default dismissal and tells the callback nothing.
        builder.setNegativeButton(R.string.cancelButton, new NoOpClickListener());

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            callback.rename(nameTextField.getText().toString(), file);
                            // Dismissal here runs only when rename returns normally.
                            dialogInterface.dismiss();
                        } catch (FileOperationException e) {
                            // The message appears on the input layout and the dialog stays open so
                            // the name can be corrected.
                            nameInputLayout.setError(e.getMessage());
                        } catch (IOException e) {
                            Toast.makeText(activity, R.string.renameUnknownError, Toast.LENGTH_SHORT).show();
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Directories leave the field untouched. For a file, the field gets a dot followed by
     * FileUtils.getExtension(name); if that returns "txt", the field shows ".txt". A name without
     * an extension empties the field.
     */
    private static void prefillExtension(EditText nameTextField, File file) {
        if (file.isDirectory()) {
            return;
        }
        String name = file.getName();
        String extension = "";
        if (FileUtils.hasExtension(name)) {
            extension = "." + FileUtils.getExtension(name);
        }
        nameTextField.setText(extension);
    }

}

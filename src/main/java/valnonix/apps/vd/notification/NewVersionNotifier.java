/*
 * Subclasses NewAppChecker only to give it a fixed notification URL for this app.
 */
package valnonix.apps.vd.notification;

import android.content.Context;

import valnonix.apps.libcommon.newapp.NewAppChecker;

public class NewVersionNotifier extends NewAppChecker {

    public NewVersionNotifier(Context context) {
        super(context, "https://app-updates.example/notification/new_version_vd");
    }

}

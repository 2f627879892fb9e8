package valnonix.apps.vd.activity.adblock;

import android.content.Intent;
import android.os.Bundle;

/**
 * The page address handed from screen to screen, so the white list can start with its host.
 */
class AdBlockArguments {
    /**
     * The same key is written by toBundle and read by getHostname; renaming it changes both sides.
     */
    private static final String HOSTNAME_PARAM = "adBlockHostnameParam";

    private AdBlockArguments() {
    }

    static Bundle toBundle(String hostname) {
        Bundle bundle = new Bundle();
        bundle.putString(HOSTNAME_PARAM, hostname);
        return bundle;
    }

    static String getHostname(Intent intent) {
        // getExtras gives null for an intent without extras; that case also gives "".
        return getHostname(intent.getExtras());
    }

    /**
     * A missing bundle or extra gives "".
     */
    static String getHostname(Bundle bundle) {
        String hostname = bundle != null ? bundle.getString(HOSTNAME_PARAM) : null;
        return hostname != null ? hostname : "";
    }
}

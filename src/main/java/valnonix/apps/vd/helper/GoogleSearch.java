/*
 * Builds a Google search URL with the term percent-encoded by Uri.encode.
 */
package valnonix.apps.vd.helper;

import android.net.Uri;

public class GoogleSearch {
    public static String buildGoogleSearchUrl(String searchTerm) {
        return String.format("https://www.google.com/search?q=%s", Uri.encode(searchTerm));
    }
}

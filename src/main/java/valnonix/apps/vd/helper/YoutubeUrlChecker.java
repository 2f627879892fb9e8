/*
 * Detects YouTube URLs by host and shows the dialog telling the user that such URLs are not
 * supported.
 */
package valnonix.apps.vd.helper;

import android.content.Context;

import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;

public class YoutubeUrlChecker {
    private static final String[] YOUTUBE_DOMAINS = {
            "youtube.com",
            "youtu.be"
    };

    /**
     * The domain itself or its subdomains, such as m.youtube.com, count.
     */
    public static boolean isYoutubeUrl(String mediaUrl) {
        String host = UrlUtil.getHost(mediaUrl);
        for (String domain : YOUTUBE_DOMAINS) {
            // Matching on a dot-prefixed suffix keeps a host like notyoutube.com from matching,
            // while m.youtube.com still matches.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }

        return false;
    }

    public static void showYoutubeNotSupportedDialog(Context context) {
        Dialogs.createOkDialog(context, R.string.youtubeNotSupportedDialogSummary).show();
    }
}

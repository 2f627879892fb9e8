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
     * Suffix match, so subdomains such as m.youtube.com count, but so does any host that merely
     * ends in these strings.
     */
    public static boolean isYoutubeUrl(String mediaUrl) {
        String host = UrlUtil.getHost(mediaUrl);
        for (String domain : YOUTUBE_DOMAINS) {
            if (host.endsWith(domain)) {
                return true;
            }
        }

        return false;
    }

    public static void showYoutubeNotSupportedDialog(Context context) {
        Dialogs.createOkDialog(context, R.string.youtubeNotSupportedDialogSummary).show();
    }
}

package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.app.Activity;
import android.webkit.DownloadListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.helper.DownloadDialogs;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.viewcontainer.WebBrowserContainer;

/**
 * Turns WebView download requests into a download dialog. It uses the server-suggested file name
 * when one can be parsed.
 */
public class FileDownloadListener implements DownloadListener {

    private static final String tag = WebBrowserContainer.class.getSimpleName();
    private Activity activity;
    /**
     * Matches only the "attachment; filename=..." form, with optional matching quotes; group 2 is
     * the bare name. For example, `attachment; filename="a b.mp4"` gives `a b.mp4`. Inline and
     * filename* forms do not match.
     */
    private static final Pattern contentDispositionPattern = Pattern.compile(
            "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
            Pattern.CASE_INSENSITIVE);

    public FileDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        if(UrlFileUtils.isBlobUrl(url)){
            return;
        }
        String filename = parseFilename(contentDisposition);
        // An empty or rejected name falls back to the dialog that derives a name itself.
        if (filename != null && filename.length() > 0) {
            DownloadDialogs.showDownloadDialogWithName(activity, filename, url);
        } else {
            DownloadDialogs.showDownloadDialog(activity, url);
        }
    }

    /**
     * Returns null for null or empty input, for no match, or for any failure. Names containing "/"
     * or "\" are also refused, so a header cannot steer the file into another directory.
     */
    private String parseFilename(String contentDisposition) {
        try {
            if (contentDisposition != null && contentDisposition.length() != 0) {
                String filename = null;
                Matcher matcher = contentDispositionPattern.matcher(contentDisposition);
                if (matcher.find()) {
                    filename = matcher.group(2);
                }
                return filename == null || filename.contains("/") || filename.contains("\\") ? null : filename;
            }
        } catch (Exception e) {
            Logger.error(tag, "Can't parse contentDisposition: " + contentDisposition + ", because of exception: " +
                    e.getMessage());
        }
        return null;
    }
}

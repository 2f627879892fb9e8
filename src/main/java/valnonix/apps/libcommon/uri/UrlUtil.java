/*
 * Classifies, splits, builds and resolves URL strings, mostly through java.net.URL and URI.
 * Methods that parse give an empty string, null or false on malformed input instead of throwing.
 * getScheme is the shared base: the scheme tests, hasScheme and ensureScheme all depend on it, and
 * getPath feeds getFileExtension.
 */
package valnonix.apps.libcommon.uri;

import android.os.Build;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import valnonix.apps.libcommon.strings.StringUtil;

public class UrlUtil {
    public static boolean isHttp(String url) {
        if (!url.startsWith("http://")) {
            return false;
        }

        String scheme = getScheme(url);
        return scheme != null && scheme.equals("http");
    }

    public static boolean isHttps(String url) {
        if (!url.startsWith("https://")) {
            return false;
        }

        String scheme = getScheme(url);
        return scheme != null && scheme.equals("https");
    }

    public static boolean isHttpOrHttps(String url) {
        return isHttp(url) || isHttps(url);
    }

    /**
     * @return True if {@code url} is a file url
     */
    public static boolean isFile(String url) {
        if (!url.startsWith("file://")) {
            return false;
        }

        String scheme = getScheme(url);
        return scheme != null && scheme.equals("file");
    }

    public static boolean isData(String url) {
        return url.startsWith("data:");
    }

    public static boolean isBlob(String url) {
        return url.startsWith("blob:");
    }

    public static boolean isMarket(String url) {
        return url.startsWith("market://");
    }

    public static boolean isAbsolute(String url) {
        try {
            URI clientUri = new URI(url);

            return clientUri.isAbsolute();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Picks https on API 28 (P) and later and http before; the scheme is prepended without
     * checking, so ensureScheme is the call that avoids doubling it.
     */
    public static String addScheme(String url) {
        String scheme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "https" : "http";
        return scheme + "://" + url;
    }

    public static String ensureScheme(String url) {
        return hasScheme(url) ? url : addScheme(url);
    }

    public static String stripScheme(String url) {
        int start = url.indexOf("://");
        start = start == -1 ? -1 : start + 3;

        if (start == -1) {
            start = url.indexOf(':');
            start = start == -1 ? -1 : start + 1;
        }

        start = start == -1 ? 0 : start;
        return url.substring(start);
    }

    public static String getScheme(String url) {
        try {
            // URL accepts only protocols the runtime has a handler for, such as http, https and
            // file, and returns them in lower case.
            URL clientUrl = new URL(url);
            if (clientUrl.getProtocol() != null) {
                return clientUrl.getProtocol();
            }
        } catch (MalformedURLException e) {}

        // Fallback for schemes URL cannot handle, such as "myapp://open": text before the first
        // colon counts as the scheme unless that text holds a dot (a host) or a port follows the colon.
        int pos = url.indexOf(':');
        if (pos != -1 && url.lastIndexOf('.', pos) == -1
                && !url.substring(pos + 1).matches("\\d+([/?#].*)?")) {
            return url.substring(0, pos);
        }

        return null;
    }

    /**
     * The length check matters because the fallback can return an empty scheme, e.g. for ":x".
     */
    public static boolean hasScheme(String url) {
        String scheme = getScheme(url);
        return scheme != null && scheme.length() > 0;
    }

    public static String getHost(String url) {
        try {
            URL clientUrl = new URL(url);

            return clientUrl.getHost();
        } catch (MalformedURLException e) {}

        return "";
    }

    public static String getPath(String url) {
        try {
            URL clientUrl = new URL(url);

            return clientUrl.getPath();
        } catch (MalformedURLException e) {}

        return "";
    }

    public static String getFileExtension(String url) {
        String path = getPath(url);
        if (path.length() == 0) {
            return "";
        }

        int extBegin = path.lastIndexOf('.');
        extBegin = extBegin == -1 ? extBegin : StringUtil.findTokenStart(path, extBegin + 1);

        int extEnd = extBegin == -1 ? extBegin : StringUtil.findTokenEnd(path, extBegin + 1);

        return extBegin != -1 ? path.substring(extBegin, extEnd) : "";
    }

    /**
     * Display form for the address bar: surrounding blanks and trailing slashes are dropped, e.g.
     * " https://a.com/ " gives "https://a.com".
     */
    public static String normalizeUrl(String url) {
        return removeTrailingSlashes(url.trim());
    }

    /**
     * Removes every trailing slash, e.g. "a.com//" gives "a.com" and "/" gives "".
     */
    public static String removeTrailingSlashes(String url) {
        return url.replaceAll("/+$", "");
    }

    public static String resolve(String baseUrl, String relativeUrl) {
        try {
            URL base = new URL(baseUrl);
            URL resolved = new URL(base, relativeUrl);

            return resolved.toString();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * A string URI rejects, such as one holding a space, is treated as relative and resolved
     * against the base.
     */
    public static String resolveIfRelative(String baseUrl, String relativeUrl) {
        if (!isAbsolute(relativeUrl)) {
            return resolve(baseUrl, relativeUrl);
        }

        return relativeUrl;
    }
}

package valnonix.apps.vd.adblock.filter;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import valnonix.apps.libcommon.uri.DomainUtil;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.adblock.filter.support.FilterFileReader;
import valnonix.apps.vd.adblock.filter.support.FilterSettings;
import valnonix.apps.vd.adblock.filter.support.WhiteListProvider;
import valnonix.apps.vd.filter.RequestOptions;
import valnonix.apps.vd.filters.FilterManagerApi;

/**
 * Answers the browser for one rule store: whether a request or a pop-up is blocked on a page, and
 * the page's element hiding. Nothing is blocked while the setting is off, for non-http(s) URLs,
 * or on pages of the white list.
 */
public class FilterEngine {

    /**
     * Compared against the lower-cased extension, so entries must be lower case.
     */
    private static final List<String> IMAGE_EXTENSIONS =
            Arrays.asList("png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "svg");
    private static final List<String> OBJECT_EXTENSIONS = Arrays.asList("swf", "flv");

    private final String tag;
    private final FilterManagerApi filterManager;
    private final WhiteListProvider whiteList;
    private final FilterFileReader fileReader;
    private final FilterSettings settings;

    public FilterEngine(String tag, FilterManagerApi filterManager, WhiteListProvider whiteList,
                        FilterFileReader fileReader, FilterSettings settings) {
        this.tag = tag;
        this.filterManager = filterManager;
        this.whiteList = whiteList;
        this.fileReader = fileReader;
        this.settings = settings;
    }

    /**
     * Used below API 21, where only the URL is known: the type comes from its extension.
     */
    public boolean isBlocked(String url, String pageUrl) {
        if (!shouldCheck(url, pageUrl)) {
            return false;
        }
        // Without headers only the extension decides; an unknown extension gives other.
        RequestOptions options = typeOf(url, null, null);
        return filterManager.isBlocked(pageUrl, withParty(options, url, pageUrl), url, tag);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean isBlocked(WebResourceRequest request, String pageUrl) {
        String url = request.getUrl().toString();
        // the page itself is handled by the "$document" rules
        if (request.isForMainFrame() || !shouldCheck(url, pageUrl)) {
            return false;
        }
        // Header names are matched ignoring case, as HTTP header names are case-insensitive.
        Map<String, String> headers = request.getRequestHeaders();
        String accept = header(headers, "Accept");
        String requestedWith = header(headers, "X-Requested-With");
        RequestOptions options = typeOf(url, accept, requestedWith);
        return filterManager.isBlocked(pageUrl, withParty(options, url, pageUrl), url, tag);
    }

    /**
     * True when a "$popup" rule names url opened from the page.
     */
    public boolean isPopupBlocked(String url, String pageUrl) {
        // A pop-up with a null target is never blocked.
        if (url == null || !shouldCheck(url, pageUrl)) {
            return false;
        }
        RequestOptions options = new RequestOptions().withPopup();
        return filterManager.isBlocked(pageUrl, withParty(options, url, pageUrl), url, tag);
    }

    /**
     * True when the page gets no element hiding: the setting is off, its host is on the white
     * list, or a "$document" exception covers it.
     */
    public boolean isExcluded(String pageUrl) {
        // A null page counts as excluded, so the selector methods return an empty list before
        // reading its host.
        return settings.isDisabled() || pageUrl == null || isWhiteListed(pageUrl)
                || filterManager.isWhiteListed(pageUrl, pageUrl);
    }

    public List<String> getElementHidingSelectors(String pageUrl) {
        if (isExcluded(pageUrl)) {
            // A new list each time, so callers may change it.
            return new ArrayList<String>();
        }
        return filterManager.getElementHideRules(UrlUtil.getHost(pageUrl), pageUrl);
    }

    public List<String> getElementHidingExceptionSelectors(String pageUrl) {
        if (isExcluded(pageUrl)) {
            return new ArrayList<String>();
        }
        return filterManager.getElementHideExceptions(UrlUtil.getHost(pageUrl), pageUrl);
    }

    private boolean shouldCheck(String url, String pageUrl) {
        // A null page skips only the white-list check; the request itself is still checked.
        return !settings.isDisabled() && UrlUtil.isHttpOrHttps(url)
                && (pageUrl == null || !isWhiteListed(pageUrl));
    }

    /**
     * The white list holds host names without "www.", "w3." or "m."; a name covers its
     * subdomains.
     */
    private boolean isWhiteListed(String pageUrl) {
        // Each pass drops the leading label, e.g. "a.b.example.org", "b.example.org",
        // "example.org", "org"; an entry "org" would cover every .org host.
        List<String> hosts = whiteList.getHostnames();
        String host = DomainUtil.getBaseDomain(pageUrl).toLowerCase(Locale.ROOT);
        while (!host.isEmpty()) {
            if (hosts.contains(host)) {
                return true;
            }
            int dot = host.indexOf('.');
            host = dot == -1 ? "" : host.substring(dot + 1);
        }
        return false;
    }

    private static RequestOptions typeOf(String url, String accept, String requestedWith) {
        RequestOptions options = new RequestOptions();
        // Lower-cased so that, e.g., "PNG" matches "png".
        String extension = UrlUtil.getFileExtension(url).toLowerCase(Locale.ROOT);
        // Order matters: the extension wins over the headers, and images come before
        // XMLHttpRequest, so an image fetched by XHR counts as image.
        if (extension.equals("js")) {
            return options.withScript();
        } else if (extension.equals("css")) {
            return options.withStylesheet();
        } else if (IMAGE_EXTENSIONS.contains(extension) || (accept != null && accept.startsWith("image/"))) {
            return options.withImage();
        } else if (OBJECT_EXTENSIONS.contains(extension)) {
            return options.withObject();
        } else if ("XMLHttpRequest".equalsIgnoreCase(requestedWith)) {
            return options.withXmlHttpRequest();
        } else if (accept != null && accept.contains("text/html")) {
            return options.withSubdocument();
        }
        return options.withOther();
    }

    /**
     * Third-party when the request's site differs from the page's (the last two labels of the
     * host).
     */
    private static RequestOptions withParty(RequestOptions options, String url, String pageUrl) {
        // With a null page a request is never third-party.
        if (pageUrl != null && !site(UrlUtil.getHost(url)).equals(site(UrlUtil.getHost(pageUrl)))) {
            options.withThirdParty();
        }
        return options;
    }

    private static String site(String host) {
        String lower = host.toLowerCase(Locale.ROOT);
        int last = lower.lastIndexOf('.');
        // For example "news.example.com" gives "example.com"; a host with no dot, or whose only
        // dot is first, is returned whole.
        int dot = last <= 0 ? -1 : lower.lastIndexOf('.', last - 1);
        return lower.substring(dot + 1);
    }

    private static String header(Map<String, String> headers, String name) {
        if (headers == null) {
            // Without headers the type falls back to the extension.
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}

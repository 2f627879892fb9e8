package valnonix.apps.vd.filter;

/**
 * One request as the rules see it: the lower-cased URL, the page host, the URL's fingerprint and
 * the request options.
 */
public class RequestInfo {

    public final String url;
    public final String domain;
    public final FingerPrint fingerPrint;
    /**
     * This is the caller's object itself. FilterSet.isBlocked changes it after this is built and
     * relies on that.
     */
    public final RequestOptions options;

    public RequestInfo(String url, String domain, FingerPrint fingerPrint, RequestOptions options) {
        this.url = url;
        this.domain = domain;
        this.fingerPrint = fingerPrint;
        this.options = options;
    }
}

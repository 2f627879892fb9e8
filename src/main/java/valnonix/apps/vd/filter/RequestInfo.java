package valnonix.apps.vd.filter;

/**
 * One request as the rules see it: the lower-cased URL, the page host, the URL's fingerprint and
 * the request options.
 */
public class RequestInfo {

    public final String url;
    public final String domain;
    public final FingerPrint fingerPrint;
    public final FilterOptions2 options;

    public RequestInfo(String url, String domain, FingerPrint fingerPrint, FilterOptions2 options) {
        this.url = url;
        this.domain = domain;
        this.fingerPrint = fingerPrint;
        this.options = options;
    }
}

package valnonix.apps.vd.helper;

public class GoogleSearch {
    /**
     * The term is inserted without URL encoding.
     */
    public static String buildGoogleSearchUrl(String searchTerm) {
        return String.format("https://www.google.com/search?q=%s", searchTerm);
    }
}

/*
 * Parses abp:subscribe links into a Subscription holding a title, a location, and the title and
 * location of an optional required list. Each field is found by searching the whole link for its
 * key, reading up to the next '&' or the end of the link, and decoding that value. A missing key
 * gives an empty string. Links without the prefix yield an all-empty Subscription, which isValid
 * reports as invalid.
 */
package valnonix.apps.vd.adblock;

import valnonix.apps.libcommon.uri.UrlCodec;

public class AdBlockSubscription {

    public static boolean isSubscribeUrl(String url) {
        // The prefix match is case-sensitive and does not check what follows the scheme.
        return url.startsWith("abp:subscribe");
    }


    public static Subscription parse(String url) {
        if(isSubscribeUrl(url)) {
            return new Subscription(getTitle(url), getLocation(url), getRequiresTitle(url), getRequiresLocation(url));
        } else {
            return new Subscription();
        }
    }

    private static String getTitle(String url) {
        final String token = "title=";
        String result = "";

        // Keys are matched case-sensitively at their first occurrence anywhere in the link.
        // Because of the capital T, 'title=' does not match inside 'requiresTitle=', and the
        // capital L does the same for 'location='.
        int titleIndex = url.indexOf(token);
        if (titleIndex != -1) {
            titleIndex += token.length();
            result = extractValue(url, titleIndex);
        }

        return result;

    }

    private static String getLocation(String url) {
        final String token = "location=";
        String result = "";

        int locIndex = url.indexOf(token);
        if (locIndex != -1) {
            locIndex += token.length();
            result = extractValue(url, locIndex);
        }

        return result;
    }

    private static String getRequiresTitle(String url) {
        final String token = "requiresTitle=";
        String result = "";

        int titleIndex = url.indexOf(token);
        if (titleIndex != -1) {
            titleIndex += token.length();
            result = extractValue(url, titleIndex);
        }

        return result;

    }

    private static String getRequiresLocation(String url) {
        final String token = "requiresLocation=";
        String result = "";

        int locIndex = url.indexOf(token);
        if (locIndex != -1) {
            locIndex += token.length();
            result = extractValue(url, locIndex);
        }

        return result;
    }

    /**
     * For 'abp:subscribe?title=A&location=B', the title start index is 14 + 6 = 20 and the next
     * '&' is at 21, so substring(20, 21) gives 'A'. For location no '&' follows, so the rest of
     * the string, 'B', is taken.
     */
    private static String extractValue(String url, int startIndex) {
        final String SEP = "&";
        String result;

        int valueEnd = url.indexOf(SEP, startIndex);
        if (valueEnd != -1) {
            result = url.substring(startIndex, valueEnd);
        } else {
            result = url.substring(startIndex);
        }

        // Decoding runs after splitting, so only a literal '&' ends a value.
        return UrlCodec.decodeQuietly(result);
    }


    public static class Subscription{

        private String title;
        private String location;
        private String requiresTitle;
        private String requiresLocation;

        public Subscription() {
            this("", "","","");
        }

        public Subscription(String title, String location, String requiresTitle, String requiresLocation) {
            this.title = title;
            this.location = location;
            this.requiresTitle = requiresTitle;
            this.requiresLocation = requiresLocation;
        }

        public String getTitle() {
            return title;
        }

        public String getLocation() {
            return location;
        }

        public String getRequiresTitle() {
            return requiresTitle;
        }

        public String getRequiresLocation() {
            return requiresLocation;
        }

        /**
         * Only the title and location decide validity; the requirement fields may be empty.
         */
        public boolean isValid() {
            return !title.isEmpty() && !location.isEmpty();
        }

        /**
         * Returns true when exactly one of the two requirement fields is set, for example a
         * required title without a location. Both set or both empty give false.
         */
        public boolean hasSingleRequirement() {
            return  requiresTitle.isEmpty() ^ requiresLocation.isEmpty();
        }

    }
}

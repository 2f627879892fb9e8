package valnonix.apps.vd.filter;

import java.util.List;

/**
 * Matches the tokens of a rule against a lower-cased URL: the tokens in order with anything
 * between them ("*"), "^" for one separator character or the end of the URL.
 */
class RuleMatcher {

    static boolean matches(List<PatternToken> tokens, AnchorType anchor, String url) {
        // An empty token list matches every URL, whatever the anchor.
        if (tokens.isEmpty()) {
            return true;
        }
        boolean right = anchor == AnchorType.RightAnchored || anchor == AnchorType.LeftRightAnchored
                || anchor == AnchorType.DomainRightAnchored;
        String first = tokens.get(0).getText();

        if (anchor == AnchorType.LeftAnchored || anchor == AnchorType.LeftRightAnchored) {
            return matchesRest(tokens, url, matchAt(first, url, 0), right);
        }
        if (anchor == AnchorType.DomainAnchored || anchor == AnchorType.DomainRightAnchored) {
            // The host runs from after "://" (or the start) to the first "/", "?", "#" or ":", so
            // a port is not part of it.
            int hostStart = url.indexOf("://");
            hostStart = hostStart == -1 ? 0 : hostStart + 3;
            int hostEnd = hostStart;
            while (hostEnd < url.length() && "/?#:".indexOf(url.charAt(hostEnd)) == -1) {
                hostEnd++;
            }
            for (int i = hostStart; i < hostEnd; i++) {
                if ((i == hostStart || url.charAt(i - 1) == '.')
                        && matchesRest(tokens, url, matchAt(first, url, i), right)) {
                    return true;
                }
            }
            return false;
        }
        // Runs up to and including url.length(), so a token of only "^" can match at the very end.
        for (int i = 0; i <= url.length(); i++) {
            int end = matchAt(first, url, i);
            if (end == -1) {
                continue;
            }
            if (matchesRest(tokens, url, end, right)) {
                return true;
            }
            // the earliest place of the first token leaves the most room for the others, unless
            // it is also the last token and must end the URL
            if (!right || tokens.size() > 1) {
                return false;
            }
        }
        return false;
    }

    /**
     * The tokens after the first, from pos (the end of the first token, -1 if it did not match).
     * Each token takes its earliest place; with a right anchor the last one must end the URL.
     */
    private static boolean matchesRest(List<PatternToken> tokens, String url, int pos, boolean right) {
        if (pos == -1) {
            return false;
        }
        for (int t = 1; t < tokens.size(); t++) {
            String token = tokens.get(t).getText();
            boolean last = right && t == tokens.size() - 1;
            int end = -1;
            // Each token takes its earliest fit, with no backtracking into an earlier token.
            for (int i = pos; i <= url.length() && end == -1; i++) {
                end = matchAt(token, url, i);
                if (last && end != url.length()) {
                    end = -1;
                }
            }
            if (end == -1) {
                return false;
            }
            pos = end;
        }
        return !right || pos == url.length();
    }

    /**
     * @return the end of token placed at start in url, or -1 when it does not fit there
     */
    private static int matchAt(String token, String url, int start) {
        int pos = start;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c == '^') {
                // At the end of the URL, "^" consumes nothing, so pos stays put.
                if (pos == url.length()) {
                    continue;
                }
                if (!isSeparator(url.charAt(pos))) {
                    return -1;
                }
            } else if (pos == url.length() || url.charAt(pos) != c) {
                return -1;
            }
            pos++;
        }
        return pos;
    }

    private static boolean isSeparator(char c) {
        // Everything but letters, digits and "_-.%" separates, e.g. "/", "?", ":" and "=".
        return !(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '%');
    }
}

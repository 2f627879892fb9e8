package valnonix.apps.libcommon.uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DomainUtil {
    private static final List<String> PREFIXES = new ArrayList<String>(Arrays.asList("www.", "w3.", "m."));

    public static String getBaseDomain(String url) {
        return stripSubdomains(UrlUtil.getHost(url));
    }

    public static String stripSubdomains(String host) {
        int prefixStart = 0;
        while (startsWithPrefix(host, prefixStart)) {
            // Each matching prefix ends in a dot, so indexOf always finds it and the loop moves
            // strictly forward.
            prefixStart = host.indexOf('.', prefixStart) + 1;
        }

        return host.substring(prefixStart);
    }

    /**
     * <p>Tests if the host starts with {@code www.}, {@code w3.}, or
     * {@code m.}.
     * @param host host to test
     * @param index start index to test the host for a prefix
     * @return boolean {@code true} is the host does start with one of the
     *         prefixes
     */
    private static boolean startsWithPrefix(String host, int index) {
        for (String prefix : PREFIXES) {
            if (host.startsWith(prefix, index)) {
                return true;
            }
        }

        return false;
    }
}

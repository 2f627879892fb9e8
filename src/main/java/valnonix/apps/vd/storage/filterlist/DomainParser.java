/*
 * Splits a rule's domain list on '|' or ',', lower-cases and trims each name, and sorts it into
 * included or excluded; it keeps no state between calls.
 */
package valnonix.apps.vd.storage.filterlist;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Splits a domain list ("a.com|~b.com" from domain=, or "a.com,~b.com" before "##") into the
 * included domains (first) and the "~" excluded ones (second).
 */
public class DomainParser {

    public DomainParser() {
    }

    public Pair<List<String>, List<String>> parseDomains(String domainString) {
        List<String> included = new ArrayList<String>();
        List<String> excluded = new ArrayList<String>();
        // Runs of separators give no empty tokens, so "a.com||b.com" yields two domains.
        StringTokenizer st = new StringTokenizer(domainString, "|,");

        while (st.hasMoreTokens()) {
            String domain = st.nextToken().trim().toLowerCase(Locale.ROOT);
            if (domain.startsWith("~")) {
                // A lone "~" is dropped instead of excluding an empty name.
                domain = domain.substring(1).trim();
                if (!domain.isEmpty()) {
                    excluded.add(domain);
                }
            } else if (!domain.isEmpty()) {
                included.add(domain);
            }
        }
        return new Pair<List<String>, List<String>>(included, excluded);
    }
}

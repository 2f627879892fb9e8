package valnonix.apps.vd.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.uri.UrlUtil;

/**
 * The filter lists of one store by name, with their rules merged by rebuild(). Not thread-safe:
 * the stores guard it with a read-write lock; only the page state is shared by readers.
 */
public class FilterSet {

    /**
     * Written first by serialize(); data of another format is refused.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Keyed by list name. Insertion order sets the order of the merged rules, and replacing a list
     * keeps its place.
     */
    private Map<String, FilterList> filterLists = new LinkedHashMap<String, FilterList>();
    /**
     * This and the four rule lists are snapshots made by rebuild(). Adding or removing a list
     * changes no match until then.
     */
    private List<FilterList> lists = new ArrayList<FilterList>();
    private List<FilterRule> blockRules = new ArrayList<FilterRule>();
    private List<FilterRule> exceptionRules = new ArrayList<FilterRule>();
    private List<ElementHideFilter> hideFilters = new ArrayList<ElementHideFilter>();
    private List<ElementHideFilter> hideExceptions = new ArrayList<ElementHideFilter>();
    private DomainState domainState = new DomainState();

    public FilterSet() {
    }

    public boolean hasFilterLists() {
        return !filterLists.isEmpty();
    }

    public List<String> getFilterListNames() {
        return new ArrayList<String>(filterLists.keySet());
    }

    public boolean containsFilterList(String name) {
        return filterLists.containsKey(name);
    }

    /**
     * Replaces a list of the same name.
     */
    public void addFilterList(FilterList filterList) {
        filterLists.put(filterList.getName(), filterList);
    }

    public void removeFilterList(String name) {
        filterLists.remove(name);
    }

    /**
     * Merges the rules of all lists (equal rules once) and forgets the page state.
     */
    public void rebuild(String label) {
        // Linked sets drop equal rules and keep the first one's place, so rules of earlier lists
        // come first.
        Set<FilterRule> block = new LinkedHashSet<FilterRule>();
        Set<FilterRule> exceptions = new LinkedHashSet<FilterRule>();
        Set<ElementHideFilter> hide = new LinkedHashSet<ElementHideFilter>();
        Set<ElementHideFilter> hideExcept = new LinkedHashSet<ElementHideFilter>();
        for (FilterList list : filterLists.values()) {
            for (FilterRule rule : list.getRules()) {
                (rule.isException() ? exceptions : block).add(rule);
            }
            for (ElementHideFilter filter : list.getElementHideFilters()) {
                (filter.isException() ? hideExcept : hide).add(filter);
            }
        }
        lists = new ArrayList<FilterList>(filterLists.values());
        blockRules = new ArrayList<FilterRule>(block);
        exceptionRules = new ArrayList<FilterRule>(exceptions);
        hideFilters = new ArrayList<ElementHideFilter>(hide);
        hideExceptions = new ArrayList<ElementHideFilter>(hideExcept);
        // The cached page state was computed from the old lists and must not outlive them.
        domainState.reset();
        Logger.debug(label, "Filters rebuilt: " + lists.size() + " lists, " + blockRules.size() + " rules, "
                + exceptionRules.size() + " exceptions, " + hideFilters.size() + " selectors");
    }

    public void serialize(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        // Only the lists are stored, and the merged rules are rebuilt from them.
        out.writeInt(filterLists.size());
        for (FilterList list : filterLists.values()) {
            list.write(out);
        }
    }

    public static FilterSet deserialize(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown filter format: " + version);
        }
        // deserialize() does not call rebuild(), so the rule lists stay empty until the caller
        // does.
        FilterSet set = new FilterSet();
        // A zero or negative count reads no lists.
        for (int count = in.readInt(); count > 0; count--) {
            set.addFilterList(FilterList.read(in));
        }
        return set;
    }

    /**
     * True when a "$document" exception rule covers the page: nothing is blocked on it.
     */
    public boolean isWhiteListed(String documentUrl, String candidateUrl) {
        // 0x1000 is the "$document" bit from pageFlags().
        return (pageFlags(documentUrl) & 0x1000) != 0;
    }

    /**
     * True when an "@@" rule allows candidateUrl on the page.
     */
    public boolean hasExceptionRule(String documentUrl, String candidateUrl) {
        // Fresh options carry no resource or page-level types.
        RequestInfo req = request(documentUrl, candidateUrl, new RequestOptions());
        return matchesAny(exceptionRules, req);
    }

    /**
     * The page's hiding selectors minus its exceptions: none on "$document" or "$elemhide" pages,
     * no generic ones on "$generichide" pages.
     */
    public List<String> getElementHideRules(String host, String url) {
        List<String> selectors = new ArrayList<String>();
        long flags = pageFlags(url);
        // 0x3000 covers both "$document" and "$elemhide", so the page hides nothing.
        if ((flags & 0x3000) != 0) {
            return selectors;
        }
        // host must not be null.
        String pageHost = host.toLowerCase(Locale.ROOT);
        List<String> exceptions = getElementHideExceptions(pageHost, url);
        for (ElementHideFilter filter : hideFilters) {
            // 0x4000 is "$generichide". Only selectors tied to domains stay.
            if ((flags & 0x4000) != 0 && filter.isGeneric()) {
                continue;
            }
            // An exception removes a selector only by exact text.
            if (filter.matchesHost(pageHost) && !exceptions.contains(filter.getSelector())) {
                selectors.add(filter.getSelector());
            }
        }
        return selectors;
    }

    public List<String> getElementHideExceptions(String host, String url) {
        List<String> selectors = new ArrayList<String>();
        String pageHost = host.toLowerCase(Locale.ROOT);
        for (ElementHideFilter filter : hideExceptions) {
            if (filter.matchesHost(pageHost)) {
                selectors.add(filter.getSelector());
            }
        }
        return selectors;
    }

    /**
     * Blocked when a blocking rule matches and no exception rule does, unless the page has a
     * "$document" exception. "$genericblock" pages turn off the generic blocking rules.
     *
     * @param type the log tag of the asking engine
     */
    public boolean isBlocked(String documentUrl, RequestOptions options, String subjectUrl, String type) {
        long flags = pageFlags(documentUrl);
        if ((flags & 0x1000) != 0) {
            return false;
        }
        RequestInfo req = request(documentUrl, subjectUrl, options);
        if (matchesAny(exceptionRules, req)) {
            return false;
        }
        // after the exceptions: generic exception rules still apply on such pages
        if ((flags & 0x8000) != 0) {
            // This changes the caller's options in place. req holds that same object, so the block
            // rules below see the change.
            options.withGenericFiltersDisabled();
        }
        if (!matchesAny(blockRules, req)) {
            return false;
        }
        Logger.debug(type, "Blocked: " + subjectUrl);
        return true;
    }

    private long pageFlags(String documentUrl) {
        // A null page URL is handled as an empty one.
        String url = documentUrl == null ? "" : documentUrl;
        // update and read as one step: several threads ask for their own pages at once
        synchronized (domainState) {
            // update() gets the current snapshot, so the page state follows the last rebuild().
            domainState.update(url, UrlUtil.getHost(url).toLowerCase(Locale.ROOT), lists);
            return (domainState.hasDocument() ? 0x1000 : 0) | (domainState.hasElemHide() ? 0x2000 : 0)
                    | (domainState.hasGenericHide() ? 0x4000 : 0) | (domainState.hasGenericBlock() ? 0x8000 : 0);
        }
    }

    private static RequestInfo request(String documentUrl, String subjectUrl, RequestOptions options) {
        // subjectUrl must not be null. It is lower-cased to match the lower-case tokens.
        String url = subjectUrl.toLowerCase(Locale.ROOT);
        String host = documentUrl == null ? "" : UrlUtil.getHost(documentUrl).toLowerCase(Locale.ROOT);
        return new RequestInfo(url, host, new FingerPrint(url), options);
    }

    private static boolean matchesAny(List<FilterRule> rules, RequestInfo req) {
        for (FilterRule rule : rules) {
            if (rule.matches(req)) {
                return true;
            }
        }
        return false;
    }
}

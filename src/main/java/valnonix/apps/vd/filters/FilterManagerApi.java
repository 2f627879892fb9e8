package valnonix.apps.vd.filters;

import java.util.List;

import valnonix.apps.vd.filter.RequestOptions;

/**
 * What the filter engine asks a rule store (AdBlock or MinerBlock).
 */
public interface FilterManagerApi {

    boolean isWhiteListed(String documentUrl, String candidateUrl);

    boolean hasExceptionRule(String documentUrl, String candidateUrl);

    List<String> getElementHideRules(String host, String url);

    List<String> getElementHideExceptions(String host, String url);

    /**
     * type only names the caller in log output. FilterSet.isBlocked also changes options in place.
     */
    boolean isBlocked(String documentUrl, RequestOptions options, String subjectUrl, String type);
}

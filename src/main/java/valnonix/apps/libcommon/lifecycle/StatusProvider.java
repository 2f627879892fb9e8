/*
 * Contract for querying foreground state and whether ads are disabled.
 */
package valnonix.apps.libcommon.lifecycle;

public interface StatusProvider {

    boolean isInForeground();

    boolean isAdsDisabled();

}

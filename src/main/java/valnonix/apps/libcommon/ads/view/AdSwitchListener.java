package valnonix.apps.libcommon.ads.view;

/**
 * Asked to move on to the next ad source, for example when the current one gets no fill.
 */
public interface AdSwitchListener {
    /**
     * SequentialDisplayer answers this by closing the current item and loading the next one.
     */
    void onSwitchRequested();
}

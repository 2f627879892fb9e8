/*
 * Finds where an ad should go: the view with the ad frame id if the container has one, otherwise
 * the container itself.
 */
package valnonix.apps.libcommon.ads.lifecycle;

import android.view.ViewGroup;

import valnonix.apps.libcommon.ResourceIds;

public class AdContainers {
    public static ViewGroup findAdContainer(ViewGroup container){
        ViewGroup innerContainer = container.findViewById(ResourceIds.Ids.adContainerAdFrame);
        return innerContainer != null ? innerContainer : container;
    }
}

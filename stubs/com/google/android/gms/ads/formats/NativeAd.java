// Stand-in for com.google.android.gms.ads.formats.NativeAd of the AdMob SDK (play-services-ads,
// which no registry serves): only the image type the project reads.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}

// Stand-in for com.google.android.gms.ads.VideoOptions of the AdMob SDK (play-services-ads, which
// no registry serves): the builder the project calls; the stand-in plays no video.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        /**
         * Starts video muted or not.
         */
        public Builder setStartMuted(boolean startMuted) {
            // The flag is not kept.
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}

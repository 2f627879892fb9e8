/*
 * Loads AdMob unified native ads and renders each one into a layout from AdUnitConfig, placed in
 * the ad frame found inside the given container. The AdLoader is built once in the constructor,
 * and every load() sends a new request. The loaded callback inflates a fresh view, fills the
 * headline, body, call to action, icon and star rating, then swaps the view into the container.
 * close() destroys the current view and nulls the context, which marks the displayer as released
 * so a late callback is dropped. No-fill failures go to the switch listener so a sequence can
 * advance.
 */
package valnonix.apps.libcommon.ads.admob;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.List;

import valnonix.apps.libcommon.ResourceIds;
import valnonix.apps.libcommon.ads.config.AdSettings;
import valnonix.apps.libcommon.ads.config.AdUnitConfig;
import valnonix.apps.libcommon.ads.lifecycle.AdContainers;
import valnonix.apps.libcommon.ads.sequence.SequenceItem;
import valnonix.apps.libcommon.ads.view.AdSwitchListener;
import valnonix.apps.libcommon.ads.view.ViewContainers;
import valnonix.apps.libcommon.logging.Logger;

public class NativeAdDisplayer implements SequenceItem {
    private static final String TAG = "NativeAdDisplayer";
    private Context context;
    private ViewGroup container;
    private AdSettings settings;
    private AdUnitConfig unitConfig;

    private AdLoader adLoader;
    /**
     * The view now shown, if any; it is replaced on each loaded ad and destroyed by close().
     */
    private UnifiedNativeAdView nativeAdView;

    public NativeAdDisplayer(ViewGroup container, AdSettings adSettings, AdUnitConfig unitConfig, String clickLocation, AdSwitchListener switchListener){
        this.context = container.getContext();
        // Uses the inner ad frame if the container holds one, otherwise the container itself.
        this.container = AdContainers.findAdContainer(container);
        this.settings = adSettings;
        this.unitConfig = unitConfig;
        this.adLoader = createAdLoader(context, clickLocation, switchListener);
    }

    @Override
    public void load() {
        // Each call sends a new request; a response that arrives after close() is discarded by the
        // loaded callback through isReleased().
        adLoader.loadAd(new AdRequestFactory(TAG, settings).build());
    }

    @Override
    public void close() {
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
        // Nulling the context acts as the released flag read by isReleased(); the loader itself is
        // kept.
        context = null;
    }

    private boolean isReleased() {
        return context == null;
    }

    private AdLoader createAdLoader(final Context context, String clickLocation, AdSwitchListener switchListener) {
        // Options: portrait images, the AdChoices icon at top right, video muted at start, and
        // image assets returned as URIs only, which loadImage() then fetches through Glide.
        return new AdLoader.Builder(context, unitConfig.getAdUnitId())
                .forUnifiedNativeAd(createLoadedListener(context))
                .withAdListener(createAdListener(clickLocation, switchListener))
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                        .setReturnUrlsForImageAssets(true).build())
                .build();
    }

    private AdListener createAdListener(String clickLocation, AdSwitchListener advanceSwitcher) {
        CompositeAdListener compositeListener = new CompositeAdListener();
        compositeListener.addListener(new ErrorLoggingListener(clickLocation));
        compositeListener.addListener(new ClickLoggingListener(clickLocation));
        compositeListener.addListener(new FillRateListener(advanceSwitcher));
        return compositeListener;
    }

    /**
     * The context is captured as a parameter, so inflation would still work after the field is
     * nulled; the isReleased() check stops that case first.
     */
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener createLoadedListener(final Context context) {
        return new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                // A load that completes after close() is dropped, so nothing is inflated into a
                // container the caller has let go.
                if (isReleased()) {
                    return;
                }

                // The ad shown before is released, as close() would, before the new one replaces it.
                if (nativeAdView != null) {
                    nativeAdView.destroy();
                }
                // Inflated with no parent; setContent() below attaches the view and removes
                // whatever the container held.
                nativeAdView = (UnifiedNativeAdView) LayoutInflater
                        .from(context).inflate(unitConfig.getLayoutId(), null);
                populateAdView(nativeAd, nativeAdView);
                ViewContainers.setContent(container, nativeAdView);
            }
        };
    }

    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Asset views are registered before they are filled, so the getters below return the views
        // just found; an id missing from the layout gives null.
        adView.setIconView(adView.findViewById(ResourceIds.Ids.adIcon));
        adView.setHeadlineView(adView.findViewById(ResourceIds.Ids.adHeadline));
        adView.setBodyView(adView.findViewById(ResourceIds.Ids.adBody));
        adView.setStarRatingView(adView.findViewById(ResourceIds.Ids.adStars));
        adView.setCallToActionView(adView.findViewById(ResourceIds.Ids.adCallToAction));

        setHeadline(nativeAd, adView.getHeadlineView());
        setBody(nativeAd, adView.getBodyView());
        setCallToAction(nativeAd, adView.getCallToActionView());
        setIcon(nativeAd, adView.getIconView());
        setStarRating(nativeAd.getStarRating(), adView.getStarRatingView());

        // setNativeAd comes last, after the asset views are registered and filled, and binds the
        // ad to them.
        adView.setNativeAd(nativeAd);
    }

    private void setHeadline(UnifiedNativeAd nativeAd, View view) {
        TextView headlineView = (TextView)view;
        headlineView.setText(nativeAd.getHeadline());
    }

    private void setBody(UnifiedNativeAd nativeAd, View view) {
        if (view == null) {
            return;
        }

        TextView bodyView = (TextView)view;
        bodyView.setText(nativeAd.getBody());
    }

    private void setCallToAction(UnifiedNativeAd nativeAd, View view) {
        if (view == null) {
            return;
        }

        // The unit config's transform is applied to the call-to-action text; by default it leaves
        // the text unchanged.
        String callToAction = unitConfig.getTextTransform().apply(nativeAd.getCallToAction());
        TextView callToActionView = (TextView)view;
        callToActionView.setText(callToAction);
    }

    private void setIcon(UnifiedNativeAd nativeAd, View view) {
        // Falls back to the first main image when the ad has no icon; an empty image list means no
        // image.
        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            List<NativeAd.Image> images = nativeAd.getImages();
            icon = images.size() > 0 ? images.get(0) : null;
        }

        // With an image, the view is made visible and loaded. Without one, it is hidden only when
        // the config asks; otherwise it keeps its layout content and visibility.
        if (icon != null) {
            view.setVisibility(View.VISIBLE);
            loadImage(view, icon);
        }
        else if (unitConfig.isHideIfMissing()) {
            view.setVisibility(View.GONE);
        }
    }

    private void setStarRating(Double starRating, View view) {
        if (view == null) {
            return;
        }

        // A missing rating or one below 4.0 hides the bar. For example, 4.5 shows 4.5 stars, while
        // 3.9 hides the bar.
        if (starRating != null && starRating >= 4.0) {
            view.setVisibility(View.VISIBLE);
            ((RatingBar)view).setRating(starRating.floatValue());
        }
        else {
            view.setVisibility(View.GONE);
        }
    }

    private void loadImage(View view, NativeAd.Image image) {
        // An IllegalArgumentException from Glide is caught and logged as a warning, and the ad
        // stays shown without that image.
        try {
            RequestBuilder<Drawable> builder = Glide.with(context)
                    .load(image.getUri());

            // Only CIRCLE_CROP changes the request; NO_TRANSFORMATION loads the image as is.
            switch (unitConfig.getImageTransform()) {
                case CIRCLE_CROP:
                    builder = builder.apply(new RequestOptions().circleCrop());
                    break;
            }

            builder.into((ImageView)view);
        }
        catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Exception while loading native banner ad image: " + e.getMessage(), e);
        }
    }
}

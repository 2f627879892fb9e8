/*
 * Application subclass that exposes itself through a static instance, sets up shared services on
 * creation, and reacts to the app moving between foreground and background. onCreate creates the
 * lifecycle tracker and registers the application as its own foreground listener. That listener
 * resumes or pauses WebView timers and updates the foreground flag. Ad configurations and the
 * media scanner are created on first request and reused afterwards. Settings classes that read
 * preferences through getInstance() depend on the application having been constructed first.
 */
package valnonix.apps.vd.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import valnonix.apps.libcommon.LibCommon;
import valnonix.apps.libcommon.ads.AdsManager;
import valnonix.apps.libcommon.ads.config.AdSettings;
import valnonix.apps.libcommon.ads.config.AdUnitConfig;
import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.libcommon.lifecycle.LifecycleTracker;
import valnonix.apps.libcommon.lifecycle.StatusProvider;
import valnonix.apps.libcommon.lifecycle.listener.ForegroundListener;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.media.MediaScanner;
import valnonix.apps.libcommon.webview.WebViewTimers;
import valnonix.apps.vd.R;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.pinlock.PinLockManager;

/**
 * Main application class.
 */
public class MyApplication extends Application implements ForegroundListener, StatusProvider {
    private static final String LOG_TAG = MyApplication.class.getSimpleName();

    private static MyApplication instance;

    private LifecycleTracker eventBus;
    private boolean inForeground = true;
    private boolean adsDisabled = false;

    private AdSettings bannerAd;
    private AdUnitConfig nativeBannerAd;
    private MediaScanner mediaScanner;

    public MyApplication() {
        // The instance is assigned in the constructor, which the platform runs before onCreate, so
        // getInstance also works for code running during onCreate.
        instance = this;
    }

    public static MyApplication getInstance() {
        // Throws a RuntimeException instead of returning null when no instance has been
        // constructed.
        if (instance == null) {
            throw new RuntimeException("Application instance is null");
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Turns off HTTP keep-alive for the whole process before any library is initialised.
        System.setProperty("http.keepAlive", "false");

        LibCommon.init(this, "VD_");

        // The tracker must exist before registerListener, which adds to it; calling
        // registerListener any earlier would throw a NullPointerException.
        eventBus = new LifecycleTracker();
        registerListener(this);

        inForeground = true;
        adsDisabled = false;

        DownloadController downloadController = new DownloadController();
        downloadController.init();

        AdsManager adsManager = AdsManager.getInstance();
        adsManager.initialize(this, "YOUR_ADMOB_APP_ID");

        // The PIN prompt runs last, after the download controller and ads are set up.
        PinLockManager.promptPinIfNeeded();
    }

    @Override
    public void onForeground() {
        Logger.error(LOG_TAG, "### ENTERING FOREGROUND ###");
        WebViewTimers.resumeTimers(this);
        // A new DownloadController is created on each foreground transition, and resume is called
        // on that new object rather than on the one created in onCreate.
        DownloadController downloadController = new DownloadController();
        downloadController.resume();
        inForeground = true;
    }

    @Override
    public void onBackground() {
        Logger.error(LOG_TAG, "### ENTERING BACKGROUND ###");
        // Going to the background pauses WebView timers but leaves downloads untouched.
        WebViewTimers.pauseTimers(this);
        inForeground = false;
    }

    @Override
    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public boolean isAdsDisabled() {
        // Returns the ads-disabled flag.
        return adsDisabled;
    }

    /**
     * This changes only the in-memory flag, and onCreate sets it back to false.
     */
    public void setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
    }

    public LifecycleTracker getEventBus() {
        return eventBus;
    }

    /**
     * This requires onCreate to have created the event bus first.
     */
    public void registerListener(ForegroundListener listener) {
        this.eventBus.addForegroundListener(listener);
    }

    public void unregisterListener(ForegroundListener listener) {
        this.eventBus.removeForegroundListener(listener);
    }

    public AdSettings getBannerAd() {
        // The banner config is created on the first call and the same object is returned
        // afterwards.
        if (bannerAd == null) {
            bannerAd = new BannerAdConfig(this);
        }
        return bannerAd;
    }

    public AdUnitConfig getNativeBannerAd() {
        if (nativeBannerAd == null) {
            nativeBannerAd = new NativeBannerAdConfig();
        }
        return nativeBannerAd;
    }

    /**
     * Created lazily with a checker that decides per call whether scanning runs.
     */
    public MediaScanner getMediaScanner() {
        if (mediaScanner == null) {
            mediaScanner = new MediaScanner(this, new GalleryScanEnabler());
        }
        return mediaScanner;
    }

    public SharedPreferences getPreferences() {
        return AppContext.getPreferences();
    }
    
    private static class BannerAdConfig extends AdSettings {
        public BannerAdConfig(Context context) {
            super(context);
        }

        @Override
        protected boolean isOptedOut() {
            return AppSettings.isPersonalizeAds();
        }

        @Override
        public String getAdUnitId() {
            return "YOUR_BANNER_AD_UNIT_ID";
        }

        @Override
        public int getLayoutId() {
            return R.layout.banner_adview_admob;
        }
    }

    /**
     * The native banner keeps its slot when no ad is loaded, since isHideIfMissing returns false,
     * and its ad image is cropped to a circle.
     */
    private static class NativeBannerAdConfig extends AdUnitConfig {
        @Override
        public String getAdUnitId() {
            return "YOUR_NATIVE_BANNER_AD_UNIT_ID";
        }

        @Override
        public boolean isHideIfMissing() {
            return false;
        }

        @Override
        public int getLayoutId() {
            return R.layout.file_vc_list_item_ad_admob_native_banner;
        }

        @Override
        public AdUnitConfig.ImageTransform getImageTransform() {
            return AdUnitConfig.ImageTransform.CIRCLE_CROP;
        }
    }

    private static class GalleryScanEnabler implements MediaScanner.ScanEnabler {
        @Override
        public boolean isEnabled() {
            // Scanning is allowed only when gallery updates are enabled in settings and no PIN
            // session is active.
            return AppSettings.isUpdateGallery() && !PinLockManager.isPinSessionActive();
        }
    }
}

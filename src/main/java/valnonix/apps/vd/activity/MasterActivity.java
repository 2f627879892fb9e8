/*
 * A single host screen that shows one of three view containers (browser, files, downloads) in a
 * content frame, under a toolbar and between a left menu drawer and a right drawer. The activity's
 * lifecycle callbacks are forwarded to whichever container is current. showView pauses and stops
 * the old container before it prepares, starts and resumes the new one. The left drawer's rows
 * come from MenuEntry objects whose actions switch views or open links and then close the drawer,
 * while containers steer the right drawer through the public drawer methods. Activity results go
 * back to callers by request code through pendingResults, and some preference changes reload the
 * browser or reopen the file view.
 */
package valnonix.apps.vd.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.libcommon.activity.launcher.ActivityLauncher;
import valnonix.apps.libcommon.fileops.TempFileCleaner;
import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.libcommon.device.permission.StoragePermissionRequester;
import valnonix.apps.libcommon.newapp.NewAppDialog;
import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.intent.IntentHelper;
import valnonix.apps.libcommon.lifecycle.listener.ForegroundListener;
import valnonix.apps.libcommon.ratelimit.RateUsTracker;
import valnonix.apps.libcommon.toolbar.ActionBarHelper;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.libcommon.toolbar.ToolbarSlider;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.swipe.SwipeListener;
import valnonix.apps.vd.adblock.AdBlockFilterManager;
import valnonix.apps.vd.adblock.MinerBlockManager;
import valnonix.apps.vd.adblock.monitor.AdBlockErrors;
import valnonix.apps.vd.adblock.monitor.AdBlockErrorMonitor;
import valnonix.apps.vd.ads.InterstitialManager;
import valnonix.apps.vd.ads.PromoStore;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.helper.AlbumPathUtil;
import valnonix.apps.vd.helper.AppNavigator;
import valnonix.apps.vd.helper.AppPromo;
import valnonix.apps.vd.notification.NewVersionNotifier;
import valnonix.apps.vd.pinlock.PinLockManager;
import valnonix.apps.vd.progress.ProgressBarController;
import valnonix.apps.vd.progress.ProgressTracker;
import valnonix.apps.vd.viewcontainer.ViewContainer;
import valnonix.apps.vd.viewcontainer.WebBrowserContainer;
import valnonix.apps.vd.viewcontainer.DownloadViewContainer;
import valnonix.apps.vd.viewcontainer.FileViewContainer;

public class MasterActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityLauncher, ForegroundListener,
        SwipeListener {
    private DrawerLayout drawerLayout;
    private NavigationView leftMenu;
    private NavigationView rightMenu;
    private ListView menuList;
    /**
     * The entries the current left-menu adapter was built from; the click listener indexes this
     * list by row position, so it must be replaced together with the adapter, as
     * refreshMenuAdapter does.
     */
    private List<MenuEntry> menuEntries;
    private FrameLayout contentFrame;
    private ActionBarDrawerToggle drawerToggle;
    private ToolbarController toolbarHelper;
    private ProgressTracker progressBarHelper;
    private StoragePermissionRequester permissionHelper;
    /**
     * The container now shown in contentFrame; it is null until the first showView call from
     * onCreate, which is why the lifecycle callbacks check it.
     */
    private ViewContainer currentView;
    private FileViewContainer fileView;
    private DownloadViewContainer downloadView;
    private WebBrowserContainer browserView;
    private ToolbarSlider toolbarSlider;
    /**
     * Result callbacks keyed by request code; launching again with a code still pending replaces
     * the earlier callback.
     */
    private Map<Integer, ActivityLauncher.ResultCallback> pendingResults = new HashMap<>();
    private NewVersionNotifier newVersionNotifier;
    private AdBlockErrorMonitor adBlockErrorMonitor;
    /**
     * Built with the activity so that the same receiver instance is handed to the monitor each
     * time it is created.
     */
    private AdBlockErrorReceiver adBlockErrorReceiver = new AdBlockErrorReceiver();


    /**
     * A launch intent arriving while this activity exists goes through the same APP_START_VIEW
     * handling as the start intent, so it can switch the shown view.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.master_activity);
        // Clears the flag that the Exit menu item sets before it finishes the activity.
        MyApplication.getInstance().setAdsDisabled(false);

        // Opens the writable database on a separate thread; onCreate does not wait for it.
        warmDatabase();
        // Must run before initDrawers, which reads newVersionNotifier to decide whether to add the
        // new-version menu entry.
        initNewVersionNotifier();
        initToolbar();
        initProgressBar();
        ActionBarHelper.showTitle(getSupportActionBar());
        // Containers are built after the toolbar and progress bar because their constructors
        // receive toolbarHelper and progressBarHelper.
        initViewContainers();
        initDrawers();

        // Must follow initDrawers and initViewContainers: showView locks rightMenu and adds the
        // container's view to contentFrame.
        handleStartIntent();
        // showStartupDrawer uses permissionHelper, so the helper must exist first.
        initPermissionHelper();
        showStartupDrawer();
        ensureDownloadDirectory();

        new AdBlockFilterManager().start();
        new MinerBlockManager().start();
        InterstitialManager.resetShowDelay();
        // Registered for foreground and background events and preference changes; both are undone
        // in onDestroy.
        MyApplication.getInstance().registerListener(this);
        MyApplication.getInstance().getPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer indicator in the toolbar in line with whether a drawer is open once
        // the activity state is restored.
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The app is in the foreground while this screen is started; the tracker reports that
        // only on the app's first started screen, which may be another one.
        onForeground();

        InterstitialManager.showAd();
        MyApplication.getInstance().setAdsDisabled(false);

        showNewAppDialog();

        // A container stopped in onStop is started again here; its resume follows in onResume.
        if (currentView != null && currentView.needsStart()) {
            currentView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The state checks keep calls to the container paired: resume only after start, pause only
        // when resumed, stop only when started.
        if (currentView != null && currentView.isStarted()) {
            currentView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (currentView != null && currentView.isResumed()) {
            currentView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (currentView != null && currentView.isStarted()) {
            currentView.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InterstitialManager.reset();
        stopAdBlockErrorMonitor();

        // The isReleased checks keep each container's release to a single call.
        if (!browserView.isReleased()) {
            browserView.release();
        }

        if (!fileView.isReleased()) {
            fileView.release();
        }

        if (!downloadView.isReleased()) {
            downloadView.release();
        }

        MyApplication.getInstance().unregisterListener(this);
        MyApplication.getInstance().getPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onForeground() {
        startAdBlockErrorMonitor();

        if (currentView != null) {
            currentView.onForeground();
        }
    }

    @Override
    public void onBackground() {
        stopAdBlockErrorMonitor();

        if (currentView != null) {
            currentView.onBackground();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer toggle can adjust its indicator to the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);

        if (currentView != null) {
            currentView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // AppCompat hands the MENU key to the toolbar's menu; it goes to onKeyUp instead.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
            return onKeyUp(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // MENU opens or closes the left drawer instead of the options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleLeftDrawer();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu belongs to the current container; refreshToolbar invalidates it on
        // every view switch so this runs again for the new one.
        return currentView.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The navigation button is handled before drawerToggle, so the lock check in
        // toggleLeftDrawer applies to it as well.
        if (item.getItemId() == android.R.id.home) {
            toggleLeftDrawer();
            return true;
        }

        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return currentView.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the left drawer, then lets the container consume it, and otherwise
        // opens the left drawer; this method never calls super, so back does not finish the
        // activity from here.
        if (isLeftDrawerOpen()) {
            drawerLayout.closeDrawer(leftMenu);
            return;
        }

        if (currentView.onBackPressed()) {
            return;
        }

        drawerLayout.openDrawer(leftMenu);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        currentView.setMultiWindowMode(isInMultiWindowMode);
    }

    @Override
    public void launch(Intent intent, int requestCode, ActivityLauncher.ResultCallback callback) {
        // Stored before the start so onActivityResult can find the callback.
        pendingResults.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without a stored callback are dropped; the entry is removed before the callback
        // runs, so a callback that launches again with the same code keeps its new registration.
        if (pendingResults.containsKey(requestCode)) {
            ActivityLauncher.ResultCallback callback = pendingResults.get(requestCode);
            pendingResults.remove(requestCode);
            callback.onResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted storage request leads to the download directory check.
        if (permissionHelper.isStoragePermissionRequestCode(requestCode) && permissionHelper
                .isPermissionGranted(grantResults)) {
            migrateDownloadDirectory();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A new user agent applies to the browser through a reload; both directory keys reopen the
        // file view at the configured download root.
        if (key.equals("browserUserAgent")) {
            browserView.reloadPage();
        } else if (key.equals("downloadDirectoryRoot")) {
            fileView.openPath(AppSettings.getDownloadDirectoryRoot());
        } else if (key.equals("fileShowCurrentFilePath")) {
            fileView.openPath(AppSettings.getDownloadDirectoryRoot());
        }
    }

    @Override
    public void onSwipeDown() {
        // Swiping down slides the toolbar in and swiping up slides it out.
        toolbarSlider.slideIn();
    }

    @Override
    public void onSwipeUp() {
        toolbarSlider.slideOut();
    }

    @Override
    public boolean onSwipe(int deltaPx) {
        // deltaPx is passed as a scroll offset to the toolbar slider; the return value reports
        // whether it scrolled.
        return toolbarSlider.scrollBy(deltaPx);
    }

    public void lockDrawers() {
        // The overload without a drawer argument applies the lock mode to both drawers.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawers() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public boolean isDrawerLocked() {
        // True only when both drawers are in some mode other than unlocked; with only the right
        // drawer locked, as after every view switch, the left drawer still toggles.
        return drawerLayout.getDrawerLockMode(leftMenu) != DrawerLayout.LOCK_MODE_UNLOCKED && drawerLayout
                .getDrawerLockMode(rightMenu) != DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    public void openRightDrawer() {
        drawerLayout.openDrawer(rightMenu);
    }

    public void closeRightDrawer() {
        drawerLayout.closeDrawer(rightMenu);
    }

    public boolean isRightDrawerView(View view) {
        return view == rightMenu;
    }

    public boolean isLeftDrawerOpen() {
        return drawerLayout.isDrawerVisible(leftMenu);
    }

    public boolean isRightDrawerOpen() {
        return drawerLayout.isDrawerVisible(rightMenu);
    }

    public void lockRightDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightMenu);
    }

    public void unlockRightDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, rightMenu);
    }

    public void setRightDrawerView(View view) {
        // Adds to whatever the drawer already holds; clearRightDrawer removes all its children.
        rightMenu.addView(view);
    }

    public void clearRightDrawer() {
        rightMenu.removeAllViews();
    }

    public void addDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerLayout.addDrawerListener(listener);
    }

    public void removeDrawerListener(DrawerLayout.DrawerListener listener) {
        drawerLayout.removeDrawerListener(listener);
    }

    private void initToolbar() {
        // Controller and slider wrap the same container, so the slider moves the toolbar the
        // controller set up.
        ViewGroup toolbarContainer = findViewById(R.id.toolbarContainer);
        toolbarHelper = new ToolbarController(toolbarContainer);
        toolbarSlider = new ToolbarSlider(toolbarContainer);
        setSupportActionBar(toolbarHelper.getToolbar());
    }

    private void initProgressBar() {
        progressBarHelper = new ProgressBarController(findViewById(R.id.toolbarProgressBar));
    }

    private void initDrawers() {
        drawerLayout = findViewById(R.id.menuDrawer);
        contentFrame = drawerLayout.findViewById(R.id.contentFrame);
        // The toggle listens to drawer events to animate its indicator on the toolbar.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbarHelper.getToolbar(),
                R.string.menuDrawerOpen, R.string.menuDrawerClose);
        drawerLayout.addDrawerListener(drawerToggle);
        // The toolbar's navigation click is routed through toggleLeftDrawer so that the lock and
        // right-drawer rules apply to it.
        toolbarHelper.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLeftDrawer();
            }
        });

        leftMenu = drawerLayout.findViewById(R.id.leftMenuDrawer);
        rightMenu = drawerLayout.findViewById(R.id.rightMenuDrawer);

        menuEntries = buildMenuEntries();
        menuList = leftMenu.findViewById(R.id.leftDrawerList);
        // The adapter inflates one row per entry up front; setupFooterItems wires the fixed footer
        // rows outside the list.
        menuList.setAdapter(new MenuAdapter(menuEntries, LayoutInflater.from(this)));
        menuList.setOnItemClickListener(new MenuItemClickListener());
        setupFooterItems();
    }

    private void refreshMenuAdapter() {
        // Called after the new-version dialog is shown, so that the list reflects the notifier's
        // current state.
        menuEntries = buildMenuEntries();
        menuList.setAdapter(new MenuAdapter(menuEntries, LayoutInflater.from(this)));
    }

    private List<MenuEntry> buildMenuEntries() {
        // Three fixed entries, then up to three conditional ones in a fixed order. For example,
        // with a new-app URL known and a rating due but the promo condition false, the list has
        // five entries, and positions 3 and 4 are the new-version and rate-us rows.
        List<MenuEntry> menuEntries = new ArrayList<>(8);
        menuEntries.add(new MenuEntry(R.drawable.ic_menu_browser, R.string.initEntryBrowser, new BrowserDrawerItem()));
        menuEntries.add(new MenuEntry(R.drawable.ic_menu_files, R.string.initEntryFiles, new FilesDrawerItem()));
        menuEntries.add(new MenuEntry(R.drawable.ic_menu_downloads, R.string.initEntryDownloads, new DownloadsDrawerItem()));

        // Depends on what the notifier knows when this runs; the check started in
        // initNewVersionNotifier may not have finished yet.
        if (newVersionNotifier.hasNewAppUrl()) {
            menuEntries.add(new MenuEntry(R.drawable.ic_menu_new_app_version, R.string.initEntryNewAppVersion, R.color.redColor, new NewVersionDrawerItem()));
        }

        if (new RateUsTracker(this).shouldAskForRating()) {
            menuEntries.add(new MenuEntry(R.drawable.ic_menu_rate_us, R.string.initEntryRateUsVersion, new RateUsDrawerItem()));
        }

        if (PromoStore.isInstavdMissing()) {
            menuEntries.add(new MenuEntry(R.drawable.ic_menu_inhause_ad, R.string.initEntryIvdAd, new InhouseAdDrawerItem()));
        }

        return menuEntries;
    }

    private void setupFooterItems() {
        leftMenu.findViewById(R.id.leftDrawerShareFooterItem).setOnClickListener(new ShareDrawerItem());
        leftMenu.findViewById(R.id.leftDrawerTutorialFooterItem).setOnClickListener(new TutorialDrawerItem());
        leftMenu.findViewById(R.id.leftDrawerSettingsFooterItem).setOnClickListener(new SettingsDrawerItem());
        leftMenu.findViewById(R.id.leftDrawerExitFooterItem).setOnClickListener(new ExitDrawerItem());
    }

    private void initViewContainers() {
        browserView = new WebBrowserContainer(this, toolbarHelper, progressBarHelper);
        fileView = new FileViewContainer(this, toolbarHelper, true);
        downloadView = new DownloadViewContainer(this);
    }

    private void handleStartIntent() {
        handleLaunchIntent(getIntent());
    }

    private void handleLaunchIntent(Intent intent) {
        // The value of the APP_START_VIEW extra selects the view; a missing or unknown value falls
        // back to the browser. For example, "SHOW_FILE_VIEW_PARAM" shows the file view.
        if (hasStartViewExtra(intent, "SHOW_BROWSER_VIEW_PARAM")) {
            showView(browserView);
        } else if (hasStartViewExtra(intent, "SHOW_FILE_VIEW_PARAM")) {
            showView(fileView);
        } else if (hasStartViewExtra(intent, "SHOW_DOWNLOAD_VIEW_PARAM")) {
            showView(downloadView);
        } else {
            showView(browserView);
        }
    }

    private void showView(ViewContainer view) {
        // Selecting the view already shown does nothing, so a repeated intent or menu click does
        // not stop and restart it.
        if (view == currentView) {
            return;
        }

        // The old container is paused and stopped before the switch, and the right drawer is
        // locked closed on every switch until something unlocks it.
        deactivateView();
        lockRightDrawer();
        currentView = view;
        activateView();
        // The new container's view replaces the old one in the frame after the lifecycle steps
        // have run.
        attachView(currentView);
    }

    private void activateView() {
        if (currentView == null) {
            return;
        }

        // Drops the previous container's custom toolbar views and rebuilds the options menu, then
        // slides the toolbar in so the new view starts with it visible.
        refreshToolbar();
        onSwipeDown();

        // Each step is checked, so a container prepared on an earlier visit is not prepared again,
        // and resume runs only once start has taken effect.
        if (currentView.needsPrepare()) {
            currentView.prepare();
        }

        if (currentView.needsStart()) {
            currentView.start();
        }

        if (currentView.isStarted()) {
            currentView.resume();
        }
    }

    private void deactivateView() {
        if (currentView == null) {
            return;
        }

        // The reverse of activateView: pause before stop.
        if (currentView.isResumed()) {
            currentView.pause();
        }

        if (currentView.isStarted()) {
            currentView.stop();
        }
    }

    private void attachView(ViewContainer view) {
        // The frame holds only the current container's view.
        contentFrame.removeAllViews();
        contentFrame.addView(view.getView());
    }

    private void refreshToolbar() {
        toolbarHelper.clearCustomViews();
        supportInvalidateOptionsMenu();
    }

    private void toggleLeftDrawer() {
        if (isDrawerLocked()) {
            return;
        }

        // An open right drawer takes priority: the toggle closes it and leaves the left drawer as
        // it is.
        if (isRightDrawerOpen()) {
            drawerLayout.closeDrawer(rightMenu);
        } else {
            if (isLeftDrawerOpen()) {
                drawerLayout.closeDrawer(leftMenu);
            } else {
                drawerLayout.openDrawer(leftMenu);
            }
        }
    }

    private void showStartupDrawer() {
        // The launched flag is set first, so this block runs only on the first launch.
        if (AppSettings.isFirstLaunch()) {
            AppSettings.markApplicationLaunched();
            drawerLayout.openDrawer(leftMenu);
            setDownloadLimits();
            permissionHelper.requestStoragePermissionIfMissing();
        }
    }

    private void setDownloadLimits() {
        // Low-memory devices get one active download and 8 connections; others get 2 and 12.
        if (new DeviceInfo(this).isLowMemoryDevice()) {
            AppSettings.setMaxActiveDownloads(1);
            AppSettings.setMaxConnections(8);
        } else {
            AppSettings.setMaxActiveDownloads(2);
            AppSettings.setMaxConnections(12);
        }
    }

    private void showNewAppDialog() {
        NewAppDialog.NewAppDialogListener listener = new NewAppDialog.NewAppDialogListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                IntentHelper.openLink(MasterActivity.this, newVersionNotifier.getNewAppUrl());
            }

            @Override
            public void onNewAppDialogShown() {
                refreshMenuAdapter();
            }
        };
        // NewAppDialog decides whether to show the dialog; when it is shown, the menu is rebuilt,
        // and its button opens the new app's URL.
        NewAppDialog.showNewAppDialog(MasterActivity.this, newVersionNotifier, listener);
    }

    private void initPermissionHelper() {
        permissionHelper = new StoragePermissionRequester(this);
    }

    private void initNewVersionNotifier() {
        newVersionNotifier = new NewVersionNotifier(this);
        // The check starts here and must come before buildMenuEntries, which reads hasNewAppUrl.
        newVersionNotifier.checkForNewApp();
    }

    private void startAdBlockErrorMonitor() {
        if (adBlockErrorMonitor == null) {
            // Created on the first start and reused afterwards.
            adBlockErrorMonitor = new AdBlockErrorMonitor(this, adBlockErrorReceiver);
        }

        adBlockErrorMonitor.start();
    }

    private void stopAdBlockErrorMonitor() {
        adBlockErrorMonitor.stop();
    }

    private void warmDatabase() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().getWritableDatabase();
            }
        }).start();
    }

    private boolean hasStartViewExtra(Intent intent, String viewName) {
        String appStartView = null;
        // Null extras or a missing key give null, which never matches.
        if (intent.getExtras() != null) {
            appStartView = intent.getExtras().getString("APP_START_VIEW");
        }

        return appStartView != null && appStartView.equals(viewName);
    }

    private void migrateDownloadDirectory() {
        String dir = AppSettings.getDownloadDirectoryRoot();
        // Nothing to do while the configured root is usable and writable.
        if (FileUtils.isUsable(dir) && !FileUtils.isReadOnly(dir)) {
            return;
        }

        String defaultDir = AlbumPathUtil.getDefaultAlbumPath();
        // A root that already is the default album path is left as it is, even if unusable.
        if (dir.equals(defaultDir)) {
            return;
        }

        // Switches the setting to the default path, creates that directory and clears temp files
        // left in the old one.
        AppSettings.setDownloadDirectoryRoot(defaultDir);
        new File(defaultDir).mkdirs();
        new TempFileCleaner(dir).clean();
    }

    private void ensureDownloadDirectory() {
        File directory = new File(AppSettings.getDownloadDirectoryRoot());
        // Creates missing parent directories too; an existing directory is left unchanged.
        directory.mkdirs();
    }

    /**
     * Shared by the list rows and the footer rows: both a view click and a list click end in
     * performAndClose, which runs the action and then closes the left drawer.
     */
    private abstract class DrawerItemAction implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            performAndClose();
        }

        public void performAndClose() {
            performAction();
            drawerLayout.closeDrawer(leftMenu);
        }

        protected abstract void performAction();
    }

    private class InhouseAdDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            IntentHelper.openLink(MasterActivity.this, PromoStore.getStoreUrl());
        }
    }

    private class ExitDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            // Sets the ads-disabled flag and locks the PIN session before finishing; onCreate
            // clears the flag again on the next creation.
            MyApplication.getInstance().setAdsDisabled(true);
            PinLockManager.lockPinSession();
            MasterActivity.this.finish();
        }
    }

    private class BrowserDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            InterstitialManager.isAdLoaded();
            showView(browserView);
        }
    }

    private class FilesDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            InterstitialManager.isAdLoaded();
            showView(fileView);
        }
    }

    private class DownloadsDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            InterstitialManager.isAdLoaded();
            showView(downloadView);
        }
    }

    private class NewVersionDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            IntentHelper.openLink(MasterActivity.this, newVersionNotifier.getNewAppUrl());
        }
    }

    private class RateUsDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            IntentHelper.openLink(MasterActivity.this, buildPlayStoreUrl());
            // Recorded through RateUsTracker, which buildMenuEntries consults before it adds this
            // entry.
            new RateUsTracker(MasterActivity.this).markRatingGiven();
        }

        private String buildPlayStoreUrl() {
            // A market URI built from this app's own package name.
            return "market://details?id=" + MasterActivity.this.getPackageName();
        }
    }

    private class SettingsDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            AppNavigator.openSettings(MasterActivity.this);
        }
    }

    private class ShareDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            AppNavigator.shareApp(MasterActivity.this);
        }
    }

    private class TutorialDrawerItem extends DrawerItemAction {
        @Override
        protected void performAction() {
            AppNavigator.openYoutube(MasterActivity.this);
            AppPromo.markPromoShown();
        }
    }

    /**
     * One left-menu row: icon, title, an optional tint color resource and the action run on click.
     */
    private static class MenuEntry {
        private int iconRes;
        private int titleRes;
        private int tintRes;
        private DrawerItemAction action;

        public MenuEntry(int iconRes, int titleRes, DrawerItemAction action) {
            // -1 marks "no tint"; hasTint tests for it.
            this(iconRes, titleRes, -1, action);
        }

        public MenuEntry(int iconRes, int titleRes, int tintRes, DrawerItemAction action) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.tintRes = tintRes;
            this.action = action;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public boolean hasTint() {
            return tintRes != -1;
        }

        public int getTintRes() {
            return tintRes;
        }

        public void runAction() {
            action.performAndClose();
        }
    }

    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes menuEntries directly because the adapter's views were built
            // from that list in the same order.
            menuEntries.get(position).runAction();
        }
    }

    private static class MenuAdapter extends BaseAdapter {
        /**
         * One prebuilt row view per entry; getView ignores convertView and returns the stored
         * view, so rows are never recycled.
         */
        private List<View> views;


        public MenuAdapter(List<MenuEntry> menuEntries, LayoutInflater inflater) {
            views = new ArrayList<>();

            for (MenuEntry menuEntry : menuEntries) {
                // Inflated without a parent; the ListView attaches the row when it shows it.
                View view = inflater.inflate(R.layout.master_activity_main_menu_item, null);
                ImageView icon = view.findViewById(R.id.icon);
                icon.setImageResource(menuEntry.getIconRes());
                applyTint(icon, menuEntry);
                TextView text = view.findViewById(R.id.text);
                text.setText(menuEntry.getTitleRes());
                views.add(view);
            }
        }

        private void applyTint(ImageView icon, MenuEntry entry) {
            if (entry.hasTint()) {
                // Resolves the color resource against the icon's context and uses it as a
                // single-color tint.
                ImageViewCompat.setImageTintList(icon,
                        ColorStateList.valueOf(ContextCompat.getColor(icon.getContext(), entry.getTintRes())));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            return getViewAt(position);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        public View getViewAt(int position) {
            return views.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getViewAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
        }
    }

    private class AdBlockErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts that AdBlockErrors recognizes open the error screen; any other
            // intent is ignored.
            if (AdBlockErrors.isAdBlockError(intent)) {
                AppNavigator.openAdBlockError(MasterActivity.this, intent);
            }
        }
    }
}

/*
 * Builds a file browser screen that shows folders as a stack of ListViews inside one container,
 * with only the last list visible. A root load clears the stack and pushes one list. Opening a
 * folder from a list pushes another list on top, and back pops it. Every FileListAdapter shares
 * the thumbnail cache, clipboard queue, view pool and file-type icons kept here, and reports
 * folder opens and progress back through inner handler classes. start() registers the download
 * receiver and enables the action controller, and stop() undoes both. resume() runs deferred
 * navigation, updates the storage message and refreshes the top list.
 */
package valnonix.apps.vd.viewcontainer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.cache.MemoryCache;
import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.fileops.FileQueue;
import valnonix.apps.libcommon.fileops.FileTransfer;
import valnonix.apps.libcommon.fileops.ResourceMessages;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.menu.MenuTinter;
import valnonix.apps.libcommon.storage.StorageInfo;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.AppConfig;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.config.ProgressListener;
import valnonix.apps.vd.config.ToolbarPopupMenu;
import valnonix.apps.vd.dm.DownloadBroadcasts;
import valnonix.apps.vd.viewcontainer.files.navigation.DeferredNavigation;
import valnonix.apps.vd.viewcontainer.files.actionbar.ActionBarController;
import valnonix.apps.vd.viewcontainer.files.actionbar.ActionController;
import valnonix.apps.vd.viewcontainer.files.actionbar.DefaultActionController;
import valnonix.apps.vd.viewcontainer.files.actionbar.NullActionController;
import valnonix.apps.vd.viewcontainer.internal.StorageNotMountedMessage;
import valnonix.apps.vd.viewcontainer.internal.MessageContainer;
import valnonix.apps.vd.viewcontainer.internal.filebrowser.adapter.FileListAdapter;
import valnonix.apps.vd.viewcontainer.internal.moreactions.PhoneMoreActionsMenu;
import valnonix.apps.vd.viewcontainer.internal.moreactions.TabletMoreActionsMenu;

public class FileViewContainer extends BaseViewContainer implements ToolbarPopupMenu.MenuItemHandler {
    public static final String TAG = "FileViewContainer";

    /**
     * Shared by every adapter this container creates, so cached thumbnails outlive any single
     * list.
     */
    private MemoryCache<File, Drawable> thumbnailCache = new MemoryCache<>();

    private AppCompatActivity activity;
    /**
     * Loaded on first use by getImageDrawable and getVideoDrawable, then reused for every adapter.
     */
    private Drawable imageDrawable;
    private Drawable videoDrawable;

    private FrameLayout fileListContainer;
    private View progressContainer;
    private TextView processedFileText;
    private View emptyView;
    private View rootView;
    private ToolbarPopupMenu moreActionsMenu;
    private TextView emptyHeaderText;

    private MessageController messageView;

    private ToolbarController toolbarController;
    /**
     * It is inner so it can call addPath on this container when an adapter opens a folder.
     */
    private FolderOpenHandler folderListener = new FolderOpenHandler(); // non-static inner class
    private ProgressListener<File> progressListener = new ProgressHandler();
    /**
     * A single queue is passed to every adapter, so all lists work on the same clipboard.
     */
    private FileQueue clipboard = new FileTransfer(new ResourceMessages(MyApplication.getInstance()));

    /**
     * Built with ResumedCheck, so its readiness follows isResumed(). resume() calls its resume()
     * so that queued navigation can proceed.
     */
    private DeferredNavigation deferredNavigation = new DeferredNavigation(new ResumedCheck());
    /**
     * Root path used by reload() and by the first list in start(). Only the constructor and
     * openPath write it.
     */
    private String currentPath;
    private PathSelectionHandler pathSelectListener = new PathSelectionHandler();
    private ActionController actionController;
    /**
     * Stack of folder lists, with the visible one last. It is empty until start() adds the first
     * list.
     */
    private List<ListView> listViews = new ArrayList<>();

    /**
     * One pool shared by all lists, so item views reclaimed from discarded lists can be handed to
     * new adapters.
     */
    private FileListAdapter.ViewPool viewPool = new ListItemPool();

    private BroadcastReceiver downloadReceiver = new DownloadReceiver();
    private IntentFilter downloadFilter = new IntentFilter(DownloadBroadcasts.ACTION_DOWNLOAD_FINISHED);

    /**
     * Captured in start() and written back in stop(), around the time the action controller is
     * enabled.
     */
    private int savedDisplayOptions;

    public FileViewContainer(AppCompatActivity activity, ToolbarController toolbarController,
                             boolean vibrate) {
        this.activity = activity;
        this.toolbarController = toolbarController;
        // The download root is both the starting folder and the root passed to the action
        // controller.
        String root = AppSettings.getDownloadDirectoryRoot();

        // No list view is built here, because start() creates the first one.
        currentPath = root;

        // Inflated with no parent and not attached here. getView() hands it out.
        rootView = LayoutInflater.from(activity)
                .inflate(R.layout.file_vc, null, false);

        // bindViews must run first, because initMessageView and later list building use the fields
        // it sets. initBannerAd runs last and uses getTitle(), "Files", as the banner id.
        bindViews(rootView);
        initFileActions(toolbarController, root);
        initMessageView();
        initBannerAd(rootView, getTitle());
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void start() {
        super.start();

        activity.setTitle(R.string.fileViewContainerTitle);
        // Saves the display options before the controller is enabled, so that stop() can put them
        // back.
        enableActionBar();
        // Paired with unregisterDownloadReceiver in stop(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        registerDownloadReceiver();

        // Only the first start builds a list. After a stop() and start() the existing stack is
        // kept as it was.
        if (listViews.isEmpty()) {
            addPath(currentPath);
        }
    }

    @Override
    public void resume() {
        super.resume();

        deferredNavigation.resume();
        messageView.showMessage();

        // Refresh once the pending UI work has been processed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        }, 0);
    }

    @Override
    public void stop() {
        super.stop();

        // Undoes enableActionBar: restores the saved options, then disables the controller.
        restoreActionBar();
        unregisterDownloadReceiver();
    }

    @Override
    public String getTitle() {
        return "Files";
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed while the top list is not at a filesystem root. At a root it falls
        // through to the default false, so the host handles it.
        if (!FileUtils.isRoot(getCurrentPath())) {
            navigateUp();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenu(menu);
        MenuTinter.tintSubMenus(activity, menu, R.color.popupIconColorTint);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids this container does not handle fall back to the base default, which returns true, so
        // this method returns true for every item.
        return onMenuItemSelected(item.getItemId())
                || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        switch (itemId) {
            // Home reloads currentPath as a new root, discarding any folders opened on top of it.
            case R.id.home:
                reload();
                return true;
            case R.id.moreActionsMenu:
                moreActionsMenu.show();
                return true;
            default:
                // Other ids go to the visible list's adapter, which reports whether it handled
                // them.
                return getTopAdapter().onMenuItemSelected(itemId);
        }
    }

    // Public

    public void openPath(String path) {
        // Updating currentPath makes a later reload() return to this path.
        currentPath = path;
        loadPath(path);
    }

    // Private

    private String getCurrentPath() {
        // This is the visible list's root, which differs from currentPath once folders have been
        // opened. It throws if no list exists yet.
        return getTopAdapter().getRootPath();
    }

    private void inflateMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.file_vc_actions, menu);

        // The popup is built once, on the first menu creation, and reused. Later inflations tell
        // the existing popup that it was dismissed.
        if (moreActionsMenu == null) {
            moreActionsMenu = createMoreActionsMenu();
        } else {
            moreActionsMenu.onDismissed();
        }
    }

    private ToolbarPopupMenu createMoreActionsMenu() {
        DeviceInfo device = new DeviceInfo(activity);
        // Phones and other devices get different popup classes, both anchored to the same toolbar.
        if (device.isPhone()) {
            return new PhoneMoreActionsMenu(toolbarController.getToolbar(), this);
        } else {
            return new TabletMoreActionsMenu(toolbarController.getToolbar(), this);
        }
    }

    private void reload() {
        loadPath(currentPath);
    }

    private void navigateUp() {
        // With two or more lists, the hidden parent list is shown again, reread from its folder.
        // With a single list, the parent folder is loaded as a new root.
        if (listViews.size() >= 2) {
            popListView();
        } else {
            // With a single list, the parent becomes the new root while currentPath stays
            // unchanged, so reload() goes back to the old root. Example: at a root /a/b with one
            // list, back loads /a, and home loads /a/b again.
            String parent = FileUtils.getParent(getCurrentPath());
            loadPath(parent);
        }
    }

    private void loadPath(String path) {
        // Ads are released and item views returned to the pool for every list before the
        // container's children are removed.
        clearListViews();
        fileListContainer.removeAllViews();
        // Only root loads go through deferredNavigation. Folders opened from the list are
        // not.
        deferredNavigation.push(new PathNavigator(path));
        addPath(path);
    }

    private ListView getTopListView() {
        // Throws IndexOutOfBoundsException when no list exists, so callers depend on start()
        // having added one.
        return listViews.get(listViews.size() - 1);
    }

    private FileListAdapter getTopAdapter() {
        return unwrapAdapter(getTopListView());
    }

    private FileListAdapter unwrapAdapter(ListView listView) {
        // ListView wraps the adapter in a HeaderViewListAdapter when a header was added, so the
        // wrapper is removed before the cast.
        ListAdapter adapter = listView.getAdapter();

        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }

        // The cast fails with ClassCastException if a list holds any adapter other than a
        // FileListAdapter.
        return ((FileListAdapter) adapter);
    }

    private void addPath(String path) {
        FileListAdapter adapter = createAdapter(path);

        ListView listView = (ListView) LayoutInflater.from(activity)
                .inflate(R.layout.file_vc_list, null, false);

        // The header is added before setAdapter, so ListView wraps the adapter together with it.
        addHeader(listView, adapter, path);

        // Every list shares this one empty view, and updateEmptyView toggles it for the top list.
        listView.setEmptyView(emptyView);

        listView.setAdapter(adapter);
        // ListView calls this listener when it moves item views to its scrap heap.
        listView.setRecyclerListener(adapter.getRecyclerListener());

        pushListView(listView);
    }

    private FileListAdapter createAdapter(String path) {
        return new FileListAdapter(activity, path, viewPool,
                getImageDrawable(), getVideoDrawable(),
                thumbnailCache, clipboard,
                folderListener, progressListener);
    }

    private Drawable getImageDrawable() {
        if (imageDrawable == null) {
            imageDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_filetype_image_with_bg);
        }
        return imageDrawable;
    }

    private Drawable getVideoDrawable() {
        if (videoDrawable == null) {
            videoDrawable = AppCompatResources.getDrawable(activity, R.drawable.ic_filetype_video_with_bg);
        }
        return videoDrawable;
    }

    private void addHeader(ListView listView, FileListAdapter adapter, String path) {
        // When paths are shown, the path appears both above the empty message and as the list
        // header. The observer keeps both texts in step with the adapter's root path.
        if (AppSettings.isShowCurrentFilePath()) {
            emptyHeaderText.setVisibility(View.VISIBLE);
            emptyHeaderText.setText(path);

            TextView headerText = (TextView) LayoutInflater.from(activity)
                    .inflate(R.layout.file_vc_list_header, null);
            headerText.setText(path);
            adapter.registerDataSetObserver(new HeaderObserver(adapter, headerText));
            listView.addHeaderView(headerText);
        } else {
            emptyHeaderText.setVisibility(View.GONE);
        }
    }

    private void pushListView(ListView listView) {
        // The previous top list is only hidden, not removed, so popping back shows its existing
        // view again.
        if (listViews.size() > 0) {
            getTopListView().setVisibility(View.GONE);
        }

        listViews.add(listView);
        fileListContainer.addView(listView);

        // The message depends on the top list's path, so it is recomputed on every push and pop.
        messageView.showMessage();
    }

    private void popListView() {
        // The guards make a pop on an empty stack harmless. navigateUp only pops when there are
        // two or more lists, so at least one list always remains.
        if (listViews.size() > 0) {
            ListView top = getTopListView();
            listViews.remove(top);
            disposeListView(top);
        }

        if (listViews.size() > 0) {
            getTopListView().setVisibility(View.VISIBLE);
            // The list just exposed is reread from its folder, and the shared empty view
            // recomputed for it.
            refreshList();
        }

        messageView.showMessage();
    }

    private void disposeListView(ListView listView) {
        // Views are reclaimed into the pool before the list is taken out of the container.
        recycleViews(listView);
        releaseAdapter(listView);
        fileListContainer.removeView(listView);
    }

    private void clearListViews() {
        // The views are not removed from fileListContainer here. loadPath calls removeAllViews
        // right afterwards.
        for (ListView listView : listViews) {
            recycleViews(listView);
            releaseAdapter(listView);
        }
        listViews.clear();
    }

    private void recycleViews(ListView listView) {
        if (listView != null) {
            // The capacity of 50 only sets the initial size. reclaimViews moves in every active
            // and scrap view the list holds.
            List<View> views = new ArrayList<>(50); // take current active views
            listView.reclaimViews(views);
            viewPool.recycleViews(views);
        }
    }

    private void releaseAdapter(ListView view) {
        // Each adapter's ads are released whenever its list is discarded, whether by a pop or by a
        // root load.
        unwrapAdapter(view).releaseAds();
    }

    private void bindViews(View root) {
        fileListContainer = root.findViewById(R.id.fileListContainer);
        emptyView = root.findViewById(R.id.fileEmptyMsg);
        emptyHeaderText = root.findViewById(R.id.fileEmptyMsgHeader);

        progressContainer = root.findViewById(R.id.fileProgressContainer);
        // Looked up inside the progress container rather than the root view.
        processedFileText = progressContainer.findViewById(R.id.fileProcessedFileText);
    }

    private void initMessageView() {
        FrameLayout messageContainer = rootView.findViewById(R.id.messageContainer);
        // The controller reads the path through PathProvider, which needs a list to exist.
        // pushListView calls showMessage only after the new list has been added.
        messageView = new MessageController(new PathProvider(), messageContainer);
    }

    private void enableActionBar() {
        savedDisplayOptions = activity.getSupportActionBar().getDisplayOptions();
        actionController.enable();
    }

    private void restoreActionBar() {
        activity.getSupportActionBar().setDisplayOptions(savedDisplayOptions);
        actionController.disable();
    }

    private void refreshList() {
        // Rereads the top adapter's folder, then shows either the list or the shared empty view.
        getTopAdapter().refresh();
        updateEmptyView();
    }

    private void showProgress() {
        // Clears any file name left over from an earlier run before the progress view appears.
        processedFileText.setText("");
        // The whole list container is hidden while progress is shown, and hideProgress shows it
        // again.
        fileListContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        processedFileText.setText("");
        progressContainer.setVisibility(View.GONE);
        fileListContainer.setVisibility(View.VISIBLE);
    }

    private void showProcessedFile(File file) {
        processedFileText.setText(file.getName());
    }

    private void updateEmptyView() {
        ListView listView = getTopListView();

        // This is the ListView's adapter, which may be the header wrapper.
        // HeaderViewListAdapter.isEmpty checks the wrapped adapter, so a header alone does not
        // count as content.
        if (!listView.getAdapter().isEmpty()) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    private void initFileActions(ToolbarController toolbarController, String root) {
        StorageInfo storage = new StorageInfo(MyApplication.getInstance());
        // When storage info is ready, the real controller is chosen now. Otherwise a
        // DefaultActionController is used until ActionInitTask refreshes storage on
        // AppConfig.EXECUTOR and replaces it.
        if (storage.isAvailable()) {
            actionController = createActionController(toolbarController, root);
        } else {
            actionController = new DefaultActionController(activity.getSupportActionBar(), toolbarController);
            new ActionInitTask(toolbarController, root)
                    .executeOnExecutor(AppConfig.EXECUTOR);
        }
    }

    private ActionController createActionController(ToolbarController toolbarController, String root) {
        StorageInfo storage = new StorageInfo(MyApplication.getInstance());

        // A path-selecting action bar is used only when secondary storage exists. Otherwise a
        // NullActionController is returned.
        if (storage.hasSecondaryStorage()) {
            return new ActionBarController(activity.getSupportActionBar(),
                    toolbarController, root, pathSelectListener);
        } else {
            return new NullActionController();
        }
    }

    private void registerDownloadReceiver() {
        activity.registerReceiver(downloadReceiver, downloadFilter);
    }

    private void unregisterDownloadReceiver() {
        activity.unregisterReceiver(downloadReceiver);
    }

    /**
     * Holds at most 25 views across all lists. Views offered beyond that cap are not kept.
     */
    private static class ListItemPool implements FileListAdapter.ViewPool {

        private List<View> views = new ArrayList<>(25);

        @Override
        public void recycleViews(List<View> oldViews) {
            // Takes views from the end of oldViews and removes them from that list. Example: 40
            // item views offered to an empty pool means 25 are pooled and 15 stay in oldViews.
            while (views.size() < 25 && !oldViews.isEmpty()) {
                View oldView = oldViews.remove(oldViews.size() - 1);
                addToPool(oldView);
            }
        }

        @Override
        public View acquireView() {
            // Returns null when the pool is empty, so the caller then has to create a view.
            View nextView = null;
            if (!views.isEmpty()) {
                nextView = views.remove(views.size() - 1);
            }
            return nextView;
        }

        private void addToPool(View view) {
            // Only views that contain fileListItem are pooled, and contains() keeps the same view
            // from being pooled twice.
            if (view.findViewById(R.id.fileListItem) != null && !views.contains(view)) {
                resetView(view);
                views.add(view);
            }
        }

        private void resetView(View view) {
            // Tag and type image are cleared, so a reused view carries nothing from the file it
            // showed before.
            view.setTag(null);

            ImageView fileTypeImage = view.findViewById(R.id.fileTypeImage);
            fileTypeImage.setImageDrawable(null);
        }
    }

    private static class MessageController extends MessageContainer {

        private PathProvider pathProvider;
        private StoragePermissionChecker storageChecker;
        private StorageInfo fileAccessChecker;

        private View.OnClickListener permissionMsgListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.cancelStoragePermissionMsg();
                dismissMessage();
            }
        };

        private View.OnClickListener sdCardRootMsgListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.cancelSdCardRootMsg();
                dismissMessage();
            }
        };

        private View.OnClickListener uninstallMsgListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageInfo storage = new StorageInfo(MyApplication.getInstance());
                String path = storage.stripAppPath(pathProvider.getPath());
                AppSettings.addDeleteMsgCancelledLocation(path);
                dismissMessage();
            }
        };

        public MessageController(PathProvider pathProvider, FrameLayout messageContainer) {
            super(messageContainer);
            this.pathProvider = pathProvider;

            storageChecker = new StoragePermissionChecker(MyApplication.getInstance());
            fileAccessChecker = new StorageInfo(MyApplication.getInstance());
        }

        /**
         * Checks run in priority order and only the first match is shown: storage not mounted,
         * isDeletedOnUninstall, missing write permission, then SD card root. If none match, the
         * message is hidden.
         */
        @Override
        public void showMessage() {
            if (StorageNotMountedMessage.isNeeded()) {
                StorageNotMountedMessage.show(this);
            } else if (isDeletedOnUninstall()) {
                showMessageWithAction(R.string.filesDeletedOnAppUninstallMsg,
                        R.id.cancelButton, uninstallMsgListener);
            } else if (needsStoragePermission()) {
                showMessageWithAction(R.string.storagePermissionNeededMsg,
                        R.id.cancelButton, permissionMsgListener);
            } else if (needsSdCardRoot()) {
                showMessageWithAction(R.string.sdCardNeedsRoot,
                        R.id.cancelButton, sdCardRootMsgListener);
            } else {
                hideMessage();
            }
        }

        private boolean isDeletedOnUninstall() {
            String path = pathProvider.getPath();
            boolean noDeleteMsg = AppSettings.isDeleteMsgCancelledFor(path);

            return !noDeleteMsg
                    && fileAccessChecker.isSecondaryMount(path);
        }

        private boolean needsStoragePermission() {
            // Applies only on API 23 and later, where write permission is granted at run time, and
            // only to paths on primary storage.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !storageChecker.hasWritePermission()
                    && !AppSettings.isStoragePermissionMsgCancelled()
                    && fileAccessChecker.isPrimaryPath(pathProvider.getPath());
        }

        private boolean needsSdCardRoot() {
            // Requires API 19 or later and a granted write permission, yet a folder that
            // File.canWrite reports as not writable on a usable mount.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && !AppSettings.isSdCardRootMsgCancelled()
                    && storageChecker.hasWritePermission()
                    && !new File(pathProvider.getPath()).canWrite()
                    && fileAccessChecker.isUsableMount(pathProvider.getPath());
        }
    }

    private class PathProvider {
        public String getPath() {
            // Resolved on each call, so messages always follow whichever list is on top.
            return getTopAdapter().getRootPath();
        }
    }

    private class HeaderObserver extends DataSetObserver {

        /**
         * If the adapter has been garbage collected, onChanged does nothing.
         */
        private WeakReference<FileListAdapter> adapterRef;
        private TextView headerText;

        public HeaderObserver(FileListAdapter adapter, TextView header) {
            this.headerText = header;
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void onChanged() {
            if (adapterRef.get() != null) {
                headerText.setText(adapterRef.get().getRootPath());
                // Both the list header and the empty-message header are reset to the adapter's
                // current root each time its data changes.
                emptyHeaderText.setText(adapterRef.get().getRootPath());
            }
        }
    }

    private class PathNavigator implements DeferredNavigation.NavigationCallback {

        private String path;

        public PathNavigator(String path) {
            this.path = path;
        }

        @Override
        public void onNavigate() {
            // Runs when deferredNavigation delivers it, so the action bar follows root loads but
            // not folders opened from a list.
            actionController.navigateTo(path);
        }
    }

    private class ActionInitTask extends AsyncTask<Void, Void, Void> {

        private ToolbarController toolbarController;
        private String initialPath;

        public ActionInitTask(ToolbarController toolbarController, String initialPath) {
            this.toolbarController = toolbarController;
            this.initialPath = initialPath;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            StorageInfo storageInfo = new StorageInfo(MyApplication.getInstance());
            // Refreshes only if storage is still unavailable when the background work runs.
            if (!storageInfo.isAvailable()) {
                storageInfo.refresh();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            String path;
            // Uses the visible list's root if a list exists by then, otherwise the path given at
            // construction.
            if (listViews.size() > 0) {
                path = getTopAdapter().getRootPath();
            } else {
                path = initialPath;
            }

            // The controller is enabled from start() to stop() (states 2 and 3). In those
            // states it is swapped by disabling the old one before enabling the new one.
            if (isStarted() || isResumed()) {
                reinitActions(path);
            } else {
                initActions(path);
            }
        }

        private void reinitActions(String path) {
            actionController.disable();
            actionController = createActionController(toolbarController, path);
            actionController.enable();
        }

        private void initActions(String path) {
            // Outside states 2 and 3 the new controller is only stored, and the next start()
            // enables it.
            actionController = createActionController(toolbarController, path);
        }
    }

    private class ResumedCheck implements DeferredNavigation.ReadyCheck {
        @Override
        public boolean isReady() {
            return isResumed();
        }
    }

    private class PathSelectionHandler implements ActionBarController.PathSelectListener {

        @Override
        public void onPathSelected(String path) {
            // A path chosen in the action bar is loaded as a root, but currentPath is not changed,
            // so reload() returns to the previous root.
            loadPath(path);
        }
    }

    private class FolderOpenHandler implements FileListAdapter.Navigator {
        @Override
        public void openDirectory(String path) {
            // An opened folder is pushed as a new list, leaving currentPath and deferredNavigation
            // unchanged.
            addPath(path);
        }
    }

    private class ProgressHandler implements ProgressListener<File> {

        @Override
        public void onStart() {
            showProgress();
        }

        @Override
        public void onProgress(File item) {
            showProcessedFile(item);
        }

        @Override
        public void onFinish() {
            hideProgress();
        }
    }

    private class DownloadReceiver extends BroadcastReceiver {

        /**
         * Shadows the container's TAG with this class's simple name for its log lines.
         */
        private final String TAG = DownloadReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception raised while handling the broadcast is logged instead of being
                // thrown out of onReceive.
                if (isDownloadFinished(intent)) {
                    refreshIfDownloaded();
                }
            } catch (Exception e) {
                Logger.error(TAG, "Exception while handling msgType: " + intent.getAction(), e);
            }
        }

        /**
         * Maps the action string to a response type. Only DOWNLOAD_FINISHED_IND counts as
         * finished.
         */
        private boolean isDownloadFinished(Intent intent) {
            DownloadBroadcasts.ResponseType response
                    = DownloadBroadcasts.parseResponseType(intent.getAction());
            return response == DownloadBroadcasts.ResponseType.DOWNLOAD_FINISHED_IND;
        }

        private void refreshIfDownloaded() {
            String path = getCurrentPath();
            String defaultPath = AppSettings.getDownloadDirectoryRoot();
            // Refreshes only when the visible list shows exactly the download root string, so the
            // same folder spelled another way does not match.
            if (path.equals(defaultPath)) {
                refreshList();
            }
        }
    }
}

/*
 * Lets the user pick a storage location from up to four cards and then moves the listener's
 * folders there on a background task. show builds one Selection that the card click listener
 * writes and the positive-button listener reads, comparing the picked index with the one found for
 * the current path. When a primary path is picked without write permission, a
 * StoragePermissionDialog comes first, and the move waits until the listener runs the Callback it
 * receives in onPermissionGranted. The move calls onPathSelected, then CopyTask moves each Item
 * off the UI thread and reports onCompleted or onError back on it, only while the activity is
 * still alive.
 */
package valnonix.apps.libcommon.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.ResourceIds;
import valnonix.apps.libcommon.activity.ActivityUtils;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.fileops.TempFileCleaner;
import valnonix.apps.libcommon.fileops.FileQueue;
import valnonix.apps.libcommon.fileops.FileTransfer;
import valnonix.apps.libcommon.fileops.ResourceMessages;
import valnonix.apps.libcommon.media.MediaScanner;
import valnonix.apps.libcommon.storage.StorageInfo;

/**
 * Creates a dialog to choose a new storage location among the available storage paths.<br />
 * Selected location is reported through <code>Listener.onPathSelected</code>.<br />
 * <br />
 * If selected location is different from current location, then <code>Listener.getItems</code> is called to get item paths
 * to copy. Each item is copied to new location, and old files are deleted.
 * 
 * If write permission is missing for the selected location, then a new dialog is shown first,
 * see {@link valnonix.apps.libcommon.dialog.StoragePermissionDialog}. When its positive button is pressed,
 * <code>Listener.onPermissionGranted</code> will be called. Calling <code>run()</code> on the given callback
 * resumes the copying.
 */
public class SdCardDialog {
	private Activity activity;
	private MediaScanner mediaScanner;
	private Listener listener;
	/**
	 * Chooses the path list (external files paths when true, all storage paths otherwise), the
	 * dialog title, and whether each card shows its info row.
	 */
	private boolean includePrivate;
	
	/**
	 * One folder move: the files from FileUtils.listFiles(sourcePath) are queued for targetPath
	 * and sourcePath is then cleaned. Equal paths skip both the move and the media removal, while
	 * scanTarget alone decides whether the target is scanned.
	 */
	public static class Item {
		public String sourcePath;
		public String targetPath;
		public boolean scanTarget;
		
		public Item(String sourcePath, String targetPath, boolean scanTarget) {
			this.sourcePath = sourcePath;
			this.targetPath = targetPath;
			this.scanTarget = scanTarget;
		}
	}
	
	/**
	 * Handed to Listener.onPermissionGranted; run() calls onPathSelected and starts a CopyTask for
	 * the selection as it is at that moment, so each call starts one more move.
	 */
	public interface Callback {
		void run();
	}
	
	public interface Listener {
		/**
		 * Called on a worker thread from CopyTask.doInBackground, after onPathSelected has already
		 * run on the UI thread; the returned items are moved in list order.
		 */
		public List<Item> getItems();
		
		public void onPathSelected(String path);
		
		public void onPermissionGranted(Callback callback);
		
		/**
		 * Receives the first exception thrown while moving; items before it are already moved and
		 * later ones are untouched. It is called on the UI thread, and only while the activity is
		 * alive.
		 */
		public void onError(Exception exception);
		
		public void onCompleted();
		
		/**
		 * Read once per show; the result is stripped of the app path and matched exactly against
		 * the listed paths to find the preselected card.
		 */
		public String getCurrentPath();
	}
	
	public SdCardDialog(Activity activity, MediaScanner mediaScanner, Listener listener, boolean includePrivate) {
		this.activity = activity;
		this.mediaScanner = mediaScanner;
		this.listener = listener;
		this.includePrivate = includePrivate;
	}
	
	/**
	 * Shows up dialog.
	 */
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Initial and selected index start equal, so pressing the positive button without picking
		// another card does nothing. A current location not listed starts with no card selected.
		Selection selection = new Selection(loadPaths(), findSelectedIndex());
		builder.setTitle(includePrivate ? 
			ResourceIds.StringIds.selectSdCardDialogBothTitle : ResourceIds.StringIds.selectSdCardDialogPublicOnlyTitle);
		builder.setView(buildView(selection));
		builder.setPositiveButton(
			ResourceIds.StringIds.selectSdCardDialogPositiveButton, new ClickListener(activity, mediaScanner, listener, selection));
		builder.setNegativeButton(
			ResourceIds.StringIds.selectSdCardDialogNegativeButton, new Dialogs.NoOpClickListener());
		builder.create().show();
	}
	
	private View buildView(Selection selection) {
		// Reloaded here, apart from the Selection's own list, so card positions match Selection
		// paths only while both calls return the same paths in the same order.
		List<String> paths = loadPaths();
		List<View> cards = new ArrayList<View>(paths.size());
		View root = LayoutInflater.from(activity).inflate(ResourceIds.Layouts.select_sdcard_dialog, null);
		// Cards are bound in index order and only slots below paths.size() are appended, so a
		// card's position in cards equals its path index; paths past the fourth get no card.
		// Example: three paths give cards for indexes 0 to 2, and the fourth view is hidden.
		bindCard(root.findViewById(ResourceIds.Ids.first_sdcard), paths, 0, selection.getSelectedIndex(), cards);
		bindCard(root.findViewById(ResourceIds.Ids.second_sdcard), paths, 1, selection.getSelectedIndex(), cards);
		bindCard(root.findViewById(ResourceIds.Ids.third_sdcard), paths, 2, selection.getSelectedIndex(), cards);
		bindCard(root.findViewById(ResourceIds.Ids.fourth_sdcard), paths, 3, selection.getSelectedIndex(), cards);
		// One listener is shared by all visible cards; it finds the tapped card by reference in
		// cards.
		ItemClickListener clickListener = new ItemClickListener(cards, selection);
		for (View card : cards)
			card.setOnClickListener(clickListener);
		return root;
	}
	
	private void bindCard(
			View view, List<String> paths, int index, int selectedIndex, List<View> cards) {
		// Out-of-range slots are neither bound nor added to cards, and are set GONE so the layout
		// collapses them; the info row is filled only when includePrivate is set.
		if (index < paths.size()) {
			Views.tintCard(view, selectedIndex == index);
			Views.bindName(view, paths.get(index));
			if (includePrivate)
				Views.bindInfo(view, paths.get(index));
			cards.add(view);
		}
		view.setVisibility(index >= paths.size() ? View.GONE : View.VISIBLE);
	}
	
	private List<String> loadPaths() {
		StorageInfo info = new StorageInfo(activity);
		return includePrivate ? info.getExternalFilesPaths() : info.getAllStoragePaths();
	}
	
	private int findSelectedIndex() {
		// The current location is stripped of the app path before lookup; a path not in the list
		// gives -1, so picking any card, the first one too, counts as a change.
		String path = new StorageInfo(activity).stripAppPath(listener.getCurrentPath());
		return loadPaths().indexOf(path);
	}
	
	private static class ClickListener implements DialogInterface.OnClickListener {
		private Activity activity;
		private MediaScanner mediaScanner;
		private Listener listener;
		private Selection selection;
		
		public ClickListener(
				Activity activity, MediaScanner mediaScanner, Listener listener, Selection selection) {
			this.activity = activity;
			this.mediaScanner = mediaScanner;
			this.listener = listener;
			this.selection = selection;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// With no current card (-1) and nothing tapped, both indexes are -1 and this returns,
			// so getSelectedPath is never asked for index -1.
			if (selection.getSelectedIndex() == selection.getInitialIndex())
				return;
			
			// Permission is only required for a primary path; any other pick starts the move at
			// once.
			if (needsStoragePermission())
				showPermissionDialog();
			else
				copySelected();
		}
		
		private void copySelected() {
			// Runs on the UI thread before the task is started, so the listener knows the new path
			// before getItems is called on the worker thread. THREAD_POOL_EXECUTOR lets the task
			// run in parallel with other AsyncTasks instead of on the serial default executor.
			listener.onPathSelected(selection.getSelectedPath());
			new CopyTask(activity, listener, mediaScanner).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		private void showPermissionDialog() {
			// Any click that reaches this listener hands the listener a ResumeAction, and the
			// button index is not checked; nothing is copied until that Callback is run.
			DialogInterface.OnClickListener resumeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onPermissionGranted(new ResumeAction());
				}
			};
			new StoragePermissionDialog(activity, resumeListener).show();
		}
		private boolean needsStoragePermission() {
			return new StorageInfo(activity).isPrimaryPath(selection.getSelectedPath()) && !new StoragePermissionChecker(activity).hasWritePermission();
		}
		/**
		 * Inner class, so run() uses this ClickListener's selection and listener as they are when
		 * it is finally called.
		 */
		private class ResumeAction implements Callback {
			@Override
			public void run() {
				copySelected();
			}
		}
	}
	
	/**
	 * Holds the activity, progress view and listener weakly, so a running move does not keep them
	 * reachable; mediaScanner is held strongly for use on the worker thread.
	 */
	private static class CopyTask extends AsyncTask<Void, Void, Exception> {
		private WeakReference<Activity> activityRef;
		private WeakReference<View> progressRef;
		private WeakReference<Listener> listenerRef;
		private MediaScanner mediaScanner;
		
		public CopyTask(Activity activity, Listener listener, MediaScanner mediaScanner) {
			this.activityRef = new WeakReference<Activity>(activity);
			// Looked up once on the calling thread; a null result just leaves progress unshown,
			// because isProgressAvailable then returns false.
			this.progressRef = new WeakReference<View>(activity.findViewById(ResourceIds.Ids.progressContainer));
			this.listenerRef = new WeakReference<Listener>(listener);
			this.mediaScanner = mediaScanner;
			tintProgressBar();
		}
		
		@Override
		protected void onPreExecute() {
			if (isActivityValid())
				showProgress();
		}
		
		@Override
		protected Exception doInBackground(Void... params) {
			// The exception is returned rather than thrown so onPostExecute can report it on the
			// UI thread; the first failure stops the loop.
			try {
				for (Item pair : listenerRef.get().getItems()) {
					moveFolder(pair.sourcePath, pair.targetPath);
					updateMediaStore(pair);
				}
				return null;
			} catch (Exception ex) {
				return ex;
			}
		}
		
		@Override
		protected void onPostExecute(Exception ex) {
			// When the activity is gone, neither the progress view nor the listener is touched, so
			// the move's outcome goes unreported.
			if (isActivityValid()) {
				hideProgress();
				if (ex == null)	listenerRef.get().onCompleted();
				else 			listenerRef.get().onError(ex);
			}
		}
		
		private void updateMediaStore(Item item) {
			// Scanning depends only on scanTarget, even when source and target are the same
			// folder.
			if (item.scanTarget)
				mediaScanner.scan(item.targetPath);
			// A source that is its own target stayed in place, so its entries stay too.
			if (!item.sourcePath.equals(item.targetPath))
				mediaScanner.remove(item.sourcePath);
		}
		
		private void moveFolder(String sourcePath, String targetPath) {
			// Same folder: nothing is copied and nothing is deleted.
			if (sourcePath.equals(targetPath))
				return;
			
			// Built on the worker thread from the activity as it is now, for its resource
			// messages.
			FileQueue queue = new FileTransfer(new ResourceMessages(activityRef.get()));
			// Creates any missing parent folders; the result is ignored, so an already existing
			// target goes on as normal.
			new File(targetPath).mkdirs();
			queue.enqueueCopies(FileUtils.listFiles(sourcePath));
			queue.enqueue(new File(targetPath));
			// The queue copies before it returns; then the old folder is deleted with its files.
			deleteFolder(sourcePath);
		}
		
		private void deleteFolder(String sourcePath) {
			new TempFileCleaner(new File(sourcePath)).clean();
		}
		
		private void showProgress() {
			// Both progress helpers do nothing if the activity is no longer alive, or if the
			// container view never existed or has been collected.
			if (isActivityValid() && isProgressAvailable())
				progressRef.get().setVisibility(View.VISIBLE);
		}
		
		private void hideProgress() {
			if (isActivityValid() && isProgressAvailable())
				progressRef.get().setVisibility(View.GONE);
		}
		
		private boolean isActivityValid() {
			return ActivityUtils.isAlive(activityRef.get());
		}
		
		private boolean isProgressAvailable() {
			return progressRef != null && progressRef.get() != null;
		}
		
		private void tintProgressBar() {
			// Only before Lollipop is the indeterminate drawable tinted, with SRC_IN so the
			// drawable keeps its shape and takes the configured color; a container without a
			// progressBar child is left alone.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isProgressAvailable()) {
				ProgressBar progressBar = progressRef.get().findViewById(ResourceIds.Ids.progressBar);
				if (progressBar == null) return;
				int color = ContextCompat.getColor(progressBar.getContext(), ResourceIds.Colors.selectSdCardDialogProgressBarColor);
				progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	private static class ItemClickListener implements View.OnClickListener {
		private List<View> views;
		private Selection selection;
		
		public ItemClickListener(List<View> views, Selection selection) {
			this.views = views;
			this.selection = selection;
		}
		
		@Override
		public void onClick(View view) {
			// Tints the tapped card as selected and every other card as unselected, and records
			// the tapped card's position, which equals its path index. Example: with three cards,
			// tapping the second sets index 1 and repaints cards 0 and 2 in the unselected color.
			for (int index = 0; index < views.size(); ++index) {
				View card = views.get(index);
				boolean cardIsSelected = view == card;
				Views.tintCard(card, cardIsSelected);
				if (cardIsSelected)
					selection.setSelectedIndex(index);
			}
		}
	}
	
	/**
	 * Shared mutable state of one show call: ItemClickListener writes selectedIndex on each tap,
	 * and ClickListener compares it with the fixed initialIndex when the positive button is
	 * pressed.
	 */
	private static class Selection {
		private List<String> paths;
		private int initialIndex;
		private int selectedIndex;
		
		public Selection(List<String> paths, int selectedIndex) {
			this.paths = paths;
			this.initialIndex = selectedIndex;
			this.selectedIndex = selectedIndex;
		}
		
		public int getInitialIndex() {
			return initialIndex;
		}
		
		public void setSelectedIndex(int index) {
			selectedIndex = index;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}
		
		public String getSelectedPath() {
			// Throws IndexOutOfBoundsException for -1; ClickListener only gets here after the
			// index has moved from its start, which only a tap does, so it then holds a card
			// position.
			return paths.get(selectedIndex);
		}
	}
	
	private static class Views {
		/**
		 * Static, so both info listeners are shared by every card of every dialog; each opens an
		 * OK dialog in the tapped view's context.
		 */
		private static View.OnClickListener infoPublicClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialogs.createOkDialog(view.getContext(), ResourceIds.StringIds.selectSdCardDialogPublicCardInfoSummary).show();
			}
		};
		private static View.OnClickListener infoPrivateClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialogs.createOkDialog(view.getContext(), ResourceIds.StringIds.selectSdCardDialogPrivateCardInfoSummary).show();
			}
		};
		public static void tintCard(View view, boolean selected) {
			// Each card layout must contain the name text, info text, card icon and info icon,
			// because all four are cast and tinted with the same color.
			int color = colorFor(view.getContext(), selected);
			((TextView)view.findViewById(ResourceIds.Ids.sdCardNameText)).setTextColor(color);
			((TextView)view.findViewById(ResourceIds.Ids.sdCardInfoText)).setTextColor(color);
			ImageViewCompat.setImageTintList((ImageView)view.findViewById(ResourceIds.Ids.sdCardIcon), ColorStateList.valueOf(color));
			ImageViewCompat.setImageTintList((ImageView)view.findViewById(ResourceIds.Ids.sdCardInfoIcon), ColorStateList.valueOf(color));
		}
		
		public static void bindName(View view, String path) {
			String name = displayName(view, path);
			((TextView)view.findViewById(ResourceIds.Ids.sdCardNameText)).setText(name);
		}
		
		public static void bindInfo(View view, String path) {
			// A secondary mount gets the private info text and dialog, and every other path gets
			// the public ones. The info row is made visible only here, so without includePrivate
			// it keeps the layout's visibility.
			boolean isPrivate = new StorageInfo(view.getContext()).isSecondaryMount(path);
			View infoView = view.findViewById(ResourceIds.Ids.sdCardInfo);
			infoView.setOnClickListener(isPrivate ? infoPrivateClick : infoPublicClick);
			infoView.setVisibility(View.VISIBLE);
			((TextView)infoView.findViewById(ResourceIds.Ids.sdCardInfoText))
				.setText(isPrivate ?
					ResourceIds.StringIds.selectSdCardDialogPrivateCardInfo : ResourceIds.StringIds.selectSdCardDialogPublicCardInfo);
		}
		
		private static String displayName(View view, String path) {
			StorageInfo info = new StorageInfo(view.getContext());
			// Secondary mounts are named by their device name and other paths by the full path,
			// both passed through toDisplayName.
			String name = info.isSecondaryMount(path) ? info.getDeviceName(path) : path;
			return FileUtils.toDisplayName(name);
		}
		
		private static int colorFor(Context context, boolean selected) {
			return ContextCompat.getColor(context, selected ?
				ResourceIds.Colors.selectSdCardDialogSelectedColor :
				ResourceIds.Colors.selectSdCardDialogUnselectedColor);
		}
	}
}

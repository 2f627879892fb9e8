/*
 * Shows the entries of one folder in a list with ad rows placed among them by a sequence wrapper,
 * and runs folder creation, copy, cut, paste, rename and delete on the checked entries. The entry
 * list is read from disk, hidden names are filtered out, and folders are placed before files;
 * refresh rereads it, and the sequence sees the new list through a Source that reads the field on
 * each call. Each row view carries a holder tagged with its view type, and file rows start
 * thumbnail tasks that are cancelled when the row is rebound or scrapped. The selection is a
 * synchronized set shared by checkbox listeners, menu actions and background tasks, which report
 * start, progress and finish to the given listener and refresh the list when done.
 */
package valnonix.apps.vd.viewcontainer.internal.filebrowser.adapter;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.ConfigurationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import valnonix.apps.libcommon.cache.MemoryCache;
import valnonix.apps.libcommon.collections.sequence.IntervalSequence;
import valnonix.apps.libcommon.collections.sequence.SkipSequence;
import valnonix.apps.libcommon.collections.sequence.Source;
import valnonix.apps.libcommon.ads.sequence.SequenceItem;
import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.intent.IntentHelper;
import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.file.MimeTypes;
import valnonix.apps.libcommon.fileops.TempFileCleaner;
import valnonix.apps.libcommon.fileops.FileQueue;
import valnonix.apps.libcommon.fileops.FileOperationListener;
import valnonix.apps.libcommon.fileops.NoOpProgressListener;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.media.MediaScanner;
import valnonix.apps.libcommon.pinlock.PinLockNames;
import valnonix.apps.libcommon.thumbnails.ThumbnailLoader;
import valnonix.apps.libcommon.thumbnails.ThumbnailTask;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.NativeBannerAd;
import valnonix.apps.vd.application.AppConfig;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.config.ProgressListener;
import valnonix.apps.vd.exception.FileOperationException;
import valnonix.apps.vd.pinlock.PinLockManager;
import valnonix.apps.vd.viewcontainer.internal.filedialogs.FileDialogs;

/**
 * Lists the files of a folder, with ads mixed in, and runs file operations on the selected files.
 */
public class FileListAdapter extends BaseAdapter {
	private FragmentActivity activity;
	private String rootPath;
	private ViewPool viewPool;
	private List<File> files;
	/**
	 * Synchronized because PasteTask clears it on its background thread while checkbox listeners
	 * change it on the UI thread.
	 */
	private Set<File> selectedFiles = Collections.synchronizedSet(new HashSet<File>());
	private ThumbnailLoader thumbnailLoader;
	private MemoryCache<File, Drawable> thumbnailCache;
	private Drawable imageDrawable;
	private Drawable videoDrawable;
	private Navigator navigator;
	private MediaScanner fileIndex;
	private Set<AdItemHolder> adHolders = new HashSet<>();
	private FileQueue clipboard;
	private ProgressListener<File> progressListener;
	/**
	 * Runs in a field initializer while files is still null; this is fine only because the Source
	 * reads files lazily, after the constructor has set it.
	 */
	private SkipSequence dataSet = createDataSource();
	/**
	 * One instance of each listener serves every row, so each reads its file from the view's tag
	 * instead of capturing it.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener();
	private SelectionListener selectionListener = new SelectionListener();
	private DeleteConfirmListener deleteListener = new DeleteConfirmListener();

	public FileListAdapter(FragmentActivity activity,
						   String rootPath,
						   ViewPool viewPool,
						   Drawable imageDrawable,
						   Drawable videoDrawable,
						   MemoryCache<File, Drawable> thumbnailCache,
						   FileQueue clipboard,
						   Navigator navigator,
						   ProgressListener<File> progressListener) {
		this.activity = activity;
		this.rootPath = rootPath;
		this.viewPool = viewPool;
		this.imageDrawable = imageDrawable;
		this.videoDrawable = videoDrawable;
		this.thumbnailCache = thumbnailCache;
		this.thumbnailLoader = new ThumbnailLoader(activity, thumbnailCache);
		this.clipboard = clipboard;
		this.navigator = navigator;
		this.progressListener = progressListener;
		// Loaded before the list can ask for its size, so the data source never sees a null list
		// once construction ends.
		this.files = loadFiles();
		fileIndex = MyApplication.getInstance().getMediaScanner();
	}

	public void releaseAds() {
		releaseAllAdViews();
	}

	public AbsListView.RecyclerListener getRecyclerListener() {
		return new ScrapListener();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when its holder has the same view type; otherwise a new
		// view of the needed kind is built, so the holder casts below stay valid.
		if (getItemViewType(position) == ITEM_VIEW_TYPE_FILE) {
			if (convertView == null
					|| ((ViewHolder) convertView.getTag()).viewType
					!= ITEM_VIEW_TYPE_FILE) {
				convertView = createFileView();
			}
			FileItemHolder holder = (FileItemHolder) convertView.getTag();
			holder.file = getFile(position);
			bindIcon(holder, holder.file);
			holder.nameView.setText(PinLockNames.unhideName(holder.file.getName()));
			holder.dateView.setText(formatDate(holder.file));
			// The tag must be set before setChecked, because setChecked can fire
			// SelectionListener, which reads the tag; with the new file already there, the change
			// matches isSelected and the set stays the same.
			holder.markBox.setTag(holder.file);
			holder.markBox.setChecked(isSelected(holder.file));
			return convertView;
		}

		if (convertView == null
				|| ((ViewHolder) convertView.getTag()).viewType
				!= ITEM_VIEW_TYPE_AD) {
			convertView = createAdView();
		}

		AdItemHolder holder = (AdItemHolder) convertView.getTag();
		// Every ad holder made is kept once, so releaseAds destroys each of them, also those whose
		// view the list has since given to another row.
		adHolders.add(holder);

		return convertView;
	}

	private View createFileView() {
		// Takes a view from the shared pool when one is available, then builds a fresh holder and
		// attaches the listeners to it.
		View view = obtainRecycledView();
		FileItemHolder holder = new FileItemHolder();
		holder.icon = view.findViewById(R.id.fileTypeImage);
		holder.nameView = view.findViewById(R.id.fileName);
		holder.dateView = view.findViewById(R.id.fileDate);
		holder.markBox = view.findViewById(R.id.fileMarkCheckBox);
		holder.markBox.setOnCheckedChangeListener(selectionListener);
		view.setOnClickListener(itemClickListener);
		view.setTag(holder);
		return view;
	}

	private View createAdView() {
		// Ad views are always inflated anew, never taken from the pool; building the holder starts
		// loading its ad at once.
		ViewGroup adView = (ViewGroup) LayoutInflater.from(activity)
				.inflate(R.layout.file_vc_list_item_ad, null);
		adView.setTag(new AdItemHolder(adView));
		return adView;
	}

	private View obtainRecycledView() {
		View view = viewPool.acquireView();
		if (view == null) {
			view = LayoutInflater.from(activity)
					.inflate(R.layout.file_vc_list_item, null);
		}
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return dataSet.isSpecial(position)
				? ITEM_VIEW_TYPE_AD
				: ITEM_VIEW_TYPE_FILE;
	}

	@Override
	public int getCount() {
		return dataSet.size();
	}

	/**
	 * An empty folder still holds one ad slot, so emptiness is asked of the files.
	 */
	@Override
	public boolean isEmpty() {
		return files.isEmpty();
	}

	@Override
	public Object getItem(int position) {
		return getFile(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change whenever the list is refreshed.
		return position;
	}

	public File getFile(int position) {
		return (File) dataSet.get(position);
	}

	/**
	 * @return true if the event has been handled
	 */
	public boolean onMenuItemSelected(final int itemID) {
		switch (itemID) {
			case R.id.createFolder:
				showCreateFolderDialog();
				return true;
			case R.id.copy:
				copySelected();
				return true;
			case R.id.cut:
				cutSelected();
				return true;
			case R.id.paste:
				pasteFiles();
				return true;
			case R.id.delete:
				deleteSelected();
				return true;
			case R.id.checkAll:
				selectAll();
				return true;
			case R.id.unCheckAll:
				deselectAll();
				return true;
			case R.id.rename:
				renameSelected();
				return true;
			default:
				// Unknown ids return false so the caller can handle them.
				return false;
		}
	}

	public String getRootPath() {
		return rootPath;
	}

	public void refresh() {
		// Replacing the field is enough for the data sequence, since its Source reads files on
		// each call.
		this.files = loadFiles();
		notifyDataSetChanged();
	}

	public List<File> getSelectedFiles() {
		// Returns a snapshot, so the caller can iterate while the synchronized set changes.
		return new ArrayList<>(selectedFiles);
	}

	private void showCreateFolderDialog() {
		FileDialogs.createFolderDialog(activity, rootPath,
				new Dialogs.NoOpDialogCallbacks() {
					@Override
					public void onShow() {
						// The dialog calls onShow once it has made the folder.
						refresh();
					}
				}).show();
	}

	private void copySelected() {
		if (selectedFiles.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg, Toast.LENGTH_SHORT).show();
		} else {
			// Only queues the files; nothing is copied until paste, and the selection is kept.
			clipboard.enqueueCopies(getSelectedFiles());
		}
	}

	private void cutSelected() {
		if (selectedFiles.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg, Toast.LENGTH_SHORT).show();
		} else {
			clipboard.enqueueMoves(getSelectedFiles());
		}
	}

	private void pasteFiles() {
		if (clipboard.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg, Toast.LENGTH_SHORT).show();
		} else {
			// The queue is run later against rootPath inside PasteTask, not here.
			new PasteTask().executeOnExecutor(AppConfig.FILE_OPERATION_EXECUTOR, new Void[0]);
		}
	}

	private void renameSelected() {
		if (selectedFiles.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg, Toast.LENGTH_SHORT).show();
		} else if (selectedFiles.size() > 1) {
			Toast.makeText(activity, R.string.toManyFilesSelectedErrorMsg, Toast.LENGTH_SHORT).show();
		} else {
			// Exactly one file is selected at this point, so the iterator yields it.
			showRenameDialog(selectedFiles.iterator().next());
		}
	}

	private void showRenameDialog(File fileToRename) {
		FileDialogs.RenameCallback callback = new FileDialogs.RenameCallback() {
			@Override
			public void rename(String newName, File fileToRename) throws FileOperationException, IOException {
				// The name is encoded before validation, so the same-name and exists checks
				// compare encoded names with what is on disk.
				if (PinLockManager.isPinSessionActive()) {
					newName = PinLockNames.hideName(newName);
				}
				// "." and ".." resolve to this folder or its parent rather than to an entry inside
				// it, so the exists check rejects them along with names already taken.
				File newFile = resolvePath(newName);
				// Validation throws before anything is renamed; the exception goes back to the
				// dialog that called this callback.
				validateNewName(newName, fileToRename.getName());
				FileUtils.rename(fileToRename, newFile);
				// The media index is moved too, so it keeps pointing at the renamed path.
				fileIndex.move(fileToRename, newFile);
				selectedFiles.clear();
				refresh();
			}

			private void validateNewName(String newName, String fileToRenameName) throws FileOperationException {
				if (newName.length() == 0) {
					throw new FileOperationException(activity.getString(R.string.renameNoNameError));
				} else if (newName.equals(fileToRenameName)) {
					throw new FileOperationException(activity.getString(R.string.renameSameNameError));
				} else if (resolvePath(newName).exists()) {
					throw new FileOperationException(activity.getString(R.string.renameAlreadyExistsError));
				}
			}
		};

		FileDialogs.createRenameDialog(activity, fileToRename, callback).show();
	}

	private void deleteSelected() {
		if (selectedFiles.isEmpty()) {
			Toast.makeText(activity, R.string.noFilesSelectedErrorMsg, Toast.LENGTH_SHORT).show();
		} else if (AppSettings.isConfirmDelete()) {
			Dialogs.createConfirmDialog(activity,
					R.string.deleteConfirmDialogSummary,
					R.string.deleteButton,
					deleteListener).show();
		} else {
			performDelete();
		}
	}

	private void performDelete() {
		// The copy is taken before the set is cleared, so the deletion works on its own list while
		// the UI selection is already empty.
		List<File> files = getSelectedFiles();
		selectedFiles.clear();
		// A single regular file is removed at once on this thread; one folder, or two or more
		// entries of any kind, go to DeleteTask on the file operation executor.
		if (files.size() == 1 && files.get(0).isFile()) {
			new TempFileCleaner(files.get(0)).clean();
			fileIndex.remove(files.get(0));
			refresh();
		} else {
			new DeleteTask(files).executeOnExecutor(AppConfig.FILE_OPERATION_EXECUTOR, new Void[0]);
		}
	}

	private File resolvePath(String filename) {
		if (filename.equals(DIR_CURRENT)) {
			return new File(rootPath);
		} else if (filename.equals(DIR_PARENT)) {
			return new File(FileUtils.getParent(rootPath));
		} else {
			return new File(rootPath, filename);
		}
	}

	private void loadThumbnail(FileItemHolder holder, File f, MimeTypes.FileType type, Drawable defaultIcon) {
		// A cached thumbnail is shown at once; on a miss the placeholder is shown while the task
		// loads into the same ImageView.
		Drawable thumbnail = thumbnailCache.get(f);
		if (thumbnail == null) {
			holder.startThumbnailLoad(f, type, thumbnailLoader, defaultIcon);
		} else {
			defaultIcon = thumbnail;
		}

		holder.icon.setImageDrawable(defaultIcon);
	}

	private void setIconResource(FileItemHolder holder, int resId) {
		holder.icon.setImageResource(resId);
	}

	private void bindIcon(FileItemHolder holder, File f) {
		String extension = FileUtils.getExtension(f.getName());
		// Folders are checked first, then the type is taken from the extension; only images and
		// videos get thumbnails, with their placeholder icons.
		if (f.isDirectory()) {
			setIconResource(holder, R.drawable.ic_filetype_folder_with_bg);
		} else if (MimeTypes.getFileType(extension) == MimeTypes.FileType.IMAGE) {
			loadThumbnail(holder, f, MimeTypes.FileType.IMAGE, imageDrawable);
		} else if (MimeTypes.getFileType(extension) == MimeTypes.FileType.VIDEO) {
			loadThumbnail(holder, f, MimeTypes.FileType.VIDEO, videoDrawable);
		} else if (MimeTypes.getFileType(extension) == MimeTypes.FileType.AUDIO) {
			setIconResource(holder, R.drawable.ic_filetype_audio_with_bg);
		} else {
			setIconResource(holder, R.drawable.ic_filetype_text_with_bg);
		}
	}

	private boolean isSelected(File file) {
		return selectedFiles.contains(file);
	}

	private List<File> loadFiles() {
		// Filters first and then sorts, so the sort only handles visible entries.
		return sortFiles(filterHidden(FileUtils.listFiles(rootPath)));
	}

	private List<File> filterHidden(List<File> files) {
		// When hidden files are shown, the same list is returned without copying.
		if (AppSettings.isShowHiddenFiles()) {
			return files;
		}
		List<File> filtered = new ArrayList<>(files.size());
		File file;
		for (int i = 0, n = files.size(); i < n; i++) {
			file = files.get(i);
			// The name is decoded first, so a pin-lock encoded name is judged hidden or not by its
			// plain form.
			if (!FileUtils.isHiddenName(PinLockNames.unhideName(file.getName()))) {
				filtered.add(file);
			}
		}
		return filtered;
	}

	/**
	 * Folders come first, then every other entry, each group sorted by File's natural pathname
	 * order; for example, b.txt, dir A, a.txt and dir Z become A, Z, a.txt, b.txt.
	 */
	private List<File> sortFiles(List<File> files) {
		List<File> dirs = new ArrayList<>(files.size());
		List<File> rest = new ArrayList<>(files.size());

		File file;
		for (int i = 0, n = files.size(); i < n; i++) {
			file = files.get(i);
			if (file.isDirectory()) {
				dirs.add(file);
			} else {
				rest.add(file);
			}
		}

		Collections.sort(dirs);
		Collections.sort(rest);

		List<File> sorted = new ArrayList<>(files.size());
		sorted.addAll(dirs);
		sorted.addAll(rest);
		return sorted;
	}

	private String formatDate(File file) {
		// Uses the first configured locale, so month names follow the device language: a day, an
		// abbreviated month and a four-digit year.
		Locale locale = ConfigurationCompat.getLocales(activity.getResources()
				.getConfiguration()).get(0);
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", locale);
		Date lastModified = new Date(file.lastModified());
		return sdf.format(lastModified);
	}

	private void selectAll() {
		selectedFiles.clear();
		// Holds File objects from the list before refresh; File equality is by path, so they still
		// match the reloaded entries.
		selectedFiles.addAll(files);
		// refresh reloads and redraws so every checkbox shows as checked.
		refresh();
	}

	private void deselectAll() {
		clearSelection();
	}

	private void releaseAllAdViews() {
		for (AdItemHolder adHolder : adHolders) {
			adHolder.release();
		}
	}

	private void clearSelection() {
		// Skips the reload when nothing is selected.
		if (selectedFiles.size() > 0) {
			selectedFiles.clear();
			refresh();
		}
	}

	private SkipSequence createDataSource() {
		Source source = new Source() {
			@Override
			public Object get(int position) {
				return files.get(position);
			}

			@Override
			public int size() {
				return files.size();
			}
		};
		// The interval depends on screen width; the Source wraps the live files field.
		return new IntervalSequence(2, getAdInterval(), source);
	}

	private static int getAdInterval() {
		final DeviceInfo deviceInfo = new DeviceInfo(MyApplication.getInstance());

		// Checked widest first, so a 720dp screen gets 14 rather than 10.
		if (deviceInfo.isScreenAtLeast720dp()) {
			return 14;
		} else if (deviceInfo.isScreenAtLeast600dp()) {
			return 10;
		} else {
			return 8;
		}
	}

	/**
	 * Every row view's tag is one of these, and viewType tells getView and ScrapListener which
	 * subclass to cast to.
	 */
	private static class ViewHolder {
		public int viewType;

		public ViewHolder(int viewType) {
			this.viewType = viewType;
		}
	}

	private static class AdItemHolder extends ViewHolder {
		private ViewGroup adView;
		private SequenceItem adController;

		public AdItemHolder(ViewGroup adView) {
			super(ITEM_VIEW_TYPE_AD);
			this.adView = adView;
			// The ad starts loading as soon as the holder is built, and stays open until release
			// closes it.
			adController = createAdController();
			adController.load();
		}

		public void release() {
			adController.close();
		}

		private SequenceItem createAdController() {
			return new NativeBannerAd(adView);
		}
	}

	private static class FileItemHolder extends ViewHolder {
		private static final String TAG = "FileItemHolder";

		public TextView dateView;
		public ImageView icon;
		public TextView nameView;
		public CheckBox markBox;
		public File file;
		private ThumbnailTask loadTask;

		public FileItemHolder() {
			super(ITEM_VIEW_TYPE_FILE);
		}

		public void startThumbnailLoad(File file, MimeTypes.FileType type, ThumbnailLoader thumbnailLoader,
									   Drawable defaultIcon) {
			// A rebound row may still be loading the previous file's thumbnail; that task is
			// cancelled so it cannot set the wrong image on this row.
			if (isLoading()) {
				Logger.error(TAG, "LoadAndSetThumbnailTask already running for file item view - cancelling it");
				cancelLoad();
			}
			loadTask = new ThumbnailTask(file, type, this.icon, thumbnailLoader, defaultIcon);
			loadTask.executeOnExecutor(AppConfig.THUMBNAIL_EXECUTOR, new Void[0]);
		}

		public void onRecycled() {
			cancelLoad();
		}

		private void cancelLoad() {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
		}

		private boolean isLoading() {
			// A finished task counts as not loading, so a new load then proceeds without
			// cancelling anything.
			return loadTask != null && !loadTask.isFinished();
		}
	}

	private class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			File f = ((FileItemHolder) v.getTag()).file;
			// Opening a folder clears the selection first, so checks do not carry over into the
			// next folder.
			if (f.isDirectory()) {
				clearSelection();
				navigator.openDirectory(f.getAbsolutePath());
			} else {
				IntentHelper.openFile(activity, f);
			}
		}
	}

	private class SelectionListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the file bound by getView, so the change goes to whatever row the
			// checkbox shows now.
			File f = (File) buttonView.getTag();
			if (isChecked) {
				selectedFiles.add(f);
			} else {
				selectedFiles.remove(f);
			}
		}
	}

	private class PasteTask extends FileOperationTask {
		@Override
		protected Exception runOperation(Void... params) {
			// Runs in doInBackground; any exception is returned rather than thrown, so onFinished
			// can show its message on the UI thread.
			try {
				PasteRecorder recorder = new PasteRecorder();
				// The queued copies and moves go into rootPath, and the recorder collects each
				// source and target as the operations report them.
				clipboard.enqueue(new File(rootPath), recorder);
				selectedFiles.clear();
				updateFileIndex(recorder.getTargets(), recorder.getSources());
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		private void updateFileIndex(List<File> addedFiles, List<File> removedFiles) {
			// Move sources are removed from the index and every target is scanned, so the index
			// follows both copies and moves.
			fileIndex.remove(removedFiles);
			fileIndex.scan(addedFiles);
		}

		private class PasteRecorder extends NoOpProgressListener {
			private List<File> targets = new ArrayList<>();
			private List<File> sources = new ArrayList<>();

			@Override
			public void onCopied(File source, File target) {
				// Each copied or moved source becomes one progress update for the listener.
				publishProgress(new File[]{source});
				// A copy leaves its source in place, so only the target is recorded; a move
				// records both.
				targets.add(target);
			}

			@Override
			public void onMoved(File source, File target) {
				publishProgress(new File[]{source});
				targets.add(target);
				sources.add(source);
			}

			public List<File> getTargets() {
				return targets;
			}

			public List<File> getSources() {
				return sources;
			}
		}
	}

	private class DeleteTask extends FileOperationTask {
		private List<File> files;
		private FileOperationListener progressCallback =
				new FileOperationListener() {
					@Override
					public void onCopied(File source, File target) {
						// not used
					}

					@Override
					public void onMoved(File source, File target) {
						// not used
					}

					@Override
					public void onDeleted(File target) {
						// Each deleted target is passed on as progress, so one folder can produce
						// many updates.
						publishProgress(new File[]{target});
					}
				};

		public DeleteTask(List<File> files) {
			this.files = files;
		}

		@Override
		protected Exception runOperation(Void... params) {
			try {
				deleteFiles();
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		private void deleteFiles() {
			for (File file : files) {
				new TempFileCleaner(file, progressCallback).clean();
			}
			// The index is updated only after every entry has been cleaned, so an exception before
			// then leaves the index unchanged.
			fileIndex.remove(files);
		}
	}

	/**
	 * A raw AsyncTask that adapts the untyped callbacks to a Void-params, File-progress,
	 * Exception-result shape.
	 */
	private abstract class FileOperationTask extends AsyncTask {
		private FileOperationTask() {
		}

		protected abstract Exception runOperation(Void... params);

		@Override
		protected Exception doInBackground(Object[] objects) {
			return runOperation((Void[]) objects);
		}

		@Override
		protected void onPostExecute(Object result) {
			onFinished((Exception) result);
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			onProgress((File[]) progress);
		}

		@Override
		protected void onPreExecute() {
			// Called on the UI thread before the background work starts.
			progressListener.onStart();
		}

		protected void onProgress(File... progress) {
			// Only the first file of each update is reported; every publishProgress call above
			// passes one file.
			progressListener.onProgress(progress[0]);
		}

		protected void onFinished(Exception exception) {
			// The list is reloaded whether or not the operation failed, then the listener is told,
			// then any error message is shown.
			refresh();
			progressListener.onFinish();
			if (exception != null) {
				Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private static class ScrapListener implements AbsListView.RecyclerListener {
		@Override
		public void onMovedToScrapHeap(View view) {
			ViewHolder viewHolder =
					(ViewHolder) view.getTag();
			// Tags are checked for null, and only file rows have a thumbnail load to cancel.
			if (viewHolder != null && viewHolder.viewType
					== ITEM_VIEW_TYPE_FILE) {
				((FileItemHolder) viewHolder).onRecycled();
			}
		}
	}

	private class DeleteConfirmListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Runs the delete whenever the confirm dialog calls this listener.
			performDelete();
		}
	}

	public interface Navigator {
		void openDirectory(String dir);
	}

	public interface ViewPool {
		void recycleViews(List<View> viewsToRecycle);

		/**
		 * Can return null.
		 */
		View acquireView();
	}

	/**
	 * These values are stored in each holder's viewType and compared in getView and ScrapListener.
	 */
	private static final int ITEM_VIEW_TYPE_FILE = 0;
	private static final int ITEM_VIEW_TYPE_AD = 1;
	private static final String DIR_CURRENT = ".";
	private static final String DIR_PARENT = "..";
}

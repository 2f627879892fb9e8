package valnonix.apps.vd.dm.download;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import valnonix.apps.libcommon.fileops.FileOperationException;
import valnonix.apps.libcommon.file.FileJoiner;
import valnonix.apps.libcommon.fileops.TempFileCleaner;
import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.file.MimeTypes;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.pinlock.PinLockNames;
import valnonix.apps.libcommon.storage.StorageSize;
import valnonix.apps.libcommon.uri.DataUrl;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.database.table.PlaylistTable;
import valnonix.apps.vd.dm.download.part.ChunkDownloader;
import valnonix.apps.vd.dm.download.part.DownloadPart;
import valnonix.apps.vd.dm.download.part.FallbackListener;
import valnonix.apps.vd.dm.download.part.NoOpFallbackListener;
import valnonix.apps.vd.dm.download.part.PartCallback;
import valnonix.apps.vd.dm.download.part.SegmentDownloader;
import valnonix.apps.vd.dm.download.part.SinglePartDownloader;
import valnonix.apps.vd.dm.exception.DownloadException;
import valnonix.apps.vd.dm.model.DownloadChunk;
import valnonix.apps.vd.dm.model.Segment;
import valnonix.apps.vd.helper.M3u8ErrorHandler;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.pinlock.PinLockManager;
import valnonix.apps.vd.m3u8.PlaylistLoader;
import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.media.MediaPlaylist;
import valnonix.apps.vd.media.MediaSource;
import valnonix.apps.vd.device.UserAgentHttpRequest;

public class DownloadTask extends valnonix.apps.vd.dm.download.DownloadBase {

	private static final String LOG_TAG = "DownloadTask";

	private static final NoOpFallbackListener noFallback = new NoOpFallbackListener();

	/**
	 * List of parts that hold Download state
	 */
	private List<DownloadPart> parts = new ArrayList<DownloadPart>(32);

	/**
	 * Maximum number of threads that can be run for download task
	 */
	private int maxParts;

	/**
	 * Fallback tracker
	 *
	 */
	private static class FallbackTracker extends NoOpFallbackListener {
		/**
		 * Fallback connection
		 */
		private valnonix.apps.libcommon.http.HttpResponse connection;

		/**
		 * Expected number of parts
		 */
		private int expectedCount;

		/**
		 * Received offsets
		 */
		private Set<Long> receivedOffsets;

		/**
		 * Ctor.
		 *
		 * @param connection
		 *            fallback connection
		 * @param expectedCount
		 *            expected number of parts
		 */
		public FallbackTracker(valnonix.apps.libcommon.http.HttpResponse connection, int expectedCount) {
			this.connection = connection;
			this.expectedCount = expectedCount;
			this.receivedOffsets = new HashSet<Long>(expectedCount);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public synchronized void onChunkCompleted(long offset) {
			recordOffset(offset);
			closeIfAllReceived();
		}

		/**
		 * Closes connection if all received
		 */
		private void closeIfAllReceived() {
			// The fallback connection is closed only after every expected chunk has reported.
			// Until then it stays open for tryFallback to reuse.
			if (allReceived() && connection.isOpen()) {
				Logger.info(LOG_TAG, "Closing fallback connection");
				connection.close();
			}
		}

		/**
		 * Records offset as received
		 *
		 * @param offset
		 *            data offset
		 */
		private void recordOffset(long offset) {
			receivedOffsets.add(offset);
		}

		/**
		 * Checks if all expected parts are recorded
		 *
		 * @return true if as many offsets as expected parts are recorded
		 */
		private boolean allReceived() {
			// This compares with == and not >=. If more distinct offsets arrive than were
			// expected, the count passes expectedCount and the connection is never closed here.
			return receivedOffsets.size() == expectedCount;
		}

	}

	/**
	 *
	 * @param downloadId
	 *            download identifier
	 * @param sourceUrl
	 *            source URL
	 * @param localFile
	 *            local file path
	 * @param maxParts
	 *            maximum parts allowed
	 */
	public DownloadTask(long downloadId, String sourceUrl, String localFile, int maxParts) {
		super(downloadId, sourceUrl, localFile);

		this.maxParts = maxParts;
	}

	/**
	 * Ctor.
	 *
	 * @param downloadId
	 *            download identifier
	 * @param sourceUrl
	 *            source URL
	 * @param localFile
	 *            local file path
	 * @param maxParts
	 *            maximum parts allowed
	 * @param observer
	 *            download events observer
	 */
	public DownloadTask(long downloadId, String sourceUrl, String localFile, int maxParts, Observer observer) {
		this(downloadId, sourceUrl, localFile, maxParts);

		addObserver(observer);
	}

	@Override
	public synchronized boolean isResumable() {
		if (parts.size() > 0) {
			return parts.get(0).isResumable();
		}

		// Before any parts exist, the task is resumable if chunks are stored or if nothing has
		// been downloaded yet.
		return (AppDatabase.chunks().hasChunks(getId()) || getDownloadedSize() == 0);
	}

	@Override
	public void execute() {
		// Only state 1 starts work. Any other state just finishes the task.
		if (getState() != 1) {
			// Not in the initial state, nothing to start
			finish();
			return;
		}

		if (UrlFileUtils.isDataUrl(getUrl())) {
			startDataUrlDownload();
		} else if (UrlFileUtils.isM3u8File(getUrl())) {
			resolvePlaylist();
		} else {
			startHttpDownload();
		}
	}

	/**
	 * Starts data URL download
	 */
	private void startDataUrlDownload() {
		setState(2);

		hideForPinLock();

		if (!DataUrl.saveToFile(getUrl(), getFilePath())) {
			if (!DataUrl.isDataUrl(getUrl())) {
				setStateWithError(16, 2010);
			} else {
				setStateWithError(16, 1001);
			}
		} else {
			setState(8);
		}

		finish();
	}

	/**
	 * Starts HTTP download
	 */
	private void startHttpDownload() {
		valnonix.apps.libcommon.http.HttpResponse connection = null;
		try {
			connection = new UserAgentHttpRequest().setUrl(getUrl()).setAcceptEncoding("identity").executeAsync();
			connection.connect();

			long savedLength = AppDatabase.downloads().get(getId()).getSize();

			setState(2);

			startDownload(connection, savedLength);
			// This waits for every part before the outcome is checked. The finally block then
			// closes the connection, including one that was reused by the fallback.
			joinThreads();
			// A part that has requested the fallback by the end of the join sends the task to
			// it. The error code is set only if the fallback cannot run.
			if (anyPartRequestedFallback()) {
				fallbackOrFail(connection, failedPartCode());
			} else {
				handleFinalState();
			}
		} catch (Exception ex) {
			handleError(ex);
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		finish();
	}

	/**
	 * Resolves the playlist, from the stored copy if present, and starts its
	 * download
	 */
	private void resolvePlaylist() {
		PlaylistTable existing = AppDatabase.playlists();
		setState(2);

		// A playlist already stored for this id is used as it is, and the URL is not reloaded.
		if (existing.contains(getId())) {
			try {
				processPlaylist(existing.get(getId()));
			} catch (Exception ex) {
				handleError(ex);
			}
			finish();
			return;
		}

		PlaylistLoader loader = new PlaylistLoader();
		loader.loadSync(getUrl(), new PlaylistLoader.PlaylistListener() {
			@Override
			public void onMasterPlaylist(String url, MasterPlaylist playlist, Object extra) {
				// Only a segment list can be downloaded. A variant list ends the task with
				// error 2007.
				Logger.info(LOG_TAG, "M3U8 variant list resolved (expected segment list). Url: " + url);

				setErrorCode(2007);
				finish();
			}

			@Override
			public void onMediaPlaylist(String url, MediaPlaylist playlist, Object extra) {
				try {
					processPlaylist(playlist);
				} catch (Exception ex) {
					handleError(ex);
				}
				finish();
			}

			@Override
			public void onError(String url, PlaylistLoader.PlaylistError error, Object extra) {
				M3u8ErrorHandler.logParseError(LOG_TAG, url, error);
				setErrorCode(M3u8ErrorHandler.getErrorCode(error));
				finish();
			}
		});
	}

	/**
	 * Handle error
	 *
	 * @param ex
	 *            exception to be handled
	 */
	private void handleError(Exception ex) {
		if (ex instanceof InterruptedException) {
			Logger.info(LOG_TAG, "Interrupting download id: " + getId() + ", path: " + getFilePath());
		} else {
			Logger.info(LOG_TAG, ex.getMessage(), ex);
		}
		stopThreads();
		fail(getErrorCode(ex));
	}

	/**
	 * Starts download, with a single part or with multiple parts depending on
	 * the response and range support.
	 *
	 * @param connection
	 *            successful connection to download file
	 * @param savedLength
	 *            last remote length. 0 if new file.
	 * @throws Exception
	 *             if error occurs or checks are fail
	 */
	private void startDownload(valnonix.apps.libcommon.http.HttpResponse connection, long savedLength) throws Exception {
		// This must run before hideForPinLock and before the storage check, because it may change
		// the file path they use.
		prepareFile(connection);
		hideForPinLock();

		// A 200 response with no length, or with a length of at most 1 MB, takes a single part.
		// Any other response goes through startWithContentLength, which throws on statuses other
		// than 200.
		if (lacksContentLength(connection) || isSmallFile(connection)) {
			startSinglePart(connection);
		} else {
			startWithContentLength(connection);

			// This check is a separate request for bytes 0-0. Only a 206 reply enables chunked
			// download.
			if (isRangeSupported()) {
				startMultiPartDownload(connection, savedLength);
			} else {
				startSinglePart(connection);
			}
		}
	}

	/**
	 * Makes chunks to download and creates the chunk threads.
	 *
	 * @param connection
	 *            download connection
	 * @param savedLength
	 *            last remote length. 0 if new file
	 * @throws DownloadException
	 *             if local file is missing or remote file changed
	 * @throws MalformedURLException
	 *             malformed url encountered
	 */
	private void startMultiPartDownload(valnonix.apps.libcommon.http.HttpResponse connection, long savedLength) throws DownloadException, MalformedURLException {
		final List<DownloadChunk> chunks = createChunks();
		// A non-zero sum means this is a resume. It drives the local-file check, the closing of
		// the first connection, and the starting downloaded size passed to addChunkThreads.
		long resumedFrom = sumChunkSizes(chunks);

		checkLocalFileExists(resumedFrom);
		checkRemoteChanged(savedLength);

		// On a resume the first connection streams from offset 0 and has no use, so it is closed
		// here. createFallback then sees it closed and hands out noFallback.
		closeIfResumed(connection, resumedFrom);
		// Call this only after closeIfResumed. The open/closed state of the connection is what
		// chooses between a tracker and noFallback.
		FallbackListener fallback = createFallback(connection, chunks.size());

		addChunkThreads(chunks, resumedFrom, fallback);
	}

	/**
	 * Downloads segments using segment downloader
	 *
	 * @param segments
	 *            segments to be downloaded
	 */
	private void downloadSegments(List<Segment> segments) {
		try {
			startSegmentDownload(segments);
			joinThreads();

			mergeSegments(segments);

			handleFinalState();
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * Processes playlist to download inner files
	 *
	 * @param playlist
	 *            segment list
	 * @throws DownloadException
	 *             if playlist is not supported
	 */
	private void processPlaylist(MediaPlaylist playlist) throws DownloadException {
		hideForPinLock();

		List<Segment> segments = toSegments(playlist);

		if (!isSupportedPlaylist(playlist, segments)) {
			throw new DownloadException(2008);
		}

		downloadSegments(segments);
	}

	/**
	 * Starts segmented download. It creates a new {@link SegmentDownloader} to
	 * download all the segments
	 *
	 * @param segments
	 *            segments to be downloaded
	 * @throws java.net.MalformedURLException
	 *             if source url of a segment is invalid.
	 */
	private void startSegmentDownload(List<Segment> segments) throws MalformedURLException {
		addSegmentThreads(segments);
	}

	/**
	 * Merges all segments into single media file. In case of error, error is
	 * updated for this download
	 *
	 * @param segments
	 *            segments to be merged together
	 */
	private void mergeSegments(List<Segment> segments) {
		try {
			// The merge is skipped when any part failed or the task was stopped (pause, cancel):
			// handleFinalState, which runs next, then reports the failure, and a stopped task keeps
			// its segments for the resume.
			if (anyPartFailed() || isStopped()) {
				return;
			}

			File output = getOutputFile();

			List<File> filesToMerge = segmentFiles(segments);
			// The output name differs from the temp path. The temp directory is cleaned before the
			// path is switched to the joined .ts file.
			FileJoiner joiner = new FileJoiner(filesToMerge, output, true, true, true);
			joiner.join();

			new TempFileCleaner(getFilePath()).clean();

			setFilePath(output.getAbsolutePath());
		} catch (Exception ex) {
			// Any merge failure is reported as 2009, whatever exception caused it.
			fail(2009);
		}
	}

	/**
	 * Gets output file for joined media
	 *
	 * @return output video file
	 */
	private File getOutputFile() {
		String tempFile = getFilePath();
		String fileName = FileUtils.getBaseName(tempFile);
		return new File(FileUtils.getParent(tempFile), FileUtils.withExtension(fileName, "ts"));
	}

	/**
	 * Returns list of segment files
	 *
	 * @param segments
	 *            downloaded segments
	 * @return file representation of segments
	 */
	private List<File> segmentFiles(List<Segment> segments) {
		List<File> filesToMerge = new ArrayList<File>(segments.size());
		for (Segment child : segments) {
			filesToMerge.add(new File(child.getFilePath()));
		}
		return filesToMerge;
	}

	/**
	 * Close connection if download resumed
	 *
	 * @param connection
	 *            download connection
	 * @param resumedFrom
	 *            resumed point. 0 means its new
	 */
	private void closeIfResumed(valnonix.apps.libcommon.http.HttpResponse connection, long resumedFrom) {
		if (resumedFrom > 0) {
			connection.close();
		}
	}

	/**
	 * Creates fallback listener based on connection
	 *
	 * @param connection
	 *            fall-back
	 * @param partsMade
	 *            number of threads created
	 * @return fallback listener
	 */
	FallbackListener createFallback(valnonix.apps.libcommon.http.HttpResponse connection, int partsMade) {
		return connection.isOpen() ? new FallbackTracker(connection, partsMade) : noFallback;
	}

	/**
	 * Starts single part download.
	 *
	 * @param connection
	 *            download connection
	 * @throws MalformedURLException
	 *             if source url is invalid
	 */
	private void startSinglePart(valnonix.apps.libcommon.http.HttpResponse connection) throws MalformedURLException {
		Logger.info(LOG_TAG, "Making single part download thread");
		addSinglePartThread(connection);
	}

	/**
	 * Tries the fallback download and sets the error code if it is not possible
	 *
	 * @param connection
	 *            fallback connection
	 * @param code
	 *            error code
	 */
	private void fallbackOrFail(valnonix.apps.libcommon.http.HttpResponse connection, int code) {
		if (tryFallback(connection) == false) {
			setErrorCode(code);
		}
	}

	/**
	 * Downloads with a single part over the given connection, if still open
	 *
	 * @param connection
	 *            fallback connection
	 * @return true if fallback download ran
	 */
	private boolean tryFallback(valnonix.apps.libcommon.http.HttpResponse connection) {
		try {
			if (connection.isOpen() == false) {
				return false;
			}

			Logger.info(LOG_TAG, "Staring fallback download");
			setState(2);
			addSinglePartThread(connection);
			joinThreads();

			handleFinalState();

			Logger.info(LOG_TAG, "Fallback download ending with state: " + getState() + ", errorCode: " + getFailureCode());

			return true;

		} catch (Exception ex) {
			Logger.error(LOG_TAG, "Fallback download failed: " + ex.getMessage());
		}
		return false;

	}

	/**
	 * Checks if any download part requested the fallback
	 *
	 * @return true if any part requested it
	 */
	private boolean anyPartRequestedFallback() {
		for (DownloadPart part : parts) {
			if (part.isFallbackRequested()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if any part failed or not
	 *
	 * @return true if any part failed
	 */
	private boolean anyPartFailed() {
		for (DownloadPart part : parts) {
			if (part.isFailed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns error code of failed part
	 *
	 * @return if failed return error code. 1000 otherwise
	 */
	private int failedPartCode() {
		for (DownloadPart part : parts) {
			if (part.isFailed()) {
				return part.getErrorCode();
			}
		}
		// 1000 is the generic code, used when no part failed.
		return 1000;
	}

	/**
	 * Handle final state
	 */
	private void handleFinalState() {
		if (anyPartFailed()) {
			fail(failedPartCode());
			return;
		}
		if (getState() == 2) {
			// The task completes when the downloaded size matches a known total size, or when
			// isCompleted reports it. The check applies only while the state is still 2.
			if ((getTotalSize() > 0 && getDownloadedSize() == getTotalSize()) || isCompleted()) {
				setState(8);
			}
		}
	}

	/**
	 * Creates new set of chunks, either from available incomplete chunks or
	 * newly created chunks.
	 *
	 * @return list of chunks
	 */
	private List<DownloadChunk> createChunks() {
		List<DownloadChunk> chunks = new ArrayList<DownloadChunk>(maxParts);

		List<DownloadChunk> resumableParts = AppDatabase.chunks().getChunks(getId());

		if (resumableParts.size() == 0) {
			Logger.info(LOG_TAG, "Making multi part download part");

			long startPosition = 0;

			// One part per started MB, at most maxParts, sharing the first 16 MB
			long partsInFile = Math.min((getTotalSize() + 1048576L - 1) / 1048576L, maxParts);
			// Division by partsInFile needs at least one part. A total size of 0 or a maxParts of
			// 0 gives 0 parts here, and the division then throws ArithmeticException.
			long partSize = Math.min(16777216L, getTotalSize()) / partsInFile;
			// The chunks cover at most the first 16 MB. Every chunk records this position, the end
			// of the covered range, as its resume position, so the data past it is left to the
			// chunk parts.
			long resumePosition = startPosition + (partSize * partsInFile);

			for (long i = 0; i < partsInFile; i++) {
				chunks.add(new DownloadChunk(getId(), i, startPosition, startPosition, partSize, resumePosition, 0));
				startPosition = startPosition + partSize;
			}
		} else {
			// Stored chunks are reused as saved, and maxParts and the current total size are not
			// applied to them again. checkRemoteChanged is what rejects a resume against a remote
			// file of a different size.
			chunks.addAll(resumableParts);
		}

		return chunks;
	}

	/**
	 * Converts playlist to list of segments
	 *
	 * @param playlist
	 *            segment list
	 * @return list of media sources
	 */
	private List<Segment> toSegments(MediaPlaylist playlist) {
		List<MediaSource> sources = playlist.getSources();
		List<Segment> segments = new ArrayList<Segment>(sources.size());
		for (int i = 0; i < sources.size(); i++) {
			MediaSource source = sources.get(i);
			String segmentUrl = UrlUtil.resolve(getUrl(), source.getUri());
			// Segment files are numbered from 1, in playlist order, inside the task's file path
			// used as a directory. Example: the third source with a .ts URL is saved as "3.ts".
			String resolvedName = String.format("%d.%s", i + 1, UrlUtil.getFileExtension(segmentUrl));
			String parentDir = getFilePath();
			String destination = new File(parentDir, resolvedName).getAbsolutePath();
			segments.add(new Segment(getId(), i, segmentUrl, destination));
		}
		return segments;
	}

	/**
	 * Checks if given M3U8 is supported or not. Returns true if download for
	 * given M3U8 sources can be downloaded
	 *
	 * @param playlist
	 *            parsed playlist
	 * @param segments
	 *            sources as segments
	 * @return true if segments are TS and none is encrypted
	 */
	private boolean isSupportedPlaylist(MediaPlaylist playlist, List<Segment> segments) {
		// Only the first segment's extension is checked. An empty list passes this check.
		boolean tsSeries = segments.isEmpty() || MimeTypes.isTs(FileUtils.getExtension(segments.get(0).getUrl()));

		boolean hasEncrypted = hasEncryptedSegment(playlist);
		return tsSeries && !hasEncrypted;
	}

	/**
	 * Checks if given playlist has encrypted data or not
	 *
	 * @param playlist
	 *            segment list
	 * @return true if any source is encrypted
	 */
	private boolean hasEncryptedSegment(MediaPlaylist playlist) {
		for (MediaSource source : playlist.getSources()) {
			if (source.isEncrypted()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns sum of chunk sizes
	 *
	 * @param chunks
	 *            download chunks
	 * @return sum of chunk sizes
	 */
	private long sumChunkSizes(List<DownloadChunk> chunks) {
		long resumedFrom = 0;

		for (DownloadChunk chunk : chunks) {
			resumedFrom += chunk.getDownloadedSize();
		}

		return resumedFrom;
	}

	/**
	 * Reads the content length, checks storage for it and stores it as total
	 * size
	 *
	 * @param connection
	 *            download connection
	 * @throws Exception
	 *             if error occurs
	 */
	private void startWithContentLength(valnonix.apps.libcommon.http.HttpResponse connection) throws Exception {
		long length = getContentLength(connection);

		checkStorage(length);
		setTotalSize(length);
	}

	/**
	 * Checks storage for enough space
	 *
	 * @param length
	 *            data length in bytes
	 * @throws Exception
	 *             if no enough space to store
	 */
	private void checkStorage(long length) throws Exception {
		BigInteger space = StorageSize.getAvailableBytes(FileUtils.getParent(getFilePath()));
		// A null result means no storage was found for the parent directory (1007).
		if (space == null) {
			throw new DownloadException("Storage device missing or not mounted", 1007);
		}

		// Only the bytes still missing have to fit. Example: a 100 MB length with 30 MB already on
		// disk needs 70 MB free.
		if (space.compareTo(BigInteger.valueOf(length - FileUtils.getSize(getFilePath()))) < 0) {
			throw new DownloadException("No enough space to store file, filesize: " + length + ", space: " + space, 1006);
		}
	}

	/**
	 * Checks if local file exists when download is resumed
	 *
	 * @param resumePos
	 *            resume position
	 * @throws DownloadException
	 *             if resume scenario and local file is not accessible
	 */
	private void checkLocalFileExists(long resumePos) throws DownloadException {
		if (resumePos > 0 && FileUtils.exists(getFilePath()) == false) {
			throw new DownloadException("Local file deleted for an already started download", 2001);
		}
	}

	/**
	 * Checks if remote file changed or not
	 *
	 * @param savedLength
	 *            last remote length. 0 if new file.
	 * @throws DownloadException
	 *             if remote URL changed
	 */
	private void checkRemoteChanged(long savedLength) throws DownloadException {
		// A savedLength of 0 means nothing was stored, so the check is skipped for new downloads.
		if (savedLength > 0 && savedLength != getTotalSize()) {
			throw new DownloadException("Remote file changed, URL: " + getUrl(), 2003);
		}
	}

	/**
	 * Checks if server supports range or not
	 *
	 * @return true if range support is found
	 * @throws Exception
	 *             if error occurs
	 */
	private boolean isRangeSupported() throws Exception {
		valnonix.apps.libcommon.http.HttpResponse connection = null;
		try {
			connection = new UserAgentHttpRequest().setUrl(getUrl()).setRange(0L, 0L).executeAsync();
			connection.connect();

			return connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * Moves the local file to a free name with the extension of the received
	 * content type, if the name has no extension yet
	 *
	 * @param connection
	 *            download connection
	 * @throws IOException
	 *             if error occur during move operation
	 */
	private void prepareFile(valnonix.apps.libcommon.http.HttpResponse connection) throws IOException {
		// The move is made only for a 200 response and only when the current name has no
		// extension. A file with the corrected name already there gets "name (n).ext" instead.
		if (isNameKept(connection)) {
			return;
		}

		String mimeType = connection.getContentType();
		String extension = mimeType != null ? valnonix.apps.libcommon.mime.MimeTypes.getExtension(mimeType) : null;
		if (extension == null) {
			return;
		}

		// Fix filename extension if needed
		String tempFile = getFilePath() + "." + extension;
		String correctedName = FileUtils.getName(tempFile);
		String destFilePath = FileUtils.generateUniqueFile(FileUtils.getParent(tempFile), correctedName).getAbsolutePath();
		FileUtils.rename(new File(getFilePath()), new File(destFilePath));

		setFilePath(destFilePath);
	}

	/**
	 * Moves temporary file to hidden when pin-lock session is active
	 */
	private void hideForPinLock() {
		// This runs only during a pin session. It moves the file to a free hidden name and switches
		// the path to it, unless the name is already hidden. A stream's segment folder is not made
		// yet, so only its path switches.
		if (!PinLockManager.isPinSessionActive()) {
			return;
		}

		String tempName = FileUtils.getName(getFilePath());
		if (PinLockNames.isHiddenName(tempName)) {
			return;
		}

		try {
			File hidden = FileUtils.generateUniqueFile(FileUtils.getParent(getFilePath()), PinLockNames.hideName(tempName));
			if (new File(getFilePath()).exists()) {
				FileUtils.rename(new File(getFilePath()), hidden);
			}
			setFilePath(hidden.getAbsolutePath());
		} catch (IOException ex) {
			throw new FileOperationException(ex.getMessage(), ex);
		}
	}

	/**
	 * Checks if the file name is to be kept as it is
	 *
	 * @param connection
	 *            download connection
	 * @return true if response is not 200 or the file name has an extension
	 * @throws IOException
	 */
	private boolean isNameKept(valnonix.apps.libcommon.http.HttpResponse connection) throws IOException {
		return connection.getResponseCode() != HttpURLConnection.HTTP_OK || FileUtils.hasExtension(FileUtils.getName(getFilePath()));
	}

	/**
	 * Checks if content-length header received or not
	 *
	 * @param connection
	 *            download connection
	 * @return true if content-length is absent
	 * @throws IOException
	 */
	private boolean lacksContentLength(valnonix.apps.libcommon.http.HttpResponse connection) throws IOException {
		return connection.getResponseCode() == HttpURLConnection.HTTP_OK && !connection.hasContentLength();
	}

	/**
	 * Checks if file size is small or not. Means smaller than one part.
	 *
	 * @param connection
	 *            download connection
	 * @return true if file size is less than or equal to 1MB
	 */
	private boolean isSmallFile(valnonix.apps.libcommon.http.HttpResponse connection) throws IOException {
		return connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.hasContentLength() && connection.getContentLength() <= 1048576L;
	}

	/**
	 * Returns contents length from the connection
	 *
	 * @param connection
	 *            download connection
	 * @return content-length
	 * @throws Exception
	 *             on 404, other status codes than 200 or missing content-length
	 */
	private long getContentLength(valnonix.apps.libcommon.http.HttpResponse connection) throws Exception {
		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			String msg = "Remote file not found from URL: " + getUrl();
			throw new DownloadException(msg, 2002);
		}

		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			String msg = "Bad status code received for URL: " + getUrl() + ", code: " + connection.getResponseCode();
			throw new DownloadException(msg, 1002);
		}

		if (!connection.hasContentLength()) {
			String msg = "Can't get ContentLength from URL: " + getUrl();
			throw new DownloadException(msg, 1004);
		}

		return connection.getContentLength();
	}

	/**
	 * Returns storage buffer size based on disk block size.
	 *
	 * @return buffer size in bytes
	 */
	private int getBufferSize() {
		Long size = StorageSize.getBlockSize(FileUtils.getParent(getFilePath()));
		int bufferSize = 8192;
		// The disk block size is used only when it is larger than 8192. Otherwise the buffer stays
		// at 8192.
		if (size != null && size > 8192L) {
			bufferSize = size.intValue();
		}
		return bufferSize;
	}

	/**
	 * Interrupts all threads and waits for them to end
	 */
	private void stopThreads() {
		try {
			for (Thread part : parts) {
				part.interrupt();
			}
			joinThreads();
		} catch (InterruptedException ex) {
			Logger.info(LOG_TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * Joins all active thread
	 *
	 * @throws InterruptedException
	 *             if error occurs during wait
	 */
	private void joinThreads() throws InterruptedException {
		for (Thread part : parts) {
			part.join();
		}
	}

	/**
	 * Returns error code for an exception: the code of a
	 * {@link DownloadException}, 2010 for malformed URLs, 2004 for socket
	 * timeouts and 1000 otherwise.
	 *
	 * @param ex
	 *            exception
	 * @return error code to be updated in case of exception thrown
	 */
	private int getErrorCode(Exception ex) {
		if (ex instanceof DownloadException) {
			return ((DownloadException) ex).getErrorCode();
		} else if (ex instanceof MalformedURLException) {
			return 2010;
		} else if (ex instanceof SocketTimeoutException) {
			return 2004;
		}
		return 1000;
	}

	/**
	 * Creates a new thread and adds it to thread list
	 *
	 * @param connection
	 *            download connection
	 * @throws MalformedURLException
	 *             if source URL is malformed
	 */
	private void addSinglePartThread(valnonix.apps.libcommon.http.HttpResponse connection) throws MalformedURLException {
		// The single part replaces every earlier part, and the downloaded size is reset to 0. The
		// fallback therefore starts again from the beginning.
		clearThreads();
		parts.add(new SinglePartDownloader(connection, getFilePath(), getTotalSize(), getBufferSize(), new TaskPartCallback()));
	}

	/**
	 * Creates a thread per chunk and adds them to thread list
	 *
	 * @param adjustedChunks
	 *            chunks to download
	 * @param resumePos
	 *            resume position. If resume position is zero, it is treated as
	 *            new request
	 * @param fallback
	 *            fall-back handler
	 * @throws MalformedURLException
	 *             if source URL is malformed
	 */
	private void addChunkThreads(List<DownloadChunk> adjustedChunks, long resumePos, FallbackListener fallback) throws MalformedURLException {
		// The downloaded size starts at the amount already saved in the resumed chunks.
		resetThreads(resumePos);

		TaskPartCallback callback = new TaskPartCallback();
		for (DownloadChunk chunk : adjustedChunks) {
			Logger.info(LOG_TAG, "Making thread for chunk: " + chunk.getIndex() + ", pos: " + chunk.getPosition());

			ChunkDownloader part = new ChunkDownloader(getUrl(), getFilePath(), getTotalSize(), getBufferSize(), 5L, callback, chunk, fallback);
			parts.add(part);
		}
	}

	/**
	 * Adds segment threads to be downloaded
	 *
	 * @param segments
	 *            segments to be downloaded
	 */
	private void addSegmentThreads(List<Segment> segments) throws MalformedURLException {
		clearThreads();
		// One SegmentDownloader takes all the segments. maxParts is passed to it, not used to
		// create more parts here.
		parts.add(new SegmentDownloader(getUrl(), getFilePath(), getTotalSize(), segments, maxParts, getBufferSize(), 5L, new TaskPartCallback()));

	}

	/**
	 * Sets the downloaded size and clears the thread list
	 *
	 * @param resumePos
	 *            downloaded size to set
	 */
	private void resetThreads(long resumePos) {
		setDownloadedSize(resumePos);
		parts.clear();
	}

	/**
	 * Clears thread tracking
	 */
	private void clearThreads() {
		resetThreads(0);
	}

	/**
	 * Callback class for {@link DownloadPart}
	 */
	private class TaskPartCallback implements PartCallback {

		/**
		 * Holds true if cancel operation is initiated
		 */
		private AtomicBoolean cancelled = new AtomicBoolean(false);

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getTaskState() {
			return DownloadTask.this.getState();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onBytesDownloaded(long count) {
			DownloadTask.this.addDownloaded(count);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isTaskStopped() {
			return DownloadTask.this.isStopped();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void cancel() {
			// The flag is kept per callback instance. Each batch of parts gets a fresh,
			// uncancelled callback.
			cancelled.set(true);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isCancelled() {
			return cancelled.get();
		}
	}
}

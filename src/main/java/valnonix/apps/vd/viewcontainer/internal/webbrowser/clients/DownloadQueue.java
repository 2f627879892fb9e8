/*
 * Collects downloadable media URLs found for a page and checks each one with a background HEAD
 * request before it enters the list. Each add method skips URLs already held as recommended
 * entries and starts a ResolveTask. Only when the task succeeds does it call queueIfNew on the UI
 * thread, which inserts or replaces the entry and notifies the listener. Recommended results
 * overwrite an existing entry with the same URL, while a regular result never overwrites a
 * recommended one. clear cancels the pending tasks, empties the list and notifies.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.clients;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.http.HttpResponse;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.mime.MimeTypes;
import valnonix.apps.vd.application.AppConfig;
import valnonix.apps.vd.device.UserAgentHttpRequest;
import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabEventListener;

public class DownloadQueue {
    private static final String TAG = "DownloadQueue";

    private List<MediaEntry> entries = new ArrayList<>(8);
    private List<ResolveTask> tasks = new ArrayList<>(4);
    private TabEventListener listener;

    public DownloadQueue(TabEventListener listener) {
       this.listener = listener;
    }

    public void addRecommended(String url) {
        if (!isResolved(url)) {
            startResolve(MediaEntry.recommended(url));
        }
    }

    public void addRecommendedPlaylist(String url, MasterPlaylist playlist) {
        if (!isResolved(url)) {
            startResolve(MediaEntry.recommendedPlaylist(url, playlist));
        }
    }

    public void addRegular(String url) {
        if (!isResolved(url)) {
            startResolve(MediaEntry.regular(url));
        }
    }

    public void addPlaylist(String url, MasterPlaylist playlist) {
        if (!isResolved(url)) {
            startResolve(MediaEntry.playlistEntry(url, playlist));
        }
    }

    public boolean hasEntries() {
        return count() > 0;
    }

    public int count() {
        return entries.size();
    }

    public List<MediaEntry> getEntries() {
        // Returns the live list itself, so callers see later inserts and replacements.
        return entries;
    }

    public void clear() {
        cancelTasks();
        entries.clear();

        listener.onMediaChanged();
    }

    private void queueIfNew(MediaEntry entry) {
        // Checked again because a recommended entry for the same URL may have been queued while
        // this task ran. For example, a regular result for a URL already held as recommended is
        // dropped, while a recommended result replaces whatever is there.
        if (entry.isRecommended() || !isResolved(entry.getUrl())) {
            insertOrReplace(entry);
        }
    }

    private void insertOrReplace(MediaEntry entry) {
        // Notifies only on a real change. A new URL is appended. An existing entry is replaced
        // only when equals differs, such as a different size or flag. An identical entry is
        // ignored.
        int index = indexOf(entry.getUrl());

        if (index == -1) {
            entries.add(entry);
            listener.onMediaChanged();
        } else if (!entries.get(index).equals(entry)) {
            entries.set(index, entry);
            listener.onMediaChanged();
        }
    }

    private boolean isResolved(String url) {
        // True only when an entry for the URL exists and is recommended; a regular entry with the
        // same URL does not stop a new resolve.
        int index = indexOf(url);

        return index != -1 && entries.get(index).isRecommended();
    }

    private int indexOf(String url) {
        // Linear scan by exact URL match; returns -1 when no entry matches.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).matchesUrl(url))
                return i;
        }

        return -1;
    }

    private void startResolve(MediaEntry info) {
        ResolveTask task = new ResolveTask(this, info);
        tasks.add(task);
        // Runs on the app's background executor rather than AsyncTask's default one.
        task.executeOnExecutor(AppConfig.BACKGROUND_EXECUTOR);
    }

    private void cancelTasks() {
        for (ResolveTask task : tasks) {
            task.cancel(true);
        }

        tasks.clear();
    }

    private static class ResolveTask extends AsyncTask<Void, Void, Boolean> {
        private MediaEntry entry;
        /**
         * Held weakly so a pending request does not keep the queue reachable; once the queue is
         * collected, the task does nothing.
         */
        private WeakReference<DownloadQueue> queue;

        public ResolveTask(DownloadQueue queue, MediaEntry entry) {
            this.queue = new WeakReference<>(queue);
            this.entry = entry;
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            // Stops before any network work if the task was cancelled or the queue is gone.
            if (!isAlive())
                return false;

            HttpResponse resp = null;

            try {
                // HEAD fetches only headers, and the identity encoding asks for an uncompressed
                // body, so any length reported is that of the file itself.
                resp = new UserAgentHttpRequest()
                            .setUrl(entry.getUrl())
                            .setMethod("HEAD")
                            .setAcceptEncoding("identity")
                            .execute();

                int statusCode = resp.getResponseCode();

                // Any status other than 200 rejects the entry, including other 2xx codes.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    Logger.warn(TAG, "Can't resolve download info, bad HTTP code: " + statusCode + ", url: " + entry.getUrl());
                    return false;
                }

                if (!isDownloadable(resp)) {
                    Logger.info(TAG, "Skipping download, because of MIME: " + resp.getContentType() + ", url: " + entry.getUrl());
                    return false;
                }

                // Size is recorded only for non-playlist entries that got a length header;
                // otherwise it stays 0, which hasNoSize reports as no size.
                if (entry.isRegular()
                        && resp.hasContentLength()) {
                    entry.setSize(resp.getContentLength());
                }
            } catch (Exception e) {
                // Any exception rejects the entry after logging, and the finally block still
                // closes the response.
                Logger.error(TAG, "Exception while fetching download info: " + entry.getUrl(), e);
                return false;
            } finally {
                if (resp != null) {
                    resp.close();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean succeeded) {
            // AsyncTask runs onPostExecute on the UI thread, so list changes and listener calls
            // happen there.
            onResolved(succeeded);
        }

        protected void onResolved(Boolean succeeded) {
            // Checked again because the task may have been cancelled, or the queue collected,
            // while the request ran.
            if (succeeded && isAlive()) {
                queue.get().queueIfNew(entry);
            }
        }

       private boolean isDownloadable(HttpResponse resp) {
            String mime = resp.getContentType();
            String extension = mime != null
                    ? MimeTypes.getExtension(mime)
                    : null;

            // Keeps the entry when there is no content type or it maps to no extension. Otherwise
            // the mapped extension must be a media type, or the entry is skipped.
            return extension == null
                    || valnonix.apps.libcommon.file.MimeTypes.isMedia(extension);
        }

        private boolean isAlive() {
            return !isCancelled()
                    && queue.get() != null;
        }
    }
}

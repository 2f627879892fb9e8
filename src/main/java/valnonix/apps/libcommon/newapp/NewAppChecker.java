/*
 * Checks a remote address for a notice of a newer app and remembers the announced URL in private
 * shared preferences. checkForNewApp runs only when the device is online, no URL is stored yet and
 * the throttle interval has elapsed. It then starts a background fetch that reads the first line
 * of the response and, back on the main thread, stores a valid URL. Once a URL is stored, further
 * checks stop, and the URL is read through hasNewAppUrl and getNewAppUrl. The dialog-shown flag
 * lets callers show the notice once.
 */
package valnonix.apps.libcommon.newapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.StringTokenizer;

import valnonix.apps.libcommon.http.HttpRequest;
import valnonix.apps.libcommon.http.HttpResponse;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.network.NetworkChecker;
import valnonix.apps.libcommon.throttle.ThrottleTimer;
import valnonix.apps.libcommon.uri.UrlUtil;

public class NewAppChecker {
	private static final String TAG = "NewAppChecker";

	private static final String NEW_APP_GROUP = "NewAppNotification";
	private static final String NEW_APP_LAST_CHECK_TIME_KEY = "NEW_APP_LAST_CHECK_TIME_KEY";
	private static final long NEW_APP_CHECK_INTERVAL_SECS = 259200L;
	private static final String NEW_APP_DIALOG_SHOWN_KEY = "NEW_APP_DIALOG_SHOWN_KEY";
	private static final String NEW_APP_URL_KEY = "NEW_APP_URL_KEY";
	/**
	 * The first field of the response line must equal this token exactly for the line to be
	 * accepted.
	 */
	private static final String NEW_APP_HEADER_MAGIC = "deadbeef";

	private SharedPreferences prefs;
	private String url;
	private ThrottleTimer checkTimer;
	private NetworkChecker connectivity;

	public NewAppChecker(Context context, String appCheckUrl) {
		this.url = appCheckUrl;
		prefs = context.getSharedPreferences(NEW_APP_GROUP, Context.MODE_PRIVATE);
		checkTimer = new ThrottleTimer(context, NEW_APP_GROUP, NEW_APP_LAST_CHECK_TIME_KEY, NEW_APP_CHECK_INTERVAL_SECS);
		connectivity = new NetworkChecker(context);
	}

	public boolean hasNewAppUrl() {
		return hasStoredUrl();
	}

	public boolean isDialogShown() {
		return prefs.getBoolean(NEW_APP_DIALOG_SHOWN_KEY, false);
	}

	public void markDialogShown() {
		prefs.edit().putBoolean(NEW_APP_DIALOG_SHOWN_KEY, true).apply();
	}

	/**
	 * Returns an empty string when no URL has been stored.
	 */
	public String getNewAppUrl() {
		return prefs.getString(NEW_APP_URL_KEY, "");
	}

	public void checkForNewApp() {
		if (!connectivity.isOnline()) {
			return;
		}
		if (hasStoredUrl()) {
			return;
		}
		if (!checkTimer.isIntervalElapsed()) {
			return;
		}

		// The check time is recorded before the fetch starts, so a failed or invalid fetch still
		// waits a full interval before the next attempt.
		checkTimer.recordNow();
		// Runs on the shared thread pool rather than the default serial executor, so it does not
		// queue behind other AsyncTasks.
		new FetchNewAppTask(prefs, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private boolean hasStoredUrl() {
		return prefs.contains(NEW_APP_URL_KEY);
	}

	private static class FetchNewAppTask extends AsyncTask<Void, Void, String> {
		private SharedPreferences prefs;
		private String url;

		public FetchNewAppTask(SharedPreferences prefs, String url) {
			this.prefs = prefs;
			this.url = url;
		}

		/**
		 * @return New app URL, if available.  Otherwise null;
		 */
		@Override
		protected String doInBackground(Void... vs) {
			try {
				InputStream stream = openStream();
				if (stream == null) {
					return null;
				}
				// Only the first line of the body is used; the stream is closed right after
				// reading it.
				String header = readFirstLine(stream);
				if (header == null) {
					return null;
				}
				String appUrl = parseUrl(header);
				if (appUrl == null) {
					Logger.error(TAG, "New app notification is invalid: " + header);
					return null;
				}
				return appUrl;
			} catch (Exception e) {
				// Any failure, such as a network error or a header with fewer than two
				// space-separated tokens, is logged and yields null, so nothing is stored.
				Logger.error(TAG, "Exception while checking for new app", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String appUrl) {
			// Runs on the main thread. A null result leaves the preferences unchanged, so a later
			// interval can retry.
			if (appUrl != null) {
				storeUrl(appUrl);
			}
		}

		private InputStream openStream() throws IOException {
			// Redirects are not followed, so a 3xx reply falls to the default case and counts as
			// no notice.
			HttpResponse response = new HttpRequest().setUrl(url).setFollowRedirects(false).execute();
			switch (response.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
					return response.getInputStream();
				default:
					return null;
			}
		}

		private String readFirstLine(InputStream stream) throws IOException {
			try {
				return new BufferedReader(new InputStreamReader(stream)).readLine();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						/* ignore */
					}
				}
			}
		}

		/**
		 * The header line holds a magic token followed by the new app URL.
		 */
		private String parseUrl(String header) throws Exception {
			StringTokenizer tokenizer = new StringTokenizer(header, " ");
			String magic = tokenizer.nextToken();
			String appUrl = tokenizer.nextToken();
			if (magic.equals(NEW_APP_HEADER_MAGIC) && isValidUrl(appUrl)) {
				return appUrl;
			}
			return null;
		}

		private boolean isValidUrl(String s) {
			// Accepts http, https or market links, as judged by UrlUtil.
			return UrlUtil.isHttpOrHttps(s) || UrlUtil.isMarket(s);
		}

		private void storeUrl(String url) {
			prefs.edit().putString(NEW_APP_URL_KEY, url).apply();
		}
	}
}

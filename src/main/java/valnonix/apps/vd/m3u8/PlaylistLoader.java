/*
 * Fetches an M3U8 playlist over HTTP with the app's User-Agent, parses it, and reports the outcome
 * to a PlaylistListener as a master playlist, a media playlist or an error. loadAsync runs the
 * fetch on AppConfig.EXECUTOR through an AsyncTask and calls the listener from onPostExecute;
 * loadSync does both on the caller's thread. Either way, parsePlaylist turns every failure into a
 * PlaylistResult carrying a PlaylistError, and notifyListener picks the listener method to call.
 * The optional context object is passed through unchanged to the listener.
 */
package valnonix.apps.vd.m3u8;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import valnonix.apps.libcommon.http.HttpResponse;
import valnonix.apps.vd.application.AppConfig;
import valnonix.apps.vd.device.UserAgentHttpRequest;
import valnonix.apps.vd.hls.Encoding;
import valnonix.apps.vd.hls.ParserOptions;
import valnonix.apps.vd.hls.PlaylistFormat;
import valnonix.apps.vd.hls.PlaylistParser;
import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.media.MediaPlaylist;
import valnonix.apps.vd.hls.media.Playlist;

public class PlaylistLoader {

    public void loadAsync(String url, PlaylistListener listener) {
        loadAsync(url, listener, null);
    }

    public void loadAsync(String url, PlaylistListener listener, Object context) {
        // executeOnExecutor sends the load to the app's executor instead of AsyncTask's default
        // serial one.
        new PlaylistTask(url, listener, context).executeOnExecutor(AppConfig.EXECUTOR);
    }

    public void loadSync(String url, PlaylistListener listener) {
        loadSync(url, listener, null);
    }

    public void loadSync(String url, PlaylistListener listener, Object context) {
        // Blocks the calling thread for both the network fetch and the parse.
        notifyListener(parsePlaylist(url), listener, context);
    }

    private static class PlaylistTask extends AsyncTask<Void, Void, PlaylistResult> {

        private String url;
        private PlaylistListener listener;
        private Object context;

        public PlaylistTask(String url, PlaylistListener listener, Object context) {
            this.url = url;
            this.listener = listener;
            this.context = context;
        }

        @Override
        protected PlaylistResult doInBackground(Void... params) {
            return loadPlaylist();
        }

        @Override
        protected void onPostExecute(PlaylistResult result) {
            deliverResult(result);
        }

        protected PlaylistResult loadPlaylist() {
            return parsePlaylist(url);
        }

        protected void deliverResult(PlaylistResult result) {
            notifyListener(result, listener, context);
        }
    }

    /**
     * Never throws: a PlaylistException keeps its specific error, and any other exception,
     * including parser failures, becomes BAD_M3U8_FORMAT. The PlaylistException catch must come
     * before the general one, or its specific error would be lost.
     */
    private static PlaylistResult parsePlaylist(String url) {
        InputStream playlistStream = null;

        try {
            playlistStream = openStream(url);
            PlaylistParser parser = new PlaylistParser(
                    playlistStream,
                    PlaylistFormat.EXT_M3U,
                    Encoding.UTF_8,
                    ParserOptions.DEFAULT);

            return new PlaylistResult(url, parser.parse());
        } catch (PlaylistException e) {
            return new PlaylistResult(url, e.getError());
        } catch (Exception e) {
            return new PlaylistResult(url, PlaylistError.BAD_M3U8_FORMAT);
        } finally {
            // The stream is closed whether parsing succeeded or failed; a failure to close is
            // ignored so it cannot replace the result.
            if (playlistStream != null) {
                try {
                    playlistStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Checks for an error first, then for a master playlist, then for a media playlist; a playlist
     * that is neither is reported as BAD_M3U8_FORMAT.
     */
    private static void notifyListener(PlaylistResult result, PlaylistListener listener, Object context) {
        if (result.hasError()) {
            listener.onError(result.url, result.error, context);
        } else if (result.playlist.isMasterPlaylist()) {
            listener.onMasterPlaylist(result.url, result.playlist.asMasterPlaylist(), context);
        } else if (result.playlist.isMediaPlaylist()) {
            listener.onMediaPlaylist(result.url, result.playlist.asMediaPlaylist(), context);
        } else {
            listener.onError(result.url, PlaylistError.BAD_M3U8_FORMAT, context);
        }
    }

    private static InputStream openStream(String url) throws PlaylistException {
        try {
            HttpResponse response = new UserAgentHttpRequest()
                    .setUrl(url)
                    .execute();

            // A 404 maps to FILE_NOT_FOUND; any other non-200 code, such as 500, and any
            // IOException map to CANT_CONNECT.
            if (response.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new PlaylistException(PlaylistError.FILE_NOT_FOUND);
            }

            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new PlaylistException(PlaylistError.CANT_CONNECT);
            }

            // The stream now belongs to parsePlaylist, which closes it.
            return response.getInputStream();
        } catch (IOException e) {
            throw new PlaylistException(PlaylistError.CANT_CONNECT);
        }
    }

    /**
     * Unchecked, so openStream's throws clause only documents it; it carries the error that
     * parsePlaylist puts in the result.
     */
    private static class PlaylistException extends RuntimeException {
        private PlaylistError error;

        public PlaylistException(PlaylistError error) {
            this.error = error;
        }

        public PlaylistError getError() {
            return error;
        }
    }

    /**
     * The playlist constructor leaves error null and the error constructor leaves playlist null;
     * hasError looks only at error.
     */
    private static class PlaylistResult {
        public String url;
        public Playlist playlist;
        public PlaylistError error;

        public PlaylistResult(String url, Playlist playlist) {
            this(url, playlist, null);
        }

        public PlaylistResult(String url, PlaylistError error) {
            this(url, null, error);
        }

        private PlaylistResult(String url, Playlist playlist, PlaylistError error) {
            this.url = url;
            this.playlist = playlist;
            this.error = error;
        }

        public boolean hasError() {
            return error != null;
        }
    }


    public interface PlaylistListener {
        void onMasterPlaylist(String url, MasterPlaylist playlist, Object context);
        void onMediaPlaylist(String url, MediaPlaylist playlist, Object context);
        void onError(String url, PlaylistError error, Object context);
    }

    /**
     * BAD_M3U8_FORMAT also covers unexpected exceptions during fetch or parse, not only malformed
     * playlist text.
     */
    public enum PlaylistError {
        BAD_M3U8_FORMAT,
        FILE_NOT_FOUND,
        CANT_CONNECT;
    }
}

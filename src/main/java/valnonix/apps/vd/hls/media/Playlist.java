package valnonix.apps.vd.hls.media;

import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.media.MediaPlaylist;

/**
 * A parsed playlist: either the list of variant streams (a media playlist here, which the quality
 * chooser lists) or the list of segments (a master playlist here, which the download engine
 * fetches).
 */
public class Playlist {
    private final MediaPlaylist mediaPlaylist;
    private final MasterPlaylist masterPlaylist;

    public Playlist(MediaPlaylist mediaPlaylist, MasterPlaylist masterPlaylist) {
        this.mediaPlaylist = mediaPlaylist;
        this.masterPlaylist = masterPlaylist;
    }

    public boolean isMediaPlaylist() {
        return mediaPlaylist != null;
    }

    public MediaPlaylist asMediaPlaylist() {
        return mediaPlaylist;
    }

    public boolean isMasterPlaylist() {
        return masterPlaylist != null;
    }

    public MasterPlaylist asMasterPlaylist() {
        return masterPlaylist;
    }
}

package valnonix.apps.vd.hls.media;

import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.media.MediaPlaylist;

/**
 * A parsed playlist: either the list of variant streams (a master playlist, which the quality
 * chooser lists) or the list of segments (a media playlist, which the download engine fetches).
 */
public class Playlist {
    private final MasterPlaylist masterPlaylist;
    private final MediaPlaylist mediaPlaylist;

    /**
     * Either argument may be null: the is... methods tell which one is set, and the matching as...
     * getter returns null when its is... method is false.
     */
    public Playlist(MasterPlaylist masterPlaylist, MediaPlaylist mediaPlaylist) {
        this.masterPlaylist = masterPlaylist;
        this.mediaPlaylist = mediaPlaylist;
    }

    public boolean isMasterPlaylist() {
        return masterPlaylist != null;
    }

    public MasterPlaylist asMasterPlaylist() {
        return masterPlaylist;
    }

    public boolean isMediaPlaylist() {
        return mediaPlaylist != null;
    }

    public MediaPlaylist asMediaPlaylist() {
        return mediaPlaylist;
    }
}

package dalneNia.bangladesh.playback;

/**
 * AUTOMATIC: when a track ends, the playlist moves on to the next one by itself. MANUAL: it only
 * moves when the user asks (a podcast plays one episode).
 */
public enum PlaylistBuildMode {
    AUTOMATIC, MANUAL
}

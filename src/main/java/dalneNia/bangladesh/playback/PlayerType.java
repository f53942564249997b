package dalneNia.bangladesh.playback;

/** How a remote track is played: streamed from the network, or downloaded to the cache first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}

package dalneNia.bangladesh.playback;

/** How a remote track is played: streamed from the network. */
public enum PlayerType {
    STREAM
}

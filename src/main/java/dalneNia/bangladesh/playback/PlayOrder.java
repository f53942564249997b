package dalneNia.bangladesh.playback;

/** The order in which a playlist's tracks are played: as listed, or in its shuffled order. */
public enum PlayOrder {
    SEQUENTIAL, SHUFFLE
}

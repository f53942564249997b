package dalneNia.bangladesh.playback;

/** Who moves a playlist to its next track: the user (MANUAL) or the end of a track (AUTOMATIC). */
public enum TrackAdvance {
    MANUAL, AUTOMATIC
}

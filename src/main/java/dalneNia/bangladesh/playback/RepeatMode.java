package dalneNia.bangladesh.playback;

/** Whether a playlist starts again when it ends (ALL_TRACKS), or plays one track over (ONE_TRACK). */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}

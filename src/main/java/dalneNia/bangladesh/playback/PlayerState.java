package dalneNia.bangladesh.playback;

/** The state of the player, as the audio service broadcasts it and a playlist keeps it. */
public enum PlayerState {
    Stopped, Preparing, Playing, Paused
}

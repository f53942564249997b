package dalneNia.bangladesh.playback;

/**
 * A running fetch of a track's details for the track info dialog; a screen keeps it so that it can
 * cancel it. Every such task is an AsyncTask, whose cancel(boolean) this is.
 */
public interface AsyncTrackTask {
    boolean cancel(boolean mayInterruptIfRunning);
}

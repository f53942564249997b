package dalneNia.bangladesh.playback;

/** The life of a playlist file or expander job; CANCELLED is set from another thread. */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}

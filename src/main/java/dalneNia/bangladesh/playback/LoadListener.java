package dalneNia.bangladesh.playback;

/**
 * Receives the outcome of an AsyncTextTask, on the main thread.
 */
public interface LoadListener {
    /** The stream's status, or null when none could be read (onError has been called first). */
    void onMetadata(StreamMetadata metadata);

    /**
     * The status page at url could not be used: code is the HTTP status of a failed answer,
     * AsyncTextTask.ERROR_IO (-1) when the server could not be read, or
     * AsyncTextTask.ERROR_NOT_STATUS_PAGE (-3) when the page is no stream status page.
     */
    void onError(String url, int code);
}

package dalneNia.bangladesh.playback;

/**
 * Replaces the "deleted" status, a while after it was shown, with the shown track's cache state.
 */
final class ClearStatusTask implements Runnable {
    final Podcast10119_Episode$AudioCacheServiceReceiver receiver;

    ClearStatusTask(Podcast10119_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        receiver.episode.refreshStatus(receiver.episode.getCurrentUri());
    }
}

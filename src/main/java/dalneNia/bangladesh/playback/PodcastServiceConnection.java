package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Adopts the bound audio service and hands it this screen's playlist; a service that plays
 * another podcast keeps its own (syncServicePlaylist decides).
 */
final class PodcastServiceConnection implements ServiceConnection {
    final Podcast10119 podcast;

    PodcastServiceConnection(Podcast10119 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        podcast.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        podcast.audioBound = true;
        // A playlist that arrived before the service is handed over now, and the rows are
        // redrawn with the service's state.
        if (podcast.playlist != null) {
            podcast.syncServicePlaylist(podcast.playlist);
            podcast.setupList(podcast.getListView());
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService still refers to the old service.
        podcast.audioBound = false;
    }
}

package dalneNia.bangladesh.playback;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Adopts the bound audio service for the episode screen, then shows the episode's controls,
 * status and progress as the service has them.
 */
final class AudioConnection implements ServiceConnection {
    final Podcast10119_Episode episode;

    AudioConnection(Podcast10119_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        episode.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        episode.audioBound = true;
        episode.audioBinding = false;
        if (episode.trackIndex != -1) {
            episode.showTrack(episode.trackIndex);
        }
        episode.refreshProgress();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService still refers to the old service.
        episode.audioBound = false;
    }
}

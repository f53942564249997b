package dalneNia.bangladesh.playback;

import android.view.View;

/**
 * The episode's pause button: pauses the service when it plays the shown track.
 */
final class PauseClickListener implements View.OnClickListener {
    final Podcast10119_Episode episode;

    PauseClickListener(Podcast10119_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}

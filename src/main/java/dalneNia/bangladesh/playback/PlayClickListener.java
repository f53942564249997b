package dalneNia.bangladesh.playback;

import android.view.View;

/**
 * The episode's play button: plays the shown track the way the play mode from preferences says.
 */
final class PlayClickListener implements View.OnClickListener {
    final Podcast10119_Episode episode;

    PlayClickListener(Podcast10119_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        episode.startPlayback(episode.playMode);
    }
}

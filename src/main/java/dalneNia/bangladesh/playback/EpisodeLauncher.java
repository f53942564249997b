package dalneNia.bangladesh.playback;

import android.content.Intent;

/**
 * Opens the episode screen for the tapped row, at the point the screen transition allows it.
 */
final class EpisodeLauncher implements Runnable {
    final Podcast10119 podcast;
    final Intent intent;

    EpisodeLauncher(Podcast10119 podcast, Intent intent) {
        this.podcast = podcast;
        this.intent = intent;
    }

    @Override
    public final void run() {
        podcast.startActivity(intent);
    }
}

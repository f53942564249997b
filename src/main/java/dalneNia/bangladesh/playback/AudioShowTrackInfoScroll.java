/*
 * Scrolls the given ScrollView back to the trackInfoScrollY saved on an Audio99197, with a
 * horizontal offset of 0. The value is read when the task runs, not when it is created.
 */
package dalneNia.bangladesh.playback;

import android.widget.ScrollView;

//Scrolls the ScrollView.
final class AudioShowTrackInfoScroll implements Runnable {
        private final ScrollView view;

        private final Audio99197 audio;

        AudioShowTrackInfoScroll(Audio99197 newAudio, ScrollView newView) {
            audio = newAudio;
            view  = newView;
        }

        @Override
        public final void run() {
            view.scrollTo(0, audio.trackInfoScrollY);
        }
    }

/*
 * Each run flips the owner's current-time view between visible and invisible, so repeated posting
 * makes it blink. Nothing happens while the view is null.
 */
package dalneNia.bangladesh.playback;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
   final Audio50868 owner;

    BlinkRunnable2(Audio50868 audio) {
        owner=audio;
    }

    @Override
    public final void run() {
        if (owner.currentTimeView != null) {
            if (owner.blinkVisible) {
                owner.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The flag is flipped after being applied, so it always names the state the next run
            // will set.
            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}

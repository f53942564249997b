/*
 * Each run flips the owner's current-time view between visible and invisible, so repeated posting
 * makes it blink. Nothing happens while the view is null.
 */
package dalneNia.bangladesh.playback;

import android.view.View;

final class BlinkRunnableTwo implements Runnable {
   final Audio50869 owner;

    BlinkRunnableTwo(Audio50869 audio) {
        owner=audio;
    }

    @Override
    public final void run() {
        if (owner.timeCurrentView != null) {
            if (owner.blinkVisible) {
                owner.timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
                owner.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // The flag is flipped after being applied, so it always names the state the next run
            // will set.
            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}

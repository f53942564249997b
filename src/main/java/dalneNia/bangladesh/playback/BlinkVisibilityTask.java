package dalneNia.bangladesh.playback;

/**
 * Each run applies blinkVisible, as VISIBLE or INVISIBLE (which keeps layout space), then flips it
 * for the next run.
 */
final class BlinkVisibilityTask implements Runnable {
    final Audio50952 audio;

    BlinkVisibilityTask(Audio50952 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Without a view the flag is not flipped either.
        if (audio.blinkView != null) {
            if (audio.blinkVisible) {
                audio.blinkView.setVisibility(0);
            } else {
                audio.blinkView.setVisibility(4);
            }
            boolean next;
            next = !audio.blinkVisible ? true : false;
            audio.blinkVisible = next;
        }
    }
}

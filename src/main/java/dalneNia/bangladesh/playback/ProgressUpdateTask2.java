package dalneNia.bangladesh.playback;

final class ProgressUpdateTask2 implements Runnable {
    final Audio50952 audio;

    ProgressUpdateTask2(Audio50952 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService == null) {
            return;
        }
        // Without a seek bar nothing is updated and nothing is rescheduled.
        if (audio.seekBar == null) {
            Audio50952.access$4000();
        } else {
            int position = audio.audioService.getPosition();
            // A position of -1 is still passed to setProgress, while the label shows 0:00.
            if (position != -1) {
                audio.seekBar.setProgress(position);
                String pos;
                pos = Audio50952.access$3000(position);
                audio.setTimeCurrent(pos);
            } else {
                audio.seekBar.setProgress(position);
                String str;
                str = "0:00";
                audio.setTimeCurrent(str);
            }
            // Reposts itself every second only while playing; after a pause or stop it must be
            // posted again to resume.
            if (audio.audioService.isPlaying()) {
                audio.seekBar.postDelayed(audio.seekUpdater, 1000L);
            }
        }
    }
}

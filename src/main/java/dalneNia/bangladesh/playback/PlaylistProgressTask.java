/*
 * Copies the audio service's position into the seek bar and current time label of an Audio99197.
 * While the service is playing, it reposts progressRunnable on the seek bar every 1000 ms, so the
 * updates stop by themselves once playback stops.
 */
package dalneNia.bangladesh.playback;

//Update the progress displayed for the current track.
final class PlaylistProgressTask implements Runnable {
        private final Audio99197 audio;

        PlaylistProgressTask(Audio99197 newAudio) {
            audio = newAudio;
        }

        @Override
        public void run() {
            if (audio.audioService == null) {
                return;
            }

            // Without a seek bar, the refresh progress is hidden and the cycle ends because
            // nothing is reposted.
            if (audio.seekBar == null) {
                audio.hideRefreshProgress();
                return;
            }

            int position = audio.audioService.getPosition();

            // A position of -1 is still passed to setProgress, but the label shows 0:00 instead of
            // a formatted time.
            if (position != -1) {
                audio.seekBar.setProgress(position);
                audio.setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                audio.seekBar.setProgress(position);
                audio.setCurrentTime("0:00");
            }

            if (audio.audioService.isPlaying()) {
                //Restart the seek bar update timer.
                audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
            }
        }
    }

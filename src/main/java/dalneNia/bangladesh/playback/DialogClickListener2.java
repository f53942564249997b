package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
	final AudioPlayerActivity audio;

	DialogClickListener2(AudioPlayerActivity audio) {
		this.audio = audio;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button closes the track info, so the showing flag is cleared.
		audio.showingTrackInfo = false;
	}
}

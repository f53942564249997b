package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final AudioPlayerActivity audio;

	TaskCancelListener(AudioPlayerActivity audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling interrupts the pending task and clears its state. With no pending task
		// nothing happens.
		if (audio.pendingTask != null) {	
			audio.pendingTask.cancel(true); 
			
			AudioPlayerActivity.resetTrackInfoState(audio);
			
			AudioPlayerActivity.clearPendingTask(audio);
			
			audio.removeDialog(3);
		}	
	}
}

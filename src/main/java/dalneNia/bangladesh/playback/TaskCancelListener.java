/*
 * On dialog cancel, stops the pending task with interruption allowed, clears the current item and
 * task reference, and removes dialog 3; with no pending task it does nothing.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio50894 audio;

	TaskCancelListener(Audio50894 audio) {
		this.audio = audio;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (audio.pendingTask != null) {	
			audio.pendingTask.cancel(true); 
			
			audio.currentItem = null;
			
			audio.pendingTask = null;
			
			audio.removeDialog(3);
		}	
	}
}

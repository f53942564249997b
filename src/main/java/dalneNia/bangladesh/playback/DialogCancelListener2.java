package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
  final AudioPlayerActivity audio;

  DialogCancelListener2(AudioPlayerActivity audio) {
    this.audio = audio;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // Cancelling the dialog must clear the flag, just as a button click does.
    audio.showingTrackInfo = false;
  }
}

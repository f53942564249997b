/*
 * Clears the screen's showingTrackInfo flag when the dialog it listens to is cancelled, such as by
 * the back key.
 */
package dalneNia.bangladesh.playback;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
  final Audio50863 audio;

  DialogCancelListener(Audio50863 audio) {
    this.audio = audio;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    audio.showingTrackInfo = false;
  }
}

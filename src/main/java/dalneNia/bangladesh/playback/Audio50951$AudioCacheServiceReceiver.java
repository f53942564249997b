/*
 * A broadcast receiver whose onReceive copies the audioActivity field into a local and takes no
 * further action.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50951$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio50951 audioActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio50951 audioActivity = this.audioActivity;
    }
}

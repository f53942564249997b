/*
 * Broadcast receiver holding an Audio50868 reference; onReceive copies that reference into a local
 * and changes no state.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50868$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio50868 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio50868 activity = this.activity;
    }
}

/*
 * Broadcast receiver holding an Audio50894 reference; its onReceive body is empty, so intents
 * change nothing.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50894$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio50894 audio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * A broadcast receiver that keeps a reference to the Audio50863 screen; its onReceive takes no
 * action on any broadcast.
 */
package dalneNia.bangladesh.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio50863$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio50863 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

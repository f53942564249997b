/*
 * Starts SetRingtoneService with the extras a screen's context menu sends, then reads the
 * service's answer broadcast. The answer is either RINGTONE_SET or ERROR with a message. The tests
 * check which answer comes back for each track type, device and storage state. They also check
 * that a successful call leaves the served bytes as the phone's default sound of that type, with
 * its title and ringtone flag stored. A refused call leaves that default unset.
 */
package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens' context menus start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answers collect here for the whole test in arrival order, so set() reads the last one.
     */
    private final List<Intent> received = new ArrayList<>();
    private LocalServer server;

    @Before
    public void start() throws Exception {
        // The tone's body is the eight bytes "ID3 tone", which the first test reads back from the
        // default ringtone.
        server = new LocalServer().serve("/tone.mp3", "audio/mpeg", "ID3 tone");
        // Storage starts mounted. One test removes it to get the storage error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.start();
        // The receiver listens for both the success and the error actions, with the default
        // category.
        IntentFilter filter = new IntentFilter("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
        filter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @After
    public void close() {
        server.close();
    }

    /** What a screen sends for its context menu's ringtone, notification or alarm item. */
    private String set(TrackType trackType, int type) {
        // Builds the intent with the item, folder and sound type, starts the service and idles the
        // device until it answers.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("Tone", null, server.url("/tone.mp3"), trackType));
        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", "Audio50894/playlist");
        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        Device.idle();
        Intent answer = received.get(received.size() - 1);
        String message = answer.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
        // Returns the part of the action after its last dot, plus ": message" when there is one.
        // For example, ERROR with a message M gives "ERROR: M". If nothing was received, get fails
        // on index -1.
        return answer.getAction().substring(answer.getAction().lastIndexOf('.') + 1) + (message != null ? ": " + message : "");
    }

    @Test
    public void setsTrackAsRingtoneAndRefusesLiveStream() throws Exception {
        assertEquals("RINGTONE_SET", set(TrackType.FILE, RingtoneManager.TYPE_RINGTONE));
        // The default ringtone's URI opens to exactly the served bytes. Its row has the title
        // "Tone" and IS_RINGTONE set to 1.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals("ID3 tone".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        try (Cursor cursor = app.getContentResolver().query(ringtone, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Tone", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }

        // A live stream is refused as an alarm, and the default alarm sound stays unset.
        assertEquals("ERROR: A live stream cannot be set as alarm sound", set(TrackType.STREAM, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesWithoutExternalStorageAndRingtoneOnDeviceWithoutPhone() {
        // With no phone on the device, a ringtone is refused, while a notification sound is still
        // set.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("ERROR: A ringtone cannot be set on a device without a phone",
                set(TrackType.FILE, RingtoneManager.TYPE_RINGTONE));
        assertEquals("RINGTONE_SET", set(TrackType.FILE, RingtoneManager.TYPE_NOTIFICATION));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, an alarm sound is refused with this message and no default alarm
        // is stored.
        assertEquals("ERROR: Unable to set alarm sound: no external storage", set(TrackType.FILE, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}

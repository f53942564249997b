/*
 * Drives the Audio92949 screen end to end under Robolectric: each test starts the home screen,
 * opens this screen from it, and checks its list, player controls, menus, dialogs and saved files.
 * setUp serves the bundled silence.wav bytes from a LocalServer under /audio92949/ and rewrites
 * the screen's track-file array through the TrackArrays shadow, so each remote track, stream and
 * playlist it names is requested from that server. Helpers turn views into short strings (rows,
 * controls, indicators, trackInfo), so one assertion compares a whole state. Tests that check what
 * is kept close the screen with pause, stop and destroy, then call open() again from the same home
 * activity.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Audio92949 screen, opened from its cell on the home screen. Its files array is pointed at this
 * test's LocalServer through the TrackArrays shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class Audio92949Test {
    /**
     * Path prefix under which the server publishes this screen's files; the nightmix playlist
     * names nightsong.wav, which is served beside it under the same prefix.
     */
    private static final String BASE = "/audio92949/";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Activity home;
    private ActivityController<Audio92949> screen;

    /**
     * Bytes of the bundled silence.wav, read in setUp; each served .wav carries them, so a sound
     * set from either the bundled row or a downloaded row can be compared with this one array.
     */
    private byte[] wav;

    /** The server of the screen's URLs, with the night mix playlist listing these tracks. */
    private LocalServer serve(String playlist) throws Exception {
        // Each serve call returns the server, so the three paths chain; both recordings carry the
        // same bytes, and only the playlist body differs between calls.
        return new LocalServer().serve(BASE + "evening.wav", "audio/wav", wav)
                .serve(BASE + "nightsong.wav", "audio/wav", wav)
                .serve(BASE + "nightmix.m3u", "audio/x-mpegurl", playlist);
    }

    @Before
    public void setUp() throws Exception {
        try (InputStream in = app.getAssets().open("Audio92949/playlist_201219_215647_92949/silence.wav")) {
            wav = in.readAllBytes();
        }
        // The default playlist has two entries, a stream named Night Radio with duration -1 and
        // the file Night Song, which become the last two of the five rows the first test expects.
        server = serve("#EXTM3U\n#EXTINF:-1,Night Radio\nnightradio\n#EXTINF:95,Night Song\nnightsong.wav\n");
        String[] files = app.getResources().getStringArray(R.array.Audio92949_track_files);
        // The array names a fixed local address; replacing that prefix with the server's root
        // keeps each path and sends the request to this test's server instead.
        for (int i = 0; i < files.length; i++) {
            files[i] = files[i].replace("http://127.0.0.1:18949/", server.url("/"));
        }
        // The map is static, so tearDown clears it to keep this array out of later tests.
        TrackArrays.arrays.put(R.array.Audio92949_track_files, files);
        // Every data source reports a 10000 ms duration, which the screen shows as a total of
        // 0:10; seeking to 4000 ms later shows 0:04.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The home activity is launched once per test and reused by every open() call.
        home = Start.launch();
    }

    @After
    public void tearDown() {
        // Closing the server, clearing the static array map and resetting the DataSource transform
        // set in the track info test keep one test's setup out of the next.
        server.close();
        TrackArrays.arrays.clear();
        DataSource.reset();
    }

    /** Taps the screen's cell on the home screen and lets the app settle. */
    private Audio92949 open() throws InterruptedException {
        // The controller is kept in screen so a test can run pause, stop and destroy on it and
        // then open a fresh instance.
        screen = Start.openFromHome(home, Audio92949.class);
        return screen.get();
    }

    private static List<String> rows(Audio92949 activity) {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built from the adapter with no recycled view, so every item is read even
            // when fewer are laid out as children; a row reads as title, ' / ', description.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.description_text)).getText());
        }
        return rows;
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        Audio92949 activity = open();
        assertEquals(Arrays.asList("Quiet Start / One second of silence, bundled with the app",
                "Evening Walk / A recording from the web", "Harbour Radio / Live from the harbour",
                "Night Radio / The tracks of the night mix playlist",
                "Night Song / The tracks of the night mix playlist"), rows(activity));
        // Before any track is chosen the status shows No track and a total of 0:00.
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_total));
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    }

    /** Taps a control, or an options menu item when the controls have no such view. */
    private static void tap(Activity activity, int id) throws InterruptedException {
        // Ids the layout lacks, such as the shuffle and repeat items, are looked up in the options
        // menu instead, and only after findViewById returns null.
        View view = activity.findViewById(id);
        if (view != null) {
            view.performClick();
        } else {
            Start.optionsMenu(activity).performIdentifierAction(id, 0);
        }
        Start.settle();
    }

    /** The status text, current and total time, and the activated (current) row. */
    private static String controls(Audio92949 activity) {
        ListView list = activity.getListView();
        // Stays -1 when no laid-out row is activated; the index counts children, which equals the
        // list position while the first row is visible.
        int current = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                current = i;
            }
        }
        // For example 'Quiet Start 0:04/0:10 row 0 playing'; ' playing' is added only while the
        // pause button is visible, and after stop the empty title leaves the string starting with
        // a space.
        return text(activity, R.id.track_title) + " " + text(activity, R.id.time_current) + "/"
                + text(activity, R.id.time_total) + " row " + current
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " playing" : "");
    }

    @Test
    public void playsPausesResumesSeeksStepsAndStopsThroughAudioService() throws Exception {
        Audio92949 activity = open();
        ListView list = activity.getListView();
        // Clicking position 0 starts the bundled track, Quiet Start.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("Quiet Start 0:00/0:10 row 0 playing", controls(activity));

        tap(activity, R.id.pause);
        assertEquals("Quiet Start 0:00/0:10 row 0", controls(activity));
        tap(activity, R.id.play);
        assertEquals("Quiet Start 0:00/0:10 row 0 playing", controls(activity));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would report it; 4000 ms
        // of the 10000 ms track shows as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Start.settle();
        assertEquals("Quiet Start 0:04/0:10 row 0 playing", controls(activity));

        // Next and prev move between rows 0 and 1 and restart the time at 0:00.
        tap(activity, R.id.next);
        assertEquals("Evening Walk 0:00/0:10 row 1 playing", controls(activity));
        tap(activity, R.id.prev);
        assertEquals("Quiet Start 0:00/0:10 row 0 playing", controls(activity));
        // After stop the title is empty and the pause button hidden, but row 0 stays activated.
        tap(activity, R.id.stop);
        assertEquals(" 0:00/0:10 row 0", controls(activity));
    }

    /** The pictures the shuffle and repeat indicators show. */
    private static String indicators(Activity activity) {
        StringBuilder names = new StringBuilder();
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageView indicator = (ImageView) activity.findViewById(id);
            // The resource the drawable was created from is turned into its entry name, so the
            // result reads like 'ic_indicator_shuffle_off ic_indicator_repeat_off'.
            names.append(activity.getResources().getResourceEntryName(
                    shadowOf(indicator.getDrawable()).getCreatedFromResId())).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowInTheIndicatorsAndAreKept() throws Exception {
        Audio92949 activity = open();
        assertEquals("ic_indicator_shuffle_off ic_indicator_repeat_off", indicators(activity));
        tap(activity, R.id.shuffle_mode_on);
        tap(activity, R.id.repeat_mode_all);
        assertEquals("ic_indicator_shuffle_on ic_indicator_repeat_all", indicators(activity));
        // The menu choices reach both the playlist's play order and the service's repeat mode.
        assertEquals(PlayOrder.SHUFFLE, activity.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, activity.audioService.getRepeatMode());

        // Destroying the screen and opening it again from the same home activity shows the modes
        // are restored in the indicators, the checked menu items and the playlist.
        screen.pause().stop().destroy();
        activity = open();
        assertEquals("ic_indicator_shuffle_on ic_indicator_repeat_all", indicators(activity));
        Menu menu = Start.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(PlayOrder.SHUFFLE, activity.playlist.getPlayOrder());
    }

    /** Long-presses a row and picks an item of its context menu by its text (none: null); its items. */
    private static List<String> contextMenu(Audio92949 activity, int row, String choice) throws InterruptedException {
        ListView list = activity.getListView();
        // Selecting the row first scrolls it into the laid-out children, so its child index is its
        // position minus the first visible position.
        list.setSelection(row);
        Start.settle();
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        // The context menu shows as the newest AlertDialog; its list gives the item texts in
        // order.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        if (choice != null) {
            // Fails with the offered texts in the message when the choice is absent; otherwise the
            // item is clicked by its index.
            assertTrue(choice + " in " + titles, titles.contains(choice));
            shadowOf(items).performItemClick(titles.indexOf(choice));
            Start.settle();
        }
        return titles;
    }

    /** The visible fields of the track info dialog. */
    private static String trackInfo() {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StringBuilder fields = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView field = dialog.findViewById(id);
            // Hidden fields are skipped, so a track without tags yields only title and
            // description, each followed by ' | '.
            if (field.getVisibility() == View.VISIBLE) {
                fields.append(field.getText()).append(" | ");
            }
        }
        return fields.toString();
    }

    @Test
    public void showsTrackInfoFromTheStatusPageAndTheFileTags() throws Exception {
        // The status page is served at the server root; its comma fields 12, 40, 100, 9 and 128
        // come back below as listeners now, most listeners, room, unique listeners and bitrate,
        // and the last field follows the title.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Harbour Song</body></html>");
        Audio92949 activity = open();
        contextMenu(activity, 2, "Track info");
        assertEquals("Harbour Radio\n\nHarbour Song | The stream is on the air\nListeners now: 12 (9 unique)\n"
                + "Most listeners: 40\nRoom for listeners: 100\nBitrate: 128 kbit/s | Live from the harbour | ",
                trackInfo());
        // (Robolectric prepares a managed dialog only when it creates it, so the next one is asked
        // for on the screen opened anew)
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.pause().stop().destroy();
        activity = open();

        // the bundled file's tags, read through its AssetFileDescriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = "asset@" + app.getAssets().openFd("Audio92949/playlist_201219_215647_92949/silence.wav")
                .getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // For a file the shoutcast field stays hidden, so title, artist, album, year and
        // description are the visible fields.
        contextMenu(activity, 0, "Track info");
        assertEquals("Quiet Start | Ann Lee | Quiet Hours | 2019 | One second of silence, bundled with the app | ",
                trackInfo());
    }

    private static List<String> titles(Audio92949 activity) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(activity)) {
            // Keeps the text before ' / ', which is the title.
            titles.add(row.substring(0, row.indexOf(" / ")));
        }
        return titles;
    }

    @Test
    public void refreshExpandsThePlaylistWhichIsSavedAndLoadedAgain() throws Exception {
        Audio92949 activity = open();
        screen.pause().stop().destroy();
        // The served playlist now holds only Dawn Song, but the screen does not show it until it
        // expands the playlist again.
        server.serve(BASE + "nightmix.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:300,Dawn Song\nnightsong.wav\n");

        // opened again, the screen shows the playlist it saved, not the playlist served now
        activity = open();
        List<String> saved = Arrays.asList("Quiet Start", "Evening Walk", "Harbour Radio", "Night Radio", "Night Song");
        assertEquals(saved, titles(activity));

        // Right after the refresh item is chosen and before settling, the item carries an action
        // view; it is null again once the expansion has ended.
        Start.optionsMenu(activity).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(Start.optionsMenu(activity).findItem(R.id.refresh).getActionView());
        Start.settle();
        // The two nightmix rows are replaced by the one entry now served, giving four titles, and
        // the saved file holds the new title.
        assertEquals(Arrays.asList("Quiet Start", "Evening Walk", "Harbour Radio", "Dawn Song"), titles(activity));
        assertEquals(null, Start.optionsMenu(activity).findItem(R.id.refresh).getActionView());
        try (InputStream in = app.openFileInput("Audio92949_playlist.json")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Dawn Song"));
        }

        // an unreachable URL: the progress stops and the list stays; the code shows no message
        server.close();
        tap(activity, R.id.refresh);
        // The failure is recorded as ERROR_EXPANDING in the status the manager reads for this
        // activity.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio92949_PlaylistManager.readStatus(activity));
        assertEquals(null, Start.optionsMenu(activity).findItem(R.id.refresh).getActionView());
        assertEquals(Arrays.asList("Quiet Start", "Evening Walk", "Harbour Radio", "Dawn Song"), titles(activity));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundSharesAndRefusesAStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio92949 activity = open();
        contextMenu(activity, 0, activity.getString(R.string.audio_context_menu_notification_sound));
        contextMenu(activity, 1, activity.getString(R.string.audio_context_menu_ringtone));
        // Row 0 is the bundled file and row 1 was served with the same bytes, so each default
        // sound must read back equal to wav.
        for (int type : new int[] {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE}) {
            try (InputStream in = app.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertTrue(Arrays.equals(wav, in.readAllBytes()));
            }
        }

        // Row 2 is the Harbour Radio stream: the screen refuses it with a toast and leaves the
        // alarm default unset.
        contextMenu(activity, 2, activity.getString(R.string.audio_context_menu_alarm_sound));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        contextMenu(activity, 1, activity.getString(R.string.audio_context_menu_share));
        // The share is started as an ACTION_SEND whose text is 'Listening to ', the title and the
        // track's URL.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Walk " + server.url(BASE + "evening.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersTrackInfoSoundsAndShareButNoCacheActions() throws Exception {
        // Row 1 is only long-pressed here; a null choice returns the item texts without clicking
        // any.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(open(), 1, null));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsTitleAndDescriptionOnly() throws Exception {
        // A page without the comma fields gives no stream status, so only title and description
        // are visible.
        server.serve("/7.html", "text/html", "<html><body>Not a status page</body></html>");
        Audio92949 activity = open();
        contextMenu(activity, 2, "Track info");
        assertEquals("Harbour Radio | Live from the harbour | ", trackInfo());
        // the page is remembered as bad (kept over a restart of the screen in its saved state)
        assertEquals(server.url(BASE + "harbour"), activity.lastBadHtml);
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAnew() throws Exception {
        open();
        screen.pause().stop().destroy();
        Start.settle(); // the screen saves its playlist when it stops
        JSONObject saved;
        try (InputStream in = app.openFileInput("Audio92949_playlist.json")) {
            saved = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Two days, 2 * 86400000 ms = 172800000 ms, back from now makes the saved playlist older
        // than a day, so the next open expands it from the server instead of using the saved one.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = app.openFileOutput("Audio92949_playlist.json", Context.MODE_PRIVATE)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        server.serve(BASE + "nightmix.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:300,Dawn Song\nnightsong.wav\n");
        // Dawn Song replacing both nightmix rows shows the playlist was fetched anew.
        assertEquals(Arrays.asList("Quiet Start", "Evening Walk", "Harbour Radio", "Dawn Song"), titles(open()));
    }
}

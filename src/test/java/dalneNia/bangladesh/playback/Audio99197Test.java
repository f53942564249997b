/*
 * Drives the Audio99197 screen under Robolectric: each open() destroys the previous screen,
 * launches the home screen and opens this screen from its cell. setUp fills the track-file array
 * through the TrackArrays shadow with the bundled silence.wav name and three URLs of a
 * LocalServer, while each test serves the playlist and status pages it needs before opening. The
 * h1000dp qualifier makes the screen 1000dp high, and the helpers read only laid-out child rows,
 * so all five rows must fit. Several tests close the screen and open it again to check what it
 * keeps: the modes, its expanded playlist and the last page that held no status.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.contextMenu;
import static dalneNia.bangladesh.playback.Start.drawable;
import static dalneNia.bangladesh.playback.Start.info;
import static dalneNia.bangladesh.playback.Start.menu;
import static dalneNia.bangladesh.playback.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The Audio99197 screen, opened from its cell on the home screen. Its track files name this test's
 * LocalServer (through the TrackArrays shadow), which serves the file, the stream's status page and
 * the forest mix playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class, qualifiers = "h1000dp")
public class Audio99197Test {
    /**
     * Two entries, Owl Song of 120 s and Wind of 90 s, named relative to the playlist's URL;
     * expanding it turns the fourth array entry into the last two of five rows.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Owl Song\nowl.wav\n#EXTINF:90,Wind\nwind.wav\n";
    /**
     * The five titles in list order once M3U is expanded: the bundled file, the stream, the
     * recording, then the playlist's two tracks.
     */
    private static final List<String> TITLES =
            Arrays.asList("Garden Quiet", "River Radio", "Morning Birds", "Owl Song", "Wind");
    private LocalServer server;
    private ActivityController<Audio99197> controller;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The first entry is a bare asset name, the others absolute server URLs; the server has no
        // pages yet, so each test serves what it needs before open().
        TrackArrays.arrays.put(R.array.Audio99197_track_files, new String[] {"silence.wav",
                server.url("/river"), server.url("/birds.wav"), server.url("/forest.m3u")});
        // Every source lasts 10000 ms, shown as a total of 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // tearDown resets no DataSource transform, so the test that sets one resets it itself.
        TrackArrays.arrays.clear();
        server.close();
    }

    /** Taps the screen's cell on the home screen and runs the screen it opens. */
    private Audio99197 open() throws Exception {
        // A previous screen is paused, stopped and destroyed and the app settled before a new home
        // screen opens, so what it saves on stop is written before the next instance reads it.
        if (controller != null) {
            controller.pause().stop().destroy();
            Start.settle();
        }
        Activity home = Start.launch();
        controller = Start.openFromHome(home, Audio99197.class);
        return controller.get();
    }

    private static List<String> rows(Audio99197 screen, int id) {
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<>();
        // Reads only laid-out children, which is why the class runs on a 1000dp-high screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return rows;
    }

    /** The status text, current and total time, the activated (current) row and the button shown. */
    private static String controls(Audio99197 screen) {
        ListView list = screen.getListView();
        int current = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                current = i;
            }
        }
        // For example 'Garden Quiet 0:03/0:10 row 0 pause': the last word names the button shown,
        // pause while playing and play otherwise.
        return text(screen, R.id.track_title) + " " + text(screen, R.id.time_current) + "/"
                + text(screen, R.id.time_total) + " row " + current
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play");
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U);
        Audio99197 screen = open();
        assertEquals(TITLES, rows(screen, R.id.title_text));
        assertEquals(Arrays.asList("A second of silence that comes with the app", "The river station, live",
                "A recording from the web", "The tracks of the forest mix playlist",
                "The tracks of the forest mix playlist"), rows(screen, R.id.description_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        assertEquals(R.drawable.audio99197_background_image, drawable(screen, R.id.background_image));
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStopsThroughAudioService() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U);
        Audio99197 screen = open();
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("Garden Quiet 0:00/0:10 row 0 pause", controls(screen));
        // Three seconds of main-looper time advance the playing track, so the current time reads
        // 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Start.settle();
        assertEquals("Garden Quiet 0:03/0:10 row 0 pause", controls(screen));

        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        // Pausing keeps the position at 0:03 and swaps the pause button for play.
        assertEquals(PlayerState.Paused, screen.audioService.getState());
        assertEquals("Garden Quiet 0:03/0:10 row 0 play", controls(screen));
        screen.findViewById(R.id.play).performClick();
        Start.settle();
        assertEquals(PlayerState.Playing, screen.audioService.getState());
        assertEquals("Garden Quiet 0:03/0:10 row 0 pause", controls(screen));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The whole drag is replayed: start tracking, set the bar to 7000, report the change as
        // from the user, stop tracking; the service position 7000 / 1000 = 7 seconds shows as
        // 0:07.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(7000);
        listener.onProgressChanged(seekBar, 7000, true);
        listener.onStopTrackingTouch(seekBar);
        Start.settle();
        assertEquals(7, screen.audioService.getPosition() / 1000);
        assertEquals("Garden Quiet 0:07/0:10 row 0 pause", controls(screen));

        // Next starts River Radio at 0:00 on row 1, and prev returns to row 0 at 0:00.
        screen.findViewById(R.id.next).performClick();
        Start.settle();
        assertEquals("River Radio 0:00/0:10 row 1 pause", controls(screen));
        screen.findViewById(R.id.prev).performClick();
        Start.settle();
        assertEquals("Garden Quiet 0:00/0:10 row 0 pause", controls(screen));

        // Stop goes through Start.menu rather than a view click; afterwards the state is Stopped,
        // the title empty and the play button shown.
        menu(screen, R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audioService.getState());
        assertEquals(" 0:00/0:10 row 0 play", controls(screen));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowInTheIndicatorsAndAreKept() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U);
        Audio99197 screen = open();
        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());

        // The reopened screen restores both modes; repeat is read from the playlist here and from
        // the service above.
        screen = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoFromTheStreamStatusPageAndTheFileTags() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Kingfisher</body></html>");
        // The key is the DataSource for the birds URL with empty headers; tags are added before
        // open() so they are in place when the info is read.
        DataSource file = DataSource.toDataSource(server.url("/birds.wav"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Robin");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        Audio99197 screen = open();
        contextMenu(screen, 1, "Track info");
        // The status page's last field follows the stream title after a blank line, and its
        // numbers fill the status text: 12 now, 9 unique, 30 most, 100 room and 128 kbit/s.
        assertEquals("River Radio\n\nKingfisher", info(R.id.title_text));
        assertEquals("The stream is on the air\nListeners now: 12 (9 unique)\nMost listeners: 30\n"
                + "Room for listeners: 100\nBitrate: 128 kbit/s", info(R.id.shoutcast_text));
        // No artist is expected for the stream row, which has no file tags.
        assertEquals(null, info(R.id.artist_text));
        assertEquals("The river station, live", info(R.id.description_text));

        // (Robolectric prepares the info dialog only when it creates it: the next one is asked for
        // on the screen opened anew)
        screen = open();
        // Row 2 shows the tags added for the birds URL and no stream status.
        contextMenu(screen, 2, "Track info");
        assertEquals("Morning Birds", info(R.id.title_text));
        assertEquals("Robin", info(R.id.artist_text));
        assertEquals("Dawn", info(R.id.album_text));
        assertEquals("2001", info(R.id.year_text));
        assertEquals(null, info(R.id.shoutcast_text));
        assertEquals("A recording from the web", info(R.id.description_text));
    }

    @Test
    public void refreshExpandsThePlaylistUrlWhichIsSavedAndLoadedAgain() throws Exception {
        // A one-entry playlist gives four rows at first.
        server.serve("/forest.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:60,Owl Song\nowl.wav\n");
        Audio99197 screen = open();
        assertEquals(Arrays.asList("Garden Quiet", "River Radio", "Morning Birds", "Owl Song"),
                rows(screen, R.id.title_text));

        // The playlist on the web has changed (the arrays name its new place).
        server.serve("/forest2.m3u", "audio/x-mpegurl", M3U);
        // The fourth array entry now names the new playlist, so only a fresh expansion can show
        // Wind.
        TrackArrays.arrays.get(R.array.Audio99197_track_files)[3] = server.url("/forest2.m3u");
        Start.optionsMenu(screen).performIdentifierAction(R.id.refresh, 0);
        // The action view is there until the app settles and gone once the expansion has ended.
        assertNotNull(Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        Start.settle();
        assertEquals(TITLES, rows(screen, R.id.title_text));
        assertEquals(null, Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        try (InputStream in = screen.openFileInput("Audio99197_playlist.json")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Wind"));
        }

        // Opened again with the server gone: the saved playlist is loaded.
        server.close();
        screen = open();
        assertEquals(TITLES, rows(screen, R.id.title_text));
        // With the server closed the rows can only come from the saved file, and the manager
        // reports SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio99197_PlaylistManager.readStatus(screen));

        // An unreachable URL: the progress stops, the list stays; the code shows no message.
        menu(screen, R.id.refresh);
        // The failed expansion is recorded as ERROR_EXPANDING, and not even an empty toast is
        // shown.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio99197_PlaylistManager.readStatus(screen));
        assertEquals(null, Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(TITLES, rows(screen, R.id.title_text));
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundSharesAndRefusesTheStream() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U);
        Audio99197 screen = open();
        // (the context menu offers no cache actions: job 6 is not the screen's)
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(screen, 0, null));
        // The listing dialog is dismissed before the loop opens the menu again for each sound.
        ShadowDialog.getLatestDialog().dismiss();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] items = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        // Each of the three types is set from row 0, the bundled file, and each default URI must
        // then exist.
        for (int i = 0; i < types.length; i++) {
            contextMenu(screen, 0, items[i]);
            assertNotNull(items[i], RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        try (InputStream in = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM))) {
            // Reading the alarm default back through the content resolver checks that a file of
            // 8044 bytes was written, not only that a URI was stored.
            assertEquals(8044, in.readAllBytes().length);
        }

        // Row 1 is the River Radio stream, refused with a toast naming the notification sound.
        contextMenu(screen, 1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // The share text joins 'Listening to ', the title of row 2 and its URL.
        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Birds " + server.url("/birds.wav"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStreamWithoutStatusPageAndOfTheBundledFile() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>Welcome to the river</body></html>");
        Audio99197 screen = open();
        contextMenu(screen, 1, "Track info");
        assertEquals("River Radio", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));
        assertEquals("The river station, live", info(R.id.description_text));
        // remembered as no status page (kept in the saved state)
        assertEquals(server.url("/river"), screen.lastMetadataHtml);

        // the bundled file's tags, read through its AssetFileDescriptor
        screen = open();
        // Set after reopening, this keys descriptor sources as 'asset@' plus the start offset; the
        // key built next from the bundled asset is the one row 0 is read by.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = "asset@" + screen.getAssets().openFd("Audio99197/playlist_201219_215647_99197/silence.wav")
                .getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        contextMenu(screen, 0, "Track info");
        // Reset once the info has been read, since tearDown leaves the transform in place.
        DataSource.reset();
        assertEquals("Garden Quiet", info(R.id.title_text));
        assertEquals("Ann Lee", info(R.id.artist_text));
        // No album tag was added, so the album field is expected empty.
        assertEquals(null, info(R.id.album_text));
        assertEquals("2019", info(R.id.year_text));
        assertEquals("A second of silence that comes with the app", info(R.id.description_text));
    }

    @Test
    public void theIndicatorBoxesSwitchShuffleAndCycleRepeat() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U);
        Audio99197 screen = open();
        // Each tap on the shuffle box flips the mode and toasts the new one.
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        int[] repeat = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                R.drawable.ic_indicator_repeat_off};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        // The repeat box cycles from off to one, to all and back to off, each step with its toast
        // and picture.
        for (int i = 0; i < repeat.length; i++) {
            screen.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeat[i], drawable(screen, R.id.indicator_repeat));
        }
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // The second shuffle tap sets the play order back to SEQUENTIAL.
        assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlayOrder());
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAnew() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U);
        open();
        controller.pause().stop().destroy();
        // Cleared so the next open() does not destroy this already destroyed controller again.
        controller = null;
        Start.settle(); // the screen saves its playlist when it stops
        JSONObject saved;
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("Audio99197_playlist.json")) {
            saved = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Two days, 2 * 86400000 ms, back from now makes the save older than a day.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        // Mode 0 is Context.MODE_PRIVATE.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio99197_playlist.json", 0)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        server.serve("/forest2.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:60,Dawn Chorus\ndawn.wav\n");
        // The array now names a playlist holding only Dawn Chorus, so the four rows below show the
        // stale save was replaced by a new expansion.
        TrackArrays.arrays.get(R.array.Audio99197_track_files)[3] = server.url("/forest2.m3u");
        assertEquals(Arrays.asList("Garden Quiet", "River Radio", "Morning Birds", "Dawn Chorus"),
                rows(open(), R.id.title_text));
    }

    @Test
    public void theTimeStaysShownWhilePlayingAndBlinksWhilePaused() throws Exception {
        server.serve("/forest.m3u", "audio/x-mpegurl", M3U);
        Audio99197 screen = open();
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        View time = screen.findViewById(R.id.time_current);
        // Four half-second ticks while playing each leave the time visible.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        // While paused, one 500 ms tick changes the time's visibility, so the field blinks.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        Start.settle();
        // After resuming, the time stays visible again over four half-second ticks.
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }
}

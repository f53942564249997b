/*
 * Drives the Audio50951 screen through its home-screen cell and checks its list, playback through
 * the audio service, shuffle and repeat, track info, playlist saving and refresh, sound settings
 * and share. setUp starts a LocalServer and puts its URLs into the screen's track array through
 * the static TrackArrays map, with the stream at the server root. tearDown clears that map, closes
 * the server and resets Robolectric's DataSource state. Reading rows, menus and dialogs goes
 * through the shared Start helpers, while controls sums up the player's views in one string.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.contextMenu;
import static dalneNia.bangladesh.playback.Start.drawable;
import static dalneNia.bangladesh.playback.Start.info;
import static dalneNia.bangladesh.playback.Start.menu;
import static dalneNia.bangladesh.playback.Start.rows;
import static dalneNia.bangladesh.playback.Start.tap;
import static dalneNia.bangladesh.playback.Start.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The Audio50951 screen, opened from its cell on the home screen. Its track arrays name the
 * test's LocalServer (through the TrackArrays shadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class, qualifiers = "h1000dp")
public class Audio50951Test {
    /**
     * Two entries lasting 120 s and 90 s, which replace the playlist's row once it is expanded.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Drizzle\ndrizzle.mp3\n#EXTINF:90,Thunder\nthunder.mp3\n";
    /**
     * The expected titles, each ending in "|": the three fixed tracks, then the two M3U entries in
     * place of the playlist row.
     */
    private static final String ALL = "Soft Silence|City Radio|Rain Song|Drizzle|Thunder|";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        TrackArrays.arrays.put(R.array.Audio50951_track_files, new String[] {"silence.wav",
                server.url("/"), server.url("/rain.mp3"), server.url("/weekend.m3u")});
        // Every source lasts 10000 ms, so prepared tracks show 0:10 in total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        TrackArrays.arrays.clear();
        server.close();
        // DataSource keeps static state across tests, so it is reset here along with the shared
        // map and the server.
        DataSource.reset();
    }

    /** Taps the screen's cell on the home screen and runs the screen it opens. */
    private static Audio50951 open() throws Exception {
        Activity home = Start.launch();
        Audio50951 screen = Start.openFromHome(home, Audio50951.class).get();
        return screen;
    }

    /** The status text, current and total time, the activated row, and whether pause shows. */
    private static String controls(Audio50951 screen) {
        ListView list = screen.getListView();
        // The value stays -1 when no row is activated. Otherwise it is the child index of the last
        // activated row, which equals its position while every row fits on the tall screen.
        int current = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                current = i;
            }
        }
        return text(screen, R.id.track_title) + " " + text(screen, R.id.time_current) + "/"
                + text(screen, R.id.time_total) + " row " + current
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " playing" : "");
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U);
        Audio50951 screen = open();
        ListView list = screen.getListView();
        assertEquals(ALL, rows(list, R.id.title_text));
        assertEquals("A second of quiet that comes with the app|The city station, live|A song from the web|"
                + "The tracks of the weekend playlist|The tracks of the weekend playlist|",
                rows(list, R.id.description_text));
        assertEquals("No track 0:00/0:00 row -1", controls(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        assertEquals(R.drawable.audio50951_background_image, drawable(screen, R.id.background_image));
    }

    @Test
    public void playsPausesResumesSeeksStepsAndStopsThroughAudioService() throws Exception {
        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U);
        Audio50951 screen = open();
        ListView list = screen.getListView();
        // Row 0 is the bundled file, which starts at 0:00 of 0:10.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("Soft Silence 0:00/0:10 row 0 playing", controls(screen));

        tap(screen, R.id.pause);
        // Pause and play are checked on the service's state as well as on the visible button.
        assertEquals(PlayerState.Paused, screen.audioService.getState());
        assertEquals("Soft Silence 0:00/0:10 row 0", controls(screen));
        tap(screen, R.id.play);
        assertEquals(PlayerState.Playing, screen.audioService.getState());
        assertEquals("Soft Silence 0:00/0:10 row 0 playing", controls(screen));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passed as a user change, 6000 ms seeks the service: the screen shows 0:06, and the
        // position gives 6 whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Start.settle();
        assertEquals("Soft Silence 0:06/0:10 row 0 playing", controls(screen));
        assertEquals(6, screen.audioService.getPosition() / 1000);

        tap(screen, R.id.next);
        // Next moves to the stream in row 1 from 0:00. Previous returns to row 0, again from 0:00.
        assertEquals("City Radio 0:00/0:10 row 1 playing", controls(screen));
        tap(screen, R.id.prev);
        assertEquals("Soft Silence 0:00/0:10 row 0 playing", controls(screen));

        menu(screen, R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audioService.getState());
        // Stop empties the title and resets the current time, while the total 0:10 and row 0's
        // activation stay.
        assertEquals(" 0:00/0:10 row 0", controls(screen));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowInTheIndicatorsAndAreKept() throws Exception {
        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U);
        Audio50951 screen = open();
        // Each mode is picked from its submenu: first the group item, then the choice.
        menu(screen, R.id.shuffle_mode, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        // Right after the pick the service holds the repeat mode. After reopening it is read from
        // the playlist, so both must carry it.
        assertEquals(RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());

        // A second screen is opened without finishing the first, and it can only show these modes
        // if they were stored.
        screen = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoFromTheStreamStatusPageAndTheFileTags() throws Exception {
        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>25,1,60,200,20,96,Band - Tune</body></html>");
        DataSource file = DataSource.toDataSource(server.url("/rain.mp3"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rain Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Grey Days");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        Audio50951 screen = open();

        contextMenu(screen, 1, "Track info");
        // The title field joins the stream name and the song with a blank line between them.
        assertEquals("City Radio\n\nBand - Tune", info(R.id.title_text));
        assertEquals("The stream is on the air\nListeners now: 25 (20 unique)\nMost listeners: 60\n"
                + "Room for listeners: 200\nBitrate: 96 kbit/s", info(R.id.shoutcast_text));
        // No tags are registered for the stream, so no artist is expected. Likewise the web song
        // below has no status text.
        assertNull(info(R.id.artist_text));
        assertEquals("The city station, live", info(R.id.description_text));

        contextMenu(screen, 2, "Track info");
        assertEquals("Rain Song", info(R.id.title_text));
        assertEquals("Rain Band", info(R.id.artist_text));
        assertEquals("Grey Days", info(R.id.album_text));
        assertEquals("2004", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A song from the web", info(R.id.description_text));
    }

    @Test
    public void refreshExpandsThePlaylistUrlAndTheSavedPlaylistIsLoadedNextTime() throws Exception {
        // The playlist URL cannot be read yet: the expansion fails, the spinner goes, the code shows
        // no message and the list stays empty.
        Audio50951 screen = open();
        assertEquals(0, screen.getListView().getChildCount());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio50951_PlaylistManager.readStatus(screen));
        assertNull(Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertNull(ShadowToast.getLatestToast());

        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U);
        // Refresh expands the now-served playlist and saves it, so a reopen after the server
        // closes can still list all five titles.
        menu(screen, R.id.refresh);
        assertEquals(ALL, rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio50951_PlaylistManager.readStatus(screen));

        // Opened again with the server gone: the saved playlist is loaded.
        server.close();
        screen = open();
        assertEquals(ALL, rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio50951_PlaylistManager.readStatus(screen));
    }

    @Test
    public void contextMenuOffersTrackInfoSoundsAndShareButNoCacheActions() throws Exception {
        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U);
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(open(), 2, null));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundSharesAndRefusesTheStream() throws Exception {
        byte[] song = "not really a song".getBytes(StandardCharsets.UTF_8);
        // rain.mp3 is served with known bytes, so the notification sound can be compared byte for
        // byte.
        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U).serve("/rain.mp3", "audio/mpeg", song);
        Audio50951 screen = open();
        contextMenu(screen, 0, "Set as ringtone");
        contextMenu(screen, 0, "Set as alarm sound");
        contextMenu(screen, 2, "Set as notification sound");
        try (InputStream in = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE))) {
            // The ringtone was set from the bundled file in row 0 and is expected to be 8044 bytes
            // long.
            assertEquals(8044, in.readAllBytes().length);
        }
        // The alarm sound is only checked to be set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        try (InputStream in = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION))) {
            assertArrayEquals(song, in.readAllBytes());
        }

        contextMenu(screen, 1, "Set as notification sound");
        // The stream in row 1 is refused, and the toast names the sound type that was asked for.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the track title followed by its URL.
        assertEquals("Listening to Rain Song " + server.url("/rain.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutStatusPageOrTagsTheTrackInfoShowsTitleAndDescription() throws Exception {
        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>Welcome to City Radio</body></html>");
        Audio50951 screen = open();
        contextMenu(screen, 1, "Track info");
        assertEquals("City Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("The city station, live", info(R.id.description_text));
        // Remembered as no status page: the dialog opens at once the next time, without a fetch.
        assertEquals(server.url("/"), screen.lastBadHtml);
        // A minute's delay would hold up any fetch, so a dialog that shows at once confirms the
        // remembered result is used.
        server.delayMillis = 60000;
        contextMenu(screen, 1, "Track info");
        assertEquals("City Radio", info(R.id.title_text));

        // The bundled file, read through its AssetFileDescriptor, has no tags: its title and description.
        contextMenu(screen, 0, "Track info");
        assertEquals("Soft Silence", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertEquals("A second of quiet that comes with the app", info(R.id.description_text));
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAnew() throws Exception {
        server.serve("/weekend.m3u", "audio/x-mpegurl", M3U);
        Audio50951 screen = open();
        Context app = RuntimeEnvironment.getApplication();
        JSONObject saved;
        // The saved playlist is read back as JSON so its timestamp can be aged.
        try (InputStream in = app.openFileInput("Audio50951_playlist.json")) {
            saved = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // 2 × 86400000 ms puts the save two days back, which this test expects to count as older
        // than a day.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = app.openFileOutput("Audio50951_playlist.json", Context.MODE_PRIVATE)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The old server is closed and a new one, on a new port, goes into the track array, so
        // only a fresh expansion can reach it.
        server.close();
        // The field is reassigned so that tearDown closes this server.
        server = new LocalServer();
        TrackArrays.arrays.put(R.array.Audio50951_track_files, new String[] {"silence.wav",
                server.url("/"), server.url("/rain.mp3"), server.url("/weekend.m3u")});
        server.serve("/weekend.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:300,Sunshine\nsunshine.mp3\n");
        // The new playlist holds only Sunshine, so four titles prove the list was expanded anew
        // rather than loaded from the aged file.
        assertEquals("Soft Silence|City Radio|Rain Song|Sunshine|", rows(open().getListView(), R.id.title_text));
    }
}

/*
 * Robolectric tests that drive the Audio50869 screen as a user would. Each test launches the app,
 * opens the screen from the home screen through Start, and then checks the list rows, player
 * controls, menus, dialogs and toasts. setUp points the screen's track array at a fresh
 * LocalServer, gives every shadowed MediaPlayer source a ten-second duration and marks external
 * storage as mounted. tearDown undoes the shared parts, so no test sees another's URLs. Most tests
 * serve the M3U before opening because the playlist URL is expanded as the screen opens; the
 * refresh test opens without it to reach the failing path.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.contextMenu;
import static dalneNia.bangladesh.playback.Start.drawable;
import static dalneNia.bangladesh.playback.Start.info;
import static dalneNia.bangladesh.playback.Start.menu;
import static dalneNia.bangladesh.playback.Start.rows;
import static dalneNia.bangladesh.playback.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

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
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The Audio50869 screen, opened from its cell on the home screen. Its track arrays name
 * 127.0.0.1:8000; the TrackArrays shadow points them at this test's LocalServer instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class, qualifiers = "h1000dp")
public class Audio50869Test {
    /**
     * The body served for the fourth array entry: two #EXTINF entries of 120 and 90 seconds, whose
     * titles become the last two list rows.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Brook\nbrook.mp3\n#EXTINF:90,Delta\ndelta.mp3\n";
    /**
     * The title column as rows() joins it, with a '|' after each row: three rows come from the
     * first three array entries and two from the expanded playlist.
     */
    private static final String TITLES = "A moment of calm|Bay radio|Rain song|Brook|Delta|";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so every URL built from it carries this test's address.
        server = new LocalServer();
        // Put before any screen opens, so the TrackArrays shadow hands these URLs to it; only the
        // first entry is a bare file name, and the rest come from server.url.
        TrackArrays.arrays.put(R.array.Audio50869_track_files, new String[] {"quiet.wav",
                server.url("/bay"), server.url("/rain.mp3"), server.url("/river.m3u")});
        // Every source reports 10000 ms and prepares with no delay, which is why time_total reads
        // "0:10" once any track starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Sounds are set only while storage reads as mounted, so each test starts from that state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // The map is static and outlives the test, so it is emptied before the next setUp fills
        // it.
        TrackArrays.arrays.clear();
        server.close();
    }

    /** Taps the screen's cell on the home screen and runs the screen it opens. */
    private static Audio50869 open() throws Exception {
        // Each call launches a new home activity, so calling open() a second time yields a new
        // screen that must restore whatever was saved.
        Activity home = Start.launch();
        Audio50869 screen = Start.openFromHome(home, Audio50869.class).get();
        return screen;
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        // The playlist is fetched while the screen opens, so it has to be served first.
        server.serve("/river.m3u", "audio/x-mpegurl", M3U);
        Audio50869 screen = open();
        ListView list = screen.getListView();
        assertEquals(TITLES, rows(list, R.id.title_text));
        // Both playlist rows share the description of the one array entry they were expanded from.
        assertEquals("A quiet sound that comes with the app|The bay station, live|A song on the web|"
                + "The songs of a playlist on the web|The songs of a playlist on the web|", rows(list, R.id.description_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        // Only checks that some image is set, not which one.
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() throws Exception {
        server.serve("/river.m3u", "audio/x-mpegurl", M3U);
        Audio50869 screen = open();
        ListView list = screen.getListView();
        // Row 0 is the bundled file; clicking it starts playback.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("A moment of calm", text(screen, R.id.track_title));
        // 10000 ms from the media info provider, shown as minutes and seconds.
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(list.getChildAt(0).isActivated());
        // Idling the main looper for three seconds moves the shadow player's clock, so the
        // position reads 3000 ms and shows as "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Start.settle();
        assertEquals("0:03", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        // audioService is the screen's bound service, so its state can be checked directly.
        assertEquals(PlayerState.Paused, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        Start.settle();
        assertEquals(PlayerState.Playing, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next moves from row 0 to row 1, and the activated highlight moves with it.
        screen.findViewById(R.id.next).performClick();
        Start.settle();
        assertEquals("Bay radio", text(screen, R.id.track_title));
        assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
        screen.findViewById(R.id.prev).performClick();
        Start.settle();
        assertEquals("A moment of calm", text(screen, R.id.track_title));
        assertTrue(list.getChildAt(0).isActivated());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 6000 ms
        // gives "0:06", and position / 1000 is 6.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Start.settle();
        assertEquals("0:06", text(screen, R.id.time_current));
        assertEquals(6, screen.audioService.getPosition() / 1000);

        // Stop clears the title and sets the time back to "0:00" as well as the state.
        menu(screen, R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audioService.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndAreKept() throws Exception {
        server.serve("/river.m3u", "audio/x-mpegurl", M3U);
        Audio50869 screen = open();
        // Picks shuffle_mode_on under shuffle_mode, then repeat_mode_single under repeat_mode.
        menu(screen, R.id.shuffle_mode, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        // The choice has to reach both the playlist's play order and the service's repeat mode.
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());

        // A new screen instance: the indicators, the playlist and the checked menu items can only
        // come from what the first screen saved.
        screen = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoFromTheStreamStatusPageAndTheFileTags() throws Exception {
        // serve returns the server, so calls chain. The status page body "7,1,25,50,6,96,Bay -
        // Tide" is traced in the dialog below: 7 listeners now with 6 unique, 25 most, room for
        // 50, 96 kbit/s, then the song.
        server.serve("/river.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>7,1,25,50,6,96,Bay - Tide</body></html>");
        // The tags are keyed on the same URL with empty headers, so the retriever returns them for
        // the rain.mp3 row.
        DataSource file = DataSource.toDataSource(server.url("/rain.mp3"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Drizzle");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clouds");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
        Audio50869 screen = open();

        // Row 1 is the live stream: its title gets the song from the status page after a blank
        // line, and it has no artist.
        contextMenu(screen, 1, "Track info");
        assertEquals("Bay radio\n\nBay - Tide", info(R.id.title_text));
        assertEquals("The stream is on the air\nListeners now: 7 (6 unique)\nMost listeners: 25\n"
                + "Room for listeners: 50\nBitrate: 96 kbit/s", info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
        assertEquals("The bay station, live", info(R.id.description_text));

        // Row 2 is a file on the web: its tags come from the retriever, and it has no status
        // block.
        contextMenu(screen, 2, "Track info");
        assertEquals("Rain song", info(R.id.title_text));
        assertEquals("Drizzle", info(R.id.artist_text));
        assertEquals("Clouds", info(R.id.album_text));
        assertEquals("2004", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A song on the web", info(R.id.description_text));
    }

    @Test
    public void refreshExpandsThePlaylistUrlAndTheSavedPlaylistIsLoadedNextTime() throws Exception {
        // The playlist URL cannot be reached: the expansion fails, the spinner goes, no tracks show
        // and the code shows no message for it.
        Audio50869 screen = open();
        assertEquals(0, screen.getListView().getChildCount());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio50869_PlaylistManager.getStatus(screen));
        // No action view on the refresh item means the spinner was taken down after the failure.
        assertNull(Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertNull(ShadowToast.getLatestToast());

        server.serve("/river.m3u", "audio/x-mpegurl", M3U);
        // Refresh fetches again now that the server answers; SAVED shows the expanded list was
        // stored.
        menu(screen, R.id.refresh);
        assertEquals(TITLES, rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio50869_PlaylistManager.getStatus(screen));

        // Opened again with the server gone: the saved playlist is loaded.
        server.close();
        // The server is closed, so these rows can only come from the saved playlist.
        screen = open();
        assertEquals(TITLES, rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio50869_PlaylistManager.getStatus(screen));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundSharesAndRefusesTheStream() throws Exception {
        server.serve("/river.m3u", "audio/x-mpegurl", M3U);
        Audio50869 screen = open();
        // The three sound types line up index by index with the menu labels.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] items = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        for (int i = 0; i < types.length; i++) {
            contextMenu(screen, 0, items[i]);
            // The message argument names the item that failed.
            assertNotNull(items[i], RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        try (InputStream in = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE))) {
            // The sound that was set opens through the content resolver and holds 8044 bytes.
            assertEquals(8044, in.readAllBytes().length);
        }

        // Row 1 is the stream, which is refused with a toast instead.
        contextMenu(screen, 1, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is "Listening to", the title and the track URL, joined by spaces.
        assertEquals("Listening to Rain song " + server.url("/rain.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersTrackInfoRingtonesAndShareButNoCacheActions() throws Exception {
        server.serve("/river.m3u", "audio/x-mpegurl", M3U);
        Audio50869 screen = open();
        // A null label picks nothing and returns the item titles that were offered.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(screen, 2, null));
    }

    @Test
    public void indicatorBoxesCycleRepeatAndToggleShuffle() throws Exception {
        server.serve("/river.m3u", "audio/x-mpegurl", M3U);
        Audio50869 screen = open();
        // Each tap moves one step through one track, all tracks, off; the toasts and icons line up
        // with the taps by index.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                R.drawable.ic_indicator_repeat_off};
        for (int i = 0; i < toasts.length; i++) {
            screen.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], drawable(screen, R.id.indicator_repeat));
        }
        // Two taps bring shuffle back to off.
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoWithoutStatusPageShowsTheTitleAndIsNotFetchedAgain() throws Exception {
        // The status page has no comma-separated values to read.
        server.serve("/river.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>Welcome to the bay</body></html>");
        Audio50869 screen = open();
        contextMenu(screen, 1, "Track info");
        assertEquals("Bay radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // Remembered as no status page: the next time the dialog opens without a fetch.
        assertEquals(server.url("/bay"), screen.lastBad7Html);
        // Any fetch would now wait a minute, so the title showing at once means the dialog skipped
        // the request.
        server.delayMillis = 60000;
        contextMenu(screen, 1, "Track info");
        assertEquals("Bay radio", info(R.id.title_text));

        // A bundled file: its tags (none here) and its description.
        contextMenu(screen, 0, "Track info");
        assertEquals("A moment of calm", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertEquals("A quiet sound that comes with the app", info(R.id.description_text));
    }

    @Test
    public void pausedTimeBlinksAndStaysWhenPlayingAgain() throws Exception {
        server.serve("/river.m3u", "audio/x-mpegurl", M3U);
        Audio50869 screen = open();
        ListView list = screen.getListView();
        // Playback has to be running before pause has anything to pause.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second after pausing, the time's visibility has flipped.
        assertTrue(before != time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        Start.settle();
        // 1500 ms spans more than one blink, so VISIBLE shows that blinking stopped once play
        // resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}

/*
 * Runs the Audio50868 screen under Robolectric on a 1000dp-high screen, opened from its
 * home-screen cell through Start. setUp points the screen's track-file array at a bundled file, a
 * stream URL, a web file and an M3U URL, makes every source 10000 ms long and mounts external
 * storage. The M3U itself is served by each test, so the refresh test can begin with it
 * unreachable. Tests cover the list, playback controls, shuffle and repeat, the track-info dialog
 * for stream and file, playlist expansion and saving, ringtone-type sounds, and sharing. Start
 * supplies the shared helpers for rows, menus, context menus and dialog fields.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.contextMenu;
import static dalneNia.bangladesh.playback.Start.drawable;
import static dalneNia.bangladesh.playback.Start.info;
import static dalneNia.bangladesh.playback.Start.menu;
import static dalneNia.bangladesh.playback.Start.playFor;
import static dalneNia.bangladesh.playback.Start.rows;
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
import java.util.HashMap;

/** The Audio50868 screen, opened from its cell on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class, qualifiers = "h1000dp")
public class Audio50868Test {
    /**
     * Two entries with durations of 120 and 90 seconds. They become the rows "Sunrise" and "Dew"
     * once the fourth track file is expanded.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Sunrise\nsunrise.mp3\n#EXTINF:90,Dew\ndew.mp3\n";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Four files give five rows when the M3U expands. Row 1 is the stream here and row 2 the
        // web file.
        TrackArrays.arrays.put(R.array.Audio50868_track_files, new String[] {"silence.wav",
                server.url("/stream"), server.url("/evening.mp3"), server.url("/morning.m3u")});
        // Every source reports a 10000 ms length, so the total time reads 0:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        TrackArrays.arrays.clear();
        // Clears the overrides before closing the server, so no later test sees these URLs.
        server.close();
    }

    /** Taps the screen's cell on the home screen and runs the screen it opens. */
    private static Audio50868 open() throws Exception {
        Activity home = Start.launch();
        Audio50868 screen = Start.openFromHome(home, Audio50868.class).get();
        return screen;
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        server.serve("/morning.m3u", "audio/x-mpegurl", M3U);
        Audio50868 screen = open();
        ListView list = screen.getListView();
        // rows joins the chosen field of each row with a trailing "|".
        assertEquals("A second of quiet|Local radio|Evening song|Sunrise|Dew|", rows(list, R.id.title_text));
        assertEquals("A sound that comes with the app|The live stream of the local station|A song from the web|"
                + "The tracks of a playlist on the web|The tracks of a playlist on the web|", rows(list, R.id.description_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() throws Exception {
        server.serve("/morning.m3u", "audio/x-mpegurl", M3U);
        Audio50868 screen = open();
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("A second of quiet", text(screen, R.id.track_title));
        // The 10000 ms length from the media info provider shows as 0:10.
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(list.getChildAt(0).isActivated());
        playFor(3000);
        assertEquals("0:03", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        // Pausing is checked on the service state as well as on the play and pause buttons
        // swapping visibility.
        assertEquals(PlayerState.Paused, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        Start.settle();
        assertEquals(PlayerState.Playing, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        Start.settle();
        assertEquals("Local radio", text(screen, R.id.track_title));
        // Next moves the activation from row 0 to row 1, and previous moves it back.
        assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
        screen.findViewById(R.id.prev).performClick();
        Start.settle();
        assertEquals("A second of quiet", text(screen, R.id.track_title));
        assertTrue(list.getChildAt(0).isActivated());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The shadow's stored listener is invoked directly with fromUser true, as a user drag
        // would. The service then seeks to 6000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Start.settle();
        assertEquals("0:06", text(screen, R.id.time_current));
        // Integer division tolerates a position a few milliseconds past 6000.
        assertEquals(6, screen.audioService.getPosition() / 1000);

        // Stop clears the title and brings back the play button.
        menu(screen, R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audioService.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndAreKept() throws Exception {
        server.serve("/morning.m3u", "audio/x-mpegurl", M3U);
        Audio50868 screen = open();
        // Picks the item inside the mode's submenu, given the submenu id first.
        menu(screen, R.id.shuffle_mode, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());

        // Opened again without finishing the first instance. The loaded playlist carries the
        // repeat mode, and the menu check agrees with it.
        screen = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());

        // The indicators' boxes switch the modes too.
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        // Tapping the repeat box from all tracks turns repeat off with a toast. One shuffle tap
        // turns shuffle off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoFromTheStreamStatusPageAndTheFileTags() throws Exception {
        server.serve("/morning.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>");
        // Built from the web file's URL with no headers, to key the tags the retriever returns for
        // that row.
        DataSource file = DataSource.toDataSource(server.url("/evening.mp3"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio50868 screen = open();

        contextMenu(screen, 1, "Track info");
        // The stream's title line carries the song from the status page after a blank line.
        assertEquals("Local radio\n\nArtist - Song", info(R.id.title_text));
        assertEquals("The stream is on the air\nListeners now: 12 (9 unique)\nMost listeners: 30\n"
                + "Room for listeners: 100\nBitrate: 128 kbit/s", info(R.id.shoutcast_text));
        // The stream has no artist field to show, and its own description remains.
        assertEquals(null, info(R.id.artist_text));
        assertEquals("The live stream of the local station", info(R.id.description_text));

        contextMenu(screen, 2, "Track info");
        assertEquals("Evening song", info(R.id.title_text));
        assertEquals("Singer", info(R.id.artist_text));
        assertEquals("Nights", info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));
        // A tagged web file shows its tags but no status text.
        assertEquals(null, info(R.id.shoutcast_text));
    }

    @Test
    public void refreshExpandsThePlaylistUrlAndTheSavedPlaylistIsLoadedNextTime() throws Exception {
        // The playlist URL cannot be read yet: the expansion fails, the spinner goes, no tracks show.
        Audio50868 screen = open();
        // No M3U is served yet. Expansion fails, the list lays out no rows and no toast appears.
        assertEquals(0, screen.getListView().getChildCount());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio50868_PlaylistManager.getStatus(screen));
        assertEquals(null, Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(null, ShadowToast.getLatestToast());

        server.serve("/morning.m3u", "audio/x-mpegurl", M3U);
        // The same screen is refreshed once the M3U is served. A successful expansion leaves the
        // status SAVED.
        menu(screen, R.id.refresh);
        assertEquals("A second of quiet|Local radio|Evening song|Sunrise|Dew|", rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio50868_PlaylistManager.getStatus(screen));

        // Opened again with the server gone: the saved playlist is loaded.
        server.close();
        // Opening with the server closed can only show five rows if they come from the saved file.
        screen = open();
        assertEquals("A second of quiet|Local radio|Evening song|Sunrise|Dew|", rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio50868_PlaylistManager.getStatus(screen));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundSharesAndRefusesTheStream() throws Exception {
        server.serve("/morning.m3u", "audio/x-mpegurl", M3U);
        Audio50868 screen = open();
        // Parallel arrays: each sound type is paired with the menu entry of the same index and set
        // from row 0.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] items = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        for (int i = 0; i < types.length; i++) {
            contextMenu(screen, 0, items[i]);
            assertNotNull(items[i], RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        // The ringtone URI resolves through the content resolver to the bundled file's 8044 bytes.
        try (InputStream in = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE))) {
            assertEquals(8044, in.readAllBytes().length);
        }

        // Row 1 is the stream, so it is refused with the alarm wording in the toast.
        contextMenu(screen, 1, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        contextMenu(screen, 0, "Share");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 0 is bundled and untagged, so the text is the bare title with no URL.
        assertEquals("Listening to A second of quiet", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoWithoutStatusPageShowsTheTitleAndIsNotFetchedAgain() throws Exception {
        server.serve("/morning.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>Welcome to the station</body></html>");
        Audio50868 screen = open();
        contextMenu(screen, 1, "Track info");
        assertEquals("Local radio", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));
        // Remembered as no status page: the next time the dialog opens without a fetch.
        assertEquals(server.url("/stream"), screen.lastErrorHtml);
        // With a long server delay now set, the second dialog still shows the title at once.
        server.delayMillis = 60000;
        contextMenu(screen, 1, "Track info");
        assertEquals("Local radio", info(R.id.title_text));

        // A bundled file: its tags (none here) and its description.
        contextMenu(screen, 0, "Track info");
        assertEquals("A second of quiet", info(R.id.title_text));
        // The bundled file has no tags registered in this test, so artist stays empty and its
        // description is shown.
        assertEquals(null, info(R.id.artist_text));
        assertEquals("A sound that comes with the app", info(R.id.description_text));
    }
}

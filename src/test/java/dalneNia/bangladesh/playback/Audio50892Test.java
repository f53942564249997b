/*
 * Robolectric tests that drive the Audio50892 screen the way a user would. They cover playback,
 * the modes, track info, refresh, the context menu, sounds and sharing. Each test starts the app,
 * taps the screen's cell on the home screen and asserts on views, the bound services, toasts and
 * dialogs. open() records the home activity and tapCell() records the screen's controller, so
 * backAndOpenAgain can leave the screen with back, finish it through the controller and open it
 * again from the same home. setUp points the track array at a fresh LocalServer, gives every media
 * source ten seconds and mounts storage; tearDown clears the static array map and closes the
 * server.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.contextMenu;
import static dalneNia.bangladesh.playback.Start.drawable;
import static dalneNia.bangladesh.playback.Start.info;
import static dalneNia.bangladesh.playback.Start.menu;
import static dalneNia.bangladesh.playback.Start.rows;
import static dalneNia.bangladesh.playback.Start.tap;
import static dalneNia.bangladesh.playback.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The Audio50892 screen, opened from its cell on the home screen. Its track arrays name the test's
 * LocalServer through the TrackArrays shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class, qualifiers = "h1000dp")
public class Audio50892Test {
    /**
     * The body served for the fourth array entry: two #EXTINF entries of 60 and 80 seconds, whose
     * titles become the last two list rows.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:60,Low tide\nlowtide.mp3\n#EXTINF:80,Mangroves\nmangroves.mp3\n";
    /**
     * The title column as rows() joins it, with a '|' after each row: three rows come from the
     * array and two from the expanded playlist.
     */
    private static final String TRACKS = "Quiet harbour|River radio|Boatman's song|Low tide|Mangroves|";
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Put before any screen opens, so the TrackArrays shadow returns these URLs; every entry
        // after the first is built from this test's server.
        TrackArrays.arrays.put(R.array.Audio50892_track_files, new String[] {"silence.wav",
                server.url("/stream"), server.url("/boatman.mp3"), server.url("/delta.m3u")});
        // Each source reports 10000 ms and prepares with no delay, so time_total reads "0:10".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Setting sounds depends on this mounted state; withoutPhoneOrStorageNoSoundIsSet unmounts
        // it partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // The map is static, so it is emptied before the next test's setUp.
        TrackArrays.arrays.clear();
        server.close();
    }

    /**
     * Set by open(); tapCell opens the screen again from this same home.
     */
    private Activity home;
    /**
     * Set by each tapCell; backAndOpenAgain drives it down, so open() has to be called before that
     * method.
     */
    private ActivityController<Audio50892> controller;

    /** Starts the app, taps the screen's cell on the home screen and runs the screen it opens. */
    private Audio50892 open() throws Exception {
        home = Start.launch();
        return tapCell();
    }

    /**
     * Opens the screen from the home kept by the last open(), without launching the app again.
     */
    private Audio50892 tapCell() throws Exception {
        controller = Start.openFromHome(home, Audio50892.class);
        return controller.get();
    }

    /** Leaves the screen with the back key and opens it again from the home screen. */
    private Audio50892 backAndOpenAgain() throws Exception {
        // Back is pressed first, and then the controller is driven through pause, stop and destroy
        // so the old instance is finished before a new one opens.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Lets posted work finish before the cell is tapped again.
        Start.settle();
        return tapCell();
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        Audio50892 screen = open();
        ListView list = screen.getListView();
        // Three rows come from the array entries and two from the expanded playlist.
        assertEquals(TRACKS, rows(list, R.id.title_text));
        assertEquals("A second of silence that comes with the app|The live stream of the river station|"
                + "A song from the web|The tracks of a playlist on the web|The tracks of a playlist on the web|",
                rows(list, R.id.description_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The seek bar stays disabled until a track is loaded.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        // Checks the exact background drawable, not just that one is set.
        assertEquals(R.drawable.audio50892_background_image, drawable(screen, R.id.background_image));
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        Audio50892 screen = open();
        ListView list = screen.getListView();
        // Row 0 is the bundled file; clicking it starts playback.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("Quiet harbour", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(list.getChildAt(0).isActivated());
        // Three seconds of looper time move the shadow player's position to 3000 ms, shown as
        // "0:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Start.settle();
        assertEquals("0:03", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        assertEquals(PlayerState.Paused, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(screen, R.id.play);
        assertEquals(PlayerState.Playing, screen.audioService.getState());
        // After pause and play the time still reads "0:03": playback resumes where it stopped.
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(screen, R.id.next);
        assertEquals("River radio", text(screen, R.id.track_title));
        // The activated highlight moves to row 1 and leaves row 0.
        assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
        tap(screen, R.id.prev);
        assertEquals("Quiet harbour", text(screen, R.id.track_title));
        assertTrue(list.getChildAt(0).isActivated());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called directly with fromUser true, as a drag would be; 7000 ms shows as "0:07", and
        // position / 1000 is 7.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        Start.settle();
        assertEquals("0:07", text(screen, R.id.time_current));
        assertEquals(7, screen.audioService.getPosition() / 1000);

        // Stop clears the title and sets the time back to "0:00" as well as the state.
        menu(screen, R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audioService.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndAreKept() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        Audio50892 screen = open();
        // Picks shuffle_mode_on under shuffle_mode, then repeat_mode_single under repeat_mode.
        menu(screen, R.id.shuffle_mode, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());

        // Leaves with back and reopens from the same home; the new screen must bring back both
        // modes and the checked menu items.
        screen = backAndOpenAgain();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoFromTheStreamStatusPageAndTheFileTags() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>21,1,40,200,17,96,Rowers - Evening tide</body></html>");
        // The tags are keyed on the same URL with empty headers, so the retriever returns them for
        // the boatman.mp3 row.
        DataSource file = DataSource.toDataSource(server.url("/boatman.mp3"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ferryman");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Currents");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
        Audio50892 screen = open();

        contextMenu(screen, 1, "Track info");
        // The stream's title gets the status page's song after a blank line.
        assertEquals("River radio\n\nRowers - Evening tide", info(R.id.title_text));
        assertEquals("The stream is on the air\nListeners now: 21 (17 unique)\nMost listeners: 40\n"
                + "Room for listeners: 200\nBitrate: 96 kbit/s", info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
        assertEquals("The live stream of the river station", info(R.id.description_text));

        // Row 2 is a web file: it has tags from the retriever and no status block.
        contextMenu(screen, 2, "Track info");
        assertEquals("Boatman's song", info(R.id.title_text));
        assertEquals("Ferryman", info(R.id.artist_text));
        assertEquals("Currents", info(R.id.album_text));
        assertEquals("1987", info(R.id.year_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("A song from the web", info(R.id.description_text));
    }

    @Test
    public void trackInfoWithNothingToReadShowsTheTitleAndTheStreamIsNotAskedAgain() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U)
                .serve("/7.html", "text/html", "<html><body>Welcome aboard</body></html>");
        Audio50892 screen = open();
        contextMenu(screen, 1, "Track info");
        assertEquals("River radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // Remembered as a stream without status page: the next time the dialog opens at once.
        assertEquals(server.url("/stream"), screen.lastBadHtml);
        // A fetch would now wait a minute, so the title showing at once means no request was made.
        server.delayMillis = 60000;
        contextMenu(screen, 1, "Track info");
        assertEquals("River radio", info(R.id.title_text));
        // Reset so the later lookup for row 0 is not slowed.
        server.delayMillis = 0;

        // A bundled file without tags: its title and description.
        contextMenu(screen, 0, "Track info");
        assertEquals("Quiet harbour", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertEquals("A second of silence that comes with the app", info(R.id.description_text));
    }

    @Test
    public void refreshExpandsThePlaylistUrlAndTheSavedPlaylistIsLoadedNextTime() throws Exception {
        // The playlist URL cannot be read: the expansion fails, the spinner goes, no message shows.
        Audio50892 screen = open();
        // rows() gives "" for a list with no rows.
        assertEquals("", rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio50892_PlaylistManager.readStatus(screen));
        // No action view on refresh means the spinner was taken down after the failure.
        assertNull(Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertNull(ShadowToast.getLatestToast());

        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        // Refresh fetches again now that the server answers; SAVED shows the list was stored.
        menu(screen, R.id.refresh);
        assertEquals(TRACKS, rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio50892_PlaylistManager.readStatus(screen));

        // Opened again with the server gone: the saved playlist is loaded.
        server.close();
        // With the server closed, these rows can only come from the saved playlist.
        screen = open();
        assertEquals(TRACKS, rows(screen.getListView(), R.id.title_text));
        assertEquals(PlaylistStatus.SAVED, Audio50892_PlaylistManager.readStatus(screen));
    }

    @Test
    public void contextMenuOffersNoCacheActions() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        Audio50892 screen = open();
        // A null label picks nothing and returns the offered titles; no cache items appear among
        // them.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(screen, 2, null));
        // No bindService for its CacheServiceConnection either: the cache service stays unbound.
        assertNull(screen.cacheService);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundSharesAndRefusesTheStream() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        Audio50892 screen = open();
        // The three sound types line up index by index with the menu labels.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] items = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        for (int i = 0; i < types.length; i++) {
            contextMenu(screen, 0, items[i]);
            assertNotNull(items[i], RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]));
        }
        try (InputStream in = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION))) {
            assertEquals(8044, in.readAllBytes().length);
        }

        // Row 1 is the stream, so it is refused with a toast naming the sound type.
        contextMenu(screen, 1, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is "Listening to", the title and the track URL, joined by spaces.
        assertEquals("Listening to Boatman's song " + server.url("/boatman.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutPhoneOrStorageNoSoundIsSet() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        Audio50892 screen = open();
        // With no phone type, the ringtone item is not offered at all.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(screen, 0, null).contains("Set as ringtone"));
        // The null pick leaves the menu dialog open, so it is closed before the next contextMenu
        // call.
        ShadowDialog.getLatestDialog().dismiss();

        // Unmounted storage makes the alarm item show a toast and leaves no alarm sound set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(screen, 0, "Set as alarm sound");
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void openedAgainWhilePausedShowsTheServicesTrack() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        Audio50892 screen = open();
        ListView list = screen.getListView();
        // Row 2 is the web file; it plays and is then paused.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Start.settle();
        tap(screen, R.id.pause);

        // After the screen is left and reopened, the service is still paused on row 2, and the new
        // screen shows that track, its highlight and an enabled seek bar.
        screen = backAndOpenAgain();
        assertEquals(PlayerState.Paused, screen.audioService.getState());
        assertEquals("Boatman's song", text(screen, R.id.track_title));
        assertTrue(screen.getListView().getChildAt(2).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        // Play goes on with the paused track.
        tap(screen, R.id.play);
        assertEquals(PlayerState.Playing, screen.audioService.getState());
        assertEquals("Boatman's song", screen.audioService.getCurrentItem().getTitle());
    }

    @Test
    public void indicatorBoxesCycleTheModesWithAMessage() throws Exception {
        server.serve("/delta.m3u", "audio/x-mpegurl", M3U);
        Audio50892 screen = open();
        String[] messages = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] indicators = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                R.drawable.ic_indicator_repeat_off};
        // Each tap moves one step through one track, all tracks, off; the messages and icons line
        // up with the taps by index.
        for (int i = 0; i < messages.length; i++) {
            tap(screen, R.id.indicator_repeat_box);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            assertEquals(indicators[i], drawable(screen, R.id.indicator_repeat));
        }
        // One tap turns shuffle on and swaps its indicator.
        tap(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
    }
}

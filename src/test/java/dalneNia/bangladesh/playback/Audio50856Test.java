/*
 * Robolectric tests that drive Audio50856 the way a user does: they start the app, tap the
 * screen's cell and use its list, menus, indicators and seek bar. The screen's track files come
 * from the TrackArrays shadow, and its web entries point at a LocalServer that serves a WAV body,
 * two M3U playlists and a SHOUTcast status page. setUp prepares the server, the track array, the
 * shared playlist and the media player, and tearDown undoes the shared parts. The helpers read
 * back list rows, the activated row and the info dialog's visible fields, and pick context menu
 * entries; reopen relies on the home activity and controller that open stored.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.drawable;
import static dalneNia.bangladesh.playback.Start.menu;
import static dalneNia.bangladesh.playback.Start.playFor;
import static dalneNia.bangladesh.playback.Start.tap;
import static dalneNia.bangladesh.playback.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Screen Audio50856, opened from its cell on the home screen and used as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class Audio50856Test {
    /**
     * Every media source reports this length in milliseconds, so each track's total time reads
     * "0:10".
     */
    private static final int LENGTH = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Activity home;
    private ActivityController<Audio50856> controller;

    @Before
    public void setUp() throws Exception {
        // The status page body has the seven comma fields of a SHOUTcast status: 12 listeners now,
        // status 1, peak 40, room for 100, 9 unique, 128 kbit/s and the title. The info dialog
        // test reads each of these back. stations.m3u lists two entries, so it becomes two rows.
        server = new LocalServer().serve("/talk.wav", "audio/wav", "RIFF talk")
                .serve("/stations.m3u", "audio/x-mpegurl", "#EXTINF:-1,Night Station\nnight\n#EXTINF:120,Evening News\nnews.wav\n")
                .serve("/more.m3u", "audio/x-mpegurl", "#EXTINF:60,Late Show\nlate.wav\n")
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song Title</body></html>");
        // The screen's track files, with its web tracks on this test's server.
        files("silence.wav", "/talk.wav", "/live", "/stations.m3u");
        // The current playlist is set through a static call, so it is cleared here to keep one
        // test's playlist out of the next.
        Audio50856_PlaylistManager.setCurrentPlaylist(null);
        // Every source gets LENGTH as its duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // The track arrays live in a static map shared by all tests, so they are cleared here
        // along with the server.
        server.close();
        TrackArrays.arrays.clear();
    }

    /**
     * An entry that starts with "/" becomes a URL on this test's server, and any other entry stays
     * an asset name. For example, "/talk.wav" becomes server.url("/talk.wav"), while "silence.wav"
     * is kept as it is. The clone leaves the caller's varargs array unchanged.
     */
    private void files(String... files) {
        String[] array = files.clone();
        for (int i = 0; i < array.length; i++) {
            array[i] = array[i].startsWith("/") ? server.url(array[i]) : array[i];
        }
        // put replaces the array registered earlier, so a later call changes the files the screen
        // reads on its next refresh.
        TrackArrays.arrays.put(R.array.Audio50856_track_files, array);
    }

    /** Starts the app and taps the screen's cell on the home screen. */
    private Audio50856 open() throws Exception {
        // home is kept so that tapCell can open the screen again after reopen.
        home = Start.launch();
        return tapCell();
    }

    private Audio50856 tapCell() throws Exception {
        // The controller is kept so that reopen can drive this instance's lifecycle.
        controller = Start.openFromHome(home, Audio50856.class);
        return controller.get();
    }

    /** Leaves the screen (back to the home screen) and opens it again from its cell. */
    private Audio50856 reopen() throws Exception {
        // The old instance is paused, stopped and destroyed in lifecycle order, and the test
        // settles before the cell is tapped again. The new screen can then only show what the old
        // one left behind, such as its modes and saved playlist.
        controller.pause().stop().destroy();
        Start.settle();
        return tapCell();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** "title / description" of each row of the list. */
    private static List<String> rows(Audio50856 screen) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh view is built for each position with a null convertView, so every adapter
            // row is read, not just the rows the ListView has laid out.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.description_text)).getText());
        }
        return rows;
    }

    /**
     * Returns the first row whose fresh view is activated, or -1 when none is.
     */
    private static int currentRow(Audio50856 screen) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getView(i, null, list).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private static void contextMenu(Audio50856 screen, int position, String entry) throws Exception {
        ListView list = screen.getListView();
        // Subtracting the first visible position turns the adapter position into a child index, so
        // the row must be on screen.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        // The context menu is expected to be the latest dialog and to be an AlertDialog with a
        // list of entries.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their exact text, and when no entry matches, an
            // AssertionError names the missing one.
            if (entry.equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
                Start.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + entry);
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        Audio50856 screen = open();
        // There are three entries plus the two from stations.m3u, and both of those rows carry the
        // playlist entry's description.
        assertEquals(Arrays.asList("Quiet Minute / One second of silence, bundled with the app",
                "Morning Talk / A talk to play or download", "Live Radio / The station's live stream",
                "Night Station / The stations of the list", "Evening News / The stations of the list"), rows(screen));
        for (int id : new int[] {R.id.prev, R.id.next, R.id.seekbar, R.id.time_current, R.id.time_total,
                R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(shown(screen, id));
        }
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        // The service was idle, so the screen starts its first track.
        assertEquals("Quiet Minute", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
    }

    @Test
    public void playPauseResumeNextPreviousAndStop() throws Exception {
        Audio50856 screen = open();
        playFor(2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        // 2000 ms played reads "0:02", and LENGTH of 10000 ms reads "0:10".
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(0, currentRow(screen));

        tap(screen, R.id.pause);
        assertEquals(PlayerState.Paused, screen.audioService.getState());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));

        tap(screen, R.id.play);
        playFor(1000);
        assertEquals(PlayerState.Playing, screen.audioService.getState());
        // 2 s before the pause plus 1 s after it gives "0:03", which shows that pausing kept the
        // position.
        assertEquals("0:03", text(screen, R.id.time_current));

        tap(screen, R.id.next);
        assertEquals("Morning Talk", text(screen, R.id.track_title));
        assertEquals(1, currentRow(screen));
        // The second track is played from the server URL that files() put in place of "/talk.wav".
        assertEquals(server.url("/talk.wav"), screen.audioService.getCurrentItem().getUri());

        tap(screen, R.id.prev);
        assertEquals("Quiet Minute", text(screen, R.id.track_title));
        assertEquals(0, currentRow(screen));

        menu(screen, R.id.stop);
        assertTrue(screen.audioService.isStopped());
        // After a stop the title is blank and the clock is back at "0:00".
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreShownAndKept() throws Exception {
        Audio50856 screen = open();
        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.audioService.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());

        // The modes must come back after the screen is destroyed and opened again. The test checks
        // this on the indicators, the playlist's play order and the checked repeat menu item.
        screen = reopen();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertTrue(Start.optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    /**
     * The visible fields are joined, each followed by '|', and hidden fields are left out. For
     * example, an asset with no artist or stream status yields "title|description|".
     */
    private static String infoDialog() {
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = info.findViewById(id);
            if (field.getVisibility() == View.VISIBLE) {
                shown.append(field.getText()).append('|');
            }
        }
        return shown.toString();
    }

    @Test
    public void trackInfoFromTheStreamsStatusPageOrTheItem() throws Exception {
        Audio50856 screen = open();
        contextMenu(screen, 2, "Track info");
        // The title field shows the item title, a blank line and the song title. The status field
        // spells out the page's numbers: status 1 as "on the air", 12 listeners now with 9 unique,
        // a peak of 40, room for 100, and 128 kbit/s.
        assertEquals("Live Radio\n\nSong Title|The stream is on the air\nListeners now: 12 (9 unique)\n"
                + "Most listeners: 40\nRoom for listeners: 100\nBitrate: 128 kbit/s|The station's live stream|",
                infoDialog());
        // The dialog is cancelled the way the back key would cancel it, before the next dialog is
        // opened.
        ShadowDialog.getLatestDialog().cancel();

        // An asset: its title and description, no stream status.
        contextMenu(screen, 0, "Track info");
        assertEquals("Quiet Minute|One second of silence, bundled with the app|", infoDialog());
    }

    @Test
    public void refreshExpandsThePlaylistEntryAndTheSavedPlaylistIsLoadedNextTime() throws Exception {
        Audio50856 screen = open();
        // The playlist entry now points at more.m3u, which lists only "Late Show", so a refresh
        // should give four rows.
        files("silence.wav", "/talk.wav", "/live", "/more.m3u");
        menu(screen, R.id.refresh);
        List<String> expanded = Arrays.asList("Quiet Minute / One second of silence, bundled with the app",
                "Morning Talk / A talk to play or download", "Live Radio / The station's live stream",
                "Late Show / The stations of the list");
        assertEquals(expanded, rows(screen));
        // The refresh item has no action view once the refresh has finished.
        assertNull(Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());

        // Without the server, the saved playlist is what the screen shows when opened again ...
        server.close();
        screen = reopen();
        assertEquals(expanded, rows(screen));

        // ... and a refresh that cannot reach the URL ends its progress and keeps the list.
        menu(screen, R.id.refresh);
        // The failed fetch is reported as ERROR_EXPANDING, and the rows already shown stay.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio50856_PlaylistManager.getStatus(screen));
        assertNull(Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertEquals(expanded, rows(screen));
    }

    @Test
    public void setsSoundsSharesAndRefusesTheStream() throws Exception {
        Audio50856 screen = open();
        contextMenu(screen, 0, "Set as ringtone");
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            // Row 0 is the bundled asset, and the content behind the ringtone URI reads back as
            // 8044 bytes.
            assertEquals(8044, in.readAllBytes().length);
        }
        contextMenu(screen, 1, "Set as notification sound");
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))) {
            // Row 1's notification sound holds exactly the server's body, so it was downloaded
            // from the URL.
            assertEquals("RIFF talk", new String(in.readAllBytes(), "UTF-8"));
        }

        contextMenu(screen, 2, "Set as alarm sound");
        // Row 2 is the live stream, so the screen shows a toast and the alarm URI stays null.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        contextMenu(screen, 2, "Share");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to ", then the title, then the track's URL.
        assertEquals("Listening to Live Radio " + server.url("/live"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void indicatorTapsCycleRepeatAndToggleShuffle() throws Exception {
        Audio50856 screen = open();
        // Repeat starts OFF, and each tap on its box moves it one step along ONE, ALL and back to
        // OFF, showing a toast each time.
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        for (int i = 0; i < icons.length; i++) {
            tap(screen, R.id.indicator_repeat_box);
            assertEquals(icons[i], drawable(screen, R.id.indicator_repeat));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(RepeatMode.OFF, screen.audioService.getRepeatMode());

        tap(screen, R.id.indicator_shuffle_box);
        // Two taps on the shuffle box turn shuffle on and then off again.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, screen.audioService.getPlaylist().getPlayOrder());
        tap(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
    }

    @Test
    public void draggingTheSeekBarMovesItsOwnTrackAndNoOtherScreens() throws Exception {
        Audio50856 screen = open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the seek bar's own listener with fromUser set to true stands in for a drag.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onProgressChanged(seekBar, 6000, true);
        Start.settle();
        // Progress 6000 moves playback to 6 s and sets the clock to "0:06".
        assertEquals(6, screen.audioService.getPosition() / 1000);
        assertEquals("0:06", text(screen, R.id.time_current));

        // A second screen gets the same tracks, and tapping its first row starts playback there.
        TrackArrays.arrays.put(R.array.Audio50868_track_files, new String[] {"silence.wav",
                server.url("/talk.wav"), server.url("/live"), server.url("/stations.m3u")});
        ListView other = Start.openFromHome(home, Audio50868.class).get().getListView();
        other.performItemClick(other.getChildAt(0), 0, 0);
        Start.settle();
        // Once the other screen has taken over the service, this screen's drag changes only its
        // own clock to "0:08". The service position stays under one second.
        drag.onProgressChanged(seekBar, 8000, true);
        assertEquals(0, screen.audioService.getPosition() / 1000);
        assertEquals("0:08", text(screen, R.id.time_current));
    }
}

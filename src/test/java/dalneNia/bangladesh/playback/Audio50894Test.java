/*
 * Drives the Audio50894 screen under Robolectric through its home-screen cell and checks its list,
 * playback controls, shuffle and repeat, track info, playlist saving and sound actions. Each test
 * gets a fresh LocalServer whose URLs go into the screen's track array through the static
 * TrackArrays map, so the stream, the web song and the m3u playlist are all read from it. tearDown
 * closes that server and clears the map. The helpers rows, shown, contextMenu and infoDialog turn
 * the screen's views and dialogs into strings and lists, so a test can compare a whole state in
 * one assertion.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.drawable;
import static dalneNia.bangladesh.playback.Start.menu;
import static dalneNia.bangladesh.playback.Start.playFor;
import static dalneNia.bangladesh.playback.Start.soundBytes;
import static dalneNia.bangladesh.playback.Start.tap;
import static dalneNia.bangladesh.playback.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The Audio50894 screen, opened from its cell on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class, qualifiers = "h1000dp")
public class Audio50894Test {
    /**
     * The playlist served for the fourth track holds two entries, each five seconds long with its
     * own title, and these replace the playlist's single row once it is expanded.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:5,Pier Lights\npier.wav\n#EXTINF:5,Night Crossing\nnight.wav\n";
    /**
     * Each row reads "title / description". The last two rows come from the M3U, and both carry
     * the playlist row's description.
     */
    private static final List<String> ALL = Arrays.asList("Quiet Harbour / One second of quiet, bundled with the app",
            "Bay Radio / Live from the bay", "Tide Song / A song from the web",
            "Pier Lights / The tracks of the evening ferry", "Night Crossing / The tracks of the evening ferry");

    /**
     * Started anew for each test and closed in tearDown. Its URLs only answer while it runs, which
     * the refresh test uses to show that the saved playlist loads without it.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The track list names this test's server (its port changes each run).
        TrackArrays.arrays.put(R.array.Audio50894_track_files, new String[] {"silence.wav",
                server.url("/audio50894/bay"), server.url("/audio50894/tide.mp3"), server.url("/audio50894/ferry.m3u")});
        // Every data source reports a duration of 10000 ms, so the total time shows as 0:10 once a
        // track is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Robolectric reports external storage as mounted, for any code that checks that state
        // before using it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.close();
        // The map lives on the shadow as static state, so it is cleared here. Otherwise the next
        // test would see this test's URLs, including a closed server's port.
        TrackArrays.arrays.clear();
    }

    /** Taps the screen's cell on the home screen and runs the screen it starts. */
    private static Audio50894 open() throws Exception {
        Activity home = Start.launch();
        Audio50894 screen = Start.openFromHome(home, Audio50894.class).get();
        return screen;
    }

    /**
     * Serves the playlist before the screen opens, so its first expansion succeeds and all five
     * rows show.
     */
    private Audio50894 openServed() throws Exception {
        server.serve("/audio50894/ferry.m3u", "audio/x-mpegurl", M3U);
        return open();
    }

    private static List<String> rows(Audio50894 screen) {
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<>();
        // While the adapter is null the loop ends at once and the result is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row view is built afresh from the adapter with no recycled view, so the text is
            // read from what the adapter itself produces.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.description_text)).getText());
        }
        return rows;
    }

    /** Title, current time, total time, the activated (current) rows, and which button shows. */
    private static String shown(Audio50894 screen) {
        ListView list = screen.getListView();
        List<Integer> current = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                // Child indexes are turned into adapter positions. The tall h1000dp screen lays
                // out every row as a child, and getChildAt(row) elsewhere relies on that.
                current.add(list.getFirstVisiblePosition() + i);
            }
        }
        boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        return text(screen, R.id.track_title) + " " + text(screen, R.id.time_current) + "/"
                + text(screen, R.id.time_total) + " " + current + (playing ? " playing" : " not playing");
    }

    /** Long-presses a row and picks an entry of the context menu it opens; returns the entries. */
    private static List<String> contextMenu(Audio50894 screen, int row, String entry) throws Exception {
        screen.getListView().getChildAt(row).performLongClick();
        // The long press shows the context menu as the latest dialog, an AlertDialog whose list
        // holds the entries.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        // An entry that is not in the menu gives -1, so nothing is clicked and the call only
        // returns the entries.
        int chosen = titles.indexOf(entry);
        if (chosen >= 0) {
            entries.performItemClick(null, chosen, chosen);
        }
        Start.settle();
        return titles;
    }

    /** The shown info dialog's visible fields, then closes it with OK. */
    private static List<String> infoDialog(Audio50894 screen) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> fields = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView field = dialog.findViewById(id);
            // Hidden fields are skipped, so each expected list names only what the track has. For
            // example, the bundled file has an artist and a year but no album, so its list holds
            // four entries.
            if (field.getVisibility() == View.VISIBLE) {
                fields.add(field.getText().toString());
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertTrue(!screen.showingTrackInfo);
        // Host part: Android prepares a managed dialog each time it is shown, Robolectric only when
        // it creates it; so the closed dialog is dropped, and the next show creates and prepares it.
        screen.removeDialog(2);
        return fields;
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        Audio50894 screen = openServed();
        assertEquals(ALL, rows(screen));
        // Before any track is chosen the screen shows "No track", both times at zero, no activated
        // row, and the play button rather than pause.
        assertEquals("No track 0:00/0:00 [] not playing", shown(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
    }

    @Test
    public void playPauseResumeNextPreviousSeekAndStop() throws Exception {
        Audio50894 screen = openServed();
        ListView list = screen.getListView();
        // Clicking row 0 plays the bundled file. After settling it is prepared, shows 0:00 of
        // 0:10, and row 0 is activated.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("Quiet Harbour 0:00/0:10 [0] playing", shown(screen));
        // Two seconds of play move the current time to 0:02.
        playFor(2000);
        assertEquals("Quiet Harbour 0:02/0:10 [0] playing", shown(screen));

        tap(screen, R.id.pause);
        assertEquals("Quiet Harbour 0:02/0:10 [0] not playing", shown(screen));
        // While paused, the current time blinks.
        playFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(500);
        // Play makes the time visible at once, whatever phase the blink was in.
        tap(screen, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(1000);
        // The paused 1.5 s do not count: 2 s before the pause plus 1 s after resuming gives 0:03.
        assertEquals("Quiet Harbour 0:03/0:10 [0] playing", shown(screen));

        tap(screen, R.id.next);
        // Next starts the following row from 0:00. Previous then returns to row 0, also from 0:00
        // rather than the 0:03 it had reached.
        assertEquals("Bay Radio 0:00/0:10 [1] playing", shown(screen));
        tap(screen, R.id.prev);
        assertEquals("Quiet Harbour 0:00/0:10 [0] playing", shown(screen));

        // The user drags the seek bar's thumb to 6 s.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the change is taken as the user's seek: 6000 ms shows as 0:06, and
        // the service's position divided by 1000 gives 6.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Start.settle();
        assertEquals("Quiet Harbour 0:06/0:10 [0] playing", shown(screen));
        assertEquals(6, screen.audioService.getPosition() / 1000);

        menu(screen, R.id.stop);
        assertEquals(PlayerState.Stopped, screen.audioService.getState());
        // After stop the title is empty and the current time is back at 0:00, while the total 0:10
        // and the activated row 0 stay.
        assertEquals(" 0:00/0:10 [0] not playing", shown(screen));
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenuAreShownAndKept() throws Exception {
        Audio50894 screen = openServed();
        menu(screen, R.id.shuffle_mode_on);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));

        // The screen is finished and a new one is opened, so the modes checked below must come
        // from saved state rather than this instance.
        screen.finish();
        Audio50894 again = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(again, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(again, R.id.indicator_repeat));
        assertTrue(Start.optionsMenu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(Start.optionsMenu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());

        // The indicators' boxes switch the modes too, with a toast each.
        tap(again, R.id.indicator_repeat_box);
        // Repeat was "all", so one tap on its box turns it off. Shuffle likewise goes from on to
        // off.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(again, R.id.indicator_repeat));
        tap(again, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(again, R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoFromTheFileTagsAndTheStreamStatusPage() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio50894/playlist_201219_215647_50894/silence.wav");
        // The transform keys file-descriptor sources by offset alone. The tags added for this
        // asset then match the source the screen builds from its own descriptor of the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource tags = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Gulls");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        DataSource file = DataSource.toDataSource(server.url("/audio50894/tide.mp3"), new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shores");
        // The stream's status page is served at /7.html on the server. By the expected text below,
        // its fields are listeners now, the on-air flag, most listeners, room for listeners,
        // unique listeners, bitrate and song. So 7,1,20,50,5,96 becomes 7 (5 unique), on the air,
        // 20, 50 and 96 kbit/s.
        server.serve("/7.html", "text/html", "<html><body>7,1,20,50,5,96,Sea Shanty</body></html>");
        Audio50894 screen = openServed();

        contextMenu(screen, 0, "Track info");
        assertEquals(Arrays.asList("Quiet Harbour", "Gulls", "2020", "One second of quiet, bundled with the app"),
                infoDialog(screen));
        contextMenu(screen, 2, "Track info");
        assertEquals(Arrays.asList("Tide Song", "Singer", "Shores", "A song from the web"), infoDialog(screen));
        contextMenu(screen, 1, "Track info");
        // The expected multi-line fields are built with the platform line separator.
        String nl = System.getProperty("line.separator");
        // The title field carries the stream's name, a blank line, and the song taken from the
        // status page.
        assertEquals(Arrays.asList("Bay Radio" + nl + nl + "Sea Shanty", "The stream is on the air" + nl
                + "Listeners now: 7 (5 unique)" + nl + "Most listeners: 20" + nl + "Room for listeners: 50" + nl
                + "Bitrate: 96 kbit/s", "Live from the bay"), infoDialog(screen));
    }

    @Test
    public void refreshExpandsThePlaylistUrlAndTheSavedPlaylistIsLoadedNextTime() throws Exception {
        // The playlist URL cannot be read yet: the expansion fails, the spinner goes, no tracks
        // show, and no message is given.
        Audio50894 screen = open();
        assertEquals(Arrays.asList(), rows(screen));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio50894_PlaylistManager.readStatus(screen));
        assertNull(Start.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        assertNull(ShadowToast.getLatestToast());

        server.serve("/audio50894/ferry.m3u", "audio/x-mpegurl", M3U);
        // Refresh expands the now-served URL, so the five rows appear and the status becomes
        // SAVED. That saved copy is what the reopen below lists after the server closes.
        menu(screen, R.id.refresh);
        assertEquals(ALL, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio50894_PlaylistManager.readStatus(screen));

        // Opened again with the server gone: the saved playlist is loaded.
        server.close();
        screen.finish();
        Audio50894 again = open();
        assertEquals(ALL, rows(again));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSoundShareAndTheStreamRefused() throws Exception {
        // The song's bytes are served, so the copied notification sound can be checked byte for
        // byte.
        server.serve("/audio50894/tide.mp3", "audio/mpeg", "ID3 tide");
        Context app = RuntimeEnvironment.getApplication();
        Audio50894 screen = openServed();

        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(screen, 0, "Set as ringtone"));
        contextMenu(screen, 2, "Set as notification sound");
        contextMenu(screen, 0, "Set as alarm sound");
        // Row 0 is the bundled file, and its ringtone and alarm copies are each expected to be
        // 8044 bytes long. The notification sound holds exactly the served tide.mp3 text.
        assertEquals(8044, soundBytes(app, RingtoneManager.TYPE_RINGTONE).length);
        assertEquals("ID3 tide", new String(soundBytes(app, RingtoneManager.TYPE_NOTIFICATION), StandardCharsets.UTF_8));
        assertEquals(8044, soundBytes(app, RingtoneManager.TYPE_ALARM).length);

        // Row 1 is the live stream, which is refused with a toast naming the sound type.
        contextMenu(screen, 1, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Device.deliver());

        contextMenu(screen, 2, "Share");
        // Share starts an activity whose intent carries the track title and its URL as text.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tide Song " + server.url("/audio50894/tide.mp3"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamWithoutStatusPageShowsItsTitleAndIsNotFetchedAgain() throws Exception {
        server.serve("/7.html", "text/html", "<html><body>Welcome aboard</body></html>");
        Audio50894 screen = openServed();
        contextMenu(screen, 1, "Track info");
        assertEquals(Arrays.asList("Bay Radio", "Live from the bay"), infoDialog(screen));
        assertEquals(server.url("/audio50894/bay"), screen.lastHtml);
        // Remembered as no status page: the next time the dialog opens without a fetch.
        server.delayMillis = 60000;
        contextMenu(screen, 1, "Track info");
        assertEquals(Arrays.asList("Bay Radio", "Live from the bay"), infoDialog(screen));
    }

    @Test
    public void bundledFileThatCannotBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        // The first track names a file the assets do not hold, so it cannot be opened for its
        // tags.
        TrackArrays.arrays.put(R.array.Audio50894_track_files, new String[] {"missing.wav",
                server.url("/audio50894/bay"), server.url("/audio50894/tide.mp3"), server.url("/audio50894/ferry.m3u")});
        Audio50894 screen = openServed();
        contextMenu(screen, 0, "Track info");
        assertEquals(Arrays.asList("Quiet Harbour", "One second of quiet, bundled with the app"), infoDialog(screen));
        // No task is left in pendingTask after the failed open.
        assertNull(screen.pendingTask);
    }
}

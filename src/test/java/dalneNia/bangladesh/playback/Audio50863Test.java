/*
 * Drives the Audio50863 screen end to end under Robolectric: each test opens it from the home
 * screen through Start, acts on its list, buttons, menus and dialogs, then checks views, toasts,
 * started intents and stored sounds. setUp starts a LocalServer that serves an M3U of two entries
 * and points the screen's track-file array, via the TrackArrays shadow, at one bundled file and
 * three server URLs, so the list shows five rows once the M3U is expanded. tearDown closes the
 * server and clears that array, so no test sees another's URLs. Helpers read rows, the shown
 * player state, context menus and the info dialog, and write a saved playlist the screen loads
 * when it opens.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.drawable;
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
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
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
import java.util.List;

/** The Audio50863 screen, opened from its cell on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class Audio50863Test {
    /**
     * Length in milliseconds that the media info provider gives every source. 10000 ms shows as a
     * total of 0:10, and 2000 ms of play shows as 0:02.
     */
    private static final int LENGTH = 10000;

    /**
     * Created fresh for each test. Some tests close it early to make the playlist URL unreachable.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The M3U has two entries, each with a five-second EXTINF. These become the rows "Tea
        // Time" and "Evening Bells" when the screen expands the fourth track file.
        server.serve("/audio50863/afternoon.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:5,Tea Time\none.wav\n"
                + "#EXTINF:5,Evening Bells\ntwo.wav\n");
        // The track list names this test's server (its port changes each run).
        TrackArrays.arrays.put(R.array.Audio50863_track_files, new String[] {"silence.wav",
                server.url("/audio50863/birds.wav"), server.url("/audio50863/riverside"),
                server.url("/audio50863/afternoon.m3u")});
        // Every data source reports LENGTH as its duration and 0 as its preparation delay. Tracks
        // are prepared at once and always show 0:10 as their total.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    @After
    public void tearDown() {
        server.close();
        // Cleared so the next test's setUp starts from an empty override map.
        TrackArrays.arrays.clear();
    }

    /** Taps the screen's cell on the home screen and runs the screen it starts. */
    private static Audio50863 open() throws Exception {
        Activity home = Start.launch();
        Audio50863 screen = Start.openFromHome(home, Audio50863.class).get();
        return screen;
    }

    /**
     * Builds one "title / description" string per adapter position. It calls getView with no
     * recycled view, so it covers all rows, including those not laid out on screen.
     */
    private static List<String> rows(Audio50863 screen) {
        ListView list = screen.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.description_text)).getText());
        }
        return rows;
    }

    @Test
    public void opensWithItsPlaylist() throws Exception {
        Audio50863 screen = open();
        // The fourth track file expands into two rows. Both carry the afternoon set's description,
        // which gives five rows from four files.
        assertEquals(Arrays.asList("Morning Hush / One second of quiet, bundled with the app",
                "Garden Birds / A recording from the web", "Riverside Radio / Live from the riverside",
                "Tea Time / The tracks of the afternoon set", "Evening Bells / The tracks of the afternoon set"),
                rows(screen));
        // Before anything plays, the title reads "No track" and both times read 0:00.
        assertEquals("No track 0:00/0:00", text(screen, R.id.track_title) + " " + text(screen, R.id.time_current)
                + "/" + text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
    }

    /** Title, current time, total time, and the activated (current) rows of the list. */
    private static String shown(Audio50863 screen) {
        // Collects the adapter positions of the activated children. Each index is offset by the
        // first visible position: if the first visible row is 0 and child 1 is activated, the list
        // holds [1]. Playing is read from the pause button being visible, since the play and pause
        // buttons swap visibility.
        ListView list = screen.getListView();
        List<Integer> current = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                current.add(list.getFirstVisiblePosition() + i);
            }
        }
        boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        return text(screen, R.id.track_title) + " " + text(screen, R.id.time_current) + "/"
                + text(screen, R.id.time_total) + " " + current + (playing ? " playing" : " not playing");
    }

    @Test
    public void playPauseResumeNextPreviousSeekAndStop() throws Exception {
        Audio50863 screen = open();
        ListView list = screen.getListView();
        // Clicks row 0 as a user would. Start.settle runs the resulting work before the first
        // check.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("Morning Hush 0:00/0:10 [0] playing", shown(screen));
        playFor(2000);
        // playFor advances the player clock, so 2000 ms of play moves the current time from 0:00
        // to 0:02.
        assertEquals("Morning Hush 0:02/0:10 [0] playing", shown(screen));

        tap(screen, R.id.pause);
        assertEquals("Morning Hush 0:02/0:10 [0] not playing", shown(screen));
        // While paused, the current time blinks.
        playFor(500);
        // Half a second into the pause, the current time is hidden. Another half second shows it
        // again, which is the blink.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(500);
        // Play is tapped while the blink has the time visible. The time stays visible once
        // playback resumes.
        tap(screen, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(1000);
        // Play resumed at 2 s and ran for 1000 ms more, hence 0:03.
        assertEquals("Morning Hush 0:03/0:10 [0] playing", shown(screen));

        tap(screen, R.id.next);
        // Next and previous each restart the track they land on at 0:00 and move the activated row
        // with it.
        assertEquals("Garden Birds 0:00/0:10 [1] playing", shown(screen));
        tap(screen, R.id.prev);
        assertEquals("Morning Hush 0:00/0:10 [0] playing", shown(screen));

        // The user drags the seek bar's thumb to 6 s.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The shadow's stored listener is invoked directly with fromUser true, as a drag would.
        // The screen seeks to 6000 ms, shown as 0:06, and the seek bar's progress matches.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Start.settle();
        assertEquals("Morning Hush 0:06/0:10 [0] playing", shown(screen));
        assertEquals(6000, seekBar.getProgress());

        Start.menu(screen, R.id.stop);
        // After Stop the title is empty, so the string starts with a space. The total stays 0:10
        // and row 0 stays activated.
        assertEquals(" 0:00/0:10 [0] not playing", shown(screen));
    }

    /** Long-presses a row and picks an entry of the context menu it opens; returns the entries. */
    private static List<String> contextMenu(Audio50863 screen, int row, String entry) throws Exception {
        ListView list = screen.getListView();
        // Converts the adapter position to a child index by subtracting the first visible
        // position. A row that is not laid out would give a null child.
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        // The long press shows the context menu as an AlertDialog, read back as the most recent
        // dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        // If the entry is not in the menu, indexOf gives -1 and nothing is clicked. The titles are
        // still returned, which lets tests check which entries were offered.
        int chosen = titles.indexOf(entry);
        if (chosen >= 0) {
            entries.performItemClick(entries.getAdapter().getView(chosen, null, entries), chosen, chosen);
        }
        Start.settle();
        return titles;
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenuAreShownAndKept() throws Exception {
        Audio50863 screen = open();
        // Both indicators start in their off drawables.
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        Start.menu(screen, R.id.shuffle_mode_on);
        Start.menu(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));

        // The screen is finished before reopening. The modes shown afterwards must have been kept
        // across instances, and the menu checks and playlist fields must agree with them.
        screen.finish();
        Audio50863 again = open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(again, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(again, R.id.indicator_repeat));
        assertTrue(Start.optionsMenu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(Start.optionsMenu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
    }

    /** The shown info dialog's visible fields, then closes it with OK. */
    private static List<String> infoDialog(Audio50863 screen) throws Exception {
        // Reads whichever dialog was shown last, so it must be called right after the "Track info"
        // entry is picked.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> fields = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView field = dialog.findViewById(id);
            // Only visible fields are collected, so hidden fields drop out of the list. An entry
            // with no tags gives just a title and a description.
            if (field.getVisibility() == View.VISIBLE) {
                fields.add(field.getText().toString());
            }
        }
        // Closing with the positive button before the next contextMenu call keeps the
        // latest-dialog lookup pointing at the right dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();
        // Host part: Android prepares a managed dialog each time it is shown, Robolectric only when
        // it creates it; so the closed dialog is dropped, and the next show creates and prepares it.
        screen.removeDialog(2);
        return fields;
    }

    @Test
    public void trackInfoFromTheContextMenu() throws Exception {
        // Opens the bundled silence.wav from the same asset folder the playlist uses, to build the
        // key its tags are registered under.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio50863/playlist_201219_215647_50863/silence.wav");
        // With this transform, a DataSource made from a file descriptor is keyed by a string built
        // from its offset. Metadata added here is found when the retriever is given a descriptor
        // at the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource tags = DataSource.toDataSource(
                asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tags,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Chorus");
        ShadowMediaMetadataRetriever.addMetadata(tags,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
        ShadowMediaMetadataRetriever.addMetadata(tags,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Status page read for the stream row. Its comma-separated values come back in the
        // expected text as listeners now (12), most listeners (40), room for listeners (100),
        // unique listeners (30), bitrate (128) and the song title. The second value does not
        // appear in that text.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Sunny Side Up</body></html>");
        Audio50863 screen = open();

        // The bundled file's tags.
        contextMenu(screen, 0, "Track info");
        // Row 0 shows the list title plus the registered artist, album and year, followed by its
        // description.
        assertEquals(Arrays.asList("Morning Hush", "Dawn Chorus", "Quiet Hours", "2019",
                "One second of quiet, bundled with the app"), infoDialog(screen));
        // The stream's status page.
        contextMenu(screen, 2, "Track info");
        // The stream's texts are expected joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals(Arrays.asList("Riverside Radio" + nl + nl + "Sunny Side Up", "The stream is on the air" + nl
                + "Listeners now: 12 (30 unique)" + nl + "Most listeners: 40" + nl + "Room for listeners: 100" + nl
                + "Bitrate: 128 kbit/s", "Live from the riverside"), infoDialog(screen));
        // A file on the web without tags: no info can be had, only the list's title and description.
        contextMenu(screen, 1, "Track info");
        assertEquals(Arrays.asList("Garden Birds", "A recording from the web"), infoDialog(screen));
    }

    /** What an earlier run saved: the screen's playlist before the afternoon set was expanded. */
    private void savedPlaylist(String... titlesAndFiles) throws Exception {
        // Stores the built playlist under the file name the screen loads on opening.
        save(playlist(titlesAndFiles));
    }

    private static void save(Playlist playlist) throws Exception {
        new PlaylistFile(playlist).save(RuntimeEnvironment.getApplication(), "Audio50863_playlist.json");
    }

    private static Playlist playlist(String... titlesAndFiles) {
        // Titles and files alternate in the arguments, so integer division gives the track count:
        // four arguments give two tracks, and an odd last argument is ignored.
        int n = titlesAndFiles.length / 2;
        // Both remaining arrays given to addTracks are empty.
        String[] titles = new String[n], files = new String[n], empty = new String[0];
        for (int i = 0; i < n; i++) {
            titles[i] = titlesAndFiles[2 * i];
            files[i] = titlesAndFiles[2 * i + 1];
        }
        // The path names the screen's bundled asset folder and the owner is the screen class name,
        // so relative files such as silence.wav resolve as they do for the screen itself.
        return new PlaylistExpander(RuntimeEnvironment.getApplication())
                .setPath("Audio50863/playlist_201219_215647_50863").setOwner(Audio50863.class.getName())
                .addTracks(files, titles, empty, empty).build();
    }

    private static List<String> titles(Audio50863 screen) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(screen)) {
            // Keeps the text before the first " / ", which is the title part that rows builds.
            titles.add(row.substring(0, row.indexOf(" / ")));
        }
        return titles;
    }

    @Test
    public void refreshExpandsThePlaylistWhichIsLoadedWhenTheScreenOpensAgain() throws Exception {
        // The saved list has two tracks while the configured array has four files. Seeing the two
        // saved titles shows the saved file takes precedence on opening.
        savedPlaylist("Morning Hush", "silence.wav", "Old Tune", server.url("/audio50863/old.wav"));
        Audio50863 screen = open();
        assertEquals(Arrays.asList("Morning Hush", "Old Tune"), titles(screen));

        Menu menu = Start.optionsMenu(screen);
        menu.performIdentifierAction(R.id.refresh, 0);
        // While the refresh runs, the menu item carries an action view. It is gone again once
        // Start.settle has let the refresh finish.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Start.settle();
        // The refresh rebuilds the list from the configured files, which brings back the expanded
        // afternoon set.
        assertEquals(Arrays.asList("Morning Hush", "Garden Birds", "Riverside Radio", "Tea Time", "Evening Bells"),
                titles(screen));
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // The server is gone: the screen opens with the saved expanded playlist, and a refresh
        // ends without a message, keeping the list.
        server.close();
        screen.finish();
        // With the server closed, only the file saved by the earlier refresh can supply the five
        // titles.
        Audio50863 again = open();
        assertEquals(Arrays.asList("Morning Hush", "Garden Birds", "Riverside Radio", "Tea Time", "Evening Bells"),
                titles(again));
        menu = Start.optionsMenu(again);
        menu.performIdentifierAction(R.id.refresh, 0);
        Start.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // A failed refresh shows no toast and leaves the five loaded rows in place.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(5, titles(again).size());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSoundAndShare() throws Exception {
        // The second track URL now serves a short body. Its bytes are what the notification sound
        // must hold.
        server.serve("/audio50863/birds.wav", "audio/wav", "RIFF birds");
        // Marks external storage as mounted before the sounds are set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Audio50863 screen = open();

        // With a phone present, all five entries are offered for the bundled file.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), contextMenu(screen, 0, "Set as ringtone"));
        contextMenu(screen, 1, "Set as notification sound");
        contextMenu(screen, 0, "Set as alarm sound");
        // Ringtone and alarm were both set from row 0, the bundled file, and each holds its 8044
        // bytes. The notification sound was set from row 1 and holds the served body.
        assertEquals(8044, soundBytes(app, RingtoneManager.TYPE_RINGTONE).length);
        assertEquals("RIFF birds", new String(soundBytes(app, RingtoneManager.TYPE_NOTIFICATION),
                StandardCharsets.UTF_8));
        assertEquals(8044, soundBytes(app, RingtoneManager.TYPE_ALARM).length);

        // A live stream is refused.
        contextMenu(screen, 2, "Set as ringtone");
        // Row 2 is the stream. The refusal toast names the chosen sound type.
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Device.deliver());

        contextMenu(screen, 1, "Share");
        // Share starts an ACTION_SEND of plain text. The text ends with the track's URL for a web
        // track.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Garden Birds " + server.url("/audio50863/birds.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleBoxTogglesAndRepeatBoxCyclesWithAToastEach() throws Exception {
        Audio50863 screen = open();
        List<String> seen = new ArrayList<>();
        // Taps the shuffle box twice and the repeat box three times. After each tap the latest
        // toast and both indicator drawables are recorded.
        for (int id : new int[] {R.id.indicator_shuffle_box, R.id.indicator_shuffle_box, R.id.indicator_repeat_box,
                R.id.indicator_repeat_box, R.id.indicator_repeat_box}) {
            tap(screen, id);
            seen.add(ShadowToast.getTextOfLatestToast() + " "
                    + drawable(screen, R.id.indicator_shuffle) + " " + drawable(screen, R.id.indicator_repeat));
        }
        // The shuffle indicator stays off through the three repeat taps, which cycle one track,
        // all tracks, then off.
        String off = " " + R.drawable.ic_indicator_shuffle_off + " ";
        assertEquals(Arrays.asList(
                "Shuffle is on " + R.drawable.ic_indicator_shuffle_on + " " + R.drawable.ic_indicator_repeat_off,
                "Shuffle is off" + off + R.drawable.ic_indicator_repeat_off,
                "Repeating the current track" + off + R.drawable.ic_indicator_repeat_one,
                "Repeating all tracks" + off + R.drawable.ic_indicator_repeat_all,
                "Repeat is off" + off + R.drawable.ic_indicator_repeat_off), seen);
    }

    @Test
    public void shareTextNamesArtistAlbumAndYearAndRingtoneNeedsAPhone() throws Exception {
        // Tags are set on the items before saving, so the screen loads them without reading any
        // file.
        Playlist saved = playlist("Morning Hush", "silence.wav", "Hay Ride", server.url("/audio50863/hay.mp3"));
        saved.getItem(0).album = "Quiet Hours";
        saved.getItem(1).artist = "Ann";
        saved.getItem(1).album = "Fields";
        saved.getItem(1).year = "1999";
        save(saved);
        // With no phone type, "Set as ringtone" is left out of the context menu, while
        // notification and alarm stay.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio50863 screen = open();
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                contextMenu(screen, 0, "Share"));
        // Only the album is set on row 0, so it alone fills the parentheses. No URL follows
        // because the file is bundled.
        assertEquals("Listening to Morning Hush (Quiet Hours)",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(screen, 1, "Share");
        // The set artist, album and year are joined with ", ", and the web URL is appended.
        assertEquals("Listening to Hay Ride (Ann, Fields, 1999) " + server.url("/audio50863/hay.mp3"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstOpenWithTheServerUnreachableShowsNoTracks() throws Exception {
        // Closing the server before the first opening means no saved playlist exists and the M3U
        // cannot be fetched.
        server.close();
        Audio50863 screen = open();
        // The list gets no adapter at all, and the manager records the expansion error.
        assertNull(screen.getListAdapter());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio50863_PlaylistManager.loadStatus(screen));
    }
}

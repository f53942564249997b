/*
 * Robolectric tests drive the podcast screens the way a user reaches them, from the home screen's
 * grid, against a LocalServer that serves a generated RSS feed and zero-filled WAV files whose
 * one-minute length is registered with ShadowMediaPlayer. Before each test the track-file array
 * resource is rewritten to point at that server and stored in TrackArrays.arrays. After each test
 * the server is closed and that map is cleared. Each test then opens the list screen, taps or
 * long-presses rows, and checks the rows' text, the episode screen, AudioService,
 * AudioCacheService and the playlist manager's broadcasts. The row helpers lay the list out first,
 * because a ListView has no child views before layout.
 */
package dalneNia.bangladesh.playback;

import static dalneNia.bangladesh.playback.Start.playFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The Podcast10119 screens, opened from the home screen as a user opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class Podcast10119Test {
    /**
     * One minute in milliseconds; it matches the feed's itunes:duration of "1:00", the episode
     * screen's total time and the seek bar's maximum.
     */
    private static final int LENGTH = 60000;
    /**
     * broadcasts() strips this prefix, so the tests compare bare actions such as "PLAYLIST_LOADED"
     * or "ERROR".
     */
    private static final String MANAGER = "dalneNia.bangladesh.Podcast10119.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is made for each test. Tests may close it part way to make the feed
     * unreachable, and close() closes it again at the end.
     */
    private LocalServer server;

    @Before
    public void serve() throws Exception {
        // It must exist before podcastServer runs, which serves into this field rather than making
        // its own server.
        server = new LocalServer();
        // The feed starts with two episodes. The refresh test later serves a third on the same
        // server.
        podcastServer("Episode 1", "Episode 2");
        // The array's entries name files on a fixed local address. Each occurrence of that address
        // is replaced by server.url("/"), and entries without it are left unchanged.
        String[] files = app.getResources().getStringArray(R.array.Podcast10119_track_files);
        for (int i = 0; i < files.length; i++) {
            files[i] = files[i].replace("http://127.0.0.1:18119/", server.url("/"));
        }
        // The rewritten array is stored under its own resource id. close() clears the map so no
        // test sees another test's server address.
        TrackArrays.arrays.put(R.array.Podcast10119_track_files, files);
    }

    @After
    public void close() {
        server.close();
        // Clearing the map keeps the next test's rewritten array from being mixed with this one's.
        TrackArrays.arrays.clear();
    }

    /** The feed with one item per title (newest first), and the episodes' files. */
    private LocalServer podcastServer(String... titles) throws Exception {
        // A second call serves a fresh feed and fresh files on the same server, which the refresh
        // test relies on to see a third episode.
        LocalServer s = server;
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" "
                + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Local Talk</title>");
        // Counts down so the newest episode comes first. With ("Episode 1", "Episode 2") the first
        // item is Episode 2 (i = 2, ep2.wav) and the second is Episode 1.
        for (int i = titles.length; i > 0; i--) {
            String file = "/podcast10119/ep" + i + ".wav";
            // The pubDate's day is a "0" followed by the number. For i = 2 this gives "02 Mar
            // 2021", which the list shows as "Mar 2, 2021".
            rss.append("<item><title>").append(titles[i - 1]).append("</title><description>About episode ").append(i)
                    .append("</description><pubDate>0").append(i).append(" Mar 2021 10:00:00 +0000</pubDate>")
                    .append("<itunes:author>Host</itunes:author><itunes:duration>1:00</itunes:duration>")
                    .append("<enclosure url=\"").append(s.url(file)).append("\" type=\"audio/wav\"/></item>");
            // Each enclosure's file is served and registered, so the player and the cache can both
            // open it.
            serveAudio(s, file);
        }
        s.serve("/podcast10119/feed.rss", "application/rss+xml", rss.append("</channel></rss>").toString());
        // The bonus file is served but has no feed item. It is reached only through the app's own
        // track array, as the "Bonus episode" row.
        serveAudio(s, "/podcast10119/bonus.wav");
        return s;
    }

    private static void serveAudio(LocalServer s, String path) {
        // The file body is 20000 zero bytes, which the download test sees as "20.00 kB".
        // MediaInfo(LENGTH, 0) makes a MediaPlayer opened on this URL report 60000 ms with no
        // preparation delay.
        s.serve(path, "audio/wav", new byte[20000]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s.url(path)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    /** Taps the podcast's cell on the home screen and starts the screen it opens. */
    private Podcast10119 open() throws Exception {
        // launch() starts the device's services and the home activity and lets them settle before
        // the cell is tapped.
        Activity home = Start.launch();
        Podcast10119 podcast = Start.openFromHome(home, Podcast10119.class).get();
        return podcast;
    }

    /** The list's rows as shown: title | date | state | description. */
    private static List<String> rows(ListView list) {
        // A ListView makes its row views only when measured and laid out. A 480 by 4000 area is
        // tall enough that all the rows these tests check become children, so getChildCount counts
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Hidden fields read as empty, so a row with no date or state reads like "Welcome |  |
            // | A short welcome that comes with the app".
            rows.add(text(row, R.id.title_text) + " | " + text(row, R.id.date_text) + " | "
                    + text(row, R.id.status_text) + " | " + text(row, R.id.description_text));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and give "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Taps a row of the list and starts the episode screen that it opens. */
    private Podcast10119_Episode tap(Podcast10119 podcast, int position) throws Exception {
        ListView list = podcast.getListView();
        // Called only for its layout step, so that getChildAt(position) returns a row view instead
        // of null.
        rows(list);
        // The position is passed as the row's id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        // The row tap must have started the episode screen. Its intent is taken from the
        // application's queue of started activities and checked by class name.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Podcast10119_Episode.class.getName(), intent.getComponent().getClassName());
        // The screen is built from that intent, so it receives whatever the list put in it.
        // settle() then lets its service binding and worker threads finish.
        Podcast10119_Episode episode = Robolectric.buildActivity(Podcast10119_Episode.class, intent).setup().get();
        Start.settle();
        return episode;
    }

    /** Long-presses a row of the list and picks the context menu's entry with that title. */
    private static List<String> longPress(Podcast10119 podcast, int position, String choice) throws Exception {
        ListView list = podcast.getListView();
        rows(list);
        // Returns true only if a context menu was shown. The menu then appears as the latest
        // dialog, which pick reads.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        return pick(choice);
    }

    /** The titles of the context menu that is open, after picking the one named (if not null). */
    private static List<String> pick(String choice) throws Exception {
        // Assumes the most recent dialog is the context menu just opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        if (choice != null) {
            int index = titles.indexOf(choice);
            // The failure message lists the entries that were offered. The first entry with the
            // title is clicked, with no view.
            assertTrue(choice + " in " + titles, index >= 0);
            entries.performItemClick(null, index, index);
        } else {
            // A null choice only reads the entries and closes the menu without acting on anything.
            menu.dismiss();
        }
        Start.settle();
        return titles;
    }

    /** The actions of the playlist manager's broadcasts so far, without their prefix. */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // The application's broadcast list holds every broadcast of the test in order. Only the
        // playlist manager's actions are kept.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(MANAGER)) {
                actions.add(intent.getAction().substring(MANAGER.length()));
            }
        }
        return actions;
    }

    @Test
    public void listsTheFeedsEpisodesAndLoadsTheSavedPlaylistWhenOpenedAgain() throws Exception {
        // The two feed episodes come first, newest first, followed by the two items from the app's
        // own array. No row has a state yet.
        List<String> expected = java.util.Arrays.asList(
                "Episode 2 | Mar 2, 2021 |  | About episode 2",
                "Episode 1 | Mar 1, 2021 |  | About episode 1",
                "Welcome |  |  | A short welcome that comes with the app",
                "Bonus episode |  |  | An extra episode outside the feed");
        assertEquals(expected, rows(open().getListView()));

        // Opened again with the feed out of reach: the playlist saved after expanding is loaded.
        server.close();
        // With the server closed the feed cannot be fetched, so the same four rows must come from
        // the stored playlist, announced by PLAYLIST_LOADED.
        assertEquals(expected, rows(open().getListView()));
        assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
    }

    @Test
    public void anEpisodesScreenShowsItAndItsButtonsAndSeekBarDriveTheService() throws Exception {
        Podcast10119_Episode episode = tap(open(), 1);
        assertEquals("Episode 1", text(episode.getWindow().getDecorView(), R.id.title_text));
        // Row 1 is shown as track 2 of the four rows.
        assertEquals("2 of 4", text(episode.getWindow().getDecorView(), R.id.track_text));
        assertTrue(text(episode.getWindow().getDecorView(), R.id.date_text).contains("2021"));
        assertEquals("About episode 1", text(episode.getWindow().getDecorView(), R.id.description_text));
        assertEquals("1:00", text(episode.getWindow().getDecorView(), R.id.time_total));

        // A remote file that is not downloaded plays as a stream, hence "Streaming". The pause
        // button replaces the play button.
        episode.findViewById(R.id.play).performClick();
        Start.settle();
        AudioService service = Device.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getTrackIndex());
        View decor = episode.getWindow().getDecorView();
        assertEquals("Streaming", text(decor, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        // The main looper's clock moves 5000 ms, so the seek bar reads 5000 of 60000 and the time
        // reads "0:05".
        playFor(5000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(LENGTH, seekBar.getMax());
        assertEquals(5000, seekBar.getProgress());
        assertEquals("0:05", text(decor, R.id.time_current));

        // The seek bar moved by the user (one key step is a twentieth) moves the player.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Start.settle();
        assertEquals(8000, service.getPosition(), 100);
        assertEquals("0:08", text(decor, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        Start.settle();
        assertTrue(service.isPaused());
        assertEquals("Paused", text(decor, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theListsContextMenuPlaysPausesRewindsAndStopsAnEpisode() throws Exception {
        Podcast10119 podcast = open();
        // Row 0 is Episode 2. While it is stopped its menu offers only Stream and Share.
        assertEquals(java.util.Arrays.asList("Stream", "Share"), longPress(podcast, 0, "Stream"));
        AudioService service = Device.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Episode 2", service.getNowPlayingText());
        playFor(3000);
        // While playing, the menu offers Pause, Stop, Rewind and Share. After 3000 ms of play the
        // paused position is 3000, within 100 ms.
        assertEquals(java.util.Arrays.asList("Pause", "Stop", "Rewind to the start", "Share"),
                longPress(podcast, 0, "Pause"));
        assertTrue(service.isPaused());
        assertEquals(3000, service.getPosition(), 100);
        longPress(podcast, 0, "Rewind to the start");
        assertEquals(0, service.getPosition());
        // Once paused, the menu offers Stream again instead of Pause and loses Rewind.
        assertEquals(java.util.Arrays.asList("Stream", "Stop", "Share"), longPress(podcast, 0, "Stop"));
        assertTrue(service.isStopped());
        // Another episode's entries act on the service only for that episode.
        longPress(podcast, 1, "Stream");
        assertEquals("Episode 1", service.getNowPlayingText());
        Start.menu(podcast, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void refreshFromTheOptionsMenuFetchesTheFeedAgainAndAnUnreachableFeedLeavesTheList() throws Exception {
        Podcast10119 podcast = open();
        // The same server now serves a three-item feed, with Episode 3 newest.
        podcastServer("Episode 1", "Episode 2", "Episode 3");
        Menu menu = Start.optionsMenu(podcast);
        // The action runs before any settling, so the spinner set as the item's action view can be
        // seen before the answer arrives.
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item spins until the playlist manager answers.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Start.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        List<String> rows = rows(podcast.getListView());
        // Five rows: three feed episodes and the two items from the app's array.
        assertEquals(5, rows.size());
        assertEquals("Episode 3 | Mar 3, 2021 |  | About episode 3", rows.get(0));

        // Out of reach: the manager reports ERROR_EXPANDING, the spinner stops, the list stays.
        server.close();
        menu.performIdentifierAction(R.id.refresh, 0);
        Start.settle();
        // The last manager broadcast is ERROR and the stored status is ERROR_EXPANDING. Meanwhile
        // the spinner is removed, the rows are unchanged and no toast is shown.
        assertEquals("ERROR", broadcasts().get(broadcasts().size() - 1));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast10119_PlaylistManager.readStatus(app));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(rows, rows(podcast.getListView()));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theListSharesAnEpisodeAndOffersNoRingtoneEntries() throws Exception {
        Podcast10119 podcast = open();
        // Clears the queue of started activities so the next one taken is the share intent.
        shadowOf(app).clearNextStartedActivities();
        List<String> entries = longPress(podcast, 0, "Share");
        assertEquals(java.util.Arrays.asList("Stream", "Share"), entries);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text is the title followed, in brackets, by the feed's channel title, the item's
        // itunes:author and its date, and then the enclosure's URL.
        assertEquals("Listening to Episode 2 (Local Talk, Host, Mar 2, 2021) " + server.url("/podcast10119/ep2.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        // An item with no album, artist or date is shared by its title and file.
        longPress(podcast, 2, "Share");
        // For the app's own welcome item the brackets are left out and the file name stands in
        // place of a URL.
        assertEquals("Listening to Welcome welcome.wav",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The options menu has no share item (shareActionEnabled is false).
        assertNull(Start.optionsMenu(podcast).findItem(R.id.share));
    }

    @Test
    public void anEpisodesDownloadShowsProgressAndStateCanBeCancelledAndItsFileDeleted() throws Exception {
        Podcast10119 podcast = open();
        Podcast10119_Episode episode = tap(podcast, 1);
        View decor = episode.getWindow().getDecorView();
        String uri = server.url("/podcast10119/ep1.wav");
        AudioCacheService cache = Device.service(AudioCacheService.class);
        // No entry of the podcast's screens starts a download (Podcast10119_Episode.downloadEnabled
        // is false), so it is asked for as the cache's callers ask for it; the server holds it back.
        server.delayMillis = 1000;
        cache.startDownload(uri, false, false);
        Device.deliver();
        // The main looper is idled on each pass so the cache's status updates are delivered while
        // the loop waits.
        while (cache.getStatus(uri) != CacheState.DOWNLOADING) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The play button's context menu offers to cancel it while it runs.
        episode.findViewById(R.id.play).showContextMenu();
        // While the download runs, the play button's menu offers only to cancel it. Cancelling
        // leaves no file on disk.
        assertEquals(java.util.Arrays.asList("Cancel download"), pick("Cancel download"));
        assertEquals("Cancelled", text(decor, R.id.status_text));
        assertTrue(!new File(cache.getFilePath(uri)).exists());

        // Asked for again, it runs to the end: its progress shows, then the downloaded state.
        server.delayMillis = 0;
        playFor(1000);
        cache.startDownload(uri, false, false);
        Device.deliver();
        // The file appears on disk from the download's worker thread, so the test waits for it in
        // real time before running the main looper.
        while (!new File(cache.getFilePath(uri)).exists()) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        List<String> shown = new ArrayList<>();
        // Tasks are run one at a time and the status is recorded after each, so intermediate
        // progress texts are seen rather than only the last one.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown.add(text(decor, R.id.status_text) + " " + episode.findViewById(R.id.download_progress).getVisibility());
        }
        Start.settle();
        // The first part arrives with the progress bar showing, the end hides it.
        assertTrue(shown.toString(), shown.contains("Downloading: 8.19 kB of 20.00 kB " + View.VISIBLE));
        assertTrue(shown.contains("Downloading: 20.00 kB of 20.00 kB " + View.GONE));
        assertEquals("Downloaded", text(decor, R.id.status_text));
        // The list shows the episode's cache state too.
        assertEquals("Episode 1 | Mar 1, 2021 | Downloaded | About episode 1", rows(podcast.getListView()).get(1));

        // The downloaded file is deleted from the context menu; a while later the status clears.
        episode.findViewById(R.id.play).showContextMenu();
        // Once downloaded, the menu offers Play and deletion. Deleting shows "Deleted" and a
        // toast.
        assertEquals(java.util.Arrays.asList("Play", "Delete downloaded file"), pick("Delete downloaded file"));
        assertEquals("Deleted", text(decor, R.id.status_text));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(cache.getFilePath(uri)).exists());
        // After 5000 ms more of clock time the "Deleted" status is cleared to empty.
        playFor(5000);
        assertEquals("", text(decor, R.id.status_text));
    }

    @Test
    public void theEpisodesTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
        Podcast10119_Episode episode = tap(open(), 1);
        View time = episode.findViewById(R.id.time_current);
        episode.findViewById(R.id.play).performClick();
        playFor(1000);
        episode.findViewById(R.id.pause).performClick();
        Start.settle();
        List<Integer> paused = new ArrayList<>();
        // Four 500 ms steps while paused alternate INVISIBLE and VISIBLE, starting with INVISIBLE.
        for (int i = 0; i < 4; i++) {
            playFor(500);
            paused.add(time.getVisibility());
        }
        assertEquals(java.util.Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), paused);
        episode.findViewById(R.id.play).performClick();
        // After play is pressed the time stays VISIBLE across both 500 ms steps.
        playFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        playFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(Device.<AudioService>service(AudioService.class).isPlaying());
    }

    @Test
    public void anAssetEpisodePlaysFromTheAppAndAnUnplayableOneShowsAnError() throws Exception {
        Podcast10119 podcast = open();
        // From here every data source, including the app's own asset file, reports 1000 ms with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Podcast10119_Episode welcome = tap(podcast, 2);
        welcome.findViewById(R.id.play).performClick();
        Start.settle();
        AudioService service = Device.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentItem().isAsset());
        // An item played from the app's files shows "Playing" rather than "Streaming".
        assertEquals("Playing", text(welcome.getWindow().getDecorView(), R.id.status_text));

        // Opening the bonus file's URL now throws an IOException, so the service ends stopped, the
        // screen shows "Error" and the play button is shown again.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url("/podcast10119/bonus.wav")),
                new IOException("not audio"));
        Podcast10119_Episode bonus = tap(podcast, 3);
        bonus.findViewById(R.id.play).performClick();
        Start.settle();
        assertTrue(service.isStopped());
        assertEquals("Error", text(bonus.getWindow().getDecorView(), R.id.status_text));
        assertEquals(View.VISIBLE, bonus.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void anEpisodesStateFollowsItsPlaybackOnItsScreenAndInTheList() throws Exception {
        Podcast10119 podcast = open();
        Podcast10119_Episode episode = tap(podcast, 1);
        View decor = episode.getWindow().getDecorView();
        episode.findViewById(R.id.play).performClick();
        Start.settle();
        episode.findViewById(R.id.pause).performClick();
        Start.settle();
        assertEquals("Paused", text(decor, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        Start.settle();
        // Resuming after a pause shows "Streaming" again, both on the screen and in the list's
        // state column.
        assertEquals("Streaming", text(decor, R.id.status_text));
        assertEquals("Episode 1 | Mar 1, 2021 | Streaming | About episode 1", rows(podcast.getListView()).get(1));
        // A null choice reads the entries of the playing row and closes the menu without acting.
        assertEquals(java.util.Arrays.asList("Pause", "Stop", "Rewind to the start", "Share"), longPress(podcast, 1, null));

        Start.menu(podcast, R.id.stop);
        // After the options menu's stop, the episode screen's status is empty while the list row
        // reads "Stopped".
        assertEquals("", text(decor, R.id.status_text));
        assertEquals("Episode 1 | Mar 1, 2021 | Stopped | About episode 1", rows(podcast.getListView()).get(1));
    }
}

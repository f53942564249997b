/*
 * Drives Audio50894_PlaylistManager as the Audio50894 screen does: each test sends explicit
 * intents with startService, and Device delivers them and runs the manager's worker thread.
 * Actions are MANAGER + "action." + name, extras use the EXTRA prefix, and replies are broadcasts
 * named MANAGER + "broadcast." + name. Results are read from three places: the latest broadcast,
 * the status that readStatus returns, and the manager's static current playlist. That playlist
 * outlives a test, so setUp clears it. The expand tests fill a template playlist from the arrays
 * that TrackArrays.arrays holds under fixed ids. The arrays can point at a LocalServer, a closed
 * port or a delayed response.
 */
package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.List;

/** The Audio50894 screen's playlist manager, started with the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class PlaylistManagerTest {
    /**
     * Ends in a dot so that an action or broadcast name can be appended, as in intent() and
     * assertBroadcast().
     */
    private static final String MANAGER = "dalneNia.bangladesh.Audio50894.PlaylistManager.";
    /**
     * Extra keys use this prefix, which carries no screen name, unlike MANAGER.
     */
    private static final String EXTRA = "dalneNia.bangladesh.PlaylistManager.extra.";
    /**
     * Lives in the app's private files; loadOfASavedPlaylist and missingBrokenOrStale write it
     * directly.
     */
    private static final String FILE = "Audio50894_playlist.json";
    /**
     * Used only as keys into TrackArrays.arrays, where expand() puts the test's arrays, and as the
     * resource-id extras of the EXPAND intent.
     */
    private static final int FILES = 0x7f990001, TITLES = 0x7f990002, DESCRIPTIONS = 0x7f990003, TYPES = 0x7f990004;

    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        // Device.start clears its service map and creates the manifest's services afresh, so each
        // test begins with a new manager instance.
        Device.start();
        Audio50894_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent intent(String action) {
        // The explicit component is what Device.deliver uses to find the service class for the
        // intent.
        return new Intent(MANAGER + "action." + action, null, app, Audio50894_PlaylistManager.class);
    }

    private void load() {
        app.startService(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        Device.idle();
    }

    /** The screen's arrays, then its settings-only playlist and EXPAND intent (Audio50894.expandPlaylist). */
    private void expand(String... files) {
        TrackArrays.arrays.put(FILES, files);
        TrackArrays.arrays.put(TITLES, new String[]{"Intro", "Radio", "Outro"});
        TrackArrays.arrays.put(DESCRIPTIONS, new String[]{"first", "the list", "last"});
        // Only the middle entry is typed "playlist", so it is the only entry to be fetched and
        // replaced by its tracks.
        TrackArrays.arrays.put(TYPES, new String[]{"asset", "playlist", "file"});
        // The manager expands the current playlist in place. It starts as the empty template,
        // which is why a cancelled expand leaves size 0.
        Audio50894_PlaylistManager.setCurrentPlaylist(template());
        app.startService(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES)
                .putExtra(EXTRA + "TITLES_RES_ID", TITLES).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES).putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private Playlist template() {
        // Repeat mode ALL_TRACKS and the owner are set here so that expandPutsTheTracks can check
        // they survive expansion.
        return new PlaylistExpander(app).setPath("Audio50894/playlist_201219_215647_50894")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlayOrder(PlayOrder.SEQUENTIAL)
                .setRepeatMode(RepeatMode.ALL_TRACKS).setOwner(Audio50894_PlaylistManager.class.getName()).build();
    }

    private static Playlist tracks(String... names) {
        String[] files = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = "http://127.0.0.1:9/" + names[i] + ".mp3";
        }
        // Uses ONE_TRACK, unlike the template, so a saved and reloaded playlist shows whether its
        // repeat mode was kept. The names serve as both titles and descriptions, and the types
        // array is empty.
        return new PlaylistExpander("Audio50894/playlist_201219_215647_50894", "Tracks")
                .setRepeatMode(RepeatMode.ONE_TRACK).addTracks(files, names, names, new String[0]).build();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private void assertBroadcast(String name, PlaylistStatus status) {
        Intent last = lastBroadcast();
        assertEquals(MANAGER + "broadcast." + name, last.getAction());
        // The STATUS extra is compared only when the broadcast carries it. The persisted status
        // from readStatus is always compared, with a null status standing for FRESH.
        if (last.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(status == null ? PlaylistStatus.FRESH : status, Audio50894_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfASavedPlaylistBroadcastsItLoadedWithItsItemsAndCurrentIndex() throws Exception {
        Playlist saved = tracks("one", "two", "three");
        saved.setCurrentIndex(1);
        // Saved straight to the file, bypassing the manager, so that LOAD alone must supply both
        // the items and current index 1.
        new PlaylistFile(saved).save(app, FILE);

        load();

        assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals(FILE, lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = Audio50894_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("three", loaded.getItem(2).getTitle());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("two", loaded.getCurrentItem().getTitle());
    }

    @Test
    public void missingBrokenOrStaleFilesAreNotLoadedAndSayWhy() throws Exception {
        // There is no file yet: setUp ran with a fresh application.
        load();
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // Truncated JSON, which yields ERROR_LOADING rather than NOT_FOUND.
            out.write("{\"timestamp\": 1, \"playlist\": {\"items\": [".getBytes());
        }
        load();
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // Valid JSON with a timestamp of 1, older than the one-day maximum age.
            out.write(("{\"timestamp\": 1, \"playlist\": " + tracks("old").toJson() + "}").getBytes());
        }
        load();
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertNull(Audio50894_PlaylistManager.getCurrentPlaylist());

        // A LOAD with no FILENAME extra is answered with the generic ERROR broadcast, not
        // PLAYLIST_NOT_LOADED.
        app.startService(intent("LOAD"));
        Device.idle();
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandPutsTheTracksOfAServedPlaylistInPlaceOfItsEntry() {
        // The length of -1 makes the first entry a STREAM. song.mp3 is relative and must resolve
        // against the playlist's own URL, with its 215-second length kept.
        server.serve("/radio.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:9/live\n#EXTINF:215,Song\nsong.mp3\n");
        expand("intro.mp3", server.url("/radio.m3u"), "http://127.0.0.1:9/outro.mp3");
        Device.idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED is the second-last broadcast and
        // PLAYLIST_SAVED the last.
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals("Audio50894/playlist_201219_215647_50894",
                sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = Audio50894_PlaylistManager.getCurrentPlaylist();
        // The count is 4: Intro, the two served tracks in place of the playlist entry, and Outro.
        assertEquals(4, expanded.size());
        assertEquals("Intro", expanded.getItem(0).getTitle());
        assertEquals(TrackType.STREAM, expanded.getItem(1).getTrackType());
        assertEquals("Live", expanded.getItem(1).getTitle());
        assertEquals(server.url("/song.mp3"), expanded.getItem(2).getUri());
        assertEquals(215, expanded.getItem(2).getDuration());
        assertEquals("Outro", expanded.getItem(3).getTitle());
        assertEquals(RepeatMode.ALL_TRACKS, expanded.getRepeatMode());
        assertEquals(Audio50894_PlaylistManager.class.getName(), expanded.getOwner());
    }

    @Test
    public void expandOfAnUnreachablePlaylistReportsAnError() throws Exception {
        int closedPort;
        // Binds any free port and closes it when the try block ends, so nothing listens there when
        // the expand connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        expand("intro.mp3", "http://127.0.0.1:" + closedPort + "/radio.m3u", "outro.mp3");
        Playlist before = Audio50894_PlaylistManager.getCurrentPlaylist();
        Device.idle();

        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertEquals(before.getId(), lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A failed expand leaves the current playlist as the very same instance.
        assertSame(before, Audio50894_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveThenLoadGivesAnEqualPlaylist() {
        Playlist playlist = tracks("a", "b", "c", "d", "e");
        playlist.setPlayOrder(PlayOrder.SHUFFLE);
        playlist.setCurrentIndex(3);
        // Shuffling from current index 3 gives an order that the round trip must keep; the
        // assertions at the end check it with hasSameOrder.
        playlist.shuffle();
        Audio50894_PlaylistManager.setCurrentPlaylist(playlist);
        app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        Device.idle();
        assertBroadcast("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        // Cleared so that the playlist checked afterwards can only have come from the file.
        Audio50894_PlaylistManager.setCurrentPlaylist(null);
        load();

        Playlist loaded = Audio50894_PlaylistManager.getCurrentPlaylist();
        assertNotSame(playlist, loaded);
        assertEquals(playlist, loaded);
        assertTrue(loaded.hasSameOrder(playlist));
    }

    @Test
    public void cancelDuringExpandStopsIt() throws Exception {
        // Each response waits 2000 ms, which leaves the test time to cancel while the fetch is
        // still in progress.
        server.delayMillis = 2000;
        server.serve("/radio.m3u", "audio/x-mpegurl", "song.mp3\n");
        expand("intro.mp3", server.url("/radio.m3u"), "outro.mp3");
        long start = System.currentTimeMillis();
        // Only hands over the EXPAND intent. The work runs on the manager's own worker thread
        // while this thread polls isExpanding.
        Device.deliver();
        while (!Audio50894_PlaylistManager.isExpanding(app)) {
            Thread.sleep(10);
        }
        Thread.sleep(200);

        app.startService(intent("CANCEL"));
        Device.idle();

        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The limit of 1500 ms is below the server's 2000 ms delay, so the cancel must have cut
        // the fetch short.
        assertTrue(System.currentTimeMillis() - start < 1500);
        assertEquals(0, Audio50894_PlaylistManager.getCurrentPlaylist().size());

        // The cancel stopped the manager; the next one gets a cancel before its expand is handled,
        // which is reported once, as a cancel.
        Device.recreate(Audio50894_PlaylistManager.class);
        // Counted after recreate, so only broadcasts from the second expand and cancel pair are
        // compared.
        int before = shadowOf(app).getBroadcastIntents().size();
        expand("intro.mp3", "outro.mp3");
        app.startService(intent("CANCEL"));
        Device.idle();
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().size());
    }
}

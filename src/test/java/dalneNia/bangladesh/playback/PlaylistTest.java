/*
 * Tests Playlist rules directly, without the manager service. Playlists are built with
 * PlaylistExpander. Resource-id lookups read the arrays put in TrackArrays.arrays. Remote PLS and
 * RSS bodies come from a LocalServer opened inside the test that needs them.
 */
package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the screens and the player rest on: expandability, indexes, order, equality, formats. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(PlaylistBuildMode mode, String... uris) {
        // Each URI doubles as its title, with no descriptions or track types.
        return new PlaylistExpander("Audio50868/playlist", null).setBuildMode(mode)
                .addTracks(uris, uris, new String[0], new String[0]).build();
    }

    @Test
    public void onlyRemotePlaylistsAndFeedsMakeAPlaylistExpandable() {
        // The files array goes under id 1 and the types arrays under 2 to 4. isExpandable takes
        // the types id before the files id.
        TrackArrays.arrays.put(1, new String[]{"a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/c.m3u"});
        TrackArrays.arrays.put(2, new String[]{"asset", "file", ""});
        TrackArrays.arrays.put(3, new String[]{"asset", "file", "stream"});
        TrackArrays.arrays.put(4, new String[]{"asset", "podcast", "stream"});
        // Here the remote .m3u entry has an empty type.
        assertTrue(Playlist.isExpandable(app, 2, 1));
        // The same .m3u entry typed "stream" makes nothing expandable; a remote .mp3 typed "file"
        // does not either.
        assertFalse(Playlist.isExpandable(app, 3, 1));
        // A remote .mp3 typed "podcast" is enough to make the playlist expandable.
        assertTrue(Playlist.isExpandable(app, 4, 1));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndBuildModes() {
        Playlist p = playlist(PlaylistBuildMode.AUTOMATIC, "a", "b", "c");
        // A new playlist has no current track.
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(0, p.moveToNext(TrackAdvance.AUTOMATIC));
        // Previous from index 0 wraps to the last index, 2.
        assertEquals(2, p.moveToPrevious());
        // With the repeat mode the expander leaves, an automatic advance past the end returns -1.
        // The current index stays 2.
        assertEquals(-1, p.moveToNext(TrackAdvance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // A manual advance wraps from 2 to 0 even where the automatic one stopped.
        assertEquals(0, p.moveToNext(TrackAdvance.MANUAL));
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats the current track on an automatic advance but not on a manual one.
        assertEquals(0, p.moveToNext(TrackAdvance.AUTOMATIC));
        assertEquals(1, p.moveToNext(TrackAdvance.MANUAL));
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        assertEquals(0, p.moveToNext(TrackAdvance.AUTOMATIC));
        // An index outside 0..2 leaves no current track.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());

        Playlist episodes = playlist(PlaylistBuildMode.MANUAL, "a", "b");
        episodes.setCurrentIndex(0);
        // A MANUAL build mode never advances automatically, even with a next track present.
        assertEquals(-1, episodes.moveToNext(TrackAdvance.AUTOMATIC));
        assertEquals(1, episodes.moveToNext(TrackAdvance.MANUAL));
    }

    @Test
    public void shuffleStartsFromTheCurrentTrackAndVisitsEveryTrackOnce() throws Exception {
        Playlist p = playlist(PlaylistBuildMode.AUTOMATIC, "a", "b", "c", "d", "e", "f");
        p.setCurrentIndex(4);
        p.setPlayOrder(PlayOrder.SHUFFLE);
        p.shuffle();
        boolean[] seen = new boolean[6];
        // Index 4 is current before shuffling, so it must not come up again. The remaining five
        // advances must each reach a different unvisited track, and a sixth returns -1.
        seen[4] = true;
        for (int i = 0; i < 5; i++) {
            int next = p.moveToNext(TrackAdvance.AUTOMATIC);
            assertFalse(seen[next]);
            seen[next] = true;
        }
        assertEquals(-1, p.moveToNext(TrackAdvance.AUTOMATIC));

        // The shuffled order survives a JSON round trip.
        assertTrue(Playlist.fromJson(p.toJson()).hasSameOrder(p));
        assertFalse(playlist(PlaylistBuildMode.AUTOMATIC, "a", "b", "c", "d", "e", "f").hasSameOrder(p));
    }

    @Test
    public void equalityAndLookupsKeepTheCurrentTrackAcrossPlaylists() throws Exception {
        Playlist p = playlist(PlaylistBuildMode.AUTOMATIC, "a", "b", "c");
        p.setCurrentIndex(1);
        Playlist copy = Playlist.fromJson(p.toJson());
        assertEquals(p, copy);
        // Equality ignores the player state but not the current index.
        copy.setPlayerState(PlayerState.Playing);
        assertEquals(p, copy);
        copy.setCurrentIndex(2);
        assertNotEquals(p, copy);
        // isSamePlaylist still matches after the index changes; a playlist with another id does
        // not.
        assertTrue(p.isSamePlaylist(copy));
        assertFalse(p.isSamePlaylist(new PlaylistExpander("other", null).build()));

        Playlist longer = playlist(PlaylistBuildMode.AUTOMATIC, "x", "a", "b", "c");
        // Lookups work across playlists: p's current item, "b", sits at index 2 in the longer
        // list.
        assertEquals(2, longer.indexOf(p.getCurrentItem()));
        assertEquals(3, longer.indexOfUri("c"));
        assertTrue(AudioItem.isSame(p.getItem(0), longer.getItem(1)));
        assertFalse(AudioItem.isSame(AudioItem.empty(), p.getItem(0)));
    }

    @Test
    public void plsAndPodcastFeedsExpandInPlace() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Entries are listed File2 first, but the result is ordered by entry number. Length -1
            // makes entry 2 a STREAM, and the relative one.mp3 resolves against the server.
            server.serve("/radio.pls", "audio/x-scpls", "[playlist]\nFile2=http://127.0.0.1:9/two\nTitle2=Two\n"
                    + "Length2=-1\nFile1=one.mp3\nTitle1=One\nLength1=60\nNumberOfEntries=2\n");
            // The second item has no enclosure and yields no track, so the feed contributes one.
            server.serve("/feed.rss", "application/rss+xml", "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                    + "<channel><title>Show</title><item><title>Ep 1</title><description>First</description>"
                    + "<pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><itunes:author>Host</itunes:author>"
                    + "<itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://127.0.0.1:9/ep1.mp3\" "
                    + "type=\"audio/mpeg\"/></item><item><title>No audio</title></item></channel></rss>");
            Playlist p = new PlaylistExpander("Podcast10119/podcast", null).addTracks(
                    new String[]{server.url("/radio.pls"), "a.mp3", server.url("/feed.rss")},
                    new String[]{"Radio", "A", "Feed"}, new String[]{"", "", "feed"},
                    new String[]{"playlist", "asset", "podcast"}).build();

            // The total of 4 is two PLS tracks, the asset, and one feed episode, each in its
            // entry's place.
            assertEquals(4, p.size());
            assertEquals(server.url("/one.mp3"), p.getUriAt(0));
            assertEquals(60, p.getItem(0).getDuration());
            assertEquals(TrackType.STREAM, p.getItem(1).getTrackType());
            assertEquals("A", p.getItem(2).getTitle());
            AudioItem episode = p.getItem(3);
            assertEquals("Ep 1", episode.getTitle());
            assertEquals("First", episode.getDescription());
            // The episode's artist comes from the author tag and its album from the channel title.
            assertEquals("Host", episode.getArtist());
            assertEquals("Show", episode.getAlbum());
            // A duration of 1:02:03 is 3600 + 120 + 3 = 3723 seconds.
            assertEquals(3723, episode.getDuration());
            // The year is taken from the item's pubDate.
            assertEquals("2024", episode.getYear());
            assertTrue(episode.isDownloadable());
        }
    }
}

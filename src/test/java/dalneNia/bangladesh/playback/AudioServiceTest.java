/*
 * Exercises the playback service as the screens use it: a bound instance gets a playlist and
 * options, then commands arrive as started-service intents. The test then checks both the
 * service's getters and the broadcasts that a registered receiver records. Tracks are served by a
 * local server and given durations through the shadow media player. Simulated time is advanced on
 * the main looper, so positions move and tracks end without real waiting. The podcast test also
 * starts the audio cache service, so that one player type can play the cached copy of an episode.
 */
package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService started, bound and driven with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length of each playable track in milliseconds; playing for this long runs a track to its
     * end.
     */
    private static final int LENGTH = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; states() and last() read it, and nothing clears it during a
     * test.
     */
    private final List<Intent> received = new ArrayList<>();
    private LocalServer server;
    /**
     * Assigned in the connection callback; bind() idles the device after binding, before any test
     * uses it.
     */
    private AudioService service;

    @Before
    public void bind() throws Exception {
        server = new LocalServer();
        Device.start();
        // A screen's receiver, registered as the screens register theirs.
        IntentFilter filter = new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("dalneNia.bangladesh.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        // Player type 0, the same type playTrack selects.
        Intent start = new Intent("dalneNia.bangladesh.audio.action.START", null, app, AudioService.class);
        start.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
        app.bindService(start, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Device.idle();
    }

    @After
    public void close() {
        server.close();
    }

    /** Tracks served from the local server; those named "bad" are not playable media. */
    private Playlist playlist(String... names) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            // The body is only the name; what the player sees comes from the media info registered
            // next, keyed by the URL.
            String url = server.serve("/" + name + ".mp3", "audio/mpeg", name).url("/" + name + ".mp3");
            // Tracks named "bad" get no media info, and the tests expect them to fail to play.
            if (!name.startsWith("bad")) {
                // Each playable track is 10000 ms long, with no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            }
            items.add(new AudioItem(name, null, url, TrackType.FILE));
        }
        return new Playlist("Test/playlist", "Test", "Audio50894", PlaylistBuildMode.AUTOMATIC, PlayOrder.SEQUENTIAL,
                RepeatMode.OFF, items);
    }

    /** What a screen does to play a track from its list. */
    private void playTrack(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        service.setPlayerType(0);
        // With resume off, a newly chosen track starts from zero, as a music screen's list click
        // does.
        service.setResumeEnabled(false);
        send(service.getPlayAction(), index);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index sends no TRACK_INDEX extra; pause, stop, next and previous are sent
        // this way.
        if (index >= 0) {
            intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", index);
        }
        app.startService(intent);
        // Idling after each intent makes its state changes and broadcasts visible to the next
        // assertion.
        Device.idle();
    }

    private void playFor(long millis) {
        // Advances the simulated clock, so positions move by exactly this many milliseconds and a
        // track ends once its length is passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Device.idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            // Collects the STATE extra of every STATE_CHANGED broadcast in order, so a test can
            // assert the whole sequence since setUp.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("dalneNia.bangladesh.extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String action) {
        // Keeps the last match, so the most recent broadcast of that action is returned; null if
        // there is none.
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals("dalneNia.bangladesh.broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeSeekStop() {
        playTrack(playlist("one", "two"), 1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra("dalneNia.bangladesh.extra.TRACK_INDEX", -1));
        assertEquals("two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT"));
        assertEquals(LENGTH, service.getDuration());

        playFor(2000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Two seconds of simulated time from position 0 gives 2000 at the pause.
        assertEquals(2000, service.getPosition());
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0));

        service.seekTo(6000);
        Device.idle();
        assertEquals(6000, last("POSITION_CHANGED").getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0));
        // The play button resumes the paused track where it is.
        send(service.getPlayAction(), 1);
        playFor(1000);
        assertTrue(service.isPlaying());
        // 6000 after the seek plus 1000 played gives 7000.
        assertEquals(7000, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports -1 rather than its last position.
        assertEquals(-1, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // The last POSITION_CHANGED names the current item's URI in its FILE extra.
        assertEquals(service.getCurrentItem().getUri(), last("POSITION_CHANGED").getStringExtra("dalneNia.bangladesh.extra.FILE"));
    }

    /** Index played after each step: NEXT, PREVIOUS, or the end of the track. */
    private int step(String action) {
        // A null action lets the track run out: playing for LENGTH passes its end.
        if (action == null) {
            playFor(LENGTH);
        } else {
            send(action, -1);
        }
        // -1 stands for stopped, so one list can mix track indexes with the stopped outcome.
        return service.isStopped() ? -1 : service.getTrackIndex();
    }

    @Test
    public void nextPreviousAndEndOfTrackFollowPlayOrderAndRepeatMode() throws Exception {
        Playlist playlist = playlist("a", "b", "c");
        playTrack(playlist, 0);
        // From track 0 the steps give: NEXT to 1, PREVIOUS to 0, PREVIOUS wraps to 2, NEXT wraps
        // to 0, two track ends reach 1 and then 2, and the end of track 2 stops.
        String next = service.getNextAction();
        String previous = service.getPreviousAction();
        // Repeat off: NEXT and PREVIOUS wrap around, the end of a track plays the next, the last stops.
        assertEquals(Arrays.asList(1, 0, 2, 0, 1, 2, -1), Arrays.asList(step(next), step(previous), step(previous),
                step(next), step(null), step(null), step(null)));

        // One-track repeat replays track 1 at each end, but NEXT still moves on to 2.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        playTrack(playlist, 1);
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(step(null), step(null), step(next)));

        // All-tracks repeat, continuing from track 2: its end wraps to 0, and the next end gives
        // 1.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(step(null), step(null)));

        // Shuffle: the end of each track plays the one the playlist's shuffled order names next.
        Playlist shuffled = playlist("s0", "s1", "s2", "s3", "s4", "s5");
        shuffled.setPlayOrder(PlayOrder.SHUFFLE);
        shuffled.setRepeatMode(RepeatMode.ALL_TRACKS);
        playTrack(shuffled, 0);
        // Shuffled after playback has started and before the JSON copy, so the copy holds the
        // order the service is expected to follow.
        shuffled.shuffle();
        // The copy advances on its own and leaves the playlist handed to the service untouched.
        Playlist expected = Playlist.fromJson(shuffled.toJson());
        // Seven track ends over six tracks, so with all-tracks repeat the order wraps around once.
        for (int i = 0; i < 7; i++) {
            assertEquals(expected.moveToNext(TrackAdvance.AUTOMATIC), step(null));
        }
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
    }

    @Test
    public void unplayableTrackBroadcastsErrorAndServiceStaysUsable() {
        Playlist playlist = playlist("bad", "good");
        playTrack(playlist, 0);
        // The failed track leaves the service stopped, with an ERROR message naming the track.
        assertTrue(service.isStopped());
        assertEquals("Unable to play bad", last("ERROR").getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE"));

        playTrack(playlist, 1);
        assertTrue(service.isPlaying());
        assertEquals("good", service.getNowPlayingText());
    }

    @Test
    public void podcastPlayerPlaysTheCachedFileAndResumesAStoppedEpisode() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Playlist playlist = playlist("episode", "other");
        String url = playlist.getUriAt(0);
        // "Download" from a podcast screen's context menu puts the episode into the audio cache.
        Intent download = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        app.startService(download.putExtra("dalneNia.bangladesh.extra.FROM_URI", url));
        Device.idle();
        // The download was started as a plain intent, so the instance is fetched from Device to
        // check the result.
        AudioCacheService cache = Device.service(AudioCacheService.class);
        assertTrue(cache.isCached(url));
        // The cached file can be played while opening the original URL throws, so under player
        // type 2 playback can succeed only from the cached copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not the cached file"));

        service.setPlaylist(playlist);
        service.setPlayerType(2);
        service.setResumeEnabled(true);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Not streaming confirms that the local file was used.
        assertFalse(service.isStreaming());
        // STATE_CHANGED reports the player type the service was set to.
        assertEquals(2, last("STATE_CHANGED").getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0));
        playFor(3000);
        send(service.getStopAction(), -1);
        // With resume on, stopping and then playing the same episode picks up at 3000.
        send(service.getPlayAction(), 0);
        assertEquals(3000, service.getPosition());

        send(service.getPlayAction(), 1);
        // Track 1 was never downloaded, so it streams.
        assertTrue(service.isStreaming());
        playFor(2000);
        // A music screen's list click starts its track over.
        send(service.getStopAction(), -1);
        // playTrack switches to type 0 with resume off, so track 1 starts at zero.
        playTrack(playlist, 1);
        assertEquals(0, service.getPosition());

        // The episode's play button resumes the paused episode where its seek bar stands; the
        // track played after it starts from the beginning.
        service.setPlayerType(2);
        service.setResumeEnabled(true);
        send(service.getPauseAction(), -1);
        // SEEK_TO sets where the resumed episode starts.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", 1).putExtra("dalneNia.bangladesh.extra.SEEK_TO", 4000));
        Device.idle();
        assertEquals(4000, service.getPosition());
        // Episode 0 was stopped at 3000 earlier, yet after another track has played it starts at
        // zero.
        send(service.getPlayAction(), 0);
        assertEquals(0, service.getPosition());

        // The last episode played to its end starts over when it is played again.
        send(service.getPlayAction(), 1);
        // Runs past the 10000 ms end, which leaves the service stopped.
        playFor(LENGTH);
        assertTrue(service.isStopped());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
    }
}

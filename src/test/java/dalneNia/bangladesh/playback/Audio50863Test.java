package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio50863 screen, opened from its cell on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class Audio50863Test {
    private static final int LENGTH = 10000;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.serve("/audio50863/afternoon.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:5,Tea Time\none.wav\n"
                + "#EXTINF:5,Evening Bells\ntwo.wav\n");
        // The track list names this test's server (its port changes each run).
        TrackArrays.arrays.put(R.array.Audio50863_track_files, new String[] {"silence.wav",
                server.url("/audio50863/birds.wav"), server.url("/audio50863/riverside"),
                server.url("/audio50863/afternoon.m3u")});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    @After
    public void tearDown() {
        server.close();
        TrackArrays.arrays.clear();
    }

    /** Taps the screen's cell on the home screen and runs the screen it starts. */
    private static Audio50863 open() throws Exception {
        Activity home = Start.launch();
        GridView grid = home.findViewById(R.id.gridview);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Audio50863.class.getName());
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Audio50863 screen = Robolectric.buildActivity(Audio50863.class, started).setup().get();
        Start.settle();
        return screen;
    }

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
        assertEquals(Arrays.asList("Morning Hush / One second of quiet, bundled with the app",
                "Garden Birds / A recording from the web", "Riverside Radio / Live from the riverside",
                "Tea Time / The tracks of the afternoon set", "Evening Bells / The tracks of the afternoon set"),
                rows(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
    }

    private static Menu optionsMenu(Activity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    private static void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Start.settle();
    }

    private static void playFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Start.settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Title, current time, total time, and the activated (current) rows of the list. */
    private static String shown(Audio50863 screen) {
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
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("Morning Hush 0:00/0:10 [0] playing", shown(screen));
        playFor(2000);
        assertEquals("Morning Hush 0:02/0:10 [0] playing", shown(screen));

        tap(screen, R.id.pause);
        assertEquals("Morning Hush 0:02/0:10 [0] not playing", shown(screen));
        tap(screen, R.id.play);
        playFor(1000);
        assertEquals("Morning Hush 0:03/0:10 [0] playing", shown(screen));

        tap(screen, R.id.next);
        assertEquals("Garden Birds 0:00/0:10 [1] playing", shown(screen));
        tap(screen, R.id.prev);
        assertEquals("Morning Hush 0:00/0:10 [0] playing", shown(screen));

        // The user drags the seek bar's thumb to 6 s.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Start.settle();
        assertEquals("Morning Hush 0:06/0:10 [0] playing", shown(screen));
        assertEquals(6000, seekBar.getProgress());

        optionsMenu(screen).performIdentifierAction(R.id.stop, 0);
        Start.settle();
        assertEquals(" 0:00/0:10 [0] not playing", shown(screen));
    }
}

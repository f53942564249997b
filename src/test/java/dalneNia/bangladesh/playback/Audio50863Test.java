package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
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
}

package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Audio92949 screen, opened from its cell on the home screen. Its track arrays name URLs on
 * 127.0.0.1:18949, the port this test's LocalServer binds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio92949Test {
    private static final String BASE = "/audio92949/";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Activity home;
    private ActivityController<Audio92949> screen;

    @Before
    public void setUp() throws Exception {
        byte[] wav;
        try (InputStream in = app.getAssets().open("Audio92949/playlist_201219_215647_92949/silence.wav")) {
            wav = in.readAllBytes();
        }
        server = new LocalServer(18949).serve(BASE + "evening.wav", "audio/wav", wav)
                .serve(BASE + "nightsong.wav", "audio/wav", wav)
                .serve(BASE + "nightmix.m3u", "audio/x-mpegurl",
                        "#EXTM3U\n#EXTINF:-1,Night Radio\nnightradio\n#EXTINF:95,Night Song\nnightsong.wav\n");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        home = Start.launch();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Taps the screen's cell on the home screen and lets the app settle. */
    private Audio92949 open() throws InterruptedException {
        GridView grid = home.findViewById(R.id.gridview);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Audio92949.class.getName());
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio92949.class, intent).setup();
        Start.settle();
        return screen.get();
    }

    private static List<String> rows(Audio92949 activity) {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.description_text)).getText());
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsPlaylistControlsAndBackground() throws Exception {
        Audio92949 activity = open();
        assertEquals(Arrays.asList("Quiet Start / One second of silence, bundled with the app",
                "Evening Walk / A recording from the web", "Harbour Radio / Live from the harbour",
                "Night Radio / The tracks of the night mix playlist",
                "Night Song / The tracks of the night mix playlist"), rows(activity));
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_total));
        assertNotNull(((ImageView) activity.findViewById(R.id.background_image)).getDrawable());
    }

    private static Menu optionsMenu(Activity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Taps a control, or an options menu item when the controls have no such view. */
    private static void tap(Activity activity, int id) throws InterruptedException {
        View view = activity.findViewById(id);
        if (view != null) {
            view.performClick();
        } else {
            optionsMenu(activity).performIdentifierAction(id, 0);
        }
        Start.settle();
    }

    /** The status text, current and total time, and the activated (current) row. */
    private static String controls(Audio92949 activity) {
        ListView list = activity.getListView();
        int current = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                current = i;
            }
        }
        return text(activity, R.id.track_title) + " " + text(activity, R.id.time_current) + "/"
                + text(activity, R.id.time_total) + " row " + current
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " playing" : "");
    }

    @Test
    public void playsPausesResumesSeeksStepsAndStopsThroughAudioService() throws Exception {
        Audio92949 activity = open();
        ListView list = activity.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Start.settle();
        assertEquals("Quiet Start 0:00/0:10 row 0 playing", controls(activity));

        tap(activity, R.id.pause);
        assertEquals("Quiet Start 0:00/0:10 row 0", controls(activity));
        tap(activity, R.id.play);
        assertEquals("Quiet Start 0:00/0:10 row 0 playing", controls(activity));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Start.settle();
        assertEquals("Quiet Start 0:04/0:10 row 0 playing", controls(activity));

        tap(activity, R.id.next);
        assertEquals("Evening Walk 0:00/0:10 row 1 playing", controls(activity));
        tap(activity, R.id.prev);
        assertEquals("Quiet Start 0:00/0:10 row 0 playing", controls(activity));
        tap(activity, R.id.stop);
        assertEquals(" 0:00/0:10 row 0", controls(activity));
    }
}

/*
 * Runs one test per Audio screen named in screens(), checking the "go to current track" menu item
 * on each. Each screen's track list is replaced through the static TrackArrays.arrays map, keyed
 * by resource id, with entries on a LocalServer. A track from another screen is started from the
 * home activity, then the screen under test is opened. Its menu must first toast that no track is
 * playing. After one of the screen's own rows is played and the list scrolled away, the same menu
 * must scroll the list back to that row with no toast.
 */
package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.ListActivity;
import android.os.Environment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** "Go to current track" of the options menu, on each Audio screen opened from its home cell. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class GotoCurrentTrackTest {
    /**
     * An extended M3U body of eight titled 60-second tracks, served at /list.m3u and named as the
     * last entry of each served track list in serveTracks.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:60,One\none.mp3\n#EXTINF:60,Two\ntwo.mp3\n"
            + "#EXTINF:60,Three\nthree.mp3\n#EXTINF:60,Four\nfour.mp3\n#EXTINF:60,Five\nfive.mp3\n"
            + "#EXTINF:60,Six\nsix.mp3\n#EXTINF:60,Seven\nseven.mp3\n#EXTINF:60,Eight\neight.mp3\n";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each name must be both a class in this package (see open) and the prefix of an R.array
        // field "<name>_track_files" (see serveTracks).
        return Arrays.asList(new Object[][] {{"Audio50856"}, {"Audio50863"}, {"Audio50868"}, {"Audio50869"},
                {"Audio50892"}, {"Audio50894"}, {"Audio50951"}, {"Audio92949"}, {"Audio99197"}});
    }

    private final String screenName;
    private final LocalServer server;

    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, which
     * tearDown closes.
     */
    public GotoCurrentTrackTest(String screenName) throws Exception {
        this.screenName = screenName;
        server = new LocalServer().serve("/list.m3u", "audio/x-mpegurl", M3U);
    }

    @After
    public void tearDown() {
        // The map is static and would otherwise carry one test's arrays into the next.
        TrackArrays.arrays.clear();
        server.close();
    }

    /** The screen's track list, its entries on the test's server; the first, an asset, as it is. */
    private void serveTracks(String screen) throws Exception {
        // Reads the static R.array field by reflection to get the array's resource id. A screen
        // with no such array fails here with NoSuchFieldException.
        int files = R.array.class.getField(screen + "_track_files").getInt(null);
        String asset = RuntimeEnvironment.getApplication().getResources().getStringArray(files)[0];
        // /a and /b are never served, so LocalServer answers them with 404; only /list.m3u has a
        // body.
        TrackArrays.arrays.put(files, new String[] {asset, server.url("/a"), server.url("/b"), server.url("/list.m3u")});
    }

    private static ListActivity open(Activity home, String screen) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(GotoCurrentTrackTest.class.getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        return (ListActivity) Start.openFromHome(home, type).get();
    }

    private static void play(ListView list, int row) throws Exception {
        // getChildAt counts visible children, so row is also the adapter position only while the
        // list is scrolled to its top.
        list.performItemClick(list.getChildAt(row), row, row);
        Start.settle();
    }

    /**
     * Another screen's track plays (Audio50856 starts its first track when it opens on a stopped
     * player, so this is the case where none of its own tracks plays).
     */
    @Test
    public void selectsThePlayingRowElseSaysNoTrackIsPlaying() throws Exception {
        // The other screen must differ from the one under test, so Audio50868 takes Audio50863 as
        // its partner.
        String other = screenName.equals("Audio50868") ? "Audio50863" : "Audio50868";
        serveTracks(screenName);
        serveTracks(other);
        // Every media source reports 10000 ms of duration and no preparation delay, so a clicked
        // track can prepare and play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = Start.launch();
        // Row 0 of the other screen plays a track that no row of the screen under test holds.
        play(open(home, other).getListView(), 0);
        ListActivity screen = open(home, screenName);
        ListView list = screen.getListView();
        Start.menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Without this reset, the earlier toast would make the assertNull below fail.
        ShadowToast.reset();
        play(list, 4);
        // Moving the selection past row 4 means that a first visible position of 4 afterwards can
        // only come from the menu action.
        list.setSelection(10);
        Start.settle();
        Start.menu(screen, R.id.goto_current_track);
        assertEquals(4, list.getFirstVisiblePosition());
        assertNull(ShadowToast.getLatestToast());
    }
}

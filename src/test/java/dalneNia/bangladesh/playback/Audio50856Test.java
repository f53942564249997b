package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class Audio50856Test {
    private static final int LENGTH = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.serve("/talk.wav", "audio/wav", new byte[64])
                .serve("/stations.m3u", "audio/x-mpegurl", "#EXTINF:-1,Night Station\nnight\n#EXTINF:120,Evening News\nnews.wav\n")
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song Title</body></html>");
        TrackArrays.arrays.clear();
        TrackArrays.arrays.put(R.array.Audio50856_track_files, new String[] {"silence.wav",
                server.url("/talk.wav"), server.url("/live"), server.url("/stations.m3u")});
        Audio50856_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    @After
    public void tearDown() {
        server.close();
        TrackArrays.arrays.clear();
    }

    /** Taps the screen's cell on the home screen and lets the opened screen settle. */
    private Audio50856 open() throws Exception {
        Activity home = Start.launch();
        GridView grid = home.findViewById(R.id.gridview);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Audio50856.class.getName());
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Audio50856 screen = Robolectric.buildActivity(Audio50856.class, intent).setup().get();
        Start.settle();
        return screen;
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getVisibility() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void probe() throws Exception {
        Audio50856 screen = open();
        print(screen.findViewById(R.id.contentLayout), "");
        System.out.println("count " + screen.getListAdapter().getCount());
        try { android.content.res.AssetFileDescriptor afd = app.getAssets().openFd("Audio50856/playlist_201219_215647_50856/silence.wav");
            System.out.println("afd " + afd + " " + afd.getStartOffset() + " " + afd.getLength());
            android.media.MediaPlayer mp = new android.media.MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            System.out.println("ds ok");
        } catch (Exception e) { e.printStackTrace(System.out); }
        System.out.println("service " + screen.audioService + " state " + (screen.audioService == null ? null : screen.audioService.getState()));
    }
}

/*
 * Drives the audio cache service in Robolectric against a local HTTP server, checking downloading,
 * cancelling, deleting, failing downloads and reloading the cache index. Each test gets the
 * service through bind(), which clears the recorded broadcasts, binds with the START action and
 * waits for the LOADED broadcast. Downloads are then started by a separate startService intent, as
 * a screen would send it. A receiver registered in setUp records every cache and downloader
 * broadcast in order. last() and await() read that list, so an assertion about a broadcast sees
 * only what arrived since the most recent bind.
 */
package dalneNia.bangladesh.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The audio cache through its real services, bound and started as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Name handed to loadCache on every bind, so a service created again later reads back the same
     * index.
     */
    private static final String CACHE_FILE = "Audio50894_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order; bind() clears it and last() searches it from the
     * end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * 20000 bytes, so the final PROGRESS broadcast is expected to report 20000 both as progress
     * and as total.
     */
    private final byte[] track = new byte[20000];
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Fills a repeating pattern so a shifted or truncated copy fails the byte comparison; for
        // example index 9 gives 279, stored as the byte 23.
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) (i * 31);
        }
        // /track.mp3 serves the audio bytes, and /page.mp3 serves HTML under an .mp3 name for the
        // content type check; other paths, such as /missing.mp3, are expected to answer 404.
        server = new LocalServer().serve("/track.mp3", "audio/mpeg", track)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
        IntentFilter filter = new IntentFilter();
        // Each action is the shared prefix plus a name, so these strings must stay in step with
        // the ones the services broadcast.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
                "LOADED", "STATUS_CHANGE", "ERROR", "CANCELLED"}) {
            filter.addAction("dalneNia.bangladesh.AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction("dalneNia.bangladesh.FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered as not exported, so only broadcasts from inside the app reach this list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        Device.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Binds the cache as a screen's CacheServiceConnection does: bind with START, then load its file. */
    private AudioCacheService bind() {
        // One-slot array because the anonymous connection cannot assign a local variable; it is
        // filled only when the connection arrives.
        AudioCacheService[] bound = new AudioCacheService[1];
        // Cleared before binding so the LOADED broadcast awaited below comes from this bind and
        // not from an earlier one.
        broadcasts.clear();
        app.bindService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound[0] = (AudioCacheService) ((ServiceBinder) binder).getService();
                        // bind() returns only after a LOADED broadcast, which it awaits after this
                        // call; a bound service that never loads makes bind() fail in await.
                        bound[0].loadCache(CACHE_FILE);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        await(() -> last("AudioCache.broadcast.LOADED") != null);
        return bound[0];
    }

    /** A screen's "download" menu item while the cache is not bound. */
    private void startDownload(String url) {
        // Goes through startService and not through the bound instance, so the download follows
        // the intent path; autoplay is off.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    }

    /**
     * Returns only once the status reads DOWNLOADED, so callers can read the file path at once.
     */
    private AudioCacheService download(String url) {
        AudioCacheService cache = bind();
        startDownload(url);
        await(() -> cache.getStatus(url) == CacheState.DOWNLOADED);
        return cache;
    }

    /**
     * Newest match wins. The argument is the part after the shared prefix, for example
     * "AudioCache.broadcast.LOADED"; returns null when none has arrived.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals("dalneNia.bangladesh." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) {
        await(condition, Device::idle);
    }

    /** Runs the device (or only part of it) until the condition holds. */
    private static void await(BooleanSupplier condition, Runnable step) {
        // At most 500 rounds with a 10 ms pause each, about five seconds beyond the steps
        // themselves; the final assertion fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            step.run();
            try {
                // The pause lets threads outside the stepped looper make progress between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @Test
    public void downloadsTrackIntoCache() throws Exception {
        String url = server.url("/track.mp3");
        AudioCacheService cache = download(url);

        // The final progress report must cover the whole track and must arrive before DOWNLOADED.
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(track.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(track.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertTrue(broadcasts.indexOf(progress) < broadcasts.indexOf(last("AudioCache.broadcast.DOWNLOADED")));
        assertTrue(cache.isCached(url));
        assertEquals("Downloaded", cache.getStatus(url).getLabel(app));
        // The DOWNLOADED broadcast must name the path the cache reports, and that file must hold
        // exactly the served bytes.
        File file = new File(cache.getFilePath(url));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelsDownloadInProgress() throws Exception {
        String url = server.url("/track.mp3");
        AudioCacheService cache = bind();
        // A one-second server delay keeps the download running long enough to be cancelled while
        // it is DOWNLOADING.
        server.delayMillis = 1000;
        startDownload(url);
        // Only the main looper runs here, so the downloader's worker is not waited for
        await(() -> cache.getStatus(url) == CacheState.DOWNLOADING, () -> {
            Device.deliver();
            shadowOf(Looper.getMainLooper()).idle();
        });
        cache.cancelDownload(url);
        // Back to full device steps, so the cancellation runs through and its broadcasts arrive.
        await(() -> cache.getStatus(url) == CacheState.CANCELLED);

        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the finished file nor a .part file may remain after cancelling.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void deletesCachedTrack() {
        String url = server.url("/track.mp3");
        AudioCacheService cache = download(url);
        File file = new File(cache.getFilePath(url));

        // deleteItem returns true at once; the DELETED broadcast is awaited afterwards, and the
        // status then falls back to READY.
        assertTrue(cache.deleteItem(url));
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertEquals(url, last("AudioCache.broadcast.DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void cacheIndexSurvivesServiceRestart() {
        String url = server.url("/track.mp3");
        AudioCacheService first = download(url);
        String path = first.getFilePath(url);

        // The new service instance can know the track only by reading CACHE_FILE again through the
        // loadCache call in bind().
        Device.recreate(AudioCacheService.class);
        Device.idle();
        AudioCacheService second = bind();

        assertTrue(second != first);
        assertTrue(second.isCached(url));
        assertEquals(CacheState.DOWNLOADED, second.getStatus(url));
        assertEquals(path, second.getFilePath(url));
        // The loaded cache reports its changes too
        second.setStatus(url, CacheState.PLAYING);
        Device.idle();
        // STATUS_CHANGE carries the new status by its enum name.
        assertEquals("PLAYING", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    /**
     * Each call binds anew, which clears the broadcasts, so two calls in one test never see each
     * other's errors. The downloader's and the cache's ERROR must both carry the message, and
     * nothing may be cached or written.
     */
    private void assertDownloadFails(String url, String message) {
        AudioCacheService cache = bind();
        startDownload(url);
        await(() -> cache.getStatus(url) == CacheState.ERROR);
        assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(message));
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(message));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void failingDownloadGivesErrorState() {
        assertDownloadFails(server.url("/missing.mp3"), "404");
        String unreachable = server.url("/track.mp3");
        // Closing the server makes the same URL refuse connections, a second kind of failure.
        server.close();
        assertDownloadFails(unreachable, "refused");
    }

    @Test
    public void htmlPageIsNotCachedAsAudio() {
        // A text/html response must be rejected even under an .mp3 path.
        assertDownloadFails(server.url("/page.mp3"), "text/html");
    }

    @Test
    public void cachedTrackIsNotDownloadedAgain() {
        String url = server.url("/track.mp3");
        AudioCacheService cache = download(url);

        // With the track already cached, startDownload returns true, yet no service is started and
        // the status goes to READY with an ALREADY_IN_CACHE broadcast.
        assertTrue(cache.startDownload(url, false, true));
        assertNull(shadowOf(app).peekNextStartedService());
        // Idling the main looper lets the status change and the broadcast arrive before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.READY, cache.getStatus(url));
        assertTrue(last("AudioCache.broadcast.ALREADY_IN_CACHE").getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    }

    @Test
    public void offlineNothingIsStartedButACachedTrackIsDeleted() {
        String url = server.url("/track.mp3");
        AudioCacheService cache = download(url);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the shadow reports the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);

        // A different URL, so the refusal comes from being offline and not from a cache hit.
        assertFalse(cache.startDownload(server.url("/other.mp3"), false, false));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
        // Deleting is local, so it needs no network.
        assertTrue(cache.deleteItem(url));
        await(() -> !cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
    }
}

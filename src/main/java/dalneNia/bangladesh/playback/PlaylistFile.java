package dalneNia.bangladesh.playback;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves a playlist as JSON to a file in the app's files folder, and loads it back. A manager
 * keeps the job in a field, so another thread may set {@link #state} to CANCELLED while it runs.
 */
public class PlaylistFile {
    volatile TaskState state = TaskState.PENDING;
    /** When the loaded playlist was saved (ms since 1970). */
    long timestamp;
    private Playlist playlist;

    PlaylistFile() {
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads a saved playlist. A missing file throws FileNotFoundException, an unreadable or broken
     * one IOException. A cancelled read returns with nothing loaded.
     */
    void load(Context context, String fileName) throws IOException {
        if (!start()) {
            return;
        }
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1 && state != TaskState.CANCELLED; ) {
                bytes.write(buffer, 0, n);
            }
            if (state == TaskState.CANCELLED) {
                return;
            }
            JSONObject read = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            timestamp = read.getLong("timestamp");
            playlist = Playlist.fromJson(read.getJSONObject("playlist"));
            finish();
        } catch (FileNotFoundException e) {
            state = TaskState.FAILED;
            throw e;
        } catch (IOException | JSONException | RuntimeException e) {
            state = TaskState.FAILED;
            throw new IOException("Broken playlist file " + fileName, e);
        }
    }

    /** Writes the playlist, stamped with the time now, replacing any older file. */
    void save(Context context, String fileName) throws IOException {
        if (!start()) {
            return;
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            finish();
        } catch (IOException | JSONException | RuntimeException e) {
            state = TaskState.FAILED;
            throw new IOException("Cannot save playlist file " + fileName, e);
        }
    }

    /** The playlist that was loaded (or given to save), or null. */
    Playlist toPlaylist(Context context) {
        return playlist;
    }

    private synchronized boolean start() {
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = TaskState.RUNNING;
        return true;
    }

    private synchronized void finish() {
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }
}

/*
 * Opens the URL with MediaMetadataRetriever on the background thread, collects title, artist,
 * album, year, duration and genre through MetadataBuilder, and hands the result to the callback on
 * the UI thread. The callback runs only if the task is still wanted.
 */
package dalneNia.bangladesh.playback;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web and hands them to a MetadataCallback;
 * TrackMetadata.empty() when the file cannot be read.
 */
public final class AsyncUrlTask extends AsyncTask<String, Void, TrackMetadata> implements MetadataSource {
    private MetadataCallback listener;

    public AsyncUrlTask(MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Leaving the try block closes the retriever, so its native resources are released whether
        // reading succeeds or fails.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The empty header map sends the request with no extra HTTP headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // A file with no artist tag shows its album artist instead.
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            return new MetadataBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist)
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException | IOException e) {
            // Any failure to open or parse the file becomes empty metadata rather than an error,
            // so the callback is still invoked.
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the callback here and checking isCancelled below means a cancelled task never
        // calls back.
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null && !isCancelled()) {
            listener.onMetadata(metadata);
        }
    }
}

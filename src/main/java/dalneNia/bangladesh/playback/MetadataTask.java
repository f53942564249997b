/*
 * Reads a track's tags from an AssetFileDescriptor on a background thread and hands the resulting
 * TrackMetadata to a MetadataCallback on the UI thread. execute must receive the descriptor as its
 * first argument. A null descriptor, or a runtime error while reading, yields
 * TrackMetadata.empty(). Cancelling drops the callback so that no result is delivered. The
 * descriptor is never closed here, so the caller keeps ownership of it.
 */
package dalneNia.bangladesh.playback;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Implementation of a MetadataSource.
 * 
 */

public final class MetadataTask extends AsyncTask implements MetadataSource {

    /** Metadata source callback */
    private MetadataCallback listener;

    /**
     * Default constructor for this MetadataSource implementation.
     * 
     * @param metadataCallback Metadata callback.
     */
    public MetadataTask(final MetadataCallback metadataCallback) {
        this.listener = metadataCallback;
    }

    /**
     * Loads the track metadata from the given file descriptor.
     * 
     * @param afd AssetFileDescriptor
     * @return TrackMetadata track metadata
     */
    private static TrackMetadata loadMetadata(final AssetFileDescriptor... afd) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String artist = null;

        // Only the first descriptor is read. The retriever uses its start offset and length, so
        // one entry inside a larger asset file can be read.
        if (afd[0] != null) {
            try {
                retriever.setDataSource(afd[0].getFileDescriptor(), afd[0].getStartOffset(),
                        afd[0].getLength());
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // When no artist tag exists, the album artist is used instead. extractMetadata
                // returns null for an absent key, so any field may be null, and the duration is a
                // string in milliseconds.
                if (artist == null) {
                    artist = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }
                return new MetadataBuilder()
                        .title(
                                retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(artist)
                        .album(
                                retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(
                                retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(
                                retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(
                                retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // release sits in the finally block, so it runs after a successful return and
                // after a caught error alike.
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }
        return TrackMetadata.empty();
    }

    /**
     * @see android.os.AsyncTask#doInBackground(Object[])
     * 
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        // Casting to the element type wraps params[0] into a one-element array, so a null argument
        // reaches loadMetadata as afd[0] == null.
        return loadMetadata((AssetFileDescriptor) params[0]);
    }

    /**
     * @see android.os.AsyncTask#onCancelled()
     * 
     */
    @Override
    protected final void onCancelled() {
        // Clearing the listener makes onPostExecute skip delivery even if it runs after
        // cancellation.
        this.listener = null;
    }

    /**
     * @see android.os.AsyncTask#onPostExecute(Object)
     * 
     */
    @Override
    protected final void onPostExecute(Object result) {
        final TrackMetadata metadata = (TrackMetadata) result;

        if ((!isCancelled()) && (this.listener != null)) {
            this.listener.onMetadata(metadata);
        }
    }
}

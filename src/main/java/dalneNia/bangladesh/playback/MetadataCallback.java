package dalneNia.bangladesh.playback;

/**
 * Receives the tags a MetadataSource has read, on the main thread; TrackMetadata.empty() when the
 * file could not be read.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}

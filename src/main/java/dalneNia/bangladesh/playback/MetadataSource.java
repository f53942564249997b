package dalneNia.bangladesh.playback;

/**
 * A task that reads an audio file's tags and hands them to a MetadataCallback: MetadataTask for a
 * bundled asset, AsyncUrlTask for a file on the web.
 */
public interface MetadataSource extends AsyncTrackTask {
}

package dalneNia.bangladesh.playback;

/**
 * The screens' track info callbacks: they fill the track info dialog from a file's tags.
 */
public interface MetadataCallback5 extends MetadataCallback {
}

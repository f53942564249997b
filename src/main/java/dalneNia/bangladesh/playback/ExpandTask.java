package dalneNia.bangladesh.playback;

/**
 * A playlist expansion that a screen runs itself. The screens keep a field of this type, but the
 * expansion is the playlist managers' work, so none starts one and the fields stay null.
 */
public interface ExpandTask {
}

package dalneNia.bangladesh.playback;

/**
 * Asked before a chosen activity is recorded; returning true takes over the choice.
 */
public interface ChooseListener {
    boolean onChoose();
}

/*
 * Callback taking two lists at once, named item and changedItem.
 */
package dalneNia.bangladesh.playback;

import java.util.List;

public interface ListPairCallback {
    void accept(List item, List changedItem);
}

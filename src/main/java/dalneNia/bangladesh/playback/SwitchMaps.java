/*
 * Static lookup tables that map each constant of PlayOrder, PlaylistStatus, PlayerState and
 * RepeatMode to a fixed case number starting at 1, indexed by ordinal, so switch code sees the
 * same numbers whatever order the constants are declared in. Each table has one slot per constant,
 * and a constant not listed keeps 0.
 */
package dalneNia.bangladesh.playback;

final class SwitchMaps {

    /**
     * This table is created with its declaration; the other three are created in the static block
     * just before they are filled.
     */
    static final int[] $SwitchMap$dalneNia$bangladesh$PlayOrder = new int[PlayOrder.values().length];

    static final int[] $SwitchMap$dalneNia$bangladesh$PlaylistStatus;

    static final int[] $SwitchMap$dalneNia$bangladesh$PlayerState;

    static final int[] $SwitchMap$dalneNia$bangladesh$RepeatMode;

    static {
        // Each assignment has its own try block, so a constant missing at run time raises
        // NoSuchFieldError for that slot only, leaving it 0 while the rest still fill.
        try {
            $SwitchMap$dalneNia$bangladesh$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$dalneNia$bangladesh$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$dalneNia$bangladesh$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$dalneNia$bangladesh$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$dalneNia$bangladesh$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$dalneNia$bangladesh$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$dalneNia$bangladesh$PlayerState = new int[PlayerState.values().length];
        try {
            // For example, if Paused were declared first its ordinal would be 0, so the
            // PlayerState table would hold 4 at index 0.
            $SwitchMap$dalneNia$bangladesh$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$dalneNia$bangladesh$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$dalneNia$bangladesh$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$dalneNia$bangladesh$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$dalneNia$bangladesh$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$dalneNia$bangladesh$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$dalneNia$bangladesh$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$dalneNia$bangladesh$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

}

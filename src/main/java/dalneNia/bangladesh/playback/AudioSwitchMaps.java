/*
 * Holds four int tables, one each for PlayOrder, PlaylistStatus, PlayerState and RepeatMode. Each
 * table is indexed by a constant's ordinal and gives a fixed case number starting at 1, so a
 * switch can branch on stable integers even if the enum's declaration order changes. Each table is
 * sized by values().length, so any constant not listed here keeps the default 0. The tables are
 * filled once, in the static initializer, when the class first loads.
 */
package dalneNia.bangladesh.playback;

//Holder class for the switch maps.
final class AudioSwitchMaps {
        /**
         * The private constructor means no instance can be made outside this class; only the
         * static tables are used.
         */
        private AudioSwitchMaps() {}

        //Play order enum map.
        static final int[] $SwitchMap$dalneNia$bangladesh$PlayOrder =
            new int[PlayOrder.values().length];

        //Playlist error enum map.
        static final int[] $SwitchMap$dalneNia$bangladesh$PlaylistStatus;

        //Player state enum map.
        static final int[] $SwitchMap$dalneNia$bangladesh$PlayerState;

        //Repeat mode enum map.
        static final int[] $SwitchMap$dalneNia$bangladesh$RepeatMode;

        static {
            // Each store has its own try, so a NoSuchFieldError raised when the loaded enum lacks
            // a constant skips only that entry and leaves the rest filled. Example: if SHUFFLE has
            // ordinal 1, entry [1] becomes 2, and a lookup for SHUFFLE yields case 2.
            try {
                $SwitchMap$dalneNia$bangladesh$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
            } catch (NoSuchFieldError e1) {
                //Do nothing.
            }

            try {
                $SwitchMap$dalneNia$bangladesh$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
            } catch (NoSuchFieldError e2) {
                //Do nothing.
            }

            // Unlike the PlayOrder table, which is created in its field initializer, the other
            // three are created here, just before their entries are written.
            $SwitchMap$dalneNia$bangladesh$PlaylistStatus = new int[PlaylistStatus.values().length];

            try {
                $SwitchMap$dalneNia$bangladesh$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
            } catch (NoSuchFieldError e3) {
                //Do nothing.
            }

            try {
                $SwitchMap$dalneNia$bangladesh$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
            } catch (NoSuchFieldError e4) {
                //Do nothing.
            }

            try {
                $SwitchMap$dalneNia$bangladesh$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
            } catch (NoSuchFieldError e5) {
                //Do nothing.
            }

            // Preparing, Stopped, Playing and Paused map to 1 through 4 in the order of these
            // stores; any other PlayerState constant reads 0.
            $SwitchMap$dalneNia$bangladesh$PlayerState = new int[PlayerState.values().length];

            try {
                $SwitchMap$dalneNia$bangladesh$PlayerState[PlayerState.Preparing.ordinal()] = 1;
            } catch (NoSuchFieldError e6) {
                //Do nothing.
            }

            try {
                $SwitchMap$dalneNia$bangladesh$PlayerState[PlayerState.Stopped.ordinal()] = 2;
            } catch (NoSuchFieldError e7) {
                //Do nothing.
            }

            try {
                $SwitchMap$dalneNia$bangladesh$PlayerState[PlayerState.Playing.ordinal()] = 3;
            } catch (NoSuchFieldError e8) {
                //Do nothing.
            }

            try {
                $SwitchMap$dalneNia$bangladesh$PlayerState[PlayerState.Paused.ordinal()] = 4;
            } catch (NoSuchFieldError e9) {
                //Do nothing.
            }

            // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3, following the order of these stores
            // rather than the enum's.
            $SwitchMap$dalneNia$bangladesh$RepeatMode = new int[RepeatMode.values().length];

            try {
                $SwitchMap$dalneNia$bangladesh$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
            } catch (NoSuchFieldError e10) {
                //Do nothing.
            }

            try {
                $SwitchMap$dalneNia$bangladesh$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
            } catch (NoSuchFieldError e11) {
                //Do nothing.
            }

            try {
                $SwitchMap$dalneNia$bangladesh$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
            } catch (NoSuchFieldError e12) {
                //Do nothing.
            }
        }
    }

package dalneNia.bangladesh.playback;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's tracks with the current track, play order (with its shuffled order), repeat mode and
 * build mode. Indexes are list positions; the play order only decides which position comes next.
 * Built by {@link PlaylistExpander}, saved and read back by {@link PlaylistFile}.
 */
public final class Playlist {
    private final String path;
    private final String name;
    private final String owner;
    private final PlaylistBuildMode buildMode;
    private final List<AudioItem> items;
    /** A permutation of the list positions: the order in which SHUFFLE plays them. */
    private int[] shuffleOrder;
    private int currentIndex = -1;
    private PlayOrder playOrder;
    private RepeatMode repeatMode;
    /** The player's state for this playlist; not saved. */
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String path, String name, String owner, PlaylistBuildMode buildMode, PlayOrder playOrder,
             RepeatMode repeatMode, List<AudioItem> items) {
        this.path = path;
        this.name = name;
        this.owner = owner;
        this.buildMode = buildMode == null ? PlaylistBuildMode.AUTOMATIC : buildMode;
        this.playOrder = playOrder == null ? PlayOrder.SEQUENTIAL : playOrder;
        this.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
        this.items = new ArrayList<>(items);
        shuffleOrder = new int[this.items.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = i;
        }
        if (this.playOrder == PlayOrder.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Whether any entry of a screen's arrays is a remote playlist or feed that must be expanded
     * before its tracks are known.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (TrackType.of(i < types.length ? types[i] : null, files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Whether playlist comparisons are logged (adb shell setprop log.tag.Playlist DEBUG). */
    static boolean isLoggingEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    /** The playlist's id: its path, which is also the asset folder of its asset tracks. */
    String getId() {
        return path;
    }

    String getFolder() {
        return path;
    }

    String getName() {
        return name;
    }

    /** Class name of the screen the playlist belongs to. */
    String getOwner() {
        return owner;
    }

    PlaylistBuildMode getBuildMode() {
        return buildMode;
    }

    int size() {
        return items.size();
    }

    /** The item at a list position, or null for a position out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getUri();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is current. */
    int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes a valid position current; any other value means no current track. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** First position of an equal item, or -1. */
    int indexOf(AudioItem item) {
        return item == null ? -1 : items.indexOf(item);
    }

    /** First position of an item with this URI, or -1. */
    int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    PlayOrder getPlayOrder() {
        return playOrder;
    }

    /** Sets the order; the shuffled order stays as it is until {@link #shuffle()}. */
    void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder == null ? PlayOrder.SEQUENTIAL : playOrder;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState playerState) {
        this.playerState = playerState == null ? PlayerState.Stopped : playerState;
    }

    /** Draws a new shuffled order; the current track comes first in it, so it is not played again. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** The list position played at step n of the play order. */
    private int positionAt(int step) {
        return playOrder == PlayOrder.SHUFFLE ? shuffleOrder[step] : step;
    }

    private int stepOf(int index) {
        for (int step = 0; step < items.size(); step++) {
            if (positionAt(step) == index) {
                return step;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the play order and returns its position, or -1 when the playlist
     * does not move on (the current track then stays). A track that ends repeats itself under
     * ONE_TRACK, and the playlist only moves on by itself in AUTOMATIC build mode; past the last
     * track it starts again under ALL_TRACKS, or when the user asks.
     */
    int moveToNext(TrackAdvance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        boolean automatic = advance == TrackAdvance.AUTOMATIC;
        if (automatic && currentIndex != -1) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return currentIndex;
            }
            if (buildMode == PlaylistBuildMode.MANUAL) {
                return -1;
            }
        }
        int step = currentIndex == -1 ? 0 : stepOf(currentIndex) + 1;
        if (step >= items.size()) {
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            step = 0;
        }
        currentIndex = positionAt(step);
        return currentIndex;
    }

    /** Moves to the previous track in the play order (from the first, to the last). */
    int moveToPrevious() {
        if (items.isEmpty()) {
            return -1;
        }
        int step = currentIndex == -1 ? 0 : stepOf(currentIndex);
        currentIndex = positionAt(step == 0 ? items.size() - 1 : step - 1);
        return currentIndex;
    }

    /** The same playlist (same id), whatever its tracks or state are now. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(path, other.path);
    }

    // Other names the podcast screens call isSamePlaylist by
    boolean isSameAs(Playlist other) { return isSamePlaylist(other); }
    boolean matches(Playlist other) { return isSamePlaylist(other); }

    /** Same tracks in the same shuffled order. */
    boolean hasSameOrder(Playlist other) {
        return other != null && items.equals(other.items) && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** Equal id, settings, tracks, shuffled order and current track; the player state is not compared. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) o;
        return isSamePlaylist(p) && hasSameOrder(p) && currentIndex == p.currentIndex
                && Objects.equals(name, p.name) && Objects.equals(owner, p.owner) && buildMode == p.buildMode
                && playOrder == p.playOrder && repeatMode == p.repeatMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, items);
    }

    JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        JSONArray order = new JSONArray();
        for (int position : shuffleOrder) {
            order.put(position);
        }
        return new JSONObject().put("path", path).put("name", name).put("owner", owner)
                .put("buildMode", buildMode.name()).put("playOrder", playOrder.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex)
                .put("shuffleOrder", order).put("items", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        Playlist playlist = new Playlist(json.optString("path", null), json.optString("name", null),
                json.optString("owner", null), PlaylistBuildMode.valueOf(json.getString("buildMode")),
                PlayOrder.SEQUENTIAL, RepeatMode.valueOf(json.getString("repeatMode")), items);
        playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
        JSONArray order = json.getJSONArray("shuffleOrder");
        if (order.length() != items.size()) {
            throw new JSONException("shuffle order does not fit the tracks");
        }
        for (int i = 0; i < order.length(); i++) {
            playlist.shuffleOrder[i] = order.getInt(i);
            if (!playlist.isValidIndex(playlist.shuffleOrder[i])) {
                throw new JSONException("shuffle order names no track");
            }
        }
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }
}

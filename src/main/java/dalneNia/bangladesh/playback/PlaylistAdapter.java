package dalneNia.bangladesh.playback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A playlist screen's rows: each track's title and description in the screen's row layout
 * (R.id.title_text, R.id.description_text). The playlist's current track is the activated row.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or the same one after it changed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = inflater.inflate(rowLayout, parent, false);
        }
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(R.id.title_text)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.description_text)).setText(item.getDescription());
        row.setActivated(playlist.isCurrentIndex(position));
        return row;
    }
}

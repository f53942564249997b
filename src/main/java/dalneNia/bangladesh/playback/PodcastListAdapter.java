package dalneNia.bangladesh.playback;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The podcast screen's rows: each episode's title, date and description, and the state the audio
 * cache holds for it (downloading, downloaded, playing...).
 */
public class PodcastListAdapter extends PlaylistAdapter {
    private final Context context;
    private AudioCacheService audioCacheService;
    private ExpandTask expandTask;

    public PodcastListAdapter(Context context, Playlist playlist, AudioCacheService audioCacheService) {
        super(context, playlist, R.layout.audio_list_row_podcast10119);
        this.context = context;
        this.audioCacheService = audioCacheService;
    }

    public void setAudioCacheService(AudioCacheService audioCacheService) {
        this.audioCacheService = audioCacheService;
        notifyDataSetChanged();
    }

    public void setExpandTask(ExpandTask expandTask) {
        this.expandTask = expandTask;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        row = super.getView(position, row, parent);
        AudioItem item = getItem(position);
        // A feed's date is shown as a date; one that does not parse is shown as given.
        String date = item.getDate();
        Date parsed = DateParser.parse(date);
        if (parsed != null) {
            date = DateUtils.formatDateTime(context, parsed.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }
        TextView dateText = (TextView) row.findViewById(R.id.date_text);
        dateText.setText(date);
        dateText.setVisibility(date != null && date.length() > 0 ? View.VISIBLE : View.GONE);
        CacheState state = audioCacheService != null ? audioCacheService.getStatus(item.getUri()) : CacheState.NONE;
        ((TextView) row.findViewById(R.id.status_text)).setText(state.getLabel(context));
        return row;
    }
}

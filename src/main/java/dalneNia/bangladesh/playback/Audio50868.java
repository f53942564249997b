/*
 * Shows one playlist of audio tracks in a list and drives a bound AudioService with play, pause,
 * skip, seek, shuffle and repeat controls. onCreate either builds the playlist straight from the
 * track resource arrays or asks Audio50868_PlaylistManager to load or expand it. onStart binds the
 * service and registers three broadcast receivers, which call back into the package-private
 * methods here to update the title, seek bar, buttons and list, and onStop undoes both. The
 * playlist, the service reference and the modes stored in the "dalneNia.bangladesh.AudioActivity"
 * preferences are shared by these paths, and the list's context menu sets tracks as sounds, shares
 * them and fetches track info into a dialog through background tasks.
 */
package dalneNia.bangladesh.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio50868 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Screen name reported to Analytics.trackScreen in onStart.
     */
    private static final String GOOGLE_ANALYTICS_CATEGORY = "Audio";
    /**
     * Shared by all instances; onCreate asks it whether the action bar home button should act as
     * up.
     */
    private static HomeAsUpHelper resourceHelper = new HomeAsUpHelper();
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null, so a second onStart never
     * registers twice.
     */
    private Audio50868$AudioServiceReceiver audioServiceReceiver;
    private Audio50868$SetRingtoneReceiver setRingtoneReceiver;
    private Audio50868$PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * List scroll state captured in onSaveInstanceState or handed in by onRestoreInstanceState;
     * onResume applies it once and clears it.
     */
    private Parcelable listState;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Stays null until a service is attached and is set to null in onDestroy, so calls on it sit
     * behind a null check or behind isPlayingPlaylist, which is false while it is null.
     */
    AudioService audioService;
    /**
     * Together with serviceBindRequested this keeps bindService from running twice: onStart binds
     * only when both are false, playTrack binds only when not connected, and onStop unbinds when
     * either is set and clears both.
     */
    boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches, all true here: each gates both adding its context menu entry and acting on
     * it, and shareMenuEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    Playlist playlist;
    private boolean retainingConfig;
    /**
     * Track whose info the progress dialog is fetching; set before showDialog, read in
     * onPrepareDialog, kept across recreation under GettingTrackInfo, and cleared once the info is
     * shown, when an asset can't be opened, or in onDestroy.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Compared by hasNewHtml with a live stream's URI to decide whether to fetch again; saved
     * under the LastBad7Html key.
     */
    volatile String lastErrorHtml;
    /**
     * Task currently fetching track info; onDestroy cancels it with interruption allowed.
     */
    AsyncTrackTask trackInfoTask;
    private CacheSyncTaskTwo metadataTask;
    ExpandTask playlistLoadTask;
    /**
     * Saved across recreation; gates filling the info dialog in onPrepareDialog and, like a
     * pending fetch, makes onCreate pass an age limit of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private static boolean defaultEnabled = true;
    boolean pendingPlay = false;
    /**
     * Texts for the track info dialog; setTrackInfo fills them, onPrepareDialog hides each section
     * whose text is empty, and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog shows and
     * read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Refresh item of the options menu, non-null only after onCreateOptionsMenu keeps it; before
     * that showRefreshProgress records the request in showProgressWhenReady and
     * onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean showProgressWhenReady;
    /**
     * needRefreshAction keeps the refresh item in the menu and is set for an expandable playlist;
     * playlistExpandable also decides whether onRestart reloads and onStop saves.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, restoreListState starts track 0 once if the service is idle, then clears it;
     * onCreate resets it to false.
     */
    boolean pendingSelectionSync;
    /**
     * Added to list positions to get playlist indices and subtracted again when scrolling to a
     * playlist index.
     */
    private int listOffset;
    /**
     * These views are looked up lazily and cached; onStop drops trackTitleView and seekBar so the
     * next lookup finds them again, and playTrack drops trackTitleView so updatePlaybackUi
     * rewrites the title.
     */
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; receivers compare it
     * with the no_track string, and it is restored under StatusText.
     */
    String statusText;
    /**
     * -1 until onCreate resolves a theme index through MenuHelper; later passed to MenuHelper for
     * the action bar and the app name.
     */
    int themeStyle = -1;
    private int displayRotation = -1;
    boolean audioReady;
    /** Whether the current time shows in this blink of BlinkRunnable2 (while paused). */
    boolean blinkVisible;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; track
     * info results are shown through it.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while a cache service is attached; downloads and deletes fall back to a
     * startService intent without it, while cancel and progress reset then do nothing.
     */
    AudioCacheService audioCacheService;

    /**
     * Builds "title (author, narrator, engineer)", leaving out empty credits and dropping the
     * brackets when all three are empty. For example, title "Song", author "A" and engineer "E"
     * give "Song (A, E)". Link items also get their URI after a space. A non-empty result is passed
     * through R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String descriptionAuthor = item.getArtist();
                String descriptionNarrator = item.getAlbum();
                String descriptionEngineer = item.getYear();
                boolean hasAuthor = descriptionAuthor != null && descriptionAuthor.length() > 0;
                boolean hasNarrator = descriptionNarrator != null && descriptionNarrator.length() > 0;
                boolean hasEngineer = descriptionEngineer != null && descriptionEngineer.length() > 0;
                if (hasAuthor || hasNarrator || hasEngineer) {
                    text += " (";
                    if (hasAuthor) {
                        text += descriptionAuthor;
                        if (hasNarrator) {
                            text += ", " + descriptionNarrator;
                        }
                        if (hasEngineer) {
                            text += ", " + descriptionEngineer;
                        }
                    } else if (hasNarrator) {
                        text += descriptionNarrator;
                        if (hasEngineer) {
                            text += ", " + descriptionEngineer;
                        }
                    } else if (hasEngineer) {
                        text += descriptionEngineer;
                    }
                    text += ")";
                }

                // A shareable URI follows the credits after a space, for example "Song (A) u" for
                // URI "u", before the listening_to wrapping.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            }
            else {
                String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    text = item.getUri();
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }

        // An empty result stays empty instead of being wrapped, so callers can detect it and
        // substitute the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists and the index is valid,
     * showing a distinct toast for each failure. A live stream is refused, and so is a ringtone on
     * a device without telephony. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.getTrackType().isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (isTelephonyDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved Audio50868_playlist.json, passing maxAge as its
     * age limit in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, installing the playlist or falling back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("dalneNia.bangladesh.Audio50868.PlaylistManager.action.LOAD", null,
                this, Audio50868_PlaylistManager.class);
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50868_playlist.json");
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Points the list at the current playlist, creating a PlaylistAdapter on the first call and
     * swapping the playlist into it afterwards, then scrolls back to the row and pixel offset
     * saveListPosition stored. Callers set the playlist field first; a null list view skips
     * everything.
     */
    void restoreListState(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adaper = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio50868);
                setListAdapter(adaper);
            }
            else {
                PlaylistAdapter adaper = (PlaylistAdapter) getListAdapter();
                if (adaper != null) {
                    adaper.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file. It is separate from the
            // "dalneNia.bangladesh.AudioActivity" file that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // Defaults of 0 and 0 put a list that was never saved at the top.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // A one-shot start: track 0 plays when the service is stopped, or when it is neither
            // playing nor holding this playlist. Example: service paused on another playlist, so
            // it plays; service playing another playlist, so it is left alone.
            if (pendingSelectionSync && playlist != null && audioService != null) {
                boolean loadedPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                if (stopped || (!audioService.isPlaying() && !loadedPlaylistIsPlaying)) {
                    playTrack(0);
                }
                pendingSelectionSync = false;
            }
        }

    }

    // Fills the track info fields from the item and, when available, the stream metadata
    final void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Uses reference comparison with StreamMetadata.empty(), so only that exact object counts
        // as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // The stream's current song goes under the item title after a blank line; with no
                // song title the item title stands alone.
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline from a nonzero status, current and unique listeners,
            // peak listeners, max listeners and bitrate, each formatted by a string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections and
        // only title, stream details and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the task and pending item first, so a state save after this no longer records a fetch
     * in progress, then posts the dialog work to the handler so it runs on the main thread even
     * when called from another one.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new ShowTrackInfoRunnable3(this, item, metadata));
        }
    }

    /**
     * Any order other than SHUFFLE, SEQUENTIAL included, shows the off icon; without the icon view
     * nothing changes.
     */
    private void updateShuffleIndicator(PlayOrder playlistMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }

    }

    /**
     * Applies a play order to the local playlist and to the service's playlist, updates the icon,
     * stores the order's name under PLAYLIST_MODE, and shows a toast only for a non-empty message,
     * which is why menu choices pass null. Choosing SHUFFLE reshuffles the local list every time.
     */
    private void setPlaylistMode(PlayOrder playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlayOrder(playlistMode);
            if (playlistMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playlistMode);
            if (playlistMode == PlayOrder.SHUFFLE) {
                // The service copy is reshuffled only with no local playlist or when hasSameOrder
                // reports a different order, so a service playlist already in the local order
                // keeps it.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        // The same file and key getPlaylistMode reads, so the choice outlasts restarts and feeds
        // the playlists built later.
        SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

            }
        }
    }

    /**
     * Unlike the play order, the repeat mode goes to the service itself as well as to the local
     * playlist; it is then shown and stored under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this activity's playlist. Example: with another playlist playing in the service,
     * playing true still shows play.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a cache service attached, a non-empty URI and an existing file at the cache
     * path the service gives for that URI.
     */
    final boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * True for a non-null value that differs from lastErrorHtml; while lastErrorHtml is null any
     * non-null URI counts as new.
     */
    boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Selects index in the local playlist, hands the playlist to the service with resume disabled
     * and sends the play action with TRACK_INDEX. The list adapter must already exist because the
     * item is read from it; nothing is sent when that item is null or no service is attached.
     * Without a connection the same intent is used to bind; otherwise the playback area refreshes
     * at once.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(0);
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi take the title from the
            // service again.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    final void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // With no playlist in the service yet, the new one is handed over as it is.
            if (oldPlaylist != null) {
                Playlist.isLoggingEnabled();
                // At the call sites the playlist field already holds newPlaylist, so this asks
                // whether the service holds a different object; if it is a different playlist
                // altogether, the method returns and the service keeps its own.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's selected index is reused when it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item, then by URI. Example: the track sat at 3 in the old copy and at 5 in
                    // the new one, so indexOf gives 5.
                    int selectionIndex = oldPlaylist.getCurrentIndex();
                    if (selectionIndex == -1 || !AudioItem.isSame(
                            oldPlaylist.getItem(selectionIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            selectionIndex = newPlaylist.indexOf(currentAudioItem);
                            if (selectionIndex == -1) {
                                selectionIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
                            }
                        }
                        else {
                            selectionIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when nothing matched, leaves the new list's
                    // selection as it was.
                    if (newPlaylist.isValidIndex(selectionIndex)) {
                        newPlaylist.setCurrentIndex(selectionIndex);
                    }
                }
                // The new list takes over the service's player state whether or not a selection
                // was carried over.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(0);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, and
     * setAsSound only gets those three from the context menu.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Looked up lazily; when the layout lacks the view the text is simply not shown.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    final void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion from the track resource arrays. The builder sets path, modes and
     * owner but no tracks, and the result is published as the manager's current playlist before
     * the EXPAND request, which carries the four array ids, the file name and
     * SAVE_AFTER_EXPANDING; the spinner then shows until PlaylistManagerReceiver hides it. The
     * local variable shadows the field, so the activity's playlist is untouched, and a failed
     * build shows a toast and redraws the list from the old playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("dalneNia.bangladesh.Audio50868.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio50868_PlaylistManager.class);
        Playlist playlist = new PlaylistExpander(this)
                .setPath("Audio50868/playlist_201219_215647_50868")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (playlist != null) {
            Audio50868_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio50868_track_files);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio50868_track_titles);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio50868_track_descriptions);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio50868_track_types);
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50868_playlist.json");
            intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreListState(this.getListView());
        }
    }

    /**
     * statusText is set before the view is touched, so the text is kept and saved even when the
     * view isn't in the layout.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when never saved. valueOf
     * never returns null, so the playlist and service fallbacks run only when the preferences
     * object is null, and a stored name that matches no constant throws instead.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("dalneNia.bangladesh.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            }
            else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * This one ServiceConnection goes to bindService in onStart or playTrack and to unbindService
     * in onStop, which needs the same instance.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);
    private ServiceConnection audioCacheConnection = new CacheServiceConnection3(this);

    /**
     * Stores the first visible row and its top edge in pixels so setSelectionFromTop in
     * restoreListState lands on the same spot. Example: row 7 first visible and scrolled 12 px up
     * gives listIndex 7 and listTop -12; an empty list stores 0 and 0. The playlist's player state
     * and current track are stored alongside.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = topView == null ? 0 : topView.getTop();

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);

                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    /**
     * False without a service or a local playlist; otherwise whether isSamePlaylist matches the
     * local playlist with the service's. Receivers and buttons use it to tell whether the
     * service's playback belongs to this screen.
     */
    final boolean isPlayingPlaylist() {
        boolean loadedPlaylistIsPlaying = audioService != null && playlist != null
                ? playlist.isSamePlaylist(audioService.getPlaylist())
                : false;
        return loadedPlaylistIsPlaying;
    }

    /**
     * Stops the blink and forces the time visible so it isn't left hidden mid-blink; does nothing
     * until currentTimeView has been looked up.
     */
    final void stopProgressTicker() {
        if (progressUpdater != null && currentTimeView != null) {
            progressUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only phone type NONE means no telephony, which
     * hides the ringtone entry and refuses ringtones.
     */
    private boolean isTelephonyDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ticker running BlinkRunnable2; started while paused and stopped by stopProgressTicker and in
     * onDestroy.
     */
    ProgressTicker progressUpdater = new ProgressTicker(new BlinkRunnable2(this));

    /**
     * Builds the plain-text share message. With a current service item, its now-playing text
     * (unless it is the no_track placeholder) is wrapped in listening_to and a shareable URI
     * appended, for example listening_to("Song") plus " u"; otherwise the local playlist's
     * selection goes through getNowPlayingText. An empty message falls back to listening_to with
     * the app name.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.getCurrentItem() != null) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0) {
                if (!trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
            }
            AudioItem currentAudioItem = audioService.getCurrentItem();
            if (currentAudioItem != null && currentAudioItem.hasShareableUri()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += currentAudioItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = getNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlaying.length() == 0) {
            String appName = MenuHelper.getAppName(this, themeStyle);
            nowPlaying = getString(R.string.listening_to, appName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        return intent;
    }

    /**
     * If the refresh item doesn't exist yet the request is remembered, and onCreateOptionsMenu
     * shows the spinner once the item is made.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        }
        else {
            showProgressWhenReady = true;
        }
    }

    final void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred request, so a menu created later doesn't show a stale spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        showProgressWhenReady = false;
    }

    /**
     * Redraws the seek area from the service. The seek bar is looked up on every call and stays
     * disabled unless the service plays this playlist. With a current item, max is the service
     * duration, position and total time come from the service with -1 shown as 0:00, and a playing
     * service gets positionUpdater scheduled after one second; a fresh seek listener is installed
     * and the buttons follow isPlaying.
     */
    final void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean loadedPlaylistIsPlaying = audioService != null
                    ? isPlayingPlaylist()
                    : false;
            if (audioService == null || !loadedPlaylistIsPlaying) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.getCurrentItem() != null) {
                    int maxDuration = audioService.getDuration();
                    seekBar.setMax(maxDuration);
                    // The title is taken from the service only when the title view is uncached, as
                    // after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxTime = audioService.getDuration();
                    if (maxTime != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(maxTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the update runs on the UI thread one second
                        // later.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runnable that updatePlaybackUi schedules one second after each refresh while playing.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable(this);

    /**
     * The SAVE intent carries only the file name, so the playlist to save is published through
     * setCurrentPlaylist just before sending it.
     */
    final void savePlaylist() {
        Intent intent = new Intent("dalneNia.bangladesh.Audio50868.PlaylistManager.action.SAVE", null, this,
                Audio50868_PlaylistManager.class);
        intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", "Audio50868_playlist.json");
        Audio50868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    final void startProgressTicker() {
        if (progressUpdater != null) {
            progressUpdater.start();
        }
    }

    /**
     * Both indicators follow the stored preferences rather than the playlist objects.
     */
    final void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed() {
        // Hooks are notified before super, which may finish the activity.
        ActivityHooks.notifyBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts it at the current index, or 0 with
     * no playlist. Prev and next go through the service only when it plays this playlist;
     * otherwise they move the local selection and repaint the list, or show a toast with no
     * playlist. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(0);
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio50868");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any stored order other than SEQUENTIAL counts as shuffle on, so a press switches
                // back to SEQUENTIAL.
                PlayOrder playlistMode = getPlaylistMode();
                if (playlistMode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    /**
     * Context menu entries carry the list position as item id and the action as group id.
     * listOffset turns the position into a playlist index; groups without a case go to super, and
     * every handled group reports true even when its switch is off.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;

        // Item id -1 isn't a row position, so it goes to super as it is.
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();

            pos += listOffset;

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String appName = MenuHelper.getAppName(this, themeStyle);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only marks the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Downloads only downloadable, non-live items, through the bound cache service if
                // there is one, else through a DOWNLOAD intent with AUTOPLAY true; group 12 is the
                // same with false in both places.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                }
                                else {
                                    Intent cacheIntent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("dalneNia.bangladesh.extra.FROM_URI", audioItem.getUri());
                                    cacheIntent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio50868");
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                }
                                else {
                                    Intent cacheIntent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("dalneNia.bangladesh.extra.FROM_URI", audioItem.getUri());
                                    cacheIntent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(pos);
                    Analytics.trackEvent("Audio", "Play", "Audio50868");
                    break;
                case 15:
                    playTrack(pos);
                    Analytics.trackEvent("Audio", "Play", "Audio50868");
                    break;
                // Pause, and stop in group 17, act only when the row is the current track of the
                // playlist the service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (serviceIsPlaying) {
                            audioService.setPlayerType(0);
                            audioService.setResumeEnabled(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (serviceIsPlaying) {
                            audioService.setPlayerType(0);
                            audioService.setResumeEnabled(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the service's current track, seek to 0 and reset cached progress; for any
                // other row only the cached progress is reset, which needs a cache service. The
                // list repaints only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean serviceIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        boolean repaintList = false;
                        if (serviceIsPlaying) {
                            audioService.setPlayerType(0);
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.resetProgress(playlist.getUriAt(pos), 0);
                            }
                            repaintList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.resetProgress(playlist.getUriAt(pos), 0);
                            repaintList = true;
                        }
                        if (repaintList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when none is bound.
                case 19:
                    if (playlist != null ) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.getUri());
                            }
                            else {
                                Intent cacheIntent = new Intent("dalneNia.bangladesh.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("dalneNia.bangladesh.extra.FROM_URI", audioItem.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the action bar and restores the saved
     * fields. With the playlist manager idle, a playlist that isn't expandable is built at once
     * from the four track arrays, while an expandable one is requested through loadPlaylistIfStale
     * and arrives by broadcast. With the manager busy no second request is made: the flags are
     * recomputed on a fresh start and the spinner shows if it is expanding.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.audio_list);

        {
            // The controls come from a ViewStub; a null inflation hides the stub.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // With NO_ID the inflated view keeps the id from its own layout.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
                else {
                    TextView textView = (TextView)inflated.findViewById(R.id.track_title);
                    if (textView != null) {
                        try {
                            textView.setTextColor(Color.parseColor("#666666"));
                        }
                        catch (IllegalArgumentException e) {
                            // Invalid color specified; ignore
                        }
                    }
                }
            }
        }

        // Every button calls onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        Analytics.initialize(this);

        if (themeStyle == -1) {
            themeStyle = MenuHelper.resolveDefaultIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean hideTitle = false;
            MenuHelper.configureActionBar(actionBar, hideTitle, resourceHelper.shouldUseHomeAsUp(this, "button_grid"));
            MenuHelper.applyDefaultActivity(this, actionBar, themeStyle);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader2.loadImage(backgroundImage, getResources(), R.drawable.audio50868_background_image);
        }

        boolean haveGettingTrackInfo = false;
        // Keys match those written in onSaveInstanceState; a restored title is shown right away.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastErrorHtml = icicle.getString("LastBad7Html");
            String str = "got mLastBad7Html: " + lastErrorHtml;
            gettingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            haveGettingTrackInfo = gettingTrackInfoItem != null;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        pendingSelectionSync = false;
        if (!Audio50868_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio50868_track_types, R.array.Audio50868_track_files);
            if (!playlistExpandable) {
                playlist = new PlaylistExpander(this)
                        .setPath("Audio50868/playlist_201219_215647_50868")
                        .setTracks(this, R.array.Audio50868_track_files,
                                R.array.Audio50868_track_titles,
                                R.array.Audio50868_track_descriptions,
                                R.array.Audio50868_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                restoreListState(listView);
            }
            else {
                // An expandable playlist needs the refresh action; maxAge is one day (86,400,000
                // ms), or 0 when track info was showing or being fetched.
                needRefreshAction = true;
                boolean showingOrShowedTrackInfo = showingTrackInfo || haveGettingTrackInfo;
                long maxAge =
                        !showingOrShowedTrackInfo ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylistIfStale(maxAge);
            }
        }
        else {
            // Flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio50868_track_types, R.array.Audio50868_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio50868_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachRootView(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityThemer.applyTheme(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds entries only for a row that maps to a valid playlist index. Each entry's item id is the
     * raw list position, which onContextItemSelected offsets again, and its group id picks the
     * action there. The track info entry needs a non-null item, and the ringtone entry a telephony
     * device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (isTelephonyDevice()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it every time it shows.
     */
    final static int DIALOG_GENERAL = 0;
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GENERAL:
                dialog = DialogFactory.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
                    .setOnCancelListener(new DismissOnCancelListener(this))
                    .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                     new CancelTaskListener2(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is kept only when shareMenuEnabled, the refresh item only when
     * needRefreshAction; a kept refresh item is stored, and a spinner requested earlier shows now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.a("share_history.xml");
                    shareProvider.a(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }


        MenuHelper.inflateMenuItems(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the ticker, cancels a running track info fetch, drops the service reference and
     * releases the background image drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.notifyDestroy(this);
        super.onDestroy();
        progressUpdater.stop();

        AudioService lastService = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * listOffset maps the row to a playlist index; a negative index plays nothing.
     */
    @Override
    protected void onListItemClick(ListView listView, View view,
            int position, long id) {

        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio50868");
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Shuffle items, and repeat items with no playlist, leave handled false, so they also reach
     * MenuHelper.handleMenuItem and super. Refresh saves the list position before expanding so the
     * reloaded list can scroll back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio50868");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                Intent sendIntent = createShareIntent();
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Scrolls to the current track only when the service holds this playlist and it has a
            // selection; otherwise no_current_track is shown.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    if (service != null && playlist.isSameAs(service.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // MenuHelper and super are asked only when the switch didn't handle the item.
        if (handled || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    /**
     * Saving the scroll position here lets restoreListState put it back after a reload or a
     * return.
     */
    @Override
    protected void onPause() {
        ActivityHooks.notifyPause(this);
        super.onPause();
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * The info dialog gets a title, or a placeholder when it is empty, and each empty section has
     * its heading, divider and text hidden. The progress dialog starts the fetch for
     * gettingTrackInfoItem, and a missing item posts an error instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped until the info view exists and showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    TextView nameText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (nameText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            nameText.setText(trackInfoTitle);
                        }
                        else {
                            nameText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headerView;
                    View lineView;
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted to the scroll view's queue rather than run
                            // inline.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollRunnable2(this, scrollView));
                            }
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    // A live stream is fetched as text only when its URI differs from
                    // lastErrorHtml; otherwise the dialog shows at once with empty metadata.
                    if (audioItem.getTrackType().isLiveStream()) {
                        if (hasNewHtml(audioItem.getUri())) {
                            gettingTrackInfoItem = audioItem;
                            TrackErrorListener taskListener = new TrackErrorListener(this, audioItem);
                            AsyncTextTask textTask = new AsyncTextTask(taskListener);
                            trackInfoTask = textTask;
                            textTask.execute(audioItem.getUri());
                        }
                        else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        gettingTrackInfoItem = audioItem;
                        MetadataCallback3 taskListener = new MetadataCallback3(this, audioItem);
                        // Assets are opened as file descriptors under the playlist folder, for
                        // example folder "a" and URI "t.mp3" open "a/t.mp3"; a null or empty
                        // folder uses the URI alone.
                        if (audioItem.isAsset()) {
                            MetadataTask task = new MetadataTask(taskListener);
                            trackInfoTask = task;
                            try {
                                String fname;
                                String folder;

                                fname = audioItem.getUri();
                                folder = playlist.getFolder();
                                if (folder != null && !"".equals(folder)) {
                                    fname = folder + "/" + fname;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(fname);
                                task.execute(descriptor);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetInfoErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else {
                            // Other tracks are fetched by URI in the background.
                            AsyncUrlTask task = new AsyncUrlTask(taskListener);
                            trackInfoTask = task;
                            task.execute(audioItem.getUri());
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new UnableInfoRunnable(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case DIALOG_GENERAL:
                DialogFactory.prepareDialog(dialog);
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu agrees with the
     * indicators; an unlisted repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlayOrder playlistMode = getPlaylistMode();
                int itemID = playlistMode == PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemID;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemID);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist is refreshed on return: after EXPANDED it is expanded again,
     * after SAVED it is loaded with the one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.notifyRestart();
            PlaylistStatus status = Audio50868_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)  {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The state waits for onResume, which runs after this callback and applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHooks.notifyResume(this);
    }

    /**
     * retainingConfig stays true from here until the next onPause.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. Keeping the list state in the field as well lets the
     * next onResume reapply it without recreation, and the scroll offset is captured only while
     * the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start, registers the three receivers unless already
     * registered, and refreshes the playback area, which stays disabled until a service is
     * attached.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.notifyStart(this);

        MenuHelper.restoreDefaultActivity(getSupportActionBar(), themeStyle);

        sourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the intent asks for player type 0.
            Intent intent = new Intent("dalneNia.bangladesh.audio.action.START", null, this, AudioService.class);
            intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
            filter.addAction("dalneNia.bangladesh.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio50868$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
            filter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio50868$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("dalneNia.bangladesh.Audio50868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio50868$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();

        Analytics.trackScreen(this, GOOGLE_ANALYTICS_CATEGORY);
    }

    /**
     * Reverses onStart: saves an expandable playlist whose status isn't SAVED, cancels the
     * metadata task, unbinds, unregisters the receivers, drops cached views so onStart finds them
     * again and clears any spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio50868_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED){
                savePlaylist();
            }
            
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds when connected or a bind is pending, then clears both flags so the next onStart binds again.
        if (serviceConnected || serviceBindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        ActivityHooks.notifyStop(this);
        Analytics.endScreen(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}

/*
 * Shows a list of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives playback by sending action intents to AudioService, to which it binds while
 * started. The playlist is either built directly from resource arrays or, when
 * Playlist.isExpandable says so, obtained from Audio50869_PlaylistManager: that manager is asked
 * to LOAD a saved file or to EXPAND the list, and it answers through broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver copies the service's state, position and
 * now-playing text into the seek bar, time labels, title and buttons, but only while the service
 * is playing this activity's playlist. Shuffle and repeat choices are kept in shared preferences
 * and applied to both the local playlist and the service's playlist. A context menu on each row
 * sets ringtones, shares a track, shows track info through dialogs 2 and 3, and manages cached
 * downloads.
 */
package dalneNia.bangladesh.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * The activity is its own OnClickListener: onCreate registers it on the play, pause, previous and
 * next buttons and on both indicator boxes, and onClick dispatches on the view id. The receivers
 * and the service binding exist only between onStart and onStop.
 */
public class Audio50869 extends SherlockListActivity implements View.OnClickListener {

   private static boolean debugFlag = true;
   /**
    * Shared by all instances; onCreate asks it whether the action bar should use home-as-up for
    * the "button_grid" key.
    */
   private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

   /**
    * -1 means the theme index is not resolved yet; onCreate then fills it from
    * MenuHelper.resolveDefaultIndex. It is later used to theme the action bar and to look up the
    * app name for fallback share text.
    */
   int themeIndex = -1;

   /**
    * Refreshed from PodcastPreferences on every onStart, so the field's starting value only lasts
    * until the first start.
    */
   private PlayerType playerMode = PlayerType.STREAM;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Created lazily by showToast and then reused, so each later message changes the text of the
    * same Toast object.
    */
   private Toast toast = null;

   /**
    * The activity's own playlist. PlaylistManagerReceiver replaces it wholesale when a load or
    * expansion finishes, and isSamePlaylist checks against the service's playlist decide whether
    * the controls reflect playback.
    */
   Playlist playlist;
   SeekBar seekBar;

   /**
    * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
    * saved in instance state and compared against the no_track string to decide when to blank the
    * title.
    */
   String statusText;
   /**
    * Track whose info is being fetched for dialog 3. Context group 6 sets it, and it is saved
    * under "GettingTrackInfo" so a recreated activity can resume the fetch. postTrackInfo, the
    * asset error path and onDestroy clear it.
    */
   AudioItem pendingItem;

   /**
    * The view fields are looked up lazily on first use. trackTitleView is deliberately reset to
    * null in playTrackAt and onStop so the next updateSeekBar reloads the title.
    */
   private TextView trackTitleView;
   TextView timeCurrentView;
   private TextView timeTotalView;
   /**
    * Null until the service is available and reset to null in onDestroy, so code that uses it
    * checks it first.
    */
   AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private ImageView backgroundImage;
   /**
    * When this is null, downloads and deletes in the context menu fall back to sending intents to
    * AudioCacheService.
    */
   AudioCacheService audioCacheService;
   private BackgroundTask backgroundTask;
   PlaylistLoader playlistLoader;

   // GUI handler
   private final Handler handler = new Handler();

   private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";
   /**
    * Holds the refresh menu item only while onCreateOptionsMenu keeps it. While an expansion runs,
    * the item carries the indeterminate-progress action view.
    */
   private MenuItem refreshMenuItem;
   
   boolean playerBound;
   boolean serviceBound = false;
   /**
    * Set as soon as bindService is called. This stops onStart from binding a second time, and it
    * lets onStop unbind even if serviceBound was never set.
    */
   private boolean bindRequested = false;

   /**
    * Added to a visible row position to get a full-playlist index, and subtracted when scrolling
    * to the current track.
    */
   private int listOffset;

   /**
    * Decides whether the playlist goes through the playlist manager, whether onStop saves it, and
    * whether onRestart reloads it. It is kept across recreation in instance state.
    */
   private boolean playlistExpandable;
   /**
    * Remembers that the expanding spinner was requested before the refresh menu item existed, so
    * onCreateOptionsMenu can show it once the item is created.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
    */
   private boolean needRefreshAction;
   /**
    * When true, the next updateListView may start track 0, and then clears the flag so this
    * happens once.
    */
   boolean playlistNeedsLoad;

   // Context menu option control
   private boolean ringtoneEnabled = true;
   /**
    * These flags control both which context entries onCreateContextMenu adds and whether
    * onContextItemSelected acts on the matching group.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareProviderEnabled = true;

   boolean blinkVisible = false;

   /**
    * Scroll state of the list, captured in onSaveInstanceState, read back in
    * onRestoreInstanceState and applied once in onResume.
    */
   private Parcelable listState;
   /**
    * True from onRetainNonConfigurationInstance until the next onPause.
    */
   private boolean retainingConfig;

   /**
    * Display rotation recorded at the end of onCreate; it stays -1 if no default display was
    * returned.
    */
   private int rotation = -1;
   
   /**
    * Both connections receive this activity; audioConnection is the one bound in onStart and
    * playTrackAt and unbound in onStop.
    */
   private ServiceConnection audioConnection = new PlayerServiceConnectionTwo(this);
   private ServiceConnection cacheConnection = new CacheServiceConnectionTwo(this);

   // Progress indicator
   ProgressTicker progressIndicator = 
         new ProgressTicker(new BlinkRunnableTwo(this)
               );
   
   /**
    * updateSeekBar posts this on the seek bar with a 1000 ms delay whenever the service reports it
    * is playing.
    */
   Runnable progressUpdater = new ProgressUpdateRunnableTwo(this);

   /**
    * Attaches a PlaylistAdapter on first use, or points the existing adapter at the current
    * playlist. It then restores the scroll position that savePlaylistPosition stored in the
    * activity's preferences, and may start playback. A null listView makes the whole call a no-op.
    */
   void updateListView(ListView listView) {
      if(listView != null) {
         if(getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio50869));
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if(adapter != null) { adapter.setPlaylist(playlist); }
         }
         
         // Restore vertical position if possible
         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
         if(settings != null) {
            int index = settings.getInt("listIndex", 0);
            int y = settings.getInt("listTop", 0);
            // Both values default to 0, so with nothing saved the list scrolls to row 0 with no
            // pixel offset.
            getListView().setSelectionFromTop(index, y);
         }
         
         // Autoplay runs only once per pending load. It starts track 0 if the service is stopped,
         // or if the service is prepared with a different playlist; a service already playing this
         // playlist is left alone.
         if(playlistNeedsLoad && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPrepared() && !samePlaylist)) { playTrackAt(0); }
            playlistNeedsLoad = false;
         }
      }
   }
   
   /**
    * Builds the share text for one item. With a title, up to three parts (artist, album, year)
    * follow in parentheses, separated by commas. For example, title "Song", artist "A", no album
    * and year "X" give "Song (A, X)". If the item has a shareable URI, a space and the URI are
    * appended.
    */
   private String listeningToText(AudioItem currentItem) {
      String text = "";
      if(currentItem != null) {
         text = currentItem.getTitle();
         if(text != null && text.length() > 0) {
            String episode = currentItem.getArtist();
            String station = currentItem.getAlbum();
            String sre = currentItem.getYear();
            boolean hasEpisode = (episode != null && episode.length() > 0);
            boolean hasStation = (station != null && station.length() > 0);
            boolean hasSre = (sre != null && sre.length() > 0);
            // If there is more than one part, display in parens after title
            if(hasEpisode || hasStation || hasSre) {
               text = text + " ";
               text = text + "(";
               if(hasEpisode) {
                  text = text + episode;
                  if(hasStation) { text = text + ", " + station; }
                  if(hasSre) { text = text + ", " + sre; }
               }
               else if(hasStation) {
                  text = text + station;
                  if(hasSre) { text = text + ", " + sre; }
               }
               else if(hasSre) { text = text + sre; }
               text = text + ")";
            }
            if(currentItem.hasShareableUri()) {
               if(text.length() > 0) { text += " "; }
               text += currentItem.getUri();
            }
         }
         else {
            // Without a title, the raw URI is used on its own, and the shareable check is skipped.
            String url = currentItem.getUri();
            if(url != null && url.length() > 0) { text = currentItem.getUri(); }
            else { text = ""; }
         }
      }
      // Returns an empty string rather than an empty "listening to" sentence. Callers test for the
      // empty string and fall back to the app name.
      return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
   }
   
   boolean isDifferentFromLastHtml(String html) {
      // A null value is never treated as different, so no fetch starts for an item without a URI.
      return (html != null) && (!html.equals(lastBad7Html));
   }
   
   /**
    * The track info fields are filled by setTrackInfo, shown by onPrepareDialog for dialog 2, and
    * saved and restored with instance state so the dialog survives recreation.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   private View trackInfoView;
   /**
    * The metadata fetch currently running, if any. It is cancelled in onDestroy and cleared by
    * postTrackInfo.
    */
   AsyncTrackTask asyncTask;

   /**
    * Moves the playlist cursor, hands the playlist to the service with resume disabled, and sends
    * the play action with the track index as an extra. The item is read from the list adapter, so
    * the position must be a full-list index that the adapter can resolve; a null item or missing
    * service sends nothing.
    */
   private void playTrackAt(int position) {
      if(playlist != null) { playlist.setCurrentIndex(position); }
      AudioItem item = (AudioItem) getListAdapter().getItem(position);
      if(item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.setPlayerType(0);
         audioService.setResumeEnabled(false);
         Intent intent = new Intent(audioService.getPlayAction(), 
                                    null, this, audioService.getClass());
         intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", position);
         startService(intent);
         // Clearing the cached title view makes updateSeekBar reload the now-playing title for the
         // new track.
         trackTitleView = null;
         // If not yet bound, the play intent is also used to bind, and the seek bar is refreshed
         // later. Otherwise the seek bar is updated right away.
         if(!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }
   
   /**
    * Declared volatile, so a write is seen across threads. It is saved and restored with instance
    * state and compared in isDifferentFromLastHtml.
    */
   volatile String lastBad7Html;

   private void showToast(String msg) {
      // Null or empty messages are ignored, so callers can pass an optional comment without
      // checking it.
      if(msg != null && msg.length() > 0) {
         if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }
   
   /**
    * Maps the three RingtoneManager types to labels. Any other value throws
    * IllegalArgumentException, so callers must pass one of those three.
    */
   private String getTypeLabel(int type) {
      String typeText = null;
      switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            typeText = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeText = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeText = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return typeText;
   }
   
   /**
    * Checks run in order: external storage mounted, a playlist present, a valid index, and the
    * track not being a live stream. Each failure shows its own long toast. Only when all pass is
    * the item, folder and type sent to SetRingtoneService.
    */
   private void setAsRingtone(int position, int type) {
      String state = Environment.getExternalStorageState();
      if(Environment.MEDIA_MOUNTED.equals(state)) {
         if(playlist != null) {
            AudioItem item = null;
            if(playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if(item != null) {
               if(item.getTrackType().isLiveStream()) {
                  Toast.makeText(this, 
                        getString(R.string.unable_to_set_live_stream, 
                                  getTypeLabel(type)), 
                        Toast.LENGTH_LONG).show();
               }
               else {
                  // Notification and alarm sounds always pass. A ringtone also needs isNotGsmPhone
                  // to be true; otherwise the wifi toast is shown instead.
                  if((isNotGsmPhone()) || type != RingtoneManager.TYPE_RINGTONE) {
                     Intent intent = new Intent(this, 
                                                SetRingtoneService.class);
                     intent.putExtra(
                           "dalneNia.bangladesh.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra(
                           "dalneNia.bangladesh.SetRingtoneService.AUDIO_FOLDER", 
                           playlist.getFolder());
                     intent.putExtra(
                           "dalneNia.bangladesh.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
                  else {
                     Toast.makeText(this, 
                           R.string.unable_to_set_ringtone_on_wifi, 
                           Toast.LENGTH_LONG).show();
                  }
               }
            }
            else {
               Toast.makeText(this, 
                     R.string.error_could_not_get_selected_item, 
                     Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, 
                  R.string.error_no_playlist, 
                  Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, 
               getString(R.string.unable_to_set_no_external_storage, 
                         getTypeLabel(type)), 
               Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * The view is cached after the first successful lookup; if it isn't in the layout, the text is
    * dropped.
    */
   private void setTotalTime(String timeText) {
      if(timeTotalView == null) {
         timeTotalView = (TextView) findViewById(R.id.time_total);
      }
      if(timeTotalView != null) { timeTotalView.setText(timeText); }
   }
   
   final void setCurrentTime(String timeText) {
      if(timeCurrentView == null) {
         timeCurrentView = (TextView) 
               findViewById(R.id.time_current);
      }
      if(timeCurrentView != null) { 
         timeCurrentView.setText(timeText); 
      }
   }
   
   /**
    * Builds a fresh playlist from the fixed asset path, with the saved play order and repeat mode.
    * It publishes that playlist through Audio50869_PlaylistManager.setCurrentPlaylist, then sends
    * EXPAND with the track resource arrays and the JSON file name. The result comes back as a
    * PLAYLIST_EXPANDED or ERROR broadcast.
    */
   final void expandPlaylist() {
      Intent intent = 
            new Intent("dalneNia.bangladesh.Audio50869.PlaylistManager.action.EXPAND",
                               null, getApplicationContext(), 
                               Audio50869_PlaylistManager.class);
      PlaylistExpander expander = new PlaylistExpander(this);
      Playlist result = expander.setPath("Audio50869/playlist_201219_215647_50869")
            .setBuildMode(PlaylistBuildMode.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
      // Only a successful build starts the service and the spinner. On failure the existing
      // playlist is shown again so the list isn't left empty.
      if(result != null) {
         Audio50869_PlaylistManager.setCurrentPlaylist(result);
         intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILES_RES_ID", 
                         R.array.Audio50869_track_files);
         intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TITLES_RES_ID", 
                         R.array.Audio50869_track_titles);
         intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                         R.array.Audio50869_track_descriptions);
         intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                         R.array.Audio50869_track_types);
         intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", 
                         "Audio50869_playlist.json");
         intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(intent);
         showExpandingIndicator();
      }
      else {
         Toast.makeText(this, 
                        R.string.unable_to_expand_playlist, 
                        Toast.LENGTH_LONG).show();
         updateListView(getListView());
      }
   }
   
   /**
    * statusText is set before the view check, so the title survives in saved state even when the
    * view is absent.
    */
   final void setTrackTitle(String title) {
      statusText = title;
      if(trackTitleView == null) {
         trackTitleView = (TextView) 
               findViewById(R.id.track_title);
      }
      if(trackTitleView != null) { 
         trackTitleView.setText(title); 
      }
   }
   
   /**
    * Reads REPEAT_MODE from the shared "AudioActivity" preferences, defaulting to OFF.
    * RepeatMode.valueOf throws on an unknown stored name. The playlist, then the service, then OFF
    * are used only when no value came from preferences.
    */
   final RepeatMode getRepeatMode() {
      RepeatMode repeatMode = null;
      SharedPreferences settings = 
            getSharedPreferences("dalneNia.bangladesh.AudioActivity", Context.MODE_PRIVATE);
      if(settings != null) { 
         String modeText = 
               settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
         repeatMode = RepeatMode.valueOf(modeText);
      }
      if(repeatMode == null) {
         if(playlist != null) { repeatMode = playlist.getRepeatMode(); }
         else if(audioService != null) { repeatMode = audioService.getRepeatMode(); }
         else { repeatMode = RepeatMode.OFF; }
      }
      return repeatMode;
   }
   
   /**
    * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as both the preference
    * default and the last fallback.
    */
   final PlayOrder getPlaylistMode() {
      PlayOrder playlistMode = null;
      SharedPreferences settings = 
            getSharedPreferences("dalneNia.bangladesh.AudioActivity", Context.MODE_PRIVATE);
      if(settings != null) { 
         String modeText = 
               settings.getString("PLAYLIST_MODE", 
                                  PlayOrder.SEQUENTIAL.name());
         playlistMode = PlayOrder.valueOf(modeText);
      }
      if(playlistMode == null) {
         if(playlist != null) { playlistMode = playlist.getPlayOrder(); }
         else if(audioService != null) { 
            playlistMode = audioService.getPlayOrder(); 
         }
         else { playlistMode = PlayOrder.SEQUENTIAL; }
      }
      return playlistMode;
   }
   
   /**
    * Stores the first visible row and its top offset in pixels. For example, row 12 scrolled 30
    * pixels up stores listIndex 12 and listTop -30, which setSelectionFromTop in updateListView
    * restores exactly. The player state and current track are stored too when a playlist exists.
    */
   private void savePlaylistPosition() {
      int top = getListView().getFirstVisiblePosition();
      View view = getListView().getChildAt(0);
      int y = 0;
      if(view != null) { y = view.getTop(); }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) { 
            editor.putInt("listIndex", top);
            editor.putInt("listTop", y);
            if(playlist != null) {
               editor.putString("playerState", 
                                playlist.getPlayerState().name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit(); 
         }
      }
   }
   
   /**
    * False when either the service or the playlist is missing. Many UI updates use this check so
    * that another screen's playback doesn't drive this screen.
    */
   final boolean isPlayingPlaylist() {
      boolean isPlayingPlaylist = false;
      if(audioService != null && playlist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         isPlayingPlaylist = playlist.isSamePlaylist(currentPlaylist);
      }
      return isPlayingPlaylist;
   }
   
   private boolean isNotGsmPhone() {
      TelephonyManager telMgr = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // True when there is no telephony manager, or when the phone type is anything other than
      // PHONE_TYPE_NONE.
      return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }
   
   /**
    * Text comes from the first source available: the service's now-playing text (unless it is the
    * no_track string) plus any shareable URI; otherwise the current playlist item through
    * listeningToText; otherwise "listening to" with the app name.
    */
   private Intent createShareIntent() {
      String text = "";
      if(audioService != null && audioService.getCurrentItem() != null) {
         String currentText = audioService.getNowPlayingText();
         if(currentText != null && 
            currentText.length() > 0 && 
            !currentText.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, currentText);
         }
         AudioItem currentItem = audioService.getCurrentItem();
         if(currentItem != null && currentItem.hasShareableUri()) {
            if(text.length() > 0) { text += " "; }
            text += currentItem.getUri();
         }
      }
      else if(playlist != null && playlist.getCurrentIndex() != -1) {
         AudioItem currentItem = playlist.getCurrentItem();
         text = listeningToText(currentItem);
      }
      // Blank ==> no track on playlist and not playing other
      if(text.length() == 0) {
         text = getString(R.string.listening_to, 
                          MenuHelper.getAppName(this, themeIndex));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      return intent;
   }
   
   /**
    * If the menu hasn't been built yet, the request is stored in startProgressWhenReady, and
    * onCreateOptionsMenu replays it once the refresh item exists.
    */
   private void showExpandingIndicator() {
      if(refreshMenuItem != null) {
         refreshMenuItem.setActionView(
               R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false;
      }
      else { startProgressWhenReady = true; }
   }
  
   /**
    * Also clears any pending request, so a menu created later won't show a spinner left over from
    * a finished expansion.
    */
   final void hideExpandingIndicator() {
      if(refreshMenuItem != null) { refreshMenuItem.setActionView(null); }
      startProgressWhenReady = false;
   }
   
   /**
    * Looks up the seek bar again on each call, and enables it only while the service plays this
    * playlist. It sets the maximum to the duration and shows position and duration, using "0:00"
    * when either is -1. It attaches a fresh change listener and syncs the play and pause buttons.
    */
   final void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if(seekBar != null) {
         if(audioService != null) {
            if(isPlayingPlaylist()) {
               seekBar.setEnabled(true);
               if(audioService.getCurrentItem() != null) {
                  int max = audioService.getDuration();
                  seekBar.setMax(max);
                  // The title is reloaded only when the cached view was cleared, as playTrackAt
                  // and onStop do.
                  if(trackTitleView == null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  int current = audioService.getPosition();
                  if(current != -1) {
                     seekBar.setProgress(current);
                     setCurrentTime(TimeFormatter.formatTime(current));
                  }
                  else {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
                  int duration = audioService.getDuration();
                  if(duration != -1) { 
                     setTotalTime(TimeFormatter.formatTime(duration));
                  }
                  else { setTotalTime("0:00"); }
                  // Start update of seek bar
                  if(audioService.isPlaying()) {
                     // The updater is posted only while playing, so a paused or stopped track
                     // doesn't keep refreshing.
                     seekBar.postDelayed(progressUpdater, 1000);
                  }
               }
               else { seekBar.setProgress(0); }
               seekBar.setOnSeekBarChangeListener(new SeekBarListenerTwo(this));
               updatePlayPauseButtons(audioService.isPlaying());
            }
            else { seekBar.setEnabled(false); }
         }
         else { seekBar.setEnabled(false); }
      }
   }
   
   /**
    * Publishes the playlist through the manager's static setter before sending SAVE with the file
    * name. The manager reports completion as PLAYLIST_SAVED, which this screen ignores.
    */
   final void savePlaylist() {
      Intent intent = 
            new Intent("dalneNia.bangladesh.Audio50869.PlaylistManager.action.SAVE",
                               null, this, Audio50869_PlaylistManager.class);
      intent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", 
                      "Audio50869_playlist.json");
      Audio50869_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   /**
    * Any mode other than ONE_TRACK or ALL_TRACKS shows the repeat-off icon.
    */
   void updateRepeatIndicator(RepeatMode currentMode) {
      ImageView indicator = 
            (ImageView) findViewById(R.id.indicator_repeat);
      if(indicator != null) {
         switch(currentMode) {
            case OFF:
               indicator.setImageDrawable( 
                     getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
            case ONE_TRACK:
               indicator.setImageDrawable( 
                     getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable( 
                     getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
               break;
            default:
               indicator.setImageDrawable( 
                     getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
         }
      }
   }
   
   /**
    * Applies the mode to the service and the local playlist, updates the icon, and stores the name
    * under REPEAT_MODE so getRepeatMode returns it next time. A null comment keeps it silent, as
    * the options menu path does.
    */
   private void setRepeatMode(RepeatMode newMode, String comment) {
      if(audioService != null) { audioService.setRepeatMode(newMode); }
      if(playlist != null) { playlist.setRepeatMode(newMode); }
      updateRepeatIndicator(newMode);
      SharedPreferences settings = 
            getSharedPreferences("dalneNia.bangladesh.AudioActivity", Context.MODE_PRIVATE);
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }
      if(comment != null && comment.length() > 0) { showToast(comment); }
   }
   
   private void updatePlayPauseButtons(boolean isPlaying) {
      // Pause is shown only when the service is playing this playlist. Exactly one of the two
      // buttons ends up visible when both exist.
      boolean showPause = isPlaying && isPlayingPlaylist();
      if(playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if(playButton != null) { 
         if(showPause) { playButton.setVisibility(View.GONE); }
         else { playButton.setVisibility(View.VISIBLE); }
      }
      if(pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if(pauseButton != null) { 
         if(showPause) { pauseButton.setVisibility(View.VISIBLE); }
         else { pauseButton.setVisibility(View.GONE); }
      }
   }
   
   /**
    * Any mode other than SHUFFLE shows the shuffle-off icon.
    */
   void updateShuffleIndicator( 
         PlayOrder currentMode ) {
      ImageView indicator = 
            (ImageView) findViewById(R.id.indicator_shuffle);
      if(indicator != null) {
         switch(currentMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable( 
                     getResources()
                     .getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
            case SHUFFLE:
               indicator.setImageDrawable( 
                     getResources()
                     .getDrawable(R.drawable.ic_indicator_shuffle_on));
               break;
            default:
               indicator.setImageDrawable( 
                     getResources()
                     .getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
         }
      }
   }
   
   /**
    * Shuffles the local playlist first. The service's playlist gets the new order too, but it is
    * reshuffled only when its order doesn't already match the local one, so the two lists aren't
    * left in different orders. The mode is stored under PLAYLIST_MODE, and a non-empty comment is
    * shown as a toast.
    */
   private void setPlaylistMode(PlayOrder newMode, 
                                String comment) {
      if(playlist != null) { 
         playlist.setPlayOrder(newMode);
         if(newMode == PlayOrder.SHUFFLE) { 
            playlist.shuffle();
         }
      }
      Playlist currentPlaylist = null;
      if(audioService != null) { 
         currentPlaylist = audioService.getPlaylist();
      }
      if(currentPlaylist != null) { 
         currentPlaylist.setPlayOrder(newMode);
         boolean playlistsAreMatched =
               (playlist != null)
               ? currentPlaylist.hasSameOrder(playlist)
               : false;
         if(newMode == PlayOrder.SHUFFLE && !playlistsAreMatched) {
            currentPlaylist.shuffle();
         }
      }
      updateShuffleIndicator(newMode);
      SharedPreferences settings = 
            getSharedPreferences("dalneNia.bangladesh.AudioActivity", Context.MODE_PRIVATE);
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }
      if(comment != null && comment.length() > 0) { showToast(comment); }
   }
   
   @Override
   protected void onActivityResult(int requestCode, 
                                   int resultCode, 
                                   android.content.Intent data) {
      // Only forwards to the superclass; no request codes are handled here.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      // The hook is notified before the superclass runs, while the activity is still in the
      // foreground.
      ActivityHooks.notifyBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Play sends the play action for the playlist's current index. Pause and stop send their
    * actions only when the service exists. Previous and next either go through the service or just
    * move the local cursor. The two boxes toggle shuffle and cycle repeat.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         final int id = view.getId();
         if(id == R.id.play) {
            if(audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.setPlayerType(0);
               Intent intent = new Intent(audioService.getPlayAction(), 
                                          null, // Synchronous 
                                          this, audioService.getClass());
               // With no playlist, play starts from index 0.
               int offset = (playlist != null) ? playlist.getCurrentIndex() : 0;
               intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", offset);
               intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
               startService(intent);
               // Analytics
               final String trackerCategory = "Audio";
               final String trackerAction = "Play";
               final String tracker = "Audio50869";
               Analytics.trackEvent(trackerCategory, trackerAction, tracker);
            }
         }
         else if(id == R.id.pause) {
            if(audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), 
                                          null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if(id == R.id.stop) {
            if(audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), 
                                          null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if(id == R.id.prev) {
            // When the service plays another playlist or none, previous only moves the highlighted
            // track locally and refreshes the adapter; nothing is sent to the service.
            if(isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), 
                                          null, this, audioService.getClass());
               startService(intent);
            }
            else {
               if(playlist != null) {
                  playlist.moveToPrevious();
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if(adapter != null) { adapter.notifyDataSetChanged(); }
               }
               else {
                  Toast.makeText(this, 
                                 R.string.error_no_playlist, 
                                 Toast.LENGTH_LONG).show();
               }
            }
         }
         else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), 
                                          null, this, audioService.getClass());
               startService(intent);
            }
            else {
               if(playlist != null) {
                  playlist.moveToNext(TrackAdvance.MANUAL);
                  BaseAdapter adapter = (BaseAdapter) getListAdapter();
                  if(adapter != null) { adapter.notifyDataSetChanged(); }
               }
               else {
                  Toast.makeText(this, 
                                 R.string.error_no_playlist, 
                                 Toast.LENGTH_LONG).show();
               }
            }
         }
         else if(id == R.id.indicator_shuffle_box) {
            // A shuffle tap switches SEQUENTIAL to SHUFFLE, and any other mode back to SEQUENTIAL.
            if(getPlaylistMode() == PlayOrder.SEQUENTIAL) {
               setPlaylistMode(PlayOrder.SHUFFLE, 
                               getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(PlayOrder.SEQUENTIAL, 
                               getString(R.string.audio_shuffle_is_off));
            }
         }
         else if(id == R.id.indicator_repeat_box) {
            // Each tap advances repeat OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the
            // new mode.
            RepeatMode currentMode = getRepeatMode();
            switch(currentMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, 
                                getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                  break;
               default:
                  // Unrecognized mode
                  break;
            }
         }
      }
   }

   /**
    * onCreateContextMenu stores the visible row position as the item id and the action as the
    * group id. Here the offset is added back and the group picks the action. An unknown group
    * returns the superclass result directly, without marking the item processed.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
      boolean processed = false;
      int position = item.getItemId();
      if(position != -1) {
         // Converts a visible row into a full-playlist index, matching how onCreateContextMenu
         // looked the item up.
         position += listOffset; 	// Offset into full list
         switch(item.getGroupId()) {
            case 1: 
               if(ringtoneEnabled) {
                  setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); 
               }
               break;
            case 2:  
               if(notificationEnabled) {
                  setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); 
               }
               break;
            case 3:
               if(alarmEnabled) {
                  setAsRingtone(position, RingtoneManager.TYPE_ALARM); 
               }
               break;
            case 4: 
               if(shareEnabled) {
                  // Share builds the same "listening to" text as createShareIntent but for the
                  // selected row, and falls back to the app name when listeningToText returns
                  // empty.
                  Intent intent = null;
                  if(playlist != null) {
                     AudioItem currentItem = playlist.getItem(position);
                     if(currentItem != null) {
                        String text = listeningToText(currentItem);
                        // Blank ==> no track on playlist and not playing other
                        if(text.length() == 0) {
                           text = getString(R.string.listening_to, 
                                            MenuHelper.getAppName(this, themeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if(intent != null) { startActivity(intent); }
               }
               break;
            // Track info is shown through progress dialog 3; onPrepareDialog reads pendingItem and
            // starts the metadata fetch.
            case 6:
               if(playlist != null) {
                  AudioItem currentItem = playlist.getItem(position);
                  if(currentItem != null) {
                     currentItem.getTrackType().isLiveStream();
                     pendingItem = currentItem;
                     showDialog(3);
                  }
               }
               break;
            // Group 11 downloads with autoplay and group 12 without. Both skip live streams and
            // items that are not downloadable. The bound cache service is called directly;
            // otherwise a DOWNLOAD intent carries the URI and the AUTOPLAY flag.
            case 11: 
               if(playlist != null) {
                  AudioItem currentItem = playlist.getItem(position);
                  if(currentItem != null && 
                     currentItem.isDownloadable() && 
                     !currentItem.getTrackType().isLiveStream()) {
                     if(audioCacheService != null) {
                        audioCacheService.startDownload(currentItem.getUri(), 
                                                        false, true);
                     } else {
                        Intent intent = new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", 
                                                   null, getApplicationContext(), 
                                                   AudioCacheService.class);
                        intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", 
                                        currentItem.getUri());
                        intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     final String trackerCategory = "Audio";
                     final String trackerAction = "Play";
                     final String tracker = "Audio50869";
                     Analytics.trackEvent(trackerCategory, trackerAction, tracker);
                  }
               }
               break;
            case 12:
               if(playlist != null) {
                  AudioItem currentItem = playlist.getItem(position);
                  if(currentItem != null &&
                     currentItem.isDownloadable() && 
                     !currentItem.getTrackType().isLiveStream()) {
                     if(audioCacheService != null) {
                        audioCacheService.startDownload(currentItem.getUri(), 
                                                        false, false);
                     } else {
                        Intent intent =
                              new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", 
                                         null, getApplicationContext(), 
                                         AudioCacheService.class);
                        intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", 
                                        currentItem.getUri());
                        intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            // Cancelling needs the bound cache service; without it, the selection does nothing.
            case 13:
               if(playlist != null && audioCacheService != null) {
                  AudioItem currentItem = playlist.getItem(position);
                  if(currentItem != null) {
                     audioCacheService.cancelDownload(currentItem.getUri());
                  }
               }
               break;
            // Groups 14 and 15 both start the selected track and log the same analytics event.
            case 14:
               playTrackAt(position);
               final String trackerCategory = "Audio";
               final String trackerAction = "Play";
               final String tracker = "Audio50869";
               Analytics.trackEvent(trackerCategory, trackerAction, tracker);
               break;
            case 15:
               playTrackAt(position);
               Analytics.trackEvent("Audio", "Play", "Audio50869");
               break;
            // Pause (16) and stop (17) act only when the selected row is the current track of the
            // playlist the service is playing; otherwise nothing is sent.
            case 16:
               if(audioService != null && playlist != null) {
                  boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean activeTrack = samePlaylist && playlist.isCurrentIndex(position);
                  boolean playing = samePlaylist && activeTrack;
                  if(playing) {
                     audioService.setPlayerType(0);
                     audioService.setResumeEnabled(false);
                     Intent intent = 
                           new Intent(audioService.getPauseAction(), 
                                      null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            case 17:
               if(audioService != null && playlist != null) {
                  boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean activeTrack = samePlaylist && playlist.isCurrentIndex(position);
                  boolean playing = samePlaylist && activeTrack;
                  if(playing) {
                     audioService.setPlayerType(0);
                     audioService.setResumeEnabled(false);
                     Intent intent = 
                           new Intent(audioService.getStopAction(), 
                                      null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            // Restart: for the active track the service seeks to 0. In both cases the cache
            // service's stored progress for the URI is reset to 0. The adapter is refreshed only
            // if something changed.
            case 18:
               if(audioService != null && playlist != null) {
                  boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                  boolean activeTrack = samePlaylist && playlist.isCurrentIndex(position);
                  boolean playing = samePlaylist && activeTrack;
                  boolean playlistIsUpdated = false;
                  if(playing) {
                     audioService.setPlayerType(0);
                     audioService.setResumeEnabled(false);
                     audioService.seekTo(0);
                     if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(position), 0);
                     }
                     playlistIsUpdated = true;
                  }
                  else {
                     if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(position), 0);
                        playlistIsUpdated = true;
                     }
                  }
                  if(playlistIsUpdated) {
                     BaseAdapter adapter = (BaseAdapter) getListAdapter();
                     if(adapter != null) { adapter.notifyDataSetChanged(); }
                  }
               }
               break;
            // Deletes the cached copy, either directly through the bound cache service or with a
            // DELETE intent carrying the URI.
            case 19:
               if(playlist != null) {
                  AudioItem selectedItem = playlist.getItem(position);
                  if(selectedItem != null) {
                     if(audioCacheService != null) {
                        audioCacheService.deleteItem(selectedItem.getUri());
                     } else {
                        Intent intent = 
                              new Intent("dalneNia.bangladesh.AudioCache.action.DELETE", 
                                         null, getApplicationContext(), 
                                         AudioCacheService.class);
                        intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", selectedItem.getUri());
                        startService(intent);
                     }
                  }
               }
               break;
            default: 
               return super.onContextItemSelected(item); 
         }
         processed = true;
      }
      else {
         processed = super.onContextItemSelected(item);
      }
      return processed;
   }

   /**
    * Builds the UI, then chooses how the playlist arrives. If the manager is idle, an expandable
    * playlist is requested with loadPlaylist and delivered later by broadcast, while a plain one
    * is built synchronously from resource arrays and shown at once. If the manager is already
    * busy, only the flags and spinner are restored, and the broadcast delivers the result.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);
      // The controls are inflated from a ViewStub. Setting the inflated id to NO_ID keeps the
      // stub's own id on the inflated view, so findViewById for the buttons works on the layout
      // below.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View subview = stub.inflate();
         if(subview == null) {
            stub.setVisibility(View.GONE);
         }
         else {
            TextView titleView = (TextView) subview.findViewById(R.id.track_title);
            if(titleView != null) { 
               // Color.parseColor throws IllegalArgumentException for a malformed string; catching
               // it leaves the default text color.
               try {
                  titleView.setTextColor(Color.parseColor("#696969"));
               } catch(IllegalArgumentException e) { }
            }
         }
      }
      if(playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if(playButton != null) { playButton.setOnClickListener(this); }
      if(pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if(pauseButton != null) { pauseButton.setOnClickListener(this); }
      ImageButton prevButton = 
            (ImageButton) findViewById(R.id.prev);
      if(prevButton != null) { prevButton.setOnClickListener(this); }
      ImageButton nextButton = 
            (ImageButton) findViewById(R.id.next);
      if(nextButton != null) { nextButton.setOnClickListener(this); }
      View indicator = findViewById(R.id.indicator_shuffle_box);
      if(indicator != null) { indicator.setOnClickListener(this); }
      indicator = findViewById(R.id.indicator_repeat_box);
      if(indicator != null) { indicator.setOnClickListener(this); }
      
      // For Analytics
      Analytics.initialize(this);
      
      if(themeIndex == -1) {  
         themeIndex = MenuHelper.resolveDefaultIndex(this); 
      }
      ActionBar actionBar = getSupportActionBar();
      if(actionBar != null) {
         MenuHelper.configureActionBar(actionBar, false, 
                      homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
         MenuHelper.applyDefaultActivity(this, actionBar, themeIndex);
      }
      
      ListView listView = getListView();
      registerForContextMenu(listView);
      
      backgroundImage = (ImageView) findViewById(R.id.background_image);
      if(backgroundImage != null) { 
         ImageLoader2.loadImage(backgroundImage, getResources(), 
                R.drawable.audio50869_background_image); 
      }

      // Restores track-info and indicator state after recreation. startExpandingPlaylist is only
      // true when a track-info fetch was pending.
      boolean startExpandingPlaylist = false;
      if(savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBad7Html = savedInstanceState.getString("LastBad7Html");
         String msg = "got mLastBad7Html: " + lastBad7Html;
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingItem != null) { startExpandingPlaylist = true; }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null) { setTrackTitle(statusText); }
         
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // Autoplay is off for this start; nothing in onCreate asks updateListView to start a track.
      playlistNeedsLoad = false;
      if(!Audio50869_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = 
               Playlist.isExpandable(this, 
                               R.array.Audio50869_track_types, 
                               R.array.Audio50869_track_files);
         if(playlistExpandable) {
            needRefreshAction = true;
            // The default age limit is 24 × 3600 × 1000 = 86,400,000 ms, one day. Zero is passed
            // instead when track info was showing or pending before recreation.
            long maxAge = 
                  (!showingTrackInfo && !startExpandingPlaylist) 
                  ? (24 * 3600 * 1000)	// 1 day
                        : 0;
            loadPlaylist(maxAge);
         }
         else {
            // A non-expandable playlist is built straight from the four resource arrays, so it is
            // ready before onCreate returns.
            PlaylistExpander expsoter = new PlaylistExpander(this);
            Playlist result = expsoter.setPath("Audio50869/playlist_201219_215647_50869")
                  .setTracks(this, R.array.Audio50869_track_files, 
                          R.array.Audio50869_track_titles, 
                          R.array.Audio50869_track_descriptions, 
                          R.array.Audio50869_track_types)
                  .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                  .setPlayOrder(getPlaylistMode())
                  .setRepeatMode(getRepeatMode())
                  .setOwner(getClass().getName())
                  .build();
            playlist = result;
            updateListView(listView);
         }
      }
      else {
         // On a fresh start while the manager is busy, expandability is computed again. After
         // recreation, the values restored from the bundle are kept.
         if(savedInstanceState == null) {
            playlistExpandable =
                  Playlist.isExpandable(this, 
                             R.array.Audio50869_track_types, 
                             R.array.Audio50869_track_files);
            needRefreshAction = playlistExpandable;
         }
         if(Audio50869_PlaylistManager.isExpanding(this)) {
            showExpandingIndicator();
         }
      }
      
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityHooks.attachRootView(this, 
                                (LinearLayout) findViewById(R.id.contentLayout));
      ActivityThemer.applyTheme(this);
      
      // This cast assumes the window service is always present; only the returned display is
      // null-checked.
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         rotation = display.getRotation();
      }
   }

   /**
    * Adds entries only for a valid row. Each entry uses the visible row position as its item id
    * and the action code as its group id, which is what onContextItemSelected expects. Track info
    * is offered only when the item exists.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, 
                                   View view, 
                                   android.view.ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      AdapterView.AdapterContextMenuInfo info = 
            (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Assumes the menu comes from the list registered in onCreate, so menuInfo is an
      // AdapterContextMenuInfo.
      int position = info.position + listOffset;
      if(playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.getTitle());
            int itemId = 6;
            menu.add(itemId, 
                     info.position, 0, 
                     R.string.audio_context_menu_track_info); 
         }
         else { 
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         // Display common/selected items
         int itemId;
         // The ringtone entry also requires isNotGsmPhone, the same test setAsRingtone applies.
         if(ringtoneEnabled && isNotGsmPhone()) {
            itemId = 1;
            menu.add(itemId, 
                     info.position, 0, 
                     R.string.audio_context_menu_ringtone); 
         }
         if(notificationEnabled) {
            itemId = 2;
            menu.add(itemId, 
                     info.position, 0, 
                     R.string.audio_context_menu_notification_sound); 
         }
         if(alarmEnabled) {
            itemId = 3;
            menu.add(itemId, info.position, 0, 
                     R.string.audio_context_menu_alarm_sound); 
         }
         if(shareEnabled) {
            itemId = 4;
            menu.add(itemId, info.position, 0, 
                     R.string.audio_context_menu_share); 
         }
      }
   }

   /**
    * Dialog 0 comes from DialogFactory. Dialog 2 is the track info view, whose OK and cancel
    * listeners receive this activity. Dialog 3 is an indeterminate progress dialog whose cancel
    * listener receives this activity. onPrepareDialog fills 2 and starts the fetch for 3.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch(id) {
         case 0:
            dialog = DialogFactory.createDialog(this);
            break;
         case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = 
                  factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, 
                                     new DismissFlagClickListener(this))
                  .setOnCancelListener(new DismissFlagCancelListener(this))
                  .create();
            break;
         case 3:
            ProgressDialog progress = 
                  new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new CancelTrackTaskListener(this));
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Inflates the options menu, sets up or removes the share provider, and keeps the refresh item
    * only when needRefreshAction is set. A spinner request made before the menu existed is shown
    * here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(shareProviderEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            ShareActionProvider historyProvider = 
                  (ShareActionProvider) shareItem.getActionProvider();
            if(historyProvider != null) {
               historyProvider.a(SHARE_HISTORY_FILE_NAME);
               Intent intent = createShareIntent();
               historyProvider.a(intent);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      MenuHelper.inflateMenuItems(inflater, menu);
      // Only here does refreshMenuItem become non-null, which lets showExpandingIndicator attach
      // the spinner directly.
      if(needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady) {
            showExpandingIndicator();
         }
      }
      else { 
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh); 
      }
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Stops the progress ticker, cancels any running metadata task, and drops the service and the
    * background drawables so they are not kept after destruction.
    */
   @Override
   protected void onDestroy() {
      ActivityHooks.notifyDestroy(this);
      
      super.onDestroy();
      progressIndicator.stop();
      
      AudioService oldAudioService = audioService;
      if(asyncTask != null) {
         asyncTask.cancel(true);
         asyncTask = null;
      }
      pendingItem = null; 
      audioService = null;
      if(backgroundImage != null) {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   @Override
   protected void onListItemClick(ListView listView, 
                                  View view, 
                                  int position, 
                                  long id) {
      // A negative full-list index is ignored, and the superclass still receives the click.
      int itemPosition = position + listOffset;
      if(itemPosition >= 0) {
         playTrackAt(itemPosition);
         final String trackerCategory = "Audio";
         final String trackerAction = "Play";
         final String tracker = "Audio50869";
         Analytics.trackEvent(trackerCategory, trackerAction, tracker);
      }
      super.onListItemClick(listView, view, position, id);
   }
  
   /**
    * Handles stop, refresh, share, shuffle, repeat and go-to-current. A false processed flag
    * passes the item on to MenuHelper.handleMenuItem and then to the superclass, so the shuffle
    * items are always offered to those handlers as well.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = true;
      switch(item.getItemId()) {
         case R.id.stop:
            if(audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), 
                                          null, // Synchronous
                                          this, audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.refresh:
            // The scroll position is saved before expanding, so updateListView can restore it when
            // the expanded list arrives.
            savePlaylistPosition();
            expandPlaylist();
            final String trackerCategory = "Audio";
            final String trackerAction = "Refresh";
            final String tracker = "Audio50869";
            Analytics.trackEvent(trackerCategory, trackerAction, tracker);
            Analytics.trackEvent(trackerCategory, trackerAction, null);
            break;
         case R.id.share:
            Intent intent = createShareIntent();
            startActivity(intent);
            break;
         case R.id.shuffle_mode_on:
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            processed = false;
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            processed = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat choices from the menu are ignored, and passed on, when there is no playlist.
            if(playlist != null) { 
               setRepeatMode(RepeatMode.OFF, null); 
            }
            else { processed = false; }
            break;
         case R.id.repeat_mode_single:
            if(playlist != null) { 
               setRepeatMode(RepeatMode.ONE_TRACK, null); 
            }
            else { processed = false; }
            break;
         case R.id.repeat_mode_all:
            if(playlist != null) { 
               setRepeatMode(RepeatMode.ALL_TRACKS, null); 
            }
            else { processed = false; }
            break;
         // The break inside the if exits the switch and skips the no-current-track toast. The
         // selection is the current index minus listOffset, converting back to a visible row.
         case R.id.goto_current_track:
            if(playlist != null) {
               AudioService currentService = audioService;
               if (currentService != null && playlist.isSameAs(currentService.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                  getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                  break;
               }
            }
            Toast.makeText(this, 
                           R.string.no_current_track, 
                           Toast.LENGTH_LONG).show();
            break;
         default:
            processed = false;
            break;
      }
      // Short-circuit order: a handled item returns true without consulting MenuHelper or the
      // superclass.
      return processed || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      ActivityHooks.notifyPause(this);
      super.onPause();
      // The scroll position is saved on every pause, so updateListView can restore it on the next
      // load.
      savePlaylistPosition();
      retainingConfig = false;
   }
   
   /**
    * For dialog 2, it fills each field and hides the heading, line and text of every empty
    * section. For dialog 3, it starts the metadata fetch for pendingItem: an asset descriptor
    * task, a URL task, or a text task for live streams. For dialog 0, it delegates to
    * DialogFactory.
    */
   @Override
   protected void onPrepareDialog(int id, 
                                  Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(showingTrackInfo && trackInfoView != null) {
            TextView textView =
                  (TextView) trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
               if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  textView.setText(trackInfoTitle);
               }
               else {
                  textView.setText(getString(R.string.track_has_no_title));
               }
            }
            // Artist, album, year, stream info and description all follow the same pattern: the
            // three views are shown for a non-empty value and hidden otherwise.
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View row = trackInfoView.findViewById(R.id.artist_line);
            textView = 
                  (TextView) trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if(header != null) { header.setVisibility(View.VISIBLE); }
               if(row != null) { row.setVisibility(View.VISIBLE); }
               if(textView != null) { 
                  textView.setText(trackInfoArtist); 
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(header != null) { header.setVisibility(View.GONE); }
               if(row != null) { row.setVisibility(View.GONE); }
               if(textView != null) { textView.setVisibility(View.GONE); }
            }
            header = trackInfoView.findViewById(R.id.album_heading);
            row = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if(header != null) { header.setVisibility(View.VISIBLE); }
               if(row != null) { row.setVisibility(View.VISIBLE); }
               if(textView != null) { 
                  textView.setText(trackInfoAlbum); 
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(header != null) { header.setVisibility(View.GONE); }
               if(row != null) { row.setVisibility(View.GONE); }
               if(textView != null) { textView.setVisibility(View.GONE); }
            }
            header = trackInfoView.findViewById(R.id.year_heading);
            row = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
               if(header != null) { header.setVisibility(View.VISIBLE); }
               if(row != null) { row.setVisibility(View.VISIBLE); }
               if(textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(header != null) { header.setVisibility(View.GONE); }
               if(row != null) { row.setVisibility(View.GONE); }
               if(textView != null) { textView.setVisibility(View.GONE); }
            }
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            row = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = 
                  (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if(header != null) { header.setVisibility(View.VISIBLE); }
               if(row != null) { row.setVisibility(View.VISIBLE); }
               if(textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if(header != null) { header.setVisibility(View.GONE); }
               if(row != null) { row.setVisibility(View.GONE); }
               if(textView != null) { textView.setVisibility(View.GONE); }
            }
            header = trackInfoView.findViewById(R.id.description_heading);
            row = trackInfoView.findViewById(R.id.description_line);
            textView = 
                  (TextView) trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && 
               trackInfoDescription.length() > 0) {
               if(header != null) { header.setVisibility(View.VISIBLE); }
               if(row != null) { row.setVisibility(View.VISIBLE); }
               if(textView != null) { 
                  textView.setText(trackInfoDescription); 
                  textView.setVisibility(View.VISIBLE);
                  // Scrolling is posted, so it runs after the dialog has laid out the description.
                  ScrollView scroll =
                        (ScrollView) 
                        trackInfoView.findViewById(R.id.scrollview);
                  if(scroll != null) {
                     Runnable runnable = new ScrollToPositionTask(this, scroll);
                     scroll.post(runnable);
                  }
               }
            }
            else {
               if(header != null) { header.setVisibility(View.GONE); }
               if(row != null) { row.setVisibility(View.GONE); }
               if(textView != null) { textView.setVisibility(View.GONE); }
            }
         }
      }
      else if(id == 3) {
         // With no pending item, for example after its fetch already finished, a failure toast is
         // posted and an analytics error event is logged.
         if(pendingItem != null) {
            AudioItem item = pendingItem;
            if(!item.getTrackType().isLiveStream()) {
               pendingItem = item;
               TrackMetadataCallback callback = 
                     new TrackMetadataCallback(this, item);
               // Assets are opened from the playlist folder. For example, folder "f" and URI
               // "t.mp3" open "f/t.mp3"; an empty folder uses the URI alone.
               if(item.isAsset()) {
                  MetadataTask task = new MetadataTask(callback);
                  asyncTask = task;
                  try {
                     String urlString = item.getUri();
                     String folderName = playlist.getFolder();
                     if(folderName != null && !"".equals(folderName)) {
                        urlString = folderName + "/" + urlString;
                     }
                     AssetFileDescriptor descriptor = getAssets().openFd(urlString);
                     task.execute(descriptor);
                  }
                  catch(IOException e) {
                     // When opening fails, the task and pending item are cleared so a later
                     // request starts clean, and an error runnable is posted to the UI handler.
                     e.printStackTrace();
                     asyncTask = null;
                     pendingItem = null;
                     if(handler != null) {
                        Runnable runnable = 
                              new TrackInfoErrorTask(this, item);
                        handler.post(runnable);
                     }
                  }
               }
               else {
                  // Non-asset, non-live items are fetched by URI with AsyncUrlTask. The callback
                  // receives the item so results can be matched to it.
                  AsyncUrlTask task = new AsyncUrlTask(callback);
                  asyncTask = task;
                  String urlString = item.getUri();
                  task.execute(urlString);
               }
            }
            else {
               // A live stream is fetched only when its URI differs from lastBad7Html. Otherwise
               // track info is posted at once with empty metadata, and no request is made.
               if(isDifferentFromLastHtml(item.getUri())) {
                  pendingItem = item;
                  AudioTrackErrorListener listener = 
                        new AudioTrackErrorListener(this, item);
                  AsyncTextTask task = new AsyncTextTask(listener);
                  asyncTask = task;
                  task.execute(item.getUri());
               }
               else { postTrackInfo(item, StreamMetadata.empty()); }
            }
         }
         else {
            if(handler != null) {
               Runnable runnable = new TrackInfoFailureToastTask(this);
               handler.post(runnable);
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }
      }
      else if(id == 0) {
         DialogFactory.prepareDialog(dialog);
      }
   }
   
   /**
    * Called when a fetch finishes. It clears the pending item and task first, so saved state won't
    * restart the fetch, then posts the display runnable to the UI handler.
    */
   void postTrackInfo(AudioItem item, StreamMetadata metadata) {
      pendingItem = null; 
      asyncTask = null;
      if(handler != null) {
         Runnable runnable = 
               new ShowTrackInfoRunnableTwo(this, item, metadata);
         handler.post(runnable);
      }
   }
   
   // Fills the track info fields from the item and, when present, its stream metadata
   void setTrackInfo(AudioItem item, StreamMetadata metadata) {
      // Non-empty metadata puts the song title two line separators below the item title, and
      // builds a stream block with online status (when status is non-zero), current and unique
      // listeners, peak, maximum and bitrate, one per line.
      if(metadata != null && metadata != StreamMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if(metadata.getSongTitle().length() > 0) {
            trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         }
         else {
            trackInfoTitle = item.getTitle();
         }
         trackInfoShoutcast = new StringBuilder()
               .append(metadata.getStatus() != 0
                       ? getString(R.string.metadata_status_online)
                       : getString(R.string.metadata_status_offline))
               .append(lineSeparator)
               .append(getString(R.string.metadata_current_listeners,
                                 metadata.getCurrentListeners(),
                                 metadata.getUniqueListeners()))
               .append(lineSeparator)
               .append(getString(R.string.metadata_peak_listeners,
                                 metadata.getPeakListeners()))
               .append(lineSeparator)
               .append(getString(R.string.metadata_max_listeners,
                                 metadata.getMaxListeners()))
               .append(lineSeparator)
               .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
               .toString();
      }
      else {
         trackInfoTitle = item.getTitle();
         trackInfoShoutcast = "";
      }
      // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
      // for every item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.getDescription();
   }
   
   // True when the cache service holds a downloaded file for this URI
   boolean isCached(String uri) {
      // The cache service is consulted only for a non-empty URI. The result depends only on
      // whether the returned path exists on disk.
      return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getCachedFilePath(uri)).exists();
   }
   
   // Carries the service's current track and state over to a newly loaded playlist
   private void syncServicePlaylist(Playlist newPlaylist) {
      // When the service's playlist is the old local one, only the player state is copied. When it
      // is a different playlist, the current track is looked up in the new list, first by its
      // index in the service's playlist, then by item, then by URI. The new playlist is then
      // installed in the service, even when the service had no playlist.
      if(audioService != null && newPlaylist != null) {
         Playlist currentPlaylist = audioService.getPlaylist();
         if(currentPlaylist != null) { 
            Playlist.isLoggingEnabled();
            // The early return leaves a service playing some other playlist untouched, and the new
            // playlist is not handed to it.
            if(!currentPlaylist.equals(playlist)) { 
               if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // Check for same track in each playlist
               int newTrackIndex = currentPlaylist.getCurrentIndex();
               // The service's index is trusted only if the item at that index is the service's
               // current item; otherwise a search decides.
               if(newTrackIndex == -1 || 
                  !AudioItem.isSame(
                        currentPlaylist.getItem(newTrackIndex), 
                        audioService.getCurrentItem())) {
                  // Try to match using same AudioItem
                  AudioItem currentAudioItem = 
                        audioService.getCurrentItem();
                  if(currentAudioItem != null) {
                     // Find the new track in the updated list
                     newTrackIndex = newPlaylist.indexOf(currentAudioItem);
                     // If AudioItem is no longer in list,
                     // try to find a matching URL
                     if(newTrackIndex == -1) {
                        newTrackIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
                     }
                  }
                  else { newTrackIndex = -1; }
               }
               
               // Set to track if in range
               if(newPlaylist.isValidIndex(newTrackIndex)) {
                  // An unmatched track (-1) or an out-of-range index leaves the new playlist's
                  // cursor as it was.
                  newPlaylist.setCurrentIndex(newTrackIndex);
               }
            }
            
            // Set status
            newPlaylist.setPlayerState(audioService.getState());
         }
         
         audioService.setPlaylist(newPlaylist);
         audioService.setPlayerType(0);
      }
   }
   
   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * opens, so the menu stays in step with taps on the indicator boxes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if(item != null) {
         SubMenu shuffleMenu = item.getSubMenu();
         if(shuffleMenu != null) {
            int itemId = (getPlaylistMode() == PlayOrder.SEQUENTIAL) 
                         ? R.id.shuffle_mode_off 
                         : R.id.shuffle_mode_on;
            item = shuffleMenu.findItem(itemId);
            if(item != null) { item.setChecked(true); }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if(item != null) {
         SubMenu repeatMenu = item.getSubMenu();
         if(repeatMenu != null) {
            RepeatMode currentMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch(currentMode) {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  // itemId is already set to first mode (Off)
                  break;
            }
            item = repeatMenu.findItem(itemId);
            if(item != null) { item.setChecked(true); }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only manager-backed playlists are refreshed. An already-expanded status triggers a new
      // expansion; a saved status reloads the file with the one-day age limit of 86,400,000 ms.
      if(playlistExpandable) {
         ActivityHooks.notifyRestart();
         PlaylistStatus status = 
               Audio50869_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if(status == PlaylistStatus.SAVED) {
            long maxAge = 24 * 3600 * 1000;
            loadPlaylist(maxAge);
         }
      }
   }
   
   /**
    * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
    * PlaylistManagerReceiver call expandPlaylist.
    */
   private void loadPlaylist(long maxStaleness) {
      Intent testIntent = 
            new Intent("dalneNia.bangladesh.Audio50869.PlaylistManager.action.LOAD", 
                       null, 
                       this, 
                       Audio50869_PlaylistManager.class);
      testIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.FILENAME", 
                          "Audio50869_playlist.json");
      testIntent.putExtra("dalneNia.bangladesh.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                          maxStaleness);
      startService(testIntent);
   }
  
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) { 
      // Always called after onStart
      super.onRestoreInstanceState(savedInstanceState);
      // This assumes the bundle holds "listState", which onSaveInstanceState always writes. The
      // value is applied later in onResume.
      listState = savedInstanceState.getParcelable("listState");
   }
  
   @Override
   protected void onResume() {
      super.onResume();
      // Clearing the state after use means it is restored once per recreation, not on every
      // resume.
      if(listState != null) {
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }
      ActivityHooks.notifyResume(this);
   }
   
   @Override
   public Object onRetainNonConfigurationInstance() { 
      // Marks a configuration-change restart; onPause clears the flag again.
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance(); 
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The list state is kept in the field too, so onResume can reapply it in the same session.
      // Track-info fields and indicator flags go into the bundle for onCreate to read back.
      listState = getListView().onSaveInstanceState();
      outState.putParcelable("listState", listState);
      if(pendingItem != null) { 
         outState.putParcelable("GettingTrackInfo", pendingItem); 
      }
      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the dialog is showing. Otherwise the last stored
      // value is written again.
      if(showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) { 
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
      outState.putBoolean("StartProgressWhenActionReady", 
                          startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
   
   /**
    * Binds to the service with a START intent unless a bind is already pending or done. It
    * registers the service, ringtone and playlist-manager receivers if they are not registered,
    * then refreshes the seek bar.
    */
   @Override
   protected void onStart() {
      super.onStart();
      ActivityHooks.notifyStart(this);
      
      ActionBar actionBar = getSupportActionBar();
      MenuHelper.restoreDefaultActivity(actionBar, themeIndex);
      playerMode = PodcastPreferences.getPlayerType(this);
      
      // Bind to the service (start it if necessary)
      if(!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("dalneNia.bangladesh.audio.action.START",
                                    null, 	// Synchronous 
                                    this,
                                    AudioService.class);
         intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Each receiver is created only when its field is null; onStop unregisters it and sets the
      // field back to null, so a stop/start cycle registers it exactly once.
      if(audioServiceReceiver == null) {
         IntentFilter intentFilter = 
               new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
         intentFilter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
         intentFilter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
         intentFilter.addAction("dalneNia.bangladesh.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver(this);
         if(audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      
      if(setRingtoneReceiver == null) {
         IntentFilter intentFilter = 
               new IntentFilter("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("dalneNia.bangladesh.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver(this);
         if(setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }
      
      if(playlistManagerReceiver == null) {
         IntentFilter intentFilter = 
               new IntentFilter("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver(this);
         if(playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }
      
      // Called before the service connects, it disables the seek bar. It runs again once playback
      // state arrives.
      updateSeekBar();
      
      final String applicationId = "Audio";
      Analytics.trackScreen(this, applicationId);
   }
   
   /**
    * Saves an expandable playlist unless the manager is already saving or expanding it. It then
    * cancels background work, unbinds, unregisters every receiver, clears the cached views, and
    * hides the spinner.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(playlistExpandable) {
         if(!Audio50869_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      if(backgroundTask != null) {
         backgroundTask.cancel(true);
         backgroundTask = null;
      }
      // Unbinding is also done when only the request was made, matching the bindService calls in
      // onStart and playTrackAt.
      if(serviceBound || bindRequested) {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if(audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);	
         audioServiceReceiver = null;
      }
      if(setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);	
         setRingtoneReceiver = null;
      }
      if(playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);	
         playlistManagerReceiver = null;
      }
      // Clearing these cached views makes the next start look them up again and reload the title.
      trackTitleView = null;
      seekBar = null;
      hideExpandingIndicator();

      ActivityHooks.notifyStop(this);
      Analytics.endScreen(this);
   }
   
   @Override
   protected void onUserLeaveHint() {
      AudioService currentService = audioService;
   }
   
   /**
    * Not registered anywhere in this activity; its onReceive ignores every broadcast.
    */
   public static class AudioCacheServiceReceiver extends BroadcastReceiver {

      Audio50869 audio;
      
      @Override
      public void onReceive(Context context, Intent intent) {
         // Cache broadcasts need no changes to this screen
      }
      
   }
   
   /**
    * Registered in onStart for state, position, now-playing text, track change and error
    * broadcasts. Every action is ignored unless the service is playing this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      final Audio50869 audio;
      
      public AudioServiceReceiver(Audio50869 audioActivity) {
         audio = audioActivity;
      }
      
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if(audio.isPlayingPlaylist()) {
            if("dalneNia.bangladesh.broadcast.STATE_CHANGED".equals(action)) {
               String playerText = intent.getStringExtra("dalneNia.bangladesh.extra.STATE");
               intent.getIntExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 0);
               // The state extra must be a PlayerState name; valueOf throws for any other string.
               PlayerState state = PlayerState.valueOf(playerText);
               switch(state) {
                  // Preparing shows the new title and the pause button, stops the ticker, makes
                  // the current time visible, and resets progress to 0:00.
                  case Preparing:
                     if(audio.audioService != null) {
                        String text = audio.audioService.getNowPlayingText();
                        audio.setTrackTitle(text);
                     }
                     audio.updatePlayPauseButtons(true);
                     if(audio.progressIndicator != null) {
                        if(audio.timeCurrentView != null) { 
                           audio.progressIndicator.stop();
                           audio.timeCurrentView.setVisibility(View.VISIBLE); 
                        }
                     }
                     if(audio.seekBar != null) { audio.seekBar.setProgress(0); }
                     String initialText = "0:00";
                     audio.setCurrentTime(initialText);
                     break;
                  // Paused starts the progress ticker and shows the play button.
                  case Paused: 
                     audio.updatePlayPauseButtons(false);
                     if(audio.progressIndicator != null) {
                        audio.progressIndicator.start();
                     }
                     break;
                  // Stopped resets the seek bar and time to zero and shows play. It blanks the
                  // title unless the title already reads no_track.
                  case Stopped: 
                     if(audio.seekBar == null) {
                        audio.seekBar = (SeekBar) 
                              audio.findViewById(R.id.seekbar);
                     }
                     if(audio.seekBar != null) { audio.seekBar.setProgress(0); }
                     audio.setCurrentTime("0:00");
                     audio.updatePlayPauseButtons(false);
                     // Resume animation
                     if(audio.progressIndicator != null) { 
                        if(audio.timeCurrentView != null) {
                           audio.progressIndicator.stop();
                           audio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                     }
                     if(audio.statusText != null && 
                        !audio.statusText.equals(audio.getString(R.string.no_track))) {
                        audio.setTrackTitle("");
                     }
                     break;
                  // Playing reruns updateSeekBar, which also restarts the periodic progress
                  // updates.
                  case Playing: 
                     audio.updateSeekBar();
                     audio.updatePlayPauseButtons(true);
                     // Resume animation
                     if(audio.progressIndicator != null) { 
                        if(audio.timeCurrentView != null) {
                           audio.progressIndicator.stop();
                           audio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                     }
                     break;
                  default: 
                     break;
               }
               // Every state change redraws the rows so the adapter can reflect the new state.
               BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
               if(adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if("dalneNia.bangladesh.broadcast.POSITION_CHANGED".equals(action)) {
               // Position updates are applied only when the seek bar has already been looked up.
               if(audio.seekBar != null) { 
                  int position = intent.getIntExtra("dalneNia.bangladesh.extra.SEEK_POSITION", 0);
                  audio.seekBar.setProgress(position);
                  String timeText = TimeFormatter.formatTime(position);
                  audio.setCurrentTime(timeText);
               }
            }
            else if("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = 
                     intent.getStringExtra("dalneNia.bangladesh.extra.NOW_PLAYING_TEXT");
               // An empty text becomes the no_track string. A non-empty text is blanked when the
               // service is stopped and a real title is showing, so a stopped player doesn't show
               // a stale title.
               if(text == null || text.length() == 0) {
                  String noTrack = audio.getString(R.string.no_track);
                  text = noTrack;
               }
               else if(audio.audioService != null) {
                  if(audio.audioService.getState() == PlayerState.Stopped && 
                     audio.statusText != null &&
                     !audio.statusText.equals(audio.getString(R.string.no_track))) {
                     text = "";
                  }
               }
               audio.setTrackTitle(text); 
            }
            else if("dalneNia.bangladesh.broadcast.TRACK_CHANGED".equals(action)) {
               // Nothing to update for a track change
            }
            else if("dalneNia.bangladesh.broadcast.ERROR".equals(action)) {
               String message = 
                     intent.getStringExtra("dalneNia.bangladesh.extra.ERROR_MESSAGE");
               // The error message replaces the title; a missing message leaves the title
               // unchanged.
               if(message != null) { audio.setTrackTitle(message); }
            }
         }
      }
      
   }
   
   /**
    * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService; both
    * actions are ignored.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      final Audio50869 audio;
      
      public SetRingtoneReceiver(Audio50869 audioActivity) {
         audio = audioActivity;
      }
      
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("dalneNia.bangladesh.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to show once the ringtone is set
         }
         else if("dalneNia.bangladesh.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported here
         }
      }
      
   }
   
   /**
    * Applies playlist manager results. A loaded or expanded playlist replaces the local one, gets
    * the stored modes, is synced into the service, and is shown. A missing saved playlist triggers
    * expansion, and expansion errors hide the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      final Audio50869 audio;
     
      public PlaylistManagerReceiver(Audio50869 audioActivity) {
         audio = audioActivity;
      }
     
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the local playlist is replaced, so the comparison is against the old
            // list. It is true when the service has no playlist or is playing the old one, and
            // false without a service.
            boolean playingPlaylist = 
                  (audio.audioService != null)
                  ? (audio.audioService.getPlaylist() == null)
                        ? true
                        : audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)
                  : false;
            
            RepeatMode repeatMode = audio.getRepeatMode();
            PlayOrder playOrder = audio.getPlaylistMode();
            Playlist newPlaylist =
                  Audio50869_PlaylistManager.getCurrentPlaylist();
            // A null result keeps the old playlist; for a load, the spinner is also left as it is.
            if(newPlaylist != null) { 
               audio.playlist = newPlaylist;
               audio.playlist.setRepeatMode(repeatMode); 
               audio.playlist.setPlayOrder(playOrder);
               audio.syncServicePlaylist(audio.playlist);
               audio.updateListView(audio.getListView());
               audio.updateShuffleIndicator(audio.getPlaylistMode());
               audio.updateRepeatIndicator(audio.getRepeatMode());
               // The loaded playlist is saved again straight away, with the current repeat and
               // shuffle modes applied.
               audio.savePlaylist();
               if(playingPlaylist) {
                  audio.audioService.setPlaylist(audio.playlist);
                  audio.audioService.setPlayerType(0);
               }
               // Update elapsed time/total time
               audio.updateSeekBar();
               // A paused track of this playlist restarts the progress ticker, the same as a
               // Paused broadcast would.
               if(audio.audioService != null) {
                  if(audio.isPlayingPlaylist()) {
                     if(audio.audioService.getState() == PlayerState.Paused) {
                        if(audio.progressIndicator != null) {
                           audio.progressIndicator.start();
                        }
                     }
                  }
               }
            }
         }
         else if("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, for example one older than the age limit passed to
            // loadPlaylist, leads to a full expansion.
            audio.expandPlaylist();
         }
         else if("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingPlaylist = 
                  (audio.audioService != null)
                  ? (audio.audioService.getPlaylist() == null)
                        ? true
                        : audio.audioService.getPlaylist().isSamePlaylist(audio.playlist)
                  : false;
            RepeatMode repeatMode = audio.getRepeatMode();
            PlayOrder playOrder = audio.getPlaylistMode();
            Playlist newPlaylist = Audio50869_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) { 
               audio.playlist = newPlaylist;
               audio.playlist.setRepeatMode(repeatMode); 
               audio.playlist.setPlayOrder(playOrder);
               audio.syncServicePlaylist(audio.playlist);
               audio.updateListView(audio.getListView());
               audio.updateShuffleIndicator(audio.getPlaylistMode());
               audio.updateRepeatIndicator(audio.getRepeatMode());
               if(playingPlaylist) {
                  audio.audioService.setPlaylist(audio.playlist);
                  audio.audioService.setPlayerType(0);
               }
            }
            // The spinner is hidden even when no expanded playlist was available.
            audio.hideExpandingIndicator();
         }
         else if("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Do nothing
         }
         else if("dalneNia.bangladesh.Audio50869.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes the UI;
            // other statuses are ignored.
            String statusText = intent.getStringExtra("dalneNia.bangladesh.PlaylistManager.extra.STATUS");
            if(statusText != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch(status) {
                  case ERROR_EXPANDING:
                     audio.hideExpandingIndicator();
                     break;
                  default: break;
               }
            }
         }
      }
   }
}

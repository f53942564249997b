/*
 * Episode screen for one podcast playlist: it shows the selected track's title, position, date and
 * description, and lets the user play, pause, stop, rewind, download, cancel or delete it. onStart
 * takes the shared current playlist and shows the track from the saved index or the TRACK_INDEX
 * extra. It also binds the audio and cache services and registers three receivers that call back
 * into the package-private fields and methods here; onStop saves the cache and undoes all of this.
 * Playback sends PLAY intents to the audio service carrying the track index and the seek bar's
 * position, while the cache service keeps per-URI state and progress. Menu visibility is
 * recomputed from the cache state of the current URI.
 */
package dalneNia.bangladesh.playback;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast10119_Episode extends SherlockActivity {
	/**
	 * While false, onPrepareOptionsMenu hides the download, cancel and delete options and the
	 * context menu offers no download entries.
	 */
	private static boolean downloadEnabled=false;
	private static HomeAsUpHelper homeAsUpHelper=
		new HomeAsUpHelper();
	private Podcast10119_Episode$AudioServiceReceiver audioReceiver;
	private Podcast10119_Episode$FileDownloaderReceiver downloaderReceiver;
	private Podcast10119_Episode$AudioCacheServiceReceiver cacheReceiver;
	private ImageView backgroundImage;
	ProgressBar downloadProgress;
	private TextView statusText;
	SeekBar seekBar;
	TextView currentTimeText, totalTimeText;
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private View buttonsView;
	private ImageButton playButton, pauseButton;
	/**
	 * Position of this screen in the configured activity list, found in onCreate; while it stays
	 * -1 the action bar shows the app name instead.
	 */
	int activityIndex=-1;
	/**
	 * The binding flags mark a bindService call in progress and the bound flags a connected
	 * service; onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	boolean audioBinding, cacheBinding, audioBound, cacheBound;
	private boolean shareEnabled=false;
	PlayerType playMode=PlayerType.STREAM;
	/**
	 * The cache receiver posts its delayed clearing of the delete message on this handler.
	 */
	final Handler handler=new Handler();
	Playlist playlist;
	/**
	 * Index of the shown track in playlist; -1 means none is shown yet. It is saved across
	 * recreation under the key "Track".
	 */
	int trackIndex=-1;
	/**
	 * Set by the service connections and cleared in onStop, so every use checks for null first.
	 */
	AudioService audioService;
	AudioCacheService audioCache;
	boolean blinkVisible;
	private PlayClickListener playClick=new PlayClickListener(this);
	private PauseClickListener pauseClick=new PauseClickListener(this);
	private ServiceConnection audioConnection=new AudioConnection(this);
	private ServiceConnection cacheConnection=new CacheConnection2(this);
	/**
	 * Started by startProgressBlink when playback is paused, and stopped on play, stop, preparing
	 * and in onDestroy.
	 */
	private ProgressTicker progressTicker=new ProgressTicker(new TickerCallback(this));
	/**
	 * Posted one second ahead by refreshProgress while the service is playing this track.
	 */
	Runnable progressUpdater=new ProgressUpdater(this);
	/**
	 * Looks the seek bar up only when the field is empty; onStop clears the field so the next
	 * start finds it again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar==null) seekBar=(SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	/**
	 * A NONE state, or no bound cache, yields the alternative: NONE with PLAYING gives PLAYING,
	 * while a DOWNLOADED track stays DOWNLOADED.
	 */
	final CacheState resolveStatus(String uri, CacheState alternative) {
		CacheState state=audioCache!=null ? audioCache.getStatus(uri) : 
			CacheState.NONE;
		if (state==CacheState.NONE) return alternative;
		return state;
	}
	/**
	 * Does nothing for a null playlist or an index with no item, leaving trackIndex unchanged.
	 * Otherwise it sets trackIndex first, because every later step reads the current URI through
	 * it.
	 */
	void showTrack(int index) {
		if (playlist!=null) {
			AudioItem item=playlist.getItem(index);
			if (item!=null) {
				trackIndex=index;
				String title=item.getTitle(),
					description=item.getDescription(), date="";
				// A date that DateParser cannot read is shown as given; a parsed one becomes an
				// abbreviated time span relative to now, in steps of at least a minute.
				if (item.getDate()!=null && item.getDate().length()>0) {
					Date d=DateParser.parse(item.getDate());
					Date now=new Date();
					if (d!=null) {
						date=DateUtils.getRelativeTimeSpanString(d.getTime(), 
							now.getTime(), DateUtils.MINUTE_IN_MILLIS, 
							DateUtils.FORMAT_ABBREV_RELATIVE|
							DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else date=item.getDate();
				}
				TextView textView=(TextView)findViewById(R.id.title_text);
				if (textView!=null) textView.setText(title);
				textView=(TextView)findViewById(R.id.track_text);
				String text;
				// Position is shown one-based: trackIndex 0 in a 12-item playlist reads as 1 of 12
				// through the x_of_y string.
				if (trackIndex!=-1 && playlist!=null) {
					text=getString(R.string.x_of_y, (1+trackIndex), 
						playlist.size());
					if (textView!=null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView!=null) textView.setVisibility(View.GONE);
				textView=(TextView)findViewById(R.id.date_text);
				if (date!=null && date.length()>0) {
					if (textView!=null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if (textView!=null) textView.setVisibility(View.GONE);
				textView=(TextView)findViewById(R.id.description_text);
				if (textView!=null) {
					if (description!=null) textView.setText(description);
					else textView.setText(getString(R.string.no_description));
				}
				TextView authorHeading=(TextView)findViewById(R.id.artist_heading);
				View authorLine=findViewById(R.id.artist_line);
				TextView authorText=(TextView)findViewById(R.id.artist_text);
				// With author empty, the else branch below hides the author heading, line and
				// text.
				String author="";
				if (author.length()>0) {
					if (authorHeading!=null) 
						authorHeading.setVisibility(View.VISIBLE);
					if (authorLine!=null) authorLine.setVisibility(View.VISIBLE);
					if (authorText!=null) {
						authorText.setText(author);
						authorText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (authorHeading!=null) 
						authorHeading.setVisibility(View.GONE);
					if (authorLine!=null) authorLine.setVisibility(View.GONE);
					if (authorText!=null) authorText.setVisibility(View.GONE);
				}
				// Status and stored progress come from the cache by URI, so they show even when
				// this track is not the one playing.
				refreshStatus(item.getUri());
				restoreProgress(item.getUri());
				// Durations here are in seconds while seek positions are milliseconds, hence the
				// factor: 90 seconds gives a seek bar max of 90000.
				if (item.getDuration()>0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar()!=null) seekBar.setMax(1000*item.getDuration());
				}
				updateGotoItem();
				updateDownloadMenu();
				// Same state handling as the audio receiver's STATE_CHANGED branch, applied to the
				// service's current state so a newly shown track matches the player.
				if (audioService!=null) {
					updatePlayControls(audioService.isPlaying());
					PlayerState playerState=audioService.getState();
					if (playerState==PlayerState.Playing) {
						refreshProgress();
						stopProgressBlink();
						updateStatus(resolveStatus(getCurrentUri(), 
							CacheState.PLAYING));
					}
					else if (playerState==PlayerState.Paused) {
						startProgressBlink();
						updateStatus(CacheState.PAUSED);
					}
					else if (playerState==PlayerState.Stopped) {
						resetProgress();
						stopProgressBlink();
						updateStatus(resolveStatus(getCurrentUri(), 
							CacheState.STOPPED));
					}
					else if (playerState==PlayerState.Preparing) {
						stopProgressBlink();
						if (playlist!=null) {
							AudioItem curItem=playlist.getItem(trackIndex);
							if (curItem!=null && curItem.isRemote()) {
								if (audioCache==null || 
									!audioCache.isCached(curItem.getUri()))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				// The event label joins the screen's configured title with the track title.
				Analytics.trackEvent(("Podcast ("+MenuHelper.getActivityTitle(this, activityIndex))
					+")", "Show Track", title);
			}
		}
	}
	/**
	 * startService keeps the service running apart from the binding. The bind is made only once;
	 * when already bound, the seek bar is refreshed from the service instead.
	 */
	void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBinding=true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else refreshProgress();
	}
	/**
	 * Skips ids already in the menu, so repeated calls add no duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id)==null) menu.add(0, id, 0, titleId);
	}
	/**
	 * Finds the status view on first use; the text comes from the state's own label.
	 */
	void updateStatus(CacheState state) {
		if (statusText==null) statusText=(TextView)findViewById(R.id.status_text);
		if (statusText!=null) {
			// Stopped and ready states show no status text
			if (state!=CacheState.STOPPED && state!=CacheState.READY) 
				statusText.setText(state.getLabel(this));
			else statusText.setText("");
		}
	}
	/**
	 * The parameter hides the field of the same name, and the stream-or-download choice uses the
	 * argument. Assets and live streams go straight to the player. A remote item that is not
	 * disabled plays from the cache if held, streams when the mode is STREAM, and otherwise starts
	 * a download if its cache state allows one.
	 */
	void startPlayback(PlayerType playMode) {
		if (playlist!=null && playlist.isValidIndex(trackIndex)) {
			if (audioService!=null) {
				audioService.setPlaylist(playlist);
				// Hands the bound service the playlist and player settings before the PLAY intent
				// reaches it.
				audioService.setPlayerType(2);
				audioService.setResumeEnabled(true);
			}
			AudioItem item=playlist.getItem(trackIndex);
			if (item!=null) {
				if (item.isAsset() || item.getTrackType().isLiveStream()) {
					Intent intent=new Intent("dalneNia.bangladesh.audio.action.PLAY", null, 
						getApplicationContext(), AudioService.class);
					intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", 
						trackIndex);
					intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 
						2);
					// The resume point is the seek bar's position, also stored in the cache under
					// the item's URI.
					int progress=getCurrentProgress();
					intent.putExtra("dalneNia.bangladesh.extra.SEEK_TO", progress);
					if (audioCache!=null) audioCache.setProgress(item.getUri(), progress);
					updateStatus(CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (!item.isDisabled() && item.isRemote()) {
					if (audioCache!=null) {
						if (audioCache.isCached(item.getUri())) {
							Intent intent=new Intent("dalneNia.bangladesh.audio.action.PLAY", null, 
								getApplicationContext(), AudioService.class);
							intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", 
								trackIndex);
							intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 
								2);
							int progress=getCurrentProgress();
							intent.putExtra("dalneNia.bangladesh.extra.SEEK_TO", progress);
							audioCache.setProgress(item.getUri(), progress);
							// STREAMING is shown only if the service is already streaming this
							// same track; otherwise PLAYING.
							if (audioService!=null && audioService.getCurrentItem()!=null && isCurrentTrack(
								audioService.getCurrentItem().getUri()) && audioService.isStreaming())
							{
								updateStatus(CacheState.STREAMING);
							}
							else updateStatus(CacheState.PLAYING);
							startAudioService(intent);
						}
						else if (playMode==PlayerType.STREAM) {
							Intent intent=new Intent("dalneNia.bangladesh.audio.action.PLAY", null, 
								getApplicationContext(), AudioService.class);
							intent.putExtra("dalneNia.bangladesh.extra.TRACK_INDEX", 
								trackIndex);
							intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 
								2);
							int progress=getCurrentProgress();
							intent.putExtra("dalneNia.bangladesh.extra.SEEK_TO", progress);
							audioCache.setProgress(item.getUri(), progress);
							// The reverse of the cached case: PLAYING only if the service already
							// plays this track without streaming; otherwise STREAMING.
							if (audioService!=null && audioService.getCurrentItem()!=null && isCurrentTrack(
								audioService.getCurrentItem().getUri()) && !audioService.isStreaming())
							{
								updateStatus(CacheState.PLAYING);
							}
							else updateStatus(CacheState.STREAMING);
							startAudioService(intent);
						}
						else if (isDownloadable(item.getUri())) {
							String uri=item.getUri();
							if (uri!=null && uri.length()>0) {
								if (NetworkState.isExternalStorageAvailable()) {
									audioCache.setProgress(item.getUri(), 
										getCurrentProgress());
									// Passes the same flags as the download-and-play context
									// entry; a false return shows a toast.
									if (!audioCache.startDownload(uri, false, true)) {
										Toast.makeText(this,
											R.string.error_unable_to_start_download, 
											Toast.LENGTH_LONG).show();
									}
								}
								else Toast.makeText(this, 
									R.string.error_external_storage_not_available, 
									Toast.LENGTH_LONG).show();
							}
						}
					}
					else Toast.makeText(this, 
						R.string.error_unable_to_access_cache, 
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * A true argument means playing: the pause button shows, the play button hides, and a tap on
	 * the whole button area pauses. False does the reverse.
	 */
	void updatePlayControls(boolean show) {
		if (playButton==null) playButton=(ImageButton)findViewById(R.id.play);
		if (pauseButton==null) pauseButton=(ImageButton)findViewById(R.id.pause);
		if (buttonsView==null) buttonsView=findViewById(R.id.buttons);
		if (buttonsView!=null) 
			buttonsView.setOnClickListener(show ? pauseClick : playClick);
		if (playButton!=null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (pauseButton!=null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Without a bound cache, nothing counts as downloadable.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCache!=null) {
			CacheState state=audioCache.getStatus(uri);
			return (state!=CacheState.QUEUED && state!=CacheState.DOWNLOADING && 
				state!=CacheState.DOWNLOADED && state!=CacheState.PLAYING);
		}
		return false;
	}
	/**
	 * True when the service holds a matching playlist, on whatever track; isTrackActive also
	 * requires the same index.
	 */
	private boolean isPlaylistPlaying() {
		return audioService!=null && (playlist!=null && 
			playlist.matches(audioService.getPlaylist()));
	}
	/**
	 * Drives the cancel entries of both menus.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCache!=null) {
			CacheState state=audioCache.getStatus(uri);
			return (state==CacheState.QUEUED || state==CacheState.DOWNLOADING);
		}
		return false;
	}
	/**
	 * Requires a bound service on a matching playlist at exactly trackIndex; pause, stop and the
	 * seek bar reset depend on it.
	 */
	boolean isTrackActive() {
		return audioService!=null && (playlist!=null && 
			playlist.matches(audioService.getPlaylist()) && 
			audioService.getTrackIndex()==trackIndex);
	}
	final boolean isCurrentTrack(String uri) {
		return uri!=null && uri.length()>0 && uri.equals(getCurrentUri());
	}
	/**
	 * Marks the URI PAUSED in the cache before sending PAUSE, so the stored state changes before
	 * the service reports back.
	 */
	final void pausePlayback() {
		if (audioService!=null && (playlist!=null && 
			playlist.matches(audioService.getPlaylist()) && 
			audioService.getTrackIndex()==trackIndex)) 
		{
			if (audioCache!=null) audioCache.setStatus(getCurrentUri(), 
				CacheState.PAUSED);
			startService(new Intent("dalneNia.bangladesh.audio.action.PAUSE", null, 
				getApplicationContext(), AudioService.class));
		}
	}
	/**
	 * Used for text that is not a state label, such as error messages, buffering and byte
	 * progress.
	 */
	final void setStatusText(String text) {
		if (statusText==null) statusText=(TextView)findViewById(R.id.status_text);
		if (statusText!=null) statusText.setText(text);
	}
	/**
	 * Seek bar value in milliseconds, or 0 when no seek bar is found.
	 */
	private int getCurrentProgress() {
		return getSeekBar()!=null ? seekBar.getProgress() : 0;
	}
	final void refreshStatus(String uri) {
		if (audioCache!=null) {
			CacheState state=audioCache.getStatus(uri);
			updateStatus(state);
		}
	}
	/**
	 * Returns "" when there is no playlist or no item at trackIndex, which isCurrentTrack never
	 * matches.
	 */
	final String getCurrentUri() {
		AudioItem item=playlist!=null ? playlist.getItem(trackIndex) : null;
		return item!=null ? item.getUri() : "";
	}
	/**
	 * A stored progress of 0 leaves the seek bar as it is.
	 */
	final void restoreProgress(String uri) {
		if (audioCache!=null) {
			int progress=audioCache.getProgress(uri);
			if (progress>0 && getSeekBar()!=null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}
	/**
	 * Shows the goto item only when the service plays this playlist at another index, and
	 * invalidates the menu only when the visibility really changes.
	 */
	final void updateGotoItem() {
		if (gotoTrackItem!=null) {
			boolean visible=gotoTrackItem.isVisible();
			boolean showGotoTrack=audioService!=null && 
				trackIndex!=-1 && isPlaylistPlaying() && 
				(playlist!=null && playlist.getCurrentIndex()!=trackIndex);
			if (visible!=showGotoTrack) {
				gotoTrackItem.setVisible(showGotoTrack);
				invalidateOptionsMenu();
			}
		}
	}
	private void setTotalTime(String text) {
		if (totalTimeText==null) 
			totalTimeText=(TextView)findViewById(R.id.time_total);
		if (totalTimeText!=null) totalTimeText.setText(text);
	}
	/**
	 * Each item's visibility is compared first, and the menu is invalidated once at the end only
	 * if something changed. Without a cache or playlist, all three items are hidden.
	 */
	final void updateDownloadMenu() {
		boolean show=false, update=false;
		if (audioCache!=null && playlist!=null) {
			String uri=getCurrentUri();
			AudioItem item=playlist.getItem(trackIndex);
			// Only a remote item that the cache does not yet hold passes this test.
			boolean isDownloadable=(item!=null && item.isRemote() && 
				!audioCache.isCached(uri));
			if (downloadItem!=null) {
				show=downloadItem.isVisible();
				if (show!=(isDownloadable && isDownloadable(uri))) {
					downloadItem.setVisible(isDownloadable && isDownloadable(uri));
					update=true;
				}
			}
			if (cancelDownloadItem!=null) {
				show=cancelDownloadItem.isVisible();
				if (show!=
					(isDownloadable && audioCache!=null && 
					audioCache.getStatus(uri)==CacheState.DOWNLOADING)) 
				{
					cancelDownloadItem.setVisible(isDownloadable && 
						audioCache!=null && audioCache.getStatus(uri)==
						CacheState.DOWNLOADING);
					update=true;
				}
			}
			if (deleteItem!=null) {
				show=deleteItem.isVisible();
				if (show!=(isDownloadable && 
					audioCache.isCached(getCurrentUri()))) 
				{
					deleteItem.setVisible(isDownloadable && 
						audioCache.isCached(getCurrentUri()));
					update=true;
				}
			}
		}
		else {
			if (downloadItem!=null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update=true;
			}
			if (cancelDownloadItem!=null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update=true;
			}
			if (deleteItem!=null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update=true;
			}
		}
		if (update) invalidateOptionsMenu();
	}
	/**
	 * Shared with the receivers that move the playback position.
	 */
	final void setCurrentTime(String text) {
		if (currentTimeText==null) 
			currentTimeText=(TextView)findViewById(R.id.time_current);
		if (currentTimeText!=null) currentTimeText.setText(text);
	}
	/**
	 * Writes zero straight to the seek bar and resets the time text, without asking the service.
	 */
	final void resetProgress() {
		if (seekBar==null) seekBar=(SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	/**
	 * Always looks the seek bar up fresh. If the service is prepared on this track, max and
	 * position come from the service, and while it plays progressUpdater is posted in one second.
	 * Otherwise the cache's stored progress for the track is shown, or 0 when there is none.
	 */
	final void refreshProgress() {
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null && audioService!=null) {
			boolean trackActive=false;
			if (playlist!=null && 
				playlist.matches(audioService.getPlaylist())) 
			{
				if (audioService.getTrackIndex()==trackIndex)
					trackActive=true;
			}
			if (audioService.isPrepared() && trackActive) {
				seekBar.setMax(audioService.getDuration());
				int currentTime=audioService.getPosition();
				if (currentTime>0) {
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.formatMillis(currentTime));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				currentTime=audioService.getDuration();
				if (currentTime>0) setTotalTime(TimeFormatter.formatMillis(currentTime));
				else setTotalTime("0:00");
				if (audioService.isPlaying()) 
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				AudioItem current=null;
				if (playlist!=null) current=playlist.getItem(trackIndex);
				if (audioCache!=null && current!=null) {
					int progress=audioCache.getProgress(current.getUri());
					if (progress>0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else seekBar.setProgress(0);
			}
			// A new listener replaces the old one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBarListener6(this));
			// Pause shows only when the service is playing this exact track.
			updatePlayControls(audioService.isPlaying() && trackActive);
		}
	}
	final void startProgressBlink() {
		if (progressTicker!=null) progressTicker.start();
	}
	/**
	 * Does nothing until setCurrentTime or refreshProgress has looked up currentTimeText, so a blink
	 * started before that goes on.
	 */
	final void stopProgressBlink() {
		if (progressTicker!=null && currentTimeText!=null) {
			progressTicker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Notifies the hooks and then finishes, without calling the superclass.
	 */
	@Override
	public void onBackPressed() {
		ActivityHooks.notifyBackPressed(this);
		finish();
	}
	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu. Without a bound cache, the
	 * download cases send a DOWNLOAD intent to the cache service instead.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case 11:
				if (audioCache!=null) {
					audioCache.startDownload(getCurrentUri(), false, 
						true);
				}
				else {
					Intent intent=new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", 
						getCurrentUri());
					// With autoplay true, the cache receiver starts playback once the download
					// ends.
					intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", true);
					startService(intent);
				}
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast10119");
				result=true;
				break;
			case 12:
				if (audioCache!=null) audioCache.startDownload(getCurrentUri(), 
					false, false);
				else {
					Intent intent=new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", 
						getCurrentUri());
					intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
					startService(intent);
				}
				result=true;
				break;
			case 13:
				if (audioCache!=null) audioCache.cancelDownload(getCurrentUri());
				result=true;
				break;
			case 14:
				startPlayback(PlayerType.STREAM);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast10119");
				result=true;
				break;
			case 15:
				startPlayback(playMode);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast10119");
				result=true;
				break;
			case 16:
				if (isTrackActive()) pausePlayback();
				result=true;
				break;
			case 17:
				// STOP is sent only while the service holds a matching playlist.
				if (isPlaylistPlaying()) 
					startService(new Intent("dalneNia.bangladesh.audio.action.STOP", null, 
						getApplicationContext(), AudioService.class));
				result=true;
				break;
			// Rewind seeks the service to 0 and zeroes the stored progress of the playlist's
			// current item, which can differ from the shown track. The seek bar is reset only when
			// the shown track is the active one.
			case 18:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCache!=null && playlist!=null) {
						AudioItem aCurrent=playlist.getCurrentItem();
						if (aCurrent!=null) 
							audioCache.setProgress(aCurrent.getUri(), 0);
					}
					if (getSeekBar()!=null && isTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				result=true;
				break;
			case 19:
				if (audioCache!=null) {
					audioCache.deleteItem(getCurrentUri());
				}
				else {
					Intent intent=new Intent("dalneNia.bangladesh.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", 
						getCurrentUri());
					startService(intent);
				}
				result=true;
				break;
			default:
				result=super.onContextItemSelected(item);
				break;
		}
		return result;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast10119);
		Analytics.initialize(this);
		TextView text=(TextView)findViewById(R.id.status_text);
		if (text!=null) {
			try {
				// parseColor throws IllegalArgumentException on a bad string; the catch then keeps
				// the layout's color.
				text.setTextColor(Color.parseColor("#858585"));
			}
			catch (IllegalArgumentException ex) {}
		}
		if (playButton==null) playButton=(ImageButton)findViewById(R.id.play);
		if (playButton!=null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton==null) pauseButton=(ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView==null) 
			buttonsView=findViewById(R.id.buttons);
		if (buttonsView!=null) registerForContextMenu(buttonsView);
		// Finds this screen by comparing each entry (a full class name) with the podcast's class
		// name. The first match gives the index. If none matches, the index stays -1.
		if (activityIndex==-1) {
			// Look up this activity's position in the configured activity class list
			int resId;
			// The labelled break stops both loops at the first match.
			int[] arrays={ R.array.activity_000_classes };
			String[] classes;
			String cls;
			actIndex:
			for(int j=0; j<arrays.length; j++) {
				resId=arrays[j];
				classes=getResources().getStringArray(resId);
				cls=getPackageName()+".";
				for(int i=0; i<classes.length; i++) {
					if ("dalneNia.bangladesh.playback.Podcast10119"
						.equals(classes[i]))
					{
						activityIndex=i;
						break actIndex;
					}
				}
			}
		}
		ActionBar actionBar=getSupportActionBar();
		if (actionBar!=null) {
			MenuHelper.configureActionBar(actionBar, true, 
				homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			if (activityIndex>=0) MenuHelper.setActionBarTitle(actionBar, MenuHelper.getActivityTitle(this, activityIndex));
			else MenuHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
		}
		// The loaded drawable is released in onDestroy.
		backgroundImage=(ImageView)findViewById(R.id.background_image);
		if (backgroundImage!=null) {
			ImageLoader2.loadImage(backgroundImage, 
				getResources(), 
				R.drawable.podcast10119_background_image);
		}
		// Restores the saved track index; it is shown here only if a playlist is already set, and
		// onStart shows it otherwise.
		if (savedInstanceState!=null) {
			trackIndex=savedInstanceState.getInt("Track");
			if (playlist!=null && trackIndex!=-1) {
				showTrack(trackIndex);
			}
		}
		if (playlist!=null && trackIndex==-1) {
			Intent intent=getIntent();
			if (intent!=null) {
				int track=intent.getIntExtra("TRACK_INDEX", -1);
				playlist=Podcast10119_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}
		ActivityHooks.notifyCreate(this);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	/**
	 * Nothing beyond the header is added until the cache and playlist are both available. A
	 * remote, uncached track can offer download, cancel, stream, pause and stop. Any other track
	 * offers play, pause and stop, depending on whether the service plays it. Rewind appears when
	 * the seek bar is past 0, and delete when the track is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu!=null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache!=null && playlist!=null) {
				AudioItem item=playlist.getItem(trackIndex);
				if (item!=null && item.isRemote() && !audioCache.isCached(getCurrentUri())) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) 
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					String uri=getCurrentUri();
					CacheState state;
					// Streaming is offered only when the URI is in none of the streaming,
					// downloading, downloaded, playing or paused states.
					boolean showPlay=(audioCache!=null && 
						(state=audioCache.getStatus(uri))!=CacheState.STREAMING && 
						state!=CacheState.DOWNLOADING && 
						state!=CacheState.DOWNLOADED && 
						state!=CacheState.PLAYING && state!=CacheState.PAUSED);
					if (showPlay) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					if (isTrackActive() && audioService.isPlaying()) 
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isTrackActive() && (audioService.isPlaying() || 
						audioService.isPaused())) 
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else {
					// With no service bound, isTrackActive is false, so the later play check
					// short-circuits and never touches audioService.
					if (audioService!=null) {
						if (!isTrackActive() || !(audioService.isPlaying())) 
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						if (isTrackActive() && audioService.isPlaying()) 
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						if (isTrackActive() && (audioService.isPlaying() || 
							audioService.isPaused())) 
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
					else if (!isTrackActive() || !(audioService.isPlaying())) 
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				// Reads the seekBar field as it stands, so a cleared field hides rewind until the
				// seek bar is looked up again.
				if (seekBar!=null && seekBar.getProgress()>0) 
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				if (audioCache.isCached(getCurrentUri())) 
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 0 is built and prepared by DialogFactory; other ids go to the framework.
			case 0:
				dialog=DialogFactory.createDialog(this);
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Kept as fields so updateGotoItem and updateDownloadMenu can change the items' visibility
		// later.
		gotoTrackItem=menu.findItem(R.id.goto_current_track);
		downloadItem=menu.findItem(R.id.download);
		cancelDownloadItem=menu.findItem(R.id.cancel_download);
		deleteItem=menu.findItem(R.id.delete);
		// While shareEnabled is false, the share item is removed from the menu.
		if (shareEnabled) {
			MenuItem item=menu.findItem(R.id.share);
			if (item!=null) {
				ShareActionProvider provider=(ShareActionProvider)(item.getActionProvider());
				if (provider!=null) {
					provider.a("share_history.xml");
					String shareText, title=getTitle().toString();
					shareText="";
					// With no playlist, the activity title is shared; with a playlist but no item
					// at trackIndex, the shared text stays empty.
					if (playlist!=null) {
						AudioItem item2=playlist.getItem(trackIndex);
						if (item2!=null) {
							title=item2.getTitle();
							String author=item2.getArtist(), album=item2.getAlbum(),
								date=item2.getDate();
							boolean showAuthor=(author!=null && author.length()>0), 
								showAlbum=(album!=null && album.length()>0),
								showDate=(date!=null && date.length()>0);
							// Author "A", album "B" and a parseable date give "Title (A, B, date)
							// uri". With a date alone, no comma comes before it, and a date that
							// cannot be parsed is left out.
							if (showAuthor || showAlbum || showDate) {
								title+=" (";
								if (showAuthor) {
									title+=author;
									if (showAlbum) title+=", "+album;
									if (showDate) {
										Date d=DateParser.parse(date);
										if (d!=null) {
											title+=", "+DateUtils.formatDateTime(this, d.getTime(), 
												DateUtils.FORMAT_ABBREV_ALL|
												DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (showAlbum) {
									title+=album;
									if (showDate) {
										Date d=DateParser.parse(date);
										if (d!=null) {
											title+=", "+DateUtils.formatDateTime(this, d.getTime(), 
												DateUtils.FORMAT_ABBREV_ALL|
												DateUtils.FORMAT_SHOW_DATE);
										}
									}
								}
								else if (showDate) {
									Date d=DateParser.parse(date);
									if (d!=null) {
										title+=DateUtils.formatDateTime(this, d.getTime(), 
											DateUtils.FORMAT_ABBREV_ALL|
											DateUtils.FORMAT_SHOW_DATE);
									}
								}
								title+=")";
							}
							title+=" ";
							title+=item2.getUri();
							shareText=title;
						}
					}
					else shareText=title;
					Intent intent=new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, 
						getString(R.string.listening_to, shareText));
					provider.a(intent);
				}
			}
		}
		else menu.removeItem(R.id.share);
		// Shared menu items are added after this screen's own.
		MenuHelper.inflateMenuItems(inflater, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		// The ticker is stopped after super.onDestroy, and the image drawables are dropped so the
		// view no longer holds them.
		ActivityHooks.notifyDestroy(this);
		super.onDestroy();
		progressTicker.stop();
		if (backgroundImage!=null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage=null;
		}
	}
	/**
	 * Replaces the intent so later getIntent calls see it. The playlist is replaced only when the
	 * manager has one, and an index of -1 keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent!=null) {
			setIntent(intent);
			Playlist list=Podcast10119_PlaylistManager.getCurrentPlaylist();
			if (list!=null) playlist=list;
			int track=intent.getIntExtra("TRACK_INDEX", -1);
			if (track!=-1) showTrack(track);
		}
	}
	/**
	 * Mirrors the context actions under resource ids; the download option here never autoplays.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.stop:
				if (isPlaylistPlaying()) 
					startService(new Intent("dalneNia.bangladesh.audio.action.STOP", 
						null, getApplicationContext(), AudioService.class));
				result=true;
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				result=true;
				break;
			case R.id.download:
				if (audioCache!=null) audioCache.startDownload(getCurrentUri(), 
					false, false);
				else {
					Intent intent=new Intent("dalneNia.bangladesh.AudioCache.action.DOWNLOAD", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", 
						getCurrentUri());
					intent.putExtra("dalneNia.bangladesh.extra.AUTOPLAY", false);
					startService(intent);
				}
				result=true;
				break;
			case R.id.cancel_download:
				if (audioCache!=null) audioCache.cancelDownload(getCurrentUri());
				result=true;
				break;
			case R.id.goto_current_track:
				// Goto jumps to the playlist's current index; -1 or no playlist only shows a
				// toast.
				if (playlist!=null) {
					int index=playlist.getCurrentIndex();
					if (index!=-1) {
						showTrack(index);
						result=true;
					}
					else {
						Toast.makeText(this, R.string.no_current_track, 
							Toast.LENGTH_LONG).show();
						result=true;
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
					result=true;
				}
				break;
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCache!=null && playlist!=null) {
						AudioItem aCurrent=playlist.getCurrentItem();
						if (aCurrent!=null) 
							audioCache.setProgress(aCurrent.getUri(), 0);
					}
					if (getSeekBar()!=null && isTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				result=true;
				break;
			// The cache receiver's DELETED branch shows the resulting message.
			case R.id.delete:
				if (audioCache!=null) {
					audioCache.deleteItem(getCurrentUri());
				}
				else {
					Intent intent=new Intent("dalneNia.bangladesh.AudioCache.action.DELETE", 
						null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("dalneNia.bangladesh.extra.FROM_URI", 
						getCurrentUri());
					startService(intent);
				}
				result=true;
				break;
			default:
				if (MenuHelper.handleMenuItem(this, item) || 
					super.onOptionsItemSelected(item)) 
				{
					result=true;
				}
				else result=false;
				break;
		}
		return result;
	}
	@Override
	protected void onPause() {
		ActivityHooks.notifyPause(this);
		super.onPause();
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 0:
				DialogFactory.prepareDialog(dialog);
				break;
		}
	}
	/**
	 * Unlike updateDownloadMenu, the download options here also require downloadEnabled, and
	 * cancel shows for queued as well as downloading.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem!=null) {
			if (playlist!=null && audioService!=null) {
				boolean sameList=(playlist.matches(audioService.getPlaylist()));
				int curTrack=playlist.getCurrentIndex();
				gotoTrackItem.setVisible(sameList && curTrack!=-1 && 
					curTrack!=trackIndex);
			}
			else gotoTrackItem.setVisible(false);
		}
		if (downloadEnabled && audioCache!=null && playlist!=null) {
			String uri=getCurrentUri();
			AudioItem item=playlist.getItem(trackIndex);
			boolean isDownloadable=(item!=null && item.isRemote() && 
				!audioCache.isCached(uri));
			if (downloadItem!=null) 
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			if (cancelDownloadItem!=null) 
				cancelDownloadItem.setVisible(isDownloadable && 
					isQueuedOrDownloading(uri));
			if (deleteItem!=null) 
				deleteItem.setVisible(isDownloadable && 
					audioCache.isCached(getCurrentUri()));
		}
		else {
			if (downloadItem!=null) downloadItem.setVisible(false);
			if (cancelDownloadItem!=null) 
				cancelDownloadItem.setVisible(false);
			if (deleteItem!=null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHooks.notifyResume(this);
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 * Pairs with onCreate's read of the "Track" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}
	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.notifyStart(this);
		// Fetches the shared playlist only when none is set; a stored trackIndex wins over the
		// intent's TRACK_INDEX.
		if (playlist==null) {
			playlist=Podcast10119_PlaylistManager.getCurrentPlaylist();
			playlist=Podcast10119_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist!=null) {
			if (trackIndex!=-1) showTrack(trackIndex);
			else {
				Intent intent=getIntent();
				if (intent!=null) {
					int track=intent.getIntExtra("TRACK_INDEX", -1);
					if (track!=-1) showTrack(track);
				}
			}
		}
		// Re-read on every start, so changes made in the preferences screen apply on return.
		playMode=PodcastPreferences.getPlayerType(this);
		// The binding flag blocks a second bind while one is in progress.
		if (!audioBound && !audioBinding) {
			audioBinding=true;
			Intent intent=new Intent("dalneNia.bangladesh.audio.action.START", null, 
				getApplicationContext(), AudioService.class);
			intent.putExtra("dalneNia.bangladesh.extra.PLAYER_TYPE", 
				2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding=true;
			bindService(new Intent("dalneNia.bangladesh.AudioCache.action.START", null, 
				getApplicationContext(), AudioCacheService.class), 
				cacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are created once per start and unregistered and nulled in onStop, so each
		// start registers a fresh set.
		if (audioReceiver==null) {
			IntentFilter filter=new IntentFilter("dalneNia.bangladesh.broadcast.STATE_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.POSITION_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.TRACK_CHANGED");
			filter.addAction("dalneNia.bangladesh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver=new Podcast10119_Episode$AudioServiceReceiver(this);
			if (audioReceiver!=null) registerReceiver(audioReceiver, filter);
		}
		if (downloaderReceiver==null) {
			IntentFilter filter=new IntentFilter("dalneNia.bangladesh.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("dalneNia.bangladesh.FileDownloader.broadcast.PROGRESS");
			filter.addAction("dalneNia.bangladesh.FileDownloader.broadcast.CANCELLED");
			filter.addAction("dalneNia.bangladesh.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver=new Podcast10119_Episode$FileDownloaderReceiver(this);
			if (downloaderReceiver!=null) registerReceiver(downloaderReceiver, filter);
		}
		if (cacheReceiver==null) {
			IntentFilter filter=new IntentFilter("dalneNia.bangladesh.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("dalneNia.bangladesh.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("dalneNia.bangladesh.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("dalneNia.bangladesh.AudioCache.broadcast.DELETED");
			filter.addAction("dalneNia.bangladesh.AudioCache.broadcast.CANCELLED");
			filter.addAction("dalneNia.bangladesh.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver=new Podcast10119_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver!=null) registerReceiver(cacheReceiver, filter);
		}
		// Runs right after the bind calls; until the audio service connects, it only looks up the
		// seek bar.
		refreshProgress();
		Analytics.trackScreen(this, "Podcast Episode");
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Saves cache state under this podcast's file name, by direct call when bound or through a
		// SAVE_CACHE intent otherwise.
		if (audioCache!=null) audioCache.saveCache("Podcast10119_cache.dat");
		else {
			Intent intent=new Intent("dalneNia.bangladesh.AudioCache.action.SAVE_CACHE", 
				null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("dalneNia.bangladesh.extra.FILENAME", 
				"Podcast10119_cache.dat");
			startService(intent);
		}
		// Unbinds even when only a bind is in progress, then clears both flags and the service
		// reference so later calls find no service.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound=audioBinding=false;
			audioService=null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound=cacheBinding=false;
			audioCache=null;
		}
		if (audioReceiver!=null) {
			unregisterReceiver(audioReceiver);
			audioReceiver=null;
		}
		if (downloaderReceiver!=null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if (cacheReceiver!=null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver=null;
		}
		// Cached views are dropped so the next start looks them up again.
		statusText=null;
		seekBar=null;
		ActivityHooks.notifyStop(this);
		Analytics.endScreen(this);
	}
}

package dalneNia.bangladesh.playback;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player that every screen drives. A screen binds it (ServiceBinder hands out the service),
 * gives it its playlist and player type, and starts it with the action intents below; the service
 * plays the playlist's tracks with a MediaPlayer: an asset of the playlist's folder through its
 * AssetFileDescriptor, a file that the audio cache holds (player type 2, as the podcast screens
 * use it), or the track's own URI (an http stream). When a track ends it moves on by the
 * playlist's play order and repeat mode. Its state, position, now-playing text, track changes and
 * errors go out as broadcasts that the screens' AudioServiceReceivers read.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	public static final String ACTION_START = "dalneNia.bangladesh.audio.action.START";
	public static final String ACTION_PLAY = "dalneNia.bangladesh.audio.action.PLAY";
	public static final String ACTION_PAUSE = "dalneNia.bangladesh.audio.action.PAUSE";
	public static final String ACTION_STOP = "dalneNia.bangladesh.audio.action.STOP";
	public static final String ACTION_NEXT = "dalneNia.bangladesh.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "dalneNia.bangladesh.audio.action.PREVIOUS";

	public static final String BROADCAST_STATE_CHANGED = "dalneNia.bangladesh.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "dalneNia.bangladesh.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "dalneNia.bangladesh.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "dalneNia.bangladesh.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "dalneNia.bangladesh.broadcast.ERROR";

	public static final String EXTRA_TRACK_INDEX = "dalneNia.bangladesh.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "dalneNia.bangladesh.extra.PLAYER_TYPE";
	public static final String EXTRA_SEEK_TO = "dalneNia.bangladesh.extra.SEEK_TO";
	public static final String EXTRA_STATE = "dalneNia.bangladesh.extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = "dalneNia.bangladesh.extra.CURRENT_ITEM";
	public static final String EXTRA_SEEK_POSITION = "dalneNia.bangladesh.extra.SEEK_POSITION";
	public static final String EXTRA_FILE = "dalneNia.bangladesh.extra.FILE";
	public static final String EXTRA_NOW_PLAYING_TEXT = "dalneNia.bangladesh.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "dalneNia.bangladesh.extra.ERROR_MESSAGE";

	/** Player type of the podcast screens: a track the audio cache holds is played from there. */
	static final int PLAYER_TYPE_CACHED = 2;

	/** While playing, the position is broadcast this often. */
	private static final long POSITION_INTERVAL_MILLIS = 1000;

	private final Handler handler = new Handler();
	private final Runnable positionTicker = new Runnable() {
		public void run() {
			if (state == PlayerState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
			}
		}
	};

	private Playlist playlist;
	/** Used while no playlist is set; a playlist keeps its own. */
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private int playerType;
	private boolean resumeEnabled = true;
	private boolean autoPlay = true;

	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	/** The track loaded in the player, and its index in the playlist. */
	private AudioItem currentItem;
	private int currentIndex = -1;
	private boolean streaming;
	/** Where the next prepared track starts, in ms. */
	private int startPosition;
	/** Where STOP left a track when resume is enabled: a new PLAY of it goes on from there. */
	private int resumeIndex = -1;
	private int resumePosition;

	/**
	 * The audio cache, bound as the screens bind it, tells where a cached track's file is. The
	 * podcast screens read how their track plays from its mark there: markedUri is the track this
	 * service marked STREAMING, PLAYING or PAUSED, set back to STOPPED when it stops or another starts.
	 */
	private AudioCacheService cacheService;
	private String markedUri;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		}
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			if (intent.hasExtra(EXTRA_SEEK_TO)) {
				startPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
				resumeIndex = -1;
			}
			// The paused track goes on; any other starts anew.
			if (state == PlayerState.Paused && index == currentIndex && currentItem.equals(playlist.getItem(index))) {
				if (intent.hasExtra(EXTRA_SEEK_TO)) {
					player.seekTo(startPosition);
					startPosition = 0;
				}
				start();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
				broadcastPosition();
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				play(playlist.moveToNext(TrackAdvance.MANUAL));
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				play(playlist.moveToPrevious());
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist that PLAY, NEXT and PREVIOUS name tracks of; the playing track plays on. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** 0 plays each track from its own URI; PLAYER_TYPE_CACHED prefers the cached file. */
	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	/**
	 * Whether a track that STOP ended goes on from there when it is played again (podcasts), or
	 * starts over. A paused track always goes on.
	 */
	public void setResumeEnabled(boolean resumeEnabled) {
		this.resumeEnabled = resumeEnabled;
	}

	/** Whether a prepared track starts at once, or waits paused for the next PLAY of it. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlayOrder getPlayOrder() {
		return playlist != null ? playlist.getPlayOrder() : playOrder;
	}

	public void setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
		}
	}

	/** The track loaded in the player (null before the first). */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The playlist index of the track loaded in the player, or -1. */
	public int getTrackIndex() {
		return currentIndex;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** A track is prepared: duration and position are known. */
	public boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** The loaded track comes from the network rather than from an asset or a file. */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	/** The title of the loaded track (its URI when it has none), or "" with none loaded. */
	public String getNowPlayingText() {
		return currentItem == null || state == PlayerState.Stopped ? "" : nameOf(currentItem);
	}

	private static String nameOf(AudioItem item) {
		String title = item.getTitle();
		return title != null && title.length() > 0 ? title : item.getUri();
	}

	/** In ms, -1 while no track is prepared. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** In ms, -1 while no track is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Seeks the prepared track; otherwise the next track to be prepared starts there. */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
		} else {
			startPosition = position;
			resumeIndex = -1;
		}
	}

	/** Where the next track to be prepared starts, in ms; the playing track is left as it is. */
	public void setStartPosition(int position) {
		startPosition = position;
	}

	/** Where the track that STOP ended goes on from when it is played again (resume enabled), in ms. */
	public void setResumePosition(int position) {
		resumePosition = position;
	}

	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		currentIndex = index;
		if (resumeEnabled && index == resumeIndex) {
			startPosition = resumePosition;
		}
		resumeIndex = -1;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		streaming = false;
		try {
			String cachedFile = item.isAsset() ? null : cachedFile(item);
			if (item.isAsset()) {
				String folder = playlist.getFolder();
				String path = (folder != null && folder.length() > 0) ? folder + "/" + item.getUri() : item.getUri();
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else if (cachedFile != null) {
				player.setDataSource(cachedFile);
			} else {
				streaming = item.isRemote();
				player.setDataSource(item.getUri());
			}
			setState(PlayerState.Preparing);
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	/** The file the audio cache holds for the item, for the cached player type; else null. */
	private String cachedFile(AudioItem item) {
		if (playerType != PLAYER_TYPE_CACHED || cacheService == null || !item.isRemote()
				|| !cacheService.isCached(item.getUri())) {
			return null;
		}
		String path = cacheService.getFilePath(item.getUri());
		return path != null && path.length() > 0 ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		if (autoPlay) {
			start();
		} else {
			setState(PlayerState.Paused);
		}
	}

	private void start() {
		player.start();
		setState(PlayerState.Playing);
		handler.removeCallbacks(positionTicker);
		handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		int next = playlist != null ? playlist.moveToNext(TrackAdvance.AUTOMATIC) : -1;
		if (next == -1) {
			stop();
			resumeIndex = -1;
		} else {
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastPosition();
	}

	/** The loaded track cannot be played: the player is let go and ERROR names the track. */
	private void fail() {
		releasePlayer();
		setState(PlayerState.Stopped);
		String message = getString(R.string.unable_to_play_track, nameOf(currentItem));
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void stop() {
		if (isPrepared() && resumeEnabled) {
			resumeIndex = currentIndex;
			resumePosition = player.getCurrentPosition();
		}
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		markInCache();
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	/** Marks the podcast's track (player type 2) in the audio cache as the podcast's CacheLoadedTask does. */
	private void markInCache() {
		String uri = playerType == PLAYER_TYPE_CACHED && currentItem != null && state != PlayerState.Stopped
				? currentItem.getUri() : null;
		if (cacheService == null) {
			return;
		}
		if (markedUri != null && !markedUri.equals(uri)) {
			cacheService.setStatus(markedUri, CacheState.STOPPED);
		}
		markedUri = uri;
		if (uri != null && state == PlayerState.Playing) {
			cacheService.setStatus(uri, isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
		} else if (uri != null && state == PlayerState.Paused) {
			cacheService.setStatus(uri, CacheState.PAUSED);
		}
	}

	private void broadcastPosition() {
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition())
				.putExtra(EXTRA_FILE, currentItem != null ? currentItem.getUri() : null));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}

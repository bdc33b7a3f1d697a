package com.bravivo.Jafarcompletetafsiroffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind to it (LocalBinder) and start it
 * with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports its state through local
 * broadcasts. The playlist holds the current track and the repeat and shuffle rules.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String PREFIX = "com.bravivo.Jafarcompletetafsiroffline.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

	/** The running service, so that a playlist loaded by a manager's worker thread reaches it. */
	private static volatile AudioService instance;

	/**
	 * The number of tracks that could not be played since a client last set it to 0 (clients
	 * reset it whenever they hand over a playlist or start a track). It is not a track index: the
	 * playlist holds the current track.
	 */
	public int currentIndex;

	private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private boolean fromNetwork;
	private int playerType;
	/**
	 * While true, a PLAY of the paused current track continues it; a client clears it for the
	 * next command only.
	 */
	private boolean resumeEnabled = true;

	// A PLAY that waits for its playlist to be loaded by a playlist manager
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private String pendingTitle;
	private BroadcastReceiver managerReceiver;

	/** Hands a playlist that a manager has loaded to the running service. */
	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** Hands a playlist that a manager has expanded to the running service. */
	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	// Called from a worker thread; the service is only touched on the main thread.
	private static void handOver(final Playlist newPlaylist) {
		if (newPlaylist == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null) {
					service.adoptPlaylist(newPlaylist);
				}
			}
		});
	}

	/**
	 * Takes the new version of the playlist being played, keeping the current track by its URL;
	 * a playlist that a pending PLAY waits for is taken and played.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.playlistId)) {
			int index = pendingTrackIndex;
			clearPendingPlay();
			setPlaylist(newPlaylist);
			play(index, false);
			return;
		}
		if (playlist == null || playlist == newPlaylist || !playlist.isSamePlaylist(newPlaylist)) {
			return;
		}
		if (currentItem != null) {
			for (int i = 0; i < newPlaylist.size(); i++) {
				if (AudioItem.isSameItem(currentItem, newPlaylist.getItem(i))) {
					newPlaylist.setCurrentIndex(i);
					break;
				}
			}
		}
		setPlaylist(newPlaylist);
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

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist to play from; it shares the player's state. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** When false, a PLAY as the next command starts the track from its beginning even if it is paused. */
	public void setResumeEnabled(boolean enabled) {
		resumeEnabled = enabled;
	}

	/** The track last started, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	/** True while a track is loaded: preparing, playing or paused. */
	public boolean hasTrack() {
		return player != null && state != PlayerState.Stopped;
	}

	/** The title of the current track (its URL when it has none), or "". */
	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	/** The track's length in milliseconds, or -1 when no track is ready. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** The position in the track in milliseconds, or -1 when no track is ready. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** True when the service is idle, free for a new start: nothing is preparing, playing or paused. */
	public boolean isActive() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/** True while playing a stream from the network; assets, files and cached downloads are not. */
	public boolean isStreaming() {
		return state == PlayerState.Playing && fromNetwork;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Moves the ready track to the position and reports it with POSITION_CHANGED. */
	public void seekTo(int positionMillis) {
		if (isPrepared()) {
			player.seekTo(positionMillis);
			Intent intent = newBroadcast("broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", positionMillis);
			broadcastManager.sendBroadcast(intent);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		boolean resume = resumeEnabled;
		resumeEnabled = true;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
				// Another playlist is named: have its manager load it, then play (adoptPlaylist)
				loadThenPlay(intent, playlistId, index);
			} else {
				play(index, resume);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				playlist.playPrevious();
				moveTo(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.playNext(Playlist.AdvanceReason.MANUAL)) {
				moveTo(playlist.getCurrentIndex());
			}
		}
		// START (binding) and other actions only keep the service running
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		clearPendingPlay();
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (mediaPlayer == player && state == PlayerState.Preparing) {
			mediaPlayer.start();
			setState(PlayerState.Playing);
		}
	}

	/** At a track's end the playlist's repeat and shuffle rules choose the next track, if any. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		if (playlist != null && playlist.playNext(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer == player) {
			failTrack();
		}
		return true;
	}

	/**
	 * Plays the track at the index; -1 or an invalid index means the playlist's current track, or
	 * else the first in play order. The paused current track is resumed unless resume is off.
	 */
	private void play(int index, boolean resume) {
		if (playlist == null || playlist.size() == 0) {
			stop();
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.getCurrentIndex();
			if (!playlist.isValidIndex(index)) {
				playlist.playNext(Playlist.AdvanceReason.MANUAL);
				index = playlist.getCurrentIndex();
			}
		}
		if (resume && state == PlayerState.Paused && playlist.isCurrentIndex(index)
				&& AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlayerState.Playing);
		} else {
			startTrack(index);
		}
	}

	/** After PREV or NEXT: plays the new current track, or only reports it when stopped. */
	private void moveTo(int index) {
		if (state == PlayerState.Stopped) {
			setState(PlayerState.Stopped);
			broadcastManager.sendBroadcast(newBroadcast("broadcast.TRACK_CHANGED"));
		} else {
			startTrack(index);
		}
	}

	/**
	 * Opens the track (an asset, a file path or a stream URL) and prepares it to play. A stream
	 * whose download the screen's cache table (audio_cache.dat) holds plays from that file.
	 */
	private void startTrack(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		fromNetwork = false;
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
				String path = cacheMap != null && cacheMap.isCached(currentItem.url) ? cacheMap.getFilePath(currentItem.url) : "";
				boolean cached = new File(path).exists();
				fromNetwork = currentItem.isStream() && !cached;
				player.setDataSource(cached ? path : currentItem.url);
			}
			setState(PlayerState.Preparing);
			broadcastManager.sendBroadcast(newBroadcast("broadcast.TRACK_CHANGED"));
			Intent intent = newBroadcast("broadcast.NOW_PLAYING_TEXT_CHANGED");
			intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
			broadcastManager.sendBroadcast(intent);
			player.prepareAsync();
		} catch (IOException | RuntimeException ex) {
			failTrack();
		}
	}

	/** The current track can't be played: stop and report it with ERROR. */
	private void failTrack() {
		currentIndex++;
		String title = getTrackTitle();
		stop();
		Intent intent = newBroadcast("broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	/** Sends the playlist manager's load intent and keeps the PLAY until the playlist arrives. */
	private void loadThenPlay(Intent intent, String playlistId, int index) {
		String title = intent.getStringExtra(PREFIX + "extra.TITLE");
		PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
		String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
		clearPendingPlay();
		pendingTitle = title != null ? title : "";
		if (loadIntent == null) {
			reportPendingError();
			return;
		}
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		if (prefix != null) {
			// The manager reports a playlist it could not load
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent result) {
					String status = result.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
					if (result.getAction().endsWith("PLAYLIST_NOT_LOADED") || (status != null && status.endsWith("LOADING"))) {
						reportPendingError();
					}
				}
			};
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException ex) {
			reportPendingError();
		}
	}

	private void reportPendingError() {
		String title = pendingTitle;
		clearPendingPlay();
		Intent intent = newBroadcast("broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void clearPendingPlay() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private boolean isPrepared() {
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** Sets the state, in the playlist too, and reports it with STATE_CHANGED. */
	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = newBroadcast("broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent(PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}

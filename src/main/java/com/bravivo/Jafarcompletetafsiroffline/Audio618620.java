package com.bravivo.Jafarcompletetafsiroffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio618620 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	int themeResId = -1;
	private static boolean autoPlayEnabled = true;
	
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	private Playlist playlist;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;

	private LocalBroadcastManager broadcastManager;
	
	int trackInfoScrollY;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	
	private boolean autoPlayPending;
	private boolean wasRetained;

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	// Context menu settings
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	// Current status
	private String statusText;

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private Toast toast = null;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	
	private View trackInfoView;
	
	private boolean blinkVisible = false;
	private int displayRotation = -1;
	
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean progressPending;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private MetadataLoader metadataLoader;
	
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	private final Handler handler = new Handler();

	private int autoPlayTrack = -1;
	volatile String lastBadHtml;

	/**
	 * Binding is started both from onStart and from playTrackAt, so this callback also settles any
	 * playlist handover and pending autoplay that could not run before the service was known.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder holds the service through serviceReference, so audioService can be null
			// here; every later use of audioService in this callback checks for that.
			LocalBinder binder = (LocalBinder) rawBinder;
			audioService = (AudioService) binder.serviceReference.get();
			
			serviceBound = true;

			updatePlaybackUi();
			
			// A paused service only blinks the time view when it is paused on this screen's
			// playlist, not on another one.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			} // end if
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this screen's playlist; a
				// non-empty one is only adopted when isSamePlaylist reports a match.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// After this assignment the activity and the service share one Playlist
						// object, so index and mode changes made by either side are seen by both.
						playlist = servicePlaylist;
						audioService.currentIndex = 0;
						audioService.setResumeEnabled(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					audioService.setResumeEnabled(false);
				}
				// A specific track from the launching intent takes precedence over the generic
				// autoplay flag; both flags are cleared so the track is started only once.
				if (autoPlayTrack >= 0) {
					Audio618620.this.playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						Audio618620.this.playTrackAt(0);
						autoPlayPending = false;
					} // end if
				} // end if
			} // end if
			// Runs even when no playlist handover happened, so the shuffle and repeat icons
			// reflect the saved modes as soon as the service is bound.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Opens the shared cache file and then merges this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			LocalBinder binder = (LocalBinder) rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Switch the service to the settings cache file, saving the current one first
			AudioCacheService service = audioCacheService;
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (service.currentCacheMap != null) {
					if (!cacheFilename.equals(service.currentFileName)) {
						// When a different cache file is open, it is saved and closed first so its
						// entries are written before the shared file replaces it.
						if (service.currentFileName == null || service.currentFileName.length() <= 0) {
							service.openCache(cacheFilename, true);
						} else {
							service.saveCache(service.currentFileName);
							service.closeCache(service.currentFileName);
							service.openCache(cacheFilename, false);
						}
					}
				} else {
					service.openCache(cacheFilename, false);
				}
			}

			// Merge the saved cache of this activity into the current cache
			AudioCacheService savedCacheService = audioCacheService;
			String savedCacheFilename = "Audio618620_cache.dat";
			// The activity's file is merged only when it exists and is not already the open cache;
			// MERGE_AND_DELETE asks the loader to remove it after merging.
			if (savedCacheFilename.length() > 0 && !AudioCacheService.isNotFound(savedCacheService, savedCacheFilename)
					&& !savedCacheFilename.equals(savedCacheService.currentFileName)) {
				Intent intent = new Intent(savedCacheService, AudioCacheLoader.class);
				intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FILENAME", savedCacheFilename);
				intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.MERGE_AND_DELETE", true);
				savedCacheService.startService(intent);
			}

			// Reconcile the cache states with the playlist now that the cache is known
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio618620.this;
			cacheSyncTask.execute();
		} // end onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The metadata loader depends on the cache service, so it is dropped together with the
			// connection.
			Audio618620.this.metadataLoader = null;
		}
	};

	// Alternates the visibility of the current time view while paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each tick shows or hides the current time view and then flips the flag, so the view
		// alternates on every run.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		} // end run
	});

	// Updates the seek bar and the current time every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			// A position of -1 means the service has no position; the time then reads "0:00".
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			// Reposts itself every 1000 ms only while playing, so the updates stop by themselves
			// after a pause or stop.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} // end run
	}; // end Runnable progressUpdater
	
	/**
	 * Build "Now Playing" text for the player screen.
	 * 
	 * @param item
	 *            the current AudioItem
	 * @return built "Now Playing" text suitable for media player screen title or sharing
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Construct the string from the track name or URL
		String nowPlaying = "";
		// A null item gives an empty track part; the result is still wrapped in the listening_to
		// string.
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// Display track title, artist, album and year (if any)
				boolean showArtist = false;
				boolean showAlbum = false;
				boolean showYear = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					showArtist = true;
				}
				if (album != null && album.length() > 0) {
					showAlbum = true;
				}
				if (year != null && year.length() > 0) {
					showYear = true;
				}
				// Parts that are present are joined by commas inside parentheses, for example
				// title "Intro" with album "Live" and no artist gives "Intro (Live)".
				if (showArtist || showAlbum || showYear) {
					nowPlaying = trackTitle + " (";
					if (showArtist) {
						nowPlaying += artist;
						if (showAlbum) {
							nowPlaying += ", " + album;
						}
						if (showYear) {
							nowPlaying += ", " + year;
						}
					} else if (showAlbum) {
						nowPlaying += album;
						if (showYear) {
							nowPlaying += ", " + year;
						}
					} else if (showYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = trackTitle;
				}
				// The URL is appended after a space, only when the item asks for it through
				// shouldShowUrl.
				if (item.shouldShowUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else {
				// Without a title, the URL alone is used; with neither, the track part stays
				// empty.
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	} // end buildNowPlayingText

	/**
	 * <p>
	 * Check WRITE_EXTERNAL_STORAGE permission before saving the file.
	 * </p>
	 * 
	 * <p>
	 * Capture parameters from the function that should be executed.
	 * </p>
	 * 
	 * <p>
	 * Show rationale message if needed, else show permission prompt.
	 * </p>
	 * 
	 * <p>
	 * The user response is processed in onRequestPermissionsResult().
	 * </p>
	 * 
	 * @param requestCode the request code (1 ringtone, 2 notification, 3 alarm)
	 * @param trackIndex the track index to set as sound
	 */
	private void requestStoragePermissionThenSet(final int requestCode, int trackIndex) {
		// Save in instance state
		pendingRequestCode = requestCode;
		// The pending code and index are kept in fields because the permission result arrives
		// later in onRequestPermissionsResult, which needs to know which track and sound type to
		// set.
		pendingTrackIndex = trackIndex;

		// Check storage permission and show an explanation if needed
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the platform says an explanation is due;
			// otherwise the system prompt is shown directly.
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRationale) {
				// Show explanation
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The field, not the parameter, is used as the permission request
							// code, so it must still hold 1, 2 or 3 when the user confirms.
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Audio618620.this,
										new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingRequestCode);
								break;
							// Cancel, and any other button, abandon the request and clear the
							// pending state.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear instance state
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						} // end switch
					} // end onClick
				}; // end OnClickListener
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear instance state
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					} // end onCancel
				};
				showConfirmDialog(message, listener, cancelHandler);
			} else {
				// No explanation required; simply request the permission
				ActivityCompat.requestPermissions(this,
						new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			} // end if
			// The pending fields are kept here, since the result callback still needs them.
			return;
		} // end if

		// Permission has already been granted
		switch (requestCode) {
			// Request codes outside 1 to 3 set nothing but still clear the pending state below.
			case 1:
				// Save the ringtone
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		} // end switch

		// Clear instance state
		pendingRequestCode = -1;
		// Cleared after setting, so a later permission result cannot apply the same track again.
		pendingTrackIndex = -1;
	} // end requestStoragePermissionThenSet

	/** Ask the playlist manager to load the saved playlist if it is not older than the given age. */
	private void loadPlaylist(long maxAgeMillis) {
		// onCreate passes 0 while track info is shown or pending, and 86400000 (24 × 60 × 60 ×
		// 1000, one day) otherwise; onRestart always passes one day.
		Intent intent = new Intent("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.LOAD",
				null, this, Audio618620_PlaylistManager.class);
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME",
				"Audio618620_playlist.json");
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	} // end loadPlaylist

	/** Fill the track info fields from the item and the stream metadata (if any). */
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Artist, album and year are always cleared below, so those rows stay hidden in the info
		// dialog.
		String shoutcastText;
		// StreamMetadata.empty() is compared by reference, so only that shared instance counts as
		// no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			// Stream notes follow the title after two line separators.
			if (metadata.getNotes().length() > 0) {
				trackInfoTitle = item.title + eol + eol + metadata.getNotes();
			} else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			// Any nonzero connected value counts as online.
			int statusResId = metadata.connected != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			sb.append(getString(statusResId));
			sb.append(eol);
			sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit));
			sb.append(eol);
			sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
			sb.append(eol);
			sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
			sb.append(eol);
			sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			shoutcastText = sb.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	} // end fillTrackInfo

	/**
	 * Show the track info dialog with available information.
	 * 
	 * @param item the AudioItem
	 * @param metadata the stream metadata
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the running task and the pending item first, so a cancel of the progress dialog
		// after this point finds no task to cancel.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// Posted to the handler created on the main thread, so the dialog calls below run on
			// the UI thread whatever thread invoked this method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown;
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the views only when it is set.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				} // end run
			}); // end Runnable
		} // end if
	} // end showTrackInfo

	/**
	 * Sequential shows the plain icon in the secondary color; shuffle keeps the current icon and
	 * uses the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			} // end switch
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	} // end updateShuffleIndicator

	/**
	 * The local playlist is shuffled first so its order can be copied into the service's playlist
	 * below.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String debugMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffled = false;
				// The local order is copied only when the service's playlist is empty or has the
				// same number of items, so both play the same shuffled order.
				if (playlist != null && playlist.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| playlist.shuffledItems.size() == servicePlaylist.items.size())) {
					servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
					shuffled = true;
				}
				if (!shuffled) {
					// If all else fails, get a new shuffle order
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Saved under PLAYLIST_MODE, the key read back by getSavedShuffleMode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (debugMessage != null && debugMessage.length() > 0) {
			showToast(debugMessage);
		}
	} // end setShuffleMode

	/**
	 * Off uses the secondary color; one-track and all-tracks use the primary color with their own
	 * icons.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			} // end switch
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	} // end updateRepeatIndicator

	/**
	 * Updates the service, the local playlist, the icon and the saved REPEAT_MODE preference in
	 * one step.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String debugMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (debugMessage != null && debugMessage.length() > 0) {
			showToast(debugMessage);
		}
	} // end setRepeatMode

	/**
	 * Display a simple message, an OK button and a Cancel button. Both buttons use the same click handler.
	 *
	 * @param message the message
	 * @param clickHandler the click handler
	 * @param cancelListener the cancel listener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton(android.R.string.ok, clickHandler);
		// Both buttons share one handler, so the handler must switch on the button code it
		// receives.
		dlgAlert.setNegativeButton(android.R.string.cancel, clickHandler);
		dlgAlert.setOnCancelListener(cancelListener);
		AlertDialog dialog = dlgAlert.create();
		dialog.show();
	} // end showConfirmDialog

	// Show only the play or the pause button, depending on the player state.
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean shouldBePlaying = false;
		// The pause button is shown only when the service is playing this screen's playlist;
		// playback of another playlist shows the play button here.
		if (isPlaying && isPlayingThisPlaylist()) {
			shouldBePlaying = true;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldBePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			} // end if
		} // end if
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldBePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			} // end if
		} // end if
	} // end updatePlayPauseButtons

	/** Returns true if the cached file with the given name exists. */
	private boolean isCachedFileAvailable(String filename) {
		// False when the cache service is not bound or the name is null or empty, without touching
		// the file system.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), filename).exists();
	}

	/**
	 * True for any non-null value that differs from lastBadHtml, which is restored from saved
	 * state in onCreate.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * <p>
	 * Ask the user to grant the WRITE_SETTINGS permission before saving the file.
	 * </p>
	 * 
	 * <p>
	 * Capture parameters from the function that should be executed.
	 * </p>
	 * 
	 * <p>
	 * The user response is processed in onActivityResult().
	 * </p>
	 * 
	 * @param requestCode the request code (1 ringtone, 2 notification, 3 alarm)
	 * @param trackIndex the track index to set as sound
	 */
	private void requestWriteSettingsThenSet(final int requestCode, int trackIndex) {
		// Save in instance state
		pendingRequestCode = requestCode;
		// Kept in fields because the answer arrives in onActivityResult after the system settings
		// screen closes.
		pendingTrackIndex = trackIndex;

		// Explain that the user needs to grant permission
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Show the settings screen
						// Check WRITE_SETTINGS permission in onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the settings page of the package named in this URI.
						Uri uri = Uri.parse("package:com.bravivo.Jafarcompletetafsiroffline");
						intent.setData(uri);
						// Request code 50 is the case onActivityResult checks when the settings
						// screen returns.
						Audio618620.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clear instance state
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				} // end switch
			} // end onClick
		}; // end OnClickListener
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear instance state
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} // end onCancel
		}; // end OnCancelListener
		showConfirmDialog(message, listener, cancelHandler);
	} // end requestWriteSettingsThenSet

	/** Hand the new playlist to the audio service, keeping the current track if the playlists match. */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Does nothing until both the service and the new playlist exist; the caller keeps its own
		// copy in that case.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				Playlist currentPlaylist = playlist;
				boolean isEqual = true;
				// Compared field by field rather than with isSamePlaylist, so the index search
				// below only runs when the service holds a different or changed playlist.
				if (currentPlaylist != servicePlaylist) {
					if (currentPlaylist instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name)
								|| !ObjectUtils.equal(servicePlaylist.playlistId, currentPlaylist.playlistId)
								|| !ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
								|| !ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.timestamp, currentPlaylist.timestamp)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.description, currentPlaylist.description)
								|| !ObjectUtils.equal(servicePlaylist.items, currentPlaylist.items)
								|| !ObjectUtils.equal(servicePlaylist.shuffledItems, currentPlaylist.shuffledItems)) {
							isEqual = false;
						}
					} else {
						isEqual = false;
					}
				}
				if (!isEqual) {
					// If the service is playing an unrelated playlist, it keeps it; the new
					// playlist is not handed over at all.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the item
					// being played; otherwise the playing item is looked up in the new playlist.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the item that is playing in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// Falls back to a case-insensitive URL match when no item in the new
							// playlist is equal to the playing one, for example after titles or
							// descriptions changed.
							if (index == -1) {
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one outside the new playlist leaves its current index
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state so the new playlist reports the same Playing or Paused
				// state as the one it replaces.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached both after the comparison and when the service had no playlist, so the
			// service always ends up with the new playlist here.
			audioService.setPlaylist(newPlaylist);
			audioService.currentIndex = 0;
		}
	} // end syncPlaylistWithService

	// Display a Toast message without replacing the current Toast, if possible
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a new message replaces the text of the shown one
			// instead of queueing another Toast.
			if (toast == null) {
				toast = Toast.makeText(Audio618620.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	} // end showToast

	// Set the primary color and the secondary color, based on passed color or theme color.
	// @param color -1 for theme color, or a valid color for a custom color.
	private void applyToolbarColors(int color) {
		// With -1 and no toolbar theme attribute, primaryColor keeps its previous value.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// The secondary color equals the primary one unless a toolbar theme supplies its own.
		secondaryColor = primaryColor;
		// Determine the secondary color for the current theme
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeResId), primaryColor);
		}
		// Apply the selected primary color
		ImageView icon = findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		icon = findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply the selected secondary color
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// The total time uses the primary color, not the secondary one.
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	} // end applyToolbarColors

	/**
	 * Checks run in order: external storage, playlist, valid index, live stream, then telephony
	 * for ringtones; each failure shows its own toast.
	 */
	private void setAsSound(int trackIndex, int actionCode) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					// Live streams cannot be set as sounds
					if (item.streamType.isLiveStream()) {
						Toast.makeText(Audio618620.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(actionCode)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only ringtones need telephony; notification and alarm sounds are allowed
						// on devices without it.
						if (!hasTelephony() && actionCode == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio618620.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The sound is written by SetRingtoneService; its result comes back to
							// SetRingtoneReceiver.
							final Intent intent = new Intent(Audio618620.this, SetRingtoneService.class);
							intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.RINGTONE_TYPE", actionCode);
							startService(intent);
						}
					} // end if
				} else {
					Toast.makeText(Audio618620.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio618620.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio618620.this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(actionCode)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set the timer view text contents, fetching the view if needed.
	 * 
	 * @param text the text to display in the total time view
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	} // end setTotalTimeText

	/**
	 * Instead of skipping to the next item, play the item at the specified index.
	 * 
	 * @param index the item index
	 */
	private void playTrackAt(int index) {
		// The local index is moved even when the service is missing, so a later play starts from
		// this track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// Null when the adapter has no item at that index; nothing is played then.
			item = (AudioItem) adapter.getItem(index); // may be null
		}
		// Playback starts only when both the item and the service exist.
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.currentIndex = 0;
				audioService.setResumeEnabled(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio618620.this, audioService.getClass());
				intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TRACK_INDEX", index);
				// Start playing the current track
				Audio618620.this.startService(intent);
				// Update the view if it's still in use
				trackTitleView = null;
				// The same intent is used for binding so that an unbound service is created and
				// connected; otherwise the controls are refreshed directly.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				} // end if
			} // end if
		} // end if
	} // end playTrackAt

	/**
	 * Set the timer view text contents, fetching the view if needed.
	 * 
	 * @param text the text to display in the timer view
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	} // end setCurrentTimeText

	/**
	 * Get the event name for analytics purposes
	 */
	private static String getEventName() {
		// For example "Audio" becomes "audio_event".
		String eventName = "Audio";
		eventName = eventName.toLowerCase();
		return eventName + "_event";
	} // end getEventName
	
	/** Get the sound type name for a given sound type code. */
	private String getSoundTypeName(int actionCode) {
		// Callers must pass a RingtoneManager type; any other code throws
		// IllegalArgumentException.
		int resId = R.string.ringtone;
		switch (actionCode) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + actionCode);
		} // end switch
		return getString(resId);
	} // end getSoundTypeName

	private void setTrackTitle(String title) {
		// statusText is saved with the instance state and compared with the "no track" text in
		// several places.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Expand the playlist in the playlist manager service.
	private void expandPlaylist() {
		// When done, the receiver gets the result from Audio618620_PlaylistManager.getCurrentPlaylist().
		Intent intent = new Intent("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio618620_PlaylistManager.class);
		// The empty playlist carries the name, id and modes that the manager fills with items from
		// the four resource arrays.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio618620.this);
		builder.name = "Audio618620/playlist_14";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// Set on the manager before the service starts, because the expansion result is read from
		// getCurrentPlaylist.
		Audio618620_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618620_track_files);
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618620_track_titles);
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618620_track_descriptions);
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618620_track_types);
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME", "Audio618620_playlist.json");
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
		// it.
		showRefreshMenu();
	} // end expandPlaylist

	/**
	 * Refresh the playlist view and start a requested track if needed.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the saved list position
		restoreListPosition();
		// Check the auto-play flags
		if (playlist != null && audioService != null) {
			// Autoplay runs only when the service is active, or paused on a different playlist; a
			// pause on this same playlist is left alone.
			if (autoPlayTrack >= 0) {
				// A specific track was requested
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive()) {
					playTrackAt(autoPlayTrack);
				} else if (audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				} // end if
				// Cleared whether or not the track was started, so it is tried at most once.
				autoPlayTrack = -1;
			} else {
				// Returns without touching the flag, which is already false here.
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive()) {
					playTrackAt(0);
				} else if (audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				} // end if
			} // end if
			autoPlayPending = false;
		} // end if
	} // end refreshPlaylistView

	/** Get the activity's preference settings. */
	private SharedPreferences getPrefs() {
		// A named preference file, so the repeat and shuffle modes are read from the same file by
		// every instance of this screen.
		return getSharedPreferences("com.bravivo.Jafarcompletetafsiroffline.AudioActivity", MODE_PRIVATE);
	} // end getPrefs

	// Get the saved repeat mode, or if none was saved, determine a default repeat mode
	private Playlist.RepeatMode getRepeatMode() {
		// The saved mode wins over the playlist's and the service's modes; OFF is the last
		// fallback.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	// Get the saved shuffle mode, or if none was saved, determine a default shuffle mode.
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Get the saved repeat mode, or null if there are no preferences.
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defValue = Playlist.RepeatMode.OFF.name();
			String repeatModeName = prefs.getString("REPEAT_MODE", defValue);
			// Stored names come from RepeatMode.name(), so renaming an enum constant makes valueOf
			// throw IllegalArgumentException on old preferences.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	// Get the saved shuffle mode, or null if there are no preferences.
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", defValue);
			// Same rule as for the repeat mode: the stored name must still match a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	// Restore the position of the RecyclerView list.
	private void restoreListPosition() {
		// getPreferences uses this activity's own file, separate from the file returned by
		// getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	// Save the position of the RecyclerView list.
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no item is fully visible, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// playerState must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				} // end if
			} // end if
		}
	} // end saveListPosition

	// Reset the seek bar and the current time.
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	} // end resetProgress

	/** Returns true if the service is playing this playlist. */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/** Returns true if writing settings (needed to set a ringtone) is allowed. */
	private boolean canWriteSettings() {
		// Before Android M the permission is granted at install, so no check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Audio618620.this);
		}
		return true;
	} // end canWriteSettings

	/** Returns true if this device has telephony. */
	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is available.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	} // end hasTelephony

	// Start blinking the current time view, unless it is already blinking.
	private void startBlinking() {
		if (blinkController != null) {
			BlinkController controller = blinkController;
			// The running flag prevents a second post, which would make the view toggle twice per
			// interval.
			if (!controller.running) {
				controller.handler.postDelayed(controller.task, controller.interval);
				controller.running = true;
			}
		}
	} // end startBlinking

	/** Returns true if external storage is mounted. */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	} // end isExternalStorageMounted

	/**
	 * If the menu item does not exist yet, progressPending records the request and
	 * onCreateOptionsMenu applies it.
	 */
	private void showRefreshMenu() {
		boolean pending = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
			pending = false;
		}
		// Saved as StartProgressWhenActionReady, so the progress survives a recreation.
		progressPending = pending;
	} // end showRefreshMenu

	private void hideRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	} // end hideRefreshMenu

	// Update the playback UI based on the current player state.
	// This updates the title, duration, progress, and "Now Playing" indicators
	// to reflect the updated player state.
	private void updatePlaybackUi() {
		// Looked up again on each call because onStop clears seekBar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// An existing title is kept unless it is empty or the "no track" text.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					String timeString;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormatter.format(duration);
					} else {
						timeString = "0:00";
					}
					setTotalTimeText(timeString);
					// Update seek bar every second
					if (audioService.isPlaying()) {
						// Starts the one-second updates, which repost themselves while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				} // end if
				// The listener is installed on each call; it seeks only when the service plays
				// this playlist but always updates the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							} // end if
							String timeString = TimeFormatter.format(progress);
							setCurrentTimeText(timeString);
						}
					} // end onProgressChanged

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					} // end onStartTrackingTouch

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not playing
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} // end if
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.SAVE", null, this, Audio618620_PlaylistManager.class);
		intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME", "Audio618620_playlist.json");
		// The playlist is handed to the manager before the service starts, because the manager
		// saves getCurrentPlaylist.
		Audio618620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	} // end savePlaylist

	// Update the shuffle and repeat indicators from the current modes.
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Stop blinking and show the current time view.
	private void stopBlinking() {
		// With no current time view, blinking is not stopped.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	} // end onItemClick

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, int position) {
		final AudioItem item;
		// Each item uses the action as group id and the list position as item id;
		// onContextItemSelected reads them back the same way.
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 is the track info entry.
				menu.add(
						6,
						position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} // end if
			if (ringtoneMenuEnabled) {
				// Show menu item for ringtone config
				if (hasTelephony()) {
					// A WiFi-only device has no telephony
					menu.add(
							1,
							position,
							Menu.NONE,
							R.string.audio_context_menu_ringtone);
				} // end if
			} // end if
			if (notificationMenuEnabled) {
				// Show menu item for notification config
				menu.add(
						2,
						position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			} // end if
			if (alarmMenuEnabled) {
				// Show menu item for alarm config
				menu.add(
						3,
						position,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			} // end if
			if (shareMenuEnabled) {
				// Show menu item for share action
				menu.add(
						4,
						position,
						Menu.NONE,
						R.string.audio_context_menu_share);
			} // end if
			if (item != null && item.isStream() && !item.streamType.isLiveStream()
					&& !(audioCacheService != null && audioCacheService.isCached(item.url))) {
				// Download and play, or only download, a stream that is not live and not cached
				menu.add(
						11,
						position,
						Menu.NONE,
						R.string.audio_context_menu_download_play);
				menu.add(
						12,
						position,
						Menu.NONE,
						R.string.audio_context_menu_download);
			} // end if
			if (item != null && audioCacheService != null && audioCacheService.currentCacheMap != null) {
				// Cancel a queued or running download
				CacheItem.ItemStatus state = audioCacheService.currentCacheMap.getState(item.url);
				if (state == CacheItem.ItemStatus.QUEUED || state == CacheItem.ItemStatus.DOWNLOADING) {
					menu.add(
							13,
							position,
							Menu.NONE,
							R.string.audio_context_menu_cancel_download);
				} // end if
			} // end if
			// Play from the context menu
			menu.add(
					14,
					position,
					Menu.NONE,
					R.string.audio_context_menu_play);
			if (audioService != null && audioService.getPlayerState() != AudioService.PlayerState.Stopped
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				// Pause or stop the current track while the service has it
				menu.add(
						16,
						position,
						Menu.NONE,
						R.string.audio_context_menu_pause);
				menu.add(
						17,
						position,
						Menu.NONE,
						R.string.audio_context_menu_stop);
			} // end if
			if (audioService != null && (audioCacheService != null
					|| (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))) {
				// Reset the saved playback progress
				menu.add(
						18,
						position,
						Menu.NONE,
						R.string.audio_context_menu_reset_progress);
			} // end if
			if (item != null && audioCacheService != null && audioCacheService.isCached(item.url)) {
				// Delete the cached file
				menu.add(
						19,
						position,
						Menu.NONE,
						R.string.audio_context_menu_delete_download);
			} // end if
		}
	} // end onCreateItemContextMenu

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio618620_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** Prevent the basic app from customizing the color of this activity's toolbar. */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Only code 50 is handled here; it is the settings screen started by
			// requestWriteSettingsThenSet.
			case 50:
				// On return from Manage Write Settings screen, check WRITE_SETTINGS permission.
				if (canWriteSettings()) {
					// Has permission; check WRITE_EXTERNAL_STORAGE permission before proceeding.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						// Repeat the request to set the ringtone
						requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
					} // end if
				} else {
					// User denied permission; cannot proceed to set the ringtone.
					// Clear instance state
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				} // end if
				break;
		} // end switch
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // end onBackPressed

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service always receives this screen's playlist before playing.
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio618620.this, audioService.getClass());
					// Plays the playlist's current index, or 0 without a playlist.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TRACK_INDEX", index);
					intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PLAYER_TYPE", 0);
					// Start playing the current track
					Audio618620.this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				} // end if
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio618620.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio618620.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When another playlist is playing, prev and next only move this playlist's index
				// for the next play.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio618620.this, audioService.getClass());
					startService(intent);
				} else {
					// Just update the playlist in anticipation of pressing play.
					if (playlist != null) {
						playlist.playPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio618620.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio618620.this, audioService.getClass());
					startService(intent);
				} else {
					// Just update the playlist in anticipation of pressing play.
					if (playlist != null) {
						playlist.playNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio618620.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
				} // end switch
			}
		}
	} // end onClick

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the list position; -1 means the item did not come from the track
		// context menu.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The progress dialog is shown first; onPrepareDialog for id 3 starts the task that
		// fetches the info.
		if (groupId == 6) {
			// Track info: fetch the info while a progress dialog is shown
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}
		// Sound actions first need WRITE_SETTINGS, then storage permission; each request passes
		// the action code 1, 2 or 3.
		Intent intent = null;
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, position);
					} else {
						requestWriteSettingsThenSet(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, position);
					} else {
						requestWriteSettingsThenSet(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, position);
					} else {
						requestWriteSettingsThenSet(3, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					int messageResId;
					String shareText = "";
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							shareText = buildNowPlayingText(selectedItem);
							// Falls back to the app name when no track text could be built.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNames.getName(this, themeResId));
							}
							messageResId = 0;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							messageResId = R.string.error_could_not_get_selected_item;
						}
					} else {
						messageResId = R.string.error_no_playlist;
					}
					if (messageResId != 0) {
						Toast.makeText(Audio618620.this, messageResId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						Audio618620.this.startActivity(intent);
					}
				}
				break;
			// Download the stream and play it when done
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isStream() && !audioItem.streamType.isLiveStream()) {
						// Each pending intent gets its own request code from
						// NotificationIds.next(), so the two pending intents do not collide.
						int requestCode = NotificationIds.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.bravivo.Jafarcompletetafsiroffline.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}
						playIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio618620_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TITLE", title);
						}
						Intent loadIntent = Audio618620_PlaylistManager.createLoadIntent(this, "Audio618620_playlist.json");
						playIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// Downloads directly through the bound cache service, or through an
							// intent when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingPlayIntent);
							} else {
								intent = new Intent("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY", true);
								intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio618620.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					} // end if
				} // end if
				break;
			// Queue stream for download
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isStream() && !audioItem.streamType.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUTOPLAY", false);
							startService(intent);
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							audioCacheService.enqueueDownload(audioItem.url);
						}
					} // end if
				} // end if
				break;
			// Cancel a queued or running download
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						AudioCacheService service = audioCacheService;
						String url = audioItem.url;
						if (service.currentCacheMap != null && url != null && url.length() > 0) {
							CacheItem.ItemStatus state = service.currentCacheMap.getState(url);
							// Only queued or running downloads are cancelled.
							if (state == CacheItem.ItemStatus.QUEUED || state == CacheItem.ItemStatus.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.bravivo.Jafarcompletetafsiroffline.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", url);
								cancelIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.AUDIO_CACHE_FILENAME",
										service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 14: // Play from context menu
			case 15: // Play from list item
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause the track if it is the current one
			case 16:
				// Pause and stop apply only to the track the service is playing from this same
				// playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.currentIndex = 0;
					audioService.setResumeEnabled(false);
					intent = new Intent(audioService.getPauseAction(), null, Audio618620.this, audioService.getClass());
					startService(intent);
				} // end if
				break;
			// Stop the track if it is the current one
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.currentIndex = 0;
					audioService.setResumeEnabled(false);
					intent = new Intent(audioService.getStopAction(), null, Audio618620.this, audioService.getClass());
					startService(intent);
				} // end if
				break;
			// Reset the saved playback progress of the track
			case 18:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					// For the playing track the service also seeks to 0; for other tracks only the
					// stored progress is reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.currentIndex = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} // end if
				} // end if
				break;
			// Delete the cached file
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.FROM_URI", audioItem.url);
							startService(intent);
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							audioCacheService.deleteFile(audioItem.url);
						}
					}
				}
				break;
			// Other group ids are not handled here.
			default: // Unexpected context menu selection is not consumed here
				return super.onContextItemSelected(item);
		} // end switch
		return true;
	} // end onContextItemSelected

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The parent creates the content view, so findViewById below can find the layout's views.
		super.onCreate(savedInstanceState);
		// Create the Broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio618620_activity_title);
		
		// Inflate the music controls
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id of the inflated layout's root.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = findViewById(R.id.recycler);
		// The recycler view must exist in the layout; it is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeResId == -1) {
			themeResId = ThemeUtils.getThemeId(this);
		}

		// Restore the saved state
		boolean isTrackInfoPending = false;
		// Keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isTrackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isTrackInfoPending = true;
			}
			// Read current values from track info dialog
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Read current status text
			statusText = savedInstanceState.getString("StatusText");
			// Update title view if any
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // end if

		// Handle intent if any
		Intent intent = getIntent();
		if (intent != null) {
			// Assign pending track index
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Generic autoplay is off; only a track index from the launching intent starts playback.
		autoPlayPending = false;

		// If they are not already being loaded or expanded, load or build the playlist
		if (!Audio618620_PlaylistManager.isLoadingOrExpanding(this)) {
			// A saved playlist is loaded; without one, the playlist is built from the resource
			// arrays.
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				// Saved playlist available
				needRefreshAction = true;
				// 86400000 ms is one day; 0 is passed while track info is shown or pending.
				long maxAgeMillis = ((!showingTrackInfo && !isTrackInfoPending) ? 86400000L : 0L);
				loadPlaylist(maxAgeMillis);
			} else {
				// Construct the playlist from the resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio618620/playlist_14";
				builder.state = Playlist.PlaylistBuilder.State.BUILDING;
				Resources res = this.getResources();
				String[] files = res.getStringArray(R.array.Audio618620_track_files);
				String[] titles = res.getStringArray(R.array.Audio618620_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio618620_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Audio618620_track_types);
				// Only add items if the arrays have the same length
				builder.items = null;
				builder.state = Playlist.PlaylistBuilder.State.BUILDING;
				buildItems: {
					// Items are added only when all four arrays exist and have the same length;
					// otherwise the playlist has no items.
					if (files != null && titles != null && descriptions != null && trackTypes != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == trackTypes.length) {
						builder.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int i = 0; i < length; i++) {
							// A cancelled build leaves the loop before the timestamp and the
							// complete state are set.
							if (builder.state == Playlist.PlaylistBuilder.State.CANCELLED) {
								break buildItems;
							}
							String file = files[i];
							// Each track type must name an AudioItemType constant, or valueOf
							// throws IllegalArgumentException.
							AudioItem.AudioItemType trackType = AudioItem.AudioItemType.valueOf(trackTypes[i]);
							AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
							itemBuilder.url = file;
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = trackType;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
						} // end for
					}
					builder.startTime = System.currentTimeMillis();
					builder.state = Playlist.PlaylistBuilder.State.COMPLETE;
				}

				// Record default settings not mentioned in resources
				builder.source = Playlist.Source.AUTOMATIC;
				// The saved modes are applied to the new playlist.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();

				// Build the playlist
				playlist = builder.build();

				// Update the views with the playlist
				refreshPlaylistView();
			} // end if
		} else {
			// Pending result
			if (savedInstanceState == null) {
				// The manager is busy, so its result arrives through the receiver registered in
				// onStart.
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			} // end if
			if (Audio618620_PlaylistManager.isExpanding(this)) {
				// Show the refresh progress until the task is complete
				showRefreshMenu();
			} // end if
		} // end if
		
		// Map volume keys to music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
		
		// Store initial display rotation
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// The rotation is kept for comparison after a configuration change.
			displayRotation = display.getRotation();
		}
		
		// Set UI colors based on current theme
		applyToolbarColors(-1);
	} // end onCreate

	/** Create the dialog for track information or progress. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 the progress dialog shown while the info is
		// fetched.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(Audio618620.this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					} // end onClick
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					} // end onCancel
				});
				return builder.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(Audio618620.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so the next request creates it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		} // end switch
	} // end onCreateDialog

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Add the sharing menu if enabled
		if (shareOptionEnabled) {
			// Show the option as an action
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Add the Refresh option if there is a playlist that can be expanded
		if (needRefreshAction) {
			// The refresh action exists only for playlists that can be expanded; a progress
			// request made before the menu existed is applied here.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
	} // end onDelayedAdLoad

	@Override
	public void onDestroy() {
		// A running info task is cancelled so it does not call back into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// The service's track wins; the playlist's current item is used only when the
				// service has no track.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getTrackTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlaying);
						shareText = nowPlaying;
					} // end if
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShowUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.url;
					} // end if
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				} // end if
				// Falls back to the app name when no track text is available.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppNames.getName(this, themeResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio618620.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// Reset here so only a retain that follows this pause marks the instance as retained.
		wasRetained = false;
	}

	/** Fill in the track info dialog, or start fetching the track info for the progress dialog. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional row hides its heading, line and text together when its value is
				// empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						} // end if
					} // end if
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						} // end if
					} // end if
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						} // end if
					} // end if
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						} // end if
					} // end if
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						} // end if
					} // end if
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll is applied after the dialog has laid out its
							// views.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							} // end if
						} // end if
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						} // end if
					} // end if
				} // end if
				break;
			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch stream metadata; files and assets read their info from
					// the file.
					if (item.streamType.isLiveStream()) {
						// When isNewHtml is false, no fetch is started and empty metadata is
						// shown.
						if (isNewHtml(item.url)) {
							pendingItem = item;
							InfoTaskCallback taskCallback = new InfoTaskCallback() {
								@Override
								public void setStreamMetadata(AudioItem audioItem,
										StreamMetadata metadata) {
								}

								@Override
								public void showInfo(AudioItem streamItem,
										StreamMetadata metadata) {
									showTrackInfo(streamItem, metadata);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(taskCallback, item);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.url);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						InfoTaskCallback taskCallback = new InfoTaskCallback() {
							@Override
							public void setStreamMetadata(AudioItem audioItem,
									StreamMetadata metadata) {
							}

							@Override
							public void showInfo(AudioItem fileItem,
									StreamMetadata metadata) {
								showTrackInfo(fileItem, metadata);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback, item);
							trackInfoTask = assetInfoTask;
							try {
								String url = item.url;
								String folder = playlist.folder;
								// For example folder "audio" and URL "a.mp3" give "audio/a.mp3";
								// an empty or null folder uses the URL alone.
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								assetInfoTask.execute(getAssets().openFd(assetPath));
							} catch (IOException ex) {
								ex.printStackTrace();
								// A failed open clears the task and pending item, then removes the
								// progress dialog and shows an error.
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showToast(getString(R.string.error_could_not_get_track_info, item.title));
										} // end run
									});
								} // end if
							} // end try
						} else {
							// Not an asset
							FileInfoTask fileInfoTask = new FileInfoTask(taskCallback, item);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(item.url);
						} // end if
					} // end if
				} else {
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed with an error.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								showToast(getString(R.string.error_could_not_get_track_info, getString(R.string.this_track)));
							}
						});
					}
				} // end if
				break;
			default:
				break;
		} // end switch
	} // end onPrepareDialog

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				int radioButtonId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					radioButtonId = R.id.shuffle_mode_off;
				} else {
					radioButtonId = R.id.shuffle_mode_on;
				}
				MenuItem radioButton = subMenu.findItem(radioButtonId);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				int radioButtonId;
				switch (getRepeatMode()) {
					case OFF:
					default:
						radioButtonId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						radioButtonId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						radioButtonId = R.id.repeat_mode_all;
						break;
				} // end switch
				MenuItem radioButton = subMenu.findItem(radioButtonId);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle the result of the permission dialog response.
	 *
	 * @param requestCode the request code (1 ringtone, 2 notification, 3 alarm)
	 * @param permissions the requested permissions (should contain WRITE_EXTERNAL_STORAGE)
	 * @param grantResults index 0 contains request result; see PackageManager for values
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes match the action codes passed in requestStoragePermissionThenSet.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Save the ringtone
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Save the notification sound
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Save the alarm sound
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // end switch
		// Clear instance state
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is reloaded or expanded again on restart.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio618620_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			} // end if
		} // end if
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is retained across a configuration change; onPause clears it.
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Save current instance state information. */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A pending item means the progress dialog was open; onCreate uses it to keep track info
		// pending.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// The scroll position is read from the live dialog, so a recreation restores it.
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	} // end onSaveInstanceState

	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if (!serviceBound && !bindRequested) {
			// Set before binding so a second onStart cannot bind again before the connection
			// callback runs.
			bindRequested = true;
			Intent bindIntent = new Intent("com.bravivo.Jafarcompletetafsiroffline.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} // end if

		// Bind to the AudioCacheService
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.bravivo.Jafarcompletetafsiroffline.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		} // end if

		// Register the broadcast receivers that are not registered yet
		if (audioReceiver == null) {
			// Receivers are registered once and set to null in onStop, so each onStart registers
			// them again.
			IntentFilter audioFilter = new IntentFilter("com.bravivo.Jafarcompletetafsiroffline.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.bravivo.Jafarcompletetafsiroffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.bravivo.Jafarcompletetafsiroffline.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.bravivo.Jafarcompletetafsiroffline.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.bravivo.Jafarcompletetafsiroffline.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Used to receive ringtone set results
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Used to receive notifications of playlist loaded and playlist expanded
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service may be bound, so the controls start in the not-playing state
		// until the connection callback updates them.
		updatePlaybackUi();
	} // end onStart

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it is not being saved or expanded
		if (playlistExpandable && !Audio618620_PlaylistManager.isSavingOrExpanding(Audio618620.this)) {
			// Skipped while the manager is saving or expanding, since it already writes the file.
			savePlaylist();
		}
		// Cancel any active cache task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the AudioService service if bound
		if (serviceBound) {
			unbindService(audioConnection);
			// Both flags are reset so the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}

		// Unbind the AudioCacheService if bound
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister local audio broadcast receiver
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Unregister local audio ringtone receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister local audio playlist receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next update looks the views up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	} // end onStop

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int primaryColor) {
		// A dominant color of -1 leaves the controls' background unchanged.
		if (dominantColor != -1) {
			// Save the new toolbar color
			toolbarColor = dominantColor;
			// Apply the new color
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// Set (or reset) UI colors
		applyToolbarColors(primaryColor);
	}

	// Intentionally empty
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// This receiver is used to receive a ringtone set result.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do here
			} else if ("com.bravivo.Jafarcompletetafsiroffline.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here
			} // end if
		} // end onReceive
	} // end SetRingtoneReceiver

	/**
	 * Receives the playlist manager's load, expand, save and error results; registered in onStart
	 * and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the playlist to the service only if it has none or the same one
				boolean isPlaying = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The hand-over check above is computed against the old playlist, before it is
				// replaced, so a service playing the old one receives the new one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio618620_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist takes the saved repeat and shuffle modes, not the ones
					// stored in the file.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();
					// The service is given the new playlist only when it had none or was already
					// playing this one, so playback of another screen's playlist is not replaced.
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					} // end if
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				} // end if
			} else if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist; the list is rebuilt from the resource arrays instead.
				expandPlaylist();
			} else if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the playlist to the service only if it has none or the same one
				boolean isPlaying = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio618620_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					} // end if
				} // end if
				hideRefreshMenu();
			} else if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status string must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException for any other value.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			} // end if
		} // end onReceive
	} // end PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Receive a broadcast message from the audio service when the player state changes,
	// to make sure the correct controls are displayed, or when the position changes,
	// to update the seek bar.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays a playlist other than this
			// screen's, so another screen's playback never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.bravivo.Jafarcompletetafsiroffline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.STATE");
				intent.getIntExtra("com.bravivo.Jafarcompletetafsiroffline.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlayerState constant; a missing extra
				// makes valueOf throw NullPointerException and an unknown name throws
				// IllegalArgumentException.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						// Show the Pause button
						updatePlayPauseButtons(true);
						stopBlinking();
						// Initialize the seek bar progress
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Keeps the "no track" title when it is shown; any other title is cleared
						// when playback stops.
						resetProgress();
						// Show the Play button
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clear the title text unless it shows "no track"
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						// Show the Pause button
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Show the Play button
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				} // end switch

				// Update active track indicator
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				return;
			} else if ("com.bravivo.Jafarcompletetafsiroffline.broadcast.POSITION_CHANGED".equals(action)) {
				// Display the new seek bar position and time elapsed.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.bravivo.Jafarcompletetafsiroffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String timeString = TimeFormatter.format(progress);
					setCurrentTimeText(timeString);
				}
			} else if ("com.bravivo.Jafarcompletetafsiroffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Display the new text for the player screen title
				String nowPlaying = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						// While stopped, new now-playing text is replaced by an empty title unless
						// the "no track" text is shown; an empty or missing text always shows "no
						// track".
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							// Hide message when stopped
							nowPlaying = "";
						}
					}
				} else {
					// No text; show the No Track text.
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			} else if ("com.bravivo.Jafarcompletetafsiroffline.broadcast.TRACK_CHANGED".equals(action)) {
				// No visual change here
			} else if ("com.bravivo.Jafarcompletetafsiroffline.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				} // end if
			} // end if
		} // end onReceive
	} // end AudioServiceReceiver

	/** Background task to synchronize the cache states with the playlist. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Reads and updates the activity's playlist and cache service directly, so those fields
		 * must not be replaced while the task runs; onStop cancels it.
		 */
		Audio618620 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a playlist or a cache service there is nothing to reconcile, and the task
			// reports no change.
			if (activity.playlist == null || activity.audioCacheService == null) {
				return changed;
			}
			// Check whether the external storage is available
			String state = Environment.getExternalStorageState();
			boolean isExternalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(state)
					|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
			// Find out whether pre-caching is enabled
			boolean precache = CacheSettings.isEnabled();
			if (activity.audioService != null) {
				AudioItem currentItem;
				// Playing, streaming and paused states are only written for the item the service
				// is playing, and only when the service holds this same playlist.
				boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				if (isSamePlaylist) {
					currentItem = activity.audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				} // end if
				final int size = activity.playlist.size();
				// The cancelled flag is checked before each item so a cancel from onStop stops the
				// loop between items.
				for (int index = 0; index < size && !isCancelled(); index++) {
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem == null) {
						continue;
					}
					String url = audioItem.url;
					boolean isCurrentItem;
					if (currentItem != null && audioItem.url != null && currentItem.url != null) {
						isCurrentItem = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
					} else {
						isCurrentItem = false;
					}
					// Check whether the item is in the cache list
					if (activity.audioCacheService.isTracked(url)) {
						// For a tracked URL, getItem is expected to return an entry; the pinned
						// and downloaded checks below depend on it.
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						// A pinned entry is unpinned when its file is gone or external storage is
						// not readable; a pinned entry with its file present is left as it is.
						if (cacheItem.pinned) {
							// Clear pinned status if the file no longer exists
							if (!(isExternalStorageAvailable && activity.isCachedFileAvailable(cacheItem.filename))) {
								activity.audioCacheService.setItemPinned(url, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.ItemStatus.DOWNLOADED) {
							// A finished download whose file is present becomes pinned; one whose
							// file is missing goes back to NONE so it can be downloaded again.
							if (isExternalStorageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
								activity.audioCacheService.setItemPinned(url, true);
							} else {
								// Release item since file no longer exists
								activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
							}
							changed = true;
						} // end if
						CacheItem.ItemStatus cacheState = cacheItem.state;
						// Queued items are re-queued only for non-live streams and only when
						// pre-caching is enabled in CacheSettings.
						if (precache && cacheState == CacheItem.ItemStatus.QUEUED) {
							if (audioItem.isStream() && !audioItem.streamType.isLiveStream()) {
								activity.audioCacheService.enqueueDownload(audioItem.url);
							}
						} else if ((cacheState == CacheItem.ItemStatus.PLAYING || cacheState == CacheItem.ItemStatus.STREAMING)
								&& (!isSamePlaylist || !isCurrentItem)) {
							activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
							changed = true;
						}
					}
					// Streaming means the service is still downloading the current item; Playing
					// means it plays from a finished file.
					if (isSamePlaylist && isCurrentItem) {
						// Update status of the current item
						if (activity.audioService.isPlaying()) {
							// Show as streaming if still downloading, or as playing if downloaded
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STREAMING);
							} else {
								activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.PLAYING);
							}
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.PAUSED);
							changed = true;
						} // end if
					} // end if
				} // end for
			} else { // No audio service; assume not playing and check all items.
				// Without a service nothing is playing, so only the pinned and downloaded
				// reconciliation runs.
				final int size = activity.playlist.size();
				for (int index = 0; index < size && !isCancelled(); index++) {
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem == null) {
						continue;
					}
					String url = audioItem.url;
					if (activity.audioCacheService.isTracked(url)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						if (cacheItem.pinned) {
							// Clear pinned status if the file no longer exists
							if (isExternalStorageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
								continue;
							}
							activity.audioCacheService.setItemPinned(url, false);
						} else {
							if (cacheItem.state != CacheItem.ItemStatus.DOWNLOADED) {
								continue;
							}
							if (isExternalStorageAvailable && activity.isCachedFileAvailable(cacheItem.filename)) {
								activity.audioCacheService.setItemPinned(url, true);
							} else {
								// Release item since file no longer exists
								activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
							}
						} // end if
						// Reached only after a pin or status change, because the unchanged cases
						// continue the loop above.
						changed = true;
					}
				} // end for
			} // end if
			return changed;
		} // end doInBackground
		
		@Override
		protected final void onCancelled() {
		} // end onCancelled

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Cancelled tasks do not refresh the UI
			if (!isCancelled()) {
				// The list is redrawn only when some cache state changed and the task was not
				// cancelled.
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		} // end onPostExecute
	} // end CacheSyncTask

}

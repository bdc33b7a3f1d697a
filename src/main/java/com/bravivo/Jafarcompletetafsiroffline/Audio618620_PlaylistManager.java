/*
 * Runs on the IntentService worker thread to load a serialised Playlist from a file, expand the
 * current playlist from string-array resources, or save it back to a file, choosing the job from
 * the Intent action. Each step records a PlaylistStatus both in memory and in private
 * SharedPreferences through setStatus, so the static query methods can check progress from any
 * ContextWrapper. Results go out as LocalBroadcastManager broadcasts, and the loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main thread, which
 * flags the running Store and PlaylistBuilder that the worker checks after its work returns.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618620_PlaylistManager extends IntentService {
	/**
	 * Replaced on every load or save; onStartCommand and onDestroy read it from another thread to
	 * cancel it, hence volatile.
	 */
	private volatile Playlist.Store store;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance; LOAD and EXPAND write it, EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in a field only so that onStartCommand and onDestroy can reach and cancel the builder
	 * of a running EXPAND.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status, whose name is sent in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio618620_PlaylistManager() {
		super("Audio618620_PlaylistManager");
	}
	
	
	//makes and returns an Intent that, when invoked, will cause this Service to load a playlist
	static Intent createLoadIntent(final Context c, final String pathToSerialisedPlaylistFile) {
		// A MAX_AGE of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted; without this extra onHandleIntent defaults to 24 hours.
		final Intent rv = new Intent("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.LOAD", null,
			c, Audio618620_PlaylistManager.class);
		
		rv.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME", pathToSerialisedPlaylistFile);
		rv.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return rv;
	} //end of factory method for Intents to load playlists
	

	/**
	 * Returns null on a stale file, a missing file, a read error or a cancel, and sets a status
	 * for each case except cancel, which onHandleIntent handles. The time is taken before the
	 * load, so time spent reading counts towards the file's age.
	 */
	private Playlist loadPlaylist(final String pathToFile, final long maxAgeMillisecs) {
		this.store = new Playlist.Store();
		if (this.store == null) return null; //defensive
		Playlist rv = null;
		
		try {
			final long timeNow = System.currentTimeMillis();
			this.store.load(this, pathToFile);
			boolean isCancelled = this.store.isCancelled();
			if (!isCancelled && store.state != Playlist.Store.State.FAILED) {
				//reject the playlist if it is older than the maximum age specified
				final long ageMillisecs = timeNow - this.store.timestampMillis;
				// With maxAge 86,400,000 and a store written 25 hours ago, age is 90,000,000 and
				// the playlist is STALE; a negative age, meaning a future timestamp, is also
				// rejected.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return rv;
				}
				rv = new Playlist(this.store, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(rv);
			} else if (!isCancelled) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			} //end if (loading completed)
			return rv;
		} catch (final FileNotFoundException fnfEx) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	} //end loadPlaylist()

	
	/**
	 * Reads the same preferences file and key that saveStatus writes, giving UNKNOWN when no
	 * status has been saved yet; valueOf throws IllegalArgumentException if the stored name is not
	 * a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = c.getSharedPreferences("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			final String enumName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			rv = PlaylistStatus.valueOf(enumName);
		}
		return rv;
	}
	
	public static String getActionPrefix() {
		return "com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.";
	}
	
	
	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE intents will work on.
	 */
	static void setCurrentPlaylist(final Playlist current) {
		currentPlaylist = current;
	}
	
	
	/**
	 * Moves the status to SAVING and then to SAVED or ERROR_SAVING, sending a saved or error
	 * broadcast to match.
	 */
	private void savePlaylist(final Playlist toSave, final String pathToSerFile) {
		
		if (toSave == null || pathToSerFile == null || "".equals(pathToSerFile)) { //defensive
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathToSerFile, null);
			return;
		}//end if (defensive check failed)
		
		setStatus(PlaylistStatus.SAVING);
		
		this.store = new Playlist.Store(toSave);
		if (this.store == null) return; //defensive

		try {
			this.store.save(this, pathToSerFile);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(pathToSerFile);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathToSerFile, null);		
		}

	} //end savePlaylist()
	

	/**
	 * Updates both copies of the status so the field used in broadcasts and the stored value read
	 * by readStatus agree.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	

	private void broadcastPlaylistSaved(final String pathToPlaylistFile) {
		final Intent i = new Intent();
		i.setAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME", pathToPlaylistFile);
		this.broadcastManager.sendBroadcast(i);
	} //end broadcastPlaylistSaved()

	
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences sp = getSharedPreferences(
			"com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	

	/**
	 * The STATUS extra gives the failure reason, while filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(final String pathToPlaylistFile, final String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.STATUS", this.status.name());
		if (pathToPlaylistFile != null) {
			i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME", pathToPlaylistFile);
		}
		if (playlistId != null) {
			i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	} //end broadcastError()
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper c) {
		// True only while an EXPAND intent is being processed, as read from the stored status.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus currentStatus = readStatus(c);
		// Callers can use this to avoid starting new work while a load or an expansion is in
		// progress.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus currentStatus = readStatus(c);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before any intent is handled, since every broadcast method uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A running load is marked cancelled when the service is destroyed, but a store is left
		// alone while the status is SAVING.
		if (this.status != PlaylistStatus.SAVING && store != null
				&& (store.state == Playlist.Store.State.PENDING || store.state == Playlist.Store.State.RUNNING)) {
			//cancel any loading  in progress
			store.state = Playlist.Store.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.state == Playlist.PlaylistBuilder.State.PENDING || this.expander.state == Playlist.PlaylistBuilder.State.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		// LOAD: reads the file path and age limit from extras, loads, then broadcasts
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.LOAD".equals(action)) { //load action
			setStatus(PlaylistStatus.LOADING);
			
			//NOTE: the full path of the file must be passed as an Extra to the
			//Intent that invokes this Service from a client
			final String pathToPlaylistFile = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME");
			// The default limit is 24 hours, 86,400,000 ms, used only when the intent carries no
			// MAX_AGE extra.
			final long maxAgeMillisecs = intent.getLongExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600000);
			if (pathToPlaylistFile == null || "".equals(pathToPlaylistFile)) {
				//defensive
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(pathToPlaylistFile, null);
				return;
			}
			
			final Playlist loaded = loadPlaylist(pathToPlaylistFile, maxAgeMillisecs);
			// Checked after loadPlaylist because a cancelled load returns null with no status set;
			// here the status becomes CANCELLED_LOADING.
			if (cancelled || (this.store != null && this.store.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(pathToPlaylistFile, null);
				return;
			}
			if (loaded != null) {
				if (loaded != null) {
					final Intent i = new Intent();
					i.setAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so that receivers of the broadcast can fetch it
					// through getCurrentPlaylist.
					currentPlaylist = loaded;
					i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME", pathToPlaylistFile);
					i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.PLAYLIST_ID", loaded.playlistId);
					this.broadcastManager.sendBroadcast(i);
				} //end if (we loaded a non-null Playlist)
			} else {
				final Intent i = new Intent();
				i.setAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status at this point is STALE, NOT_FOUND or ERROR_LOADING, as set by
				// loadPlaylist.
				i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.STATUS", this.status.name());
				i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME", pathToPlaylistFile);
				this.broadcastManager.sendBroadcast(i);
			}
		} else if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND: rebuilds currentPlaylist from four string-array resources whose ids come
			// from extras, each defaulting to 0.
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist toExpand = currentPlaylist;
			if (toExpand == null) {
				//nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = toExpand.playlistId;
			Playlist expanded = null;
			final int filenamesResId = intent.getIntExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filenameToSaveTo = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean isSaveAfter = !"".equals(filenameToSaveTo)
				&& intent.getBooleanExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toExpand.playlistId);
				expanded = null;
			} else if (toExpand == null)
				expanded = null;
			else { //we have something to expand
				final Resources res = getResources();
				if (res == null) expanded = null;
				else { //we have app resources
					//construct the expander from the Id and ID map of the playlist we're going to expand
					this.expander = new Playlist.PlaylistBuilder(this, toExpand);
					if (this.expander == null) expanded = null;
					else { //we have an expander
						//assemble the playlist from the list of files, titles and descriptions referenced by the IDs we received
						final String[] files = res.getStringArray(filenamesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackType = res.getStringArray(trackTypesResId);
						// Copies the source playlist's metadata so the expanded playlist keeps its
						// description, folder, name and timestamp.
						this.expander.description = toExpand.description;
						this.expander.folder = toExpand.folder;
						this.expander.name = toExpand.name;
						this.expander.startTime = toExpand.timestamp;
						expanded = this.expander.addTracks(files, titles, descriptions, trackType)
							.build();
					}
				} //end if (we have resources )
			} //end if (we have something to expand)
			
			// A cancel that arrives during build is seen only here, after build has returned.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) { //loaded
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					final Intent i = new Intent();
					i.setAction("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later SAVE writes the
					// expanded version.
					currentPlaylist = expanded;
					i.putExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
					this.broadcastManager.sendBroadcast(i);
				} //end if (we loaded a non-null Playlist)

				// Saving happens after the expanded broadcast, so receivers hear EXPANDED before
				// SAVED or a save error.
				if (isSaveAfter) {
					//serialise the playlist
					savePlaylist(expanded, filenameToSaveTo);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Uses whatever playlist is current; when none is set, savePlaylist reports
			// ERROR_SAVING.
			final Playlist toSave = currentPlaylist;
			final String pathToSerFile = intent.getStringExtra("com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.FILENAME");

			savePlaylist(toSave, pathToSerFile);
		} else if ("com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.CANCEL".equals(action)) {
			//cancellation is handled in onStartCommand()
		}
		
		return;
	} //end onHandleIntent()
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here on the main thread because the worker handles intents one at a
		// time and would reach a queued CANCEL only after the current job ends.
		if (intent != null && "com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.store != null) {
				//set the loader's cancel flag
				this.store.state = Playlist.Store.State.CANCELLED;
			}
			if (this.expander != null) {
				//set the builder's cancel flag
				this.expander.cancel();
			}
			// Stops the service; the CANCEL intent is still passed to super and queued, where
			// onHandleIntent ignores it.
			stopSelf();
		}//end if (we should cancel loading)
		
		return super.onStartCommand(intent, flags, startId);
	}


} //end Audio618620_PlaylistManager

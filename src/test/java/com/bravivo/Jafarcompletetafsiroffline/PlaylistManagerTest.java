/*
 * Checks how the playlist manager service loads, expands and saves the screen's playlist file in
 * app storage, and which status it records. Tests either feed intents straight to a fresh manager
 * through handle and read the status back, or build the screen and let Host.runStarted process the
 * work it started. The saved playlist from savedPlaylist holds one track; its start time sets
 * whether the file is fresh, and a file two days old leads to the three resource tracks being
 * listed instead.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** The saved playlist, loaded, refreshed and saved through the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Playlist file name in app-private storage, written and read by both the screen and the
	 * manager.
	 */
	private static final String FILE = "Audio618620_playlist.json";
	/**
	 * Actions and extras are this prefix plus a suffix such as EXPAND, CANCEL, SAVE or FILENAME;
	 * the action prefix holds the screen's class name, the extra prefix does not.
	 */
	private static final String PREFIX = "com.bravivo.Jafarcompletetafsiroffline.Audio618620.PlaylistManager.action.";
	private static final String EXTRA = "com.bravivo.Jafarcompletetafsiroffline.PlaylistManager.extra.";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.bindServices(app);
	}

	/**
	 * Each call makes a new manager, so intents in one call share an instance but separate calls
	 * do not; the result is the status read back through readStatus.
	 */
	private PlaylistStatus handle(Intent... intents) {
		Audio618620_PlaylistManager manager = Robolectric.buildService(Audio618620_PlaylistManager.class).create().get();
		for (Intent intent : intents) {
			// CANCEL is taken on the main thread, the other actions on the worker
			if (intent.getAction().endsWith("CANCEL")) {
				manager.onStartCommand(intent, 0, 1);
			} else {
				// onHandleIntent runs here on the test thread, so each action has finished before
				// the next one is handled.
				manager.onHandleIntent(intent);
			}
		}
		return Audio618620_PlaylistManager.readStatus(app);
	}

	/**
	 * One-track playlist with SHUFFLE and ALL_TRACKS; tests vary timestamp to make the saved file
	 * fresh or two days old.
	 */
	private static Playlist savedPlaylist(long timestamp) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.name = "Audio618620/playlist_14";
		builder.playlistId = Audio618620.class.getName();
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		builder.items = new ArrayList<>();
		AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
		item.url = "track2.wav";
		item.title = "Saved track";
		builder.items.add(item.build());
		builder.startTime = timestamp;
		return builder.build();
	}

	@Test
	public void savedPlaylistIsLoadedRefreshedAndSaved() throws Exception {
		// A current timestamp keeps the file fresh, so the screen lists its single track instead
		// of the three from resources.
		new Playlist.Store(savedPlaylist(System.currentTimeMillis())).save(app, FILE);
		ActivityController<Audio618620> controller = Robolectric.buildActivity(Audio618620.class).setup();
		Host.runStarted(app);
		Audio618620 activity = controller.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("Saved track", ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0)).title);
		// The modes saved in the preferences win over the file's, and the loaded playlist is saved back
		Playlist.Store store = new Playlist.Store();
		store.load(app, FILE);
		// The file holds ALL_TRACKS and SHUFFLE, yet a Playlist built from it reads OFF and
		// SEQUENTIAL.
		assertEquals(Playlist.RepeatMode.OFF, new Playlist(store, app).repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, new Playlist(store, app).shuffleMode);

		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(menu.findItem(R.id.refresh));
		// Refresh expands the resource playlist, and the item shows a progress action view until
		// the started work runs.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertNotNull("progress while expanding", menu.findItem(R.id.refresh).getActionView());
		Host.runStarted(app);
		assertNull(menu.findItem(R.id.refresh).getActionView());
		// After expansion, three tracks are listed and the same three are in the file.
		assertEquals(3, list.getAdapter().getItemCount());
		store.load(app, FILE);
		assertEquals(3, new Playlist(store, app).size());

		// The file is deleted first, so its presence afterwards shows that stopping wrote it
		// again.
		app.deleteFile(FILE);
		controller.pause().stop();
		Host.runStarted(app);
		assertTrue("onStop saves", app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void staleFileFallsBackToExpanding() throws Exception {
		// 2 * 86 400 000 ms puts the start time two days before now.
		new Playlist.Store(savedPlaylist(System.currentTimeMillis() - 2 * 86400000L)).save(app, FILE);
		Audio618620 activity = Robolectric.buildActivity(Audio618620.class).setup().get();
		Host.runStarted(app);
		// The status ends as SAVED and three resource tracks are listed, not the file's one.
		assertEquals(PlaylistStatus.SAVED, Audio618620_PlaylistManager.readStatus(app));
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void expandedPlaylistReachesTheServiceWithoutTheScreen() {
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		Playlist saved = savedPlaylist(0);
		audio.setPlaylist(saved);
		// Service and manager hold the same playlist object, and no screen is built.
		Audio618620_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(PlaylistStatus.EXPANDED, handle(new Intent(PREFIX + "EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio618620_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio618620_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio618620_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio618620_track_types)));
		// Runs the main-thread hand-off; only after it does the service's playlist hold three
		// tracks instead of one.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, audio.getPlaylist().size());
	}

	@Test
	public void loadAndSaveErrorsGiveTheirStatus() throws Exception {
		// Before any file exists, loading reports NOT_FOUND.
		Intent load = Audio618620_PlaylistManager.createLoadIntent(app, FILE);
		assertEquals(PlaylistStatus.NOT_FOUND, handle(load));
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		// Contents that fail to parse report ERROR_LOADING.
		assertEquals(PlaylistStatus.ERROR_LOADING, handle(load));
		new Playlist.Store(savedPlaylist(System.currentTimeMillis())).save(app, FILE);
		// CANCEL taken on the main-thread path before the load makes even a valid file report
		// CANCELLED_LOADING.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(new Intent(PREFIX + "CANCEL"), load));
		Audio618620_PlaylistManager.setCurrentPlaylist(savedPlaylist(0));
		// SAVE without a FILENAME extra reports ERROR_SAVING; the same action with one reports
		// SAVED.
		assertEquals(PlaylistStatus.ERROR_SAVING, handle(new Intent(PREFIX + "SAVE")));
		assertEquals(PlaylistStatus.SAVED, handle(new Intent(PREFIX + "SAVE").putExtra(EXTRA + "FILENAME", FILE)));
	}
}

/*
 * Drives AudioCacheService in Robolectric against a JDK HttpServer on a free loopback port, which
 * serves the bytes, status and content type each test picks and records the Accept header it
 * receives. Requests go in as explicit intents through onStartCommand. Services the app starts in
 * turn are run by Host.runStarted or by hand, and the local broadcasts they send are collected in
 * order for checks by action suffix. setUp clears the statically registered cache tables and the
 * broadcast manager, so no table or receiver carries over between tests.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bravivo.Jafarcompletetafsiroffline.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache, with a server on the loopback address standing for the tracks' host. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix shared by the app's action and extra names; action() and received() append the rest,
	 * e.g. X + "extra.FROM_URI".
	 */
	private static final String X = "com.bravivo.Jafarcompletetafsiroffline.";
	private Application app;
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private volatile String accept;
	private AudioCacheService service;
	private AudioService audio;
	/**
	 * Set by the media info provider in the menu test, to show which file or URL playback opened.
	 */
	private DataSource playedSource;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Drops the process-wide LocalBroadcastManager, so the receiver registered below sits
		// alone on a fresh instance.
		Host.newBroadcastManager();
		// Port 0 lets the system pick a free port, read back in url(); backlog 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		// AsyncTasks run at once; their results arrive when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Tables are registered statically across tests; nulling each name this suite uses makes
		// them come from their files or start empty.
		for (String name : new String[] {"audio_cache.dat", "Audio618620_cache.dat", "t.dat"}) {
			AudioCacheService.putCacheMap(name, null);
		}
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
			filter.addAction(X + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		// The manager is reset again so this test's receiver can't hear the next test's
		// broadcasts.
		server.stop(0);
		Host.newBroadcastManager();
	}

	/**
	 * HttpServer refuses a path that is already bound, so each path is served once per test; the
	 * declared length matches the body, so the client sees a complete response.
	 */
	private String serve(String path, int status, String type, byte[] body) {
		server.createContext(path, exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return url(path);
	}

	private String url(String path) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	private static void idle() {
		// AsyncTask results and local broadcasts are delivered only when the main looper runs its
		// queue.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent action(String name, String url) {
		return new Intent(X + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(X + "extra.FROM_URI", url);
	}

	/**
	 * Values of one extra from each collected broadcast whose action ends with name, in arrival
	 * order; a broadcast without that extra adds null.
	 */
	private List<String> received(String name, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith(name)) {
				values.add(intent.getStringExtra(X + "extra." + extra));
			}
		}
		return values;
	}

	/**
	 * The binders must be handed over before the activity's setup binds to them, and the started
	 * services can run only after setup has queued them; leaves audio set for Host.runStarted(app,
	 * audio).
	 */
	private Audio618620 start() throws Exception {
		audio = Robolectric.buildService(AudioService.class).create().get();
		Host.bindServices(app, audio, service);
		Audio618620 activity = Robolectric.buildActivity(Audio618620.class).setup().get();
		Host.runStarted(app);
		return activity;
	}

	@Test
	public void downloadedTrackLandsPinnedInTheCacheFolderAndIsDeleted() throws Exception {
		// A non-zero last byte makes the comparison fail if the tail of the body is lost.
		byte[] audio = new byte[40000];
		audio[39999] = 7;
		String url = serve("/tracks/track1.mp3", 200, "audio/mpeg", audio);
		service.onStartCommand(action("DOWNLOAD", url), 0, 1);
		Host.runStarted(app);
		// TO_PATH of the first DOWNLOADED broadcast is where the file was written.
		File file = new File(received("DOWNLOADED", "TO_PATH").get(0));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accept);
		assertEquals(ItemStatus.DOWNLOADED, service.getItem(url).state);
		assertTrue(service.getItem(url).pinned);
		// asked again for the cached track: nothing is downloaded, and the service stays out of the foreground
		service.onStartCommand(action("DOWNLOAD", url), 0, 2);
		assertTrue(shadowOf(service).isForegroundStopped());

		// DELETE needs only an idle looper, no started service, before the file is gone and
		// DELETED is sent.
		service.onStartCommand(action("DELETE", url), 0, 3);
		idle();
		assertFalse(file.exists());
		assertEquals(Arrays.asList(file.getPath()), received("DELETED", "TO_PATH"));
		assertFalse(service.isCached(url));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		// sent opens once the first 1000 bytes are out; cancelled holds back the other 199000
		// until CANCEL is delivered, so the download is mid-body when cancelled.
		CountDownLatch sent = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		String url = url("/long.mp3");
		server.createContext("/long.mp3", exchange -> {
			exchange.sendResponseHeaders(200, 200000);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.getResponseBody().flush();
			sent.countDown();
			try {
				cancelled.await(5, TimeUnit.SECONDS);
				exchange.getResponseBody().write(new byte[199000]);
			} catch (Exception closed) {
			}
			exchange.close();
		});
		service.onStartCommand(action("DOWNLOAD", url), 0, 1);
		// The DOWNLOAD request started FileDownloader; its intent is taken off the queue and
		// handled by hand.
		Intent request = shadowOf(app).getNextStartedService();
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		// onHandleIntent blocks while reading the body, so it runs on its own thread while this
		// thread sends CANCEL to the same instance.
		Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
		worker.start();
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		downloader.withIntent(new Intent(X + "FileDownloader.action.CANCEL").putExtra(X + "extra.FROM_URI", url)).startCommand(0, 2);
		cancelled.countDown();
		worker.join(5000);
		// Delivers the downloader's result to the cache service on the main looper.
		idle();
		assertEquals(ItemStatus.CANCELLED, service.getItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void htmlAnswerAndServerErrorAreRefused() throws Exception {
		// A 200 with an HTML type and a 500 with an audio type must both end as ERROR with no
		// file.
		String page = serve("/page.mp3", 200, "text/html; charset=UTF-8", "<html></html>".getBytes());
		String broken = serve("/broken.mp3", 500, "audio/mpeg", new byte[10]);
		for (String url : new String[] {page, broken}) {
			service.onStartCommand(action("DOWNLOAD", url), 0, 1);
			Host.runStarted(app);
			assertEquals(ItemStatus.ERROR, service.getItem(url).state);
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		// In loop order: the HTML page first, then the 500.
		List<String> errors = received("ERROR", "FILE");
		assertTrue(errors.get(0), errors.get(0).contains("text/html"));
		assertTrue(errors.get(1), errors.get(1).contains("500"));
	}

	@Test
	public void savedTableIsLoadedBackWithTheSameItems() throws Exception {
		service.openCache("t.dat", false);
		Host.runStarted(app);
		String paused = "http://host/1.mp3";
		String kept = "http://host/2.mp3";
		// paused has progress but no file; kept has a file path and a pin, so both kinds of entry
		// must survive the round trip.
		service.setItemProgressStatus(paused, 40, ItemStatus.PAUSED);
		service.currentCacheMap.setFilePath(kept, service.currentCacheMap.createFilePath(kept));
		service.setItemPinned(kept, true);
		String keptPath = service.getFilePath(kept);
		service.saveCache("t.dat");
		// The saver is built and run here, so the table is written before the change below.
		Intent save = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		// changed after the saver wrote the table, before its SAVED arrives: still unsaved
		Thread.sleep(2);
		String late = "http://host/3.mp3";
		service.setItemProgressStatus(late, 10, ItemStatus.PAUSED);
		// Delivers the saver's SAVED; late still counts as unsaved, so the ONLY_IF_CHANGED request
		// below must write the table again.
		idle();
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 1);
		Host.runStarted(app);
		// As after a restart: nothing registered, the table is read from its file
		service.closeCache("t.dat");
		AudioCacheService.putCacheMap("t.dat", null);
		service.openCache("t.dat", false);
		// The read happens in a started service, so right after openCache nothing is tracked yet.
		assertFalse(service.isTracked(paused));
		Host.runStarted(app);
		assertEquals(ItemStatus.PAUSED, service.getItem(paused).state);
		assertEquals(40, service.getItem(paused).progress);
		// late's progress of 10 reaches the file only through the ONLY_IF_CHANGED save.
		assertEquals(10, service.getItem(late).progress);
		assertTrue(service.isCached(kept));
		assertEquals(keptPath, service.getFilePath(kept));
	}

	@Test
	public void activityMergesItsOwnCacheFileIntoTheSharedOne() throws Exception {
		// Written to the activity's own file before start(), holding progress 55 for track2.wav.
		AudioCacheMap own = new AudioCacheMap(16, null);
		own.setProgress("track2.wav", 55);
		AudioCacheSaver.writeTable(app, "Audio618620_cache.dat", own);
		start();
		assertEquals("audio_cache.dat", service.currentFileName);
		assertEquals(55, service.getItem("track2.wav").progress);
		assertFalse(app.getFileStreamPath("Audio618620_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio618620_cache.dat"));
	}

	/** The cache entries (groups 11 to 19) of the track's context menu. */
	private static TreeSet<Integer> cacheEntries(Audio618620 activity, int position) {
		// A real menu built by the activity; groups below 11 are left out, and the TreeSet gives a
		// sorted, duplicate-free set to compare with entries().
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, position);
		TreeSet<Integer> groups = new TreeSet<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() >= 11) {
				groups.add(item.getGroupId());
			}
		}
		return groups;
	}

	private static TreeSet<Integer> entries(Integer... groups) {
		return new TreeSet<>(Arrays.asList(groups));
	}

	private static void select(Audio618620 activity, int position, int group) {
		// Every item in the group is selected, so a group with several items acts once per item.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateItemContextMenu(menu, position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
			}
		}
	}

	@Test
	public void contextMenuOffersEachCacheEntryOnlyWhereItActsAndTheDownloadPlays() throws Exception {
		// Records each source a player opens and reports a 180000 ms duration for it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			playedSource = source;
			return new ShadowMediaPlayer.MediaInfo(180_000, 0);
		});
		String url = serve("/stream.mp3", 200, "audio/mpeg", new byte[100]);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
		builder.playlistId = Audio618620.class.getName();
		builder.items = new ArrayList<>();
		for (String track : new String[] {url, "track1.wav"}) {
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.url = track;
			item.type = url.equals(track) ? AudioItem.AudioItemType.STREAM : AudioItem.AudioItemType.ASSET;
			builder.items.add(item.build());
		}
		builder.startTime = System.currentTimeMillis();
		new Playlist.Store(builder.build()).save(app, "Audio618620_playlist.json");
		Audio618620 activity = start();
		// The stream at position 0 gets 11, 12, 14 and 18; the asset at 1 only 14 and 18.
		assertEquals(entries(11, 12, 14, 18), cacheEntries(activity, 0));
		assertEquals(entries(14, 18), cacheEntries(activity, 1));

		select(activity, 0, 11);
		assertEquals("queued", entries(11, 12, 13, 14, 18), cacheEntries(activity, 0));
		// Runs the download and hands AudioService's started intents to audio, which then plays
		// the cached file rather than the stream.
		Host.runStarted(app, audio);
		assertTrue(audio.isPlaying());
		assertEquals(DataSource.toDataSource(service.getFilePath(url)), playedSource);
		assertFalse(audio.isStreaming());
		assertEquals("downloaded, playing", entries(14, 16, 17, 18, 19), cacheEntries(activity, 0));
		select(activity, 0, 17);
		Host.runStarted(app, audio);
		assertEquals("stopped", entries(14, 18, 19), cacheEntries(activity, 0));
	}

	@Test
	public void cacheSyncUnpinsAnItemWhoseFileIsGone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheMap table = new AudioCacheMap(16, null);
		File kept = new File(table.getDirectory(), "kept.wav");
		kept.getParentFile().mkdirs();
		assertTrue(kept.createNewFile());
		// track1 points at gone.wav, which is never created; track2 at kept.wav, which exists.
		table.setFilePath("track1.wav", new File(table.getDirectory(), "gone.wav").getPath());
		table.setFilePath("track2.wav", kept.getPath());
		for (String url : new String[] {"track1.wav", "track2.wav"}) {
			table.setPinned(url, true);
			table.setStatus(url, ItemStatus.DOWNLOADED);
		}
		// Registered directly, so start() uses this table instead of reading a file.
		AudioCacheService.putCacheMap("audio_cache.dat", table);
		start();
		// Only the entry whose file is missing loses its pin.
		assertFalse(service.getItem("track1.wav").pinned);
		assertTrue(service.getItem("track2.wav").pinned);
	}
}

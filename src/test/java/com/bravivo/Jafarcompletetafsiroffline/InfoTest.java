/*
 * Opens Audio618620 with its services bound and drives its track context menu through hand-made
 * menu items, whose group picks the action and whose item id picks the track. AsyncTasks wait in a
 * paused executor until runAll, so the progress dialog can be seen before the info dialog replaces
 * it. Setting a ringtone, notification or alarm sound starts SetRingtoneService, which
 * runRingtoneService runs on the test thread; its RINGTONE_SET or ERROR broadcast lands in
 * results. Storage permission, mounted storage, phone type and app ops are set per test to reach
 * each branch.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The track info dialog, and a track set as ringtone, notification sound or alarm. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	/**
	 * Holds AsyncTask work until tasks.runAll().
	 */
	private final PausedExecutorService tasks = new PausedExecutorService();
	private final ArrayList<Intent> results = new ArrayList<>();
	private Application app;
	private Audio618620 activity;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// This call also replaces the LocalBroadcastManager, so the receiver below must be
		// registered after it to share the instance that later broadcasts go through.
		Host.bindServices(app);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Defaults that let the sound tests reach the service; single tests deny the permission or
		// remove storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Only the live stream test creates a server.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens the screen; with items, on a saved playlist of them. Plays the playlist manager's part. */
	private void open(AudioItem... items) throws Exception {
		// With no items nothing is saved and the screen shows its own list, where the tests find
		// track1.wav at 0 and track2.wav at 1.
		if (items.length > 0) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
			builder.playlistId = Audio618620.class.getName();
			builder.items = new ArrayList<>(Arrays.asList(items));
			builder.startTime = System.currentTimeMillis();
			new Playlist.Store(builder.build()).save(app, "Audio618620_playlist.json");
		}
		activity = Robolectric.buildActivity(Audio618620.class).setup().get();
		Host.runStarted(app);
	}

	private static AudioItem item(String url, AudioItem.AudioItemType type) {
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.url = url;
		// Derived from the URL, so assertions can rebuild the expected text, e.g. "Title of
		// missing.wav".
		builder.title = "Title of " + url;
		builder.description = "About " + url;
		builder.type = type;
		return builder.build();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a track context-menu entry: the group is the action, the item id the position. */
	private void select(int group, int position) {
		// Picks the action without building the activity's menu.
		RoboMenuItem menuItem = new RoboMenuItem();
		menuItem.setGroupId(group);
		menuItem.setItemId(position);
		activity.onContextItemSelected(menuItem);
		// Lets toasts, dialogs and broadcasts from the selection arrive before the caller checks.
		idle();
	}

	/** Track info for the position, with the info task run to its end. */
	private Dialog info(int position) {
		// Robolectric's showDialog prepares a dialog only when it creates it: a new one each time
		activity.removeDialog(2);
		select(6, position);
		// Group 6 starts the info task; runAll finishes it and idle() shows its result dialog.
		tasks.runAll();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A view that is invisible or gone counts as null, so a field the dialog leaves out
		// asserts as null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Plays the system's part for the started SetRingtoneService; false if none was started. */
	private boolean runRingtoneService() {
		// Runs the next started service as SetRingtoneService without checking its component;
		// idle() then delivers its broadcast.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		idle();
		return true;
	}

	private void allowWriteSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ERRORED makes the
		// screen ask first, MODE_ALLOWED lets it go on.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void trackInfoShowsTheTagsOfTheAsset() throws Exception {
		open();
		AssetFileDescriptor afd = app.getAssets().openFd("track1.wav");
		// Descriptor sources are keyed by offset alone, so the metadata added for this descriptor
		// matches a retriever opened on the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		afd.close();
		select(6, 0);
		// Tasks are paused, so right after the selection only the progress dialog is up.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		tasks.runAll();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tagged title", text(dialog, R.id.title_text));
		assertEquals("The opening words", text(dialog, R.id.description_text));
		// An asset has no server figures, so that field is hidden.
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void liveStreamFiguresNoServerAndUnopenableAsset() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The figures are fetched from /7.html on the stream's host and port; /stream itself is
		// never served.
		server.createContext("/7.html", exchange -> {
			// Comma fields as the dialog shows them: 4 listeners, 9 peak, 100 maximum, 128 kbps,
			// and from the seventh field on the song, commas kept; the second and fifth fields
			// appear nowhere.
			byte[] page = "<html><body>4,1,9,100,7,128,Artist - Song, live</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// Position 0 is served, position 1 points at port 1 where nothing listens, and position 2
		// is an asset that doesn't exist.
		open(item(streamUrl, AudioItem.AudioItemType.LIVE_STREAM),
				item("http://127.0.0.1:1/", AudioItem.AudioItemType.LIVE_STREAM), item("missing.wav", AudioItem.AudioItemType.ASSET));

		Dialog dialog = info(0);
		// The song from the page follows the item's title after a blank line.
		assertEquals("Title of " + streamUrl + "\n\nArtist - Song, live", text(dialog, R.id.title_text));
		assertEquals("Server is online\nListeners: 4 of 100\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(dialog, R.id.shoutcast_text));
		// A server that doesn't answer: the dialog still opens, without figures
		dialog = info(1);
		assertTrue(dialog.isShowing());
		assertNull(text(dialog, R.id.shoutcast_text));
		dialog.dismiss();
		info(2);
		// An asset that can't be opened gives a toast instead of a dialog.
		assertEquals("Could not get track info for Title of missing.wav", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		open();
		select(6, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelled before runAll, so the task has not yet run.
		progress.cancel();
		tasks.runAll();
		idle();
		assertFalse(progress.isShowing());
		// No info dialog follows: the progress dialog is still the latest.
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void notificationSoundIsCopiedAndSet() throws Exception {
		// The host's media store as a target-28 app has it: Robolectric's fake refuses the DATA
		// column, so the resolver only records the insert.
		ShadowContentResolver.registerProviderInternal("media", null);
		open();
		select(2, 0);
		assertTrue(runRingtoneService());
		assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
		// The asset is copied byte for byte, under its own name, into the public Notifications
		// folder.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
		try (InputStream in = app.getAssets().open("track1.wav")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
		assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		// The setting holds the inserted row's URI with an id appended.
		assertEquals(insert.getUri(), ContentUris.removeId(uri));
	}

	@Test
	public void writeSettingsAreAskedForThenTheSoundIsSet() throws Exception {
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		open();
		// With the op refused, group 3 on track2.wav first shows an alert.
		select(3, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens the system page for this package, for a result.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// peek leaves the intent queued; the alarm type and the item at position 1 travel as
		// extras.
		Intent intent = shadowOf(app).peekNextStartedService();
		assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
		assertEquals("track2.wav", ((AudioItem) intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).url);
	}

	@Test
	public void deniedStorageSetsNothing() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		select(2, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Answering the runtime storage request with a denial must start nothing.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(runRingtoneService());
	}

	@Test
	public void liveStreamNoTelephonyAndNoStorageGiveTheirToasts() throws Exception {
		open(item("track1.wav", AudioItem.AudioItemType.ASSET), item("http://127.0.0.1:1/", AudioItem.AudioItemType.LIVE_STREAM));
		select(3, 1);
		// A live stream is refused as an alarm before any service starts.
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		// With no phone, group 1 gives the ringtone toast from resources.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 0);
		assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		// None of the three refusals started the service.
		assertFalse(runRingtoneService());
	}

	@Test
	public void unreadableTrackGivesTheErrorBroadcast() throws Exception {
		open(item("missing.wav", AudioItem.AudioItemType.ASSET));
		select(2, 0);
		assertTrue(runRingtoneService());
		assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
		assertNotNull(results.get(0).getStringExtra(SetRingtoneService.MESSAGE));
		// The failed attempt leaves the notification sound unset.
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
	}
}

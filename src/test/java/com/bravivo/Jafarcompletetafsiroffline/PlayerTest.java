/*
 * Drives the audio screen under Robolectric against a real AudioService instance. Each test taps
 * rows, buttons and menu items, lets the main looper run, and then checks both the service's state
 * and the views. The idle helper advances fake time and hands any intents the screen started for
 * AudioService to the ServiceController, so commands reach the service only when time passes; that
 * is why every click and tap ends with idle(0). Every media source reports 180 000 ms, so idling
 * 181 000 ms runs one track past its end.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The audio screen's player controls, with AudioService run by the test as the host would. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Audio618620 activity;
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.newBroadcastManager();
		// Every data source is reported as 180 000 ms long with no preparation delay, which is why
		// the total reads 3:00 and why 181 000 ms of idling finishes a track.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
		// Only create() runs here; start commands arrive later through idle, which feeds them to
		// this controller.
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		// Given the same AudioService instance that the test later asserts on.
		Host.bindServices(app, service, Robolectric.buildService(AudioCacheService.class).create().get());
		activity = Robolectric.buildActivity(Audio618620.class).setup().get();
		// Flushes what the screen posted or started during setup before a test begins.
		idle(0);
	}

	/** Lets time pass, handing the intents started for AudioService to it as the system would. */
	private void idle(long millis) {
		// Runs main-looper tasks due within millis of fake time, such as progress updates and
		// track completions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// Drains every queued startService intent; those for any other service are taken off the
		// queue and dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// startId rises by one for each delivered intent, as the system numbers them.
				controller.withIntent(intent).startCommand(0, ++startId);
				// Runs what this command posted before the next intent is handled.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		// The list is laid out first because a view holder exists only for a laid-out, visible
		// position; otherwise the lookup returns null and itemView throws.
		return layOut(800).findViewHolderForAdapterPosition(position).itemView;
	}

	private RecyclerView layOut(int height) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Fixed 480 px width; a height of 1 leaves only the top row in view, which the last test
		// relies on.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	private void tap(int position) {
		row(position).performClick();
		idle(0);
	}

	@Test
	public void tapPausePlayAndStop() {
		tap(1);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals("Chapter One", text(R.id.track_title));
		assertEquals("3:00", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		TextView title = row(1).findViewById(R.id.item_title);
		assertTrue(row(1).isActivated());
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		assertFalse(row(0).isActivated());

		// 5 500 ms in, the clock reads 0:05, so part seconds are dropped rather than rounded up.
		idle(5500);
		assertEquals("0:05", text(R.id.time_current));
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// While paused the current time blinks: its visibility 500 ms later must differ from its
		// visibility now.
		View time = activity.findViewById(R.id.time_current);
		boolean visible = time.getVisibility() == View.VISIBLE;
		idle(500);
		assertNotEquals(visible, time.getVisibility() == View.VISIBLE);

		click(R.id.play);
		assertTrue(service.isPlaying());
		// Position stays at or past the 5 000 ms reached before the pause.
		assertTrue("resumed, not restarted", service.getPosition() >= 5000);
		assertTrue(shown(R.id.pause));
		assertEquals(View.VISIBLE, time.getVisibility());

		// Stop is a menu item rather than a button, and afterwards the position reads -1.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
		idle(0);
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertTrue(shown(R.id.play));
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextPreviousAndSeek() {
		Playlist playlist = service.getPlaylist();
		// Not playing: the index moves, nothing plays
		click(R.id.next);
		assertEquals(0, playlist.getCurrentIndex());
		click(R.id.next);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		click(R.id.prev);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(row(0).isActivated());

		// Playing: the new track plays
		tap(1);
		// While playing, next moves to index 2 and plays Chapter Two at once.
		click(R.id.next);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Chapter Two", service.getTrackTitle());
		click(R.id.next);
		assertEquals("last track, repeat off: stays", 2, playlist.getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Chapter One", text(R.id.track_title));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would, asking for 90 000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90_000, true);
		idle(0);
		assertTrue(service.getPosition() >= 90_000);
		// 90 000 ms is shown as 1:30.
		assertEquals("1:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreSavedAndFollowedAtTrackEnd() {
		SharedPreferences prefs = app.getSharedPreferences("com.bravivo.Jafarcompletetafsiroffline.AudioActivity", Context.MODE_PRIVATE);
		// One click on the repeat indicator sets ONE_TRACK and stores it under REPEAT_MODE.
		click(R.id.indicator_repeat);
		assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		tap(2);
		// 181 000 ms passes the 180 000 ms end; under ONE_TRACK the index stays at 2 and playback
		// goes on.
		idle(181_000);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		// Under ALL_TRACKS the end of the last track, index 2, wraps to 0.
		idle(181_000);
		assertEquals("wraps to the first", 0, service.getPlaylist().getCurrentIndex());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The current track's place in the shuffled order predicts the next one; % 3 wraps from
		// the last of the three entries back to the first.
		int at = playlist.shuffledItems.indexOf(playlist.getCurrentIndex());
		idle(181_000);
		assertEquals((int) playlist.shuffledItems.get((at + 1) % 3), playlist.getCurrentIndex());

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
		int last = playlist.getCurrentIndex();
		// One track length for each remaining track: starting from index 0, 3 ends are needed
		// (tracks 0, 1 and 2, that is 543 000 ms), after which repeat off stops at index 2.
		idle(181_000 * (3 - last));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void bothSharesSendListeningToAndGotoCurrentTrackShowsItsRow() {
		// Before anything plays there is no current track, so the item only shows a toast.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		tap(1);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Chapter One", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Builds row 2's context menu by hand and picks the item in group 4, whose item id is
		// expected to be 2, the row's position.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(2).createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 4) {
				share = menu.getItem(i);
			}
		}
		assertEquals(2, share.getItemId());
		// Shares the row's track, Chapter Two, although Chapter One is the one playing.
		assertTrue(activity.onContextItemSelected(share));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Chapter Two", sent.getStringExtra(Intent.EXTRA_TEXT));

		// With Chapter Two playing and only the first row in view, the item brings its row into view
		tap(2);
		ShadowToast.reset();
		// Scrolls to the top at full height, then lays out at 1 px so row 2 has no view holder.
		layOut(800).scrollToPosition(0);
		assertNull(layOut(1).findViewHolderForAdapterPosition(2));
		// The item scrolls row 2 back into view and shows no toast.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertNotNull(layOut(1).findViewHolderForAdapterPosition(2));
		assertEquals(0, ShadowToast.shownToastCount());
	}
}

/*
 * Tests Playlist's navigation rules and AudioItem parcelling directly, with no screen, plus one
 * AudioService case where the track cannot be opened. The playlist helper builds tracks whose urls
 * name files that do not exist, which is what makes playback fail in the last test. At the ends of
 * a three-track list, playNext and playPrevious return whether playback goes on, and in every case
 * checked here where they return false the index stays where it was.
 */
package com.bravivo.Jafarcompletetafsiroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The playlist rules that playback rests on, and a track that can't be played. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * Track i gets url missing<i>.wav and title Track <i>, so the error text can name it.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode, int size) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.playlistId = "id";
		builder.name = "list";
		builder.repeatMode = repeatMode;
		builder.shuffleMode = shuffleMode;
		builder.items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
			item.url = "missing" + i + ".wav";
			item.title = "Track " + i;
			builder.items.add(item.build());
		}
		return builder.build();
	}

	@Test
	public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
			Playlist p = playlist(mode, Playlist.ShuffleMode.SEQUENTIAL, 3);
			p.setCurrentIndex(2);
			// At index 2 a manual next wraps only under ALL_TRACKS; under the other modes it
			// returns false and stays at 2.
			assertEquals(mode.name(), all, p.playNext(Playlist.AdvanceReason.MANUAL));
			assertEquals(mode.name(), all ? 0 : 2, p.getCurrentIndex());
			p.setCurrentIndex(2);
			// At a track end, ONE_TRACK also returns true but keeps index 2 to replay it; only OFF
			// returns false.
			assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, p.playNext(Playlist.AdvanceReason.TRACK_ENDED));
			assertEquals(mode.name(), all ? 0 : 2, p.getCurrentIndex());
			p.setCurrentIndex(0);
			// At index 0, previous wraps to 2 only under ALL_TRACKS.
			assertEquals(mode.name(), all, p.playPrevious());
			assertEquals(mode.name(), all ? 2 : 0, p.getCurrentIndex());
		}
	}

	@Test
	public void shuffleOrderPlaysEveryTrackOnce() {
		Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 10);
		List<Integer> played = new ArrayList<>();
		// With repeat OFF, playNext returns false after the last shuffled track, ending the loop;
		// the played indices must match shuffledItems in order and, once sorted, be 0 to 9 once
		// each.
		while (p.playNext(Playlist.AdvanceReason.TRACK_ENDED)) {
			played.add(p.getCurrentIndex());
		}
		assertEquals(p.shuffledItems, played);
		Collections.sort(played);
		for (int i = 0; i < 10; i++) {
			assertEquals(i, played.get(i).intValue());
		}
	}

	@Test
	public void samePlaylistAndParcelledItem() {
		Playlist p = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 2);
		// Sameness rests on name and playlistId: modes and size differ here and it still matches.
		assertTrue(p.isSamePlaylist(playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, 5)));
		Playlist other = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, 2);
		other.name = "other";
		assertFalse(p.isSamePlaylist(other));
		other.name = p.name;
		other.playlistId = "other";
		assertFalse(p.isSamePlaylist(other));
		assertFalse(p.isSamePlaylist(null));

		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.url = "http://example.invalid/a.mp3";
		builder.title = "T";
		builder.description = "D";
		builder.artist = "Ar";
		builder.album = "Al";
		builder.year = "1999";
		builder.type = AudioItem.AudioItemType.LIVE_STREAM;
		AudioItem item = builder.build();
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The position is rewound to 0 after writing, or createFromParcel would read from the end
		// of the data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(item, copy);
		assertEquals("1999", copy.year);
		// The LIVE_STREAM type comes back as a stream type that reports live.
		assertTrue(copy.streamType.isLiveStream());
	}

	@Test
	public void trackThatCannotBeOpenedGivesError() {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.bravivo.Jafarcompletetafsiroffline.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Listens on the local broadcast manager for the service's error broadcast.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL, 2));
		// A play command starts at index 0, whose file missing0.wav does not exist.
		service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one error is sent, naming Track 0, even though ALL_TRACKS is set and the second
		// track is just as unplayable; the service and the playlist both end Stopped with no
		// track.
		assertEquals(1, received.size());
		assertEquals("Unable to play Track 0",
				received.get(0).getStringExtra("com.bravivo.Jafarcompletetafsiroffline.extra.ERROR_MESSAGE"));
		assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
		assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
		assertFalse(service.hasTrack());
	}
}

package com.bravivo.Jafarcompletetafsiroffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, with the current track, the play order and the repeat mode.
 * The activity and the audio service may share one instance.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum Source {
		AUTOMATIC
	}

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	public String playlistId;
	public String name;
	public Source source = Source.AUTOMATIC;
	public String folder = "";
	public String description = "";
	public long timestamp;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	/** The play order in shuffle mode, as indexes into items. */
	public List<Integer> shuffledItems;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private int currentIndex = -1;

	Playlist(PlaylistBuilder builder) {
		playlistId = builder.playlistId;
		name = builder.name;
		source = builder.source;
		folder = builder.folder;
		description = builder.description;
		timestamp = builder.startTime;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		if (builder.items != null) {
			items = builder.items;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			shuffle();
		}
	}

	/** The playlist that a store has loaded. */
	public Playlist(Store store, Context context) {
		playlistId = store.playlistId;
		name = store.name;
		source = store.source;
		folder = store.folder;
		description = store.description;
		timestamp = store.timestampMillis;
		shuffleMode = store.shuffleMode;
		repeatMode = store.repeatMode;
		items = store.items;
		shuffledItems = store.shuffledItems;
		currentIndex = store.currentIndex;
		if (shuffleMode == ShuffleMode.SHUFFLE && (shuffledItems == null || shuffledItems.size() != items.size())) {
			shuffle();
		}
	}

	/** True when the screen of this context has saved its playlist, as its_name_playlist.json. */
	public static boolean hasSavedPlaylist(Context context) {
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	/** Playlists are compared field by field, so there is nothing to prepare. */
	public static void prepareComparison() {
	}

	/** True when the other playlist is this one, perhaps as another copy or with other tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && ObjectUtils.equal(playlistId, other.playlistId) && ObjectUtils.equal(name, other.name);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The item at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The URL of the item at the index, or null when there is none. */
	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** Makes a new play order for shuffle mode that holds every track once. */
	public void shuffle() {
		List<Integer> order = sequentialOrder();
		Collections.shuffle(order);
		shuffledItems = order;
	}

	/**
	 * Moves to the next track in the play order. At a track's end ONE_TRACK stays on it; after the
	 * last track ALL_TRACKS goes back to the first and the other modes stop there.
	 *
	 * @return true when there is a track to play
	 */
	public boolean playNext(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = getOrder();
		int position = isValidIndex(currentIndex) ? order.indexOf(Integer.valueOf(currentIndex)) : -1;
		if (position + 1 < order.size()) {
			currentIndex = order.get(position + 1).intValue();
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0).intValue();
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track in the play order; before the first track ALL_TRACKS goes to the
	 * last one and the other modes stay on the first.
	 *
	 * @return true when the current track changed
	 */
	public boolean playPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> order = getOrder();
		int position = isValidIndex(currentIndex) ? order.indexOf(Integer.valueOf(currentIndex)) : -1;
		int newIndex;
		if (position > 0) {
			newIndex = order.get(position - 1).intValue();
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			newIndex = order.get(order.size() - 1).intValue();
		} else {
			newIndex = order.get(0).intValue();
		}
		boolean changed = newIndex != currentIndex;
		currentIndex = newIndex;
		return changed;
	}

	/** The play order as indexes: the shuffled order in shuffle mode, else 0 to size - 1. */
	private List<Integer> getOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffledItems == null || shuffledItems.size() != items.size()) {
				shuffle();
			}
			return shuffledItems;
		}
		return sequentialOrder();
	}

	/** The indexes 0 to size - 1. */
	private List<Integer> sequentialOrder() {
		List<Integer> order = new ArrayList<>(items.size());
		for (int i = 0; i < items.size(); i++) {
			order.add(Integer.valueOf(i));
		}
		return order;
	}

	/** Builds a playlist; the playlist manager also uses it to expand one from the resource arrays. */
	public static class PlaylistBuilder {
		public enum State {
			PENDING,
			RUNNING,
			BUILDING,
			CANCELLED,
			COMPLETE
		}

		public volatile State state = State.PENDING;
		public String playlistId;
		public String name;
		public Source source = Source.AUTOMATIC;
		public String folder = "";
		public String description = "";
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public List<AudioItem> items;
		public long startTime;

		public PlaylistBuilder(Context context) {
		}

		/** A builder for a new version of the given playlist: its identity and modes, no tracks. */
		public PlaylistBuilder(Context context, Playlist playlist) {
			playlistId = playlist.playlistId;
			name = playlist.name;
			source = playlist.source;
			folder = playlist.folder;
			description = playlist.description;
			shuffleMode = playlist.shuffleMode;
			repeatMode = playlist.repeatMode;
		}

		/**
		 * Adds a track for each file, with its title, description and AudioItemType name; the
		 * four arrays must have the same length, or no track is added.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = State.RUNNING;
			items = new ArrayList<>();
			if (files != null && titles != null && descriptions != null && trackTypes != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == trackTypes.length) {
				for (int i = 0; i < files.length; i++) {
					if (state == State.CANCELLED) {
						return this;
					}
					AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.url = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
					items.add(itemBuilder.build());
				}
			}
			startTime = System.currentTimeMillis();
			if (state != State.CANCELLED) {
				state = State.COMPLETE;
			}
			return this;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public Playlist build() {
			return new Playlist(this);
		}
	}

	/** Saves a playlist to a JSON file in the app's files folder and loads it back. */
	public static class Store {
		public enum State {
			PENDING,
			RUNNING,
			COMPLETE,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.PENDING;
		public long timestampMillis;
		String playlistId;
		String name;
		Source source = Source.AUTOMATIC;
		String folder = "";
		String description = "";
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		List<AudioItem> items = new ArrayList<>();
		List<Integer> shuffledItems;
		int currentIndex = -1;

		public Store() {
		}

		/** A store holding the given playlist, ready to save. */
		public Store(Playlist playlist) {
			playlistId = playlist.playlistId;
			name = playlist.name;
			source = playlist.source;
			folder = playlist.folder;
			description = playlist.description;
			timestampMillis = playlist.timestamp;
			shuffleMode = playlist.shuffleMode;
			repeatMode = playlist.repeatMode;
			items = new ArrayList<>(playlist.items);
			shuffledItems = playlist.shuffledItems != null ? new ArrayList<>(playlist.shuffledItems) : null;
			currentIndex = playlist.getCurrentIndex();
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the named file; a missing file throws FileNotFoundException and an unreadable one
		 * IOException. A cancel between tracks leaves the state CANCELLED.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			String text;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, count);
				}
				text = bytes.toString("UTF-8");
			} catch (IOException ex) {
				state = State.FAILED;
				throw ex;
			}
			try {
				JSONObject json = new JSONObject(text);
				playlistId = json.optString("playlistId", null);
				name = json.optString("name", null);
				source = Source.valueOf(json.getString("source"));
				folder = json.optString("folder");
				description = json.optString("description");
				timestampMillis = json.getLong("timestamp");
				shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				currentIndex = json.optInt("currentIndex", -1);
				JSONArray array = json.getJSONArray("items");
				items = new ArrayList<>(array.length());
				for (int i = 0; i < array.length(); i++) {
					if (state == State.CANCELLED) {
						return;
					}
					JSONObject object = array.getJSONObject(i);
					AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
					builder.url = object.getString("url");
					builder.title = object.optString("title");
					builder.description = object.optString("description");
					builder.artist = object.optString("artist");
					builder.album = object.optString("album");
					builder.year = object.optString("year");
					builder.type = AudioItem.AudioItemType.valueOf(object.getString("type"));
					items.add(builder.build());
				}
				JSONArray order = json.optJSONArray("shuffledItems");
				if (order != null) {
					shuffledItems = new ArrayList<>(order.length());
					for (int i = 0; i < order.length(); i++) {
						shuffledItems.add(Integer.valueOf(order.getInt(i)));
					}
				}
				state = State.COMPLETE;
			} catch (JSONException | IllegalArgumentException ex) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist " + fileName, ex);
			}
		}

		/** Writes the playlist to the named file. */
		public void save(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try {
				JSONObject json = new JSONObject();
				json.put("playlistId", playlistId);
				json.put("name", name);
				json.put("source", source.name());
				json.put("folder", folder);
				json.put("description", description);
				json.put("timestamp", timestampMillis);
				json.put("shuffleMode", shuffleMode.name());
				json.put("repeatMode", repeatMode.name());
				json.put("currentIndex", currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : items) {
					JSONObject object = new JSONObject();
					object.put("url", item.url);
					object.put("title", item.title);
					object.put("description", item.description);
					object.put("artist", item.artist);
					object.put("album", item.album);
					object.put("year", item.year);
					object.put("type", item.streamType.name());
					array.put(object);
				}
				json.put("items", array);
				if (shuffledItems != null) {
					json.put("shuffledItems", new JSONArray(shuffledItems));
				}
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				state = State.COMPLETE;
			} catch (JSONException ex) {
				state = State.FAILED;
				throw new IOException("Unable to write playlist " + fileName, ex);
			} catch (IOException ex) {
				state = State.FAILED;
				throw ex;
			}
		}
	}
}

/*
 * Keeps a list of tracks and a cursor that moves in list order or, in shuffle mode, in the order
 * held in shuffleOrder; the repeat mode decides whether playback goes on at the end.
 * PlaylistBuilder turns parallel arrays of track fields into a playlist. Expander fills a builder
 * the same way, but fetches each playlist-type entry over HTTP and puts the m3u or pls tracks it
 * lists in its place. PlaylistFile saves this state as JSON and reads it back for the public
 * constructor.
 */
package com.mitedor.usadonm;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of a player screen with its cursor, shuffle order and modes.
 */
public class Playlist
{
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum PlaylistOrigin {AUTOMATIC}

	public enum AdvanceReason {MANUAL, TRACK_COMPLETED}

	public String id, name, title, folder, activityClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistOrigin origin;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Play position p holds track index shuffleOrder.get(p); used only in shuffle mode.
	 */
	public List<Integer> shuffleOrder = new ArrayList<>();
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String settings;
	public int flags;
	public int options;
	public String extras;
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * Needs a PlaylistFile holding a playlist, from its constructor or a successful read; the item
	 * and shuffle lists are then shared with it, not copied.
	 */
	public Playlist(final PlaylistFile file, final Context context)
	{
		final Playlist read = file.playlist;
		this.id = read.id;
		this.name = read.name;
		this.title = read.title;
		this.folder = read.folder;
		this.activityClassName = read.activityClassName;
		this.shuffleMode = read.shuffleMode;
		this.repeatMode = read.repeatMode;
		this.origin = read.origin;
		this.items = read.items;
		this.shuffleOrder = read.shuffleOrder;
		this.playerState = read.playerState;
		this.settings = read.settings;
		this.flags = read.flags;
		this.options = read.options;
		this.extras = read.extras;
		this.currentIndex = read.currentIndex;
	}

	public int size()
	{
		return this.items.size();
	}

	public boolean isValidIndex(final int index)
	{
		return index >= 0 && index < this.size();
	}

	public boolean isCurrentIndex(final int index)
	{
		return this.isValidIndex(index) && index == this.currentIndex;
	}

	public AudioItem getItem(final int index)
	{
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	public String getItemUri(final int index)
	{
		final AudioItem item = this.getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return this.currentIndex;
	}

	public void setCurrentIndex(final int index)
	{
		if (this.isValidIndex(index))
			this.currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return this.getItem(this.currentIndex);
	}

	public boolean isSamePlaylist(final Playlist other)
	{
		return other != null && this.id != null && this.id.equals(other.id);
	}

	/**
	 * Example for three tracks: [0, 1, 2] may become [2, 0, 1]. A new list is assigned, so one
	 * shared through the copy constructor stays as it was.
	 */
	public void shuffle()
	{
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < this.size(); i++)
			order.add(i);
		Collections.shuffle(order);
		this.shuffleOrder = order;
	}

	/**
	 * The place of a track index in play order; -1 when it is not there.
	 */
	private int positionOf(final int index)
	{
		if (this.shuffleMode != ShuffleMode.SHUFFLE)
			return index;
		// An order whose length differs from the track count is rebuilt, so every valid index is
		// found; the old order is lost.
		if (this.shuffleOrder == null || this.shuffleOrder.size() != this.size())
			this.shuffle();
		return this.shuffleOrder.indexOf(index);
	}

	private int indexAt(final int position)
	{
		return this.shuffleMode == ShuffleMode.SHUFFLE ? this.shuffleOrder.get(position) : position;
	}

	/**
	 * False when playback should end: the list is empty, or the last track completed without
	 * repeat.
	 */
	public boolean moveToNext(final AdvanceReason reason)
	{
		final int size = this.size();
		if (size == 0)
			return false;
		// Replays the same track, but only after it finished by itself; a manual next still
		// advances.
		if (this.repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_COMPLETED)
			return true;
		// A cursor of -1 gives position -1 in both modes, so the next step lands on the first play
		// position.
		final int position = this.positionOf(this.currentIndex);
		// Example with order [2, 0, 1]: current 0 is at position 1, so the cursor moves to index
		// 1.
		if (position + 1 < size)
		{
			this.currentIndex = this.indexAt(position + 1);
			return true;
		}
		// From the last position the cursor wraps to indexAt(0), index 2 in that example; a
		// completed track without repeat-all returns false and keeps the cursor.
		if (this.repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL)
		{
			this.currentIndex = this.indexAt(0);
			return true;
		}
		return false;
	}

	public boolean moveToPrevious()
	{
		final int size = this.size();
		if (size == 0)
			return false;
		final int position = this.positionOf(this.currentIndex);
		// At the first position repeat-all wraps to the last; otherwise the cursor stays on the
		// first. ONE_TRACK has no effect here.
		if (position > 0)
			this.currentIndex = this.indexAt(position - 1);
		else
			this.currentIndex = this.indexAt(this.repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0);
		return true;
	}

	/**
	 * True when any name in the track types array resource maps to PLAYLIST, the type
	 * Expander.expand fetches and replaces.
	 */
	public static boolean isExpandable(final Context context)
	{
		for (final String type : context.getResources().getStringArray(R.array.Audio453610_track_types))
		{
			if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST)
				return true;
		}
		return false;
	}

	public static void validate()
	{
		// Nothing to check: the builder, expander and file reader only produce consistent playlists.
	}

	/**
	 * A null or too short array yields an empty string, so only files must cover every track.
	 */
	private static String at(final String[] values, final int index)
	{
		return values != null && index < values.length ? values[index] : "";
	}

	public static class PlaylistBuilder
	{
		public enum PlaylistBuilderMode {FROM_RESOURCES}

		public String id;
		public PlaylistBuilderMode mode;
		public PlaylistOrigin origin;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		private String name, settings, extras;
		private int flags, options;
		private boolean failed;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(final Context context)
		{
		}

		/**
		 * Four parallel arrays, one entry per track; the type names are those of
		 * AudioItem.TrackType.fromName.
		 */
		public void setTracks(final String[] files, final String[] titles, final String[] descriptions,
			final String[] types)
		{
			this.items.clear();
			for (int i = 0; i < files.length; i++)
			{
				this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
					AudioItem.TrackType.fromName(at(types, i))));
			}
		}

		/**
		 * Null when the expansion that made this builder failed or was cancelled.
		 */
		public Playlist build()
		{
			if (this.failed)
				return null;
			final Playlist playlist = new Playlist();
			playlist.id = this.id;
			playlist.name = this.name;
			// Asset tracks live in src/main/assets/audio.
			playlist.folder = this.mode == PlaylistBuilderMode.FROM_RESOURCES ? "audio" : null;
			playlist.origin = this.origin;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.activityClassName = this.activityClassName;
			playlist.settings = this.settings;
			playlist.flags = this.flags;
			playlist.options = this.options;
			playlist.extras = this.extras;
			playlist.items = new ArrayList<>(this.items);
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			playlist.shuffle();
			return playlist;
		}
	}

	/**
	 * Replaces each "playlist" entry (an .m3u or .pls URL) by the tracks it lists.
	 */
	public static class Expander
	{
		public enum State {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

		private static final int TIMEOUT_MILLIS = 15000;
		/**
		 * Matches lines such as File1=..., Title1=... or Length1=..., key in any case; at most
		 * nine digits keep the number within int range for Integer.valueOf.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d{1,9})\\s*=(.*)");
		/**
		 * A key's place here is its slot in an entry's array: file 0, title 1, length 2.
		 */
		private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");

		public String settings;
		public int flags;
		public int options;
		public String extras;
		public volatile State state = State.PENDING;
		private final String id, name;

		public Expander(final String id, final String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Only sets the flag, seen through the volatile field at the next check; a connect or read
		 * already blocked is not interrupted and ends by itself or at the 15 second timeout.
		 */
		public void cancel()
		{
			this.state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return this.state == State.CANCELLED;
		}

		public PlaylistBuilder expand(final String[] files, final String[] titles, final String[] descriptions,
			final String[] types)
		{
			if (!this.isCancelled())
				this.state = State.RUNNING;
			final PlaylistBuilder builder = new PlaylistBuilder(null);
			builder.id = this.id;
			builder.name = this.name;
			builder.mode = PlaylistBuilder.PlaylistBuilderMode.FROM_RESOURCES;
			builder.origin = PlaylistOrigin.AUTOMATIC;
			builder.settings = this.settings;
			builder.flags = this.flags;
			builder.options = this.options;
			builder.extras = this.extras;
			try
			{
				// Each entry becomes one track or is replaced in place by its list's tracks,
				// keeping the arrays' order.
				for (int i = 0; i < files.length; i++)
				{
					// InterruptedIOException is an IOException, so a cancel leaves through the
					// catch below and marks the builder failed.
					if (this.isCancelled())
						throw new InterruptedIOException("Expansion cancelled");
					final AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
					if (type == AudioItem.TrackType.PLAYLIST)
						this.addListedTracks(builder.items, files[i], at(titles, i), at(descriptions, i));
					else
						builder.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
				}
				if (!this.isCancelled())
					this.state = State.COMPLETED;
			}
			catch (IOException x)
			{
				// One bad playlist entry fails the whole result; build then returns null.
				builder.failed = true;
				if (!this.isCancelled())
				{
					x.printStackTrace();
					this.state = State.FAILED;
				}
			}
			return builder;
		}

		/**
		 * Fetches an m3u or pls playlist; its tracks take the entry's title when they have none,
		 * and the entry's description.
		 */
		private void addListedTracks(final List<AudioItem> items, final String location, final String title,
			final String description) throws IOException
		{
			// A malformed location throws MalformedURLException, an IOException; https passes the
			// check because its connection extends HttpURLConnection.
			final URLConnection opened = new URL(location).openConnection();
			if (!(opened instanceof HttpURLConnection))
				throw new IOException("Not an HTTP playlist: " + location);
			final HttpURLConnection connection = (HttpURLConnection) opened;
			final List<String> lines = new ArrayList<>();
			final URL base;
			try
			{
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				final int code = connection.getResponseCode();
				// Only 200 is accepted; any other code, 204 included, fails the expansion.
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + location);
				// Taken after the response, so relative entries resolve against the address that
				// served the list, after any followed redirect.
				base = connection.getURL();
				final BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					if (this.isCancelled())
						throw new InterruptedIOException("Expansion cancelled");
					// A byte order mark and outer spaces are stripped so the [playlist] and
					// #EXTINF: checks match even on the first line.
					lines.add(line.replace("\uFEFF", "").trim());
				}
				reader.close();
			}
			finally
			{
				connection.disconnect();
			}
			final int before = items.size();
			boolean pls = false;
			for (final String line : lines)
				pls |= line.equalsIgnoreCase("[playlist]");
			if (pls)
			{
				// Entry number -> {FileN, TitleN, LengthN}
				final Map<Integer, String[]> entries = new TreeMap<>();
				// Entries come out in number order, so File2 precedes File10 whatever the line
				// order, and a repeated key keeps its later value. Example: File2=b, File1=a,
				// Title1=A gives 1 -> {a, A, null} and 2 -> {b, null, null}, added as a then b.
				for (final String line : lines)
				{
					final Matcher match = PLS_LINE.matcher(line);
					if (!match.matches())
						continue;
					final Integer number = Integer.valueOf(match.group(2));
					if (!entries.containsKey(number))
						entries.put(number, new String[3]);
					// Lowercased because the pattern accepts any case, e.g. FILE1 goes to slot 0.
					entries.get(number)[PLS_KEYS.indexOf(match.group(1).toLowerCase(Locale.US))] = match.group(3).trim();
				}
				for (final String[] entry : entries.values())
				{
					if (entry[0] != null)
						items.add(track(base, entry[0], entry[1], entry[2], title, description));
				}
			}
			else
			{
				// Hold the last #EXTINF values until the next address line takes them, then are
				// cleared so they apply to one track only.
				String length = null, trackTitle = null;
				for (final String line : lines)
				{
					if (line.regionMatches(true, 0, "#EXTINF:", 0, 8))
					{
						final int comma = line.indexOf(',');
						// Example: #EXTINF:-1,Live gives length -1 and title Live; #EXTINF:180
						// gives length 180 and no title.
						length = comma < 0 ? line.substring(8) : line.substring(8, comma);
						trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						items.add(track(base, line, trackTitle, length, title, description));
						length = null;
						trackTitle = null;
					}
				}
			}
			if (items.size() == before)
				throw new IOException("No tracks in " + location);
		}

		/**
		 * A length of -1 marks a live stream.
		 */
		private static AudioItem track(final URL base, final String file, final String trackTitle,
			final String length, final String title, final String description) throws IOException
		{
			// Live only when the first word of the trimmed length is exactly -1: -1 and -1 x are
			// live, -1.0 and 180 are not.
			final boolean live = length != null && "-1".equals(length.trim().split("\\s+")[0]);
			// Relative names resolve against base, e.g. b.mp3 listed at .../a/list.m3u becomes
			// .../a/b.mp3; an empty or missing track title falls back to the entry's title.
			return new AudioItem(new URL(base, file).toString(), TextUtils.isEmpty(trackTitle) ? title : trackTitle,
				description, live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.URL);
		}
	}

	/**
	 * A playlist saved as JSON (UTF-8) in the app's files folder.
	 */
	public static class PlaylistFile
	{
		public enum State {READING, WRITING, COMPLETED, FAILED, CANCELLED}

		public volatile State state;
		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(final Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return this.state == State.CANCELLED;
		}

		public void read(final Context context, final String filename) throws IOException
		{
			if (this.isCancelled())
				return;
			this.state = State.READING;
			try
			{
				final InputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					final byte[] buffer = new byte[8192];
					for (int count = in.read(buffer); count != -1; count = in.read(buffer))
					{
						// A cancel mid-read returns without parsing, leaving state CANCELLED and
						// playlist unchanged.
						if (this.isCancelled())
							return;
						bytes.write(buffer, 0, count);
					}
				}
				finally
				{
					in.close();
				}
				// Decoding waits for the whole file, so a multi-byte character split across two
				// 8192-byte reads still decodes.
				this.parse(new JSONObject(bytes.toString("UTF-8")));
				if (!this.isCancelled())
					this.state = State.COMPLETED;
			}
			catch (IOException x)
			{
				this.state = State.FAILED;
				throw x;
			}
			catch (JSONException | IllegalArgumentException x)
			{
				// Missing required keys raise JSONException and unknown enum names
				// IllegalArgumentException from optEnum; both reach callers as IOException.
				this.state = State.FAILED;
				throw new IOException("Malformed playlist file " + filename, x);
			}
		}

		private void parse(final JSONObject json) throws JSONException
		{
			// Filled apart and stored only at the end, so a failed parse keeps the previous
			// playlist.
			final Playlist read = new Playlist();
			// Optional keys fall back to defaults; items, shuffleOrder, currentIndex and timestamp
			// are required.
			read.id = json.optString("id", null);
			read.name = json.optString("name", null);
			read.title = json.optString("title", null);
			read.folder = json.optString("folder", null);
			read.activityClassName = json.optString("activityClassName", null);
			read.shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
			read.repeatMode = optEnum(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
			read.origin = optEnum(json, "origin", PlaylistOrigin.class, null);
			read.playerState = optEnum(json, "playerState", AudioService.PlaybackState.class,
				AudioService.PlaybackState.Stopped);
			read.settings = json.optString("settings", null);
			read.flags = json.optInt("flags");
			read.options = json.optInt("options");
			read.extras = json.optString("extras", null);
			final JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				final JSONObject object = items.getJSONObject(i);
				final AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
					object.optString("description", null),
					optEnum(object, "type", AudioItem.TrackType.class, null));
				item.album = object.optString("album", null);
				item.artist = object.optString("artist", null);
				item.genre = object.optString("genre", null);
				read.items.add(item);
			}
			final JSONArray order = json.getJSONArray("shuffleOrder");
			for (int i = 0; i < order.length(); i++)
				read.shuffleOrder.add(order.getInt(i));
			// An index out of range for the read items is ignored, leaving -1, e.g. currentIndex 5
			// with three items.
			read.setCurrentIndex(json.getInt("currentIndex"));
			this.timestamp = json.getLong("timestamp");
			this.playlist = read;
		}

		/**
		 * Needs a playlist, from the constructor or a successful read. Writes only the JSON text's
		 * UTF-8 bytes, with no length prefix, and does not close the stream.
		 */
		public void write(final DataOutputStream out) throws IOException
		{
			this.timestamp = System.currentTimeMillis();
			final Playlist playlist = this.playlist;
			try
			{
				final JSONArray items = new JSONArray();
				for (final AudioItem item : playlist.items)
				{
					// With org.json a null value removes the key, so null fields are left out and
					// optString's null fallback restores them on read.
					items.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("album", item.album)
						.put("artist", item.artist)
						.put("genre", item.genre)
						.put("type", nameOf(item.type)));
				}
				final JSONObject json = new JSONObject()
					.put("timestamp", this.timestamp)
					.put("id", playlist.id)
					.put("name", playlist.name)
					.put("title", playlist.title)
					.put("folder", playlist.folder)
					.put("activityClassName", playlist.activityClassName)
					.put("shuffleMode", nameOf(playlist.shuffleMode))
					.put("repeatMode", nameOf(playlist.repeatMode))
					.put("origin", nameOf(playlist.origin))
					.put("playerState", nameOf(playlist.playerState))
					.put("settings", playlist.settings)
					.put("flags", playlist.flags)
					.put("options", playlist.options)
					.put("extras", playlist.extras)
					.put("currentIndex", playlist.currentIndex)
					.put("shuffleOrder", new JSONArray(playlist.shuffleOrder))
					.put("items", items);
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException x)
			{
				throw new IOException("Cannot write playlist " + playlist.id, x);
			}
		}

		private static String nameOf(final Enum<?> value)
		{
			return value != null ? value.name() : null;
		}

		private static <E extends Enum<E>> E optEnum(final JSONObject json, final String key, final Class<E> type,
			final E fallback)
		{
			// The name must match a constant exactly, case included, or Enum.valueOf throws
			// IllegalArgumentException.
			final String name = json.optString(key, null);
			return name != null ? Enum.valueOf(type, name) : fallback;
		}
	}
}

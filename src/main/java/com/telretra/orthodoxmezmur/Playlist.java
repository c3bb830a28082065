package com.telretra.orthodoxmezmur;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with its current track, its shuffled play order and its modes.
 */
public class Playlist {

    /** What follows the end of a track. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether tracks play in list order or in the shuffled order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a built playlist's tracks come from: the screen's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The identity: the owning screen's class name. */
    public String id;
    public String name;
    /** The folder under assets/ that holds the asset tracks. */
    public String assetFolder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** Metadata, carried from a template to its expansion and saved with the playlist. */
    public String sourceUri, description, version, filenameBase, extension, location, artist, artwork, genre;
    public int tracks;
    public boolean isStream;

    private final List<AudioItem> items;
    /** The shuffled play order, as item indexes; used in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; an index past the list also reads as none through isValidIndex.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, String assetFolder, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.assetFolder = assetFolder;
        // The list is kept as given, not copied; the builder hands in a fresh copy.
        this.items = items;
        // order starts as 0..n-1 and is shuffled at once, so a playlist always has a shuffled
        // order, even in SEQUENTIAL mode.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        shuffle();
    }

    /** Whether the track arrays hold a playlist entry, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        int count = res.getStringArray(filesRes).length;
        for (int i = 0; i < count; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to set up: isEquivalentTo compares the playlists directly. */
    public static void prepareCompare() {
    }

    public int size() {
        return items.size();
    }

    /** The same playlist, by id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track, so it
     * can replace this one without looking the current track up again.
     */
    public boolean isEquivalentTo(Object o) {
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)
                || ((Playlist) o).currentIndex != currentIndex) {
            return false;
        }
        List<AudioItem> others = ((Playlist) o).items;
        if (others.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(others.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether both have the same shuffled order. */
    public boolean sharesShuffleOrder(Playlist other) {
        // Compares the whole index sequence, e.g. [2,0,1] against [2,0,1], whatever the shuffle
        // mode.
        return other != null && order.equals(other.order);
    }

    /** Draws a new shuffled order. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The current track's index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The item at index, null if the index is invalid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The location of the item at index (also its cache key), null if the index is invalid. */
    public String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The index of this very item, -1 if absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item at url, -1 if absent. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last.
     * Returns false, leaving the index as it is, when there is none.
     */
    public boolean moveToPrevious() {
        // With no current track this is -2, so only ALL_TRACKS moves, and it goes to the last
        // track in play order.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the next track in play order. At the end of a track (AUTOMATIC) ONE_TRACK stays on
     * it; past the last track ALL_TRACKS wraps to the first and OFF stops. Returns false, leaving
     * the index as it is, when there is no track to play next.
     */
    public boolean moveToNext(AdvanceMode mode) {
        // Only the end of a track repeats it; a manual next still moves on in ONE_TRACK mode.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track this is 0, so the first track in play order is chosen.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** The current track's position in play order, -1 for none. */
    private int playPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // In SHUFFLE the position is where currentIndex sits in order: order [2,0,1] with track 0
        // gives position 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        // Maps a play position back to an item index: order [2,0,1] at position 2 gives track 1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Builds a screen's playlist from its track arrays. With no tracks added, build() gives the
     * template that a playlist manager expands.
     */
    public static class PlaylistBuilder {
        /** The playlist's name, which is also its asset folder. */
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The owning screen's class name, the playlist's id. */
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // The Context's concrete class, so a screen's class name becomes the playlist id.
            ownerClassName = context.getClass().getName();
        }

        /** Adds the tracks of the four string-array resources. */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileNames = res.getStringArray(files);
            String[] titleTexts = res.getStringArray(titles);
            String[] descriptionTexts = res.getStringArray(descriptions);
            String[] typeNames = res.getStringArray(types);
            // The arrays are read by the index of fileNames, so each must be at least as long as
            // it.
            for (int i = 0; i < fileNames.length; i++) {
                items.add(new AudioItem(TrackType.parse(typeNames[i]), fileNames[i], titleTexts[i],
                        descriptionTexts[i]));
            }
            return this;
        }

        public Playlist build() {
            // Copying the items keeps later addTracks calls out of the built playlist; name serves
            // as both name and asset folder.
            Playlist playlist = new Playlist(ownerClassName, name, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, and loads it back. The manager may set
     * state to CANCELLED from the main thread.
     */
    public static class PlaylistStore {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set on the main thread is seen by the loading loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was last written, in ms since the epoch. */
        public long timestampMillis;
        private Playlist playlist;

        /** A store for loading. */
        public PlaylistStore() {
        }

        /** A store for saving playlist. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the playlist saved in filename; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                // lastModified gives 0 when the time cannot be read.
                timestampMillis = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check runs once per 8 KiB block, so reading stops within one block of
                // a cancel.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    // A cancelled load throws nothing, keeps state CANCELLED and leaves playlist
                    // as it was.
                    return;
                }
                // Decodes as UTF-8, the encoding save() writes.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                // A read or parse failure, a missing file included, ends in FAILED before it is
                // rethrown.
                throw failed(e);
            }
        }

        /** The playlist that load() read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist to filename. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // The file is opened truncated, so its old contents are gone once writing starts.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
        }

        /** Marks the store FAILED; e as an IOException. */
        private IOException failed(Exception e) {
            state = LoaderState.FAILED;
            // A JSONException is wrapped so that callers handle only IOException.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                // type is saved by enum name and read back with valueOf, so renaming a TrackType
                // constant makes saved files fail to load.
                items.put(new JSONObject().put("type", item.type.name()).put("url", item.url)
                        .put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            // put with a null value leaves the key out; fromJson's optString(..., null) turns
            // those absent keys back into null. order is saved so a reload keeps the same shuffled
            // sequence.
            return new JSONObject().put("id", p.id).put("name", p.name).put("assetFolder", p.assetFolder)
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex).put("order", new JSONArray(p.order))
                    .put("items", items)
                    .put("sourceUri", p.sourceUri).put("description", p.description).put("version", p.version)
                    .put("tracks", p.tracks).put("filenameBase", p.filenameBase).put("isStream", p.isStream)
                    .put("extension", p.extension).put("location", p.location).put("artist", p.artist)
                    .put("artwork", p.artwork).put("genre", p.genre);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(TrackType.valueOf(o.getString("type")), o.optString("url", null),
                        o.optString("title", null), o.optString("description", null));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), json.optString("name", null),
                    json.optString("assetFolder", null), items);
            // repeatMode, shuffleMode, currentIndex, order and items are required; a file missing
            // any of them fails to load.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            // Replaces the fresh shuffle the constructor drew with the saved order.
            p.order.clear();
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            p.sourceUri = json.optString("sourceUri", null);
            p.description = json.optString("description", null);
            p.version = json.optString("version", null);
            // A missing tracks value reads as 0, a missing isStream as false.
            p.tracks = json.optInt("tracks");
            p.filenameBase = json.optString("filenameBase", null);
            p.isStream = json.optBoolean("isStream");
            p.extension = json.optString("extension", null);
            p.location = json.optString("location", null);
            p.artist = json.optString("artist", null);
            p.artwork = json.optString("artwork", null);
            p.genre = json.optString("genre", null);
            return p;
        }
    }

    /**
     * Builds the full playlist from the track arrays on a manager's worker thread, fetching each
     * playlist entry (.m3u or .pls over HTTP) and putting its entries in its place: audio files
     * become audio items, anything else stream items. cancel() may come from any thread.
     */
    public static class PlaylistExpander {
        /**
         * Matches keys such as "File1=" or "title12=" in any case; group 2 is the entry number.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");
        /**
         * Lower case, matched against the lower-cased URL path.
         */
        private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "flac");

        /** The template's metadata, given to the expanded playlist. */
        public String sourceUri, description, version, filenameBase, extension, location, artist, artwork, genre;
        public int tracks;
        public boolean isStream;
        private final String id;
        private final String name;
        private String[] files, titles, descriptions, types;
        /**
         * volatile because cancel() and the state getters may run on threads other than the one
         * running build().
         */
        private volatile boolean running, done, cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** Takes the four index-parallel track arrays. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist with the template's id and name; null if cancelled or a fetch failed. */
        public Playlist build() {
            running = true;
            List<AudioItem> items = new ArrayList<>();
            try {
                // A cancel stops the build between tracks; expand also checks it on every line it
                // reads.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    TrackType type = TrackType.parse(types[i]);
                    if (type == TrackType.PLAYLIST) {
                        expand(files[i], titles[i], descriptions[i], items);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                // A failed fetch or a malformed URL drops the whole playlist, not only that entry.
                return null;
            } finally {
                // Runs on every exit, so the expander is done even after a failure or a cancel.
                running = false;
                done = true;
            }
            // Checked after the loop because a cancel partway leaves a partial list that must not
            // be returned.
            if (cancelled) {
                return null;
            }
            // name is also used as the asset folder, as in PlaylistBuilder.build().
            Playlist playlist = new Playlist(id, name, name, items);
            playlist.sourceUri = sourceUri;
            playlist.description = description;
            playlist.version = version;
            playlist.tracks = tracks;
            playlist.filenameBase = filenameBase;
            playlist.isStream = isStream;
            playlist.extension = extension;
            playlist.location = location;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }

        /** Fetches the list at url and adds its entries; titles missing there fall back to title. */
        private void expand(String url, String title, String description, List<AudioItem> items) throws IOException {
            URL base = new URL(url);
            // The format is decided by the URL path, not the content type: a path ending in ".PLS"
            // counts as PLS, and anything else is read as M3U.
            boolean pls = base.getPath().toLowerCase(Locale.ROOT).endsWith(".pls");
            // The TreeMap orders PLS entries by number, so File2 follows File1 whatever the line
            // order; a repeated number keeps its last line.
            Map<Integer, String> plsFiles = new TreeMap<>();
            Map<Integer, String> plsTitles = new HashMap<>();
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;
                // After a cancel, entries read so far are still added, but build() then returns
                // null.
                for (String line; (line = in.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (pls) {
                        Matcher m = PLS_LINE.matcher(line);
                        if (m.matches()) {
                            Map<Integer, String> map = m.group(1).equalsIgnoreCase("File") ? plsFiles : plsTitles;
                            map.put(Integer.valueOf(m.group(2)), m.group(3).trim());
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is the text after the first comma, e.g. "#EXTINF:123,Song"
                        // gives "Song". It applies only to the next entry line.
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Blank lines and other # lines, such as #EXTM3U, are skipped.
                        items.add(entryItem(base, line, entryTitle != null ? entryTitle : title, description));
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            // PLS entries are added only after the whole file is read, since File and Title lines
            // may come in any order.
            for (Map.Entry<Integer, String> entry : plsFiles.entrySet()) {
                String entryTitle = plsTitles.get(entry.getKey());
                items.add(entryItem(base, entry.getValue(), entryTitle != null ? entryTitle : title, description));
            }
        }

        /** An audio item if the entry's path ends in an audio file extension, else a stream item. */
        private static AudioItem entryItem(URL base, String entry, String title, String description)
                throws IOException {
            // Relative entries resolve against the list's URL: "b.mp3" in a list at .../a/list.m3u
            // becomes .../a/b.mp3.
            URL url = new URL(base, entry);
            String path = url.getPath().toLowerCase(Locale.ROOT);
            // With no dot the whole path becomes the "extension", which matches nothing, so the
            // entry is a stream.
            String ext = path.substring(path.lastIndexOf('.') + 1);
            TrackType type = AUDIO_EXTENSIONS.contains(ext) ? TrackType.AUDIO : TrackType.STREAM;
            return new AudioItem(type, url.toString(), title, description);
        }
    }
}

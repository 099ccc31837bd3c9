/*
 * Holds an ordered list of audio tracks with a current index, and moves through it in sequential
 * or shuffled order under a repeat mode. Playlist never reorders its item list; each move derives
 * a play-order array of item indexes and steps through it. The shuffled array is cached until the
 * item count changes. PlaylistExpander builds a Playlist from parallel resource arrays of files,
 * titles, descriptions and types, and can read M3U or PLS playlist files into their tracks.
 * PlaylistLoader writes a Playlist's tracks and settings to a private JSON file and reads them
 * back; load must succeed before build is called.
 */
package id.norlavan.kacapisuling;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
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
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current index, a play order and a repeat mode. The list keeps its
 * display order; a shuffled play order is kept beside it.
 */
public class Playlist {
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL moves always wrap around the list; only TRACK_ENDED lets advance hold the track under
     * ONE_TRACK or stop at the end under OFF.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Descriptive fields set by PlaylistExpander.build and saved and restored by PlaylistLoader;
     * of these, Playlist's own logic reads only id, in matches.
     */
    public String id, playlistId, name, description, category, source, language, organizerId,
            folder, ownerClass;
    public long versionUpdateTimestampMillis, versionCreatedTimestampMillis;
    public int versionSeq;
    public PlayOrder order = PlayOrder.SEQUENTIAL;
    public RepeatMode repeat = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader.save, so a loaded playlist always starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * A copy of the constructor's list, so later changes to the caller's list do not reach this
     * playlist; no method here adds or removes items.
     */
    private final List<AudioItem> items;
    /**
     * Index into items of the current track, or -1 when the list is empty or setCurrentIndex was
     * given an out-of-range index.
     */
    private int current;
    /** Item indexes in shuffled play order; made again when the list size no longer fits. */
    private int[] shuffled;

    /**
     * Starts at the first track, or at -1 for an empty list.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<AudioItem>(items);
        this.current = this.items.isEmpty() ? -1 : 0;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int i) {
        // Returns null for -1 and any other out-of-range index, so getCurrent is null when nothing
        // is current.
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    AudioItem getCurrent() {
        return getItem(current);
    }

    int currentIndex() {
        return current;
    }

    void setCurrentIndex(int i) {
        // An out-of-range index clears the selection rather than clamping: 5 in a 3-track list
        // gives -1, not 2.
        current = isValidIndex(i) ? i : -1;
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** True when the index holds a track with something to play. */
    boolean isAvailable(int i) {
        // An entry whose uri has no characters counts as not playable; the uri itself must be
        // non-null.
        return isValidIndex(i) && items.get(i).uri.length() > 0;
    }

    /** The index of this very item object, or -1. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal track taken from another list is not found;
            // indexOfUri matches by value instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when several tracks share a uri.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track in play order, from the first to the last. Returns false only
     * for an empty list.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // The play order is an array of item indexes; under SHUFFLE this may build the shuffled
        // array first.
        int[] playOrder = playOrder();
        int position = positionOf(playOrder);
        // At the start of the play order, or with no current track (position -1), wraps to the
        // last entry regardless of repeat mode; e.g. sequential order of 3 at index 0 moves to
        // index 2.
        current = playOrder[(position <= 0) ? playOrder.length - 1 : position - 1];
        return true;
    }

    /**
     * Moves to the next track in play order. A track end keeps the track under ONE_TRACK and
     * stops at the last track under OFF (returning false); otherwise the list starts over.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        boolean trackEnded = reason == AdvanceReason.TRACK_ENDED;
        // ONE_TRACK holds the track only on a track end; a manual skip still moves on as under any
        // other mode.
        if (trackEnded && repeat == RepeatMode.ONE_TRACK && current != -1) {
            return true;
        }
        int[] playOrder = playOrder();
        // positionOf gives -1 when no track is current, so the move lands on the first entry of
        // the play order.
        int position = positionOf(playOrder) + 1;
        // Past the last entry: a track end under OFF stops and leaves current unchanged; every
        // other case wraps, e.g. 3 tracks at position 2 under ALL_TRACKS go back to play-order
        // entry 0.
        if (position >= playOrder.length) {
            if (trackEnded && repeat == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        current = playOrder[position];
        return true;
    }

    /**
     * Makes a new random play order that starts at the current track.
     */
    void shuffle() {
        // Collects every index except the current one, so the playing track is not shuffled away.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != current) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (current != -1) {
            // Placing current first means the next advance moves to a random other track and a
            // full cycle plays each track once; with no current track all indexes are shuffled.
            rest.add(0, current);
        }
        // The array length equals the item count, which is what playOrder checks to decide whether
        // to shuffle again.
        shuffled = new int[rest.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = rest.get(i);
        }
    }

    /**
     * Sequential order is built fresh on each call as 0..n-1, while the shuffled array is reused
     * so repeated advances walk one fixed permutation.
     */
    private int[] playOrder() {
        if (order == PlayOrder.SHUFFLE) {
            // Shuffled on first SHUFFLE use or when the item count no longer matches; a
            // permutation cached by earlier SHUFFLE play is reused after switching back from
            // SEQUENTIAL.
            if (shuffled == null || shuffled.length != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Where current sits in the given play order, or -1 when current is -1 and so appears nowhere.
     */
    private int positionOf(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == current) {
                return i;
            }
        }
        return -1;
    }

    /** The same object. */
    boolean isSame(Playlist other) {
        return this == other;
    }

    /** The same playlist (see matches) at the same current track. */
    boolean isEqualTo(Object other) {
        // Adds the current index to matches; order, repeat and the descriptive fields are not
        // compared.
        return (other instanceof Playlist) && matches((Playlist) other)
                && ((Playlist) other).current == current;
    }

    /** The same playlist: same id and the same tracks in the same order. */
    boolean matches(Playlist other) {
        // Ids compare by value with two nulls counted equal; tracks are then compared pairwise by
        // AudioItem.isSameTrack, so the same tracks in another order do not match.
        if (other == null || !(id == null ? other.id == null : id.equals(other.id))
                || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the track types hold a playlist file (m3u or pls) to expand. */
    static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        // Only the types array is read; returns true at the first "m3u" or "pls", e.g. types
        // {asset, pls} give true.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (isPlaylistFile(type)) {
                return true;
            }
        }
        return false;
    }

    // Called by Audio241887.mergePlaylist; there is no shared playlist state to check.
    static void checkState() {
    }

    private static boolean isPlaylistFile(String type) {
        // An exact, case-sensitive match: "M3U" or "playlist.m3u" is not treated as a playlist
        // file.
        return "m3u".equals(type) || "pls".equals(type);
    }

    /**
     * Any type other than "remote" or "stream", including a blank one, gives ASSET.
     */
    private static AudioItem.Source sourceOf(String type) {
        if ("remote".equals(type)) {
            return AudioItem.Source.REMOTE;
        }
        return "stream".equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.ASSET;
    }

    /**
     * Blank for a null or too-short array, so titles, descriptions and types may be shorter than
     * files; only files sets the track count.
     */
    private static String at(String[] values, int i) {
        return (values != null && i < values.length) ? values[i] : "";
    }

    /**
     * Builds a playlist from the resource arrays of a screen. Made from a Context it builds at once
     * and leaves playlist-file entries out; made from (id, name) its build() also expands each
     * M3U or PLS entry into the tracks it lists, reading files, so it runs on a worker thread.
     */
    static class PlaylistExpander {
        /**
         * PENDING until build starts, RUNNING while it loops, DONE after; CANCELLED can be set at
         * any time and finish never overwrites it.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Path endings that make an http(s) entry a REMOTE file rather than a STREAM; matched
         * against the lower-cased URL path.
         */
        private static final List<String> AUDIO_ENDINGS =
                Arrays.asList(".mp3", ".ogg", ".m4a", ".aac", ".wav", ".flac");

        /** Reads asset playlist files for the worker path, which gets no Context. */
        private static Context appContext;

        /**
         * Used as the playlist id only on the Context path; the (id, name) path uses id instead.
         */
        String storageKey;
        ExpandMode expandMode;
        /**
         * Copied onto the built playlist on both paths.
         */
        PlayOrder order = PlayOrder.SEQUENTIAL;
        RepeatMode repeat = RepeatMode.OFF;
        String ownerClass;
        /**
         * Copied only on the expand path; on the Context path these stay null or zero on the
         * playlist.
         */
        String description, category, source, language, organizerId;
        long versionUpdateTimestampMillis, versionCreatedTimestampMillis;
        int versionSeq;

        /**
         * Set only by the (id, name) constructor, so on the Context path the built playlist's name
         * stays null.
         */
        private String id, name;
        private final boolean expand;
        private String[] files, titles, descriptions, types;
        /**
         * Volatile so a cancel from another thread is seen by the build loop before its next
         * entry.
         */
        private volatile State state = State.PENDING;

        PlaylistExpander(Context context) {
            // Stores the application context in the static appContext, shared by every expander
            // made afterwards, including (id, name) ones, so they can open asset playlist files.
            appContext = context.getApplicationContext();
            expand = false;
        }

        /**
         * Leaves appContext as it is: asset playlist files need a Context expander to have been
         * made earlier, otherwise readPlaylistFile throws FileNotFoundException and build returns
         * null.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            expand = true;
        }

        PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // Reads all four arrays from resources, so each id must name a string array.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Keeps references to the arrays themselves, so later changes to them show up in
            // build.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when cancelled or when a playlist file could not be read. */
        Playlist build() {
            // A cancel before build starts returns null without reading anything.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            // A null files array gives an empty playlist rather than an error.
            int count = (files != null) ? files.length : 0;
            try {
                // Cancel is checked once per entry, so an entry already being read, such as a slow
                // network playlist, finishes first.
                for (int i = 0; i < count && state != State.CANCELLED; i++) {
                    String type = at(types, i);
                    // On the Context path playlist-file entries are dropped; e.g. types {asset,
                    // m3u, stream} give two tracks.
                    if (!isPlaylistFile(type)) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                sourceOf(type)));
                    } else if (expand) {
                        items.addAll(readPlaylistFile(files[i], "pls".equals(type),
                                at(titles, i), at(descriptions, i)));
                    }
                }
            } catch (IOException e) {
                // One unreadable playlist file discards the whole playlist, not just that entry;
                // finish still marks DONE unless cancelled.
                e.printStackTrace();
                finish();
                return null;
            }
            // A cancel during the loop leaves a partial list, which is thrown away here.
            if (finish() == State.CANCELLED) {
                return null;
            }
            Playlist playlist;
            if (expand) {
                // This path needs a non-null id: e.g. "MainActivity/playlist_1" gives owner class
                // id.norlavan.kacapisuling.MainActivity, and an id without '/' gives null.
                playlist = new Playlist(id, name, items);
                // The storage key is "<screen>/playlist_...": the owner is that screen's class.
                playlist.ownerClass = id.contains("/")
                        ? "id.norlavan.kacapisuling." + id.substring(0, id.indexOf('/')) : null;
                playlist.description = description;
                playlist.category = category;
                playlist.source = source;
                playlist.language = language;
                playlist.organizerId = organizerId;
                playlist.versionUpdateTimestampMillis = versionUpdateTimestampMillis;
                playlist.versionCreatedTimestampMillis = versionCreatedTimestampMillis;
                playlist.versionSeq = versionSeq;
            } else {
                // The Context path takes storageKey as the id and the expander's ownerClass as
                // given.
                playlist = new Playlist(storageKey, name, items);
                playlist.ownerClass = ownerClass;
            }
            // playlistId mirrors id, and folder is always "audio", the same assets folder
            // readPlaylistFile reads from.
            playlist.playlistId = playlist.id;
            playlist.folder = "audio";
            playlist.order = order;
            playlist.repeat = repeat;
            return playlist;
        }

        /**
         * Returns the resulting state so build can tell a cancel from a normal end in one step.
         */
        private State finish() {
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return state;
        }

        /**
         * The tracks an M3U or PLS file lists. The file is an http(s) URL or a path under the
         * assets folder "audio".
         */
        private List<AudioItem> readPlaylistFile(String file, boolean pls, String title,
                String description) throws IOException {
            List<String> lines = new ArrayList<String>();
            InputStream in;
            // Only http and https are fetched over the network; anything else is opened as a path
            // under audio/ in the assets.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // 15-second connect and read limits; a timeout throws IOException, which makes
                // build return null.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else if (appContext != null) {
                in = appContext.getAssets().open("audio/" + file);
            } else {
                throw new FileNotFoundException("No context to read audio/" + file);
            }
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed so indentation and trailing spaces or carriage returns do
                    // not break the prefix checks below.
                    lines.add(line.trim());
                }
            } finally {
                reader.close();
            }
            // Relative entries are assets beside the playlist file.
            String dir = file.contains("/") && !file.contains("://")
                    ? file.substring(0, file.lastIndexOf('/') + 1) : "";
            // dir is the playlist file's folder with its trailing slash, e.g. "lists/radio.m3u"
            // gives "lists/", and is empty for URLs or top-level files.
            List<AudioItem> items = new ArrayList<AudioItem>();
            if (pls) {
                // "FileN=uri" entries, each with an optional "TitleN=title".
                for (String line : lines) {
                    // Matches "File" in any case with at least one character before '='; e.g.
                    // "File2=song.mp3" gives n = "2".
                    if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
                        String n = line.substring(4, line.indexOf('='));
                        String entryTitle = title;
                        // Scans every line for "TitleN=" in any case; n.length() + 6 covers
                        // "Title", n and '='. The last match wins, and without one the title
                        // passed in is kept.
                        for (String other : lines) {
                            if (other.regionMatches(true, 0, "Title" + n + "=", 0, n.length() + 6)) {
                                entryTitle = other.substring(n.length() + 6);
                            }
                        }
                        // The value after the first '=' is the entry, trimmed, e.g. "File2= a.mp3"
                        // gives "a.mp3".
                        items.add(entry(line.substring(line.indexOf('=') + 1).trim(), dir,
                                entryTitle, description));
                    }
                }
            } else {
                // Lines not starting with '#'; "#EXTINF:seconds,title" names the next entry.
                String entryTitle = title;
                // Blank lines and all other '#' lines are skipped.
                for (String line : lines) {
                    // "#EXTINF:12,Song" names only the next uri line "Song"; an EXTINF line
                    // without a comma is skipped like any other '#' line.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(entry(line, dir, entryTitle, description));
                        // Resets so an entry without its own EXTINF gets the title passed in, not
                        // the previous entry's.
                        entryTitle = title;
                    }
                }
            }
            return items;
        }

        private static AudioItem entry(String uri, String dir, String title, String description) {
            if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
                return new AudioItem(dir + uri, title, description, AudioItem.Source.ASSET);
            }
            String path = Uri.parse(uri).getPath();
            // The ROOT locale keeps lower-casing the same on every device language.
            path = (path != null) ? path.toLowerCase(Locale.ROOT) : "";
            for (String ending : AUDIO_ENDINGS) {
                if (path.endsWith(ending)) {
                    return new AudioItem(uri, title, description, AudioItem.Source.REMOTE);
                }
            }
            return new AudioItem(uri, title, description, AudioItem.Source.STREAM);
        }

        void cancel() {
            // Safe to call from another thread; a running build stops before its next entry and
            // returns null.
            state = State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time of saving, and loads it
     * back.
     */
    static class PlaylistLoader {
        /**
         * LOADING and SAVING last while a call runs; FAILED is set only by save, and CANCELLED
         * only by an outside write to the public state field.
         */
        enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;

        private Playlist playlist;
        /**
         * Parsed by load and read by build, so the two must be called in that order on the same
         * loader.
         */
        private JSONObject json;

        /**
         * For loading; save needs the other constructor, which supplies the playlist.
         */
        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing or unreadable file throws and leaves the state IDLE, so the
         * caller reports it as NOT_FOUND or ERROR_LOADING rather than as a failed loader.
         */
        void load(Context context, String filename) throws IOException {
            // On failure load returns to IDLE, not FAILED, which only save uses.
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // The whole file is parsed at once; a missing "timestamp" key throws
                // JSONException, reported as IOException.
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                state = State.IDLE;
                throw e;
            } catch (JSONException e) {
                state = State.IDLE;
                throw new IOException(e);
            }
            // CANCELLED written from outside during the read is kept rather than replaced by DONE.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        /** The playlist read by load. */
        Playlist build(Context context) throws IOException {
            try {
                // Must follow a successful load, which sets json.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Every track key must be present; an unknown source name throws
                    // IllegalArgumentException, which is reported as IOException.
                    AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"),
                            o.getString("description"),
                            AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.getString("artist");
                    item.album = o.getString("album");
                    item.year = o.getString("year");
                    items.add(item);
                }
                // Playlist-level strings go through text, so a missing or null key gives null
                // instead of failing, unlike the track fields above.
                Playlist p = new Playlist(text("id"), text("name"), items);
                p.playlistId = text("playlistId");
                p.description = text("description");
                p.category = text("category");
                p.source = text("source");
                p.language = text("language");
                p.organizerId = text("organizerId");
                p.folder = text("folder");
                p.ownerClass = text("ownerClass");
                // The numeric keys and order and repeat are required; an unknown enum name fails
                // the whole build.
                p.versionUpdateTimestampMillis = json.getLong("versionUpdateTimestampMillis");
                p.versionCreatedTimestampMillis = json.getLong("versionCreatedTimestampMillis");
                p.versionSeq = json.getInt("versionSeq");
                p.order = PlayOrder.valueOf(json.getString("order"));
                p.repeat = RepeatMode.valueOf(json.getString("repeat"));
                // An out-of-range saved index, such as -1 from an empty playlist, stays -1 through
                // setCurrentIndex; no shuffled order is saved, so SHUFFLE play after loading
                // starts a new permutation.
                p.setCurrentIndex(json.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        private String text(String key) throws JSONException {
            // isNull is true for both an absent key and a JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONArray array = new JSONArray();
                // Reads the private item list directly, as a nested class may.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("source", item.source.name()));
                }
                // Kept in the field as well, so the caller can read the save time without loading
                // the file again.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("playlistId", playlist.playlistId)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("source", playlist.source)
                        .put("language", playlist.language)
                        .put("organizerId", playlist.organizerId)
                        .put("folder", playlist.folder)
                        .put("ownerClass", playlist.ownerClass)
                        .put("versionUpdateTimestampMillis", playlist.versionUpdateTimestampMillis)
                        .put("versionCreatedTimestampMillis", playlist.versionCreatedTimestampMillis)
                        .put("versionSeq", playlist.versionSeq)
                        .put("order", playlist.order.name())
                        .put("repeat", playlist.repeat.name())
                        .put("currentIndex", playlist.current)
                        .put("items", array);
                // MODE_PRIVATE replaces any existing file of that name in the app's private files
                // folder.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Any write or JSON failure marks FAILED before rethrowing, so hasFailed reports
                // it.
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // As in load, an outside CANCELLED is kept rather than replaced by DONE.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        boolean isStopped() {
            return state == State.CANCELLED;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }
    }
}

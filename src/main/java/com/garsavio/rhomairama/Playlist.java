/*
 * Holds a list of audio tracks with a movable current position, builds such lists from resource
 * arrays and RSS feeds, and saves and restores them as JSON. Playlist keeps the items, a current
 * index and a separate order array that next and previous consult only in SHUFFLE mode. Builder
 * fills a list through addTracks and hands it over in build; PlaylistLoader either writes one
 * playlist, or opens a file and then gives it back through readPlaylist. Both helpers share
 * CancelState: they move from PENDING to RUNNING on first use and end once in FINISHED, FAILED or
 * CANCELLED, so another thread can stop them.
 */
package com.garsavio.rhomairama;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, the track it is on, and how it moves on (shuffle and repeat). The
 * play order is kept apart from the list, so shuffling changes what comes next but not what the
 * list shows.
 */
public class Playlist {

    public enum LoadMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** What moves the playlist on: the user (MANUAL) or the end of a track (AUTOMATIC). */
    public enum AddTrigger { MANUAL, AUTOMATIC }

    public final String id;
    public final String name;
    public final LoadMode loadMode;
    public final String ownerClassName;
    /** The assets folder of ASSET tracks; null or empty for the assets root. */
    public String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The player's state when a screen last took this playlist over from the service. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * order is sized to this list once, in the constructor.
     */
    private final List<AudioItem> items;
    /** order[position] = index of the item played at that position when shuffling. */
    private int[] order;
    /**
     * setCurrentIndex stores any value unchecked; getCurrentItem then gives null for an index out
     * of range.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, LoadMode loadMode, ShuffleMode shuffleMode, RepeatMode repeatMode,
            String ownerClassName, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.loadMode = loadMode;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.ownerClassName = ownerClassName;
        this.items = items;
        // The order starts as identity (order[i] = i), so a playlist that has never been shuffled
        // plays in list order even in SHUFFLE mode.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when one of the entries is a feed (with an address), so the playlist must be expanded
     * from it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // types and files are parallel arrays, entry i of one matching entry i of the other; a
        // type name that is not a TrackType constant makes valueOf throw IllegalArgumentException.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if ((AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** The comparisons read the playlists as they are, so there is nothing to prepare. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key the download cache keeps the item at index under: its address. */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The first index of the same track, or -1. */
    public int indexOf(AudioItem item) {
        // Comparison goes through AudioItem.matches, so a track listed twice gives its first
        // position.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index of a track at uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track (AUTOMATIC) ONE_TRACK stays on
     * it, and OFF stops after the last track; otherwise the order wraps round. Returns false when
     * there is no next track.
     */
    public boolean next(AddTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only at a track's natural end and with a valid current track, and the
        // caller then plays the same index again; a MANUAL next moves on as usual.
        if ((trigger == AddTrigger.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // positionOf(-1) is -1, so with no current track next starts at play position 0.
        // Sequential example with three items: current index 1 gives position 2, which is index 2.
        int position = positionOf(currentIndex) + 1;
        // Past the end, at a track's end only ALL_TRACKS wraps to position 0; OFF and ONE_TRACK
        // return false and leave currentIndex as it was, while a MANUAL next always wraps.
        // Example: three items, current index 2, AUTOMATIC with OFF gives false.
        if (position >= items.size()) {
            if ((trigger == AddTrigger.AUTOMATIC) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            position = 0;
        }
        // In SHUFFLE mode the position maps back through order. With order [2, 0, 1] and current
        // index 0, the position is 1, so the next position is 2 and the next index is order[2] =
        // 1.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before the current one in play order, wrapping round to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // previous ignores repeatMode and always wraps; with no valid current track it goes
        // straight to the last play position.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : -1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Draws a new play order, which next and previous follow while shuffleMode is SHUFFLE. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Each call draws a fresh order over all items, so the current track may land at any
        // position.
        Collections.shuffle(indexes);
        // The draw is copied into the existing array, so its length stays the item count fixed at
        // construction.
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** The same source: a playlist with the same id (a reload or re-expansion of this one). */
    public boolean matches(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // order is compared whatever the shuffleMode, so two playlists with the same tracks differ
        // here when their stored orders differ; the tracks are then compared pairwise with
        // matches.
        if ((other == null) || (other.items.size() != items.size()) || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private int positionOf(int index) {
        // In sequential order a position equals its index; an invalid index such as -1 is returned
        // unchanged, which lets next start from position 0.
        if ((shuffleMode != ShuffleMode.SHUFFLE) || !isValidIndex(index)) {
            return index;
        }
        // A linear search through order, giving -1 only if index is not in it.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // position must lie in 0..size-1; next and previous keep it there before calling.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * Makes a playlist from a screen's four resource arrays (files, titles, descriptions, track
     * types), or, for a manager's EXPAND, from a source playlist's id and name and the same arrays.
     * Each FEED entry is fetched and its items with an enclosure become FILE tracks. It runs on the
     * caller's thread; cancel stops it between entries and feed items.
     */
    public static class Builder {

        public String playlistId;
        public String name;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that a cancel from another thread is seen by the loops in addTracks and
         * readFeed at their next check.
         */
        private volatile PlaylistLoader.CancelState state = PlaylistLoader.CancelState.PENDING;

        public Builder(Context context) {
        }

        public Builder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** A feed that cannot be fetched or read fails the builder: build then gives null. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The first addTracks call moves PENDING to RUNNING; a cancelled or failed builder
            // keeps its state, so the loop below adds nothing.
            if (state == PlaylistLoader.CancelState.PENDING) {
                state = PlaylistLoader.CancelState.RUNNING;
            }
            // titles, descriptions and types need an entry for every index of files; isRunning is
            // checked per entry, so a cancel or a failed feed stops the remaining entries.
            for (int i = 0; (i < files.length) && isRunning(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(resolve(files[i], type));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // FAILED ends the loop at its next check, and build then returns null even
                        // though earlier items were already added.
                        finish(PlaylistLoader.CancelState.FAILED);
                    }
                } else {
                    // Non-feed entries take their title and description from the arrays; artist,
                    // album and year are left null.
                    items.add(new AudioItem(resolve(files[i], type), titles[i], descriptions[i], type, null, null, null));
                }
            }
            return this;
        }

        /** The playlist, or null when the builder was cancelled or failed. */
        public Playlist build() {
            // A PENDING builder that never had tracks added also finishes and gives an empty
            // playlist; CANCELLED and FAILED are left alone by finish and lead to null.
            finish(PlaylistLoader.CancelState.FINISHED);
            if (state != PlaylistLoader.CancelState.FINISHED) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, name, loadMode, shuffleMode, repeatMode, ownerClassName,
                    new ArrayList<AudioItem>(items));
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A SHUFFLE playlist starts with a drawn order instead of the identity one.
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.CancelState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.CancelState.CANCELLED;
        }

        private void finish(PlaylistLoader.CancelState end) {
            // Only an active builder moves to an end state, so a later finish never overwrites a
            // cancel.
            if ((state == PlaylistLoader.CancelState.PENDING) || (state == PlaylistLoader.CancelState.RUNNING)) {
                state = end;
            }
        }

        /**
         * An entry written as a relative address ("feed"), neither a full address nor a file's path,
         * is on the server that the string stub_server names.
         */
        private static String resolve(String file, AudioItem.TrackType type) {
            // ASSET names, absolute paths and full addresses pass through unchanged; anything else
            // becomes the stub_server string, a slash, then the entry.
            if ((type == AudioItem.TrackType.ASSET) || file.startsWith("/") || file.contains("://")) {
                return file;
            }
            return AppContext.get().getString(R.string.stub_server) + "/" + file;
        }

        /** Adds the items of the RSS feed at address that have an enclosure. */
        private void readFeed(String address) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the pull parser to detect it from the document itself.
                parser.setInput(in, null);
                boolean inItem = false;
                String title = null, description = null, enclosure = null;
                // isRunning is checked on every parser event, so a cancel stops part way through a
                // feed; items read before that stay in the builder.
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && isRunning();
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Each item start clears the three fields, so values never carry from one
                        // item into the next; tags outside an item, such as the channel's own
                        // title, are ignored.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() moves past it.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // An enclosure without a url attribute gives null, which drops the
                            // item.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without an enclosure address are skipped, while title and
                        // description may still be null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title, description, AudioItem.TrackType.FILE, null, null, null));
                        }
                    }
                }
            } finally {
                // disconnect runs alike on success, on failure and on cancel.
                connection.disconnect();
            }
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files folder with the time it was saved, and
     * reads it back: open reads the file and its saved time (lastModified), readPlaylist gives
     * the playlist.
     */
    public static class PlaylistLoader {

        public enum CancelState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile CancelState state = CancelState.PENDING;
        /** When the opened file was saved (System.currentTimeMillis at write). */
        public long lastModified;

        /**
         * Null for a loader made only to read; write needs a loader made with a playlist.
         */
        private final Playlist playlist;
        /**
         * Parsed by open and kept for readPlaylist; it stays null until an open finishes without a
         * cancel.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void open(Context context, String filename) throws IOException {
            // A loader reads once: only a PENDING loader starts, so a cancelled, finished or
            // failed one returns at once without touching the file.
            if (!start()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Stops early on a cancel; read returns -1 at the end of the file, which ends the
                // loop.
                for (int n; ((n = in.read(buffer)) > 0) && isRunning(); ) {
                    bytes.write(buffer, 0, n);
                }
                // After a cancel, json stays null, so readPlaylist gives null and lastModified
                // keeps its old value.
                if (isRunning()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // lastModified comes from the savedAt stamp inside the file, not from the file
                    // system; a file without that stamp fails with JSONException.
                    lastModified = json.getLong("savedAt");
                }
            } catch (IOException e) {
                finish(CancelState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(CancelState.FAILED);
                // JSON errors are reported as IOException, so callers handle a single failure
                // type; the state is FAILED in either case.
                throw new IOException(e);
            }
            // Has no effect after a cancel or a failure, because finish only moves a RUNNING
            // loader.
            finish(CancelState.FINISHED);
        }

        /** The playlist of the opened file, or null when none was opened. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // text turns missing or null fields back into null; an unknown type name makes
                    // valueOf throw IllegalArgumentException, which is caught below.
                    items.add(new AudioItem(text(item, "uri"), text(item, "title"), text(item, "description"),
                            AudioItem.TrackType.valueOf(item.getString("type")),
                            text(item, "artist"), text(item, "album"), text(item, "year")));
                }
                Playlist result = new Playlist(text(json, "id"), text(json, "name"),
                        LoadMode.valueOf(json.getString("loadMode")),
                        ShuffleMode.valueOf(json.getString("shuffleMode")),
                        RepeatMode.valueOf(json.getString("repeatMode")),
                        text(json, "ownerClassName"), items);
                result.folder = text(json, "folder");
                // currentIndex and order are set directly, replacing the identity order from the
                // constructor, so a shuffled playlist resumes in its saved order.
                result.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // order is read for as many entries as there are items; a shorter saved array
                // throws JSONException, which is reported as IOException.
                for (int i = 0; i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            // write goes ahead whatever start returns; finish then records the outcome only if the
            // loader was RUNNING.
            start();
            try {
                JSONObject out = new JSONObject();
                // savedAt is the value that open later reports as lastModified.
                out.put("savedAt", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                // org.json removes a key when put is given null, and text reads a missing key back
                // as null, so null fields such as folder survive the round trip.
                out.put("folder", playlist.folder);
                out.put("loadMode", playlist.loadMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name in the app's private files
                // folder.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException | IOException e) {
                finish(CancelState.FAILED);
                // Non-I/O errors are wrapped, so the caller sees only IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            finish(CancelState.FINISHED);
        }

        public boolean isPending() {
            return state == CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        public boolean isFailed() {
            return state == CancelState.FAILED;
        }

        private boolean start() {
            // PENDING is the only state that start changes; it returns true only for a loader that
            // is then RUNNING.
            if (state == CancelState.PENDING) {
                state = CancelState.RUNNING;
            }
            return isRunning();
        }

        private void finish(CancelState end) {
            if (state == CancelState.RUNNING) {
                state = end;
            }
        }

        private static String text(JSONObject object, String key) {
            // isNull is true both for an absent key and for JSON null; optString gives any other
            // value as text, for example the number 3 as "3".
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}

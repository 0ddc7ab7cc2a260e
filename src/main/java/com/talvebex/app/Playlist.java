/*
 * Holds a playlist's items and play position and moves through them: next and previous walk a play
 * order that is either the item indexes in sequence or a stored shuffle of them, following the
 * repeat and advance modes. PlaylistExpander builds a new playlist from fields or from parallel
 * track arrays. PlaylistLoader writes one to a private JSON file and reads one back, and the
 * Playlist(loader, context) constructor then takes over the fields of the loader's playlist. Item
 * lists pass by reference between an expander or loader and the playlists they yield; they are not
 * copied.
 */
package com.talvebex.app;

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
 * An ordered list of audio items with the current index, shuffle order and play modes. The id
 * names the list; two playlists with the same id are the same list.
 */
public final class Playlist {
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum UpdateMode { MANUAL, AUTOMATIC }

    // MANUAL is a user's next; AUTOMATIC is the move at the end of a track, which follows the
    // repeat mode.
    enum AdvanceMode { MANUAL, AUTOMATIC }

    String id;
    String type;
    String title;
    String author;
    String description;
    String artwork;
    String path;
    String folder;
    String ownerClass;
    UpdateMode updateMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    /**
     * -1 means no current item; next from -1 starts at the first item in play order, and previous
     * starts at the last.
     */
    int currentIndex = -1;
    /**
     * May be null; size and getItem treat null as empty.
     */
    List<AudioItem> items;
    /**
     * A permutation of item indexes, not of items; playOrder rebuilds it whenever its size no
     * longer matches.
     */
    List<Integer> shuffleOrder;
    AudioService.State state = AudioService.State.Stopped;

    private Playlist() {
    }

    Playlist(PlaylistLoader loader, Context context) {
        // The loader must hold a playlist, from its constructor or from a FINISHED load, or copy
        // reads from null. state is not copied, so the new playlist starts Stopped.
        copy(loader.playlist, this);
    }

    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.type = from.type;
        to.title = from.title;
        to.author = from.author;
        to.description = from.description;
        to.artwork = from.artwork;
        to.path = from.path;
        to.folder = from.folder;
        to.ownerClass = from.ownerClass;
        to.updateMode = from.updateMode;
        to.shuffleMode = from.shuffleMode;
        to.repeatMode = from.repeatMode;
        to.timestamp = from.timestamp;
        to.currentIndex = from.currentIndex;
        // Lists are assigned, not copied: both playlists then share the same items and
        // shuffleOrder.
        to.items = from.items;
        to.shuffleOrder = from.shuffleOrder;
    }

    // A playlist is expanded and kept in a file when the app has internal storage to keep it in.
    static boolean isExpandable(Context context) {
        return context.getFilesDir() != null;
    }

    // Playlists keep no state shared between instances, so there is nothing to check here.
    static void validate() {
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isSameAs(Playlist other) {
        // A playlist without an id is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        // Returns null for any index outside 0 to size minus 1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // False while currentIndex is -1 or out of range, even if index equals it.
        return isValidIndex(index) && index == currentIndex;
    }

    // The audio cache keys an item by its uri.
    String getItemKey(int index) {
        final AudioItem item = getItem(index);
        // Null for an invalid index or for an item without a uri.
        return item != null ? item.uri : null;
    }

    // A new random order of all indexes, used while shuffleMode is SHUFFLE.
    void shuffle() {
        final List<Integer> order = sequentialOrder();
        // Uses Collections.shuffle with its default random source, so each call gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> sequentialOrder() {
        final List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    // The play order: the shuffle order while shuffling (made if missing or of another size),
    // else the items in sequence.
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Items added or removed since the last shuffle change the size, which forces a fresh
            // shuffle: 3 items with a 4-entry order reshuffles all 3.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A fresh list on every call, so edits to it never persist.
        return sequentialOrder();
    }

    // Moves to the next item in play order and returns its index. At the end of a track
    // (AUTOMATIC) ONE_TRACK stays on the item, ALL_TRACKS wraps to the first and OFF returns -1,
    // leaving the index as it was. A user's next (MANUAL) always moves, wrapping at the end.
    int next(AdvanceMode mode) {
        if (size() == 0) {
            return -1;
        }
        // ONE_TRACK repeats only on AUTOMATIC and only with a valid current item; with no current
        // item it falls through and moves to the first.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        final List<Integer> order = playOrder();
        // indexOf gives -1 when currentIndex is not in the order (such as -1), so position becomes
        // 0 and playback starts at the first entry.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Trace: 3 items in sequence with currentIndex 2 give position 3; AUTOMATIC under OFF
            // returns -1 and keeps 2, while MANUAL or ALL_TRACKS goes to 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    // Moves to the previous item in play order, wrapping from the first to the last.
    int previous() {
        if (size() == 0) {
            return -1;
        }
        final List<Integer> order = playOrder();
        // From the first entry, or when currentIndex is absent from the order (indexOf -1 gives
        // -2), position wraps to the last entry.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from its fields, or from track arrays with addTracks. The id and path
     * stand in for each other when one is missing, and the folder for assets defaults to the
     * path's parent: "Audio198885/playlist_1" gives "Audio198885".
     */
    static final class PlaylistExpander {
        enum State { IDLE, PENDING, RUNNING, CANCELLED, FINISHED }

        /**
         * volatile so that a cancel from another thread is seen by the running addTracks loop.
         */
        volatile State state = State.IDLE;
        String id;
        String type;
        String title;
        String author;
        String description;
        String artwork;
        String path;
        String folder;
        String ownerClass;
        UpdateMode updateMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        long timestamp;
        List<AudioItem> items;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String type) {
            this.id = id;
            this.type = type;
        }

        // The four arrays must have equal lengths, else items stays null. Each type must name an
        // AudioItem.Type constant. A cancel stops the loop and leaves state CANCELLED.
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call makes it a no-op and leaves items as they were.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // Cleared first, so mismatched or null arrays leave items null while state still ends
            // FINISHED and timestamp is set.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
                    && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel mid-loop returns with items partly filled and timestamp unchanged.
                    if (state == State.CANCELLED) {
                        return this;
                    }
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown name makes valueOf throw IllegalArgumentException, and a null one
                    // throws NullPointerException; either escapes with state left RUNNING and
                    // items partial.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = State.FINISHED;
            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Playlist build() {
            final Playlist playlist = new Playlist();
            // Each falls back to the other, so giving only id makes id and path equal; if both are
            // null, both stay null.
            playlist.id = id != null ? id : path;
            playlist.path = path != null ? path : id;
            playlist.folder = folder;
            // The slash must come after the first character: "/music" or "music" yield no folder,
            // while "a/b/c" yields "a/b".
            if (playlist.folder == null && playlist.path != null && playlist.path.lastIndexOf('/') > 0) {
                playlist.folder = playlist.path.substring(0, playlist.path.lastIndexOf('/'));
            }
            playlist.type = type;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.ownerClass = ownerClass;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // currentIndex stays -1 and shuffleOrder stays null; build ignores state, so it takes
            // whatever items a cancelled or failed addTracks left.
            playlist.items = items;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's internal storage. The file also holds the
     * time it was saved, which load puts in savedTimeMillis.
     */
    static final class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that another thread can set CANCELLED while load reads the file.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Set from the file's savedTime before anything else is parsed, so a file that fails later
         * still changes it.
         */
        long savedTimeMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        // A missing file throws FileNotFoundException; a file that is not a playlist leaves state
        // FAILED.
        void load(Context context, String filename) throws IOException {
            // An IOException from opening or reading escapes with state left RUNNING.
            state = LoadState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Checked only once the whole file is read; a cancel then leaves playlist as it was.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // getLong and getString throw JSONException on a missing key, so savedTime,
                // shuffleMode, repeatMode and each item's type are required, while the optString
                // fields read back as null when absent.
                savedTimeMillis = json.getLong("savedTime");
                final Playlist read = new Playlist();
                read.id = json.optString("id", null);
                read.type = json.optString("type", null);
                read.title = json.optString("title", null);
                read.author = json.optString("author", null);
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.path = json.optString("path", null);
                read.folder = json.optString("folder", null);
                read.ownerClass = json.optString("ownerClass", null);
                if (json.has("updateMode")) {
                    // valueOf on an unknown name throws IllegalArgumentException, which is caught
                    // below as FAILED.
                    read.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                }
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.timestamp = json.optLong("timestamp");
                // A missing currentIndex reads as -1, meaning no current item.
                read.currentIndex = json.optInt("currentIndex", -1);
                final JSONArray items = json.optJSONArray("items");
                // Without an items array, read.items stays null; an empty array gives an empty
                // list.
                if (items != null) {
                    read.items = new ArrayList<>(items.length());
                    for (int i = 0; i < items.length(); i++) {
                        final JSONObject item = items.getJSONObject(i);
                        final AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = item.optString("uri", null);
                        builder.title = item.optString("title", null);
                        builder.description = item.optString("description", null);
                        builder.artist = item.optString("artist", null);
                        builder.album = item.optString("album", null);
                        builder.year = item.optString("year", null);
                        builder.type = AudioItem.Type.valueOf(item.getString("type"));
                        read.items.add(builder.build());
                    }
                }
                final JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    read.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        read.shuffleOrder.add(order.getInt(i));
                    }
                }
                // playlist is replaced only after every field has parsed; on FAILED the previous
                // playlist stays.
                playlist = read;
                state = LoadState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                final JSONObject json = new JSONObject();
                // This is the time of saving, not playlist.timestamp, which is written separately
                // below.
                json.put("savedTime", System.currentTimeMillis());
                // put with a null value removes the key, so null fields are left out of the file
                // and load reads them back as null.
                json.put("id", playlist.id);
                json.put("type", playlist.type);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                json.put("ownerClass", playlist.ownerClass);
                // A null updateMode is skipped so that load, which checks has, keeps it null.
                if (playlist.updateMode != null) {
                    json.put("updateMode", playlist.updateMode.name());
                }
                // shuffleMode and repeatMode must be non-null or name() fails, and load requires
                // both keys.
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray items = new JSONArray();
                // size() is 0 for null items, so a playlist without items saves an empty array and
                // loads back with an empty list, not null.
                for (int i = 0; i < playlist.size(); i++) {
                    final AudioItem item = playlist.items.get(i);
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // MODE_PRIVATE replaces any earlier file of this name; a write failure escapes as
                // IOException with state left RUNNING.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Rethrown as IOException after state is set to FAILED.
                throw new IOException(e);
            }
        }
    }
}

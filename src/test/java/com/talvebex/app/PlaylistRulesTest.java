/*
 * Checks Playlist and its helpers directly, without the activity. It covers stepping through
 * indices under each repeat and shuffle mode, and saving and reloading the playlist file. It also
 * covers the status the playlist manager broadcasts for each way a request can fail. Only the
 * status test goes through Host: it sends each request as a started intent and reads the last
 * broadcast it produced.
 */
package com.talvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist jobs rest on: moving through a playlist, the playlist file and the
 * playlist manager's error statuses, and time formatting.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Host host = new Host();

    /**
     * Builds a list of size remote tracks titled Track 0, Track 1 and so on, passing the titles
     * twice; the part of the name before the slash becomes the folder.
     */
    private static Playlist playlist(int size) {
        final String[] files = new String[size];
        final String[] titles = new String[size];
        final String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "https://example.com/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "REMOTE_FILE";
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio198885/playlist_1", null);
        return expander.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndWrap() {
        final Playlist list = playlist(3);
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        // From the last of three tracks with repeat off, an automatic advance returns -1 and keeps
        // index 2, while a manual one wraps to 0 and previous wraps back to 2.
        list.setCurrentIndex(2);
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.previous());
        // ONE_TRACK holds index 2 on an automatic advance but not on a manual one; ALL_TRACKS
        // wraps 2 to 0 automatically; an empty list gives -1 even when advanced manually.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, playlist(0).next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOrder() {
        final Playlist list = playlist(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Set equality shows that the order covers every index; the five-entry walk below shows
        // that each one appears once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(list.shuffleOrder));
        // Starting at the first entry, four automatic advances should follow the order; past its
        // end, with repeat off, -1 comes back, and previous returns the entry at position 3.
        list.setCurrentIndex(list.shuffleOrder.get(0));
        final List<Integer> visited = new ArrayList<>();
        visited.add(list.getCurrentIndex());
        for (int i = 1; i < 5; i++) {
            visited.add(list.next(Playlist.AdvanceMode.AUTOMATIC));
        }
        assertEquals(list.shuffleOrder, visited);
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals((int) list.shuffleOrder.get(3), list.previous());
    }

    @Test
    public void indexRulesAndExpanderFields() {
        final Playlist list = playlist(2);
        assertTrue(list.isValidIndex(1));
        assertFalse(list.isValidIndex(2));
        assertFalse(list.isValidIndex(-1));
        // Out of range, getItem gives null rather than throwing.
        assertNull(list.getItem(2));
        assertFalse(list.isCurrentIndex(-1));
        assertEquals("https://example.com/1.mp3", list.getItemKey(1));
        assertEquals("Audio198885", list.folder);
        // isSameAs holds for lists of different length built under the same name.
        assertTrue(list.isSameAs(playlist(0)));
        final Playlist.PlaylistExpander uneven = new Playlist.PlaylistExpander("x", null);
        // One file but no titles or types: the built list has null items.
        assertNull(uneven.addTracks(new String[] { "a" }, new String[0], new String[0], new String[0]).build().items);
    }

    @Test
    public void loaderRoundTripsThePlaylistAndFailsOnMissingOrBrokenFiles() throws Exception {
        final Playlist list = playlist(2);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.shuffle();
        list.setCurrentIndex(1);
        // Taken before saving, so a savedTimeMillis at least this large shows that the save stamps
        // the current time.
        final long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).save(host.app, "p.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "p.json");
        // The loaded data is turned into a Playlist that should keep the items, shuffle order,
        // index 1, repeat mode and folder.
        final Playlist read = new Playlist(loader, host.app);
        assertTrue(loader.savedTimeMillis >= before);
        assertEquals(list.items, read.items);
        assertEquals(list.shuffleOrder, read.shuffleOrder);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals("Audio198885", read.folder);
        assertTrue(read.isSameAs(list));

        try {
            // A missing file throws out of load, while the unparsable one below is reported
            // through state FAILED.
            new Playlist.PlaylistLoader().load(host.app, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes());
        }
        final Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(host.app, "broken.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, broken.state);
    }

    private List<Intent> broadcasts;

    private void send(String action, String filename, long maxAge) {
        // Explicit, so Host.handle can find the manager; the filename extra is left out when null,
        // to test a request without one.
        final Intent intent = new Intent("com.talvebex.app.Audio198885.PlaylistManager.action." + action, null, host.app,
                Audio198885_PlaylistManager.class);
        if (filename != null) {
            intent.putExtra("com.talvebex.app.PlaylistManager.extra.FILENAME", filename);
        }
        intent.putExtra("com.talvebex.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.run();
    }

    private String lastStatus() {
        final Intent last = broadcasts.get(broadcasts.size() - 1);
        // The greedy pattern strips everything up to the last dot, and a missing STATUS extra
        // prints as null, giving for example PLAYLIST_SAVED null.
        return last.getAction().replaceAll(".*\\.", "") + " " + last.getStringExtra("com.talvebex.app.PlaylistManager.extra.STATUS");
    }

    @Test
    public void playlistManagerReportsEachFailureWithItsStatus() throws Exception {
        final String prefix = "com.talvebex.app.Audio198885.PlaylistManager.broadcast.";
        broadcasts = host.listen(prefix + "ERROR", prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_SAVED",
                prefix + "PLAYLIST_EXPANDED");

        // A request with no filename fails as an error; a missing file and a broken one are each
        // reported as not loaded, with different statuses.
        send("LOAD", null, 0);
        assertEquals("ERROR ERROR_LOADING", lastStatus());
        send("LOAD", "none.json", 0);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastStatus());
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes());
        }
        send("LOAD", "broken.json", 0);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastStatus());
        // Without a last playlist there is nothing to save or expand, and both requests report an
        // error.
        Audio198885_PlaylistManager.setLastPlaylist(null);
        send("SAVE", "p.json", 0);
        assertEquals("ERROR ERROR_SAVING", lastStatus());
        send("EXPAND", "p.json", 0);
        assertEquals("ERROR ERROR_EXPANDING", lastStatus());

        Audio198885_PlaylistManager.setLastPlaylist(playlist(1));
        send("SAVE", "p.json", 0);
        assertEquals("PLAYLIST_SAVED null", lastStatus());
        // The 5 ms pause makes the file older than a maximum age of 1 ms, so it counts as stale,
        // while a maximum age of 0 loads it.
        Thread.sleep(5);
        send("LOAD", "p.json", 1);
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastStatus());
        send("LOAD", "p.json", 0);
        assertEquals("PLAYLIST_LOADED null", lastStatus());
        assertEquals(PlaylistStatus.FRESH, Audio198885_PlaylistManager.readStatus(host.app));

        final Audio198885_PlaylistManager manager = host.service(Audio198885_PlaylistManager.class);
        // Delivered straight to onStartCommand rather than through startService and run(); the
        // LOAD after it reports being cancelled.
        manager.onStartCommand(new Intent("com.talvebex.app.Audio198885.PlaylistManager.action.CANCEL"), 0, 1);
        send("LOAD", "p.json", 0);
        assertEquals("ERROR CANCELLED_LOADING", lastStatus());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeFormatterGivesMinutesOrHours() {
        // Negative times show 0:00; seconds are cut, not rounded, so 59999 ms gives 0:59; 3725000
        // ms is 1 h 2 min 5 s, shown with hours as 1:02:05.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}

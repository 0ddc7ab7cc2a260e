/*
 * Runs the app end to end under Robolectric against an HttpServer on a free local port. launch
 * saves a playlist of four remote files and opens the activity. Each test then picks numbered row
 * menu entries and waits with host.runUntil until the cache state, the files on disk and the row
 * marks change. The server returns a complete file, one that never finishes, a 404 and an HTML
 * page, so that each download outcome is reached. Two tests write cache files themselves to check
 * loading, saving and merging.
 */
package com.talvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache through the row menu, with files served by a server the test runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private final Host host = new Host();
    /**
     * Until stopServer counts it down, the slow handler keeps writing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Collects the ERROR broadcasts the cache sends from launch onward.
     */
    private List<Intent> errors;
    private HttpServer server;
    private String base;
    private Audio198885 activity;
    private AudioCacheService cache;

    /**
     * Answers every request on path with the given code and type. A normal file sends 20000 zero
     * bytes in a single write. A slow file declares 1 MiB, so the client keeps reading while the
     * small chunks arrive.
     */
    private void serve(String path, int code, String type, boolean slow) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The second argument is the body length, so the response carries a fixed
            // Content-Length.
            exchange.sendResponseHeaders(code, slow ? 1 << 20 : 20000);
            // A slow file trickles 1 KiB every 50 ms until the test ends.
            try (OutputStream out = exchange.getResponseBody()) {
                // Write errors once the client goes away, as after a cancel, are swallowed so the
                // handler simply ends.
                do {
                    out.write(new byte[slow ? 1024 : 20000]);
                    out.flush();
                } while (slow && !release.await(50, TimeUnit.MILLISECONDS));
            } catch (Exception ignored) {
            }
        });
    }

    private void launch() throws Exception {
        // The cache lives on external storage, which this device has mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/song.mp3", 200, "audio/mpeg", false);
        serve("/slow.mp3", 200, "audio/mpeg", true);
        serve("/gone.mp3", 404, "audio/mpeg", false);
        // page.mp3 answers 200 with an audio name but an HTML type; the tests expect it to end in
        // ERROR like the 404.
        serve("/page.mp3", 200, "text/html; charset=utf-8", false);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each uri doubles as its own title and description, so rows 0 to 3 are song, slow, gone
        // and page.
        final String[] files = { base + "/song.mp3", base + "/slow.mp3", base + "/gone.mp3", base + "/page.mp3" };
        final String[] types = { "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE" };
        // The playlist is saved before launch so the activity starts with these four rows.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio198885/playlist_1", null)
                .addTracks(files, files, files, types).build()).save(host.app, "Audio198885_playlist.json");
        activity = StartTest.launch(host, null);
        cache = host.service(AudioCacheService.class);
        errors = host.listen("com.talvebex.app.AudioCache.broadcast.ERROR");
    }

    @After
    public void stopServer() {
        // The latch is released first so the slow handler can leave its loop before the server
        // stops.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Rebinds the row so its views show the current cache state, then reports whether the
     * downloaded mark is visible. The row must already be laid out, or
     * findViewHolderForAdapterPosition gives null.
     */
    private boolean rowMarked(int position) {
        final AudioListAdapter adapter = (AudioListAdapter) activity.recyclerView.getAdapter();
        final AudioListAdapter.ViewHolder row = (AudioListAdapter.ViewHolder) activity.recyclerView.findViewHolderForAdapterPosition(position);
        adapter.bindViewHolder(row, position);
        return row.downloaded.getVisibility() == View.VISIBLE;
    }

    @Test
    public void downloadKeepsTheFileMarksTheRowAndSavesTheMap() throws Exception {
        launch();
        final String uri = base + "/song.mp3";
        // Entry 12 starts a download, and the foreground notification is titled Downloading.
        assertTrue(StartTest.chooseFromRowMenu(activity, 0, 12));
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        // The wait lasts until the file is cached and the map has also been written to
        // audio_cache.dat.
        host.runUntil(() -> cache.isCached(uri) && activity.getFileStreamPath("audio_cache.dat").exists());
        // The whole 20000-byte body was kept.
        assertEquals(20000, new File(cache.getItemPath(uri)).length());
        assertTrue(rowMarked(0));
        assertFalse(rowMarked(1));

        // Clearing the registry makes a new service read the map back from audio_cache.dat.
        AudioCacheService.registerCacheMap(AudioService.CACHE_KEY, null);
        final AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache(AudioService.CACHE_KEY, false);
        host.runUntil(() -> fresh.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(uri).status);
        // A file already in the cache is not fetched again, and no notification stays up for it.
        assertTrue(StartTest.chooseFromRowMenu(activity, 0, 12));
        host.run();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Entry 19 removes the cached file, and the row mark goes away with it.
        assertTrue(StartTest.chooseFromRowMenu(activity, 0, 19));
        host.runUntil(() -> !cache.isCached(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(rowMarked(0));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() throws Exception {
        // Every media source reports a 90-second duration and no preparation delay, so the player
        // can reach the playing state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        launch();
        final AudioService player = host.service(AudioService.class);
        // Entry 11 downloads the track and then plays it.
        assertTrue(StartTest.chooseFromRowMenu(activity, 0, 11));
        host.runUntil(player::isPlaying);
        // The player reports it is not streaming, which shows it plays the cached copy, while the
        // current item keeps its remote uri.
        assertFalse(player.isStreaming());
        assertEquals(base + "/song.mp3", player.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsASlowDownload() throws Exception {
        launch();
        final String uri = base + "/slow.mp3";
        // The slow file never completes, so the download stays in DOWNLOADING long enough for
        // entry 13 to cancel it.
        assertTrue(StartTest.chooseFromRowMenu(activity, 1, 12));
        host.runUntil(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADING);
        assertTrue(StartTest.chooseFromRowMenu(activity, 1, 13));
        host.runUntil(() -> cache.getItem(uri).status == CacheItem.Status.CANCELLED);
        // Neither the final file nor a .part file is left behind.
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
    }

    @Test
    public void missingFileAndWebPageEndInError() throws Exception {
        launch();
        for (int row = 2; row < 4; row++) {
            // The uri is read from the adapter's row, so it matches the item the menu acts on.
            final String uri = activity.recyclerView.getAdapter() != null ? ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(row).uri : null;
            assertTrue(StartTest.chooseFromRowMenu(activity, row, 12));
            host.runUntil(() -> cache.getItem(uri).status == CacheItem.Status.ERROR);
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
        // Exactly one ERROR broadcast is sent for each failed row.
        assertEquals(2, errors.size());
    }

    @Test
    public void anotherCacheFileLoadsEachTimeAndAChangeDuringASaveIsSavedNext() throws Exception {
        // This test does not launch the activity; it drives AudioCacheService directly.
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String uri = "https://example.com/audio/morning.mp3";
        // Each status is written to other.dat in turn, so the second LOAD_CACHE passes only if it
        // reads the file again instead of keeping the first map.
        for (CacheItem.Status status : new CacheItem.Status[] { CacheItem.Status.DOWNLOADED, CacheItem.Status.ERROR }) {
            final AudioCacheMap other = new AudioCacheMap(10, null);
            other.setStatus(uri, status);
            try (FileOutputStream out = host.app.openFileOutput("other.dat", 0)) {
                // The file holds the map's JSON as UTF-8 bytes.
                out.write(other.toJson().toString().getBytes("UTF-8"));
            }
            host.app.startService(new Intent("com.talvebex.app.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
            host.run();
            assertEquals(status, AudioCacheService.getCacheMap("other.dat").getStatus(uri));
        }

        cache.switchCache("current.dat", false);
        host.run();
        cache.setItemStatus(uri, CacheItem.Status.QUEUED);
        cache.saveCache("current.dat");
        // The saver writes the map, then the status changes before its SAVED broadcast arrives.
        host.handle(shadowOf(host.app).getNextStartedService());
        Thread.sleep(5);
        cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
        host.run();
        // With ONLY_IF_CHANGED the save is expected to run only when the map differs from what was
        // last saved. The assert shows that the DOWNLOADING change counted as unsaved and reached
        // the file.
        host.app.startService(new Intent("com.talvebex.app.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.run();
        // read loads the file directly, bypassing the registry.
        assertEquals(CacheItem.Status.DOWNLOADING, AudioCacheLoader.read(host.app, "current.dat").getStatus(uri));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        // The map is written under the old file name before launch.
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached("https://example.com/audio/morning.mp3", true);
        old.setStatus("https://example.com/audio/morning.mp3", CacheItem.Status.DOWNLOADED);
        try (FileOutputStream out = host.app.openFileOutput("Audio198885_cache.dat", 0)) {
            out.write(old.toJson().toString().getBytes("UTF-8"));
        }
        launch();
        // Launch merges the old file into the cache and then deletes it.
        host.runUntil(() -> !activity.getFileStreamPath("Audio198885_cache.dat").exists());
        assertTrue(cache.isCached("https://example.com/audio/morning.mp3"));
        // Afterwards the old file name is reported as not found.
        assertTrue(AudioCacheService.isNotFound(cache, "Audio198885_cache.dat"));
    }
}

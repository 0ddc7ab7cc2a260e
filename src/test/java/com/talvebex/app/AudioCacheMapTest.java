/*
 * Tests AudioCacheMap under Robolectric: eviction by priority and then age, file names and
 * extensions, taking items from another map, and a save and load round trip through
 * AudioCacheSaver and AudioCacheLoader. Each test builds its own map. The round trip registers its
 * map under a test file name in AudioCacheService's static registry and clears it again at the
 * end.
 */
package com.talvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache map's rules and its file, written and read back by AudioCacheSaver and AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Starts the services a test needs; run() is called after each start so their work is done
     * before the asserts.
     */
    private final Host host = new Host();

    @Test
    public void evictsTheLowestPriorityThenTheOldestAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Room for two items, and the listener records each removal as the uri plus its boolean,
        // so the list shows what went.
        final AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        // a gets priority 5 while b and c keep the default, so when c is added to a full map, b
        // must go rather than a.
        map.setPriority("a", 5);
        map.setCached("b", true);
        // A real, empty file at b's path lets the test see eviction delete it.
        final File file = new File(map.getItemPath("b"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setStatus("c", CacheItem.Status.QUEUED);
        // Only b was removed, and it was reported with true.
        assertEquals("[b true]", deleted.toString());
        assertFalse(file.exists());
        assertTrue(map.containsItem("a"));
        // A fourth uri evicts c: a still outranks it, and c is now the oldest of the
        // default-priority items.
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertFalse(map.containsItem("c"));
        assertTrue(map.containsItem("a"));
        // A missing uri gives the shared CacheItem.empty(), compared by reference.
        assertSame(CacheItem.empty(), map.getItem("c"));
        // NO_OP ignores writes, so x never becomes cached.
        AudioCacheMap.NO_OP.setCached("x", true);
        assertFalse(AudioCacheMap.NO_OP.isCached("x"));
    }

    @Test
    public void pathsAndExtensions() {
        // No listener is passed; ten slots leave this test far from any eviction.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        // The extension comes from the path alone, lowercased, with the query and fragment
        // ignored.
        assertEquals(".mp3", map.getFileExtension("http://host/a/b.MP3?x=1.html#t"));
        // A dot in a directory name does not count, and neither does a suffix as long as
        // ".toolong".
        assertEquals("", map.getFileExtension("http://host/dir.d/stream"));
        assertEquals("", map.getFileExtension("http://host/a.toolong"));
        map.setFileExtension("http://host/a.ogg", ".ogg");
        // The file name is 40 lowercase hex digits followed by the extension stored for the uri.
        assertTrue(map.getItemFileName("http://host/a.ogg").matches("[0-9a-f]{40}\\.ogg"));
        assertEquals(map.getDirectory() + "/" + map.getItemFileName("http://host/a.ogg"), map.getItemPath("http://host/a.ogg"));
        assertEquals(map.getItemFileName("http://host/a.ogg"), map.getItem("http://host/a.ogg").fileName);
    }

    @Test
    public void replaceItemsTakesTheOtherMapsItems() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.Status.ERROR);
        map.setStatus("b", CacheItem.Status.QUEUED);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.Status.DOWNLOADED);
        // replaceItems overwrites the items the other map has and keeps the rest: a becomes
        // DOWNLOADED while b stays QUEUED.
        map.replaceItems(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("b"));
    }

    @Test
    public void saverAndLoaderRoundTripTheMap() throws Exception {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileExtension("http://host/a.mp3", ".mp3");
        map.setCached("http://host/a.mp3", true);
        map.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        map.setPriority("http://host/a.mp3", 3);
        // The saver finds the map in the registry by the file name it is given.
        AudioCacheService.registerCacheMap("round.dat", map);
        host.app.startService(new android.content.Intent(host.app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "round.dat"));
        host.run();
        // Clearing the registration before the load ensures that the map read back afterwards came
        // from the file.
        AudioCacheService.registerCacheMap("round.dat", null);
        host.app.startService(new android.content.Intent(host.app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "round.dat"));
        host.run();
        final AudioCacheMap read = AudioCacheService.getCacheMap("round.dat");
        assertTrue(read.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getStatus("http://host/a.mp3"));
        assertEquals(3, read.getItem("http://host/a.mp3").priority);
        assertEquals(map.getItemPath("http://host/a.mp3"), read.getItemPath("http://host/a.mp3"));
        // Cleared again so the static registry does not carry the map into other tests.
        AudioCacheService.registerCacheMap("round.dat", null);
    }
}

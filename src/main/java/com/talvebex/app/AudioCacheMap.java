/*
 * Keeps cache items per uri in insertion order, guarded by this object's lock. Writes create a
 * missing item through obtain, and every creation or replacement runs eviction, which can delete a
 * saved file and tell deleteListener. Reads never add items. Status changes reach statusListener,
 * and toJson and fromJson carry the items to and from the file that the loader and saver services
 * handle.
 */
package com.talvebex.app;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri, at most capacity of them. Each uri's file sits in the cache
 * directory under the SHA-1 of the uri plus the uri's extension. Adding an item past capacity
 * evicts the one with the lowest priority, the oldest first among equals, and deletes its file.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleteResult);
    }

    // Holds nothing: with a capacity of 0 every item is evicted as soon as it is added.
    static final AudioCacheMap NO_OP = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Insertion order is the age order that breaks priority ties in eviction.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    DeleteListener deleteListener;
    AudioCacheProvider.StatusListener statusListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        // A null or unknown key gives CacheItem.empty() and adds nothing to the map.
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(key);
            changed = item != null && item.status != status;
            if (changed) {
                item.status = status;
            }
        }
        // The listener is called after the synchronized block ends, so it runs without this map's
        // lock held.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    // The status, with the position in the file the item has reached.
    void setStatusWithOffset(String key, int offset, CacheItem.Status status) {
        // Offset and status are set in two separate lock sections, so a reader in between sees the
        // new offset with the old status.
        synchronized (this) {
            final CacheItem item = obtain(key);
            if (item != null) {
                item.offset = offset;
            }
        }
        setStatus(key, status);
    }

    synchronized void setCached(String key, boolean cached) {
        // obtain adds a missing key, so marking a new key can evict another item and delete its
        // file.
        final CacheItem item = obtain(key);
        if (item != null) {
            item.saved = cached;
        }
    }

    synchronized boolean isCached(String key) {
        return getItem(key).saved;
    }

    synchronized void setPriority(String key, int priority) {
        final CacheItem item = obtain(key);
        if (item != null) {
            item.priority = priority;
        }
    }

    synchronized void setFileExtension(String key, String extension) {
        final CacheItem item = obtain(key);
        if (item != null) {
            // The name stays the key's 40-digit SHA-1 hex; only the extension after it changes.
            item.fileName = fileNameOf(key) + extension;
        }
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.talvebex.app/files/audio_cache").getAbsolutePath();
    }

    // The extension of the uri's last path segment with its dot, ".mp3" for
    // "http://host/a/b.MP3?x=1"; empty when it has none of one to five letters or digits.
    static String getFileExtension(String uri) {
        String name = uri.split("[?#]", 2)[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        final String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        return extension.matches("[a-z0-9]{1,5}") ? "." + extension : "";
    }

    synchronized String getItemFileName(String key) {
        final CacheItem item = items.get(key);
        // An unknown key is not added; its name is computed from the SHA-1 hex plus the uri's own
        // extension.
        return item != null ? item.fileName : fileNameOf(key) + getFileExtension(key);
    }

    String getItemPath(String key) {
        return getDirectory() + "/" + getItemFileName(key);
    }

    // Marked as cached, and its file is still there.
    boolean hasCachedFile(String key) {
        return isCached(key) && new File(getItemPath(key)).exists();
    }

    // The items of other take the place of this map's items under the same keys.
    void replaceItems(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        // other is copied under its own lock, and that lock is released before this map's lock is
        // taken, so this method never holds both.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                items.remove(entry.getKey());
                // Removing first moves an existing key to the newest end. Eviction runs after each
                // put, so an incoming item can push out an older one or itself.
                items.put(entry.getKey(), entry.getValue());
                evictOverCapacity();
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // Each field put here is read back with a get call in fromJson, which throws when one
            // is missing, so the two change together.
            array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name()).put("saved", item.saved)
                    .put("fileName", item.fileName).put("priority", item.priority).put("offset", item.offset));
        }
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        // No delete listener is set, so files deleted by eviction while loading past capacity go
        // unreported.
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject entry = array.getJSONObject(i);
            final CacheItem item = map.obtain(entry.getString("key"));
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.saved = entry.getBoolean("saved");
            item.fileName = entry.getString("fileName");
            item.priority = entry.getInt("priority");
            item.offset = entry.getInt("offset");
        }
        return map;
    }

    // The item for key, made if missing; null for an empty key.
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(fileNameOf(key));
            items.put(key, item);
            evictOverCapacity();
        }
        return item;
    }

    private static String fileNameOf(String key) {
        try {
            final StringBuilder name = new StringBuilder();
            // Each of SHA-1's 20 bytes becomes two lowercase hex digits; "%02x" keeps a leading
            // zero, so 0x0a gives "0a".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Called with the lock held. A kept item's file is deleted and the result reported.
    private void evictOverCapacity() {
        // Each pass scans every item for the lowest priority; strict less-than keeps the first
        // found, the oldest, among equals. Priorities 2, 1, 1 in insertion order evict the first
        // 1. Only a saved item whose file exists has it deleted and reported.
        while (items.size() > capacity) {
            String key = null;
            CacheItem victim = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (victim == null || entry.getValue().priority < victim.priority) {
                    key = entry.getKey();
                    victim = entry.getValue();
                }
            }
            items.remove(key);
            final File file = new File(getDirectory(), victim.fileName);
            if (victim.saved && file.exists()) {
                final boolean deleted = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }
}

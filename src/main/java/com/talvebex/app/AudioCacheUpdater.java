/*
 * IntentService that updates one key in a cache map file. It uses the map AudioCacheService has
 * registered under that filename, else reads the file, else starts an empty map. It then marks the
 * key saved and DOWNLOADED and writes the whole map back. It keeps the saver's notification in the
 * foreground while alive.
 */
package com.talvebex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded and kept in the cache map file AUDIO_CACHE_FILENAME,
 * which is not the current one, and saves that file. The broadcast SAVED, or ERROR, carries the
 * intent's extras back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.workingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.talvebex.app.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.talvebex.app.extra.KEY");
        String result = "ERROR";
        // Any other action skips the update and broadcasts ERROR.
        if ("com.talvebex.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the key goes into a fresh map with the
                        // default capacity, which is then written as a new file.
                        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // setCached creates the item, so setStatus finds it. A null or empty key changes
                // nothing, yet the map is still written and SAVED is sent.
                cacheMap.setCached(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.talvebex.app.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}

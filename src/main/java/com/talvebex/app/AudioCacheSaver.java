/*
 * IntentService that looks up the map AudioCacheService has registered under the requested
 * filename, writes it as UTF-8 JSON to the app's private file of that name and broadcasts the
 * result locally. It stays in the foreground from creation to destruction. AudioCacheUpdater shows
 * the same notification.
 */
package com.talvebex.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in internal storage and broadcasts
 * SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // AudioCacheService starts this with startForegroundService, so it shows the cache's
    // notification while it works.
    static Notification workingNotification(Context context) {
        // Posts to the "audio_cache" channel; on Android 8 and later that channel has to exist
        // before this notification can show.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
    }

    // The map as JSON in the private file filename; AudioCacheLoader.read reads it back.
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cacheMap.toJson().toString().getBytes("UTF-8"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before any intent is handled, so the service goes foreground as
        // startForegroundService requires.
        startForeground(R.id.audio_download_notification, workingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered, so a missing map and a failed write send the same
        // broadcast.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.talvebex.app.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}

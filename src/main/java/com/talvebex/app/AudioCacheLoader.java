/*
 * IntentService that, per request, reads the whole named file into memory, parses it as UTF-8 JSON
 * into an AudioCacheMap with the default capacity and registers it with AudioCacheService. It then
 * broadcasts locally. The requester learns the outcome only from the action's suffix.
 */
package com.talvebex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from internal storage, registers the map under that name
 * and broadcasts LOADED; FILE_NOT_FOUND when there is no file and ERROR when it cannot be read.
 * The MERGE_AND_DELETE extra goes back in the broadcast, so AudioCacheService knows to merge.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.talvebex.app.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater also calls this directly. When the file is absent, the
     * FileNotFoundException from openFileInput propagates, and callers tell it apart from other
     * IOExceptions.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), AudioCacheService.getDefaultCapacity());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The action is the broadcast prefix plus the result, such as ".broadcast.LOADED". The
        // filename goes along in every case.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.talvebex.app.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}

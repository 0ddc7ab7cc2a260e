/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras, open picks the source stream, and the bytes go into a new media store row. Exactly one
 * local broadcast then goes out, success or failure, so a listener always hears back.
 */
package com.talvebex.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM's audio (an asset under AUDIO_FOLDER, the cached file, or the remote file)
 * into the shared media store as a sound of RINGTONE_TYPE, makes it that type's default with
 * RingtoneManager and broadcasts RINGTONE_SET, or ERROR with a message when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is built from this prefix, so senders and listeners must use the
     * same full strings.
     */
    private static final String PREFIX = "com.talvebex.app.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type sets the ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action is set only at the end, so the one broadcast carries either RINGTONE_SET or
        // ERROR.
        final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
        // try-with-resources closes the source whether the copy succeeds or throws. A null item
        // fails inside open, and the catch below reports it as ERROR.
        try (InputStream in = open(item, folder)) {
            final ContentValues values = new ContentValues();
            // The display name adds the extension that AudioCacheMap takes from the uri; for
            // example, title "Morning" with a uri ending "/morning.mp3" gives "Morning.mp3".
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.title + AudioCacheMap.getFileExtension(item.uri));
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three standard types exactly one flag is true; any other type sets none of
            // them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when the provider does not create the row, and throwing sends that
            // case to the ERROR broadcast.
            if (sound == null) {
                throw new IOException("The media store refused " + item.title);
            }
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                final byte[] buffer = new byte[16384];
                // The loop stops when read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // The system ignores a sound it cannot use without saying so.
            if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The system did not take " + item.title);
            }
            // The new sound's content uri is sent back as a string.
            result.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", sound.toString());
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so the extra is always present.
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Takes the first source that applies: a bundled asset under the folder, then a file the
     * shared cache for AudioService.CACHE_KEY already holds, and otherwise a fresh download from
     * the uri.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        // getCacheMap gives null when no map is registered under the key, which is why it is
        // checked.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_KEY);
        if (cacheMap != null && cacheMap.hasCachedFile(item.uri)) {
            return new FileInputStream(cacheMap.getItemPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }
}

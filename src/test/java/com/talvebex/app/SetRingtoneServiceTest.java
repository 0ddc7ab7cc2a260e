/*
 * Checks that SetRingtoneService puts an asset sound into the media store and makes it the default
 * notification sound. A content provider under the media authority stands in for the store. Each
 * test registers the provider, starts the service with one AudioItem and reads the result
 * broadcasts. The success case compares the stored file byte for byte with the asset.
 */
package com.talvebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * SetRingtoneService against a media store that keeps each inserted sound in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Host host = new Host();
    private List<Intent> results;

    /** The device's media store: one file per inserted row. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Counts the inserts made on this provider instance, giving row ids 1, 2 and so on.
         */
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The first insert returns the given uri with 1 appended.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/wav";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // A row's id picks its file, media-1 for the first row; createNewFile leaves an
                // existing file alone, and the mode string is parsed so both read and write opens
                // work.
                final File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
                file.createNewFile();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                // openFile declares no checked exception here, so failures are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void setSound(String assetName) {
        // media is MediaStore's authority, so the store uris the service uses resolve to this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        results = host.listen("com.talvebex.app.SetRingtoneService.RINGTONE_SET", "com.talvebex.app.SetRingtoneService.ERROR");
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = assetName;
        builder.title = "Chime";
        builder.type = AudioItem.Type.ASSET;
        // The folder extra names the asset directory, read below as Audio198885/chime.wav.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra("com.talvebex.app.SetRingtoneService.AUDIO_ITEM", builder.build())
                .putExtra("com.talvebex.app.SetRingtoneService.AUDIO_FOLDER", "Audio198885")
                .putExtra("com.talvebex.app.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        host.run();
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        setSound("chime.wav");
        assertEquals("com.talvebex.app.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(results.get(0).getStringExtra("com.talvebex.app.SetRingtoneService.RINGTONE_URI"), sound.toString());
        try (InputStream asset = host.app.getAssets().open("Audio198885/chime.wav")) {
            // chime.wav holds 8044 bytes; the read must return all of them for the comparison to
            // mean anything.
            final byte[] expected = new byte[8044];
            assertEquals(8044, asset.read(expected));
            // The stored copy is the provider's file for the row id at the end of the default uri.
            assertArrayEquals(expected, Files.readAllBytes(new File(host.app.getCacheDir(), "media-" + sound.getLastPathSegment()).toPath()));
        }
    }

    @Test
    public void unreadableItemSendsError() {
        // A missing asset gives exactly one ERROR broadcast and leaves the default notification
        // sound unset.
        setSound("missing.wav");
        assertEquals(1, results.size());
        assertEquals("com.talvebex.app.SetRingtoneService.ERROR", results.get(0).getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}

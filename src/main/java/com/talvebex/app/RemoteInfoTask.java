/*
 * Fills a StreamInfo from the metadata tags of a file reached by its uri. The work runs on the
 * AsyncTask worker thread, and TrackInfoTask hands the result on. Any failure gives
 * StreamInfo.empty().
 */
package com.talvebex.app;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate tags of a remote file.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // The retriever is released on every path, and an error on release is dropped so that
            // it cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    // A file that answers counts as online. Without a title or a bitrate tag it holds nothing:
    // StreamInfo.empty().
    static StreamInfo readTags(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if ((title == null || title.isEmpty()) && bitrate == null) {
            return StreamInfo.empty();
        }
        final StreamInfo info = new StreamInfo();
        info.status = 1;
        info.setSongTitle(title);
        // The bitrate tag is in bits per second, so "128000" gives 128.
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return info;
    }
}

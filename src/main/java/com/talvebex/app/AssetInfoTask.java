/*
 * Background task that opens an asset's byte range in MediaMetadataRetriever and reads its tags
 * through RemoteInfoTask.readTags, turning any runtime failure into StreamInfo.empty().
 */
package com.talvebex.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title and bitrate tags of an asset.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length select the asset's
            // bytes within the file.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return RemoteInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            // Runs on success and on failure alike; an exception while closing is ignored.
            try {
                retriever.release();
                descriptors[0].close();
            } catch (Exception ignored) {
            }
        }
    }
}

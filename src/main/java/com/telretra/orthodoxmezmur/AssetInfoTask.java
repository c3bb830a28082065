package com.telretra.orthodoxmezmur;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The listener form always gets {@link TrackMetadata#empty()}.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    /** Reads the one given asset and closes it. */
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            trackInfo = new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable file leaves trackInfo null.
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // Nothing is left to do with them.
            }
        }
        return TrackMetadata.empty();
    }
}

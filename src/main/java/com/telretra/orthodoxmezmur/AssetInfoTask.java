package com.telretra.orthodoxmezmur;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    /** Reads the one given asset and closes it. */
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor afd = params[0];
        readTags(retriever -> {
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed even when setDataSource throws.
                afd.close();
            }
        });
        return null;
    }
}

package com.telretra.orthodoxmezmur;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    /** Reads the one given URL. */
    @Override
    protected TrackMetadata doInBackground(String... params) {
        // The map form of setDataSource is used for a URL; the empty map adds no request headers.
        readTags(retriever -> retriever.setDataSource(params[0], new HashMap<String, String>()));
        return null;
    }
}

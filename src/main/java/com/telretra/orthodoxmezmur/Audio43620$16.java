package com.telretra.orthodoxmezmur;

final class Audio43620$16 implements AudioLoader.DownloadListener {
    Audio43620$16(Audio43620 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        // Hands the result back to the owner on the callback's thread.
        Audio43620.access$2900(owner, item, downloadResult);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 store the message; other error codes are ignored.
        if(i == -3 || i == -1) {
            owner.lastTrackInfoHtml = s;
        }
    }

    private final Audio43620 owner;
    private final AudioItem item;
}

package com.telretra.orthodoxmezmur;

final class Audio43620$18 implements Runnable {
    Audio43620$18(Audio43620 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback without fetched info: only the item's own title and description are shown, the
        // other fields are cleared.
        owner.removeDialog(3);
        Audio43620.access$4500(owner);
        Audio43620.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio43620.access$4300(owner);
        // Set before showDialog, like the loaded-info path.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio43620 owner;
    private final AudioItem item;
}

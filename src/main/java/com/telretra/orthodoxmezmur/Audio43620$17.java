package com.telretra.orthodoxmezmur;

final class Audio43620$17 implements TrackInfoCallback {
    Audio43620$17(Audio43620 audio, AudioItem audioItem){
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown; a missing trackInfo leaves blank fields
        // rather than stale values from an earlier track.
        owner.removeDialog(3);
        Audio43620.access$4500(owner);
        owner.trackInfoTitle = item.title;
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, so nothing from an earlier stream stays on
        // screen.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio43620.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio43620.access$4700(owner);
        owner.showDialog(2);
    }

    private final Audio43620 owner;
    private final AudioItem item;
}

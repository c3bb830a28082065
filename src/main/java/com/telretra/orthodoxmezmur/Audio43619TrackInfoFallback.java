package com.telretra.orthodoxmezmur;

/**
 * A {@link Runnable} which displays the track info dialog with only the title and description
 * of the audio item itself.
 */
final class Audio43619TrackInfoFallback implements Runnable 
{
  final Audio43619 owner;
  final AudioItem item;

  Audio43619TrackInfoFallback(final Audio43619 owner, final AudioItem ai) 
  {
    this.owner = owner;
    this.item = ai;
  }

  /** {@inheritDoc} */
  @Override
  public final void run() 
  {
    owner.removeDialog(3);
    owner.clearTrackInfoState();
    // The refresh runs before the new fields are set, so it shows the cleared state.
    owner.refreshTrackInfoView();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.prepareTrackInfoView();
    // The flag is set after the view is prepared and before dialog 2 is shown.
    owner.trackInfoShowing = true;
    owner.showDialog(2);
  }
}

package com.telretra.orthodoxmezmur;

/**
 * A {@link TrackInfoCallback} which fills in the owning view's track info state and displays the
 * track info dialog.
 */
final class Audio43619TrackInfoCallback implements TrackInfoCallback 
{
  /** A reference to the owning view. */
  final Audio43619 owner;
  
  /** The respective selected audio item. */
  final AudioItem item;

  /**
   * Creates the callback.
   * 
   * @param owner
   *          a reference to the owning view.
   * @param ai
   *          the audio item for which the track info is being downloaded.
   */
  Audio43619TrackInfoCallback(final Audio43619 owner, final AudioItem ai) 
  {
    this.owner = owner;
    this.item = ai;
  }

  /** {@inheritDoc} */
  @Override
  public final void onTrackInfoLoaded(final TrackInfo info) 
  {
    // Dialog 3 is dismissed and the state cleared before new fields are stored, so nothing is left
    // from a previous track.
    owner.removeDialog(3);
    owner.clearTrackInfoState();
    owner.trackInfoTitle = item.title;
    // A null track info still shows the dialog, with empty artist, album and year.
    if (info != null) 
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else 
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // The view is prepared, flagged as showing and refreshed before dialog 2 is shown.
    owner.prepareTrackInfoView();
    owner.trackInfoShowing = true;
    owner.refreshTrackInfoView();
    owner.showDialog(2);
  }

}

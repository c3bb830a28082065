package com.telretra.orthodoxmezmur;

/**
 * A {@link TrackInfoCallback} which fills in the owning view's track info state and displays the
 * track info dialog.
 */
final class Audio43618TrackInfoCallback implements TrackInfoCallback 
{
  /** A reference to the owning view. */
  final Audio43618 owner;
  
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
  Audio43618TrackInfoCallback(final Audio43618 owner, final AudioItem ai) 
  {
    this.owner = owner;
    this.item = ai;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void onTrackInfoLoaded(TrackInfo ti) 
  {
	// Close the pending dialog and reset the state variables
    owner.removeDialog(3);
    // The state is cleared first so that fields the callback does not set are not left over from
    // an earlier track.
    owner.clearTrackInfoState();

    // Store data in the state variables
    owner.trackInfoTitle = item.title;
    // A null track info still shows the dialog, with the title and description only and empty
    // artist, album and year.
    if (ti != null) 
    {
      owner.trackInfoArtist = ti.artist;
      owner.trackInfoAlbum = ti.album;
      owner.trackInfoYear = ti.year;
    }
    else 
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // Prepare the embedded view of the dialog and refresh it
    owner.prepareTrackInfoView();
    owner.showingTrackInfo = true;
    owner.refreshTrackInfoView();

    // Show the track info dialog
    owner.showDialog(2);
  }

}

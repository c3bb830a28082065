package com.telretra.orthodoxmezmur;

/**
 * A {@link Runnable} which displays the track info dialog with only the title and description
 * of the audio item itself.
 */
final class Audio43618TrackInfoFallback implements Runnable
{
  /** A reference to the owning view. */
  final Audio43618 owner;
  
  /** The respective selected audio item. */
  final AudioItem item;

  /**
   * Creates the runnable.
   * 
   * @param owner
   *          a reference to the owning view.
   * @param ai
   *          the audio item for which the track info is being downloaded.
   */
  Audio43618TrackInfoFallback(final Audio43618 owner, final AudioItem ai) {
    this.owner = owner;
    this.item = ai;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void run() 
  {
	// Close the pending dialog and reset the state variables
    owner.removeDialog(3);
    // Unlike the callback, this refreshes right after clearing and before the new fields are set,
    // so the view is not refreshed with the new values.
    owner.clearTrackInfoState();
    owner.refreshTrackInfoView();

    // Store data in the state variables
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    // Prepare the embedded view of the dialog
    owner.prepareTrackInfoView();
    // The showing flag is set after the fields are stored and the view is prepared, just before
    // dialog 2 is shown.
    owner.showingTrackInfo = true;

    // Show the track info dialog
    owner.showDialog(2);
  }
}

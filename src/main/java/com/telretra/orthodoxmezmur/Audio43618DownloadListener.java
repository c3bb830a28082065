package com.telretra.orthodoxmezmur;

/**
 * An {@link ShoutcastInfoTask.DownloadListener} which hands a finished download to the owning view
 * so that it can populate the track info dialog.
 */
final class Audio43618DownloadListener implements ShoutcastInfoTask.DownloadListener 
{
  /** A reference to the owning view. */
  final Audio43618 owner;
  
  /** The respective selected audio item. */
  final AudioItem item;
  
  /**
   * Creates the listener.
   * 
   * @param owner
   *          a reference to the owning view.
   * @param ai
   *          the audio item for which the track info is being downloaded.
   */
  Audio43618DownloadListener(final Audio43618 owner, final AudioItem ai) 
  {
    // The owner is called back on completion, so it must still be alive when the download
    // finishes.
    this.owner = owner;
    this.item = ai;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void onDownloadComplete(TrackMetadata tm) 
  {
    // Hand the downloaded metadata to the owning view
    owner.fetchTrackInfo(item, tm);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void onDownloadFailed(String contents, int status) 
  {
    // Only statuses -3 and -1 (not a status page, or one that can't be read) mark the stream's
    // URL as bad, so it is not asked again; any other failure status is ignored.
    switch (status) 
    {
    case -3:
      // Fall through
    case -1:
      // Keep the stream's URL in the owning view
  	owner.lastFailedStreamUrl = item.url;
      break;
    }
  }
}

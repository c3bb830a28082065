package com.telretra.orthodoxmezmur;

import android.widget.Toast;

/**
 * A {@link Runnable} which closes the pending dialog and tells the user that the track info
 * could not be retrieved.
 */
final class Audio43618TrackInfoErrorRunnable implements Runnable  
{
  /** A reference to the owning view. */
  final Audio43618 owner;

  /**
   * Creates the runnable.
   * 
   * @param owner
   *          a reference to the owning view.
   */
  Audio43618TrackInfoErrorRunnable(final Audio43618 owner) 
  {
    // The owner serves as the Context for the toast.
    this.owner = owner;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void run() 
  {
    // The pending dialog 3 is removed before the toast so the failure message is not shown behind
    // it.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}

package com.telretra.orthodoxmezmur;

import android.widget.Toast;

/**
 * A {@link Runnable} which closes the pending dialog and tells the user that the track info
 * could not be retrieved.
 */
final class Audio43619TrackInfoErrorRunnable implements Runnable  
{
  final Audio43619 owner;

  Audio43619TrackInfoErrorRunnable(final Audio43619 owner) 
  {
    this.owner = owner;
  }

  @Override
  public final void run() 
  {
    // Dialog 3 is removed first, then the owner is used as the Context for the toast.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}

/*
 * Dismisses the owner's track-info progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.solnorel.amalan.ibu.hamil.id;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  private final Audio270116 owner;

  TrackInfoErrorRunnable(Audio270116 audio270116)
  {
    this.owner = audio270116;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio270116.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

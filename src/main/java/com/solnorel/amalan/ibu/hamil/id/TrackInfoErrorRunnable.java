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
    this.owner.removeDialog(3);
    // Dismisses dialog 3 first. The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}

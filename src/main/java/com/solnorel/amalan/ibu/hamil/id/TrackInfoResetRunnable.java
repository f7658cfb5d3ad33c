/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast blank. Unlike TrackInfoLoadCallback, it calls prepareTrackInfoDialog before
 * the fields are filled and the views are updated.
 */
package com.solnorel.amalan.ibu.hamil.id;

final class TrackInfoResetRunnable implements Runnable
{
  final Audio270116 owner;
  final AudioItem item;

  TrackInfoResetRunnable(Audio270116 audio270116, AudioItem audioItem)
  {
    this.owner = audio270116;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio270116.DIALOG_GETTING_TRACK_INFO);
    this.owner.resetTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio270116.DIALOG_TRACK_INFO);
  }
}

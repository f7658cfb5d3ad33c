/*
 * Receives track metadata for an audio item and fills the owner's track-info fields from it. It
 * dismisses the progress dialog, clears the previous info and takes the title and description from
 * the item, then updates the views and shows the track-info dialog.
 */
package com.solnorel.amalan.ibu.hamil.id;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
  final Audio270116 owner;
  final AudioItem item;

  TrackInfoLoadCallback(Audio270116 audio270116, AudioItem audioItem)
  {
    this.owner = audio270116;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMeta trackMeta)
  {
    this.owner.removeDialog(Audio270116.DIALOG_GETTING_TRACK_INFO);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // Without metadata, artist, album and year are shown blank, while the title and description
    // still come from the item.
    if (trackMeta != null)
    {
      this.owner.trackInfoArtist = trackMeta.artist;
      this.owner.trackInfoAlbum = trackMeta.album;
      this.owner.trackInfoYear = trackMeta.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(Audio270116.DIALOG_TRACK_INFO);
  }
}

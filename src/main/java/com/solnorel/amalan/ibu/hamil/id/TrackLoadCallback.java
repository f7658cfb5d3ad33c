/*
 * Forwards stream metadata to the owner together with the item this callback was created for. On
 * status reports, it stores the URL in the owner's lastUrl only for the two listed codes.
 */
package com.solnorel.amalan.ibu.hamil.id;

final class TrackLoadCallback implements StreamInfoTask.TrackCallback
{
  final Audio270116 owner;
  final AudioItem item;

  TrackLoadCallback(Audio270116 audio270116, AudioItem audioItem)
  {
    this.owner = audio270116;
    this.item = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    this.owner.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onStatus(String url, int code)
  {
    // Only codes -1 and -3 keep the URL
    if (code != -3 && code != -1)
    {
      return;
    }
    this.owner.lastUrl = url;
  }
}

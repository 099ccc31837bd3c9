/*
 * Receives a track info result for one AudioItem, copies it into the owning Audio241887's track
 * info fields and opens the info dialog. The title and description come from the item. The artist,
 * album and year come from the TrackInfo, or become empty strings when it is null.
 */
package id.norlavan.kacapisuling;

final class Audio241887InfoCallback implements TrackInfoCallback
{
   final Audio241887 audio;
   final AudioItem item;

   Audio241887InfoCallback(Audio241887 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Closes the progress dialog, fills the track fields and opens the track info dialog. The
    * Shoutcast field is always cleared.
    */
   @Override
   public final void onTrackInfoReady(TrackInfo trackInfo)
   {
      audio.removeDialog(Audio241887.DIALOG_GETTING_TRACK_INFO);
      // Drops the reference to the lookup task that has just delivered its result.
      audio.trackInfoTask = null;
      audio.trackInfoTitle = item.title;

      if (trackInfo != null)
      {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";

      audio.trackInfoDescription = item.description;
      // The dialog's scroll position starts at zero for each new track.
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.trackInfoItem = null;
      audio.showDialog(Audio241887.DIALOG_TRACK_INFO);
   }
}

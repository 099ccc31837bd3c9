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
    * Closes dialog 3, fills the track fields and opens dialog 2. The Shoutcast field is always
    * cleared.
    */
   @Override
   public final void onTrackInfoReady(TrackInfo trackInfo)
   {
      audio.removeDialog(3);
      Audio241887.access$5300(audio);
      audio.trackInfoTitle = item.title;

      // A null result blanks artist, album and year, so values from the previous track are
      // overwritten.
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
      Audio241887.access$5100(audio);
      audio.showingTrackInfo = true;
      Audio241887.access$5500(audio);
      audio.showDialog(2);
   }
}

package id.norlavan.kacapisuling;

final class Audio293480ShowInfoRunnable implements Runnable
{
   private final Audio293480 audio;
   private final AudioItem item;

   Audio293480ShowInfoRunnable(Audio293480 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Shows the track info dialog with only the item's title and description. Every other track
    * field is reset to empty first.
    */
   @Override
   public final void run()
   {
      audio.removeDialog(Audio293480.DIALOG_GETTING_TRACK_INFO);
      audio.trackInfoTask = null;
      audio.trackInfoItem = null;
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(Audio293480.DIALOG_TRACK_INFO);
   }
}

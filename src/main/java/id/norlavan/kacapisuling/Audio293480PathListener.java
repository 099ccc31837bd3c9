/*
 * Relays Shoutcast metadata for one AudioItem to Audio293480: a loaded track goes to
 * showTrackInfo, and a resolved path is kept only for types -3 and -1.
 */
package id.norlavan.kacapisuling;

final class Audio293480PathListener implements ShoutcastMetadataTask.Callback
{
   final Audio293480 audio;
   final AudioItem item;

   Audio293480PathListener(Audio293480 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;     
   }

   @Override
   public final void onTrackLoaded(ShoutcastInfo track)
   {
      audio.showTrackInfo(item, track);
   }

   @Override
   public final void onPathResolved(String path, int type)
   {
      // Any other type leaves lastBadHtml unchanged.
      if (type == -3 || type == -1)
         audio.lastBadHtml = path;
   }
}
